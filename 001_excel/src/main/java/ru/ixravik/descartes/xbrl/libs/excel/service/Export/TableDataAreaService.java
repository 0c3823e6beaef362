/*
 * Declares filling the data area of exported sheets. generateFillArea works over all rows and the
 * per-sheet boundaries, while the other methods repair boundaries, build header rows and cells,
 * find the layers on a sheet and process one layer's area. Collaborating services are passed in as
 * parameters on each call.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import ru.ixravik.descartes.xbrl.libs.excel.model.JsonRow;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl.RCCodeServiceImpl;

public interface TableDataAreaService {

    /**
     * The RC code service is typed as the concrete RCCodeServiceImpl, not the RCCodeService
     * interface, here and in createHeaderRow and processTableDataArea.
     */
    void generateFillArea(Map<String, List<JsonRow>> rows,
                          Map<Sheet, ValuesAreaBoundaries> valuesAreaBoundaries, ExternalDataService externalDataService, RCCodeServiceImpl rcCodeService, SheetManagementService sheetManagementService, ColumnProcessingService columnProcessingService, StyleManagementService styleManagementService);

    void fixInvalidBoundaries(Sheet sheet, ValuesAreaBoundaries boundaries, SheetManagementService sheetManagementService, ColumnProcessingService columnProcessingService);

    void createHeaderRow(Sheet sheet, Set<Integer> layerColumns, ExternalDataService externalDataService, RCCodeServiceImpl rcCodeService, SheetManagementService sheetManagementService);

    void createHeaderCell(Row headerRow, int colNum, String value);

    int getMaxColumn(Set<Integer> layerColumns);

    List<String> findLayersOnSheet(Sheet sheet, SheetManagementService sheetManagementService);

    /**
     * boundaries and layerColumns restrict processing to one layer's values area on the sheet.
     */
    void processTableDataArea(Sheet sheet, String layerId, ValuesAreaBoundaries boundaries,
                              Set<Integer> layerColumns, List<JsonRow> layerRows,
                              RCCodeServiceImpl rcCodeService, ColumnProcessingService columnProcessingService);

    /**
     * Both checks take the same cell coordinates and one layer's rows, so they answer for one cell
     * of one layer at a time.
     */
    boolean isHeaderCell(String layerId, int rowNum, int colNum, List<JsonRow> layerRows, ColumnProcessingService columnProcessingService);

    boolean hasRowHeaderData(String layerId, int rowNum, int colNum, List<JsonRow> layerRows, ColumnProcessingService columnProcessingService);
}
