/*
 * Turns a layer of the injected JsonView into display text for export, and formats the report
 * period. getDictionaryCodeForLayer finds the layer and picks one of three routes by its header
 * type: an enum label (processEnumDictionary), a label fetched over HTTP
 * (processExternalDictionary, then makeExternalRequest, parseResponseAndFindLabel and
 * findLabelFromNode), or a direct dictionary value. The HTTP route needs a date from
 * calculateActualDate; without one, no request is sent. Lookups that cannot resolve a label log
 * the reason and return EMPTY_AXIS rather than throwing, though null arguments still fail fast
 * with a NullPointerException. The view and RestTemplate are fixed at construction and only read.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ExternalDataService;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JEnum;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCoreExternalReference;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewHeader;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;

@Slf4j
@RequiredArgsConstructor
public class ExternalDataServiceImpl implements ExternalDataService {
    private final JsonView jsonView;
    private final RestTemplate restTemplate;

    /**
     * Sentinel returned whenever no label can be resolved. The value starts with a space, so
     * callers comparing against it must not trim it first.
     */
    private static final String EMPTY_AXIS = " EMPTY AXIS";
    /**
     * Fallback base for the dictionary API. makeExternalRequest reads the system property on every
     * call, so a property set at runtime applies to the next request.
     */
    private static final String API_BASE_URL = "https://dictionary-api.example/";
    /**
     * System property that points the requests at another dictionary API; API_BASE_URL is the
     * default.
     */
    public static final String API_BASE_URL_PROPERTY = "xbrl.dictionary.api.url";

    /**
     * Checks run in a fixed order. A layer type with a constraint uses its enumId first, then its
     * external reference. If neither applies, or the type has no constraint or is absent, the
     * view's dictionaries are searched directly. A missing layer or unmatched value gives
     * EMPTY_AXIS.
     */
    @Override
    public String getDictionaryCodeForLayer(String layerId) {
        Objects.requireNonNull(layerId, "Параметр layerId не может быть null");

        // Only the first layer with a matching id is used; later duplicates are ignored.
        JViewLayer layer = jsonView.getLayers().stream()
                .filter(l -> layerId.equals(l.getId()))
                .findFirst()
                .orElse(null);

        if (layer == null) {
            log.warn("Слой с ID={} не найден в JSON-вью", layerId);
            return EMPTY_AXIS;
        }

        String headerTypeId = layer.getHeaderTypeId();
        String layerValue = layer.getValue();

        log.debug("Обработка слоя: ID={}, headerTypeId={}, value={}", layerId, headerTypeId, layerValue);

        // Обработка layerTypes
        if (jsonView.getLayerTypes() != null && jsonView.getLayerTypes().containsKey(headerTypeId)) {
            // containsKey does not guarantee a non-null entry, hence the null check before the
            // constraint is read.
            JViewHeader layerType = jsonView.getLayerTypes().get(headerTypeId);
            if (layerType != null && layerType.getConstraint() != null) {
                Constraint constraint = layerType.getConstraint();

                // enumId обработка
                if (constraint.getEnumId() != null) {
                    return processEnumDictionary(headerTypeId, layerValue, constraint);
                }

                // Обработка внешней ссылки
                if (layerType.getExternalReference() != null) {
                    // The layer type holds only a key into the view's external references; the
                    // referenced entry's extList supplies the API path name.
                    JCoreExternalReference jCoreExternalReference  = jsonView.getExternalReferences() == null ? null
                            : jsonView.getExternalReferences().get(layerType.getExternalReference());
                    if (jCoreExternalReference == null) {
                        log.warn("Внешняя ссылка {} не найдена в JSON-вью", layerType.getExternalReference());
                        return EMPTY_AXIS;
                    }
                    String extRefName = jCoreExternalReference.getExtList();

                    return processExternalDictionary(headerTypeId, layerValue, extRefName);
                }
            }
        }

        // Обработка dictionaries напрямую
        if (jsonView.getDictionaries() != null && jsonView.getDictionaries().containsKey(headerTypeId)) {
            // In this route the dictionary value is returned as is, with no enum or API
            // translation.
            Map<String, String> dictionary = jsonView.getDictionaries().get(headerTypeId);
            if (dictionary != null && dictionary.containsKey(layerValue)) {
                return dictionary.get(layerValue);
            }
        }

        log.debug("Значение по умолчанию: {}", EMPTY_AXIS);
        return EMPTY_AXIS;
    }

    /**
     * Two-step lookup: the layer value maps to a key through the internal dictionary for
     * headerTypeId, and that key is then looked up through the API. A view without dictionaries
     * behaves like an empty dictionary and yields EMPTY_AXIS.
     */
    @Override
    public String processExternalDictionary(String headerTypeId, String layerValue, String extensionListName) {
        // Получаем внутренний словарь по headerTypeId
        Map<String, String> dictionary = jsonView.getDictionaries() != null
                ? jsonView.getDictionaries().get(headerTypeId)
                : Collections.emptyMap();

        if (dictionary != null && !dictionary.isEmpty() && dictionary.containsKey(layerValue)) {
            String dictionaryKey = dictionary.get(layerValue);

            log.info("Выполняем внешний запрос: словарь={}, ключ={}, API={}",
                    headerTypeId, dictionaryKey, extensionListName);

            return makeExternalRequest(dictionaryKey, extensionListName);
        } else {
            log.debug("Словарь для headerTypeId={} пуст или не содержит значение '{}'",
                    headerTypeId, layerValue);
            return EMPTY_AXIS;
        }
    }

    /**
     * Two-step lookup. For example, with dictionary {"x1": "A"} and enum list [{value "A", label
     * "Alpha"}], layer value "x1" maps to "A", which matches the enum and returns "Alpha". The
     * first enum entry with an equal value wins.
     */
    @Override
    public String processEnumDictionary(String headerTypeId, String layerValue, Constraint constraint) {
        // Получаем внутренний словарь по headerTypeId
        Map<String, String> dictionary = jsonView.getDictionaries() != null
                ? jsonView.getDictionaries().get(headerTypeId)
                : Collections.emptyMap();

        if (dictionary == null || dictionary.isEmpty() || !dictionary.containsKey(layerValue)) {
            log.debug("Словарь для headerTypeId={} пуст или не содержит значение '{}'",
                    headerTypeId, layerValue);
            return EMPTY_AXIS;
        }

        String dictionaryValue = dictionary.get(layerValue);

        if (jsonView.getEnums() == null || !jsonView.getEnums().containsKey(constraint.getEnumId())) {
            log.warn("Словарь enumId={} не найден в jsonView.getEnums()", constraint.getEnumId());
            return EMPTY_AXIS;
        }

        List<JEnum> enumList = jsonView.getEnums().get(constraint.getEnumId());

        if (enumList == null || enumList.isEmpty()) {
            log.warn("Список enumId={} пуст", constraint.getEnumId());
            return EMPTY_AXIS;
        }

        for (JEnum item : enumList) {
            if (dictionaryValue.equals(item.getValue())) {
                log.debug("Найден соответствующий enum: label={}, value={}", item.getLabel(), item.getValue());
                return item.getLabel();
            }
        }

        log.warn("Для значения '{}' в словаре {} не найден соответствующий enum",
                dictionaryValue, headerTypeId);
        return EMPTY_AXIS;
    }

    /**
     * Builds the request URL from the cleaned, lower-cased list name and the report date, then
     * fetches and searches the JSON. For example, "|value|_Regions/Codes" becomes segments
     * "regions" and "codes", giving base/regions/codes?limit=-1&actualDate=2024-04-01. Any
     * exception is logged and turned into EMPTY_AXIS.
     */
    @Override
    public String makeExternalRequest(String dictionaryKey, String extensionListName) {
        Objects.requireNonNull(dictionaryKey, "dictionaryKey не может быть null");
        Objects.requireNonNull(extensionListName, "extensionListName не может быть null");

        // Очищаем extensionListName от префикса |value|_ и символов |
        extensionListName = cleanExtensionListName(extensionListName);

        // Вычисляем actualDate
        String actualDate = calculateActualDate();
        // An empty date means the report parameters lack refPeriodEnd, so no request is sent.
        if (actualDate.isEmpty()) {
            log.warn("Невозможно выполнить запрос: дата не определена, словарь={}, ключ={}",
                    extensionListName, dictionaryKey);
            return EMPTY_AXIS;
        }

        try {
            // Разбиваем extensionListName на сегменты пути
            String[] pathSegments = extensionListName.toLowerCase().split("/");

            // Строим URL с помощью UriComponentsBuilder
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(System.getProperty(API_BASE_URL_PROPERTY, API_BASE_URL));

            // Добавляем сегменты пути
            for (String segment : pathSegments) {
                // Each piece split on "/" is added as its own path segment and encoded by the
                // builder.
                builder.pathSegment(segment);
            }

            // Добавляем параметры запроса
            String urlString = builder
                    .queryParam("limit", -1)
                    .queryParam("actualDate", actualDate)
                    .build()
                    .toUriString();

            log.info("Запрос к внешнему API: URL={}, ключ={}, дата={}",
                    urlString, dictionaryKey, actualDate);

            // Преобразуем String в URI
            URI uri = new URI(urlString);

            // Выполняем GET запрос
            ResponseEntity<String> responseEntity = restTemplate.getForEntity(uri, String.class);

            // With RestTemplate's default error handler, 4xx and 5xx responses arrive as
            // exceptions handled by the catch below. This branch therefore mostly sees other
            // non-2xx codes.
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                // A null body fails the non-null check in parseResponseAndFindLabel; that
                // exception is caught here and gives EMPTY_AXIS.
                String response = responseEntity.getBody();
                log.info("Успешный ответ от API: URL={}, длина ответа={}",
                        urlString,
                        response != null ? response.length() : 0);

                // Парсим JSON ответ и ищем label
                return parseResponseAndFindLabel(response, dictionaryKey);
            } else {
                log.warn("HTTP ошибка {}: URL={}", responseEntity.getStatusCode(), urlString);
                return EMPTY_AXIS;
            }

        } catch (Exception e) {
            log.error("Ошибка при выполнении запроса к API: словарь={}, ключ={}, ошибка={}",
                    extensionListName, dictionaryKey, e.getMessage(), e);
            return EMPTY_AXIS;
        }
    }

    /**
     * Strips one leading "|value|_" and then every remaining "|". For example, "|value|_Foo|Bar "
     * becomes "FooBar". A null name becomes an empty string.
     */
    private String cleanExtensionListName(String extensionListName) {
        if (extensionListName == null) {
            return "";
        }

        // Удаляем префикс |value|_
        if (extensionListName.startsWith("|value|_")) {
            extensionListName = extensionListName.substring("|value|_".length());
        }

        // Удаляем все pipe символы и лишние пробелы
        extensionListName = extensionListName.replace("|", "").trim();

        return extensionListName;
    }

    /**
     * Accepts three response shapes: a top-level array of items, an object whose "data" field is
     * an array, or a single object carrying "value". Values are compared as text, so a numeric 5
     * matches the key "5". If "data" is an array but holds no match, the object's own fields are
     * not checked.
     */
    @Override
    public String parseResponseAndFindLabel(String jsonResponse, String dictionaryKey) {
        Objects.requireNonNull(jsonResponse, "Ответ не может быть null");
        Objects.requireNonNull(dictionaryKey, "Ключ не может быть null");

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(jsonResponse);

            // Логика поиска элемента с value равным dictionaryKey
            if (rootNode.isArray()) {
                for (JsonNode item : rootNode) {
                    if (item.has("value") && dictionaryKey.equals(item.get("value").asText())) {
                        return findLabelFromNode(item);
                    }
                }
            } else if (rootNode.isObject()) {
                // Для объекта предполагаем структуру с массивом данных
                if (rootNode.has("data") && rootNode.get("data").isArray()) {
                    JsonNode dataArray = rootNode.get("data");
                    for (JsonNode item : dataArray) {
                        if (item.has("value") && dictionaryKey.equals(item.get("value").asText())) {
                            return findLabelFromNode(item);
                        }
                    }
                }
                // Также проверяем прямые поля
                else if (rootNode.has("value") && dictionaryKey.equals(rootNode.get("value").asText())) {
                    return findLabelFromNode(rootNode);
                }
            }
            log.warn("В ответе не найден элемент с value='{}'", dictionaryKey);
            return EMPTY_AXIS;
        } catch (Exception e) {
            log.error("Ошибка при парсинге JSON-ответа: длина={}", jsonResponse.length(), e);
            return EMPTY_AXIS;
        }
    }

    /**
     * "label" is preferred over "name". Because asText is used, a label held in an object or array
     * node comes back as an empty string, not EMPTY_AXIS.
     */
    @Override
    public String findLabelFromNode(JsonNode node) {
        if (node.has("label")) {
            return node.get("label").asText();
        } else if (node.has("name")) {
            return node.get("name").asText();
        }
        log.warn("В узле нет ни 'label', ни 'name'");
        return EMPTY_AXIS;
    }

    /**
     * Returns "" when there are no report parameters or refPeriodEnd is blank. It returns
     * refPeriodEnd when refPeriodStart is blank or equal to it. Otherwise it returns the day after
     * refPeriodEnd: start 2024-01-01 and end 2024-03-31 give 2024-04-01.
     */
    @Override
    public String calculateActualDate() {
        if (jsonView == null || jsonView.getReportParameters() == null) {
            log.warn("Параметры отчёта пусты");
            return "";
        }

        Map<String, String> reportParams = jsonView.getReportParameters();
        String refPeriodStart = reportParams.get("refPeriodStart");
        String refPeriodEnd = reportParams.get("refPeriodEnd");

        if (refPeriodEnd == null || refPeriodEnd.trim().isEmpty()) {
            log.warn("Параметр refPeriodEnd пуст");
            return "";
        }

        if (refPeriodStart == null || refPeriodStart.trim().isEmpty()) {
            log.debug("refPeriodStart пуст, используем refPeriodEnd как дату: {}", refPeriodEnd);
            return refPeriodEnd;
        }

        // Если даты совпадают, используем refPeriodEnd
        if (refPeriodStart.equals(refPeriodEnd)) {
            log.debug("refPeriodStart и refPeriodEnd совпадают: {}", refPeriodEnd);
            return refPeriodEnd;
        }

        // Only refPeriodEnd is parsed, as an ISO date; refPeriodStart is only compared as text.
        try {
            // Парсим refPeriodEnd и добавляем 1 день
            LocalDate endDate = LocalDate.parse(refPeriodEnd);
            LocalDate actualDate = endDate.plusDays(1);

            log.debug("refPeriodStart={} и refPeriodEnd={} разные, используем дату: {}",
                    refPeriodStart, refPeriodEnd, actualDate);

            return actualDate.toString();
        } catch (Exception e) {
            log.error("Ошибка при парсинге даты: refPeriodStart={}, refPeriodEnd={}",
                    refPeriodStart, refPeriodEnd, e);
            // An unparsable end date is passed through unchanged, so the request still goes out
            // with the raw value.
            return refPeriodEnd; // fallback на refPeriodEnd
        }
    }

    /**
     * If refPeriodEnd is empty, returns "instant" or "". A different non-empty start gives "start
     * - end", for example "2024-01-01 - 2024-03-31". Otherwise returns the end alone. Unlike
     * calculateActualDate, a whitespace-only end counts as present here.
     */
    @Override
    public String getPeriodDisplayValue() {
        // A view without report parameters has no period, as in calculateActualDate.
        Map<String, String> params = Optional.ofNullable(jsonView.getReportParameters()).orElse(Map.of());
        String start = params.get("refPeriodStart");
        String end = params.get("refPeriodEnd");

        if (end == null || end.isEmpty()) {
            return params.getOrDefault("instant", "");
        }
        if (start != null && !start.isEmpty() && !start.equals(end)) {
            return start + " - " + end;
        }
        return end;
    }
}
