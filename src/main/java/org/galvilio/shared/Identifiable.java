package org.galvilio.shared;

/**
 * To be implemented by all objects which can be uniquely identified by an ID.
 */
public interface Identifiable extends Persistable {

	/**
	 * Two objects with the same id are treated as the same entity by equals in Practitioner.
	 */
	int getId();

	/**
	 * Get the timestamp of creation.
	 * 
	 * @return timestamp.
	 */
	public long getTimestamp();
}
