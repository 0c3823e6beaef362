package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One label and value of a view value. The setters return this so calls can be chained.
 */
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
public class LabelValue {
    private String label;
    private String value;
    private String technicalLabel;
}
