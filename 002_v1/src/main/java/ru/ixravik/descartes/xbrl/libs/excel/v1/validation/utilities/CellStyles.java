package ru.ixravik.descartes.xbrl.libs.excel.v1.validation.utilities;

import java.util.EnumMap;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * Holds one fill style per Color, each with thin borders and wrapped text.
 */
public class CellStyles {
    public EnumMap<Color, CellStyle> COLORS = new EnumMap<>(Color.class);

    public CellStyles(XSSFCellStyle style) {
        // The default style is the passed style itself, changed in place. The other styles start
        // from copies, so their fills do not overwrite it.
        var defaultStyle = ExcelStyleUtils.createColoredCellStyle(style, 226, 239, 218);
        ExcelStyleUtils.setStandardCellStyle(defaultStyle);
        COLORS.put(Color.DEFAULT, defaultStyle);

        var warningStyle = ExcelStyleUtils.createColoredCellStyle(style.copy(), 255, 242, 204);
        ExcelStyleUtils.setStandardCellStyle(warningStyle);
        COLORS.put(Color.WARNING, warningStyle);

        var fatalErrorStyle = ExcelStyleUtils.createColoredCellStyle(style.copy(), 255, 235, 235);
        ExcelStyleUtils.setStandardCellStyle(fatalErrorStyle);
        COLORS.put(Color.FATAL_ERROR, fatalErrorStyle);
    }
}
