/*
 * Four constants implementing the Fields marker interface; AbstractPatientTableConfigUpdateKey
 * takes one as its value.
 */
package org.galvilio.shared.fields;

public enum AbstractPatientTableConfigFields implements Fields {

	NAME,
	SORT_COLUMN,
	SORT_ORDER,
	COLUMNS
}
