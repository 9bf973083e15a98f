/*
 * Selects all, read or unread messages, either for or from a user.
 */
package org.galvilio.shared;

public enum MessageRequestType {
	ALL_MESSAGES_FOR, 
	READ_MESSAGES_FOR, 
	UNREAD_MESSAGES_FOR,
	ALL_MESSAGES_FROM, 
	READ_MESSAGES_FROM,
	UNREAD_MESSAGES_FROM
}
