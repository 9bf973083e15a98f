/*
 * Holds the persistent state of a reading and sends every public getter and setter through private
 * static jdoGet and jdoSet accessors. Those accessors involve the JDO StateManager only once one
 * is attached and jdoFlags is set; otherwise they touch the field directly. Each field's number is
 * its index in the name, type and flag arrays, and the same number is used as a literal in each
 * accessor and as a case in jdoReplaceField, jdoProvideField and jdoCopyField. Renaming, adding or
 * removing a field therefore means changing all of these together. Identity is a single
 * IntIdentity built from id, and the Patient object lives only in memory.
 */
package org.galvilio.readings;

import java.io.Serializable;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.identity.IntIdentity;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.galvilio.shared.Identifiable;
import org.galvilio.shared.Patient;
import org.galvilio.shared.fields.ReadingFields;
import org.galvilio.shared.fields.ReadingUpdateKey;

/**
 * The root of every reading: one value of type T taken from a patient at a time. Its persistent
 * fields are numbered from 0 in alphabetical order; subclasses number theirs after
 * jdoGetManagedFieldCount().
 */
@SuppressWarnings("unchecked")
public abstract class Reading<T extends Number> implements Identifiable, Serializable, PersistenceCapable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null while the instance is not managed; every jdo method that needs it either throws or
	 * returns null or false in that case.
	 */
	protected transient StateManager jdoStateManager;
	/**
	 * Starts at 0, so accessors go straight to the fields until jdoReplaceStateManager or
	 * jdoReplaceFlags changes it.
	 */
	protected transient byte jdoFlags;

	/**
	 * Assigned by the store when the reading is first persisted; 0 before.
	 */
	private int id;

	/**
	 * Each persisted field that callers may update carries its ReadingFields key.
	 */
	@ReadingUpdateKey(ReadingFields.PATIENT_ID)
	private int patientID;

	@ReadingUpdateKey(ReadingFields.TIMESTAMP)
	private long timestamp;

	@ReadingUpdateKey(ReadingFields.VALUE)
	protected T value;

	/**
	 * The names and units have no update key, so they are fixed at construction.
	 */
	private String shortName;
	private String longName;
	private String units;

	@ReadingUpdateKey(ReadingFields.METADATA)
	private String metadata;

	@ReadingUpdateKey(ReadingFields.ENTRY_METHOD)
	private EntryMethod entryMethod;

	/**
	 * Not persistent: only the patient's id is stored.
	 */
	private Patient patient;

	/**
	 * A null metadata is kept as "", so getMetadata() never returns null.
	 */
	public Reading(int patientID, long timestamp, T value, String shortName, String longName, String units, String metadata, EntryMethod entryMethod) {
		// On a new object jdoFlags is 0 and there is no state manager, so each of these calls
		// writes its field directly.
		jdoSetpatientID(this, patientID);
		jdoSettimestamp(this, timestamp);
		jdoSetvalue(this, value);
		jdoSetshortName(this, shortName);
		jdoSetlongName(this, longName);
		jdoSetunits(this, units);
		jdoSetmetadata(this, metadata == null ? "" : metadata);
		jdoSetentryMethod(this, entryMethod);
	}

	public Reading(Patient patient, long timestamp, T value, String shortName, String longName, String units, String metadata, EntryMethod entryMethod) {
		// The patient must be non-null, since its id is read before anything else runs.
		this(patient.getId(), timestamp, value, shortName, longName, units, metadata, entryMethod);
		// Set after the delegated constructor so the object is kept alongside the stored id.
		this.patient = patient;
	}

	/**
	 * Leaves every field at its Java default (id 0, metadata null) for the persistence layer and
	 * subclass no-argument constructors.
	 */
	public Reading() {
	}

	public int getId() {
		// Reads id with no lazy load, as jdoGetid never asks the state manager.
		return jdoGetid(this);
	}

	public int getPatientID() {
		return jdoGetpatientID(this);
	}

	/**
	 * Null when the reading was loaded or built from a patient id alone.
	 */
	public Patient getPatient() {
		return patient;
	}

	public long getTimestamp() {
		return jdoGettimestamp(this);
	}

	public T getValue() {
		// The cast is unchecked because the stored value is typed as Number; the class-level
		// annotation silences the warning.
		return (T) jdoGetvalue(this);
	}

	public void setValue(T value) {
		jdoSetvalue(this, value);
	}

	public String getShortName() {
		return jdoGetshortName(this);
	}

	public String getLongName() {
		return jdoGetlongName(this);
	}

	public String getUnits() {
		return jdoGetunits(this);
	}

	public String getMetadata() {
		return jdoGetmetadata(this);
	}

	public EntryMethod getEntryMethod() {
		return jdoGetentryMethod(this);
	}

	/**
	 * For example "2024-05-06 14:30: bG=5.4mmol/l - after lunch".
	 */
	public String toString() {
		// Both %1$t conversions take the same long as epoch milliseconds, giving the date and then
		// hours:minutes. Units follow the value with no space, and the " - metadata" suffix is
		// added only when the metadata is not empty.
		return String.format("%1$tF %1$tR", getTimestamp()) + ": " + getShortName() + "=" + getValue() + getUnits() + (!getMetadata().equals("") ? " - " + getMetadata() : "");
	}

	// ===============================================================================================================
	// JDO STUFF
	// ===============================================================================================================
	private final static String[] jdoFieldNames = __jdoFieldNamesInit();
	/**
	 * Static initializers run in source order, so these arrays must stay above the static block
	 * that registers them.
	 */
	private final static Class[] jdoFieldTypes = __jdoFieldTypesInit();
	private final static byte[] jdoFieldFlags = __jdoFieldFlagsInit();

	static {
		// Abstract, so no prototype instance is registered.
		JDOImplHelper.registerClass(___jdo$loadClass("org.galvilio.readings.Reading"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, null);
	}

	/**
	 * The literal 9 must equal the length of the field names, types and flags arrays.
	 */
	protected static int jdoGetManagedFieldCount(){
		// Subclasses add their own field numbers after this count, so their first field is number
		// 9.
		return 9;
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error so the helper can be called from
	 * static initializers and array literals, which cannot throw checked exceptions.
	 */
	public static Class ___jdo$loadClass(String s){
		try{
			return Class.forName(s);
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Lets the state manager prepare the instance before Java serialization; does nothing for an
	 * unmanaged instance.
	 */
	protected final void jdoPreSerialize(){
		if (jdoStateManager != null)
			jdoStateManager.preSerialize(this);
	}

	/**
	 * This class is never detached; detachable subclasses override it.
	 */
	protected boolean jdoIsDetachedInternal(){
		return false;
	}

	public PersistenceCapable jdoNewInstance(StateManager sm){
		// Always throws, because an abstract class has no instance to hand back; concrete
		// subclasses must supply their own.
		throw new JDOFatalInternalException("Cannot instantiate abstract class.");
	}

	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid){
		throw new JDOFatalInternalException("Cannot instantiate abstract class.");
	}

	/**
	 * Both objects must share this state manager. Fields are copied from the last index to the
	 * first, so setfields {1, 4} copies patientID and then id.
	 */
	public void jdoCopyFields(Object o, int[] setfields){
		if (jdoStateManager == null)
			throw new IllegalStateException("state manager is null");
		if (setfields == null)
			throw new IllegalStateException("fieldNumbers is null");
		if (!(o instanceof Reading))
			throw new IllegalArgumentException("object is not org.galvilio.readings.Reading");
		Reading me = (Reading) o;
		if (jdoStateManager != me.jdoStateManager)
			throw new IllegalArgumentException("state manager unmatch");
		for (int i = setfields.length - 1; i >= 0; --i)
			jdoCopyField(me, setfields[i]);
	}

	public final PersistenceManager jdoGetPersistenceManager(){
		return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(this);
	}

	public final synchronized void jdoReplaceStateManager(StateManager sm){
		// Once attached, the current state manager decides on the replacement.
		if (jdoStateManager != null){
			jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
		}else{
			// The first attachment is checked for authority first; the flags are then set so the
			// accessors start going through the state manager.
			JDOImplHelper.checkAuthorizedStateManager(sm);
			jdoStateManager = sm;
			jdoFlags = LOAD_REQUIRED;
		}
	}

	/**
	 * Walks the indices backwards and hands each to jdoProvideField; an index outside 0 to 8
	 * throws from its switch.
	 */
	public final void jdoProvideFields(int[] indices){
		if (indices == null)
			throw new IllegalArgumentException("argment is null");
		for (int i = indices.length - 1; i >= 0; i--)
			jdoProvideField(indices[i]);
	}

	/**
	 * Same walk as jdoProvideField, but it pulls values into the fields through jdoReplaceField.
	 */
	public final void jdoReplaceFields(int[] indices){
		if (indices == null)
			throw new IllegalArgumentException("argument is null");
		for (int i = indices.length - 1; i >= 0; i--)
			jdoReplaceField(indices[i]);
	}

	/**
	 * Without a state manager the flags stay as they are.
	 */
	public final void jdoReplaceFlags(){
		if (jdoStateManager != null)
			jdoFlags = jdoStateManager.replacingFlags(this);
	}

	public void jdoMakeDirty(String fieldName){
		if (jdoStateManager != null)
			jdoStateManager.makeDirty(this, fieldName);
	}

	/**
	 * This status method and the ones below return null or false for an unmanaged instance instead
	 * of throwing.
	 */
	public final Object jdoGetObjectId(){
		return jdoStateManager == null ? null : jdoStateManager.getObjectId(this);
	}

	public final Object jdoGetTransactionalObjectId(){
		return jdoStateManager == null ? null : jdoStateManager.getTransactionalObjectId(this);
	}

	public final Object jdoGetVersion(){
		return jdoStateManager == null ? null : jdoStateManager.getVersion(this);
	}

	public final boolean jdoIsDirty(){
		return jdoStateManager != null && jdoStateManager.isDirty(this);
	}

	public final boolean jdoIsTransactional(){
		return jdoStateManager != null && jdoStateManager.isTransactional(this);
	}

	public final boolean jdoIsPersistent(){
		return jdoStateManager != null && jdoStateManager.isPersistent(this);
	}

	public final boolean jdoIsNew(){
		return jdoStateManager != null && jdoStateManager.isNew(this);
	}

	public final boolean jdoIsDeleted(){
		return jdoStateManager != null && jdoStateManager.isDeleted(this);
	}

	public boolean jdoIsDetached(){
		// Needs both conditions, so a managed instance is never reported as detached.
		return jdoStateManager == null && jdoIsDetachedInternal();
	}

	/**
	 * The identity is the int key field id (application identity with one key field).
	 */
	public Object jdoNewObjectIdInstance(){
		// Built from the current id, so an instance that has not yet been persisted gives key 0.
		return new IntIdentity(getClass(), id);
	}

	public Object jdoNewObjectIdInstance(Object key){
		// Converts any key through toString, so Integer 42 and the string "42" give the same
		// identity; a null key fails on toString.
		return new IntIdentity(getClass(), key.toString());
	}

	public final void jdoCopyKeyFieldsToObjectId(Object oid){
		// Always throws: with single-field identity the key is inside the IntIdentity, so there
		// are no key fields to copy out.
		throw new JDOFatalInternalException("It's illegal to call jdoCopyKeyFieldsToObjectId for a class with SingleFieldIdentity.");
	}

	public final void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid){
		throw new JDOFatalInternalException("It's illegal to call jdoCopyKeyFieldsToObjectId for a class with SingleFieldIdentity.");
	}

	protected void jdoCopyKeyFieldsFromObjectId(Object oid){
		// Only an IntIdentity is accepted; any other oid fails on the cast.
		id = ((IntIdentity) oid).getKey();
	}

	public final void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid){
		// 1 is id's index in the field name array.
		fc.storeIntField(1, ((IntIdentity) oid).getKey());
	}

	/**
	 * Names in alphabetical order; a name's index is the field number used everywhere else in the
	 * class.
	 */
	private static final String[] __jdoFieldNamesInit(){
		return new String[]{
			"entryMethod",
			"id",
			"longName",
			"metadata",
			"patientID",
			"shortName",
			"timestamp",
			"units",
			"value"
		};
	}

	/**
	 * Types in the same index order; value is listed as Number because T erases to Number.
	 */
	private static final Class[] __jdoFieldTypesInit(){
		return new Class[]{
			___jdo$loadClass("org.galvilio.readings.EntryMethod"),
			Integer.TYPE,
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("java.lang.String"),
			Integer.TYPE,
			___jdo$loadClass("java.lang.String"),
			Long.TYPE,
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("java.lang.Number")
		};
	}

	private static final byte[] __jdoFieldFlagsInit(){
		// One flag byte per field, in the same index order as the names.
		return new byte[]{
			21, 24, 21, 21, 21, 21, 21, 21, 21
		};
	}
	/**
	 * Loads field i with the value the state manager supplies; casts are needed for the
	 * object-typed fields.
	 */
	public void jdoReplaceField(int i){
		if (jdoStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (i){
			case 0:
				entryMethod = (EntryMethod) jdoStateManager.replacingObjectField(this, i);
				break;
			case 1:
				id = jdoStateManager.replacingIntField(this, i);
				break;
			case 2:
				longName = jdoStateManager.replacingStringField(this, i);
				break;
			case 3:
				metadata = jdoStateManager.replacingStringField(this, i);
				break;
			case 4:
				patientID = jdoStateManager.replacingIntField(this, i);
				break;
			case 5:
				shortName = jdoStateManager.replacingStringField(this, i);
				break;
			case 6:
				timestamp = jdoStateManager.replacingLongField(this, i);
				break;
			case 7:
				units = jdoStateManager.replacingStringField(this, i);
				break;
			case 8:
				value = (T) jdoStateManager.replacingObjectField(this, i);
				break;
			default:
				throw new IllegalArgumentException("out of field index :" + i);
		}
	}

	/**
	 * Passes the current value of field i to the state manager, which uses it when storing or
	 * comparing.
	 */
	public void jdoProvideField(int i){
		if (jdoStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (i){
			case 0:
				jdoStateManager.providedObjectField(this, i, entryMethod);
				break;
			case 1:
				jdoStateManager.providedIntField(this, i, id);
				break;
			case 2:
				jdoStateManager.providedStringField(this, i, longName);
				break;
			case 3:
				jdoStateManager.providedStringField(this, i, metadata);
				break;
			case 4:
				jdoStateManager.providedIntField(this, i, patientID);
				break;
			case 5:
				jdoStateManager.providedStringField(this, i, shortName);
				break;
			case 6:
				jdoStateManager.providedLongField(this, i, timestamp);
				break;
			case 7:
				jdoStateManager.providedStringField(this, i, units);
				break;
			case 8:
				jdoStateManager.providedObjectField(this, i, value);
				break;
			default:
				throw new IllegalArgumentException("out of field index :" + i);
		}
	}

	/**
	 * Copies the raw field with no state manager check; jdoCopyFields makes that check before
	 * calling it.
	 */
	protected final void jdoCopyField(Reading from, int i){
		switch (i){
			case 0:
				entryMethod = from.entryMethod;
				break;
			case 1:
				id = from.id;
				break;
			case 2:
				longName = from.longName;
				break;
			case 3:
				metadata = from.metadata;
				break;
			case 4:
				patientID = from.patientID;
				break;
			case 5:
				shortName = from.shortName;
				break;
			case 6:
				timestamp = from.timestamp;
				break;
			case 7:
				units = from.units;
				break;
			case 8:
				value = (T) from.value;
				break;
			default:
				throw new IllegalArgumentException("out of field index :" + i);
		}
	}
	/**
	 * This setter and the ones below report old and new values to the state manager when the
	 * instance is managed and jdoFlags is non-zero; otherwise they assign the field directly.
	 */
	private static void jdoSetentryMethod(Reading pc, EntryMethod entryMethod){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setObjectField(pc, 0, pc.entryMethod, entryMethod);
		else
			pc.entryMethod = entryMethod;
	}

	private static EntryMethod jdoGetentryMethod(Reading pc){
		// This getter and the ones below ask the state manager only when jdoFlags is positive, a
		// manager is attached and the field is not yet loaded; in every other case they return the
		// field as is.
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 0))
			return (EntryMethod) pc.jdoStateManager.getObjectField(pc, 0, pc.entryMethod);
		else
			return pc.entryMethod;
	}
	/**
	 * The key field is read straight from the instance; writes still go through the state manager.
	 */
	private static void jdoSetid(Reading pc, int id){
		// Unlike the other setters, this one ignores jdoFlags and goes through the state manager
		// whenever one is attached.
		if (pc.jdoStateManager == null)
			pc.id = id;
		else
			pc.jdoStateManager.setIntField(pc, 1, pc.id, id);
	}

	private static int jdoGetid(Reading pc){
		return pc.id;
	}
	private static void jdoSetlongName(Reading pc, String longName){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 2, pc.longName, longName);
		else
			pc.longName = longName;
	}

	private static String jdoGetlongName(Reading pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 2))
			return pc.jdoStateManager.getStringField(pc, 2, pc.longName);
		else
			return pc.longName;
	}
	private static void jdoSetmetadata(Reading pc, String metadata){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 3, pc.metadata, metadata);
		else
			pc.metadata = metadata;
	}

	private static String jdoGetmetadata(Reading pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 3))
			return pc.jdoStateManager.getStringField(pc, 3, pc.metadata);
		else
			return pc.metadata;
	}
	private static void jdoSetpatientID(Reading pc, int patientID){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setIntField(pc, 4, pc.patientID, patientID);
		else
			pc.patientID = patientID;
	}

	private static int jdoGetpatientID(Reading pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 4))
			return pc.jdoStateManager.getIntField(pc, 4, pc.patientID);
		else
			return pc.patientID;
	}
	private static void jdoSetshortName(Reading pc, String shortName){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 5, pc.shortName, shortName);
		else
			pc.shortName = shortName;
	}

	private static String jdoGetshortName(Reading pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 5))
			return pc.jdoStateManager.getStringField(pc, 5, pc.shortName);
		else
			return pc.shortName;
	}
	private static void jdoSettimestamp(Reading pc, long timestamp){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setLongField(pc, 6, pc.timestamp, timestamp);
		else
			pc.timestamp = timestamp;
	}

	private static long jdoGettimestamp(Reading pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 6))
			return pc.jdoStateManager.getLongField(pc, 6, pc.timestamp);
		else
			return pc.timestamp;
	}
	private static void jdoSetunits(Reading pc, String units){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 7, pc.units, units);
		else
			pc.units = units;
	}

	private static String jdoGetunits(Reading pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 7))
			return pc.jdoStateManager.getStringField(pc, 7, pc.units);
		else
			return pc.units;
	}
	/**
	 * Takes a Number because the generic value field erases to Number.
	 */
	private static void jdoSetvalue(Reading pc, Number value){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setObjectField(pc, 8, pc.value, value);
		else
			pc.value = value;
	}

	private static Number jdoGetvalue(Reading pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 8))
			return (Number) pc.jdoStateManager.getObjectField(pc, 8, pc.value);
		else
			return pc.value;
	}
}
