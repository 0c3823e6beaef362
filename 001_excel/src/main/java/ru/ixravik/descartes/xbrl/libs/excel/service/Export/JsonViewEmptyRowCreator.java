/*
 * Adds rows that hold only header labels to the first layer of a JsonView, laying its row-header
 * tree out over the hierarchy columns, one column per tree level. CreateEmptyRows starts from the
 * root headers, and createViewRowChildren walks the tree depth first. The first child of a header
 * writes into its parent's row, and each later sibling gets a new row that copies the parent path.
 * When a new row repeats the leading values of the row above, calculateSpans records the vertical
 * span, and mergeSpans folds it into the view's row-span map for that layer.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewColumn;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewHeader;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewRow;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewValue;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.LabelValue;

public class JsonViewEmptyRowCreator {
    /**
     * Type labels, compared ignoring case in getHeadersColumn, that select the columns holding the
     * row-header path.
     */
    private static final String COLUMN_ROW_HIERARCHY = "columnRowHierarchy";
    private static final String COLUMN_REGISTRY_TABLE = "columnRegistryTable";
    
    /**
     * Value types that valueFromHeader gives a header cell: open nodes get the hierarchy type, and
     * other headers get the dummy-child or static type.
     */
    private static final String VALUE_ROW_HIERARCHY = "valueRowHierarchy";
    private static final String VALUE_STATIC = "valueStatic";
    private static final String VALUE_NON_ABSTRACT_DUMMY_CHILD = "valueNonAbstractDummyChild";

    /**
     * Row that stood last in the layer's list just before the most recent append. It is static, so
     * it carries over between recursion levels. A child that reuses its master's row is therefore
     * compared with whatever row this last pointed to.
     */
    private static JViewRow prevRowForMerge;

    /**
     * Only the layer list is checked for null. Row types, columns, rows and row spans are read
     * directly. Only root headers, those with no parent, start the walk, in the row-type map's
     * iteration order.
     */
    public static void CreateEmptyRows(JsonView jsonV) {
        final Map<String, JViewHeader> rowHeadersToAdd = filterByParent(jsonV.getRowTypes());

        // With no layers nothing is added; otherwise every row goes into the first layer only.
        if (jsonV.getLayers() == null || jsonV.getLayers().isEmpty()) return;

        final String layerTypeId = jsonV.getLayers().get(0).getId();
        createViewRowChildren(rowHeadersToAdd, null, 0, layerTypeId, jsonV);
    }

    private static void createViewRowChildren(Map<String, JViewHeader> rowHeadersToAdd, JViewRow masterRow, int level, String layerTypeId, JsonView output) {
        final List<JViewColumn> rowHeaderColumns = getHeadersColumn(output.getColumns());
        // Headers deeper than the number of hierarchy columns get no cells, and their parent at
        // the last column never reaches the leaf branch, so it gets no key header id.
        if (level >= rowHeaderColumns.size()) return;

        final JViewColumn column = rowHeaderColumns.get(level);

        // The master's values in the first `level` hierarchy columns are copied into each new
        // sibling row, so it repeats the parent path.
        HashMap<String, JViewValue> previousValues = new HashMap<>();

        // With level 2 and hierarchy columns c0, c1, c2, only the master's c0 and c1 entries are
        // kept; c2 and non-hierarchy columns are dropped.
        if (masterRow != null && masterRow.getColumnValues() != null) {
             previousValues = masterRow.getColumnValues().entrySet().stream()
                    .filter(entry -> rowHeaderColumns.stream()
                            .limit(level)
                            .anyMatch(c -> c.getId().equals(entry.getKey())))
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            Map.Entry::getValue,
                            (a, b) -> a,
                            HashMap::new
                    ));
        }

        for (Map.Entry<String, JViewHeader> jViewHeaderTypeEntry : rowHeadersToAdd.entrySet()) {
            // The layer's stored spans, or a detached empty map that is stored only once a span is
            // found. It is fetched again for each header, so it sees spans added by earlier
            // siblings.
            Map<String, List<List<String>>> spans = Optional.ofNullable(output.getRowSpan()
                    .get(layerTypeId))
                    .orElse(new HashMap<>());
            JViewRow row = null;

            // The first child fills the empty cell in its master's row for this level's column.
            // Once that cell holds a value, each later sibling needs a row of its own.
            if (masterRow != null) {
                JViewValue existingValue = masterRow.getColumnValues().get(column.getId());

                if (existingValue == null || existingValue.getValue() == null) {
                    row = masterRow;
                }
            }

            if (row == null) {
                row = new JViewRow();

                // For a second child A2 of root A, the new row gets column 0 = A, the very value
                // object held in A's row.
                if (masterRow != null && masterRow.getColumnValues() != null) {
                    if (row.getColumnValues() == null) {
                        row.setColumnValues(new HashMap<>());
                    }
                    row.getColumnValues().putAll(previousValues);
                }


                output.getRows().computeIfAbsent(layerTypeId, k -> new ArrayList<>());
                List<JViewRow> rows = output.getRows().get(layerTypeId);
                // Read before the add, so it is the row directly above the new one.
                prevRowForMerge = !rows.isEmpty() ? rows.get(rows.size() - 1) : null;

                output.getRows().get(layerTypeId).add(row);
            }

            String headerId = jViewHeaderTypeEntry.getKey();
            JViewHeader headerInfo = jViewHeaderTypeEntry.getValue();
            JViewLayer layer = output.getLayers().stream()
                    .filter(jViewLayer -> jViewLayer.getId().equals(layerTypeId))
                    .findFirst()
                    .orElse(null);

            // Disabled cells are keyed by the layer's header type id. A pseudo layer, or an id
            // missing from the layer list, looks the entry up under an empty id instead.
            String layerHeaderId = (layer != null && !layer.isPseudo()) ? layer.getHeaderTypeId() : "";
            row.setBlockedColumns(headerInfo.getDisabledCells().getOrDefault(layerHeaderId, new ArrayList<>()));

            JViewValue viewValue = valueFromHeader(jViewHeaderTypeEntry);
            row.getColumnValues().put(column.getId(), viewValue);

            if (prevRowForMerge != null) {
                // Spans are computed once, as soon as the row holds a value of a top-level header
                for (Map.Entry<String, JViewValue> entry : row.getColumnValues().entrySet()) {
                    JViewHeader header = output.getRowTypes().get(entry.getValue().getRowHeaderTypeId());
                    if (header.getParentId() != null) continue;

                    // Example: R1 holds (A, A1), then R2 is appended holding the same A object and
                    // A2. calculateSpans finds column 0 equal, makes the span [R1's key, R2's key]
                    // for it, and stops at column 1.
                    calculateSpans(row, prevRowForMerge, rowHeaderColumns, spans);
                    if (!spans.isEmpty()) {
                        // putIfAbsent stores a newly made map. When spans was already the stored
                        // map, mergeSpans receives the same map as both arguments.
                        output.getRowSpan().putIfAbsent(layerTypeId, spans);
                        mergeSpans(output.getRowSpan().get(layerTypeId), spans);
                    }
                    break;
                }
            }

            if (headerInfo.getConstraint() != null) {
                row.setEffectiveConstraint(headerInfo.getConstraint());
            }

            // Below the roots, dictionary headers are skipped when children are looked up, so they
            // get no cell of their own.
            Map<String, JViewHeader> children = filterByParentWithoutDictionary(output.getRowTypes(), headerId);
            if (children.isEmpty()) {
                row.setKeyHeaderTypeId(headerId);
                // An abstract leaf has its whole row blocked with every column type id, replacing
                // the disabled cells set above.
                if (headerInfo.isAbstract()) {
                    row.setAllRowBlocked(true);
                    row.setBlockedColumns(new ArrayList<>(output.getColumnTypes().keySet()));
                }
            } else {
                // The row just filled becomes the master, so the first grandchild writes into it
                // at the next column.
                createViewRowChildren(children, row, level + 1, layerTypeId, output);
            }
        }
    }
    
    /**
     * Keeps the view's column order, so index i of the result is the column for tree level i.
     */
    private static List<JViewColumn> getHeadersColumn(List<JViewColumn> columns) {
        return columns.stream()
                .filter(c -> c.getTypeLabel().equalsIgnoreCase(JsonViewEmptyRowCreator.COLUMN_ROW_HIERARCHY) || c.getTypeLabel().equalsIgnoreCase(JsonViewEmptyRowCreator.COLUMN_REGISTRY_TABLE))
                .collect(Collectors.toList());
    }

    /**
     * Returns the non-dictionary children of parentId, or the roots when parentId is null, in the
     * map's order. If every direct child is a dictionary, it descends into the first of them only:
     * with dictionary children D1 and D2, D2's children are never returned. The dictionary test
     * matches parent ids exactly, while the result matches them ignoring case.
     */
    private static Map<String, JViewHeader> filterByParentWithoutDictionary(Map<String, JViewHeader> map, String parentId) {

        List<Map.Entry<String, JViewHeader>> childrenEntries = new ArrayList<>();

        for (Map.Entry<String, JViewHeader> entry : map.entrySet()) {
            JViewHeader header = entry.getValue();
            if (header.getParentId() != null && header.getParentId().equals(parentId)) {
                childrenEntries.add(entry);
            }
        }

        boolean allAreDictionaries = childrenEntries.stream()
                .map(Map.Entry::getValue)
                .allMatch(JViewHeader::isDictionary); 

        // allMatch is true when there are no children, so without the emptiness test a leaf would
        // fail on get(0).
        if (!childrenEntries.isEmpty() && allAreDictionaries) {
            String nextChildId = childrenEntries.get(0).getKey();

            return filterByParentWithoutDictionary(map, nextChildId);
        }

        return map.entrySet().stream()
                .filter(entry -> {
                    if (parentId == null) {
                        return entry.getValue().getParentId() == null;
                    } else {
                        return entry.getValue().getParentId() != null &&
                                entry.getValue().getParentId().equalsIgnoreCase(parentId);
                    }
                })
                .filter(entry -> !entry.getValue().isDictionary())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (v1, v2) -> { throw new IllegalStateException("Duplicate key"); },
                        LinkedHashMap::new
                ));
    }

    /**
     * The title always takes the header label. The dictionary id and value are empty, and the
     * single label entry sits in an immutable list.
     */
    private static JViewValue valueFromHeader(Map.Entry<String, JViewHeader> header) {
        JViewValue newVal = new JViewValue();

        newVal.setRowHeaderTypeId(header.getKey());
        newVal.setTitle(header.getValue().getLabel());
        LabelValue labelValue = new LabelValue();
        // Open nodes show an empty label; other headers show their own label.
        if(header.getValue().isOpenNode()){
            newVal.setDictionaryId("");
            labelValue.setLabel("");
            labelValue.setValue("");
            newVal.setValueType(VALUE_ROW_HIERARCHY);
        } else {
            labelValue.setValue("");
            newVal.setDictionaryId("");
            labelValue.setLabel(header.getValue().getLabel());       
            newVal.setValueType(header.getValue().isNonAbstractDummyChild() ? VALUE_NON_ABSTRACT_DUMMY_CHILD : VALUE_STATIC);
        }

        newVal.setLabelValue(List.of(labelValue));

        return newVal;
    }

    /**
     * Roots only, kept in the source map's iteration order by the LinkedHashMap.
     */
    private static Map<String, JViewHeader> filterByParent(Map<String, JViewHeader> aMap) {

        return aMap.entrySet()
                .stream()
                .filter(entry -> entry.getValue().getParentId() == null)
                .collect(
                        LinkedHashMap::new,
                        (map, entry) -> map.put(entry.getKey(), entry.getValue()),
                        HashMap::putAll
                );
    }

    /**
     * Walks the hierarchy columns left to right while row and prevRow hold equal values, and stops
     * at the first missing or differing one. For each matching column, row's key is placed right
     * after prevRow's key in the span list that contains prevRow. If no list contains it, a new
     * list starting with prevRow's key is created.
     */
    private static void calculateSpans(
            JViewRow row,
            JViewRow prevRow,
            List<JViewColumn> rowColumns,
            Map<String, List<List<String>>> spans
    ) {
        for (JViewColumn col : rowColumns) {
            JViewValue val = row.getColumnValues().get(col.getId());
            JViewValue prevVal = prevRow.getColumnValues().get(col.getId());

            if (val == null || !val.equals(prevVal)) {
                break;
            }

            if (!spans.containsKey(col.getId())) {
                spans.put(col.getId(), new ArrayList<>());
            }

            List<String> targetSpan = spans.get(col.getId()).stream()
                    .filter(span -> span.contains(prevRow.getKey()))
                    .findFirst()
                    .orElseGet(() -> {
                        List<String> newSpan = new ArrayList<>();
                        newSpan.add(prevRow.getKey());
                        spans.get(col.getId()).add(newSpan);
                        return newSpan;
                    });

            // A row that a child fills again is already in the span.
            if (!targetSpan.contains(row.getKey()))
                targetSpan.add(targetSpan.indexOf(prevRow.getKey()) + 1, row.getKey());
        }
    }

    /**
     * For each column, each input span is joined into the first original span that shares a row
     * key and was not already extended in this call, keeping the original order followed by the
     * new keys. An input span that shares no key with any original span is appended as a copy.
     */
    private static void mergeSpans(Map<String, List<List<String>>> originalMap, Map<String, List<List<String >>> inputMap) {
        for (Map.Entry<String, List<List<String>>> entry : inputMap.entrySet()) {
            String key = entry.getKey();
            List<List<String>> inputListOfLists = entry.getValue();

            if (originalMap.containsKey(key)) {
                List<List<String>> originalListOfLists = originalMap.get(key);
                Set<List<String>> updatedLists = new HashSet<>();

                for (List<String> inputList : inputListOfLists) {
                    boolean isMatched = false;

                    for (List<String> originalList : originalListOfLists) {
                        if (updatedLists.contains(originalList) || Collections.disjoint(originalList, inputList)) {
                            continue;
                        }

                        Set<String> uniqueValues = new LinkedHashSet<>(originalList);
                        uniqueValues.addAll(inputList);

                        originalList.clear();
                        originalList.addAll(uniqueValues);
                        updatedLists.add(originalList);

                        isMatched = true;
                        break;
                    }

                    if (!isMatched) {
                        originalListOfLists.add(new ArrayList<>(inputList));
                    }
                }
            } else {
                // A new column gets a copy of the outer list only. The span lists inside are the
                // input's own objects, so a later change to one shows in the other.
                originalMap.put(key, new ArrayList<>(inputListOfLists)); 
            }
        }
    }
}
