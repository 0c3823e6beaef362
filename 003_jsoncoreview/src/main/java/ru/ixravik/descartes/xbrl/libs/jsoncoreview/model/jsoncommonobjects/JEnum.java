/*
 * Read-only holder of one enum entry: its value, a label, a technical label, and an int order that
 * defaults to 0.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects;

public class JEnum {
    private String value;

    private String label;
    private String technicalLabel;
    private int order;

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getTechnicalLabel() {
        return technicalLabel;
    }

    public int getOrder() {
        return order;
    }
}
