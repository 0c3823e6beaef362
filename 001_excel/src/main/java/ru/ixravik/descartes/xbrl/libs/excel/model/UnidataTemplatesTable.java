/*
 * Holds one table template mapped by Jackson: report parameters, role, namespaces, template cells,
 * open dimensions, enumerations and three header trees for rows, columns and the z axis.
 * buildLevelsForAxies stamps each header item with its depth, then copies that depth and the
 * matching concept constraint into every template. It uses private depth-first searches that look
 * through the z axis first, then columns, then rows. Equality and hashing cover every field except
 * reportMetaData.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JEnum;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JRole;

/**
 * Unknown properties in the input are skipped when reading, so extra keys don't fail
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UnidataTemplatesTable {
    public HashMap<String, String> reportParameters = new HashMap<>();
    public JRole role;
    public RoleConstraint constraint;
    public Map<String, UniDataTemplate> uniDataTemplates = new HashMap<>();
    public List<String> openExplicitDimensions = new ArrayList<>();
    public HashMap<String, HashMap<String, String>> openDimensions = new HashMap<>();
    public HashMap<String, String> namespaces = new HashMap<>();
    public List<HeaderItem> rows;
    public List<HeaderItem> columns;
    public List<HeaderItem> zAxies;
    /**
     * Fields marked JsonIgnore are neither written nor read by Jackson and stay null unless set in
     * code.
     */
    @JsonIgnore
    public String cellValues;
    public Map<String, List<JEnum>> enums;
    @JsonIgnore
    public String headerIdsWithOpenMembers;
    @JsonIgnore
    public String reportMetaData;

    /**
     * Levels are assigned to all header trees first because the member loops below read
     * headerItem.level; reversing the steps would copy levels not yet computed. All three axis
     * lists, every children list and each template's member lists must be non-null, or the loops
     * throw NullPointerException.
     */
    public void buildLevelsForAxies() {
        Integer level = 0;
        buildLevelsForHeaderItems(rows, level);
        buildLevelsForHeaderItems(columns, level);
        buildLevelsForHeaderItems(zAxies, level);
        for (String key : uniDataTemplates.keySet()) {
            UniDataTemplate uniDataTemplate = uniDataTemplates.get(key);
            // The constraint comes from the first header item whose concept aspect equals the
            // template's concept, searching the z axis before columns before rows; it is null if
            // none matches.
            uniDataTemplate.constraint = getConceptCellType(uniDataTemplate.concept);
            for (Member member : uniDataTemplate.explicitMembers) {
                String id = member.headerItemId;
                HeaderItem headerItem = getHeaderItemById(id);
                // Members whose header id is found in no axis keep whatever level they already
                // had.
                if (headerItem != null) {
                    member.level = headerItem.level;
                }
            }
            for (TMember tMember : uniDataTemplate.typedMembers) {
                String id = tMember.headerItemId;
                HeaderItem headerItem = getHeaderItemById(id);
                if (headerItem != null) {
                    tMember.level = headerItem.level;
                }
            }
        }
    }

    /**
     * Depth-first walk: items in the given list get level, their children level + 1, and so on, so
     * a row under a row under a root row gets 2. The Integer is never mutated, so siblings share
     * the same value.
     */
    private void buildLevelsForHeaderItems(List<HeaderItem> headerItems, Integer level) {
        for (HeaderItem headerItem : headerItems) {
            headerItem.level = level;
            buildLevelsForHeaderItems(headerItem.children, level + 1);
        }
    }

    /**
     * Axis priority is z, then columns, then rows; a hit in an earlier axis hides any match in a
     * later one.
     */
    private Constraint getConceptCellType(String concept) {
        return getConceptCellType(concept, zAxies) != null ? getConceptCellType(concept, zAxies) :
                getConceptCellType(concept, columns) != null ? getConceptCellType(concept, columns) :
                        getConceptCellType(concept, rows);
    }

    /**
     * Checks every item of this list before descending, then searches each child subtree in list
     * order and returns the first non-null constraint. An item whose aspect matches but whose
     * constraint is null counts as no hit, so the search continues below it. Items with a null
     * concept are skipped, but a concept with a null aspect would throw.
     */
    private Constraint getConceptCellType(String concept, List<HeaderItem> parent) {
        Constraint constraint = parent.stream().anyMatch(hi -> hi.concept != null && hi.concept.aspect.equals(concept)) ? parent.stream().filter(hi -> hi.concept != null && hi.concept.aspect.equals(concept)).findFirst().get().constraint : null;
        if (constraint == null) {
            for (HeaderItem hi : parent) {
                constraint = getConceptCellType(concept, hi.children);
                if (constraint != null) {
                    return constraint;
                }
            }
        }
        return constraint;
    }

    /**
     * Uses the same z, columns, rows priority as the constraint lookup, so when an id appears on
     * several axes the z-axis item wins.
     */
    private HeaderItem getHeaderItemById(String id) {
        return getHeaderItemById(id, zAxies) != null ? getHeaderItemById(id, zAxies) :
                getHeaderItemById(id, columns) != null ? getHeaderItemById(id, columns) :
                        getHeaderItemById(id, rows);
    }

    /**
     * Checks this list's items first, then each subtree in order, and returns null when no item
     * has this id. Every item needs a non-null id.
     */
    private HeaderItem getHeaderItemById(String id, List<HeaderItem> parent) {
        HeaderItem headerItem = parent.stream().anyMatch(hi -> hi.id.equals(id)) ? parent.stream().filter(hi -> hi.id.equals(id)).findFirst().get() : null;
        if (headerItem == null) {
            for (HeaderItem hi : parent) {
                headerItem = getHeaderItemById(id, hi.children);
                if (headerItem != null) {
                    return headerItem;
                }
            }
        }
        return headerItem;
    }
    /**
     * reportMetaData is left out, so two tables differing only in it compare equal; hashCode uses
     * the same field set to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UnidataTemplatesTable that = (UnidataTemplatesTable) o;
        return Objects.equals(reportParameters, that.reportParameters) && Objects.equals(role, that.role) && Objects.equals(constraint, that.constraint) && Objects.equals(uniDataTemplates, that.uniDataTemplates) && Objects.equals(openExplicitDimensions, that.openExplicitDimensions) && Objects.equals(openDimensions, that.openDimensions) && Objects.equals(namespaces, that.namespaces) && Objects.equals(rows, that.rows) && Objects.equals(columns, that.columns) && Objects.equals(zAxies, that.zAxies) && Objects.equals(cellValues, that.cellValues) && Objects.equals(enums, that.enums) && Objects.equals(headerIdsWithOpenMembers, that.headerIdsWithOpenMembers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reportParameters, role, constraint, uniDataTemplates, openExplicitDimensions, openDimensions, namespaces, rows, columns, zAxies, cellValues, enums, headerIdsWithOpenMembers);
    }
}
