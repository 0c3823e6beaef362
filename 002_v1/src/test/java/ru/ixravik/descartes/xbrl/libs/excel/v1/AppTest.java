/*
 * Runs the v1 converter two ways and reads the results back with POI. App.main converts its
 * bundled example and is checked in the workbook it writes to a fixed path. JsonToExcel.convert is
 * run on a small view built in the test.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ixravik.descartes.xbrl.libs.excel.v1.model.JViewLayerMixin;
import ru.ixravik.descartes.xbrl.libs.excel.v1.service.JsonToExcel;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;

import static org.junit.jupiter.api.Assertions.*;

class AppTest {

    @Test
    void appConvertsTheShippedExample() throws Exception {
        // main takes no arguments. The output path below is relative, so the test must run from
        // the module directory.
        App.main(new String[0]);

        File result = new File("src/main/java/ru/ixravik/xbrl/vkord/result/example.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(result)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            assertTrue(sheet.getProtect());
            assertEquals("Показатель", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("в валюте", sheet.getRow(1).getCell(3).getStringCellValue());
            // C1:D1 is a merged group header over two columns.
            assertTrue(sheet.getMergedRegions().contains(CellRangeAddress.valueOf("C1:D1")));
            assertEquals("100", sheet.getRow(3).getCell(2).getStringCellValue());
            // C4 holds an editable value while D4 beside it is locked.
            assertFalse(sheet.getRow(3).getCell(2).getCellStyle().getLocked());
            assertTrue(sheet.getRow(3).getCell(3).getCellStyle().getLocked());
            // The drop-down values are kept on a hidden constraints sheet.
            assertTrue(wb.isSheetHidden(wb.getSheetIndex("constraints")));
            assertEquals("Да", wb.getSheet("constraints").getRow(0).getCell(0).getStringCellValue());
            // The drop-downs cover the enum value cells alone: not the rest of their rows, nor the
            // column's header cell.
            assertEquals(Set.of("B4", "B5"), sheet.getDataValidations().stream()
                    .map(v -> v.getRegions().getCellRangeAddress(0).formatAsString()).collect(Collectors.toSet()));
        }
    }

    @Test
    void everyLayerSheetGetsTheHeaderTree() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The mixin is registered before readValue, so it applies to the layers read from this
        // JSON.
        mapper.addMixIn(JViewLayer.class, JViewLayerMixin.class);
        // Two layers have empty row lists, so only the header tree is written for each.
        JsonView view = mapper.readValue("{\"columns\":[{\"id\":\"c\",\"label\":\"Col\"}],"
                + "\"layers\":[{\"id\":\"a\"},{\"id\":\"b\"}],\"rows\":{\"a\":[],\"b\":[]}}", JsonView.class);
        File out = Files.createTempFile("layers", ".xlsx").toFile();

        new JsonToExcel().convert(view, out.getPath());

        try (XSSFWorkbook wb = new XSSFWorkbook(out)) {
            // The sheets are named sheet0 and sheet1 by layer position, and each gets Col in A1.
            for (String name : List.of("sheet0", "sheet1")) {
                assertEquals("Col", wb.getSheet(name).getRow(0).getCell(0).getStringCellValue());
            }
        }
    }
}
