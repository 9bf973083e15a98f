/*
 * Client-side message dispatcher for the GP client. decode takes each Message from the server,
 * switches on its Protocol command and hands the args array to a matching handler, falling back to
 * the superclass for any command not listed. Handlers route results by request id: data, new
 * patients and message lists go to the listener maps inherited from the superclass, patient-table
 * replies to patientTableListeners, and readings to the request-display map. Call notifications go
 * through the client's call handler, which decides whether a call is accepted, declined or
 * stopped. The patient-message handler exists only after loggedIn has run, so MESSAGE and
 * MESSAGE_ACK handling needs that call first.
 */
package org.galvilio.clients.gp;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import org.apache.log4j.Logger;
import org.galvilio.clients.ClientSession;
import org.galvilio.clients.ClientSettings;
import org.galvilio.clients.DataListener;
import org.galvilio.clients.MessageListener;
import org.galvilio.clients.Messages;
import org.galvilio.clients.PatientMessageHandler;
import org.galvilio.clients.ReadingListener;
import org.galvilio.clients.usertable.TableListener;
import org.galvilio.clients.usertable.UserTableConfiguration;
import org.galvilio.readings.Reading;
import org.galvilio.security.AuthTasks;
import org.galvilio.shared.Call;
import org.galvilio.shared.ClientType;
import org.galvilio.shared.Message;
import org.galvilio.shared.Patient;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Practitioner;
import org.galvilio.shared.Protocol;
import org.galvilio.shared.UserTableRequest;
import org.galvilio.shared.Utils;

/**
 * GPSession is a ClientSession for the GP Unit subclass. See ClientSession.java
 * <p>
 */
public class GPSession extends ClientSession {
    /**
     * Static instance of Logger to allow logging
     */
    private static final Logger logger = Logger.getLogger(GPSession.class);
    /**
     * Handle to the client to allow easier access than through client.getClient()
     */
    private GP client;
    /**
     * Manages two-way Patient Messaging system
     */
    private PatientMessageHandler pmHnd = null;

    /**
     * Constructor for this class
     *
     * @param client the GP client this session belongs to
     */
    public GPSession (GP client) {
        // Connection details are read from the GPSettings statics when the session is constructed,
        // so the configuration must be loaded before a session is created for it to take effect.
        super("GPUnitSession", client,
                GPSettings.SERVER_ADDRESS, GPSettings.SERVER_PORT,
                GPSettings.TRUSTSTORE_PATH, GPSettings.TRUSTSTORE_PASSWORD);

        this.client = client;
        setClientType(ClientType.GP);
    }

    /**
     * @param usertable Collection of UserTableConfiguration objects
     */
    public void sendDataPatientTableConfig(ArrayList<UserTableConfiguration> usertable) {
        // A null list sends nothing, but an empty list still sends an empty configuration to the
        // server.
        if (usertable == null) return;

        // Raw list so that each configuration's abstract representation, not the configuration
        // object itself, is what gets sent.
        ArrayList untyped = new ArrayList();

        for (UserTableConfiguration cfg : usertable)
            untyped.add(cfg.getAbstractRepresentation());

        // Needs client.getUser() to be set, which handleLoginOK does only for a practitioner
        // login.
        sendMessage(Protocol.DATA_USER_TABLE_CONFIG, untyped, client.getUser().getId());
    }

    /**
     * @param enabled whether the user is available for calls
     */
    public void sendCallSetAvailability(boolean enabled) {
        // Argument order is user id first, then the availability flag.
        sendMessage(Protocol.CALL_SET_AVAILABILITY, client.getUser().getId(), enabled);
    }

    /**
     * Handles the commands specific to the GP client; any other command is passed to the superclass.
     */
    @Override
    public void decode (Message m) {
        Protocol command = m.getCommand();
        Object[] args = m.getArgs();
        // Any command without a case here falls through to super.decode, so adding a case
        // overrides the superclass handling for that command.
        switch (command) {
            case BLOCKED_ID:
                // Blocked id and blocked IP replies are only logged; no client state changes here.
                logger.info("Server blocked your id due to X unsuccessful login attempts");
                break;
            case BLOCKED_IP:
                logger.info("Server blocked your IP due to X unsuccessful login attempts");
                break;
            case ERR_LOGIN_FIRST:
                // When the server refuses a command before login, the GUI is taken back to its
                // logged-off state.
                client.getGuiController().logoff();
                logger.info("Server asked to login first.");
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
            case DATA_PATIENT_TABLE:
                handleDataPatientTable(command, args);
                break;
            case DATA_NEW_PATIENT:
                handleDataNewPatient(command, args);
                break;
            default:
                super.decode(m);
                break;
        }
    }

    /**
     * Inform the client that login succeeded and record the logged in user and session id.
     */
    @Override
    protected void handleLoginOK (Protocol command, Object[] args) {
        // The authenticated flag is set before the user type is checked, so it holds for
        // practitioner and patient logins alike.
        client.setAuthenticated(true);
        logger.info("Now authorised with the server");

        // Expected args: [0] the user, [1] the session id as an Integer, [3] the AuthTasks for a
        // practitioner; args[2] is not read here.
        if (args[0] instanceof Practitioner) {
            Practitioner prac = (Practitioner) args[0];
            int sessionid = (Integer) args[1];
            client.setUser(prac);
            client.setClientID(sessionid);
            client.setUserAuthTasks((AuthTasks) args[3]);
            logger.info("practitioner logged in");
        } else {
            // For a non-practitioner only the session id is stored; the client's user and auth
            // tasks are left as they were.
            int sessionid = (Integer) args[1];
            client.setClientID(sessionid);
            logger.info("patient logged in");
        }
        // Set last, after the user and the authenticated flag, since a caller waiting on it reads
        // them at once.
        client.setAuthReceivedFromServer(true);
    }

    /**
     * Inform the client the user failed to login properly.
     */
    @Override
    protected void handleLoginNOK (Protocol command, Object[] args) {
        // Auth-received is set even on failure so that whatever waits for the server's answer is
        // released; the authenticated flag is not touched.
        client.setAuthReceivedFromServer(true);
        String message = (String) args[0];
        logger.info("Login failed: " + message);
    }

    /**
     * Handle data passed from the server.
     * Passes data directly to user's unit.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void handleData (Protocol command, Object[] args) {
        // args[0] carries the payload and args[1] the request id that selects the listener.
        if (args.length > 0) {
            Integer rid = (Integer) args[1];

            // A single object goes to the data listener registered under the request id, and it is
            // dropped silently when there is no listener or the object is null.
            if (!(args[0] instanceof ArrayList)) {
                Serializable o = (Serializable) args[0];
                @SuppressWarnings("rawtypes")
                DataListener dl = (DataListener) getDataListeners().get(rid);

                if (dl != null && o != null)
                    dl.handleData(o);
            } else {
                ArrayList<Persistable> data = (ArrayList<Persistable>) args[0];

                if (data == null) {
                    logger.error("Data was null!");
                    return;
                }

                logger.debug("Got " + data.size() + " reading(s) to display somewhere");

                @SuppressWarnings("rawtypes")
                DataListener dl = (DataListener) getDataListeners().get(rid);
                // A registered data listener takes the whole list; items are delivered one at a
                // time only when no listener is registered.
                if (dl != null) {
                    dl.handleData(data);
                } else {
                    // process individual readings
                    for (Persistable r : data) {
                        // Only Reading items are forwarded, each to the ReadingListener under the
                        // same request id. Example: a list of three readings and one other
                        // Persistable with no data listener gives three giveReading calls.
                        if (r instanceof Reading) {
                            ReadingListener rl = (ReadingListener) getDataRequestDisplays().get(rid);
                            Reading rd = (Reading) r;
                            logger.debug("Reading should be delivered to listener " + rid);
                            rl.giveReading(rd);
                        }
                    }
                }
            }
        }
    }

    /**
     * Patient-table replies carry the column, a map of results and the request id in that order;
     * with no listener under that id the reply is dropped.
     */
    protected void handleDataPatientTable(Protocol command, Object[] args) {
        UserTableRequest.RequestColumn col = (UserTableRequest.RequestColumn) args[0];
        LinkedHashMap result = (LinkedHashMap) args[1];
        int trid_gp = ((Integer) args[2]).intValue();
        TableListener listener = patientTableListeners.get(trid_gp);
        if (listener != null)
            listener.handleData(col, result);
    }

    /**
     * Inform the client a new patient has been added at the server.
     */
    @Override
    protected void handleDataNewPatient (Protocol command, Object[] args) {
        Patient patient = (Patient) args[0];
        int rid = ((Integer) args[1]).intValue();
        DataListener dl = (DataListener) getDataListeners().get(rid);
        if (dl != null) {
            // The single patient is wrapped in a one-element list so the listener gets the same
            // list shape as an ordinary data reply.
            ArrayList<Patient> pats = new ArrayList<Patient>();
            pats.add(patient);
            dl.handleData(pats);
        }
    }

    /**
     * Handle a message received from patient
     */
    @Override
    protected void handleMessage (Protocol command, Object[] args) {
        // Uses pmHnd, which is set only by loggedIn.
        pmHnd.messageReceived((PatientMessage) args[0]);
    }

    /**
     * Handle message ACK received from patient
     */
    @Override
    protected void handleMessageAck (Protocol command, Object[] args) {
        pmHnd.messageAcknowledged((PatientMessage) args[0]);
    }

    /**
     * Process the list of messages that have been associated with a particular request
     */
    @Override
    protected void handleMessages (Protocol command, Object[] args) {
        @SuppressWarnings("unchecked")
        LinkedHashSet<PatientMessage> ms = (LinkedHashSet<PatientMessage>) args[0];
        // A null message list is logged and ignored, before the request id is even read.
        if (ms == null) {
            logger.warn("Message list was null!");
            return;
        }
        logger.debug("Got " + ms.size() + " message(s)");

        // The request id in args[1] selects the MessageListener that asked for this list.
        Integer yid = (Integer) args[1];

        MessageListener ml = (MessageListener) getMessageListeners().get(yid);
        if (ml != null)
            ml.handleMessages(ms);
        else
            logger.warn("No listener found for message request " + yid);
    }

    /**
     * Accept the request for a call immediately.
     */
    protected void handleCall (Protocol command, Object[] args) {
        // Accepts unconditionally, without the availability check or camera address that
        // handleCallNotify applies.
        Call call = (Call) args[0];
        sendCallAccept(call);
    }

    /**
     * @see ClientSession.handleCallNotify
     */
    @Override
    protected void handleCallNotify (Protocol command, Object[] args) {
        Call call = (Call) args[0];

        // Three outcomes: not accepting calls declines with a reason, a refusal from the call
        // handler declines, and acceptance sets a camera address and accepts.
        if (client.getCallHandler().isAcceptingCalls()) {
        	// ask the gui call receiver (may open a dialog or accept automatically)
            boolean choice = client.getCallHandler().callNotified(call);

            logger.info("Choice: " + choice);
            if (choice) {
                try {
                	String camAddr = null;
                	// A configured camera address takes precedence; otherwise the public IP is
                	// looked up, and if that lookup throws IOException the call is declined
                	// instead of accepted without an address.
                	if (ClientSettings.AXIS_CAMERA_ADDRESS != null)
                		camAddr = ClientSettings.AXIS_CAMERA_ADDRESS;
                	else
                		camAddr = Utils.getPublicIPAddress();
                	
                    // The address is set on the callee before sendCallAccept so that it travels
                    // with the acceptance.
                    call.getCallee().setCameraAddress(camAddr);
                    sendCallAccept(call);
                } catch (IOException e) {
                    logger.error("Couldn't get public IP address", e);
                    sendCallDecline(call, Messages.getString("could_not_get_public_ip_address"));
                }
            } else
                sendCallDecline(call, Messages.getString("did_not_accept_call"));
        } else
            sendCallDecline(call, Messages.getString("not_accepting_calls"));
    }

    /**
     * @see ClientSession.handleCallStop
     */
    @Override
    protected void handleCallStop (Protocol command, Object[] args) {
        // A stop request is ignored unless the call handler reports that a call is in progress.
        if (client.getCallHandler().isCalling()) {
            Call call = (Call) args[0];
            client.getCallHandler().callStop(call);
        }
    }

    /**
     * Overridden with an empty body, so a show-chart command does nothing in this session.
     */
    @Override
    protected void handleCallShowChart (Protocol command, Object[] args) {
    }

    /**
     * Returns null until loggedIn has run.
     */
    public PatientMessageHandler getPMHandler () {
        return pmHnd;
    }

    public void loggedIn () {
        // Each call replaces any earlier handler with a new one bound to the client.
        pmHnd = new PatientMessageHandler(client);
    }

}
