/*
 * Unchecked error whose message quotes a value that has no label.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview;

public class EnumValueNotFoundException extends RuntimeException{
    public EnumValueNotFoundException(String value) {
        super("No label found for value: " + value);
    }
}
