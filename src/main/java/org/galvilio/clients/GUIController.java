/*
 * Sits between Swing panels and the network client. It fetches users, groups, auth tasks and
 * hospitals by sending a data request and blocking the caller on a latch until the reply listener
 * has stored the result in a field. Edits enter through updateField, which picks a user, patient
 * or first-insulin-pump handler by the field's enum type. Each handler compares the old and new
 * values, sets the new one locally and sends an update to the session only when they differ. Popup
 * calls go to the GUI, and notes and device-upload events go to registered listeners.
 */
package org.galvilio.clients;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.galvilio.security.AuthTasks;
import org.galvilio.shared.Consultant;
import org.galvilio.shared.DiabetesType;
import org.galvilio.shared.Gender;
import org.galvilio.shared.GlucoseMeter;
import org.galvilio.shared.Group;
import org.galvilio.shared.Hospital;
import org.galvilio.shared.InsulinPump;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Practitioner;
import org.galvilio.shared.Service;
import org.galvilio.shared.User;
import org.galvilio.shared.datarequests.DataRequest;
import org.galvilio.shared.fields.Fields;
import org.galvilio.shared.fields.GlucoseMeterFields;
import org.galvilio.shared.fields.InsulinPumpFields;
import org.galvilio.shared.fields.PatientFields;
import org.galvilio.shared.fields.UserFields;

/**
 * Subclasses supply retryConnection, changePassword and logoff; everything else is shared, and
 * setClient must run before any method that touches the client or session.
 */
public abstract class GUIController
{
	/**
	 * Receives the window calls relayed by useWindows, showAsPopupWindow and removePopupWindow,
	 * which throw NullPointerException until setGUI has run.
	 */
	protected GUI gui;
	private Client client;
	/**
	 * While true, each update*Field method returns at once, so nothing is compared, set locally or
	 * sent to the server.
	 */
	private boolean updating=false;
	
	/**
	 * newUser, newGroup and newAuthTasks carry results from the reply listeners back to the
	 * blocked caller; each is reset to null just before its request.
	 */
	private User editingUser=null, newUser;
	private Group newGroup;
	private AuthTasks newAuthTasks;
	/**
	 * Cached result of getHospitalsFromServer; it stays null until a non-null reply arrives, so a
	 * failed fetch is tried again on the next call.
	 */
	private Hospital[] hospitals=null;
	
	private LinkedList<NotesUpdateListener> notesListeners=new LinkedList<NotesUpdateListener>();
	private List<DeviceUploadListener> deviceUploadListeners=new ArrayList<DeviceUploadListener>();
	
	private static final Logger logger=Logger.getLogger(GUIController.class);
	
	public void setClient(Client client)
	{
		this.client=client;
	}
	
	public Client getClient()
	{
		return client;
	}
	
	public void setGUI(GUI gui)
	{
		this.gui=gui;
	}
	
	public GUI getGUI()
	{
		return gui;
	}
	
	/**
	 * The password is passed on as given; no hashing happens here.
	 */
	public boolean authenticate(final String username, final char[] hashedPassword)
	{
		return client.authenticate(username, hashedPassword);
	}
	
	public abstract void retryConnection();
	
	public User updateUserFromServer(int userID, Class<? extends User> type)
	{
		// The filter matches the record whose id equals the single parameter, declared as int
		// theId and bound to userID; the type argument lets the same call fetch any User subclass.
		DataRequest request=new DataRequest(type, "id == theId", null, null, 0, 1, null, "int theId", new Object[] {userID});
		newUser=null;
		
		// Counted down once by the listener whatever the reply holds, so await returns after any
		// reply; if no reply ever arrives the caller waits indefinitely.
		final CountDownLatch latch=new CountDownLatch(1);
		
		// The listener writes newUser before countDown, and CountDownLatch guarantees that write
		// is visible to the thread returning from await.
		client.sendDataRequest(request, new DataListener()
		{
			public void handleData(ArrayList<Persistable> data)
			{
				logger.debug("Handling User data");
				// Exactly one non-null User element is accepted; an empty list, several results or
				// another type are only logged.
				if(data!=null && data.size()==1 && data.get(0)!=null && data.get(0) instanceof User)
				{
					User user=(User)data.get(0);
					// The result is held in a field, which is cleared before each request, so a
					// bad reply returns null.
					newUser=user;
				}
				else
				{
					logger.debug("Data wasn't right: "+data);
				}
				latch.countDown();
			}
		});
		
		logger.debug("Waiting for User data...");
		// Blocks the calling thread until the reply arrives; on interruption the error is logged
		// and whatever newUser holds at that moment, usually null, is returned.
		try{latch.await();}
		catch(InterruptedException e)
		{
			logger.error(e);
		}
		logger.debug("...User data received");
		
		return newUser;
	}
	
	/**
	 * Same blocking pattern as updateUserFromServer; a rejected reply returns null.
	 */
	public Group updateGroupFromServer(int groupID)
	{
		DataRequest request=new DataRequest(Group.class, "id == theId", null, null, 0, 1, null, "int theId", new Object[] {groupID});
		newGroup=null;
		
		final CountDownLatch latch=new CountDownLatch(1);
		
		client.sendDataRequest(request, new DataListener()
		{
			public void handleData(ArrayList<Persistable> data)
			{
				logger.debug("Handling Group data");
				if(data!=null && data.size()==1 && data.get(0)!=null && data.get(0) instanceof Group)
				{
					Group group=(Group)data.get(0);
					newGroup=group;
				}
				else
				{
					logger.debug("Data wasn't right: "+data);
				}
				latch.countDown();
			}
		});
		
		logger.debug("Waiting for Group data...");
		try{latch.await();}
		catch(InterruptedException e)
		{
			logger.error(e);
		}
		logger.debug("...Group data received");
		
		return newGroup;
	}
	
	/**
	 * The match is on userID, not id; same blocking pattern, and a rejected reply returns null.
	 */
	public AuthTasks updateAuthTasksFromServer(int userID)
	{
		DataRequest request=new DataRequest(AuthTasks.class, "userID == theId", null, null, 0, 1, null, "int theId", new Object[] {userID});
		newAuthTasks=null;
		
		final CountDownLatch latch=new CountDownLatch(1);
		
		client.sendDataRequest(request, new DataListener()
		{
			public void handleData(ArrayList<Persistable> data)
			{
				logger.debug("Handling AuthTasks data");
				if(data!=null && data.size()==1 && data.get(0)!=null && data.get(0) instanceof AuthTasks)
				{
					AuthTasks authTasks=(AuthTasks)data.get(0);
					newAuthTasks=authTasks;
				}
				else
				{
					logger.debug("Data wasn't right: "+data);
				}
				latch.countDown();
			}
		});
		
		logger.debug("Waiting for AuthTasks data...");
		try{latch.await();}
		catch(InterruptedException e)
		{
			logger.error(e);
		}
		logger.debug("...AuthTasks data received");
		
		return newAuthTasks;
	}
	
	public Hospital[] getHospitalsFromServer()
	{
		// Fetches at most once per successful reply: a cached array is returned without a request,
		// and with no session the current value is returned, null if never loaded.
		if(hospitals==null && client.getSession()!=null)
		{
			// No filter or parameters are given, and the results are sorted by hospital number
			// ascending.
			DataRequest request=new DataRequest(Hospital.class, null, null, "number ascending", -1, -1, null, null, new Object[0]);
			final CountDownLatch latch=new CountDownLatch(1);
			// Sent through the session directly, unlike the other lookups, which go through
			// client.sendDataRequest.
			client.getSession().sendDataRequest(request, new DataListener()
			{
				public void handleData(ArrayList<Persistable> data)
				{
					logger.debug("Got some data - Hospitals");
					// A null reply releases the latch without touching the cache, so the next call
					// asks again.
					if(data==null)
					{
						latch.countDown();
						return;
					}
					// An empty reply produces a zero-length array, which is cached and never
					// requested again.
					hospitals=new Hospital[data.size()];
					int index=0;
					for(Persistable p:data)
					{
						hospitals[index]=(Hospital)p;
						index++;
					}
					latch.countDown();
				}
			});
			
			// An interruption is swallowed and the method returns whatever hospitals holds at that
			// moment.
			try{latch.await();}
			catch(InterruptedException ie){}
		}
		return hospitals;
	}
	
	public void setUpdating(boolean updating)
	{
		logger.debug("Setting updating to "+updating);
		this.updating=updating;
	}
	
	public boolean isUpdating()
	{
		logger.debug("Updating is "+updating);
		return updating;
	}
	
	public void updateField(Fields field, Serializable newValue)
	{
		logger.debug("GUIController.updateField("+field+","+newValue+")");
		// Applies the edit to the user held by the client; a null user there is dropped by the
		// overload's guard.
		updateField(getClient().getUser(), field, newValue);
	}
	
	public void updateField(User user, Fields field, Serializable newValue)
	{
		// A null user, field or value is dropped silently, so the handlers reached from here
		// always see a non-null newValue.
		if(user!=null && field!=null && newValue!=null)
		{
			logger.debug("user: "+user.getClass()+", field: "+field.getClass());
			
			// The field's enum type picks the handler; patient and pump fields need a Patient, and
			// any other combination, GlucoseMeterFields included, is only logged as unknown.
			if(field instanceof UserFields)
			{
				updateUserField(user, (UserFields)field, newValue);
			}
			else if(field instanceof PatientFields && user instanceof Patient)
			{
				updatePatientField((Patient)user, (PatientFields)field, newValue);
			}
			else if(field instanceof InsulinPumpFields && user instanceof Patient)
			{
				ArrayList<InsulinPump> insulinPumps=((Patient)user).getInsulinPump();
				if(insulinPumps!=null && insulinPumps.size()>0)
				{
					// Only the first pump in the patient's list is ever edited.
					updateInsulinPumpField(insulinPumps.get(0), (InsulinPumpFields)field, newValue);
				}
				else
				{
					logger.error("No insulin pump");
				}
			}
			else
			{
				logger.error("Unknown field: "+field);
			}
		}
	}
	
	private void updateUserField(User user, UserFields field, Serializable newValue)
	{
		logger.debug("updateUserField("+user+","+field+","+newValue+")");
		
		// changes are ignored while the GUI is being refreshed
		if(isUpdating())
		{
			return;
		}
		
		if(field==null || user==null)
		{
			return;
		}
		
		boolean changed=false;
		
		// Each case compares the stored value with newValue, calls the setter only on a
		// difference, and leaves changed true so that one update is sent below; a wrong-typed
		// value makes the string, gender and group checks return false before any cast.
		switch(field)
		{
			case TITLE:
				changed=isStringChanged(user.getTitle(), newValue);
				if(changed)
				{
					user.setTitle((String)newValue);
				}
				break;
			
			case FORENAME:
				changed=isStringChanged(user.getForename(), newValue);
				if(changed)
				{
					user.setForename((String)newValue);
				}
				break;
				
			case SURNAME:
				changed=isStringChanged(user.getSurname(), newValue);
				if(changed)
				{
					user.setSurname((String)newValue);
				}
				break;
				
			case GENDER:
				changed=isGenderChanged(user.getGender(), newValue);
				if(changed)
				{
					user.setGender((Gender)newValue);
				}
				break;
				
			case GROUP:
				Collection<Group> current=user.getGroups();
				// Compared through isGroupChanged, which treats the same groups in a different
				// order as a change.
				changed=isGroupChanged(current, newValue);
				if(changed)
				{
					user.setGroups((ArrayList<Group>)newValue);
				}
				break;
				
			case ADDRESS1:
				changed=isStringChanged(user.getAddress1(), newValue);
				if(changed)
				{
					user.setAddress1((String)newValue);
				}
				break;
			
			case ADDRESS2:
				changed=isStringChanged(user.getAddress2(), newValue);
				if(changed)
				{
					user.setAddress2((String)newValue);
				}
				break;
			
			case CITY:
				changed=isStringChanged(user.getCity(), newValue);
				if(changed)
				{
					user.setCity((String)newValue);
				}
				break;
			
			case COUNTY:
				changed=isStringChanged(user.getCounty(), newValue);
				if(changed)
				{
					user.setCounty((String)newValue);
				}
				break;
			
			case POSTCODE:
				changed=isStringChanged(user.getPostcode(), newValue);
				if(changed)
				{
					user.setPostcode((String)newValue);
				}
				break;
			
			case COUNTRY:
				changed=isStringChanged(user.getCountry(), newValue);
				if(changed)
				{
					user.setCountry((String)newValue);
				}
				break;
			
			case TELEPHONE1:
				changed=isStringChanged(user.getTelephone1(), newValue);
				if(changed)
				{
					user.setTelephone1((String)newValue);
				}
				break;
			
			case TELEPHONE2:
				changed=isStringChanged(user.getTelephone2(), newValue);
				if(changed)
				{
					user.setTelephone2((String)newValue);
				}
				break;
				
			case EMAIL:
				changed=isStringChanged(user.getEmail(), newValue);
				if(changed)
				{
					user.setEmail((String)newValue);
				}
				break;
				
			case DATE_OF_BIRTH:
				// A stored null date counts as changed whatever newValue is; otherwise Date.equals
				// compares milliseconds, so the same day at a different time is a change.
				if(user.getDateOfBirth()!=null)
				{
					changed=!user.getDateOfBirth().equals(newValue);
				}
				else
				{
					changed=true;
				}
				if(changed)
				{
					user.setDateOfBirth((Date)newValue);
				}
				break;
			
			case ACTIVE:
				logger.debug("user.isActive()="+user.isActive());
				logger.debug("newValue="+newValue);
				// The value must be a Boolean or the cast throws; for example stored true with
				// Boolean.FALSE gives changed true and setActive(false).
				changed=(user.isActive()!=((Boolean)newValue).booleanValue());
				if(changed)
				{
					user.setActive((Boolean)newValue);
				}
				break;
				
			case LAST_LOGIN_DATE:
				if(user.getLastLoginDate()!=null)
				{
					changed=!user.getLastLoginDate().equals(newValue);
				}
				else
				{
					changed=true;
				}
				if(changed)
				{
					user.setLastLoginDate((Date)newValue);
				}
				break;
				
			case LAST_LOGIN_FROM:
				changed=isStringChanged(user.getLastLoginFrom(), newValue);
				if(changed)
				{
					user.setLastLoginFrom((String)newValue);
				}
				break;
				
			default:
				logger.error("updateUserField: Unknown field: "+field);
				break;
		}
		
		if(changed)
		{
			logger.debug(field+" changed - sending to server");
			// The server receives the raw newValue with the user's id and the field, not the whole
			// user object.
			getClient().getSession().sendDataUpdateUser(user.getId(), field, newValue);
		}
		else
		{
			logger.debug(field+" not changed");
		}
	}
	
	private void updatePatientField(Patient user, PatientFields field, Serializable newValue)
	{
		if(isUpdating())
		{
			return;
		}
		
		if(field==null || user==null)
		{
			return;
		}
		
		boolean changed=false;
		
		switch(field)
		{
			case GP:
				// GP and consultant are compared by id only: a stored GP with id 7 and a new one
				// with id 7 count as unchanged even if other details differ, and a stored null
				// always counts as changed.
				Practitioner gp=(Practitioner)newValue;
				int newGPID=gp.getId();
				if(user.getGp()!=null)
				{
					changed=user.getGp().getId()!=newGPID;
				}
				else
				{
					changed=true;
				}
				if(changed)
				{
					user.setGp(gp);
				}
				break;
			
			case CONSULTANT:
				Consultant consultant=(Consultant)newValue;
				int newConsultantID=consultant.getId();
				if(user.getConsultant()!=null)
				{
					changed=user.getConsultant().getId()!=newConsultantID;
				}
				else
				{
					changed=true;
				}
				if(changed)
				{
					user.setConsultant(consultant);
				}
				break;
			
			case HOSPITAL:
				// Hospitals are compared by number rather than by id.
				Hospital hospital=(Hospital)newValue;
				int newHospitalNumber=hospital.getNumber();
				if(user.getHospital()!=null)
				{
					changed=user.getHospital().getNumber()!=newHospitalNumber;
				}
				else
				{
					changed=true;
				}
				if(changed)
				{
					user.setHospital(hospital);
				}
				break;
			
			case DIABETES_TYPE:
				if(user.getDiabetesType()!=null)
				{
					// Compared with != on references, so only the identical object counts as
					// unchanged.
					changed=user.getDiabetesType()!=newValue;
				}
				else
				{
					changed=true;
				}
				if(changed)
				{
					user.setDiabetesType((DiabetesType)newValue);
				}
				break;
			
			case DATE_OF_DIAGNOSIS:
				if(user.getDateOfDiagnosis()!=null)
				{
					changed=!user.getDateOfDiagnosis().equals(newValue);
				}
				else
				{
					changed=true;
				}
				if(changed)
				{
					user.setDateOfDiagnosis((Date)newValue);
				}
				break;
			
			case LAST_RETINAL_SCREENING:
				if(user.getLastRetinalScreening()!=null)
				{
					changed=!user.getLastRetinalScreening().equals(newValue);
				}
				else
				{
					changed=true;
				}
				if(changed)
				{
					user.setLastRetinalScreening((Date)newValue);
				}
				break;
			
			case PHOTO:
				// No comparison is made, so a photo is always set and sent even if it matches the
				// stored one.
				user.setPhoto((ImageIcon)newValue);
				changed=true;
				break;
			
			case MEDICATIONS:
				// Any non-null list is sent as a change without comparing contents, and a null
				// list leaves the medications untouched.
				ArrayList newMeds=(ArrayList)newValue;
				if(newMeds!=null)
				{
					changed=true;
					user.setMedications(newMeds);
				}
				break;
			
			case OTHER_REF:
				changed=isStringChanged(user.getOtherRef(), newValue);
				if(changed)
				{
					user.setOtherRef((String)newValue);
				}
				break;
			
			case SERVICE:
				changed=isServiceChanged(user.getService(), newValue);
				if(changed)
				{
					user.setService((Service)newValue);
				}
				break;
			
			default:
				logger.error("updatePatientField: Unknown field: "+field);
				break;
		}
		
		if(changed)
		{
			logger.debug(field+" changed - sending to server");
			getClient().getSession().sendDataUpdatePatient(user.getId(), field, newValue);
		}
		else
		{
			logger.debug(field+" not changed");
		}
	}
	
	public void updateInsulinPumpField(InsulinPump pump, InsulinPumpFields field, Serializable newValue)
	{
		if(isUpdating())
		{
			return;
		}
		
		if(field==null || pump==null)
		{
			return;
		}
		
		boolean changed=false;
		
		switch(field)
		{
			case START_DATE:
				// Same rule as the user dates: a stored null always counts as changed.
				if(pump.getStartDate()!=null)
				{
					changed=!pump.getStartDate().equals(newValue);
				}
				else
				{
					changed=true;
				}
				if(changed)
				{
					pump.setStartDate((Date)newValue);
				}
				break;
			
			case MANUFACTURER:
				break;
			
			case MODEL:
				break;
			
			case SERIAL_NUMBER:
				break;
			
			case INSULIN:
				// Insulin and infusion set follow the string rules of isStringChanged.
				changed=isStringChanged(pump.getInsulin(), newValue);
				if(changed)
				{
					pump.setInsulin((String)newValue);
				}
				break;
			
			case INFUSION_SET:
				changed=isStringChanged(pump.getInfusionSet(), newValue);
				if(changed)
				{
					pump.setInfusionSet((String)newValue);
				}
				break;
			
			default:
				logger.error("updateInsulinPumpField: Unknown field: "+field);
				break;
		}
		
		if(changed)
		{
			logger.debug(field+" changed - sending to server");
			// Keyed by the pump's own ID rather than its patient's.
			getClient().getSession().sendDataUpdateInsulinPump(pump.getID(), field, newValue);
		}
		else
		{
			logger.debug(field+" not changed");
		}
	}
	
	private void updateGlucoseMeterField(GlucoseMeter meter, GlucoseMeterFields field, Serializable newValue)
	{
		if(isUpdating())
		{
			return;
		}
		
		if(field==null || meter==null)
		{
			return;
		}
		
		int newIndex=0;
		
		switch(field)
		{
			case MANUFACTURER:
				break;
			
			case MODEL:
				break;
			
			case SERIAL_NUMBER:
				break;
				
			default:
				logger.error("updateGlucoseMeterField: Unknown field: "+field);
				break;
		}
	}
	
	@SuppressWarnings("unchecked")
	private boolean isStringChanged(String original, Object newValue)
	{
		logger.debug("isStringChange: original="+original+", updated="+newValue);
		boolean changed=false;
		if(original!=null && newValue==null)
		{
			changed=true;
		}
		else
		{
			if(!(newValue instanceof String))
			{
				logger.debug("updated isn't a String");
				return false;
			}
			
			if(original==null)
			{
				changed=true;
			}
			else
			{
				changed=!original.equals(newValue);
			}
		}
		return changed;
	}
	
	@SuppressWarnings("unchecked")
	private boolean isGenderChanged(Gender original, Object newValue)
	{
		boolean changed=false;
		if(original!=null && newValue==null)
		{
			changed=true;
		}
		else
		{
			if(!(newValue instanceof Gender))
			{
				logger.debug("updated isn't a Gender");
				return false;
			}
			
			if(original==null)
			{
				changed=true;
			}
			else
			{
				changed=!original.equals(newValue);
			}
		}
		return changed;
	}
	
	@SuppressWarnings("unchecked")
	public boolean isGroupChanged(Collection<Group> original, Object newValue)
	{
		boolean changed=false;
		if(original!=null && newValue==null)
		{
			changed=true;
		}
		else
		{
			if(!(newValue instanceof ArrayList))
			{
				logger.debug("updated isn't an ArrayList");
				return false;
			}
			
			if(original==null)
			{
				changed=true;
			}
			else
			{
				ArrayList<Group> originalAsArrayList=(ArrayList<Group>)newValue;
				if(original.size()!=originalAsArrayList.size())
				{
					changed=true;
				}
				else
				{
					// groups are compared by ID, position by position
					ArrayList<Group> originalList=new ArrayList<Group>(original);
					// The stored collection is copied into a list so it can be indexed alongside
					// the new one; its iteration order decides the pairing.
					for(int i=0;i<originalList.size();i++)
					{
						Group originalGroup=originalList.get(i);
						Group newGroup=originalAsArrayList.get(i);
						if(originalGroup.getId()==newGroup.getId())
						{
							// still the same
						}
						else
						{
							changed=true;
							break;
						}
					}
				}
			}
		}
		return changed;
	}
	
	/**
	 * Same null and type rules as isStringChanged, with Service's equals making the final
	 * comparison.
	 */
	public boolean isServiceChanged(Service original, Object newValue)
	{
		boolean changed=false;
		if(original!=null && newValue==null)
		{
			changed=true;
		}
		else
		{
			if(!(newValue instanceof Service))
			{
				logger.debug("updated isn't a Service");
				return false;
			}
			
			if(original==null)
			{
				changed=true;
			}
			else
			{
				changed=!original.equals(newValue);
			}
		}
		return changed;
	}
	
	public User getEditingUser()
	{
		return editingUser;
	}
	
	public void setEditingUser(User editingUser)
	{
		this.editingUser=editingUser;
	}
	
	public abstract void changePassword();
	
	public abstract void logoff();
	
	// GUI methods
	public boolean useWindows()
	{
		return gui.useWindows();
	}
	
	public void showAsPopupWindow(String title, JPanel panel) throws UnimplementedException
	{
		gui.showAsPopupWindow(title, panel);
	}
	
	public void removePopupWindow(String title) throws UnimplementedException
	{
		gui.removePopupWindow(title);
	}
	
	// NotesUpdateListener methods
	public void registerNotesUpdateListener(NotesUpdateListener listener)
	{
		// Duplicates are allowed, so a listener added twice is notified twice and needs two
		// unregister calls before it is fully removed.
		notesListeners.add(listener);
	}
	
	public void unregisterNotesUpdateListener(NotesUpdateListener listener)
	{
		// Only the first occurrence is removed.
		if(notesListeners.contains(listener))
		{
			notesListeners.remove(listener);
		}
	}
	
	public void notifyNotesListeners()
	{
		// Listeners are called in registration order on the caller's thread, and null entries are
		// skipped.
		for(NotesUpdateListener l:notesListeners)
		{
			if(l!=null)
			{
				logger.debug("Notifying notes update listener: "+l.getClass().getName());
				l.notesUpdated();
			}
		}
	}
	
	// DeviceUploadListener methods
	public void registerDeviceUpdateListener(DeviceUploadListener listener)
	{
		deviceUploadListeners.add(listener);
	}
	
	public void unregisterDeviceUpdateListener(DeviceUploadListener listener)
	{
		if(deviceUploadListeners.contains(listener))
		{
			deviceUploadListeners.remove(listener);
		}
	}
	
	public void notifyDeviceUpdateListeners()
	{
		// Same order and null rule as notifyNotesListeners, calling deviceUploadCompleted on each
		// listener.
		for(DeviceUploadListener l:deviceUploadListeners)
		{
			if(l!=null)
			{
				logger.debug("Notifying device update listener: "+l.getClass().getName());
				l.deviceUploadCompleted();
			}
		}
	}
	
	public void setGroups(int userID, ArrayList<Group> groups)
	{
		// Only the session is told; the locally held user's groups are not changed here.
		getClient().getSession().sendSetGroups(userID, Group.getIDsAsArray(groups));
	}
}
