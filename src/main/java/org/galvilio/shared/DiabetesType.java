package org.galvilio.shared;

/**
 * The type of diabetes that a patient may have. A patient can have either type
 * 1, type 2, secondary diabetes, or unknown.
 */
public enum DiabetesType {
    TYPE_1 ("1"),
    TYPE_2 ("2"),
    SECONDARY ("S"),
    UNKNOWN ("Not Known");

    private String name;

    /**
     * The code, not the constant name, is what toString returns, e.g. "S" for SECONDARY.
     */
    DiabetesType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
