/*
 * Holds a layer tree node read from JSON; equals and hashCode are written by hand so only id
 * counts, and label, value, flags and children never affect equality.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class Layer {
    private String id;
    private String headerTypeId;
    private String label;
    private String value;
    private boolean pseudo;
    private List<Layer> children;
    @JsonProperty("isAbstract")
    private boolean isAbstract;
    private Map<String, String> effectiveConstraint;
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Layer)) return false;
        final Layer other = (Layer) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain Layer, which
        // keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        return true;

    }

    protected boolean canEqual(Object other) {
        return other instanceof Layer;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        // A null id gives 1 * 59 + 43 = 102; otherwise the hash is 59 plus the id's own hash.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        return result;
    }
}
