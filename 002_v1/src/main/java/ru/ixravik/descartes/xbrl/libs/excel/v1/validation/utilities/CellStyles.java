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
        // DEFAULT modifies the passed style itself. The other styles start from copies, so their
        // fills do not overwrite it.
        var DEFAULT =  ExcelStyleUtils.createColoredCellStyle(style, 226, 239, 218);
        ExcelStyleUtils.setStandartCellStyle(DEFAULT);
        COLORS.put(Color.DEFAULT, DEFAULT);

        var WARNING = ExcelStyleUtils.createColoredCellStyle(style.copy(), 255, 242, 204);
        ExcelStyleUtils.setStandartCellStyle(WARNING);
        COLORS.put(Color.WARNING, WARNING);

        var FATAL_ERROR = ExcelStyleUtils.createColoredCellStyle(style.copy(), 255, 235, 235);
        ExcelStyleUtils.setStandartCellStyle(FATAL_ERROR);
        COLORS.put(Color.FATAL_ERROR, FATAL_ERROR);
    }
}
