/*
 * Mutable XBRL context: entity identifier, a period given either as start and end dates or as an
 * instant, a period type, and typed and explicit dimension members. Equality and hash code cover
 * every field except contextId. Two contexts with different ids but identical content therefore
 * compare equal and can be matched by content.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Context {

    private String contextId;

    private String identifierSchema;

    private String identifierContent;

    private String startDateContent;

    private String endDateContent;

    private String instantContent;

    private XbrlPeriodType xbrlPeriodType;

    /**
     * Null stands for no typed members, but null and an empty list are not equal under equals,
     * because Objects.equals compares them directly.
     */
    private List<TMember> typedMembers = null;

    private List<Member> explicitMembers = null;

    // contextId is deliberately left out of the comparison
    @Override
    public boolean equals(Object o) {
        // There is no same-instance shortcut; a context compared with itself still passes every
        // field check and returns true.
        if (o == null || getClass() != o.getClass()) return false;
        Context context = (Context) o;
        return Objects.equals(identifierSchema, context.identifierSchema)
                && Objects.equals(identifierContent, context.identifierContent)
                && Objects.equals(startDateContent, context.startDateContent)
                && Objects.equals(endDateContent, context.endDateContent)
                && Objects.equals(instantContent, context.instantContent)
                && Objects.equals(xbrlPeriodType, context.xbrlPeriodType)
                && Objects.equals(typedMembers, context.typedMembers)
                && Objects.equals(explicitMembers, context.explicitMembers);
    }

    /**
     * Hashes the same eight fields that equals compares, so equal contexts always hash alike;
     * change both methods together.
     */
    @Override
    public int hashCode() {
        return Objects.hash(identifierSchema, identifierContent, startDateContent, endDateContent, instantContent,
                xbrlPeriodType, typedMembers, explicitMembers);
    }

}
