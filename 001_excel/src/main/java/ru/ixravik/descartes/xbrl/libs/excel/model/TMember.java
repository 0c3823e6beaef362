package ru.ixravik.descartes.xbrl.libs.excel.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A typed member: its dimension, its domain element and the content read from the sheet.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TMember implements Cloneable {
    public String headerItemId;

    @JsonIgnore
    public Integer level;

    public String content;
    public StorageXmlQualifiedName dimension;
    public StorageXmlQualifiedName domain;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TMember member = (TMember) o;
        return hashCode() == member.hashCode();
    }

    @Override
    public int hashCode() {
        // level is left out, as in Member; content is part of the member's identity.
        return Objects.hash(headerItemId, content, dimension, domain);
    }

    /**
     * Shallow copy: dimension and domain are shared with the original.
     */
    @Override
    public TMember clone() {
        try {
            return (TMember) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }
}
