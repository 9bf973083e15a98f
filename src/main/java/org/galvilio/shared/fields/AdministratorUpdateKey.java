/*
 * Field annotation kept at runtime; its single value ties the annotated field to one
 * AdministratorFields constant, though that enum declares none.
 */
package org.galvilio.shared.fields;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdministratorUpdateKey {
    AdministratorFields value();
}
