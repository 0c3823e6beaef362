/*
 * Wraps a view row and builds one ValueCell per column value, each carrying the constraint that
 * applies to it; rowNumber, sheetId and values stay out of JSON.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewRow;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewValue;

@Data
public class JsonRow {

    public JsonRow(JViewRow row, Map<String, ColumnCell> columns) {
        originalRow = row;
        // Field initializers run before this body even though they are declared below it, so
        // values is already an empty map here.
        for (Map.Entry<String, JViewValue> columnValue : row.getColumnValues().entrySet()) {
            ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint effectiveConstraint = null;
            try {
                // If the key has no entry in columns, the entry has no column, or the lookup
                // throws for any other reason, the exception is swallowed and the row's constraint
                // is used.
                effectiveConstraint = columns.get(columnValue.getKey()).getColumn().getEffectiveConstraint();
            } catch (Exception e) {
                // no usable column constraint; the row constraint is used below
            }
            if (effectiveConstraint == null) {
                effectiveConstraint = row.getEffectiveConstraint();
            }
            var valueCell = new ValueCell(columnValue.getValue(), effectiveConstraint);
            // The keys come from one map, so each appears once and putIfAbsent adds every column
            // value.
            values.putIfAbsent(columnValue.getKey(), valueCell);

        }
    }

    private JViewRow originalRow;

    @JsonIgnore
    private int rowNumber;

    @JsonIgnore
    private String sheetId;

    @JsonIgnore
    private HashMap<String, ValueCell> values = new HashMap<>();
}
