/*
 * Base for a spreadsheet cell tied to a sheet, a row and column position, an optional merged range
 * and a lock flag; subclasses supply the cell's constraint.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import lombok.Getter;
import lombok.Setter;

import org.apache.poi.ss.util.CellRangeAddress;

@Getter
@Setter
public abstract class JsonCell {

    protected CellRangeAddress cellRangeAddress;

    protected String sheetId;

    protected int columnNumber;

    protected int rowNumber;

    protected boolean isLocked;

    public abstract ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint getConstraint();
}
