/*
 * Prepares the data-table area of each exported sheet except the one named "ТОС". It repairs
 * invalid boundaries, writes a shared header row at row index 4, then walks rows from index 5 down
 * to the boundary bottom for every layer mapped to that sheet. On that walk it creates missing
 * cells in layer columns and sets header or value styles without changing existing values. Which
 * layers sit on a sheet is found by a reverse scan of the sheet map, so several layer ids can
 * share one sheet. Table column ranges come from RCCodeServiceImpl, column metadata from
 * ColumnProcessingService and styles from the static ExcelStyle constants.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

import ru.ixravik.descartes.xbrl.libs.excel.model.ColumnCell;
import ru.ixravik.descartes.xbrl.libs.excel.model.JsonRow;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ColumnProcessingService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ExcelStyle;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ExternalDataService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.SheetManagementService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.StyleManagementService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.TableDataAreaService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ValuesAreaBoundaries;

@Slf4j
public class TableDataAreaServiceImpl implements TableDataAreaService {

    /**
     * Value types that make a data cell count as a header; only hasRowHeaderData reads this set.
     */
    private final Set<String> HEADER_TYPES= Set.of("valueRowHierarchy", "columnPredefined", "columnRowHierarchy", "valueStatic", "valueNonAbstractDummyChild");

    @Override
    public void generateFillArea(
            Map<String, List<JsonRow>> rows,
            Map<Sheet, ValuesAreaBoundaries> valuesAreaBoundaries,
            ExternalDataService externalDataService,
            RCCodeServiceImpl rcCodeServiceImpl,
            SheetManagementService sheetManagementService,
            ColumnProcessingService columnProcessingService,
            StyleManagementService styleManagementService) {

        // values() of the layer-to-sheet map can hold the same sheet once per layer id mapped to
        // it, and the whole pass below then runs once per such mapping.
        for (Sheet sheet : sheetManagementService.getSheets().values()) {
            // Завжди пропускаємо "ТОС" з заголовками
            if ("ТОС".equals(sheet.getSheetName())) {
                continue;
            }

            // Every other sheet needs an entry in the boundaries map, since isValid is called on
            // the result without a null check.
            ValuesAreaBoundaries boundaries = valuesAreaBoundaries.get(sheet);

            // Проверка на корректность границ перед конвертацией
            if (!boundaries.isValid()) {
                // Если границы некорректны, устанавливаем их на разумные значения
                fixInvalidBoundaries(sheet, boundaries, sheetManagementService, columnProcessingService);
            }

            // The converted region is used only for the last row passed to separator styling;
            // processTableDataArea reads the bottom from boundaries directly.
            CellRangeAddress region = boundaries.toCellRangeAddress();

            // Проверка, что регион валиден после конвертации
            if (region.getFirstRow() > region.getLastRow() || region.getFirstColumn() > region.getLastColumn()) {
                log.error("ERROR: Invalid region after conversion: {}. Using default region.", region.formatAsString());
                // Если конвертация все равно дает некорректный регион, используем дефолтный
                region = new CellRangeAddress(4, 10, 0, 5);
            }

            // Column indexes that belong to layer data; only these columns get header and data
            // cells created or styled.
            Set<Integer> layerColumns = styleManagementService.getAllLayerColumns(sheet);

            // Создаем единую строку заголовков
            createHeaderRow(sheet, layerColumns, externalDataService, rcCodeServiceImpl, sheetManagementService);

            // Находим все layerId, обрабатываемые на этом листе
            List<String> layersOnSheet = findLayersOnSheet(sheet, sheetManagementService);

            // Обрабатываем данные для каждого layerId на листе
            for (String layerId : layersOnSheet) {
                // rows.get can return null for a layer with no rows, which processTableDataArea
                // treats as having no data.
                processTableDataArea(sheet, layerId, boundaries,
                        layerColumns, rows.get(layerId),
                        rcCodeServiceImpl, columnProcessingService);
            }

            // Styling separator columns
            styleManagementService.styleSeparatorColumns(sheet, layerColumns, Math.max(region.getLastRow(), 5));
        }
    }

    // Метод для исправления некорректных границ
    public void fixInvalidBoundaries(Sheet sheet, ValuesAreaBoundaries boundaries, SheetManagementService sheetManagementService, ColumnProcessingService columnProcessingService) {
        // Left and right come from the layer column metadata: the smallest column number and the
        // largest column number plus merge range. For columns 2 (merge 0) and 7 (merge 1) this
        // gives left 2 and right 8. The rows are always reset to 4 through 15.
        log.error("Fixing invalid boundaries for sheet: {}", sheet.getSheetName());

        // Пытаемся определить разумные границы на основе колонок слоев
        int maxColumn = 0;
        int minColumn = Integer.MAX_VALUE;

        for (String layerId : findLayersOnSheet(sheet, sheetManagementService)) {
            if (columnProcessingService.getLayerColumnsMap().containsKey(layerId)) {
                Map<String, ColumnCell> layerColumns = columnProcessingService.getLayerColumnsMap().get(layerId);
                for (ColumnCell columnCell : layerColumns.values()) {
                    minColumn = Math.min(minColumn, columnCell.getColumnNumber());
                    maxColumn = Math.max(maxColumn, columnCell.getColumnNumber() + columnCell.getHorizontalMergeRange());
                }
            }
        }

        // Если не нашли колонки, используем дефолтные значения
        if (minColumn == Integer.MAX_VALUE) {
            // No layer on this sheet had column metadata, so a ten-column default from column 0 is
            // used.
            minColumn = 0;
            maxColumn = 10;
        }

        // Обновляем границы
        boundaries.updateTop(4);
        boundaries.updateBottom(15);
        boundaries.updateLeft(minColumn);
        // Keeps the right edge from falling below the left edge.
        boundaries.updateRight(Math.max(minColumn, maxColumn));
    }

    public void createHeaderRow(Sheet sheet, Set<Integer> layerColumns,
                                       ExternalDataService externalDataService,
                                       RCCodeServiceImpl rcCodeServiceImpl,
                                       SheetManagementService sheetManagementService) {
        // The header row sits at index 4, the fifth sheet row, and an existing row is reused so
        // its cells survive.
        Row newHeaderRow = sheet.getRow(4);
        if (newHeaderRow == null) {
            newHeaderRow = sheet.createRow(4);
        }

        // Заполняем стандартные заголовки T и Z для всех layerId
        List<String> layersOnSheet = findLayersOnSheet(sheet, sheetManagementService);
        for (String layerId : layersOnSheet) {
            int tableFirstCol = rcCodeServiceImpl.findTableFirstColumn(layerId);
            int tableLastCol = rcCodeServiceImpl.findTableLastColumn(layerId);

            // A -1 from either lookup means the layer has no table range, so it gets no T or Z
            // header.
            if (tableFirstCol != -1 && tableLastCol != -1) {
                // Заголовок T = отчетный период
                String periodDisplayValue = externalDataService.getPeriodDisplayValue();
                // T goes in the table's first column and Z in its last. If both are the same
                // column, Z is not written because createHeaderCell skips cells that already hold
                // text.
                createHeaderCell(newHeaderRow, tableFirstCol, "T=" + periodDisplayValue);

                // Заголовок Z = код словаря
                String dictionaryCode = externalDataService.getDictionaryCodeForLayer(layerId);
                createHeaderCell(newHeaderRow, tableLastCol, "Z=" + dictionaryCode);
            }
        }

        // Стилизуем заголовки в колонках с данными
        for (int colNum = 0; colNum <= getMaxColumn(layerColumns); colNum++) {
            if (layerColumns.contains(colNum)) {
                createHeaderCell(newHeaderRow, colNum, "");
            }
        }
    }

    public void createHeaderCell(Row headerRow, int colNum, String value) {
        Cell cell = headerRow.getCell(colNum);
        // A cell is written only when it is missing or its string value is empty, so earlier
        // header text is never overwritten.
        if (cell == null || cell.getStringCellValue().isEmpty()) {
            if (cell == null) {
                cell = headerRow.createCell(colNum);
            }
            cell.setCellValue(value);
            cell.setCellStyle(ExcelStyle.header);
        }
    }

    public int getMaxColumn(Set<Integer> layerColumns) {
        // An empty set yields 0, so the header loop still checks column 0.
        return layerColumns.stream().mapToInt(Integer::intValue).max().orElse(0);
    }

    /**
     * Reverse lookup: the keys of every sheet-map entry whose value equals this sheet, in the
     * map's iteration order.
     */
    public List<String> findLayersOnSheet(Sheet sheet, SheetManagementService sheetManagementService) {
        return sheetManagementService.getSheets().entrySet().stream()
                .filter(entry -> entry.getValue().equals(sheet))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    public void processTableDataArea(Sheet sheet, String layerId, ValuesAreaBoundaries boundaries,
                                            Set<Integer> layerColumns, List<JsonRow> layerRows,
                                            RCCodeServiceImpl rcCodeServiceImpl,
                                            ColumnProcessingService columnProcessingService) {
        int tableFirstCol = rcCodeServiceImpl.findTableFirstColumn(layerId);
        int tableLastCol = rcCodeServiceImpl.findTableLastColumn(layerId);

        // Layers without a table column range are skipped entirely.
        if (tableFirstCol == -1 || tableLastCol == -1) {
            return;
        }

        // Флаг, указывающий, есть ли данные для этого layerId на текущем листе
        boolean hasData = layerRows != null && !layerRows.isEmpty();

        // Конечная строка берется из boundaries
        int startRow = 5;
        // Rows run from 5 through endRow inclusive; a bottom below 5 processes no rows when data
        // exists.
        int endRow = boundaries.getBottom();

        // Если данных нет, endRow должен быть не меньше startRow + 1
        if (!hasData) {
            // Without data at least rows 5 and 6 are visited; for example, a bottom of 3 becomes
            // 6.
            endRow = Math.max(endRow, startRow + 1);
        }

        // Обрабатываем каждую строку данных
        for (int rowNum = startRow; rowNum <= endRow; rowNum++) {
            Row row = sheet.getRow(rowNum);
            if (row == null) {
                row = sheet.createRow(rowNum);
            }

            // Находим JsonRow для текущей строки (если есть данные)
            JsonRow jsonRow = null;
            if (layerRows != null && !layerRows.isEmpty()) {
                // Пытаемся найти jsonRow по индексу (rowNum - startRow)
                int index = rowNum - startRow;
                // Rows are matched by position: sheet row 5 takes list index 0 and row 7 takes
                // index 2, while rows beyond the list size get null. hasRowHeaderData instead
                // matches on getRowNumber.
                if (index >= 0 && index < layerRows.size()) {
                    jsonRow = layerRows.get(index);
                }
            }

            // Обрабатываем столбцы слоя в диапазоне таблицы
            for (int colNum = tableFirstCol; colNum <= tableLastCol; colNum++) {
                if (layerColumns.contains(colNum)) {
                    Cell cell = row.getCell(colNum);

                    // Если ячейки нет - создаем ее с пустым значением
                    if (cell == null) {
                        // Only newly created cells get an empty value; existing cells keep their
                        // content and are only restyled below.
                        cell = row.createCell(colNum);
                        cell.setCellValue("");
                        cell.setCellStyle(ExcelStyle.value);
                    }

                    // Определяем стиль ячейки ТОЛЬКО для визуального оформления
                    boolean isHeaderCell = isHeaderCell(layerId, rowNum, colNum, layerRows, columnProcessingService);
                    boolean isRowHierarchy = false;

                    if (jsonRow != null) {
                        // Проверяем тип ячейки в JSON
                        String columnId = columnProcessingService.findColumnIdByNumber(layerId, colNum);
                        if (columnId != null) {
                            ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewValue vc =
                                    jsonRow.getOriginalRow().getColumnValues().get(columnId);
                            if (vc != null && "valueRowHierarchy".equals(vc.getValueType())) {
                                isRowHierarchy = true;
                            }
                        }
                    }

                    // Устанавливаем ТОЛЬКО СТИЛЬ, НЕ ТРОГАЕМ ЗНАЧЕНИЕ
                    if (isHeaderCell) {
                        cell.setCellStyle(ExcelStyle.header);
                    } else {
                        cell.setCellStyle(ExcelStyle.value);
                    }
                }
            }
        }
    }

    public boolean isHeaderCell(String layerId, int rowNum, int colNum, List<JsonRow> layerRows, ColumnProcessingService columnProcessingService) {
        // Checks run in this order: row 4 is always a header, then column metadata, then the row's
        // own JSON values.
        if (rowNum == 4) {
            return true;
        }

        ColumnCell columnCell = columnProcessingService.findColumnCell(layerId, colNum);
        if (columnCell != null) {
            if ("columnRowHierarchy".equals(columnCell.getColumn().getTypeLabel())) {
                return true;
            }
            // With a header depth of 2, rows 5 and 6 count as header rows for any column that has
            // metadata.
            if (rowNum <= 4 + columnProcessingService.getMaxColumnHeaderDepth()) {
                return true;
            }
        }

        return hasRowHeaderData(layerId, rowNum, colNum, layerRows, columnProcessingService);
    }

    public boolean hasRowHeaderData(String layerId, int rowNum, int colNum, List<JsonRow> layerRows, ColumnProcessingService columnProcessingService) {
        // Защита от NullPointerException
        if (layerRows == null) {
            return false;
        }

        // Ищем JsonRow по rowNumber, а не по индексу
        Optional<JsonRow> jsonRowOpt = layerRows.stream()
                .filter(row -> row.getRowNumber() == rowNum)
                .findFirst();

        // The first JsonRow whose getRowNumber equals the sheet row index is used; without a match
        // the cell is styled as a value.
        if (jsonRowOpt.isEmpty()) {
            return false;
        }

        JsonRow jsonRow = jsonRowOpt.get();
        // Находим информацию о текущей колонке
        ColumnCell columnCell = columnProcessingService.findColumnCell(layerId, colNum);
        if (columnCell == null) {
            return false;
        }

        // Получаем значение для этой колонки в этой строке
        ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewValue cellValue =
                jsonRow.getOriginalRow().getColumnValues().get(columnCell.getColumn().getId());

        // With no value for this column id the cell is not a header. Beyond the set lookup,
        // "valueStatic" is also accepted in any letter case.
        if (cellValue == null) {
            return false;
        }

        // Считаем заголовком, если тип значения входит в HEADER_TYPES или статический
        return HEADER_TYPES.contains(cellValue.getValueType()) ||
                "valueStatic".equalsIgnoreCase(cellValue.getValueType());
    }
}
