/*
 * Administrator is a User subtype that carries JDO persistence plumbing by hand. Its static block
 * registers the class with JDOImplHelper with empty name, type and flag arrays, so it declares no
 * managed fields of its own and every field number belongs to User. The JDO runtime creates
 * instances through jdoNewInstance on the registered prototype, which binds a state manager. Field
 * replace, provide and copy calls all delegate to User, and serialization asks User to
 * pre-serialize first.
 */
package org.galvilio.shared;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class Administrator extends User implements PersistenceCapable {
	private static final long serialVersionUID = 1L;
	
	public Administrator(String forename, String surname) {
		super(forename, surname);
	}
	
	/**
	 * Builds the copy through the public constructor and User setters rather than super.clone, so
	 * it never goes through jdoSuperClone's reset of flags and state manager.
	 */
	public Object clone() {
		Administrator n = new Administrator(this.getForename(), this.getSurname());
		n.setAddress(this.getAddress1(), this.getAddress2(), this.getCity(), this.getCounty(), this.getPostcode(), this.getCountry());
		n.setTelephone1(this.getTelephone1());
		n.setTelephone2(this.getTelephone2());
		n.setEmail(this.getEmail());
		n.setTitle(this.getTitle());
		n.setGender(this.getGender());
		n.setDateOfBirth(this.getDateOfBirth());
		n.setId(this.getId());
		n.setGroups(this.getGroups());
		
		return n;
	}

	@Override
	protected boolean jdoIsDetachedInternal() {
		return false;
	}

	@Override
	public PersistenceCapable jdoNewInstance(StateManager sm) {
		Administrator result = new Administrator();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		return result;
	}

	@Override
	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
		Administrator result = new Administrator();
		result.jdoFlags = 1;
		result.jdoStateManager = sm;
		// Key fields are filled from the object id after the state manager is set.
		result.jdoCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	@Override
	public void jdoReplaceField(int field) {
		// With no fields of its own, every field number is handled by User.
		super.jdoReplaceField(field);
	}

	@Override
	public void jdoProvideField(int field) {
		super.jdoProvideField(field);
	}

	protected final void jdoCopyField(Administrator me, int field) {
		super.jdoCopyField(me, field);
	}

	@Override
	public void jdoCopyFields(Object _me, int[] fields) {
		if (jdoStateManager == null) {
			throw new IllegalStateException("state manager is null");
		}
		if (fields == null) {
			throw new IllegalStateException("fieldNumbers is null");
		}
		if (!(_me instanceof Administrator)) {
			throw new IllegalArgumentException(
					"object is not org.galvilio.shared.Administrator");
		}
		Administrator me = (Administrator) _me;
		if (this.jdoStateManager != me.jdoStateManager) {
			throw new IllegalArgumentException("state manager unmatch");
		}
		// Copies from the last listed field number down to the first, each through User's copy
		// logic.
		for (int i = fields.length - 1; i >= 0; i--) {
			jdoCopyField(me, fields[i]);
		}
	}

	/**
	 * These arrays are empty because Administrator adds no persistent fields.
	 */
	private static final String[] jdoFieldNames = __jdoFieldNamesInit();
	private static final int jdoInheritedFieldCount;
	private static final Class[] jdoFieldTypes = __jdoFieldTypesInit();
	private static final byte[] jdoFieldFlags = __jdoFieldFlagsInit();

	private static final String[] __jdoFieldNamesInit() {
		return new String[] { };
	}

	private static final Class[] __jdoFieldTypesInit() {
		return new Class[] { };
	}

	private static final byte[] __jdoFieldFlagsInit() {
		return new byte[] { };
	}

	protected static int __jdoGetInheritedFieldCount() {
		return User.jdoGetManagedFieldCount();
	}

	/**
	 * Adds zero to User's count, so if User manages N fields Administrator reports N as well.
	 */
	protected static int jdoGetManagedFieldCount() {
		return 0 + User.jdoGetManagedFieldCount();
	}

	private static final Class jdoPersistenceCapableSuperclass;

	private static Class __jdoPersistenceCapableSuperclassInit() {
		return ___jdo$loadClass("org.galvilio.shared.User");
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so static
	 * initialisers can call it.
	 */
	public static Class ___jdo$loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e1) {
			throw new NoClassDefFoundError(e1.getMessage());
		}
	}

	/**
	 * Clears flags and state manager so the clone is not bound to the original's state manager.
	 */
	private Object jdoSuperClone() throws CloneNotSupportedException {
		Administrator o = (Administrator) super.clone();
		o.jdoFlags = 0;
		o.jdoStateManager = null;
		return o;
	}

	/**
	 * Lets the JDO side load fields before default serialization writes them.
	 */
	private final void writeObject(ObjectOutputStream out)
			throws IOException {
		super.jdoPreSerialize();
		out.defaultWriteObject();
	}

	static {
		// Inherited count and superclass must be resolved before registerClass, which takes the
		// superclass as an argument.
		jdoInheritedFieldCount = __jdoGetInheritedFieldCount();
		jdoPersistenceCapableSuperclass = __jdoPersistenceCapableSuperclassInit();
		JDOImplHelper.registerClass(___jdo$loadClass("org.galvilio.shared.Administrator"),
				jdoFieldNames, jdoFieldTypes, jdoFieldFlags,
				jdoPersistenceCapableSuperclass, new Administrator());
	}

	/**
	 * Used only inside this class, for the registered prototype and for jdoNewInstance.
	 */
	private Administrator() {

	}
}
