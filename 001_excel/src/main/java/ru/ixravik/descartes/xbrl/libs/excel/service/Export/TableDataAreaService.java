package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import ru.ixravik.descartes.xbrl.libs.excel.model.JsonRow;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl.RCCodeServiceImpl;

/**
 * Collaborators are passed on every call rather than held. RC code handling requires the concrete
 * RCCodeServiceImpl, not the RCCodeService interface.
 */
public interface TableDataAreaService {

    void generateFillArea(Map<String, List<JsonRow>> rowsByLayer,
                          Map<Sheet, ValuesAreaBoundaries> tableBoundsPerSheet, ExternalDataService externalDataService, RCCodeServiceImpl rcCodeService, SheetManagementService sheetManagementService, ColumnProcessingService columnProcessingService, StyleManagementService styleManagementService);

    /**
     * Works on one sheet's boundary in place, using the sheet and column services passed in.
     */
    void fixInvalidBoundaries(Sheet sheet, ValuesAreaBoundaries boundary, SheetManagementService sheetManagementService, ColumnProcessingService columnProcessingService);

    void createHeaderRow(Sheet sheet, Set<Integer> layerColumns, ExternalDataService externalDataService, RCCodeServiceImpl rcCodeService, SheetManagementService sheetManagementService);

    void createHeaderCell(Row flatView, int col, String value);

    int getMaxColumn(Set<Integer> layerColumns);

    List<String> findLayersOnSheet(Sheet sheet, SheetManagementService sheetManagementService);

    /**
     * bounds and layerColumns restrict processing to one layer's values area on the sheet.
     */
    void processTableDataArea(Sheet sheet, String layerId, ValuesAreaBoundaries bounds,
                              Set<Integer> layerColumns, List<JsonRow> rows,
                              RCCodeServiceImpl rcCodeService, ColumnProcessingService columnProcessingService);

    /**
     * row and col are sheet indexes. They are checked against the layer's rows through the column
     * service.
     */
    boolean isHeaderCell(String layerId, int row, int col, List<JsonRow> rows, ColumnProcessingService columnProcessingService);

    boolean hasRowHeaderData(String layerId, int row, int col, List<JsonRow> rows, ColumnProcessingService columnProcessingService);
}
