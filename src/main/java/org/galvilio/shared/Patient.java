/*
 * Models a patient as a User subtype with clinical and care-team details, and makes it persistable
 * through the JDO PersistenceCapable contract. Twelve fields are managed. Each has a local number,
 * which is its position in the alphabetical jdoFieldNames array, and adding User's managed field
 * count gives the absolute number the state manager uses. Public getters and setters delegate to
 * private static accessors. These read or write the field directly when no state manager is
 * attached and otherwise route through it. jdoReplaceField, jdoProvideField and jdoCopyField move
 * values between the fields and the manager by absolute number, while annotated fields can be
 * looked up by their PatientUpdateKey for reflective updates.
 */
package org.galvilio.shared;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;
import javax.swing.ImageIcon;

import org.galvilio.shared.fields.Accessor;
import org.galvilio.shared.fields.Mutator;
import org.galvilio.shared.fields.PatientFields;
import org.galvilio.shared.fields.PatientUpdateKey;

public class Patient extends User implements PersistenceCapable{

	private static final long serialVersionUID = 1L;


	/**
	 * Managed as local field 4, so its absolute number is User's managed count plus 4; both
	 * constructors set it to -1, and it carries no PatientUpdateKey, so
	 * getFieldAccordingToUserField never returns it.
	 */
	private  int homeUnitID;
	
	/**
	 * Each PatientUpdateKey ties a field to one PatientFields constant for
	 * getFieldAccordingToUserField, while Mutator and Accessor name that field's public setter and
	 * getter as they appear below.
	 */
	@PatientUpdateKey(PatientFields.OTHER_REF)
	@Mutator("setOtherRef")
	@Accessor("getOtherRef")
	private String otherRef;
	
	@PatientUpdateKey(PatientFields.GP)
	@Mutator("setGp")
	@Accessor("getGp")
	private  Practitioner gp;
	
	@PatientUpdateKey(PatientFields.CONSULTANT)
	@Mutator("setConsultant")
	@Accessor("getConsultant")
	private  Consultant consultant;
	
	@PatientUpdateKey(PatientFields.HOSPITAL)
	@Mutator("setHospital")
	@Accessor("getHospital")
	private  Hospital hospital;
	
	@PatientUpdateKey(PatientFields.DIABETES_TYPE)
	@Mutator("setDiabetesType")
	@Accessor("getDiabetesType")
	private  DiabetesType diabetesType;
	
	@PatientUpdateKey(PatientFields.DATE_OF_DIAGNOSIS)
	@Mutator("setDateOfDiagnosis")
	@Accessor("getDateOfDiagnosis")
	private  Date dateOfDiagnosis;
	
	/**
	 * These lists are plain fields and are not in the persistent field list: each pump and meter
	 * is stored as its own row keyed by the patient's id (patientID).
	 */
	private  ArrayList<InsulinPump> insulinPump;
    private  ArrayList<GlucoseMeter> glucoseMeter;
    
	@PatientUpdateKey(PatientFields.LAST_RETINAL_SCREENING)
	@Accessor("getLastRetinalScreening")
	@Mutator("setLastRetinalScreening")
  private  Date lastRetinalScreening;
	
	/**
	 * Not a managed field: both constructors give it a new empty list, it has no setter, and clone
	 * does not copy it, so a clone starts with no friends.
	 */
	private  ArrayList<Patient> friends;
	
	/**
	 * Managed as local field 8; it carries an update key but no Mutator or Accessor annotation,
	 * and the same holds for photo below.
	 */
	@PatientUpdateKey(PatientFields.MEDICATIONS)
	private  ArrayList<Medication> medications;

	@PatientUpdateKey(PatientFields.PHOTO)
	private  ImageIcon photo;
	
	@PatientUpdateKey(PatientFields.LAST_DATA_UPDATE_TIME)
	@Mutator("setLastDataUpdateTime")
	@Accessor("getLastDataUpdateTime")
	private  Date lastDataUpdateTime;
	
	@PatientUpdateKey(PatientFields.SERVICE)
	@Mutator("setService")
	@Accessor("getService")
	private  Service service;


	public Patient(String forename, String surname) {

		super(forename, surname);
		// Goes through the checked accessor, which with no state manager attached simply stores -1
		// in the field.
		jdoSethomeUnitID(this, -1);
		// Assigned directly because friends is not managed and has no jdo accessor.
		this.friends = new ArrayList<Patient>();
		jdoSetmedications(this, new ArrayList<Medication>());
	}

	@Override
	public String toString() {

		// The bracketed prefix comes from Utils.formatPatientID applied to the id and groups,
		// followed by User's own text.
		return "[" + Utils.formatPatientID(getId(), getGroups()) + "] " + super.toString();
	}
	
	/**
	 * Equality depends only on getName(), so two patients with different ids but the same name
	 * compare equal, and any non-Patient, including null, gives false.
	 */
	public boolean equals(Object obj){
		
		if(obj instanceof Patient){
			return ((Patient) obj).getName().equals(getName());
		}
		return false;
	}
	
	/**
	 * Copies through the public constructor and setters rather than Object.clone, passing lists,
	 * photo and referenced objects as the same instances, so the copy shares them with the
	 * original; lastDataUpdateTime is not copied and stays null, and friends starts as a new empty
	 * list.
	 */
	public Object clone(){
		
		Patient p = new Patient(getForename(), getSurname());
		p.setAddress(getAddress1(), getAddress2(), getCity(), getCounty(), getPostcode(), getCountry());
		p.setTelephone1(getTelephone1());
		p.setTelephone2(getTelephone2());
		p.setEmail(getEmail());
		p.setTitle(getTitle());
		p.setGender(getGender());
		p.setDateOfBirth(getDateOfBirth());
		p.setId(getId());
		p.setHomeUnitID(getHomeUnitID());
		p.setGp(getGp());
		p.setConsultant(getConsultant());
		p.setHospital(getHospital());
		p.setDiabetesType(getDiabetesType());
		p.setDateOfDiagnosis(getDateOfDiagnosis());
		p.setInsulinPump(getInsulinPump());
		p.setGlucoseMeter(getGlucoseMeter());
		p.setLastRetinalScreening(getLastRetinalScreening());
		p.setMedications(getMedications());
		p.setPhoto(getPhoto());
		p.setGroups(getGroups());
		p.setOtherRef(getOtherRef());
		p.setService(getService());
		return p;
	}
	
	
	/**
	 * Each public getter and setter below delegates to its private static jdo accessor, so once a
	 * state manager is attached, reads of an unloaded field are answered by the manager and writes
	 * are passed to it.
	 */
	public  int getHomeUnitID() {
		return jdoGethomeUnitID(this);
	}

	public void setHomeUnitID(int homeUnitID) {
	  jdoSethomeUnitID(this, homeUnitID);
  }

	public String getOtherRef() {
  	return jdoGetotherRef(this);
  }

	public void setOtherRef(String otherRef) {
  	jdoSetotherRef(this, otherRef);
  }

	public  Practitioner getGp() {
		return jdoGetgp(this);
	}

	public void setGp(Practitioner gp) {
	  jdoSetgp(this, gp);
  }

	public  Consultant getConsultant() {
		return jdoGetconsultant(this);
	}

	public void setConsultant(Consultant consultant) {
	  jdoSetconsultant(this, consultant);
  }

	public  Hospital getHospital() {
		return jdoGethospital(this);
	}

	public void setHospital(Hospital hospital) {
	  jdoSethospital(this, hospital);
  }

	public  DiabetesType getDiabetesType() {
		return jdoGetdiabetesType(this);
	}

	public void setDiabetesType(DiabetesType diabetesType) {
	  jdoSetdiabetesType(this, diabetesType);
  }

	public  Date getDateOfDiagnosis() {
		return jdoGetdateOfDiagnosis(this);
	}

	public void setDateOfDiagnosis(Date dateOfDiagnosis) {
	  jdoSetdateOfDiagnosis(this, dateOfDiagnosis);
  }

	/**
	 * insulinPump and glucoseMeter bypass the jdo accessors, so these getters and setters touch
	 * the fields directly whatever the persistence state.
	 */
	public  ArrayList<InsulinPump> getInsulinPump() {
		return insulinPump;
	}

	public void setInsulinPump(ArrayList<InsulinPump> insulinPump) {
	  this.insulinPump = insulinPump;
  }

	public  ArrayList<GlucoseMeter> getGlucoseMeter() {
		return glucoseMeter;
	}

	public void setGlucoseMeter(ArrayList<GlucoseMeter> glucoseMeter) {
	  this.glucoseMeter = glucoseMeter;
  }

	public  Date getLastRetinalScreening() {
		return jdoGetlastRetinalScreening(this);
	}

	public void setLastRetinalScreening(Date lastRetinalScreening) {
	  jdoSetlastRetinalScreening(this, lastRetinalScreening);
  }

	/**
	 * Returns the live list, not a copy, so callers adding to it change this patient.
	 */
	public  ArrayList<Patient> getFriends() {
		return friends;
	}


	public  ArrayList<Medication> getMedications() {
		return jdoGetmedications(this);
	}

	public void setMedications(ArrayList<Medication> medications) {
	  jdoSetmedications(this, medications);
  }

	public  ImageIcon getPhoto() {
		return jdoGetphoto(this);
	}

	public void setPhoto(ImageIcon photo) {
	  jdoSetphoto(this, photo);
  }

	
	public Date getLastDataUpdateTime() {
	  return jdoGetlastDataUpdateTime(this);
  }

	public void setLastDataUpdateTime(Date lastDataUpdateTime) {
	  jdoSetlastDataUpdateTime(this, lastDataUpdateTime);
  }

	public Service getService() {
  	return jdoGetservice(this);
  }

	public void setService(Service service) {
  	jdoSetservice(this, service);
  }

		/**
	 * Returns the field of this class that is annotated with the given patient field key, so that
	 * field can be set programmatically.
	 * @param field The patient field key to look for.
	 * @return the matching field, or null if none carries the key.
	 */
	static public Field getFieldAccordingToUserField(PatientFields field){
		// Scans fields in the order getAllFields returns them and stops at the first whose key
		// equals the argument; fields without a PatientUpdateKey, such as homeUnitID or
		// insulinPump, are skipped.
		Field[] allFields = getAllFields(Patient.class);
		for (int i = 0; i < allFields.length; i++) {
			PatientUpdateKey k = allFields[i].getAnnotation(PatientUpdateKey.class);
			if (k != null
					&& k.value().equals(field)) {
				return allFields[i];
			}
		}
		return null; //no field carries the given key
	}


	// ===============================================================================================================
	// JDO STUFF
	// ===============================================================================================================
	private Patient(){
		// Called only by jdoNewInstance and the static registration; it applies the same defaults
		// as the public constructor but takes no forename or surname.
		jdoSethomeUnitID(this, -1);
		this.friends = new ArrayList<Patient>();
		jdoSetmedications(this, new ArrayList<Medication>());
	}

	/**
	 * These static fields must stay above the static block at the end, because static initializers
	 * run in textual order and registerClass reads all of them.
	 */
	private final static Class pcSuperclass = __jdoPersistenceCapableSuperclassInit();
	private final static String[] jdoFieldNames = __jdoFieldNamesInit();
	private final static Class[] jdoFieldTypes = __jdoFieldTypesInit();
	/**
	 * Offset added to each local field number; for example, if User manages 9 fields, consultant
	 * is absolute field 9 and service is field 20.
	 */
	private final static int jdoInheritedFieldCount = __jdoGetInheritedFieldCount();
	/**
	 * One flag byte per managed field, in the same order as jdoFieldNames.
	 */
	private final static byte[] jdoFieldFlags = __jdoFieldFlagsInit();

	/**
	 * Always reports this instance as not detached.
	 */
	@Override
	protected boolean jdoIsDetachedInternal(){
		return false;
	}

	/**
	 * Creates instances for the JDO implementation under the given state manager; jdoFlags of 1 is
	 * the JDO load-required state, which makes the checked getters ask the manager for any field
	 * not yet loaded.
	 */
	public PersistenceCapable jdoNewInstance(StateManager sm){
		Patient result = new Patient();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		return result;
	}


	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid){
		Patient result = new Patient();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		// The inherited key-copy method fills the key fields from oid before the instance is
		// returned.
		result.jdoCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	/**
	 * i is the absolute field number, and subtracting User's count selects a local case, while
	 * anything outside 0 to 11 is handed to User; for example, with User managing 9 fields, i = 13
	 * gives case 4 and homeUnitID is replaced through replacingIntField.
	 */
	public void jdoReplaceField(int i){
		if (jdoStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (i - jdoInheritedFieldCount){
			case 0: 
				consultant = (Consultant) jdoStateManager.replacingObjectField(this, i);
				break;
			case 1:
				dateOfDiagnosis = (Date) jdoStateManager.replacingObjectField(this, i);
				break;
			case 2:
				diabetesType = (DiabetesType) jdoStateManager.replacingObjectField(this, i);
				break;
			case 3:
				gp = (Practitioner) jdoStateManager.replacingObjectField(this, i);
				break;
			case 4:
				homeUnitID = jdoStateManager.replacingIntField(this, i);
				break;
			case 5:
				hospital = (Hospital) jdoStateManager.replacingObjectField(this, i);
				break;
			case 6:
				lastDataUpdateTime = (Date) jdoStateManager.replacingObjectField(this, i);
				break;
			case 7:
				lastRetinalScreening = (Date) jdoStateManager.replacingObjectField(this, i);
				break;
			case 8:
				// Unchecked cast: the manager's value is stored as ArrayList<Medication> without
				// checking element types.
				medications = (ArrayList<Medication>) jdoStateManager.replacingObjectField(this, i);
				break;
			case 9:
				// otherRef and homeUnitID use the String and int variants of the manager calls,
				// while every other field is passed as an Object.
				otherRef = jdoStateManager.replacingStringField(this, i);
				break;
			case 10:
				photo = (ImageIcon) jdoStateManager.replacingObjectField(this, i);
				break;
			case 11:
				service = (Service) jdoStateManager.replacingObjectField(this, i);
				break;
			default: 
				super.jdoReplaceField(i);
				break;
			}
	}

	/**
	 * Mirrors jdoReplaceField with the same local numbering, but hands the current value of the
	 * numbered field to the state manager instead of taking one.
	 */
	public void jdoProvideField(int i){
		if (jdoStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (i - jdoInheritedFieldCount){
			case 0: 
				jdoStateManager.providedObjectField(this, i, consultant);
				break;
			case 1: 
				jdoStateManager.providedObjectField(this, i, dateOfDiagnosis);
				break;
			case 2: 
				jdoStateManager.providedObjectField(this, i, diabetesType);
				break;
			case 3: 
				jdoStateManager.providedObjectField(this, i, gp);
				break;
			case 4: 
				jdoStateManager.providedIntField(this, i, homeUnitID);
				break;
			case 5: 
				jdoStateManager.providedObjectField(this, i, hospital);
				break;
			case 6: 
				jdoStateManager.providedObjectField(this, i, lastDataUpdateTime);
				break;
			case 7: 
				jdoStateManager.providedObjectField(this, i, lastRetinalScreening);
				break;
			case 8: 
				jdoStateManager.providedObjectField(this, i, medications);
				break;
			case 9: 
				jdoStateManager.providedStringField(this, i, otherRef);
				break;
			case 10:
				jdoStateManager.providedObjectField(this, i, photo);
				break;
			case 11:
				jdoStateManager.providedObjectField(this, i, service);
				break;
			default: 
				super.jdoProvideField(i);
				break;
		}
	}

	/**
	 * Copies raw field values from another Patient without consulting the state manager or
	 * accessors; object fields are copied by reference.
	 */
	protected final void jdoCopyField(Patient from, int i) {
		switch (i - jdoInheritedFieldCount){
			case 0: 
				consultant = from.consultant;
				break;
			case 1:
				dateOfDiagnosis = from.dateOfDiagnosis;
				break;
			case 2:
				diabetesType = from.diabetesType;
				break;
			case 3:
				gp = from.gp;
				break;
			case 4:
				homeUnitID = from.homeUnitID;
				break;
			case 5:
				hospital = from.hospital;
				break;
			case 6:
				lastDataUpdateTime = from.lastDataUpdateTime;
				break;
			case 7:
				lastRetinalScreening = from.lastRetinalScreening;
				break;
			case 8:
				medications = from.medications;
				break;
			case 9:
				otherRef = from.otherRef;
				break;
			case 10:
				photo = from.photo;
				break;
			case 11:
				service = from.service;
				break;
			default:
				super.jdoCopyField(from, i);
				break;
		}
	}

	/**
	 * Copies the listed absolute field numbers from o into this instance, walking the array from
	 * its last entry to its first; both objects must be attached to the very same state manager.
	 */
	public void jdoCopyFields(Object o, int[] setfields) {
		if (jdoStateManager == null)
			throw new IllegalStateException("state manager is null");
		if (setfields == null)
			throw new IllegalStateException("fieldNumbers is null");
		if (!(o instanceof org.galvilio.shared.Patient))
			throw new IllegalArgumentException("object is not org.galvilio.shared.Patient");
		Patient me = (Patient) o;
		if (jdoStateManager != me.jdoStateManager)
			throw new IllegalArgumentException("state manager unmatch");
		for (int i = setfields.length - 1; i >= 0; --i)
			jdoCopyField(me, setfields[i]);
	}

	/**
	 * Each position here is the local number used by every switch and by the constant offsets in
	 * the accessors, and inserting a name shifts every later field. Those offsets, the types and
	 * flags arrays, and the count 12 in jdoGetManagedFieldCount must all change together.
	 */
	private static final String[] __jdoFieldNamesInit(){
		return new String[]{
			"consultant",
			"dateOfDiagnosis",
			"diabetesType",
			"gp",
			"homeUnitID",
			"hospital",
			"lastDataUpdateTime",
			"lastRetinalScreening",
			"medications",
			"otherRef",
			"photo",
			"service"
		};
	}

	private static final Class[] __jdoFieldTypesInit(){
		// The int field is described by Integer.TYPE rather than a loaded class, and medications
		// is registered as a raw ArrayList.
		return new Class[]{
			___jdo$loadClass("org.galvilio.shared.Consultant"),
			___jdo$loadClass("java.util.Date"),
			___jdo$loadClass("org.galvilio.shared.DiabetesType"),
			___jdo$loadClass("org.galvilio.shared.Practitioner"),
			Integer.TYPE,
			___jdo$loadClass("org.galvilio.shared.Hospital"),
			___jdo$loadClass("java.util.Date"),
			___jdo$loadClass("java.util.Date"),
			___jdo$loadClass("java.util.ArrayList"),
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("javax.swing.ImageIcon"),
			___jdo$loadClass("org.galvilio.shared.Service")
		};
	}

	private static final byte[] __jdoFieldFlagsInit(){
		// Twelve entries, one per field name, in the same order.
		return new byte[]{
			26, 21, 21, 26, 21, 26, 21, 21, 26, 21, 26, 26
		};
	}


	/**
	 * User's managed count is this class's numbering offset.
	 */
	protected static int __jdoGetInheritedFieldCount(){
		return User.jdoGetManagedFieldCount();
	}

	/**
	 * Total managed fields including User's, so a subclass would start its own numbering after
	 * this count; with 9 fields in User the result is 21.
	 */
	protected static int jdoGetManagedFieldCount(){
		return 12 + User.jdoGetManagedFieldCount();
	}

	private static Class __jdoPersistenceCapableSuperclassInit(){
		return ___jdo$loadClass("org.galvilio.shared.User");
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so it can be
	 * called from static field initializers that cannot throw checked exceptions.
	 */
	public static Class ___jdo$loadClass(String s){
		try{
			return Class.forName(s);
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Clones through User's clone, then clears jdoFlags and the state manager so the copy is not
	 * attached to the original's manager.
	 */
	private Object jdoSuperClone() throws CloneNotSupportedException {
		Patient pc = (Patient) super.clone();
		pc.jdoFlags = 0;
		pc.jdoStateManager = null;
		return pc;
	}

	static {
		// Registers the field metadata together with a prototype built by the private constructor;
		// JDO implementations use that prototype's jdoNewInstance to create further instances.
		JDOImplHelper.registerClass(___jdo$loadClass("org.galvilio.shared.Patient"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, pcSuperclass, new Patient());
	}

	private final void writeObject(ObjectOutputStream s) throws IOException {
		// User's jdoPreSerialize runs first, so it acts on the instance before defaultWriteObject
		// writes the fields.
		super.jdoPreSerialize();
		s.defaultWriteObject();
	}

	/**
	 * Mediated setter: with no state manager the field is written directly; otherwise the manager
	 * receives the absolute field number, the old value and the new value.
	 */
	private static void jdoSetconsultant(Patient pc, Consultant consultant){
		if (pc.jdoStateManager == null)
			pc.consultant = consultant;
		else
			pc.jdoStateManager.setObjectField(pc, 0 + jdoInheritedFieldCount, pc.consultant, consultant);
	}

	/**
	 * Mediated getter: returns the field directly when no manager is attached or the manager
	 * reports it loaded; otherwise getObjectField supplies the value.
	 */
	private static Consultant jdoGetconsultant(Patient pc){
		if (pc.jdoStateManager == null || pc.jdoStateManager.isLoaded(pc, 0 + jdoInheritedFieldCount))
			return((Consultant) (pc.consultant));
		else
			return((Consultant) (pc.jdoStateManager.getObjectField(pc, 0 + jdoInheritedFieldCount, pc.consultant)));
	}

	/**
	 * Checked setter: defers to the manager only when jdoFlags is non-zero and a manager is
	 * attached, so with jdoFlags 0, the JDO read-write-ok state, the field is written directly
	 * even under a manager.
	 */
	private static void jdoSetdateOfDiagnosis(Patient pc, Date dateOfDiagnosis){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setObjectField(pc, 1 + jdoInheritedFieldCount, pc.dateOfDiagnosis, dateOfDiagnosis);
		else
			pc.dateOfDiagnosis = dateOfDiagnosis;
	}

	/**
	 * Checked getter: asks the manager only when jdoFlags is positive, a manager is attached and
	 * the field is not loaded. For example, right after jdoNewInstance jdoFlags is 1, so an
	 * unloaded dateOfDiagnosis is read through getObjectField; with jdoFlags 0 or -1 the field is
	 * returned directly.
	 */
	private static Date jdoGetdateOfDiagnosis(Patient pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 1 + jdoInheritedFieldCount))
			return((Date) (pc.jdoStateManager.getObjectField(pc, 1 + jdoInheritedFieldCount, pc.dateOfDiagnosis)));
		else
			return((Date) (pc.dateOfDiagnosis));
	}

	private static void jdoSetdiabetesType(Patient pc, DiabetesType diabetesType){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setObjectField(pc, 2 + jdoInheritedFieldCount, pc.diabetesType, diabetesType);
		else
			pc.diabetesType = diabetesType;
	}

	private static DiabetesType jdoGetdiabetesType(Patient pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 2 + jdoInheritedFieldCount))
			return((DiabetesType) (pc.jdoStateManager.getObjectField(pc, 2 + jdoInheritedFieldCount, pc.diabetesType)));
		else
			return((DiabetesType) (pc.diabetesType));
	}

	private static void jdoSetgp(Patient pc, Practitioner gp){
		if (pc.jdoStateManager == null)
			pc.gp = gp;
		else
			pc.jdoStateManager.setObjectField(pc, 3 + jdoInheritedFieldCount, pc.gp, gp);
	}

	private static Practitioner jdoGetgp(Patient pc){
		if (pc.jdoStateManager == null || pc.jdoStateManager.isLoaded(pc, 3 + jdoInheritedFieldCount))
			return((Practitioner) (pc.gp));
		else
			return((Practitioner) (pc.jdoStateManager.getObjectField(pc, 3 + jdoInheritedFieldCount, pc.gp)));
	}

	/**
	 * Same checked pattern as dateOfDiagnosis, but uses the int variant setIntField with local
	 * number 4.
	 */
	private static void jdoSethomeUnitID(Patient pc, int homeUnitID){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setIntField(pc, 4 + jdoInheritedFieldCount, pc.homeUnitID, homeUnitID);
		else
			pc.homeUnitID = homeUnitID;
	}

	/**
	 * Returns the int field directly unless jdoFlags is positive, a manager is attached and field
	 * 4 is not loaded.
	 */
	private static int jdoGethomeUnitID(Patient pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 4 + jdoInheritedFieldCount))
			return((int) (pc.jdoStateManager.getIntField(pc, 4 + jdoInheritedFieldCount, pc.homeUnitID)));
		else
			return((int) (pc.homeUnitID));
	}

	private static void jdoSethospital(Patient pc, Hospital hospital){
		if (pc.jdoStateManager == null)
			pc.hospital = hospital;
		else
			pc.jdoStateManager.setObjectField(pc, 5 + jdoInheritedFieldCount, pc.hospital, hospital);
	}

	private static Hospital jdoGethospital(Patient pc){
		if (pc.jdoStateManager == null || pc.jdoStateManager.isLoaded(pc, 5 + jdoInheritedFieldCount))
			return((Hospital) (pc.hospital));
		else
			return((Hospital) (pc.jdoStateManager.getObjectField(pc, 5 + jdoInheritedFieldCount, pc.hospital)));
	}

	private static void jdoSetlastDataUpdateTime(Patient pc, Date lastDataUpdateTime){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setObjectField(pc, 6 + jdoInheritedFieldCount, pc.lastDataUpdateTime, lastDataUpdateTime);
		else
			pc.lastDataUpdateTime = lastDataUpdateTime;
	}

	private static Date jdoGetlastDataUpdateTime(Patient pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 6 + jdoInheritedFieldCount))
			return((Date) (pc.jdoStateManager.getObjectField(pc, 6 + jdoInheritedFieldCount, pc.lastDataUpdateTime)));
		else
			return((Date) (pc.lastDataUpdateTime));
	}

	private static void jdoSetlastRetinalScreening(Patient pc, Date lastRetinalScreening){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setObjectField(pc, 7 + jdoInheritedFieldCount, pc.lastRetinalScreening, lastRetinalScreening);
		else
			pc.lastRetinalScreening = lastRetinalScreening;
	}

	private static Date jdoGetlastRetinalScreening(Patient pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 7 + jdoInheritedFieldCount))
			return((Date) (pc.jdoStateManager.getObjectField(pc, 7 + jdoInheritedFieldCount, pc.lastRetinalScreening)));
		else
			return((Date) (pc.lastRetinalScreening));
	}

	/**
	 * The raw ArrayList parameter accepts the typed lists that setMedications and the constructors
	 * pass, without element checks.
	 */
	private static void jdoSetmedications(Patient pc, ArrayList medications){
		if (pc.jdoStateManager == null)
			pc.medications = medications;
		else
			pc.jdoStateManager.setObjectField(pc, 8 + jdoInheritedFieldCount, pc.medications, medications);
	}

	private static ArrayList jdoGetmedications(Patient pc){
		if (pc.jdoStateManager == null || pc.jdoStateManager.isLoaded(pc, 8 + jdoInheritedFieldCount))
			return((ArrayList) (pc.medications));
		else
			return((ArrayList) (pc.jdoStateManager.getObjectField(pc, 8 + jdoInheritedFieldCount, pc.medications)));
	}

	/**
	 * String variant of the checked setter, using setStringField with local number 9.
	 */
	private static void jdoSetotherRef(Patient pc, String otherRef){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 9 + jdoInheritedFieldCount, pc.otherRef, otherRef);
		else
			pc.otherRef = otherRef;
	}

	private static String jdoGetotherRef(Patient pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 9 + jdoInheritedFieldCount))
			return((String) (pc.jdoStateManager.getStringField(pc, 9 + jdoInheritedFieldCount, pc.otherRef)));
		else
			return((String) (pc.otherRef));
	}

	private static void jdoSetphoto(Patient pc, ImageIcon photo){
		if (pc.jdoStateManager == null)
			pc.photo = photo;
		else
			pc.jdoStateManager.setObjectField(pc, 10 + jdoInheritedFieldCount, pc.photo, photo);
	}

	private static ImageIcon jdoGetphoto(Patient pc){
		if (pc.jdoStateManager == null || pc.jdoStateManager.isLoaded(pc, 10 + jdoInheritedFieldCount))
			return((ImageIcon) (pc.photo));
		else
			return((ImageIcon) (pc.jdoStateManager.getObjectField(pc, 10 + jdoInheritedFieldCount, pc.photo)));
	}

	/**
	 * Mediated like consultant, with local number 11, the last managed field.
	 */
	private static void jdoSetservice(Patient pc, Service service){
		if (pc.jdoStateManager == null)
			pc.service = service;
		else
			pc.jdoStateManager.setObjectField(pc, 11 + jdoInheritedFieldCount, pc.service, service);
	}

	private static Service jdoGetservice(Patient pc){
		if (pc.jdoStateManager == null || pc.jdoStateManager.isLoaded(pc, 11 + jdoInheritedFieldCount))
			return((Service) (pc.service));
		else
			return((Service) (pc.jdoStateManager.getObjectField(pc, 11 + jdoInheritedFieldCount, pc.service)));
	}
}
