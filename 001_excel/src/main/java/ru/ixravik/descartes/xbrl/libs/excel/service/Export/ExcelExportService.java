/*
 * Declares the JSON-to-Excel export: a list of AbstractJson views becomes one XSSFWorkbook.
 * Separate steps reset state, prepare POI data and value cells, and write column and value cells.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;

public interface ExcelExportService {
    XSSFWorkbook convertJson(List<AbstractJson> jsonViews, boolean isShowTechnicalLabel, boolean factNameSwitch, String entryPoint);
    void processSingleJsonView(boolean isShowTechnicalLabel);
    void resetVariables();
    void preparePOIData();
    
    void prepareValueCells();
    void writeColumnCells();
    void writeValueCells(boolean isShowTechnicalLabel);
}
