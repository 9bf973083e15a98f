/*
 * Enumerates four audit kinds: access, update, log-in and password change.
 */
package org.galvilio.shared;

public enum AuditType {
	ACCESS,
	UPDATE,
	LOG_IN,
	CHANGE_PASSWORD;
}
