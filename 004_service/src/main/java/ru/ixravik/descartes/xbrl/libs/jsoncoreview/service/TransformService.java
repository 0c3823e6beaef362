/*
 * Converts a report between two forms. The core form has header trees for rows, columns and
 * z-axes, and a flat list of cells keyed by chains of header coordinates. The view form has flat
 * typed header maps, nested view columns, layers, and per-layer rows of values. The transform
 * overloads dispatch an AbstractJson, parsed from text if needed, by its type. transformToView
 * extends the header trees and builds columns, then places each core cell by finding or creating
 * its layer, column and row chain. transformToCore turns view rows back into core cells and edited
 * open texts, while working state sits in static fields that transformToView fills step by step.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.crypto.dsig.TransformException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.EnumNotFoundException;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.EnumValueNotFoundException;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.FactCoordinate;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JEnum;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JHint;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCoreForUpdate;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCellValue;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCoreCoordinate;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCoreCoordinates;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCoreExternalReference;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCoreExternalReferenceColumn;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCoreHeader;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCoreValue;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JViewHint;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.dto.JViewRowForDataInsert;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewColumn;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewHeader;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewRow;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewValue;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.LabelValue;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.util.ExtendedFormParam;

/**
 * All members are static; outside code reaches only the transform overloads and PSEUDO_LAYER_ID.
 */
public class TransformService {

    private static final Logger log = LoggerFactory.getLogger(TransformService.class);

    //JsonTable options
    private static final String COLUMN_ROW_HIERARCHY = "columnRowHierarchy";
    /**
     * Type labels on view columns, and the only way columns are told apart. Row hierarchy columns
     * hold one row-header level each. Predefined columns come from fixed column headers, and
     * COLUMN_PISTOL columns from headers flagged as non-abstract dummy children. Registry columns
     * come from copied registry-table headers, dictionary columns show external reference book
     * texts, and COLUMN_OPEN columns are made per open-dimension value.
     */
    private static final String COLUMN_PREDEFINED = "columnPredefined";
    private static final String COLUMN_PISTOL = "columnPistol";
    private static final String COLUMN_REGISTRY_TABLE = "columnRegistryTable";
    private static final String COLUMN_DICTIONARY = "columnDictionary";
    private static final String COLUMN_OPEN = "columnUser";

    /**
     * Value type labels on view cells. VALUE_USER marks fact cells, the only kind transformToCore
     * writes back as cell values. VALUE_ROW_HIERARCHY marks open-node header cells whose
     * dictionaryId holds the raw open key. VALUE_STATIC marks fixed header labels, which add a
     * link without a value to a core row chain. The dummy-child type marks cells of generated
     * dummy child headers.
     */
    private static final String VALUE_ROW_HIERARCHY = "valueRowHierarchy";
    private static final String VALUE_USER = "valueUser";
    private static final String VALUE_STATIC = "valueStatic";
    private static final String VALUE_NON_ABSTRACT_DUMMY_CHILD = "valueNonAbstractDummyChild";
    /**
     * Fallback label of a row hierarchy column whose level has no open-node header, or has open
     * nodes with more than one distinct label.
     */
    private static final String EMPTY_COL_LABEL = "Показатель";
    /**
     * Layer key that isLayerAbstract and isLayerPseudo treat, ignoring case, as a non-abstract
     * pseudo layer whose cells carry no z-axis.
     */
    public static final String PSEUDO_LAYER_ID = "pseudo";
    /**
     * Constraint input types, matched ignoring case. With Enum the whole cell value is looked up
     * in the enum. With Enum2 the value is split on whitespace and each part is looked up.
     */
    private static final String CONSTRAINT_TYPE_ENUM = "Enum";
    private static final String CONSTRAINT_TYPE_ENUM_2 = "Enum2";


    /**
     * Upper bound on the row hierarchy columns getViewColumnsFromRows makes, one per header level
     * from 0 to 19.
     */
    private static final int MAX_LEVELS = 20;


    /**
     * Reset to zero when a view build starts and when a cell lands on a new layer;
     * createViewRowChildren adds one for each row chain it builds.
     */
    private static int countOpenDim; //счетчик открытых размерностей
    private static List<String> listRowTypes ;
    //листы с айдишниками
    private static Map<String,List<String>> listColumnIdAndYAxisOpenDimId; // лист idкалонок размерности оси Y со значениями

    /**
     * Open-dimension key to its text, gathered from every open-dimension map except keys that
     * belong to z-axis headers; fillDictionariesId takes row header labels from it.
     */
    private static Map<String,String> yAxisOpenDimKeyValue;

    /**
     * Set by createViewRowChildren to whether any top-level row header is an open node.
     */
    private static boolean isOpenFirstColumn; //показывает, является ли первая колона открытой

    /**
     * Ids of generated helper headers: dummy children, dictionary chain nodes and blank children
     * of open nodes. coreCoordinateFromRow ends a view row chain at a value of any of these, so
     * view chains line up with core chains that never contain them.
     */
    private static List<String> emptyNodes; //лист id пустых узлов(скелетов)

    /**
     * The first core row coordinate seen for each view row key; mergeOpenDimSpan compares these.
     */
    private static Map<String, JCoreCoordinate> coordByRowId;

    /**
     * Row directly above the row createViewRowChildren has just inserted. The cell loop in
     * transformToView uses it once for span merging and then sets it back to null.
     */
    private static JViewRow prevRowForMerge; //для мержей склеек

    /**
     * For each open-dimension key of a z-axis header, maps row header id to the distinct open keys
     * found in the row chains of cells whose z-axis value is that key. fillDictionariesId picks
     * the inner map by the layer value.
     */
    private static Map<String, Map<String,List<String>>> zAxisOpenDimenIdsWithRowIdWithYAxisOpenDimenId; // лист idкалонок размерности оси Y со значениями
    /**
     * Filled by getViewHeaderType for every dictionary header, with the reference column stored
     * for its id. getColumnFromRowLevel reads it to label a dictionary hierarchy column and to
     * record that column's id on the reference column.
     */
    private static Map<JViewHeader, JCoreExternalReferenceColumn> viewHeaderAndExtRefColumn; //данные для View_colums
    /**
     * Generated dictionary header id to the external reference column it stands for. It is filled
     * while header types are generated, and read when dictionary columns are labelled and book
     * texts are copied into cells.
     */
    private static Map<String, JCoreExternalReferenceColumn> idJCoreHeaderAndExtRefColumn; //данные c бэка

    /**
     * Book name to its entries, each mapping field name to text, as given by the caller. Null
     * turns off all book lookups, and transformToView clears it when done.
     */
    private static Map<String, List<Map<String, String>>> externalReferenceBooks; //данные справочников

    //храним проверочный код заголовка строки и ключевой заголовка колонки для получения справочника
    private static Map<String, String>  idRowAndKeyForExternalReferenceBooks;

    //храним заголовок колонки и название справоничка для получения справочника
    private static Map<String, String>  idColumnReferenceBooksAndRefBookName;

    //храним заголовок колонки и соответсвующие им названия справоничка для получения справочника
    private static Map<String, List<String>>  idColumnAndNodeExternalReferenceIdsForConcept;

    //уровень колонки иерархии строк и её индекс с учетом вставленных колонок реестров
    private static Map<Integer, Integer> levelColumn;

    /**
     * External references of the core input being converted, by id. setIdColumn on them records
     * which view column shows each reference, and writeExtRefForRow later reads that.
     */
    private static Map<String, JCoreExternalReference> externalReferences;

    public static AbstractJson transform(AbstractJson input) throws TransformException {
        return transform(input, null);
    }

    public static AbstractJson transform(AbstractJson input, Map<String,List<Map<String,String>>> externalReferences) throws TransformException {
        return transform(input, externalReferences, false);
    }

    /**
     * Stores the books in the static field before dispatch, because the view build reads them from
     * there. VIEW input goes to the core form and CORE input to the view form; any other type
     * raises TransformException.
     */
    public static AbstractJson transform(AbstractJson input, Map<String,List<Map<String,String>>> externalReferences, boolean isShowExtendedForm) throws TransformException {
        externalReferenceBooks = externalReferences;
        switch (input.getType()) {
            case VIEW -> {
                return transformToCore((JsonView) input);
            }
            case CORE -> {
                return transformToView((JsonCore) input, isShowExtendedForm);
            }
            default -> throw new TransformException("Неверный тип объекта");
        }
    }

    public static AbstractJson transform(String stringifiedJson) throws TransformException{
        return transform(stringifiedJson, null);
    }

    public static AbstractJson transform(String stringifiedJson, Map<String,List<Map<String,String>>> externalReferences) throws TransformException{
        return transform(stringifiedJson, externalReferences, false);
    }

    /**
     * Parses the text with AbstractJson.createFile and converts the result as above.
     */
    public static AbstractJson transform(String stringifiedJson, Map<String,List<Map<String,String>>> externalReferences, boolean isShowExtendedForm) throws TransformException{
        return transform(AbstractJson.createFile(stringifiedJson), externalReferences, isShowExtendedForm);
    }

    /**
     * Builds the view in a fixed order: open-dimension maps and registry columns first, then fresh
     * working maps and header type maps. View columns and derived cells follow, and the cell loop
     * comes last. Each later step reads static state that an earlier one filled, so moving a call
     * changes the result.
     */
    private static JsonView transformToView(JsonCore input, boolean isShowExtendedForm) {
        JsonView output = new JsonView();
        // True until the first cell of the current layer is placed; fillDictionariesId then runs
        // once over that layer's rows and the flag drops.
        boolean isFillDictionariesId = true;
        // Runs first because it builds yAxisOpenDimKeyValue and the open-key maps that
        // fillDictionariesId reads later. putRegistryTable then adds registry headers and cells to
        // the input itself before anything else reads it.
        createListIdsOpenDimsFromCellValues(input); //создание спсика для обработки открытых размерностей
        // вставка колонок реестровых таблиц для расширенной формы
        putRegistryTable(input, isShowExtendedForm);

        // Each view build starts from new working maps and counters. externalReferences must be
        // set before calculateLevels and getViewHeaderType, which read reference columns from it.
        emptyNodes=new ArrayList<>();
        coordByRowId=new HashMap<>();
        viewHeaderAndExtRefColumn=new HashMap<>();
        idJCoreHeaderAndExtRefColumn=new HashMap<>();
        idRowAndKeyForExternalReferenceBooks=new HashMap<>();
        idColumnAndNodeExternalReferenceIdsForConcept=new HashMap<>();
        idColumnReferenceBooksAndRefBookName=new HashMap<>();
        isOpenFirstColumn = false;
        countOpenDim = 0;
        listRowTypes= new ArrayList<>();
        levelColumn = new HashMap<>();
        externalReferences = input.getExternalReferences();
        output.setExternalReferences(externalReferences);

        // Layer ids seen so far. The set grows only when a cell lands on a layer not met before,
        // and countLayers follows its size to detect that moment.
        Set<String> layers = new HashSet<>();
        int countLayers = 1;
        // Deepest header level, counting generated reference nodes; getViewHeaderType adds helper
        // children only to headers above it. Example: rows A→B→C give 2, since A is level 0 and C
        // is level 2.
        int deepLevelRows = calculateLevels(input.getRows(), 0);
        int deepLevelColumns = calculateLevels(input.getColumns(), 0);
        // Runs before row types are built, so every copied JViewHeader already holds the inherited
        // constraint.
        setConstraint(null, input.getRows()); // притягиваем констрейнты
        output.setSection(input.getRole());
        output.setReportMetaData(input.getReportMetaData());

        // Sorting comes before setEnums because the view shares these same lists, so the view
        // shows entries by their order field.
        sortEnums(input); // сортируем значения ENUM для правильного отображения
        setEnums(input, output);

        output.setDictionaries(input.getOpenDimensions());
        output.setReportParameters(input.getReportParameters());
        // Building header types also generates dictionary headers, helper children and the maps
        // that link them to external reference columns. The column pass fills the maps that
        // createCellValuesForExternalReferenceInConcept uses.
        output.setColumnTypes(getViewHeaderType(input.getColumns(), null, 0, true, deepLevelColumns));
        output.setRowTypes(getViewHeaderType(input.getRows(), null, 0, true, deepLevelRows));
        output.setLayerTypes(getViewHeaderType(input.getZAxies(), null, 0, false, 0));
        output.setExtLists(getExtListsFromExtRef());

        output.setColumns(new ArrayList<>());
        // Row hierarchy columns come first, one per row header level. The column-type tree
        // continues their order numbers, so the first fixed column's order equals the number of
        // hierarchy columns.
        output.getColumns().addAll(getViewColumnsFromRows(output.getRowTypes()));
        output.getColumns().addAll(getViewColumnsFromColumnTypes(output.getColumnTypes(),
                null, output.getColumns().size(), null));
        // Must follow column creation, because it reads the book name that
        // createPredefinedViewColumn stores for each dictionary column. It adds derived cells to
        // the input list that the loop below walks.
        createCellValuesForExternalReferenceInConcept(input);
        // May insert registry columns and cells, and fills levelColumn, which maps each hierarchy
        // level to its column index after those inserts. Row search and row creation below depend
        // on it.
        insertFactInDimensions(input, output, isShowExtendedForm);

        output.setLayers(new ArrayList<>());
        output.setRows(new LinkedHashMap<>());

        // Отрисовка данных
        for (JCellValue cellValue : input.getCellValues()) {
            // A cell without a z-axis goes to the first layer, or to a new one when none exist.
            // With a z-axis the layer chain is created, then the innermost layer is looked up by
            // following the whole chain. Cells without a matching layer are skipped.
            JViewLayer layer = findOrCreateViewLayer(output.getLayers(), cellValue.getKey().getZAxis(), output.getLayerTypes(), true);
            layer = cellValue.getKey().getZAxis() == null ? layer : getZLayer(output.getLayers(), cellValue.getKey().getZAxis());
            if (layer == null) {
                log.warn("не найден слой для ячейки {}", cellValue);
                continue;
            }
            // A new layer resets the open-dimension counter and arms fillDictionariesId again, so
            // that method runs once per layer, right after that layer's first cell.
            layers.add(layer.getId());
            if (layers.size() != countLayers) {
                countLayers++;
                countOpenDim = 0;
                isFillDictionariesId = true;
            }

            // Rows are kept per layer id; the list is created with the first cell of a layer.
            output.getRows().putIfAbsent(layer.getId(), new ArrayList<>());
            List<JViewRow> rows = output.getRows().get(layer.getId());
            // Returns the deepest column of the cell's column chain, creating open-value columns
            // along the way.
            JViewColumn column = findOrCreateViewColumn(output.getColumns(), cellValue.getKey().getColumn(),
                    output.getColumnTypes(), true, output);

            // Looks for a row whose chain equals the cell's row chain, reading headers from
            // hierarchy, dictionary and registry columns. Otherwise it reports the nearest row and
            // the level where the two chains part.
            JViewRowForDataInsert rowInfo = findViewRow(getHierarchyDictionaryAndRegistryColumns(output.getColumns()), rows, cellValue.getKey().getRow());

            // Without an exact match, a chain of rows is created below the nearest row, or at the
            // end when there is none. The row matching the coordinate is returned.
            JViewRow row = (rowInfo.isEqualRow() ? rowInfo.getRow() : createViewRowChildren(layer.getId(), cellValue.getKey(), rowInfo, output));

            // A null parent id walks every row header from the top, copying book texts into the
            // row's dictionary columns.
            writeExtRefForRow(row, output,null);

            if (isFillDictionariesId) {
                fillDictionariesId(rows, layer.getValue(), output);
                isFillDictionariesId = false;
            }
            // The column constraint wins over the row constraint, which wins over the layer
            // constraint.
            Constraint constraint = getCellEffectiveConstraint(column, row, layer);
            // A column with a COLUMN_PISTOL child keeps its own fact in that child, so the value
            // is stored under the deepest such descendant.
            String columnId = findLastEmptyChildrenCoordinate(column);
            row.getColumnValues().put(columnId, viewValueFromCellValue(row.getKeyHeaderTypeId(),
                    cellValue, constraint, output.getEnums()));

            //запоминаем строки для слития
            if(!coordByRowId.containsKey(row.getKey())) coordByRowId.put(row.getKey(),cellValue.getKey().getRow());

            // слитие открытых размерностей
            if (prevRowForMerge!=null) {
                // prevRowForMerge is set only when createViewRowChildren inserted a row for this
                // cell. The new row then joins the row above it in span groups, and those groups
                // are copied to the dictionary and registry columns beside each hierarchy column.
                mergeOpenDimSpan(row, prevRowForMerge, getHierarchyAndDictionaryColumns(output.getColumns()), output.getRowSpan().get(layer.getId()));
                prevRowForMerge=null;
                mergeSpanExtendedForm(output, output.getRowSpan().get(layer.getId()));
            }

            writeCellHint(cellValue.getKey().getRow(), row, column, layer, input.getCellHints(), output);
        }

        // Ensures the view has a layer even with no cells. With no layers yet, one is created from
        // the first layer type, or without header fields when there are no types.
        findOrCreateViewLayer(output.getLayers(), null, output.getLayerTypes(), true);
        // Clears the caller's books so a later call without books does not reuse them.
        externalReferenceBooks = null;
        return output;
    }

    /**
     * Follows the first COLUMN_PISTOL child at each depth and returns the id of the last column
     * reached. Example: column X with such a child P, where P has none, returns P's id; a column
     * without one returns its own id.
     */
    private static String findLastEmptyChildrenCoordinate(JViewColumn column) {
        JViewColumn children = column.getChildren().stream().filter(x -> x.getTypeLabel().equals(COLUMN_PISTOL)).findFirst().orElse(null);
        if (children != null) {
            return findLastEmptyChildrenCoordinate(children);
        }
        return column.getId();
    }
    /**
     * Hint keys have the form rowId$columnTypeId$layerTypeId. The row part is compared with the id
     * of the last link of the cell's row chain and the column part with the column's header type.
     * The layer part is checked only for non-pseudo layers. At most one hint per call is added,
     * located by the view column id, row key and layer id.
     */
    private static void writeCellHint(JCoreCoordinate coordinate, JViewRow row, JViewColumn column,
                                      JViewLayer layer,
                                      Map<String, List<JHint>> cellHints, JsonView output) {
        String id;
        do {
            id = coordinate.getId();
            coordinate = coordinate.getChild();
        }
        while (coordinate != null);
            for (Map.Entry<String, List<JHint>> cellHint : cellHints.entrySet()) {
                // Example: row chain A→B, column header c1 and layer header z1 match the key
                // B$c1$z1; on a pseudo layer any third part matches.
                String[] keys = cellHint.getKey().split("\\$");
                if (!keys[0].equals(id)) continue;
                if (!keys[1].equals(column.getHeaderTypeId())) continue;
                if (!(layer.isPseudo() || keys[2].equals(layer.getHeaderTypeId()))) continue;
                JViewHint hint = new JViewHint();
                FactCoordinate factCoordinate = new FactCoordinate();
                factCoordinate.setCoordinateX(column.getId());
                factCoordinate.setCoordinateY(row.getKey());
                factCoordinate.setCoordinateZ(layer.getId());
                hint.setCoordinate(factCoordinate);
                hint.setHints(cellHint.getValue());
                output.getReportMetaData().getCellHints().add(hint);
                break;
            }
    }

    /**
     * Copies span groups from each hierarchy column to the leaves of the dictionary and registry
     * columns that follow it. A following column of another type becomes the new source, and the
     * walk goes on only while the current source has groups in the map. The same list object is
     * stored, so later additions to the source's groups also show for the copies.
     */
    private static void mergeSpanExtendedForm(JsonView output, Map<String, List<List<String>>> spanForLayer) {
        if (spanForLayer == null) return;
            List<JViewColumn> columns = output.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            JViewColumn jViewColumn = columns.get(i);
            if (!jViewColumn.getTypeLabel().equals(COLUMN_ROW_HIERARCHY)) continue;
            i = i + 1;
            while (i != columns.size() && spanForLayer.containsKey(jViewColumn.getId())) {
                JViewColumn candidate = columns.get(i);
                if (!candidate.getTypeLabel().equals(COLUMN_DICTIONARY)
                        && !candidate.getTypeLabel().equals(COLUMN_REGISTRY_TABLE)) {
                    jViewColumn = candidate;
                    i++;
                    continue;
                }
                List<List<String>> spans = spanForLayer.get(jViewColumn.getId());
                List<String> ids = getIdColumnsForSpan(candidate, new ArrayList<>());
                for (String id : ids) {
                    spanForLayer.put(id, spans);
                }
                i++;
            }
        }
    }

    /**
     * Collects the ids of leaf columns under candidate depth-first into ids, or candidate's own id
     * when its children are null or empty.
     */
    private static List<String> getIdColumnsForSpan(JViewColumn candidate, List<String> ids) {
        if (candidate.getChildren() == null || candidate.getChildren().isEmpty()) {
            ids.add(candidate.getId());
            return ids;
        }
        for (int i = 0; i < candidate.getChildren().size(); i++) {
            getIdColumnsForSpan(candidate.getChildren().get(i), ids);
        }
        return ids;
    }

    // normal recursive traversal
    private static void writeExtRefForRow(JViewRow row, JsonView output, String id) {
        // Nothing is written without books. For each row header under the given parent, its
        // children are handled first. Then, if the header has an external reference and the row
        // holds a value of that header, every column of that reference gets a book text.
        if (externalReferenceBooks == null) return;
        Map<String, JViewHeader> rowHeadersToAdd = filterByParent(output.getRowTypes(), id);

        for (Map.Entry<String, JViewHeader> rowHeader : rowHeadersToAdd.entrySet()) {
            JCoreExternalReference externalReference = externalReferences.get(rowHeader.getValue().getExternalReference());
            writeExtRefForRow(row, output, rowHeader.getKey());
            if (externalReference == null) continue;

            Optional<JViewValue> any = row.getColumnValues().values().stream().filter(value -> {
                if (value.getRowHeaderTypeId() == null) return false;
                else return value.getRowHeaderTypeId().equals(rowHeader.getKey());
            }).findAny();
            if (any.isEmpty())
                continue;

            List<JViewColumn> viewColumns = getHierarchyAndDictionaryColumns(output.getColumns()).stream()
                    .filter(jViewColumn -> jViewColumn.getTypeLabel().equals(COLUMN_DICTIONARY))
                    .collect(Collectors.toList());
            // For each reference column, the dictionary view column is found by the id recorded on
            // that reference column. The key is the first label value in the column recorded on
            // the reference. The book entry whose key field equals that key supplies the text, or
            // an empty string when no entry matches. Optional.get throws NoSuchElementException
            // when either column is absent.
            for (int j = 0; j < externalReference.getColumns().size(); j++) {
                JCoreExternalReferenceColumn referenceColumn = externalReference.getColumns().get(j);
                String idColumn = referenceColumn.getIdColumn();
                JViewColumn column = viewColumns.stream().filter(jViewColumn -> jViewColumn.getId().equals(idColumn)).findFirst().get();
                JViewColumn prevColumn = output.getColumns().stream()
                        .filter(jViewColumn -> jViewColumn.getId().equals(externalReference.getIdColumn()))
                        .findFirst().get();
                JViewValue jViewValue = row.getColumnValues().get(prevColumn.getId());
                String valueKey = jViewValue.getLabelValue().get(0).getValue();
                List<Map<String, String>> maps = externalReferenceBooks.getOrDefault(externalReference.getExtList(), new ArrayList<>());
                Optional<Map<String, String>> refBook = maps.stream()
                        .filter(bookEntry -> bookEntry.get(externalReference.getKey()).equals(valueKey))
                        .findFirst();
                String valueColumn = "";
                if (refBook.isPresent()) {
                    valueColumn = refBook.get().getOrDefault(referenceColumn.getName(), "");
                }
                Map<String, JViewHeader> headerMap = filterByParent(output.getRowTypes(), rowHeader.getKey());
                // The written value is titled after the first child header of the referenced
                // header.
                JViewValue viewValue = valueFromHeader(headerMap.entrySet().stream().findFirst().get(), valueColumn);
                row.getColumnValues().put(column.getId(), viewValue);
            }
        }
    }

    /**
     * Builds a static value whose label and value are both the given text, with an empty
     * dictionary id and the header's label as title.
     */
    private static JViewValue valueFromHeader(Map.Entry<String, JViewHeader> header, String value) {
        JViewValue newVal = new JViewValue();
        newVal.setRowHeaderTypeId(header.getKey());
        newVal.setTitle(header.getValue().getLabel());
        LabelValue labelValue = new LabelValue();
        labelValue.setValue(value);
        newVal.setDictionaryId("");
        labelValue.setLabel(value);
        newVal.setValueType(VALUE_STATIC);
        newVal.setLabelValue(List.of(labelValue));
        return newVal;
    }

    /**
     * Collects the distinct extList names of the external references
     */
    private static List<String> getExtListsFromExtRef() {
        // Empty when the core input had no external references.
        return externalReferences == null ? Collections.emptyList() :
                externalReferences.values().stream().map(JCoreExternalReference::getExtList).distinct().collect(Collectors.toList());
    }

    /**
     * Follows the chain link by link, matching header type id and value at each level, and
     * returns the layer of its innermost link; null means none.
     */
    private static JViewLayer getZLayer(List<JViewLayer> layers, JCoreCoordinate coreCoordinate) {
        if (layers == null || layers.isEmpty()) {
            return null;
        }

        for (JViewLayer layer : layers) {
            if (layer.getHeaderTypeId().equals(coreCoordinate.getId()) &&
                    layer.getValue().equals(coreCoordinate.getValue())) {
                // A chain ending at this link returns the layer. Otherwise only this layer's
                // children are searched for the next link, so a chain matches along one branch
                // only.
                return coreCoordinate.getChild() == null ? layer : getZLayer(layer.getChildren(), coreCoordinate.getChild());
            }
        }
        return null;
    }

    /**
     * For each column header with an external reference, derives one cell per generated dictionary
     * column from every cell whose column chain ends at that header. Each copy takes the generated
     * id in place of the header id. It also takes the matching book entry's text for that column,
     * found by comparing the entry's key field, stored per header, with the cell value. A missing
     * book, a missing book map or no matching entry leaves no copy.
     */
    private static void createCellValuesForExternalReferenceInConcept(JsonCore input) {
        List<JCellValue> cellValues = input.getCellValues();
        for (Map.Entry<String, List<String>> idColumnAndNodeExternalReferenceIdsForConcepts : idColumnAndNodeExternalReferenceIdsForConcept.entrySet()) {
            String key = idColumnAndNodeExternalReferenceIdsForConcepts.getKey();
            // Keeps cells whose last column link has the header id, ignoring case; the loop exits
            // with true only when it stands on that last link. Example: chain A→B is selected for
            // B but not for A.
            List<JCellValue> values = cellValues.stream().filter(jCellValue -> {
                JCoreCoordinate column;
                for (column = jCellValue.getKey().getColumn(); (column.getChild() != null) || !column.getId().equalsIgnoreCase(key);
                     column = column.getChild()) {
                    if (column.getChild() == null) return false;
                }
                return true;
            }).collect(Collectors.toList());

            for (JCellValue value : values) {
                for (String id : idColumnAndNodeExternalReferenceIdsForConcepts.getValue()) {
                    JCellValue clone = new JCellValue(value);
                    JCoreCoordinate column = clone.getKey().getColumn();
                    while (true) {
                        if (column.getId().equalsIgnoreCase(key)) {
                            column.setId(id);
                            // Each copy goes right after the source cell, so copies for ids d1
                            // then d2 end up ordered source, d2, d1.
                            int indexOf = cellValues.indexOf(value);
                            String refName = idColumnReferenceBooksAndRefBookName.get(id);
                            List<Map<String, String>> referencesBooks = externalReferenceBooks == null ? null : externalReferenceBooks.get(refName);

                            if (referencesBooks == null) break;

                            Optional<Map<String, String>> refBook = referencesBooks.stream()
                                    .filter(bookEntry -> bookEntry.get(idRowAndKeyForExternalReferenceBooks.get(key))
                                            .equals(value.getValueInfo().getValue()))
                                    .findFirst();
                            if (refBook.isEmpty()) break;
                            String colName = idJCoreHeaderAndExtRefColumn.get(id).getName();
                            String valueColumn = refBook.get().get(colName);
                            clone.getValueInfo().setValue(valueColumn == null ? "" : valueColumn);
                            cellValues.add(indexOf + 1, clone);
                            break;
                        }
                        column = column.getChild();
                    }
                }
            }
        }
    }

    /**
     * Создаем лист с файдишниками открытых размерностей
     * Из всех айдишников haderов убираем айдишники открытых осей z
     * Ищем в открытых размерностях айдишники haderсов открытых осей y
     * и добавляем в лист
     *
     * @param input
     */
    private static void createListIdsOpenDimsFromCellValues(JsonCore input) {
        // Open-dimension keys that belong to z-axis headers, kept apart from the row keys.
        List<String> zAxisOpenDimenIdsAll = new ArrayList<>();
        if (input.getZAxies()!=null && !input.getZAxies().isEmpty()) {
            List<String> zAxisIds = input.getZAxies().stream().map(JCoreHeader::getId).collect(Collectors.toList());
            if (input.getOpenDimensions()!=null && !input.getOpenDimensions().isEmpty()) {
                for (String id : zAxisIds) {
                    Map<String, String> zAxisOpenDimenIds = input.getOpenDimensions().get(id);
                    if (zAxisOpenDimenIds!=null) zAxisOpenDimenIdsAll.addAll(zAxisOpenDimenIds.keySet());
                }
            }
        }
        // Every other open key with its text, used for labelling open row headers; open dimensions
        // must be present here.
        yAxisOpenDimKeyValue=new HashMap<>();
        for (Map<String, String> keyValue : input.getOpenDimensions().values()) {
            for (Map.Entry<String, String> pair : keyValue.entrySet()) {
                if (zAxisOpenDimenIdsAll.contains(pair.getKey())) {
                    continue;
                }
                yAxisOpenDimKeyValue.put(pair.getKey(),pair.getValue());
            }
        }

        // Per z-axis open key, collects open keys by row header from the row chains of the cells
        // on that layer value.
        zAxisOpenDimenIdsWithRowIdWithYAxisOpenDimenId = new HashMap<>();
        for (int i = 0; i < zAxisOpenDimenIdsAll.size(); i++) {
            Map<String,List<String>> rowIdWithYAxisOpenDimenId = new HashMap<>();
            int finalI = i;
            List<JCoreCoordinate> coreCoordinates = input.getCellValues().stream().filter(jCellValue -> {
                        if (jCellValue.getKey().getZAxis() != null) {
                            return jCellValue.getKey().getZAxis().getValue().equals(zAxisOpenDimenIdsAll.get(finalI));
                        }
                        return false;
                    }).map(jCellValue -> jCellValue.getKey().getRow())
                    .collect(Collectors.toList());
            fillListRowIdAndOpenDimIds(coreCoordinates, rowIdWithYAxisOpenDimenId);
            zAxisOpenDimenIdsWithRowIdWithYAxisOpenDimenId.put(zAxisOpenDimenIdsAll.get(finalI),rowIdWithYAxisOpenDimenId);
        }

        // Only without z-axis open keys is the map over all cells built; fillDictionariesId falls
        // back to it when a layer has no map of its own.
        listColumnIdAndYAxisOpenDimId = new HashMap<>();
        if (zAxisOpenDimenIdsWithRowIdWithYAxisOpenDimenId.isEmpty()) {
            List<JCoreCoordinate> coreCoordinates = input.getCellValues().stream()
                    .map(jCellValue -> jCellValue.getKey().getRow())
                    .collect(Collectors.toList());
            fillListRowIdAndOpenDimIds(coreCoordinates, listColumnIdAndYAxisOpenDimId);
        }


    }

    /**
     * Walks each chain and appends every non-empty link value to the list of its header id,
     * skipping values already listed, so lists keep first-seen order. Example: chains A with k1
     * then B with an empty value, and A with k2, give A mapped to [k1, k2].
     */
    private static void fillListRowIdAndOpenDimIds (List<JCoreCoordinate> coreCoordinates, Map<String,List<String>> rowIdWithOpenDimenId) {
        for (JCoreCoordinate core : coreCoordinates) {
            while (!(core==null)) {
                List<String> values = rowIdWithOpenDimenId.get(core.getId());
                if (core.getValue().isEmpty()) {
                    core = core.getChild();
                    continue;
                }
                if (values == null) {
                    List<String> openDimId = new ArrayList<>();
                    openDimId.add(core.getValue());
                    rowIdWithOpenDimenId.put(core.getId(),openDimId);
                } else if (!values.contains(core.getValue())) {
                    values.add(core.getValue());
                } else if (values.contains(core.getValue())) {
                    core = core.getChild();
                    continue;
                }
                core = core.getChild();
            }
        }
    }

    /**
     * Записываем  TypeIds измерения
     *
     * @param rows
     * @param output
     */
    private static void fillDictionariesId(List<JViewRow> rows, String layerId, JsonView output) {
        //Храним columnValues любой строки, в которых будет только одно значение открытой размерности
        // columnValues
        Map<String, Map<String, JViewValue>> collectColumnValuesByRowsId = rows.stream()
                .collect(Collectors.toMap(JViewRow::getKey, JViewRow::getColumnValues));
        // Collectors.toMap throws IllegalStateException on two rows with the same key, so row keys
        // must be unique within the layer.
        Map<String, JViewRow> collectRowsById = rows.stream()
                .collect(Collectors.toMap(JViewRow::getKey, jViewRow -> jViewRow));

        // тут хранятся rowId & colRowHeaderTypeId
        // в пределах одного rowId colRowHeaderTypeId всегда уникальные... наверное
        Map<String, List<String>> result = new HashMap<>();

        // Row key to the row header type ids of all its values, used to see which open headers
        // each row holds.
        for (Map.Entry<String, Map<String, JViewValue>> collectColumnValuesByRowId : collectColumnValuesByRowsId.entrySet()) {
            List<String> rowsHeaderTypeId = collectColumnValuesByRowId.getValue().values().stream().map(JViewValue::getRowHeaderTypeId)
                    .collect(Collectors.toList());
            result.put(collectColumnValuesByRowId.getKey(),rowsHeaderTypeId);
        }

        // For each row and each open row header it holds, at most one blank value of that header
        // is bound to an open key. Values that already have a dictionary id add it to check, and
        // values with a label are left alone. The first blank value met gets the current open key,
        // tried in list order, skipping keys already in check.
        for (Map.Entry<String, List<String>> collectColumnValuesByRowId : result.entrySet()) {
            Map<String, List<String>> stringListMap = zAxisOpenDimenIdsWithRowIdWithYAxisOpenDimenId.get(layerId);
            // A layer without its own map uses the map built over all cells.
            if (stringListMap == null) stringListMap=listColumnIdAndYAxisOpenDimId;
            for (Map.Entry<String, List<String>> openDimIdAndDictionaryIds : stringListMap.entrySet()) {
                List<String> collectColumnValuesId = collectColumnValuesByRowId.getValue();
                if (!collectColumnValuesId.contains(openDimIdAndDictionaryIds.getKey())) {
                    continue;
                }
                List<String> opens = openDimIdAndDictionaryIds.getValue();
                JViewRow row = collectRowsById.get(collectColumnValuesByRowId.getKey());
                List<String> check = new ArrayList<>();
                boolean isWrite = false;

                for (String dictionaryId : opens) {
                    if (check.contains(dictionaryId)) {
                        continue;
                    }
                    for (String columnKey : row.getColumnValues().keySet()) {
                        JViewValue value = row.getColumnValues().get(columnKey);
                        if (value.getRowHeaderTypeId() != null && value.getRowHeaderTypeId().equals(openDimIdAndDictionaryIds.getKey())) {

                            if (!value.getDictionaryId().isEmpty()) {
                                check.add(value.getDictionaryId());
                                continue;
                            }
                            if (!value.getLabelValue().get(0).getLabel().isEmpty())
                                continue;
                            String columnTypeId = output.getColumns().stream().filter(c -> c.getId().equals(columnKey))
                                    .findFirst().map(JViewColumn::getHeaderTypeId).orElse(null);
                            // The label is the open key's text. It is replaced by the enum label
                            // and technical label when the cell's constraint names an enum with an
                            // entry whose value equals that text, ignoring case.
                            Constraint constraint = getCellConstraint(output, layerId, columnTypeId, value.getRowHeaderTypeId());
                            String label = yAxisOpenDimKeyValue.get(dictionaryId);
                            if (constraint != null && constraint.getEnumId() != null) {
                                List<JEnum> enumsCurrent = output.getEnums().get(constraint.getEnumId());
                                JEnum currEnum = enumsCurrent.stream().filter(jEnum -> jEnum.getValue().equalsIgnoreCase(yAxisOpenDimKeyValue.get(dictionaryId))).findFirst().orElse(null);
                                if (currEnum != null) {
                                    label = currEnum.getLabel();
                                    value.getLabelValue().get(0).setTechnicalLabel(currEnum.getTechnicalLabel());
                                }
                            }

                            value.getLabelValue().get(0).setLabel(label);
                            value.getLabelValue().get(0).setValue(yAxisOpenDimKeyValue.get(dictionaryId));
                            value.setDictionaryId(dictionaryId);
                            isWrite = true;
                            break;
                        }
                    }


                    if (isWrite) break;
                }
            }
        }
    }
    /**
     * Sorts each enum list in place by ascending order field.
     */
    private static void sortEnums(JsonCore input) {
        for (List<JEnum> enums : input.getEnums().values()) {
            enums.sort(Comparator.comparingInt(JEnum::getOrder));
        }
    }

    /**
     * Returns the first non-null effective constraint of column, row and layer, in that order, or
     * null.
     */
    private static Constraint getCellEffectiveConstraint(JViewColumn column, JViewRow row, JViewLayer layer) {
        return Optional.ofNullable(column.getEffectiveConstraint())
                .orElse(Optional.ofNullable(row.getEffectiveConstraint())
                        .orElse(Optional.ofNullable(layer.getEffectiveConstraint())
                                .orElse(null)));
    }

    /**
     * Определяет ограничение (enum) для ячейки
     *
     * @param output
     * @param layerTypeId
     * @param columnTypeId
     * @param rowTypeId
     * @return
     */
    @Deprecated
    private static Constraint getCellConstraint(JsonView output, String layerTypeId, String columnTypeId, String rowTypeId) {
        //проверка в списке типов колонок
        Constraint constraint = getConstraint(output.getColumnTypes(), columnTypeId);
        //проверка в списке типов строк
        constraint = Optional.ofNullable(constraint).orElse(getConstraint(output.getRowTypes(), rowTypeId));
        //проверка в списке типов слоев
        constraint = Optional.ofNullable(constraint).orElse(getConstraint(output.getLayerTypes(), layerTypeId));

        return constraint;
    }

    /**
     * Извлекает Ограничение (enum) из заголовка
     *
     * @param headerTypes
     * @param id
     * @return
     */
    private static Constraint getConstraint(Map<String, JViewHeader> headerTypes, String id) {
        // A null id or an unknown header gives no constraint.
        if (null == id) return null;
        JViewHeader header = headerTypes.get(id);
        return header != null ? header.getConstraint() : null;
    }

    /**
     * Maps value to its enum label when the constraint has input type Enum, not Enum2, and names
     * an enum with an entry of that value, ignoring case. Otherwise the value is returned
     * unchanged.
     */
    private static String enumValueByConstraint(Constraint constraint, String value, Map<String, List<JEnum>> enums) {
        String result = value;

        if (constraint != null && constraint.getInputType() != null && constraint.getInputType().equalsIgnoreCase(CONSTRAINT_TYPE_ENUM)
                && constraint.getEnumId() != null) {
            String enumKey = constraint.getEnumId();
            if (enums.containsKey(enumKey)) {
                JEnum enumData = enums.get(enumKey).stream()
                        .filter(jEnum -> jEnum.getValue().equalsIgnoreCase(value))
                        .findFirst()
                        .orElse(null);
                if (enumData != null) {
                    result = enumData.getLabel();
                }
            }
        }

        return result;
    }

    /**
     * Returns the enum entry matching value, ignoring case, under the same rules as
     * enumValueByConstraint. Returns null when the constraint is absent or not of type Enum, names
     * an unknown enum, or no entry matches.
     */
    private static JEnum enumByConstraint(Constraint constraint, String value, Map<String, List<JEnum>> enums) {
        if (constraint != null && constraint.getInputType() != null && constraint.getInputType().equalsIgnoreCase(CONSTRAINT_TYPE_ENUM)
                && constraint.getEnumId() != null) {
            String enumKey = constraint.getEnumId();
            if (enums.containsKey(enumKey)) {
                JEnum enumData = enums.get(enumKey).stream()
                        .filter(jEnum -> jEnum.getValue().equalsIgnoreCase(value))
                        .findFirst()
                        .orElse(null);
                return enumData;
            }
        }
        return null;
    }

    /**
     * Проверяет значение для типа слоя Z
     *
     * @param id
     * @return
     */
    private static Boolean isLayerAbstract(String id, List<JViewLayer> layers) {
        // The pseudo key counts as non-abstract. Otherwise returns the flag of the first layer at
        // any depth whose id equals the key, ignoring case, or null when none does.
        // transformToCore drops the rows of layers that give null or true.
        if (id.equalsIgnoreCase(PSEUDO_LAYER_ID)) {
            return false;
        }
        for (JViewLayer l : layers) {
            if (l.getId().equalsIgnoreCase(id)) {
                return l.isAbstract();
            } else {
                Boolean child = isLayerAbstract(id, l.getChildren());
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Adds the header type ids of all registry and dictionary columns at any depth to ids and
     * returns it. Cells in these columns were derived while building the view, and transformToCore
     * leaves them out.
     */
    private static List<String> getAllIdColumnRegistryAndDictionary(List<JViewColumn> columns, List<String> ids) {
        if (columns == null || columns.isEmpty()) {
            return ids;
        } else {
            for (JViewColumn column : columns) {
                if (column.getTypeLabel().equals(COLUMN_REGISTRY_TABLE) || column.getTypeLabel().equals(COLUMN_DICTIONARY)) {
                    ids.add(column.getHeaderTypeId());
                }
                getAllIdColumnRegistryAndDictionary(column.getChildren(), ids);
            }
            return ids;
        }
    }

    /**
     * True when any link of the column chain has an id in the list; column must not be null.
     */
    private static boolean filterCellRegistryTable(List<String> allIdColumnRegistry, JCoreCoordinate column) {
        do {
            if (allIdColumnRegistry.contains(column.getId())) {
                return true;
            }
            column = column.getChild();
        } while (!(column == null));
        return false;
    }

    /**
     * True for the literal id, when no layer at any depth has the id, or when its outer layer has
     * no header type.
     */
    private static boolean isLayerPseudo(String layerId, List<JViewLayer> jViewLayers) {
        return layerId.equalsIgnoreCase(PSEUDO_LAYER_ID) ||
                Optional.ofNullable(coreCoordinateFromLayer(layerId, jViewLayers))
                .map(JCoreCoordinate::getId)
                .isEmpty();
    }

    /**
     * Rebuilds core cells from view rows. User values become cell values with z-axis, row and
     * column chains, and edited open header values become entries of updatedOpenValues. Rows
     * listed as deleted give cells without a value and blank the texts of their open header
     * values.
     */
    private static JsonCoreForUpdate transformToCore(JsonView input) {
        JsonCoreForUpdate output = new JsonCoreForUpdate();
        output.setRoleName(input.getSection().getName());
        List<String> allIdColumnRegistry = getAllIdColumnRegistryAndDictionary(input.getColumns(), new ArrayList<>());
        // Row chains are read from hierarchy and dictionary columns in column order;
        // coreCoordinateFromRowForCore skips the dictionary ones.
        List<JViewColumn> rowHeaderColumns = getHierarchyAndDictionaryColumns(input.getColumns());
        // Starts from the view's dictionaries, or an empty map, and adds edited open texts to it.
        output.setUpdatedOpenValues(Optional.ofNullable(input.getDictionaries()).orElse(new HashMap<>()));

        for (Map.Entry<String, List<JViewRow>> layer : input.getRows().entrySet()) {
            // Rows of abstract layers, or of layer keys that match no layer, are not written back.
            Boolean layerIsAbstract = isLayerAbstract(layer.getKey(), input.getLayers());
            if (layerIsAbstract == null || layerIsAbstract) continue;
            boolean layerIsPseudo = isLayerPseudo(layer.getKey(), input.getLayers());
            for (JViewRow row : layer.getValue()) {
                for (Map.Entry<String, JViewValue> cell : row.getColumnValues().entrySet()) {
                    if (cell.getValue().getValueType().equalsIgnoreCase(VALUE_USER)) {
                        JCellValue cellValue = new JCellValue();
                        // Pseudo layers give no z-axis; otherwise the z chain runs from the
                        // outermost layer down to this one.
                        cellValue.getKey().setZAxis(
                                layerIsPseudo ?
                                        null :
                                        coreCoordinateFromLayer(layer.getKey(), input.getLayers())
                        );
                        cellValue.getKey().setRow(coreCoordinateFromRowForCore(row, rowHeaderColumns, 0));
                        cellValue.getKey().setColumn(coreCoordinateFromColumn(cell.getKey(), input.getColumns(), input.getDictionaries()));
                        JCoreCoordinate column = cellValue.getKey().getColumn();
                        // Cells in registry or dictionary columns were derived when the view was
                        // built and are dropped.
                        if (filterCellRegistryTable(allIdColumnRegistry, column)) continue;
                        cellValue.setValueInfo(coreValueFromViewValue(cell.getValue()));
                        output.getCellValues().add(cellValue);
                    }

                    // An edited open header value is stored under header id, then dictionary id,
                    // then new text. Example: a value of header H bound to key k1 with text T
                    // gives updatedOpenValues[H][k1] = T.
                    if (cell.getValue().getValueType().equalsIgnoreCase(VALUE_ROW_HIERARCHY) && cell.getValue().isModified()) {
                        String headerKey = cell.getValue().getRowHeaderTypeId();
                        Map<String, String> headerDimensions = Optional.ofNullable(output.getUpdatedOpenValues().get(headerKey)).orElse(new HashMap<>());
                        headerDimensions.put(cell.getValue().getDictionaryId(), cell.getValue().getValue());
                        output.getUpdatedOpenValues().put(headerKey, headerDimensions);
                    }
                }
            }
        }

        //deleted rows handling  - прохожимся по удаленным строкам
        if (input.getDeleted() == null || input.getDeleted().getRows() == null) return output;
        // Deleted rows are mapped the same way, but their cells carry no value info. Every open
        // header value in them, edited or not, sets its key's text to empty.
        for (Map.Entry<String, List<JViewRow>> layer : input.getDeleted().getRows().entrySet()) {
            Boolean layerIsAbstract = isLayerAbstract(layer.getKey(), input.getLayers());
            if (layerIsAbstract == null || layerIsAbstract) continue;
            boolean layerIsPseudo = isLayerPseudo(layer.getKey(), input.getLayers());
            for (JViewRow row : layer.getValue()) {
                for (Map.Entry<String, JViewValue> cell : row.getColumnValues().entrySet()) {

                    if (cell.getValue().getValueType().equalsIgnoreCase(VALUE_USER)) {
                        JCellValue cellValue = new JCellValue();
                        cellValue.getKey().setZAxis(
                                layerIsPseudo ?
                                        null :
                                        coreCoordinateFromLayer(layer.getKey(), input.getLayers())
                        );
                        cellValue.getKey().setRow(coreCoordinateFromRowForCore(row, rowHeaderColumns, 0));
                        cellValue.getKey().setColumn(coreCoordinateFromColumn(cell.getKey(), input.getColumns(), input.getDictionaries()));
                        JCoreCoordinate column = cellValue.getKey().getColumn();
                        if (filterCellRegistryTable(allIdColumnRegistry, column)) continue;
                        output.getCellValues().add(cellValue);
                    }

                    //если удалили значение для измерения, то пишем пустое
                    if (cell.getValue().getValueType().equalsIgnoreCase(VALUE_ROW_HIERARCHY)) {
                        String headerKey = cell.getValue().getRowHeaderTypeId();
                        Map<String, String> headerDimensions = Optional.ofNullable(output.getUpdatedOpenValues().get(headerKey)).orElse(new HashMap<>());
                        headerDimensions.put(cell.getValue().getDictionaryId(), "");
                        output.getUpdatedOpenValues().put(headerKey, headerDimensions);
                    }

                }
            }
        }

        return output;
    }

    /**
     * Copies decimal, unit, precision and raw value; labels stay in the view.
     */
    private static JCoreValue coreValueFromViewValue(JViewValue value) {
        JCoreValue val = new JCoreValue();
        val.setDecimal(value.getDecimal());
        val.setUnitId(value.getUnitId());
        val.setPrecision(value.getPrecision());
        val.setValue(value.getValue());
        return val;
    }

    /**
     * Формирует значение ячейки для отображения из значения ядра
     *
     * @param rowHeaderTypeId
     * @param cellValue
     * @param constraint
     * @param enums
     * @return
     */
    private static JViewValue viewValueFromCellValue(String rowHeaderTypeId, JCellValue cellValue, Constraint constraint, Map<String, List<JEnum>> enums) {
        // Labels come from the constraint. With no constraint at any level the label list is a
        // single pair of empty strings, so the core value reaches the view's labels only through
        // resolveEnumValueByConstraint.
        JCoreValue coreValue = cellValue.getValueInfo();
        List<LabelValue> labelValues;
        if(constraint==null) labelValues = List.of(new LabelValue().setValue("").setLabel(""));
        else labelValues = resolveEnumValueByConstraint(constraint, coreValue.getValue(), enums);
        JViewValue newVal = new JViewValue();
        newVal.setLabelValue(labelValues);
        newVal.setDictionaryId("");
        newVal.setUnitId(coreValue.getUnitId());
        newVal.setPrecision(coreValue.getPrecision());
        newVal.setDecimal(coreValue.getDecimal());
        newVal.setValueType(VALUE_USER);
        newVal.setRowHeaderTypeId(rowHeaderTypeId);
        return newVal;
    }

    /**
     * Enum looks up the whole value and Enum2 each whitespace-separated part; found entries give
     * label, value and technical label in input order. A part with no entry is logged, and an
     * empty pair is added only if nothing was added before. Example: Enum2 value "x b" where only
     * b exists gives [empty, b]. Other types return the value as both label and value.
     */
    private static List<LabelValue> resolveEnumValueByConstraint(Constraint constraint, String value, Map<String, List<JEnum>> enums) {
        String type = constraint.getInputType();
        if (type != null && (type.equalsIgnoreCase(CONSTRAINT_TYPE_ENUM) || type.equalsIgnoreCase(CONSTRAINT_TYPE_ENUM_2))) {
            List<LabelValue> labelValues = new ArrayList<>();
            String enumId = constraint.getEnumId();
            List<String> values = type.equalsIgnoreCase(CONSTRAINT_TYPE_ENUM) ? List.of(value) : List.of(value.split("\\s+"));
            for (String val : values) {
                List<JEnum> jEnumList = Optional.ofNullable(enums.get(enumId)).orElse(new ArrayList<>());
                try {
                    LabelValue labelValue = jEnumList.stream()
                            .filter(jEnum -> jEnum.getValue().equalsIgnoreCase(val))
                            .map(jEnum -> new LabelValue()
                                    .setLabel(jEnum.getLabel())
                                    .setValue(jEnum.getValue())
                                    .setTechnicalLabel(jEnum.getTechnicalLabel()))
                            .findFirst()
                            .orElseThrow(() -> new EnumValueNotFoundException(val));
                    labelValues.add(labelValue);
                } catch (EnumNotFoundException | EnumValueNotFoundException e) {
                    if (labelValues.isEmpty()) {
                        labelValues.add(new LabelValue().setValue("").setLabel(""));
                    }
                    log.error(e.getLocalizedMessage());
                }
            }
            return labelValues;
        }
        return List.of(
                new LabelValue()
                        .setValue(value)
                        .setLabel(value));
    }

    /**
     * Returns a new single link without child that copies the link at depth level, or the last
     * link when the chain is shorter; a null chain gives null. Example: A→B→C gives A for 0, B for
     * 1 and C for 5.
     */
    private static JCoreCoordinate getCoreCoordinateLevel(JCoreCoordinate coord, int level) {
        if (coord == null) return null;
        JCoreCoordinate result = new JCoreCoordinate(coord.getId(), coord.getValue());
        JCoreCoordinate child = coord.getChild();
        if (level>0) {
            for (int i = 1; i <= level && child!=null; i++) {
                result = new JCoreCoordinate(child.getId(), child.getValue());
                child = child.getChild();
            }
        }
        return result;
    }


    /**
     * Scans rows in order, and an equal chain ends the scan as an exact match. Otherwise chains
     * are compared link by link while their header ids agree. The first level where ids agree but
     * links differ makes the row a candidate at that level. A later row at the same or a deeper
     * level replaces the candidate; a shallower one ends the scan. Example: for A:1→B:x, row
     * A:1→B:y is a candidate at level 1, and a following row A:2 stops the scan.
     */
    private static JViewRowForDataInsert findViewRow(List<JViewColumn> headerColumns, List<JViewRow> rows, JCoreCoordinate coreRowCoord) {

        JViewRow resRow = null;
        Integer resLevel = null;
        Integer resIndex = null;
        boolean rowEquals = false;
        boolean needFurtherScan = true;

        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            JViewRow currentRow = rows.get(rowIndex);
            // The view chain is cut at the core chain's length.
            JCoreCoordinate viewRowCoord = coreCoordinateFromRow(currentRow, headerColumns, 0, coreRowCoord);
            // strings are the same
            if ((viewRowCoord != null) && viewRowCoord.equals(coreRowCoord)) {
                resRow = currentRow;
                resIndex = rowIndex;
                rowEquals = true;
                break;
            }
            // seek for near row
            int columnIndex = 0;
            while (columnIndex < headerColumns.size()) {
                JCoreCoordinate cCore = getCoreCoordinateLevel(coreRowCoord, columnIndex);
                JCoreCoordinate cView = getCoreCoordinateLevel(viewRowCoord, columnIndex);

                if ((cCore == null) || (cView == null) || (!cCore.getId().equals(cView.getId()))) {
                    break;
                }
                if (cCore.equals(cView)) {
                    columnIndex++;
                    continue;
                }
                // yes, there are common columns on the same level
                // maybe the row is the best variant
                if ((resLevel != null) && (resLevel > columnIndex)) {
                    needFurtherScan = false;
                } else {
                    resLevel = columnIndex;
                    resRow = currentRow;
                    resIndex = rowIndex;
                }
                break;
            }
            if ((!needFurtherScan) ) break;
        }
        // Index and level are null when there is no candidate; the created rows are then appended
        // at the end.
        return new JViewRowForDataInsert(resRow, resIndex, resLevel, rowEquals);
    }

    /**
     * Columns that hold row headers, hierarchy and dictionary ones, in column order.
     */
    private static List<JViewColumn> getHierarchyAndDictionaryColumns(List<JViewColumn> columns) {
        return columns.stream().filter(c -> c.getTypeLabel().equalsIgnoreCase(COLUMN_ROW_HIERARCHY) ||
                c.getTypeLabel().equalsIgnoreCase(COLUMN_DICTIONARY)).collect(Collectors.toList());
    }

    /**
     * Adds registry columns to the row header columns; findViewRow reads row chains through these.
     */
    private static List<JViewColumn> getHierarchyDictionaryAndRegistryColumns(List<JViewColumn> columns) {
        return columns.stream().filter(c -> c.getTypeLabel().equalsIgnoreCase(COLUMN_ROW_HIERARCHY) ||
                c.getTypeLabel().equalsIgnoreCase(COLUMN_DICTIONARY) ||
                c.getTypeLabel().equalsIgnoreCase(COLUMN_REGISTRY_TABLE)).collect(Collectors.toList());
    }

    /**
     * Hierarchy and registry columns, the positions that createViewRowChildren writes row header
     * values into.
     */
    private static List<JViewColumn> getHierarchyAndRegistryColumns(List<JViewColumn> columns) {
        return columns.stream().filter(c -> c.getTypeLabel().equalsIgnoreCase(COLUMN_ROW_HIERARCHY) ||
                c.getTypeLabel().equalsIgnoreCase(COLUMN_REGISTRY_TABLE)).collect(Collectors.toList());
    }

    /**
     * Walks the row header columns left to right while row has a value whose label list equals
     * prevRow's. Each time it inserts row's key right after prevRow's key in the group that holds
     * it, or in a new group started with prevRow. Stops at the first column where the rows differ.
     * Example: rows equal in the first column only give that column the group [prev, row].
     */
    private static void calculateSpans(JViewRow row, JViewRow prevRow, List<JViewColumn> rowColumns,
                                       Map<String, List<List<String>>> spans, JsonView output) {
        for (JViewColumn col : rowColumns) {
            JViewValue val = row.getColumnValues().get(col.getId());
            JViewValue prevVal = prevRow.getColumnValues().get(col.getId());

            if (val == null || !val.getLabelValue().equals(prevVal.getLabelValue())) {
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

            targetSpan.add(targetSpan.indexOf(prevRow.getKey()) + 1, row.getKey());

        }
    }


    /**
     * Walks the first core chains of both rows together, one hierarchy column per level, while
     * link id and value agree. At each shared level the rows join one span group, both in that
     * hierarchy column and in the dictionary columns right after it. Stops at the first differing
     * link, when hierarchy columns run out, or when either chain ends. Nothing happens for the
     * same row, a layer without a span map, or a previous row without a recorded chain.
     */
    private static void mergeOpenDimSpan(JViewRow row, JViewRow prevRow, List<JViewColumn> rowColumns, Map<String, List<List<String>>> spans) {
        if (row.equals(prevRow)) return;
        JCoreCoordinate current = coordByRowId.get(row.getKey());
        JCoreCoordinate prev = coordByRowId.get(prevRow.getKey());
        int maxOrder = rowColumns.stream().map(JViewColumn::getOrder).max(Integer::compareTo).get();
        List<JViewColumn> columns = rowColumns.stream().filter(jViewColumn -> jViewColumn.getTypeLabel().equals(COLUMN_ROW_HIERARCHY)).collect(Collectors.toList());
        if (spans == null || prev == null) return;
        int count = 0;
        while (true) {
            String idCurrent = current.getId();
            String idPrev = prev.getId();
            String valueCurrent = current.getValue();
            String valuePrev = prev.getValue();

            if (!idCurrent.equals(idPrev) || !valueCurrent.equals(valuePrev)) break;
            if (columns.size() == count) break;
            JViewColumn viewColumn = columns.get(count);
            calculateMergeForExtRef(rowColumns, viewColumn, spans, row, prevRow);
            List<List<String>> lists = spans.computeIfAbsent(viewColumn.getId(), k -> new ArrayList<>());
            List<List<String>> collect = lists.stream().filter(strings -> strings.contains(prevRow.getKey())).collect(Collectors.toList());
            if (!collect.isEmpty()) {
                int i = collect.get(0).indexOf(prevRow.getKey());
                // The rows are already grouped together here, so the walk moves one level down
                // without changing the group.
                if (collect.get(0).contains(row.getKey())) {
                    count++;
                    if ((current.getChild() == null) || (prev.getChild() == null)) {
                        break;
                    }
                    current = current.getChild();
                    prev = prev.getChild();
                    continue;
                }
                collect.get(0).add(i + 1, row.getKey());
            } else {
                List<String> stringList = new ArrayList<>();
                stringList.add(prevRow.getKey());
                stringList.add(row.getKey());
                lists.add(stringList);
            }
            if ((current.getChild() == null) || (prev.getChild() == null)) {
                break;
            }
            count++;
            current = current.getChild();
            prev = prev.getChild();
        }
    }

    /**
     * Adds row next to prevRow in the span groups of the COLUMN_DICTIONARY columns that directly
     * follow viewColumn, stopping at the first column of another type.
     */
    private static void calculateMergeForExtRef(List<JViewColumn> rowColumns, JViewColumn viewColumn, Map<String, List<List<String>>> spans,
                                                JViewRow row, JViewRow prevRow) {
        int index = rowColumns.indexOf(viewColumn);
        index = index + 1;
        while (index < rowColumns.size() - 1) {
            JViewColumn extRefCol = rowColumns.get(index);
            if (!extRefCol.getTypeLabel().equals(COLUMN_DICTIONARY)) break;
            List<List<String>> lists = spans.computeIfAbsent(extRefCol.getId(), k -> new ArrayList<>());
            List<List<String>> collect = lists.stream().filter(strings -> strings.contains(prevRow.getKey())).collect(Collectors.toList());
            if (!collect.isEmpty()) {
                int i = collect.get(0).indexOf(prevRow.getKey());
                if (collect.get(0).contains(row.getKey())) {
                    index++;
                    continue;
                }
                collect.get(0).add(i + 1, row.getKey());
            } else {
                List<String> stringList = new ArrayList<>();
                stringList.add(prevRow.getKey());
                stringList.add(row.getKey());
                lists.add(stringList);
            }
            index++;
        }
    }

    /**
     * Takes the first value of prevRow that has a non-empty dictionary id and finds the hierarchy
     * column whose order is one less than that header's level. prevRow and row are joined in a
     * span group of that column, with row appended at the end of the group. Returns early when
     * prevRow's value in that column has any dictionary id, empty or not.
     */
    private static void calculateSpanForOpenDim(JViewRow row, JViewRow prevRow, List<JViewColumn> rowColumns, Map<String, List<List<String>>> spans, JsonView output) {
        //получаем колонку с открытой размерностью
        List<JViewValue> rowColumnValuesOpenDim = prevRow.getColumnValues().values().stream().filter(value -> !value.getDictionaryId().isEmpty())
                .collect(Collectors.toList());
        if (!rowColumnValuesOpenDim.isEmpty()) {
            // строку (row из очереди) прикрепляем к родителю колонки с открытой размерностью
            // для обработки фантомных строк
            String rowHeaderTypeId = rowColumnValuesOpenDim.get(0).getRowHeaderTypeId();
            //получаем уровень для родительского header
            int orderColumnOpenDim = output.getRowTypes().get(rowHeaderTypeId).getLevel();
            //по уровню получаем родительскую колонку
            JViewColumn jViewColumnTarget = rowColumns.stream()
                    .filter(jViewColumn -> jViewColumn.getOrder() == orderColumnOpenDim - 1)
                    .findFirst().get();
            //получаем массив объединений
            List<List<String>> listsIds = spans.get(jViewColumnTarget.getId());
            // id родительского header , для записи в endRows в конец массива
            String id = jViewColumnTarget.getId();
            JViewValue cell = prevRow.getColumnValues().get(id);
            if (cell.getDictionaryId() != null) return;
            if (listsIds == null) {
                listsIds = new ArrayList<>();
                listsIds.add(Stream.of(prevRow.getKey(), row.getKey()).collect(Collectors.toList()));
                spans.put(jViewColumnTarget.getId(), listsIds);
                return;
            }
            long count = listsIds.stream().filter(strings -> strings.contains(prevRow.getKey())).count();
            if (count != 0) {
                List<String> listIds = listsIds.stream().filter(strings -> strings.contains(prevRow.getKey())).findFirst().get();// получаем список с группировкой
                if (listIds.contains(row.getKey())) return;
                listIds.add(row.getKey());
            } else {
                listsIds.add(Stream.of(prevRow.getKey(), row.getKey()).collect(Collectors.toList()));
            }
        }
    }

    /**
     * Checks whether the open dimension header of the row has more than one child header
     *
     * @param prevRow
     * @param output
     * @return
     */
    private static boolean checkCountRowAfterOpenDim(JViewRow prevRow, JsonView output) {
        // Uses the header of the first value of prevRow bound to an open key; false when no value
        // is bound.
        List<JViewValue> rowColumnValuesOpenDim = prevRow.getColumnValues().values().stream().filter(value -> !value.getDictionaryId().isEmpty())
                .collect(Collectors.toList());
        List<JViewHeader> collect = new ArrayList<>();
        if (!rowColumnValuesOpenDim.isEmpty()) {
            String rowHeaderTypeId = rowColumnValuesOpenDim.get(0).getRowHeaderTypeId();
            collect = output.getRowTypes().values().stream().filter(jViewHeader -> rowHeaderTypeId.equals(jViewHeader.getParentId())).collect(Collectors.toList());
        }
        return collect.size() > 1;
    }

    /**
     * get coordinates from UI value coordinates
     *
     * @param row        UI value
     * @param columns    columns list
     * @param level      column level
     * @param coreRowCoord core value coordinate
     * @return
     */
    private static JCoreCoordinate coreCoordinateFromRow(JViewRow row, List<JViewColumn> columns, int level, JCoreCoordinate coreRowCoord) {
        // Stops when the levels run out, when registry columns are in use and the level has no
        // mapped column, or when the core chain has no link at this depth. The built chain is
        // therefore never longer than coreRowCoord. Without registry inserts levelColumn is empty
        // and the level is the column index.
        if ((columns.size() <= level) || (!levelColumn.isEmpty() && levelColumn.get(level) == null) || coreRowCoord==null) return null;
        JViewColumn col = columns.get(levelColumn.isEmpty() ? level : levelColumn.get(level));
        // Dictionary columns hold book texts, not row headers, so they are passed over.
        while (col.getTypeLabel().equals(COLUMN_DICTIONARY)) {
            level++;
            if (level == columns.size()) return null;
            col = columns.get(levelColumn.isEmpty() ? level : levelColumn.get(level));
        }
        JViewValue val = row.getColumnValues().get(col.getId());
        // A missing value, or a value of a generated helper header, ends the chain.
        if (val == null || emptyNodes.contains(val.getRowHeaderTypeId()))  return null;
        JCoreCoordinate newCoord = new JCoreCoordinate();
        newCoord.setId(val.getRowHeaderTypeId());
        // Static header values add a link with no value; open header values carry their bound key.
        if (!val.getValueType().equalsIgnoreCase(VALUE_STATIC)) newCoord.setValue(val.getDictionaryId());
        level++;
        newCoord.setChild(coreCoordinateFromRow(row, columns, level, coreRowCoord.getChild()));
        return newCoord;
    }

    /**
     * Finds the layer at any depth whose id equals layerId, ignoring case, and returns a chain
     * from its outermost ancestor down to it. Each link holds header type id and value; the result
     * is null when no layer has that id.
     */
    private static JCoreCoordinate coreCoordinateFromLayer(String layerId, List<JViewLayer> allLayers) {
        JCoreCoordinate coord = null;
        for (JViewLayer l : allLayers) {
            if (l.getId().equalsIgnoreCase(layerId)) {
                coord = new JCoreCoordinate();
                coord.setId(l.getHeaderTypeId());
                coord.setValue(l.getValue());
                coord.setChild(null);
                break;
            } else {
                JCoreCoordinate childCoord = coreCoordinateFromLayer(layerId, l.getChildren());
                if (childCoord != null) {
                    coord = new JCoreCoordinate();
                    coord.setId(l.getHeaderTypeId());
                    coord.setValue(l.getValue());
                    coord.setChild(childCoord);
                    break;
                }
            }
        }
        return coord;
    }

    /**
     * Maps a view column id back to a core column chain, skipping hierarchy and dictionary
     * columns. Predefined columns carry a null value and other columns their label, or the key
     * whose dictionary text the label is. A dummy child is not linked, so a fact shown under it
     * goes back to its parent header.
     */
    private static JCoreCoordinate coreCoordinateFromColumn(String columnId, List<JViewColumn> allColumns,
                                                            Map<String, Map<String, String>> dictionaries) {
        JCoreCoordinate coord = null;
        for (JViewColumn c : allColumns.stream()
                .filter(c1 -> !c1.getTypeLabel().equalsIgnoreCase(COLUMN_ROW_HIERARCHY) &&
                        !c1.getTypeLabel().equalsIgnoreCase(COLUMN_DICTIONARY))
                .collect(Collectors.toList())) {
            if (c.getId().equalsIgnoreCase(columnId)) {
                coord = new JCoreCoordinate();
                coord.setId(c.getHeaderTypeId());
                // Predefined columns add no value to the link; other columns add their open key.
                coord.setValue(c.getTypeLabel().equals(COLUMN_PREDEFINED) ? null : openColumnKey(c, dictionaries));
                coord.setChild(null);
                break;
            } else {
                JCoreCoordinate childCoord = coreCoordinateFromColumn(columnId, c.getChildren(), dictionaries);
                if (childCoord != null) {
                    coord = new JCoreCoordinate();
                    coord.setId(c.getHeaderTypeId());
                    coord.setValue(c.getTypeLabel().equals(COLUMN_PREDEFINED) ? null : openColumnKey(c, dictionaries));
                    if (!c.getChildren().stream()
                            .filter(e -> e.getHeaderTypeId().equals(childCoord.getId()))
                            .anyMatch(e -> e.getTypeLabel().equals(COLUMN_PISTOL))) {
                        // if not complex hierarchy or here is last nonabstract header
                        coord.setChild(childCoord);
                    }
                    break;
                }
            }
        }
        return coord;
    }

    /**
     * The dictionary key whose text is the column's label; the label itself when none is.
     */
    private static String openColumnKey(JViewColumn column, Map<String, Map<String, String>> dictionaries) {
        // Example: a dictionary mapping key k1 to text T for the column's header turns label T
        // into k1. A label with no entry is returned as is, as is every label when dictionaries is
        // null.
        return Optional.ofNullable(dictionaries).map(d -> d.get(column.getHeaderTypeId()))
                .flatMap(d -> d.entrySet().stream().filter(e -> e.getValue().equals(column.getLabel())).map(Map.Entry::getKey).findFirst())
                .orElse(column.getLabel());
    }

    /**
     * Empty header value: no open key, empty texts and no enum.
     */
    private static JViewValue valueFromHeader(Map.Entry<String, JViewHeader> header) {
        return valueFromHeader(header, "", "", null);
    }

    /**
     * Open nodes get the raw key as dictionary id and show the dictionary text, or the enum entry
     * when one was found, as row hierarchy values. Other headers show their own label and keep the
     * raw value. They are static, or of the dummy-child type for generated dummy children.
     */
    private static JViewValue valueFromHeader(Map.Entry<String, JViewHeader> header, String dictionaryValue, String rawValue, JEnum jEnum) {
        JViewValue newVal = new JViewValue();
        newVal.setRowHeaderTypeId(header.getKey());
        newVal.setTitle(header.getValue().getLabel());
        LabelValue labelValue = new LabelValue();
        if (header.getValue().isOpenNode()) {
            newVal.setDictionaryId(rawValue);
            if (jEnum == null) {
                labelValue.setLabel(dictionaryValue);
                labelValue.setValue(dictionaryValue);
            } else {
                labelValue.setLabel(jEnum.getLabel());
                labelValue.setValue(jEnum.getValue());
                labelValue.setTechnicalLabel(jEnum.getTechnicalLabel());
            }
            newVal.setValueType(VALUE_ROW_HIERARCHY);
        } else {
            labelValue.setValue(rawValue);
            newVal.setDictionaryId("");
            labelValue.setLabel(header.getValue().getLabel());
            newVal.setValueType(header.getValue().isNonAbstractDummyChild() ? VALUE_NON_ABSTRACT_DUMMY_CHILD : VALUE_STATIC);
        }
        newVal.setLabelValue(List.of(labelValue));
        return newVal;
    }

    /**
     * Returns the header whose id equals currentId, ignoring case, as a one-entry ordered map; a
     * null id or empty input gives an empty map.
     */
    private static Map<String, JViewHeader> filterBySingleId(Map<String, JViewHeader> aMap, String currentId) {
        if (currentId == null || aMap.isEmpty()) {
            return new LinkedHashMap<>();
        }
        return aMap.entrySet().stream()
                .filter(rowTypeEntry -> rowTypeEntry.getKey().equalsIgnoreCase(currentId))
                .collect(
                        LinkedHashMap::new,
                        (map, entry) -> map.put(entry.getKey(), entry.getValue()),
                        HashMap::putAll);
    }

    /**
     * create Row chain elem
     *
     * @param layerTypeId
     * @param coordinates
     * @param rowInfo
     * @param output
     * @return
     */
    private static JViewRow createViewRowChildren(String layerTypeId, JCoreCoordinates coordinates, JViewRowForDataInsert rowInfo, JsonView output) {
        // Starts from the top-level row headers at level 0, inserting after the nearest row found
        // by findViewRow; that row's level limits which siblings get rows.
        Map<String, JViewHeader> rowHeadersToAdd = filterByParent(output.getRowTypes(), null);
        isOpenFirstColumn = rowHeadersToAdd.values().stream().anyMatch(JViewHeader::isOpenNode);
        countOpenDim ++;
        return createViewRowChildren(rowHeadersToAdd, null, rowInfo.getIndex(), coordinates.getRow(), 0, layerTypeId, rowInfo.getLevel(), output);
    }


    /**
     * Recursively creates the row chain for the given headers level and returns the row matching the coordinate
     *
     * @param rowHeadersToAdd
     * @param masterRow
     * @param insertAfter
     * @param coord
     * @param level
     * @param layerTypeId
     * @param headersNotAppendedUntilLevel
     * @param output
     * @return
     */
    private static JViewRow createViewRowChildren(Map<String, JViewHeader> rowHeadersToAdd, JViewRow masterRow, Integer insertAfter, JCoreCoordinate coord,
                                                  int level, String layerTypeId, Integer headersNotAppendedUntilLevel, JsonView output) {

        JViewRow result = null;
        // No headers at this level means no row.
        if (rowHeadersToAdd.isEmpty()) {
            return result;
        }
        // Row header values are written into hierarchy and registry columns; dictionary columns
        // are filled later from books.
        List<JViewColumn> rowHeaderColumns = getHierarchyAndRegistryColumns(output.getColumns());
        if (level >= rowHeaderColumns.size()) return result;
        // When filled, levelColumn maps the level to its column index after registry columns were
        // inserted.
        JViewColumn column = rowHeaderColumns.get(levelColumn.isEmpty() ? level : levelColumn.get(level));
        // Get existing values from level checked
        HashMap<String, JViewValue> previousValues = new HashMap<>();
        // The parent row's values in the first level columns are copied into each new sibling row,
        // so it repeats its ancestors' headers.
        if (masterRow != null && masterRow.getColumnValues() != null) {
            previousValues = masterRow.getColumnValues().entrySet().stream()
                    .filter(entry ->  output.getColumns().stream()
                            .limit(level)
                            .anyMatch(c -> c.getId().equals(entry.getKey())))
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            Map.Entry::getValue,
                            (a, b) -> a,
                            HashMap::new
                    ));
        }
        JViewRow prevRow = null;
        // Up to the level where the new chain parts from its nearest row, only the header on the
        // core path gets a row; deeper levels get a row for every header. Example: parting at
        // level 1 emits one header at levels 0 and 1, and all headers from level 2 on. With no
        // nearest row, every header gets a row.
        for (Map.Entry<String, JViewHeader> jViewHeaderTypeEntry : (headersNotAppendedUntilLevel != null && level <= headersNotAppendedUntilLevel
                ? filterBySingleId(output.getRowTypes(), coord.getId())
                : rowHeadersToAdd).entrySet()) {
            Map<String, List<List<String>>> spans = Optional.ofNullable(output.getRowSpan().get(layerTypeId)).orElse(new HashMap<>());
            JViewRow row = null;
            // The parent row is reused for the first header when it has no value yet in this
            // level's column, so a parent and its first child share one row.
            if (masterRow!=null) {
                //                check if exist should be added to several level
                JViewValue existingValue = masterRow.getColumnValues().get(column.getId());
                if (existingValue==null || existingValue.getValue()==null)
                    row = masterRow;
            }
            if (row == null) {
                row = new JViewRow();
                //                here we should set the previous values if row level is higher
                if (masterRow !=null && masterRow.getColumnValues() != null)
                    row.getColumnValues().putAll(previousValues);
                output.getRows().computeIfAbsent(layerTypeId, k -> new ArrayList<>());
                List<JViewRow> rows = output.getRows().get(layerTypeId);
                // if possible to put after the node -- do it
                if ((insertAfter != null) && (insertAfter + 1 <= rows.size())) {
                    prevRowForMerge=rows.get(insertAfter);
                    output.getRows().get(layerTypeId).add((insertAfter = insertAfter + 1), row);
                } else {
                    prevRowForMerge = !rows.isEmpty() ? rows.get(rows.size() - 1) : null;
                    output.getRows().get(layerTypeId).add(row);
                }
            }
            String headerId = jViewHeaderTypeEntry.getKey();
            JViewHeader headerInfo = jViewHeaderTypeEntry.getValue();
            Constraint constraint = getCellConstraint(output, layerTypeId, column.getHeaderTypeId(), jViewHeaderTypeEntry.getKey());

            JCoreCoordinate childCoord = null;

            JViewLayer layer = output.getLayers().stream()
                    .filter(jViewLayer -> jViewLayer.getId() == layerTypeId)
                    .findFirst()
                    .orElse(null);

            // Disabled cells are listed per layer header type; pseudo or unknown layers use the
            // empty key.
            String layerHeaderId = layer != null && !layer.isPseudo() ? layer.getHeaderTypeId() : "";

            row.setBlockedColumns(headerInfo.getDisabledCells().getOrDefault(layerHeaderId, new ArrayList<>()));

            JViewValue viewValue;
            // A header on the core path takes its value from the coordinate. Open nodes show the
            // dictionary text of the raw key, or the raw key when there is none, and an enum entry
            // when the constraint matches. The next link then guides the children, while headers
            // off the path get an empty value.
            if (coord != null && headerId.equals(coord.getId())) {
                String rawValue = coord.getValue();
                String dictionaryValue = "";
                if (headerInfo.isOpenNode()) {
                    dictionaryValue = getDictionaryValues(output.getDictionaries(), rawValue);
                }
                if (dictionaryValue == null || dictionaryValue.isEmpty()) {
                    dictionaryValue = rawValue;
                }
                JEnum jEnum = enumByConstraint(constraint, dictionaryValue, output.getEnums());
                viewValue = valueFromHeader(jViewHeaderTypeEntry, dictionaryValue, rawValue, jEnum);
                childCoord = coord.getChild();
            } else {
                viewValue = valueFromHeader(jViewHeaderTypeEntry);
            }
            row.getColumnValues().put(column.getId(), viewValue);

            // слитие строк
            if (prevRowForMerge!=null) {
                // Spans are computed once, at the first value of a top-level header in the row,
                // against the row above. The layer's span map is created on first use and new
                // groups are merged into it.
                for (Map.Entry<String, JViewValue> entry : row.getColumnValues().entrySet()) {
                    // ищем значение заголовка верхнего уровня (без родителя)
                    if (output.getRowTypes().get(entry.getValue().getRowHeaderTypeId()).getParentId() != null) {
                        continue;
                    }
                    calculateSpans(row, prevRowForMerge, rowHeaderColumns, spans, output);
                    if (!spans.isEmpty()) {
                        output.getRowSpan().putIfAbsent(layerTypeId, spans);
                        mergeSpans(output.getRowSpan().get(layerTypeId),spans);
                    }
                    break;
                }
            }
            // A header with a constraint sets the row's effective constraint; on a shared row the
            // last header processed wins.
            if (headerInfo.getConstraint() != null) {
                row.setEffectiveConstraint(headerInfo.getConstraint());
            }

            // Process child headers
            Map<String, JViewHeader> children = filterByParentWithoutDictionary(output.getRowTypes(), headerId);
            // Row count before the children, used to move insertAfter past whatever they add.
            int rowsBeforeChildren = output.getRows().get(layerTypeId).size();

            if (children.size() == 0) {
                // If no children, set key
                row.setKeyHeaderTypeId(headerId);
                if (coord != null && headerId.equals(coord.getId())) {
                    result = row;
                }
                // An abstract leaf row is blocked in every column type.
                if (headerInfo.isAbstract()) {
                    row.setAllRowBlocked(true);
                    row.setBlockedColumns(output.getColumnTypes().entrySet().stream()
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList()));
                }
            } else {
                // Keep track of proper result based on coordinates
                if (coord != null && headerId.equals(coord.getId())) {
                    result = row;
                }

                JViewRow childResult = createViewRowChildren(children, row, insertAfter, childCoord, level + 1, layerTypeId, headersNotAppendedUntilLevel, output);
                // The deepest matching row wins; when this header is off the path, whatever the
                // children return is kept.
                if (result == null || childResult != null) {
                    result = childResult;
                }
            }

            // Moves insertAfter past the rows the children added. Example: this row was inserted
            // at index 4 and its children add two rows, so the next sibling goes in at 7.
            insertAfter = (insertAfter == null ? null : insertAfter + output.getRows().get(layerTypeId).size() - rowsBeforeChildren);
        }

        return result;
    }

    /**
     * Merges the span groups of inputMap into originalMap
     *
     * @param originalMap
     * @param inputMap
     */
    private static void mergeSpans(Map<String, List<List<String>>> originalMap, Map<String, List<List<String>>> inputMap) {
        for (Map.Entry<String, List<List<String>>> entry : inputMap.entrySet()) {
            String key = entry.getKey();
            List<List<String>> inputListOfLists = entry.getValue();

            // Each incoming group merges into the first group of the same column that shares a row
            // key and was not merged in this call, keeping first-seen order without duplicates. A
            // group that shares nothing is added as a copy. Example: [[r1,r2]] merged with
            // [[r2,r3]] gives [[r1,r2,r3]], while [[r5,r6]] would be appended.
            if (originalMap.containsKey(key)) {
                List<List<String>> originalListOfLists = originalMap.get(key);

                Set<List<String>> updatedLists = new HashSet<>();

                for (List<String> inputList : inputListOfLists) {
                    boolean isMatched = false;

                    for (List<String> originalList : originalListOfLists) {
                        if (!updatedLists.contains(originalList)) {
                            if (!Collections.disjoint(originalList, inputList)) {
                                Set<String> uniqueValues = new LinkedHashSet<>(originalList);
                                uniqueValues.addAll(inputList);

                                originalList.clear();
                                originalList.addAll(uniqueValues);
                                updatedLists.add(originalList);

                                isMatched = true;
                                break;
                            }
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

    /**
     * Searches every dictionary for the raw key and returns the text from the first one that holds
     * it; null when none does or there are no dictionaries.
     */
    private static String getDictionaryValues(Map<String, Map<String, String>> dictionaries, String rawValue) {
        String result = null;
        if (dictionaries != null) {
            Optional<String> val = dictionaries.values().stream()
                    .filter(dictionary -> dictionary.containsKey(rawValue))
                    .findFirst()
                    .map(dictionary -> dictionary.get(rawValue));

            if (val.isPresent()) {
                result = val.get();
            }
        }

        return result;
    }

    /**
     * Finds the view column for a core column chain, creating open columns as needed, and returns
     * the column of the deepest link. Hierarchy columns are never matched, and a link with a value
     * must also match the label, which holds the value or, once set, the value's dictionary text.
     */
    private static JViewColumn findOrCreateViewColumn(List<JViewColumn> columns, JCoreCoordinate coreColumn,
                                                      Map<String, JViewHeader> columnTypes, boolean outerHeader, JsonView output) {

        JViewColumn column = columns.stream()
                .filter(c -> !c.getTypeLabel().equalsIgnoreCase(COLUMN_ROW_HIERARCHY))
                .filter(c -> c.getHeaderTypeId().equalsIgnoreCase(coreColumn.getId()) &&
                        (coreColumn.getValue() == null || coreColumn.getValue().isEmpty() || c.getLabel().equalsIgnoreCase(coreColumn.getValue())
                                || c.getLabel().equals(output.getDictionaries().getOrDefault(coreColumn.getId(), Map.of()).get(coreColumn.getValue()))))
                .findFirst()
                .orElseGet(() -> createOpenViewColumn(coreColumn, columnTypes, columns, outerHeader, output));
        // A column reached through an open value is relabelled from its dictionary text or enum
        // label.
        if (coreColumn.getValue() != null && !coreColumn.getValue().isEmpty()) {
            setLabelOpenAxisX(output, column);
        }
        // The child column is attached only when no child has the same label and header, and its
        // header type's parent is this column's header. Its order is the current child count.
        if (coreColumn.getChild() != null && column.getChildren() != null) {
            JViewColumn child = findOrCreateViewColumn(column.getChildren(), coreColumn.getChild(), columnTypes, false, output);

            if (column.getChildren().stream()
                    .noneMatch(c -> c.getLabel().equalsIgnoreCase(child.getLabel()) &&
                            c.getHeaderTypeId().equalsIgnoreCase(child.getHeaderTypeId())) &&
                    columnTypes.get(child.getHeaderTypeId()).getParentId().equalsIgnoreCase(column.getHeaderTypeId())) {
                child.setOrder(column.getChildren().size());
                column.getChildren().add(child);
            }

            column = child;
        }

        return column;
    }

    /**
     * The column label holds the open key at this point. With an enum constraint whose enum is in
     * the view, the label becomes the label of the entry whose value equals the dictionary text,
     * or empty when there is none. Without such an enum it becomes the dictionary text, unchanged
     * when the key has none. Columns whose header has no dictionary keep their label.
     */
    private static void setLabelOpenAxisX(JsonView output, JViewColumn column) {
        if (output.getDictionaries().containsKey(column.getHeaderTypeId())) {
            Map<String, String> pairDimensions = output.getDictionaries().get(column.getHeaderTypeId());
            String valueOpenDim = pairDimensions.get(column.getLabel());
            String enumId = column.getEffectiveConstraint().getEnumId();
            if (enumId != null && output.getEnums().containsKey(enumId)) {
                List<JEnum> enums = output.getEnums().get(enumId);
                String label = enums.stream()
                        .filter(jEnum -> jEnum.getValue().equalsIgnoreCase(valueOpenDim))
                        .map(jEnum -> jEnum.getLabel())
                        .findFirst().orElse("");
                column.setLabel(label);
            } else {
                if (valueOpenDim == null) return;
                column.setLabel(valueOpenDim);
            }
        }
    }

    /**
     * A null z-axis gives the first outer layer if any. Otherwise it creates a new one from the
     * first layer type, with that type's label as value, or one without header fields when there
     * are no types.
     */
    private static JViewLayer findOrCreateViewLayer(List<JViewLayer> layers, JCoreCoordinate zAxis,
                                                    Map<String, JViewHeader> layerTypes, boolean outerLayer) {
        if (zAxis == null) {
            if (!layers.isEmpty()) {
                return layers.get(0);
            } else {
                // Pseudo layer
                JCoreCoordinate pseudoZ = null;
                if (!layerTypes.isEmpty()) {
                    for (Map.Entry<String, JViewHeader> entry : layerTypes.entrySet()) {
                        pseudoZ = new JCoreCoordinate();
                        pseudoZ.setId(entry.getKey());
                        pseudoZ.setValue(entry.getValue().getLabel());
                        break;
                    }
                }
                return createViewLayer(pseudoZ, layerTypes, layers, outerLayer);
            }
        }

        // Layers match by header type and value, ignoring case. A new layer is added to the list
        // only at the outer level, and children are attached below unless an equal child is
        // already present.
        JViewLayer layer = layers.stream()
                .filter(l -> l.getHeaderTypeId().equalsIgnoreCase(zAxis.getId()) &&
                        l.getValue().equalsIgnoreCase(zAxis.getValue()))
                .findFirst()
                .orElseGet(() -> createViewLayer(zAxis, layerTypes, layers, outerLayer));

        if (zAxis.getChild() != null && layer.getChildren() != null) {
            JViewLayer child = findOrCreateViewLayer(layer.getChildren(), zAxis.getChild(), layerTypes, false);
            if (layer.getChildren().stream().noneMatch(l -> l.equals(child))) {
                layer.getChildren().add(child);
            }

        }

        return layer;
    }

    /**
     * Ids are random UUIDs, so layer ids differ between runs on the same input. When a z-axis is
     * given, its header type must be present in layerTypes.
     */
    private static JViewLayer createViewLayer(JCoreCoordinate zAxis, Map<String, JViewHeader> layerTypes,
                                              List<JViewLayer> layers, boolean outerLayer) {
        JViewLayer layer = new JViewLayer();
        layer.setId(UUID.randomUUID().toString());
        if (zAxis != null) {
            layer.setHeaderTypeId(zAxis.getId());
            JViewHeader header = layerTypes.get(zAxis.getId());
            layer.setLabel(header.getLabel());
            layer.setPseudo(false);
            layer.setValue(zAxis.getValue());
            layer.setAbstract(header.isAbstract());
        }

        if (outerLayer) {
            layers.add(layer);
        }

        return layer;
    }

    /**
     * Uses the first non-hierarchy column of the same header as template, and returns it if its
     * label already equals the dictionary text of the value. A blank template, as made for open
     * headers from the column types, is filled in place and not appended again. Otherwise a new
     * column is made and appended with order one past the last column. The label is set to the raw
     * key, later replaced by setLabelOpenAxisX. The children are the header's child headers except
     * abstract open ones.
     */
    private static JViewColumn createOpenViewColumn(JCoreCoordinate coreColumn, Map<String, JViewHeader> columnTypes,
                                                    List<JViewColumn> columns, boolean outerHeader, JsonView output) {
        JViewColumn newCol = columns.stream()
                .filter(c -> !c.getTypeLabel().equalsIgnoreCase(COLUMN_ROW_HIERARCHY))
                .filter(c -> c.getHeaderTypeId().equalsIgnoreCase(coreColumn.getId()) && coreColumn.getValue() != null)
                .findFirst()
                .orElseGet(JViewColumn::new);
        String openDimValue = output.getDictionaries().get(coreColumn.getId()).get(coreColumn.getValue());
        if (newCol.getLabel() != null && newCol.getLabel().equals(openDimValue)) {
            return newCol;
        }
        boolean isFirstFill = false;
        if (newCol.getLabel().isEmpty()) {
            isFirstFill = true;
            outerHeader = false;
        } else {
            newCol = new JViewColumn();
        }
        JViewHeader header = columnTypes.get(coreColumn.getId());
        newCol.setHeaderTypeId(coreColumn.getId());
        newCol.setTypeLabel(COLUMN_OPEN);
        newCol.setAbstract(header.isAbstract());

        if (!header.isAbstract()) {
            newCol.setEffectiveConstraint(header.getConstraint());
        }
        newCol.setLabel(coreColumn.getValue());
        newCol.setChildren(new ArrayList<>());
        Map<String, JViewHeader> nonOpenHeaders = filterNonOpenOrNonAbstract(filterByParent(columnTypes, coreColumn.getId()));
        int childOrder = 0;
        for (Map.Entry<String, JViewHeader> child : nonOpenHeaders.entrySet()) {
            newCol.getChildren().add(createPredefinedViewColumn(child.getValue(), child.getKey(), childOrder++, null));
        }

        if (outerHeader || !isFirstFill) {
            int order = columns.get(columns.size() - 1).getOrder();
            order++;
            newCol.setOrder(order);
            columns.add(newCol);
        }

        return newCol;
    }

    /**
     * Builds a column from a header: COLUMN_PISTOL for dummy children, registry for registry
     * headers, predefined otherwise. Open nodes become blank open columns, and dictionary headers
     * become dictionary columns labelled after their reference column. Dictionary and referencing
     * headers record the new column's id on the reference, and the book name is stored for the
     * derived-cell step. A missing own constraint is inherited from the parent.
     */
    private static JViewColumn createPredefinedViewColumn(JViewHeader viewHeader, String typeId, int order, Constraint parentEffectiveConstraint) {
        JViewColumn newCol = new JViewColumn();
        newCol.setHeaderTypeId(typeId);
        newCol.setTypeLabel(viewHeader.isNonAbstractDummyChild() ? COLUMN_PISTOL : viewHeader.isRegistryTable() ? COLUMN_REGISTRY_TABLE : COLUMN_PREDEFINED);
        newCol.setOrder(order);
        newCol.setAbstract(viewHeader.isAbstract());
        newCol.setEffectiveConstraint(viewHeader.getConstraint() == null ? parentEffectiveConstraint : viewHeader.getConstraint());
        newCol.setLabel(viewHeader.getLabel());
        if (viewHeader.isOpenNode()) {
            newCol.setLabel("");
            newCol.setTypeLabel(COLUMN_OPEN);
        }
        if (viewHeader.isDictionary()) {
            JCoreExternalReferenceColumn column = idJCoreHeaderAndExtRefColumn.get(typeId);
            newCol.setTypeLabel(COLUMN_DICTIONARY);
            newCol.setLabel(column.getLabel());
            column.setIdColumn(newCol.getId());
            String extensionListName = externalReferences.get(viewHeader.getExternalReference()).getExtList();
            idColumnReferenceBooksAndRefBookName.put(typeId, extensionListName);
        }
        if (viewHeader.getExternalReference() != null) {
            externalReferences.get(viewHeader.getExternalReference()).setIdColumn(newCol.getId());
        }
        newCol.setChildren(new ArrayList<>());
        return newCol;
    }

    /**
     * Builds the column tree for the headers under parentId. Top-level orders start at
     * initialOrder, each child list restarts at 0, and children inherit the parent's effective
     * constraint.
     */
    private static List<JViewColumn> getViewColumnsFromColumnTypes(Map<String, JViewHeader> viewColumnTypes, String parentId,
                                                                   int initialOrder, Constraint parentEffectiveConstraint) {
        List<JViewColumn> cols = new ArrayList<>();
        int order = initialOrder;
        for (Map.Entry<String, JViewHeader> column : filterByParent(viewColumnTypes, parentId).entrySet()) {
                JViewColumn newCol = createPredefinedViewColumn(column.getValue(), column.getKey(), order++, parentEffectiveConstraint);
                newCol.getChildren().addAll(
                        getViewColumnsFromColumnTypes(viewColumnTypes, column.getKey(), 0, newCol.getEffectiveConstraint()));
                cols.add(newCol);
        }

        return cols;
    }

    /**
     * Make up colomns for rowHierarchy
     * @param rowList
     * @return
     */
    private static List<JViewColumn> getViewColumnsFromRows(Map<String, JViewHeader> rowList) {
        // Adds one hierarchy column per header level starting at 0, stopping at the first empty
        // level or after MAX_LEVELS.
        List<JViewColumn> cols = new ArrayList<>();

        int currentLevel = 0;

        JViewColumn currentColumn = getColumnFromRowLevel(rowList, currentLevel);
        while ((currentLevel < MAX_LEVELS) && (currentColumn != null)) {
            cols.add(currentColumn);
            currentLevel++;
            currentColumn = getColumnFromRowLevel(rowList, currentLevel);
        }

        return cols;
    }
    /**
     * collecting rows by specific columns
     *
     * @param rowList
     * @param currentLevel - уровень заголовков строк
     * @return
     */
    private static JViewColumn getColumnFromRowLevel(Map<String, JViewHeader> rowList, int currentLevel) {
        // The column defines the non-abstract headers of its level. Its label is the open-node
        // label when all open nodes there share one label, else EMPTY_COL_LABEL. Example: open
        // nodes labelled X and Y give EMPTY_COL_LABEL, and a single X gives X.
        Map<String, JViewHeader> rowListByLevel = filterByLevel(rowList, currentLevel);
        if (!rowListByLevel.isEmpty()) {
            JViewColumn newCol = new JViewColumn();
            newCol.setHeaderTypeId(null);
            newCol.setTypeLabel(COLUMN_ROW_HIERARCHY);
            newCol.setOrder(currentLevel);
            newCol.setDefines(rowListByLevel.entrySet().stream()
                    .filter(entry -> !entry.getValue().isAbstract())
                    .map(Map.Entry::getKey).collect(Collectors.toList()));

            String label = rowListByLevel.values().stream()
                    .filter(JViewHeader::isOpenNode)
                    .map(JViewHeader::getLabel).distinct()
                    .findFirst()
                    .orElse(EMPTY_COL_LABEL);
            Set<String> labels = rowListByLevel.values().stream()
                    .filter(JViewHeader::isOpenNode)
                    .map(JViewHeader::getLabel)
                    .collect(Collectors.toSet());
            if (labels.size() > 1) {
                label = EMPTY_COL_LABEL;
            }
            //имеется ли хэш для справочника
            long count = rowListByLevel.values().stream().filter(JViewHeader::isDictionary).count();
            // If the level has a dictionary header with a stored reference column, the column
            // becomes a dictionary column labelled after that reference column and records its own
            // id there.
            if (count > 0) {
                for (Map.Entry<String, JViewHeader> value : rowListByLevel.entrySet()) {
                    JViewHeader jViewHeader = value.getValue();
                    if (!viewHeaderAndExtRefColumn.containsKey(jViewHeader)) continue;
                    JCoreExternalReferenceColumn column = viewHeaderAndExtRefColumn.get(jViewHeader);
                    label = column.getLabel();
                    column.setIdColumn(newCol.getId());
                    newCol.setTypeLabel(COLUMN_DICTIONARY);
                    newCol.setChildren(new ArrayList<>());
                    newCol.setHeaderTypeId("");
                    break;
                }
            }

            // The first header of the level with an external reference records this column's id on
            // that reference, and writeExtRefForRow uses it to find the key column.
            Optional<JViewHeader> first = rowListByLevel.values().stream()
                    .filter(header -> header.getExternalReference() != null)
                    .findFirst();
            if (first.isPresent()) {
                externalReferences.get(first.get().getExternalReference()).setIdColumn(newCol.getId());
            }

            newCol.setLabel(label);
            // Hierarchy columns end with null children.
            newCol.setChildren(null);

            return newCol;
        }
        return null;
    }

    /**
     * Filter Map by parentId
     * @param aMap
     * @param parentId
     * @return
     */
    private static Map<String, JViewHeader> filterByParent(Map<String, JViewHeader> aMap, String parentId) {
        // A null parentId selects top-level headers; otherwise parents are compared ignoring case.
        // Input order is kept.
        return aMap.entrySet().stream()
                .filter(entry -> parentId == null
                        ? entry.getValue().getParentId() == null
                        : entry.getValue().getParentId() != null && entry.getValue().getParentId().equalsIgnoreCase(parentId))
                .collect(
                        LinkedHashMap::new,
                        (map, entry) -> map.put(entry.getKey(), entry.getValue()),
                        HashMap::putAll
                );
    }

    /**
     * Returns the non-dictionary children of parentId. When every child is a dictionary header, it
     * descends through the first child instead, so generated dictionary chains are skipped.
     * Example: H→d1→d2→X, with d1 and d2 dictionary headers, gives X for H.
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

        if (!childrenEntries.isEmpty() && allAreDictionaries) {
            String nextChildId = childrenEntries.get(0).getKey();
            return filterByParentWithoutDictionary(map, nextChildId);
        }

        return map.entrySet().stream()
                .filter(entry -> parentId == null
                        ? entry.getValue().getParentId() == null
                        : entry.getValue().getParentId() != null && entry.getValue().getParentId().equalsIgnoreCase(parentId))
                .filter(entry -> !entry.getValue().isDictionary())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (v1, v2) -> { throw new IllegalStateException("Duplicate key"); },
                        LinkedHashMap::new));
    }

    /**
     * Headers whose level equals level, in input order.
     */
    private static Map<String, JViewHeader> filterByLevel(Map<String, JViewHeader> aMap, int level) {
        return aMap.entrySet().stream()
                .filter(entry -> entry.getValue().getLevel() == level)
                .collect(
                        LinkedHashMap::new,
                        (map, entry) -> map.put(entry.getKey(), entry.getValue()),
                        HashMap::putAll);
    }

    /**
     * Drops only headers that are both open and abstract.
     */
    private static Map<String, JViewHeader> filterNonOpenOrNonAbstract(Map<String, JViewHeader> aMap) {
        return aMap.entrySet().stream()
                .filter(entry -> !entry.getValue().isOpenNode() || !entry.getValue().isAbstract())
                .collect(
                        LinkedHashMap::new,
                        (map, entry) -> map.put(entry.getKey(), entry.getValue()),
                        HashMap::putAll);
    }

    /**
     * Flattens a core header tree into an ordered map of id to view header, each header followed
     * by its descendants, and changes the core tree on the way. For columns, a header with an
     * external reference gets one generated dictionary sibling per reference column right after
     * it, which this loop then visits because the list grew. For rows above deepLevel, open nodes
     * with a reference get a dictionary chain. Non-abstract, non-open headers with children get a
     * dummy first child. A repeated id keeps its first entry.
     */
    private static Map<String, JViewHeader> getViewHeaderType(List<JCoreHeader> coreHeaders, String parentId , int currentLevel, boolean isRow, int deepLevel) {
        Map<String, JViewHeader> viewHeaderTypes = new LinkedHashMap<>();
        if (coreHeaders == null) return viewHeaderTypes;
        for(int i = 0; i < coreHeaders.size(); i++) {
            JCoreHeader coreHeader = coreHeaders.get(i);
            //генерация columnTypes id для External_references который живет на уровне с концептом
            if (coreHeader.getExternalReference() != null && !isRow) {
                List<JCoreHeader> list = generateColumnTypesForExternalReference(coreHeader);
                int indexOf = coreHeaders.indexOf(coreHeader);
                coreHeaders.addAll(indexOf + 1, list);
            }

            if (isRow) {
                if (coreHeader.isOpenNode() && currentLevel < deepLevel) {
                    if (coreHeader.getExternalReference() != null) {
                        generateNodeReferenceBook(coreHeader);//генерация узлов для динамического узлоа и при наличии у него справочника
                        createNodeForOpenDimNotLast(coreHeader); // Генерация узла для открытой размерности
                    }
                }
                if (!coreHeader.isAbstract() && !coreHeader.isOpenNode() && currentLevel < deepLevel) {
                    if (!coreHeader.getChildren().isEmpty() && !coreHeader.isDictionary()) {
                        // The dummy child is a blank, non-abstract first child listed in
                        // emptyNodes, copying the parent's constraint and cell settings. Its row
                        // is shared with the parent's value, and since row chains stop at
                        // emptyNodes, a fact whose row chain ends at the parent lands on that row.
                        String id = UUID.randomUUID().toString();
                        emptyNodes.add(id);
                        JCoreHeader coreHeaderChild = new JCoreHeader();
                        coreHeaderChild.setAbstract(false);
                        coreHeaderChild.setDisabledCells(coreHeader.getDisabledCells());
                        coreHeaderChild.setConstraint(coreHeader.getConstraint());
                        coreHeaderChild.setOpenNode(coreHeader.isOpenNode());
                        coreHeaderChild.setRcCode(coreHeader.getRcCode());
                        coreHeaderChild.setFactName(coreHeader.getFactName());
                        coreHeaderChild.setId(id);
                        coreHeaderChild.setLabel("");
                        coreHeaderChild.setNonAbstractDummyChild(true);
                        coreHeaderChild.setChildren(new ArrayList<>());
                        coreHeader.getChildren().add(0, coreHeaderChild);
                    }
                }
            }
            JViewHeader viewHeaderType = new JViewHeader()
                    .setRegistryTable(coreHeader.isRegistryTable())
                    .setExternalReference(coreHeader.getExternalReference())
                    .setDictionary(coreHeader.isDictionary())
                    .setLevel(currentLevel)
                    .setRcCode(coreHeader.getRcCode())
                    .setFactName(coreHeader.getFactName())
                    .setOpenNode(coreHeader.isOpenNode())
                    .setLabel(coreHeader.getLabel())
                    .setAbstract(coreHeader.isAbstract())
                    .setNonAbstractDummyChild(coreHeader.isNonAbstractDummyChild())
                    .setConstraint(coreHeader.getConstraint())
                    .setDisabledCells(coreHeader.getDisabledCells())
                    .setHeaderHint(coreHeader.getHeaderHint())
                    .setParentId(parentId);
            if (coreHeader.isDictionary()) {
                // Dictionary headers get the reference column stored under their id, or null when
                // none was generated for it.
                viewHeaderAndExtRefColumn.put(viewHeaderType, idJCoreHeaderAndExtRefColumn.get(coreHeader.getId()));
            }
            Map<String, JViewHeader> children = getViewHeaderType(coreHeader.getChildren(), coreHeader.getId(),
                    viewHeaderType.getLevel()+1, isRow, deepLevel);

            viewHeaderType.setOpenChildrenTypes(coreHeader.getChildren().stream()
                    .filter(JCoreHeader::isOpenNode)
                    .map(JCoreHeader::getId)
                    .collect(Collectors.toList()));
            viewHeaderType.setIsParent(!children.isEmpty());
            // A later header whose id is already present, ignoring case, is dropped along with its
            // subtree.
            if (viewHeaderTypes.keySet().stream().noneMatch(entry -> entry.equalsIgnoreCase(coreHeader.getId()))) {
                viewHeaderTypes.put(coreHeader.getId(), viewHeaderType);
                viewHeaderTypes.putAll(children);
            }
        }
        return viewHeaderTypes;
    }

    /**
     * Generates one blank dictionary header, with a random id, per reference column. It records
     * the reference's key field for the header, the generated ids under the header id, and the
     * reference column for each generated id. createCellValuesForExternalReferenceInConcept then
     * uses these to derive the generated columns' cells.
     */
    private static List<JCoreHeader> generateColumnTypesForExternalReference(JCoreHeader coreHeader) {
        JCoreExternalReference book = externalReferences.get(coreHeader.getExternalReference());
        List<JCoreHeader> coreHeaders = new ArrayList<>();
        idRowAndKeyForExternalReferenceBooks.put(coreHeader.getId(), book.getKey());
        idColumnAndNodeExternalReferenceIdsForConcept.put(coreHeader.getId(), new ArrayList<>());
        for (int i = 0; i < book.getColumns().size(); i++) {
            String idNew = UUID.randomUUID().toString();
            JCoreHeader refExtColumn = new JCoreHeader();
            refExtColumn.setAbstract(false);
            refExtColumn.setDisabledCells(coreHeader.getDisabledCells());
            refExtColumn.setConstraint(coreHeader.getConstraint());
            refExtColumn.setOpenNode(false);
            refExtColumn.setRcCode(coreHeader.getRcCode());
            refExtColumn.setId(idNew);
            refExtColumn.setDictionary(true);
            refExtColumn.setLabel("");
            refExtColumn.setChildren(new ArrayList<>());
            coreHeaders.add(refExtColumn);
            idJCoreHeaderAndExtRefColumn.put(idNew, book.getColumns().get(i));
            idColumnAndNodeExternalReferenceIdsForConcept.get(coreHeader.getId()).add(refExtColumn.getId());
        }
        return coreHeaders;
    }

    /**
     * Если есть ссылка на книгу перечисление то надо создать иерархию из справочников
     *
     * @param coreHeader
     */
    private static void generateNodeReferenceBook(JCoreHeader coreHeader) {
        // Inserts a chain of dictionary nodes between the header and its children, one per
        // reference column, all abstract except the last. Their ids are prefixed with dict_ and
        // listed in emptyNodes. Example: two reference columns turn H→C into H→d1→d2→C, with d1
        // abstract and d2 not. Each parent's children become a one-element immutable list.
        if (coreHeader.getExternalReference() != null) {
            JCoreExternalReference book = externalReferences.get(coreHeader.getExternalReference());
            idRowAndKeyForExternalReferenceBooks.put(coreHeader.getId(), book.getKey());
            for (int i = 0; i < book.getColumns().size(); i++) {
                String idNew = "dict_" + UUID.randomUUID().toString();
                emptyNodes.add(idNew);
                JCoreHeader coreHeaderChild = new JCoreHeader();
                coreHeaderChild.setAbstract(book.getColumns().size() - 1 != i);
                coreHeaderChild.setDisabledCells(coreHeader.getDisabledCells());
                coreHeaderChild.setConstraint(coreHeader.getConstraint());
                coreHeaderChild.setOpenNode(false);
                coreHeaderChild.setRcCode(coreHeader.getRcCode());
                coreHeaderChild.setId(idNew);
                coreHeaderChild.setDictionary(true);
                coreHeaderChild.setLabel("");
                List<JCoreHeader> children = coreHeader.getChildren();
                if (children != null) {
                    coreHeader.setChildren(List.of(coreHeaderChild));
                    coreHeaderChild.setChildren(children);
                } else {
                    coreHeaderChild.setChildren(new ArrayList<>());
                    coreHeader.getChildren().add(0, coreHeaderChild);
                }
                coreHeader = coreHeaderChild;
                idJCoreHeaderAndExtRefColumn.put(idNew, book.getColumns().get(i));
            }
        }
    }

    /**
     * Gives a childless open node one blank non-abstract child, listed in emptyNodes; headers with
     * children are left alone.
     */
    private static void createNodeForOpenDimNotLast(JCoreHeader coreHeader) {
        if (!coreHeader.getChildren().isEmpty()) return;
        String idNew = UUID.randomUUID().toString();
        emptyNodes.add(idNew);
        JCoreHeader coreHeaderChild = new JCoreHeader();
        coreHeaderChild.setAbstract(false);
        coreHeaderChild.setDisabledCells(coreHeader.getDisabledCells());
        coreHeaderChild.setConstraint(coreHeader.getConstraint());
        coreHeaderChild.setOpenNode(false);
        coreHeaderChild.setRcCode(coreHeader.getRcCode());
        coreHeaderChild.setId(idNew);
        coreHeaderChild.setLabel("");
        coreHeaderChild.setChildren(new ArrayList<>());
        coreHeader.getChildren().add(0, coreHeaderChild);
    }

    /**
     * Рекурсивно определяет максимальный уровень вложенности для заголовков
     *
     * @param rows
     * @return
     */
    private static int calculateLevels(List<JCoreHeader> rows, int currentLevel) {
        if (rows == null || rows.isEmpty()) {
            // An empty list returns the parent's level, so a leaf at level n yields n. A header
            // with an external reference pushes its children down by the number of reference
            // columns, because generated dictionary nodes sit between them. Example: R with a
            // two-column reference and one leaf child C gives 3, for R→d1→d2→C.
            return currentLevel - 1;
        } else {
            int maxLevel = 0;
            for (JCoreHeader row : rows) {
                // Получаем количество колонок внешней ссылки, чтобы правильно рассчитать максимальный уровень
                int refSize = row.getExternalReference() == null 
                    ? 0 
                    : externalReferences.get(row.getExternalReference()).getColumns().size();
                
                int childLevel = calculateLevels(row.getChildren(), currentLevel + 1 + refSize);
                maxLevel = Math.max(maxLevel, childLevel);
            }
            return maxLevel;
        }
    }

    /**
     * Распределяет ограничения по вложенным заголовкам
     *
     * @param constraint
     * @param rows
     */
    private static void setConstraint(Constraint constraint, List<JCoreHeader> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        for (JCoreHeader row : rows) {
            // The constraint passed along is filled from the first header in the list that has
            // one, then carries on to later siblings that have none. Each header passes its own,
            // possibly inherited, constraint to its children. Example: siblings A with c1 and B
            // without, under no parent constraint, leave B with c1.
            if (constraint == null) {
                constraint = row.getConstraint();
            }
            if (row.getConstraint() == null) {
                row.setConstraint(constraint);
            }
            setConstraint(row.getConstraint(), row.getChildren());
        }
    }

    /**
     * Builds a core row chain from the row's values column by column, passing over dictionary
     * columns. It ends at a missing value or at a non-static value with an empty title. Static
     * values add a link without a value, others carry their dictionary id. Unlike
     * coreCoordinateFromRow it uses plain column indexes and no core chain to bound it.
     */
    private static JCoreCoordinate coreCoordinateFromRowForCore(JViewRow row, List<JViewColumn> columns, int level) {
        if (columns.size() <= level) {
            return null;
        }
        JViewColumn col = columns.get(level);

        while (col.getTypeLabel().equals(COLUMN_DICTIONARY)) {
            level++;
            if (level == columns.size()) return null;
            col = columns.get(level);
        }
        JViewValue val = row.getColumnValues().get(col.getId());
        if (val == null) {
            return null;
        } else if (val.getTitle().isEmpty() && !val.getValueType().equalsIgnoreCase(VALUE_STATIC)) {
            return null;
        }

        JCoreCoordinate newCoord = new JCoreCoordinate();
        newCoord.setId(val.getRowHeaderTypeId());
        if (!val.getValueType().equalsIgnoreCase(VALUE_STATIC)) {
            newCoord.setValue(val.getDictionaryId());
        }
        level++;
        newCoord.setChild(coreCoordinateFromRowForCore(row, columns, level));
        return newCoord;

    }

    /**
     * The view shares the input's enum map, so each registry table's enums are added to that same
     * map only when their id is not present.
     */
    private static void setEnums(JsonCore input, JsonView output) {
        output.setEnums(input.getEnums());

        for (Map.Entry<String, List<JEnum>> enums : output.getEnums().entrySet()) {
            output.getEnums().putIfAbsent(enums.getKey(), enums.getValue());
        }

        for (JsonCore core : input.getReestrTables().values()) {
            for (Map.Entry<String, List<JEnum>> enums : core.getEnums().entrySet()) {
                output.getEnums().putIfAbsent(enums.getKey(), enums.getValue());
            }
        }
    }

    /**
     * Applies only to the extended form with registry tables. Headers that link registry tables,
     * at any depth, get copies of those tables' column headers with new ids inserted right after
     * them. Registry cells are then placed under those copies, in general rows whose cell in the
     * linking column holds the registry row's open text, and added to the input cells.
     */
    private static void putRegistryTable(JsonCore input, boolean isShowExtendedForm) {
        if (!isShowExtendedForm) { return; }
            if (input.getReestrTables()==null || input.getReestrTables().isEmpty()) return;
        Map<String, List<String>> idColAndIdRegTable = new HashMap<>();
        //Храним в каком заголовке какие были идентификаторы
        Map<String,Map<String,Map<String,String>>> idColAndIdRewriteColumn = new HashMap<>();
        for (int i = 0; i < input.getColumns().size(); i++) {
            JCoreHeader jCoreHeader = input.getColumns().get(i);
            if (jCoreHeader.getReestrLinkId() != null) {
                idColAndIdRegTable.put(jCoreHeader.getId(),jCoreHeader.getReestrLinkId());
                for (int j = 0; j < jCoreHeader.getReestrLinkId().size(); j++) {
                    Map<String, String> oldNewId = new HashMap<>();
                    List<JCoreHeader> coreHeaders = fillHeaderOnDeep(input.getReestrTables().get(jCoreHeader.getReestrLinkId().get(j)), oldNewId);
                    idColAndIdRewriteColumn.computeIfAbsent(jCoreHeader.getId(), k -> new HashMap<>()).put(jCoreHeader.getReestrLinkId().get(j),oldNewId);
                    input.getColumns().addAll(i+1, coreHeaders);
                    // Skips past the inserted copies so they are not scanned. Example: a link at
                    // index 2 to a table with three top columns puts copies at 3 to 5, and the
                    // scan resumes at 6.
                    i = i + coreHeaders.size();
                }
            } else {
                insertRegistryHeaders(jCoreHeader, input, idColAndIdRegTable, idColAndIdRewriteColumn);
            }
        }

        // For each non-registry top column, the paths from it down to each linking header; columns
        // with no link are left out.
        Map<String,List<List<String>>> nodeTrees  = new LinkedHashMap<>();
        for (int i = 0; i < input.getColumns().size(); i++) {
            if (!input.getColumns().get(i).isRegistryTable()) {
                List<List<String>> nodeTree = buildHeaderTrees(input.getColumns().get(i));
                if (!nodeTree.isEmpty()) {
                    nodeTrees.put(input.getColumns().get(i).getId(), nodeTree);
                }
            }
        }

        List<JCellValue> result = new ArrayList<>();
        for (Map.Entry<String, List<List<String>>> pair : nodeTrees.entrySet()) {
            List<List<String>> paths = pair.getValue();
            for (List<String> path : paths) {
                // The last path element is the linking header; removing it leaves its ancestors,
                // which become the outer links of the new column chains.
                String idColumn = path.get(path.size() - 1);
                path.remove(idColumn);
                for (String idRegTable : idColAndIdRegTable.get(idColumn)) {
                    Map<String, List<JCellValue>> idRowOpenDimAndCellValues = getValueColumn(input, idColumn, idRegTable);
                    for (Map.Entry<String, List<JCellValue>> idRowOpenDimAndCellValue : idRowOpenDimAndCellValues.entrySet()) {
                        String idRowOpenDim = idRowOpenDimAndCellValue.getKey();
                        // The row header that owns the open key; keys that no row header owns are
                        // skipped.
                        String idRow = getIdRow(input.getOpenDimensions(), idRowOpenDim);
                        if (idRow.isEmpty()) continue;
                        List<JCellValue> values = idRowOpenDimAndCellValue.getValue();
                        for (JCellValue jCellValue : values) {
                            JCoreCoordinate row = jCellValue.getKey().getRow();
                            row.setId(idRow);
                            row.setValue(idRowOpenDim);
                            JCoreCoordinate column = jCellValue.getKey().getColumn();
                            rewriteOldColumnId(column, idColAndIdRewriteColumn.get(idColumn).get(idRegTable));
                            // Wraps the renamed column chain in the ancestor links, the first
                            // without a value set and the others with an empty value. Example:
                            // ancestors T and S give T→S→renamed chain; with no ancestors the
                            // renamed chain is used as is.
                            JCoreCoordinate cores = new JCoreCoordinate();
                            JCoreCoordinate copy = cores;
                            for (int j = 0; j < path.size(); j++) {
                                if (j == 0) copy.setId(path.get(j));
                                if (!(path.size()-1 == j)) {
                                    JCoreCoordinate coreChild = new JCoreCoordinate(path.get(j + 1),"");
                                    copy.setId(path.get(j));
                                    copy.setChild(coreChild);
                                    copy = coreChild;
                                }
                                if (j == path.size() - 1) {
                                    copy.setChild(column);
                                    jCellValue.getKey().setColumn(cores);
                                }
                            }
                        }
                        result.addAll(values);
                    }
                }
            }
        }

        input.getCellValues().addAll(result);
    }

    /**
     * Marks the extended form as available whenever registry tables exist. When it is shown, each
     * row header linking registry tables gets the table's columns inserted after the hierarchy
     * column of its level. Its cells are placed on general rows with the same open text.
     */
    private static void insertFactInDimensions(JsonCore input, JsonView output, boolean isShowExtendedForm) {
        if (input.getReestrTables()==null || input.getReestrTables().isEmpty()) return;
        output.setExtendedFormParam(new ExtendedFormParam(true,isShowExtendedForm));
        if (!isShowExtendedForm) return;
        Map<Integer, Map<String, List<String>>> levelInsertRegTables = findRegistryLinksByLevel(input.getRows());
        if (levelInsertRegTables.isEmpty()) return;
        // levelColumn starts as the identity over the hierarchy columns and shifts as columns are
        // inserted.
        long count = output.getColumns().stream().filter(jViewColumn -> jViewColumn.getTypeLabel().equals(COLUMN_ROW_HIERARCHY)).count();
        for (int i = 0; i < count; i++) {
            levelColumn.put(i, i);
        }
        List<JCellValue> resultCellValues = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, List<String>>> levelInsertRegTable : levelInsertRegTables.entrySet()) {
            Integer level = levelInsertRegTable.getKey();
            for (Map.Entry<String, List<String>> row : levelInsertRegTable.getValue().entrySet()) {
                String rowTypesId = row.getKey();
                for (String regTableId : row.getValue()) {
                    Map<String, List<List<JCellValue>>> mapCellValuesRegTables = getCellValues(rowTypesId, regTableId, input);
                    JsonCore core = input.getReestrTables().get(regTableId);
                    // Old to new ids of this copy of the table's columns, used to rename the
                    // registry cells.
                    Map<String, String> oldNewIdColumns = new HashMap<>();
                    List<JCoreHeader> insertColumns = fillHeaderOnDeep(core, oldNewIdColumns);
                    int deepLevelColumns = calculateLevels(input.getColumns(), 0);
                    Map<String, JViewHeader> viewHeaderType = getViewHeaderType(insertColumns, null, 0, false, deepLevelColumns);
                    List<JViewColumn> viewColumnsFromColumnTypes = getViewColumnsFromColumnTypes(viewHeaderType, null, viewHeaderType.size(),null);
                    // Deeper levels move right by the number of inserted top columns. Example:
                    // three hierarchy levels and a link at level 0 with two top columns turn
                    // {0:0,1:1,2:2} into {0:0,1:3,2:4}, and the columns go in at index 1.
                    for (int i = level; i < count - 1; i++) {
                        levelColumn.put(i + 1, levelColumn.get(i + 1) + insertColumns.size());
                    }
                    output.getColumnTypes().putAll(viewHeaderType);
                    output.getColumns().addAll(levelColumn.get(level) + 1, viewColumnsFromColumnTypes);
                    for (Map.Entry<String, List<List<JCellValue>>> mapCellValuesRegTable : mapCellValuesRegTables.entrySet()) {
                        String idOpenDimGenTable = mapCellValuesRegTable.getKey();
                        List<List<JCellValue>> cellValuesRegTables = mapCellValuesRegTable.getValue();
                        for (List<JCellValue> cellValuesRegTable : cellValuesRegTables) {
                            for (JCellValue cell : cellValuesRegTable) {
                                JCoreCoordinate column = cell.getKey().getColumn();
                                while (column != null) {
                                    // Renames the registry cell's column chain to the copied ids.
                                    column.setId(oldNewIdColumns.get(column.getId()));
                                    column = column.getChild();
                                }
                                // Any general cell whose row chain holds this open key supplies
                                // the row chain, cut after that key's link, and the z-axis for the
                                // registry cell.
                                Optional<JCellValue> cellValue = input.getCellValues().stream().filter(jCellValue -> {
                                    JCoreCoordinate coordinate = jCellValue.getKey().getRow();
                                    while (coordinate != null) {
                                        if (coordinate.getValue().equals(idOpenDimGenTable)) return true;
                                        coordinate = coordinate.getChild();
                                    }
                                    return false;
                                }).findAny();
                                if (cellValue.isEmpty()) continue;
                                JCoreCoordinate coordinate = cellValue.get().getKey().getRow();
                                JCoreCoordinate coreCoordinate = coreCoordinateForRow(coordinate, idOpenDimGenTable);
                                cell.getKey().setRow(coreCoordinate);
                                cell.getKey().setZAxis(cellValue.get().getKey().getZAxis());
                                resultCellValues.add(cell);
                            }
                        }
                    }
                }
            }
        }

        input.getCellValues().addAll(resultCellValues);
    }

    /**
     * Pairs the general table's open keys for rowTypesId with registry rows by text. General keys
     * used in cells give their texts, and registry open keys of the registry's first row header
     * with one of those texts are kept. Each general key then maps to copies of the cells of each
     * registry key with the same text, one list per registry key. The result is empty when either
     * side has no open values for those headers.
     */
    private static Map<String, List<List<JCellValue>>> getCellValues(String rowTypesId, String regTableId, JsonCore input) {
        Map<String, List<List<JCellValue>>> result = new HashMap<>();
        if (!input.getOpenDimensions().containsKey(rowTypesId)) return result;
        List<String> keyOpenDim = input.getCellValues().stream().map(jCellValue -> {
            JCoreCoordinate row = jCellValue.getKey().getRow();
            while (row != null) {
                if (row.getId().equals(rowTypesId)) {
                    return row.getValue();
                } else if (row.getChild() == null) {
                    break;
                }
                row = row.getChild();
            }
            return "";
        }).collect(Collectors.toList());
        Map<String, String> resultOpenDimGenTable = new HashMap<>();
        for (Map.Entry<String, String> row : input.getOpenDimensions().get(rowTypesId).entrySet()) {
            if (keyOpenDim.contains(row.getKey())) {
                resultOpenDimGenTable.put(row.getKey(), row.getValue());
            }
        }
        JsonCore regTable = input.getReestrTables().get(regTableId);
        Map<String, String> resultOpenDimRegTable = new HashMap<>();
        if (regTable.getOpenDimensions().get(regTable.getRows().get(0).getId()) == null) return result;
        for (Map.Entry<String, String> row : regTable.getOpenDimensions().get(regTable.getRows().get(0).getId()).entrySet()) {
            if (resultOpenDimGenTable.containsValue(row.getValue())) {
                resultOpenDimRegTable.put(row.getKey(), row.getValue());
            }
        }
        for (Map.Entry<String, String> rowGen : resultOpenDimGenTable.entrySet()) {
            List<String> temp = new ArrayList<>();
            for (Map.Entry<String, String> rowReg : resultOpenDimRegTable.entrySet()) {
                if (rowGen.getValue().equals(rowReg.getValue())) {
                    temp.add(rowReg.getKey());
                }
            }
            List<List<JCellValue>> cellValues = new ArrayList<>();
            for (String id : temp) {
                // Registry cells are matched by the value of the first link of their row chain.
                List<JCellValue> collect = regTable.getCellValues().stream().filter(jCellValue -> jCellValue.getKey().getRow().getValue().equals(id)).collect(Collectors.toList());
                if (collect.isEmpty()) continue;
                List<JCellValue> collectResult = new ArrayList<>();
                for (JCellValue cell : collect) {
                    collectResult.add(new JCellValue(cell));
                }
                cellValues.add(collectResult);
            }
            result.put(rowGen.getKey(), cellValues);
        }
        return result;
    }

    /**
     * Copies the chain down to and including the first link whose value equals idOpenDim, dropping
     * deeper links; the whole chain is copied when none does. Example: A with g1, then B, then C,
     * cut at g1, gives A alone.
     */
    private static JCoreCoordinate coreCoordinateForRow(JCoreCoordinate oldCoordinate, String idOpenDim) {
        if (oldCoordinate == null) return null;
        JCoreCoordinate coordinate = new JCoreCoordinate();
        coordinate.setId(oldCoordinate.getId());
        coordinate.setValue(oldCoordinate.getValue());
        if (idOpenDim.equals(oldCoordinate.getValue())) return coordinate;
        coordinate.setChild(coreCoordinateForRow(oldCoordinate.getChild(), idOpenDim));
        return coordinate;
    }

    /**
     * Replaces every link id with its mapped new id.
     */
    private static void rewriteOldColumnId(JCoreCoordinate column, Map<String, String> oldNewId) {
        while (column != null) {
            column.setId(oldNewId.get(column.getId()));
            if (column.getChild() == null) break;
            column = column.getChild();
        }
    }

    /**
     * Gives the header and all its descendants random new ids, recording old to new in oldNewId.
     */
    private static void cloneColumnIdAny(JCoreHeader node, Map<String, String> oldNewId) {
        String newId = String.valueOf(UUID.randomUUID());
        oldNewId.put(node.getId(),newId);
        node.setId(newId);
        if (node.getChildren().isEmpty()) {
            return;
        }
        List<JCoreHeader> children = node.getChildren();
        for (JCoreHeader child : children) {
            cloneColumnIdAny(child, oldNewId);
        }
    }

    /**
     * Returns the first row header whose open-dimension map holds the key, or an empty string when
     * none does.
     */
    private static String getIdRow(Map<String, Map<String, String>> openDimensions, String idRowOpenDim) {
        for (Map.Entry<String, Map<String, String>> idRowOpenDimAndCellValue : openDimensions.entrySet()) {
            Map<String, String> value = idRowOpenDimAndCellValue.getValue();
            if (value.containsKey(idRowOpenDim)) {
                return idRowOpenDimAndCellValue.getKey();
            }
        }
        return "";
    }

    /**
     * Copies each top column header of the registry table, marks the copy's subtree as registry
     * and gives it fresh ids.
     */
    private static List<JCoreHeader> fillHeaderOnDeep(JsonCore input, Map<String, String> oldNewId) {
        List<JCoreHeader> coreHeaders = new ArrayList<>();
        for (int j = 0; j < input.getColumns().size(); j++) {
            JCoreHeader newHeader = new JCoreHeader(input.getColumns().get(j));
            setRegistryTableTrue(newHeader);
            cloneColumnIdAny(newHeader, oldNewId);
            coreHeaders.add(newHeader);
        }
        return coreHeaders;
    }

    /**
     * Applies the insertion from the top-level loop of putRegistryTable to children at any depth.
     * The index jumps past the copies, so only original children are recursed into.
     */
    private static void insertRegistryHeaders(JCoreHeader node, JsonCore input,
                                              Map<String, List<String>> idColAndIdRegTable,
                                              Map<String,Map<String,Map<String,String>>> idColAndIdRewriteColumn
    ) {
        if (node.getChildren().isEmpty()) {
            return;
        }
        List<JCoreHeader> children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            JCoreHeader child = children.get(i);
            if (child.getReestrLinkId() != null) {
                idColAndIdRegTable.put(child.getId(),child.getReestrLinkId());
                for (int j = 0; j < child.getReestrLinkId().size(); j++) {
                    Map<String, String> oldNewId = new HashMap<>();
                    List<JCoreHeader> coreHeaders = fillHeaderOnDeep(input.getReestrTables().get(child.getReestrLinkId().get(j)), oldNewId);
                    idColAndIdRewriteColumn.computeIfAbsent(child.getId(), k -> new HashMap<>()).put(child.getReestrLinkId().get(j),oldNewId);
                    node.getChildren().addAll(i + 1, coreHeaders);
                    i = i +coreHeaders.size();
                }
            }
            insertRegistryHeaders(child, input, idColAndIdRegTable, idColAndIdRewriteColumn);
        }
    }

    /**
     * Registry cells are grouped by their top row value, the open key, and general cells whose
     * column chain ends at idColumn by their value. For each registry open key whose text equals
     * such a value and has cells, every matching general cell gets copies of those cells with its
     * own z-axis. The copies are keyed by the general cell's top row value, and a later match for
     * the same key replaces the earlier one.
     */
    private static Map<String, List<JCellValue>> getValueColumn(final JsonCore input, final String idColumn, final String idRegTable) {
        JsonCore regTable = input.getReestrTables().get(idRegTable);
        Map<String, List<JCellValue>> collect = regTable.getCellValues().stream().collect(Collectors.groupingBy(jCellValue -> jCellValue.getKey().getRow().getValue()));
        Map<String, List<JCellValue>> idValueOpenDim = input.getCellValues().stream().filter(jCellValue -> {
            JCoreCoordinate column = jCellValue.getKey().getColumn();
            while (column != null) {
                // Only a chain whose last link is idColumn counts.
                if (column.getId().equals(idColumn) && column.getChild() == null) {
                    return true;
                } else if (column.getChild() == null) {
                    break;
                }
                column = column.getChild();
            }
            return false;
        }).collect(Collectors.groupingBy(jCellValue -> jCellValue.getValueInfo().getValue(), Collectors.mapping(jCellValue -> jCellValue, Collectors.toList())));
        Map<String, List<JCellValue>> valueOpenDimAndRegCells = new HashMap<>();
        for (Map<String, String> openDims : regTable.getOpenDimensions().values()) {
            for (Map.Entry<String, String> openDim : openDims.entrySet()) {
                if (idValueOpenDim.containsKey(openDim.getValue())) {
                    List<JCellValue> jCellValue = collect.get(openDim.getKey());
                    if (jCellValue == null) continue;
                    List<JCellValue> listsOpenDimIds = idValueOpenDim.get(openDim.getValue());
                    for (JCellValue id : listsOpenDimIds) {
                        List<JCellValue> clones = new ArrayList<>();
                        for (JCellValue cell : jCellValue) {
                            JCellValue clone = new JCellValue(cell);
                            clone.getKey().setZAxis(id.getKey().getZAxis());
                            clones.add(clone);
                        }
                        valueOpenDimAndRegCells.put(id.getKey().getRow().getValue(), clones);
                    }
                }
            }
        }
        return valueOpenDimAndRegCells;
    }

    /**
     * Marks the header and all its descendants as registry headers.
     */
    private static void setRegistryTableTrue(JCoreHeader node) {
        node.setRegistryTable(true);
        if (node.getChildren().isEmpty()) {
            return;
        }
        List<JCoreHeader> children = node.getChildren();
        for (JCoreHeader child : children) {
            setRegistryTableTrue(child);
        }
    }

    /**
     * Paths of ids from parent to each descendant that links registry tables; a branch stops at
     * its first linking header. Example: T with children S, which has a linking child L, and U
     * gives [[T,S,L]]; a tree without links gives an empty list.
     */
    private static List<List<String>> buildHeaderTrees(final JCoreHeader parent) {
        return findPathToLinks(parent, new LinkedList<>());
    }

    private static List<List<String>> findPathToLinks(final JCoreHeader parent, final List<String> path) {
        final List<String> list = new ArrayList<>(path);
        list.add(parent.getId());
        if (parent.getReestrLinkId() != null) {
            List<List<String>> result = new LinkedList<>();
            result.add(list);
            return result;
        } else {
            List<List<String>> results = new LinkedList<>();
            for (JCoreHeader child : parent.getChildren()) {
                results.addAll(findPathToLinks(child, list));
            }
            return results;
        }
    }


    /**
     * Records each linking header of the subtree, with its link ids, in a single-entry map under a
     * level counter. The counter starts at the given level and goes up by one before each child is
     * visited. A later entry under the same counter replaces the earlier one.
     */
    private static Map<Integer, Map<String, List<String>>> findRegistryLinkNodes(JCoreHeader parent, Map<Integer, Map<String, List<String>>> result,int level) {
        if (parent.getReestrLinkId() != null) {
            Map<String, List<String>> map = new HashMap<>();
            map.put(parent.getId(),parent.getReestrLinkId());
            result.put(level, map);
        }
        for (JCoreHeader child : parent.getChildren()) {
            level++;
            findRegistryLinkNodes(child, result, level);
        }
        return result;
    }

    /**
     * Merges the records of all top row headers into a TreeMap, so insertFactInDimensions handles
     * levels in ascending order; a level found again under a later header replaces the earlier
     * entry.
     */
    private static Map<Integer, Map<String, List<String>>> findRegistryLinksByLevel(final List<JCoreHeader> nodes) {
        Map<Integer, Map<String, List<String>>> result = new TreeMap<>();
        for (JCoreHeader node : nodes) {
            result.putAll(findRegistryLinkNodes(node, new HashMap<>(), 0));
        }
        return result;
    }

}
