/*
 * Stores one set of glucose limits for a patient: a target, a minimum and a maximum reading, each
 * held as a BloodGlucoseProfileReading. Only the patient's id is kept, not the Patient object. The
 * fetch group "profileReadings" lets a query load all three readings at once.
 */
package org.galvilio.shared;

import java.io.Serializable;

import javax.jdo.annotations.FetchGroup;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.galvilio.readings.BloodGlucoseProfileReading;

/**
 * A patient's blood glucose target, minimum and maximum set at one time; any of the three may be
 * null.
 */
@PersistenceCapable(detachable = "true")
@FetchGroup(name = "profileReadings", members = { @Persistent(name = "targetBGL"), @Persistent(name = "minimumBGL"),
		@Persistent(name = "maximumBGL") })
public class BloodGlucoseProfile implements Identifiable, Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private int patientID;

	@Persistent
	private long timestamp;

	// Dependent, so deleting the profile also deletes these readings; the same reading object must
	// not be shared with another profile.
	@Persistent(dependent = "true")
	private BloodGlucoseProfileReading targetBGL;

	@Persistent(dependent = "true")
	private BloodGlucoseProfileReading minimumBGL;

	@Persistent(dependent = "true")
	private BloodGlucoseProfileReading maximumBGL;

	public BloodGlucoseProfile(Patient patient, long timestamp, BloodGlucoseProfileReading targetBGL,
			BloodGlucoseProfileReading minimumBGL, BloodGlucoseProfileReading maximumBGL) {
		// Needs a non-null patient, and reads its id at construction time: a patient not yet
		// stored gives whatever id it holds then.
		this.patientID = patient.getId();
		this.timestamp = timestamp;
		this.targetBGL = targetBGL;
		this.minimumBGL = minimumBGL;
		this.maximumBGL = maximumBGL;
	}

	public int getId() {
		return id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public BloodGlucoseProfileReading getTargetBGL() {
		return targetBGL;
	}

	public BloodGlucoseProfileReading getMinimumBGL() {
		return minimumBGL;
	}

	public BloodGlucoseProfileReading getMaximumBGL() {
		return maximumBGL;
	}

	public String toString() {
		// An unset limit prints as "null", e.g. "[BloodGlucoseProfile: target null, minimum ...".
		return "[BloodGlucoseProfile: target " + targetBGL + ", minimum " + minimumBGL + ", maximum " + maximumBGL + "]";
	}
}
