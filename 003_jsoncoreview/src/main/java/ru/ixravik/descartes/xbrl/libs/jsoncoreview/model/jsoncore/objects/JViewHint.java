/*
 * Mutable holder that pairs one FactCoordinate with a list of JHint entries. Both start null, and
 * the getter returns the list reference it was given, not a copy.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects;

import java.util.List;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.FactCoordinate;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JHint;

public class JViewHint {
	private FactCoordinate coordinate;
	private List<JHint> hints;

	public FactCoordinate getCoordinate() {
		return coordinate;
	}

	public List<JHint> getHints() {
		return hints;
	}

	public void setCoordinate(FactCoordinate coordinate) {
		this.coordinate = coordinate;
	}

	public void setHints(List<JHint> hints) {
		this.hints = hints;
	}
}
