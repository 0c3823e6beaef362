package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.Map;
import java.util.Set;

import ru.ixravik.descartes.xbrl.libs.excel.model.ColumnCell;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;

/**
 * Stateful: reset() and the getters show that results are kept between calls rather than returned.
 */
public interface ColumnProcessingService {
    void prepareColumnCells(JsonView rows);
    int generateColumnDataForLayer(ColumnCell parentColumnCell, int layerNumber, int startColumn, Map<String, ColumnCell> columns);
    ColumnCell findColumnCell(String code, int columnNumber);
    String findColumnIdByNumber(String elr, int currentMergeColumn);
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
