/*
 * Base of the audit records: each instance takes its creation time in milliseconds and gets an id
 * from the store by increment. The class name is stored as discriminator, so a stored row can be
 * read back as its concrete class.
 */
package org.galvilio.shared;

import javax.jdo.annotations.Discriminator;
import javax.jdo.annotations.DiscriminatorStrategy;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The base of the audit records: when they were made.
 */
@PersistenceCapable(detachable = "true")
@Discriminator(strategy = DiscriminatorStrategy.CLASS_NAME)
public class AuditData implements Persistable {

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	/**
	 * Set when the object is constructed, not when it is written to the store.
	 */
	@Persistent
	private long timestamp = System.currentTimeMillis();

	public AuditData() {
	}
}
