/*
 * Six constants implementing the Fields marker; InsulinPumpUpdateKey annotations take one as their
 * value.
 */
package org.galvilio.shared.fields;

public enum InsulinPumpFields implements Fields {
    START_DATE,
    MANUFACTURER,
    MODEL,
    SERIAL_NUMBER,
    INSULIN,
    INFUSION_SET
}
