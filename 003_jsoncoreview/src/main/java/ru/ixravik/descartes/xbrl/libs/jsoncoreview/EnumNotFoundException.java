/*
 * Unchecked error whose message names an enum id that was not found.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview;

public class EnumNotFoundException extends RuntimeException{
    public EnumNotFoundException(String id) {
        super("Enum with id " + id + " not found");
    }
}
