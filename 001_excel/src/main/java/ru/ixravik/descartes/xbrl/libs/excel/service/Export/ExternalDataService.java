package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import com.fasterxml.jackson.databind.JsonNode;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;

public interface ExternalDataService {
    String getDictionaryCodeForLayer(String layerId);
    String processExternalDictionary(String dictionaryCode, String reportDate, String role);
    String processEnumDictionary(String role, String dictCode, Constraint constraint);
    String makeExternalRequest(String endpoint, String codeFilter);
    String parseResponseAndFindLabel(String responseBody, String code);
    String findLabelFromNode(JsonNode node);
    /**
     * Dates are passed and returned as strings, so these signatures do not fix their format.
     */
    String calculateActualDate();
    String getPeriodDisplayValue();
}
