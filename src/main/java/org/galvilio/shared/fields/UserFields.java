/*
 * Nineteen constants implementing the Fields marker interface; each UserUpdateKey annotation on a
 * field takes exactly one of them as its value.
 */
package org.galvilio.shared.fields;

public enum UserFields implements Fields {
    TITLE,
    FORENAME,
    SURNAME,
    GENDER,
    DATE_OF_BIRTH,
    ADDRESS1,
    ADDRESS2,
    CITY,
    COUNTY,
    POSTCODE,
    COUNTRY,
    TELEPHONE1,
    TELEPHONE2,
    EMAIL,
    ACTIVE,
    LAST_LOGIN_DATE,
    LAST_LOGIN_FROM,
    LAST_LOGOFF_DATE,
    GROUP
}
