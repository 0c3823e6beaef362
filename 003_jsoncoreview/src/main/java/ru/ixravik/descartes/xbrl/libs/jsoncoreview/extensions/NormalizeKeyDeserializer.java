package ru.ixravik.descartes.xbrl.libs.jsoncoreview.extensions;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a map of strings and starts each key with a capital letter, so that a restriction written
 * as "pattern" is found under "Pattern".
 */
public class NormalizeKeyDeserializer extends JsonDeserializer<Map<String, String>> {

    @Override
    public Map<String, String> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        Map<String, String> source = p.readValueAs(new TypeReference<Map<String, String>>() {});
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : source.entrySet()) {
            String key = entry.getKey();
            result.put(key.isEmpty() ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1), entry.getValue());
        }
        return result;
    }
}
