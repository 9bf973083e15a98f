/*
 * Abstract base of every kind of user, holding personal, address, contact and login details plus a
 * list of groups kept outside persistence. Each public getter and setter calls a private static
 * jdoGet or jdoSet helper that either touches the field directly or goes through the attached JDO
 * StateManager, so lazy loading and change tracking happen behind plain accessors. The twenty
 * managed fields are identified by index, their position in the name table; the replace, provide
 * and copy switches, every helper and jdoGetManagedFieldCount must agree on those indices. A state
 * manager must be attached through jdoReplaceStateManager before provide, replace or copy calls,
 * which otherwise throw IllegalStateException.
 */
package org.galvilio.shared;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.identity.IntIdentity;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.galvilio.security.UsernamePassword;
import org.galvilio.shared.fields.Accessor;
import org.galvilio.shared.fields.Mutator;
import org.galvilio.shared.fields.UserFields;
import org.galvilio.shared.fields.UserUpdateKey;

/**
 * The root of every kind of user. Its persistent fields are numbered from 0 in alphabetical order;
 * subclasses number theirs after jdoGetManagedFieldCount().
 */
public abstract class User implements Persistable, Serializable, PersistenceCapable {

	private static final long serialVersionUID = 1L;

	/**
	 * Installed by jdoReplaceStateManager; while it is null the instance is unmanaged and the
	 * helpers read and write fields directly. Transient, so it is not carried by Java
	 * serialization.
	 */
	protected transient StateManager jdoStateManager;
	/**
	 * With 0 the setters write fields directly; a positive value makes getters ask the state
	 * manager for fields not yet loaded. Set to LOAD_REQUIRED when a manager is first attached,
	 * and refreshed by jdoReplaceFlags.
	 */
	protected transient byte jdoFlags;

	/**
	 * Assigned by the store when the user is first persisted.
	 */
	private int id;

	/**
	 * Each Accessor and Mutator string names a method of this class as plain text; renaming the
	 * method does not update the string.
	 */
	@UserUpdateKey(UserFields.TITLE)
	@Accessor("getTitle")
	@Mutator("setTitle")
	private String title;

	@UserUpdateKey(UserFields.FORENAME)
	@Accessor("getForename")
	@Mutator("setForename")
	private String forename;

	@UserUpdateKey(UserFields.SURNAME)
	@Accessor("getSurname")
	@Mutator("setSurname")
	private String surname;

	@UserUpdateKey(UserFields.GENDER)
	@Accessor("getGender")
	@Mutator("setGender")
	private Gender gender;

	@UserUpdateKey(UserFields.DATE_OF_BIRTH)
	@Accessor("getDateOfBirth")
	@Mutator("setDateOfBirth")
	private Date dateOfBirth;

	@UserUpdateKey(UserFields.ADDRESS1)
	@Accessor("getAddress1")
	@Mutator("setAddress1")
	private String address1;

	@UserUpdateKey(UserFields.ADDRESS2)
	@Accessor("getAddress2")
	@Mutator("setAddress2")
	private String address2;

	@UserUpdateKey(UserFields.CITY)
	@Accessor("getCity")
	@Mutator("setCity")
	private String city;

	@UserUpdateKey(UserFields.COUNTY)
	@Accessor("getCounty")
	@Mutator("setCounty")
	private String county;

	@UserUpdateKey(UserFields.POSTCODE)
	@Accessor("getPostcode")
	@Mutator("setPostcode")
	private String postcode;

	@UserUpdateKey(UserFields.COUNTRY)
	@Accessor("getCountry")
	@Mutator("setCountry")
	private String country;

	@UserUpdateKey(UserFields.TELEPHONE1)
	@Accessor("getTelephone1")
	@Mutator("setTelephone1")
	private String telephone1;

	@UserUpdateKey(UserFields.TELEPHONE2)
	@Accessor("getTelephone2")
	@Mutator("setTelephone2")
	private String telephone2;

	@UserUpdateKey(UserFields.EMAIL)
	@Accessor("getEmail")
	@Mutator("setEmail")
	private String email;

	/**
	 * Index 0 in the managed tables, because the field names are ordered alphabetically and
	 * "active" sorts first.
	 */
	@UserUpdateKey(UserFields.ACTIVE)
	@Accessor("isActive")
	@Mutator("setActive")
	private boolean active;

	@UserUpdateKey(UserFields.LAST_LOGIN_DATE)
	@Accessor("getLastLoginDate")
	@Mutator("setLastLoginDate")
	private Date lastLoginDate;

	@UserUpdateKey(UserFields.LAST_LOGIN_FROM)
	@Accessor("getLastLoginFrom")
	@Mutator("setLastLoginFrom")
	private String lastLoginFrom;

	/**
	 * Has no update key, accessor or mutator annotation; its helpers go to the state manager
	 * whenever one is attached, whatever the flags are.
	 */
	private UsernamePassword usernamePassword;

	/**
	 * The single group of release 1.1, kept so that a 1.1 database can be migrated to UserGroup rows.
	 */
	private Group group;

	/**
	 * Not persistent: the groups are filled from the UserGroup rows (user id, group id).
	 */
	@UserUpdateKey(UserFields.GROUP)
	private ArrayList<Group> groups = new ArrayList<Group>();

	/**
	 * Lets subclasses and the persistence layer build an empty instance whose fields are filled in
	 * afterwards.
	 */
	protected User() {
	}

	/**
	 * A new object has no state manager, so the two helpers assign forename and surname directly.
	 */
	public User(String forename, String surname) {
		jdoSetforename(this, forename);
		jdoSetsurname(this, surname);
	}

	public int getId() {
		// The key is read straight from the field, so it is 0 until the store assigns one.
		return jdoGetid(this);
	}

	public void setId(int id) {
		// Writes directly while unmanaged; once a state manager is attached the change goes to it
		// as field 11.
		jdoSetid(this, id);
	}

	public String getTitle() {
		return jdoGettitle(this);
	}

	public void setTitle(String title) {
		jdoSettitle(this, title);
	}

	public String getForename() {
		return jdoGetforename(this);
	}

	public void setForename(String forename) {
		jdoSetforename(this, forename);
	}

	public String getSurname() {
		return jdoGetsurname(this);
	}

	public void setSurname(String surname) {
		jdoSetsurname(this, surname);
	}

	/**
	 * Forename and surname joined by a space, e.g. "Patient One".
	 */
	public String getName() {
		// Built from the two getters, so unloaded parts are fetched first; a null part prints as
		// "null", e.g. forename null and surname "Smith" give "null Smith".
		return getForename() + " " + getSurname();
	}

	public Gender getGender() {
		return jdoGetgender(this);
	}

	public void setGender(Gender gender) {
		jdoSetgender(this, gender);
	}

	public Date getDateOfBirth() {
		return jdoGetdateOfBirth(this);
	}

	public void setDateOfBirth(Date dateOfBirth) {
		jdoSetdateOfBirth(this, dateOfBirth);
	}

	public void setAddress(String address1, String address2, String city, String county, String postcode, String country) {
		// Each part goes through its own setter, so each change is reported to the state manager
		// as a separate field.
		setAddress1(address1);
		setAddress2(address2);
		setCity(city);
		setCounty(county);
		setPostcode(postcode);
		setCountry(country);
	}

	public String getAddress1() {
		return jdoGetaddress1(this);
	}

	public void setAddress1(String address1) {
		jdoSetaddress1(this, address1);
	}

	public String getAddress2() {
		return jdoGetaddress2(this);
	}

	public void setAddress2(String address2) {
		jdoSetaddress2(this, address2);
	}

	public String getCity() {
		return jdoGetcity(this);
	}

	public void setCity(String city) {
		jdoSetcity(this, city);
	}

	public String getCounty() {
		return jdoGetcounty(this);
	}

	public void setCounty(String county) {
		jdoSetcounty(this, county);
	}

	public String getPostcode() {
		return jdoGetpostcode(this);
	}

	public void setPostcode(String postcode) {
		jdoSetpostcode(this, postcode);
	}

	public String getCountry() {
		return jdoGetcountry(this);
	}

	public void setCountry(String country) {
		jdoSetcountry(this, country);
	}

	public String getTelephone1() {
		return jdoGettelephone1(this);
	}

	public void setTelephone1(String telephone1) {
		jdoSettelephone1(this, telephone1);
	}

	public String getTelephone2() {
		return jdoGettelephone2(this);
	}

	public void setTelephone2(String telephone2) {
		jdoSettelephone2(this, telephone2);
	}

	public String getEmail() {
		return jdoGetemail(this);
	}

	public void setEmail(String email) {
		jdoSetemail(this, email);
	}

	public boolean isActive() {
		return jdoGetactive(this);
	}

	public void setActive(boolean active) {
		jdoSetactive(this, active);
	}

	public Date getLastLoginDate() {
		return jdoGetlastLoginDate(this);
	}

	public void setLastLoginDate(Date lastLoginDate) {
		jdoSetlastLoginDate(this, lastLoginDate);
	}

	public String getLastLoginFrom() {
		return jdoGetlastLoginFrom(this);
	}

	public void setLastLoginFrom(String lastLoginFrom) {
		jdoSetlastLoginFrom(this, lastLoginFrom);
	}

	public UsernamePassword getUsernamePassword() {
		// Fetched from the state manager whenever one is attached and field 19 is not loaded,
		// regardless of the flags.
		return jdoGetusernamePassword(this);
	}

	public void setUsernamePassword(UsernamePassword usernamePassword) {
		jdoSetusernamePassword(this, usernamePassword);
	}

	/**
	 * Release 1.1 API: the user's single group.
	 */
	@Deprecated
	public Group getGroup() {
		// Reads managed field 10; the groups list below is separate and is not filled from it.
		return jdoGetgroup(this);
	}

	public ArrayList<Group> getGroups() {
		// Returns the list itself, not a copy, so changes made by a caller show here. The list is
		// not among the managed fields and is not saved by the store.
		return groups;
	}

	public void setGroups(ArrayList<Group> groups) {
		// Replaces the reference; null is accepted, and getNumGroups and isInSameGroup treat it as
		// no groups.
		this.groups = groups;
	}

	public Group getGroup(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to getNumGroups() - 1, and
		// NullPointerException when the list is null.
		return groups.get(index);
	}

	public int getNumGroups() {
		// Null-safe, unlike getGroup(int).
		return groups == null ? 0 : groups.size();
	}

	/**
	 * True when this user and the patient share at least one group id.
	 */
	public boolean isInSameGroup(Patient patient) {
		// Both lists become id arrays first (a null list gives an empty array), then every pair is
		// compared, so the cost is the product of the two group counts. Example: own ids {3, 5}
		// and patient ids {5} return true at the pair 5, 5. The patient must not be null.
		int[] mine = Group.getIDsAsArray(getGroups());
		for (int theirs : Group.getIDsAsArray(patient.getGroups())) {
			for (int id : mine) {
				if (id == theirs) {
					return true;
				}
			}
		}
		// Also reached when either side has no groups.
		return false;
	}

	public String toString() {
		// Same text as getName, so an unnamed user prints "null null".
		return getName();
	}

	/**
	 * The declared fields of the class and of all its superclasses, the class's own first.
	 */
	public static Field[] getAllFields(Class<?> c) {
		// Static and transient fields are included too, such as jdoFieldNames and jdoStateManager,
		// and a field hidden by a subclass appears once per declaring class.
		ArrayList<Field> fields = new ArrayList<Field>();
		// Walks up through getSuperclass until it returns null; Object adds no fields. For a
		// subclass of User, its own fields come first, then User's.
		for (; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				fields.add(f);
			}
		}
		return fields.toArray(new Field[fields.size()]);
	}

	// ===============================================================================================================
	// JDO STUFF
	// ===============================================================================================================
	private final static String[] jdoFieldNames = __jdoFieldNamesInit();
	/**
	 * One type per name, in the same order; index i of the name, type and flag tables describes
	 * the same field, e.g. index 11 is id of type int.
	 */
	private final static Class[] jdoFieldTypes = __jdoFieldTypesInit();
	/**
	 * One flag byte per field at the same index; the three tables are passed together to
	 * JDOImplHelper.registerClass.
	 */
	private final static byte[] jdoFieldFlags = __jdoFieldFlagsInit();

	static {
		// Abstract, so no prototype instance is registered.
		JDOImplHelper.registerClass(___jdo$loadClass("org.galvilio.shared.User"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, null);
	}

	/**
	 * The literal 20 must equal the length of the field names, types and flags arrays.
	 */
	protected static int jdoGetManagedFieldCount(){
		// Adding a persistent field means inserting it at its alphabetical place, which shifts
		// every later index in the tables, switches and helpers, and raising this count to match.
		return 20;
	}

	public static Class ___jdo$loadClass(String s){
		try{
			// Used from static initializers, where a checked exception cannot be thrown, so a
			// missing class becomes NoClassDefFoundError.
			return Class.forName(s);
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected final void jdoPreSerialize(){
		// Lets an attached state manager load fields before the object is serialized; does nothing
		// when unmanaged.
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
		// Both jdoNewInstance methods always throw here; a concrete subclass has to provide its
		// own.
		throw new JDOFatalInternalException("Cannot instantiate abstract class.");
	}

	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid){
		throw new JDOFatalInternalException("Cannot instantiate abstract class.");
	}

	public void jdoCopyFields(Object o, int[] setfields){
		// Copying is allowed only from another User managed by the same state manager; the checks
		// run before any field is touched.
		if (jdoStateManager == null)
			throw new IllegalStateException("state manager is null");
		if (setfields == null)
			throw new IllegalStateException("fieldNumbers is null");
		if (!(o instanceof User))
			throw new IllegalArgumentException("object is not org.galvilio.shared.User");
		User me = (User) o;
		if (jdoStateManager != me.jdoStateManager)
			throw new IllegalArgumentException("state manager unmatch");
		// Runs from the last index down; each index copies one field, so the order does not change
		// the result.
		for (int i = setfields.length - 1; i >= 0; --i)
			jdoCopyField(me, setfields[i]);
	}

	public final PersistenceManager jdoGetPersistenceManager(){
		// Null for an unmanaged instance.
		return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(this);
	}

	public final synchronized void jdoReplaceStateManager(StateManager sm){
		if (jdoStateManager != null){
			// Once managed, the current manager decides the replacement and returns the manager to
			// keep.
			jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
		}else{
			// First attachment: the helper checks that the caller may install a manager, then
			// LOAD_REQUIRED makes getters ask it for unloaded fields.
			JDOImplHelper.checkAuthorizedStateManager(sm);
			jdoStateManager = sm;
			jdoFlags = LOAD_REQUIRED;
		}
	}

	public final void jdoProvideFields(int[] indices){
		// Each index is passed to jdoProvideField, last first; e.g. {8, 15} provides surname and
		// then forename.
		if (indices == null)
			throw new IllegalArgumentException("argment is null");
		for (int i = indices.length - 1; i >= 0; i--)
			jdoProvideField(indices[i]);
	}

	public final void jdoReplaceFields(int[] indices){
		// Same order as jdoProvideFields; each index is filled by jdoReplaceField from the
		// manager's value.
		if (indices == null)
			throw new IllegalArgumentException("argument is null");
		for (int i = indices.length - 1; i >= 0; i--)
			jdoReplaceField(indices[i]);
	}

	public final void jdoReplaceFlags(){
		// Does nothing when unmanaged, so jdoFlags keeps its last value.
		if (jdoStateManager != null)
			jdoFlags = jdoStateManager.replacingFlags(this);
	}

	public void jdoMakeDirty(String fieldName){
		// The name must be one the manager knows; when unmanaged the call is ignored.
		if (jdoStateManager != null)
			jdoStateManager.makeDirty(this, fieldName);
	}

	public final Object jdoGetObjectId(){
		// The identity, version and state checks that follow all report null or false when no
		// state manager is attached.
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
		// True only when unmanaged and jdoIsDetachedInternal says so.
		return jdoStateManager == null && jdoIsDetachedInternal();
	}

	/**
	 * The identity is the int key field id (application identity with one key field).
	 */
	public Object jdoNewObjectIdInstance(){
		// Uses the runtime class, so a subclass instance gets an identity of its own class built
		// from the current id.
		return new IntIdentity(getClass(), id);
	}

	public Object jdoNewObjectIdInstance(Object key){
		// The key's string form is parsed as the int, so both 42 and "42" give key 42.
		return new IntIdentity(getClass(), key.toString());
	}

	public final void jdoCopyKeyFieldsToObjectId(Object oid){
		// The identity is an IntIdentity built from id, so there is no object id whose fields
		// could be filled from this instance.
		throw new JDOFatalInternalException("It's illegal to call jdoCopyKeyFieldsToObjectId for a class with SingleFieldIdentity.");
	}

	public final void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid){
		throw new JDOFatalInternalException("It's illegal to call jdoCopyKeyFieldsToObjectId for a class with SingleFieldIdentity.");
	}

	protected void jdoCopyKeyFieldsFromObjectId(Object oid){
		// Throws ClassCastException when oid is not an IntIdentity.
		id = ((IntIdentity) oid).getKey();
	}

	public final void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid){
		// 11 is the index of id in the name table.
		fc.storeIntField(11, ((IntIdentity) oid).getKey());
	}

	private static final String[] __jdoFieldNamesInit(){
		// Alphabetical; a name's position here is its field index everywhere else in the class.
		return new String[]{
			"active",
			"address1",
			"address2",
			"city",
			"country",
			"county",
			"dateOfBirth",
			"email",
			"forename",
			"gender",
			"group",
			"id",
			"lastLoginDate",
			"lastLoginFrom",
			"postcode",
			"surname",
			"telephone1",
			"telephone2",
			"title",
			"usernamePassword"
		};
	}

	private static final Class[] __jdoFieldTypesInit(){
		// Primitive fields use Boolean.TYPE and Integer.TYPE; all others are loaded by name
		// through ___jdo$loadClass.
		return new Class[]{
			Boolean.TYPE,
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("java.util.Date"),
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("org.galvilio.shared.Gender"),
			___jdo$loadClass("org.galvilio.shared.Group"),
			Integer.TYPE,
			___jdo$loadClass("java.util.Date"),
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("java.lang.String"),
			___jdo$loadClass("org.galvilio.security.UsernamePassword")
		};
	}

	private static final byte[] __jdoFieldFlagsInit(){
		// Entries 10 (group) and 19 (usernamePassword) differ from the ordinary fields, and 11
		// (id) has its own value; these match the different accessor shapes for those fields
		// below.
		return new byte[]{
			21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 26, 24, 21, 21, 21, 21, 21, 21, 21, 26
		};
	}
	/**
	 * Stores the value the state manager supplies for index i; the per-type replacing method must
	 * match the field's type in the type table.
	 */
	public void jdoReplaceField(int i){
		if (jdoStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (i){
			case 0:
				active = jdoStateManager.replacingBooleanField(this, i);
				break;
			case 1:
				address1 = jdoStateManager.replacingStringField(this, i);
				break;
			case 2:
				address2 = jdoStateManager.replacingStringField(this, i);
				break;
			case 3:
				city = jdoStateManager.replacingStringField(this, i);
				break;
			case 4:
				country = jdoStateManager.replacingStringField(this, i);
				break;
			case 5:
				county = jdoStateManager.replacingStringField(this, i);
				break;
			case 6:
				// Object-typed values come back as Object and are cast; a value of the wrong type
				// throws ClassCastException.
				dateOfBirth = (Date) jdoStateManager.replacingObjectField(this, i);
				break;
			case 7:
				email = jdoStateManager.replacingStringField(this, i);
				break;
			case 8:
				forename = jdoStateManager.replacingStringField(this, i);
				break;
			case 9:
				gender = (Gender) jdoStateManager.replacingObjectField(this, i);
				break;
			case 10:
				group = (Group) jdoStateManager.replacingObjectField(this, i);
				break;
			case 11:
				id = jdoStateManager.replacingIntField(this, i);
				break;
			case 12:
				lastLoginDate = (Date) jdoStateManager.replacingObjectField(this, i);
				break;
			case 13:
				lastLoginFrom = jdoStateManager.replacingStringField(this, i);
				break;
			case 14:
				postcode = jdoStateManager.replacingStringField(this, i);
				break;
			case 15:
				surname = jdoStateManager.replacingStringField(this, i);
				break;
			case 16:
				telephone1 = jdoStateManager.replacingStringField(this, i);
				break;
			case 17:
				telephone2 = jdoStateManager.replacingStringField(this, i);
				break;
			case 18:
				title = jdoStateManager.replacingStringField(this, i);
				break;
			case 19:
				usernamePassword = (UsernamePassword) jdoStateManager.replacingObjectField(this, i);
				break;
			// Any index outside 0 to 19 is rejected; subclass field numbers start after this
			// range.
			default:
				throw new IllegalArgumentException("out of field index :" + i);
		}
	}

	/**
	 * Hands the current value of field i to the state manager, using the provided method that
	 * matches the field's type.
	 */
	public void jdoProvideField(int i){
		if (jdoStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (i){
			case 0:
				jdoStateManager.providedBooleanField(this, i, active);
				break;
			case 1:
				jdoStateManager.providedStringField(this, i, address1);
				break;
			case 2:
				jdoStateManager.providedStringField(this, i, address2);
				break;
			case 3:
				jdoStateManager.providedStringField(this, i, city);
				break;
			case 4:
				jdoStateManager.providedStringField(this, i, country);
				break;
			case 5:
				jdoStateManager.providedStringField(this, i, county);
				break;
			case 6:
				jdoStateManager.providedObjectField(this, i, dateOfBirth);
				break;
			case 7:
				jdoStateManager.providedStringField(this, i, email);
				break;
			case 8:
				jdoStateManager.providedStringField(this, i, forename);
				break;
			case 9:
				jdoStateManager.providedObjectField(this, i, gender);
				break;
			case 10:
				jdoStateManager.providedObjectField(this, i, group);
				break;
			case 11:
				jdoStateManager.providedIntField(this, i, id);
				break;
			case 12:
				jdoStateManager.providedObjectField(this, i, lastLoginDate);
				break;
			case 13:
				jdoStateManager.providedStringField(this, i, lastLoginFrom);
				break;
			case 14:
				jdoStateManager.providedStringField(this, i, postcode);
				break;
			case 15:
				jdoStateManager.providedStringField(this, i, surname);
				break;
			case 16:
				jdoStateManager.providedStringField(this, i, telephone1);
				break;
			case 17:
				jdoStateManager.providedStringField(this, i, telephone2);
				break;
			case 18:
				jdoStateManager.providedStringField(this, i, title);
				break;
			case 19:
				jdoStateManager.providedObjectField(this, i, usernamePassword);
				break;
			default:
				throw new IllegalArgumentException("out of field index :" + i);
		}
	}

	/**
	 * No state manager check here; jdoCopyFields makes it before calling.
	 */
	protected final void jdoCopyField(User from, int i){
		switch (i){
			case 0:
				active = from.active;
				break;
			case 1:
				address1 = from.address1;
				break;
			case 2:
				address2 = from.address2;
				break;
			case 3:
				city = from.city;
				break;
			case 4:
				country = from.country;
				break;
			case 5:
				county = from.county;
				break;
			case 6:
				dateOfBirth = from.dateOfBirth;
				break;
			case 7:
				email = from.email;
				break;
			case 8:
				forename = from.forename;
				break;
			case 9:
				gender = from.gender;
				break;
			case 10:
				group = from.group;
				break;
			case 11:
				id = from.id;
				break;
			case 12:
				lastLoginDate = from.lastLoginDate;
				break;
			case 13:
				lastLoginFrom = from.lastLoginFrom;
				break;
			case 14:
				postcode = from.postcode;
				break;
			case 15:
				surname = from.surname;
				break;
			case 16:
				telephone1 = from.telephone1;
				break;
			case 17:
				telephone2 = from.telephone2;
				break;
			case 18:
				title = from.title;
				break;
			case 19:
				usernamePassword = from.usernamePassword;
				break;
			default:
				throw new IllegalArgumentException("out of field index :" + i);
		}
	}
	/**
	 * Unmanaged or flags 0: the field is set directly. Otherwise the manager gets index, old and
	 * new value so it can track the change.
	 */
	private static void jdoSetactive(User pc, boolean active){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setBooleanField(pc, 0, pc.active, active);
		else
			pc.active = active;
	}

	private static boolean jdoGetactive(User pc){
		// The manager is asked only when flags are positive and field 0 is not loaded yet; in
		// every other case the field is returned as it stands.
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 0))
			return pc.jdoStateManager.getBooleanField(pc, 0, pc.active);
		else
			return pc.active;
	}
	private static void jdoSetaddress1(User pc, String address1){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 1, pc.address1, address1);
		else
			pc.address1 = address1;
	}

	private static String jdoGetaddress1(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 1))
			return pc.jdoStateManager.getStringField(pc, 1, pc.address1);
		else
			return pc.address1;
	}
	private static void jdoSetaddress2(User pc, String address2){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 2, pc.address2, address2);
		else
			pc.address2 = address2;
	}

	private static String jdoGetaddress2(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 2))
			return pc.jdoStateManager.getStringField(pc, 2, pc.address2);
		else
			return pc.address2;
	}
	private static void jdoSetcity(User pc, String city){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 3, pc.city, city);
		else
			pc.city = city;
	}

	private static String jdoGetcity(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 3))
			return pc.jdoStateManager.getStringField(pc, 3, pc.city);
		else
			return pc.city;
	}
	private static void jdoSetcountry(User pc, String country){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 4, pc.country, country);
		else
			pc.country = country;
	}

	private static String jdoGetcountry(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 4))
			return pc.jdoStateManager.getStringField(pc, 4, pc.country);
		else
			return pc.country;
	}
	private static void jdoSetcounty(User pc, String county){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 5, pc.county, county);
		else
			pc.county = county;
	}

	private static String jdoGetcounty(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 5))
			return pc.jdoStateManager.getStringField(pc, 5, pc.county);
		else
			return pc.county;
	}
	/**
	 * Index 6; same pattern as the plain helpers above, with the Object value cast back to Date on
	 * read.
	 */
	private static void jdoSetdateOfBirth(User pc, Date dateOfBirth){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setObjectField(pc, 6, pc.dateOfBirth, dateOfBirth);
		else
			pc.dateOfBirth = dateOfBirth;
	}

	private static Date jdoGetdateOfBirth(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 6))
			return (Date) pc.jdoStateManager.getObjectField(pc, 6, pc.dateOfBirth);
		else
			return pc.dateOfBirth;
	}
	private static void jdoSetemail(User pc, String email){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 7, pc.email, email);
		else
			pc.email = email;
	}

	private static String jdoGetemail(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 7))
			return pc.jdoStateManager.getStringField(pc, 7, pc.email);
		else
			return pc.email;
	}
	/**
	 * Index 8; used by the constructor, where no manager is attached yet, so the field is set
	 * directly.
	 */
	private static void jdoSetforename(User pc, String forename){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 8, pc.forename, forename);
		else
			pc.forename = forename;
	}

	private static String jdoGetforename(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 8))
			return pc.jdoStateManager.getStringField(pc, 8, pc.forename);
		else
			return pc.forename;
	}
	private static void jdoSetgender(User pc, Gender gender){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setObjectField(pc, 9, pc.gender, gender);
		else
			pc.gender = gender;
	}

	private static Gender jdoGetgender(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 9))
			return (Gender) pc.jdoStateManager.getObjectField(pc, 9, pc.gender);
		else
			return pc.gender;
	}
	private static void jdoSetgroup(User pc, Group group){
		// Unlike the plain fields, this ignores the flags: any attached manager handles the write.
		if (pc.jdoStateManager == null)
			pc.group = group;
		else
			pc.jdoStateManager.setObjectField(pc, 10, pc.group, group);
	}

	private static Group jdoGetgroup(User pc){
		// Returned directly when unmanaged or already loaded; otherwise the manager may load it,
		// whatever the flags are.
		if (pc.jdoStateManager == null || pc.jdoStateManager.isLoaded(pc, 10))
			return pc.group;
		else
			return (Group) pc.jdoStateManager.getObjectField(pc, 10, pc.group);
	}
	/**
	 * The key field is read straight from the instance; writes still go through the state manager.
	 */
	private static void jdoSetid(User pc, int id){
		if (pc.jdoStateManager == null)
			pc.id = id;
		else
			pc.jdoStateManager.setIntField(pc, 11, pc.id, id);
	}

	private static int jdoGetid(User pc){
		return pc.id;
	}
	/**
	 * Index 12; same flag-driven pattern as the other plain fields.
	 */
	private static void jdoSetlastLoginDate(User pc, Date lastLoginDate){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setObjectField(pc, 12, pc.lastLoginDate, lastLoginDate);
		else
			pc.lastLoginDate = lastLoginDate;
	}

	private static Date jdoGetlastLoginDate(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 12))
			return (Date) pc.jdoStateManager.getObjectField(pc, 12, pc.lastLoginDate);
		else
			return pc.lastLoginDate;
	}
	private static void jdoSetlastLoginFrom(User pc, String lastLoginFrom){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 13, pc.lastLoginFrom, lastLoginFrom);
		else
			pc.lastLoginFrom = lastLoginFrom;
	}

	private static String jdoGetlastLoginFrom(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 13))
			return pc.jdoStateManager.getStringField(pc, 13, pc.lastLoginFrom);
		else
			return pc.lastLoginFrom;
	}
	private static void jdoSetpostcode(User pc, String postcode){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 14, pc.postcode, postcode);
		else
			pc.postcode = postcode;
	}

	private static String jdoGetpostcode(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 14))
			return pc.jdoStateManager.getStringField(pc, 14, pc.postcode);
		else
			return pc.postcode;
	}
	/**
	 * Index 15; used by the constructor alongside forename.
	 */
	private static void jdoSetsurname(User pc, String surname){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 15, pc.surname, surname);
		else
			pc.surname = surname;
	}

	private static String jdoGetsurname(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 15))
			return pc.jdoStateManager.getStringField(pc, 15, pc.surname);
		else
			return pc.surname;
	}
	private static void jdoSettelephone1(User pc, String telephone1){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 16, pc.telephone1, telephone1);
		else
			pc.telephone1 = telephone1;
	}

	private static String jdoGettelephone1(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 16))
			return pc.jdoStateManager.getStringField(pc, 16, pc.telephone1);
		else
			return pc.telephone1;
	}
	private static void jdoSettelephone2(User pc, String telephone2){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 17, pc.telephone2, telephone2);
		else
			pc.telephone2 = telephone2;
	}

	private static String jdoGettelephone2(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 17))
			return pc.jdoStateManager.getStringField(pc, 17, pc.telephone2);
		else
			return pc.telephone2;
	}
	/**
	 * Index 18, the last plain field before usernamePassword.
	 */
	private static void jdoSettitle(User pc, String title){
		if (pc.jdoFlags != 0 && pc.jdoStateManager != null)
			pc.jdoStateManager.setStringField(pc, 18, pc.title, title);
		else
			pc.title = title;
	}

	private static String jdoGettitle(User pc){
		if (pc.jdoFlags > 0 && pc.jdoStateManager != null && !pc.jdoStateManager.isLoaded(pc, 18))
			return pc.jdoStateManager.getStringField(pc, 18, pc.title);
		else
			return pc.title;
	}
	private static void jdoSetusernamePassword(User pc, UsernamePassword usernamePassword){
		// Same shape as the group helper: any attached manager handles the write, whatever the
		// flags are.
		if (pc.jdoStateManager == null)
			pc.usernamePassword = usernamePassword;
		else
			pc.jdoStateManager.setObjectField(pc, 19, pc.usernamePassword, usernamePassword);
	}

	private static UsernamePassword jdoGetusernamePassword(User pc){
		// Loaded through the manager only when attached and field 19 is not yet loaded.
		if (pc.jdoStateManager == null || pc.jdoStateManager.isLoaded(pc, 19))
			return pc.usernamePassword;
		else
			return (UsernamePassword) pc.jdoStateManager.getObjectField(pc, 19, pc.usernamePassword);
	}
}
