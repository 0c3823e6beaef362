/*
 * Declares writing RC codes into a sheet row, with separate paths for extended and non-extended
 * forms, finding table column bounds by layer id, and checking cells for emptiness. It exposes its
 * JsonView, rows, collaborating services and an integer-to-string code map through getters, and
 * two boolean flags can be set from outside.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

import ru.ixravik.descartes.xbrl.libs.excel.model.JsonRow;
import ru.ixravik.descartes.xbrl.libs.excel.model.ValueCell;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;

public interface RCCodeService {
    void initializeRcCodes();
    
    void writeRC();

    Row getRowRCCode();

    void setCellStyleRcCode(Row rowRCCode);

    void writeRcCodeForExtendForm(Row rowRCCode);

    void writeRcCodeNotForExtendForm(Row rowRCCode);

    /**
     * Takes the number of filled columns and the last code written, along with the target row.
     */
    void putAdditionalRcCodes(int filledColumnsCount, int lastRcCode, Row rowRCCode);

    Set<Integer> getAllTableColumns();

    boolean isCellEmpty(Cell cell);
    
    int findTableFirstColumn(String layerId);

    int findTableLastColumn(String layerId);

    void writeRCCodeForRows(Row row, ValueCell valueCell, Set<String> filter, int colNum);
    
    // Геттеры для доступа к полям
    JsonView getJsonView();
    Map<String, List<JsonRow>> getRows();
    ColumnProcessingService getColumnProcessingService();
    SheetManagementService getSheetManagementService();
    boolean isAddAdditionalRcCodes();
    boolean isRoleHaveColumnCodes();
    Map<Integer, String> getRcCodes();
    
    // Сеттеры
    void setAddAdditionalRcCodes(boolean addAdditionalRcCodes);
    void setRoleHaveColumnCodes(boolean roleHaveColumnCodes);
}
