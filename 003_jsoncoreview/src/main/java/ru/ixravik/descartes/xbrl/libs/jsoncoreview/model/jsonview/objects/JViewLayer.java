package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;

/**
 * One layer (Z-axis item) of a view. Equality ignores id, effectiveConstraint and children, so
 * layers with the same type, label, value and flags are equal.
 */
@Getter
@Setter
@EqualsAndHashCode
public class JViewLayer {
    @EqualsAndHashCode.Exclude
    private String id;
    private String headerTypeId;
    private String label;
    private String value;
    @JsonProperty("isAbstract")
    private boolean isAbstract = false;
    /**
     * A layer is pseudo until a Z axis gives it a type.
     */
    private boolean pseudo = true;
    @EqualsAndHashCode.Exclude
    private Constraint effectiveConstraint;
    /**
     * Starts empty: inner layers are nested only into a non-null list.
     */
    @EqualsAndHashCode.Exclude
    private List<JViewLayer> children = new ArrayList<>();
}
