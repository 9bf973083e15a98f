package org.galvilio.clients;

import java.util.LinkedHashSet;

import org.galvilio.shared.PatientMessage;

/**
 * Callback that gets a batch of patient messages, in insertion order.
 */
public interface MessageListener {

	public void handleMessages(LinkedHashSet<PatientMessage> messages);

}
