/*
 * Maintains one client's link to the CB. run() waits two seconds, then connect() gets a server
 * address either from the hub or from ClientSettings. startTxRx() then starts a Sender thread and
 * a Receiver thread on the shared socket and keeps the session thread in readMessageQueue as a
 * dispatcher. Messages in receivedQueue are checked against their Parameters annotation and passed
 * to a thread pool that runs decode, which routes by Protocol command. Outgoing calls go through
 * sendMessage, which drops most commands until the client is authenticated. Requests that expect a
 * reply get an ID from a per-kind counter and store their listener under it, so the reply can find
 * that listener.
 */
package org.galvilio.clients;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;
import org.galvilio.clients.usertable.TableListener;
import org.galvilio.clients.usertable.UserTableConfiguration;
import org.galvilio.readings.Reading;
import org.galvilio.security.AuthLevel;
import org.galvilio.security.UsernamePassword;
import org.galvilio.server.ServerConnection;
import org.galvilio.shared.AbstractPatientTableConfiguration;
import org.galvilio.shared.Call;
import org.galvilio.shared.CallType;
import org.galvilio.shared.ChartAnnotation;
import org.galvilio.shared.ChartType;
import org.galvilio.shared.ClientType;
import org.galvilio.shared.EmailType;
import org.galvilio.shared.Identifiable;
import org.galvilio.shared.Message;
import org.galvilio.shared.MessageRequest;
import org.galvilio.shared.Parameters;
import org.galvilio.shared.Patient;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Protocol;
import org.galvilio.shared.StatsThreadPool;
import org.galvilio.shared.UserTableRequest;
import org.galvilio.shared.Utils;
import org.galvilio.shared.cache.CacheChunk;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.cache.CacheResponseListener;
import org.galvilio.shared.datarequests.DataRequest;
import org.galvilio.shared.fields.AuthFields;
import org.galvilio.shared.fields.InsulinPumpFields;
import org.galvilio.shared.fields.PatientFields;
import org.galvilio.shared.fields.ReadingFields;
import org.galvilio.shared.fields.UserFields;

/**
 * Abstract Client Session
 * 
 * Handles connecting to the CB (directly or via the hub) and runs the
 * sender and receiver threads. Received messages are decoded on a
 * thread pool.
 * 
 */
public abstract class ClientSession extends Thread {
	
	private static final Logger logger = Logger.getLogger(ClientSession.class);
	
	/**
	 * Replaced on each successful connectToServer and shared by the Sender and Receiver that
	 * startTxRx creates; null until the first connection succeeds.
	 */
	private Socket sock = null;
	
	/**
	 * Both flags are cleared together by serverConnectionLost, so a reconnected session starts
	 * unauthorised.
	 */
	protected boolean authorised = false;
	protected boolean authorizationComplete = false;
	
	protected Client client;
	
	/**
	 * Created anew by each startTxRx; sendMessage queues through whichever Sender is current, so
	 * nothing can be sent until TX has been started on a connection.
	 */
	private Sender sender;
	
	/** Maps data request IDs to listeners (usually readings plots) */
	private Map<Integer, ReadingListener> dataRequestDisplays = new HashMap<Integer, ReadingListener> ();
	/**
	 * One counter feeds both dataRequestDisplays and dataListeners (both sendDataRequest forms,
	 * sendDataStreamStart and addDataListener), so an ID is unique across the two maps. At
	 * Integer.MAX_VALUE it is reset to 0 and then incremented, so IDs run 1 to MAX_VALUE and then
	 * start again at 1.
	 */
	protected int dataRequestCount = 0;
	/** Maps data request IDs to listeners (anything that implements DataListener) */
	private Map<Integer, DataListener> dataListeners = new HashMap<Integer, DataListener> ();
	/**
	 * Wraps the same way; each MessageRequest is stamped with its ID so the reply can be matched
	 * to its listener.
	 */
	private int messageRequestCount = 0;
	private Map<Integer, MessageListener> messageListeners = new HashMap<Integer, MessageListener> ();
	/** Maps cache request IDs to cache response listeners */
  private Map<Integer, CacheResponseListener> cacheListeners = new HashMap<Integer, CacheResponseListener> ();
	/**
	 * Each CacheRequest carries its ID, and handleCacheResponse finds the listener from the ID
	 * inside the returned chunk's request.
	 */
	private int cacheRequestCount = 0;
	
	
	private String hubAddress;
	private int hubPort;
	/**
	 * Only used when USE_SSL is on, where both values are set as JVM-wide system properties before
	 * the SSL socket is made.
	 */
	private String truststorePath;
	private String truststorePassword;
	
	/**
	 * Holds the username and the already hashed password; reconnect replays them as a LOGIN, and
	 * clearUsernamePassword drops them so a reconnect does not log in again.
	 */
	private UsernamePassword usernamePassword;
	
	/** Public IP address of this computer. */
	private String publicIPAddress = null;
	
	/** True if in the process of connecting to the CB */
	private boolean connectingToServer = false;
	/** True if we're connected to the CB */
	private boolean connectedToServer = false;
	
	/**
	 * Unlike data requests, the user table request does not carry this ID; it is sent as a
	 * separate argument after the request.
	 */
	protected int patientTableRequestCount = 0;
	protected HashMap<Integer, TableListener> patientTableListeners = new HashMap<Integer, TableListener> ();
	
	/**
	 * addServerConnectionListener keeps this free of duplicates (by equals).
	 */
	private ArrayList<ServerConnectionListener> listenersSC =
      new ArrayList<ServerConnectionListener> ();
	
	/**
	 * Unbounded, so queueMessage never waits for room; readMessageQueue is the only taker here.
	 */
	private LinkedBlockingQueue<Message> receivedQueue = 
		new LinkedBlockingQueue<Message> ();
	
	/**
	 * Set from the hub reply. When true, connect stops retrying and the notification task reports
	 * the new version instead of a connection state.
	 */
	private boolean newerVersionAvailable = false;
  private String newerVersionURL = null;

	/**
	 * Core and maximum pool size are both this value and the work queue is unbounded, so at most
	 * 100 decode calls run at once. Further messages wait in the pool's queue, and handlers may
	 * finish out of arrival order.
	 */
	public final static int MAX_DECODE_THREADS = 100;
	private StatsThreadPool decodeThreadPool = null;
	
	/**
	 * Sent as the third LOGIN argument; null until setClientType is called.
	 */
	private ClientType clientType = null;
	
	public ClientSession(String name, Client client,
      String hubAddress, int hubPort, String truststorePath,
      String truststorePassword) {
		super(name);
    this.client = client;
    this.hubAddress = hubAddress;
    this.hubPort = hubPort;
    this.truststorePath = truststorePath;
    this.truststorePassword = truststorePassword;
		
		try {
			// A failed lookup only leaves publicIPAddress null; construction still succeeds.
			setPublicIPAddress(Utils.getPublicIPAddress());
		} catch (IOException e) {
			logger.warn("Couldn't determine public IP address");
		}
		
		// A keep-alive of zero does not apply to core threads, so with core equal to max, threads
		// once started stay until the pool is shut down.
		decodeThreadPool = new StatsThreadPool(MAX_DECODE_THREADS, MAX_DECODE_THREADS,
	    0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}
	
	/**
	 * Deals with all messages received from the CB.
	 * 
	 * @param message
	 *            message sent by the CB
	 */
	protected void decode(Message message) {
	  // Runs on a decode pool thread, so handlers can run at the same time as each other and as
	  // the session thread.
	  Protocol command = message.getCommand();

    Object[] args = message.getArgs();
    
    switch (command) {
    
      // CB connection messages
      case CONNECTED:
        // CONNECTED is queued locally by startTxRx once TX and RX are running. That makes this the
        // point where the session is marked open and listeners are told, rather than in connect.
        logger.info("CONNECTED");
        client.setSessionOpen(true);
        notifyServerConnectionListeners();
        break;
      case LOGIN_OK:
        logger.info("LOGIN_OK");
        handleLoginOK(command, args);
        break;
      case LOGIN_NOK:
        logger.info("LOGIN_NOK");
        handleLoginNOK(command, args);
        break;
        
      // Time sync
      case PING:
        // PING is one of the commands sendMessage lets through before login, so time sync works
        // for an unauthenticated client.
        handlePing(command, args);
        break;

      // Data request messages
      case CACHE_RESPONSE:
        logger.info("CACHE_RESPONSE");
        handleCacheResponse(command, args);
        break;
      case NEW_DATA:
        logger.info("NEW_DATA");
        handleNewData(command, args);
        break;

      // Unhandled case
      default:
        logger.error("Unhandled command received from server:" + command);
    }

	}
	
	protected abstract void handleLoginOK(Protocol command, Object[] args);
	protected abstract void handleLoginNOK(Protocol command, Object[] args);
	
	protected void handlePing(Protocol command, Object[] args) {
	  // args[0] is the server's timestamp as a Long. It becomes the client's server time and is
	  // echoed back unchanged in PONG.
	  client.setServerTime((Long) args[0]);
    sendMessage(Protocol.PONG, args[0]);
  }
	
	protected abstract void handleData(Protocol command, Object[] args);
	protected abstract void handleDataNewPatient(Protocol command, Object[] args);
	
	protected abstract void handleMessage(Protocol command, Object[] args);
  protected abstract void handleMessageAck(Protocol command, Object[] args);
  protected abstract void handleMessages(Protocol command, Object[] args);
	
	protected abstract void handleCallNotify(Protocol command, Object[] args);
	
	protected void handleCallDecline(Protocol command, Object[] args) {
	  // args[0] is the Call and args[1] the reason string. The calling state is reset to
	  // NOT_CALLING only after callDeclined has been told.
	  Call call = (Call) args[0];
    String reason = (String) args[1];

    client.getCallHandler().callDeclined(call, reason);
    client.getCallHandler().setCalling(false, CallType.NOT_CALLING);
  }
	
	protected void handleCallStart(Protocol command, Object[] args) {
	  Call call = (Call) args[0];
    
    // The call is stored in the handler before callReceived is invoked.
    client.getCallHandler().setCall(call);
    client.getCallHandler().callReceived(call);
  }
	
	protected abstract void handleCallStop(Protocol command, Object[] args);
	protected abstract void handleCallShowChart(Protocol command, Object[] args);
	
	/**
	 * This method handles the TX/RX threads.
	 * <p>
	 * The basic process is as follows:
	 * <ol>
	 * 	<li>Connect to CB
	 * 	<li>Start TX and RX threads
	 * 	<li>Read from receivedQueue and deal with messages as they arrive
	 * </ol>
	 * <p>
	 * <b>Pre-conditions</b>: None. The client does not need to be connected to
	 * the CB, or authenticated.
	 * <p>
	 * <b>Post-conditions</b>: If not connected to the CB, 'connecting' flag is
	 * set if the 'communicator' is in the process of connecting to the CB;
	 * 'connected' flag is set if we are now connected to CB.
	 * 
	 */
	public void run() {
	  
    // connect() blocks until it succeeds or runs out of retries, and startTxRx then does nothing
    // unless connected. On success this thread never returns, since it stays in readMessageQueue.
    try {
      logger.info("Sleeping for 2 seconds...");
      sleep(2000);
    } catch (InterruptedException e) {
      // Ignore
      logger.debug("Ignoring InterruptedException", e);
    }
	  
	  // Try to connect to CB
    connect();
    // Start TX and RX threads
    startTxRx();
	}
	
	/**
	 * Tries up to ClientSettings.CONNECT_RETRIES times with a 5 s pause after each failure; a
	 * negative setting becomes Integer.MAX_VALUE. Example: with 3 retries and no server, it tries
	 * three times, sleeping 5 s after each, then leaves connectingToServer true and
	 * connectedToServer false. Listeners are then told serverConnectionFailed.
	 */
	private void connect() {
    
    // Create number of retries local variable
    // TODO - if this is -1, maybe we should have some sort of 'ServerUnavailable' dialog?
    // TODO: Application could register a delegate with us that we ask every
    // time a connection fails...
	  int retries = ClientSettings.CONNECT_RETRIES;
    if (ClientSettings.CONNECT_RETRIES < 0) {
      retries = Integer.MAX_VALUE;
    } 
    
    // The version fields are reset before each round, so a flag from an earlier hub reply cannot
    // end this one.
    connectingToServer = true;
    newerVersionAvailable = false;
    newerVersionURL = "";
    
    for (int i = 1; i <= retries; i++) {
      logger.info("Connect attempt " + i + " of " + retries);
      boolean connected = false;
      
      if (ClientSettings.CONNECT_VIA_HUB) {
        
        // A null result (hub unreachable or no usable address) counts as a failed attempt.
        ServerConnection details = connectToHub();
        if (details != null) {
          connected  = connectToServer(details);
        }
        
        // This break comes before the connected check, so even a successful server connection
        // leaves connectedToServer false and connectingToServer true. startTxRx then aborts, and
        // listeners hear about the new version.
        if (newerVersionAvailable) {
          break;
        }
      } else {
        connected = connectToServer(
            ClientSettings.SERVER_ADDRESS,
            ClientSettings.SERVER_PORT);
      }
      
      // Success is the only way both flags change here; startTxRx relies on connectedToServer
      // being true.
      if (connected) {
        connectingToServer = false;
        connectedToServer = true;
        break;
      }
      
      // Sleep for a bit before next connect
      try {
        sleep(5000);
      } catch (InterruptedException e) {
        // Ignore
        logger.debug("Ignoring InterruptedException", e);
      }
    }
    
    // Only a failed or version-stopped round notifies here. A success is announced later, when the
    // locally queued CONNECTED message is decoded.
    if (isConnecting()) {
      notifyServerConnectionListeners();
    }
	  
	}
	
	/**
	 * Runs on the thread that called serverConnectionLost. It sleeps a random 0 to 5 s so that
	 * many clients do not reconnect at once, then connects and starts TX/RX on that same thread.
	 */
	private void reconnect() {
	  // Try to reconnect later, after a randomized period
    // so we don't get lots of reconnections at once
    
    try {
      sleep((long) (Math.random() * 5000));
    } catch (InterruptedException e) {
      // Ignore
      logger.debug("Ignoring InterruptedException", e);
    }
    
    connect();
    
    // With cached credentials, the LOGIN goes straight to the new Sender as the first outgoing
    // message. It carries the stored hashed password as a char array and the client type, the same
    // three arguments sendLoginAlreadyHashed sends.
    if (usernamePassword != null) {
      startTxRx(
          new Message(
              Protocol.LOGIN,
              new Object[] {
                  usernamePassword.getUsername(),
                  usernamePassword.getPassword().toCharArray(),
                  clientType}));
    } else {
      startTxRx();
    }
	}
	
	/**
	 * Lets a caller start another connection round on its own thread. As with run, that thread
	 * stays in readMessageQueue when the connection succeeds.
	 */
	protected void retryConnect() {
	  connect();
	  startTxRx();
	}
	
	private void startTxRx() {
	  startTxRx(null);
	}
	
	/**
	 * Starts TX, then RX, on the current socket. It then queues a local CONNECTED message and any
	 * initial message, and finally blocks this thread in readMessageQueue. Returns at once when
	 * not connected.
	 */
	private void startTxRx(Message initialMessage) {
    
	  if (!isConnected()) {
      logger.debug("startTxRx: Not connected. Aborting.");
      return;
    }
	  
    // Set up sender
    
	  try {
      // The Sender writes to sock on the thread named TX; sendMessage and the initial message
      // below reach it through queueForSending.
      sender = new Sender(sock);
      Thread thread = new Thread(sender);
      thread.setName("TX");
	    thread.start();
	  } catch (Exception e) {
      logger.error("Exception in run() ", e);
    } 
    
	  // Set up receiver
	  
    try {
      // The Receiver is given this session as well as the socket, and runs on the thread named RX.
      Receiver receiver = new Receiver(this, sock);
      Thread thread = new Thread(receiver);
      thread.setName("RX");
      thread.start();
    } catch (Exception e) {
      logger.error("Error in inputStream", e);
    }
	  
    // Goes through receivedQueue like a server message, so decode handles it on a pool thread once
    // readMessageQueue starts below.
    queueMessage(new Message(Protocol.CONNECTED, new Object[0]));
    
    if (initialMessage != null) {
      sender.queueForSending(initialMessage);
    }

    // Wait for server data
    logger.debug("run: running readQForDecoding loop");
    // Does not return while the decode pool is running.
    readMessageQueue();
	}
	
	/**
	 * Asks the hub which server to use. The exchange writes an int revision, then reads a String
	 * address, an int port, a boolean newer-version flag and a String URL, in that order. Any
	 * connection or stream error is logged and gives null.
	 */
	private ServerConnection connectToHub() {
    
	  logger.info("Connecting to hub " + hubAddress + ":" + hubPort);
	  
	  ServerConnection hubDetails = null;
	  
	  try {
	    
	    Socket hubSock = new Socket(hubAddress, hubPort);
	    // The output stream header is written and flushed before the input stream is made, because
	    // ObjectInputStream's constructor blocks until it reads the peer's header.
	    ObjectOutputStream objout = new ObjectOutputStream(hubSock.getOutputStream());

	    logger.info(" - sending revision: 15");
	    objout.writeInt(15);
      objout.flush();
      
	    // Only String objects, and no proxies, may be deserialized from the hub reply. Anything
	    // else throws InvalidClassException, an IOException caught below, so the method returns
	    // null.
	    ObjectInputStream objin = new ObjectInputStream(hubSock.getInputStream()) {
	      @Override
	      protected Class<?> resolveClass(ObjectStreamClass desc)
	          throws IOException, ClassNotFoundException {
	        if (!String.class.getName().equals(desc.getName())) {
	          throw new InvalidClassException(desc.getName(),
	              "Unexpected class in hub response");
	        }
	        return super.resolveClass(desc);
	      }

	      @Override
	      protected Class<?> resolveProxyClass(String[] interfaces)
	          throws IOException, ClassNotFoundException {
	        throw new InvalidClassException("Unexpected proxy class in hub response");
	      }
	    };
      
      String serverIPAddress = (String) objin.readObject();
      logger.debug(" - read server address: " + serverIPAddress);
      
      int serverPort = objin.readInt();
      logger.debug(" - read server port: " + serverPort);
      // Stored even when the address is unusable; connect checks it after every hub round.
      newerVersionAvailable = objin.readBoolean();
      logger.debug(" - read newer version: " + newerVersionAvailable);
      newerVersionURL = (String) objin.readObject();
      logger.debug(" - read newer version url: " + newerVersionURL);
      
      objout.close();
      objin.close();
      hubSock.close();
      
      // A null address or a port of 0 means no server was offered, and hubDetails stays null.
      if (serverIPAddress != null && serverPort != 0) {
        hubDetails = new ServerConnection(serverIPAddress, serverPort, 100);
      }
      
	  } catch (ConnectException e) {
      logger.error("Could not connect to hub: " + e.getMessage());
	  } catch (IOException e) {
      logger.error("Unhandled IOException. Ignoring.", e);
    } catch (ClassNotFoundException e) {
      logger.error("Unhandled ClassNotFoundException. Ignoring.", e);
	  }

	  logger.info("Got server connection details from hub: " + hubDetails);
    return hubDetails;
	}
	
	private boolean connectToServer(ServerConnection serverDetails) {
	  return connectToServer(serverDetails.getIPAddress(), serverDetails.getPort());
	}
	
	/**
	 * Passes the numeric address text on, so no host name lookup is needed for the address string.
	 */
	private boolean connectToServer(InetAddress ip, int port) {
    return connectToServer(ip.getHostAddress(), port);
  }
	
	/**
	 * Returns true once sock is open. Each failure is logged and returns false, and sock keeps its
	 * previous value because it is only assigned on success.
	 */
	private boolean connectToServer(String address, int port) {
		logger.info("CLIENT Connecting to " + address + ":" + port + "...");
		
		try {
			if (ClientSettings.USE_SSL) {
			  
	      logger.info("Creating SSL connection");
	      
	      // These are JVM-wide system properties, set just before SSLSocketFactory.getDefault() is
	      // used, so they apply to the whole process and not just this session.
	      System.setProperty("javax.net.ssl.trustStore", truststorePath);
	      System.setProperty("javax.net.ssl.trustStorePassword",
	          truststorePassword);
				
				sock = ((SSLSocketFactory) SSLSocketFactory.getDefault())
									.createSocket(address, port);
			
			} else {
				
	      logger.info("Creating non-SSL connection");
	      
				sock = new Socket(address, port);
			
			}
		} catch (UnknownHostException e) {
			logger.error("Unknown host exception", e);
			return false;
		} catch (IOException e) {
			logger.error("IO exception", e);
			return false;
		} catch (Exception e) {
		  logger.error("Could not establish SSL connection!");
		  return false;
		}
		
		return true;
	}
	
	/**
	 * Closes the current socket and ignores close errors; the connection flags are left unchanged
	 * here.
	 */
	public void disconnect() {
	  try {
	    sock.close();
    } catch (IOException e) {
      logger.debug("Ignoring IOException", e);
    }
	}
	
  protected Map<Integer, ReadingListener> getDataRequestDisplays() {
    return dataRequestDisplays;
  }
	
  protected Map<Integer, DataListener> getDataListeners() {
    return dataListeners;
  }
  
  /**
   * Synchronized with the sendDataRequest and sendDataStreamStart methods, which share
   * dataRequestCount, so two callers never get the same ID. handleNewData reads this map through
   * getDataListener.
   */
  protected synchronized int addDataListener(DataListener listener) {
    if (dataRequestCount == Integer.MAX_VALUE) {
      dataRequestCount = 0;
    }
    dataRequestCount++;
    dataListeners.put(dataRequestCount, listener);
    return dataRequestCount;
  }
  
  /**
   * A missing ID gives null with a warning. This includes -1, which sendNewData sends when there
   * is no listener; handleNewData then ignores the data.
   */
  protected synchronized DataListener getDataListener(int id) {
    DataListener listener = dataListeners.get(id);
    if (listener == null) {
      logger.warn("Requested data listener is null or does not exist");
    }
    return listener;
  }
	
	protected Map<Integer, MessageListener> getMessageListeners() {
	  return messageListeners;
	}
	
	
  /**
   * Waits for messages to arrive from server. As one appears, decode it.
   */
	private void readMessageQueue() {
		// take() blocks the session thread until a message arrives; interrupts and rejected tasks
		// are logged and the loop goes on.
		while (!decodeThreadPool.isShutdown()) {
			try {
				final Message message = receivedQueue.take();
				
				// Check message has right arguments
				if (checkArgs(message) == false) {
					logger.error("Incorrect arguments for " + message.getCommand() + " message");
					continue;
				}
				
				// Decoding on the pool keeps a slow handler from holding up later messages;
				// message is final so the Runnable can capture it.
				decodeThreadPool.execute(new Runnable() {
				  @Override
				  public void run() {
				    decode(message);
				  }
				});
				
			} catch (RejectedExecutionException e) {
			  logger.error("Ignoring RejectedExecutionException", e);
			} catch (InterruptedException e) {
			  logger.error("Ignoring InterruptedException", e);
			}
		}
	}

	/**
	 * Package-private way into receivedQueue; if interrupted, the message is not queued and only
	 * an error is logged.
	 */
	void queueMessage(Message message) {
		try {
		  receivedQueue.put(message);
		} catch (InterruptedException e) {
      logger.error("Ignoring InterruptedException", e);
		}
	}
	
	/**
	 * Clears the connection and authorisation flags before notifying. The notice runs on another
	 * thread and reads the flags when it runs, so if reconnect has already set connectingToServer,
	 * listeners hear serverConnectionFailed instead of serverConnectionLost. reconnect then runs
	 * on this thread.
	 */
	void serverConnectionLost(Exception e) {
	  logger.info("Server connection lost: " + e.getMessage());
	  connectedToServer = false;
	  authorised = false;
	  authorizationComplete = false;
	  notifyServerConnectionListeners();
	  reconnect();
	}
	
	/**
	 * Hashes the plain password with Utils.hash, so only the hashed form is cached in
	 * usernamePassword and sent.
	 */
	void sendLogin(final String username, final char[] password) {
		
	  // The password is hashed before it is cached and sent.
		char[] hashedPass = null;
		try {
			hashedPass = Utils.hash(password);
		} catch (Exception e) {
			logger.error(e);
		}

		sendLoginAlreadyHashed(username, hashedPass);
	}
	
	/**
	 * Caches the credentials before sending, so reconnect can replay them even if this LOGIN is
	 * lost along with the connection.
	 */
	void sendLoginAlreadyHashed(String username, char[] password) {
		setUsernamePassword(new UsernamePassword(username, password));
    sendMessage(Protocol.LOGIN, username, password, clientType);
	}
	
  public void sendLogoff() {
    sendMessage(Protocol.LOGOFF);
  }
  
  /**
   * Sends a call to the CB, with the local camera address set on the caller.
   * <p>
   * If we couldn't retrieve the local camera's address, the call
   * is not sent and the calling state is reset.
   * 
   */
  public void sendCall(Call call) {
    // The calling state is set before the address lookup and is cleared only if the lookup throws
    // IOException. A configured AXIS_CAMERA_ADDRESS is used first; otherwise the public address is
    // looked up again instead of reusing publicIPAddress.
    client.getCallHandler().setCalling(true, call.getCallType());
    
    try {
    	String cameraAddress = null;
    	// Try and use local camera address if it exists
    	if (ClientSettings.AXIS_CAMERA_ADDRESS != null) {
    		cameraAddress = ClientSettings.AXIS_CAMERA_ADDRESS;
    	} else {
    		cameraAddress = Utils.getPublicIPAddress();
    	}
      call.getCaller().setCameraAddress(cameraAddress);
      sendMessage(Protocol.CALL, call);
    } catch (IOException e) {
      logger.error("Couldn't get local camera address", e);
      // TODO User should be notified so they don't sit in meetings waiting for call to connect
      client.getCallHandler().setCalling(false, call.getCallType());
    }
  }
  
  /**
   * Accepts an incoming call and marks this client as calling.
   */
  public void sendCallAccept(Call call) {
    // Marks this side as calling before the acceptance is queued.
    client.getCallHandler().setCalling(true, call.getCallType());
    sendMessage(Protocol.CALL_ACCEPT, call);
  }
  
  public void sendCallDecline(Call call, String reason) {
    sendMessage(Protocol.CALL_DECLINE, call, reason);
  }
  
  public void sendCallStop(Call call) {
    sendMessage(Protocol.CALL_STOP, call);
  }
  
  /**
   * Does nothing outside a call. The chart goes to the other party: if this user is the caller,
   * remoteUserID is the callee's ID, otherwise the caller's.
   */
  public void sendCallShowChart(ChartType chartType) {
    if (client.getCallHandler().isCalling()) {
      Call call = client.getCallHandler().getCall();
      
      int remoteUserID = 0;
      
      if (call.isCaller(client.getUser().getId())) {
        remoteUserID = call.getCallee().getID();
      } else {
        remoteUserID = call.getCaller().getID();
      }
      
      logger.debug("Sending CALL_SHOW_CHART to " + remoteUserID);
      
      sendMessage(Protocol.CALL_SHOW_CHART, remoteUserID, chartType);
    }
  }
	
	/**
	 * Sends a single data object to the CB with no patient ID (-1).
	 * 
	 * @param data the object to send
	 */
  public void sendData(Persistable data) {
    // Wraps the single object so both forms send the same DATA message with a list.
    ArrayList<Persistable> list = new ArrayList<Persistable> ();
    list.add(data);
    sendData(list);
  }
  
  /**
   * Sends a list of data objects to the CB with no patient ID (-1).
   * 
   * @param data the objects to send
   */
  public void sendData(ArrayList<Persistable> data) {
    // -1 stands for "no patient".
    sendMessage(Protocol.DATA, data, -1);
  }
  
  // Sends new data; the listener, if given, is registered and its ID is sent, so
  // that the NEW_DATA reply, which carries that same ID, reaches it.
  public void sendNewData(Identifiable data, DataListener listener) {
    // -1 stands for "no listener".
    int listenerID = -1;
    
    // Only a supplied listener uses up an ID from the shared counter.
    if (listener != null) {
      listenerID = addDataListener(listener);
    }
    
    sendMessage(Protocol.NEW_DATA, data, listenerID);
  }
  
  /**
   * Handles incoming <code>NEW_DATA</code> messages by passing the data
   * to the data listener registered under the given ID, if any.
   * <p>
   * The <code>NEW_DATA</code> should be of the form:
   * 
   * <pre>
   *    NEW_DATA; (Identifiable) data; (int) data listener ID; 
   * </pre>
   * 
   */
  protected void handleNewData(Protocol protocol, Object[] args) {
    // args[1] is the listener ID that sendNewData sent, returned by the server. The listener is
    // not removed afterwards, so later NEW_DATA with the same ID also reaches it.
    Identifiable data = (Identifiable) args[0];
    DataListener dataListener = getDataListener((Integer) args[1]);

    if (dataListener != null) {
      // DataListener.handleData takes a list, so the single object is wrapped.
      ArrayList<Persistable> newData = new ArrayList<Persistable> () ;
      newData.add(data);
      dataListener.handleData(newData);
    }
  }
  
  /**
   * The ID goes into dataRequestDisplays and into the request itself, which is sent as the only
   * argument.
   */
  public synchronized void sendDataRequest(
      DataRequest request, ReadingListener readingListener) {
    if (dataRequestCount == Integer.MAX_VALUE) {
      dataRequestCount = 0;
    }
    dataRequestCount++;
    dataRequestDisplays.put(dataRequestCount, readingListener);
    request.setId(dataRequestCount);
    sendMessage(Protocol.DATA_REQUEST, request);
  }
  
  /**
   * Same as the ReadingListener form but registers in dataListeners, drawing on the same counter.
   */
  public synchronized void sendDataRequest(
      DataRequest request, DataListener dataListener) {
    if (dataRequestCount == Integer.MAX_VALUE) {
      dataRequestCount = 0;
    }
    dataRequestCount++;
    dataListeners.put(dataRequestCount, dataListener);
    request.setId(dataRequestCount);
    sendMessage(Protocol.DATA_REQUEST, request);
  }
  
  /**
   * The listener learns its ID through setRequestID, so it can later be passed to
   * sendDataStreamStop. The reading classes travel as one array argument, followed by the ID.
   */
  @SuppressWarnings("unchecked")
  public synchronized void sendDataStreamStart(Patient patient,
      ReadingIDListener readingIDListener,
      Class<? extends Reading>... cls) {
    if (dataRequestCount == Integer.MAX_VALUE) {
      dataRequestCount = 0;
    }
    dataRequestCount++;
    dataRequestDisplays.put(dataRequestCount, readingIDListener);
    readingIDListener.setRequestID(dataRequestCount);
    sendMessage(Protocol.DATA_STREAM_START, patient, cls, dataRequestCount);
  }
  
  @SuppressWarnings("unchecked")
  public void sendDataStreamStop(Patient patient, int requestID, 
      Class<? extends Reading>... cls) {
    // The listener is removed locally before the server is told; the stop message itself carries
    // no request ID.
    dataRequestDisplays.remove(requestID);
    sendMessage(Protocol.DATA_STREAM_STOP, patient, cls); 
  }
  
  public void sendDataUpdateUser(int id, UserFields field, Serializable value) {
    sendMessage(Protocol.DATA_UPDATE_USER, id, field, value);
  }
  
  public void sendDataUpdateAnnotation(ChartAnnotation newAnnotation) {
    sendMessage(Protocol.DATA_UPDATE_ANNOTATION, newAnnotation);
  }
  
  public void sendDataUpdatePatient(int patientID, PatientFields field, Serializable value) {
    sendMessage(Protocol.DATA_UPDATE_PATIENT, patientID, field, value);
  }
  
  public void sendDataUpdateAuth(int authID, AuthFields field, AuthLevel value) {
    sendMessage(Protocol.DATA_UPDATE_AUTH, authID, field, value);
  }
  
  public void sendDataUpdateInsulinPump(int pumpID, InsulinPumpFields field, Serializable value) {
    sendMessage(Protocol.DATA_UPDATE_INSULIN_PUMP, pumpID, field, value);
  }
  
  public void sendDataUpdateReading(int readingID, ReadingFields field, Serializable value) {
    sendMessage(Protocol.DATA_UPDATE_READING, readingID, field, value);
  }

  public void sendDataUpdateTableConfig(int readingID, ReadingFields field, Serializable value) {
    sendMessage(Protocol.DATA_UPDATE_TABLE_CONFIG, readingID, field, value);
  }
  
  /**
   * The table ID travels as a separate argument after the request.
   */
  public void sendDataUserTableRequest(UserTableRequest request, TableListener patientTableListener) {
    if (patientTableRequestCount == Integer.MAX_VALUE) {
      patientTableRequestCount = 0;
    }
    patientTableRequestCount++;
    
    patientTableListeners.put(patientTableRequestCount, patientTableListener);
    sendMessage(Protocol.DATA_PATIENT_TABLE_REQUEST, request, patientTableRequestCount);
  }
  
  /**
   * Converts each configuration to its abstract form and fills in the current user's ID where the
   * stored user ID is negative. It then sends them all with that ID. A null list sends nothing; an
   * empty list still sends an empty list.
   */
  public void sendDataUserTableConfig(ArrayList<UserTableConfiguration> config) {
    if (config == null) {
      return; // Nothing to save!
    }
    
    ArrayList<AbstractPatientTableConfiguration> abstractConfig = new ArrayList<AbstractPatientTableConfiguration> ();
    for (UserTableConfiguration UTC : config) {
      AbstractPatientTableConfiguration abstractUTC = UTC.getAbstractRepresentation();
      // If user doesn't know their ID, add it now
      if (abstractUTC.getUserID() < 0) {
        abstractUTC.setUserID(client.getUser().getId());
      }
      abstractConfig.add(abstractUTC);
    }
    sendMessage(Protocol.DATA_USER_TABLE_CONFIG, abstractConfig, client.getUser().getId());
  }
  
  public void sendMessage(PatientMessage message) {
    sendMessage(Protocol.MESSAGE, message);
  }
  
  public void sendMessageAck(PatientMessage message) {
    sendMessage(Protocol.MESSAGE_ACK, message);
  }
  
  /**
   * The ID is stored in messageListeners and set on the request before it is queued.
   */
  public void sendMessageRequest(MessageRequest messageRequest,
      MessageListener messageListener) {
    logger.debug("Sending message request");
    if (messageRequestCount == Integer.MAX_VALUE) {
      messageRequestCount = 0;
    }
    messageRequestCount++;
    messageListeners.put(messageRequestCount, messageListener);
    messageRequest.setID(messageRequestCount);
    
    sendMessage(Protocol.MESSAGE_REQUEST, messageRequest);
  }
  
  /**
   * Uses usernamePassword directly, so a login must have been cached. The new hashed password is
   * cached before the server confirms it, so a reconnect after this call logs in with the new one.
   */
  public void sendDataNewPassword(String oldPasswordHashed, String newPasswordHashed, String confirmNewPasswordHashed) {
    usernamePassword.setPassword(newPasswordHashed);
    sendMessage(Protocol.DATA_NEW_PASSWORD,
        oldPasswordHashed, newPasswordHashed,
        confirmNewPasswordHashed, client.getUser().getId());
  }
  
  public void sendPasswordReset(int userID, boolean resetAll) {
    sendMessage(Protocol.PASSWORD_RESET, userID, resetAll);
  }
  
  public void sendEmail(int destUID, EmailType emailType) {
    sendMessage(Protocol.SEND_EMAIL, destUID, emailType);
  }
  
  public void sendSetGroups(int userID, int[] groups) {
    sendMessage(Protocol.SET_GROUPS, userID, groups);
  }
  
  /**
   * The ID is stamped into the request; handleCacheResponse reads it back from the chunk.
   */
  public void sendCacheRequest(CacheRequest request,
      CacheResponseListener cacheResponseListener) {
    if (cacheRequestCount == Integer.MAX_VALUE) {
      cacheRequestCount = 0;
    }
    cacheRequestCount++;
    cacheListeners.put(cacheRequestCount, cacheResponseListener);
    request.setId(cacheRequestCount);
    sendMessage(Protocol.CACHE_REQUEST, request);
  }
  
  /**
   * The listener is not removed after use, so every chunk whose request carries that ID reaches
   * it. A chunk with an unknown ID is logged and dropped.
   */
  private void handleCacheResponse(Protocol command, Object... args) {
    CacheChunk chunk = (CacheChunk) args[0];
    CacheResponseListener listener = cacheListeners.get(chunk.getRequest().getId());
    if (listener == null) {
      logger.error("Recieved cache response id " + chunk.getRequest().getId() +
          " but found no listener. Ignoring.");
      return;
    }
    
    listener.handleCacheResponse(chunk);
  }
	
  
  /**
   * Queues a message for sending to the CB.
   * <p>
   * Until the client is authenticated, only login, logoff, password reset
   * and ping/pong messages are sent; others are dropped. All non-null
   * arguments must be serializable.
   * 
   * @param command
   *            the message to send to the CB
   * @param arguments
   *            the arguments for this message
   */
  protected void sendMessage(Protocol command, Object... arguments) {
    
    // Before authentication, only LOGIN, LOGOFF, the two password reset commands, PING and PONG
    // pass. Anything else is dropped, not held for later.
    if (!client.isAuthenticated() &&
        !command.equals(Protocol.LOGIN) && !command.equals(Protocol.LOGOFF) &&
        !command.equals(Protocol.PASSWORD_RESET) && !command.equals(Protocol.PASSWORD_RESET_BY_USERNAME) &&
        !command.equals(Protocol.PING) && !command.equals(Protocol.PONG)) {
      logger.debug("Not sending message as we aren't authenticated yet");
      return;
    }
    
    // A non-serializable argument throws a RuntimeException naming its class before anything is
    // queued; null arguments are allowed.
    for (Object obj: arguments) {
      if (obj != null) {
        if (!(obj instanceof Serializable) ) {
          throw new RuntimeException(obj.getClass().toString());
        }
      }
    }
    
    // Needs a Sender, which exists only after startTxRx has run on a connection.
    sender.queueForSending(new Message(command, arguments));
  }
  
  private void setUsernamePassword(UsernamePassword usernamePassword) {
    this.usernamePassword = usernamePassword;
  }
  
  public UsernamePassword getUsernamePassword() {
    return usernamePassword;
  }
  
  /**
   * Clears the cached credentials and the client's three auth flags, so a later reconnect starts
   * TX/RX without sending a LOGIN.
   */
  public void clearUsernamePassword() {
    usernamePassword = null;
    client.setAuthenticated(false);
    client.setAuthReceivedFromServer(false);
    client.setAuthReceivedFromUser(false);
  }
  
  public void setAcceptingCalls(boolean acceptingCalls) {
    client.getCallHandler().setAcceptingCalls(acceptingCalls);
  }

  public boolean isAcceptingCalls() {
    return client.getCallHandler().isAcceptingCalls();
  }
  
  public boolean isConnecting() {
    return connectingToServer;
  }
  
  public boolean isConnected() {
    return connectedToServer;
  }
  
  private void setPublicIPAddress(String publicIPAddress) {
    this.publicIPAddress = publicIPAddress;
  }
  
  public String getPublicIPAddress() {
    return publicIPAddress;
  }
  
  public String getServerIPAddress() {
    String serverIPAddress = "";
    if (sock != null) {
      serverIPAddress = sock.getInetAddress() + ":" + sock.getPort();
    }
    return serverIPAddress;
  }
  
  /**
   * getHostName may do a reverse DNS lookup, so this can block.
   */
  public String getServerHostname() {
    String serverHostname = "";
    if (sock != null) {
      serverHostname = sock.getInetAddress().getHostName() + ":" + sock.getPort();
    }
    return serverHostname;
  }
  
  protected void setClientType(ClientType clientType) {
    this.clientType = clientType;
  }
  
  /**
   * Check that number of arguments is that required by
   * command in Message, as given by its {@link Parameters} annotation.
   * 
   * @param message the message to check
   * @return true if the argument count matches
   */
  protected boolean checkArgs(Message message) {
		try {
			int numArgs = message.getCommand().getClass().getField(
					message.getCommand().toString()).getAnnotation(
					Parameters.class).value().length;
			
			logger.debug("Checking arguments for " + message.getCommand()
					+ ": " + message.getArgsLength() + " (" + numArgs +")");
			
			if (message.getArgs().length == numArgs) {
				return true;
			}
			
		} catch (SecurityException e) {
		  logger.error("Ignoring SecurityException", e);
		} catch (NoSuchFieldException e) {
      logger.error("Ignoring NoSuchFieldException", e);
    }
		
		return false;
	}
  
	public void addServerConnectionListener(ServerConnectionListener listener) {
	  logger.debug("Adding ServerConnectionListener");
    // Duplicates are ignored, so adding the same listener twice still notifies it once.
    if (!listenersSC.contains(listener)) {
      listenersSC.add(listener);
    }
    
}

  public void removeServerConnectionListener(ServerConnectionListener listener) {
    listenersSC.remove(listener);
  }

  /**
   * Notifies the server connection listeners on a separate thread.
   */
	private void notifyServerConnectionListeners() {
	  Executors.newCachedThreadPool()
	           .submit(new NotifyServerConnectionListenersTask());
	}
	
	/**
	 * Reads the flags when it runs, not when the notice was requested. It checks them in order:
	 * newer version, connected, connecting, otherwise lost.
	 */
	private class NotifyServerConnectionListenersTask implements Runnable {

    @Override
    public void run() {
      for (ServerConnectionListener listener : listenersSC) {
        if (listener != null) {
          logger.info("notifySCLs: notifying: " + listener.getClass().getName());
          if (newerVersionAvailable) {
            // With a newer version flagged, the loop returns after the first non-null listener, so
            // any later listeners get no notice this time.
            listener.newerVersionAvailable(newerVersionURL);
            return;
          } else if (isConnected()) {
            listener.serverConnectionConnected();
          } else if (isConnecting()) {
            listener.serverConnectionFailed();
          } else {
            listener.serverConnectionLost();
          }
        }
      }
    }
	  
	}
	
}
