/*
 * One named variable of a validation result, with its label and value, all kept as strings.
 * Jackson binds it through the getters and setters, and any field the JSON lacks stays null.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.validation.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One variable of a validation result. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Variable {

    private String name;
    private String label;
    private String value;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
