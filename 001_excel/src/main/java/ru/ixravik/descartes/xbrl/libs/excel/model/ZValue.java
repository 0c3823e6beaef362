package ru.ixravik.descartes.xbrl.libs.excel.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The "Z=" text of a data sheet and the column it stands in.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ZValue {
    public String value;
    public int col;
}
