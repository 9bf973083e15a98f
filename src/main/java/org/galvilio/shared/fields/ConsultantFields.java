package org.galvilio.shared.fields;

public enum ConsultantFields implements Fields {
    /**
     * Empty on purpose so ConsultantUpdateKey has a type to use.
     */
    ; // no fields specific to consultant
}
