/*
 * A deprecated set of permission names, each constant paired with a lower-case hyphenated string
 * that the constructor stores in the private level field.
 */
package org.galvilio.security;

@Deprecated
public enum AuthorizationLevel {
  
  @Deprecated
  VIEW_INACTIVE_PATIENT_RECORDS("view-inactive-patient-records"),
  
  @Deprecated
  VIEW_ALL_PATIENT_RECORDS("view-all-patient-records"), 
  
  @Deprecated
  VIEW_OWN_PATIENT_RECORDS("view-own-patient-records"),

  @Deprecated
  VIEW_ALL_DATA("view-all-data"),
  
  @Deprecated
  VIEW_OWN_DATA("view-own-data"),
  
  @Deprecated
  EDIT_ALL_PATIENT_RECORDS("edit-all-patient-records"),
  
  @Deprecated
  ADD_NEW_PATIENT("add-new-patient"),
  
  @Deprecated
  ADD_NEW_GP("add-new-gp"),
  
  @Deprecated
  ADD_NEW_CONSULTANT("add-new-consultant"),
  
  @Deprecated
  ADD_NEW_HOSPITAL("add-new-hospital");
  
  /**
   * Holds the hyphenated form given to the constructor, such as "add-new-gp" for ADD_NEW_GP.
   */
  private String level;
  
  private AuthorizationLevel(String level) {
    this.level = level;
  }
  
}
