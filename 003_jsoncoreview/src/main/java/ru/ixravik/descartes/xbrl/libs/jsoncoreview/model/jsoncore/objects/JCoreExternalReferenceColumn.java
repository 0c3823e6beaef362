package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects;

/**
 * One column of an external reference: the reference book's column name, its label, and the id
 * of the header that it fills.
 */
public class JCoreExternalReferenceColumn {
    private String name;
    private String label;
    private String idColumn;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getIdColumn() {
        return idColumn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIdColumn(String idColumn) {
        this.idColumn = idColumn;
    }
}
