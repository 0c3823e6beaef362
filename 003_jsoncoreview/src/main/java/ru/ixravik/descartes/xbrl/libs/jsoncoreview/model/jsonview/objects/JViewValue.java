/*
 * Holds one displayed value as a list of label-value parts plus unit, precision and type metadata;
 * Lombok generates accessors and equality over every field.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.stream.Collectors;

@Getter
@Setter
@EqualsAndHashCode
public class JViewValue {
    
    private List<LabelValue> labelValue;    
    private String title = "";
    @JsonIgnore
    public String getValue() {
        return labelValue.stream().map(LabelValue::getValue).collect(Collectors.joining(" "));
    }

    private String dictionaryId = "";
    private String unitId;
    private String decimal;
    private String precision;
    private String valueType;
    private String rowHeaderTypeId;
    private boolean modified = false;
    
}
