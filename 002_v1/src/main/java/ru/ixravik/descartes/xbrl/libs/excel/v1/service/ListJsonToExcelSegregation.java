package ru.ixravik.descartes.xbrl.libs.excel.v1.service;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.descartes.xbrl.libs.excel.v1.model.ColumnCell;
import ru.ixravik.descartes.xbrl.libs.excel.v1.model.JsonCell;
import ru.ixravik.descartes.xbrl.libs.excel.v1.model.JsonRow;
import ru.ixravik.descartes.xbrl.libs.excel.v1.model.ValueCell;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JEnum;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewColumn;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewHeader;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewValue;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.LabelValue;

public class ListJsonToExcelSegregation {

    private JsonView jsonView;
    private Map<String, List<JsonRow>> rows;
    private XSSFWorkbook wb;
    /**
     * Value types treated as headers: they get the header style, are locked, and move the value
     * area's left edge.
     */
    private final Set<String> HEADER_TYPES = Set.of("valueRowHierarchy", "columnPredefined", "columnRowHierarchy");
    private final String COLUMN_REGISTRY_TABLE = "columnRegistryTable";
    private final static String COLUMN_DICTIONARY = "columnDictionary";
    private final String CONSTRAINTS_SHEET = "constraints";
    private Map<Cell, JsonCell> cells;
    private Map<String, XSSFSheet> sheets;
    private Map<String, ColumnCell> columns;
    private Map<String, Set<Integer>> typesOfColumnNumbers;
    private Map<String, String> enumReferences;
    private int maxColumnHeaderDepth;
    private Map<Sheet, ValuesAreaBoundaries> valuesAreaBoundaries;
    private int number;
    private List<String> allNamesSheets;
    private Row rowMetaData;

    /**
     * number and allNamesSheets live across views so sheet names stay unique. The returned stream
     * is the written ByteArrayOutputStream, and closing it keeps its bytes. Any failure is printed
     * and rethrown unchecked.
     */
    public static OutputStream convert(List<AbstractJson> jsonViews) {
        ListJsonToExcelSegregation converter = new ListJsonToExcelSegregation();
        converter.allNamesSheets = new ArrayList<>();
        try (XSSFWorkbook wb = converter.convertJson(jsonViews);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            wb.write(baos);
            return baos;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Конвертация json в excel с сегрегацией записи значений ячеек
     * @param jsonViews список в jsonView
     * @return книга excel со всеми данными о вьюшке
     */
    private XSSFWorkbook convertJson(List<AbstractJson> jsonViews) {
        wb = new XSSFWorkbook();
        for (AbstractJson view : jsonViews) {
            if (view instanceof JsonView) {
                jsonView = (JsonView) view;

                resetVariables();//необходимо сбрасывать так как берутся новые данные json (вьюшка)
                preparePOIData();

                // Column cells must be prepared before value cells. generateColumnData sets
                // maxColumnHeaderDepth and the columns map, and prepareValueCells takes its first
                // data row and column numbers from them.
                prepareColumnCells();
                prepareValueCells();
                // Rows and cells are created here. The write steps below call getRow and getCell
                // and expect them to exist, so this must run before them.
                generateFillArea();
                writeColumnCells();//поправка на оглавление
                writeValueCells();//запись значений с учетом "ленивости"
                // Runs after writeValueCells because it looks up the JsonCell stored in cells for
                // the top cell of each span.
                mergeOpenNodes();
                // Enum references must exist before addConstraints looks them up by enum id.
                generateEnumReferences();
                addConstraints();
                // Runs after the value and header styles are set, so the locked style replaces
                // them.
                addLocksForValuesArea();
                applyAutosize(30);
            }
        }
        // Done once after all views. Sheet indexes in sheet-index column 0 were recorded while
        // sheet-index sat at position 0, and checkSheetRole uses them with getSheetAt during the
        // loop.
        hideFirstSheet();
        return wb;
    }

    /**
     * Добавление ограничений, таких как выпадающий список, для ячеек
     */
    private void addConstraints() {
        for (Map.Entry<Cell, JsonCell> cellEntry : cells.entrySet()) {
            JsonCell cell = cellEntry.getValue();
            // Header cells carry their column's constraint too; only value cells get a list.
            if (!(cell instanceof ValueCell) || cell.getConstraint() == null) continue;
            // A missing input type counts as empty, so only Enum, in any case, gets a drop-down.
            String inputType = Optional.ofNullable(cell.getConstraint().getInputType()).orElse("");
            if (inputType.equalsIgnoreCase("Enum")) {
                String enumId = cell.getConstraint().getEnumId();
                String referenceFormula = enumReferences.get(enumId);
                XSSFSheet sheet = sheets.get(cell.getSheetId());
                // The validation covers the one cell.
                CellRangeAddressList cellRangeAddress = new CellRangeAddressList(
                        cell.getRowNumber(),
                        cell.getRowNumber(),
                        cell.getColumnNumber(),
                        cell.getColumnNumber()
                );
                addDropDownListConstraint(cellRangeAddress, referenceFormula, sheet);
            }
        }
    }

    /**
     * Добавление выпадающего списка для ячеек
     * @param range регион ячеек для которого добавляется выпадающий список
     * @param referenceFormula ссылка на значения выпадающего списка
     * @param sheet лист excel
     */
    private void addDropDownListConstraint(CellRangeAddressList range, String referenceFormula, XSSFSheet sheet) {
        XSSFDataValidationHelper dvHelper = Optional.ofNullable((XSSFDataValidationHelper) sheet.getDataValidationHelper())
                .orElseGet(() -> new XSSFDataValidationHelper(sheet));
        XSSFDataValidationConstraint constraint = (XSSFDataValidationConstraint)
                dvHelper.createFormulaListConstraint(referenceFormula);
        XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(constraint, range);
        validation.setSuppressDropDownArrow(true);
        // With the error box shown, Excel rejects typed values that are not in the list.
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    /**
     * Получение всех перечислений для json
     */
    private void generateEnumReferences() {
        for (Map.Entry<String, List<JEnum>> enumEntry : jsonView.getEnums().entrySet()) {
            String enumId = enumEntry.getKey();
            String[] values = enumEntry.getValue()
                    .stream()
                    .map(JEnum::getLabel)
                    .toArray(String[]::new);
            String referenceFormula = addEnumToConstraintSheet(values);
            enumReferences.put(enumId, referenceFormula);
        }
    }

    /**
     * Добавление перечислений из json во вспомогательный лист excel,
     * на основе них в ячейках будут создаваться выпадающие списки
     * @param enumValues перечисление
     * @return полученной ссылке присваиваиются границы от краней самых левых ячеек до самых правых
     */
    private String addEnumToConstraintSheet(String[] enumValues) {
        // Each view writes to its own constraints<number> sheet created in generateSheets, so
        // number must not change between that call and this one.
        XSSFSheet constraintsSheet = wb.getSheet(CONSTRAINTS_SHEET + number);//получаем скрытый лист для ограничений
        int rowNum = constraintsSheet.getLastRowNum() + 1;
        int colNum = 0;
        Row row = constraintsSheet.createRow(rowNum);
        for (String value : enumValues) {
            row.createCell(colNum++).setCellValue(value);
        }
        // Converts to the 1-based row and the last written column. Example: three labels on row
        // index 0, columns 0..2, give rowNum 1 and colNum 2, so the formula is
        // constraints<number>!$A$1:$C$1.
        rowNum++;
        colNum--;

        return evaluateReferenceFormula(rowNum, colNum);
    }

    /**
     * Формирование ссылки на список для ячеек, которые должны содержать выпадающий список
     * @param rowNumber номер строки
     * @param columnNumber номер колонки
     * @return формула ссылается от крайней левой ячейки до самой правой ячейки и лист совпадает с относительным листом
     */
    private String evaluateReferenceFormula(int rowNumber, int columnNumber) {
        String lastCol = CellReference.convertNumToColString(columnNumber);
        // Absolute reference, so the same formula holds wherever the validation is applied.
        return CONSTRAINTS_SHEET + number + "!$A$" + rowNumber + ":$" + lastCol + "$" + rowNumber;
    }

    /**
     * Добавление блока на ячейке в excel, если в json содержится такое поле
     */
    private void addLocksForValuesArea() {
        for (List<JsonRow> rows : this.rows.values()) {
            for (JsonRow jsonRow : rows) {
                Row excelRow = this.sheets.get(jsonRow.getSheetId()).getRow(jsonRow.getRowNumber());
                // A fully blocked row locks every column from the left to the right edge of the
                // value area, and the per-column pass is skipped.
                if (jsonRow.getOriginalRow().isAllRowBlocked()) {//если блочится вся строка
                    ValuesAreaBoundaries range = this.valuesAreaBoundaries.get(this.sheets.get(jsonRow.getSheetId()));//получаем границы значений листа в excel
                    for (int columnNumber = range.getLeft(); columnNumber <= range.getRight(); columnNumber++) {
                        excelRow.getCell(columnNumber).setCellStyle(ExcelStyle.locked);
                    }
                    continue;
                }
                for (String blockedColumnType : jsonRow.getOriginalRow().getBlockedColumns()) {//если блочится колонка
                    // typesOfColumnNumbers holds only the header type ids of leaf columns, filled
                    // in generateColumnData; every blocked column type is expected to be one of
                    // them.
                    for (Integer columnNumber : this.typesOfColumnNumbers.get(blockedColumnType)) {
                        excelRow.getCell(columnNumber).setCellStyle(ExcelStyle.locked);
                    }
                }
            }
        }
    }

    /**
     * Настройка ширины столба в в excel
     * @param maxWidth максимальное значение ширины столба
     */
    private void applyAutosize(int maxWidth) {
        // Width is in 1/256 of a character, so 30 becomes 7680.
        maxWidth *= 256;
        for (Sheet sheet : this.sheets.values()) {
            ValuesAreaBoundaries boundaries = this.valuesAreaBoundaries.get(sheet);
            for (int i = 0; i <= boundaries.getRight(); i++) {
                // true makes the width take merged cells into account.
                sheet.autoSizeColumn(i, true);
                if (sheet.getColumnWidth(i) > maxWidth) {
                    sheet.setColumnWidth(i, maxWidth);
                }
            }
        }
    }

    /**
     * Запись значений в ячейки и в мапу для связывания excel ячейки и ячейки полученной из json
     * для зтого мы создаем новый объект кастомных ячеек ValueCell.
     * Алгоритм логика записи кода отчетности и значений Y
     */
    private void writeValueCells() {
        // Column 0 holds OGRN and columns 1..start-1 hold Z values, so the lowest column number
        // marks where the Y area begins.
        int start = this.columns.values()
                .stream()
                .map(JsonCell::getColumnNumber)
                .min(Integer::compareTo)
                .get(); //смещение(start - поправка смещение таблицы столбцов Y - фиксированные данные)
        int count = 0;
        // Insert counter from sheet-index column 3 is 1 on the first insertion of this role and
        // larger when the role is written again to the same sheet. Z header and codes are written
        // only when it is 1.
        int repeat = (int) rowMetaData.getCell(3).getNumericCellValue();
        for (Map.Entry<String, List<JsonRow>> sheetRows : this.rows.entrySet()) {
            int rowNumMax = Integer.MIN_VALUE;
            int rowNumMin = Integer.MAX_VALUE;
            XSSFSheet sheet = this.sheets.get(sheetRows.getKey());
            Set<Integer> checkRows = new HashSet<>();
            for (JsonRow jsonRow : sheetRows.getValue()) {//во вьюшке идет по Y сверху вниз слева направо
                rowNumMax = Math.max(jsonRow.getRowNumber(), rowNumMax);//запоминаем для определения диапазона, для кода отчетности
                rowNumMin = Math.min(jsonRow.getRowNumber(), rowNumMin);//запоминаем для определения диапазона, для кода отчетности
                XSSFRow row = sheet.getRow(jsonRow.getRowNumber());//получаем текущую строку
                // Several JsonRows can share an Excel row, so Z values are written once per row
                // number within a key.
                if (!checkRows.contains(jsonRow.getRowNumber())) {//проверка если не записанные данные Z нет, то записать
                    Map<Integer, Map<String, JViewLayer>> mapKeyTypeAndDim = getMapKeyTypeAndDim(sheetRows.getKey());
                    writeValueLayersZ(mapKeyTypeAndDim, row, start);
                    // count keeps the Z header to a single write per view.
                    if (count == 0 && repeat == 1) {
                        // Without layers there is still one pseudo Z column.
                        writeHeaderZ(mapKeyTypeAndDim.isEmpty() ? 1 : mapKeyTypeAndDim.size(), sheet);//для оси Z
                        count++;
                    }
                }
                checkRows.add(jsonRow.getRowNumber());
                for (Map.Entry<String, JViewValue> entryCell : jsonRow.getOriginalRow().getColumnValues().entrySet()) {//получаем ячейки из полученной строки
                    ValueCell valueCell = jsonRow.getValues().get(entryCell.getKey());//ячейка строки: ограничение колонки и признак блокировки
                    String label = valueCell.getValue()//получаем значение из кастомной ячейки
                            .getLabelValue()
                            .stream()
                            .map(LabelValue::getLabel)
                            .collect(Collectors.joining(" "));
                    XSSFCell excelCell = row.getCell(this.columns.get(entryCell.getKey()).getColumnNumber());//берем текущую ячейку excel
                    excelCell.setCellValue(label);//записываем значение
                    if (valueCell.isLocked()) {
                        excelCell.setCellStyle(ExcelStyle.locked);//если поле блочится стиль ячейки будет заблокированный
                    }
                    if (valueCell.getConstraint() != null && valueCell.getConstraint().getEnumId() != null) {
                        valueCell.setSheetId(sheetRows.getKey());
                    }
                    if (HEADER_TYPES.contains(valueCell.getValue().getValueType())) {//если поле является заголовком (основной header), стиль ячейки в excel - будет заголовок
                        excelCell.setCellStyle(ExcelStyle.header);
                    }
                    this.cells.put(excelCell, valueCell);
                }
            }
            writeOGRN(sheet, rowNumMin, rowNumMax, jsonView.getReportMetaData().getIdentifier());
            // Metadata column 2 ends up holding the largest data row so far, and a later insert of
            // this role starts below it.
            checkAndWriteMaxRow(rowNumMax);
        }
        if (repeat != 1) return;
        writeImaginaryRCCode();//логика записи кода отчетности и Y
    }

    /**
     * Создание кодов отчетности и создание на других листах необходимых блоков для вставки данных
     * @param mapKeyTypeAndDim путь к ячейке (Map<Уровень>,Map<ID оси(изм/разм),Заголовок измерения>)
     * @param row строка в excel
     * @param start отступ к первой ячейке
     */
    private void writeValueLayersZ(Map<Integer, Map<String, JViewLayer>> mapKeyTypeAndDim, Row row, int start) {
        // getMapKeyTypeAndDim lists the row's own layer first and its ancestors after it.
        // Inverting puts the top ancestor on column 1 and the row's own layer on the last Z
        // column.
        Map<Integer, Map<String, JViewLayer>> reversedMap = invertOuterMap(mapKeyTypeAndDim);//переворачиваем список (путь) из json
        for (int i = 1; i < start; i++) {//создание новых клеток клеток
            Cell cell = row.getCell(i); //получаем клетку
            Map<String, JViewLayer> layerPath = reversedMap.get(i); //по столбцу получаем путь к нему
            String valueDim = null;
            if (reversedMap.isEmpty()) {//если путь не был указан берем псевдо ось
                valueDim = "pseudoZ";
            } else {
                for (Map.Entry<String, JViewLayer> kv : layerPath.entrySet()) {//по пути получаем значение для Z
                    // When a dictionary exists for the layer type, the layer value is replaced by
                    // its dictionary label; otherwise the layer label is used.
                    Map<String, String> dictionary = jsonView.getDictionaries().get(kv.getKey());//получаем словарь измерения по ключу(код измерения)
                    if (dictionary != null) {
                        valueDim = dictionary.get(kv.getValue().getValue());//чтобы привести код измерения к нормальному виду, например RC0076 ~ Ссудная задолженность...
                    } else {
                        valueDim = kv.getValue().getLabel();
                    }
                }
            }
            cell.setCellValue(valueDim);
            cell.setCellStyle(ExcelStyle.value);
        }
    }

    /**
     * Переворачиваем список ключ значение
     * @param map переварачиваемый список
     * @param <K> вид ключа
     * @param <V> вид значения
     * @return перевернутый список
     */
    private <K extends Number & Comparable<? super K>, V> Map<K, V> invertOuterMap(Map<K, V> map) {
        List<V> values = new ArrayList<>(map.values());
        List<K> keys = new ArrayList<>(map.keySet());

        Map<K, V> invertedMap = new LinkedHashMap<>();

        // Keys keep their order and values are taken from the end. Example: {1=a, 2=b, 3=c}
        // becomes {1=c, 2=b, 3=a}. This depends on the input's iteration order, which is insertion
        // order for the LinkedHashMap from getMapKeyTypeAndDim.
        for (int i = 0; i < keys.size(); i++) {
            K currentKey = keys.get(i);
            V valueToSwapWith = values.get(values.size() - 1 - i);
            invertedMap.put(currentKey, valueToSwapWith);
        }

        return invertedMap;
    }

    /**
     * Генерация блока и его записи данных для Z
     * @param size размер блока
     * @param sheet лист excel
     */
    private void writeHeaderZ(int size, Sheet sheet) {
        for (int i = 1; i <= size; i++) {
            Row row = sheet.getRow(1);
            Cell cell = row.getCell(i);
            cell.setCellStyle(ExcelStyle.cellZ);//устанавливаем стилистику ячейки (цвет фона, цвет шрифта)
            cell.setCellValue("Ось Z №" + i);//проставляем 1 уровень(оглавление оси)
            // Row maxColumnHeaderDepth + 1 is the code row, just above the first data row;
            // writeImaginaryRCCode writes the Y and RC codes into the same row.
            Row axis = sheet.getRow(maxColumnHeaderDepth + 1);//получаем номер строки (на одну строку меньше первого уровня Y)
            Cell cellAxis = axis.getCell(i);
            cellAxis.setCellValue("Z" + i);
            cellAxis.setCellStyle(ExcelStyle.rcCodes);
            // A one-row header would give a one-cell region, which POI refuses to merge.
            if (maxColumnHeaderDepth == 1) continue;
            CellRangeAddress range = new CellRangeAddress(
                    1,//номер дефолтной строки, которую создают POI
                    maxColumnHeaderDepth,
                    i, i);
            sheet.addMergedRegion(range);//мержим новую созданную ячейку
        }
    }

    /**
     * Установление пути к ячейке
     * @param key идентификатор узла
     * @return путь к ячейке Map<Номер ячейки по порядку,Map<Тип слоя, Слой>>
     */
    private Map<Integer, Map<String, JViewLayer>> getMapKeyTypeAndDim(String key) {
        JViewLayer layer = findLayerById(jsonView.getLayers(), key);
        Map<Integer, Map<String, JViewLayer>> keyTypeAndDim = new LinkedHashMap<>();
        int count = 1;
        // The pseudo key stands for a single level and uses the first top-level layer.
        if (key.equals("pseudo")) {
            keyTypeAndDim.put(count, Map.of("pseudo", jsonView.getLayers().get(0)));
            return keyTypeAndDim;
        }
        // Walks from the layer up through its parents, numbering levels from 1. It stops at a
        // layer whose type is not in getLayerTypes or whose type has no parent id.
        while (true) {
            JViewHeader layerType = jsonView.getLayerTypes().get(layer.getHeaderTypeId());
            if (layerType == null) return keyTypeAndDim;
            keyTypeAndDim.put(count++, Map.of(layer.getHeaderTypeId(), layer));
            if (layerType.getParentId() == null) break;
            layer = getLayerParent(jsonView.getLayers(), layer.getId());
        }
        return keyTypeAndDim;
    }

    /**
     * Returns null when the id belongs to a top-level layer or is not found.
     */
    private JViewLayer getLayerParent(List<JViewLayer> layers, String id) {
        for (JViewLayer parent : layers) {
            for (JViewLayer child : parent.getChildren()) {
                if (child.getId().equals(id)) return parent;
            }
            JViewLayer result = getLayerParent(parent.getChildren(), id);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Поск слоя по ID
     * @param layers список слоев
     * @param targetId целевой ID
     * @return найденый ID
     */
    private JViewLayer findLayerById(List<JViewLayer> layers, String targetId) {
        // Depth-first search; the first layer with this id wins.
        if (layers == null || layers.isEmpty()) return null;
        for (JViewLayer currentLayer : layers) {
            if (currentLayer.getId().equals(targetId)){
                return currentLayer;
            }
            List<JViewLayer> children = currentLayer.getChildren();
            if (!children.isEmpty()) {
                JViewLayer foundLayer = findLayerById(children, targetId);
                if (foundLayer != null) {
                    return foundLayer;
                }
            }
        }
        return null;
    }

    /**
     * Логика записи данных в код отчетности и Y (всех: константых и нет)
     */
    private void writeImaginaryRCCode() {
        if (rows.isEmpty()) return;
        List<Integer> jsonRows = rows.values()
                .stream()
                .flatMap(Collection::stream)
                .map(JsonRow::getRowNumber)
                .sorted()
                .collect(Collectors.toList());

        // Получение первого номера строки
        Integer rowNum = jsonRows.get(0);
        int columnRowHierarchy = (int) jsonView.getColumns()
                .stream().filter(column ->
                column.getTypeLabel().equals("columnRowHierarchy")).count();
        int start = this.columns.values()
                .stream()
                .map(JsonCell::getColumnNumber)
                .min(Integer::compareTo)
                .get(); //смещение(start - поправка смещение таблицы столбцов Y - фиксированные данные)
        // generateSheets maps every id to one sheet, so the first key is enough.
        Sheet sheet = this.sheets.get(this.rows.entrySet().stream().findFirst().get().getKey());
        // Code row, maxColumnHeaderDepth + 1. Example: start 3 and two columnRowHierarchy columns
        // put Y1 and Y2 in columns 3 and 4; each RC code stands over its own column.
        Row row = sheet.getRow(rowNum - 1);
        int count = 0;
        for (int i = start; i < columnRowHierarchy + start; i++) {
            if (count >= columnRowHierarchy) break;
            Cell cell = row.getCell(i);
            count++;
            cell.setCellValue("Y" + count);
            cell.setCellStyle(ExcelStyle.rcCodes);
        }

        for (ColumnCell columnCell : this.columns.values()) {
            JViewHeader columnType = jsonView.getColumnTypes().get(columnCell.getColumn().getHeaderTypeId());
            if (columnType == null || columnType.getRcCode() == null || columnType.getRcCode().isEmpty()
                    || columnCell.getHorizontalMergeRange() > 1) continue;
            Cell cell = row.getCell(columnCell.getColumnNumber());
            cell.setCellValue(columnType.getRcCode());
            cell.setCellStyle(ExcelStyle.rcCodes);
        }
    }

    /**
     * Генерация кода отчетности (ОГРН | OGRN)
     * @param sheet лист excel
     * @param min минимальное(первое) значение блока
     * @param max максимальное(последнее) значение блока
     * @param value значение самого блока
     */
    private void writeOGRN(Sheet sheet, int min, int max, String value) {
        // For data rows, every row from min to max gets the value in column 0 with the value
        // style.
        for (int i = min; i <= max; i++) {
            Cell cell = sheet.getRow(i).getCell(0);
            cell.setCellValue(value);
            cell.setCellStyle(value.equals("ОГРН") ?
                    ExcelStyle.OGRNHeader :
                    ExcelStyle.value);
            // In the header call, value is ОГРН and max is one past the last header row. Rows
            // min..max-1 merge under ОГРН and row max, the code row, gets OGRN. Example: headers
            // on rows 1..3 arrive with max 4.
            if (i != max || !value.equals("ОГРН")) continue;
            cell.setCellValue("OGRN");
            cell.setCellStyle(ExcelStyle.rcCodes);
            // A single header row stays unmerged because POI refuses one-cell regions.
            if (min == max - 1) continue;
            CellRangeAddress range = new CellRangeAddress(
                    min,
                    max - 1,
                    0, 0);
            sheet.addMergedRegion(range);
        }
    }

    /**
     *  Проверка в какую строку записать
     * @param max номер строки
     */
    private void checkAndWriteMaxRow(int max) {
        Cell cell = rowMetaData.getCell(2);
        // Never lowers the stored value.
        max = Math.max(max, (int) cell.getNumericCellValue());
        cell.setCellValue(max);
    }

    /**
     * Объединение исходных или ленивых узлов
     */
    private void mergeOpenNodes() {
        Map<String, Map<String, List<List<String>>>> rowSpan = jsonView.getRowSpan();//получаем исходные данные об объединенных ячейках
        for (Map.Entry<String, Map<String, List<List<String>>>> sheetSpan : rowSpan.entrySet()) {//перебираем листы
            List<JsonRow> sheetRows = this.rows.get(sheetSpan.getKey());//получаем из тек. листа JsonRows
            for (Map.Entry<String, List<List<String>>> columnSpan : sheetSpan.getValue().entrySet()) {//получаем столбец
                int columnNumber = this.columns.get(columnSpan.getKey()).getColumnNumber();//из столбца получаем его номер
                for (List<String> span : columnSpan.getValue()) {//получаем список объединений ячеек
                    // A span lists row keys: its first key finds the top row and its length gives
                    // the height, so the keys are expected on consecutive rows. A first key not
                    // found on the sheet throws NoSuchElementException.
                    int rowNumber = sheetRows.stream()
                            .filter(row -> row.getOriginalRow().getKey().equals(span.get(0)))//находим ячейку в ленивой строке в столбце
                            .mapToInt(JsonRow::getRowNumber)//получить строку
                            .findFirst()
                            .orElseThrow();// возвращает строку которую нашли
                    CellRangeAddress range = new CellRangeAddress(
                            rowNumber,
                            rowNumber + span.size() - 1,
                            columnNumber,
                            columnNumber//объединяем вниз
                    );
                    Sheet sheet = this.sheets.get(sheetSpan.getKey());
                    // The range is recorded on the JsonCell of the span's top cell.
                    JsonCell jsonCell = this.cells.get(sheet.getRow(rowNumber).getCell(columnNumber));//jsonCell заменяем обычную ячейку на объединенную
                    jsonCell.setCellRangeAddress(range);
                    sheet.addMergedRegion(range);
                }
            }
        }
    }

/**
 * Записи иерархических столбцов и простых словарных столбцов
 */
private void writeColumnCells() {
    // Header cells are written only on the first insertion of the role; repeats reuse the headers
    // already on the sheet.
    int i = (int) rowMetaData.getCell(3).getNumericCellValue();
    if (i != 1) return;
    int rowNumMax = Integer.MIN_VALUE;
    int rowNumMin = Integer.MAX_VALUE;
    for (ColumnCell columnCell : this.columns.values()) {
        XSSFSheet sheet = this.sheets.get(columnCell.getSheetId());
        int rowNumber = columnCell.getRowNumber();//вытаскиваем края
        rowNumMax = Math.max(rowNumber, rowNumMax);//запоминаем для определения диапазона, для кода отчетности
        rowNumMin = Math.min(rowNumber, rowNumMin);//запоминаем для определения диапазона, для кода отчетности
        int colNumber = columnCell.getColumnNumber();
        Cell excelCell = sheet.getRow(rowNumber).getCell(colNumber);
        excelCell.setCellValue(columnCell.getColumn().getLabel());//записываем оглавление
        // Parent columns, and leaves already on the deepest header row, span sideways only.
        // Shallower leaves span down to maxColumnHeaderDepth, so all leaf headers end on the same
        // row.
        if ((columnCell.getColumn().getChildren() != null
                && !columnCell.getColumn().getChildren().isEmpty()) ||//если длина в данных > 1
                rowNumber >= maxColumnHeaderDepth) {//максимум заголовка
            // Width is the number of leaf columns below this one, and a width of 1 needs no merge.
            if (columnCell.getHorizontalMergeRange() > 1) {//это для Предопределенная колонка
                CellRangeAddress range = new CellRangeAddress(
                        rowNumber, rowNumber,
                        colNumber, colNumber + columnCell.getHorizontalMergeRange() - 1);
                sheet.addMergedRegion(range);
            }
        } else {
            CellRangeAddress range = new CellRangeAddress(rowNumber, maxColumnHeaderDepth, colNumber, colNumber);
            columnCell.setCellRangeAddress(range);//(условие - только если ячейка не смержана) необходимо для установки CellRangeAddress, чтобы дальше условие if отработало
            sheet.addMergedRegion(range);
        }
        if (columnCell.getColumn().getTypeLabel().equals(COLUMN_REGISTRY_TABLE)) {
            excelCell.setCellStyle(ExcelStyle.headerRegistryTable);
        }
        if (columnCell.getColumn().getTypeLabel().equals(COLUMN_DICTIONARY)) {
            excelCell.setCellStyle(ExcelStyle.headerDictionary);
        }
        cells.put(excelCell, columnCell);
    }
    // All ids share one sheet, so any column's sheet serves.
    XSSFSheet sheetDef = this.sheets.get(this.columns.values().stream().findFirst().get().getSheetId());
    writeRoleLabel(sheetDef, rowNumMin, rowNumMax);
}

    /**
     * Вставка заголовка (для всех листов)
     * @param sheet лист excel
     * @param min минимальное(первое) значение блока
     * @param max максимальное(последнее) значение блока
     */
    private void writeRoleLabel(XSSFSheet sheet, int min, int max) {
        // On a first insert min is 1, so the section label goes in row 0, column 1, a row
        // generateFillArea leaves unstyled.
        Cell roleName = sheet.getRow(min - 1).getCell(1);
        roleName.setCellValue(jsonView.getSection().getLabel());
        // max + 1 is the code row under the headers, which gets OGRN.
        writeOGRN(sheet, min, max + 1, "ОГРН");//сдвигаем на +1
    }

    /**
     * Раскрашивание области значений
     */
    private void generateFillArea() {
        int countInsert = (int) rowMetaData.getCell(3).getNumericCellValue();//если повторно вставщик одна и та же роль, то сдвигаем на + 1, чтобы текущие данные стирались
        for (XSSFSheet sheet : this.sheets.values()) {
            CellRangeAddress region = this.valuesAreaBoundaries.get(sheet).toCellRangeAddress();//получаем границы регионов
            // Last data row written for this role so far; 0 means none yet.
            int numericCellValue = (int) rowMetaData.getCell(2).getNumericCellValue();//при перезаписывании ролей, строки не смещаются
            if (countInsert != 1) {//ищем не одна ли и таже роль вставляется
                // On a repeat the value area begins after the existing data, so the old headers
                // are neither restyled nor cleared.
                region.setFirstRow(numericCellValue + 1);//если да, то записываем данные с отступом, в цель очередь не нужно стирать заголовок
            }
            if (numericCellValue != 0) {
                // createRow replaces an existing row, so the loop starts one row past the stored
                // last data row and keeps the old data. That row stays as an unstyled gap.
                numericCellValue++;//если на этом листе уже записанные данные, то сдвигаем еще на +1 снизу для безопаности
            }
            for (int rowNum = numericCellValue; rowNum <= region.getLastRow(); rowNum++) {//по строкам идем
                Row row = sheet.createRow(rowNum);
                for (int colNum = 0; colNum <= region.getLastColumn(); colNum++) {
                    Cell cell = row.createCell(colNum);
                    // The first created row stays unstyled: row 0 on a first insert, the gap row
                    // on a repeat. Example: with maxColumnHeaderDepth 2, rows 1 to 3 get header
                    // style and value style starts at row 4.
                    if (rowNum == numericCellValue) continue; //в первой строке ячейки остаются без стиля
                    if (rowNum > region.getFirstRow() && colNum >= region.getFirstColumn()) {//если мы находимся за пределами первой строки, то окрашиваем значением (границы рамкой) - проверка на "пустые ячейки" excel
                        cell.setCellStyle(ExcelStyle.value);
                    } else if (colNum != 0) {//проверка на x0 левую верхнюю ячейку (она не проходит начальныую проверку, например <= ...)
                        cell.setCellStyle(ExcelStyle.header);
                    }
                }
            }
        }
    }

    /**
     * Приведение classJsonCell к стандартным ClassValueCell
     */
    private void prepareValueCells() {
        // Collectors.toMap gives no order guarantee, so the blocks of different keys follow its
        // iteration order, not the order of getRows().
        this.rows = jsonView.getRows().entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().stream()
                                .map(row -> new JsonRow(row, this.columns))
                                .collect(Collectors.toList())
                ));
        String LOCKED_TYPE = "valueStatic";
        // Data starts two rows below the deepest header row, leaving the code row between. Rows of
        // all keys are numbered on from each other because they share one sheet. On a repeat,
        // maxColumnHeaderDepth equals the stored last row N, so data starts at N + 2.
        int rowNumber = maxColumnHeaderDepth + 2;
        for (Map.Entry<String, List<JsonRow>> sheetRows : this.rows.entrySet()) {
            XSSFSheet sheet = this.sheets.get(sheetRows.getKey());
            for (JsonRow jsonRow : sheetRows.getValue()) {
                jsonRow.setRowNumber(rowNumber);
                jsonRow.setSheetId(sheetRows.getKey());
                for (Map.Entry<String, JViewValue> columnValue : jsonRow.getOriginalRow().getColumnValues().entrySet()) {
                    ValueCell valueCell = jsonRow.getValues().get(columnValue.getKey());//ячейка строки, её же читает writeValueCells
                    valueCell.setSheetId(sheetRows.getKey());
                    int columnNumber = this.columns.get(columnValue.getKey()).getColumnNumber();//по айди ключа колонки получаем сам класс ячейки (тек.элемент), а именно получаем номер
                    valueCell.setRowNumber(rowNumber);
                    valueCell.setColumnNumber(columnNumber);
                    valueCell.setLocked(HEADER_TYPES.contains(valueCell.getValue().getValueType())
                            || valueCell.getValue().getValueType().equalsIgnoreCase(LOCKED_TYPE));
                    if (HEADER_TYPES.contains(valueCell.getValue().getValueType())) {
                        // Only header-type values move the left edge of the value area.
                        this.valuesAreaBoundaries.get(sheet).updateLeft(columnNumber);//левая часть (условие - присвоить только ячейкам с часть данных -> valueStatic)
                    }
                }
                rowNumber++;
            }
            this.valuesAreaBoundaries.get(sheet).updateBottom(rowNumber - 1);//нижнюю (берется последняя, просто изменяем)
        }
    }

    /**
     * Подготовка столбцов
     */
    private void prepareColumnCells() {
        List<ColumnCell> columnCellList = jsonView.getColumns()
                .stream()
                .map(ColumnCell::new)
                .collect(Collectors.toList());
        // Every key maps to the same sheet. The loop lays out the same columns again for each key,
        // and the columns map keeps the last pass.
        for (Map.Entry<String, XSSFSheet> sheetEntry : this.sheets.entrySet()) {
            XSSFSheet sheet = sheetEntry.getValue();
            int numericCellValue = (int) rowMetaData.getCell(2).getNumericCellValue();
            int countInsert = (int) rowMetaData.getCell(3).getNumericCellValue();
            boolean isRepeat = countInsert != 1;
            int offset = 1;//смещение(start - поправка смещение таблицы столбцов Y - фиксированные данные)
            // Column 0 is OGRN, followed by one column per level of the first layer chain.
            // Example: a root layer with one child level gives offset 3, so Z uses columns 1 and 2
            // and the first header column is 3.
            offset = calculateLeftDepth(jsonView.getLayers().get(0), offset);
            for (ColumnCell columnCell : columnCellList) {
                columnCell.setSheetId(sheetEntry.getKey());
                offset += generateColumnData(
                        columnCell, offset,
                        isRepeat ? numericCellValue : numericCellValue + 1,//если повторно вводится роль, то сдвигаем строки
                        isRepeat);
            }
            this.valuesAreaBoundaries.get(sheet)
                    .updateTop(maxColumnHeaderDepth + 1)//верхняя
                    .updateRight(offset - 1); //правая
        }
    }

    /**
     * Подсчёт иерархии для слоев
     *
     * @param jViewLayer слой
     * @param depth      уровень иерархии
     * @return уровень иерархии
     */
    private int calculateLeftDepth(JViewLayer jViewLayer, int depth) {
        depth++;
        List<JViewLayer> children = jViewLayer.getChildren();
        if (children.isEmpty()) return depth;
        return calculateLeftDepth(children.get(0), depth);
    }

    /**
     * Заполнение данных для столбцов с учетом иерархии
     * @param columnCell класс в обертки в необходимую ячейку
     * @param offset смещение строки
     * @param rowNumber номер строки
     * @param isRepeat повторная вставка роли (дочерние столбцы не сдвигаются вниз)
     * @return ширина объединения столбца
     */
    private int generateColumnData(ColumnCell columnCell, int offset, int rowNumber, boolean isRepeat) {
        int mergeRange = 0;
        int childOffset = offset;//смещение для отступов
        // Children are laid out left to right, each after the previous child's width, and the
        // returned width is the number of leaf columns. Example: a column at offset 5 with
        // children of widths 2 and 1 places them at 5 and 7 and returns 3.
        if (columnCell.getColumn().getChildren() != null
                && !columnCell.getColumn().getChildren().isEmpty()) {
            for (JViewColumn c : columnCell.getColumn().getChildren()) {
                ColumnCell child = new ColumnCell(c);
                child.setSheetId(columnCell.getSheetId());
                mergeRange += generateColumnData(child, childOffset, isRepeat ? rowNumber : rowNumber + 1, isRepeat);
                childOffset += child.getHorizontalMergeRange();
            }
        } else {
            mergeRange = 1;
            // Only leaves set the header depth and record their column under their header type id.
            maxColumnHeaderDepth = Math.max(rowNumber, maxColumnHeaderDepth);
            Set<Integer> numberSet = typesOfColumnNumbers.getOrDefault(columnCell.getColumn().getHeaderTypeId(), new HashSet<>());//Контейнер для хранения зависимого типа (columnDefault) и зависимых от него в json, например valueStatic, valuePredefined, valueDefault
            numberSet.add(offset);
            typesOfColumnNumbers.put(columnCell.getColumn().getHeaderTypeId(), numberSet);
        }
        columnCell.setColumnNumber(offset);
        columnCell.setHorizontalMergeRange(mergeRange);
        columnCell.setRowNumber(rowNumber);
        this.columns.put(columnCell.getColumn().getId(), columnCell);
        return mergeRange;
    }

    /**
     * Перенос первого листа (листа метаданных) в конец книги и его скрытие
     */
    private void hideFirstSheet() {
        // The clone is appended at the end and the original removed. The clone then gets the
        // original name back and is hidden. Without a view there is no sheet to move.
        if (wb.getNumberOfSheets() == 0) return;
        Sheet originalSheet = wb.getSheetAt(0);
        String sheetName = originalSheet.getSheetName();
        wb.cloneSheet(0);
        wb.removeSheetAt(0);
        wb.setSheetName(wb.getNumberOfSheets() - 1, sheetName);
        wb.setSheetHidden(wb.getNumberOfSheets() - 1, true);
    }

/**
 * Очистка типов листов и их предыдущих данных
 */
private void resetVariables() {
    // number and allNamesSheets are not reset, which keeps sheet names unique across views.
    maxColumnHeaderDepth = 0;
    sheets = new HashMap<>();
    rows = new HashMap<>();
    columns = new HashMap<>();
    cells = new HashMap<>();
    valuesAreaBoundaries = new HashMap<>();
    typesOfColumnNumbers = new HashMap<>();//Контейнер для хранения зависимого типа (columnDefault) и зависимых от него в json, например valueStatic, valuePredefined, valueDefault
    enumReferences = new HashMap<>();
    rowMetaData = null;
}
/**
 * Подготовка к генерации данных POI
 */
private void preparePOIData() {
    generateSheets(jsonView.getLayers());
    ExcelStyle.prepareStyles(this.wb);
    this.sheets.values().forEach(s -> valuesAreaBoundaries.put(s, new ValuesAreaBoundaries()));
}

    /**
     * Генерация имени для главных листов (которые в списке)
     * @return имя листа
     */
    private String generateSheetName() {
        String name = jsonView.getSection().getName();
        if (name.contains(".xsd")) {
            name = name.replace(".xsd", "");
        }
        // Keeps the part after the last slash and at most its last 30 characters, within Excel's
        // 31-character sheet name limit. Example: a/b/form.xsd gives form.
        name = name.substring(name.lastIndexOf("/") + 1);
        if (name.length() > 30) {
            name = name.substring(name.length() - 30);
        }
        return name;
    }

    /**
     * Проверка на добавление в существующий лист или создание нового
     * @param name имя для проверки
     * @return номер листа (-1 - новый лист)
     */
    private int checkSheetRole(String name) {
        // Matches by section name, ignoring case. A match raises the insert counter in column 3
        // and returns the sheet index from column 0.
        Sheet sheetAt = wb.getSheet("sheet-index");
        for (Row row : sheetAt) {
            if (row == null) return -1;
            Cell cell = row.getCell(1);
            String stringCellValue = cell.getStringCellValue();
            if (!name.equalsIgnoreCase(stringCellValue)) continue;
            rowMetaData = row;
            Cell cellCountInsert = row.getCell(3);
            double countInsert = cellCountInsert.getNumericCellValue() + 1;
            cellCountInsert.setCellValue(countInsert);
            return (int) row.getCell(0).getNumericCellValue();
        }
        return -1;
    }

/**
 * Генерация новых листов и присваивание меток
 * @param layers слои (листы)
 */
private void generateSheets(List<JViewLayer> layers) {
    // number rises for every view after the first and again in getSheet for each new sheet, so
    // every view's constraints sheet gets a new name.
    if (wb.getNumberOfSheets() == 0) {
        wb.createSheet("sheet-index");
    } else number++;
    int index = checkSheetRole(jsonView.getSection().getName());
    XSSFSheet sheet = getSheet(index);
    List<String> ids = new ArrayList<>(jsonView.getRows().keySet());
    // With no rows, layer ids are mapped instead, so every key still has a sheet.
    if (ids.isEmpty()) {
        ids = layers
                .stream()
                .map(JViewLayer::getId)
                .collect(Collectors.toList());
    }
    for (String id : ids) {
        this.sheets.put(id, sheet);
    }
    wb.createSheet(CONSTRAINTS_SHEET + number);//создание скрытого листа
    wb.setSheetHidden(wb.getNumberOfSheets() - 1, true);//скрываем новый лист
}

    /**
     * Создание (или включение уже созданного) листа
     * @param index номер листа
     * @return лист excel
     */
    private XSSFSheet getSheet(int index) {
        XSSFSheet sheet;
        if (index < 0) {
            String name = generateSheetName();
            // A clash with an earlier sheet name is resolved by appending number.
            if (allNamesSheets.contains(name)) {
                name += number;
            }
            sheet = this.wb.createSheet(name);//заносим главный лист в (тот же лист метаданных) - это для принятия решения добавить в существующий лист или создать новый
            allNamesSheets.add(name);
            number++;
            writeNewRole(this.wb.getNumberOfSheets() - 1);
        } else {
            sheet = wb.getSheetAt(index);
        }
        return sheet;
    }

/**
 * Запись нового листа
 * @param indexSheet номер нового листа
 */
private void writeNewRole(int indexSheet) {
    Sheet sheetAt = wb.getSheet("sheet-index");//получаем лист метаданных
    if (sheetAt.getPhysicalNumberOfRows() == 0) {//проверка на первый метаданных
        Row row = sheetAt.createRow(0);
        rowMetaData = row;
        writeCellMetaData(row, indexSheet);
        return;
    }
    // Rows are only appended, so the physical row count is the next free index.
    Row row = sheetAt.createRow(sheetAt.getPhysicalNumberOfRows());//создаем строку
    writeCellMetaData(row, indexSheet);//в эту строку поместим метаданные
    rowMetaData = row;
}

    /**
     * Запись ячеек нового листа
     * @param row создаваемая строка
     * @param indexSheet индекс листа
     */
    private void writeCellMetaData(Row row, int indexSheet) {
        // sheet-index layout: column 0 is the sheet index, 1 the section name, 2 the last data row
        // (0 before any), 3 the insert count (1 at first).
        Cell index = row.createCell(0);//создаем ячейку под индекс
        Cell name = row.createCell(1);//создаем ячейку под имя
        Cell rowNumMax = row.createCell(2);//создаем ячейку под последнюю строку (для решения вопроса куда вставлять значения в табличную часть)
        Cell countInsert = row.createCell(3);//создаем ячейку для числа сколько было инкрементов
        index.setCellValue(indexSheet);
        name.setCellValue(jsonView.getSection().getName());
        rowNumMax.setCellValue(0);//изначально будет равно 0
        countInsert.setCellValue(1);//изначально будет равно 1
    }
}
