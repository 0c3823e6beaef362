/*
 * Field annotation kept at runtime and marked as a Jackson bundle. Jackson therefore applies the
 * @JsonDeserialize below to any field carrying it, and that field is read through
 * NormalizeKeyDeserializer.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.annotations;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.extensions.NormalizeKeyDeserializer;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotationsInside
@JsonDeserialize(using = NormalizeKeyDeserializer.class)
public @interface NormalizeKey {
}
