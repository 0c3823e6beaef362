/*
 * Builds the row skeleton of a JsonView's first layer: one JViewRow per path through the
 * row-header tree, holding header labels but no data. CreateEmptyRows takes the top-level row
 * types and passes them to the recursive createViewRowChildren. At each depth that method writes a
 * header value into the hierarchy column for that depth, and descends into the header's
 * non-dictionary children. Rows whose leading column values equal the row before are grouped into
 * row spans by calculateSpans and mergeSpans, kept per layer in the view's row-span map. The
 * static prevRowForMerge carries the row before the latest appended one across recursion levels.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.service;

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

/**
 * Creates row hierarchy for json-view according to template graph(for every 
 * row type hierarchy), but without any values.
 * Marks some row types as blocked. 
 *
 */
public class JsonViewEmptyRowCreator {

	private final static String COLUMN_ROW_HIERARCHY = "columnRowHierarchy";
	private final static String COLUMN_REGISTRY_TABLE = "columnRegistryTable";
	private final static String VALUE_ROW_HIERARCHY = "valueRowHierarchy";
	private final static String VALUE_STATIC = "valueStatic";
	private final static String VALUE_NON_ABSTRACT_DUMMY_CHILD = "valueNonAbstractDummyChild";
	/**
	 * Set just before each new row is appended, to the row then last in the layer's list; a child
	 * that reuses that new row compares against the same previous row.
	 */
	private static JViewRow prevRowForMerge;
	
	/**
	 * Only the first layer (index 0) is filled, so the view must have at least one layer.
	 */
	public static void CreateEmptyRows(JsonView jsonV) {
		Map<String, JViewHeader> rowHeadersToAdd = filterByParent(jsonV.getRowTypes());
		String layerTypeId = jsonV.getLayers().get(0).getId();
		createViewRowChildren(rowHeadersToAdd, null, 0, layerTypeId, jsonV);
	}
	
	/**
	 * level indexes the hierarchy columns, so the header tree must not be deeper than the number
	 * of hierarchy columns or get(level) throws.
	 */
	private static void createViewRowChildren(Map<String, JViewHeader> rowHeadersToAdd,
			JViewRow masterRow, int level, String layerTypeId, JsonView output) {
		List<JViewColumn> rowHeaderColumns = getHeadersColumn(output.getColumns());
		JViewColumn column = rowHeaderColumns.get(level);
		HashMap<String, JViewValue> previousValues = new HashMap<>();
		if (masterRow != null && masterRow.getColumnValues() != null) {
			// Keeps the master's values whose keys are ids of the first level hierarchy columns.
			// For example, at level 2 the values of hierarchy columns 0 and 1 are inherited by
			// new sibling rows.
			previousValues = masterRow.getColumnValues().entrySet()
					.stream()
					.filter(
							columnEntry -> rowHeaderColumns
									.stream()
									.limit(level)
									.anyMatch(c -> c.getId().equals(columnEntry.getKey()))
					)
					.collect(
							Collectors.toMap(
									Map.Entry::getKey,
									Map.Entry::getValue,
									(a, b) -> a,
									HashMap::new
							)
					);	
		}

		for (Map.Entry<String, JViewHeader> row : rowHeadersToAdd.entrySet()) {
			Map<String, List<List<String>>> spans = Optional
					.ofNullable(output.getRowSpan().get(layerTypeId))
					.orElse(new HashMap<>());
			JViewRow r = null;
			// The first child reuses its master row while the master's column for this level is
			// still empty. Example: parent P with children A and B: A is written into P's row,
			// then B finds a value there and gets a new row that inherits P's level-0 value.
			if (masterRow != null) { 
				JViewValue existingValue = masterRow.getColumnValues().get(column.getId());
				if (existingValue == null || existingValue.getValue() == null) {
					r = masterRow;
				}
			}	

			if (r == null) {
				r = new JViewRow();
				if (masterRow != null && masterRow.getColumnValues() != null) {
					r.getColumnValues().putAll(previousValues);
				}
				// Ensures the layer has a row list before the last row is read and the new one
				// appended.
				output.getRows().computeIfAbsent(layerTypeId, k->new ArrayList<>());
				List<JViewRow> rows = output.getRows().get(layerTypeId);
				prevRowForMerge = !rows.isEmpty()?rows.get(rows.size()-1):null;
				output.getRows().get(layerTypeId).add(r);
			}
			JViewHeader headerInfo = row.getValue();
			String headerId = row.getKey();
			JViewLayer layer = output.getLayers()
				    .stream()
				    .filter(jViewLayer -> jViewLayer.getId() == layerTypeId)
					.findFirst()
					.orElse(null);
			// A pseudo layer, or no layer with this id, looks up disabled cells under the empty
			// key.
			String layerHeaderId = layer != null && !layer.isPseudo()? layer.getHeaderTypeId(): "";
			r.setBlockedColumns(headerInfo.getDisabledCells().getOrDefault(layerHeaderId, new ArrayList<>()));
			JViewValue viewValue = valueFromHeader(row);
			r.getColumnValues().put(column.getId(), viewValue);
			// Spans are computed only when an earlier row exists and this row holds a value whose
			// row type has no parent.
			if (prevRowForMerge != null) {
				boolean hasTopLevelValue = false;
				for (Map.Entry<String, JViewValue> entry: r.getColumnValues().entrySet()) {
					JViewHeader headerType = output.getRowTypes().get(entry.getValue().getRowHeaderTypeId());
					if (headerType.getParentId() == null) { // Merge only when the row holds a top-level header value
						hasTopLevelValue = true;
						break;
					}
				}
				if (hasTopLevelValue) {
					calculateSpans(r, prevRowForMerge, rowHeaderColumns, spans, output);
					// When the layer already had a span map, spans is that same map, so
					// putIfAbsent only stores a newly built one.
					if (!spans.isEmpty()) {
						output.getRowSpan().putIfAbsent(layerTypeId, spans);
						mergeSpans(output.getRowSpan().get(layerTypeId), spans);
					}
				}
			}
			if (headerInfo.getConstraint() != null) { 
				r.setEffectiveConstraint(headerInfo.getConstraint());
			}
			Map<String, JViewHeader> children = filterByParentWithoutDictionary(output.getRowTypes(), headerId);
			// A header with no children ends a path: the row is keyed by it. An abstract leaf
			// blocks every column type, replacing the disabled-cells list set above.
			if (children.size() == 0) {
				r.setKeyHeaderTypeId(headerId);
				if (headerInfo.isAbstract()) {
					r.setAllRowBlocked(true);
					
					r.setBlockedColumns(
							output.getColumnTypes().entrySet()
							.stream()
							.map(Map.Entry::getKey)
							.collect(Collectors.toList())
					);
				}
			} else {
				createViewRowChildren(children, r, level+1, layerTypeId, output);
			}
		}
	}
	/**
	 * Keeps hierarchy and registry columns in list order; a column's position is the depth whose
	 * header values it holds.
	 */
	private static List<JViewColumn> getHeadersColumn(List<JViewColumn> columns) {
		return columns.stream()
				.filter(
						c -> c.getTypeLabel()
								.equalsIgnoreCase(COLUMN_ROW_HIERARCHY) ||
								c.getTypeLabel().equalsIgnoreCase(COLUMN_REGISTRY_TABLE)
				)
				.collect(Collectors.toList());
	}
	
	/**
	 * Returns the children of parentId, or of the top level when it is null. When every child is a
	 * dictionary, it descends through the first child and repeats. Example: X has only dictionary
	 * child D, and D has children E and F, so the result is E and F. Otherwise the non-dictionary
	 * children are kept in the map's order. The final match compares parent ids ignoring case.
	 */
	private static Map<String, JViewHeader> filterByParentWithoutDictionary(Map<String, JViewHeader> map, String parentId) {
		List<Map.Entry<String,JViewHeader>> childrenEntries = new ArrayList<>();
		
		for(Map.Entry<String,JViewHeader> entry: map.entrySet()) {
			JViewHeader header =  entry.getValue();
			if (header.getParentId() != null && header.getParentId().equals(parentId)) {
				childrenEntries.add(entry);
			}
		}
		
		boolean isAllDictionaries = childrenEntries
									.stream()
									.map(Map.Entry::getValue)
									.allMatch(JViewHeader::isDictionary);
		
		if (!childrenEntries.isEmpty() && isAllDictionaries) {
			// All children are dictionaries: descend through the first one
			String nextChildId = childrenEntries.get(0).getKey();
			
			return filterByParentWithoutDictionary(map, nextChildId);
		} else {
			return map.entrySet()
					.stream()
					.filter(
							mapEntry -> parentId == null? mapEntry.getValue().getParentId()
									== null : (mapEntry.getValue()
											.getParentId() != null
											&& mapEntry.getValue().getParentId()
													.equalsIgnoreCase(parentId)))
					.filter(mapEntry -> !mapEntry.getValue().isDictionary())
					.collect(Collectors
							.toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> {
								throw new IllegalStateException("Duplicate key");
							}, LinkedHashMap::new));
		}
	}
	
	/**
	 * Builds an empty-valued header cell. An open node gets an empty label and type
	 * valueRowHierarchy. Any other header shows its own label and is typed as a dummy child or
	 * static.
	 */
	private static JViewValue valueFromHeader(Map.Entry<String, JViewHeader> header) {
		
	   JViewValue newVal = new JViewValue();
	   newVal.setRowHeaderTypeId(header.getKey());
	   newVal.setTitle(header.getValue().getLabel());
	   LabelValue labelValue = new LabelValue();
	   JViewHeader headerInfo = header.getValue();
	   if (headerInfo.isOpenNode()) {
		   newVal.setDictionaryId("");
		   labelValue.setLabel("");
		   labelValue.setValue("");
		   newVal.setValueType(VALUE_ROW_HIERARCHY);
	   } else {
		   labelValue.setValue("");
		   // todo: what we should do if it's dictionary(not open node) ?
		   newVal.setDictionaryId("");
		   labelValue.setLabel(headerInfo.getLabel());
		   newVal.setValueType(headerInfo.isNonAbstractDummyChild() ? VALUE_NON_ABSTRACT_DUMMY_CHILD
				   				: VALUE_STATIC);
	   }
	   newVal.setLabelValue(List.of(labelValue));
	   return newVal;
	}
	
	/**
	 * Top-level row types, in the map's iteration order.
	 */
	private static Map<String, JViewHeader> filterByParent(Map<String, JViewHeader> aMap){
		return aMap.entrySet()
				.stream()
				.filter(entry -> entry.getValue().getParentId() == null)
				.collect(LinkedHashMap::new, (map, entry) -> map.put(entry.getKey(),
							entry.getValue()),HashMap::putAll);
	}
	
	/**
	 * Walks hierarchy columns left to right while this row and the previous row hold equal values,
	 * and stops at the first difference. For each equal column it finds the group holding the
	 * previous row's key, or starts one with it. Example: r1 and r2 both hold Assets in column 0,
	 * giving [r1, r2]. r3 also holds it, giving [r1, r2, r3].
	 */
	private static void calculateSpans(JViewRow row,
									JViewRow prevRow,
									List<JViewColumn> rowColumns,
									Map<String, List<List<String>>> spans,
									JsonView output) {
		for (JViewColumn col: rowColumns) {
			JViewValue val =  row.getColumnValues().get(col.getId());
			JViewValue prevVal = prevRow.getColumnValues().get(col.getId());
			
			if (val == null || !val.equals(prevVal)) {
				break;
			}
			
			if (!spans.containsKey(col.getId())) {
				spans.put(col.getId(), new ArrayList<>());
			}
			
			List<String> targetSpan =spans.get(col.getId())
					.stream()
					.filter(span -> span.contains(prevRow.getKey()))
					.findFirst()
					.orElseGet(() -> {
						ArrayList<String> newSpan = new ArrayList<>();
						newSpan.add(prevRow.getKey());
						spans.get(col.getId()).add(newSpan);
						return newSpan;
					});
			// Inserts the row right after the previous row's key. For example, [r1, r2] with
			// previous row r2 becomes [r1, r2, r3]. A row that a child fills again is already there.
			if (!targetSpan.contains(row.getKey()))
				targetSpan.add(targetSpan.indexOf(prevRow.getKey())+1, row.getKey());
		}
	}
	
	/**
	 * For each column, folds each input group into the first stored group that shares a key, as an
	 * order-keeping union. Example: stored [[a, b]] and input [[b, c]] give [[a, b, c]]. Groups
	 * with no match are appended as copies, and columns not yet stored are copied in whole.
	 */
	private static void mergeSpans(Map<String, List<List<String>>> originalMap, Map<String, List<List<String>>> inputMap) {
		
		for (Map.Entry<String, List<List<String>>> entry : inputMap.entrySet()) {
		    String key = entry.getKey();
		    List<List<String>> inputListOfLists = entry.getValue();

		    if (originalMap.containsKey(key)) {
		        List<List<String>> originalListOfLists = originalMap.get(key);

		        // Stops a stored group from absorbing more than one input group per column.
		        Set<List<String>> updatedLists = new HashSet<>();
		        for (List<String> inputList : inputListOfLists) {
		            boolean isMatched = false;
		            for (List<String> originalList : originalListOfLists) {
		                if (!updatedLists.contains(originalList) && !Collections.disjoint(originalList, inputList)) {
		                    Set<String> uniqueValues = new LinkedHashSet<>(originalList); // Use LinkedHashSet to maintain order
		                    uniqueValues.addAll(inputList);
		                    originalList.clear();
		                    originalList.addAll(uniqueValues);
		                    updatedLists.add(originalList);
		                    isMatched = true;
		                    break;
		                }
		            }
		            if (!isMatched) {
		                originalListOfLists.add(new ArrayList<>(inputList));
		            }
		        }
		    } else {
		        originalMap.put(key, new ArrayList<>(inputListOfLists));
		    }
		}
	}

}
