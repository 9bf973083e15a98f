/*
 * Two connection states: active or inactive.
 */
package org.galvilio.shared;

public enum ConnectionStatus 
{
	ACTIVE,
	INACTIVE;	
}
