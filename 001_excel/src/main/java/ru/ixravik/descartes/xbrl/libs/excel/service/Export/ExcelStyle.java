/*
 * Builds one set of Apache POI cell styles for a workbook and exposes them as public static fields
 * that cell-writing code reads. prepareStyles builds them once, under a double-checked lock on a
 * volatile flag. While the flag is set, later calls with any workbook only log a warning, so the
 * fields keep the styles created in the first workbook. reset nulls every field and clears the
 * flag, so the next prepareStyles builds fresh styles. Inside initializeStyles the Arial font is
 * created first because the styles use it, and defaultText is built before the separator style
 * that clones it.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

@Slf4j
public class ExcelStyle {
    
    // Публичные статические стили для использования в других классах
    public static CellStyle header;           // Заголовки шапки
    public static CellStyle headerRegistryTable; // Заголовки строк
    public static CellStyle headerDictionary; // Заголовки словарей
    public static CellStyle rcCodes; // Заголовки строк
    
    public static CellStyle value;            // Разблокированные непустые ячейки
    public static CellStyle lockedValue;      // Заблокированные непустые ячейки
    public static CellStyle unlockedDefault;        // Разблокированные узлы со значением "Default"
    public static CellStyle lockedDefault;          // Заблокированные узлы со значением "Default"
    public static CellStyle separatorStyle;   // Стиль для разделителя

    /**
     * Grey solid fill, thin borders, wrapping, vertical centring and locked. No horizontal
     * alignment is set, which is what separates it from disabled.
     */
    public static CellStyle locked;
    public static CellStyle disabled;
    /**
     * Same grey fill and thin borders as locked, but unlocked, so a user can still type into it
     * once the sheet is protected.
     */
    public static CellStyle valueEmpty;

    public static CellStyle defaultText;      // Разблокированные невыделенные ячейки
    public static CellStyle defaultLockedText; // Заблокированные невыделенные ячейки
    public static CellStyle cellZ; // Заголовки строк
    public static CellStyle OGRNHeader;
    
    /**
     * A single Font shared by every Arial style. createBaseFonts sets it before any style is
     * built, and reset drops it together with the styles.
     */
    private static Font arial10Normal;

    /**
     * Volatile, so a thread that reads true outside the lock also sees the style fields written
     * before the flag was set.
     */
    private static volatile boolean isInitialized = false;
    /**
     * prepareStyles and reset both synchronize on this object, so a reset cannot interleave with a
     * build.
     */
    private static final Object INIT_LOCK = new Object();
    
    public static void prepareStyles(Workbook workbook) {
        // Rejected before the lock is taken, even when the styles already exist.
        if (workbook == null) {
            throw new IllegalArgumentException("Workbook cannot be null");
        }

        // The outer check skips the lock on the common path. The inner check stops a thread that
        // waited on the lock from building a second set after another thread has finished.
        if (!isInitialized) {
            synchronized (INIT_LOCK) {
                if (!isInitialized) {
                    try {
                        initializeStyles(workbook);
                        // Set only after initializeStyles returns, so an exception leaves the flag
                        // false and the next call tries again. Fields assigned before the failure
                        // stay set until then.
                        isInitialized = true;
                        log.debug("Excel styles initialized");
                    } catch (Exception e) {
                        log.error("Failed to initialize Excel styles", e);
                        // Any failure, including unchecked POI errors, surfaces as
                        // IllegalStateException with the original exception as its cause.
                        throw new IllegalStateException("Failed to initialize Excel styles", e);
                    }
                }
            }
        } else {
            // Стили уже инициализированы
            log.warn("Excel styles already initialized. This may cause issues with multiple workbooks.");
        }
    }


    /**
     * Сбрасывает статические стили, позволяя повторную инициализацию
     */
    public static void reset() {
        synchronized (INIT_LOCK) {
            header = null;
            headerRegistryTable = null;
            headerDictionary = null;

            rcCodes = null;

            value = null;
            lockedValue = null;

            lockedDefault = null;
            unlockedDefault = null;
            separatorStyle = null;

            locked = null;
            disabled = null;
            valueEmpty = null;

            defaultText = null;
            defaultLockedText = null;

            cellZ = null;
            OGRNHeader = null;

            arial10Normal = null;

            // Once false, the next prepareStyles call builds a new set, which is how the styles
            // can be made for a different workbook.
            isInitialized = false;
            log.debug("Excel styles reset");
        }
    }
    
    /**
     * baseGrayHeader is only a template: it is created in the workbook but not stored in any
     * field.
     */
    private static void initializeStyles(Workbook workbook) {
        // Создаем базовые шрифты
        createBaseFonts(workbook);

        // 1. Создаем базовый серый стиль (без шрифта)
        CellStyle baseGrayHeader = createBaseGrayHeader(workbook);

        // 2. Применяем нужный шрифт к каждому стилю
        header = copyStyleWithFont(workbook, baseGrayHeader, arial10Normal);
        // Each copyStyleWithFont call creates a separate CellStyle, so the six header fields look
        // the same but are distinct objects. Changing one later leaves the others as they are.
        headerRegistryTable = copyStyleWithFont(workbook, baseGrayHeader, arial10Normal);
        headerDictionary = copyStyleWithFont(workbook, baseGrayHeader, arial10Normal);

        rcCodes = copyStyleWithFont(workbook, baseGrayHeader, arial10Normal);
        cellZ = copyStyleWithFont(workbook, baseGrayHeader, arial10Normal);
        OGRNHeader = copyStyleWithFont(workbook, baseGrayHeader, arial10Normal);

        // 3. Стили для данных
        defaultText = createDefaultTextStyle(workbook);
        // Built by calling createDefaultTextStyle again rather than by cloning, so it is a new
        // style equal to defaultText except for locking.
        defaultLockedText = createDefaultLockedTextStyle(workbook);

        value = createValueStyle(workbook);
        lockedValue = createLockedValueStyle(workbook);

        unlockedDefault = createUnlockedDefaultStyle(workbook);
        lockedDefault = createLockedDefaultStyle(workbook);

        // Must follow the defaultText assignment because createSeparatorStyle clones that field.
        separatorStyle = createSeparatorStyle(workbook);

        valueEmpty = createValueEmptyStyle(workbook);
        locked = createLockedStyle(workbook);
        disabled = createDisabledStyle(workbook);
    }
    
    // Базовый серый стиль заголовка (без указания шрифта)
    private static CellStyle createBaseGrayHeader(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        // Locking only takes effect in Excel when the sheet is protected; there, unlocked styles
        // mark the cells a user may edit.
        style.setLocked(true);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        setBorderStyle(style, BorderStyle.THIN);
        // With SOLID_FOREGROUND, the foreground colour is what fills the cell, giving the grey
        // background.
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        return style;
    }
    
    // Разблокированные невыделенные ячейки (шрифт Arial 10)
    private static CellStyle createDefaultTextStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setLocked(false);
        // Unlike value, this text does not wrap and is left-aligned, with no borders and no fill.
        style.setWrapText(false);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setFont(arial10Normal);
        removeBorders(style);
        style.setFillPattern(FillPatternType.NO_FILL);
        return style;
    }
    
    // Заблокированные невыделенные ячейки (как defaultText, но locked=true)
    private static CellStyle createDefaultLockedTextStyle(Workbook workbook) {
        CellStyle style = createDefaultTextStyle(workbook);
        style.setLocked(true);
        return style;
    }
    
    // Разблокированные непустые ячейки (шрифт Arial 10)
    private static CellStyle createValueStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setLocked(false);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setFont(arial10Normal);
        setBorderStyle(style, BorderStyle.THIN);
        style.setFillPattern(FillPatternType.NO_FILL);
        return style;
    }
    
    // Заблокированные непустые ячейки (как value, но locked=true)
    private static CellStyle createLockedValueStyle(Workbook workbook) {
        CellStyle style = createValueStyle(workbook);
        style.setLocked(true);
        return style;
    }
    
    // Разблокированные узлы со значением "Default" (без границ)
    private static CellStyle createUnlockedDefaultStyle(Workbook workbook) {
        // Inherits value's font, wrapping and centring and keeps NO_FILL; only the borders are
        // removed.
        CellStyle style = createValueStyle(workbook);
        style.setBorderTop(BorderStyle.NONE);
        style.setBorderBottom(BorderStyle.NONE);
        style.setBorderLeft(BorderStyle.NONE);
        style.setBorderRight(BorderStyle.NONE);
        style.setLocked(false);
        return style;
    }
    
    // Заблокированные узлы со значением "Default" (как unlockedDefault, но locked=true)
    private static CellStyle createLockedDefaultStyle(Workbook workbook) {
        CellStyle style = createUnlockedDefaultStyle(workbook);
        style.setLocked(true);
        return style;
    }
    
    // Стиль для разделителей
    private static CellStyle createSeparatorStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        // Copies defaultText's font, alignment and unlocked state, so this style also stays
        // editable under sheet protection.
        style.cloneStyleFrom(defaultText);
        style.setBorderTop(BorderStyle.NONE);
        style.setBorderBottom(BorderStyle.NONE);
        style.setBorderLeft(BorderStyle.NONE);
        style.setBorderRight(BorderStyle.NONE);
        style.setFillPattern(FillPatternType.NO_FILL);
        style.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        return style;
    }

    /**
     * Like value, but with the grey solid fill of the header styles while staying unlocked.
     */
    private static CellStyle createValueEmptyStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setLocked(false);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setFont(arial10Normal);
        setBorderStyle(style, BorderStyle.THIN);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }

    private static CellStyle createLockedStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setLocked(true);
        style.setWrapText(true);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setFont(arial10Normal);
        setBorderStyle(style, BorderStyle.THIN);
        return style;
    }

    /**
     * Identical to locked except for horizontal centring.
     */
    private static CellStyle createDisabledStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setLocked(true);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setFont(arial10Normal);
        setBorderStyle(style, BorderStyle.THIN);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }
    private static void createBaseFonts(Workbook workbook) {
        // Базовый Arial 10
        arial10Normal = workbook.createFont();
        arial10Normal.setFontName("Arial");
        arial10Normal.setFontHeightInPoints((short) 10);
        arial10Normal.setColor(IndexedColors.BLACK.getIndex());
    }
    
    /**
     * Creates the style in the given workbook and copies baseStyle into it when present. A null
     * baseStyle yields a default style, and a null font keeps whatever font the clone carried.
     */
    private static CellStyle copyStyleWithFont(Workbook workbook, CellStyle baseStyle, Font font) {
        CellStyle newStyle = workbook.createCellStyle();
        if (baseStyle != null) {
            newStyle.cloneStyleFrom(baseStyle);
        }
        if (font != null) {
            newStyle.setFont(font);
        }
        return newStyle;
    }
    
    /**
     * Applies one border style to all four sides; a null style is ignored instead of failing.
     */
    private static void setBorderStyle(CellStyle style, BorderStyle borderStyle) {
        if (style == null) {
            return;
        }
        
        style.setBorderBottom(borderStyle);
        style.setBorderTop(borderStyle);
        style.setBorderLeft(borderStyle);
        style.setBorderRight(borderStyle);
    }
    
    /**
     * Same effect as setBorderStyle(style, BorderStyle.NONE), including the null guard.
     */
    private static void removeBorders(CellStyle style) {
        if (style == null) {
            return;
        }
        
        style.setBorderBottom(BorderStyle.NONE);
        style.setBorderTop(BorderStyle.NONE);
        style.setBorderLeft(BorderStyle.NONE);
        style.setBorderRight(BorderStyle.NONE);
    }
}
