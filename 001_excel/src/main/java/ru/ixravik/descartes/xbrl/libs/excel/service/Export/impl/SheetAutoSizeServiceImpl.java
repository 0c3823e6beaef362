/*
 * Sets column widths on the sheets returned by the sheet management service, skipping the sheet
 * named "ТОС" and any sheet without an entry in the boundaries map. For each remaining sheet,
 * columns 0 through max(right + 10, 50) are sized. A column inside the value area, or with content
 * in its first rows, is auto-sized and clamped; any other column gets a fixed default. Layer
 * columns reported by the style service are then auto-sized. A set of "sheetName_column" keys
 * makes each column get sized at most once until reset() clears it, even across calls or when one
 * sheet appears under several ids.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import ru.ixravik.descartes.xbrl.libs.excel.service.Export.SheetAutoSizeService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.SheetManagementService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.StyleManagementService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ValuesAreaBoundaries;

@Slf4j
public class SheetAutoSizeServiceImpl implements SheetAutoSizeService {

    // Константы конфигурации
    private static final String TOC_SHEET_NAME = "ТОС";
    /**
     * Widths use POI units of 1/256 of a character, so 2560 is 10 characters, 1280 is 5 and 12800
     * is 50.
     */
    private static final int DEFAULT_WIDTH = 2560;               // ширина по умолчанию
    private static final int MIN_WIDTH = 1280;                   // минимальная ширина
    private static final int MAX_WIDTH = 12800;                  // максимальная ширина
    /**
     * hasDataInColumn scans rows 0 through min(bottom, 100) inclusive, so at most 101 rows.
     */
    private static final int MAX_ROWS_TO_CHECK = 100;            // максимальное кол-во строк для проверки в колонке
    private static final int EXTRA_COLUMNS = 10;                 // доп колонки после границ

    private final SheetManagementService sheetManagementService;
    private final StyleManagementService styleManagementService;

    /**
     * Kept across calls and sheets until reset(); keys come from buildColumnKey, so two sheets
     * with the same name share entries.
     */
    private final Set<String> processedColumns = new HashSet<>();

    public SheetAutoSizeServiceImpl(SheetManagementService sheetManagementService, StyleManagementService styleManagementService) {
        this.sheetManagementService = sheetManagementService;
        this.styleManagementService = styleManagementService;
    }

    @Override
    public void applyOptimalColumnWidths(Map<Sheet, ValuesAreaBoundaries> boundariesMap, int maxWidth) {
        // maxWidth is taken in characters and multiplied by 256, then kept within 1280..12800. For
        // example, 30 gives 7680, 100 gives 25600 and is cut to 12800, and 0 is raised to 1280.
        int maxWidthPixels = clamp(maxWidth * 256, MAX_WIDTH);

        log.debug("Applying optimal column widths, maxWidthPixels: {}", maxWidthPixels);

        sheetManagementService.getSheets().values().stream()
                .filter(sheet -> !TOC_SHEET_NAME.equals(sheet.getSheetName()))
                .forEach(sheet -> processSheet(sheet, boundariesMap.get(sheet), maxWidthPixels));
    }

    private void processSheet(Sheet sheet, ValuesAreaBoundaries boundaries, int maxWidthPixels) {
        if (boundaries == null) {
            log.debug("No boundaries for sheet: {}, skipping", sheet.getSheetName());
            return;
        }

        logSheetInfo(sheet, boundaries);

        // Covers at least columns 0..50 even for a narrow value area: right = 12 gives 50, and
        // right = 60 gives 70.
        int maxColumnToProcess = Math.max(boundaries.getRight() + EXTRA_COLUMNS, 50);
        IntPredicate shouldAutoSize = createAutoSizePredicate(sheet, boundaries);

        // Ordinary columns are keyed first, so the layer pass only touches layer columns this loop
        // did not already size.
        processColumns(sheet, maxColumnToProcess, shouldAutoSize, maxWidthPixels);
        processLayerColumns(sheet, maxWidthPixels);

        log.debug("Finished processing sheet: {}", sheet.getSheetName());
    }

    private void logSheetInfo(Sheet sheet, ValuesAreaBoundaries boundaries) {
        log.debug("Processing sheet: {}, boundaries: left={}, right={}, top={}, bottom={}",
                sheet.getSheetName(),
                boundaries.getLeft(),
                boundaries.getRight(),
                boundaries.getTop(),
                boundaries.getBottom());
    }

    private IntPredicate createAutoSizePredicate(Sheet sheet, ValuesAreaBoundaries boundaries) {
        // Колонка должна быть автоматически расширена, если она в границах данных или содержит данные
        return columnIndex ->
                (columnIndex >= boundaries.getLeft() && columnIndex <= boundaries.getRight()) ||
                        hasDataInColumn(sheet, columnIndex, boundaries.getBottom());
    }

    private void processColumns(Sheet sheet, int maxColumnToProcess,
                                IntPredicate shouldAutoSize, int maxWidthPixels) {
        for (int columnIndex = 0; columnIndex <= maxColumnToProcess; columnIndex++) {
            String columnKey = buildColumnKey(sheet, columnIndex);

            // A key recorded by an earlier call, or by an earlier visit to the same sheet, is
            // skipped without resetting its width.
            if (processedColumns.contains(columnKey)) {
                log.trace("Column {} on sheet {} already processed", columnIndex, sheet.getSheetName());
                continue;
            }

            int width = shouldAutoSize.test(columnIndex) ?
                    calculateAutoWidth(sheet, columnIndex, maxWidthPixels) :
                    DEFAULT_WIDTH;

            sheet.setColumnWidth(columnIndex, width);
            processedColumns.add(columnKey);

            // The predicate is evaluated again for the log, which repeats the row scan for columns
            // outside the bounds.
            logColumnWidth(sheet, columnIndex, width, shouldAutoSize.test(columnIndex));
        }
    }

    private int calculateAutoWidth(Sheet sheet, int columnIndex, int maxWidthPixels) {
        // The true flag makes POI include merged cells when it measures. The measured width is
        // then read back and clamped: with a limit of 7680, 20000 becomes 7680 and 500 becomes
        // 1280.
        sheet.autoSizeColumn(columnIndex, true);
        int width = sheet.getColumnWidth(columnIndex);
        return clamp(width, maxWidthPixels);
    }

    private void logColumnWidth(Sheet sheet, int columnIndex, int width, boolean isAutoSized) {
        if (log.isTraceEnabled()) {
            String method = isAutoSized ? "auto-sized" : "default";
            log.trace("Column {} on sheet {}: {} to {} pixels",
                    columnIndex, sheet.getSheetName(), method, width);
        }
    }

    private void processLayerColumns(Sheet sheet, int maxWidthPixels) {
        Set<Integer> layerColumns = styleManagementService.getAllLayerColumns(sheet);
        // A null set is treated as "no layer columns".
        if (layerColumns == null) return;

        // Layer columns are always auto-sized, whether or not they fall inside the bounds. Those
        // already sized by processColumns are filtered out.
        layerColumns.stream()
                .filter(columnIndex -> !isColumnProcessed(sheet, columnIndex))
                .forEach(columnIndex -> {
                    int width = calculateAutoWidth(sheet, columnIndex, maxWidthPixels);
                    sheet.setColumnWidth(columnIndex, width);
                    markColumnProcessed(sheet, columnIndex);

                    log.trace("Layer column {} on sheet {}: set to {} pixels",
                            columnIndex, sheet.getSheetName(), width);
                });
    }

    private boolean hasDataInColumn(Sheet sheet, int columnIndex, int lastRow) {
        // A negative bottom row means no rows are scanned, so only the bounds test can select the
        // column.
        int rowsToCheck = Math.min(lastRow, MAX_ROWS_TO_CHECK);
        for (int rowIndex = 0; rowIndex <= rowsToCheck; rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row != null) {
                Cell cell = row.getCell(columnIndex);
                if (cell != null && isCellWithContent(cell)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A string counts only if something remains after trimming. A formula counts whatever its
     * result is. Blank, error and other types count as empty.
     */
    private boolean isCellWithContent(Cell cell) {
        switch (cell.getCellType()) {
            case STRING:
                String value = cell.getStringCellValue();
                return value != null && !value.trim().isEmpty();
            case NUMERIC:
            case BOOLEAN:
            case FORMULA:
                return true;
            default:
                return false;
        }
    }

    private String buildColumnKey(Sheet sheet, int columnIndex) {
        return sheet.getSheetName() + "_" + columnIndex;
    }

    private boolean isColumnProcessed(Sheet sheet, int columnIndex) {
        return processedColumns.contains(buildColumnKey(sheet, columnIndex));
    }

    private void markColumnProcessed(Sheet sheet, int columnIndex) {
        processedColumns.add(buildColumnKey(sheet, columnIndex));
    }

    private int clamp(int value, int max) {
        // The lower limit is always MIN_WIDTH. Callers pass an upper limit of at least 1280, so
        // the result is never below the floor.
        return Math.max(MIN_WIDTH, Math.min(max, value));
    }

    @Override
    public void reset() {
        // Must run between exports; otherwise any sheet whose name was already seen keeps all its
        // keyed columns unsized.
        processedColumns.clear();

        log.debug("Reset processed columns cache");
    }
}
