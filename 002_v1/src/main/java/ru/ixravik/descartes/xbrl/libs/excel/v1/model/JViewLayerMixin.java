/*
 * Mirrors the fields of JViewLayer so that, once App registers it as a mix-in, Jackson reads the
 * "isAbstract" JSON property into JViewLayer. Lombok equality on this class ignores id,
 * effectiveConstraint and children.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public class JViewLayerMixin {
    @EqualsAndHashCode.Exclude
    private String id;
    private String headerTypeId;
    private String label;
    private String value;
    @JsonProperty("isAbstract")
    private boolean isAbstract = false;
    private boolean pseudo = true;
    @EqualsAndHashCode.Exclude
    private HashMap<String, String> effectiveConstraint = new HashMap<>();
    @EqualsAndHashCode.Exclude
    private List<JViewLayerMixin> children = new ArrayList<>();

    @Override
    public String toString() {
        // The label reads JViewLayer, and children print through their own toString, so the text
        // covers the whole subtree.
        return "JViewLayer(id=" + getId() + ", headerTypeId=" + getHeaderTypeId() + ", label=" + getLabel()
                + ", value=" + getValue() + ", isAbstract=" + isAbstract() + ", pseudo=" + isPseudo()
                + ", effectiveConstraint=" + getEffectiveConstraint() + ", children=" + getChildren() + ")";
    }
}
