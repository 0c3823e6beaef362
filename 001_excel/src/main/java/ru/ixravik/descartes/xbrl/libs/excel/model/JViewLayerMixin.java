/*
 * Describes a layer tree node; the hand-written toString prints it under the name JViewLayer and
 * recurses into every child.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class JViewLayerMixin {
    /**
     * Excluded from equals and hashCode, as are effectiveConstraint and children, so two layers
     * match on type, label, value and the two flags.
     */
    @EqualsAndHashCode.Exclude
    private String id;
    private String headerTypeId;
    private String label;
    private String value;
    /**
     * Without the explicit name Jackson would map the Lombok getter isAbstract to a property
     * called abstract.
     */
    @JsonProperty("isAbstract")
    private boolean isAbstract = false;
    private boolean pseudo = true;
    @EqualsAndHashCode.Exclude
    private HashMap<String, String> effectiveConstraint = new HashMap<>();
    @EqualsAndHashCode.Exclude
    private List<JViewLayerMixin> children = new ArrayList<>();

    @Override
    public String toString() {
        return "JViewLayer(id=" + getId() + ", headerTypeId=" + getHeaderTypeId() + ", label=" + getLabel()
                + ", value=" + getValue() + ", isAbstract=" + isAbstract() + ", pseudo=" + isPseudo()
                + ", effectiveConstraint=" + getEffectiveConstraint() + ", children=" + getChildren() + ")";
    }
}
