/*
 * Represents an HDL lipid reading: constructors pass fixed names and units to the Reading
 * superclass along with a double value, toString renders it to one decimal place, and compareTo
 * orders readings by value.
 */
package org.galvilio.readings;

import javax.jdo.annotations.PersistenceCapable;

import org.galvilio.shared.Patient;

/**
 * An HDL Reading.
 */
@PersistenceCapable
public class HDLReading extends Reading implements Comparable<HDLReading> {

    private static final long serialVersionUID = -4637035190496838329L;
    private static final String SHORT_NAME = "HDL";
    private static final String LONG_NAME = "High Density Lipoprotein";
    private static final String UNITS = "mmol/l";

    public HDLReading(Patient patient,
                      long timestamp,
                      double value,
                      String metadata,
                      EntryMethod entryMethod) {

        super(patient, timestamp, value, SHORT_NAME, LONG_NAME, UNITS, metadata, entryMethod);
    }

    public HDLReading(Patient patient, long timestamp, double value, EntryMethod entryMethod) {
        this(patient, timestamp, value, null, entryMethod);
    }

    // No-argument constructor for the persistence layer.
    public HDLReading() {}

    @Override
    public String toString() {
        // %.1f rounds using the default locale, so a value of 1.24 prints as 1.2 and the decimal
        // separator may be a comma.
        return getShortName() + "=" + String.format("%.1f", getValue()) + getUnits();
    }

    @Override
    public int compareTo(HDLReading hdlReading) {

        Double e1 = getValue().doubleValue();
        Double e2 = hdlReading.getValue().doubleValue();

        // Orders by value only; Double.compareTo also places NaN above every other value.
        return Double.valueOf(e1).compareTo(e2);
    }
}
