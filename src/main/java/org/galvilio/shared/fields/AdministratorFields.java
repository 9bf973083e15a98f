package org.galvilio.shared.fields;

public enum AdministratorFields implements Fields {
    /**
     * Empty on purpose so AdministratorUpdateKey has a type to use.
     */
    ; // no fields specific to administrator
}
