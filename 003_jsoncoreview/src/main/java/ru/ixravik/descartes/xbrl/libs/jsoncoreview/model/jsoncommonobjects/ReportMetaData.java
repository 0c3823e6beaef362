/*
 * Report-level metadata: an identifier and the hints attached to cells.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects;

import java.util.ArrayList;
import java.util.List;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JViewHint;

public class ReportMetaData {
    /**
     * Package-private, unlike the other field, so classes in this package can read and set it
     * directly.
     */
    String identifier;
    /**
     * Starts empty, so a report without hints gives an empty list rather than null.
     */
    private List<JViewHint> cellHints = new ArrayList<>();

    public String getIdentifier() {
        return identifier;
    }

    public List<JViewHint> getCellHints() {
        return cellHints;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setCellHints(List<JViewHint> cellHints) {
        this.cellHints = cellHints;
    }
}
