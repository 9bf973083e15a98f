/*
 * Supported insulin kinds, each paired with a display label that toString returns, so FAST_ACTING
 * prints as "Fast-acting".
 */
package org.galvilio.shared;

/**
 * Types of insulin supported by the system.
 */
public enum InsulinType {
    BACKGROUND ("Background"), 
    FAST_ACTING ("Fast-acting"),
    HUMALOG ("Humalog"),
    NOVORAPID ("Novorapid"),
    APIDRA ("Apidra"),
    LANTUS ("Lantus"),
    DETEMIR ("Detemir"),
    UNKNOWN ("Unknown");
    
    private String name;

    private InsulinType(String name) {
        this.name = name;
    }
    
    @Override
    public String toString() {
        return name;
    }
}
