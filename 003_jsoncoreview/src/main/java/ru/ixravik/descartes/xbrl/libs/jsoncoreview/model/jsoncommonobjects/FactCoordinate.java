package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects;

/**
 * Where a fact stands in a view: the column id, the row key and the layer id.
 */
public class FactCoordinate {
    private String coordinateX;
    private String coordinateY;
    private String coordinateZ;

    public String getCoordinateX() {
        return coordinateX;
    }

    public String getCoordinateY() {
        return coordinateY;
    }

    public String getCoordinateZ() {
        return coordinateZ;
    }

    public void setCoordinateX(String coordinateX) {
        this.coordinateX = coordinateX;
    }

    public void setCoordinateY(String coordinateY) {
        this.coordinateY = coordinateY;
    }

    public void setCoordinateZ(String coordinateZ) {
        this.coordinateZ = coordinateZ;
    }
}
