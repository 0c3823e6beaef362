/*
 * Holds the input rules for one header cell: position, enum id, input type and a string-to-string
 * restrictions map, with a copy constructor that separates the map from its source.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects;

import java.util.HashMap;
import java.util.Map;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.annotations.NormalizeKey;

public class Constraint {
    private String position;
    private String enumId; // only if not empty
    private String inputType; // must
    @NormalizeKey
    private Map<String, String> restrictions; // only if not empty

    /**
     * With a null source every field stays null. Otherwise the strings are shared and restrictions
     * is copied into a new HashMap, so adding or removing entries on the copy leaves the source
     * untouched.
     */
    public Constraint(Constraint source) {
        if (source == null)
            return;

        position = source.position;
        enumId = source.enumId;
        inputType = source.inputType;
        if (source.restrictions != null)
            restrictions = new HashMap<>(source.restrictions);
        else
            restrictions = null;
    }

    public String getPosition() {
        return position;
    }

    public String getEnumId() {
        return enumId;
    }

    public String getInputType() {
        return inputType;
    }

    public Map<String, String> getRestrictions() {
        return restrictions;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setEnumId(String enumId) {
        this.enumId = enumId;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public void setRestrictions(Map<String, String> restrictions) {
        this.restrictions = restrictions;
    }

    /**
     * The no-arg constructor lets a JSON reader build instances, since declaring the copy
     * constructor removes the implicit default one.
     */
    public Constraint() {}
}
