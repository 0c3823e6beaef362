/*
 * Builds an Apache POI Excel workbook from a JsonView, with one sheet per layer: a merged column
 * header tree on top, value rows below, dropdown lists for enum cells, locked cells and a hidden
 * JSON comment on each mapped cell. convertJson runs a fixed pipeline. It resets state, creates
 * the sheets and styles, and lays out header and value cells to fix their row and column numbers
 * and each sheet's value-area boundaries. Only then does it create, fill, merge, validate, lock,
 * autosize, protect and comment the cells. The instance maps carry positions from the layout steps
 * to the writing steps, so reordering the steps breaks later lookups. Enum options are written to
 * a hidden sheet and referenced by list validation formulas.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetProtection;

import ru.ixravik.descartes.xbrl.libs.excel.v1.model.ColumnCell;
import ru.ixravik.descartes.xbrl.libs.excel.v1.model.JsonCell;
import ru.ixravik.descartes.xbrl.libs.excel.v1.model.JsonRow;
import ru.ixravik.descartes.xbrl.libs.excel.v1.model.ValueCell;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JEnum;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewColumn;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.LabelValue;

public class JsonToExcel {

    private JsonView jsonView;

    /**
     * Value rows per sheet id, built in prepareValueCells; each JsonRow gets its sheet row number
     * there.
     */
    private Map<String, List<JsonRow>> rows;

    private XSSFWorkbook wb;

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Value types that mark row-header cells: such cells are locked and move the value area's left
     * edge.
     */
    private final Set<String> HEADER_TYPES = Set.of(
            "valueRowHierarchy",
            "columnPredefined",
            "columnRowHierarchy");

    /**
     * Name of the hidden sheet holding one row of option labels per enum.
     */
    private final String CONSTRAINTS_SHEET = "constraints";

    /**
     * Xssf cell to  JsonCell object mapping;
     */
    private Map<Cell, JsonCell> cells;

    /**
     * Mapping from sheet id to excel sheet.
     */
    private Map<String, XSSFSheet> sheets;

    /**
     * View column with excel band
     */
    private Map<String, ColumnCell> columns;

    /**
     * Column header type id to the numbers of its leaf columns.
     */
    private Map<String, Set<Integer>> typesOfColumnNumbers;

    /**
     * Enum id to an absolute range formula on the constraints sheet, filled before addConstraints
     * reads it.
     */
    private Map<String, String> enumReferences;

    /**
     * Number of header levels; header rows span 0..maxColumnHeaderDepth and value rows start one
     * below.
     */
    private int maxColumnHeaderDepth;

    /**
     * Per-sheet edges of the value area, used for fill styles, autosizing and whole-row locks.
     */
    private Map<Sheet, ValuesAreaBoundaries> valuesAreaBoundaries;

    /**
     * Converts only the first element, and only if it is a JsonView; any other first element
     * yields an empty stream, and an empty list yields null.
     */
    public static OutputStream convert(List<AbstractJson> jsonViews) throws IOException {
        if (jsonViews.size() > 0) {
            JsonToExcel converter = new JsonToExcel();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (jsonViews.get(0) instanceof JsonView) {
                XSSFWorkbook wb = converter.convertJson((JsonView) jsonViews.get(0));
                wb.write(baos);
            }
            return baos;
        }
        return null;
    }

    /**
     * Uses a fresh converter, so this instance's fields are not touched, and writes the workbook
     * to outputPath.
     */
    public File convert(JsonView jsonView, String outputPath) throws IOException {
        JsonToExcel converter = new JsonToExcel();
        XSSFWorkbook wb = converter.convertJson(jsonView);
        return createFile(wb, outputPath);
    }

    /**
     * Each step below reads state set by the earlier ones: fill needs the boundaries, writes need
     * the created cells, and constraints need the enum references.
     */
    private XSSFWorkbook convertJson(JsonView jsonView) {
        //reset input variables
        this.jsonView = jsonView;
        // Must run before anything else, since maxColumnHeaderDepth is only raised with Math.max
        // and the maps are only added to.
        resetVariables();

        //prepare objects
        preparePOIData();
        prepareColumnCells();
        prepareValueCells();

        //Write objects to workbook
        generateFillArea();
        writeColumnCells();
        writeValueCells();


        // Runs after the value cells are written, because it looks up the JsonCell of each span's
        // top cell in the cells map.
        mergeOpenNodes();
        generateEnumReferences();
        addConstraints();
        // Runs after writeValueCells so that its locked style overrides the per-cell styles set
        // there.
        addLocksForValuesArea();

        applyAutosize(30);

        enableLocks();

        addComments();

        return wb;
    }

    /**
     * Styles are prepared after sheet creation, and every data sheet gets an empty boundary object
     * that the layout steps then widen.
     */
    private void preparePOIData() {
        wb = new XSSFWorkbook();
        generateSheets(jsonView.getLayers());
        ExcelStyle.prepareStyles(wb);
        sheets.values().forEach(s -> valuesAreaBoundaries.put(s, new ValuesAreaBoundaries()));
    }

    /**
     * Data sheets are named sheet0, sheet1 and so on and keyed by layer id, or by "0" when there
     * are no layers. The constraints sheet is created last, so its index follows the data sheets.
     */
    private void generateSheets(List<JViewLayer> layers) {
        int number = 0;
        if (layers == null || layers.isEmpty()) {
            XSSFSheet sheet = wb.createSheet("sheet");
            sheets.put("0", sheet);
        } else {
            for (JViewLayer layer : layers) {
                XSSFSheet sheet = wb.createSheet("sheet" + number++);
                sheets.put(layer.getId(), sheet);
            }
        }
        wb.createSheet(CONSTRAINTS_SHEET);
        wb.setSheetHidden(wb.getSheetIndex(CONSTRAINTS_SHEET), true);
    }

    /**
     * The same ColumnCell objects are re-laid out for every sheet, taking that sheet's id each
     * time. Top-level columns sit side by side, and each offset grows by the leaf count of the one
     * before.
     */
    private void prepareColumnCells() {
        List<ColumnCell> columnCellList = jsonView.getColumns().stream().map(ColumnCell::new).collect(Collectors.toList());

        for (Map.Entry<String, XSSFSheet> sheetEntry : sheets.entrySet()) {
            XSSFSheet sheet = sheetEntry.getValue();
            int offset = 0;
            for (ColumnCell columnCell : columnCellList) {
                columnCell.setSheetId(sheetEntry.getKey());
                offset += generateColumnData(columnCell, offset, 0);
            }
            // With 3 header levels, values start at row 4; with 3 leaf columns in all, the last
            // column index is 2.
            valuesAreaBoundaries.get(sheet).updateTop(maxColumnHeaderDepth + 1).updateRight(offset - 1);
        }
    }

    /**
     * Recursively assigns each header node its starting column, its row (its depth) and its width
     * in leaf columns, and returns that width. Example: A has leaf B and node C with leaves D and
     * E. B gets column 0, C columns 1..2, and A width 3 at column 0; the depth reaches 3.
     */
    private int generateColumnData(ColumnCell columnCell, int offset, int rowNumber) {

        int mergeRange = 0;
        int childOffset = offset;

        if (columnCell.getColumn().getChildren() == null || columnCell.getColumn().getChildren().isEmpty()) {
            //leaf will keep merge horizontal merge range counting up to rowNumber since we break recursion
            mergeRange = 1;
            maxColumnHeaderDepth = Math.max(rowNumber + 1, maxColumnHeaderDepth);
            // Records the leaf's column index under its header type id, so a row can later lock
            // every column of a type.
            Set<Integer> numberSet = typesOfColumnNumbers.getOrDefault(columnCell.getColumn().getHeaderTypeId(), new HashSet<>());
            numberSet.add(offset);
            typesOfColumnNumbers.put(columnCell.getColumn().getHeaderTypeId(), numberSet);
        } else {
            //here we add to the current node horizontal merges from children up to 1st level and then recur start the 2nd level
            for (JViewColumn c : columnCell.getColumn().getChildren()) {
                ColumnCell child = new ColumnCell(c);
                child.setSheetId(columnCell.getSheetId());
                mergeRange += generateColumnData(child, childOffset, rowNumber + 1);
                // The next sibling starts right after this child's leaves.
                childOffset += child.getHorizontalMergeRange();
            }
        }

        columnCell.setColumnNumber(offset);
        columnCell.setHorizontalMergeRange(mergeRange);
        columnCell.setRowNumber(rowNumber);
        // Keyed by column id, so the last sheet's layout pass leaves its own sheet id on each
        // entry.
        columns.put(columnCell.getColumn().getId(), columnCell);

        return mergeRange;
    }

    private void writeColumnCells() {
        // Column cells are kept once per column id, so the header tree is written to every sheet,
        // while the cell map keeps each column cell on its own sheet.
        for (ColumnCell columnCell : columns.values()) {
            for (XSSFSheet sheet : sheets.values()) {
                int rowNumber = columnCell.getRowNumber();
                int colNumber = columnCell.getColumnNumber();
                Cell excelCell = sheet.getRow(rowNumber).getCell(colNumber);
                excelCell.setCellValue(columnCell.getColumn().getLabel());
                //merge columns
                if (columnCell.getColumn().getChildren() == null || columnCell.getColumn().getChildren().isEmpty()) {
                    // Leaves stand one level above maxColumnHeaderDepth at most, so each is merged
                    // down to the last header row; in the example above, B spans rows 1..3.
                    if (rowNumber < maxColumnHeaderDepth) {
                        CellRangeAddress range = new CellRangeAddress(rowNumber, maxColumnHeaderDepth, colNumber, colNumber);
                        columnCell.setCellRangeAddress(range);
                        sheet.addMergedRegion(range);
                    }
                } else if (columnCell.getHorizontalMergeRange() > 1) {
                    // In the example, A at column 0 with width 3 is merged across columns 0..2 of
                    // row 0.
                    CellRangeAddress range = new CellRangeAddress(rowNumber, rowNumber, colNumber, colNumber + columnCell.getHorizontalMergeRange() - 1);
                    sheet.addMergedRegion(range);
                }
                if (sheet == sheets.get(columnCell.getSheetId()))
                    cells.put(excelCell, columnCell);
            }
        }
    }

    /**
     * Turns the view's rows into JsonRow objects and numbers them from the first row below the
     * header. Each value cell gets its sheet, its row, the column of its column id and its lock
     * flag. The header-type check is case-sensitive, but the valueStatic check ignores case.
     */
    private void prepareValueCells() {
        rows = jsonView.getRows().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().map(row -> new JsonRow(row, columns)).collect(Collectors.toList())));
        final String LOCKED_TYPE = "valueStatic";
        for (Map.Entry<String, List<JsonRow>> sheetRows : rows.entrySet()) {
            int rowNumber = maxColumnHeaderDepth + 1;
            XSSFSheet sheet = sheets.get(sheetRows.getKey());
            for (JsonRow jsonRow : sheetRows.getValue()) {
                jsonRow.setRowNumber(rowNumber);
                jsonRow.setSheetId(sheetRows.getKey());

                for (Map.Entry<String, ValueCell> valueCellsEntry : jsonRow.getValues().entrySet()) {
                    ValueCell valueCell = valueCellsEntry.getValue();
                    valueCell.setSheetId(sheetRows.getKey());
                    int columnNumber = columns.get(valueCellsEntry.getKey()).getColumnNumber();
                    valueCell.setRowNumber(rowNumber);
                    valueCell.setColumnNumber(columnNumber);
                    valueCell.setLocked(HEADER_TYPES.contains(valueCell.getValue().getValueType()) || valueCell.getValue().getValueType().equalsIgnoreCase(LOCKED_TYPE));
                    if (HEADER_TYPES.contains(valueCell.getValue().getValueType()))
                        //header cells mark the left edge of the value area
                        valuesAreaBoundaries.get(sheet).updateLeft(columnNumber);
                }
                rowNumber++;
            }
            // The last numbered row becomes the value area's bottom edge; for a sheet with no rows
            // this is the last header row.
            valuesAreaBoundaries.get(sheet).updateBottom(rowNumber - 1);
        }
    }

    /**
     * Needs generateFillArea to have created every row and cell first, since it only fetches them.
     */
    private void writeValueCells() {
        for (Map.Entry<String, List<JsonRow>> sheetRows : rows.entrySet()) {
            XSSFSheet sheet = sheets.get(sheetRows.getKey());
            for (JsonRow jsonRow : sheetRows.getValue()) {
                XSSFRow row = sheet.getRow(jsonRow.getRowNumber());
                for (Map.Entry<String, ValueCell> entryCell : jsonRow.getValues().entrySet()) {
                    ValueCell valueCell = entryCell.getValue();
                    // Labels are joined with spaces: ["Total", "assets"] becomes "Total assets".
                    String label = valueCell.getValue().getLabelValue().stream().map(LabelValue::getLabel).collect(Collectors.joining(" "));
                    XSSFCell excelCell = row.getCell(columns.get(entryCell.getKey()).getColumnNumber());
                    excelCell.setCellValue(label);
                    if (valueCell.isLocked())
                        excelCell.setCellStyle(ExcelStyle.locked);
                    // Value cells are mapped to their JsonCell so that locks, spans and comments
                    // can find them later.
                    cells.put(excelCell, valueCell);
                }
            }
        }
    }

    /**
     * Creates every cell from A1 to the boundary's bottom-right corner. Cells at or past both the
     * first value row and the first value column get the value style; all others get the header
     * style.
     */
    private void generateFillArea() {
        for (XSSFSheet sheet : sheets.values()) {
            CellRangeAddress region = valuesAreaBoundaries.get(sheet).toCellRangeAddress();
            for (int rowNum = 0; rowNum <= region.getLastRow(); rowNum++) {
                Row row = sheet.createRow(rowNum);
                for (int colNum = 0; colNum <= region.getLastColumn(); colNum++) {
                    Cell cell = row.createCell(colNum);
                    if (rowNum >= region.getFirstRow() && colNum >= region.getFirstColumn())
                        cell.setCellStyle(ExcelStyle.value);
                    else
                        cell.setCellStyle(ExcelStyle.header);
                }
            }
        }
    }

    private void addConstraints() {
        for (Map.Entry<Cell, JsonCell> cellEntry : cells.entrySet()) {
            JsonCell cell = cellEntry.getValue();

            // Header cells carry their column's constraint too; only value cells get a list.
            if (!(cell instanceof ValueCell) || cell.getConstraint() == null) continue;

            final String inputType = Optional.ofNullable(cell.getConstraint().getInputType()).orElse("");
            if (inputType.equalsIgnoreCase("Enum")) {
                final String enumId = cell.getConstraint().getEnumId();
                if (enumId == null) continue;

                // The formula was built by generateEnumReferences for the same enum id.
                String referenceFormula = enumReferences.get(enumId);

                XSSFSheet sheet = sheets.get(cell.getSheetId());

                // The list validation covers the one cell.
                CellRangeAddressList cellRangeAddress = new CellRangeAddressList(
                        cell.getRowNumber(),
                        cell.getRowNumber(),
                        cell.getColumnNumber(),
                        cell.getColumnNumber()
                );

                addDropDownListConstraint(cellRangeAddress, referenceFormula, sheet);
            }
        }
    }

    /**
     * Leaf header cells whose column lies at or right of their sheet's value-area left edge, that
     * is, the leaves over value columns.
     */
    private List<ColumnCell> findBottomLevelColumnCellsOfValueRange() {
        return columns.values()
                .stream()
                .filter(c -> c.getColumn().getChildren() == null || c.getColumn().getChildren().isEmpty())
                .filter(c -> c.getColumnNumber() >= valuesAreaBoundaries.get(sheets.get(c.getSheetId())).getLeft())
                .collect(Collectors.toList());
    }

    private void addDropDownListConstraint(CellRangeAddressList range, String referenceFormula, XSSFSheet sheet) {
        // Uses the sheet's own validation helper, or builds one for the sheet if none is returned.
        XSSFDataValidationHelper dvHelper =
                Optional.ofNullable((XSSFDataValidationHelper) sheet.getDataValidationHelper())
                        .orElseGet(() -> new XSSFDataValidationHelper(sheet));
        XSSFDataValidationConstraint constraint = (XSSFDataValidationConstraint)
                dvHelper.createFormulaListConstraint(referenceFormula);
        XSSFDataValidation validation = (XSSFDataValidation)
                dvHelper.createValidation(constraint, range);
        validation.setSuppressDropDownArrow(true);
        // The error box makes Excel reject input that is not in the list.
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    /**
     * Writes each enum's labels as one row of the hidden sheet, in list order, and keeps the range
     * formula under the enum id.
     */
    private void generateEnumReferences() {
        for (Map.Entry<String, List<JEnum>> enumEntry : jsonView.getEnums().entrySet()) {
            final String enumId = enumEntry.getKey();
            final String[] values = enumEntry.getValue().stream()
                    .map(JEnum::getLabel)
                    .toArray(String[]::new);
            String referenceFormula = addEnumToConstraintSheet(values);
            enumReferences.put(enumId, referenceFormula);
        }
    }

    /**
     * @param enumValues enum labels written into a new row of the constraints sheet
     * @return reference formula to enum values
     */
    private String addEnumToConstraintSheet(String[] enumValues) {
        XSSFSheet constraintsSheet = wb.getSheet(CONSTRAINTS_SHEET);
        // Each enum goes on the row after the last used one, so enums never overwrite each other.
        int rowNum = constraintsSheet.getLastRowNum() + 1;
        int colNum = 0;
        Row row = constraintsSheet.createRow(rowNum);
        for (String value : enumValues) {
            row.createCell(colNum++).setCellValue(value);
        }
        rowNum++;
        // After the loop, colNum is one past the last written cell; decrementing it gives the last
        // column index, and rowNum + 1 turns the 0-based row into Excel's 1-based number. Three
        // labels on row index 4 give constraints!$A$5:$C$5.
        colNum--;
        return evaluateReferenceFormula(rowNum, colNum);
    }

    /**
     * Absolute references ($) keep the list range fixed wherever the validation is applied.
     */
    private String evaluateReferenceFormula(int rowNumber, int columnNumber) {
        String lastCol = CellReference.convertNumToColString(columnNumber);
        return CONSTRAINTS_SHEET + "!$A$" + rowNumber + ":$" + lastCol + "$" + rowNumber ;
    }



    /**
     * SneakyThrows lets the Jackson serialization exception propagate unchecked.
     */
    @SneakyThrows
    private void addComments() {
        XSSFCreationHelper creationHelper = wb.getCreationHelper();

        // Each mapped cell gets a hidden comment holding its JsonCell serialized as JSON. The
        // sheet's drawing patriarch is created on the first comment and reused after that, and the
        // anchor is pinned to the cell itself.
        for (Map.Entry<Cell, JsonCell> cellEntry : cells.entrySet()) {
            Cell excelCell = cellEntry.getKey();
            JsonCell jsonCell = cellEntry.getValue();
            Drawing<?> drawing = excelCell.getSheet().getDrawingPatriarch() == null ? excelCell.getSheet().createDrawingPatriarch() :
                    excelCell.getSheet().getDrawingPatriarch();
            RichTextString richText = creationHelper.createRichTextString(mapper.writeValueAsString(jsonCell));
            ClientAnchor clientAnchor = new XSSFClientAnchor(0, 0, 0, 0, excelCell.getColumnIndex(), excelCell.getRowIndex(), excelCell.getColumnIndex(), excelCell.getRowIndex());
            Comment comment = drawing.createCellComment(clientAnchor);
            comment.setVisible(false);
            comment.setString(richText);
            excelCell.setCellComment(comment);
        }
    }

    /**
     * Autosize column widths for the sheets.
     *
     * @param maxWidth max width in characters.
     */
    private void applyAutosize(int maxWidth) {
        //assume that around 256 units are enough for one character
        maxWidth *= 256;
        for (Sheet sheet : sheets.values()) {
            ValuesAreaBoundaries boundaries = valuesAreaBoundaries.get(sheet);
            // Covers every column up to the value area's right edge, header columns included.
            // Merged cells are counted when sizing, and any column wider than the cap is cut back
            // to it.
            for (int i = 0; i <= boundaries.getRight(); i++) {
                sheet.autoSizeColumn(i, true);
                if (sheet.getColumnWidth(i) > maxWidth) sheet.setColumnWidth(i, maxWidth);
            }
        }
    }

    /**
     * Merges vertical row spans: a span's first row id locates its starting row, and its length
     * sets the height. Example: a span of 3 ids whose first row sits at row 6 merges rows 6..8 in
     * that column. The range is also stored on the JsonCell of the top cell. orElseThrow raises
     * NoSuchElementException if the first id matches no row.
     */
    private void mergeOpenNodes() {
        /**
         * sheetId -> column id -> [[ids of the spanned rows]]
         */
        Map<String, Map<String, List<List<String>>>> rowSpan = jsonView.getRowSpan();

        for (Map.Entry<String, Map<String, List<List<String>>>> sheetSpan : rowSpan.entrySet()) {
            List<JsonRow> sheetRows = rows.get(sheetSpan.getKey());
            for (Map.Entry<String, List<List<String>>> columnSpan : sheetSpan.getValue().entrySet()) {
                int columnNumber = columns.get(columnSpan.getKey()).getColumnNumber();
                for (List<String> span : columnSpan.getValue()) {
                    int rowNumber = sheetRows.stream().filter(row -> row.getOriginalRow().getKey().equals(span.get(0))).mapToInt(JsonRow::getRowNumber).findFirst().orElseThrow();
                    CellRangeAddress range = new CellRangeAddress(rowNumber, rowNumber + span.size() - 1, columnNumber, columnNumber);
                    Sheet sheet = sheets.get(sheetSpan.getKey());
                    final JsonCell jsonCell = cells.get(sheet.getRow(rowNumber).getCell(columnNumber));
                    jsonCell.setCellRangeAddress(range);
                    sheet.addMergedRegion(range);
                }
            }
        }
    }

    /**
     * A fully blocked row locks every cell from the value area's left edge to its right edge.
     * Otherwise, each blocked header type locks all leaf columns recorded for that type in
     * generateColumnData. The locked style only takes effect once enableLocks protects the sheets.
     */
    private void addLocksForValuesArea() {
        for (List<JsonRow> rows : this.rows.values()) {
            for (JsonRow jsonRow : rows) {
                Row excelRow = sheets.get(jsonRow.getSheetId()).getRow(jsonRow.getRowNumber());
                if (jsonRow.getOriginalRow().isAllRowBlocked()) {
                    ValuesAreaBoundaries range = valuesAreaBoundaries.get(sheets.get(jsonRow.getSheetId()));
                    for (int columnNumber = range.getLeft(); columnNumber <= range.getRight(); columnNumber++) {
                        excelRow.getCell(columnNumber).setCellStyle(ExcelStyle.locked);
                    }
                } else {
                    for (String blockedColumnType : jsonRow.getOriginalRow().getBlockedColumns()) {
                        for (Integer columnNumber : typesOfColumnNumbers.get(blockedColumnType)) {
                            excelRow.getCell(columnNumber).setCellStyle(ExcelStyle.locked);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns on sheet protection. In the SpreadsheetML protection attributes, true forbids an
     * action, so locked cells cannot be selected while unlocked cells can. Rows and columns stay
     * formattable, but inserting and deleting them is blocked.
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

    /**
     * rows and wb are not reset here because prepareValueCells and preparePOIData replace them
     * later in each conversion.
     */
    private void resetVariables() {
        maxColumnHeaderDepth = 0;
        sheets = new HashMap<>();
        columns = new HashMap<>();
        cells = new HashMap<>();
        valuesAreaBoundaries = new HashMap<>();
        typesOfColumnNumbers = new HashMap<>();
        enumReferences = new HashMap<>();
    }

    /**
     * Writes the workbook through try-with-resources, so the stream is closed, and wraps any
     * IOException in a RuntimeException.
     */
    private static File createFile(XSSFWorkbook wb, String outPath) {
        File file = new File(outPath);
        try (OutputStream fileOut = new FileOutputStream(file)) {
            wb.write(fileOut);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }
}
