/*
 * Fixed set of dosage frequencies, each carrying a readable label that toString returns in place
 * of the constant name.
 */
package org.galvilio.shared;

/**
 * Catagories of the dosage frequency per drug, e.g. twice daily, every morning,
 * etc.
 */
public enum DosageFrequency {
    BEFORE_FOOD ("Before food"),
    TWICE_DAILY ("Twice daily"),
    EVERY_DAY ("Every day"),
    EVERY_MORNING ("Every morning"),
    EVERY_NIGHT ("Every night"),
    AFTER_FOOD ("After food"), 
    WHEN_REQUIRED ("When required"),
    FOUR_TIMES_DAILY ("Four times daily"),   
    EVERY_FOUR_HOURS ("Every four hours"), 
    THREE_TIMES_A_DAY ("Three times a day"),
    IMMEDIATELY ("Immediately");
    
    private String name;
    
    
    DosageFrequency(String name) {
        this.name = name;
    }
    
    /**
     * Returns the label passed to the constructor, so EVERY_NIGHT prints as "Every night" rather
     * than as its constant name.
     */
    public String toString() {
        return this.name;
    }
}
