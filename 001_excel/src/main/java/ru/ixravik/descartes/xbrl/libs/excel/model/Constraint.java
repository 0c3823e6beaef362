/*
 * Mutable value constraint mapped to and from JSON. Unknown properties are skipped on reading, and
 * restrictions is never read from or written to JSON.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Constraint {

    public String nativeType;

    public String enumId;

    public String pattern;

    public String extensionListName;

    /**
     * Holds a CellType, so its toString yields an XML Schema type name.
     */
    public CellType inputType;

    @JsonIgnore
    public String restrictions;

}
