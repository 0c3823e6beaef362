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

/**
 * Styles separator columns and marks disabled cells on the exported sheets.
 */
public interface StyleManagementService {

    void styleSeparatorColumns(Sheet sheet, Set<Integer> layerColumns, int maxColumn);

    void simpleStyleSeparatorColumns(Sheet sheet, Set<Integer> layerColumns, int maxColumn);

    /**
     * Takes any boundary value type, so the ValuesAreaBoundaries map can be passed directly.
     */
    void finalCleanupSeparatorColumns(Map<Sheet, ?> tableBoundsPerSheet);

    int getLastRowFromBoundaries(Sheet sheet, Map<Sheet, ?> bounds);

    boolean hasDataInColumn(Sheet sheet, int columnIndex, int maxRows);

    boolean isEmptyStyle(CellStyle style);

    boolean isImportantCell(Sheet sheet, int rowIndex, int colIndex);

    void applyDisabledCells(Map<String, List<JsonRow>> rowsByLayer);

    boolean hasDisabledCells(JViewHeader header);

    /**
     * disabledCells has the shape of JViewHeader.getDisabledCells: layer header id mapped to
     * blocked column ids.
     */
    void applyDisabledCellsForRow(JsonRow row, String layerId, Map<String, ColumnCell> columnCells, Map<String, List<String>> disabledCells);

    String getCellValueType(JsonRow row, String columnId);

    /**
     * Takes Object, so a value type that is not already a string can be passed.
     */
    String getValueTypeFromCell(Object valueType);

    Set<Integer> getAllLayerColumns(Sheet sheet);
    
    int getMaxColumnFromSheet(Sheet sheet);
    
    JsonView getJsonView();
    
    XSSFWorkbook getWorkbook();
    
    SheetManagementService getSheetManagementService();
    
    ColumnProcessingService getColumnProcessingService();
    
    /**
     * Only the view can be replaced. The other collaborators are fixed.
     */
    void setJsonView(JsonView jsonView);
}
