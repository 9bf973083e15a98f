/*
 * Call kinds: to a friend, to a practitioner, or none.
 */
package org.galvilio.shared;

public enum CallType 
{
	FRIEND_CALL,
	PRACTITIONER_CALL,
	NOT_CALLING
}
