/*
 * Records a patient's height in metres as a Reading and rejects negative values at construction.
 * Unlike the other readings here, its text form leads with the timestamp and appends metadata when
 * present; sorting is by value.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

/**
 * A Height reading.
 */
@PersistenceCapable
public class HeightReading extends Reading implements Comparable<HeightReading> {

    private static final long serialVersionUID = 5248184626180451903L;
    private static final String SHORT_NAME = "Height";
    private static final String LONG_NAME = "Height";
    private static final String UNITS = "m";

    public HeightReading(Patient patient,
                         long timestamp,
                         double value,
                         String metadata,
                         EntryMethod entryMethod) {

        super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, entryMethod);

        // The check runs only after super(...) because Java requires the superclass call first;
        // zero passes, and a negative value throws, so the object never reaches the caller.
        if (value < 0.0d) {
            throw new IllegalArgumentException("bG must be greater than 0. value=" + value);
        }
    }

    public HeightReading(Patient patient, long timestamp, double value, EntryMethod entryMethod) {
        this(patient, timestamp, value, null, entryMethod);
    }

    // No-argument constructor for the persistence layer.
    public HeightReading() {}

    @Override
    public String toString() {
        // %1$tF %1$tR formats the single timestamp argument twice, as year-month-day then 24-hour
        // hour:minute in the default time zone; " - " plus metadata is added only when metadata is
        // not the empty string.
        return String.format("%1$tF %1$tR", getTimestamp()) + ": " + getShortName() + "=" + String.format(
                "%.1f", getValue()) + getUnits() + (!getMetadata().equals("") ? " - " + getMetadata() : "");
    }

    @Override
    public int compareTo(HeightReading heightReading) {

        Double e1 = getValue().doubleValue();
        Double e2 = heightReading.getValue().doubleValue();

        return Double.valueOf(e1).compareTo(e2);
    }
}
