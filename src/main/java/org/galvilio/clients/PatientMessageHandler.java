package org.galvilio.clients;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.galvilio.clients.gp.GPGui;
import org.galvilio.shared.Group;
import org.galvilio.shared.MessageRequest;
import org.galvilio.shared.MessageRequestType;
import org.galvilio.shared.Patient;
import org.galvilio.shared.PatientMessage;
import org.galvilio.shared.Practitioner;
import org.galvilio.shared.Recipient;

/**
 * Simplifies messaging between a patient and GP. Removes duplication/inconsistency in Patient Details GUI for
 * handling and notifying the updating of messages received/read and request an update of the messages. 
 *
 */
public class PatientMessageHandler 
{
	private final static Logger logger = Logger.getLogger(PatientMessageHandler.class);
	
	private Client client = null;
	private LinkedList<PatientMessage> messages = new LinkedList<PatientMessage>();
	private ArrayList<PatientMessageUpdateListener> listeners = new ArrayList<PatientMessageUpdateListener>();
	
	/* All received messages from any patient. Used for GP to determine which messages
	   are unread (and to notify the appropriate patient records GUIs). */
	private LinkedList<PatientMessage> allUnreadReceivedMessages = new LinkedList<PatientMessage>();
	
	private int userId = 0;
	private int patientID = -1;
	
	public final boolean isGP;
	
	
	private enum MessageSelection
	{
		UNREAD_RECEIVED, ALL_FOR;
	}
	
	
	public PatientMessageHandler(Client client)
	{
		this.client = client;
		
		if (client.getUser() instanceof Practitioner)
			isGP = true;
		else
			isGP = false;
	}
	
	
	public void fetchAllMessages()
	{
			new FetchDataThread(this, client.getUser().getId(), Group.getIDsAsArray(client.getUser().getGroups()), MessageSelection.ALL_FOR).start();
	}
	
	public void fetchAllMessages(int patientID, int[] groupIds)
	{
		this.patientID = patientID;
		
		new FetchDataThread(this, patientID, groupIds, MessageSelection.ALL_FOR).start();
	}
	
	public void fetchReceivedUnreadMessages()
	{
		new FetchDataThread(this, client.getUser().getId(), Group.getIDsAsArray(client.getUser().getGroups()), MessageSelection.UNREAD_RECEIVED).start();
	}
	
	public synchronized void messageReceived(PatientMessage message)
	{
		if (message == null)
			logger.debug("messageReceived: null message received from server");
		else
		{
			logger.debug("messageReceived: " + message);
			
			if (!isGP)
			{
				logger.debug("Home Unit - just add the message");
				/* If not a GP Gui then the message must be for the patient */
				messages.addFirst(message);
				
			}
			else if (patientID != -1) 
			{
				/* isGP, and Patient Records GUI active */
				logger.debug("patientID != -1");
				
				/* If GP viewing a patient record then the message must be to or from this patient */
				if (message.getSendersID() == patientID || ((Recipient) message.getRecipients().get(0)).getRecipientID() == patientID)
				{
					messages.addFirst(message);
				}
			}
			
			/* Is this message to you or a group you're a part of? 
			 * is the message unread? is it from a patient and not yourself?  */
			if (isGP && !message.isRead() && 
				isToThisUserOrGroup(message) && !message.isFromPractitioner() && message.getSendersID() != client.getUser().getId())
			{
				logger.debug("messageReceived: Message added to GP's all unread messages list.");
				logger.debug("allUnreadReceivedMessages: "+allUnreadReceivedMessages.toString());
				this.allUnreadReceivedMessages.addFirst(message);
				logger.debug("allUnreadReceivedMessages: "+allUnreadReceivedMessages.toString());
			}
			
			logger.debug("messageReceived: Notifying listeners");
			this.notifyListeners();
		}
	}
	
	/* Marks the given message as read locally and notifies listeners */
	public synchronized void messageRead(PatientMessage message)
	{
		logger.debug("messageRead: " + message);
		message.setRead(true);
		this.notifyListeners();
		
	}
	
	public synchronized int getReceivedUnreadMessageCount()
	{
		if (!isGP)
		{
			int count = 0;
			
			logger.debug("getReceivedUnreadMessageCount: Checking " + messages.size() + " messages");
			
			/* If a client GUI, then the current list of messages (messages) only
			 * contains ones to or from the client's (patient's) ID/Group. Therefore
			 * all we need to do is check if any of these messages are unread and not sent by the client */
			for (PatientMessage message: messages)
			{
				/* Does this message have the user as the recipient? (or a group the user is a member of?) 
					and has it not been seen AND not sent by the user*/
				if (isToThisUserOrGroup(message) && !message.isRead() && message.getSendersID() != client.getUser().getId())
					count++;
			}
			
			logger.debug("getReceivedUnreadMessageCount: (Home) return: " + count);
			return count;
		
		}
		else 
		{
			logger.debug("getReceivedUnreadMessageCount: (GP) return: " + allUnreadReceivedMessages.size());
			return allUnreadReceivedMessages.size();
		}
	}
	
	public synchronized int getCountToOrFromPatient(int userId)
	{
		logger.debug("getCountToOrFromPatient: Total messages: " + messages.size());
		return messages.size();
	}
	
	public synchronized PatientMessage getLastUnreadReceivedMessage()
	{
		/* Search for the most recent message */
		PatientMessage lastMessage = null;
		
		for (PatientMessage message: allUnreadReceivedMessages)
		{
			if (lastMessage == null)
				lastMessage = message;
			else if (message.getDate().after(lastMessage.getDate()))
				lastMessage = message;
		}
		
		return lastMessage;
	}
	
	/* Called from ClientSession when server signals that a message has been read */
	public synchronized void messageAcknowledged(PatientMessage message)
	{
		logger.debug("messageAcknowledged: " + message);
		
		PatientMessage currentMessage = null;
		
		for (PatientMessage pm: messages)
		{
			if (message.getID() == pm.getID())
			{
					currentMessage = pm;
					break;
			}
		}

		logger.debug("allUnreadReceivedMessages: "+allUnreadReceivedMessages.toString());
		for(Iterator<PatientMessage> i = allUnreadReceivedMessages.iterator(); i.hasNext(); )
		{
			PatientMessage pm = i.next();
			if(pm.getID() == message.getID() )
			{
				i.remove();
			}
		}
		logger.debug("allUnreadReceivedMessages: "+allUnreadReceivedMessages.toString());

		if (currentMessage == null)
		{
			logger.error("messageAcknowledged: Message not found!");
			
			if (message == null)
			{
				logger.debug("messageAcknowledged: Message is null");
			}
			else
			{
				logger.debug("messageAcknowledged: SendersID: " + message.getSendersID() + "; Recipients: " + message.getRecipients() 
						+"; Message: " + message.getNote());
			}
		}
		else
		{
			currentMessage.setRead(true);
		}
		
		logger.debug("messageAcknowledged: Notifying listeners");
		this.notifyListeners();
	}
	
	public synchronized void registerListener(PatientMessageUpdateListener listener)
	{
		logger.debug("Registering listener: " + listener.getClass().getName());
		
		this.listeners.add(listener);
		listener.pmhNotify();
	}
	
	public synchronized void unregisterListener(PatientMessageUpdateListener listener)
	{
		String preamble = "Unregistering listener: " + listener.getClass().getName() + ": ";
		
		if (this.listeners.remove(listener))
			logger.debug(preamble + "Success");
		else
			logger.debug(preamble + "Failure");
	}
	
	private synchronized void notifyListeners()
	{
		logger.debug("Notifying patient message listeners");
		
		for (PatientMessageUpdateListener l: listeners)
		{
	
			if (l != null)
			{
				logger.debug("Notifying listener: " + l.getClass().getName());
				l.pmhNotify();
			}
		}
	}
	
	public synchronized LinkedList<PatientMessage> getMessagesToOrFromPatient(int userId)
	{
		if (userId != this.userId)
		{	
			return new LinkedList<PatientMessage>();
		}
		else
		{
			return messages;
		}
	}

	public synchronized PatientMessage getMessage(int messageId)
	{
		for (PatientMessage message: messages)
		{
			if (message.getID() == messageId)
				return message;
		}
		
		return null;
	}
	
	public synchronized void markMessageRead(int messageId)
	{
		logger.debug("markMessageRead was called with messageId: " + messageId);
		
		PatientMessage message = null;
		
		for (PatientMessage m: this.messages)
		{
			if (m.getID() == messageId)
			{
				message = m;
				break;
			}
		}
		
		if (message == null)
		{
			logger.error("markMessageRead: Found no matching message!");
			this.notifyListeners();
		}
		else
		{
			logger.debug("markMessageRead: Found message to mark as read");
			
			/* Send message to server so it knows message has been read */
			this.client.getSession().sendMessageAck(message);
			logger.debug("markMessageRead: Sent signal to server");
			
			logger.debug("markMessageRead: Set message as read");
			
			if (isGP)
			{
				/* Confirm the message is unread */
				PatientMessage unreadMessage = null;
				
				for (PatientMessage m: this.allUnreadReceivedMessages)
				{
					logger.debug("markMessageRead: (GP) checking: recipients = " + m.getRecipients() +"; senderId = " +
							m.getSendersID() + "; date = " + m.getDate().getTime());
					
					if (m.equals(message))
					{
						unreadMessage = m;
						break;
					}
				}
				
				if (unreadMessage == null)
				{
					logger.error("markMessageRead: (GP) Found no matching message!");
					this.getReceivedUnreadMessageCount();
					return;
				}
				else
				{
					logger.debug("allUnreadReceivedMessages: "+allUnreadReceivedMessages.toString());
					this.allUnreadReceivedMessages.remove(unreadMessage);
					logger.debug("allUnreadReceivedMessages: "+allUnreadReceivedMessages.toString());
					logger.debug("markMessageRead: (GP) Removed message from unread list");
				}
			}
			
			logger.debug("markMessageRead: Notifying listeners");
			this.notifyListeners();
			logger.debug("markMessageRead: Notified listeners");
		}
	}
	
	
	
	public synchronized PatientMessage getFirstUnreadReceivedMessage()
	{
		PatientMessage unreadMessage = null;
		 
		for (PatientMessage message: this.messages)
		{
			/* Is this an unread message, that is to the client (the user),
			   AND not from the user? */
			if (!message.isRead() && message.isRecipient(client.getUser().getId(), Group.getIDsAsArray(client.getUser().getGroups()), client.getUser().getClass())
					&& message.getSendersID() != client.getUser().getId())
			{
				unreadMessage = message;
				break;
			}
		}
		
		return unreadMessage;
	}
	
	/* Send a completely new (unsent) message to the server */
	public synchronized void sendMessage(PatientMessage message)
	{
		client.getSession().sendMessage(message);
	}
	
	
	private synchronized boolean isToThisUserOrGroup(PatientMessage message)
	{
		logger.trace("isToThisUserOrGroup: Checking message: " + message);
		
		return message.isRecipient(client.getUser().getId(), Group.getIDsAsArray(client.getUser().getGroups()), 
				client.getUser().getClass());
	}
	
	@SuppressWarnings("unused")
	private synchronized boolean isToThisPatientOrGroup(PatientMessage message)
	{
		logger.trace("isToThisPatientOrGroup: Checking message: " + message);
		
		Patient patient = ((GPGui)client.getGuiController().getGUI()).getPatientRecordController().getPatient();
		
		return message.isRecipient(patient.getId(), Group.getIDsAsArray(patient.getGroups()), patient.getClass());
	}
	
	public synchronized int getUserId()
	{
		return userId;
	}
	
	/* Fetch the important data from the server */
	private class FetchDataThread extends Thread
	{
		private PatientMessageHandler m_parent;
		private int m_userId;
		private int[] m_groupIds;
		private boolean m_checkingForMessages = false;
		private LinkedList<PatientMessage> m_newMessages = new LinkedList<PatientMessage>();
		private MessageSelection m_selection;
		
		public FetchDataThread(PatientMessageHandler parent, int userId, int[] groupIds, MessageSelection selection)
		{
			this.m_parent = parent;
			this.m_userId = userId;
			this.m_groupIds = groupIds;
			this.m_selection = selection;
		}
		
		@Override
		public void run() 
		{
			m_checkingForMessages = true;
			
			while (m_checkingForMessages)
			{
				MessageRequest request = new MessageRequest(getRequestTypeTo(), m_userId);
				MessageRequest sentRequest = new MessageRequest(getRequestTypeFrom(), m_userId);
				
				/* We need to send two requests - to the patient and from the patient */
				final CountDownLatch latch = new CountDownLatch(2);

				client.getSession().sendMessageRequest(request, 
					new MessageListener()
					{
						@Override
						public void handleMessages(LinkedHashSet<PatientMessage> messages) 
						{
							if (messages != null && messages.size() > 0)
							{
								for (PatientMessage message: messages)
								{
									if (message != null)
									{	
										m_newMessages.add(message);
									}
								}
							}
							
							latch.countDown();
						}
					}	
				);
		
				client.getSession().sendMessageRequest(sentRequest, 
						new MessageListener()
						{
							@Override
							public void handleMessages(LinkedHashSet<PatientMessage> messages) 
							{
								if (messages != null && messages.size() > 0)
								{
									for (PatientMessage message: messages)
									{
										if (message != null)
										{	
											m_newMessages.add(message);
										}
									}
								}
								
								latch.countDown();
							}
						}	
				);
				
				logger.debug("run: Waiting for results of message query");
				
				try
				{
					latch.await();
				}
				catch (InterruptedException e)
				{
					logger.trace("Ignored InterruptedException", e);
				}
				
				m_checkingForMessages = false;
			}
			
			switch(m_selection) 
			{
				case UNREAD_RECEIVED:	
					if (!m_parent.isGP)
					{		
						/* The client (home) assumes that all other messages are in
			    		 * this.message, thus this.allUnreadReceivedMessages is fully replaced by m_newmessages  */
						m_parent.allUnreadReceivedMessages = m_newMessages;
					}
					else
					{
						/* GP gui/patient record gui needs only to put unread received messages in allUnreadRecievedMessages */
						LinkedList<PatientMessage> receivedMessages = new LinkedList<PatientMessage>();
						
						for (PatientMessage m: m_newMessages)
						{
							if (!m.isFromPractitioner())
							{
								logger.trace("run: Unread received msg: " + m);
								receivedMessages.add(m);
							}
						}
						
						m_parent.allUnreadReceivedMessages = receivedMessages;
					}
					
					logger.debug("run: Updated allUnreadReceivedMessages :: " + m_parent.allUnreadReceivedMessages.size());
					break;
					
					
				default:
					m_parent.userId = m_userId;
					m_parent.messages = m_newMessages;
					
					logger.debug("run: Updated messages - count: " + m_newMessages.size());
					break;
			}
			
			logger.debug("run: Notifying listeners");
			m_parent.notifyListeners();
		}
		
		private MessageRequestType getRequestTypeTo()
		{
			switch (m_selection)
			{
				case UNREAD_RECEIVED:
					return MessageRequestType.UNREAD_MESSAGES_FOR;
				
				case ALL_FOR:
					return MessageRequestType.ALL_MESSAGES_FOR;
					
				default:
					return null;
			}
		}
		
		private MessageRequestType getRequestTypeFrom()
		{
			switch (m_selection)
			{
			case UNREAD_RECEIVED:
				return MessageRequestType.UNREAD_MESSAGES_FROM;
			
			case ALL_FOR:
				return MessageRequestType.ALL_MESSAGES_FROM;
				
			default:
				return null;
			}
			
		}
	}
}
