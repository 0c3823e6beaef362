/*
 * Document kinds, each paired with a regex for a key that marks that kind in JSON text.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model;

import java.util.Arrays;
import java.util.regex.Pattern;

public enum JsonType {
    CORE("\"cellValues\"\\s*\\:"),
    VIEW("\"layers\"\\s*\\:"),
    CORE_FOR_UPDATE("");

    final String pattern;

    JsonType(String pattern) {
        this.pattern = pattern;
    }

    /**
     * The first match in declaration order wins. CORE_FOR_UPDATE's empty pattern matches any text,
     * so it is the fallback and the result is never null.
     */
    public static JsonType define(String file){
        return Arrays.stream(values())
                .filter(jt -> Pattern.compile(jt.pattern).matcher(file).find())
                .findFirst()
                .orElse(null);
    }

}
