/*
 * Pairs a cell's coordinates with its value; the copy constructor copies both parts through their
 * own copy constructors.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

public class JCellValue {
    private JCoreCoordinates key = new JCoreCoordinates();
    /**
     * Read and written under the JSON name "value" instead of the field name.
     */
    @JsonProperty("value")
    private JCoreValue valueInfo = new JCoreValue();

    /**
     * A null source keeps the fresh empty key and value from the field initializers, while null
     * parts of a non-null source become null in the copy.
     */
    public JCellValue(JCellValue source) {
        if (source != null) {
            key = source.getKey() != null ? new JCoreCoordinates(source.getKey()) : null;
            valueInfo = source.getValueInfo() != null ? new JCoreValue(source.getValueInfo()) : null;
        }
    }

    public JCoreCoordinates getKey() {
        return key;
    }

    public JCoreValue getValueInfo() {
        return valueInfo;
    }

    public void setKey(JCoreCoordinates key) {
        this.key = key;
    }

    @JsonProperty("value")
    public void setValueInfo(JCoreValue valueInfo) {
        this.valueInfo = valueInfo;
    }

    public JCellValue() {}
}
