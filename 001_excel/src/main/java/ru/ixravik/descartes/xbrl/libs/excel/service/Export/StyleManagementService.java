/*
 * Declares styling passes over exported sheets: formatting separator columns up to a last row, a
 * final cleanup over every sheet of a boundaries map, and applying disabled cells to JsonRow data
 * per layer. Helpers test column data, empty styles and important cells, read value types from
 * rows or raw cell values, and find a sheet's layer columns and its maximum column.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.descartes.xbrl.libs.excel.model.ColumnCell;
import ru.ixravik.descartes.xbrl.libs.excel.model.JsonRow;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewHeader;

public interface StyleManagementService {

    void styleSeparatorColumns(Sheet sheet, Set<Integer> layerColumns, int lastRow);

    void simpleStyleSeparatorColumns(Sheet sheet, Set<Integer> layerColumns, int lastRow);

    /**
     * The value type is left open, so any map keyed by Sheet is accepted, such as the Map<Sheet,
     * ValuesAreaBoundaries> used by the other export services.
     */
    void finalCleanupSeparatorColumns(Map<Sheet, ?> valuesAreaBoundaries);

    int getLastRowFromBoundaries(Sheet sheet, Map<Sheet, ?> valuesAreaBoundaries);

    boolean hasDataInColumn(Sheet sheet, int colNum, int lastRow);

    boolean isEmptyStyle(CellStyle style);

    boolean isImportantCell(Sheet sheet, int rowNum, int colNum);

    void applyDisabledCells(Map<String, List<JsonRow>> rows);

    boolean hasDisabledCells(JViewHeader rowType);

    void applyDisabledCellsForRow(JsonRow jsonRow, String layerId, Map<String, ColumnCell> layerColumns, Map<String, List<String>> disabledCells);

    String getCellValueType(JsonRow jsonRow, String columnId);

    String getValueTypeFromCell(Object cellValue);

    Set<Integer> getAllLayerColumns(Sheet sheet);
    
    int getMaxColumnFromSheet(Sheet sheet);
    
    JsonView getJsonView();
    
    XSSFWorkbook getWorkbook();
    
    SheetManagementService getSheetManagementService();
    
    ColumnProcessingService getColumnProcessingService();
    
    void setJsonView(JsonView jsonView);
}
