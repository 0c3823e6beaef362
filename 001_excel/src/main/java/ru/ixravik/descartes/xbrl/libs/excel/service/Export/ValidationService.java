package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.descartes.xbrl.libs.excel.model.JsonCell;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;

/**
 * Интерфейс сервиса для работы с валидацией данных и генерацией справочников в Excel-файле.
 * <p>
 * Сервис отвечает за:
 * <ul>
 *   <li>Генерацию справочных значений для перечислений (enum) и их размещение в специальном листе</li>
 *   <li>Вычисление формул ссылок на диапазоны ячеек справочников</li>
 *   <li>Автоматическое добавление выпадающих списков (dropdown) с ограничениями на ввод данных</li>
 *   <li>Управление конфигурацией ограничений для ячеек JSON-вью</li>
 * </ul>
 * <p>
 * Используется в процессе формирования Excel-представления JSON-данных для обеспечения
 * целостности вводимых данных через предопределенные значения перечислений.
 */
public interface ValidationService {
    
    /**
     * Fills the enum value lists that dropdown constraints refer to.
     */
    void generateEnumReferences(JsonView jsonView);
    
    String evaluateReferenceFormula(int row, int valueCount, XSSFSheet sheet);
    
    /**
     * Keys are sheet cells. Each value is the JSON cell whose constraint applies to that cell.
     */
    void addConstraints(Map<Cell, JsonCell> cells);
    
    /**
     * listFormula is the list source for a dropdown over addressList on the given sheet.
     */
    void addDropDownListConstraint(CellRangeAddressList range, 
                                   String referenceFormula, XSSFSheet sheet);
    
    void reset();
    
    XSSFWorkbook getWorkbook();
    
    SheetManagementService getSheetManagementService();
    
    /**
     * Name of the sheet that holds the enum value lists.
     */
    String getCONSTRAINTS_SHEET();
    
    Map<String, String> getEnumReferences();
}
