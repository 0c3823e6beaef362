/*
 * Declares the lookups that turn layer values into display labels. External dictionaries work
 * through a request that returns a JSON string, which is then parsed for a label by dictionary
 * key. Enum dictionaries take a Constraint. Date and period display values are also provided.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import com.fasterxml.jackson.databind.JsonNode;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;

public interface ExternalDataService {
    String getDictionaryCodeForLayer(String layerId);
    String processExternalDictionary(String headerTypeId, String layerValue, String extensionListName);
    String processEnumDictionary(String headerTypeId, String layerValue, Constraint constraint);
    String makeExternalRequest(String dictionaryKey, String extensionListName);
    /**
     * Takes the raw response string together with the dictionary key, so the label is chosen by
     * key after parsing.
     */
    String parseResponseAndFindLabel(String jsonResponse, String dictionaryKey);
    String findLabelFromNode(JsonNode node);
    String calculateActualDate();
    String getPeriodDisplayValue();
}
