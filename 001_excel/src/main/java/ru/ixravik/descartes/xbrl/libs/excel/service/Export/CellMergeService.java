/*
 * Declares the cell-merging steps of the export, working over POI cells, sheets and
 * CellRangeAddress ranges. Rows arrive grouped in string-keyed JsonRow lists, with row spans held
 * as string-list lists under two string keys. Merges are described by a layer id, a column number
 * and start and end rows. A caller-supplied set of processed span keys is threaded through the
 * merge calls.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

import ru.ixravik.descartes.xbrl.libs.excel.model.ColumnCell;
import ru.ixravik.descartes.xbrl.libs.excel.model.JsonCell;
import ru.ixravik.descartes.xbrl.libs.excel.model.JsonRow;

public interface CellMergeService {
    /**
     * rowSpan nests two string keys over List<List<String>>, the same shape processColumnSpans
     * receives as spans.
     */
    void mergeOpenNodes(Map<String, List<JsonRow>> rows, Map<String, Map<String, List<List<String>>>> rowSpan);
    /**
     * processedRowSpans is supplied by the caller rather than held by the service, so the caller
     * owns it and decides how long it lives.
     */
    void processColumnSpans(ColumnCell columnCell, List<List<String>> spans,
                            List<JsonRow> sheetRows, String layerId, Set<String> processedRowSpans);
    int findStartRowNumber(String rowKey, List<JsonRow> sheetRows);
    void mergeCellRange(String layerId, int columnNumber, int startRowNumber, int endRowNumber, Set<String> processedRowSpans);
    String createRowSpanKey(String layerId, int columnNumber, int startRow, int endRow);
    void validateMergeParameters(int startRowNumber, int endRowNumber);
    /**
     * Records a merged range against the cell found at a row and column number of the given sheet.
     */
    void setJsonCellRangeAddress(Sheet sheet, int rowNumber, int columnNumber, CellRangeAddress newMergedRegionRange);
    void removeOverlappingMergedRegions(Sheet sheet, CellRangeAddress newRange);
    void removeMergedRegion(Sheet sheet, CellRangeAddress regionToRemove);
    boolean rangesOverlap(CellRangeAddress range1, CellRangeAddress range2);
    /**
     * The only member that hands the implementation a mapping from POI cells to their JsonCell
     * models.
     */
    void setCells(Map<Cell,JsonCell> cells);
}
