/*
 * Lists three period types: instant, duration and context.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

public enum XbrlPeriodType {
    instant,
    duration,
    context
}
