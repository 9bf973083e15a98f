/*
 * Hands messages from any thread to one background writer through a single-slot mailbox. `run`
 * waits 500 ms, opens an `ObjectOutputStream` on the socket, then loops forever in
 * `readQForSending`. That method blocks until `queueForSending` fills the slot, writes the message
 * and clears the slot. `qAvailable` and `outQueue` are shared state guarded by the object's
 * monitor, and `notifyAll` wakes the opposite side. Because the write happens while the monitor is
 * held, a producer waits until the previous message is fully sent.
 */
package org.galvilio.clients;

import java.io.ObjectOutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.galvilio.shared.Message;

public class Sender implements Runnable {
	
	private static final Logger logger = Logger.getLogger(Sender.class);

	private ObjectOutputStream out;
	private Socket socket;
	private boolean qAvailable = false;
	private Message outQueue;
	
	public Sender(Socket socket) {
		this.socket = socket;
	}

	public void run() {
		logger.info("Sender starting");
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) { }
		
		try {
			out = new ObjectOutputStream(socket.getOutputStream());
		} catch (Exception e) {
			logger.error("Exception in run() -> ", e);
		}
		while (true) {
			readQForSending();
		}
	}

	private synchronized void readQForSending() {
		while (qAvailable == false) {
			try {
				wait();
			} catch (InterruptedException e) { 
				logger.debug("Unhandled InterruptedException. Ignoring.", e);
			}
		}
		qAvailable = false;
		sendMsg(outQueue);
		outQueue = null;
		notifyAll();
	}

	public synchronized void queueForSending(Message outQueue) {
		while (qAvailable == true) {
			try {
				wait();
			} catch (InterruptedException e) { 
				logger.debug("Unhandled InterruptedException. Ignoring.", e);
			}
		}
		this.outQueue = outQueue;
		qAvailable = true;
		notifyAll();
	}
	
	private void sendMsg(Message message) {
		logger.info("-> CLIENT " + message.toString());
		try {
			// `reset` clears the stream's record of objects already written, so a reused or
			// changed `Message` is written out in full again instead of as a back-reference to its
			// earlier copy.
			out.writeObject(message);
			out.reset();
			out.flush();
		} catch (Exception e) {
			logger.error("Exception ", e);
		} 
	}
	
}
