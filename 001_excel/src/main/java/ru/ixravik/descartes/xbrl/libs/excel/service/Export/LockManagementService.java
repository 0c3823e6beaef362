/*
 * Declares how exported JsonRow data is locked on its sheets for a given layer id: whole rows
 * within a sheet's ValuesAreaBoundaries, chosen blocked columns, or one Excel column. Two entry
 * points apply the locks per row or across a map of row lists.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import ru.ixravik.descartes.xbrl.libs.excel.model.JsonRow;

public interface LockManagementService {
    
    void applyRowLocks(JsonRow jsonRow, String layerId, Map<Sheet, ValuesAreaBoundaries> valuesAreaBoundaries);
    

    void applyCellLocks(Map<String, List<JsonRow>> rows, 
                        Map<Sheet, ValuesAreaBoundaries> valuesAreaBoundaries);
    
    void lockEntireRow(JsonRow jsonRow, String layerId, ValuesAreaBoundaries range);
    
    void lockSpecificColumns(JsonRow jsonRow, String layerId, List<String> blockedColumns);
    
    void lockColumnIfNotHierarchy(JsonRow jsonRow, String layerId, Row excelRow, int columnNumber);
}
