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
    void mergeOpenNodes(Map<String, List<JsonRow>> rows, Map<String, Map<String, List<List<String>>>> cellsInfo);
    /**
     * mergedKeys is supplied by the caller rather than held by the service, so the caller owns it
     * and decides how long it lives.
     */
    void processColumnSpans(ColumnCell columnCell, List<List<String>> cellsInfoList,
                            List<JsonRow> rows, String columnId, Set<String> mergedKeys);
    int findStartRowNumber(String columnId, List<JsonRow> rows);
    void mergeCellRange(String elr, int startRow, int endRow, int columnNumber, Set<String> mergedKeys);
    String createRowSpanKey(String layer, int elrValue, int originRowNumber, int rowSpan);
    /**
     * Declared void, so an invalid range can only be reported by throwing.
     */
    void validateMergeParameters(int startRow, int endRow);
    void setJsonCellRangeAddress(Sheet sheet, int startRow, int endRow, CellRangeAddress rangeAddress);
    void removeOverlappingMergedRegions(Sheet sheet, CellRangeAddress newMergeRegion);
    void removeMergedRegion(Sheet sheet, CellRangeAddress regionToRemove);
    boolean rangesOverlap(CellRangeAddress range1, CellRangeAddress range2);
    /**
     * The map is keyed by POI Cell objects, so lookups need the same cell instances.
     */
    void setCells(Map<Cell,JsonCell> cells);
}
