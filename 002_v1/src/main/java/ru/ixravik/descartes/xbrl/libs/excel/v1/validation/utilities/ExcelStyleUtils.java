/*
 * Helpers that style cells for CellStyles. createColoredCellStyle sets a solid RGB fill on the
 * style it is given and returns that same object. setStandardCellStyle adds thin borders on all
 * four sides and text wrapping, again changing the given style.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.validation.utilities;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

public class ExcelStyleUtils {
    private ExcelStyleUtils() {}

    public static XSSFColor createCustomColor(int red, int green, int blue) {
        byte[] rgb = new byte[3];

        // The byte cast keeps the low eight bits, so 226 is stored as -30 and still means 226.
        rgb[0] = (byte) red;
        rgb[1] = (byte) green;
        rgb[2] = (byte) blue;

        return new XSSFColor(rgb, null);
    }

    public static CellStyle createColoredCellStyle(XSSFCellStyle style, int red, int green, int blue) {
        final XSSFColor color = createCustomColor(red, green, blue);
    
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setFillForegroundColor(color);
    
        return style;
    }

    public static void setStandardCellStyle(CellStyle style) {
        setBorderStyle(style, BorderStyle.THIN);
    
        style.setWrapText(true);
    }

    public static void setBorderStyle(CellStyle style, BorderStyle borderStyle) {
        style.setBorderBottom(borderStyle);
        style.setBorderRight(borderStyle);
        style.setBorderLeft(borderStyle);
        style.setBorderTop(borderStyle);
    }
}
