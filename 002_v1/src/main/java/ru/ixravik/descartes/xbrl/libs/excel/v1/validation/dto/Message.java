/*
 * Holds the text of one validation message read from JSON; the report writer joins these texts
 * into a single cell.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.validation.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON fields are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {

    private String taxonomyMessageString;

    public String getTaxonomyMessageString() {
        return this.taxonomyMessageString;
    }

    public void setTaxonomyMessageString(String taxonomyMessageString) {
        this.taxonomyMessageString = taxonomyMessageString;
    }

}
