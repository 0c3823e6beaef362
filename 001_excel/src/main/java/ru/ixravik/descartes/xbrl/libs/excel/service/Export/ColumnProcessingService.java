/*
 * Declares how column header cells are built from a JsonView and then queried. Columns are kept
 * per layer: ColumnCell maps keyed by layer id, per-layer column offsets and sets of column
 * numbers grouped by type. reset clears this state between views.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.Map;
import java.util.Set;

import ru.ixravik.descartes.xbrl.libs.excel.model.ColumnCell;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;

public interface ColumnProcessingService {
    void prepareColumnCells(JsonView jsonView);
    /**
     * Receives an offset and a row number and returns an int, with layerColumns as the per-layer
     * map being filled.
     */
    int generateColumnDataForLayer(ColumnCell columnCell, int offset, int rowNumber, Map<String, ColumnCell> layerColumns);
    /**
     * Columns are addressed by layer id plus column number here and in findColumnIdByNumber.
     */
    ColumnCell findColumnCell(String layerId, int colNum);
    String findColumnIdByNumber(String layerId, int columnNumber);
    void reset();
    int getMaxColumnHeaderDepth();
    Map<String, ColumnCell> getColumns();
    Map<String, Set<Integer>> getTypesOfColumnNumbers();
    int getCurrentLayerStartColumn();
    Map<String, Integer> getLayerColumnOffsets();
    Map<String, Map<String, ColumnCell>> getLayerColumnsMap();
    JsonView getJsonView();
    boolean isRoleHaveRowsCodes();
}
