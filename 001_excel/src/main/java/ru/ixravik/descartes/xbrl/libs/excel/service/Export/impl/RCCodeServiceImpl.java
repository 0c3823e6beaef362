/*
 * Writes RC codes into an Excel sheet built from a JsonView: one row of codes above the table
 * columns, and one code for each data row. writeRC drives the column path. It rebuilds the shared
 * rcCodes map from the column layout of every layer in rows, then finds or creates the code row on
 * the first layer's sheet and styles its cells. It then writes header codes through either the
 * extended-form branch or the other branch, which can also number the remaining empty columns with
 * unused integers. The public steps read rcCodes, so initializeRcCodes must run before the styling
 * and writing methods are called on their own. writeRCCodeForRows does not use that map; it relies
 * on a set owned by the caller so that each row code is written at most once.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import ru.ixravik.descartes.xbrl.libs.excel.model.ColumnCell;
import ru.ixravik.descartes.xbrl.libs.excel.model.JsonCell;
import ru.ixravik.descartes.xbrl.libs.excel.model.JsonRow;
import ru.ixravik.descartes.xbrl.libs.excel.model.ValueCell;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ColumnProcessingService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ExcelStyle;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.RCCodeService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.SheetManagementService;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewColumn;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewHeader;

/**
 * Lombok generates getters for every instance field and setters only for the non-final ones, so
 * the two flags and the code row index can be changed after construction and take effect on the
 * next writeRC call.
 */
@Slf4j
@Getter
@Setter
public class RCCodeServiceImpl implements RCCodeService {

    // Общий JSON с метаданными
    private final JsonView jsonView;

    // Сгруппированные строки по слоям
    private final Map<String, List<JsonRow>> rows;

    // Сервис обработки колонок
    private final ColumnProcessingService columnProcessingService;

    // Сервис управления листами Excel
    private final SheetManagementService sheetManagementService;

    /**
     * Признак необходимости добавления дополнительных кодов РЦ для незаполненных ячеек
     */
    private boolean isAddAdditionalRcCodes;

    /**
     * Признак наличия у роли кодов колонок
     */
    private boolean isRoleHaveColumnCodes;

    /**
     * Номер строки для размещения кодов колонок
     */
    private int numRowForColumnsCode;

    /**
     * Идентификаторы типов заголовков по номерам колонок (по убыванию номера)
     */
    private final Map<Integer, String> rcCodes;

    /**
     * Columns whose type label equals this value hold RC codes themselves; they are left out of
     * both rcCodes and the table column set.
     */
    private final static String COLUMN_RC_CODE = "columnRcCode";
    /**
     * Hierarchy columns are left out of the table column set only when
     * isStaticLabelHierarchyColumn finds them static; open hierarchy columns still receive a
     * generated code.
     */
    private final static String COLUMN_ROW_HIERARCHY = "columnRowHierarchy";

    /**
     * Collaborators are stored by reference; rows decides which layers are processed and, through
     * its first key, which sheet receives the column codes.
     */
    public RCCodeServiceImpl(JsonView jsonView,
                             Map<String, List<JsonRow>> rows,
                             ColumnProcessingService columnProcessingService,
                             SheetManagementService sheetManagementService,
                             boolean isAddAdditionalRcCodes,
                             boolean isRoleHaveColumnCodes,
                             int numRowForColumnsCode) {
        this.jsonView = jsonView;
        this.rows = rows;
        this.columnProcessingService = columnProcessingService;
        this.sheetManagementService = sheetManagementService;
        this.isAddAdditionalRcCodes = isAddAdditionalRcCodes;
        this.isRoleHaveColumnCodes = isRoleHaveColumnCodes;
        this.numRowForColumnsCode = numRowForColumnsCode;
        // The reversed comparator keeps keys in descending column order, e.g. columns 3, 5, 4
        // iterate as 5, 4, 3; values may be null, and writeRC uses that to pick its branch.
        this.rcCodes = new TreeMap<>((o1, o2) -> Integer.compare(o2, o1));
    }

    /**
     * Инициализация кодов РЦ для колонок
     */
    @Override
    public void initializeRcCodes() {
        // Cleared first so that a repeated writeRC call keeps no columns from an earlier layout.
        rcCodes.clear();
        // Only layers that have rows are scanned, and layers missing from the column map are
        // skipped; when two layers use the same column number, the one iterated later overwrites
        // the entry.
        for (String layerId : rows.keySet()) {
            Map<String, ColumnCell> layerColumns = columnProcessingService.getLayerColumnsMap().get(layerId);
            if (layerColumns != null) {
                for (ColumnCell columnCell : layerColumns.values()) {
                    // Abstract columns get no header code here, though getAllTableColumns still
                    // includes them for generated numbering.
                    if (!columnCell.getColumn().isAbstract()) {
                        if(!COLUMN_RC_CODE.equals(columnCell.getColumn().getTypeLabel())) {
                            // headerTypeId can be null; such an entry still marks the column and
                            // switches writeRC to the non-extended branch.
                            rcCodes.put(columnCell.getColumnNumber(), columnCell.getColumn().getHeaderTypeId());
                        }
                    }
                }
            }
        }
        log.debug("Total RC columns: {}", rcCodes.size());
    }

    /**
     * Вставка кодов РЦ в строку с кодами колонок
     */
    @Override
    public void writeRC() {
        if (!isRoleHaveColumnCodes) {
            log.debug("Skipping RC codes: roleHasColumnCodes={}", isRoleHaveColumnCodes);
            return;
        }
        // Rebuilt on each call so the codes follow the current layout in columnProcessingService.
        initializeRcCodes();
        if (rcCodes.isEmpty()) {
            log.debug("No RC codes to write");
            return;
        }
        // Reached only with a non-empty rcCodes, which implies rows has at least one key, as
        // getRowRCCode requires.
        Row rowRCCode = getRowRCCode();
        if (rowRCCode == null) {
            log.warn("Row for RC codes not found");
            return;
        }
        setCellStyleRcCode(rowRCCode);
        // The form counts as extended only when every column has a header type id; a single null
        // sends all columns through writeRcCodeNotForExtendForm, the only branch that can add
        // generated codes.
        boolean isNotExtendForm = rcCodes.values().stream().anyMatch(Objects::isNull);
        log.debug("Writing RC codes: isNotExtendForm={}, isAddAdditionalRcCodes={}", isNotExtendForm, isAddAdditionalRcCodes);
        if (!isNotExtendForm) {
            writeRcCodeForExtendForm(rowRCCode);
        } else {
            writeRcCodeNotForExtendForm(rowRCCode);
        }
    }

    /**
     * Получить строку с кодами РЦ
     */
    @Override
    public Row getRowRCCode() {
        // Uses the sheet of the first key in the iteration order of rows; rows must be non-empty
        // and that layer must have a sheet in sheetManagementService, or this line throws.
        Sheet targetSheet = sheetManagementService.getSheets()
                .get(rows.entrySet().stream().findFirst().get().getKey());
        // POI returns null for a row that was never created, so the row is created on demand and
        // reused afterwards; numRowForColumnsCode is a zero-based POI row index.
        if (targetSheet.getRow(numRowForColumnsCode) == null) {
            return targetSheet.createRow(numRowForColumnsCode);
        }
        return targetSheet.getRow(numRowForColumnsCode);
    }

    /**
     * Установить стиль ячеек с кодами РЦ
     */
    @Override
    public void setCellStyleRcCode(Row rowRCCode) {
        if (rowRCCode == null) {
            return;
        }
        Set<Integer> tableColumns = getAllTableColumns();
        log.debug("Setting RC style for {} table columns", tableColumns.size());
        // Only columns in rcCodes are styled here; other table columns are not touched by this
        // method.
        for (int colNum : rcCodes.keySet()) {
            Cell cell = rowRCCode.getCell(colNum);
            if (cell == null) {
                cell = rowRCCode.createCell(colNum);
            }
            // The check uses equals, so a style equal to ExcelStyle.rcCodes is left in place
            // rather than reassigned.
            if (cell.getCellStyle() != null && cell.getCellStyle().equals(ExcelStyle.rcCodes)) {
                continue;
            }
            cell.setCellStyle(ExcelStyle.rcCodes);
        }
    }

    /**
     * Записать коды РЦ для расширенной формы
     */
    @Override
    public void writeRcCodeForExtendForm(Row rowRCCode) {
        if (rowRCCode == null) {
            return;
        }
        log.debug("Writing RC codes for extend form, {} codes", rcCodes.size());
        for (Map.Entry<Integer, String> entry : rcCodes.entrySet()) {
            int colNum = entry.getKey();
            String headerTypeId = entry.getValue();
            // The cell is created even when no code is found, so every rcCodes column exists in
            // the row afterwards.
            Cell cell = rowRCCode.getCell(colNum);
            if (cell == null) {
                cell = rowRCCode.createCell(colNum);
            }
            if (headerTypeId != null) {
                JViewHeader jViewHeader = jsonView.getColumnTypes().get(headerTypeId);
                if (jViewHeader != null && jViewHeader.getRcCode() != null) {
                    String rcCode = jViewHeader.getRcCode();
                    try {
                        // Numeric codes become numeric cells: "12" writes 12, "0" or "-3" clear
                        // the cell to an empty string, and "A1" or a number beyond int range is
                        // kept as text by the catch.
                        int numericRcCode = Integer.parseInt(rcCode);
                        if (numericRcCode > 0) {
                            cell.setCellValue(numericRcCode);
                            log.trace("Set RC code {} at column {}", numericRcCode, colNum);
                        } else {
                            log.trace("Skipping non-positive RC code {} at column {}", numericRcCode, colNum);
                            cell.setCellValue("");
                        }
                    } catch (NumberFormatException e) {
                        cell.setCellValue(rcCode);
                        log.trace("Set RC code string '{}' at column {}", rcCode, colNum);
                    }
                } else {
                    // An unknown header type, or a header without a code, leaves the cell as it
                    // was.
                    log.trace("No RC code found for headerTypeId: {}", headerTypeId);
                }
            }
        }
    }

    /**
     * Записать коды РЦ для нерасширенной формы
     */
    @Override
    public void writeRcCodeNotForExtendForm(Row rowRCCode) {
        if (rowRCCode == null) {
            return;
        }
        log.debug("Writing RC codes for non-extend form");

        int count = 0;
        int lastRcCode = 0;
        boolean hasValidCodes = false;

        // Entries are sorted by descending column, the same order rcCodes already iterates, so
        // lastRcCode ends as the code of the leftmost column holding a positive numeric code.
        List<Map.Entry<Integer, String>> sortedEntries = new ArrayList<>(rcCodes.entrySet());
        sortedEntries.sort((o1, o2) -> Integer.compare(o2.getKey(), o1.getKey()));

        for (Map.Entry<Integer, String> entry : sortedEntries) {
            int colNum = entry.getKey();
            String headerTypeId = entry.getValue();

            Cell cell = rowRCCode.getCell(colNum);
            if (cell == null) {
                cell = rowRCCode.createCell(colNum);
            }

            // A null headerTypeId leaves a freshly created blank cell, which putAdditionalRcCodes
            // later treats as empty and numbers.
            if (headerTypeId != null) {
                JViewHeader jViewHeader = jsonView.getColumnTypes().get(headerTypeId);
                if (jViewHeader != null && jViewHeader.getRcCode() != null) {
                    String rcCodeStr = jViewHeader.getRcCode();
                    try {
                        int rcCode = Integer.parseInt(rcCodeStr);
                        if (rcCode > 0) {
                            lastRcCode = rcCode;
                            cell.setCellValue(lastRcCode);
                            count++;
                            hasValidCodes = true;
                            log.trace("Set RC code {} at column {} (from header)", lastRcCode, colNum);
                        } else {
                            log.warn("Non-positive RC code {} found for headerTypeId: {}, skipping",
                                    rcCode, headerTypeId);
                            // Written as an empty text cell, which putAdditionalRcCodes also
                            // treats as empty, so with the flag on it receives a generated number.
                            cell.setCellValue("");
                        }
                    } catch (NumberFormatException e) {
                        log.warn("Non-numeric RC code format: {}", rcCodeStr);
                        // Text codes count as filled; putAdditionalRcCodes keeps them because
                        // their text is non-empty.
                        cell.setCellValue(rcCodeStr);
                        count++;
                        hasValidCodes = true;
                    }
                }
            }
        }

        log.debug("Calling putAdditionalRcCodes: isAddAdditionalRcCodes={}, filledColumns={}, lastRcCode={}",
                isAddAdditionalRcCodes, count, lastRcCode);

        // Generated codes are added only in this branch and only when the flag is set.
        if (isAddAdditionalRcCodes) {
            putAdditionalRcCodes(count, lastRcCode, rowRCCode);
        }
    }


    /**
     * Проставить дополнительные коды РЦ для ВСЕХ пустых ячеек в таблице
     */
    @Override
    public void putAdditionalRcCodes(int filledColumnsCount, int lastRcCode, Row rowRCCode) {
        if (rowRCCode == null) {
            return;
        }

        // Candidate columns come from getAllTableColumns rather than rcCodes, so columns left out
        // of rcCodes, such as abstract ones, can also receive generated codes.
        Set<Integer> tableColumns = getAllTableColumns();
        if (tableColumns.isEmpty()) {
            log.debug("No table columns found");
            return;
        }

        // Получаем все колонки таблицы и сортируем
        List<Integer> allColumns = new ArrayList<>(tableColumns);
        // Ascending order means generated codes rise from left to right.
        allColumns.sort(Integer::compareTo);
        log.debug("Processing {} table columns for additional RC codes", allColumns.size());

        // Находим все уже существующие РЦ коды в строке
        Set<Integer> usedRcCodes = new HashSet<>();
        Map<Integer, Integer> existingRcByColumn = new HashMap<>(); // column -> rcCode

        for (int colNum : allColumns) {
            Cell cell = rowRCCode.getCell(colNum);
            if (cell != null) {
                try {
                    // POI throws for text cells and returns 0 for blank ones. A blank cell is
                    // left uncounted and gets a generated number in the loop below.
                    int rcCode = (int) cell.getNumericCellValue();
                    // Only positive numbers reserve a code; a cell holding 0 or a negative number
                    // is treated as empty and overwritten below.
                    if (rcCode > 0) {
                        usedRcCodes.add(rcCode);
                        existingRcByColumn.put(colNum, rcCode);
                    }
                } catch (Exception e) {
                    // Ячейка не содержит числового rcCode: a text code written earlier keeps its
                    // column, an empty text is filled like a blank cell.
                    if (!cell.toString().isEmpty()) {
                        existingRcByColumn.put(colNum, 0);
                    }
                }
            }
        }

        log.debug("Existing RC codes: {}", usedRcCodes);

        // Определяем следующий доступный РЦ код (начиная с 1)
        int nextRcCode = 1;
        // Finds the smallest positive integer not yet used, e.g. used codes {1, 3} give 2.
        while (usedRcCodes.contains(nextRcCode)) {
            nextRcCode++;
        }

        log.debug("Next available RC code: {}", nextRcCode);

        // Заполняем пустые ячейки
        int filledCount = 0;
        // Example: take columns 2 to 6, with 1 in column 3, 3 in column 5 and text in column 4;
        // column 2 gets 2, the search then skips 3, and column 6 gets 4.
        for (int colNum : allColumns) {
            // Пропускаем ячейки, которые уже имеют РЦ коды
            if (existingRcByColumn.containsKey(colNum)) {
                continue;
            }

            Cell cell = rowRCCode.getCell(colNum);
            if (cell == null) {
                cell = rowRCCode.createCell(colNum);
            }

            // Устанавливаем новый РЦ код
            cell.setCellValue(nextRcCode);
            usedRcCodes.add(nextRcCode);
            filledCount++;

            log.debug("Set RC code {} at empty column {}", nextRcCode, colNum);

            // Ищем следующий доступный РЦ код
            do {
                // The do-while always moves past the code just written, then skips any code
                // already present elsewhere in the row.
                nextRcCode++;
            } while (usedRcCodes.contains(nextRcCode));
        }

        log.info("Filled {} empty columns with RC codes", filledCount);
    }

    /**
     * Получить все колонки таблицы (кроме РЦ-колонки), к которым нужно проставлять коды
     */
    @Override
    public Set<Integer> getAllTableColumns() {
        // The TreeSet sorts ascending and merges column numbers shared by several layers into one;
        // only the starting column of each ColumnCell is added, not the extra columns it spans by
        // merging.
        Set<Integer> allTableColumns = new TreeSet<>();
        for (String layerId : rows.keySet()) {
            Map<String, ColumnCell> layerColumns = columnProcessingService.getLayerColumnsMap().get(layerId);
            if (layerColumns != null) {
                for (ColumnCell columnCell : layerColumns.values()) {
                    JViewColumn column = columnCell.getColumn();
                    if (COLUMN_RC_CODE.equals(column.getTypeLabel())) {
                        continue;
                    }
                    if (COLUMN_ROW_HIERARCHY.equals(column.getTypeLabel()) && isStaticLabelHierarchyColumn(column)) {
                        continue;
                    }
                    allTableColumns.add(columnCell.getColumnNumber());
                }
            }
        }
        log.debug("Found {} table columns (excluding RC-code column)", allTableColumns.size());
        return allTableColumns;
    }

    // Колонка иерархии считается статической, если среди её известных типов строк нет открытых узлов
    private boolean isStaticLabelHierarchyColumn(JViewColumn column) {
        // A column without defines, or a view without row types, is never static.
        List<String> defines = column.getDefines();
        if (defines == null || defines.isEmpty()) {
            return false;
        }
        Map<String, JViewHeader> rowTypes = jsonView.getRowTypes();
        if (rowTypes == null) {
            return false;
        }
        // Defines unknown to rowTypes are ignored; the result is true only when at least one
        // define is known and none of the known ones is an open node, e.g. one known closed type
        // plus one unknown id gives true.
        boolean anyDefined = false;
        for (String defineId : defines) {
            JViewHeader header = rowTypes.get(defineId);
            if (header == null) {
                continue;
            }
            anyDefined = true;
            if (header.isOpenNode()) {
                return false;
            }
        }
        return anyDefined;
    }

    /**
     * Проверить, является ли ячейка пустой
     */
    @Override
    public boolean isCellEmpty(Cell cell) {
        if (cell == null) return true;
        // BLANK, ERROR and any other type count as empty; a formula counts as filled whatever its
        // result, and a string counts as empty when it holds only whitespace.
        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue() == null || cell.getStringCellValue().trim().isEmpty();
            case NUMERIC:
            case BOOLEAN:
            case FORMULA:
                return false;
            default:
                return true;
        }
    }

    @Override
    public int findTableFirstColumn(String layerId) {
        // Пытаемся получить из columnProcessingService
        if (columnProcessingService.getLayerColumnsMap().containsKey(layerId)) {
            Map<String, ColumnCell> layerColumns = columnProcessingService.getLayerColumnsMap().get(layerId);
            // Smallest starting column of the layer, or -1 when the layer is absent or has no
            // columns.
            return layerColumns.values().stream()
                    .mapToInt(JsonCell::getColumnNumber)
                    .min()
                    .orElse(-1);
        }
        return -1;
    }

    @Override
    public int findTableLastColumn(String layerId) {
        if (columnProcessingService.getLayerColumnsMap().containsKey(layerId)) {
            Map<String, ColumnCell> layerColumns = columnProcessingService.getLayerColumnsMap().get(layerId);
            // Rightmost column covered by a cell including its horizontal merge, e.g. start 4 with
            // merge range 3 gives 6; the result is -1 when the layer is absent or empty.
            return layerColumns.values().stream()
                    .mapToInt(columnCell -> columnCell.getColumnNumber() + columnCell.getHorizontalMergeRange() - 1)
                    .max()
                    .orElse(-1);
        }
        return -1;
    }

    /**
     * Вставка записи об элементе РЦ для строки
     */
    @Override
    public void writeRCCodeForRows(Row row, ValueCell valueCell, Set<String> filter, int colNum) {
        String rowHeaderTypeId = valueCell.getValue().getRowHeaderTypeId();

        log.debug("writeRCCodeForRows called: rowHeaderTypeId={}, colNum={}", rowHeaderTypeId, colNum);

        if (rowHeaderTypeId == null) {
            String valueType = valueCell.getValue().getValueType();
            log.debug("rowHeaderTypeId is null, valueType={}", valueType);

            // A hierarchy value without its own type falls back to the first key of rowTypes, so
            // the result depends on how that map orders its keys.
            if ("valueRowHierarchy".equals(valueType)) {
                Map<String, JViewHeader> rowTypes = jsonView.getRowTypes();
                if (rowTypes != null && !rowTypes.isEmpty()) {
                    rowHeaderTypeId = rowTypes.keySet().iterator().next();
                    log.debug("Using first rowType: {}", rowHeaderTypeId);
                }
            }

            if (rowHeaderTypeId == null) {
                log.debug("Cannot determine rowHeaderTypeId, skipping");
                return;
            }
        }

        JViewHeader header = jsonView.getRowTypes().get(rowHeaderTypeId);
        if (header == null) {
            log.debug("No header found for rowHeaderTypeId: {}", rowHeaderTypeId);
            return;
        }

        String rcCode = header.getRcCode();
        log.debug("RC code from header: {}", rcCode);

        // Dictionaries are consulted only when the header has no code and the additional-codes
        // flag is on.
        if ((rcCode == null || rcCode.isEmpty()) && isAddAdditionalRcCodes) {
            rcCode = findRcCodeInDictionaries(rowHeaderTypeId, valueCell);
            log.debug("RC code from dictionaries: {}", rcCode);
        }

        if (rcCode == null || rcCode.isEmpty()) {
            log.debug("No RC code found for rowHeaderTypeId: {}", rowHeaderTypeId);
            return;
        }

        // The caller owns filter and shares it across rows; a code already written is skipped, so
        // each code appears at most once per filter.
        if (filter.contains(rcCode)) {
            log.debug("RC code {} already in filter, skipping", rcCode);
            return;
        }

        Cell cell = row.getCell(colNum);
        if (cell == null) {
            cell = row.createCell(colNum);
        }

        try {
            // Any int, including zero, negative values and "007" read as 7, becomes a numeric
            // cell; text or numbers beyond int range stay text.
            int numericRcCode = Integer.parseInt(rcCode);
            cell.setCellValue(numericRcCode);
            log.info("Set numeric RC code {} at row {}, column {}", numericRcCode, row.getRowNum(), colNum);
        } catch (NumberFormatException e) {
            cell.setCellValue(rcCode);
            log.info("Set string RC code '{}' at row {}, column {}", rcCode, row.getRowNum(), colNum);
        }

        // The code is recorded only after a write, so rows that were skipped never reserve it.
        filter.add(rcCode);
    }

    /**
     * Поиск значения РЦ в справочниках
     */
    private String findRcCodeInDictionaries(String rowHeaderTypeId, ValueCell valueCell) {
        // Dictionaries are keyed first by row header type id and then by dictionary id.
        Map<String, Map<String, String>> dictionaries = jsonView.getDictionaries();
        if (dictionaries == null || dictionaries.isEmpty()) {
            log.trace("No dictionaries found in jsonView");
            return null;
        }

        Map<String, String> rowDictionary = dictionaries.get(rowHeaderTypeId);
        if (rowDictionary == null || rowDictionary.isEmpty()) {
            log.trace("No dictionary found for rowHeaderTypeId: {}", rowHeaderTypeId);
            return null;
        }

        // An entry under the value's own dictionaryId wins when it parses as an int; otherwise the
        // first value in the dictionary's iteration order is tried, and null means neither
        // qualified.
        String dictionaryId = valueCell.getValue().getDictionaryId();
        if (dictionaryId != null && !dictionaryId.isEmpty()) {
            String dictValue = rowDictionary.get(dictionaryId);
            if (dictValue != null && !dictValue.isEmpty() && isNumericRcCode(dictValue)) {
                log.debug("Found RC code '{}' using dictionaryId: {}", dictValue, dictionaryId);
                return dictValue;
            }
        }

        if (!rowDictionary.isEmpty()) {
            String firstValue = rowDictionary.values().iterator().next();
            if (isNumericRcCode(firstValue)) {
                log.debug("Using first dictionary value '{}' as RC code", firstValue);
                return firstValue;
            }
        }

        return null;
    }

    /**
     * Accepts anything Integer.parseInt accepts, e.g. "-3" or "+5", and rejects "3.0", padded text
     * and numbers beyond int range.
     */
    private boolean isNumericRcCode(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
