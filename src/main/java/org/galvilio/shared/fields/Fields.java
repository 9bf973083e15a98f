package org.galvilio.shared.fields;

/**
 * Common type for the per-entity field enums; it has no members.
 */
public interface Fields {
    /* marker interface only */
}
