/*
 * Locates one cell by z-axis, row and column coordinates, with a copy constructor that copies each
 * non-null coordinate through JCoreCoordinate's copy constructor and keeps null parts null.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

public class JCoreCoordinates { //ячейка с координатами

    /**
     * The JSON name is pinned to "zAxis" on both the field and the setter.
     */
    @JsonProperty("zAxis")
    private JCoreCoordinate zAxis; //z-axis, null по умолчанию
    private JCoreCoordinate row;    //row
    private JCoreCoordinate column; //column

    /**
     * A null source leaves all three coordinates null, the same as the no-arg constructor, so a
     * copy is never a half-filled object.
     */
    public JCoreCoordinates(JCoreCoordinates source) {
        if (source == null)
            return;

        if (source.getZAxis() != null)
            zAxis = new JCoreCoordinate(source.getZAxis());
        else
            zAxis = null;

        if (source.getRow() != null)
            row = new JCoreCoordinate(source.getRow());
        else
            row = null;

        if (source.getColumn() != null)
            column = new JCoreCoordinate(source.getColumn());
        else
            column = null;
    }

    public JCoreCoordinate getZAxis() {
        return zAxis;
    }

    public JCoreCoordinate getRow() {
        return row;
    }

    public JCoreCoordinate getColumn() {
        return column;
    }

    @JsonProperty("zAxis")
    public void setZAxis(JCoreCoordinate zAxis) {
        this.zAxis = zAxis;
    }

    public void setRow(JCoreCoordinate row) {
        this.row = row;
    }

    public void setColumn(JCoreCoordinate column) {
        this.column = column;
    }

    public JCoreCoordinates() {}
}
