/*
 * Loads one patient from the server session and fills registered display panels with that
 * patient's details and latest readings, gated by view and edit permissions worked out from the
 * user's auth tasks. updatePatientFromServer blocks until the patient arrives. setPatient then
 * stores the patient, fetches its messages, computes four permission flags and sends each panel to
 * a setup method chosen by its type before calling panel.setPatient. Most setup methods first
 * clear their panel, then send requests whose listeners fill it as responses arrive; the diabetes
 * setup also blocks until three insulin requests finish and sums doses into day buckets. Edits
 * made in the panels go out through the session, and are dropped while the GUI controller reports
 * that it is updating.
 */
package org.galvilio.clients.gp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.galvilio.clients.ClientSession;
import org.galvilio.clients.DataListener;
import org.galvilio.clients.DisplayPanel;
import org.galvilio.clients.PatientMessageHandler;
import org.galvilio.clients.ProgressFrame;
import org.galvilio.clients.ReadingListener;
import org.galvilio.clients.gp.displaypanels.ChartDisplayPanel;
import org.galvilio.clients.gp.displaypanels.ClinicalNotesDisplayPanel;
import org.galvilio.clients.gp.displaypanels.DiabetesDisplayPanel;
import org.galvilio.clients.gp.displaypanels.InsulinDiagnosisDisplayPanel;
import org.galvilio.clients.gp.displaypanels.MedicalDetailsDisplayPanel;
import org.galvilio.clients.gp.displaypanels.WeightHeightMedsDisplayPanel;
import org.galvilio.readings.ACRReading;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.readings.BloodPressureReading;
import org.galvilio.readings.CholesterolReading;
import org.galvilio.readings.CreatinineReading;
import org.galvilio.readings.HDLReading;
import org.galvilio.readings.HbA1cReading;
import org.galvilio.readings.HeightReading;
import org.galvilio.readings.InsulinBGLReading;
import org.galvilio.readings.InsulinBasalDailyTotalReading;
import org.galvilio.readings.InsulinBolusReading;
import org.galvilio.readings.InsulinCHOReading;
import org.galvilio.readings.LDLReading;
import org.galvilio.readings.Reading;
import org.galvilio.readings.SevereHyperglycaemiaEpisodesReading;
import org.galvilio.readings.SevereHypoglycaemiaEpisodesReading;
import org.galvilio.readings.TriglyceridesReading;
import org.galvilio.readings.WeightReading;
import org.galvilio.security.AuthLevel;
import org.galvilio.security.AuthTasks;
import org.galvilio.shared.BloodGlucoseProfile;
import org.galvilio.shared.Call;
import org.galvilio.shared.CallType;
import org.galvilio.shared.Caller;
import org.galvilio.shared.ClinicalNote;
import org.galvilio.shared.Consultant;
import org.galvilio.shared.Group;
import org.galvilio.shared.Hospital;
import org.galvilio.shared.Patient;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Practitioner;
import org.galvilio.shared.Recipient;
import org.galvilio.shared.RecipientType;
import org.galvilio.shared.datarequests.DataRequest;
import org.galvilio.shared.fields.Fields;

/**
 * Holds the patient on display and the permission flags shared by every panel setup method. The
 * flags are recomputed only by setPatient, and only when at least one panel is registered.
 */
public class PatientRecordController implements PatientRecordChangeListener {

	private static final Logger logger = Logger.getLogger(PatientRecordController.class);
	
	/**
	 * Set only by setPatient. newPatientMessage, newClinicalNote and startVideoCall read its id or
	 * name, so a patient must have been set before they are called.
	 */
	private Patient patient;
	/**
	 * Filled by a listener in getHospitals. It stays null until a response with non-null data
	 * arrives, and is then replaced as a whole.
	 */
	private ArrayList<Hospital> hospitals;
	private ArrayList<Consultant> consultants;
	private ArrayList<Practitioner> gps;
	/**
	 * Created on the first addDisplayPanels call. Null panels passed in are never stored.
	 */
	private ArrayList<DisplayPanel> displayPanels;
	private GPGuiController guiController;
	private ProgressFrame progressFrame;
	/**
	 * True while setupDiabetesDisplayPanel waits for the insulin responses. A second call made in
	 * that window returns at once without touching its panel.
	 */
	private boolean gettingInsulinData = false;
	/**
	 * Written by the listener in updatePatientFromServer and read after its wait, so it has to be
	 * a field rather than a local.
	 */
	private Patient newP = null;
	

	/**
	 * All four start false. They are set together in setPatient and read by the setup methods and
	 * the public accessors at the end of the class.
	 */
	private boolean canViewPersonal, canViewMedical, canEditPersonal, canEditMedical;
	
	/**
	 * The progress frame made here is reused by every startVideoCall. Null entries among the
	 * panels are skipped.
	 */
	public PatientRecordController(GPGuiController controller, DisplayPanel... panels) {
		progressFrame = new ProgressFrame();
		guiController = controller;

		logger.debug("About to add " + panels.length + " display panels (PatientRecordController())");
		addDisplayPanels(panels);
	}

	/**
	 * The argument is not read. Each getter sends its request through guiController.getSession(),
	 * and only if that session is non-null and the list is still null.
	 */
	public void setSession(ClientSession session) {
		logger.debug("Setting session for Controller");
		getGPs();
		getConsultants();
		getHospitals();
	}
	
	public ClientSession getSession() {
		return guiController.getSession();
	}

	/**
	 * Appends to any panels already registered, so it can be called more than once. A panel added
	 * after a patient is set stays empty until the next setPatient.
	 */
	public void addDisplayPanels(DisplayPanel... panels) {
		logger.debug("Adding " + panels.length + " display panels");
		if (displayPanels == null) {
			displayPanels = new ArrayList<DisplayPanel>();
		}
		for (DisplayPanel pan : panels) {
			if (pan != null) {
				displayPanels.add(pan);
			}
		}
	}

	public Patient getPatient() {
		logger.debug("PatientRecordController returning patient: " + patient);
		return patient;
	}

	/**
	 * Asks for the Patient whose id field equals the declared parameter theId, which is bound to
	 * the given id. The call returns only after the response has been handled.
	 */
	public void updatePatientFromServer(int id) {
		DataRequest pListDataRequest = new DataRequest(Patient.class,
														"id == theId",
														null,
														null,
														0,
														1,
														null,
														"int theId",
														id);

		
		// Makes this method synchronous: the caller blocks until the response arrives. If the
		// response is null, empty, holds more than one row, or is not a Patient, `newP` is left
		// null and no patient is applied.
		final CountDownLatch latch = new CountDownLatch(1);
		guiController.getSession().sendDataRequest(pListDataRequest,
				new DataListener() {
					// newP is cleared first, so a patient left from an earlier call is not applied
					// again when this response is unusable.
					public void handleData(ArrayList<Persistable> data) {
						logger.debug("Handling Patient data");
						newP = null;
						if (data != null && data.size() == 1 && data.get(0) != null
								&& data.get(0) instanceof Patient) {
							Patient p = (Patient)data.get(0);
							newP = p;
						}
						latch.countDown();
					}
		});	

		
		logger.debug("Waiting for patient data...");
		try {
			// Waits with no timeout. The session must eventually call handleData, or the calling
			// thread stays blocked here.
			latch.await();
		} catch (InterruptedException e) {
			logger.error(e);
		}
		
		// `newP` is an instance field set from the listener. If the wait is interrupted, it may
		// still hold the patient from an earlier call, and that value is passed on. A null value
		// is not applied.
		if (newP != null) {
			setPatient(newP);
		}
		logger.debug("...patient data received");

	}

	/**
	 * Stores the patient and makes it the GUI controller's editing user before anything else, so
	 * updateField writes to this patient. Messages are fetched only for a non-null patient and
	 * only if the session has a message handler.
	 */
	private void setPatient(Patient p) {
		logger.debug("Setting PatientRecordController patient: " + p);
		patient = p;
		guiController.setEditingUser(p);
		
		GPSession sess = (GPSession)getGuiController().getClient().getSession();
		if (p != null) {
			PatientMessageHandler pmh = sess.getPMHandler();
			if (pmh != null) {
				pmh.fetchAllMessages(p.getId(), Group.getIDsAsArray(p.getGroups()));
			}
		}

		
		// Returning here keeps the permission flags from the previous patient, because they are
		// computed below this check.
		if (displayPanels == null || displayPanels.size() == 0) {
			logger.info("No display panels!");
			return;
		}
		
		AuthTasks tasks = getGuiController().getClient().getUserAuthTasks();
		Practitioner user = (Practitioner)getGuiController().getUser();

		// A flag is true with the right at GLOBAL level, both for the patient and for the section.
		// Failing that, the user must share a group with the patient and hold both rights at GROUP
		// level. For example, GROUP-level view-patient and view-personal give true for a patient
		// in the user's group and false for one outside it.
		this.canViewPersonal = (tasks.canViewPatient(AuthLevel.GLOBAL) && tasks.canViewPatientPersonal(AuthLevel.GLOBAL))
									|| (user.isInSameGroup(patient) && tasks.canViewPatient(AuthLevel.GROUP) && tasks.canViewPatientPersonal(AuthLevel.GROUP));
		logger.debug("canViewPersonal: " + canViewPersonal);

		this.canViewMedical = (tasks.canViewPatient(AuthLevel.GLOBAL) && tasks.canViewPatientMedical(AuthLevel.GLOBAL))
									|| (user.isInSameGroup(patient) && tasks.canViewPatient(AuthLevel.GROUP) && tasks.canViewPatientMedical(AuthLevel.GROUP));
		logger.debug("canViewMedical: " + canViewMedical);

		this.canEditPersonal = (tasks.canEditPatient(AuthLevel.GLOBAL) && tasks.canEditPatientPersonal(AuthLevel.GLOBAL))
								|| (user.isInSameGroup(patient) && tasks.canEditPatient(AuthLevel.GROUP) && tasks.canEditPatientPersonal(AuthLevel.GROUP));
		logger.debug("canEditPersonal: " + canEditPersonal);

		this.canEditMedical = (tasks.canEditPatient(AuthLevel.GLOBAL) && tasks.canEditPatientMedical(AuthLevel.GLOBAL))
								|| (user.isInSameGroup(patient) && tasks.canEditPatient(AuthLevel.GROUP) && tasks.canEditPatientMedical(AuthLevel.GROUP));
		logger.debug("canEditMedical: " + canEditMedical);

		
		// The first instanceof that matches picks the setup method, so the order matters if one
		// panel class extends another. Every panel, including one that matches nothing, then gets
		// setPatient after its setup. The diabetes setup blocks, so panels later in the list are
		// set up only after its three insulin responses arrive.
		for (DisplayPanel panel : displayPanels) {
			logger.debug("Updating display panel " + panel.getClass());
			if (panel instanceof WeightHeightMedsDisplayPanel) {
				setupWeightHeightMedsDisplayPanel((WeightHeightMedsDisplayPanel) panel, p);
			} else if (panel instanceof MedicalDetailsDisplayPanel) {
				setupMedicalDetailsDisplayPanel((MedicalDetailsDisplayPanel) panel, p);
			} else if (panel instanceof DiabetesDisplayPanel) {
				setupDiabetesDisplayPanel((DiabetesDisplayPanel) panel, p);
			} else if (panel instanceof ClinicalNotesDisplayPanel) {
				setupClinicalNotesDisplayPanel((ClinicalNotesDisplayPanel) panel, p);
			} else if (panel instanceof InsulinDiagnosisDisplayPanel) {
				setupInsulinDiagnosisDisplayPanel((InsulinDiagnosisDisplayPanel) panel, p);
			} else if (panel instanceof ChartDisplayPanel) {
				setupChartDisplayPanel((ChartDisplayPanel) panel, p);
			}
			
			panel.setPatient(p);
		}
		logger.debug("PatientRecordController patient set");
	}

	/**
	 * Weight and height are cleared before the permission check, so a user without medical view
	 * rights never sees the previous patient's values. Editing needs both view and edit medical
	 * rights, while medications depend on view rights alone.
	 */
	private void setupWeightHeightMedsDisplayPanel(final WeightHeightMedsDisplayPanel panel, Patient p) {
		panel.setWeight(null);
		panel.setHeight(null);
		panel.setEditable(canViewMedical() && canEditMedical());
		
		panel.setMedicationsEnabled(canViewMedical());
		
		if (!canViewMedical()) {
			logger.debug("Can't view medical details");
			return;
		}
		
		// Sorted newest first with the 0 and 1 bounds, so the request picks the patient's most
		// recent weight. hr does the same for height.
		DataRequest wr = new DataRequest(WeightReading.class,
														"patientID == thePatientId",
														null,
														"timestamp descending",
														0,
														1,
														null,
														"int thePatientId",
														p.getId());
		
		DataRequest hr = new DataRequest(HeightReading.class,
				"patientID == thePatientId",
				null,
				"timestamp descending",
				0,
				1,
				null,
				"int thePatientId",
				p.getId());
		
		// Both requests go out without waiting, and their responses may come back in either order.
		// Each listener sets only its own value, and a null or wrongly typed reading leaves the
		// null set above.
		guiController.getSession().sendDataRequest(wr, new ReadingListener() {
			
			public void giveReading(Reading reading) {
				if (reading != null && reading instanceof WeightReading) {
					logger.debug("Got a Weight reading");
					panel.setWeight((WeightReading)reading);
				}
			}
		});

		guiController.getSession().sendDataRequest(hr, new ReadingListener() {
			
			public void giveReading(Reading reading) {
				if (reading != null && reading instanceof HeightReading) {
					logger.debug("Got a Height reading");
					panel.setHeight((HeightReading)reading);
				}
			}
		});

	}

	/**
	 * Uses fields already on the patient object, so no server request is needed and the panel is
	 * complete when this returns.
	 */
	private void setupInsulinDiagnosisDisplayPanel(InsulinDiagnosisDisplayPanel panel, Patient p) {
		panel.setDateOfDiagnosis(null);
		panel.setDiabetesType(null);
		panel.setEditable(canViewMedical() && canEditMedical());
		
		if (!canViewMedical()) {
			logger.debug("Can't view medical details");
			return;
		}
		
		panel.setDateOfDiagnosis(p.getDateOfDiagnosis());
		panel.setDiabetesType(p.getDiabetesType());
	}
	
	/**
	 * All ten values are cleared before the permission check, so nothing from the previous patient
	 * stays on screen.
	 */
	private void setupMedicalDetailsDisplayPanel(final MedicalDetailsDisplayPanel panel, Patient p) {
		panel.setHbA1c(null);
		panel.setCreatinine(null);
		panel.setACR(null);
		panel.setTriglycerides(null);
		panel.setCholesterol(null);
		panel.setLDL(null);
		panel.setHDL(null);
		panel.setBloodPressure(null);
		panel.setSevereHypoglycaemiaEpisodes(null);
		panel.setSevereHyperglycaemiaEpisodes(null);
		panel.setEditable(canViewMedical() && canEditMedical());
		
		if (!canViewMedical()) {
			logger.debug("Can't view medical details");
			return;
		}
		
		// The ten requests below differ only in the reading class. Each asks for the single newest
		// reading of that class for this patient.
		DataRequest hba1cRequest = new DataRequest(HbA1cReading.class,
										"patientID == thePatientId",
										null,
										"timestamp descending",
										0,
										1,
										null,
										"int thePatientId",
										p.getId());
		
		DataRequest creReq = new DataRequest(CreatinineReading.class,
				  							"patientID == thePatientId",
				  							null,
				  							"timestamp descending",
				  							0,
				  							1,
				  							null,
				  							"int thePatientId",
				  							p.getId());
		
		DataRequest acrReq = new DataRequest(ACRReading.class,
				  							"patientID == thePatientId",
				  							null,
				  							"timestamp descending",
				  							0,
				  							1,
				  							null,
				  							"int thePatientId",
				  							p.getId());
		
		DataRequest trigsReq = new DataRequest(TriglyceridesReading.class,
				  							"patientID == thePatientId",
				  							null,
				  							"timestamp descending",
				  							0,
				  							1,
				  							null,
				  							"int thePatientId",
				  							p.getId());
		
		DataRequest cholReq = new DataRequest(CholesterolReading.class,
				  									"patientID == thePatientId",
				  									null,
				  									"timestamp descending",
				  									0,
				  									1,
				  									null,
				  									"int thePatientId",
				  									p.getId());
		
		DataRequest ldlReq = new DataRequest(LDLReading.class,
											"patientID == thePatientId",
											null,
											"timestamp descending",
											0,
											1,
											null,
											"int thePatientId",
											p.getId());
		
		DataRequest hdlReq = new DataRequest(HDLReading.class,
											"patientID == thePatientId",
											null,
											"timestamp descending",
											0,
											1,
											null,
											"int thePatientId",
											p.getId());
		
		DataRequest bpReq = new DataRequest(BloodPressureReading.class,
											"patientID == thePatientId",
											null,
											"timestamp descending",
											0,
											1,
											null,
											"int thePatientId",
											p.getId());
		
		DataRequest hypoglycaemicEpisodesReq = new DataRequest(SevereHypoglycaemiaEpisodesReading.class,
							"patientID == thePatientId",
							null,
							"timestamp descending",
							0,
							1,
							null,
							"int thePatientId",
							p.getId());
		
		DataRequest hyperglycaemicEpisodesReq = new DataRequest(SevereHyperglycaemiaEpisodesReading.class,
										"patientID == thePatientId",
										null,
										"timestamp descending",
										0,
										1,
										null,
										"int thePatientId",
										p.getId());


		
		
		// None of the sends waits for an answer, so the panel fills in piece by piece as responses
		// arrive. A value whose response is null or of another type stays cleared.
		guiController.getSession().sendDataRequest(hba1cRequest, new ReadingListener() {
			
			public void giveReading(Reading reading) {
				if (reading != null && reading instanceof HbA1cReading) {
					logger.debug("Got an HbA1c reading");
					panel.setHbA1c((HbA1cReading)reading);
				}
			}
			
		});
		
		guiController.getSession().sendDataRequest(creReq, new ReadingListener() {
			
			public void giveReading(Reading reading) {
				if (reading != null && reading instanceof CreatinineReading) {
					logger.debug("Got a Creatinine reading");
					panel.setCreatinine((CreatinineReading)reading);
				}
			}
		});
		
		guiController.getSession().sendDataRequest(acrReq, new ReadingListener() {
			
			public void giveReading(Reading reading) {
				if (reading != null && reading instanceof ACRReading) {
					logger.debug("Got an ACR reading");
					panel.setACR((ACRReading)reading);
				}
			}
		});
		
		guiController.getSession().sendDataRequest(trigsReq, new ReadingListener() {
			
			public void giveReading(Reading reading) {
				if (reading != null && reading instanceof TriglyceridesReading) {
					logger.debug("Got a Trigs reading");
					panel.setTriglycerides((TriglyceridesReading)reading);
				}
			}
		});

		guiController.getSession().sendDataRequest(cholReq, new ReadingListener() {
			
			public void giveReading(Reading reading) {
				if (reading != null && reading instanceof CholesterolReading) {
					logger.debug("Got a Cholesterol reading");
					panel.setCholesterol((CholesterolReading)reading);
				}
			}
		});
		
		guiController.getSession().sendDataRequest(ldlReq, new ReadingListener() {
			
			public void giveReading(Reading reading) {
				if (reading != null && reading instanceof LDLReading) {
					logger.debug("Got an LDL reading");
					panel.setLDL((LDLReading)reading);
				}
			}
		});
		
		guiController.getSession().sendDataRequest(hdlReq, new ReadingListener() {
			
			public void giveReading(Reading reading) {
				if (reading != null && reading instanceof HDLReading) {
					logger.debug("Got an HDL reading");
					panel.setHDL((HDLReading)reading);
				}
			}
		});
		
		guiController.getSession().sendDataRequest(bpReq, new ReadingListener() {
			
			public void giveReading(Reading reading) {
				if (reading != null && reading instanceof BloodPressureReading) {
					logger.debug("Got a Blood Pressure reading");
					panel.setBloodPressure((BloodPressureReading)reading);
				}
			}
		});
		
		guiController.getSession().sendDataRequest(hypoglycaemicEpisodesReq, new ReadingListener() {
			
			@Override
			public void giveReading(Reading reading) {
				if (reading != null && reading instanceof SevereHypoglycaemiaEpisodesReading) {
					logger.debug("Got a severe hypoglycaemia episodes reading");
					panel.setSevereHypoglycaemiaEpisodes((SevereHypoglycaemiaEpisodesReading)reading);
				}
			}
		});
		
		guiController.getSession().sendDataRequest(hyperglycaemicEpisodesReq, new ReadingListener() {
			
			@Override
			public void giveReading(Reading reading) {
				if (reading != null && reading instanceof SevereHyperglycaemiaEpisodesReading) {
					logger.debug("Got a severe hyperglycaemia episodes reading");
					panel.setSevereHyperglycaemiaEpisodes((SevereHyperglycaemiaEpisodesReading)reading);
				}
			}
		});

	}
	
	/**
	 * Clears the panel before the permission check, using NaN for the six dose figures and for the
	 * daily average. Unlike the other setups, this method waits for the insulin data before it
	 * returns.
	 */
	private void setupDiabetesDisplayPanel(final DiabetesDisplayPanel panel, Patient p) {
		if (gettingInsulinData) return;
		
		panel.setLatestBloodGlucose(null);
		panel.setBasalBolus(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
		panel.setInsulinBGL(null);
		panel.setInsulinCHO(null);
		panel.setBloodGlucoseProfile(null);
		panel.setAverageBGLReadings(Double.NaN);
		panel.setLastRetinalScreening(null);
		panel.setEditable(canViewMedical() && canEditMedical());
		
		if (!canViewMedical()) {
			logger.debug("Can't view medical details");
			return;
		}
		
		panel.setLastRetinalScreening(p.getLastRetinalScreening());

		// Finds the start of today by taking the current hour, minute and second off the current
		// time. At 14:30:15 that takes off 14·3600000 + 30·60000 + 15·1000 = 52,215,000 ms.
		// Milliseconds are not taken off, so now falls up to 999 ms after midnight.
		Calendar rightNow = Calendar.getInstance();
		int hh = rightNow.get(Calendar.HOUR_OF_DAY);
		int mm = rightNow.get(Calendar.MINUTE);
		int ss = rightNow.get(Calendar.SECOND);
		long oneDay = 1000L * 60 * 60 * 24;

		long now = rightNow.getTimeInMillis() - (hh*3600000) - (mm*60000) - (ss*1000);	//Start of today (midnight), in ms
		// Builds three half-open day windows, [threeDaysAgo, twoDaysAgo), [twoDaysAgo, yesterday)
		// and [yesterday, now), 86,400,000 ms each, plus a seven-day window for the reading count.
		long threeDaysAgo = now - (oneDay*3);
		long twoDaysAgo = now - (oneDay*2);
		long yesterday = now - oneDay;
		long weekAgo = now - (oneDay*7);
	
		DataRequest bloodGlucoseProfileRequest = new DataRequest(BloodGlucoseProfile.class,
																"patientID == thePatientId",
																null,
																"timestamp descending",
																0,
																1,
																null,
																"int thePatientId",
																p.getId());
		
		guiController.getSession().sendDataRequest(bloodGlucoseProfileRequest, new DataListener() {
			
			@SuppressWarnings("unchecked")
			public void handleData(ArrayList<Persistable> data) {
				if (data != null && data.size() == 1 && data.get(0) != null
						&& data.get(0) instanceof BloodGlucoseProfile) {
					BloodGlucoseProfile glProf = (BloodGlucoseProfile)data.get(0);
					logger.debug("Got a Blood Glucose profile: " + glProf.toString());
					panel.setBloodGlucoseProfile(glProf);
				}
			}
		});
		
		DataRequest bloodGlucoseRequest = new DataRequest(BloodGlucoseReading.class,
				"patientID == thePatientId",
				null,
				"timestamp descending",
				0,
				1,
				null,
				"int thePatientId",
				p.getId());
		
		guiController.getSession().sendDataRequest(bloodGlucoseRequest, new DataListener() {

			@SuppressWarnings("unchecked")
			public void handleData(ArrayList<Persistable> data) {
				if (data != null && data.size() == 1 && data.get(0) != null
						&& data.get(0) instanceof BloodGlucoseReading) {
					BloodGlucoseReading reading = (BloodGlucoseReading)data.get(0);
					logger.debug("Got a Blood Glucose reading: " + reading.toString());
					panel.setLatestBloodGlucose(reading);
				}
			}
		});
		
		// The millisecond bounds are written into the filter as literals, and the -1 bounds are
		// the ones also used for the whole-list requests below, so every blood glucose reading in
		// the last seven days is returned.
		DataRequest weeksReadingsRequest = new DataRequest(BloodGlucoseReading.class,
				"timestamp >= " + weekAgo + " && timestamp <= " + now
									+ " && patientID == thePatientId",
				null,
				"timestamp descending",
				-1,
				-1,
				null,
				"int thePatientId",
				p.getId());

		guiController.getSession().sendDataRequest(weeksReadingsRequest, new DataListener() {
			public void handleData(ArrayList<Persistable> data) {
				if (data != null) {
					logger.debug("Got " + data.size() + " blood glucose readings");
					// Average readings per day over the week: 21 readings give 3.0 and an empty
					// list gives 0.0. Null data leaves the NaN set earlier.
					panel.setAverageBGLReadings(data.size() / 7.0);
				}
			}
		});
		
		DataRequest insulinChoRequest = new DataRequest(InsulinCHOReading.class,
														"patientID == thePatientId",
														null,
														"timestamp descending",
														0,
														1,
														null,
														"int thePatientId",
														p.getId());

		guiController.getSession().sendDataRequest(insulinChoRequest, new DataListener() {

			@SuppressWarnings("unchecked")
			public void handleData(ArrayList<Persistable> data) {
				if (data != null && data.size() == 1 && data.get(0) != null
						&& data.get(0) instanceof InsulinCHOReading) {
					InsulinCHOReading reading = (InsulinCHOReading)data.get(0);
					logger.debug("Got an Insulin CHO reading: " + reading.toString());
					panel.setInsulinCHO(reading);
				}
			}
		});

		DataRequest insulinBglRequest = new DataRequest(InsulinBGLReading.class,
				"patientID == thePatientId",
				null,
				"timestamp descending",
				0,
				1,
				null,
				"int thePatientId",
				p.getId());

		guiController.getSession().sendDataRequest(insulinBglRequest, new DataListener() {

			@SuppressWarnings("unchecked")
			public void handleData(ArrayList<Persistable> data) {
				if (data != null && data.size() == 1 && data.get(0) != null
						&& data.get(0) instanceof InsulinBGLReading) {
					InsulinBGLReading reading = (InsulinBGLReading)data.get(0);
					logger.debug("Got an Insulin BGL reading: " + reading.toString());
					panel.setInsulinBGL(reading);
				}
			}
		});

		// Set before the insulin requests go out, and cleared after the wait below even if the
		// wait is interrupted.
		gettingInsulinData = true;
		final ArrayList<InsulinBasalDailyTotalReading> basalReadings = new ArrayList<InsulinBasalDailyTotalReading>();
		final ArrayList<InsulinBolusReading> foodBolusReadings = new ArrayList<InsulinBolusReading>();
		final ArrayList<InsulinBolusReading> correctionBolusReadings = new ArrayList<InsulinBolusReading>();
		
		// One count for each of the three insulin requests below: basal, food bolus and correction
		// bolus. A listener that receives null counts down without adding readings, so the await
		// below waits until all three have responded.
		final CountDownLatch latch = new CountDownLatch(3);

		double yesterdayBasal = 0;
		double yesterdayFood = 0;
		double yesterdayCorrection = 0;
		double yesterdayTotal = 0;
		double twoDaysAgoTotal = 0;
		double threeDaysAgoTotal = 0;

		// The patient id goes straight into the text rather than through a declared parameter. The
		// window runs up to and including now, but a reading stamped exactly now falls in none of
		// the day buckets, since yesterday's bucket stops short of now.
		String filter = "timestamp >= " + threeDaysAgo + " && timestamp <= " + now + " && patientID == " + p.getId();
		
		// No ordering is given, so the readings come back in whatever order the server returns
		// them.
		DataRequest basalReq = new DataRequest(InsulinBasalDailyTotalReading.class,
													filter,
													null,
													null,
													-1,
													-1,
													null,
													null);
		guiController.getSession().sendDataRequest(basalReq, new DataListener() {

			@SuppressWarnings("unchecked")
			public void handleData(ArrayList<Persistable> data) {
				logger.debug("Got some data - Insulin Basal Daily Total Readings");
				if (data == null) { latch.countDown(); return; }
				for (Persistable p : data) {
					InsulinBasalDailyTotalReading reading = (InsulinBasalDailyTotalReading)p;
					basalReadings.add(reading);
				}
				latch.countDown();
			}
		});

		// bolusType 1: food bolus
		DataRequest foodBolusReq = new DataRequest(InsulinBolusReading.class,
				filter + " && bolusType == " + 1,
				null,
				null,
				-1,
				-1,
				null,
				null);

		guiController.getSession().sendDataRequest(foodBolusReq, new DataListener() {

			@SuppressWarnings("unchecked")
			public void handleData(ArrayList<Persistable> data) {
				logger.debug("Got some data - Insulin Food Bolus Readings");
				if (data == null) { latch.countDown(); return; }
				for (Persistable p : data) {
					InsulinBolusReading reading = (InsulinBolusReading)p;
					foodBolusReadings.add(reading);
				}
				latch.countDown();
			}
		});

		// bolusType 2: correction bolus
		DataRequest correctionBolusReq = new DataRequest(InsulinBolusReading.class,
				filter + " && bolusType == " + 2,
				null,
				null,
				-1,
				-1,
				null,
				null);

		guiController.getSession().sendDataRequest(correctionBolusReq, new DataListener() {

			@SuppressWarnings("unchecked")
			public void handleData(ArrayList<Persistable> data) {
				logger.debug("Got some data - Insulin Correction Bolus Readings");
				if (data == null) { latch.countDown(); return; }
				for (Persistable p : data) {
					InsulinBolusReading reading = (InsulinBolusReading)p;
					correctionBolusReadings.add(reading);
				}
				latch.countDown();
			}
		});
		
		logger.debug("Waiting for data for insulin panel");
		try {
			// Blocks the calling thread, which is running setPatient, until all three listeners
			// have counted down. There is no timeout.
			latch.await();
		} catch (InterruptedException e) {
			logger.error("Ignored InterruptedException", e);
		}
		gettingInsulinData = false;
		
		// Each reading is added to the total of the window its timestamp falls in. yesterdayBasal
		// is overwritten rather than summed, so with several basal readings yesterday it holds
		// whichever came last. Example: basal 20 yesterday, food boluses 6 and 4 yesterday and a
		// correction of 2 give basal 20, food 10, correction 2 and a total of 32.
		for (InsulinBasalDailyTotalReading basal : basalReadings) {
			long time = basal.getTimestamp();
			
			if (time >= threeDaysAgo && time < twoDaysAgo) {
				threeDaysAgoTotal += basal.getValue().doubleValue();
			} else if (time >= twoDaysAgo && time < yesterday) {
				twoDaysAgoTotal += basal.getValue().doubleValue();
			} else if (time >= yesterday && time < now) {
				yesterdayTotal += basal.getValue().doubleValue();
				yesterdayBasal = basal.getValue().doubleValue();
			}
		}

		// Food boluses add to yesterdayFood and to the three day totals. Readings outside the
		// windows are ignored.
		for (InsulinBolusReading food : foodBolusReadings) {
			long time = food.getTimestamp();
			
			if (time >= threeDaysAgo && time < twoDaysAgo) {
				threeDaysAgoTotal += food.getValue().doubleValue();
			} else if (time >= twoDaysAgo && time < yesterday) {
				twoDaysAgoTotal += food.getValue().doubleValue();
			} else if (time >= yesterday && time < now) {
				yesterdayFood +=food.getValue().doubleValue();
				yesterdayTotal += food.getValue().doubleValue();
			}
		}

		// Correction boluses are bucketed the same way, adding to yesterdayCorrection and to the
		// totals.
		for (InsulinBolusReading correction : correctionBolusReadings) {
			long time = correction.getTimestamp();
			
			if (time >= threeDaysAgo && time < twoDaysAgo) {
				threeDaysAgoTotal += correction.getValue().doubleValue();
			} else if (time >= twoDaysAgo && time < yesterday) {
				twoDaysAgoTotal += correction.getValue().doubleValue();
			} else if (time >= yesterday && time < now) {
				yesterdayCorrection += correction.getValue().doubleValue();
				yesterdayTotal += correction.getValue().doubleValue();
			}
		}

		// Arguments in order: yesterday's basal, food, correction and total, then the totals for
		// two and for three days ago.
		panel.setBasalBolus(yesterdayBasal, yesterdayFood, yesterdayCorrection, yesterdayTotal, twoDaysAgoTotal, threeDaysAgoTotal);
	}
	
	/**
	 * Has no body, so a chart panel only receives panel.setPatient from the loop in setPatient.
	 */
	private void setupChartDisplayPanel(ChartDisplayPanel chartDisplayPanel, Patient p) {
	}

	/**
	 * Editability is not set here. Notes are cleared and then refilled with up to ten of the
	 * patient's notes, newest date first.
	 */
	private void setupClinicalNotesDisplayPanel(final ClinicalNotesDisplayPanel panel, Patient p) {
		panel.setNotes(null);
		
		if (!canViewMedical()) {
			logger.debug("Can't view medical details");
			return;
		}
		
		DataRequest notesRequest = new DataRequest(ClinicalNote.class,
													"patientID == thePatientId", 
													null,
													"date descending",
													0,
													10,
													null,
													"int thePatientId",
													p.getId());
		
		guiController.getSession().sendDataRequest(notesRequest, new DataListener() {
			
			@SuppressWarnings("unchecked")
			public void handleData(ArrayList<Persistable> data) {
				// An empty list, or a first element that is not a ClinicalNote, leaves the notes
				// cleared.
				if (data != null && data.size() > 0 && data.get(0) != null
						&& data.get(0) instanceof ClinicalNote) {
					// Keeps the server's order, newest first.
					LinkedList<ClinicalNote> notes = new LinkedList<ClinicalNote>();
					for (Persistable p : data) {
						notes.add((ClinicalNote)p);
					}
					panel.setNotes(notes);
				}
			}
		});
	}

	/**
	 * Dropped while the GUI controller is updating. The reading must be non-null, since its
	 * timestamp is logged before it is sent.
	 */
	public void newReading(Reading reading) {
		if (isUpdating()) return;
		
		logger.debug("New reading: " + reading + " :: timestamp: " + reading.getTimestamp());

		ArrayList<Persistable> data = new ArrayList<Persistable>();
		data.add(reading);
		guiController.getSession().sendData(data);
	}

	/**
	 * Sent the same way as a reading, and also dropped while updating.
	 */
	public void newBloodGlucoseProfile(BloodGlucoseProfile profile) {
		if (isUpdating()) return;
		
		logger.debug("New blood glucose profile: " + profile);
		
		ArrayList<Persistable> data = new ArrayList<Persistable>();
		data.add(profile);
		guiController.getSession().sendData(data);
	}
	
	/**
	 * Returns null while updating. Otherwise the message goes to the current patient as a USER
	 * recipient, and the sent object is returned so the caller can show it.
	 */
	public PatientMessage newPatientMessage(String text) {
		if (isUpdating()) return null;
		
		ArrayList<Recipient> recipients = new ArrayList<Recipient>();
		recipients.add(new Recipient(RecipientType.USER, patient.getId()));
		PatientMessage pm = new PatientMessage(recipients,
												System.currentTimeMillis(),
												getGuiController().getUser().getId(),
												getGuiController().getUser().getName(),
												text,
												true);
		guiController.getSession().sendMessage(pm);
		return pm;
	}
	
	/**
	 * Returns null while updating. Otherwise it returns the note it has just sent, stamped now and
	 * authored by the current user, which must be a Practitioner.
	 */
	public ClinicalNote newClinicalNote(String text) {
		if (isUpdating()) return null;
		
		ClinicalNote cn = new ClinicalNote(patient, System.currentTimeMillis(), (Practitioner)getGuiController().getUser(), "", text);
		ArrayList<Persistable> data = new ArrayList<Persistable>();
		data.add(cn);
		guiController.getSession().sendData(data);
		return cn;
	}
	
	/**
	 * The first call only sends the request and returns null. The list appears only after the
	 * response is handled, and any call made before then sends another request. Null data leaves
	 * the field null, so the next call asks again.
	 */
	public ArrayList<Hospital> getHospitals() {
		if (hospitals == null) {
			if (guiController.getSession() != null) {
				DataRequest dr = new DataRequest(Hospital.class, null, null, "number ascending", -1, -1, null, null);
				guiController.getSession().sendDataRequest(dr, new DataListener() {
					@SuppressWarnings("unchecked")
					public void handleData(ArrayList<Persistable> data) {
						logger.debug("Got some data - Hospitals");
						if (data == null) return;
						hospitals = new ArrayList<Hospital>();
						for (Persistable p : data) {
							hospitals.add((Hospital) p);
						}
					}
				});
			}
		}
		
		return hospitals;
	}

	/**
	 * Loads consultants lazily, sorted by surname, and returns null until the first response with
	 * data arrives.
	 */
	public ArrayList<Consultant> getConsultants() {
		if (consultants == null) {
			if (guiController.getSession() != null) {
				DataRequest dr = new DataRequest(Consultant.class, null, null, "surname ascending", -1, -1, null, null);
				guiController.getSession().sendDataRequest(dr, new DataListener() {
					@SuppressWarnings("unchecked")
					public void handleData(ArrayList<Persistable> data) {
						logger.debug("Got some data - Consultants");
						if (data == null) return;
						consultants = new ArrayList<Consultant>();
						for (Persistable p : data) {
							consultants.add((Consultant) p);
						}
					}
				});
			}
		}
		
		return consultants;
	}

	/**
	 * Loads practitioners lazily, sorted by surname, with the same pending and null behaviour as
	 * getHospitals.
	 */
	public ArrayList<Practitioner> getGPs() {
		if (gps == null) {
			if (guiController.getSession() != null) {
				DataRequest dr = new DataRequest(Practitioner.class, null, null, "surname ascending", -1, -1, null, null);
				guiController.getSession().sendDataRequest(dr, new DataListener() {
					@SuppressWarnings("unchecked")
					public void handleData(ArrayList<Persistable> data) {
						logger.debug("Got some data - GPs");
						if (data == null) return;
						gps = new ArrayList<Practitioner>();
						for (Persistable p : data) {
							gps.add((Practitioner) p);
						}
					}
				});
			}
		}
		
		return gps;
	}

	/**
	 * The updating flag lives in the GUI controller, so it is shared with everything else that
	 * reads it there.
	 */
	public void setUpdating(boolean updating) {
		guiController.setUpdating(updating);
	}

	public boolean isUpdating() {
		return guiController.isUpdating();
	}

	/**
	 * Writes to the GUI controller's editing user, which setPatient sets to the current patient.
	 */
	public void updateField(Fields field, Serializable value) {
		guiController.updateField(guiController.getEditingUser(), field, value);		
	}

	/**
	 * Sends the call first and then shows the progress frame. The caller is labelled with a
	 * generic role rather than the user's name. The frame stays up until it is cancelled or
	 * hideProgressPanel is called.
	 */
	public void startVideoCall() {
		final Caller caller = new Caller(getGuiController().getUser().getId(), "a Healthcare Professional");
		// The local named patient hides the field, which is why the field is reached through
		// this.patient.
		final Caller patient = new Caller(this.patient.getId(), this.patient.getName());
		
		final Call call = new Call(caller, CallType.PRACTITIONER_CALL);
		call.addCallee(patient);
		guiController.getSession().sendCall(call);
		
		progressFrame.setMessage("Calling " + this.patient.getName() + "...");
		progressFrame.setCancelButtonListener(new ActionListener() {

			// Cancelling hides the frame, tells the server to stop the call and clears the call
			// handler's calling state, in that order.
			public void actionPerformed(ActionEvent arg0) {
				progressFrame.setVisible(false);
				guiController.getSession().sendCallStop(call);
				guiController.getClient().getCallHandler().setCalling(false);
			}
		});
		
		progressFrame.setVisible(true);
	}

	/**
	 * Hides the frame only if it is showing, so calling it with no call in progress does nothing.
	 */
	public void hideProgressPanel() {
		if (progressFrame.isVisible()) {
			progressFrame.setVisible(false);
		}
	}

	public GPGuiController getGuiController() {
		return guiController;
	}

	/**
	 * These four accessors return the flags from the last setPatient that reached the permission
	 * step, and false before any such call.
	 */
	public boolean canEditMedical() {
		return canEditMedical;
	}

	public boolean canEditPersonal() {
		return canEditPersonal;
	}

	public boolean canViewMedical() {
		return canViewMedical;
	}

	public boolean canViewPersonal() {
		return canViewPersonal;
	}

}
