package org.galvilio.clients.gp;

/**
 * Marks the class that receives the changes made to a patient record through its display panels.
 */
public interface PatientRecordChangeListener {
}
