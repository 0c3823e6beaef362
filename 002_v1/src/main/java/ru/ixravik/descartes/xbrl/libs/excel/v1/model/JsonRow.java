package ru.ixravik.descartes.xbrl.libs.excel.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewRow;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewValue;

/**
 * Класс, представляющий одну строку данных. 
 */
@Data
@ToString
@EqualsAndHashCode
public class JsonRow {
    /**
     * Исходная строка из json 
     */
    private JViewRow originalRow;
    /**
     * Номер строки в таблице
     */
    @JsonIgnore
    private int rowNumber;
    /**
     * Идентификатор листа Excel
     */
    @JsonIgnore
    private String sheetId;
    /**
     * Карта значений, где ключом является идентификатор колонки
     */
    @JsonIgnore
    private HashMap<String, ValueCell> values = new HashMap<>();
    
    /**
     * Создает объект строки на основе исходной строки, привязывая ячейки со значениями к колонкам.
     * @param row исходная строка
     * @param columns колонки, которые находятся в текущем блоке, где будет находиться строка
     */
    public JsonRow(JViewRow row, Map<String,ColumnCell> columns) {
        this.originalRow = row;
        for (Map.Entry<String, JViewValue> columnValue : row.getColumnValues().entrySet()) {
            Constraint effectiveConstraint = null;
            // Any exception falls through to the row constraint, including a column id missing
            // from columns.
            try {
               effectiveConstraint = columns.get(columnValue.getKey()).getColumn().getEffectiveConstraint();
            } catch (Exception e) {
                // если нет колонки, то пойдет с constraint на строке
            }
            // The row constraint is also used when the column has no effective constraint of its
            // own.
            if (effectiveConstraint == null)
                effectiveConstraint = row.getEffectiveConstraint();
            var valueCell = new ValueCell(columnValue.getValue(), effectiveConstraint);
            // values is empty here and map keys are unique, so each column id gets exactly one
            // cell.
            values.putIfAbsent(columnValue.getKey(), valueCell);
        }
    }
}
