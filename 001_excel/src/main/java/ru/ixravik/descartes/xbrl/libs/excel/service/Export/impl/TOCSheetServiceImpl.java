/*
 * Builds and refreshes the workbook's table-of-contents sheet, a fixed layout placed first in the
 * workbook. Row 0 holds the entry point, row 2 a Default Aspect title, row 3 a header with seven
 * context categories in rows 4 to 10, row 12 a Table of Contents title, row 13 a header, and each
 * row from 14 links one data sheet. createTOCSheet lays this out with empty values before data
 * exists. updateTOCSheet later clears rows 3 to 10 and 13 onward, rewrites them from the JsonView
 * and the current sheet list, and protects the sheet. The calls must come in that order, because
 * the update does nothing without the sheet and reuses its title rows.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ExcelStyle;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.TOCSheetService;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;

public class TOCSheetServiceImpl implements TOCSheetService {

    @Override
    public void createTOCSheet(XSSFWorkbook wb, String entryPoint) {
        // Created and moved to index 0 so it is the first tab; updateTOCSheet and getDataSheets
        // find it by this name.
        XSSFSheet tocSheet = wb.createSheet("ТОС");
        wb.setSheetOrder("ТОС", 0);

        // 0. Entry Point (строка 0)
        Row entryPointRow = tocSheet.createRow(0);
        Cell entryPointCell = entryPointRow.createCell(0);
        entryPointCell.setCellValue(entryPoint != null ? entryPoint : "");
        entryPointCell.setCellStyle(ExcelStyle.defaultLockedText);

        // 1. Отступ (строка 1 пустая)
        tocSheet.createRow(1); // строка 1 пустая

        // 2. Пустая таблица 1 (строки 3-10)
        createEmptyFirstTOCTable(tocSheet);

        // 3. Отступ между таблицами (строка 11 пустая)
        tocSheet.createRow(11); // строка 11 пустая

        // 4. Заголовок второй таблицы (строка 12)
        createTOCTitle(tocSheet);

        // 5. Пустая строка для второй таблицы (только заголовки)
        createSecondTOCTable(tocSheet, wb, new ArrayList<>(), new HashMap<>());

        // 6. Автоподбор ширины
        autoSizeTOCColumns(tocSheet);
    }

    @Override
    public void updateTOCSheet(XSSFWorkbook wb, JsonView jsonView,
                               Map<String, String> sheetFullLabels, String entryPoint) {
        // Without a prior createTOCSheet there is nothing to update, and rows 2, 11 and 12 are
        // written only there.
        XSSFSheet tocSheet = wb.getSheet("ТОС");
        if (tocSheet == null) return;

        // Очищаем все данные кроме Entry Point и заголовков таблиц
        clearTOCSheetData(tocSheet);

        // 1. Обновляем Entry Point (строка 0)
        updateEntryPointRow(tocSheet, entryPoint);

        // 2. Первая таблица: строки 3-10
        createFirstTOCTable(tocSheet, jsonView);

        // 3. Вторая таблица: начинается со строки 13 (12 - заголовок)
        List<String> dataSheets = getDataSheets(wb);
        // The sheet list is read from the workbook at update time, so sheets added after
        // createTOCSheet appear in tab order. Their descriptions come from sheetFullLabels, with
        // the sheet name as the fallback.
        createSecondTOCTable(tocSheet, wb, dataSheets, sheetFullLabels);

        // 4. Автоподбор ширины столбцов
        autoSizeTOCColumns(tocSheet);

        // Блокируем лист
        tocSheet.protectSheet("");
    }

    private void updateEntryPointRow(XSSFSheet sheet, String entryPoint) {
        Row entryPointRow = sheet.getRow(0);
        if (entryPointRow == null) {
            entryPointRow = sheet.createRow(0);
        }

        Cell entryPointCell = entryPointRow.getCell(0);
        if (entryPointCell == null) {
            entryPointCell = entryPointRow.createCell(0);
        }
        entryPointCell.setCellValue(entryPoint != null ? entryPoint : "");
        entryPointCell.setCellStyle(ExcelStyle.defaultLockedText);

        // The entry point text spans columns A to C of row 0; a refresh finds the region there.
        CellRangeAddress entryPointRegion = new CellRangeAddress(0, 0, 0, 2);
        // Adding the range only when no equal range is already listed keeps repeated updates from
        // stacking the same A to C merge in row 0.
        if (!sheet.getMergedRegions().contains(entryPointRegion)) {
            sheet.addMergedRegion(entryPointRegion);
        }
    }

    /**
     * Protects the TOC sheet whatever its state, the same step updateTOCSheet ends with.
     */
    @Override
    public void lockTOCSheet(XSSFSheet tocSheet, XSSFWorkbook wb) {
        // Всегда блокируем ТОС лист
        tocSheet.protectSheet("");
    }

    /**
     * Rows 0 to 2 and the title rows 11 and 12 are left alone. Rows 3 to 10 hold the first table
     * and rows from 13 the second, and updateTOCSheet rebuilds both right after.
     */
    @Override
    public void clearTOCSheetData(XSSFSheet tocSheet) {
        // Очищаем первую таблицу (строки 3-10), НО оставляем строку 2 с Default Aspect
        for (int i = 3; i <= 10; i++) {
            Row row = tocSheet.getRow(i);
            if (row != null) {
                tocSheet.removeRow(row);
            }
        }

        // Очищаем вторую таблицу (начиная со строки 13)
        for (int i = 13; i <= tocSheet.getLastRowNum(); i++) {
            Row row = tocSheet.getRow(i);
            if (row != null) {
                tocSheet.removeRow(row);
            }
        }
    }

    @Override
    public List<String> getDataSheets(XSSFWorkbook wb) {
        List<String> dataSheets = new ArrayList<>();
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            String sheetName = wb.getSheetName(i);
            // Skips the TOC itself and any sheet whose name starts with constraints. The rest keep
            // workbook order, which becomes the numbering of the second table.
            if (!sheetName.equals("ТОС") && !sheetName.startsWith("constraints")) {
                dataSheets.add(sheetName);
            }
        }
        return dataSheets;
    }

    @Override
    public void createEmptyFirstTOCTable(XSSFSheet sheet) {
        // Заголовки таблицы (строка 3 - индекс 3)
        Row headerRow = sheet.createRow(3);

        Cell categoryHeader = headerRow.createCell(0);
        categoryHeader.setCellValue("category");
        categoryHeader.setCellStyle(ExcelStyle.header);

        Cell valueHeader = headerRow.createCell(1);
        valueHeader.setCellValue("value");
        valueHeader.setCellStyle(ExcelStyle.header);

        // Данные - пустые, только категории заполнены
        String[] categories = {"Instant", "Period Start", "Period End", "Identifier", "Scheme", "Currency", "Language"};

        // The seven categories fill rows 4 to 10 (4 plus index 0 to 6). Their values stay empty
        // until updateTOCSheet fills them.
        for (int i = 0; i < categories.length; i++) {
            Row dataRow = sheet.createRow(4 + i); // строки 4-10

            Cell categoryCell = dataRow.createCell(0);
            categoryCell.setCellValue(categories[i]);
            categoryCell.setCellStyle(ExcelStyle.lockedValue);

            Cell valueCell = dataRow.createCell(1);
            valueCell.setCellValue(""); // Пустое значение
            valueCell.setCellStyle(ExcelStyle.lockedValue);
        }
    }

    @Override
    public void createFirstTOCTable(XSSFSheet sheet, JsonView jsonView) {
        // Заголовки таблицы (строка 3 - индекс 3)
        Row headerRow = sheet.createRow(3);

        Cell categoryHeader = headerRow.createCell(0);
        categoryHeader.setCellValue("category");
        categoryHeader.setCellStyle(ExcelStyle.header);

        Cell valueHeader = headerRow.createCell(1);
        valueHeader.setCellValue("value");
        valueHeader.setCellStyle(ExcelStyle.header);

        // Данные из JSON
        String[] categories = {"Instant", "Period Start", "Period End", "Identifier", "Scheme", "Currency", "Language"};

        // Получаем данные из JSON
        String identifier = "";
        String instant = "";
        String periodStart = "";
        String periodEnd = "";

        // With refPeriodStart A and refPeriodEnd B, both non-empty and different, A goes to Period
        // Start and B to Period End. If the start is missing, empty or equal to B, B goes to
        // Instant alone. With no end date all three stay empty. Identifier is taken from the
        // report metadata when present.
        if (jsonView != null) {
            // Identifier из reportMetaData
            if (jsonView.getReportMetaData() != null && jsonView.getReportMetaData().getIdentifier() != null) {
                identifier = jsonView.getReportMetaData().getIdentifier();
            }

            // Даты из reportParameters
            if (jsonView.getReportParameters() != null) {
                Map<String, String> reportParams = jsonView.getReportParameters();
                String refPeriodStart = reportParams.get("refPeriodStart");
                String refPeriodEnd = reportParams.get("refPeriodEnd");

                // Логика: если refPeriodEnd пустой - пропускаем blocks, если не пустые и не равны - period
                if (refPeriodEnd != null && !refPeriodEnd.isEmpty()) {
                    if (refPeriodStart != null && !refPeriodStart.isEmpty() && !refPeriodStart.equals(refPeriodEnd)) {
                        // Period - есть refPeriodStart и refPeriodEnd, но они не равны
                        periodStart = refPeriodStart;
                        periodEnd = refPeriodEnd;
                    } else {
                        // Instant - только refPeriodEnd (refPeriodStart пустой или равен refPeriodEnd)
                        instant = refPeriodEnd;
                    }
                }
            }
        }

        // values lines up by index with categories, so a new category needs its value at the same
        // position; the last three entries are fixed for every report.
        String[] values = {instant, periodStart, periodEnd, identifier, "http://www.ixravik.ru", "RUB", "ru"};

        for (int i = 0; i < categories.length; i++) {
            Row dataRow = sheet.createRow(4 + i); // строки 4-10

            Cell categoryCell = dataRow.createCell(0);
            categoryCell.setCellValue(categories[i]);
            categoryCell.setCellStyle(ExcelStyle.lockedValue);

            Cell valueCell = dataRow.createCell(1);
            valueCell.setCellValue(values[i]);
            valueCell.setCellStyle(ExcelStyle.lockedValue);
        }
    }

    @Override
    public void createTOCTitle(XSSFSheet sheet) {
        // Заголовок Default Aspect (строка 2 - ВСЕГДА!)
        Row firstTitleRow = sheet.createRow(2); // строка 2
        // Row 2 sits just above the first table's header and row 12 just above the second;
        // clearTOCSheetData keeps both, so they are written only here.
        Cell firstTitleCell = firstTitleRow.createCell(0);
        firstTitleCell.setCellValue("Default Aspect");
        firstTitleCell.setCellStyle(ExcelStyle.defaultLockedText);

        // Второй заголовок для второй таблицы (строка 12 - между таблицами, с отступом!)
        Row secondTitleRow = sheet.createRow(12); // строка 12
        Cell secondTitleCell = secondTitleRow.createCell(0);
        secondTitleCell.setCellValue("Table of Contents");
        secondTitleCell.setCellStyle(ExcelStyle.defaultLockedText);

        // Объединяем ячейки строки-отступа (строка 11)
        sheet.addMergedRegion(new CellRangeAddress(11, 11, 0, 2));
    }

    @Override
    public void createSecondTOCTable(XSSFSheet sheet, XSSFWorkbook wb, List<String> dataSheets,
                                     Map<String, String> sheetFullLabels) {
        // Заголовки таблицы (строка 13)
        Row headerRow = sheet.createRow(13); // строка 13

        Cell noHeader = headerRow.createCell(0);
        noHeader.setCellValue("No.");
        noHeader.setCellStyle(ExcelStyle.header);

        Cell tableHeader = headerRow.createCell(1);
        tableHeader.setCellValue("table");
        tableHeader.setCellStyle(ExcelStyle.header);

        Cell descriptionHeader = headerRow.createCell(2);
        descriptionHeader.setCellValue("description");
        descriptionHeader.setCellStyle(ExcelStyle.header);

        // Данные листов (начиная со строки 14 - после заголовка в строке 13)
        for (int i = 0; i < dataSheets.size(); i++) {
            // Data rows start at 14, one per sheet and numbered from 1; the third data sheet, for
            // example, lands in row 16 with No. 3.
            String sheetName = dataSheets.get(i);
            String fullLabel = sheetFullLabels.getOrDefault(sheetName, sheetName);

            Row dataRow = sheet.createRow(14 + i); // начиная со строки 14

            Cell noCell = dataRow.createCell(0);
            noCell.setCellValue(i + 1);
            noCell.setCellStyle(ExcelStyle.lockedValue);

            Cell tableCell = dataRow.createCell(1);
            // Ссылка с сокращенным названием (не длиннее 30 символов)
            String displayName = sheetName.length() > 30 ? sheetName.substring(0, 30) : sheetName;
            // The visible text is cut to 30 characters, so a 35-character name shows its first 30.
            // The hyperlink still uses the full name, quoted so that names with spaces resolve,
            // and points at cell A1 of that sheet.
            tableCell.setCellValue(displayName);

            // Создаем гиперссылку на лист
            XSSFCreationHelper createHelper = wb.getCreationHelper();
            XSSFHyperlink hyperlink = createHelper.createHyperlink(HyperlinkType.DOCUMENT);
            hyperlink.setAddress("'" + sheetName + "'!A1");
            tableCell.setHyperlink(hyperlink);
            tableCell.setCellStyle(ExcelStyle.lockedValue);

            Cell descriptionCell = dataRow.createCell(2);
            descriptionCell.setCellValue(fullLabel);
            descriptionCell.setCellStyle(ExcelStyle.lockedValue);
        }
    }

    @Override
    public void autoSizeTOCColumns(XSSFSheet sheet) {
        // Автоподбор ширины столбцов 1, 2 и 3 ЧТОБЫ ТЕКСТ ПОМЕЩАЛСЯ
        for (int i = 0; i < 3; i++) {
            // Only columns A to C are auto-sized, which spans both tables. It runs after all rows
            // are written so the widths fit the final text.
            sheet.autoSizeColumn(i);
        }
    }

}
