package org.galvilio.stub.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.galvilio.shared.AbstractPatientTableConfiguration;
import org.galvilio.shared.Administrator;
import org.galvilio.shared.Call;
import org.galvilio.shared.Caller;
import org.galvilio.shared.ChartAnnotation;
import org.galvilio.shared.ClientType;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.InsulinPump;
import org.galvilio.shared.Message;
import org.galvilio.shared.MessageRequest;
import org.galvilio.shared.Parameters;
import org.galvilio.shared.Patient;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Practitioner;
import org.galvilio.shared.Protocol;
import org.galvilio.shared.User;
import org.galvilio.shared.UserTableRequest;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.datarequests.DataRequest;
import org.galvilio.readings.Reading;

/**
 * STAND-IN for the central server (not in this tree): one client's connection. Reads the client's
 * Messages, answers them from the database through {@link Records}, and relays messages and calls
 * to the other clients online.
 */
@SuppressWarnings("unchecked")
class ClientConnection extends Thread {

	private static final Logger logger = Logger.getLogger(ClientConnection.class);

	/** The commands a client may send before it has logged in. */
	private static final Set<Protocol> BEFORE_LOGIN = EnumSet.of(Protocol.LOGIN, Protocol.LOGOFF,
			Protocol.PASSWORD_RESET, Protocol.PASSWORD_RESET_BY_USERNAME, Protocol.PING, Protocol.PONG);

	private final CentralServer server;
	private final Records records;
	private final Socket socket;
	private final int clientID;
	private ObjectOutputStream out = null;
	private volatile User user = null;

	ClientConnection(CentralServer server, Socket socket, int clientID) {
		super("client-" + clientID);
		this.server = server;
		this.records = server.records;
		this.socket = socket;
		this.clientID = clientID;
	}

	int getUserID() {
		User u = user;
		return u == null ? -1 : u.getId();
	}

	@Override
	public void run() {
		logger.info("Client " + clientID + " connected from " + socket.getInetAddress());
		try {
			synchronized (this) {
				out = new ObjectOutputStream(socket.getOutputStream());
				out.flush();
			}
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			ping();
			while (true) {
				Message message = (Message) in.readObject();
				logger.info("<- client " + clientID + ": " + message.getCommand());
				try {
					handle(message);
				} catch (RuntimeException e) {
					logger.error("Failed to handle " + message.getCommand(), e);
					send(Protocol.ERROR, e.toString());
				}
			}
		} catch (EOFException e) {
			logger.info("Client " + clientID + " closed the connection");
		} catch (IOException | ClassNotFoundException e) {
			logger.info("Client " + clientID + " lost: " + e);
		} finally {
			server.disconnected(this);
			close();
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			logger.debug("Ignoring IOException on close", e);
		}
	}

	/** Writes one message; the stream is reset so objects sent again go with their new contents. */
	synchronized void send(Protocol command, Object... args) {
		if (out == null) {
			return;
		}
		try {
			out.writeObject(new Message(command, args));
			out.reset();
			out.flush();
			logger.debug("-> client " + clientID + ": " + command);
		} catch (IOException e) {
			logger.warn("Could not send " + command + " to client " + clientID + ": " + e);
		}
	}

	void ping() {
		send(Protocol.PING, System.currentTimeMillis());
	}

	private static int expectedArgs(Protocol command) {
		try {
			Parameters p = Protocol.class.getField(command.name()).getAnnotation(Parameters.class);
			return p == null ? -1 : p.value().length;
		} catch (NoSuchFieldException e) {
			return -1;
		}
	}

	private void handle(Message m) {
		Protocol command = m.getCommand();
		Object[] a = m.getArgs();
		if (a.length != expectedArgs(command)) {
			send(Protocol.ERR_INCORRECT_NUM_PARAMS, command);
			return;
		}
		if (user == null && !BEFORE_LOGIN.contains(command)) {
			send(Protocol.ERR_LOGIN_FIRST, "Log in first");
			return;
		}
		switch (command) {
		case LOGIN:
			login((String) a[0], a[1] instanceof char[] ? new String((char[]) a[1]) : (String) a[1],
					(ClientType) a[2]);
			break;
		case LOGOFF:
			logger.info("Client " + clientID + " logged off user " + getUserID());
			user = null;
			break;
		case PING:
			send(Protocol.PONG, a[0]);
			break;
		case PONG:
			logger.debug("Client " + clientID + " ping time " + (System.currentTimeMillis() - (Long) a[0]) + " ms");
			break;
		case DATA_REQUEST:
			DataRequest request = (DataRequest) a[0];
			send(Protocol.DATA, records.answer(request), request.getId());
			break;
		case DATA:
			records.storeAll((ArrayList<Persistable>) a[0]);
			break;
		case NEW_DATA:
			send(Protocol.NEW_DATA, records.store((Identifiable) a[0]), a[1]);
			break;
		case DATA_NEW_GLUCOSE_METER:
		case DATA_NEW_INSULIN_PUMP:
			send(command, records.store((Persistable) a[0]), a[1]);
			break;
		case DATA_UPDATE_USER:
			records.update(User.class, (Integer) a[0], (Enum<?>) a[1], a[2]);
			break;
		case DATA_UPDATE_PATIENT:
			records.update(Patient.class, (Integer) a[0], (Enum<?>) a[1], a[2]);
			break;
		case DATA_UPDATE_INSULIN_PUMP:
			records.update(InsulinPump.class, (Integer) a[0], (Enum<?>) a[1], a[2]);
			break;
		case DATA_UPDATE_READING:
			records.update(Reading.class, (Integer) a[0], (Enum<?>) a[1], a[2]);
			break;
		case DATA_UPDATE_ANNOTATION:
			records.store((ChartAnnotation) a[0]); // a detached note: storing it attaches its changes
			break;
		case DATA_PATIENT_TABLE_REQUEST:
			records.table(user, (UserTableRequest) a[0])
					.forEach((column, values) -> send(Protocol.DATA_PATIENT_TABLE, column, values, a[1]));
			break;
		case DATA_USER_TABLE_CONFIG:
			records.storeTableConfigs((Integer) a[1], (ArrayList<AbstractPatientTableConfiguration>) a[0]);
			break;
		case MESSAGE:
			PatientMessage message = records.store((PatientMessage) a[0]);
			server.sendTo(records.audience(message), Protocol.MESSAGE, message);
			break;
		case MESSAGE_ACK:
			PatientMessage read = records.acknowledge((PatientMessage) a[0]);
			if (read != null) {
				server.sendTo(records.audience(read), Protocol.MESSAGE_ACK, read);
			}
			break;
		case MESSAGE_REQUEST:
			MessageRequest messageRequest = (MessageRequest) a[0];
			send(Protocol.MESSAGES, records.messages(messageRequest), messageRequest.getID());
			break;
		case DATA_NEW_PASSWORD: // user name, new hash, old hash, user id: as both clients send it
			records.changePassword((Integer) a[3], (String) a[0], (String) a[2], (String) a[1]);
			break;
		case PASSWORD_RESET_BY_USERNAME:
			records.passwordReminder((String) a[0]);
			break;
		case CACHE_REQUEST:
			send(Protocol.CACHE_RESPONSE, records.chunk((CacheRequest) a[0]));
			break;
		case CALL:
			call((Call) a[0]);
			break;
		case CALL_ACCEPT:
			((Call) a[0]).setCallStart(new Date());
			server.sendTo(parties((Call) a[0], true), Protocol.CALL_START, a[0]);
			break;
		case CALL_DECLINE:
			server.sendTo(parties((Call) a[0], false), Protocol.CALL_DECLINE, a[0], a[1]);
			break;
		case CALL_STOP:
			((Call) a[0]).setCallEnd(new Date());
			server.sendTo(parties((Call) a[0], false), Protocol.CALL_STOP, a[0]);
			break;
		case CALL_SET_AVAILABILITY:
			server.setAvailable((Integer) a[0], (Boolean) a[1]);
			break;
		case CALL_SHOW_CHART:
			server.sendTo(Collections.singleton((Integer) a[0]), Protocol.CALL_SHOW_CHART, getUserID(), a[1]);
			break;
		default:
			send(Protocol.ERR_UNKNOWN_COMMAND);
		}
	}

	/**
	 * LOGIN: the user name and password hash must match a stored user whose kind fits the client
	 * (HOME a Patient, GP a Practitioner, ADMIN an Administrator).
	 */
	private void login(String name, String hash, ClientType type) {
		User u = records.login(name, hash, socket.getInetAddress().getHostAddress());
		Class<? extends User> kind = type == ClientType.HOME ? Patient.class
				: type == ClientType.GP ? Practitioner.class : Administrator.class;
		if (u == null || !kind.isInstance(u)) {
			logger.info("Login refused for " + name + " (" + type + ")");
			send(Protocol.LOGIN_NOK, u == null ? "Invalid user name or password" : "This user cannot log in here");
			return;
		}
		user = u;
		logger.info("Client " + clientID + " logged in as " + name + " (user " + u.getId() + ")");
		send(Protocol.LOGIN_OK, u, clientID, CentralServer.REVISION, records.authTasks(u));
	}

	/**
	 * CALL: notifies the callee when online and available, else declines it to the caller.
	 */
	private void call(Call call) {
		int callee = call.getCallee().getID();
		if (server.isAvailable(callee)) {
			server.sendTo(Collections.singleton(callee), Protocol.CALL_NOTIFY, call);
		} else {
			send(Protocol.CALL_DECLINE, call, "The user is not available for calls");
		}
	}

	/** The users of a call to tell: both, or the party other than this connection's user. */
	private Set<Integer> parties(Call call, boolean both) {
		Set<Integer> ids = new HashSet<Integer>();
		ids.add(call.getCaller().getID());
		for (Caller c : call.getCallees()) {
			ids.add(c.getID());
		}
		if (!both) {
			ids.remove(getUserID());
		}
		return ids;
	}
}
