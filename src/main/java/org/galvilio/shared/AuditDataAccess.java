/*
 * Subclass of AuditData that declares no fields or methods of its own.
 */
package org.galvilio.shared;

public class AuditDataAccess extends AuditData {

}
