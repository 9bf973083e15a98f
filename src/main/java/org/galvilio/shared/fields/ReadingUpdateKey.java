/*
 * Field annotation kept at runtime, readable through reflection; its single value ties the
 * annotated field to one ReadingFields constant.
 */
package org.galvilio.shared.fields;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ReadingUpdateKey {
    ReadingFields value();
}
