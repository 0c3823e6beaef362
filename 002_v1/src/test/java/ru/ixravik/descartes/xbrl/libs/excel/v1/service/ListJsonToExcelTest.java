/*
 * Tests the list converters of v1, ListJsonToExcel and ListJsonToExcelSegregation. They take
 * AbstractJson views from the test resources, with sections and amounts swapped in by string
 * replacement. Each returns a stream whose bytes are reopened with POI. The checks cover sheet
 * order and names, hidden sheets, which cells are locked, row and column codes, and the cells
 * covered by drop-downs.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.service;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The view has a row code column, a static predefined column, an Enum column whose column type
 * has no rcCode, and one layer. The loans view has two hierarchy levels, a child row whose own
 * cells come before its parent's, a static cell in a data column and column codes.
 */
class ListJsonToExcelTest {

    /**
     * Both replacements act on every match: the section path becomes the sheet name, and every
     * "10" string value becomes the given amount.
     */
    private static String view(String section, String amount) throws IOException {
        String text = new String(ListJsonToExcelTest.class.getResourceAsStream("/view.json").readAllBytes(),
                StandardCharsets.UTF_8);
        return text.replace("forms/F1.xsd", section).replace("\"10\"", "\"" + amount + "\"");
    }

    /**
     * In the plain variant, column codes 3, 4 and 5 become empty strings, the predefined column
     * becomes a default one and the static value becomes a user value.
     */
    private static String loans(String section, boolean plain) throws IOException {
        String text = new String(ListJsonToExcelTest.class.getResourceAsStream("/loans.json").readAllBytes(),
                StandardCharsets.UTF_8).replace("forms/L1.xsd", section);
        // Plain: no column codes, no predefined column (so no row code column) and no static cell.
        return plain ? text.replaceAll("\"rcCode\": \"[345]\"", "\"rcCode\": \"\"")
                .replace("columnPredefined", "columnDefault").replace("valueStatic", "valueUser") : text;
    }

    private static boolean locked(XSSFSheet sheet, int row, int column) {
        return sheet.getRow(row).getCell(column).getCellStyle().getLocked();
    }

    /**
     * convert returns Object, which is cast to ByteArrayOutputStream, so any other return type
     * fails with a ClassCastException.
     */
    private static XSSFWorkbook open(Object out) throws IOException {
        return new XSSFWorkbook(new ByteArrayInputStream(((ByteArrayOutputStream) out).toByteArray()));
    }

    /**
     * Takes the first range of each validation as an A1 string, so a validation over several
     * ranges is seen by its first range only.
     */
    private static Set<String> validatedCells(XSSFSheet sheet) {
        return sheet.getDataValidations().stream().map(XSSFDataValidation::getRegions)
                .map(r -> r.getCellRangeAddress(0).formatAsString()).collect(Collectors.toSet());
    }

    @Test
    void listGivesOneProtectedSheetPerView() throws IOException {
        // Two views of the same form that differ in section and amount.
        List<AbstractJson> views = List.of(AbstractJson.createFile(view("F1", "10")),
                AbstractJson.createFile(view("F2", "30")));

        try (XSSFWorkbook wb = open(ListJsonToExcel.convert(views))) {
            // Each form sheet is followed by a hidden constraints sheet named with that sheet's
            // own index: constraints1 at index 1 after F1, constraints3 at index 3 after F2.
            assertEquals(List.of("F1", "constraints1", "F2", "constraints3"),
                    List.of(wb.getSheetName(0), wb.getSheetName(1), wb.getSheetName(2), wb.getSheetName(3)));
            assertTrue(wb.isSheetHidden(3));
            XSSFSheet sheet = wb.getSheet("F2");
            assertTrue(sheet.getProtect());
            // A1 holds the form label, row 1 holds the headers with RC-code in C2, and row 3 is
            // the first data row.
            assertEquals("Form one", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("RC-code", sheet.getRow(1).getCell(2).getStringCellValue());
            assertEquals("100", sheet.getRow(3).getCell(2).getStringCellValue());
            assertEquals("30", sheet.getRow(3).getCell(4).getStringCellValue());
            // The drop-downs cover F4 and F5, the enum cells of the data rows.
            assertEquals(Set.of("F4", "F5"), validatedCells(sheet));
            // The static unit cell is locked on its own; the data cells stay editable.
            assertTrue(locked(sheet, 3, 3));
            assertFalse(locked(sheet, 3, 4));
        }
    }

    @Test
    void listLocksOnlyHeadersAndStaticCellsShowsOwnRowCodesAndListsOnValues() throws IOException {
        // Plain views stand on both sides of the coded one, so any setting carried over from L1
        // into the next view would show on U2.
        List<AbstractJson> views = List.of(AbstractJson.createFile(loans("U1", true)),
                AbstractJson.createFile(loans("L1", false)), AbstractJson.createFile(loans("U2", true)));

        try (XSSFWorkbook wb = open(ListJsonToExcel.convert(views))) {
            XSSFSheet coded = wb.getSheet("L1");
            // In the coded sheet the row code column is D, holding 110 in the first data row.
            assertEquals("RC-code", coded.getRow(1).getCell(3).getStringCellValue());
            assertEquals("110", coded.getRow(3).getCell(3).getStringCellValue());
            assertFalse(locked(coded, 3, 4));
            // Column 6 is locked at row 3, where the static cell is, and editable at row 4.
            assertTrue(locked(coded, 3, 6));
            assertFalse(locked(coded, 4, 6));
            assertEquals(Set.of("F4", "F5"), validatedCells(coded));
            // Without codes, the data start at row 2 and the enum cells move one column left, to
            // E3 and E4.
            for (String name : List.of("U1", "U2")) {
                XSSFSheet plain = wb.getSheet(name);
                assertEquals("1500", plain.getRow(2).getCell(3).getStringCellValue());
                assertFalse(locked(plain, 2, 3));
                assertEquals(Set.of("E3", "E4"), validatedCells(plain));
            }
        }
    }

    @Test
    void segregationAppendsARepeatedSection() throws IOException {
        // F1 appears twice, with amounts 10 and 40, on either side of F2.
        List<AbstractJson> views = List.of(AbstractJson.createFile(view("F1", "10")),
                AbstractJson.createFile(view("F2", "30")),
                AbstractJson.createFile(view("F1", "40")));

        try (XSSFWorkbook wb = open(ListJsonToExcelSegregation.convert(views))) {
            XSSFSheet sheet = wb.getSheet("F1");
            // The segregated layout gives each sheet headers in row 1 and codes in row 2. Row 3
            // holds the first view's data, with the identifier in A4.
            assertEquals("ОГРН", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("Ось Z №1", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("Y1", sheet.getRow(2).getCell(2).getStringCellValue());
            // The code of Amount stands over Amount, not over the uncoded Unit column before it.
            assertEquals("", sheet.getRow(2).getCell(3).getStringCellValue());
            assertEquals("1", sheet.getRow(2).getCell(4).getStringCellValue());
            assertEquals("1027700000000", sheet.getRow(3).getCell(0).getStringCellValue());
            assertEquals("10", sheet.getRow(3).getCell(4).getStringCellValue());
            // The repeated F1 view is appended to the same sheet, its data three rows lower at row
            // 6.
            assertEquals("40", sheet.getRow(6).getCell(4).getStringCellValue());
            // Static cells are locked and grey, value cells stay editable.
            XSSFCell staticCell = sheet.getRow(6).getCell(3);
            assertTrue(staticCell.getCellStyle().getLocked());
            // Static cells are filled with GREY_25_PERCENT.
            assertEquals(IndexedColors.GREY_25_PERCENT.getIndex(), staticCell.getCellStyle().getFillForegroundColor());
            assertFalse(sheet.getRow(6).getCell(4).getCellStyle().getLocked());
            // The enum value cells carry the column's drop-down, the header cell does not.
            assertEquals(Set.of("F4", "F5", "F7", "F8"), validatedCells(sheet));
            XSSFSheet index = wb.getSheet("sheet-index");
            assertTrue(wb.isSheetHidden(wb.getSheetIndex(index)));
            assertEquals("F1", index.getRow(0).getCell(1).getStringCellValue());
            // The hidden index sheet lists F1 in B1 with the number 2 in D1.
            assertEquals(2, (int) index.getRow(0).getCell(3).getNumericCellValue());
        }
        // A list without views still gives a workbook.
        try (XSSFWorkbook wb = open(ListJsonToExcelSegregation.convert(List.of()))) {
            // An empty list gives a workbook with no sheets at all, not even the index sheet.
            assertEquals(0, wb.getNumberOfSheets());
        }
    }

    @Test
    void emptyViewGetsRowsThatRepeatTheParentPathAndMergeItOnce() throws IOException {
        // The first column is not a hierarchy column; Second's row also holds its child Detail.
        String text = new String(getClass().getResourceAsStream("/tree.json").readAllBytes(), StandardCharsets.UTF_8);

        try (XSSFWorkbook wb = open(ListJsonToExcel.convert(List.of(AbstractJson.createFile(text))))) {
            XSSFSheet sheet = wb.getSheet("T1");
            // Second's row holds Group in C4 and Second in D4.
            assertEquals("Second", sheet.getRow(3).getCell(3).getStringCellValue());
            assertEquals("Group", sheet.getRow(3).getCell(2).getStringCellValue());
            // The repeated parent is merged only once, as C3:C4, over the two rows it heads.
            assertEquals(List.of("C3:C4"), sheet.getMergedRegions().stream()
                    .map(r -> r.formatAsString()).collect(Collectors.toList()));
        }
    }
}
