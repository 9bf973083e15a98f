/*
 * Three constants implementing the Fields marker; GlucoseMeterUpdateKey annotations take one as
 * their value.
 */
package org.galvilio.shared.fields;

public enum GlucoseMeterFields implements Fields {
    MANUFACTURER,
    MODEL,
    SERIAL_NUMBER
}
