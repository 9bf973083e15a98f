/*
 * Represents a basal insulin daily total in units "U", ordered by numeric value, with no
 * persistent fields beyond those of Reading. Three constructors feed Reading either a bare patient
 * id with null metadata or a Patient with optional metadata. toString renders the date, time,
 * name, value and units, then any metadata, and compareTo gives an ascending value order for
 * sorting. The JDO section registers empty field tables at class load and forwards every field
 * number to Reading, while jdoCopyFields checks the type and the state manager before copying.
 */
package org.galvilio.readings;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.galvilio.shared.Patient;

public class InsulinBasalDailyTotalReading extends Reading implements Comparable<InsulinBasalDailyTotalReading>, PersistenceCapable {

	private static final long serialVersionUID = 1L;
	
	private static final String SHORT_NAME = "";
	private static final String LONG_NAME = "Insulin: Basal Daily Total";
	private static final String UNITS = "U";
	
	/**
	 * The only constructor that takes a bare patient id instead of a Patient; metadata is always
	 * null on this path.
	 */
	public InsulinBasalDailyTotalReading(int patientId, long timestamp, double value, EntryMethod method) {
		super(patientId, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, null, method);
	}
	public InsulinBasalDailyTotalReading(Patient patient, long timestamp, double value, EntryMethod method) {
		// Chains to the Patient constructor with null metadata.
		this(patient, timestamp, value, null, method);
	}
	public InsulinBasalDailyTotalReading(Patient patient, long timestamp, double value, String metadata, EntryMethod method) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, method);
	}

	public String toString() {
		// Both %1$tF and %1$tR reuse the timestamp argument, printing the ISO date and then the
		// 24-hour hour:minute; %.1f rounds the value to one decimal, so 2.46 prints as 2.5 and
		// 2.44 as 2.4.
		String r = String.format("%1$tF %1$tR", getTimestamp())+": "+getShortName()+"="+String.format("%.1f", getValue())+getUnits();
		// Metadata is appended after " - " unless it equals the empty string.
		if (!getMetadata().equals("")) r += " - "+getMetadata();
		return r;
	}

	@Override
	public int compareTo(InsulinBasalDailyTotalReading reading) {
		// Compares boxed doubles, giving ascending order by value; Double.compareTo places NaN
		// above every number and -0.0 below 0.0, and equal values return 0 whatever the timestamps
		// or patients.
		return Double.valueOf(getValue().doubleValue()).compareTo(Double.valueOf(reading.getValue().doubleValue()));
	}
	
	////////////////////////////////////////////////////////////////
	//////////////// ODF / JDO Fields //////////////////////////////
	////////////////////////////////////////////////////////////////
	/** For ODF/JDO */
	public InsulinBasalDailyTotalReading()
	{
		/* Do nothing */
	}

	/**
	 * Runs the superclass's jdoPreSerialize before the default field write, so its effect is in
	 * place when Java serialization captures the state.
	 */
	private final void writeObject(ObjectOutputStream out) throws IOException {
		super.jdoPreSerialize();
		out.defaultWriteObject();
	}
	
	/**
	 * Initialized in textual order before the static block below, which reads them; the block must
	 * stay after these declarations.
	 */
	private static final String[] jdoFieldNames = __jdoFieldNamesInit();
	private static final Class[] jdoFieldTypes = __jdoFieldTypesInit();
	private static final byte[] jdoFieldFlags = __jdoFieldFlagsInit();
	private static final Class jdoPersistenceCapableSuperclass = __jdoPersistenceCapableSuperclassInit();
	/**
	 * Reading's managed field count, the offset at which any field of this class would be
	 * numbered; no fields are added here.
	 */
	private static final int jdoInheritedFieldCount = __jdoGetInheritedFieldCount();

	/* Registers this class and its field metadata with the JDO implementation */
	static {
		// Registers the empty tables and a prototype instance, which JDOImplHelper can use to
		// create new objects.
		JDOImplHelper.registerClass(___jdo$loadClass("org.galvilio.readings.InsulinBasalDailyTotalReading"),
				jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass,
				new InsulinBasalDailyTotalReading());
	}
	
	private static final String[] __jdoFieldNamesInit() {
		return new String[] {};
	}
	private static final Class[] __jdoFieldTypesInit() {
		return new Class[] {};
	}
	private static final byte[] __jdoFieldFlagsInit() {
		return new byte[] {};
	}
	protected static int __jdoGetInheritedFieldCount() {
		return Reading.jdoGetManagedFieldCount();
	}
	protected static int jdoGetManagedFieldCount() {
		// Zero own fields, so the total matches Reading's count.
		return 0 + Reading.jdoGetManagedFieldCount();
	}
	private static Class __jdoPersistenceCapableSuperclassInit() {
		return ___jdo$loadClass("org.galvilio.readings.Reading");
	}
	/**
	 * Wraps ClassNotFoundException in an unchecked error so that static initializers can call it.
	 */
	public static Class ___jdo$loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private Object jdoSuperClone () throws CloneNotSupportedException {
		InsulinBasalDailyTotalReading o = (InsulinBasalDailyTotalReading) super.clone();
		o.jdoFlags = 0;
		o.jdoStateManager = null;
		return o;
	}

	protected boolean jdoIsDetachedInternal () {
		return false;
	}
	/**
	 * Creates an instance with no Reading data set and attaches the given state manager.
	 */
	public PersistenceCapable jdoNewInstance (StateManager sm) {
		InsulinBasalDailyTotalReading result = new InsulinBasalDailyTotalReading();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		return result;
	}
	public PersistenceCapable jdoNewInstance (StateManager sm, Object oid) {
		InsulinBasalDailyTotalReading result = new InsulinBasalDailyTotalReading();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		// Key fields come from the object id through the method inherited from Reading.
		result.jdoCopyKeyFieldsFromObjectId (oid);
		return result;
	}
	
	/**
	 * Every field number belongs to Reading, so both calls are passed straight up.
	 */
	public void jdoReplaceField (final int field) {
		super.jdoReplaceField(field);
	}
	public void jdoProvideField (final int field) {
		super.jdoProvideField(field);
	}
	protected final void jdoCopyField(InsulinBasalDailyTotalReading obj,
			final int field) {
		super.jdoCopyField(obj, field);
	}

	@Override
	public void jdoCopyFields(Object obj, final int[] fieldnums) {
		// Validates the state manager, the field list, the type and state-manager identity, in
		// that order, before any copy.
		if (this.jdoStateManager == null)
			throw new IllegalStateException ("state manager is null");
		if (fieldnums == null)
			throw new IllegalStateException ("fieldNumbers is null");
		if (!(obj instanceof InsulinBasalDailyTotalReading))
			throw new IllegalArgumentException ("object is not org.galvilio.readings.InsulinBasalDailyTotalReading");
		InsulinBasalDailyTotalReading me2 = (InsulinBasalDailyTotalReading)obj;
		if (this.jdoStateManager != me2.jdoStateManager)
			throw new IllegalArgumentException ("state manager unmatch");
		// Walks the field numbers from last to first, copying each one from the other object into
		// this one.
		for (int i=fieldnums.length-1; i>=0; --i) {
			jdoCopyField(me2, fieldnums[i]);
		}
	}
}
