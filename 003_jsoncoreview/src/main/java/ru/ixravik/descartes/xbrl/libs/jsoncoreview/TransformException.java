/*
 * Checked exception that carries no message or fields of its own.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview;

public class TransformException extends Exception{
}
