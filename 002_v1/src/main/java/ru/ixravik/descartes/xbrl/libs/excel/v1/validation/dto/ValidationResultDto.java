/*
 * Holds one result of a validation report: its id, messages, test, severity id, whether the test
 * was satisfied, and its variables. Jackson binds it through the getters and setters below.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.validation.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One result of a validation report. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidationResultDto {

    private String id;
    /**
     * Left null when the JSON has no messages field; the same holds for variables.
     */
    private List<Message> messages;
    private String test;
    /**
     * This is a primitive, so a result without the field reads as false.
     */
    private boolean satisfied;
    private String taxonomySeverityId;
    private List<Variable> variables;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Message> getMessages() {
        return this.messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public String getTest() {
        return this.test;
    }

    public void setTest(String test) {
        this.test = test;
    }

    /**
     * The "is" getter still maps to the JSON property satisfied.
     */
    public boolean isSatisfied() {
        return this.satisfied;
    }

    public void setSatisfied(boolean satisfied) {
        this.satisfied = satisfied;
    }

    public String getTaxonomySeverityId() {
        return this.taxonomySeverityId;
    }

    public void setTaxonomySeverityId(String taxonomySeverityId) {
        this.taxonomySeverityId = taxonomySeverityId;
    }

    public List<Variable> getVariables() {
        return this.variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

}
