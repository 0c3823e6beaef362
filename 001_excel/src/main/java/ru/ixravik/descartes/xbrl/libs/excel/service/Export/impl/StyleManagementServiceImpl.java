/*
 * Styles the export workbook's cells once its data sheets are filled. It pads each sheet's rows
 * with separator-styled cells outside the columns that belong to layers, and it marks the cells
 * that row types declare disabled. Layer ids map to their sheets through the injected
 * SheetManagementService and to their ColumnCell maps through ColumnProcessingService, so both
 * must be filled before these methods run. The styles are static ExcelStyle fields and must
 * already be prepared. applyDisabledCells also needs jsonView to be set through its setter,
 * because the constructor does not take it. Read failures on cells and boundary objects yield
 * empty or fallback values instead of exceptions.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.descartes.xbrl.libs.excel.model.ColumnCell;
import ru.ixravik.descartes.xbrl.libs.excel.model.JsonRow;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ColumnProcessingService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ExcelStyle;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.SheetManagementService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.StyleManagementService;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewHeader;

@Slf4j
public class StyleManagementServiceImpl implements StyleManagementService {

    /**
     * Mutable so the view can be supplied after construction; while it is null, applyDisabledCells
     * logs an error and does nothing.
     */
    @Getter @Setter private JsonView jsonView;
    @Getter private final XSSFWorkbook workbook;
    @Getter private final SheetManagementService sheetManagementService;
    @Getter private final ColumnProcessingService columnProcessingService;

    // Конструктор с DI
    public StyleManagementServiceImpl(
            XSSFWorkbook workbook,
            SheetManagementService sheetManagementService,
            ColumnProcessingService columnProcessingService) {
        this.workbook = workbook;
        this.sheetManagementService = sheetManagementService;
        this.columnProcessingService = columnProcessingService;
    }

    /**
     * Применяет стиль separatorStyle к пустым ячейкам вне слоев до края таблицы
     */
    @Override
    public void styleSeparatorColumns(Sheet sheet, Set<Integer> layerColumns, int lastRow) {
        // Вычисляем максимальную колонку для следования до самого правого края
        int maxColumn = Math.max(getMaxColumnFromSheet(sheet),
                sheet.getRow(0) != null ? sheet.getRow(0).getLastCellNum() + 5 : 0);

        // maxColumn is the larger of the widest getLastCellNum on the sheet and row 0's
        // getLastCellNum plus five. If row 0 ends at index 7 (getLastCellNum 8) and no row is
        // wider, it is 13, and the inner loop covers columns 0 to 13 inclusive. Missing rows up to
        // lastRow are created so that every row gets separator cells.
        for (int rowNum = 0; rowNum <= lastRow; rowNum++) {
            Row row = sheet.getRow(rowNum);
            if (row == null) {
                row = sheet.createRow(rowNum);
            }

            // Проверяем ВСЕ колонки до края таблицы
            for (int colNum = 0; colNum <= maxColumn; colNum++) {
                // Пропускаем ячейки в колонках с данными слоев
                if (layerColumns.contains(colNum)) continue;

                // Missing cells get an empty value and the separator style. An existing cell is
                // restyled only when its text is empty and isImportantCell rejects it, so rows 0
                // to 4 and cells carrying the export's own styles keep their look.
                Cell cell = row.getCell(colNum);
                if (cell == null) {
                    // Создаем пустую ячейку
                    cell = row.createCell(colNum);
                    cell.setCellValue("");
                    cell.setCellStyle(ExcelStyle.separatorStyle);
                } else {
                    // Проверяем, пуста ли ячейка
                    String value = getCellValueAsString(cell);
                    if (value.isEmpty() && !isImportantCell(sheet, rowNum, colNum)) {
                        cell.setCellStyle(ExcelStyle.separatorStyle);
                    }
                }
            }
        }
    }

    // Вспомогательный метод для получения значения ячейки
    private String getCellValueAsString(Cell cell) {
        if (cell == null) return "";

        // Turns any cell into text so emptiness can be tested. A whole-number numeric such as 3.0
        // becomes "3", while 2.5 stays "2.5", and date-formatted numerics use Date.toString. A
        // formula is read first as a string and, if that throws, as a number. Any other failure is
        // logged with the cell position and returns an empty string, which callers treat as empty.
        try {
            switch (cell.getCellType()) {
                case STRING:
                    return cell.getStringCellValue();
                case NUMERIC:
                    if (DateUtil.isCellDateFormatted(cell)) {
                        return cell.getDateCellValue().toString();
                    }
                    double numericValue = cell.getNumericCellValue();
                    if (numericValue == (long) numericValue) {
                        return String.valueOf((long) numericValue);
                    }
                    return String.valueOf(numericValue);
                case BOOLEAN:
                    return String.valueOf(cell.getBooleanCellValue());
                case FORMULA:
                    try {
                        return cell.getStringCellValue();
                    } catch (Exception e) {
                        return String.valueOf(cell.getNumericCellValue());
                    }
                case BLANK:
                    return "";
                default:
                    return "";
            }
        } catch (Exception e) {
            log.warn("Ошибка при получении значения ячейки [строка={}, колонка={}]: {}",
                    cell.getRowIndex(), cell.getColumnIndex(), e.getMessage());
            return "";
        }
    }

    /**
     * Создает отсутствующие ячейки, не относящиеся к слоям, со стилем separatorStyle
     */
    @Override
    public void simpleStyleSeparatorColumns(Sheet sheet, Set<Integer> layerColumns, int lastRow) {
        // Вычисляем максимальную колонку с данными на листе
        int maxColumn = Math.max(getMaxColumnFromSheet(sheet),
                sheet.getRow(0) != null ? sheet.getRow(0).getLastCellNum() + 5 : 0);

        // Uses the same column bound and row creation as styleSeparatorColumns, but fills only
        // missing cells; cells that already exist keep their style whatever their content.
        for (int rowNum = 0; rowNum <= lastRow; rowNum++) {
            Row row = sheet.getRow(rowNum);
            if (row == null) {
                row = sheet.createRow(rowNum);
            }

            // Проверяем ВСЕ колонки от 0 до края таблицы
            for (int colNum = 0; colNum <= maxColumn; colNum++) {
                // Пропускаем колонки, принадлежащие слоям
                if (layerColumns.contains(colNum)) continue;

                Cell cell = row.getCell(colNum);
                if (cell == null) {
                    // Создаем и стилизуем ячейку
                    cell = row.createCell(colNum);
                    cell.setCellValue(""); // Важно установить пустое значение
                    cell.setCellStyle(ExcelStyle.separatorStyle);
                }
            }
        }
    }

    /**
     * Применяет разделительный стиль ко всем листам после полного заполнения данными
     */
    @Override
    public void finalCleanupSeparatorColumns(Map<Sheet, ?> valuesAreaBoundaries) {
        // For each registered sheet except the TOC sheet, it gathers that sheet's layer columns
        // and its bottom row from the boundary map, then pads it with simpleStyleSeparatorColumns.
        // Every map value is visited, so a sheet registered under several layer ids is padded once
        // per id.
        for (Sheet sheet : sheetManagementService.getSheets().values()) {
            // Пропускаем ТОС лист
            if ("ТОС".equals(sheet.getSheetName())) continue;

            // Получаем колонки, принадлежащие слоям
            Set<Integer> layerColumns = getAllLayerColumns(sheet);

            // Получаем последнюю строку с данными на листе (из valuesAreaBoundaries)
            int lastRow = getLastRowFromBoundaries(sheet, valuesAreaBoundaries);

            // Обрабатываем ячейки листа
            simpleStyleSeparatorColumns(sheet, layerColumns, lastRow);
        }
    }

    /**
     * Получает последнюю строку с данными из границ valueAreaBoundary
     */
    @Override
    public int getLastRowFromBoundaries(Sheet sheet, Map<Sheet, ?> valuesAreaBoundaries) {
        // The boundary type is not known here, so getBottom is found by reflection. An Integer
        // result is raised to at least the sheet's last row: bottom 40 with last row 35 gives 40,
        // and bottom 20 gives 35. A missing entry, a non-Integer result or a logged reflection
        // error falls back to getLastRowNum.
        Object boundaries = valuesAreaBoundaries.get(sheet);
        if (boundaries != null) {
            try {
                Method method = boundaries.getClass().getMethod("getBottom");
                Object result = method.invoke(boundaries);
                if (result instanceof Integer) {
                    return Math.max((Integer) result, sheet.getLastRowNum());
                }
            } catch (Exception e) { log.error(e.getMessage()); }
        }
        return sheet.getLastRowNum();
    }

    /**
     * Проверяет, есть ли данные в колонке
     */
    @Override
    public boolean hasDataInColumn(Sheet sheet, int colNum, int lastRow) {
        // Scans rows 0 to lastRow. A cell counts as data if it is not BLANK, or if it is BLANK but
        // its style has a fill or a top or bottom border. Missing rows and cells are skipped.
        for (int rowNum = 0; rowNum <= lastRow; rowNum++) {
            Row row = sheet.getRow(rowNum);
            if (row != null) {
                Cell cell = row.getCell(colNum);
                if (cell != null && (cell.getCellType() != CellType.BLANK ||
                        !isEmptyStyle(cell.getCellStyle()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Проверяет, является ли стиль пустым
     */
    @Override
    public boolean isEmptyStyle(CellStyle style) {
        // Only the fill pattern and the top and bottom borders are checked; left and right
        // borders, fonts and formats do not count. A null style is empty, and a style that throws
        // while being read counts as non-empty.
        if (style == null) return true;
        try {
            return style.getFillPattern() == FillPatternType.NO_FILL &&
                    style.getBorderTop() == BorderStyle.NONE &&
                    style.getBorderBottom() == BorderStyle.NONE;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Проверяет, является ли ячейка важной (служебной, не разделительной)
     */
    @Override
    public boolean isImportantCell(Sheet sheet, int rowNum, int colNum) {
        // Строки заголовков - важные
        if (rowNum <= 4) return true;

        // Rows 0 to 4 were already returned as important above. Below them, a cell is important if
        // its style equals one of the listed ExcelStyle styles, or otherwise if it is not BLANK. A
        // missing row, a missing cell or a null style is unimportant.
        Row row = sheet.getRow(rowNum);
        if (row != null) {
            Cell cell = row.getCell(colNum);
            if (cell != null && cell.getCellStyle() != null) {
                CellStyle style = cell.getCellStyle();
                // Проверяем наши стили
                if (style.equals(ExcelStyle.header) ||
                        style.equals(ExcelStyle.value) ||
                        style.equals(ExcelStyle.locked) ||
                        style.equals(ExcelStyle.disabled) ||
                        style.equals(ExcelStyle.headerRegistryTable) ||
                        style.equals(ExcelStyle.headerDictionary) ||
                        style.equals(ExcelStyle.rcCodes)) {
                    return true;
                }

                // Иначе важна только непустая ячейка
                return cell.getCellType() != CellType.BLANK;
            }
        }

        return false;
    }

    /**
     * Применяет стиль disabled к отключенным ячейкам строк всех листов
     */
    @Override
    public void applyDisabledCells(Map<String, List<JsonRow>> rows) {
        log.debug("=== APPLYING DISABLED CELLS STYLING ===");

        // Both the disabled style and jsonView are set outside this class, so they are checked
        // before any row is touched. The map key is a layer id, which also keys the layer column
        // map and the sheet map.
        if (ExcelStyle.disabled == null) {
            log.error("ERROR: ExcelStyle.disabled is null! Check ExcelStyle.prepareStyles()");
            return;
        }

        if (jsonView == null || jsonView.getRowTypes() == null) {
            log.error("ERROR: jsonView or rowTypes is null!");
            return;
        }

        for (Map.Entry<String, List<JsonRow>> sheetRows : rows.entrySet()) {
            String layerId = sheetRows.getKey();

            // Получаем layerColumnsMap для данного листа
            Map<String, ColumnCell> layerColumns = columnProcessingService.getLayerColumnsMap().get(layerId);
            if (layerColumns == null) {
                log.debug("No layer columns found for layer: {}", layerId);
                continue;
            }

            // Проходим по всем строкам данных
            for (JsonRow jsonRow : sheetRows.getValue()) {
                // A row's key header type id selects its row type in jsonView. Rows with no id,
                // with an unknown type or with an empty disabledCells map are skipped, as are
                // whole layers that have no column map.
                String keyHeaderTypeId = jsonRow.getOriginalRow().getKeyHeaderTypeId();
                if (keyHeaderTypeId == null) continue;

                // Находим тип строки
                JViewHeader rowType = jsonView.getRowTypes().get(keyHeaderTypeId);
                if (rowType == null || !hasDisabledCells(rowType)) continue;

                // Применяем стиль disabled, если valueType НЕ "valueRowHierarchy"
                applyDisabledCellsForRow(jsonRow, layerId, layerColumns, rowType.getDisabledCells());
            }
        }
    }

    /**
     * Проверяет наличие отключенных ячеек в RowType
     */
    @Override
    public boolean hasDisabledCells(JViewHeader rowType) {
        return rowType.getDisabledCells() != null &&
                !rowType.getDisabledCells().isEmpty();
    }

    /**
     * Применяет стиль disabled к конкретным ячейкам строки
     */
    @Override
    public void applyDisabledCellsForRow(JsonRow jsonRow, String layerId,
                                         Map<String, ColumnCell> layerColumns,
                                         Map<String, List<String>> disabledCells) {
        // The sheet is found by layerId and the row by the JsonRow's row number; a row never
        // written to the sheet is logged and skipped.
        Sheet sheet = sheetManagementService.getSheets().get(layerId);
        Row excelRow = sheet.getRow(jsonRow.getRowNumber());
        if (excelRow == null) {
            log.debug("No Excel row found for row number: {}", jsonRow.getRowNumber());
            return;
        }

        // Для каждого типа модификатора
        for (List<String> disabledHeaderTypeIds : disabledCells.values()) {
            // Для каждого disabled headerTypeId в disabledCells
            for (String disabledHeaderTypeId : disabledHeaderTypeIds) {
                // Находим ВСЕ колонки с этим headerTypeId
                List<ColumnCell> disabledColumnCells = layerColumns.values().stream()
                        .filter(columnCell -> disabledHeaderTypeId.equals(columnCell.getColumn().getHeaderTypeId()))
                        .collect(Collectors.toList());

                if (disabledColumnCells.isEmpty()) {
                    log.debug("No columns found for disabled headerTypeId: {}", disabledHeaderTypeId);
                    continue;
                }

                // Применяем стиль disabled ко всем найденным колонкам, если valueType != "valueRowHierarchy"
                for (ColumnCell columnCell : disabledColumnCells) {
                    // The disabledCells keys play no part here: every header type id in every list
                    // is matched against the columns' header type ids, and one id can hit several
                    // columns. Only cells that already exist are restyled. A cell whose value has
                    // valueType valueRowHierarchy keeps its style, while a null valueType, such as
                    // for a column with no value in this row, still gets the disabled style.
                    Cell excelCell = excelRow.getCell(columnCell.getColumnNumber());
                    if (excelCell != null) {
                        // Проверяем valueType для этой строки и колонки
                        String valueType = getCellValueType(jsonRow, columnCell.getColumn().getId());

                        // Применяем стиль только если valueType НЕ равен "valueRowHierarchy"
                        if (!"valueRowHierarchy".equals(valueType)) {
                            excelCell.setCellStyle(ExcelStyle.disabled);
                        }
                    }
                }
            }
        }
    }

    /**
     * Получает valueType для конкретной ячейки (столбца + строки)
     */
    @Override
    public String getCellValueType(JsonRow jsonRow, String columnId) {
        // The column id keys the original row's column values. A null id, a null map or an absent
        // key gives null, which applyDisabledCellsForRow treats as not valueRowHierarchy.
        if (columnId == null) return null;

        Map<String, ?> columnValues = jsonRow.getOriginalRow().getColumnValues();
        if (columnValues != null && columnValues.containsKey(columnId)) {
            Object cellValue = columnValues.get(columnId);
            // Пытаемся извлечь valueType через рефлексию
            return getValueTypeFromCell(cellValue);
        }
        return null;
    }

    /**
     * Извлекает valueType из объекта ячейки
     */
    @Override
    public String getValueTypeFromCell(Object cellValue) {
        try {
            // The value's class is not fixed, so getValueType is called reflectively. A null
            // value, a missing method or a non-String result all end in the catch and return null.
            Method method = cellValue.getClass().getMethod("getValueType");
            return (String) method.invoke(cellValue);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Возвращает все колонки, принадлежащие слоям данного листа
     */
    @Override
    public Set<Integer> getAllLayerColumns(Sheet sheet) {
        Set<Integer> layerColumns = new HashSet<>();

        // A sheet can be registered under several layer ids, so every id whose sheet equals this
        // one is collected and their column numbers are merged into one set. An id contributes
        // only if it has both an offset entry and a column map.
        for (String layerId : sheetManagementService.getSheets().entrySet().stream()
                .filter(entry -> entry.getValue().equals(sheet))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList())) {

            if (columnProcessingService.getLayerColumnOffsets().containsKey(layerId) &&
                    columnProcessingService.getLayerColumnsMap().containsKey(layerId)) {

                Map<String, ColumnCell> columns = columnProcessingService.getLayerColumnsMap().get(layerId);
                for (ColumnCell columnCell : columns.values()) {
                    layerColumns.add(columnCell.getColumnNumber());
                }
            }
        }

        return layerColumns;
    }

    /**
     * Вычисляет максимальный номер колонки на листе
     */
    @Override
    public int getMaxColumnFromSheet(Sheet sheet) {
        // getLastCellNum is one past the last cell index and -1 for an empty row, so starting at 0
        // makes an empty sheet return 0. A sheet whose widest row ends at index 9 returns 10.
        int maxColumn = 0;
        for (int i = 0; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row != null && row.getLastCellNum() > maxColumn) {
                maxColumn = row.getLastCellNum();
            }
        }
        return maxColumn;
    }
}
