/*
 * Represents a basal insulin rate in units "U/h" and adds one persistent int field, the insulin
 * pump ID, on top of Reading. The public getter and setter never touch the field directly; they go
 * through jdoGetinsulinPumpID and jdoSetinsulinPumpID, which defer to an attached StateManager
 * when one is present. Field numbers are absolute across the hierarchy, so this class's single
 * field is number jdoInheritedFieldCount, and the replace, provide and copy methods handle it and
 * pass any other number to Reading. Readings sort ascending by value, and toString prints the
 * timestamp, name, value to one decimal, units and any metadata.
 */
package org.galvilio.readings;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.galvilio.shared.Patient;

public class InsulinBasalReading extends Reading implements Comparable<InsulinBasalReading>, PersistenceCapable {

	private static final long serialVersionUID = 1L;
	
	private static final String SHORT_NAME = "";
	private static final String LONG_NAME = "Insulin: Basal Rate";
	private static final String UNITS = "U/h";
	
	/**
	 * Public constant -1, which the constructor also writes as the field's first value.
	 */
	public static final int NOT_KNOWN = -1;
	/**
	 * The only field this class persists; it is read or written directly only inside the JDO
	 * methods, so the state manager sees all accessor traffic.
	 */
	private int insulinPumpID;

	public InsulinBasalReading(Patient patient, long timestamp, double value, EntryMethod method, int insulinPumpID) {
		this(patient, timestamp, value, null, method, insulinPumpID);
	}
	public InsulinBasalReading(Patient patient, long timestamp, double value, String metadata, EntryMethod method, int insulinPumpID) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, method);
		jdoSetinsulinPumpID(this, NOT_KNOWN);
		jdoSetinsulinPumpID(this, insulinPumpID);
	}

	public int getInsulinPumpID() {
		// Reads through jdoGetinsulinPumpID, so a field that is not yet loaded can be fetched from
		// the state manager.
		return jdoGetinsulinPumpID(this);
	}
	public void setInsulinPumpID(int insulinPumpID) {
		// Writes through jdoSetinsulinPumpID, so an attached state manager records the change.
		jdoSetinsulinPumpID(this, insulinPumpID);
	}

	public String toString() {
		// Same format as the daily total reading: ISO date and hour:minute from the timestamp,
		// then the value rounded by %.1f, so 0.64 prints as 0.6.
		String r = String.format("%1$tF %1$tR", getTimestamp())+": "+getShortName()+"="+String.format("%.1f", getValue())+getUnits();
		if (!getMetadata().equals("")) r += " - "+getMetadata();
		return r;
	}

	@Override
	public int compareTo(InsulinBasalReading reading) {
		// Orders ascending by value only, using Double.compareTo; two readings with equal values
		// compare as 0 even if their pump IDs or times differ.
		return Double.valueOf(getValue().doubleValue()).compareTo(Double.valueOf(reading.getValue().doubleValue()));
	}
	
	////////////////////////////////////////////////////////////////
	//////////////// ODF / JDO Fields //////////////////////////////
	////////////////////////////////////////////////////////////////
	/** For ODF/JDO */
	public InsulinBasalReading()
	{
		/* Do nothing */
	}

	/**
	 * Runs the superclass's jdoPreSerialize first, so its effect is captured by the default
	 * serialization that follows.
	 */
	private final void writeObject(ObjectOutputStream out) throws IOException {
		super.jdoPreSerialize();
		out.defaultWriteObject();
	}
	
	/**
	 * Static finals are initialized in textual order before the static block that passes them to
	 * registerClass.
	 */
	private static final String[] jdoFieldNames = __jdoFieldNamesInit();
	private static final Class[] jdoFieldTypes = __jdoFieldTypesInit();
	private static final byte[] jdoFieldFlags = __jdoFieldFlagsInit();
	private static final Class jdoPersistenceCapableSuperclass = __jdoPersistenceCapableSuperclassInit();
	/**
	 * Used as the offset: if Reading manages N fields, then numbers 0 to N-1 are Reading's and N
	 * is insulinPumpID.
	 */
	private static final int jdoInheritedFieldCount = __jdoGetInheritedFieldCount();

	/* Registers this class and its field metadata with the JDO implementation */
	static {
		// Registers the one-entry field tables and a prototype instance with JDOImplHelper when
		// the class loads.
		JDOImplHelper.registerClass(___jdo$loadClass("org.galvilio.readings.InsulinBasalReading"), jdoFieldNames,
				jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new InsulinBasalReading());
	}
	
	private static final String[] __jdoFieldNamesInit() {
		// One entry per declared field, ordered by field number relative to
		// jdoInheritedFieldCount; the names, types and flags arrays must keep the same length and
		// order.
		return new String[] {"insulinPumpID"};
	}
	private static final Class[] __jdoFieldTypesInit() {
		return new Class[] {Integer.TYPE};
	}
	private static final byte[] __jdoFieldFlagsInit() {
		return new byte[] {21};
	}
	protected static int __jdoGetInheritedFieldCount() {
		return Reading.jdoGetManagedFieldCount();
	}
	protected static int jdoGetManagedFieldCount() {
		// One own field plus Reading's, so any further numbering in the hierarchy starts after
		// insulinPumpID.
		return 1 + Reading.jdoGetManagedFieldCount();
	}
	private static Class __jdoPersistenceCapableSuperclassInit() {
		return ___jdo$loadClass("org.galvilio.readings.Reading");
	}
	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError so that static initializers can call
	 * it.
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
		InsulinBasalReading o = (InsulinBasalReading) super.clone();
		o.jdoFlags = 0;
		o.jdoStateManager = null;
		return o;
	}

	protected boolean jdoIsDetachedInternal () {
		return false;
	}
	/**
	 * Blank instance bound to the given state manager; insulinPumpID keeps the int default 0 until
	 * the manager replaces it.
	 */
	public PersistenceCapable jdoNewInstance (StateManager sm) {
		InsulinBasalReading result = new InsulinBasalReading();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		return result;
	}
	public PersistenceCapable jdoNewInstance (StateManager sm, Object oid) {
		InsulinBasalReading result = new InsulinBasalReading();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		result.jdoCopyKeyFieldsFromObjectId (oid);
		return result;
	}
	
	/**
	 * Subtracting the offset maps insulinPumpID to case 0, and any other number goes to Reading;
	 * with N = 5, field 5 takes case 0, while field 3 gives -2 and is forwarded.
	 */
	public void jdoReplaceField (final int field) {
		if (jdoStateManager == null)
			throw new IllegalStateException ("state manager is null");
		switch (field - jdoInheritedFieldCount) {
		case 0:
			// Takes the new value from the state manager, which receives the absolute field
			// number.
			insulinPumpID = jdoStateManager.replacingIntField (this, field);
			break;
		
		default:
			super.jdoReplaceField(field);
			break;
		}
	}
	public void jdoProvideField (final int field) {
		if (jdoStateManager == null)
			throw new IllegalStateException ("state manager is null");
		switch (field - jdoInheritedFieldCount) {
		case 0:
			// Hands the raw stored value to the state manager, bypassing the getter.
			jdoStateManager.providedIntField (this, field, insulinPumpID);
			break;
		
		default:
			super.jdoProvideField(field);
			break;
		}
	}
	protected final void jdoCopyField(InsulinBasalReading obj,
			final int field) {
		// Uses the same offset switch but skips the state-manager check, which jdoCopyFields
		// performs before calling it.
		switch (field - jdoInheritedFieldCount) {
		case 0:
			// Copies the raw field from the other instance.
			insulinPumpID = obj.insulinPumpID;
			break;
		
		default:
			super.jdoCopyField(obj, field);
			break;
		}
	}

	@Override
	public void jdoCopyFields(Object obj, final int[] fieldnums) {
		// Checks for a missing state manager, a null field list, the wrong type and a different
		// state manager, in that order, before copying anything.
		if (jdoStateManager == null)
			throw new IllegalStateException ("state manager is null");
		if (fieldnums == null)
			throw new IllegalStateException ("fieldNumbers is null");
		if (!(obj instanceof InsulinBasalReading))
			throw new IllegalArgumentException ("object is not org.galvilio.readings.InsulinBasalReading");
		InsulinBasalReading me2 = (InsulinBasalReading)obj;
		if (jdoStateManager != me2.jdoStateManager)
			throw new IllegalArgumentException ("state manager unmatch");
		// Copies each listed field from the other object into this one, last first; an empty array
		// changes nothing.
		for (int i=fieldnums.length-1; i>=0; --i) {
			jdoCopyField(me2, fieldnums[i]);
		}
	}

	/**
	 * When the flags are nonzero and a state manager is attached, the write goes to setIntField
	 * with the field number and the old and new values, and returns without storing the value
	 * itself; otherwise it stores the value directly.
	 */
	private static void jdoSetinsulinPumpID(InsulinBasalReading objPC, int insulinPumpID_c) {
		if (objPC.jdoFlags != 0 && objPC.jdoStateManager != null) {
			objPC.jdoStateManager.setIntField(objPC, 0 + jdoInheritedFieldCount, objPC.insulinPumpID, insulinPumpID_c);
			return;
		}
		objPC.insulinPumpID = insulinPumpID_c;
	}
	/**
	 * Asks the state manager only when the flags are positive, a manager is attached and it
	 * reports the field as not loaded, passing the raw value; in every other case it returns the
	 * stored field, and the test here is > 0 where the setter uses != 0.
	 */
	private static int jdoGetinsulinPumpID(InsulinBasalReading objPC) {
		if (objPC.jdoFlags > 0 && objPC.jdoStateManager != null
				&& !objPC.jdoStateManager.isLoaded(objPC, 0 + jdoInheritedFieldCount)) {
			return objPC.jdoStateManager.getIntField(objPC, 0 + jdoInheritedFieldCount, objPC.insulinPumpID);
		}
		return objPC.insulinPumpID;
	}
}
