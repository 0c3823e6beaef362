/*
 * Carries edits back to the server in the CORE_FOR_UPDATE type: a role name, changed
 * open-dimension selections and the edited cell values. The constructor sets the base-class type
 * before any field is filled. equals and hashCode compare the base-class state and the three
 * fields, treating null as equal only to null. The collections start empty, and the getters return
 * them live for filling.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.JsonType;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCellValue;

public class JsonCoreForUpdate extends AbstractJson { //формат для передачи изменеий на сервер
    private String roleName; //имя роли
    /**
     * Same nesting as the open dimensions of a full view: the outer key is a dimension and the
     * inner map holds its selection.
     */
    private Map<String, Map<String, String>> updatedOpenValues = new HashMap<>(); //map  dimension  member_label member_name
    //признак изменения, вход.значение, выход.значение
    private List<JCellValue> cellValues = new ArrayList<>();

    /**
     * The type is fixed here, so a reader using the no-arg constructor also gets CORE_FOR_UPDATE.
     */
    public JsonCoreForUpdate() {
        setType(JsonType.CORE_FOR_UPDATE);
    }

    /**
     * canEqual is checked on the other object first so equals stays symmetric with subclasses;
     * super.equals adds the base fields.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof JsonCoreForUpdate)) return false;
        final JsonCoreForUpdate other = (JsonCoreForUpdate) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        final Object this$roleName = this.getRoleName();
        final Object other$roleName = other.getRoleName();
        if (this$roleName == null ? other$roleName != null : !this$roleName.equals(other$roleName)) return false;
        final Object this$updatedOpenValues = this.getUpdatedOpenValues();
        final Object other$updatedOpenValues = other.getUpdatedOpenValues();
        if (this$updatedOpenValues == null ? other$updatedOpenValues != null : !this$updatedOpenValues.equals(other$updatedOpenValues))
            return false;
        final Object this$cellValues = this.getCellValues();
        final Object other$cellValues = other.getCellValues();
        if (this$cellValues == null ? other$cellValues != null : !this$cellValues.equals(other$cellValues))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof JsonCoreForUpdate;
    }

    /**
     * Folds in roleName, updatedOpenValues and cellValues as result*59 + hash, with 43 for null,
     * in the same order as equals compares them.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $roleName = this.getRoleName();
        result = result * PRIME + ($roleName == null ? 43 : $roleName.hashCode());
        final Object $updatedOpenValues = this.getUpdatedOpenValues();
        result = result * PRIME + ($updatedOpenValues == null ? 43 : $updatedOpenValues.hashCode());
        final Object $cellValues = this.getCellValues();
        result = result * PRIME + ($cellValues == null ? 43 : $cellValues.hashCode());
        return result;
    }

    public String getRoleName() {
        return this.roleName;
    }

    public Map<String, Map<String, String>> getUpdatedOpenValues() {
        return this.updatedOpenValues;
    }

    public List<JCellValue> getCellValues() {
        return this.cellValues;
    }

    public void setRoleName(final String roleName) {
        this.roleName = roleName;
    }

    /**
     * Keeps the caller's map without copying; null is allowed and then getUpdatedOpenValues
     * returns null.
     */
    public void setUpdatedOpenValues(final Map<String, Map<String, String>> updatedOpenValues) {
        this.updatedOpenValues = updatedOpenValues;
    }

    public void setCellValues(final List<JCellValue> cellValues) {
        this.cellValues = cellValues;
    }
}
