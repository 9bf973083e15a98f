/*
 * Seven constants implementing the Fields marker; ReadingUpdateKey annotations take one as their
 * value.
 */
package org.galvilio.shared.fields;

public enum ReadingFields implements Fields {
    TIMESTAMP,
    VALUE,
    PATIENT_ID,
    METADATA,
    ENTRY_METHOD,
    BOLUS_TYPE,
    INSULIN_TYPE
}
