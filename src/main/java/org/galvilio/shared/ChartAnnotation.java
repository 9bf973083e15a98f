package org.galvilio.shared;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A note a user puts on a chart at a time. Deleted notes stay stored with the deleted flag set.
 */
@PersistenceCapable(detachable = "true")
public class ChartAnnotation implements Identifiable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The longest message, the length of the message column.
	 */
	private static final int MAX_LENGTH = 255;

	/**
	 * The height at which every note is drawn on a chart.
	 */
	private static final double VALUE = 1.0;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private int userId;

	@Persistent
	private long timestamp;

	@Persistent
	private String message;

	/**
	 * Starts false; only setDeleted changes it.
	 */
	@Persistent
	private boolean deleted;

	public ChartAnnotation(int userId, long timestamp, String message) {
		this.userId = userId;
		this.timestamp = timestamp;
		this.message = message;
	}

	public static int getMaxLength() {
		return MAX_LENGTH;
	}

	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Neither this nor the constructor checks the length; callers compare against getMaxLength(),
	 * as longer text does not fit the column.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public double getValue() {
		return VALUE;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * The long is taken as epoch milliseconds: ISO date, then 24-hour hours and minutes, in the
	 * default time zone.
	 */
	public String toString() {
		return String.format("%1$tF %1$tR", timestamp) + ": " + message;
	}
}
