/*
 * Holds one table view of type CORE: a role, the column, row and z-axis header trees, the cell
 * values, open-dimension selections, nested tables and cell hints, all keyed by strings where they
 * are maps. The constructor sets the base-class type, so every instance, including one built by a
 * JSON reader through the no-arg constructor, is tagged CORE. The collection fields start empty,
 * but the setters accept null. The getters hand out the live collections, so callers fill or edit
 * this object through them. equals and hashCode cover the base-class state plus all nine fields,
 * and they recurse into nested tables.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.JsonType;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JHint;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JRole;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCellValue;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCoreHeader;

public class JsonCore extends AbstractJson {
    private JRole role; //имя роли,тип; если имя пустое то и тип пустой тоже
    private List<JCoreHeader> columns = new ArrayList<>(); //колонки
    private List<JCoreHeader> rows = new ArrayList<>(); //строки
    /**
     * The annotation pins the JSON name to "zAxies", which the bean name from getZAxies/setZAxies
     * would not give on its own; the setter below carries the same name.
     */
    @JsonProperty ("zAxies")
    private List<JCoreHeader> zAxies = new ArrayList<>(); //z-axis
    /**
     * Typed as Object, so a JSON reader binds whatever shape arrives (map, list or scalar), and
     * any code that uses it must check the runtime type.
     */
    @Deprecated
    private Object memberHierarchy; // вот тут могут быть разные варианты
    //обобщим на Object пока
    private Map<String, Map<String, String>> openDimensions = new HashMap<>(); //map  dimension  member_label member_name
    private List<JCellValue> cellValues = new ArrayList<>();
    /**
     * Nested tables are full JsonCore objects, so equals and hashCode recurse into them; a table
     * reachable from itself would recurse without end.
     */
    private Map<String, JsonCore> reestrTables = new HashMap<>();
    private Map<String, List<JHint>> cellHints = new HashMap<>();

    public JsonCore() {
        setType(JsonType.CORE);
    }

    /**
     * Null-safe field-by-field comparison: two null fields are equal, and a null field never
     * equals a non-null one, so an emptied list and a null list differ.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof JsonCore)) return false;
        final JsonCore other = (JsonCore) o;
        // Asking the other object's canEqual keeps equals symmetric when a subclass narrows
        // canEqual; super.equals then brings in the base-class fields such as the type.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        final Object this$role = this.getRole();
        final Object other$role = other.getRole();
        if (this$role == null ? other$role != null : !this$role.equals(other$role)) return false;
        final Object this$columns = this.getColumns();
        final Object other$columns = other.getColumns();
        if (this$columns == null ? other$columns != null : !this$columns.equals(other$columns)) return false;
        final Object this$rows = this.getRows();
        final Object other$rows = other.getRows();
        if (this$rows == null ? other$rows != null : !this$rows.equals(other$rows)) return false;
        final Object this$zAxies = this.getZAxies();
        final Object other$zAxies = other.getZAxies();
        if (this$zAxies == null ? other$zAxies != null : !this$zAxies.equals(other$zAxies)) return false;
        final Object this$memberHierarchy = this.getMemberHierarchy();
        final Object other$memberHierarchy = other.getMemberHierarchy();
        if (this$memberHierarchy == null ? other$memberHierarchy != null : !this$memberHierarchy.equals(other$memberHierarchy))
            return false;
        final Object this$openDimensions = this.getOpenDimensions();
        final Object other$openDimensions = other.getOpenDimensions();
        if (this$openDimensions == null ? other$openDimensions != null : !this$openDimensions.equals(other$openDimensions))
            return false;
        final Object this$cellValues = this.getCellValues();
        final Object other$cellValues = other.getCellValues();
        if (this$cellValues == null ? other$cellValues != null : !this$cellValues.equals(other$cellValues))
            return false;
        final Object this$reestrTables = this.getReestrTables();
        final Object other$reestrTables = other.getReestrTables();
        if (this$reestrTables == null ? other$reestrTables != null : !this$reestrTables.equals(other$reestrTables))
            return false;
        final Object this$cellHints = this.getCellHints();
        final Object other$cellHints = other.getCellHints();
        if (this$cellHints == null ? other$cellHints != null : !this$cellHints.equals(other$cellHints))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof JsonCore;
    }

    /**
     * Starts from super.hashCode and folds each field in as result*59 + fieldHash, with 43 for
     * null; for example, with a null role the first step gives super*59 + 43. Mutating a
     * collection changes the hash, so don't edit an instance that sits in a hash set.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $role = this.getRole();
        result = result * PRIME + ($role == null ? 43 : $role.hashCode());
        final Object $columns = this.getColumns();
        result = result * PRIME + ($columns == null ? 43 : $columns.hashCode());
        final Object $rows = this.getRows();
        result = result * PRIME + ($rows == null ? 43 : $rows.hashCode());
        final Object $zAxies = this.getZAxies();
        result = result * PRIME + ($zAxies == null ? 43 : $zAxies.hashCode());
        final Object $memberHierarchy = this.getMemberHierarchy();
        result = result * PRIME + ($memberHierarchy == null ? 43 : $memberHierarchy.hashCode());
        final Object $openDimensions = this.getOpenDimensions();
        result = result * PRIME + ($openDimensions == null ? 43 : $openDimensions.hashCode());
        final Object $cellValues = this.getCellValues();
        result = result * PRIME + ($cellValues == null ? 43 : $cellValues.hashCode());
        final Object $reestrTables = this.getReestrTables();
        result = result * PRIME + ($reestrTables == null ? 43 : $reestrTables.hashCode());
        final Object $cellHints = this.getCellHints();
        result = result * PRIME + ($cellHints == null ? 43 : $cellHints.hashCode());
        return result;
    }

    public JRole getRole() {
        return this.role;
    }

    /**
     * Getters return the stored list or map itself rather than a copy, so changes made through
     * them change this object and its equals/hashCode result.
     */
    public List<JCoreHeader> getColumns() {
        return this.columns;
    }

    public List<JCoreHeader> getRows() {
        return this.rows;
    }

    public List<JCoreHeader> getZAxies() {
        return this.zAxies;
    }

    @Deprecated
    public Object getMemberHierarchy() {
        return this.memberHierarchy;
    }

    public Map<String, Map<String, String>> getOpenDimensions() {
        return this.openDimensions;
    }

    public List<JCellValue> getCellValues() {
        return this.cellValues;
    }

    public Map<String, JsonCore> getReestrTables() {
        return this.reestrTables;
    }

    public Map<String, List<JHint>> getCellHints() {
        return this.cellHints;
    }

    public void setRole(final JRole role) {
        this.role = role;
    }

    /**
     * Setters keep the caller's reference and accept null; after a null is set, getters return
     * null instead of an empty collection.
     */
    public void setColumns(final List<JCoreHeader> columns) {
        this.columns = columns;
    }

    public void setRows(final List<JCoreHeader> rows) {
        this.rows = rows;
    }

    @JsonProperty ("zAxies")
    public void setZAxies(final List<JCoreHeader> zAxies) {
        this.zAxies = zAxies;
    }

    @Deprecated
    public void setMemberHierarchy(final Object memberHierarchy) {
        this.memberHierarchy = memberHierarchy;
    }

    public void setOpenDimensions(final Map<String, Map<String, String>> openDimensions) {
        this.openDimensions = openDimensions;
    }

    public void setCellValues(final List<JCellValue> cellValues) {
        this.cellValues = cellValues;
    }

    public void setReestrTables(final Map<String, JsonCore> reestrTables) {
        this.reestrTables = reestrTables;
    }

    public void setCellHints(final Map<String, List<JHint>> cellHints) {
        this.cellHints = cellHints;
    }
}
