/*
 * Groups the member trees for rows, columns and the z-axis; all three lists start null until set.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class JCoreMembers {  //member_hierarchy
    private List<JCoreMember> rowMemberValues;
    private List<JCoreMember> columnMemberValues;
    /**
     * The JSON name "zAxisMemberValues" is fixed on both the field and the setter.
     */
    @JsonProperty("zAxisMemberValues")
    private List<JCoreMember> zAxisMemberValues;

    public List<JCoreMember> getRowMemberValues() {
        return rowMemberValues;
    }

    public List<JCoreMember> getColumnMemberValues() {
        return columnMemberValues;
    }

    public List<JCoreMember> getZAxisMemberValues() {
        return zAxisMemberValues;
    }

    public void setRowMemberValues(List<JCoreMember> rowMemberValues) {
        this.rowMemberValues = rowMemberValues;
    }

    public void setColumnMemberValues(List<JCoreMember> columnMemberValues) {
        this.columnMemberValues = columnMemberValues;
    }

    @JsonProperty("zAxisMemberValues")
    public void setZAxisMemberValues(List<JCoreMember> zAxisMemberValues) {
        this.zAxisMemberValues = zAxisMemberValues;
    }
}
