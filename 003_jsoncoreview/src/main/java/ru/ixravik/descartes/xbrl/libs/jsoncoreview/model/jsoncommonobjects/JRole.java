/*
 * Role with a label and a name. isNotGrid starts as false rather than null when nothing sets it.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects;

public class JRole {
    private String label;
    private String name;
    private Boolean isNotGrid = false;

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public Boolean getIsNotGrid() {
        return isNotGrid;
    }
}
