package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects;

import java.util.Objects;

/**
 * One link of an axis chain. Chains are compared by value over id, value and child.
 */
public class JCoreCoordinate {
    private String id;
    /**
     * Starts empty, since rows are matched on it.
     */
    private String value = "";
    private JCoreCoordinate child;

    public JCoreCoordinate() {}

    public JCoreCoordinate(String id, String value) {
        this.id = id;
        this.value = value;
    }

    /**
     * Deep copy of the chain. A null source leaves the default field values.
     */
    public JCoreCoordinate(JCoreCoordinate source) {
        if (source == null)
            return;

        id = source.id;
        value = source.value;
        child = source.child != null ? new JCoreCoordinate(source.child) : null;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public JCoreCoordinate getChild() {
        return child;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setChild(JCoreCoordinate child) {
        this.child = child;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JCoreCoordinate)) return false;
        JCoreCoordinate that = (JCoreCoordinate) o;
        return Objects.equals(id, that.id) && Objects.equals(value, that.value) && Objects.equals(child, that.child);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value, child);
    }
}
