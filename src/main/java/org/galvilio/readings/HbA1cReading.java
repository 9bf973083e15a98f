/*
 * Holds a glycated hemoglobin percentage as a Reading, supplying the fixed short name, long name
 * and percent units to the superclass. Its text output shows one decimal place, and readings sort
 * by value.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

/**
 * An HbA1c Reading.
 */
@PersistenceCapable
public class HbA1cReading extends Reading implements Comparable<HbA1cReading> {

    private static final long serialVersionUID = -8355541001716026124L;
    private static final String SHORT_NAME = "HbA1c";
    private static final String LONG_NAME = "Glycated Hemoglobin";
    private static final String UNITS = "%";

    public HbA1cReading(Patient patient,
                        long timestamp,
                        double value,
                        String metadata,
                        EntryMethod entryMethod) {

        super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, entryMethod);
    }

    public HbA1cReading(Patient patient, long timestamp, double value, EntryMethod entryMethod) {
        // The four-argument form stores null metadata through the main constructor.
        this(patient, timestamp, value, null, entryMethod);
    }

    // No-argument constructor for the persistence layer.
    public HbA1cReading() {}

    @Override
    public String toString() {
        // With a value of 6.54, %.1f yields 6.5, so the result is the short name, then =6.5, then
        // the units.
        return getShortName() + "=" + String.format("%.1f", getValue()) + getUnits();
    }

    @Override
    public int compareTo(HbA1cReading hbA1cReading) {

        Double e1 = getValue().doubleValue();
        Double e2 = hbA1cReading.getValue().doubleValue();

        // Ties on value return 0 regardless of patient or timestamp.
        return Double.valueOf(e1).compareTo(e2);
    }
}
