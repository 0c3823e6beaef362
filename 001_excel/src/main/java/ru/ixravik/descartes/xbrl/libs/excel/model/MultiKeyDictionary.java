package ru.ixravik.descartes.xbrl.libs.excel.model;

import java.util.HashMap;

/**
 * Holds an integer-to-string key map beside a string-to-template map.
 */
public class MultiKeyDictionary {
    private HashMap<Integer, String> keys = new HashMap<>();
    public HashMap<String, UniDataTemplate> values = new HashMap<>();
}
