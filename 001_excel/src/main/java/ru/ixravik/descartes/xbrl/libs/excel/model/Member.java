/*
 * Records one dimension and the value chosen for it under a header item; equality and hashing use
 * headerItemId, dimension and value, and clone gives a copy.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Member implements Cloneable {
    public String headerItemId;
    public StorageXmlQualifiedName dimension;
    public StorageXmlQualifiedName value;

    @JsonIgnore
    public Integer level;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Member member = (Member) o;
        // level is left out, so the same member found at two depths counts as one in sets and
        // maps.
        return Objects.equals(headerItemId, member.headerItemId) && Objects.equals(dimension, member.dimension)
                && Objects.equals(value, member.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(headerItemId, dimension, value);
    }

    @Override
    public Member clone() {
        try {
            // Object.clone copies fields shallowly, so the copy shares the dimension and value
            // objects; the AssertionError cannot be reached because the class implements
            // Cloneable.
            return (Member) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }
}
