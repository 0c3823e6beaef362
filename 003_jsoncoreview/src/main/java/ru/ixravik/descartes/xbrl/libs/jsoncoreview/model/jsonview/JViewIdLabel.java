/*
 * Shared id-and-label contract; JViewColumn implements it.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview;

public interface JViewIdLabel {

	String getId();

	String getLabel();

}
