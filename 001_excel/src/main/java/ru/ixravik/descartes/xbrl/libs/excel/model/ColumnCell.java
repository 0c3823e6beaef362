package ru.ixravik.descartes.xbrl.libs.excel.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.poi.ss.util.CellRangeAddress;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewColumn;

@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ColumnCell extends JsonCell {

    private JViewColumn column;

    /**
     * Serialized as "isAbstract" rather than the default "abstract" name taken from the boolean
     * getter.
     */
    @JsonProperty("isAbstract")
    private boolean isAbstract;

    @JsonIgnore
    private int horizontalMergeRange;

    public ColumnCell(JViewColumn column) {
        this.column = column;
    }

    @Override
    public CellRangeAddress getCellRangeAddress() {
        // A cached range is returned unchanged, so later changes to row, column or merge range are
        // not picked up. Example: column 2 with merge range 3 spans columns 2 to 4; merge range 0
        // covers the one cell.
        if (horizontalMergeRange == 0 || cellRangeAddress == null) {
            cellRangeAddress = new CellRangeAddress(
                    rowNumber,
                    rowNumber,
                    columnNumber,
                    columnNumber + Math.max(horizontalMergeRange, 1) - 1
            );
        }
        return cellRangeAddress;
    }

    @Override
    public ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint getConstraint() {
        return column.getEffectiveConstraint();
    }

}
