package ru.ixravik.descartes.xbrl.libs.excel.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The template of one table cell: the concept of its fact, the period, and the members of its
 * context. exportKey names the template in error messages.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UniDataTemplate {
    public String exportKey;
    public String concept;
    public Constraint constraint;
    public List<Member> explicitMembers;
    public List<TMember> typedMembers;
    public XbrlPeriodType xbrlPeriodType;
    public Period period;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Period {
        public Date startDate;
        public Date endDate;
        public Date instant;
    }
}
