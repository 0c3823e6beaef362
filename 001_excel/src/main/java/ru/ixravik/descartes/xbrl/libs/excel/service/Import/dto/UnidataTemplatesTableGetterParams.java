/*
 * Carries an entry point and a period start and end as strings; Lombok generates accessors,
 * equality, toString and an all-fields constructor.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Import.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class UnidataTemplatesTableGetterParams {

  public String entryPoint;
  public String periodStart;
  public String periodEnd;
}
