/*
 * Merges cells vertically in the exported POI sheets. For each layer and column, every span of row
 * keys becomes a start row, found by its first key, and then a one-column merged region over
 * consecutive rows. Any existing merged region that overlaps the new one is removed first. Each
 * merged layer, column and row range is recorded in a key set so it is merged only once per call
 * of mergeOpenNodes. Column positions come from ColumnProcessingService, so its layout must
 * already be built, and sheets come from SheetManagementService.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

import ru.ixravik.descartes.xbrl.libs.excel.model.ColumnCell;
import ru.ixravik.descartes.xbrl.libs.excel.model.JsonCell;
import ru.ixravik.descartes.xbrl.libs.excel.model.JsonRow;
import ru.ixravik.descartes.xbrl.libs.excel.model.ValueCell;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.CellMergeService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ColumnProcessingService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.SheetManagementService;

@Slf4j

public class CellMergeServiceImpl implements CellMergeService {
    private final SheetManagementService sheetManagementService;
    private final ColumnProcessingService columnProcessingService;
    /**
     * Optional map from a POI cell to its JSON model, filled through the Lombok setter; while it
     * is null, setJsonCellRangeAddress does nothing.
     */
    @Setter private Map<Cell, JsonCell> cells;

    public CellMergeServiceImpl(SheetManagementService sheetManagementService, ColumnProcessingService columnProcessingService) {
        this.sheetManagementService = sheetManagementService;
        this.columnProcessingService = columnProcessingService;
    }

    @Override
    public void mergeOpenNodes(Map<String, List<JsonRow>> rows, Map<String, Map<String, List<List<String>>>> rowSpan) {
        // One set serves every layer and column of this call; its keys include the layer id, so
        // equal ranges on different sheets stay distinct.
        Set<String> processedRowSpans = new HashSet<>();
        for (Map.Entry<String, Map<String, List<List<String>>>> sheetSpan : rowSpan.entrySet()) {
            String layerId = sheetSpan.getKey();
            List<JsonRow> sheetRows = rows.get(layerId);
            Map<String, ColumnCell> layerColumns = columnProcessingService.getLayerColumnsMap().get(layerId);

            // A layer that has spans but no rows or no column layout is skipped without a log
            // entry.
            if (sheetRows == null || layerColumns == null) {
                continue;
            }
            for (Map.Entry<String, List<List<String>>> columnSpan : sheetSpan.getValue().entrySet()) {
                // Span maps are keyed by column id, and ids unknown to the layer are ignored.
                ColumnCell columnCell = layerColumns.get(columnSpan.getKey());
                if (columnCell != null) {
                    processColumnSpans(columnCell, columnSpan.getValue(), sheetRows, layerId, processedRowSpans);
                }
            }
        }
    }

    @Override
    public void processColumnSpans(ColumnCell columnCell, List<List<String>> spans, List<JsonRow> sheetRows,
                                          String layerId, Set<String> processedRowSpans) {
        int columnNumber = columnCell.getColumnNumber();

        for (List<String> span : spans) {
            if (span == null || span.isEmpty()) {
                continue;
            }

            // Only the first key of the span is looked up; the other keys count only through
            // span.size().
            int startRowNumber = findStartRowNumber(span.get(0), sheetRows);
            if (startRowNumber == -1) {
                continue;
            }

            // This assumes the span's rows follow each other in order. For example, 3 keys
            // starting at row 5 give rows 5 to 7. A one-row span needs no merge, and POI refuses a
            // one-cell region.
            int endRowNumber = startRowNumber + span.size() - 1;
            if (endRowNumber <= startRowNumber) {
                continue;
            }

            mergeCellRange(layerId, columnNumber, startRowNumber, endRowNumber, processedRowSpans);
        }
    }

    @Override
    public int findStartRowNumber(String rowKey, List<JsonRow> sheetRows) {
        // Linear scan that returns the row number of the first row whose original key equals
        // rowKey, or -1 when no row matches.
        return sheetRows.stream()
                .filter(row -> rowKey.equals(row.getOriginalRow().getKey()))
                .map(JsonRow::getRowNumber)
                .findFirst()
                .orElse(-1);
    }

    @Override
    public void mergeCellRange(String layerId, int columnNumber, int startRowNumber,
                                      int endRowNumber, Set<String> processedRowSpans) {
        // Throws IllegalArgumentException for a negative start or an end before the start; spans
        // coming from processColumnSpans always have end greater than start.
        validateMergeParameters(startRowNumber, endRowNumber);
        String rowSpanKey = createRowSpanKey(layerId, columnNumber, startRowNumber, endRowNumber);

        // The duplicate check runs before the sheet lookup, so a range already merged is skipped
        // quickly.
        if (processedRowSpans.contains(rowSpanKey)) {
            return;
        }

        Sheet sheet = sheetManagementService.getSheets().get(layerId);
        if (sheet == null) {
            log.warn("Sheet not found for layerId: {}", layerId);
            return;
        }

        try {
            CellRangeAddress newMergedRegionRange =
                    new CellRangeAddress(
                            startRowNumber, endRowNumber, columnNumber, columnNumber);
            // POI's addMergedRegion throws IllegalStateException when the new region overlaps an
            // existing one, so overlapping regions are cleared first; the catch below logs any
            // failure that remains.
            removeOverlappingMergedRegions(sheet, newMergedRegionRange);
            sheet.addMergedRegion(newMergedRegionRange);
            // The key is recorded only after the region is added, so a merge that failed can be
            // tried again in a later call.
            processedRowSpans.add(rowSpanKey);
            // The range is stored on the top-left cell of the region, the one that keeps the
            // merged value.
            setJsonCellRangeAddress(sheet, startRowNumber, columnNumber, newMergedRegionRange);

        } catch (IllegalStateException e) {
            log.error("Failed to merge region {}-{} in column {} on sheet {}",
                    startRowNumber, endRowNumber, columnNumber, layerId, e);
        }
    }

    @Override
    public String createRowSpanKey(String layerId, int columnNumber, int startRow, int endRow) {
        // For example layer "s1", column 3 and rows 5 to 7 give "s1:3:5:7".
        return String.join(":",
                layerId,
                String.valueOf(columnNumber),
                String.valueOf(startRow),
                String.valueOf(endRow));
    }

    @Override
    public void validateMergeParameters(int startRowNumber, int endRowNumber) {
        if (startRowNumber < 0 || endRowNumber < startRowNumber) {
            throw new IllegalArgumentException("Invalid row numbers");
        }
    }

    @Override
    public void setJsonCellRangeAddress(Sheet sheet, int rowNumber, int columnNumber, CellRangeAddress newMergedRegionRange) {
        // Returns without change when no map is set or when the row or cell does not exist in the
        // sheet, so blank positions get no JsonCell; an existing cell with no mapping gets a new
        // empty ValueCell.
        if (cells == null)
            return;

        Row row = sheet.getRow(rowNumber);
        if (row == null) {
            return;
        }

        Cell cell = row.getCell(columnNumber);
        if (cell == null) {
            return;
        }

        JsonCell jsonCell = cells.computeIfAbsent(cell, k -> new ValueCell(null, null));
        jsonCell.setCellRangeAddress(newMergedRegionRange);
    }

    @Override
    public void removeOverlappingMergedRegions(Sheet sheet,
                                                      CellRangeAddress newRange) {
        // Regions are collected first and removed afterwards, because removing while walking by
        // index would shift the later indexes.
        List<CellRangeAddress> regionsToRemove = new ArrayList<>();

        for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
            CellRangeAddress existingRange = sheet.getMergedRegion(i);
            if (rangesOverlap(existingRange, newRange)) {
                regionsToRemove.add(existingRange);
            }
        }

        for (CellRangeAddress regionToRemove : regionsToRemove) {
            removeMergedRegion(sheet, regionToRemove);
        }
    }

    @Override
    public void removeMergedRegion(Sheet sheet, CellRangeAddress regionToRemove) {
        // Each region is searched for again by equality, because earlier removals change the
        // indexes; only the first match from the end is removed.
        for (int i = sheet.getNumMergedRegions() - 1; i >= 0; i--) {
            CellRangeAddress currentRegion = sheet.getMergedRegion(i);
            if (currentRegion.equals(regionToRemove)) {
                sheet.removeMergedRegion(i);
                break;
            }
        }
    }

    @Override
    public boolean rangesOverlap(CellRangeAddress range1,
                                        CellRangeAddress range2) {
        // Bounds are inclusive, so rows 5 to 7 and rows 7 to 9 in column 2 overlap, since 7 >= 7
        // and 5 <= 9.
        return range1.getLastRow() >= range2.getFirstRow() &&
                range1.getFirstRow() <= range2.getLastRow() &&
                range1.getLastColumn() >= range2.getFirstColumn() &&
                range1.getFirstColumn() <= range2.getLastColumn();
    }
}
