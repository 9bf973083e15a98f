/*
 * A single constant implementing the Fields marker; PractitionerUpdateKey annotations take it as
 * their value.
 */
package org.galvilio.shared.fields;

public enum PractitionerFields implements Fields {
    SURGERY
}
