/*
 * Plain holder for an external reference: id column, source, list, key, an editable flag and its
 * column descriptions, with no copying or equality logic.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects;

import java.util.List;

public class JCoreExternalReference {
    private String idColumn;
    private String source;
    private String extList;
    private String key;
    /**
     * Exposed through isEditable/setEditable, so bean-style JSON naming gives the property
     * "editable", not "isEditable"; it defaults to false.
     */
    private boolean isEditable;
    /**
     * Unlike the lists in other classes here, this one starts null until it is set.
     */
    private List<JCoreExternalReferenceColumn> columns;

    public String getIdColumn() {
        return idColumn;
    }

    public String getSource() {
        return source;
    }

    public String getExtList() {
        return extList;
    }

    public String getKey() {
        return key;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public List<JCoreExternalReferenceColumn> getColumns() {
        return columns;
    }

    public void setIdColumn(String idColumn) {
        this.idColumn = idColumn;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setExtList(String extList) {
        this.extList = extList;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public void setColumns(List<JCoreExternalReferenceColumn> columns) {
        this.columns = columns;
    }
}
