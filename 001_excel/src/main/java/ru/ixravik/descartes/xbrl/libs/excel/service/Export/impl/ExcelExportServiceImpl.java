/*
 * Turns JSON view models into a protected Excel workbook. The workbook has a table-of-contents
 * sheet plus the layer sheets of each view, filled with column headers, row values, RC codes,
 * validations, merges and cell locks. The static convert entry point makes a fresh instance, runs
 * convertJson and writes the workbook to a byte stream. convertJson prepares the shared styles and
 * helper services once, runs processSingleJsonView for each JsonView in turn, then refreshes the
 * table of contents. Per-view state sits in instance fields that resetVariables replaces at the
 * start of every view, and the steps of processSingleJsonView read and fill these fields in a
 * fixed order.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import ru.ixravik.descartes.xbrl.libs.excel.model.ColumnCell;
import ru.ixravik.descartes.xbrl.libs.excel.model.JsonCell;
import ru.ixravik.descartes.xbrl.libs.excel.model.JsonRow;
import ru.ixravik.descartes.xbrl.libs.excel.model.ValueCell;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ColumnProcessingService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ExcelExportService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ExcelStyle;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ExternalDataService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.JsonViewEmptyRowCreator;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.LockManagementService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.SheetAutoSizeService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.SheetManagementService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.StyleManagementService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.TOCSheetService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.TableDataAreaService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ValidationService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ValuesAreaBoundaries;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewHeader;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewValue;

/**
 * Spring registers this as a service, but convert never uses that bean: it builds its own instance
 * per call through the no-argument constructor.
 */
@Service
@Slf4j
public class ExcelExportServiceImpl implements ExcelExportService {

    /**
     * Sheet name compared against in writeColumnCells, which writes no headers on a sheet with
     * this name, and in lockFirstFourRowsOnAllSheets, which locks every cell on it.
     */
    private static final String TOC_SHEET_NAME = "\u0422\u041e\u0421";
    private static final String COLUMN_REGISTRY_TABLE = "columnRegistryTable";
    private static final String COLUMN_RC_CODE = "columnRcCode";
    private static final String COLUMN_DICTIONARY = "columnDictionary";
    private static final String VALUE_ROW_HIERARCHY = "valueRowHierarchy";
    /**
     * Value types that behave as row headers: processRowValues locks them and widens the left
     * value boundary, and getValueCellStyle falls back to the header style for them.
     */
    private static final Set<String> HEADER_TYPES = Set.of("valueRowHierarchy", "columnPredefined",
            "columnRowHierarchy", "valueStatic", "valueNonAbstractDummyChild");
    /**
     * Number of rows kept above the column headers; writeColumnCell shifts every header row number
     * down by it, and lockFirstFourRowsOnAllSheets locks exactly rows 0 to 3.
     */
    private static final int HEADER_ROW_OFFSET = 4;
    /**
     * Width passed to the auto-size service at the end of each view.
     */
    private static final int OPTIMAL_COLUMN_WIDTH = 30;

    /**
     * Set once per convertJson call; when true, writeColumnCell shows the column type's fact name
     * instead of the column label wherever one exists.
     */
    private boolean isFactNameSwitch;
    /**
     * The view being processed; the table-of-contents update at the end of convertJson receives
     * whichever view was processed last.
     */
    private JsonView jsonView;
    /**
     * Layer id to that layer's rows, rebuilt by prepareValueCells; layers whose source row list is
     * null or empty have no entry.
     */
    private Map<String, List<JsonRow>> rows;
    private XSSFWorkbook wb;
    /**
     * Links each written POI cell to the header or value model behind it;
     * validationService.addConstraints and the merge service read it after the writes.
     */
    private Map<Cell, JsonCell> cells;
    /**
     * Value-area bounds per sheet, created for each generated sheet in preparePOIData and then
     * narrowed or widened while rows and columns are placed.
     */
    private Map<Sheet, ValuesAreaBoundaries> valuesAreaBoundaries;
    private boolean isAddAdditionalRcCodes;
    /**
     * Ordered by descending column number through its comparator; writeColumnCells clears it and
     * refills it with the header type ids of non-abstract columns.
     */
    private Map<Integer, String> rcCodes;

    private final TOCSheetService tocSheetService;
    private final SheetManagementService sheetManagementService;
    private final ColumnProcessingService columnProcessingService;
    /**
     * Stays null until initializeServices runs, because it needs the workbook;
     * processSingleJsonView therefore depends on convertJson having been called first.
     */
    private StyleManagementService styleManagementService; 
    private final CellMergeServiceImpl cellMergeServiceImpl; 
    private final TableDataAreaService tableDataAreaService;   
        
    // Services that need JsonView initialization
    private final RestTemplate restTemplate;
    /**
     * Rebuilt for every view in resetVariables, since it is constructed with the current JsonView.
     */
    private ExternalDataService externalDataService;    
    private ValidationService validationService;
    /**
     * Created in prepareValueCells for each view, because it needs that view's rows and its first
     * data row; writeValueCells skips RC output while it is still null.
     */
    private RCCodeServiceImpl rcCodeServiceImpl;
    private SheetAutoSizeService sheetAutoSizeService;
    private LockManagementService lockManagementService;

    /**
     * Builds the helpers that need no workbook. The workbook-bound ones (styles, validation,
     * auto-size, locks) are created later in initializeServices.
     */
    public ExcelExportServiceImpl() {
        log.info("Initializing ExcelExportServiceImpl");
        this.tocSheetService = new TOCSheetServiceImpl();
        this.sheetManagementService = new SheetManagementServiceImpl();
        this.columnProcessingService = new ColumnProcessingServiceImpl();
        this.cellMergeServiceImpl = new CellMergeServiceImpl(sheetManagementService, columnProcessingService);
        this.tableDataAreaService = new TableDataAreaServiceImpl();
        // One RestTemplate per converter, shared by every ExternalDataServiceImpl this converter
        // creates.
        this.restTemplate = new RestTemplate();
        this.styleManagementService = null; 
        
        log.debug("ExcelExportServiceImpl initialized with default services");
    }

    /**
     * Shortcut with every option off and no entry point.
     */
    public static OutputStream convert(List<AbstractJson> jsonViews) {
        return convert(jsonViews, false, false, false, null);
    }

    /**
     * Synchronized on the class so that only one conversion at a time uses the static ExcelStyle
     * styles, which are reset and rebuilt for each workbook.
     */
    public static synchronized OutputStream convert(List<AbstractJson> jsonViews, boolean isAddAdditionalRcCodes,
            boolean isShowTechnicalLabel, boolean factNameSwitch, String entryPoint) {
        log.info("Starting Excel conversion for {} json views", jsonViews.size());
        // Each call uses a new converter, so the fields that hold per-view state are not shared
        // between conversions. ExcelStyle holds the styles of one workbook at a time, so
        // conversions run one after another.
        ExcelExportServiceImpl converter = new ExcelExportServiceImpl();
        // Must be set before convertJson, because prepareValueCells hands it to the RC code
        // service and writeEmptyValueCells reads it.
        converter.isAddAdditionalRcCodes = isAddAdditionalRcCodes;

        // Both resources close when the block exits. Closing a ByteArrayOutputStream has no
        // effect, so the returned stream still holds the written bytes.
        try (XSSFWorkbook wb = converter.convertJson(jsonViews, isShowTechnicalLabel, factNameSwitch, entryPoint);
                ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            log.debug("Writing workbook to output stream");
            wb.write(baos);
            log.info("Excel conversion completed, size: {} bytes", baos.size());
            // Callers get the byte stream itself; calling toByteArray on it gives the finished
            // .xlsx content.
            return baos;
        } catch (Exception e) {
            log.error("Failed to convert JSON to Excel", e);
            // Any failure, whether in building or in writing, is wrapped in an unchecked exception
            // that keeps the original cause.
            throw new RuntimeException("Excel conversion failed", e);
        }
    }

    @Override
    public XSSFWorkbook convertJson(List<AbstractJson> jsonViews, boolean isShowTechnicalLabel,
            boolean factNameSwitch, String entryPoint) {
        log.info("Starting JSON to Excel conversion for {} views", jsonViews.size());
        long startTime = System.currentTimeMillis(); 

        // A new workbook per call. All sheets, styles and services created below belong to it.
        wb = new XSSFWorkbook();

        // Initialize services with wb
        initializeServices(isShowTechnicalLabel);

        int processedViews = 0;
        Map<String, String> allSheetFullLabels = new HashMap<>();
        
        // Stored in a field because writeColumnCell reads it deep inside the per-view steps.
        this.isFactNameSwitch = factNameSwitch;

        // Entries that are not JsonView instances are skipped and do not count toward
        // processedViews.
        for (AbstractJson view : jsonViews) {
            if (view instanceof JsonView) {
                processedViews++;
                this.jsonView = (JsonView) view;
                
                // A view without rows gets placeholder rows first, so its sheets still receive
                // headers and an empty value structure.
                if (jsonView.getRows().isEmpty()) {
                    JsonViewEmptyRowCreator.CreateEmptyRows(jsonView);
                }
                log.info("Processing JsonView {}/{}, section: {}", processedViews, jsonViews.size(),
                        getSectionName());
                
                // Process current JsonView
                processSingleJsonView(isShowTechnicalLabel);
                
                // Collect sheet full labels
                allSheetFullLabels.putAll(sheetManagementService.getSheetFullLabels());
            }
        }
        
        // Update TOC sheet after processing all views
        if (processedViews > 0) {
            // With no JsonView in the list, the table-of-contents sheet stays as
            // initializeServices created it. Labels collected with putAll let a later view
            // overwrite an earlier one under the same sheet key.
            tocSheetService.updateTOCSheet(wb, jsonView, allSheetFullLabels, entryPoint);
        }
        
        log.info("Excel conversion completed in {} ms for {} views",
                (System.currentTimeMillis() - startTime), processedViews);
        return wb;
    }
    
    /**
     * Initialize all services with workbook.
     */
    private void initializeServices(boolean isShowTechnicalLabel) {
        // Reset static styles
        ExcelStyle.reset();
        // ExcelStyle holds styles in static fields, so they are cleared and rebuilt against this
        // workbook before any cell uses them.
        ExcelStyle.prepareStyles(wb);
        
        // Create TOC sheet first
        tocSheetService.createTOCSheet(wb, null);
        
        // Initialize properly with dependencies
        this.styleManagementService = new StyleManagementServiceImpl(wb, sheetManagementService, columnProcessingService);
        // Gets the technical-label flag at construction, so one flag applies to every view of the
        // conversion.
        this.validationService = new ValidationServiceImpl(wb, sheetManagementService, isShowTechnicalLabel);
        // Takes the style service just created, so it must come after the style service line
        // above.
        this.sheetAutoSizeService = new SheetAutoSizeServiceImpl(sheetManagementService, styleManagementService);
        this.lockManagementService = new LockManagementServiceImpl(sheetManagementService, 
                columnProcessingService, styleManagementService);
        
        // Now set cells on CellMergeService
        cellMergeServiceImpl.setCells(cells);
    }

    private String getSectionName() {
        return jsonView.getSection() != null ? jsonView.getSection().getName() : "unknown";
    }

    @Override
    public void processSingleJsonView(boolean isShowTechnicalLabel) {
        // The order below matters. Fresh state comes first, then sheets, column layout, row
        // numbering, headers and values. Merges, validations and locks run last, because they read
        // the cells and row numbers written before them.
        try {
            // Set jsonView on style service
            styleManagementService.setJsonView(jsonView);
            
            // Replaces the per-view maps and services, so nothing from the previous view leaks
            // into this one.
            resetVariables();
            
            // Sheets must exist before column and value cells can be placed on them.
            preparePOIData();
            
            // Must run before prepareValueCells, which needs the maximum header depth and the
            // per-layer column maps.
            columnProcessingService.prepareColumnCells(jsonView);
            
            prepareValueCells();
            
            // Writing headers turns their row numbers into absolute sheet rows, which the later
            // merge and lock steps expect.
            writeColumnCells();
            
            // Fills the data area from the rows and boundaries prepared above, before
            // writeValueCells writes the labels into it.
            tableDataAreaService.generateFillArea(rows, valuesAreaBoundaries, 
                    externalDataService, rcCodeServiceImpl, sheetManagementService,
                    columnProcessingService, styleManagementService);
            
            writeValueCells(isShowTechnicalLabel);

            // True when at least one layer has a row. Since prepareValueCells drops empty layers,
            // any remaining entry already qualifies.
            boolean hasRealData = rows != null && !rows.isEmpty() && rows.values().stream()
                    .anyMatch(list -> list != null && !list.isEmpty());

            // Open-node merging needs both a row span definition and real rows; on empty views
            // there would be nothing to merge.
            if (jsonView.getRowSpan() != null && !jsonView.getRowSpan().isEmpty() && hasRealData) {
                cellMergeServiceImpl.mergeOpenNodes(rows, jsonView.getRowSpan());
            }
            
            // Add remaining operations
            validationService.generateEnumReferences(jsonView);
            validationService.addConstraints(cells);
            
            if (hasRealData) {
                // Cell locks depend on the rows' assigned positions and the value boundaries, so
                // they are skipped when no rows exist.
                lockManagementService.applyCellLocks(rows, valuesAreaBoundaries);
            } else {
                log.debug("Skipping cell locks for empty data");
            }
            
            // Applies sheet protection to every sheet, so the lock flags set by earlier steps take
            // effect in Excel.
            lockFirstFourRowsOnAllSheets();
            
            styleManagementService.applyDisabledCells(rows);
            
            // Apply optimal column widths at the end
            sheetAutoSizeService.applyOptimalColumnWidths(valuesAreaBoundaries, OPTIMAL_COLUMN_WIDTH);
            
            // Final cleanup of separator columns
            styleManagementService.finalCleanupSeparatorColumns(valuesAreaBoundaries);
            
        } catch (Exception e) {
            log.error("Failed to process JsonView: {}", getSectionName(), e);
            // Rethrown after logging, so convertJson stops at the first failing view and convert
            // turns the failure into a RuntimeException.
            throw e;
        }
    }

    @Override
    public void resetVariables() {
        log.debug("Resetting internal variables");
        this.rows = new HashMap<>();
        this.cells = new HashMap<>();
        this.valuesAreaBoundaries = new HashMap<>();
        // Descending column order, matching the per-layer maps built in writeColumnCells.
        this.rcCodes = new TreeMap<>((a, b) -> Integer.compare(b, a));

        columnProcessingService.reset();
        // Bound to the current view, so it must be recreated each time jsonView changes.
        this.externalDataService = new ExternalDataServiceImpl(jsonView, restTemplate);

        validationService.reset();
        // The merge service keeps its own reference to the cell map, so it must be pointed at the
        // fresh map created above.
        cellMergeServiceImpl.setCells(cells);
    }

    @Override
    public void preparePOIData() {
        log.debug("Preparing POI data for {} layers", jsonView.getLayers().size());
        // Row map keys are the layer ids, used by the sheet service to decide which sheets to
        // generate.
        List<String> ids = new ArrayList<>(jsonView.getRows().keySet());
        Map<String, XSSFSheet> generatedSheets = sheetManagementService.generateSheets(wb, jsonView.getLayers(), jsonView, ids);
        
        // Gives each generated sheet a boundary object up front, so processValueRows can call
        // valuesAreaBoundaries.get(sheet) without a null check.
        generatedSheets.forEach((layerId, sheet) -> valuesAreaBoundaries.computeIfAbsent(sheet, k -> new ValuesAreaBoundaries()));
    }

    @Override
    public void prepareValueCells() {
        log.debug("Preparing value cells");
 
        // True when any column type carries an RC code; it adds one row between the headers and
        // the data.
        boolean isRoleHaveColumnCodes = jsonView.getColumnTypes().values().stream()
                .anyMatch(colType -> colType.getRcCode() != null && !colType.getRcCode().isEmpty());

        // First data row index. With a header depth of 2 it is 4 + 1 + 2 = 7, or 8 when column
        // codes exist; the RC service receives the row just above it (6 or 7).
        int startRowNumber = HEADER_ROW_OFFSET + 1
                + (isRoleHaveColumnCodes ? columnProcessingService.getMaxColumnHeaderDepth() + 1
                : columnProcessingService.getMaxColumnHeaderDepth());

        // Null or empty row lists are dropped, and null rows inside a list are filtered out. Each
        // row is wrapped with its layer's column map, which is null for a layer without columns.
        rows = jsonView.getRows().entrySet()
                .stream()
                .filter(e -> e.getValue() != null && !e.getValue().isEmpty())
                .collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue()
                .stream()
                .filter(Objects::nonNull)
                .map(row -> new JsonRow(row,
                columnProcessingService.getLayerColumnsMap().get(e.getKey())))
                .collect(Collectors.toList())));

        rcCodeServiceImpl = new RCCodeServiceImpl(jsonView, rows, columnProcessingService, sheetManagementService,
                isAddAdditionalRcCodes, isRoleHaveColumnCodes, startRowNumber - 1);

        // The longest layer's row count; it decides whether any rows get numbered and sets the
        // common bottom used in processValueRows.
        int maxRows = rows.values().stream()
                .filter(Objects::nonNull)
                .mapToInt(List::size)
                .max()
                .orElse(0);

        if (maxRows > 0) {
            processValueRows(startRowNumber, maxRows);
            updateBoundariesWithActualData(startRowNumber, maxRows);
        }
    }

    /**
     * Runs after processValueRows and passes each layer's own bottom, from its own row count. For
     * example, with start 7 and 3 rows it passes 9, whatever the longest layer had.
     */
    private void updateBoundariesWithActualData(int startRowNumber, int maxRows) {
        for (Map.Entry<String, List<JsonRow>> sheetRows : rows.entrySet()) {
            String layerId = sheetRows.getKey();
            XSSFSheet sheet = sheetManagementService.getSheets().get(layerId);
            if (sheet == null) continue;

            // Get or create boundaries
            ValuesAreaBoundaries boundaries = valuesAreaBoundaries.get(sheet);
            // Normally preparePOIData has already created this entry; this covers a layer sheet
            // that was not in the generated set.
            if (boundaries == null) {
                boundaries = new ValuesAreaBoundaries();
                valuesAreaBoundaries.put(sheet, boundaries);
            }

            // Update bottom to actual data end
            int actualRowCount = sheetRows.getValue().size();
            if (actualRowCount > 0) {
                // Top is the header offset, so the value area as stored here includes the header
                // rows.
                boundaries.updateTop(HEADER_ROW_OFFSET);
                boundaries.updateBottom(startRowNumber + actualRowCount - 1);

                // Also update left/right
                setDefaultBoundariesForLayer(layerId, boundaries);
            }
        }
    }

    /**
     * Gives every row its sheet and absolute row number. writeValueCells, writeEmptyValueCells,
     * the merge step and the lock step all rely on these numbers.
     */
    private void processValueRows(int startRowNumber, int maxRows) {
        for (Map.Entry<String, List<JsonRow>> sheetRows : rows.entrySet()) {
            String layerId = sheetRows.getKey();
            XSSFSheet sheet = sheetManagementService.getSheets().get(layerId);
            if (sheet == null) {
                continue;
            }

            // Column numbers are absolute on the sheet; subtracting this offset makes the left
            // boundary relative to the layer.
            int layerColumnOffset = columnProcessingService.getLayerColumnOffsets().getOrDefault(layerId, 0);

            for (int i = 0; i < sheetRows.getValue().size(); i++) {
                JsonRow jsonRow = sheetRows.getValue().get(i);
                int rowNumber = startRowNumber + i;

                jsonRow.setRowNumber(rowNumber);
                jsonRow.setSheetId(layerId);

                processRowValues(jsonRow, layerId, sheet, layerColumnOffset);
            }

            // Every sheet first gets the bottom of the longest layer here;
            // updateBoundariesWithActualData then passes each layer's own bottom.
            valuesAreaBoundaries.get(sheet).updateBottom(startRowNumber + maxRows - 1);
        }
    }

    @Override
    public void writeValueCells(boolean isShowTechnicalLabel) {
        log.debug("Writing value cells, showTechnicalLabel={}", isShowTechnicalLabel);

         // Looks only at the first label of each value and treats whitespace-only text as empty,
         // so a view holding only blank labels takes the empty-structure path.
         boolean hasAnyValues = false;
        
        // Check if there are ANY non-empty values in this JsonView
        for (List<JsonRow> rowList : rows.values()) {
            for (JsonRow row : rowList) {
                if (row.getOriginalRow().getColumnValues() != null 
                    && !row.getOriginalRow().getColumnValues().isEmpty()) {
                    
                    for (JViewValue value : row.getOriginalRow().getColumnValues().values()) {
                        if (value.getLabelValue() != null && !value.getLabelValue().isEmpty()) {
                            String label = value.getLabelValue().get(0).getLabel();
                            // Check if label is not null and not empty after trim
                            if (label != null && !label.trim().isEmpty()) {
                                hasAnyValues = true;
                                break;
                            }
                        }
                    }
                    
                    if (hasAnyValues) {
                        break;
                    }
                }
            }
            if (hasAnyValues) {
                break;
            }
        }
        
        if (rcCodeServiceImpl != null) {
            // RC output is written before the early return below, so even empty views get their RC
            // code area.
            rcCodeServiceImpl.writeRC();
        }

        if (!hasAnyValues) {
            log.info("No values to write, creating empty structure");
            // Create empty structure without values, but with formatting preserved
            writeEmptyValueCells(isShowTechnicalLabel);
            return;  // Exit the method early
        }
        
        // Logic for real data
        List<ColumnCell> rcColumn = columnProcessingService.getColumns().values().stream()
                .filter(columnCell -> COLUMN_RC_CODE.equals(columnCell.getColumn().getTypeLabel()))
                .collect(Collectors.toList());

        int totalCellsWritten = 0;
        
        // Process each sheet's value rows
        for (Map.Entry<String, List<JsonRow>> sheetRows : rows.entrySet()) {
            XSSFSheet sheet = sheetManagementService.getSheets().get(sheetRows.getKey());
            if (sheet == null) continue;
            
            List<ColumnCell> orderedColumns = getOrderedColumns(sheetRows.getKey());
            // Each layer writes its row codes into its own RC-code column.
            int sheetCellsWritten = writeSheetValueCells(sheet, sheetRows.getValue(), orderedColumns, 
                                                        isShowTechnicalLabel, rcColumn.stream()
                    .filter(c -> sheetRows.getKey().equals(c.getSheetId())).collect(Collectors.toList()));
            
            totalCellsWritten += sheetCellsWritten;
            log.debug("Sheet {}: wrote {} value cells", sheet.getSheetName(), sheetCellsWritten);
        }

        log.info("Total value cells written: {}", totalCellsWritten);
    }
  
    /**
     * Write empty value cells to show the structure without actual values.
     */
    private void writeEmptyValueCells(boolean isShowTechnicalLabel) {
        log.debug("Writing empty value cells to show structure");
        Map<String, XSSFSheet> sheets = sheetManagementService.getSheets();
        
        for (Map.Entry<String, List<JsonRow>> sheetRows : rows.entrySet()) {
            String layerId = sheetRows.getKey();
            XSSFSheet sheet = sheets.get(layerId);  
            
            if (sheet == null) {
                log.warn("Sheet not found for layerId: {}, skipping writeEmptyValueCells", layerId);
                continue;
            }
            
            List<ColumnCell> orderedColumns = getOrderedColumns(layerId);
            
            // For each row in the sheet
            for (JsonRow jsonRow : sheetRows.getValue()) {
                // Rows may already exist from header or fill-area writing; reusing them keeps
                // those cells.
                Row row = sheet.getRow(jsonRow.getRowNumber());
                if (row == null) {
                    row = sheet.createRow(jsonRow.getRowNumber());
                }
                
                // For each column in the sheet
                for (ColumnCell columnCell : orderedColumns) {
                    // Find corresponding value in JsonView
                    String columnId = columnCell.getColumn().getId();
                    
                    // Columns without a value in this row are left untouched, so cells written by
                    // the fill-area step stay as they are.
                    JViewValue vc = jsonRow.getOriginalRow().getColumnValues().get(columnId);
                    
                    if (vc == null) continue;
                    
                    // Create cell with style
                    Cell excelCell = row.getCell(columnCell.getColumnNumber());
                    if (excelCell == null) {
                        excelCell = row.createCell(columnCell.getColumnNumber());
                    }
                    
                    String label = Optional.ofNullable(vc.getLabelValue()).orElse(List.of()).stream()
                        .findFirst() // Take only the first label
                        .map(lv -> isShowTechnicalLabel && lv.getTechnicalLabel() != null 
                            ? lv.getTechnicalLabel() : lv.getLabel())
                        .orElse("");
                    
                    // Just set the value as is
                    excelCell.setCellValue(label);

                    // Starts from an empty constraint rather than the row's, so only enum details
                    // copied from the column end up on the cell.
                    ValueCell valueCell = new ValueCell(vc, new Constraint());
                    valueCell.setRowNumber(jsonRow.getRowNumber());
                    valueCell.setColumnNumber(columnCell.getColumnNumber());
                    valueCell.setSheetId(layerId);
                    
                    copyConstraintFromColumn(valueCell, columnCell);
                    
                    CellStyle cellStyle = getValueCellStyle(valueCell);
                    excelCell.setCellStyle(cellStyle);
                    
                    // In the empty path, row-hierarchy RC codes are written only when additional
                    // RC codes were requested. Date-type rows never get one.
                    if (VALUE_ROW_HIERARCHY.equals(vc.getValueType()) && 
                        rcCodeServiceImpl != null && 
                        isAddAdditionalRcCodes && 
                        !isDateField(vc)) {
                        int rcCodeColumnNumber = findRcCodeColumnNumber(layerId);
                        if (rcCodeColumnNumber >= 0) {
                            rcCodeServiceImpl.writeRCCodeForRows(row, valueCell, new HashSet<>(), rcCodeColumnNumber);
                        }
                    }

                    // Registering the cell lets the validation step attach enum and constraint
                    // rules to it.
                    cells.put(excelCell, valueCell);
                }
            }
        }
    }
     
    /**
     * Only widens the left value boundary. Every value whose type is in HEADER_TYPES moves the
     * left edge to its layer-relative column; for example, column 14 at offset 12 passes 2.
     */
    private void processRowValues(JsonRow jsonRow, String layerId, XSSFSheet sheet, int layerColumnOffset) {
        Map<String, ColumnCell> layerColumns = columnProcessingService.getLayerColumnsMap().get(layerId);
        // A layer without columns has no cells to write, as in the merge step.
        if (layerColumns == null) {
            return;
        }

        // Values whose column id is not in this layer's column map are skipped.
        for (Map.Entry<String, JViewValue> columnValue : jsonRow.getOriginalRow().getColumnValues().entrySet()) {
            ColumnCell columnCell = layerColumns.get(columnValue.getKey());
            if (columnCell == null) {
                continue;
            }

            ValueCell valueCell = new ValueCell(columnValue.getValue(),
                    jsonRow.getOriginalRow().getEffectiveConstraint());
            valueCell.setSheetId(layerId);
            valueCell.setRowNumber(jsonRow.getRowNumber());
            valueCell.setColumnNumber(columnCell.getColumnNumber());

            if (HEADER_TYPES.contains(valueCell.getValue().getValueType())) {
                valueCell.setLocked(true);
                valuesAreaBoundaries.get(sheet).updateLeft(columnCell.getColumnNumber() - layerColumnOffset);
            }
        }
    }

    /**
     * A layer with no column map gets the fixed span 0 to 10. Otherwise, for example, columns 12
     * to 20 at offset 12 give left 0 and right 20.
     */
    private void setDefaultBoundariesForLayer(String layerId, ValuesAreaBoundaries boundaries) {
        if (!columnProcessingService.getLayerColumnsMap().containsKey(layerId)) {
            boundaries.updateLeft(0).updateRight(10);
            return;
        }

        Map<String, ColumnCell> layerColumns = columnProcessingService.getLayerColumnsMap().get(layerId);
        // An empty column map falls back to 0 for the left edge and 10 for the right.
        int minColumn = layerColumns.values().stream()
                .mapToInt(JsonCell::getColumnNumber)
                .min()
                .orElse(0);
        int maxColumn = layerColumns.values().stream()
                .mapToInt(JsonCell::getColumnNumber)
                .max()
                .orElse(10);

        // Left is layer-relative, as processRowValues sets it; right stays absolute.
        boundaries.updateLeft(minColumn - columnProcessingService.getLayerColumnOffsets().getOrDefault(layerId, 0))
                .updateRight(maxColumn);
    }

    @Override
    public void writeColumnCells() {
        log.debug("Writing column cells");
        
        Set<String> processedMerges = new HashSet<>();
        // Cleared per view, then filled layer by layer. A later layer overwrites an earlier one at
        // the same column number.
        rcCodes.clear();
        
        // Only layers known to the column service get headers; layers without a sheet, and the
        // table-of-contents sheet, are skipped.
        columnProcessingService.getLayerColumnsMap().forEach((layerId, layerColumns) -> {
            Sheet sheet = sheetManagementService.getSheets().get(layerId);
            if (sheet == null || TOC_SHEET_NAME.equals(sheet.getSheetName())) {
                return;
            }
            
            log.debug("Writing column cells for sheet: {}", sheet.getSheetName());
            
            Map<Integer, String> layerRcCodes = new TreeMap<>((a, b) -> Integer.compare(b, a));
            
            layerColumns.values().forEach(columnCell -> 
                writeColumnCell(sheet, columnCell, processedMerges, layerRcCodes));
            
            rcCodes.putAll(layerRcCodes);
            
            log.debug("Sheet {}: wrote {} column cells", sheet.getSheetName(), layerColumns.size());
        });
    }

    private void writeColumnCell(Sheet sheet, ColumnCell columnCell, Set<String> processedMerges,
            Map<Integer, String> layerRcCodes) {
        // Converts the layer-relative header row into an absolute sheet row and stores it back on
        // the cell. Running this twice for the same cell would shift it another four rows down.
        int rowNumber = columnCell.getRowNumber() + HEADER_ROW_OFFSET;
        columnCell.setRowNumber(rowNumber);

        Row row = sheet.getRow(rowNumber);
        if (row == null) {
            row = sheet.createRow(rowNumber);
        }

        Cell excelCell = row.getCell(columnCell.getColumnNumber());
        if (excelCell == null) {
            excelCell = row.createCell(columnCell.getColumnNumber());
        }

        if (!columnCell.getColumn().isAbstract()) {
            // Records non-abstract columns by position, keyed by column number.
            layerRcCodes.put(columnCell.getColumnNumber(), columnCell.getColumn().getHeaderTypeId());
        }

        String cellValue = columnCell.getColumn().getLabel();
        
        // Expects every header type id here to exist in the view's column types; the fact name
        // replaces the label only when it is non-null.
        if (isFactNameSwitch && columnCell.getColumn().getHeaderTypeId() != null) {
            String factName = jsonView.getColumnTypes()
                    .get(columnCell.getColumn().getHeaderTypeId())
                    .getFactName();
            if (factName != null) {
                cellValue = factName;
            }
        }

        excelCell.setCellValue(cellValue);
        excelCell.setCellStyle(getHeaderStyle(columnCell));

        // The header model is stored under its cell, so later steps can find column metadata from
        // a POI cell.
        cells.put(excelCell, columnCell);

        mergeColumnCell(sheet, columnCell, rowNumber, processedMerges);
    }

    /**
     * Picks the header style from the column's type label. Any label other than the three listed
     * gets the plain header style.
     */
    private CellStyle getHeaderStyle(ColumnCell columnCell) {
        return switch (columnCell.getColumn().getTypeLabel()) {
            case COLUMN_REGISTRY_TABLE ->
                ExcelStyle.headerRegistryTable;
            case COLUMN_DICTIONARY ->
                ExcelStyle.headerDictionary;
            case COLUMN_RC_CODE ->
                ExcelStyle.rcCodes;
            default ->
                ExcelStyle.header;
        };
    }

    private void mergeColumnCell(Sheet sheet, ColumnCell columnCell, int rowNumber, Set<String> processedMerges) {
        // The key identifies a merge by its top row, column and sheet, so the same starting cell
        // is never merged twice within one writeColumnCells call.
        String mergeKey = rowNumber + ":" + columnCell.getColumnNumber() + ":" + columnCell.getSheetId();

        CellRangeAddress range;
        // A leaf column stretches down to the last header row. For example, with depth 3 a leaf at
        // row 5 merges rows 5 to 7, and a leaf already at row 7 is not merged.
        if (columnCell.getColumn().getChildren() == null || columnCell.getColumn().getChildren().isEmpty()) {
            if (rowNumber >= columnProcessingService.getMaxColumnHeaderDepth() + HEADER_ROW_OFFSET) {
                return;
            }
            range = new CellRangeAddress(
                    rowNumber,
                    columnProcessingService.getMaxColumnHeaderDepth() + HEADER_ROW_OFFSET,
                    columnCell.getColumnNumber(),
                    columnCell.getColumnNumber());
        } else {
            // A parent column stretches across its children. For example, a range of 3 starting at
            // column 2 merges columns 2 to 4, and a range of 1 or less merges nothing.
            if (columnCell.getHorizontalMergeRange() <= 1) {
                return;
            }
            range = new CellRangeAddress(
                    rowNumber,
                    rowNumber,
                    columnCell.getColumnNumber(),
                    columnCell.getColumnNumber() + columnCell.getHorizontalMergeRange() - 1);
        }

        // Both guards above keep every range at least two cells wide or tall. POI rejects regions
        // that overlap existing merges with IllegalStateException, which is logged, and the cell
        // is left unmerged.
        if (!processedMerges.contains(mergeKey)) {
            try {
                sheet.addMergedRegion(range);
                columnCell.setCellRangeAddress(range);
                processedMerges.add(mergeKey);
            } catch (IllegalStateException e) {
                log.warn("Could not merge region {}: {}", range.formatAsString(), e.getMessage());
            }
        }
    }

    /**
     * Headers of one layer in ascending column order; an unknown layer gives an empty list, so
     * nothing is written for it.
     */
    private List<ColumnCell> getOrderedColumns(String sheetName) {
        Map<String, ColumnCell> layerColumns = columnProcessingService.getLayerColumnsMap().get(sheetName);
        if (layerColumns == null) return new ArrayList<>();
        
        return layerColumns.values().stream()
                .sorted(Comparator.comparingInt(JsonCell::getColumnNumber))
                .collect(Collectors.toList());
    }

    /**
     * Writes one cell per column that has a value in the row and returns how many it wrote, for
     * logging only.
     */
    private int writeSheetValueCells(XSSFSheet sheet, List<JsonRow> jsonRows, 
                                     List<ColumnCell> orderedColumns, boolean isShowTechnicalLabel,
                                     List<ColumnCell> rcColumn) {
        int cellsWritten = 0;
        
        for (JsonRow jsonRow : jsonRows) {
            Row row = sheet.getRow(jsonRow.getRowNumber());
            if (row == null) {
                row = sheet.createRow(jsonRow.getRowNumber());
            }
            
            for (ColumnCell columnCell : orderedColumns) {
                JViewValue vc = jsonRow.getOriginalRow().getColumnValues()
                        .get(columnCell.getColumn().getId());
                if (vc == null) continue;
                
                cellsWritten += writeValueCell(row, columnCell, vc, jsonRow, isShowTechnicalLabel, rcColumn);
            }
        }
        
        return cellsWritten;
    }

    /**
     * Builds the cell model, writes the label text, picks the style (unlocking user-editable
     * kinds) and, where needed, writes the row's RC code. Always returns 1, because the caller
     * only calls it for existing values.
     */
    private int writeValueCell(Row row, ColumnCell columnCell, JViewValue vc, 
                               JsonRow jsonRow, boolean isShowTechnicalLabel,
                               List<ColumnCell> rcColumn) {
        ValueCell valueCell = new ValueCell(vc, new Constraint());
        
        // Check if this is an Enum field by looking at column metadata
        boolean isEnumCell = false;
        if (columnCell.getColumn().getEffectiveConstraint() != null) {
            if ("Enum".equals(columnCell.getColumn().getEffectiveConstraint().getInputType())) {
                isEnumCell = true;
            }
        }
        
        // This changes the value object held by the view itself. The style choice below and any
        // later reader then treat enum cells as editable dummy children rather than row hierarchy.
        if (isEnumCell) {
            // Force this to be treated as dummy child like dictionary cells
            vc.setValueType("valueNonAbstractDummyChild");
        }
        
        // Multiple labels are joined with the platform line separator, so a value with two labels
        // shows as two lines in one cell. An empty list gives empty text.
        String label = valueCell.getValue().getLabelValue().stream()
                .map(labelValue -> isShowTechnicalLabel && labelValue.getTechnicalLabel() != null
                ? labelValue.getTechnicalLabel() : labelValue.getLabel())
                .collect(Collectors.joining(System.lineSeparator()));
        
        int columnNumber = columnCell.getColumnNumber();
        
        Cell excelCell = row.getCell(columnNumber);
        if (excelCell == null) {
            excelCell = row.createCell(columnNumber);
        }
        
        excelCell.setCellValue(label);
        
        valueCell.setRowNumber(row.getRowNum());
        valueCell.setColumnNumber(columnNumber);
        valueCell.setSheetId(jsonRow.getSheetId());
        
        // Copy constraint from column to value
        copyConstraintFromColumn(valueCell, columnCell);
        
        CellStyle cellStyle = getValueCellStyle(valueCell);

        String valueType = vc.getValueType();
      
        // Special handling for user, Enum dummy cells and date fields
        if (("valueUser".equals(valueType) || "valueNonAbstractDummyChild".equals(valueType)) || isDateField(vc)) {
            // Editable kinds must end up unlocked. If the chosen style is locked, a new workbook
            // style is cloned from it with the lock flag cleared, once for each such cell.
            if (cellStyle.getLocked()) {
                CellStyle unlockedStyle = wb.createCellStyle();
                unlockedStyle.cloneStyleFrom(cellStyle);
                unlockedStyle.setLocked(false);
                excelCell.setCellStyle(unlockedStyle);
            } else {
                excelCell.setCellStyle(cellStyle);
            }
        } else {
            excelCell.setCellStyle(cellStyle);
        }

        // RC code handling
        if (VALUE_ROW_HIERARCHY.equals(vc.getValueType()) && rcCodeServiceImpl != null) {
            if (!isDateField(vc)) {
                // Use sheetId from jsonRow to find the correct RC code column
                int rcCodeColumnNumber = findRcCodeColumnNumber(jsonRow.getSheetId());
                if (rcCodeColumnNumber >= 0) {
                    log.debug("Writing RC code for row hierarchy at column {}", rcCodeColumnNumber);
                    rcCodeServiceImpl.writeRCCodeForRows(row, valueCell, new HashSet<>(), rcCodeColumnNumber);
                }
            } else {
                log.debug("Skipping RC code for date field");
            }
        } else if (!rcColumn.isEmpty()) {
            rcCodeServiceImpl.writeRCCodeForRows(row, valueCell, new HashSet<>(), rcColumn.get(0)
                    .getColumnNumber());
        }
        
        cells.put(excelCell, valueCell);
        return 1;
    }
    
    /**
     * A row counts as a date field when its row header label contains either of the two text
     * fragments checked below, or when its Pattern restriction contains the literal text of two
     * digit classes followed by a hyphen. Missing data at any step gives false.
     */
    private boolean isDateField(JViewValue vc) {
        if (vc == null) return false;
        
        String rowHeaderTypeId = vc.getRowHeaderTypeId();
        if (rowHeaderTypeId == null) return false;
        
        // Try to get header from jsonView
        JViewHeader rowType = jsonView.getRowTypes().get(rowHeaderTypeId);
        if (rowType == null) return false;
        
        // Check if label contains "Дата" or "дата"
        String label = rowType.getLabel();
        if (label != null && (label.contains("\u0414\u0430\u0442\u0430") || label.contains("\u0434\u0430\u0442\u0430"))) {
            return true;
        }
        
        // Check if it has a pattern for date format
        if (rowType.getConstraint() != null) {
            Map<String, String> restrictions = rowType.getConstraint().getRestrictions();
            if (restrictions != null && restrictions.containsKey("Pattern")) {
                String pattern = restrictions.get("Pattern");
                // Date pattern contains \d\d-
                if (pattern != null && pattern.contains("\\d\\d-")) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Finds the RC column for a layer: the first column whose label equals the constant below,
     * otherwise the lowest column number. A layer with no column map, or an empty one, gives -1,
     * and callers then write no code.
     */
    private int findRcCodeColumnNumber(String layerId) {
        Map<String, ColumnCell> layerColumns = columnProcessingService.getLayerColumnsMap().get(layerId);
        if (layerColumns == null) return -1;
        
        // Search by label equal to "Номер строки" (Line number)
        for (ColumnCell columnCell : layerColumns.values()) {
            if ("\u041d\u043e\u043c\u0435\u0440 \u0441\u0442\u0440\u043e\u043a\u0438".equals(columnCell.getColumn().getLabel())) {
                return columnCell.getColumnNumber();
            }
        }
        
        // If not found, use the first column
        return layerColumns.values().stream()
                .mapToInt(JsonCell::getColumnNumber)
                .min()
                .orElse(-1);
    }

    /**
     * Copies only enum details. If the column has an enum id, both the id and the input type go to
     * the value's constraint; otherwise the value's constraint is left unchanged.
     */
    private void copyConstraintFromColumn(ValueCell valueCell, ColumnCell columnCell) {
        if (columnCell.getColumn().getEffectiveConstraint() != null) {
            if (columnCell.getColumn().getEffectiveConstraint().getEnumId() != null) {
                valueCell.getConstraint().setEnumId(columnCell.getColumn().getEffectiveConstraint().getEnumId());
                valueCell.getConstraint().setInputType(columnCell.getColumn().getEffectiveConstraint().getInputType());
            }
        }
    }

    /**
     * The checks run in a fixed order, and the first match wins. Row hierarchy is editable only
     * with an input type or a Pattern restriction, and locked otherwise. Then dummy children are
     * editable, locked cells get the locked style, other header types get the header style, and
     * everything else gets the value style.
     */
    private CellStyle getValueCellStyle(ValueCell valueCell) {
        String valueType = valueCell.getValue().getValueType();
        
        log.debug("getValueCellStyle: valueType = {}", valueType);
        
        if (VALUE_ROW_HIERARCHY.equals(valueType)) {
            // Check if this is editable header (has constraint)
            JViewValue jViewValue = valueCell.getValue();
            if (jViewValue != null) {
                String rowHeaderTypeId = jViewValue.getRowHeaderTypeId();
                if (rowHeaderTypeId != null) {
                    JViewHeader rowType = jsonView.getRowTypes().get(rowHeaderTypeId);
                    if (rowType != null && rowType.getConstraint() != null) {
                        // Check if it's actually editable
                        String inputType = rowType.getConstraint().getInputType();
                        Map<String, String> restrictions = rowType.getConstraint().getRestrictions();
                        
                        // If it has an input type or a pattern, it's editable
                        if ((inputType != null && !inputType.isEmpty())
                            || (restrictions != null && restrictions.containsKey("Pattern"))) {
                            log.debug("ValueRowHierarchy is editable (has constraint): {}", rowHeaderTypeId);
                            return ExcelStyle.value;
                        }
                    }
                }
            }
            log.debug("Returning locked style for valueRowHierarchy");
            return ExcelStyle.locked;
        }
        
        if ("valueNonAbstractDummyChild".equals(valueType)) {
            log.debug("Returning value style for valueNonAbstractDummyChild");
            return ExcelStyle.value;
        }

        if (valueCell.isLocked()) {
            return ExcelStyle.locked;
        }

        if (HEADER_TYPES.contains(valueType)) {
            return ExcelStyle.header;
        }

        return ExcelStyle.value;
    }

    /**
     * Per sheet, sets an unlocked default style on the first 256 columns, locks the cells in rows
     * 0 to 3, locks grey-filled cells and then protects the sheet. Cells outside these groups keep
     * the lock flag their style already has.
     */
    private void lockFirstFourRowsOnAllSheets() {
        sheetManagementService.getSheets().forEach((sheetName, sheet) -> {
            // The table-of-contents sheet is locked cell by cell and protected without the
            // per-column setup.
            if (TOC_SHEET_NAME.equals(sheetName)) {
                log.debug("Locking entire TOC sheet: {}", sheetName);
                
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        cell.setCellStyle(ExcelStyle.locked);
                    }
                }
                
                sheet.protectSheet("");
                return;
            }
            
            log.debug("Setting up protection on sheet: {}", sheetName);
            
            for (int colIdx = 0; colIdx < 256; colIdx++) {
                sheet.setDefaultColumnStyle(colIdx, ExcelStyle.unlockedDefault);
            }
            
            // getLastRowNum is -1 on a sheet with no rows, so the loop is skipped and only
            // protection is applied.
            for (int rowNum = 0; rowNum <= sheet.getLastRowNum(); rowNum++) {
                Row row = sheet.getRow(rowNum);
                if (row != null) {
                    for (int cellNum = 0; cellNum < row.getLastCellNum(); cellNum++) {
                        Cell cell = row.getCell(cellNum);
                        if (cell != null) {
                            // Runs before the grey check, so a cell in rows 0 to 3 is judged by
                            // its new style and not by the one it had before.
                            if (rowNum <= 3) {
                                cell.setCellStyle(ExcelStyle.lockedDefault);
                            }
                            
                            // Grey solid fill marks a cell that must not be edited, so it gets the
                            // fully locked style wherever it sits.
                            if (isGreyFillStyle(cell.getCellStyle())) {
                                cell.setCellStyle(ExcelStyle.locked);
                            }
                        }
                    }
                }
            }
            
            sheet.protectSheet("");
        });
    }

    /**
     * A style counts as grey only with the 25-percent grey foreground index and a solid foreground
     * pattern. Any exception while reading the style is logged and treated as not grey.
     */
    private boolean isGreyFillStyle(CellStyle style) {
        // Check if cell has grey fill
        try {
            short fillForegroundColor = style.getFillForegroundColor();
            // GREY_25_PERCENT with solid foreground fill
            return fillForegroundColor == IndexedColors.GREY_25_PERCENT.getIndex()
                && style.getFillPattern() == FillPatternType.SOLID_FOREGROUND;
        } catch (Exception e) {
            log.warn("Error checking fill style: {}", e.getMessage());
            return false;
        }
    }
}
