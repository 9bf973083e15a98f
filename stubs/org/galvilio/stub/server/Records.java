package org.galvilio.stub.server;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.security.AuthTasks;
import org.galvilio.security.UsernamePassword;
import org.galvilio.server.InvalidLockIDException;
import org.galvilio.server.RecordsManager;
import org.galvilio.shared.AbstractPatientTableConfiguration;
import org.galvilio.shared.BloodGlucoseProfile;
import org.galvilio.shared.ChartAnnotation;
import org.galvilio.shared.Consultant;
import org.galvilio.shared.GlucoseMeter;
import org.galvilio.shared.Group;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.InsulinPump;
import org.galvilio.shared.MessageRequest;
import org.galvilio.shared.Patient;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Practitioner;
import org.galvilio.shared.Recipient;
import org.galvilio.shared.RecipientType;
import org.galvilio.shared.User;
import org.galvilio.shared.UserGroup;
import org.galvilio.shared.UserTableRequest;
import org.galvilio.shared.UserTableRequest.RequestColumn;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.CacheChunk;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.RequestType;
import org.galvilio.shared.datarequests.DataRequest;
import org.galvilio.shared.datarequests.DataRequestType;
import org.galvilio.shared.fields.Mutator;

/**
 * STAND-IN for the central server (not in this tree): its storage side. Every answer is read from,
 * and every change written to, the database through the project's RecordsManager, one lock at a
 * time.
 */
@SuppressWarnings("unchecked")
class Records {

	private static final Logger logger = Logger.getLogger(Records.class);
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final RecordsManager manager = new RecordsManager();

	private interface Work<T> {
		T run(int lock) throws Exception;
	}

	/** Runs the work under the RecordsManager's lock; a failure is logged and gives null. */
	private <T> T locked(String locker, Work<T> work) {
		int lock = manager.acquireLock(locker);
		try {
			return work.run(lock);
		} catch (Exception e) {
			logger.error(locker + " failed", e);
			return null;
		} finally {
			try {
				manager.releaseLock(lock);
			} catch (InvalidLockIDException e) {
				logger.error(e);
			}
		}
	}

	private <T> ArrayList<T> all(int lock, Class<?> c, String filter, String ordering, long from, long to,
			String parameters, Object... args) throws InvalidLockIDException {
		return manager.retrieveAll(lock, c, filter, null, ordering, from, to, parameters, args);
	}

	private <T> T one(int lock, Class<?> c, String filter, Object... args) throws InvalidLockIDException {
		return (T) manager.retrieve(lock, c, filter, null, null, "int theId", args);
	}

	private <T> T byId(int lock, Class<?> c, int id) throws InvalidLockIDException {
		return one(lock, c, "id == theId", id);
	}

	/**
	 * The user with this user name and password hash (null if none), with its login date and
	 * address stored.
	 */
	User login(String name, String hash, String from) {
		return locked("login " + name, lock -> {
			User u = (User) manager.retrieve(lock, User.class, "usernamePassword.username == theName", null, null,
					"String theName", name);
			if (u == null || !hash.equals(u.getUsernamePassword().getPassword())) {
				return null;
			}
			u.setLastLoginDate(new Date());
			u.setLastLoginFrom(from);
			return complete(lock, u);
		});
	}

	/** The user's stored AuthTasks, or the minimum ones of its kind when none are stored. */
	AuthTasks authTasks(User u) {
		AuthTasks stored = locked("auth tasks", lock -> one(lock, AuthTasks.class, "userID == theId", u.getId()));
		if (stored != null) {
			return stored;
		}
		return u instanceof Patient ? AuthTasks.getMinimumPatientAuthTasks(u.getId())
				: u instanceof Practitioner ? AuthTasks.getMinimumPractitionerAuthTasks(u.getId())
				: u instanceof Consultant ? AuthTasks.getMinimumConsultantAuthTasks(u.getId())
				: AuthTasks.getMinimumAdministratorAuthTasks(u.getId());
	}

	/**
	 * Fills what a user carries but the database keeps apart: its groups (UserGroup rows); a
	 * patient's pumps and meters; a practitioner's patients and patient table configurations.
	 */
	private <T> T complete(int lock, T object) throws InvalidLockIDException {
		if (object instanceof User) {
			User u = (User) object;
			ArrayList<Group> groups = new ArrayList<Group>();
			for (UserGroup ug : this.<UserGroup>all(lock, UserGroup.class, "userID == theId", "groupID ascending", -1, -1,
					"int theId", u.getId())) {
				groups.add(byId(lock, Group.class, ug.getGroupID()));
			}
			u.setGroups(groups);
		}
		if (object instanceof Patient) {
			Patient p = (Patient) object;
			// a Patient query adds the patientFields fetch group: its gp, consultant... are detached with it
			byId(lock, Patient.class, p.getId());
			p.setInsulinPump(all(lock, InsulinPump.class, "patientID == theId", "id ascending", -1, -1, "int theId", p.getId()));
			p.setGlucoseMeter(all(lock, GlucoseMeter.class, "patientID == theId", "id ascending", -1, -1, "int theId", p.getId()));
		}
		if (object instanceof Practitioner) {
			Practitioner gp = (Practitioner) object;
			gp.setPatients(patientsOf(lock, gp, Patient.class));
			gp.setPatientTableConfigurations(all(lock, AbstractPatientTableConfiguration.class, "userID == theId",
					"id ascending", -1, -1, "int theId", gp.getId()));
		}
		return object;
	}

	/** A practitioner's patients; for any other user every user of the class. */
	private ArrayList<Patient> patientsOf(int lock, User u, Class<? extends User> c) throws InvalidLockIDException {
		ArrayList<Patient> patients = u instanceof Practitioner
				? all(lock, Patient.class, "gp.id == theId", "id ascending", -1, -1, "int theId", u.getId())
				: all(lock, c, null, "id ascending", -1, -1, null);
		for (Patient p : patients) {
			complete(lock, p);
		}
		return patients;
	}

	/**
	 * DATA_REQUEST: a DataRequest is RecordsManager.retrieveAll's arguments (the answer is the list
	 * found); an OtherDataRequest names one value computed for a patient.
	 */
	Serializable answer(DataRequest r) {
		if (r.getType() != null) {
			return locked("other data request", lock -> other(lock, r.getType(), (Integer) r.getParameters()[0]));
		}
		ArrayList<Persistable> found = locked("data request " + r.getClassName().getSimpleName(), lock -> {
			ArrayList<Persistable> result = manager.retrieveAll(lock, r.getClassName(), r.getFilter(), r.getImports(),
					r.getOrdering(), r.getRangeMin(), r.getRangeMax(), r.getParameterList(), r.getParameters());
			for (Persistable p : result) {
				complete(lock, p);
			}
			return result;
		});
		return found == null ? new ArrayList<Persistable>() : found;
	}

	private Serializable other(int lock, DataRequestType type, int patientID) throws InvalidLockIDException {
		switch (type) {
		case LATEST_BLOOD_GLUCOSE_PROFILE:
			return latest(lock, BloodGlucoseProfile.class, patientID, "timestamp descending");
		case LATEST_BLOOD_GLUCOSE_READING:
			return latest(lock, BloodGlucoseReading.class, patientID, "timestamp descending");
		case AVG_BLOOD_GLUCOSE:
			// readings per day over the seven days before today, as the GP's record counts them
			long midnight = Utils.timeLastMidnight();
			return all(lock, BloodGlucoseReading.class, "patientID == theId && timestamp >= theStart && timestamp <= theEnd",
					null, -1, -1, "int theId, long theStart, long theEnd", patientID, midnight - 7 * DAY, midnight).size() / 7.0;
		case CURRENT_GLUCOSE_METER:
			return latest(lock, GlucoseMeter.class, patientID, "id descending");
		case CURRENT_INSULIN_PUMP:
			return latest(lock, InsulinPump.class, patientID, "startDate descending, id descending");
		default:
			return null;
		}
	}

	private Serializable latest(int lock, Class<?> c, int patientID, String ordering) throws InvalidLockIDException {
		ArrayList<Serializable> found = all(lock, c, "patientID == theId", ordering, 0, 1, "int theId", patientID);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * CACHE_REQUEST: the patient's objects of the type (chart notes: the patient's, not deleted)
	 * between the dates, or the first before or after the start, or the earliest.
	 */
	CacheChunk chunk(CacheRequest r) {
		String filter = r.getObjectType() == ChartAnnotation.class ? "userId == thePatient && deleted == false"
				: "patientID == thePatient";
		String parameters = "int thePatient";
		List<Object> args = new ArrayList<Object>();
		args.add(r.getPatientId());
		if (r.getParameter("bolusType") != null) {
			filter += " && bolusType == theBolusType";
			parameters += ", int theBolusType";
			args.add(r.getParameter("bolusType"));
		}
		String ordering = "timestamp ascending";
		boolean between = r.getRequestType() == RequestType.BETWEEN_INCLUSIVE;
		switch (r.getRequestType()) {
		case BETWEEN_INCLUSIVE:
			filter += " && timestamp >= theStart && timestamp <= theEnd";
			parameters += ", long theStart, long theEnd";
			args.add(r.getStartDT());
			args.add(r.getEndDT());
			break;
		case FIRST_BEFORE:
			filter += " && timestamp < theStart";
			parameters += ", long theStart";
			args.add(r.getStartDT());
			ordering = "timestamp descending";
			break;
		case FIRST_AFTER:
			filter += " && timestamp > theStart";
			parameters += ", long theStart";
			args.add(r.getStartDT());
			break;
		default: // EARLIEST: the first of all
			break;
		}
		String f = filter, p = parameters, o = ordering;
		ArrayList<Identifiable> data = locked("cache request",
				lock -> all(lock, r.getObjectType(), f, o, between ? -1 : 0, between ? -1 : 1, p, args.toArray()));
		return new CacheChunk(r, data == null ? new ArrayList<Identifiable>() : data);
	}

	/** Stores a new object (or attaches a changed one) and gives it back with its id. */
	<T extends Persistable> T store(T object) {
		return locked("store " + object.getClass().getSimpleName(), lock -> {
			manager.store(lock, object);
			return object;
		});
	}

	void storeAll(ArrayList<Persistable> objects) {
		locked("store all", lock -> {
			manager.storeAll(lock, objects);
			return null;
		});
	}

	/**
	 * DATA_USER_TABLE_CONFIG: the user's table configurations become those sent: a stored one with
	 * the id of a sent one takes its values, the others sent are stored, the rest deleted.
	 */
	void storeTableConfigs(int userID, ArrayList<AbstractPatientTableConfiguration> configs) {
		locked("table configurations", lock -> {
			ArrayList<AbstractPatientTableConfiguration> stored = all(lock, AbstractPatientTableConfiguration.class,
					"userID == theId", null, -1, -1, "int theId", userID);
			for (AbstractPatientTableConfiguration c : configs) {
				AbstractPatientTableConfiguration old = stored.stream().filter(s -> s.getID() == c.getID()).findFirst().orElse(null);
				if (old == null) {
					c.setUserID(userID);
					manager.store(lock, c);
				} else {
					stored.remove(old);
					old.setName(c.getName());
					old.setColumns(c.getColumns());
					old.setSortColumn(c.getSortColumn());
					old.setSortOrder(c.getSortOrder());
				}
			}
			manager.deleteAll(lock, new ArrayList<Persistable>(stored));
			return null;
		});
	}

	/**
	 * DATA_UPDATE_*: sets one field of the stored object: the field whose update-key annotation has
	 * this key, through its @Mutator (else its set method; a key no field carries names the set
	 * method itself). An entity value is replaced by the stored one with its id.
	 */
	void update(Class<?> type, int id, Enum<?> key, Object value) {
		locked("update " + type.getSimpleName() + " " + id + " " + key, lock -> {
			Object target = byId(lock, type, id);
			if (target == null) {
				logger.warn("No " + type.getSimpleName() + " " + id + " to update");
				return null;
			}
			Object v = value;
			if (value instanceof Persistable) {
				Object stored = byId(lock, value.getClass(), (Integer) value.getClass().getMethod("getId").invoke(value));
				v = stored == null ? value : stored;
			}
			setter(target.getClass(), key, v).invoke(target, v);
			logger.info("Updated " + type.getSimpleName() + " " + id + ": " + key + " = " + v);
			return null;
		});
	}

	private static Method setter(Class<?> c, Enum<?> key, Object value) throws ReflectiveOperationException {
		String name = "set" + camel(key.name());
		for (Field f : User.getAllFields(c)) {
			for (Annotation a : f.getAnnotations()) {
				if (a.annotationType().getSimpleName().endsWith("UpdateKey")
						&& key.equals(a.annotationType().getMethod("value").invoke(a))) {
					Mutator m = f.getAnnotation(Mutator.class);
					name = m != null ? m.value() : "set" + Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1);
				}
			}
		}
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1 && (value == null
					|| MethodType.methodType(m.getParameterTypes()[0]).wrap().returnType().isInstance(value))) {
				return m;
			}
		}
		throw new NoSuchMethodException(c.getName() + "." + name);
	}

	/** BOLUS_TYPE gives BolusType. */
	private static String camel(String name) {
		StringBuilder s = new StringBuilder();
		for (String part : name.split("_")) {
			s.append(part.charAt(0)).append(part.substring(1).toLowerCase());
		}
		return s.toString();
	}

	/**
	 * DATA_PATIENT_TABLE_REQUEST: for each column the value of each of the user's patients (a
	 * practitioner's own, else all users of the class), by user id.
	 */
	LinkedHashMap<RequestColumn, LinkedHashMap<Integer, Object>> table(User u, UserTableRequest request) {
		return locked("patient table", lock -> {
			LinkedHashMap<RequestColumn, LinkedHashMap<Integer, Object>> table = new LinkedHashMap<>();
			ArrayList<Patient> patients = patientsOf(lock, u, request.getUserClass());
			for (RequestColumn column : request.getRequestColumns()) {
				LinkedHashMap<Integer, Object> values = new LinkedHashMap<Integer, Object>();
				for (Patient p : patients) {
					values.put(p.getId(), value(lock, p, column));
				}
				table.put(column, values);
			}
			return table;
		});
	}

	private Object value(int lock, Patient p, RequestColumn column) throws InvalidLockIDException {
		switch (column) {
		case ID:
			return Utils.formatPatientID(p.getId(), p.getGroups());
		case SURNAME:
			return p.getSurname();
		case FORENAME:
			return p.getForename();
		case BGL_TARGET:
			BloodGlucoseProfile profile = (BloodGlucoseProfile) latest(lock, BloodGlucoseProfile.class, p.getId(),
					"timestamp descending");
			return profile == null || profile.getTargetBGL() == null ? null
					: ((Number) profile.getTargetBGL().getValue()).doubleValue();
		default:
			return null;
		}
	}

	/**
	 * The users a message is for: a USER recipient, a GROUP's members (GROUP_PATIENTS: its
	 * patients), GROUP_PRACTITIONERS: the practitioner of the patient it names.
	 */
	private Set<Integer> recipients(int lock, PatientMessage m) throws InvalidLockIDException {
		Set<Integer> ids = new HashSet<Integer>();
		for (Recipient r : m.getRecipients()) {
			if (r.getRecipientType() == RecipientType.USER) {
				ids.add(r.getRecipientID());
			} else if (r.getRecipientType() == RecipientType.GROUP_PRACTITIONERS) {
				Patient p = byId(lock, Patient.class, r.getRecipientID());
				if (p != null && p.getGp() != null) {
					ids.add(p.getGp().getId());
				}
			} else {
				for (UserGroup ug : this.<UserGroup>all(lock, UserGroup.class, "groupID == theId", null, -1, -1, "int theId",
						r.getRecipientID())) {
					if (r.getRecipientType() == RecipientType.GROUP || byId(lock, Patient.class, ug.getUserID()) != null) {
						ids.add(ug.getUserID());
					}
				}
			}
		}
		return ids;
	}

	/** Who is told of a message and of its reading: its recipients and its sender. */
	Set<Integer> audience(PatientMessage m) {
		Set<Integer> ids = locked("message audience", lock -> recipients(lock, m));
		ids = ids == null ? new HashSet<Integer>() : ids;
		ids.add(m.getSendersID());
		return ids;
	}

	/** MESSAGE_ACK: the stored message is marked read. */
	PatientMessage acknowledge(PatientMessage m) {
		return locked("message read", lock -> {
			PatientMessage stored = byId(lock, PatientMessage.class, m.getID());
			if (stored != null) {
				stored.setRead(true);
			}
			return stored;
		});
	}

	/**
	 * MESSAGE_REQUEST: the messages for (or from) the user, all of them or only the read or unread
	 * ones, newest first.
	 */
	LinkedHashSet<PatientMessage> messages(MessageRequest request) {
		String type = request.getRequestType().name();
		LinkedHashSet<PatientMessage> found = locked("messages", lock -> {
			LinkedHashSet<PatientMessage> result = new LinkedHashSet<PatientMessage>();
			for (PatientMessage m : this.<PatientMessage>all(lock, PatientMessage.class, null, "timestamp descending", -1,
					-1, null)) {
				boolean user = type.endsWith("_FROM") ? m.getSendersID() == request.getUserID()
						: recipients(lock, m).contains(request.getUserID());
				if (user && (type.startsWith("ALL") || m.isRead() == type.startsWith("READ"))) {
					result.add(m);
				}
			}
			return result;
		});
		return found == null ? new LinkedHashSet<PatientMessage>() : found;
	}

	/**
	 * DATA_NEW_PASSWORD: the new hash is stored when the user name and the old hash match the
	 * stored ones.
	 */
	void changePassword(int userID, String username, String oldHash, String newHash) {
		locked("password change", lock -> {
			User u = byId(lock, User.class, userID);
			UsernamePassword up = u == null ? null : u.getUsernamePassword();
			if (up != null && up.getUsername().equals(username) && up.getPassword().equals(oldHash)) {
				up.setPassword(newHash);
				logger.info("Password changed for " + username);
			} else {
				logger.warn("Password change refused for user " + userID + " (" + username + ")");
			}
			return null;
		});
	}

	/** PASSWORD_RESET_BY_USERNAME: the reminder would go by mail; there is no mail server here. */
	void passwordReminder(String username) {
		locked("password reminder", lock -> {
			User u = (User) manager.retrieve(lock, User.class, "usernamePassword.username == theName", null, null,
					"String theName", username);
			logger.info(u == null ? "Password reminder for unknown user " + username
					: "Password reminder for " + username + " to " + u.getEmail() + " not sent: no mail server");
			return null;
		});
	}
}
