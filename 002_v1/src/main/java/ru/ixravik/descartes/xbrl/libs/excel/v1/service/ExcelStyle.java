package ru.ixravik.descartes.xbrl.libs.excel.v1.service;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Styles are kept in static fields, so they hold whichever workbook last called prepareStyles. A
 * style belongs to the workbook that created it, so call prepareStyles for each new workbook
 * before applying these styles.
 */
class ExcelStyle {
    /**
     * Стиль для заголовков.
     */
    static CellStyle header;

    /**
     * Стиль для заголовков таблицы реестров.
     */
    static CellStyle headerRegistryTable;

    /**
     * Стиль для заголовков словаря.
     */
    static CellStyle headerDictionary;

    /**
     * Стиль для ячеек с буквенным кодом.
     */
    static CellStyle cellZ;

    /**
     * Стиль для ячеек с кодами РК.
     */
    static CellStyle rcCodes;

    /**
     * Стиль для заголовка ОГРН.
     */
    static CellStyle OGRNHeader;

    /**
     * Стиль ячеек для данных.
     */
    static CellStyle value;

    /**
     * Стиль заблокированной для редактирования ячейки.
     */
    static CellStyle locked;

    /**
     * Стиль для белого заголовка.
     */
    static CellStyle whiteHeader;

    /**
     * Стиль для белого заголовка без границ.
     */
    static CellStyle whiteHeaderWithoutBorder;

    /**
     * Стиль для белого заголовка без верхней границы.
     */
    static CellStyle whiteHeaderWithoutTopBorder;

    /**
     * Every call adds eleven new styles to the workbook, so call it once per workbook, not once
     * per cell.
     */
    static void prepareStyles(Workbook wb) {
        header = prepareHeaders(wb, IndexedColors.LIGHT_GREEN.getIndex());
        headerRegistryTable = prepareHeaders(wb, IndexedColors.LEMON_CHIFFON.getIndex());
        headerDictionary = prepareHeaders(wb, IndexedColors.LAVENDER.getIndex());
        cellZ = prepareHeaders(wb, IndexedColors.GOLD.getIndex());
        rcCodes = prepareHeaders(wb, IndexedColors.PINK.getIndex());
        OGRNHeader = prepareHeaders(wb, IndexedColors.SKY_BLUE.getIndex());
        whiteHeader = prepareHeaders(wb, IndexedColors.WHITE.getIndex());
        // Each white variant gets its own style object, so that removing borders below changes
        // only that variant and leaves whiteHeader with all four medium borders.
        whiteHeaderWithoutTopBorder = prepareHeaders(wb, IndexedColors.WHITE.getIndex());
        whiteHeaderWithoutBorder = prepareHeaders(wb, IndexedColors.WHITE.getIndex());
        setBorderStyle(whiteHeaderWithoutBorder, BorderStyle.NONE);
        whiteHeaderWithoutTopBorder.setBorderTop(BorderStyle.NONE);
        prepareValue(wb);
        prepareLocked(wb);
    }

    /**
     * Подготовить стиль для шапки(заголовка).
     */
    private static void prepareHeader(Workbook wb) {
        header = wb.createCellStyle();
        header.setLocked(true);
        header.setWrapText(true);
        header.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
        header.setVerticalAlignment(VerticalAlignment.CENTER);
        header.setAlignment(HorizontalAlignment.CENTER);
        header.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        setBorderStyle(header, BorderStyle.MEDIUM);
    }

    /**
     * Подготовить стиль для данных ячеек.
     */
    private static void prepareValue(Workbook wb) {
        value = wb.createCellStyle();
        // The locked flag only takes effect on a protected sheet; there, data cells stay editable
        // while headers and locked cells do not.
        value.setLocked(false);
        value.setWrapText(true);
        value.setVerticalAlignment(VerticalAlignment.CENTER);
        setBorderStyle(value, BorderStyle.THIN);
    }

    /**
     * Подготовить стиль для ячеек, которые заблокированы для редактирования.
     */
    private static void prepareLocked(Workbook wb) {
        locked = wb.createCellStyle();
        locked.setLocked(true);
        locked.setWrapText(true);
        locked.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // The foreground colour is drawn only because the fill pattern is solid.
        locked.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        locked.setVerticalAlignment(VerticalAlignment.CENTER);
        setBorderStyle(locked, BorderStyle.THIN);
    }

    /**
     * Установка границ ячейки.
     *
     * @param cs - стиль ячейки.
     * @param bs - стиль грани.
     */
    private static void setBorderStyle(final CellStyle cs, BorderStyle bs) {
        cs.setBorderBottom(bs);
        cs.setBorderRight(bs);
        cs.setBorderLeft(bs);
        cs.setBorderTop(bs);
    }

    /**
     * Подготовить стиль заголовка для окрашивания его в определенный цвет.
     */
    private static CellStyle prepareHeaders(Workbook wb, int color) {
        CellStyle cs = wb.createCellStyle();
        cs.setLocked(true);
        cs.setWrapText(true);
        // IndexedColors indexes are shorts widened to int by the caller, so this cast loses
        // nothing for them.
        cs.setFillForegroundColor((short) color);
        cs.setVerticalAlignment(VerticalAlignment.CENTER);
        cs.setAlignment(HorizontalAlignment.CENTER);
        cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        setBorderStyle(cs, BorderStyle.MEDIUM);
        return cs;
    }
}
