/*
 * Client-side session for the home unit: decode takes each server Message, switches on its
 * Protocol command and routes it to a handler, and passes any other command to the ClientSession
 * base. Outgoing requests register a DataListener under a fresh request number in the shared
 * data-listener map and send that number with the message. The server's reply carries the number
 * back as args[1], and the handler uses it to find the listener. Login replies update the Home
 * client's user, ids and authentication flags. loggedIn must run before MESSAGE or MESSAGE_ACK is
 * handled, because those cases call the handler it creates.
 */
package org.galvilio.clients.home;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.apache.log4j.Logger;
import org.galvilio.clients.ClientSession;
import org.galvilio.clients.DataListener;
import org.galvilio.clients.MessageListener;
import org.galvilio.clients.Messages;
import org.galvilio.clients.PatientMessageHandler;
import org.galvilio.clients.ReadingListener;
import org.galvilio.clients.home.displaypanels.ScreenType;
import org.galvilio.readings.Reading;
import org.galvilio.shared.Call;
import org.galvilio.shared.ClientType;
import org.galvilio.shared.GlucoseMeter;
import org.galvilio.shared.InsulinPump;
import org.galvilio.shared.Message;
import org.galvilio.shared.Patient;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Protocol;
import org.galvilio.shared.Utils;

public class HomeSession extends ClientSession {

	private static final Logger logger = Logger.getLogger(HomeSession.class);

	/**
	 * Created only by loggedIn and null until then.
	 */
	private PatientMessageHandler pmHnd = null;

	private Home client;

	/**
	 * Takes the server address, port and truststore from HomeSettings at construction, so later
	 * changes to those settings do not reach this session; it also marks the session as a HOME
	 * client and lets the GUI controller hear about server connection changes.
	 */
	public HomeSession(Home client) {
		super("HomeSession", client, HomeSettings.SERVER_ADDRESS,
				HomeSettings.SERVER_PORT, HomeSettings.TRUSTSTORE_PATH,
				HomeSettings.TRUSTSTORE_PASSWORD);
		this.client = client;

		setClientType(ClientType.HOME);

		addServerConnectionListener(client.getGuiController());
	}

	public void decode(Message message) {

		Protocol command = message.getCommand();

		Object[] args = message.getArgs();

		switch (command) {
		case BLOCKED_ID:
			logger.info("Server blocked your id due to X unsuccessful login attempts");
			break;

		// Clears authorised and closes every open screen before showing the login screen, so the
		// user starts from a single login view.
		case ERR_LOGIN_FIRST:
			authorised = false;
			logger
					.info("Server asked to login first. Logging in and sending last message again...");
			client.getGuiController().getGui().closeAllScreens();
			client.getGuiController().setScreen(ScreenType.SCREEN_LOGIN);

			break;
		case ERR_ALREADY_LOGGED_IN:
			logger.info("Server response: Already logged in.");
			break;
		case CALL_NOTIFY:
			handleCallNotify(command, args);
			break;
		case CALL_START:
			handleCallStart(command, args);
			break;
		case CALL_STOP:
			handleCallStop(command, args);
			break;
		case CALL_DECLINE:
			handleCallDecline(command, args);
			break;
		case CALL_SHOW_CHART:
			handleCallShowChart(command, args);
			break;

		case DATA:
			handleData(command, args);
			break;
		case MESSAGE:
			handleMessage(command, args);
			break;
		case MESSAGE_ACK:
			handleMessageAck(command, args);
			break;
		case MESSAGES:
			handleMessages(command, args);
			break;
		case DATA_NEW_GLUCOSE_METER:
			handleDataNewGlucoseMeter(command, args);
			break;
		case DATA_NEW_INSULIN_PUMP:
			handleDataNewInsulinPump(command, args);
			
			break;
		// Any command not listed above goes to ClientSession.decode.
		default:
			super.decode(message);
			break;
		}

	}

	/**
	 * Accepts whatever Call is in args[0] without asking the call handler.
	 */
	public void handleCall(Protocol protocol, Object[] args) {

		Call call = (Call) args[0];
		sendCallAccept(call);
	}

	/**
	 * First asks the call handler whether calls are accepted at all, then whether the user takes
	 * this one. On acceptance the callee's camera address is set before the accept is sent; on a
	 * refusal or failure, a decline with a reason goes back instead.
	 */
	protected void handleCallNotify(Protocol protocol, Object[] args) {
		Call call = (Call) args[0];

		if (client.getCallHandler().isAcceptingCalls()) {
			boolean choice = client.getCallHandler().callNotified(call);

			logger.info("Choice: " + choice);

			if (choice) {
				try {

					String address = null;

					// A configured camera address takes precedence over the public IP lookup, and
					// an IOException from that lookup turns the accept into a decline.
					if (HomeSettings.AXIS_CAMERA_ADDRESS != null)
						address = HomeSettings.AXIS_CAMERA_ADDRESS;
					else
						address = Utils.getPublicIPAddress();

					call.getCallee().setCameraAddress(address);

					sendCallAccept(call);
				} catch (IOException e) {
					logger.error("Couldn't get public IP address", e);
					sendCallDecline(call,
							"Client could not get public IP address");
				}

			} else {
				sendCallDecline(call, "Client did not accept the call");
			}
		} else {
			sendCallDecline(call, Messages.getString("not_accepting_calls"));
		}

	}

	protected void handleCallShowChart(Protocol protocol, Object[] args) {

	}

	/**
	 * Stops the call only while one is in progress; otherwise the message is ignored.
	 */
	public void handleCallStop(Protocol protocol, Object[] args) {
		if (client.getCallHandler().isCalling()) {
			Call call = (Call) args[0];

			client.getCallHandler().callStop(call);
		}

	}

	protected void handleCallTerminate(Protocol protocol, Object[] args) {

	}

	/**
	 * args[0] is the payload and args[1] the request number that the matching send registered. A
	 * non-list payload goes to the DataListener for that number. A list goes to that DataListener
	 * if one exists; otherwise each Reading in it goes to the ReadingListener registered as a
	 * display under the same number, and other Persistable entries are skipped.
	 */
	public void handleData(Protocol protocol, Object[] args) {
		if (args.length > 0) {
			Reading reading;

			Integer dataRequestID = (Integer) args[1];

			if (!(args[0] instanceof ArrayList)) {
				Serializable data = (Serializable) args[0];

				DataListener listener = getDataListeners()
						.get(dataRequestID);

				if (listener != null && data != null)
					listener.handleData(data);

			} else {

				ArrayList<Persistable> dataList = (ArrayList<Persistable>) args[0];

				if (dataList != null) {
					logger.debug("Got " + dataList.size()
							+ " reading(s) to display somewhere");

					// Try to find a concrete DataListener
					DataListener listener = getDataListeners().get(
							dataRequestID);

					if (listener != null) {
						listener.handleData(dataList);
					} else {
						// Deliver readings to ReadingListeners
						for (Persistable p : dataList) {
							if (p instanceof Reading) {
								// The display is looked up once per reading, so a list of 3
								// readings calls giveReading 3 times on the same display.
								ReadingListener listener1 = getDataRequestDisplays()
										.get(dataRequestID);
								reading = (Reading) p;
								logger.debug("Reading should be delivered to listener "
										+ dataRequestID);
								listener1.giveReading(reading);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Needs loggedIn to have run first, because pmHnd is null until then.
	 */
	protected void handleMessage(Protocol protocol, Object[] args) {
		pmHnd.messageReceived((PatientMessage) args[0]);
	}

	protected void handleMessageAck(Protocol protocol, Object[] args) {
		pmHnd.messageAcknowledged((PatientMessage) args[0]);
	}

	/**
	 * The set in args[0] keeps its given order, and args[1] picks the MessageListener; a null set
	 * or an unknown request number is only logged.
	 */
	protected void handleMessages(Protocol protocol, Object[] args) {
		LinkedHashSet<PatientMessage> messages = (LinkedHashSet<PatientMessage>) args[0];

		if (messages == null) {
			logger.warn("Message list was null!");
			return;
		}

		logger.debug("Got " + messages.size() + " message(s)");

		Integer dataRequestID = (Integer) args[1];

		MessageListener listener = getMessageListeners().get(dataRequestID);

		if (listener != null)
			listener.handleMessages(messages);
		else
			logger.warn("No listener found for message request "
					+ dataRequestID);
	}

	public void handleDataNewPatient(Protocol protocol, Object[] args) {

	}

	/**
	 * The meter is wrapped in a one-element list, so the listener gets the same list shape as a
	 * DATA reply; if no listener is registered under args[1], the reply is dropped.
	 */
	public void handleDataNewGlucoseMeter(Protocol protocol, Object[] args) {
		GlucoseMeter gm = (GlucoseMeter) args[0];

		int dataRequestID = (Integer) args[1];

		DataListener l = getDataListeners().get(dataRequestID);
		if (l != null) {
			ArrayList<Persistable> list = new ArrayList<Persistable>();
			list.add(gm);
			l.handleData(list);
		}

	}

	/**
	 * Synchronized on this session so that two concurrent sends here cannot take the same request
	 * number. The counter wraps before it is incremented: at Integer.MAX_VALUE it becomes 0 and
	 * then 1, so request numbers stay positive.
	 */
	public synchronized void sendDataNewGlucoseMeter(GlucoseMeter gm,
			DataListener l) {

		// Register new data request listener
		if (dataRequestCount == Integer.MAX_VALUE)
			dataRequestCount = 0;
		dataRequestCount++;

		// The listener is registered before sending, so a fast reply already finds it in the map.
		getDataListeners().put(dataRequestCount, l);

		sendMessage(Protocol.DATA_NEW_GLUCOSE_METER, gm,
				dataRequestCount);
	}
	
	/**
	 * Same as the glucose meter reply, for an insulin pump.
	 */
	public void handleDataNewInsulinPump(Protocol protocol, Object[] args) {
		InsulinPump ip = (InsulinPump) args[0];

		int dataRequestID = (Integer) args[1];

		DataListener l = getDataListeners().get(dataRequestID);
		if (l != null) {
			ArrayList<Persistable> list = new ArrayList<Persistable>();
			list.add(ip);
			l.handleData(list);
		}

	}

	public synchronized void sendDataNewInsulinPump(InsulinPump ip,
			DataListener l) {

		// Register new data request listener
		if (dataRequestCount == Integer.MAX_VALUE)
			dataRequestCount = 0;
		dataRequestCount++;

		getDataListeners().put(dataRequestCount, l);

		sendMessage(Protocol.DATA_NEW_INSULIN_PUMP, ip,
				dataRequestCount);
	}

	/**
	 * args holds the Patient, the client id and the server revision, in that order. The user,
	 * revision and id are stored on the client before it is marked authenticated, and
	 * setAuthReceivedFromServer comes last.
	 */
	protected void handleLoginOK(Protocol protocol, Object[] args) {

		authorizationComplete = true;
		logger.info("Now authorised with the server");

		Patient patientInfo = (Patient) args[0];
		int clientID = (Integer) args[1];
		int serverRevision = (Integer) args[2];

		client.setUser(patientInfo);
		client.setServerRevision(serverRevision);
		client.setClientID(clientID);
		client.setAuthenticated(true);
		authorised = true;
		
		client.setAuthReceivedFromServer(true);
	}

	/**
	 * Only records that a reply arrived; the authentication flags are left unchanged, and args[0]
	 * is the server's error text.
	 */
	protected void handleLoginNOK(Protocol protocol, Object[] args) {
		client.setAuthReceivedFromServer(true);
		String errMsg = (String) args[0];
		logger.info("Login failed: " + errMsg);
	}

	/**
	 * Creates a new patient message handler and fetches all messages through it; calling this
	 * again replaces the handler.
	 */
	public void loggedIn() {
		pmHnd = new PatientMessageHandler(client);
		pmHnd.fetchAllMessages();
	}

	public PatientMessageHandler getPMHandler() {
		return pmHnd;
	}

}
