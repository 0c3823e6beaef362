/*
 * Runtime field marker read by the deserialization problem handler. Each flag enables one shape
 * conversion when the field's JSON token has the wrong type.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TransformExpected {
    boolean disabledCellsFromListToMap() default false;
    boolean reestrLinksFromStringToList() default false;
}
