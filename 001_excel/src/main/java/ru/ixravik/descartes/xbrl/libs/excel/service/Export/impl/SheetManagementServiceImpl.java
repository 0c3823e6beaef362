/*
 * Creates workbook sheets for JSON view sections and keeps a registry of them. generateSheets
 * builds a name from the section label, makes it unique against the workbook and names already
 * issued, and adds a four-row header. It also makes sure a hidden "constraints" sheet exists, then
 * maps each given id (or every layer id when none is given) to the new sheet. The names, labels,
 * id map and counter accumulate across calls until reset(). enableLocks protects only the sheets
 * in the id map, so it has effect only after generation.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetProtection;

import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ExcelStyle;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.SheetManagementService;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;

public class SheetManagementServiceImpl implements SheetManagementService {

    @Getter
    private int number = 0;

    @Getter
    private final List<String> allNamesSheets = new ArrayList<>();

    @Getter
    private final Map<String, String> sheetFullLabels = new HashMap<>();

    @Getter
    private final Map<String, XSSFSheet> sheets = new HashMap<>();

    @Override
    public Map<String, XSSFSheet> generateSheets(XSSFWorkbook wb, List<JViewLayer> layers, JsonView jsonView, List<String> ids) {
        // Создаем уникальное имя листа
        String name = generateSheetName(jsonView);
        // Each suffix is applied to the unsuffixed base, not to the previous attempt.
        String originalName = name;
        int counter = 1;

        // Проверяем существование имени в рабочей книге и в списке уже используемых
        while (isSheetNameExists(wb, name) || allNamesSheets.contains(name)) {
            // The base is shortened as far as the suffix needs, so the name stays within Excel's
            // 31 characters.
            String suffix = "_" + counter;
            // For a 28-character base, "_1" keeps all 28 characters (30 total). "_100" cuts the
            // base to 27, giving 31 characters.
            name = originalName.substring(0, Math.min(originalName.length(), 31 - suffix.length())) + suffix;
            counter++;
            // After 1000 numbered attempts, a random 8-character suffix is used once, without
            // checking it for uniqueness.
            if (counter > 1000) {
                // Защита от бесконечного цикла
                suffix = "_" + UUID.randomUUID().toString().substring(0, 8);
                name = originalName.substring(0, Math.min(originalName.length(), 31 - suffix.length())) + suffix;
                break;
            }
        }

        // Создаем физический лист в рабочей книге
        XSSFSheet sheet = wb.createSheet(name);

        // Добавляем в списки управления
        allNamesSheets.add(name);
        // Keyed by the final unique name, because that is what the sheet is actually called.
        sheetFullLabels.put(name, jsonView.getSection().getLabel());
        number++;

        // Создаем шапку листа
        createSheetHeader(sheet, wb, name, jsonView);

        // Скрытый служебный лист, создается один раз на книгу
        XSSFSheet constraintsSheet = wb.getSheet("constraints");
        // Created only on the first call for a workbook. Later calls find it by name and reuse it.
        if (constraintsSheet == null) {
            constraintsSheet = wb.createSheet("constraints");
            wb.setSheetHidden(wb.getSheetIndex(constraintsSheet), true);
        }


        // Если ids пустой, берем все layer id
        if (ids.isEmpty()) {
            // Only the local variable is reassigned, so the caller's list stays unchanged.
            ids = layers.stream()
                    .map(JViewLayer::getId)
                    .collect(Collectors.toList());
        }

        // Связываем все layer id с созданным листом
        for (String id : ids) {
            // A later call with the same id replaces the earlier mapping.
            sheets.put(id, sheet);
        }

        return sheets;
    }


    @Override
    public boolean isSheetNameExists(XSSFWorkbook wb, String sheetName) {
        try {
            return wb.getSheet(sheetName) != null;
        } catch (Exception e) {
            // В случае ошибки считаем, что имя существует, чтобы сгенерировать новое
            return true;
        }
    }


    /**
     * Создание шапки листа
     */
    @Override
    public void createSheetHeader(XSSFSheet sheet, XSSFWorkbook wb, String sheetName, JsonView jsonView) {
        // Ссылка на ТОС
        Row tocRow = sheet.createRow(0);
        // Cell A1 holds a document hyperlink to cell A1 of the sheet named "ТОС".
        Cell tocCell = tocRow.createCell(0);

        XSSFCreationHelper createHelper = wb.getCreationHelper();
        XSSFHyperlink hyperlink = createHelper.createHyperlink(HyperlinkType.DOCUMENT);
        hyperlink.setAddress("'ТОС'!A1");
        tocCell.setHyperlink(hyperlink);
        tocCell.setCellValue("ТОС");
        tocCell.setCellStyle(ExcelStyle.defaultText);

        // Полное имя листа
        Row labelRow = sheet.createRow(1);
        Cell labelCell = labelRow.createCell(0);
        labelCell.setCellValue(jsonView.getSection().getLabel());
        labelCell.setCellStyle(ExcelStyle.defaultText);

        // Короткое имя листа
        Row nameRow = sheet.createRow(2);
        Cell nameCell = nameRow.createCell(0);
        // Row 2 falls back to the generated sheet name when the section has no short name.
        String nameValue = jsonView.getSection().getName() != null ?
                jsonView.getSection().getName() : sheetName;
        nameCell.setCellValue(nameValue);
        nameCell.setCellStyle(ExcelStyle.defaultText);

        // Row 3 is left empty, so the header takes up rows 0 through 3.
        sheet.createRow(3);
    }


    /**
     * Генерация имени для листа
     */
    @Override
    public String generateSheetName(JsonView jsonView) {
        String name = jsonView.getSection().getLabel();
        if (name.contains(".xsd")) {
            name = name.replace(".xsd", "");
        }

        // Keeps only the text after the last '/'. With no slash, lastIndexOf returns -1 and the
        // whole string stays.
        name = name.substring(name.lastIndexOf("/") + 1);
        // Replaces each of \ / * [ ] ? : with an underscore and collapses runs of whitespace into
        // one space. For example, "Report [main]?" becomes "Report _main__".
        name = name.replaceAll("[\\\\/*\\[\\]?:]", "_")
                .replaceAll("\\s+", " ")
                .trim();

        // Limits the base to 28 characters. The uniqueness loop still shortens it further when a
        // suffix needs room.
        if (name.length() > 28) {
            name = name.substring(0, 28);
        }

        if (name.isEmpty()) {
            name = "Sheet_" + number;
        }

        return name;
    }


    /**
     * Включение защиты всех листов
     */
    @Override
    public void enableLocks() {
        for (XSSFSheet sheet : sheets.values()) {
            sheet.enableLocking();
            CTSheetProtection sheetProtection = sheet.getCTWorksheet().getSheetProtection();
            sheetProtection.setSelectLockedCells(true);
            sheetProtection.setSelectUnlockedCells(true);
            // In OOXML sheet protection, a true flag marks an action as protected. Formatting rows
            // and columns therefore stays allowed, while inserting and deleting rows and columns
            // is blocked.
            sheetProtection.setFormatRows(false);
            sheetProtection.setFormatColumns(false);
            sheetProtection.setInsertColumns(true);
            sheetProtection.setInsertRows(true);
            sheetProtection.setDeleteColumns(true);
            sheetProtection.setDeleteRows(true);
        }
    }

    /**
     * Сброс состояния
     */
    @Override
    public void reset() {
        // Clears only the registry. Sheets already created in a workbook are left in place.
        number = 0;
        allNamesSheets.clear();
        sheetFullLabels.clear();
        sheets.clear();
    }


}
