/*
 * Holds one node of a header tree that Jackson reads and writes, skipping unknown JSON properties;
 * nodes nest through children and compare by id alone.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderItem {

    public String id;
    public String parentId;
    public String rcCode;
    public boolean isOpenNode;
    public String label;

    /**
     * Fields marked JsonIgnore, like this one, are neither written to nor read from JSON, so they
     * only carry values set in code.
     */
    @JsonIgnore
    public String periodExpressions;


    @JsonIgnore
    public String expressionIds;

    public boolean isAbstract;
    public List<HeaderItem> children;
    public Constraint constraint;
    public ConceptModel concept;

    @JsonIgnore
    public String concepts;

    @JsonIgnore
    public Integer order;

    @JsonIgnore
    public String disabledCells;

    @JsonIgnore
    public Integer level;

    @JsonIgnore
    public String reestrLinkId;

    @JsonIgnore
    public String headerHint;

    @JsonIgnore
    public String factName;

    /**
     * Identity is the id alone, so two items with the same id but different labels or children are
     * equal and collapse in sets; two null ids also count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HeaderItem that = (HeaderItem) o;

        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
