/*
 * Client kinds: admin, GP, home, web, or unknown.
 */
package org.galvilio.shared;

public enum ClientType {
	ADMIN,
	GP,
	HOME,
	WEB,
	UNKNOWN;
}
