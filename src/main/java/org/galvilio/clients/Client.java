package org.galvilio.clients;

import org.apache.log4j.Logger;
import org.galvilio.clients.chart.cache.Cache;
import org.galvilio.clients.usertable.UserTable;
import org.galvilio.readings.Reading;
import org.galvilio.security.AuthLevel;
import org.galvilio.security.AuthTasks;
import org.galvilio.security.UsernamePassword;
import org.galvilio.shared.Call;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Protocol;
import org.galvilio.shared.User;
import org.galvilio.shared.UserTableRequest;
import org.galvilio.shared.Utils;
import org.galvilio.shared.datarequests.DataRequest;
import org.galvilio.shared.fields.AuthFields;

/**
 * The client side of the system: holds the session to the server,
 * the authentication state of the user and the local cache, and
 * sends requests to the server through the session.
 */
public abstract class Client
{

  private static final Logger logger = Logger.getLogger(Client.class);

  //
  // The channel of communication between us and a server
  //
  protected ClientSession session;

  // The controller of the user interface
  protected GUIController guiController;

  /**
   * The unique identifier for this client
   */
  private int clientID = -1;

  /**
   * Denotes whether a client has been able to communicate with the server.
   */
  private boolean sessionOpen = false;

  private boolean authReceivedFromServer = false;
  private boolean authReceivedFromUser = false;
  private boolean authenticated = false;

  private User user = null;

  private UsernamePassword userNamePassword;

  /**
   * The auth tasks of our user - may be null
   */
  private AuthTasks userAuthTasks = null;

  // Call handling
  private CallHandler callHandler;

  /**
   * The cache of local data
   */
  private Cache cache = null;

  private long serverTimeOffset = 0;

  /**
   * Constructor for a client
   * @param controller - may be null if there is no controller
   */
  public Client(GUIController controller)
  {
    this.guiController = controller;
  }

  /**
   * Set the session that we will use to communicate with the server.
   *
   * @param session
   */
  public void setSession(ClientSession session)
  {
    this.session = session;
    // A new cache is built for every session set, so anything cached through an earlier session is
    // dropped.
    this.cache = new Cache(session);
  }

  /**
   * Get the session we are currently using to communicate with the server.
   *
   * @return
   */
  public ClientSession getSession()
  {
    return this.session;
  }

  /**
   * Get whether the network session is open and communicated successfully with
   * the server.
   *
   * @return
   */
  public boolean isSessionOpen()
  {
    return this.sessionOpen;
  }

  /**
   * Set whether the session is open for communication.
   *
   * @param sessionOpen
   */
  public void setSessionOpen(boolean sessionOpen)
  {
    logger.debug("Session open = " + sessionOpen);
    this.sessionOpen = sessionOpen;
  }


  /**
   * The implementation has the opportunity to handle calling situations intelligently.
   *
   * @param handler
   */
  public void setCallHandler(CallHandler handler)
  {
    this.callHandler = handler;
  }

  /**
   * Get the handler for calls.
   *
   * @return
   */
  public CallHandler getCallHandler()
  {
    return this.callHandler;
  }

  public void setUser(User user)
  {
    this.user = user;
  }

  /**
   * Get the passed in user details (or null if none are set).
   *
   * @return
   */
  public User getUser()
  {
    return this.user;
  }

  /**
   * Set the authentication tasks of our user.
   *
   * @param userAuthTasks
   */
  public void setUserAuthTasks(AuthTasks userAuthTasks)
  {
    this.userAuthTasks = userAuthTasks;
  }

  /**
   * Get the authentication tasks of our user.
   * May be null.
   *
   * @return
   */
  public AuthTasks getUserAuthTasks()
  {
    return userAuthTasks;
  }

  /**
   * Set the client ID for our client
   *
   * @param clientID
   */
  public synchronized void setClientID(int clientID)
  {
    this.clientID = clientID;
  }

  /**
   * Get the client ID
   * @return
   */
  protected synchronized int getClientID()
  {
    return this.clientID;
  }

  /**
   * Tell the server we would like to logon with the given credentials.
   * <br><i>This might not be successful! It must wait for the thumbs up from the server.</i>
   * @param username The username
   * @param password The password
   */
  public void sendLogin(String username, char[] password)
  {
    if (isSessionOpen())
    {
      // Clears the previous answer before sending, so a waiter does not see the result of an
      // earlier login.
      setAuthReceivedFromServer(false);
      setAuthenticated(false);
      logger.debug("Username: " + username);
      this.session.sendLogin(username, password);
    }
  }

  /**
   * Call somebody
   * @param c2c - the call
   */
  public void sendCall(Call c2c)
  {
    if (isSessionOpen())
      this.session.sendCall(c2c);
  }

  /**
   * Stop the call, i.e. physically drop it.
   * @param c2c
   */
  public void sendCallStop(Call c2c)
  {
    if (isSessionOpen())
      this.session.sendCallStop(c2c);
  }

  /**
   * Send a data request
   *
   * @param request - a valid data request object
   * @param listener - a DataListener to receive the data object(s)
   */
  public void sendDataRequest(DataRequest request, DataListener listener)
  {
    if (isSessionOpen())
      this.session.sendDataRequest(request, listener);
  }


  /**
   * Send a data stream start message.
   *
   * @param p
   * @param rl
   * @param rc
   */
  public void sendDataStreamStart(Patient p, ReadingIDListener rl, Class<? extends Reading>... rc)
  {
    // Runs even when the session is closed and nothing is sent.
    System.out.println("!!!!!!!!!!!!!!!!!!!!!" + p + "," + rl + "," + rc);
    if (isSessionOpen())
      this.session.sendDataStreamStart(p, rl, rc);
  }


  /**
   * Send a data stream stop message.
   * @param p
   * @param rl
   * @param rc
   */
  public void sendDataStreamStop(Patient p, ReadingIDListener rl, Class<? extends Reading> ... rc )
  {
    if (isSessionOpen())
    {
      // rl is dereferenced only inside the open-session check, so a null listener throws only when
      // the session is open.
      int requestId = rl.getRequestID();
      this.session.sendDataStreamStop(p, requestId, rc);
    }
  }

  public void sendDataUserTableRequest(UserTableRequest request, UserTable table)
  {
    if (isSessionOpen())
      this.session.sendDataUserTableRequest(request, table);
  }

  
  public void sendDataUpdateAuth(User user, AuthFields field, AuthLevel level)
  {
    // user must not be null while the session is open; only its id is sent.
    if (isSessionOpen())
      this.session.sendDataUpdateAuth(user.getId(), field, level);
  }
  
  public void sendPasswordReset(int userId, boolean enable)
  {
    if (isSessionOpen())
      this.session.sendPasswordReset(userId, enable);
  }
  
  public String getPublicIPAddress()
  {
    // Not guarded by isSessionOpen; throws if no session has been set.
    return this.session.getPublicIPAddress();
  }

  /**
   * Set the server's time
   *
   * @param serverTime
   */
  public void setServerTime(long serverTime)
  {
    // Offset = local - server
    serverTimeOffset = System.currentTimeMillis() - serverTime;
    // Example: local 10,000 ms and server 9,500 ms give an offset of 500, and getServerTime then
    // subtracts 500 from the local clock.
    logger.info("Server time offset: " + serverTimeOffset);
  }

  /**
   * Get the server's time as far as we know it.
   *
   * @return
   */
  public long getServerTime()
  {
    long offBase = System.currentTimeMillis();
    return offBase - this.serverTimeOffset;
  }

  public long getServerTimeOffset()
  {
    return serverTimeOffset;
  }

  public UsernamePassword getUsernamePassword()
  {
    return this.userNamePassword;
  }

  /**
   * Authenticate with the given user credentials. This performs the necessary password
   * hashing operations.
   *
   * @param username
   * @param password - the plain password, hashed here before sending
   */
  public boolean authenticate(String username, char[] password)
  {
    // Hash the given password.
    char[] hashedPassword = null;
    try
    {
      // If hashing throws, the error is only logged and a null hash is passed on to the server.
      hashedPassword = Utils.hash(password);
    }
    catch(Exception e)
    {
      logger.error(e);
    }

    return authenticateAlreadyHashed(username, hashedPassword);
  }


  /**
   * Replace the stored password hash of the authenticated user, if there is one.
   * @param password
   */
  public void setPasswordHash(char[] password)
  {
    // Does nothing until a successful authentication has stored credentials.
    if (this.userNamePassword == null)
      return;
    this.userNamePassword.setPassword(password);
  }


  /**
   * Authenticate with an already hashed password, waiting until the server
   * answers or the wait runs out.
   *
   * @param username
   * @param password - already hashed
   * @return - true if everything was OK, false otherwise
   */
  public boolean authenticateAlreadyHashed(String username, char[] password)
  {
    logger.info("Starting authentication: " + username);
    // Tell the system we received something from the UI first, then
    // reset the thing that says we received something from the server.
    setAuthReceivedFromUser(true);
    // Must be reset before the login is sent and before the waiting thread starts, or the thread
    // could end on an earlier answer.
    setAuthReceivedFromServer(false);

    if (isSessionOpen())
    {
      setAuthenticated(false);
      this.session.sendLoginAlreadyHashed(username, password);
      AuthenticationThread authThread = new AuthenticationThread(this);
      authThread.start();

      try
      {
        // Blocks the calling thread until the server answers or about maxLoops seconds pass;
        // calling this on the UI thread freezes the interface for that time.
        authThread.join();
      }
      catch(InterruptedException ie)
      {
        logger.error("Unhandled InterruptedException. Ignoring.", ie);
      }

      // Credentials are kept only after success, so getUsernamePassword keeps the previous value
      // on failure.
      if (isAuthenticated())
      {
        this.userNamePassword = new UsernamePassword(username, password);
      }

      return isAuthenticated();
    }

    logger.info("Session wasn't open to authenticate");
    return false;
  }

  /**
   * Used to indicate whether the server has answered the authentication request.
   *
   * @param authReceivedFromServer
   */
  public void setAuthReceivedFromServer(boolean authReceivedFromServer)
  {
    logger.debug("Setting authReceivedFromServer: " + authReceivedFromServer);
    this.authReceivedFromServer = authReceivedFromServer;
  }

  public boolean isAuthReceivedFromServer()
  {
    return this.authReceivedFromServer;
  }

  /**
   * Used by the user interface classes to indicate an answer has been received
   * @param authReceivedFromUser
   */
  public void setAuthReceivedFromUser(boolean authReceivedFromUser)
  {
    logger.info("Authentication received from user");
    this.authReceivedFromUser = authReceivedFromUser;
  }

  public boolean isAuthReceivedFromUser()
  {
    return this.authReceivedFromUser;
  }

  /**
   * Used to indicate we did/didn't authenticate with the server.
   *
   * @param authenticated
   */
  public void setAuthenticated(boolean authenticated)
  {
    this.authenticated = authenticated;
  }

  public boolean isAuthenticated()
  {
    return this.authenticated;
  }

  public void requestPasswordReminder(String username)
  {
    // Sent without checking isSessionOpen, unlike the other send methods.
    this.session.sendMessage(Protocol.PASSWORD_RESET_BY_USERNAME, username, true);
  }

  public GUIController getGuiController()
  {
    return guiController;
  }

  public Cache getCache()
  {
    return this.cache;
  }
}
