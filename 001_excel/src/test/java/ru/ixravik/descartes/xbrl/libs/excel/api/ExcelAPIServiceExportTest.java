/*
 * Checks ExcelAPIService.exportExcel from the outside. View JSON from the test resources goes
 * through the export, and the bytes are reopened with POI so that cells, locks, merges, drop-downs
 * and sheet names can be read back. All indexes are zero-based: row 5 is the sixth sheet row,
 * where a data sheet's headers stand, and row 4 holds its T= or Z= text. One test runs a
 * dictionary stub as a child process and points the export at it through a system property.
 * Another runs several exports side by side on a thread pool.
 */
package ru.ixravik.descartes.xbrl.libs.excel.api;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl.ExternalDataServiceImpl;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The views were made by TransformService from core documents: an open row dimension with two
 * keys, a totals row, an amount and an enum column, row and column codes. The one-layer view also
 * has a one-row span; in the two-layer view the layers come from a dictionary reference and one
 * row of the first layer is blocked as a whole.
 */
class ExcelAPIServiceExportTest {

    /**
     * Reads the resource as UTF-8 and wraps it as a one-element list. A missing resource makes
     * getResourceAsStream return null, so the call fails with a NullPointerException.
     */
    static List<AbstractJson> views(String resource) throws IOException {
        return List.of(AbstractJson.createFile(new String(
                ExcelAPIServiceExportTest.class.getResourceAsStream(resource).readAllBytes(), StandardCharsets.UTF_8)));
    }

    /**
     * The one boolean is passed for all three flags, so a test gets either none or all of the
     * extra codes, technical labels and fact names. The caller must close the returned workbook.
     */
    static XSSFWorkbook export(List<AbstractJson> views, boolean flags, String entryPoint) throws IOException {
        return new XSSFWorkbook(new ByteArrayInputStream(
                ExcelAPIService.exportExcel(views, flags, flags, flags, entryPoint).toByteArray()));
    }

    /**
     * A missing cell reads as "", so an absent cell and an empty cell compare alike, but a missing
     * row still throws. Numeric cells come back in POI's form, for example "100.0" for 100.
     */
    private static String text(XSSFSheet sheet, int row, int column) {
        Cell cell = sheet.getRow(row).getCell(column);
        return cell == null ? "" : cell.toString();
    }

    /**
     * The lock flag of the style only matters because the data sheets are protected, which the
     * first test checks.
     */
    private static boolean locked(XSSFSheet sheet, int row, int column) {
        return sheet.getRow(row).getCell(column).getCellStyle().getLocked();
    }

    /**
     * Scans header row 5 and keeps the index of every cell reading "RC-code". The two-layer sheet
     * gives [2, 8], one code column per layer, six columns apart.
     */
    private static List<Integer> rcCodeColumns(XSSFSheet sheet) {
        return StreamSupport.stream(sheet.getRow(5).spliterator(), false)
                .filter(c -> c.toString().equals("RC-code")).map(Cell::getColumnIndex).collect(Collectors.toList());
    }

    @Test
    void exportWritesTocAndAProtectedDataSheet() throws IOException {
        // The entry point passed here is what the TOC shows in A1.
        try (XSSFWorkbook wb = export(views("/one-layer-view.json"), false, "http://example.org/ep.xsd")) {
            XSSFSheet toc = wb.getSheetAt(0);
            assertEquals("ТОС", toc.getSheetName());
            assertTrue(toc.getProtect());
            assertEquals("http://example.org/ep.xsd", text(toc, 0, 0));
            // B6 and B7 hold the period bounds, which also make up the T= text in A5 of the data
            // sheet.
            assertEquals("2024-01-01", text(toc, 5, 1));
            assertEquals("2024-03-31", text(toc, 6, 1));
            assertEquals("1027700000000", text(toc, 7, 1));
            assertNotNull(toc.getRow(14).getCell(1).getHyperlink());

            XSSFSheet sheet = wb.getSheet("Form one");
            assertTrue(sheet.getProtect());
            assertEquals("T=2024-01-01 - 2024-03-31", text(sheet, 4, 0));
            // The header row A6:E6 holds the open key, the label column, the row codes, then the
            // amount and enum columns.
            assertEquals(List.of("Borrower", "Показатель", "RC-code", "Amount", "Flag"),
                    List.of(text(sheet, 5, 0), text(sheet, 5, 1), text(sheet, 5, 2), text(sheet, 5, 3), text(sheet, 5, 4)));
            // Column codes stand in row 6, one row under the headers, so data begin at row 7.
            assertEquals("1.0", text(sheet, 6, 3));
            assertEquals("100.0", text(sheet, 7, 2));
            assertEquals("900.0", text(sheet, 11, 2));
            assertEquals("10.5", text(sheet, 7, 3));
            assertEquals("Yes", text(sheet, 7, 4));
            // The label cell is locked while the amount cell beside it stays editable.
            assertTrue(locked(sheet, 7, 1));
            assertFalse(locked(sheet, 7, 3));
            // The open key value spans two sheet rows, A8:A9.
            assertTrue(sheet.getMergedRegions().contains(CellRangeAddress.valueOf("A8:A9")));
            // The one-row span of the totals row is not merged, and the export goes on.
            assertTrue(sheet.getMergedRegions().stream().noneMatch(r -> r.isInRange(11, 1)));

            // The enum cell E8 carries a drop-down, and the values it offers are stored on the
            // hidden constraints sheet.
            assertTrue(sheet.getDataValidations().stream().map(XSSFDataValidation::getRegions)
                    .anyMatch(r -> r.getCellRangeAddress(0).formatAsString().equals("E8")));
            assertTrue(wb.isSheetHidden(wb.getSheetIndex("constraints")));
            assertEquals("Yes", text(wb.getSheet("constraints"), 0, 0));
        }
    }

    @Test
    void flagsAddCodesTechnicalLabelsAndFactNames() throws IOException {
        try (XSSFWorkbook plain = export(views("/one-layer-view.json"), false, null);
             XSSFWorkbook flagged = export(views("/one-layer-view.json"), true, "ep.xsd")) {
            XSSFSheet sheet = flagged.getSheet("Form one");
            // With the flags on, A1 of the TOC shows the entry point exactly as passed, here a
            // bare file name.
            assertEquals("ep.xsd", text(flagged.getSheetAt(0), 0, 0));
            // A7 gets a column code only with the flags on. The plain export leaves it empty and
            // keeps the plain header label.
            assertEquals("3.0", text(sheet, 6, 0));
            assertEquals("lk-dic:Amount", text(sheet, 5, 3));
            // The flagged enum cell shows a different text from the plain "Yes" seen in the first
            // test.
            assertEquals("T-Yes", text(sheet, 7, 4));
            XSSFSheet plainSheet = plain.getSheet("Form one");
            assertEquals("", text(plainSheet, 6, 0));
            assertEquals("Amount", text(plainSheet, 5, 3));
        }
        // A text column code keeps its column when the extra codes are added.
        try (XSSFWorkbook flagged = export(edited("/one-layer-view.json",
                n -> ((ObjectNode) n.get("columnTypes").get("C1")).put("rcCode", "1a")), true, null)) {
            assertEquals("1a", text(flagged.getSheet("Form one"), 6, 3));
        }
    }

    @Test
    void eachLayerKeepsItsDictionaryLabelCodesAndLocks() throws Exception {
        // The stub runs under the current JVM's own java launcher in source-file mode. Its stderr
        // is merged into stdout, and the first line read is taken as the base URL, so readLine
        // blocks until the stub prints something.
        Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "../stubs/DictionaryApiStub.java", "0", "../stubs/dictionaries").redirectErrorStream(true).start();
        try {
            String base = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            // The export's external data service reaches the stub through this property. The
            // property is cleared in finally so that later tests do not see it.
            System.setProperty(ExternalDataServiceImpl.API_BASE_URL_PROPERTY, base);
            List<AbstractJson> views = views("/two-layer-view.json");
            try (XSSFWorkbook wb = export(views, false, null)) {
                XSSFSheet sheet = wb.getSheet("Form two");
                // The Z labels of the two layers stand in row 4, at columns 4 and 10, each filled
                // from the dictionary.
                assertEquals("Z=Российский рубль", text(sheet, 4, 4));
                assertEquals("Z=Доллар США", text(sheet, 4, 10));
                assertEquals(List.of(2, 8), rcCodeColumns(sheet));
                // Both layers repeat the row code 100, each in its own code column.
                assertEquals("100.0", text(sheet, 7, 2));
                assertEquals("100.0", text(sheet, 7, 8));
                // Row 10 is blocked in the first layer only.
                assertTrue(locked(sheet, 10, 3));
                // The second layer's cells in the same row, six columns on at 9 and 10, stay
                // editable.
                assertTrue(locked(sheet, 10, 4));
                assertFalse(locked(sheet, 10, 9));
                assertFalse(locked(sheet, 10, 10));
            }
            // The same view objects go through a second time and still get one RC-code column
            // per layer.
            try (XSSFWorkbook wb = export(views, false, null)) {
                assertEquals(List.of(2, 8), rcCodeColumns(wb.getSheet("Form two")));
            }
        } finally {
            System.clearProperty(ExternalDataServiceImpl.API_BASE_URL_PROPERTY);
            // destroy ends the stub whether or not the assertions passed.
            stub.destroy();
        }
    }

    /**
     * Parses the resource into a Jackson tree, lets the test change it in place, then serialises
     * it again. A variant of a view therefore needs no resource file of its own.
     */
    static List<AbstractJson> edited(String resource, Consumer<ObjectNode> edit) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = (ObjectNode) mapper.readTree(ExcelAPIServiceExportTest.class.getResourceAsStream(resource));
        edit.accept(node);
        return List.of(AbstractJson.createFile(mapper.writeValueAsString(node)));
    }

    @Test
    void exportGoesOnWithPartsOfTheViewMissing() throws IOException {
        // With reportParameters null, the period part of the T= text stays empty.
        try (XSSFWorkbook wb = export(edited("/one-layer-view.json", n -> n.putNull("reportParameters")), false, null)) {
            assertEquals("T=", text(wb.getSheet("Form one"), 4, 0));
        }
        // Removing labelValue from every column value of the layer's rows leaves D8 empty instead
        // of stopping the export.
        try (XSSFWorkbook wb = export(edited("/one-layer-view.json", n -> n.get("rows").get("layer-main")
                .forEach(r -> r.get("columnValues").forEach(v -> ((ObjectNode) v).remove("labelValue")))), false, null)) {
            assertEquals("", text(wb.getSheet("Form one"), 7, 3));
        }
        // Rows under an id that is no layer get no cells; the layer's own rows are written.
        try (XSSFWorkbook wb = export(edited("/one-layer-view.json", n -> ((ObjectNode) n.get("rows"))
                .putArray("layer-extra").add(n.get("rows").get("layer-main").get(0).deepCopy())), false, null)) {
            assertEquals("10.5", text(wb.getSheet("Form one"), 7, 3));
        }
        // From the hundredth repeat on, the shared 28-character name is cut to leave room for its suffix.
        List<AbstractJson> repeats = new ArrayList<>();
        // i runs from 0 to 100, so the last repeat gets the suffix _100: 27 kept characters plus
        // "_100" make 31, the Excel limit for a sheet name.
        for (int i = 0; i <= 100; i++) {
            repeats.addAll(edited("/one-layer-view.json", n -> ((ObjectNode) n.get("section")).put("label", "A form whose label is very long")));
        }
        try (XSSFWorkbook wb = export(repeats, false, null)) {
            assertNotNull(wb.getSheet("A form whose label is very _100"));
        }
        // A layer type whose external reference the view lacks gets the empty Z label, with no request.
        try (XSSFWorkbook wb = export(edited("/two-layer-view.json", n -> n.putObject("externalReferences")), false, null)) {
            assertEquals("Z= EMPTY AXIS", text(wb.getSheet("Form two"), 4, 4));
        }
    }

    @Test
    void emptyViewGetsRowsThatRepeatTheParentPath() throws IOException {
        // The first column is not a hierarchy column; Second's row also holds its child Detail.
        try (XSSFWorkbook wb = export(views("/tree-view.json"), false, null)) {
            // Row 7 holds the path Group, Second, Detail in columns 1 to 3 of a single row.
            XSSFSheet sheet = wb.getSheet("Tree");
            assertEquals(List.of("Group", "Second", "Detail"),
                    List.of(text(sheet, 7, 1), text(sheet, 7, 2), text(sheet, 7, 3)));
        }
    }

    @Test
    void concurrentExportsEachKeepTheirOwnStyles() throws Exception {
        // Two threads take six exports, so exports can overlap in time.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            List<Future<XSSFWorkbook>> results = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                results.add(pool.submit(() -> export(views("/one-layer-view.json"), false, null)));
            }
            // get rethrows a failed export as an ExecutionException, which fails the test. Each
            // result is checked for both the value and the unlocked style of D8.
            for (Future<XSSFWorkbook> result : results) {
                try (XSSFWorkbook wb = result.get()) {
                    assertEquals("10.5", text(wb.getSheet("Form one"), 7, 3));
                    assertFalse(locked(wb.getSheet("Form one"), 7, 3));
                }
            }
        } finally {
            // The pool is shut down even when an assertion fails, and shutdown lets tasks already
            // submitted finish.
            pool.shutdown();
        }
    }
}
