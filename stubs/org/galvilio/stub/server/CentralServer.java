package org.galvilio.stub.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.Logger;
import org.galvilio.log.LogSettings;
import org.galvilio.log.T4Log;
import org.galvilio.server.Settings;
import org.galvilio.shared.Protocol;

/**
 * STAND-IN for the central server ("CB") and its hub, which are not in this tree. It reads the
 * project's server settings file, keeps its data through the project's RecordsManager and answers
 * the clients' Message/Protocol commands over plain or SSL sockets.
 * <p>
 * Start: <code>./run org.galvilio.stub.server.CentralServer settings/server.settings</code>.
 * It extends Settings only to read the settings' protected values.
 */
public class CentralServer extends Settings {

	private static final Logger logger = Logger.getLogger(CentralServer.class);

	/** The revision this server reports in LOGIN_OK. */
	static final int REVISION = 15;

	final Records records;
	private final Set<ClientConnection> connections = ConcurrentHashMap.newKeySet();
	/** Availability for calls set by CALL_SET_AVAILABILITY, by user id (absent = available). */
	private final Map<Integer, Boolean> availability = new ConcurrentHashMap<Integer, Boolean>();
	private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();
	private final ServerSocket server;
	private ServerSocket hub = null;
	private int nextClientID = 0;

	/**
	 * Reads the settings and the log settings they name, opens the database and starts listening
	 * (and the hub when connect-via-hub is true); returns once both sockets are open.
	 */
	public static CentralServer start(String settingsPath) throws IOException {
		readConfig(settingsPath);
		if (LOG_SETTINGS_PATH != null) {
			LogSettings.readConfig(LOG_SETTINGS_PATH);
		}
		T4Log.initialiseLogs();
		return new CentralServer();
	}

	public static void main(String[] args) throws IOException {
		start(args[0]);
	}

	private CentralServer() throws IOException {
		records = new Records();
		ServerSocketFactory factory = ServerSocketFactory.getDefault();
		if (USE_SSL) {
			System.setProperty("javax.net.ssl.keyStore", KEYSTORE_PATH);
			System.setProperty("javax.net.ssl.keyStorePassword", KEYSTORE_PASSWORD);
			factory = SSLServerSocketFactory.getDefault();
		}
		server = factory.createServerSocket(SERVER_PORT, 50, InetAddress.getByName(SERVER_ADDRESS));
		logger.info("Listening on " + SERVER_ADDRESS + ":" + SERVER_PORT + (USE_SSL ? " (SSL)" : ""));
		accept(server, "server");
		if (CONNECT_VIA_HUB) {
			hub = new ServerSocket(HUB_PORT, 50, InetAddress.getByName(HUB_ADDRESS));
			logger.info("Hub listening on " + HUB_ADDRESS + ":" + HUB_PORT);
			accept(hub, "hub");
		}
		pinger.scheduleAtFixedRate(() -> {
			for (ClientConnection c : connections) {
				c.ping();
			}
		}, PING_DELAY, PING_DELAY, TimeUnit.SECONDS);
	}

	private void accept(final ServerSocket socket, String name) {
		Thread t = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					if (socket == hub) {
						answerHub(s);
					} else {
						ClientConnection c = new ClientConnection(this, s, newClientID());
						connections.add(c);
						c.start();
					}
				} catch (IOException e) {
					if (!socket.isClosed()) {
						logger.error("Accept failed on " + name, e);
					}
				}
			}
		}, name);
		t.start();
	}

	private synchronized int newClientID() {
		return ++nextClientID;
	}

	/**
	 * The hub handshake: reads the client's revision, answers the server's address and port,
	 * whether a newer version is to be had (home-download-url is set) and its url.
	 */
	private void answerHub(Socket s) {
		try (Socket socket = s) {
			socket.setSoTimeout(10000);
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			int revision = in.readInt();
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			boolean newer = !HOME_DOWNLOAD_URL.isEmpty();
			logger.info("Hub: client revision " + revision + ", newer version: " + newer);
			out.writeObject(SERVER_ADDRESS);
			out.writeInt(SERVER_PORT);
			out.writeBoolean(newer);
			out.writeObject(HOME_DOWNLOAD_URL);
			out.flush();
		} catch (IOException e) {
			logger.error("Hub handshake failed", e);
		}
	}

	void disconnected(ClientConnection c) {
		connections.remove(c);
	}

	/** Sends a message to every connection logged in as one of the given users. */
	void sendTo(Set<Integer> userIDs, Protocol command, Object... args) {
		for (ClientConnection c : connections) {
			if (userIDs.contains(c.getUserID())) {
				c.send(command, args);
			}
		}
	}

	boolean isOnline(int userID) {
		for (ClientConnection c : connections) {
			if (c.getUserID() == userID) {
				return true;
			}
		}
		return false;
	}

	void setAvailable(int userID, boolean available) {
		availability.put(userID, available);
	}

	boolean isAvailable(int userID) {
		return availability.getOrDefault(userID, true) && isOnline(userID);
	}

	/** Stops listening and closes every client connection. */
	public void close() throws IOException {
		pinger.shutdownNow();
		server.close();
		if (hub != null) {
			hub.close();
		}
		for (ClientConnection c : connections) {
			c.close();
		}
	}
}
