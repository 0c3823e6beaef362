package ru.ixravik.descartes.xbrl.libs.excel.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The deepest header item of a sheet row or column and the text shown for it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExcelHeader {
    public String id;
    public String value;
}
