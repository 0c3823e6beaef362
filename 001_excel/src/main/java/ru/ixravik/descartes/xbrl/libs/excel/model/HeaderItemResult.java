/*
 * Pairs an integer result with the HeaderItem it belongs to.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class HeaderItemResult {
    private int result;
    private HeaderItem headerItem;
}
