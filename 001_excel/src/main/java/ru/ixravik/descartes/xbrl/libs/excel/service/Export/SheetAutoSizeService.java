/*
 * Declares setting column widths per sheet from its values-area boundaries, capped by a maximum
 * width, plus a reset.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;

public interface SheetAutoSizeService {

    void applyOptimalColumnWidths(Map<Sheet, ValuesAreaBoundaries> boundariesMap, int maxWidth);
    
    void reset();
}
