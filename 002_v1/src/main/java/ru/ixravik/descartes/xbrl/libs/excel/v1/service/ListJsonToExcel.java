/*
 * Builds an Excel workbook with Apache POI from a list of view models. Each JsonView gets one
 * visible sheet with a multi-level column header, row data, and row and column codes. It also gets
 * a hidden sheet that holds its enumeration lists for drop-down validation. convertJson runs a
 * fixed pipeline for each view: first layout (column offsets, header depth, row numbers,
 * value-area bounds), then pre-creation of every cell, then headers, values, merges, styles,
 * validations and locks. The steps share per-view instance maps that are reset for each view,
 * while the workbook, the sheet counter and the used sheet names carry over between views.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.service;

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
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetProtection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.descartes.xbrl.libs.excel.v1.model.ColumnCell;
import ru.ixravik.descartes.xbrl.libs.excel.v1.model.JsonCell;
import ru.ixravik.descartes.xbrl.libs.excel.v1.model.JsonRow;
import ru.ixravik.descartes.xbrl.libs.excel.v1.model.ValueCell;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JEnum;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewColumn;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewHeader;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewValue;

public class ListJsonToExcel {
    private static final Logger log = LoggerFactory.getLogger(ListJsonToExcel.class);
    private JsonView jsonView;
    /**
     * Converted rows grouped by the view's row key; prepareValueCells fills it, and later steps
     * read each row's sheet id and row number from it.
     */
    private Map<String, List<JsonRow>> rows;
    private XSSFWorkbook wb;

    /**
     * Value types that mark a value as part of the row header on the left of the value area rather
     * than an editable value.
     */
    private final Set<String> HEADER_TYPES = Set.of("valueRowHierarchy", "columnPredefined", "columnRowHierarchy");
    private final String VALUE_STATIC = "valueStatic";
    private static final String COLUMN_REGISTRY_TABLE = "columnRegistryTable";
    private static final String COLUMN_RC_CODE = "columnRcCode";
    private static final String COLUMN_ROW_HIERARCHY = "columnRowHierarchy";
    private static final String COLUMN_DICTIONARY = "columnDictionary";
    private final String CONSTRAINTS_SHEET = "constraints";
    /**
     * Maps each written POI cell to its model. mergeOpenNodes finds a cell's model through it, and
     * addConstraints walks it, so only cells put here by the two write steps can receive a
     * drop-down list.
     */
    private Map<Cell, JsonCell> cells;
    /**
     * Row-group key, or layer id when the view has no rows, to sheet; all keys of one view map to
     * the same sheet, so several keys share one value.
     */
    private Map<String, XSSFSheet> sheets;

    private Map<String, ColumnCell> columns;
    /**
     * Column header type id to the indexes of its leaf columns; synthetic columns have no header
     * type and are filed under a null key. addLocksForValuesArea uses it to lock whole column
     * types.
     */
    private Map<String, Set<Integer>> typesOfColumnNumbers;
    /**
     * Enum id to the absolute range formula of its values on the hidden constraints sheet.
     */
    private Map<String, String> enumReferences;
    private int maxColumnHeaderDepth;
    private Map<Sheet, ValuesAreaBoundaries> valuesAreaBoundaries;
    /**
     * Kept across views: after generateSheets it equals both the index of the current view's
     * hidden constraints sheet and the suffix in that sheet's name, which addEnumToConstraintSheet
     * and evaluateReferenceFormula rely on.
     */
    private int number;
    private List<String> allNamesSheets;
    /**
     * Leaf column index to its column header type id, null for columns without one. The reversed
     * comparator orders keys descending, so iteration runs from the rightmost column leftwards,
     * which the code-row logic in writeRC depends on.
     */
    private Map<Integer, String> rcCodes;
    private boolean isAddAdditionalRcCodes;
    private boolean isRoleHaveColumnCodes;

    private boolean isRoleHaveRowsCodes;
    private boolean roleHasLayers;

    /**
     * Row that carries column codes; it is set only when the view has column codes, and it is read
     * only from writeRC after that same check.
     */
    private int numRowForColumnsCode = 0;
    private boolean isFactNameSwitch;

    public static OutputStream convert(List<AbstractJson> jsonViews) {
        return convert(jsonViews, false, false, false);
    }

    /**
     * Runs one conversion with a fresh converter and serializes the workbook into memory. The
     * workbook is closed after writing, but closing a ByteArrayOutputStream has no effect, so the
     * returned stream still holds the bytes. Any failure is printed and rethrown unchecked.
     */
    public static OutputStream convert(List<AbstractJson> jsonViews, boolean addAdditionalRcCodes,  boolean showTechnicalLabel, boolean factNameSwitch) {
        ListJsonToExcel converter = new ListJsonToExcel();
        try (XSSFWorkbook wb = converter.convertJson(jsonViews, showTechnicalLabel, addAdditionalRcCodes, factNameSwitch);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            wb.write(baos);
            return baos;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Items that are not JsonView are skipped. The step order matters: layout (sheets, column
     * positions, header depth, row numbers) is fixed before generateFillArea creates the cells,
     * and the write steps then fetch those cells with getRow and getCell instead of creating them.
     */
    public XSSFWorkbook convertJson(List<AbstractJson> jsonViews, boolean isShowTechnicalLabel, boolean addAdditionalRcCodes, boolean factNameSwitch) {
        this.isFactNameSwitch = factNameSwitch;
        this.isAddAdditionalRcCodes = addAdditionalRcCodes;
        allNamesSheets = new ArrayList<>();
        wb = new XSSFWorkbook();
        ExcelStyle.prepareStyles(wb);
        for (AbstractJson view:jsonViews) {
            if (view instanceof JsonView) {
                jsonView = (JsonView) view;
                // Rows are generated first because sheet mapping, row layout and every write step
                // work from the view's rows.
                if (jsonView.getRows().isEmpty()){
                    JsonViewEmptyRowCreator.CreateEmptyRows(jsonView);
                }

                //Подготовка данных
                resetVariables();

                //Создание листов и границ области значений
                preparePOIData();

                //Подготовка ячеек для рендеринга в файл
                prepareColumnCells();
                // Must follow prepareColumnCells: row numbering starts below maxColumnHeaderDepth,
                // and each value is placed at the column offset stored in columns.
                prepareValueCells();

                //Генерация пустых ячеек
                generateFillArea();

                //Процесс рендеринга в файл данных
                // Этап 1 инициализация колоночного слоя
                writeColumnCells();
                // Этап 2 Значения
                writeValueCells(isShowTechnicalLabel);
                // Needs the row numbers from prepareValueCells and the cells map filled by the
                // write steps, so it runs after writing.
                mergeOpenNodes();
                setLayerColumnStyle();

                //Справочники и выпадающие списки
                generateEnumReferences();

                // generateEnumReferences must run first, since each enum id is turned into its
                // range formula through enumReferences.
                addConstraints();

                // Runs after header and value styling so that the locked style overrides them on
                // blocked cells.
                addLocksForValuesArea();
                applyAutosize(30);
                // Protection is switched on last, once every cell carries its final style.
                enableLocks();
            }
        }

        return wb;
    }

    /**
     * Clears the per-view maps and depth counter. The workbook, number and allNamesSheets are left
     * alone because they must span all views.
     */
    private void resetVariables() {
        maxColumnHeaderDepth = 0;
        sheets = new HashMap<>();
        rows = new HashMap<>();

        columns = new HashMap<>();
        cells = new HashMap<>();
        valuesAreaBoundaries = new HashMap<>();
        typesOfColumnNumbers = new HashMap<>();
        enumReferences = new HashMap<>();
        rcCodes = new TreeMap<>((a, b) -> Integer.compare(b, a));
    }

    private void preparePOIData() {
        generateSheets(jsonView.getLayers());
        // Boundaries are keyed by sheet, so a view gets one boundaries object even though several
        // keys point at its sheet.
        sheets.values().forEach(s -> valuesAreaBoundaries.put(s, new ValuesAreaBoundaries()));
    }


    /**
     * Worked numbers: for the first view no sheets exist, the data sheet is index 0, number
     * becomes 1 and "constraints1" is index 1. For the second view the count is 2, so number
     * becomes 2; a duplicate name gets suffix "2", the data sheet is index 2, number becomes 3 and
     * "constraints3" is index 3.
     */
    private void generateSheets(List<JViewLayer> layers) {
        if (wb.getNumberOfSheets() > 0) number++;

        String name = generateSheetName();
        if (allNamesSheets.contains(name)) {
            name = name.concat(String.valueOf(number));
        }

        XSSFSheet sheet = wb.createSheet(name);
        allNamesSheets.add(name);
        number++;

        // Every row-group key points at the single new sheet, so all groups of one view share it.
        List<String> ids = new ArrayList<>(jsonView.getRows().keySet());
        if (ids.isEmpty()) {
            ids = layers.stream().map(JViewLayer::getId).collect(Collectors.toList());
        }

        for (String id : ids) {
            sheets.put(id, sheet);
        }

        wb.createSheet("constraints" + number);
        // Hiding by number works because each view adds exactly two sheets, which leaves the
        // constraints sheet at index number.
        wb.setSheetHidden(number, true);
    }

    /**
     * Strips ".xsd", keeps the part after the last slash, then keeps only the last 30 characters;
     * for example "a/b/form_01.xsd" becomes "form_01".
     */
    private String generateSheetName() {
        String name = jsonView.getSection().getName();
        if (name.contains(".xsd")) {
            name = name.replace(".xsd", "");
        }
        name = name.substring(name.lastIndexOf("/") + 1);
        if (name.length() > 30) {
            name = name.substring(name.length() - 30);
        }
        return name;
    }

    /**
     * Turns view columns into positioned ColumnCells, adds the synthetic row-code and layer
     * columns when needed, and records header depth, the right edge and per-type column indexes.
     */
    private void prepareColumnCells() {
        //Превратим колонки из json объектов в объекты колоночек для работы с ними
        List<ColumnCell> columnCellList = jsonView.getColumns().stream().map(ColumnCell::new).collect(Collectors.toList());

        isRoleHaveRowsCodes = jsonView.getRowTypes().values().stream().anyMatch(rowType -> rowType.getRcCode() != null && !rowType.getRcCode().isEmpty());

        // Layers count only when the first layer has a header type.
        roleHasLayers = !jsonView.getLayers().isEmpty() && jsonView.getLayers().get(0).getHeaderTypeId() != null;

        if (isRoleHaveRowsCodes) {
            //Добавим фиктивную колонку кодов строк вручную
            addRowCodeColumn(columnCellList);
        }

        if(roleHasLayers)
        {
            // аналогично добавляем слои
            addLayerColumn(columnCellList);
        }

        //Заполним колоночный слой
        for (Map.Entry<String, XSSFSheet> sheetEntry : sheets.entrySet()) {
            XSSFSheet sheet = sheetEntry.getValue();
            int offset = 0;

            // The same ColumnCell objects are laid out again for each sheet key, so positions
            // repeat and the sheet id from the last pass remains; offset advances by each top
            // column's width in leaf columns.
            for (ColumnCell columnCell : columnCellList) {
                columnCell.setSheetId(sheetEntry.getKey());
                offset += generateColumnData(columnCell, offset, 1);
            }
            // After the loop, offset equals the number of leaf columns, so offset - 1 is the last
            // column index.
            valuesAreaBoundaries.get(sheet).updateTop(maxColumnHeaderDepth).updateRight(offset - 1);
        }
    }

    /**
     * The code column goes just before the first "columnPredefined" column; if there is no such
     * column it is not added at all.
     */
    private void addRowCodeColumn(List<ColumnCell> columnCellList) {
        ColumnCell columnCell = addColumn(COLUMN_RC_CODE, "RC-code");
        for (int i = 0; i < columnCellList.size(); i++) {
            if (columnCellList.get(i).getColumn().getTypeLabel().equals("columnPredefined")) {
                columnCellList.add(i, columnCell);
                break;
            }
        }
    }

    /**
     * Always inserted at index 0, so layer names land in column 0, which writeValueCells,
     * mergeOpenNodes and setLayerColumnStyle assume.
     */
    private void addLayerColumn(List<ColumnCell> columnCellList) {
        ColumnCell columnCell = addColumn("Z-Layer", "Слой");
        columnCellList.add(0, columnCell);
    }

    /**
     * A random UUID as id keeps the synthetic column from clashing with real column ids in the
     * columns map.
     */
    private ColumnCell addColumn(String typeLabel, String label) {
        JViewColumn column = new JViewColumn();
        column.setId(UUID.randomUUID().toString());
        column.setTypeLabel(typeLabel);
        column.setLabel(label);
        return new ColumnCell(column);
    }

    /**
     * Places a column and its descendants recursively and returns its width in leaf columns. For
     * example, a parent at offset 3 and row 1 with two leaves puts the leaves at 3 and 4 on row 2,
     * gets width 2, and raises maxColumnHeaderDepth to 2.
     */
    private int generateColumnData(ColumnCell columnCell, int offset, int rowNumber) {
        int mergeRange = 0;
        int childOffset = offset;
        if (columnCell.getColumn().getChildren() != null && !columnCell.getColumn().getChildren().isEmpty()) {

            for (JViewColumn c : columnCell.getColumn().getChildren()) {
                ColumnCell child = new ColumnCell(c);
                child.setSheetId(columnCell.getSheetId());
                mergeRange +=generateColumnData(child, childOffset, rowNumber + 1);
                childOffset += child.getHorizontalMergeRange();
            }
        } else {

            mergeRange = 1;

            maxColumnHeaderDepth = Math.max(rowNumber, maxColumnHeaderDepth);

            // Only leaves are recorded per header type, since only leaves hold values that can be
            // locked by type.
            Set<Integer> numberSet = typesOfColumnNumbers.getOrDefault(columnCell.getColumn().getHeaderTypeId(), new HashSet<>());
            numberSet.add(offset);
            typesOfColumnNumbers.put(columnCell.getColumn().getHeaderTypeId(), numberSet);
        }
        columnCell.setColumnNumber(offset);
        columnCell.setHorizontalMergeRange(mergeRange);
        columnCell.setRowNumber(rowNumber);

        // Если у колонки не указан справочник, берём его у типа строки с тем же наименованием
        if(columnCell.getColumn().getEffectiveConstraint()!=null && columnCell.getColumn().getEffectiveConstraint().getEnumId()==null    )
        {
            // Every row type with a matching label is checked, so when several have enums the last
            // one in iteration order wins.
            for (JViewHeader rowType : jsonView.getRowTypes().values())
            {
                if(rowType.getLabel().equals(columnCell.getColumn().getLabel()))
                {
                    if(rowType.getConstraint()!=null &&rowType.getConstraint().getEnumId()!=null)
                    {
                        columnCell.getColumn().getEffectiveConstraint().setInputType(rowType.getConstraint().getInputType());
                        columnCell.getColumn().getEffectiveConstraint().setEnumId(rowType.getConstraint().getEnumId());
                    }
                }
            }

        }
        // Parents are stored too, so writeColumnCells also draws their labels and horizontal
        // merges.
        columns.put(columnCell.getColumn().getId(), columnCell);
        return mergeRange;

    }

    /**
     * Assigns row numbers to every row and sheet and row and column numbers to every value, marks
     * header and static values as locked, and widens the value-area bounds.
     */
    private void prepareValueCells() {
        //превращаем строки из Json объектов в объекты для рендеринга
        rows = jsonView.getRows().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().map(r -> new JsonRow(r, columns)).collect(Collectors.toList())));
        int rowNumber = maxColumnHeaderDepth;

        isRoleHaveColumnCodes = jsonView.getColumnTypes().values()
                .stream()
                .anyMatch(colType -> colType.getRcCode() != null && !colType.getRcCode().isEmpty());

        if (isRoleHaveColumnCodes) {
            numRowForColumnsCode = maxColumnHeaderDepth + 1;
            valuesAreaBoundaries.values().stream().findFirst().get().updateBottom(numRowForColumnsCode);
            rowNumber++;
        }

        // Worked numbers: with header depth 2 the header occupies rows 1 and 2; with column codes
        // they go on row 3 and data starts at row 4, otherwise data starts at row 3.
        rowNumber++;

        // rowNumber is not reset between groups, so groups on the shared sheet stack one below
        // another in the map's iteration order.
        for (Map.Entry<String, List<JsonRow>> sheetRows : rows.entrySet()) {
            XSSFSheet sheet = sheets.get(sheetRows.getKey());
            for (JsonRow jsonRow : sheetRows.getValue()) {
                jsonRow.setRowNumber(rowNumber);
                jsonRow.setSheetId(sheetRows.getKey());

                for (Map.Entry<String, JViewValue> columnValue : jsonRow.getOriginalRow().getColumnValues().entrySet()) {
                    ValueCell valueCell = jsonRow.getValues().get(columnValue.getKey());
                    valueCell.setSheetId(sheetRows.getKey());
                    int columnNumber = columns.get(columnValue.getKey()).getColumnNumber();
                    valueCell.setRowNumber(rowNumber);
                    valueCell.setColumnNumber(columnNumber);
                    // Header values mark the header part on the left of the value area; a static
                    // value elsewhere locks only its own cell. The lock flag stays on the row's
                    // ValueCell, where writeValueCells reads it.
                    if (isHeaderValue(valueCell, columnValue.getKey())) {
                        valueCell.setLocked(true);
                        valuesAreaBoundaries.get(sheet).updateLeft(columnNumber);
                    }
                    if (VALUE_STATIC.equals(valueCell.getValue().getValueType())) {
                        valueCell.setLocked(true);
                    }
                }

                rowNumber++;
            }
            valuesAreaBoundaries.get(sheet).updateBottom(rowNumber - 1);
        }
    }

    /**
     * Header values and every value of a hierarchy column form the row header part.
     */
    private boolean isHeaderValue(ValueCell valueCell, String columnId) {
        return HEADER_TYPES.contains(valueCell.getValue().getValueType())
                || columns.get(columnId).getColumn().getTypeLabel().equals(COLUMN_ROW_HIERARCHY);
    }

    /**
     * Creates every row and cell up to the last row and column of the value area, so later getRow
     * and getCell calls in this view find existing objects. Row 0 stays unstyled for the section
     * label. Cells below the first row and right of both the first column and the row code column
     * get the value style; the rest get the header style.
     */
    private void generateFillArea() {
        for (XSSFSheet sheet : sheets.values()) {
            CellRangeAddress region = valuesAreaBoundaries.get(sheet).toCellRangeAddress();
            // The header part ends at the later of the region's first column and the row-code
            // column; for example, with first column 1 and the code column at 2, value style
            // starts at column 3.
            int lastHeaderColumn = columns.values().stream()
                    .filter(c -> c.getColumn().getTypeLabel().equals(COLUMN_RC_CODE))
                    .mapToInt(ColumnCell::getColumnNumber).reduce(region.getFirstColumn(), Math::max);
            for (int rowNum = 0; rowNum <= region.getLastRow(); rowNum++) {
                Row row = sheet.createRow(rowNum);
                for (int colNum = 0; colNum <= region.getLastColumn(); colNum++) {
                    Cell cell = row.createCell(colNum);
                    if (rowNum != 0) {
                        if (rowNum > region.getFirstRow() &&
                                colNum > lastHeaderColumn) {
                            cell.setCellStyle(ExcelStyle.value);
                        } else {
                            cell.setCellStyle(ExcelStyle.header);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes column labels, adds vertical and horizontal merges and column-type styles, fills
     * rcCodes, and registers each header cell in cells.
     */
    private void writeColumnCells() {
        for (ColumnCell columnCell : columns.values()) {
            XSSFSheet sheet = sheets.get(columnCell.getSheetId());
            int rowNumber = columnCell.getRowNumber();
            int colNumber = columnCell.getColumnNumber();
            Cell excelCell = sheet.getRow(rowNumber).getCell(colNumber);

            String cellValue = columnCell.getColumn().getLabel();
            // When fact names are switched on, a column with a header type shows that type's fact
            // name if it has one, else its label.
            if(isFactNameSwitch && columnCell.getColumn().getHeaderTypeId()!=null) {
                String factName = jsonView.getColumnTypes().get(columnCell.getColumn().getHeaderTypeId()).getFactName();
                if (factName != null) {
                    cellValue = factName;
                }
            }

            excelCell.setCellValue(cellValue);

            // A leaf above the deepest header row is merged down to it; for example, a leaf on row
            // 1 with depth 3 spans rows 1 to 3, so all leaves end on the same row.
            if ((columnCell.getColumn().getChildren() == null || columnCell.getColumn().getChildren().isEmpty())
                    && rowNumber < maxColumnHeaderDepth) {
                CellRangeAddress range = new CellRangeAddress(rowNumber, maxColumnHeaderDepth, colNumber, colNumber);
                columnCell.setCellRangeAddress(range);
                sheet.addMergedRegion(range);
            } else {
                // Parents span their leaf width; a width-1 column on the last header row needs no
                // merge.
                if (columnCell.getHorizontalMergeRange() > 1) {
                    CellRangeAddress range = new CellRangeAddress(rowNumber, rowNumber, colNumber, colNumber + columnCell.getHorizontalMergeRange() - 1);
                    sheet.addMergedRegion(range);
                }
            }

            if (columnCell.getColumn().getTypeLabel().equals(COLUMN_REGISTRY_TABLE)) {
                excelCell.setCellStyle(ExcelStyle.headerRegistryTable);
            }

            if (columnCell.getColumn().getTypeLabel().equals(COLUMN_DICTIONARY)) {
                excelCell.setCellStyle(ExcelStyle.headerDictionary);
            }


            // Only single-width, non-abstract columns are put into rcCodes, keyed by column index,
            // so the code row has at most one entry per column.
            if (!columnCell.getColumn().isAbstract() && columnCell.getHorizontalMergeRange() == 1) {
                rcCodes.put(colNumber, columnCell.getColumn().getHeaderTypeId());
            }

            cells.put(excelCell, columnCell);
        }

        // Название раздела в левую верхнюю ячейку листа
        XSSFSheet sheetDef=sheets.get(columns.values().stream().findFirst().get().getSheetId());
        // Row 0 is never used by column headers, which start on row 1, so the section label in A1
        // does not collide with them.
        Cell roleName=sheetDef.getRow(0).getCell(0);
        roleName.setCellValue(jsonView.getSection().getLabel());
    }

    /**
     * Writes labels, layer names and row codes into the pre-created cells, copies column enums to
     * the written cells, applies lock and header styles, then writes column codes.
     */
    private void writeValueCells(boolean isShowTechnicalLabel) {
        List<ColumnCell> rcColumn = columns.values().stream()
                .filter(columnCell -> columnCell.getColumn().getTypeLabel().equals(COLUMN_RC_CODE))
                .collect(Collectors.toList());
        for (Map.Entry<String, List<JsonRow>> sheetRows : rows.entrySet()) {
            XSSFSheet sheet = sheets.get(sheetRows.getKey());
            // Reset per group, so within one group a row code is written only on its first row.
            Set<String> filter = new HashSet<>();
            for (JsonRow jsonRow : sheetRows.getValue()) {
                XSSFRow row = sheet.getRow(jsonRow.getRowNumber());
                if(roleHasLayers)
                {
                    // работаем со слоями
                    XSSFCell excelLayerCell = row.getCell(0);
                    // Column 0 gets the name of the layer whose id equals the row's group key.
                    String zLabel=getLayerName(jsonRow.getSheetId());
                    excelLayerCell.setCellValue(zLabel);
                }


                for (Map.Entry<String, JViewValue> entryCell : jsonRow.getOriginalRow().getColumnValues().entrySet()) {
                    JViewValue vc=entryCell.getValue();
                    // A fresh cell with an empty Constraint, so the enum copied below goes only to
                    // this written cell; this object, not the one from prepareValueCells, is what
                    // cells and addConstraints see.
                    ValueCell valueCell=new ValueCell(vc,new Constraint());

                    // Multiple labels are joined with line separators into one cell; the technical
                    // label is used only when requested and present.
                    String label = valueCell.getValue().getLabelValue().stream()

                            .map(labelValue -> isShowTechnicalLabel && labelValue.getTechnicalLabel() != null
                                    ? labelValue.getTechnicalLabel()
                                    : labelValue.getLabel())
                            .collect(Collectors.joining(System.lineSeparator()));

                    XSSFCell excelCell = row.getCell(columns.get(entryCell.getKey()).getColumnNumber());

                    valueCell.setRowNumber(row.getRowNum());
                    valueCell.setColumnNumber(columns.get(entryCell.getKey()).getColumnNumber());

                    // Справочник колонки переносим в ячейку, кроме статических значений
                    if (
                            !valueCell.getValue().getValueType().equals(VALUE_STATIC) &&
                                    Objects.nonNull(columns.get(entryCell.getKey()).getColumn().getEffectiveConstraint()) &&
                                    Objects.nonNull(columns.get(entryCell.getKey()).getColumn().getEffectiveConstraint().getEnumId())

                    ) {
                        valueCell.getConstraint().setEnumId(columns.get(entryCell.getKey()).getColumn().getEffectiveConstraint().getEnumId());
                        valueCell.getConstraint().setInputType(columns.get(entryCell.getKey()).getColumn().getEffectiveConstraint().getInputType());
                    }
                    excelCell.setCellValue(label);

                    if (jsonRow.getValues().get(entryCell.getKey()).isLocked()) {
                        excelCell.setCellStyle(ExcelStyle.locked);
                    }

                    if (
                            valueCell.getConstraint() != null && valueCell.getConstraint().getEnumId() != null
                    ) {
                        // The sheet id is set only when an enum is present, which is the case
                        // addConstraints needs it for to find the sheet.
                        valueCell.setSheetId(sheetRows.getKey());
                    }

                    // Set after the locked style, so a header value ends with the header style
                    // even when it is locked.
                    if (isHeaderValue(valueCell, entryCell.getKey())) {
                        excelCell.setCellStyle(ExcelStyle.header);
                    }

                    cells.put(excelCell, valueCell);
                }

                if (!rcColumn.isEmpty()) {
                    writeRCCodeForRows(row, ownRowHeaderTypeId(jsonRow), filter, rcColumn.get(0).getColumnNumber());
                }
            }
        }
        writeRC();
    }


    /**
     * For an open-node layer type, the name comes from that type's dictionary keyed by the layer
     * value, or is empty without a dictionary; other layers use their label.
     */
    private String getLayerName(String sheetId) {
        JViewLayer layer = jsonView.getLayers().stream().filter(l -> l.getId().equals(sheetId)).findFirst().get();
        JViewHeader type = jsonView.getLayerTypes().get(layer.getHeaderTypeId());
        if (type != null && type.isOpenNode()) {
            if(jsonView.getDictionaries().get(layer.getHeaderTypeId())!=null) {
                return jsonView.getDictionaries().get(layer.getHeaderTypeId()).get(layer.getValue());
            }else
            {
                return "";
            }
        } else {
            return layer.getLabel();
        }
    }

    /**
     * The row's own header: its key header, else the header of its rightmost cell that has one,
     * since deeper levels stand further right.
     */
    private String ownRowHeaderTypeId(JsonRow jsonRow) {
        return Optional.ofNullable(jsonRow.getOriginalRow().getKeyHeaderTypeId()).orElseGet(() -> jsonRow.getValues().values().stream()
                .filter(valueCell -> valueCell.getValue().getRowHeaderTypeId() != null)
                .max(Comparator.comparingInt(ValueCell::getColumnNumber))
                .map(valueCell -> valueCell.getValue().getRowHeaderTypeId()).orElse(null));
    }

    /**
     * Writes the row header's code in the code column unless this group already used it; for
     * example, two rows sharing code "10" leave the second row's code cell empty.
     */
    private void writeRCCodeForRows(Row row, String rowHeaderTypeId, Set<String> filter, int colNum) {
        if (rowHeaderTypeId != null) {
            JViewHeader header = jsonView.getRowTypes().get(rowHeaderTypeId);
            String rcCode = header.getRcCode();
            if (rcCode != null && !filter.contains(rcCode)) {
                Cell cell = row.getCell(colNum);
                cell.setCellValue(rcCode);
                filter.add(rcCode);
            }
        }
    }

    /**
     * Chooses how to fill the code row by scanning rcCodes right to left. If a column without a
     * header type is found and a typed column lies further left, the extend-form path runs; it
     * also runs when every column has a type. Example: types [t0, null, t2] give extend form, and
     * [null, t1, t2] do not.
     */
    private void writeRC() {
        if (!isRoleHaveColumnCodes)
            return;
        setCellStyleRcCode();
        boolean isNotExtendForm = false;
        for (Map.Entry<Integer, String> pair :
                rcCodes.entrySet()) {
            String value = pair.getValue();

            if (value == null) {
                isNotExtendForm = true;
            }
            if (isNotExtendForm && value != null) {
                isNotExtendForm = false;
                break;
            }
        }

        if (!isNotExtendForm) {
            writeRcCodeForExtendForm();
        } else {
            writeRcCodeNotForExtendForm();
        }
    }

    private void setCellStyleRcCode() {
        Row rowRCCode = getRowRCCode();
        int cellnumStartRcCode=roleHasLayers?1:0;
        // Assumes the leaf columns with rcCodes entries occupy indexes 0 to size - 1; with layers,
        // column 0 is skipped. For example, 5 entries with layers style columns 1 to 4.
        for (int i = cellnumStartRcCode; i < rcCodes.size(); i++) {
            Cell cell = rowRCCode.getCell(i);
            cell.setCellStyle(ExcelStyle.rcCodes);
        }
    }

    /**
     * Writes each column type's code at its column; columns whose id is not a column type are
     * skipped.
     */
    private void writeRcCodeForExtendForm() {
        Row rowRCCode = getRowRCCode();
        for (Map.Entry<Integer, String> pair:
                rcCodes.entrySet()){
            Cell cell = rowRCCode.getCell(pair.getKey());
            JViewHeader jViewHeader = jsonView.getColumnTypes().get(pair.getValue());

            if (jViewHeader == null) {
                continue;
            }

            cell.setCellValue(jViewHeader.getRcCode());
        }
    }

    /**
     * Writes codes right to left and stops at the first column with no column type. count ends one
     * above the number of codes written, and jViewHeader holds the leftmost type visited, whose
     * numeric code seeds the extra codes.
     */
    private void writeRcCodeNotForExtendForm() {
        Row rowRCCode = getRowRCCode();

        int count = 1;
        JViewHeader jViewHeader = new JViewHeader();
        for (Map.Entry<Integer, String> pair:rcCodes.entrySet()){
            Cell cell = rowRCCode.getCell(pair.getKey());
            if(jsonView.getColumnTypes().get(pair.getValue())==null) break;
            jViewHeader= jsonView.getColumnTypes().get(pair.getValue());
            if (jViewHeader.getRcCode()!=null) {
                cell.setCellValue(jViewHeader.getRcCode());
                count++;
            }
        }

        // A non-numeric code only logs a warning, and no extra codes are added.
        if (isAddAdditionalRcCodes && jViewHeader.getRcCode()!=null) {
            try {
                int lastRcCode = Integer.parseInt(jViewHeader.getRcCode());
                putAdditionalRcCodes(count, lastRcCode, rowRCCode);
            }catch (NumberFormatException e) {
                log.warn("Невозможно вычислить дополнительные RC коды, так как в крайнем RC коде тип string, значение крайнего RC: "+jViewHeader.getRcCode());
            }
        }
    }

    /**
     * Numbers the columns left of the written codes by counting down from the leftmost code.
     * Example: 6 entries, no row codes, codes "5","4","3" at columns 5 to 3 give count 4 and start
     * 2; columns 2 and 1 get 2 and 1, then the loop stops at 1, leaving column 0 empty.
     */
    private void putAdditionalRcCodes(int filledColumnsFromRightCount, int firstFilledRcCode, Row rowRCCode) {
        int start = rcCodes.size()-filledColumnsFromRightCount-(isRoleHaveRowsCodes?1:0);
        for (int i = start; i >= 0 && firstFilledRcCode != 1; i--) {
            Cell codeCell = rowRCCode.getCell(i);
            firstFilledRcCode--;
            codeCell.setCellValue(firstFilledRcCode);
        }
    }

    /**
     * Uses the sheet first returned by the map; every key of a view points at the same sheet.
     */
    private Row getRowRCCode(){
        Sheet sheet = sheets.values().iterator().next();
        return sheet.getRow(numRowForColumnsCode);
    }

    /**
     * Merges row spans: for each group and column, each span lists row keys, the first key locates
     * the start row, and the merge covers as many rows as the span has keys, so those rows must be
     * consecutive.
     */
    private void mergeOpenNodes() {
        Map<String, Map<String, List<List<String>>>> rowSpan = jsonView.getRowSpan();
        for (Map.Entry<String, Map<String, List<List<String>>>> sheetSpan : rowSpan.entrySet()) {
            List<JsonRow> sheetRows = rows.get(sheetSpan.getKey());
            for (Map.Entry<String, List<List<String>>> columnSpan : sheetSpan.getValue().entrySet()) {
                int columnNumber = columns.get(columnSpan.getKey()).getColumnNumber();
                for (List<String> span : columnSpan.getValue()) {
                    // A span whose first key matches no row throws here.
                    int rowNumber = sheetRows.stream().filter(row -> row.getOriginalRow().getKey().equals(span.get(0))).mapToInt(JsonRow::getRowNumber).findFirst().orElseThrow();
                    CellRangeAddress range = new CellRangeAddress(rowNumber, rowNumber + span.size() - 1, columnNumber, columnNumber);
                    Sheet sheet = sheets.get(sheetSpan.getKey());
                    JsonCell jsonCell = cells.get(sheet.getRow(rowNumber).getCell(columnNumber));
                    // Ячейки без значения нет в cells, для неё берётся пустая
                    if (jsonCell == null) jsonCell= new ValueCell(null, null);
                    jsonCell.setCellRangeAddress(range);
                    sheet.addMergedRegion(range);
                    // With layers, a span in column 1, the first column after the layer column,
                    // also merges column 0, so the layer name spans the same rows.
                    if (roleHasLayers && range.getFirstColumn()==1) {
                        range=new CellRangeAddress(range.getFirstRow(), range.getLastRow(),0,0);
                        sheet.addMergedRegion(range);
                    }
                }
            }
        }
    }
    /**
     * Styles layer column 0 so equal adjacent layer names read as one block. Each pair of rows is
     * compared from startRowAfterHeader rows below the region's first row. An equal pair drops the
     * upper cell's border, and on the last pair the lower cell loses its top border. A differing
     * pair marks the upper cell's end.
     */
    private void setLayerColumnStyle() {
        if(roleHasLayers)
        {
            XSSFSheet sheet = sheets.entrySet().stream().findFirst().get().getValue();
            CellRangeAddress region = valuesAreaBoundaries.get(sheet).toCellRangeAddress();
            int startRowAfterHeader = isRoleHaveColumnCodes ? 2 : 1;
            for (int i = 0; i < region.getLastRow(); i++) {
                Cell excelCell = sheet.getRow(i).getCell(0);
                Cell nextExcelCell = sheet.getRow(i+1).getCell(0);
                nextExcelCell.setCellStyle(ExcelStyle.whiteHeader);
                if (i >= region.getFirstRow() + startRowAfterHeader){
                    if (excelCell.getStringCellValue().equals(nextExcelCell.getStringCellValue())) {
                        excelCell.setCellStyle(ExcelStyle.whiteHeaderWithoutBorder);
                        if (i == region.getLastRow() -1){
                            nextExcelCell.setCellStyle(ExcelStyle.whiteHeaderWithoutTopBorder);
                        }
                    } else {
                        excelCell.setCellStyle(ExcelStyle.whiteHeaderWithoutTopBorder);
                    }
                }
            }
        }
    }
    /**
     * Writes every enum of the view as one row of labels on the hidden sheet and stores the range
     * formula under its enum id.
     */
    private void generateEnumReferences() {
        for (Map.Entry<String, List<JEnum>> enumEntry : jsonView.getEnums().entrySet()) {
            String enumId = enumEntry.getKey();
            String[] values = enumEntry.getValue().stream().map(JEnum::getLabel).toArray(String[]::new);

            String referenceFormula = addEnumToConstraintSheet(values);
            enumReferences.put(enumId, referenceFormula);
        }
    }

    /**
     * Example: three values on row index 4 leave colNum at 3, which becomes 2 (column C). The row
     * index becomes 1-based 5, so with number 3 the formula is "constraints3!$A$5:$C$5".
     */
    private String addEnumToConstraintSheet(String[] enumValues) {
        XSSFSheet constraintsSheet = wb.getSheet(CONSTRAINTS_SHEET + number);
        int rowNum = constraintsSheet.getLastRowNum() + 1;
        int colNum = 0;
        Row row = constraintsSheet.createRow(rowNum);
        for (String value : enumValues) {
            row.createCell(colNum ++).setCellValue(value);
        }
        rowNum++;
        colNum--;
        return evaluateReferenceFormula(rowNum, colNum);
    }

    private String evaluateReferenceFormula(int rowNumber, int columnNumber) {
        String lastCol = CellReference.convertNumToColString(columnNumber);
        return CONSTRAINTS_SHEET + number + "!$A$" + rowNumber + ":$" + lastCol + "$" + rowNumber;
    }

    /**
     * Only value cells are considered; header cells in cells are ColumnCells and are skipped. Each
     * matching cell gets its own single-cell list validation.
     */
    private void addConstraints() {
        for (Map.Entry<Cell, JsonCell> cellEntry : cells.entrySet()) {
            JsonCell cell = cellEntry.getValue();
            if (!(cell instanceof ValueCell) || cell.getConstraint() == null) continue;
            String inputType = Optional.ofNullable(cell.getConstraint().getInputType()).orElse("");
            // Only value cells whose input type is "Enum", in any letter case, get a list.
            if (inputType.equalsIgnoreCase("Enum")) {
                String enumId = cell.getConstraint().getEnumId();
                String referenceFormula = enumReferences.get(enumId);

                XSSFSheet sheet = sheets.get(cell.getSheetId());
                ValuesAreaBoundaries boundaries = valuesAreaBoundaries.get(sheet);

                CellRangeAddressList cellRangeAddress = new CellRangeAddressList(cell.getRowNumber(), cell.getRowNumber(), cell.getColumnNumber(), cell.getColumnNumber());
                addDropDownListConstraint(cellRangeAddress, referenceFormula, sheet);
            }
        }
    }

    /**
     * Reuses the sheet's validation helper or creates one, builds a list constraint from the range
     * formula, and shows an error box for entries outside the list.
     */
    private void addDropDownListConstraint(CellRangeAddressList range, String referenceFormula, XSSFSheet sheet) {
        XSSFDataValidationHelper dvHelper = Optional.ofNullable((XSSFDataValidationHelper) sheet.getDataValidationHelper()).orElseGet(() -> new XSSFDataValidationHelper(sheet));
        XSSFDataValidationConstraint constraint = (XSSFDataValidationConstraint) dvHelper.createFormulaListConstraint(referenceFormula);
        XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(constraint, range);
        validation.setSuppressDropDownArrow(true);
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    /**
     * Fully blocked rows get the locked style from the first non-layer column to the right edge.
     * Other rows lock only the leaf columns of each blocked column type found in
     * typesOfColumnNumbers; unknown types are ignored.
     */
    private void addLocksForValuesArea() {
        for (List<JsonRow> rows : this.rows.values()) {
            for (JsonRow jsonRow : rows) {
                Row excelRow = sheets.get(jsonRow.getSheetId()).getRow(jsonRow.getRowNumber());
                if (jsonRow.getOriginalRow().isAllRowBlocked()) {
                    ValuesAreaBoundaries range = valuesAreaBoundaries.get(sheets.get(jsonRow.getSheetId()));
                    for (int columnNumber = roleHasLayers?1:0; columnNumber <= range.getRight(); columnNumber++) {
                        excelRow.getCell(columnNumber).setCellStyle(ExcelStyle.locked);
                    }
                }
                else {
                    for (String blockedColumnType : jsonRow.getOriginalRow().getBlockedColumns()) {
                        if (typesOfColumnNumbers.get(blockedColumnType) != null) {
                            for (Integer columnNumber : typesOfColumnNumbers.get(blockedColumnType)) {
                                excelRow.getCell(columnNumber).setCellStyle(ExcelStyle.locked);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * POI column widths are in 1/256 of a character, hence the factor; autosizing takes merged
     * cells into account and is then capped.
     */
    private void applyAutosize(int maxWidth) {
        maxWidth = maxWidth * 256;
        for (Sheet sheet : sheets.values()) {
            ValuesAreaBoundaries boundaries = valuesAreaBoundaries.get(sheet);
            for (int i = 0; i <= boundaries.getRight(); i++) {
                sheet.autoSizeColumn(i, true);
                if (sheet.getColumnWidth(i) > maxWidth) {
                    sheet.setColumnWidth(i, maxWidth);
                }
            }
        }
    }

    /**
     * Protects each sheet; in OOXML sheet protection a true attribute forbids the action. Users
     * thus cannot select locked cells but can select unlocked ones, may format rows and columns,
     * and cannot insert or delete rows or columns.
     */
    private void enableLocks() {
        for (XSSFSheet sheet : sheets.values()) {
            sheet.enableLocking();
            CTSheetProtection sheetProtection = sheet.getCTWorksheet().getSheetProtection();
            sheetProtection.setSelectLockedCells(true);
            sheetProtection.setSelectUnlockedCells(false);
            sheetProtection.setFormatRows(false);
            sheetProtection.setFormatColumns(false);
            sheetProtection.setInsertColumns(true);
            sheetProtection.setInsertRows(true);
            sheetProtection.setDeleteColumns(true);
            sheetProtection.setDeleteRows(true);
        }
    }
}
