/*
 * Jackson problem handler that turns deserialization errors into logged warnings, so a report
 * still loads with its bad parts left out. Unknown properties are logged and skipped. On an
 * unexpected token it finds the Java field being filled, by the name and bean Jackson keeps on its
 * parsing contexts. If that field carries TransformExpected, it reshapes the value: a string array
 * becomes a map, or a lone string becomes a list. Otherwise, and for strings that cannot be
 * converted, it logs the position and nearby text and yields null.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.extensions;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.annotations.TransformExpected;

public class VkordDeserializationProblemHandler extends DeserializationProblemHandler {
    private static final Logger log = LoggerFactory.getLogger(VkordDeserializationProblemHandler.class);

    @Override
    public boolean handleUnknownProperty(DeserializationContext ctxt,
                                         JsonParser jp, JsonDeserializer<?> deserializer,
                                         Object beanOrClass, String propertyName) throws IOException {
        log.warn(String.format("Ignoring unknown property %s while deserializing %s", propertyName, beanOrClass));
        // Consumes the property's value, the whole of it if it is an object or array, so the
        // parser stands where Jackson expects the next property.
        jp.skipChildren();

        // True tells Jackson the property is handled, so no error is raised.
        return true;
    }

    /**
     * Jackson calls this when a token does not fit targetType. The returned object becomes the
     * property's value, and the parser must be left on the last token of the value consumed.
     */
    @Override
    public Object handleUnexpectedToken(DeserializationContext ctxt, JavaType targetType, JsonToken t, JsonParser p,
                                        String failureMsg) throws IOException {
        Field field = null;
        JsonStreamContext parsingContext = p.getParsingContext();
        // On a START_ARRAY token the current context is the new array itself, so the property name
        // and the bean sit on outer contexts.
        boolean inArray = parsingContext.inArray();
        try {
            String fieldName = inArray ? getArrayContextFieldName(parsingContext) : p.getCurrentName();
            Object currentObject = inArray ? parsingContext.getParent().getCurrentValue() : ctxt.getParser().getCurrentValue();
            // getDeclaredField looks only at the bean's own class, so a field inherited from a
            // superclass is not found and field stays null.
            field = currentObject.getClass().getDeclaredField(fieldName);
        }
        catch (Exception e){
            log.debug(e.getMessage());
        }
        Object o = handleCustomAnnotations(field, targetType, t, p);
        // Non-null means a converted value. Null means no annotation rule applied or the
        // conversion failed.
        if (o!=null){
            return o;
        }
        log.warn(String.format("Ignoring unexpected token %s with message %s", getSurroundingInfo(p, t),
                failureMsg));
        // Moves past an object or array that stands where a scalar is expected, so its inner
        // properties are not read as the outer object's.
        p.skipChildren();

        return null;
    }

    /**
     * Applies the first TransformExpected rule whose flag is set and whose token type matches the
     * current token. Returns null when no rule applies.
     */
    private Object handleCustomAnnotations(Field field, JavaType targetType, JsonToken t, JsonParser p) {
        if (field!=null && field.getAnnotation(TransformExpected.class)!=null){
            TransformExpected annotation = field.getAnnotation(TransformExpected.class);
            if (annotation.disabledCellsFromListToMap() && t== JsonToken.START_ARRAY) {
                try {
                    List<String> list = readCompleteArrayOfString(p);
                    // Example: ["A1","B2"] becomes {"": ["A1","B2"]}, under the empty key that pseudo
                    // layers read. The target must be exactly HashMap; an empty array or another map
                    // type gives an empty map.
                    if (!list.isEmpty() && targetType.getRawClass() == HashMap.class){
                        HashMap<String, List<String>> result = new HashMap<>();
                        result.put("", list);
                        return result;
                    }
                    else {
                        return new HashMap<>();
                    }
                } catch (Exception e) {
                    return null;
                }
            }
            // Example: "x" becomes ["x"]. readValueAs consumes only the current string token.
            if (annotation.reestrLinksFromStringToList() && t == JsonToken.VALUE_STRING) {
                try {
                    String stringValue = p.readValueAs(String.class);
                    List<String> result = new ArrayList<>();
                    result.add(stringValue);
                    return result;
                }
                catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Walks outwards from the innermost context to the nearest object context and returns the
     * property name it is on, so for {"cells":[["A"]]} the result is cells. Returns null when
     * every context is an array, as with a root array.
     */
    private String getArrayContextFieldName(JsonStreamContext context) {
        for(; context != null; context = context.getParent()) {
            if (!context.inArray())
                return context.getCurrentName();
        }
        return null;
    }

    /**
     * Starts on START_ARRAY and leaves the parser on END_ARRAY, where Jackson expects a
     * deserializer to stop. Tokens that are not strings are skipped, nested arrays and objects
     * whole. A parse error or the end of input ends the reading with an IOException.
     */
    private List<String> readCompleteArrayOfString(JsonParser p) throws IOException {
        List<String> result = new ArrayList<>();
        // Kept so the array's own elements can be told apart from the tokens of nested containers.
        JsonStreamContext array = p.getParsingContext();
        while (p.currentToken() != JsonToken.END_ARRAY) {
            try {
                if (p.currentToken() == null) {
                    throw new EOFException("Unexpected end of input in an array");
                }
                if (p.currentToken() == JsonToken.VALUE_STRING) {
                    // readValueAs on a scalar reads it without advancing; the nextToken below
                    // moves on.
                    String element = p.readValueAs(String.class);
                    result.add(element);
                }
                else if (p.getParsingContext() != array) {
                    p.skipChildren();
                }
                p.nextToken();
            } catch (IOException e) {
                log.debug(e.getMessage());
                // Logged here and rethrown; handleCustomAnnotations turns it into null.
                throw e;
            }
        }

        return result;
    }

    @Override
    public Object handleWeirdStringValue(DeserializationContext ctxt, Class<?> targetType,
                                         String valueToConvert, String failureMsg) {
        log.warn(String.format("Ignoring weird value %s while deserializing. Message: %s", valueToConvert,
                failureMsg));

        // Returning null makes Jackson use null in place of the string it could not convert.
        return null;
    }

    /**
     * Builds the location part of a warning. When the input text is available it adds up to 80
     * characters on each side. Example: offset 100 in a 300-character text keeps text[20,98), then
     * the token between >>>> and <<<<, then text[99,180).
     */
    private String getSurroundingInfo(JsonParser p, JsonToken t) {
        long charOffset = p.getCurrentLocation().getCharOffset();
        int lineNr = p.getCurrentLocation().getLineNr();
        int columnNr = p.getCurrentLocation().getColumnNr();
        // A String only when the parser recorded its input text as the source.
        Object sourceRef = p.getCurrentLocation().getSourceRef();
        if (!(sourceRef instanceof String) || charOffset < 2 || charOffset > ((String) sourceRef).length() + 1) {
            // No text was recorded, or the offset lies too near its edges for a context window.
            return String.format("at position %d (line %d, column %d) ", charOffset, lineNr, columnNr);
        }
        String fullText = (String) sourceRef;

        int start = Math.max(0, (int) charOffset - 80);
        int end = Math.min(fullText.length(), (int) charOffset + 80);
        String context = fullText.substring(start, (int) charOffset - 2) + ">>>>" + t.asString()  + "<<<<" +
                fullText.substring((int) charOffset - 1, end);
        return String.format("at position %d (line %d, column %d) Context: ...%s ", charOffset, lineNr, columnNr, context);
    }
}
