/*
 * Defines a reading type for insulin/BGL values that adds no persistent fields of its own and
 * keeps all of its data in the inherited Reading state. Constructors fix the long name to
 * "Insulin/BGL" and pass the caller's patient, time, integer value, metadata and entry method up
 * to Reading. When the class loads, the JDO section registers it with JDOImplHelper, giving empty
 * field tables and Reading as its persistent superclass. As a result, every field number handed to
 * the replace, provide and copy methods is forwarded to Reading.
 */
package org.galvilio.readings;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.galvilio.shared.Patient;

public class InsulinBGLReading extends Reading implements PersistenceCapable {

	private static final long serialVersionUID = -2277397158350184321L;
	
	private static final String SHORT_NAME = "";
	private static final String LONG_NAME = "Insulin/BGL";
	private static final String UNITS = "";
	
	/**
	 * The value is an int here, while the two basal reading types take a double.
	 */
	public InsulinBGLReading(Patient patient, long timestamp, int value, String metadata, EntryMethod method) {
		super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, method);
	}
	public InsulinBGLReading(Patient patient, long timestamp, int value, EntryMethod method) {
		// Same as the five-argument constructor, with metadata left null.
		this(patient, timestamp, value, null, method);
	}

	public String toString() {
		// Joins the name, "=", the value and the units, with no timestamp or metadata, unlike the
		// basal types; the value goes through string concatenation, so it prints in its own
		// toString form.
		String r = getShortName()+"="+getValue()+getUnits();
		return r;
	}
	
	////////////////////////////////////////////////////////////////
	//////////////// ODF / JDO Fields //////////////////////////////
	////////////////////////////////////////////////////////////////
	/** For ODF/JDO */
	public InsulinBGLReading()
	{
		/* Do nothing */
	}

	/**
	 * Java serialization calls this private hook for this class; the superclass's jdoPreSerialize
	 * runs before defaultWriteObject so that its effect is in place when the fields are captured.
	 */
	private final void writeObject(ObjectOutputStream out) throws IOException {
		super.jdoPreSerialize();
		out.defaultWriteObject();
	}
	
	/**
	 * These static finals are declared above the static block, so Java initializes them first in
	 * textual order; moving the block above them would register null tables.
	 */
	private static final String[] jdoFieldNames = __jdoFieldNamesInit();
	private static final Class[] jdoFieldTypes = __jdoFieldTypesInit();
	private static final byte[] jdoFieldFlags = __jdoFieldFlagsInit();
	private static final Class jdoPersistenceCapableSuperclass = __jdoPersistenceCapableSuperclassInit();
	/**
	 * Offset of this class's own fields in the hierarchy-wide field numbering; it equals Reading's
	 * managed count because no fields are added here.
	 */
	private static final int jdoInheritedFieldCount = __jdoGetInheritedFieldCount();

	/* Registers this class and its field metadata with the JDO implementation */
	static {
		// Registers the field tables together with a prototype built by the no-argument
		// constructor; JDOImplHelper can then create further instances through that prototype's
		// jdoNewInstance.
		JDOImplHelper.registerClass(___jdo$loadClass("org.galvilio.readings.InsulinBGLReading"), jdoFieldNames,
				jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new InsulinBGLReading());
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
		// Adds zero: the class manages exactly the fields that Reading manages.
		return 0 + Reading.jdoGetManagedFieldCount();
	}
	private static Class __jdoPersistenceCapableSuperclassInit() {
		return ___jdo$loadClass("org.galvilio.readings.Reading");
	}
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the call
	 * can be used in static initializers.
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
		InsulinBGLReading o = (InsulinBGLReading) super.clone();
		o.jdoFlags = 0;
		o.jdoStateManager = null;
		return o;
	}

	protected boolean jdoIsDetachedInternal () {
		return false;
	}
	/**
	 * Builds a blank instance through the no-argument constructor, so no Reading data is set, and
	 * binds it to the given state manager.
	 */
	public PersistenceCapable jdoNewInstance (StateManager sm) {
		InsulinBGLReading result = new InsulinBGLReading();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		return result;
	}
	public PersistenceCapable jdoNewInstance (StateManager sm, Object oid) {
		InsulinBGLReading result = new InsulinBGLReading();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		// Fills the key fields from the object id using the method inherited from Reading.
		result.jdoCopyKeyFieldsFromObjectId (oid);
		return result;
	}
	
	/**
	 * No field numbers belong to this class, so every replace and provide request goes straight to
	 * Reading.
	 */
	public void jdoReplaceField (final int field) {
		super.jdoReplaceField(field);
	}
	public void jdoProvideField (final int field) {
		super.jdoProvideField(field);
	}
	protected final void jdoCopyField(InsulinBGLReading obj,
			final int field) {
		super.jdoCopyField(obj, field);
	}

	@Override
	public void jdoCopyFields(Object obj, final int[] fieldnums) {
		// The checks run in this order: missing state manager, null field list, wrong type, then a
		// different state manager compared by identity; any failure throws before a single field
		// is copied.
		if (this.jdoStateManager == null)
			throw new IllegalStateException ("state manager is null");
		if (fieldnums == null)
			throw new IllegalStateException ("fieldNumbers is null");
		if (!(obj instanceof InsulinBGLReading))
			throw new IllegalArgumentException ("object is not org.galvilio.readings.InsulinBGLReading");
		InsulinBGLReading me2 = (InsulinBGLReading)obj;
		if (this.jdoStateManager != me2.jdoStateManager)
			throw new IllegalArgumentException ("state manager unmatch");
		// Copies from the other object into this one, last field number first; an empty array
		// copies nothing.
		for (int i=fieldnums.length-1; i>=0; --i) {
			jdoCopyField(me2, fieldnums[i]);
		}
	}
}
