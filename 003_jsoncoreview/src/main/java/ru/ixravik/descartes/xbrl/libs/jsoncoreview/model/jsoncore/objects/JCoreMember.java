/*
 * One node of a member tree: id, span, a value of any type and nested children, with the value
 * always handed out as a string.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects;

import java.util.List;

public class JCoreMember {
    private String id;
    private int span;
    private Object value;
    private List<JCoreMember> children;

    /**
     * Returns the value's toString, or null; for example, an Integer 5 set through setValue comes
     * back as "5".
     */
    public String getValue() {
        return value == null ? null : value.toString();
    }

    public String getId() {
        return id;
    }

    public int getSpan() {
        return span;
    }

    public List<JCoreMember> getChildren() {
        return children;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    /**
     * The setter takes Object while the getter returns String, so a round trip turns any value
     * into its text form.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    public void setChildren(List<JCoreMember> children) {
        this.children = children;
    }
}
