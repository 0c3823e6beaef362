/*
 * Models a sheet cell holding a view value and its core constraint, whose merged area can span
 * several rows of one column.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.poi.ss.util.CellRangeAddress;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewValue;

/**
 * Equality and hashing use only value, constraint and verticalMergeRange, not inherited position
 * fields.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ValueCell extends JsonCell {
    private JViewValue value;
    private ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint constraint;
    @JsonIgnore
    private int verticalMergeRange = 1;

    public ValueCell(JViewValue value, ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint constraint) {
        this.value = value;
        this.constraint = constraint;
    }

    /**
     * Built once and cached: row 5 with range 3 gives rows 5 to 7 in one column; later position or
     * range changes aren't reflected.
     */
    @Override
    public CellRangeAddress getCellRangeAddress() {
        if (cellRangeAddress == null) {
            cellRangeAddress = new CellRangeAddress(rowNumber, rowNumber + verticalMergeRange - 1, columnNumber, columnNumber);
        }
        return cellRangeAddress;
    }

    @Override
    public ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint getConstraint() {
        return constraint;
    }

}
