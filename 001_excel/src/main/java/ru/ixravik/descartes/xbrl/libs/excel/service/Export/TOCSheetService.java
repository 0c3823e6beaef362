/*
 * Declares building a table-of-contents sheet in a workbook for an entry point: creating it,
 * refilling it from a JsonView and full sheet labels, clearing and locking it, and laying out a
 * title and two tables. The second table is built from the list of data sheet names that
 * getDataSheets returns.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;

public interface TOCSheetService {
    void createTOCSheet(XSSFWorkbook wb, String entryPoint);
    
    void updateTOCSheet(XSSFWorkbook wb, JsonView jsonView, 
                       Map<String, String> sheetFullLabels, String entryPoint);
    
    void lockTOCSheet(XSSFSheet tocSheet, XSSFWorkbook wb);
    
    void clearTOCSheetData(XSSFSheet tocSheet);
    
    List<String> getDataSheets(XSSFWorkbook wb);
    
    void createEmptyFirstTOCTable(XSSFSheet sheet);
    
    void createFirstTOCTable(XSSFSheet sheet, JsonView jsonView);
    
    void createTOCTitle(XSSFSheet sheet);
    
    void createSecondTOCTable(XSSFSheet sheet, XSSFWorkbook wb, 
                             List<String> dataSheets, Map<String, String> sheetFullLabels);
    
    void autoSizeTOCColumns(XSSFSheet sheet);
}
