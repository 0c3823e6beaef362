/*
 * Lays out the column headers for every layer of a JsonView. Each layer gets its own block of
 * column numbers that starts after the previous layer's block. Each column tree is walked
 * depth-first, so leaves get consecutive numbers and each parent spans its leaves. Results are
 * kept in shared state that other services read through the getters, for example the per-layer
 * column maps used for merging. That state holds per-layer maps from id to ColumnCell, a global
 * map keyed by id and sheet, leaf numbers per header type and the deepest header row.
 * prepareColumnCells clears this state and then edits the view's column list in place: it may
 * insert one RC-code column, drop duplicate RC-code columns and move a column with a "left"
 * position to the front.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import ru.ixravik.descartes.xbrl.libs.excel.model.ColumnCell;
import ru.ixravik.descartes.xbrl.libs.excel.service.Export.ColumnProcessingService;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewColumn;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewHeader;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;

public class ColumnProcessingServiceImpl implements ColumnProcessingService {
    
    /**
     * Deepest header row reached by any leaf; root columns sit in row 1.
     */
    @Getter private int maxColumnHeaderDepth = 0;
    @Getter private final Map<String, ColumnCell> columns = new HashMap<>();
    /**
     * Maps a header type id to the column numbers of the leaf columns of that type, collected
     * across all layers.
     */
    @Getter private final Map<String, Set<Integer>> typesOfColumnNumbers = new HashMap<>();
    /**
     * After a layer holds one more than its last used column plus one, leaving a blank column: a
     * layer using columns 0 to 3 ends with offset 4, so the next layer starts at 5.
     */
    @Getter private int currentLayerStartColumn = 0;
    @Getter private final Map<String, Integer> layerColumnOffsets = new HashMap<>();
    @Getter private final Map<String, Map<String, ColumnCell>> layerColumnsMap = new HashMap<>();
    @Getter private JsonView jsonView;
    /**
     * True when any row type has a non-empty RC code; it is recalculated for every layer from the
     * same view, so every layer gets the same value.
     */
    @Getter private boolean isRoleHaveRowsCodes;

    @Override
    public void prepareColumnCells(JsonView jsonView) {
        // Инициализация состояния
        this.jsonView = jsonView;
        this.maxColumnHeaderDepth = 0;
        this.currentLayerStartColumn = 0;
        this.layerColumnOffsets.clear();
        this.layerColumnsMap.clear();
        this.columns.clear();
        this.typesOfColumnNumbers.clear();
        this.currentLayerStartColumn = 0;

        // Основная логика
        for (JViewLayer layer : jsonView.getLayers()) {
            String layerId = layer.getId();
            // Every layer works on the same list, the view's columns, so changes made to it for
            // one layer are seen by the next.
            List<JViewColumn> columnList = jsonView.getColumns();
            isRoleHaveRowsCodes = jsonView.getRowTypes().values().stream()
                    .anyMatch(rowType -> rowType.getRcCode() != null &&
                            !rowType.getRcCode().isEmpty());
            if (isRoleHaveRowsCodes) {
                // Inserts the RC-code column before the first "columnPredefined" column, and only
                // when the list has no RC-code column yet.
                addRowCodeColumn(columnList);
            }

            // Проход по всем колонкам roleView
            if (isRoleHaveRowsCodes && !columnList.isEmpty()) {
                // Первая колонна
                JViewColumn firstColumn = columnList.get(0);

                // Проверяем колонку на тип "columnRcCode"
                if ("columnRcCode".equals(firstColumn.getTypeLabel())) {
                    // Удаляем все колонки с типом "columnRcCode", кроме первой
                    columnList.removeIf(col -> col != firstColumn && "columnRcCode".equals(col.getTypeLabel()));
                }
            }

            layerColumnOffsets.put(layerId, currentLayerStartColumn);
            Map<String, ColumnCell> layerColumns = new HashMap<>();
            layerColumnsMap.put(layerId, layerColumns);
            int offset = currentLayerStartColumn;

            // The left column is taken out of its place, nested or not, and put back as the first
            // root.
            JViewColumn leftPositionColumn = getLeftPositionColumn(
                    columnList);
            if (leftPositionColumn != null) {
                columnList.add(0, leftPositionColumn);
            }
            for (JViewColumn rootColumn : columnList) {
                ColumnCell columnCell = new ColumnCell(rootColumn);
                columnCell.setSheetId(layerId);
                offset += generateColumnDataForLayer(columnCell, offset, 1, layerColumns);
            }
            // offset ends one past the last leaf of the layer, and the extra 1 leaves the blank
            // gap between layers.
            currentLayerStartColumn = offset + 1;
        }
    }

    private JViewColumn getLeftPositionColumn(List<JViewColumn> columnList) {

        for (JViewColumn column : columnList) {
            if (column.getEffectiveConstraint() != null && "left".equals(column.getEffectiveConstraint().getPosition())) {
                // The removal during the for-each is safe only because the method returns right
                // after it, before the iterator moves on.
                columnList.remove(column);
                return column;
            }
            if (column.getChildren() != null) {
                // A match among the direct children is removed here; a deeper match has already
                // been removed from its own parent inside the recursive search.
                JViewColumn columnP = findLeftPositionColumnInChild(column.getChildren());
                if (columnP != null && "left".equals(columnP.getEffectiveConstraint().getPosition())) {
                    column.getChildren().remove(columnP);
                    return columnP;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first column whose effective constraint has position
     * "left", or null when none has it.
     */
    private JViewColumn findLeftPositionColumnInChild(List<JViewColumn> columnList) {
        for (JViewColumn column : columnList) {
            if (column.getEffectiveConstraint() != null && "left".equals(column.getEffectiveConstraint().getPosition())) {
                return column;
            }
            if (column.getChildren() != null) {
                JViewColumn columnP = findLeftPositionColumnInChild(column.getChildren());
                if (columnP != null && "left".equals(columnP.getEffectiveConstraint().getPosition())) {
                    column.getChildren().remove(columnP);
                    return columnP;
                }
            }
        }
        return null;
    }

    private void addRowCodeColumn(List<JViewColumn> columnList) {
        JViewColumn column = new JViewColumn();

        // The column is built before the duplicate check and is thrown away when the list already
        // holds one.
        column.setId(UUID.randomUUID().toString());
        column.setTypeLabel("columnRcCode");

        column.setLabel("RC-code");

        // The column list is shared by every layer and every conversion, so it gets one RC-code
        // column.
        if (columnList.stream().anyMatch(c -> "columnRcCode".equals(c.getTypeLabel()))) {
            return;
        }

        // When no column has type "columnPredefined", no RC-code column is inserted.
        for (int i = 0; i < columnList.size(); i++) {
            if (columnList.get(i).getTypeLabel().equals("columnPredefined")) {
                columnList.add(i, column);
                break;
            }
        }
    }

    @Override
    public int generateColumnDataForLayer(ColumnCell columnCell, int offset, int rowNumber,
                                                 Map<String, ColumnCell> layerColumns) {

        // Returns the number of leaf columns under this cell, which is 1 for a leaf. For example,
        // a parent at offset 4 with two leaf children gives the children columns 4 and 5, and the
        // parent gets column 4, a merge range of 2 and a return value of 2.
        int mergeRange = 0;
        int childOffset = offset;
        if (columnCell.getColumn().getChildren() != null && !columnCell.getColumn().getChildren().isEmpty()) {
            for (JViewColumn c : columnCell.getColumn().getChildren()) {
                ColumnCell child = new ColumnCell(c);
                child.setSheetId(columnCell.getSheetId());
                mergeRange += generateColumnDataForLayer(child, childOffset, rowNumber + 1, layerColumns);
                // The recursive call has just set the child's merge range, so the next sibling
                // starts right after it.
                childOffset += child.getHorizontalMergeRange();
            }
        } else {
            mergeRange = 1;
            maxColumnHeaderDepth = Math.max(rowNumber, maxColumnHeaderDepth);
            // getOrDefault returns a new set for an unseen type, so the put is needed to store it.
            Set<Integer> numberSet = typesOfColumnNumbers.getOrDefault(columnCell.getColumn().getHeaderTypeId(), new HashSet<>());
            numberSet.add(offset);
            typesOfColumnNumbers.put(columnCell.getColumn().getHeaderTypeId(), numberSet);
        }
        columnCell.setColumnNumber(offset);
        columnCell.setHorizontalMergeRange(mergeRange);
        columnCell.setRowNumber(rowNumber);

        // Добавляем значение constraint в ячейку, если constraint отсутствует
        // и типы item колонки и строки в таблице совпадают
        if (columnCell.getColumn().getEffectiveConstraint() != null && columnCell.getColumn().getEffectiveConstraint().getEnumId() == null) {
            for (JViewHeader rowType : jsonView.getRowTypes().values()) {
                if (rowType.getLabel().equals(columnCell.getColumn().getLabel()) &&
                        rowType.getConstraint() != null &&
                        rowType.getConstraint().getEnumId() != null) {
                    // добавляем inputType и enumId
                    columnCell.getColumn().getEffectiveConstraint().setInputType(rowType.getConstraint().getInputType());
                    columnCell.getColumn().getEffectiveConstraint().setEnumId(rowType.getConstraint().getEnumId());
                }
            }
        }
        // The layer map is keyed by column id alone, while the global map adds the sheet id, so
        // the same column used in several layers keeps one entry per layer there.
        layerColumns.put(columnCell.getColumn().getId(), columnCell);
        columns.put(columnCell.getColumn().getId() + "_" + columnCell.getSheetId(), columnCell);
        return mergeRange;
    }

    @Override
    public ColumnCell findColumnCell(String layerId, int colNum) {
        // A parent and its first leaf share a column number, so which of them this lookup returns
        // depends on the HashMap's iteration order.
        if (!layerColumnsMap.containsKey(layerId)) {
            return null;
        }

        Map<String, ColumnCell> layerColumns = layerColumnsMap.get(layerId);
        return layerColumns.values().stream()
                .filter(column -> column.getColumnNumber() == colNum)
                .findFirst()
                .orElse(null);
    }

    @Override
    public String findColumnIdByNumber(String layerId, int columnNumber) {
        // Returns the first id found with that number; it can be a parent's or its first leaf's,
        // as in findColumnCell.
        if (layerColumnsMap.containsKey(layerId)) {
            Map<String, ColumnCell> layerColumns = layerColumnsMap.get(layerId);
            for (Map.Entry<String, ColumnCell> entry : layerColumns.entrySet()) {
                if (entry.getValue().getColumnNumber() == columnNumber) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    @Override
    public void reset() {
        // Unlike the clearing in prepareColumnCells, reset also clears the view and the RC-code
        // flag.
        maxColumnHeaderDepth = 0;
        columns.clear();
        typesOfColumnNumbers.clear();
        currentLayerStartColumn = 0;
        layerColumnOffsets.clear();
        layerColumnsMap.clear();
        jsonView = null;
        isRoleHaveRowsCodes = false;
    }
}
