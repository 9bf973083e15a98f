package org.galvilio.clients;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.galvilio.shared.Message;

/**
* Listens for incoming messages from server ( via ClientSession )
* through ObjectsInputStream. Will put messages in MessageQueue for processing.<p>
* Intended to run as a seperate thread.
*/
public class Receiver implements Runnable 
{
	private static final Logger logger = Logger.getLogger (Receiver.class);
	
	private ObjectInputStream in;
	
	private ClientSession session;
	
	private Socket socket;
	
	public Receiver (ClientSession _session, Socket socket)
	{
		session = _session;
		
		this.socket = socket;
	}
	
	public void run() 
	{
		logger.info("Receiver starting");
		
		try 
		{
			Thread.sleep(500);
		} 
		catch (InterruptedException e)
		{
			// Do nothing
		}

		try 
		{
			in = new ObjectInputStream (socket.getInputStream());
		} 
		catch (Exception e)
		{
			logger.error("Error in inputStream", e);
		}

		try 
		{
			listen();
		} 
		catch (Exception e)
		{
			logger.warn("Exception caught", e);

			session.serverConnectionLost( e );
		}
	}
	
	
	/* Listen for incoming messages from the server (via ClientSession),
	 * queue them and continue forever
	 */
	public void listen() throws ClassNotFoundException, IOException 
	{	
		Object o;
		logger.info("Listening for incoming messages");
		
		while (true) 
		{
			if( (o = in.readObject()) != null ) 
			{
				logger.info("<- Server " + o);
		
				session.queueMessage((Message)o);
			}
		}
	}
}
