/*
 * Models a creatinine reading as a Reading subtype that fixes the short name, long name and units
 * sent to the superclass, so callers supply only patient, time, value, optional metadata and entry
 * method. Readings order among themselves by value.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

/**
 * A Creatinine orderable.
 */
@PersistenceCapable
public class CreatinineReading extends Reading implements Comparable<CreatinineReading> {

    private static final long serialVersionUID = -1205627947205012344L;
    private static final String SHORT_NAME = "Cr";
    private static final String LONG_NAME = "Creatinine";
    private static final String UNITS = "umol/l";


    public CreatinineReading(Patient patient,
                             long timestamp,
                             short value,
                             String metadata,
                             EntryMethod entryMethod) {

        super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, entryMethod);
    }

    public CreatinineReading(Patient patient, long timestamp, short value, EntryMethod entryMethod) {
        // Delegates with null metadata so both constructors go through the same superclass call.
        this(patient, timestamp, value, null, entryMethod);
    }

    // No-argument constructor for the persistence layer.
    public CreatinineReading() {}

    @Override
    public String toString() {
        return getShortName() + "=" + getValue() + getUnits();
    }

    @Override
    public int compareTo(CreatinineReading creatinineReading) {

        Short e1 = getValue().shortValue();
        Short e2 = creatinineReading.getValue().shortValue();

        // Orders by value alone, narrowed to short; patient and timestamp are ignored, so two
        // readings with equal values compare as 0.
        return Short.valueOf(e1).compareTo(e2);
    }
}
