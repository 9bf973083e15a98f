/*
 * Field annotation kept at runtime that holds an array of classes, readable through reflection on
 * the field.
 */
package org.galvilio.shared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Parameters {
	Class<?>[] value();
}
