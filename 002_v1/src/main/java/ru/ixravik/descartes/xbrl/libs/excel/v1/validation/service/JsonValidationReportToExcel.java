/*
 * Turns a JSON array of validation results into an .xlsx report filled into a template read from
 * the classpath. convert parses with parseSafely and passes the array to CreateXlsx, which writes
 * one row per variable of each result, or one row when its variable list is null. When a result
 * spans several rows, they share merged cells in the first five columns, and all of its rows get
 * one fill chosen by outcome. The workbook comes back as an in-memory stream.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.validation.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

import ru.ixravik.descartes.xbrl.libs.excel.v1.validation.dto.Message;
import ru.ixravik.descartes.xbrl.libs.excel.v1.validation.dto.ValidationResultDto;
import ru.ixravik.descartes.xbrl.libs.excel.v1.validation.dto.Variable;
import ru.ixravik.descartes.xbrl.libs.excel.v1.validation.utilities.CellStyles;
import ru.ixravik.descartes.xbrl.libs.excel.v1.validation.utilities.Color;

public class JsonValidationReportToExcel {

    /**
     * Data rows start below the template's one header row.
     */
    private static final int HEADER_ROW_SIZE = 1;
    /**
     * Columns 0 to 4 hold per-result fields and are merged across a result's rows; all eight
     * written columns get the fill.
     */
    private static final int VALIDATION_RESULT_COLUMN = 5;
    private static final int VALIDATION_VARIABLES_COLUMN = 8;

    private final static ObjectMapper objectMapper = new ObjectMapper();

    public static OutputStream convert(InputStream inputStream) {
        ValidationResultDto[] root = parseSafely(inputStream);
        return CreateXlsx(root);
    }

    public static ValidationResultDto[] parseSafely(InputStream inputStream) {
        try {
            // The root must be a JSON array; any failure is rethrown unchecked with its cause.
            return objectMapper.readValue(inputStream, ValidationResultDto[].class);
        } catch (Exception e) {
            throw new RuntimeException("Error parsing JSON", e);
        }
    }

    public static OutputStream CreateXlsx(ValidationResultDto[] root) {
        Workbook workbook;
        // Each call reads a fresh workbook from the template.
        try (InputStream templateFile = JsonValidationReportToExcel.class.getResourceAsStream("/journal_prov.xlsx")) {
            workbook = WorkbookFactory.create(templateFile);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        var cellStyles = new CellStyles((XSSFCellStyle) workbook.createCellStyle());
        
        Sheet sheet = workbook.getSheetAt(0);

        // rowNum is the last row written; offsetRow is how many rows the current result took.
        int rowNum = 0;
        int offsetRow = 0;

        for (ValidationResultDto resultItem : root) {
            // An empty, non-null variable list writes no rows and leaves offsetRow 0, so merging
            // and styling do nothing.
            if (resultItem.getVariables() != null) {
                for (Variable variableItem : resultItem.getVariables()) {
                    rowNum++;

                    writeValidationRow(sheet, resultItem, variableItem, rowNum);
                }

                offsetRow = resultItem.getVariables().size();
            }
            else {
                rowNum++;

                writeValidationRow(sheet, resultItem, null, rowNum);

                offsetRow = 1;
            }

            mergeRows(sheet, rowNum, offsetRow);

            CellStyle cellStyle;

            // Satisfied results get the default fill whatever their severity; otherwise any
            // severity but WARNING gets the fatal-error fill.
            if (resultItem.isSatisfied()) {
                cellStyle = cellStyles.COLORS.get(Color.DEFAULT);
            }
            else if (resultItem.getTaxonomySeverityId().equals("WARNING")) {
                cellStyle = cellStyles.COLORS.get(Color.WARNING);
            }
            else {
                cellStyle = cellStyles.COLORS.get(Color.FATAL_ERROR);
            }

            setCellStyle(sheet, cellStyle, rowNum, offsetRow);
        }

        // Closing a ByteArrayOutputStream has no effect, so the returned stream still holds the
        // bytes.
        try (OutputStream outputStream = new ByteArrayOutputStream()) {
            workbook.write(outputStream);

            return outputStream;
        }
        catch (IOException e) {
            e.printStackTrace();

            throw new RuntimeException(e);
        }
    }

    private static void writeValidationRow(Sheet sheet, ValidationResultDto resultItem, Variable variableItem, int rowNum) {
        int columnNum = 0;

        Row row = sheet.createRow(rowNum);
        row.createCell(columnNum).setCellValue(resultItem.getId());
        columnNum++;
        
        // All message texts go into one cell joined by " ; ", repeated on each row of the result.
        row.createCell(columnNum).setCellValue(resultItem.getMessages()
        .stream()
        .map(Message::getTaxonomyMessageString)
        .collect(Collectors.joining(" ; ")));
        columnNum++;
        
        row.createCell(columnNum).setCellValue(resultItem.getTest());
        columnNum++;
        
        row.createCell(columnNum).setCellValue(resultItem.isSatisfied() ? "True" : "False");
        columnNum++;

        row.createCell(columnNum).setCellValue(resultItem.getTaxonomySeverityId());
        columnNum++;

        // Without a variable the last three cells hold empty strings, so all eight cells still
        // exist for styling.
        row.createCell(columnNum).setCellValue(variableItem == null ? "" : variableItem.getName());
        columnNum++;

        row.createCell(columnNum).setCellValue(variableItem == null ? "" : variableItem.getLabel());
        columnNum++;

        row.createCell(columnNum).setCellValue(variableItem == null ? "" : variableItem.getValue());

    }

    private static void mergeRows(Sheet sheet, int rowNum, int offsetRow) {
        // Merging needs at least two cells, so single-row results stay unmerged. Example: rowNum
        // 3, offsetRow 3 merges rows 1 to 3.
        if (offsetRow > 1) {
            for (int i = 0; i < VALIDATION_RESULT_COLUMN; i++) {
                CellRangeAddress range = new CellRangeAddress(
                    HEADER_ROW_SIZE + rowNum - offsetRow,
                    rowNum,
                    i,
                    i
                );

                sheet.addMergedRegion(range);
            }
        }
    }

    private static void setCellStyle(Sheet sheet, CellStyle cellStyle, int rowNum, int offsetRow) {
        for (int i = 0; i < VALIDATION_VARIABLES_COLUMN; i++) {
            // Covers the same rows as the merge, from the result's first row up to rowNum.
            for (int j = HEADER_ROW_SIZE + rowNum - offsetRow; j < HEADER_ROW_SIZE + rowNum; j++) {
                if (sheet.getRow(j).getCell(i) != null)
                    sheet.getRow(j).getCell(i).setCellStyle(cellStyle);
            }
        }
    }
}
