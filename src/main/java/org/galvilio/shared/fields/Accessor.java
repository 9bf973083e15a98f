/*
 * Field annotation kept at runtime whose single string value can be read from the annotated field
 * through reflection.
 */
package org.galvilio.shared.fields;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Accessor {
    String value();
}
