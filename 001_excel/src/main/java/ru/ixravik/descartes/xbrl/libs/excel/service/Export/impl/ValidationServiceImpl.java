/*
 * Builds drop-down list validations for enum-typed cells. generateEnumReferences writes each
 * enum's labels as one row of a hidden "constraints" sheet and stores an absolute range reference
 * per enum id. addConstraints then looks those references up to attach list validations to single
 * cells, so it must run after generateEnumReferences on the same instance. reset clears only the
 * stored references.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.descartes.xbrl.libs.excel.model.JsonCell;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.SheetManagementService;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ValidationService;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JEnum;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;

@Slf4j
@Getter
public class ValidationServiceImpl implements ValidationService {
    private final XSSFWorkbook workbook;
    private final SheetManagementService sheetManagementService;
    private final String CONSTRAINTS_SHEET = "constraints";
    /**
     * Maps enum id to a range such as constraints!$A$1:$C$1; an empty string marks an enum with no
     * values.
     */
    private final Map<String, String> enumReferences;
    /**
     * When true, a non-empty technical label is written instead of the ordinary label.
     */
    private boolean isShowTechnicalLabel = false;

    public ValidationServiceImpl(XSSFWorkbook workbook, SheetManagementService sheetManagementService, boolean isShowTechnicalLabel) {
        this.workbook = workbook;
        this.sheetManagementService = sheetManagementService;
        this.enumReferences = new HashMap<>();
        this.isShowTechnicalLabel  = isShowTechnicalLabel;
        log.debug("ValidationService: isShowTechnicalLabel = {}", isShowTechnicalLabel);
    }

    public void generateEnumReferences(JsonView jsonView) {
        // An existing constraints sheet is reused; a newly created one is hidden from the user.
        XSSFSheet constraintsSheet = workbook.getSheet(CONSTRAINTS_SHEET);
        if (constraintsSheet == null) {
            constraintsSheet = workbook.createSheet(CONSTRAINTS_SHEET);
            workbook.setSheetHidden(workbook.getSheetIndex(constraintsSheet), true);
        }

        // New enum rows are appended below existing ones, so repeated calls do not overwrite
        // earlier rows.
        int nextRow = constraintsSheet.getLastRowNum() + 1;

        for (Map.Entry<String, List<JEnum>> enumEntry : jsonView.getEnums().entrySet()) {
            String enumId = enumEntry.getKey();
            List<JEnum> values = enumEntry.getValue();

            // One row per enum, with its values laid out across columns A, B, C and so on.
            Row row = constraintsSheet.createRow(nextRow);
            for (int i = 0; i < values.size(); i++) {
                Cell cell = row.createCell(i);
                JEnum jEnum = values.get(i);

                String displayValue;
                if (isShowTechnicalLabel &&
                        jEnum.getTechnicalLabel() != null &&
                        !jEnum.getTechnicalLabel().isEmpty()) {
                    displayValue = jEnum.getTechnicalLabel();
                } else {
                    displayValue = jEnum.getLabel();
                }
                cell.setCellValue(displayValue);
            }

            String referenceFormula = evaluateReferenceFormula(nextRow, values.size(), constraintsSheet);
            // A repeated enum id replaces its earlier reference, although the old row stays on the
            // sheet.
            enumReferences.put(enumId, referenceFormula);
            nextRow++;
        }

        log.debug("Total enum references: {}", enumReferences.size());
    }

    public String evaluateReferenceFormula(int row, int valueCount, XSSFSheet sheet) {
        // The empty result is what addConstraints treats as an enum with no drop-down.
        if (valueCount == 0) {
            return "";
        }
        String firstCol = "A";
        // Column conversion is zero-based, so 3 values give last column C (index 2) and 27 give
        // AA.
        String lastCol = CellReference.convertNumToColString(Math.max(0, valueCount - 1));
        // Row indexes are zero-based but A1 references are one-based; row 0 with 3 values gives
        // constraints!$A$1:$C$1.
        return sheet.getSheetName() + "!" + "$" + firstCol + "$" + (row + 1) + ":$" + lastCol + "$" + (row + 1);
    }

    public void addConstraints(Map<Cell, JsonCell> cells) {
        log.debug("=== STARTING ADD CONSTRAINTS (isShowTechnicalLabel={}) ===", isShowTechnicalLabel);

        int constraintsAdded = 0;

        for (Map.Entry<Cell, JsonCell> cellEntry : cells.entrySet()) {
            JsonCell cell = cellEntry.getValue();
            if (cell.getConstraint() == null) {
                continue;
            }

            // A null input type becomes an empty string, and only "Enum" in any letter case leads
            // to a drop-down.
            String inputType = Optional.ofNullable(cell.getConstraint().getInputType()).orElse("");
            if (inputType.equalsIgnoreCase("Enum")) {
                String enumId = cell.getConstraint().getEnumId();
                String referenceFormula = enumReferences.get(enumId);

                // An enum without values has an empty reference and gets no drop-down.
                if (referenceFormula != null && !referenceFormula.isEmpty()) {
                    // The cell's sheet id is looked up as a key in the same layer-to-sheet map.
                    XSSFSheet sheet = (XSSFSheet) sheetManagementService.getSheets().get(cell.getSheetId());
                    if (sheet == null) {
                        log.warn("Sheet not found for sheetId: {}, skipping enum for enumId: {}", cell.getSheetId(), enumId);
                        continue;
                    }
                    // The validation range covers exactly the one target cell.
                    CellRangeAddressList cellRangeAddress = new CellRangeAddressList(
                            cell.getRowNumber(), cell.getRowNumber(),
                            cell.getColumnNumber(), cell.getColumnNumber());

                    addDropDownListConstraint(cellRangeAddress, referenceFormula, sheet);
                    constraintsAdded++;
                } else {
                    log.warn("Reference formula not found for enumId: {}", enumId);
                }
            }
        }

        log.debug("=== FINISHED ADD CONSTRAINTS ===");
        log.debug("Total constraints added: {}", constraintsAdded);
    }

    public void addDropDownListConstraint(CellRangeAddressList range, String referenceFormula, XSSFSheet sheet) {
        try {
            XSSFDataValidationHelper dvHelper = Optional.ofNullable((XSSFDataValidationHelper) sheet.getDataValidationHelper())
                    .orElseGet(() -> new XSSFDataValidationHelper(sheet));

            XSSFDataValidationConstraint constraint = (XSSFDataValidationConstraint) dvHelper.createFormulaListConstraint(referenceFormula);
            XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(constraint, range);

            // In XSSF, passing true here makes the in-cell drop-down arrow visible rather than
            // hiding it.
            validation.setSuppressDropDownArrow(true);
            // The error box rejects typed values that are not in the referenced list.
            validation.setShowErrorBox(true);

            sheet.addValidationData(validation);

        } catch (Exception e) {
            // Failures are logged and swallowed, so the cell simply has no drop-down, while
            // addConstraints still counts it as added.
            log.warn("ERROR adding dropdown constraint: {}", e.getMessage());
        }
    }

    public void reset() {
        // Rows already written to the constraints sheet remain, and a later generateEnumReferences
        // appends below them.
        enumReferences.clear();
    }
}
