/*
 * Holds one cell's value as strings: label, unit id, decimals, precision and value text, with a
 * copy constructor that copies all five references.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects;

import com.fasterxml.jackson.annotation.JsonInclude;

public class JCoreValue {

    /**
     * Only label is left out of JSON output when null; under the mapper's default inclusion, the
     * other fields are written even when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String label;
    private String unitId;
    private String decimal;
    private String precision;
    private String value;

    /**
     * A null source leaves all fields null; otherwise the five string references are copied, which
     * is enough because strings do not change.
     */
    public JCoreValue(JCoreValue source) {
        if (source == null)
            return;

        label = source.label;
        unitId = source.unitId;
        decimal = source.decimal;
        precision = source.precision;
        value = source.value;
    }

    public String getLabel() {
        return label;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getDecimal() {
        return decimal;
    }

    public String getPrecision() {
        return precision;
    }

    public String getValue() {
        return value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setDecimal(String decimal) {
        this.decimal = decimal;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The no-arg constructor lets a JSON reader create instances, since the copy constructor
     * removes the implicit one.
     */
    public JCoreValue() {}
}
