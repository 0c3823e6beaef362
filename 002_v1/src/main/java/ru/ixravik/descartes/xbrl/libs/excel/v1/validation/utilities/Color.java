/*
 * Names the three fills a result's rows can get, used as keys in CellStyles.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.validation.utilities;

public enum Color {
    DEFAULT,
    WARNING,
    FATAL_ERROR
}
