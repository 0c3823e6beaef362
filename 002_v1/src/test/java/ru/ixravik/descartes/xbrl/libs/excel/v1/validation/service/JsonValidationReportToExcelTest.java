/*
 * Runs a three-result JSON validation report through JsonValidationReportToExcel.convert and reads
 * the bytes back as an XLSX workbook with POI. It checks that the first sheet keeps one result per
 * block of rows: a result with two variables takes two rows whose shared columns are merged, and a
 * result with one or no variables takes one row. It also checks the message joining, the boolean
 * text and the fill colour of sample cells.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.validation.service;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class JsonValidationReportToExcelTest {

    /**
     * The cast holds because the workbook is XSSF. The row and cell must exist, or the chained
     * calls throw NullPointerException.
     */
    private static String fill(XSSFSheet sheet, int row, int column) {
        return ((XSSFCellStyle) sheet.getRow(row).getCell(column).getCellStyle()).getFillForegroundColorColor().getARGBHex();
    }

    @Test
    void reportBecomesAJournalOfMergedAndColouredResults() throws Exception {
        // v1 has two messages, two variables and an extra "extra" key the converter must tolerate.
        // v2 has no messages, and v3 has no "variables" field at all.
        String report = "[{\"id\":\"v1\",\"messages\":[{\"taxonomyMessageString\":\"m1\"},{\"taxonomyMessageString\":\"m2\"}],"
                + "\"test\":\"$a = $b\",\"satisfied\":true,\"taxonomySeverityId\":\"ERROR\",\"extra\":1,"
                + "\"variables\":[{\"name\":\"a\",\"label\":\"A\",\"value\":\"1\"},{\"name\":\"b\",\"label\":\"B\",\"value\":\"1\"}]},"
                + "{\"id\":\"v2\",\"messages\":[],\"test\":\"t2\",\"satisfied\":false,\"taxonomySeverityId\":\"WARNING\","
                + "\"variables\":[{\"name\":\"c\",\"label\":\"C\",\"value\":\"2\"}]},"
                + "{\"id\":\"v3\",\"messages\":[{\"taxonomyMessageString\":\"m3\"}],\"test\":\"t3\",\"satisfied\":false,"
                + "\"taxonomySeverityId\":\"ERROR\"}]";

        // The cast relies on convert handing back a ByteArrayOutputStream; any other stream type
        // throws ClassCastException here.
        ByteArrayOutputStream out = (ByteArrayOutputStream) JsonValidationReportToExcel.convert(
                new ByteArrayInputStream(report.getBytes(StandardCharsets.UTF_8)));

        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            XSSFSheet sheet = wb.getSheetAt(0);
            assertEquals(8, sheet.getRow(0).getPhysicalNumberOfCells());
            // Messages of one result are joined in order with " ; ", so m1 and m2 give "m1 ; m2".
            assertEquals("m1 ; m2", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("True", sheet.getRow(1).getCell(3).getStringCellValue());
            // The second variable of v1 lands on row 2, the row below its result, with name in
            // column 5 and value in column 7.
            assertEquals("b", sheet.getRow(2).getCell(5).getStringCellValue());
            assertEquals("1", sheet.getRow(2).getCell(7).getStringCellValue());
            assertTrue(sheet.getMergedRegions().contains(new CellRangeAddress(1, 2, 0, 0)));
            assertTrue(sheet.getMergedRegions().contains(new CellRangeAddress(1, 2, 4, 4)));
            // This counts every merged region in the sheet, so any new merge made by the converter
            // changes it.
            assertEquals(5, sheet.getNumMergedRegions());
            assertEquals("v2", sheet.getRow(3).getCell(0).getStringCellValue());
            assertEquals("v3", sheet.getRow(4).getCell(0).getStringCellValue());
            // v3 has no variables, but it still gets a row, with an empty variable-name cell.
            assertEquals("", sheet.getRow(4).getCell(5).getStringCellValue());
            // Fills are compared as exact ARGB hex, so changing the converter's palette breaks
            // these three checks.
            assertEquals("FFE2EFDA", fill(sheet, 2, 7));
            assertEquals("FFFFF2CC", fill(sheet, 3, 0));
            assertEquals("FFFFEBEB", fill(sheet, 4, 6));
        }
    }
}
