/*
 * Twelve constants implementing the Fields marker interface; each PatientUpdateKey annotation
 * takes exactly one of them as its value.
 */
package org.galvilio.shared.fields;

public enum PatientFields implements Fields {
    GP,
    CONSULTANT,
    HOSPITAL,
    DIABETES_TYPE,
    DATE_OF_DIAGNOSIS,
    INSULIN_PUMP,
    LAST_RETINAL_SCREENING,
    PHOTO,
    MEDICATIONS,
    OTHER_REF,
    LAST_DATA_UPDATE_TIME,
    SERVICE
}
