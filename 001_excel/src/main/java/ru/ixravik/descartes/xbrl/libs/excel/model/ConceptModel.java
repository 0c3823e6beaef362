/*
 * Mutable concept record holding an abstract flag, period type, tag, header item id, full name and
 * aspect, with Lombok accessors, equality and both constructors.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConceptModel {

    public boolean isAbstract;

    public XbrlPeriodType xbrlPeriod;

    public String tag;

    public String headerItemId;

    public String fullName;

    public String aspect;

}
