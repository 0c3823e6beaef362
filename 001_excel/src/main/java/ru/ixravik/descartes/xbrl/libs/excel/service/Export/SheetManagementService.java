/*
 * Declares creating a workbook's sheets from layers, returned in a map keyed by string, along with
 * sheet headers, sheet-name generation and a check for an existing name. Sheet names, full labels
 * and created sheets are read back through getters.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;

public interface SheetManagementService {
    
    /**
     * Takes the workbook, the layers, the view and a list of string ids together, so sheets are
     * made in one call.
     */
    Map<String, XSSFSheet> generateSheets(XSSFWorkbook workbook, List<JViewLayer> layers, 
                                          JsonView jsonView, List<String> ids);
    
    boolean isSheetNameExists(XSSFWorkbook workbook, String sheetName);
    
    void createSheetHeader(XSSFSheet sheet, XSSFWorkbook workbook, String sheetName, JsonView jsonView);
    
    String generateSheetName(JsonView jsonView);
    
    void enableLocks();
    
    void reset();
    
    int getNumber();
    
    List<String> getAllNamesSheets();
    
    Map<String, String> getSheetFullLabels();
    
    Map<String, XSSFSheet> getSheets();
}
