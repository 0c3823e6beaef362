/*
 * Applies locked or editable cell styles to rows already written to sheets, driven by each source
 * row's blocking flags. applyCellLocks walks every row of every layer and hands it to
 * applyRowLocks, which resolves the sheet, the physical row and that sheet's values-area
 * boundaries, returning without change when any of them is missing. A non-empty blocked-column
 * list locks only cells in columns of those types; otherwise a fully blocked row has every
 * existing cell from the layer's left bound to its last column restyled. Sheets, column maps and
 * value types come from the three injected services, which must already be filled before these
 * methods run.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import ru.ixravik.descartes.xbrl.libs.excel.model.JsonRow;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ColumnProcessingService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ExcelStyle;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.LockManagementService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.SheetManagementService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.StyleManagementService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ValuesAreaBoundaries;

public class LockManagementServiceImpl implements LockManagementService {

    private final SheetManagementService sheetManagementService;
    private final ColumnProcessingService columnProcessingService;
    private final StyleManagementService styleManagementService;

    private static final String VALUE_ROW_HIERARCHY = "valueRowHierarchy";
    /**
     * Only cells whose value type is in this set keep the editable value style; every other type
     * is treated as non-editable.
     */
    private static final Set<String> EDITABLE_TYPES = Set.of("valueUser", "valueNonAbstractDummyChild");

    public LockManagementServiceImpl(
            SheetManagementService sheetManagementService,
            ColumnProcessingService columnProcessingService,
            StyleManagementService styleManagementService) {
        this.sheetManagementService = sheetManagementService;
        this.columnProcessingService = columnProcessingService;
        this.styleManagementService = styleManagementService;
    }

    @Override
    public void applyCellLocks(Map<String, List<JsonRow>> rows, Map<Sheet, ValuesAreaBoundaries> valuesAreaBoundaries) {
        // Map keys are layer ids, which later select the layer's column offset and column-number
        // lookup for each row.
        for (Map.Entry<String, List<JsonRow>> entry : rows.entrySet()) {
            String layerId = entry.getKey();
            List<JsonRow> layerRows = entry.getValue();

            for (JsonRow jsonRow : layerRows) {
                applyRowLocks(jsonRow, layerId, valuesAreaBoundaries);
            }
        }
    }

    @Override
    public void applyRowLocks(JsonRow jsonRow, String layerId, Map<Sheet, ValuesAreaBoundaries> valuesAreaBoundaries) {
        Map<String, XSSFSheet> sheets = sheetManagementService.getSheets();
        if (sheets == null)
            return;

        XSSFSheet sheet = sheets.get(jsonRow.getSheetId());
        if (sheet == null)
            return;

        Row excelRow = sheet.getRow(jsonRow.getRowNumber());
        if (excelRow == null)
            return;

        ValuesAreaBoundaries boundaries = valuesAreaBoundaries.get(sheet);
        if (boundaries == null)
            return;

        // The blocked-column list is checked first, so a row that also has the all-row flag gets
        // only those columns locked. A row with neither flag keeps its existing styles.
        List<String> blockedColumns = jsonRow.getOriginalRow().getBlockedColumns();

        if (blockedColumns != null && !blockedColumns.isEmpty()) {
            lockSpecificColumns(jsonRow, layerId, blockedColumns);
        } else if (jsonRow.getOriginalRow().isAllRowBlocked()) {
            lockNonEditableCellsInRow(jsonRow, layerId, boundaries);
        }
    }

    public void lockNonEditableCellsInRow(JsonRow jsonRow, String layerId, ValuesAreaBoundaries range) {
        Map<String, XSSFSheet> sheets = sheetManagementService.getSheets();
        if (sheets == null)
            return;

        XSSFSheet sheet = sheets.get(jsonRow.getSheetId());
        if (sheet == null)
            return;

        Row excelRow = sheet.getRow(jsonRow.getRowNumber());
        if (excelRow == null || range == null)
            return;

        // The left bound is relative to the layer's first column, and the row ends at the layer's
        // last column. Both bounds are inclusive. Cells that were never created are skipped rather
        // than made.
        int layerOffset = columnProcessingService.getLayerColumnOffsets().getOrDefault(layerId, 0);
        // The right bound is the largest column number among the layer's columns, falling back to
        // the boundaries' right edge when the layer has no columns. For example, offset 3, left
        // bound 2 and layer columns 3 to 9 give a loop over columns 5 to 9.
        int layerRight = columnProcessingService.getLayerColumnsMap().getOrDefault(layerId, Map.of()).values().stream()
                .mapToInt(c -> c.getColumnNumber()).max().orElse(range.getRight());
        for (int columnNumber = layerOffset + range.getLeft(); columnNumber <= layerRight; columnNumber++) {
            Cell cell = excelRow.getCell(columnNumber);
            if (cell == null)
                continue;

            // The column number is mapped back to a column id so the row's value type for that
            // column can be looked up.
            String columnId = columnProcessingService.findColumnIdByNumber(layerId, columnNumber);
            String cellValueType = styleManagementService.getCellValueType(jsonRow, columnId);

            // Unlike lockColumnIfNotHierarchy, this branch also resets editable cells to the value
            // style, and it locks hierarchy cells and cells with no value type.
            if (!isEditableCell(cellValueType)) {
                cell.setCellStyle(ExcelStyle.locked);
            } else {
                cell.setCellStyle(ExcelStyle.value);
            }
        }
    }

    @Override
    public void lockEntireRow(JsonRow jsonRow, String layerId, ValuesAreaBoundaries range) {
        // Delegates unchanged, so editable cells in the row are still left editable rather than
        // locked.
        lockNonEditableCellsInRow(jsonRow, layerId, range);
    }

    @Override
    public void lockSpecificColumns(JsonRow jsonRow, String layerId, List<String> blockedColumns) {
        Map<String, XSSFSheet> sheets = sheetManagementService.getSheets();
        if (sheets == null)
            return;

        XSSFSheet sheet = sheets.get(jsonRow.getSheetId());
        if (sheet == null)
            return;

        Row excelRow = sheet.getRow(jsonRow.getRowNumber());
        if (excelRow == null || blockedColumns == null)
            return;

        // Entries are column types, not ids; each maps to absolute column numbers that are not
        // filtered by layer. Types with no known columns are skipped.
        for (String blockedColumnType : blockedColumns) {
            Set<Integer> columnNumbers = columnProcessingService.getTypesOfColumnNumbers()
                    .get(blockedColumnType);
            if (columnNumbers != null) {
                for (Integer columnNumber : columnNumbers) {
                    lockColumnIfNotHierarchy(jsonRow, layerId, excelRow, columnNumber);
                }
            }
        }
    }

    @Override
    public void lockColumnIfNotHierarchy(JsonRow jsonRow, String layerId, Row excelRow, int columnNumber) {
        Cell cell = excelRow.getCell(columnNumber);
        if (cell == null)
            return;

        String columnId = columnProcessingService.findColumnIdByNumber(layerId, columnNumber);
        String cellValueType = styleManagementService.getCellValueType(jsonRow, columnId);

        // This path only ever adds a lock and never restores the value style. Hierarchy cells and
        // cells without a value type keep whatever style they already had.
        if (!VALUE_ROW_HIERARCHY.equals(cellValueType) && cellValueType != null &&
                !isEditableCell(cellValueType)) {
            cell.setCellStyle(ExcelStyle.locked);
        }
    }

    // Set.of rejects null lookups, so a missing value type counts as non-editable
    private boolean isEditableCell(String cellValueType) {
        return cellValueType != null && EDITABLE_TYPES.contains(cellValueType);
    }
}
