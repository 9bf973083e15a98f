package org.galvilio.shared;

/**
 * Super interface used to identify which objects are able to be persisted to
 * the database.
 */
public interface Persistable {
}
