package org.galvilio.readings;

/**
 * The method used to enter the reading - MANUAL or AUTOMATIC
 */
public enum EntryMethod {

    MANUAL("MANUAL"),
    AUTOMATIC("AUTOMATIC");

    private String entryMethod;

    /**
     * Each constant stores text identical to its own name.
     */
    EntryMethod(String s) {
        entryMethod = s;
    }

}
