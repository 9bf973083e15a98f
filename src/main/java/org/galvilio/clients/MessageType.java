package org.galvilio.clients;

/**
 * Kinds of client message, from plain information to connection failure.
 */
public enum MessageType {
	INFO, CONFIRM, PROGRESS, PATIENT_MESSAGE, TIMEOUT, CONNECTION_FAILED
}
