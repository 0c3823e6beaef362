/*
 * Converts an XLSX workbook laid out by table templates into an XBRL instance document written to
 * the output stream. Sheet 0 supplies the schema URL, the period dates and the entity identifier,
 * which are handed to the caller's function to get structure tables keyed by table URL. Each later
 * visible sheet is read into a map from row index to cell strings, and its header rows and columns
 * are matched against that table's column and row trees so every data cell gets a template key.
 * Each non-empty cell becomes a fact bound to a context. Contexts are deduplicated in one shared
 * UpdatedSet and numbered by a counter threaded through processCell, and all contexts are written
 * before all facts once every sheet has been processed.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Import;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetVisibility;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.descartes.xbrl.libs.excel.model.Context;
import ru.ixravik.descartes.xbrl.libs.excel.model.Depth;
import ru.ixravik.descartes.xbrl.libs.excel.model.ExcelHeader;
import ru.ixravik.descartes.xbrl.libs.excel.model.Fact;
import ru.ixravik.descartes.xbrl.libs.excel.model.HeaderItem;
import ru.ixravik.descartes.xbrl.libs.excel.model.HeaderItemResult;
import ru.ixravik.descartes.xbrl.libs.excel.model.Member;
import ru.ixravik.descartes.xbrl.libs.excel.model.MutableBoolean;
import ru.ixravik.descartes.xbrl.libs.excel.model.StorageXmlQualifiedName;
import ru.ixravik.descartes.xbrl.libs.excel.model.TMember;
import ru.ixravik.descartes.xbrl.libs.excel.model.UnidataTemplatesTable;
import ru.ixravik.descartes.xbrl.libs.excel.model.ZValue;
import ru.ixravik.descartes.xbrl.libs.excel.service.Import.dto.UnidataTemplatesTableGetterParams;
import ru.ixravik.descartes.xbrl.libs.excel.util.UpdatedSet;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JEnum;

/**
 * Сервис импорта excel в xbrl
 */
@Slf4j
public class ExcelImportServiceImpl {
    /**
     * Locale.ROOT keeps number formatting independent of the JVM default locale; one static
     * instance serves every cellToString call.
     */
    private static final DataFormatter dataFormatter = new DataFormatter(Locale.ROOT);

    /**
     * Returns the parameters built from the table-of-contents sheet so the caller knows which
     * structure was requested; any failure is logged and rethrown, wrapped with the sheet name and
     * cell coordinates when it happens inside a data sheet.
     */
    public static UnidataTemplatesTableGetterParams importExcel(InputStream excelFileInputStream,
                                       Function<UnidataTemplatesTableGetterParams, Map<String, UnidataTemplatesTable>> getStructureTablesWithUT,
                                       OutputStream xbrlFileOutputStream)
            throws Exception {

        List<Map<Integer, List<String>>> excelDataList =  new ArrayList<>();
        // множество контекстов для проверки в том числе по иерархии
        UpdatedSet<Context> contextList = new UpdatedSet<>();
        // множество фактов
        List<Fact> factList = new ArrayList<>();
        // Lowers POI's zip-bomb guard so highly compressed XLSX files still open; this is a static
        // POI setting, so it affects every later POI read in the JVM, not just this import.
        ZipSecureFile.setMinInflateRatio(0.001);

        //дто для получения структур
        UnidataTemplatesTableGetterParams dto;

        // XSSFWorkbook reads the whole stream up front; try-with-resources closes the workbook
        // even when a sheet fails.
        try (var workbook = new XSSFWorkbook(excelFileInputStream)) {
            // Sheet 0 is the table of contents: row 0 col 0 is the xsd url, col 1 of rows 4, 5, 6,
            // 7 and 8 holds instant, period start, period end, the identifier and its scheme.
            // readData stores blank rows as empty lists, so a blank TOC row makes get(1) throw.
            var toc = readData(workbook, 0);
            var xsdUrl = toc.get(0).get(0);
            var instant = toc.get(4).get(1);
            var periodStart = toc.get(5).get(1);
            var periodEnd = toc.get(6).get(1);

            // When the period-start cell is empty the instant date is passed as the end date, e.g.
            // start "" and instant "2023-12-31" give ("url", "", "2023-12-31"); otherwise the
            // period end is used.
            dto = new UnidataTemplatesTableGetterParams(
                    xsdUrl,
                    periodStart,
                    periodStart.isEmpty() ? instant : periodEnd);

            // Called once, before any data sheet is read; each data sheet must find its own URL
            // (row 2, column 0) among the keys of this map.
            Map<String, UnidataTemplatesTable> structureTablesWithUT = getStructureTablesWithUT.apply(dto);

            for (UnidataTemplatesTable treeBasedTable : structureTablesWithUT.values()) {
                // Runs once for every table before any sheet is matched against it.
                treeBasedTable.buildLevelsForAxies();
            }

            // SimpleDateFormat is not thread-safe, so a fresh instance is made per import and
            // passed down to processCell to format template period dates as yyyy-MM-dd.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            //создание xbrl
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root element
            Document doc = docBuilder.newDocument();
            // The root element and the schema reference are added first; contexts and facts are
            // appended under the same root after all sheets are done.
            Element xbrl = XbrlGenerator.createXbrlElement(doc);
            // ссылка на xsd
            XbrlGenerator.createLink(doc, xbrl, xsdUrl);

            // counter for context
            int contextCounter = 0;

            // Starts at 1 because sheet 0 is the table of contents. contextCounter is shared
            // across all sheets, so context ids stay unique in the whole document.
            for (int sheetNumber = 1; sheetNumber < workbook.getNumberOfSheets(); sheetNumber++) {
                // only visible sheets are processed
                if (workbook.getSheetVisibility(sheetNumber).equals(SheetVisibility.VISIBLE)) {

                    //лист
                    var sheet = workbook.getSheetAt(sheetNumber);
          // Any failure while processing this sheet is rethrown with the sheet name prefixed.
          try {
              //Получение данных с листа
              var excelData = readData(workbook, sheetNumber);
              excelDataList.add(excelData);
            //получаем из excel
              var url = excelData.get(2).get(0);

//получаем из таблицы структурной
              var treeBasedTable = structureTablesWithUT.get(url);

//          колонка с номером строки 'Номер строки' обнаружения
              var rowNumberItem = findRowNumberItem(treeBasedTable.columns);
//если нашли, обраб особая логика
              if (rowNumberItem != null) {
                  //обнуляем объект TreeBasedTableAxisItem.RcCode у него
                  rowNumberItem.setRcCode(null);
                  //List<TreeBasedTableAxisItem> newRows и добавляем в него TreeBasedTableAxisItem,
                  List<HeaderItem> rowNumberList = new ArrayList<>();
                  // The row-number column becomes the single root of the row tree with the old
                  // rows as its children. This adds one row-header level, so the Excel column
                  // holding row numbers is read as the outermost row header. Its rc code was
                  // cleared just above so it cannot set the rc-code flag that findMaxDepth reports
                  // for the row axis.
                  rowNumberList.add(rowNumberItem);
                  //rowNumberItem.Children = treeBasedTableAxisItem.Rows и назначаем List<TreeBasedTableAxisItem> newRows в treeBasedTableAxisItem.Rows
                  rowNumberItem.setChildren(treeBasedTable.getRows());
                  treeBasedTable.setRows(rowNumberList);
              }
              //превращение дерева оси z в список листьев
              List<HeaderItem> nonAbstractZAxies = new ArrayList<>();
              // Collects every non-abstract Z item in tree pre-order, inner nodes included.
              getNonAbstractItems(treeBasedTable.zAxies, nonAbstractZAxies);
              // With no Z items, a single placeholder with empty id makes the inner loop run once
              // per cell, and template keys then end in "$", e.g. "r1$c2$".
              if (nonAbstractZAxies.isEmpty()) {
                  var headerItem = new HeaderItem();
                  headerItem.id = "";
                  nonAbstractZAxies.add(headerItem);
              }
              //получаем все ячейки таблицы/////////////////////////////////////////
              Map<String, HeaderItem> allCols = new HashMap<>();
              // Flat id-to-item maps of each whole tree, used by processCell to resolve explicit
              // members; a duplicate id keeps the item visited last.
              Map<String, HeaderItem> allRows = new HashMap<>();
              Map<String, HeaderItem> allZAxies = new HashMap<>();
              getAllItems(treeBasedTable.columns, allCols);
              getAllItems(treeBasedTable.rows, allRows);
              getAllItems(treeBasedTable.zAxies, allZAxies);

              // Depth is the number of header levels; the flag says whether any item on the axis
              // has a non-empty rc code, which adds an extra code row or column in the sheet.
              var colDepth = findMaxDepth(treeBasedTable.columns);
              var rowDepth = findMaxDepth(treeBasedTable.rows);
              //стартовые позиции и счетчики, куда смотреть в экселе
              //Номер первой строки с данными в Excel
              int excelStartCol = rowDepth.isRcCodeNotNull() ? rowDepth.getValue() + 1 : rowDepth.getValue();
              // Rows 0-4 come before the column headers (row 4 holds the Z marker). Example: a
              // column tree of depth 2 with rc codes puts headers in rows 5-6 and codes in row 7,
              // so data starts in row 8.
              int excelStartRow = colDepth.isRcCodeNotNull() ? 5 + colDepth.getValue() + 1 : 5 + colDepth.getValue();
              int excelCurrentCol = excelStartCol;
              int excelCurrentRow = excelStartRow;
//позиция Z в экселе
              var zValue = getZValue(workbook, sheetNumber);

              // получим показатели оси x и y
              List<Map<String, String>> headerListX = getHeaderListX(rowDepth.getValue(), excelStartRow, sheet, treeBasedTable, excelData);
              // The first argument is 5 plus the column depth, i.e. one past the last
              // column-header row; column headers are read from excelStartCol up to and including
              // the Z marker column.
              List<Map<String, String>> headerListY = getHeaderListY(5 + colDepth.getValue(), excelStartCol, zValue.getCol(), sheet, treeBasedTable, excelData);

              // Each header map keeps levels in insertion order, so its last entry is the deepest
              // header reached for that row or column, and that is the item used in the template
              // key.
              List<ExcelHeader> lastLevelHeadersX = getLastLevelHeaders(headerListX);
              List<ExcelHeader> lastLevelHeadersY = getLastLevelHeaders(headerListY);


              // цикл по строкам excel где содержатся показатели данных
              for (int i = 0; i < lastLevelHeadersX.size(); i++) {
                  // цикл по колонкам excel где содержатся показатели данных
                  for (int j = 0; j < lastLevelHeadersY.size(); j++) {
                      // Each Z item reads its own layer: the export puts each layer Z column + 2
                      // columns to the right of the one before.
                      for (int k = 0; k < nonAbstractZAxies.size(); k++) {

                          // сбор значений для контекста
                          try {
                              // i and j index the header lists, not Excel coordinates;
                              // excelCurrentRow and excelCurrentCol track the matching sheet cell.
                              ExcelHeader row = lastLevelHeadersX.get(i);
                              ExcelHeader col = lastLevelHeadersY.get(j);
                              HeaderItem z = nonAbstractZAxies.get(k);

                              //идентификация тела xbrl
                              String identifier = toc.get(7).get(1);
                              String scheme = toc.get(8).get(1);

                              //значение хранится в ячейке
                              int layerCol = excelCurrentCol + k * (zValue.getCol() + 2);
                              List<String> excelRow = excelData.get(excelCurrentRow);
                              String content = layerCol < excelRow.size() ? excelRow.get(layerCol) : "";

                              // The returned counter replaces the local one, so contexts added
                              // inside processCell advance the numbering for every later cell and
                              // sheet.
                              contextCounter = processCell(row, col, z, zValue, i, j, excelCurrentRow, excelCurrentCol,
                                      treeBasedTable, headerListX, headerListY, allRows, allCols, allZAxies, excelData, content , dateFormat, identifier, scheme, url, contextList, factList, contextCounter);

                          } catch (Exception e) {
                              // Prefixes the zero-based header-list positions i and j and keeps
                              // the original exception as the cause.
                              String message = String.format("координаты %d, %d ", i, j) +
                                      e.getLocalizedMessage();
                              throw new Exception(message, e);
                          }
                      }

                      // One Excel column per column header; the Z layers for that header are
                      // reached through the layer offset rather than by moving this counter.
                      excelCurrentCol++;
                  }
                  // Each new data row starts again at the first data column.
                  excelCurrentCol = excelStartCol;
                  excelCurrentRow++;
              }
          } catch (Exception e) {
              String message = "лист " + (sheet != null ?  sheet.getSheetName() : "n/a") + "\r\n" +
                      e.getLocalizedMessage();
              throw new Exception(message, e);
          }
                }
            }

            // create contexts
          for (var iterator = contextList.iterator(); iterator.hasNext();) {
              // Contexts are emitted in the set's iteration order, and all of them before any fact
              // that refers to them by id.
              Context context = iterator.next();
              XbrlGenerator.createContext(doc, xbrl, context);
          }

            // create facts
            for (var fact : factList) {
                XbrlGenerator.createFact(doc, xbrl, fact);
            }

             // The XML is written only after every sheet succeeds, so a failure on any sheet
             // leaves the output stream unwritten.
             writeXml(doc, xbrlFileOutputStream);
            log.info("imported successfully");
        }
        catch (Exception e) {
            // The same exception is rethrown after logging, so the caller still receives it.
            log.error("Ошибка импорта " + e.getLocalizedMessage());
            throw e;
        }

        // dto is always assigned here, because any exception before this point is rethrown.
        return dto;
    }

/**
 * Создание и добавление в набор Контекста
 * Обработка ячейки
 *@return текущее значение counter-a
 */

    private static int processCell(ExcelHeader row, ExcelHeader col, HeaderItem z, ZValue zValue, int i, int j, int excelCurrentRow, int excelCurrentCol, UnidataTemplatesTable treeBasedTable, List<Map<String, String>> headerListX, List<Map<String, String>> headerListY,
                                   Map<String, HeaderItem> allRows, Map<String, HeaderItem> allCols, Map<String, HeaderItem> allZAxies, Map<Integer, List<String>> excelData, String content, DateFormat dateFormat, String identifier, String scheme, String url, UpdatedSet<Context> contextList, List<Fact> factList, int currentContextCounter) throws Exception {

        // The counter goes up by one for each new context this cell creates (none, one or two) and
        // is returned to the caller.
        int contextCounter = currentContextCounter;
        //удобный ключ
        var uniDataTemplate = treeBasedTable.uniDataTemplates.get(row.getId() + "$" + col.getId() + "$" + z.id);
        // The template comes from the key "rowId$colId$zId" built just above, e.g. "r10$c3$" when
        // there is no Z item; its start, end and instant dates are formatted as yyyy-MM-dd for the
        // context.
        var startDateContent = dateFormat.format(uniDataTemplate.period.startDate);
        var endDateContent = dateFormat.format(uniDataTemplate.period.endDate);
        var instantContent = dateFormat.format(uniDataTemplate.period.instant);

        //// цикл по типизируемым  коды строк или колонок.
        // TypedMember из шаблона по значению RcCode для строки или колонки клонирование,
        // из соответствующего хэша вытаскиваем идентификатор, для найденной ячейки берем значение
        // таким образом у нас получилось масштабируем для колонок и строк.
        List<TMember> tMemberList = new ArrayList<>();
        // Each typed member is cloned so the template keeps its own content. The value is the text
        // this row's header map holds for the member's header item, or failing that the column's;
        // if neither has it, the whole import stops.
        for (TMember tMember : uniDataTemplate.typedMembers) {
            TMember newTMember = tMember.clone();
            String tmVal = headerListX.get(i).get(tMember.getHeaderItemId());
            if (tmVal == null) {
              tmVal = headerListY.get(j).get(tMember.getHeaderItemId());
            }
            if (tmVal == null)
            {
              throw new Exception("can't find content in for TMember loop. tmember = "
                      + tMember + ". unidataTemplate = " + uniDataTemplate.getExportKey());
            }
            newTMember.content = tmVal;
            tMemberList.add(newTMember);
        }

        List<Member> memberList = new ArrayList<>();
        // Explicit members are cloned too. Their header item is looked up in the row tree, then
        // the column tree, then the Z tree, and an id found in none of them stops the import.
        for (Member member : uniDataTemplate.explicitMembers) {
            Member newMember = member.clone();
            // ищем соответствующую нод строка или колонка

            HeaderItem headerItem = allRows.get(member.getHeaderItemId());
            if (headerItem == null) {
                headerItem = allCols.get(member.getHeaderItemId());
            }
            if (headerItem == null) {
                headerItem = allZAxies.get(member.getHeaderItemId());
            }
            if (headerItem == null)
            {
                throw new Exception("can't find headerItem in for member loop. unidataTemplate = "
                        + uniDataTemplate.getExportKey());
            }
            //если это открытый узел то берем значение из соответствующей ячейки
            if (headerItem.isOpenNode) {
                // An open node has no fixed member, so the header cell text is read as an enum
                // label, looked up in the row map and then the column map.
                String labelEnum = headerListX.get(i).get(member.getHeaderItemId());
                if (labelEnum == null) {
                    labelEnum = headerListY.get(j).get(member.getHeaderItemId());
                }
                if (labelEnum == null)
                {
                    throw new Exception("can't find labelEnum in for member. unidataTemplate = "
                            + uniDataTemplate.getExportKey());
                }
                final String finalLabelEnum = labelEnum;

                //лейблу соответствует 1-н enum который указан в значении
                List<JEnum> treeBasedTableEnums = treeBasedTable.enums.get(headerItem.getConstraint().enumId);
                // The first enum with an equal label wins. Its value has the form prefix:name, and
                // the part before the first colon selects the namespace from the table, e.g.
                // "dim:A1" gives prefix "dim".
                Optional<JEnum> memberEnum = treeBasedTableEnums.stream().filter(x -> x.getLabel().equals(finalLabelEnum)).findFirst();

                if (memberEnum.isEmpty())
                {
                    throw new Exception(String.format("can't find enum for member %s. unidataTemplate = %s", finalLabelEnum,
                            uniDataTemplate.getExportKey()));
                }
                //префикс неймспейса из значения enum
                String prefix = memberEnum.get().getValue().substring(0, memberEnum.get().getValue().indexOf(":"));

                // получаем неймспейс для значения
                String ns = treeBasedTable.namespaces.get(prefix);

                //устанавливаем значение для member
                newMember.value = new StorageXmlQualifiedName(memberEnum.get().getValue(), ns);
            }
            // Closed-node members keep the value cloned from the template.
            memberList.add(newMember);
        }

        // create context
        if (content != null && !content.isEmpty()) {
            // An empty cell creates no context and no fact, but the member lookups above still run
            // and can still throw.
            String contextId = "context_" + contextCounter;

            // The id is provisional; if an equal context already exists, addOrGet returns that one
            // instead.
            Context newContext = new Context(contextId, scheme, identifier,
                    startDateContent, endDateContent, instantContent,
                    uniDataTemplate.xbrlPeriodType, tMemberList, memberList);
            //добавление в контекст 
            Context context = contextList.addOrGet(newContext);

            //обновляем контекст каунтер и валуе
            if (context.getContextId().equals(contextId)) {
                // The counter moves only when the new context was kept, so ids stay dense: with
                // context_0 and context_1 present, a duplicate of context_0 returns it and the
                // counter stays at 2.
                contextCounter++;
            }

            //фабчт обработка 
            Fact fact = new Fact(uniDataTemplate.concept, context.getContextId(), content);
            // The fact uses the id of the context actually stored, which may be an earlier one.
            factList.add(fact);
        }

        // если Z является dimension node - то для следующей колонки берем содержимое оси Z как значение для explicit/typed member
        if (z.isOpenNode) {
            //позиция с которой начинаем мы в excel,  с колонки Z + 2 для смещения
            int step = zValue.getCol() + 2;
            // Example: data column 3 with the Z marker in column 5 gives 3 + 7 = 10, the same cell
            // that layer k = 1 reads in the caller.
            int index = excelCurrentCol + step;
            //если это не последний столбец то вытаскиаем из следующего data, нет, то context не создаем
            if (index < excelData.get(excelCurrentRow).size()) {
                //сосздание контекст
                String openCellValue = excelData.get(excelCurrentRow).get(index);
                // A blank open-Z cell adds nothing; the provisional id below uses the counter as
                // it stands after the first context.
                if (!openCellValue.isEmpty()) {
                    String secondaryContextId = "context_" + contextCounter;

                    // The open-Z context gets its own copies of the typed members, so the context
                    // made above keeps its content.
                    List<TMember> zMemberList = new ArrayList<>();
                    // Every typed member gets the digits of the Z marker text, e.g. "Z=12" gives
                    // "12". The explicit member list is the same object the first context
                    // received.
                    for (TMember tMember : tMemberList) {
                        TMember zMember = tMember.clone();
                        zMember.content = zValue.getValue().replaceAll("\\D+","");
                        zMemberList.add(zMember);
                    }

                    Context newContext = new Context(secondaryContextId, scheme, identifier,
                            startDateContent, endDateContent, instantContent,
                            uniDataTemplate.xbrlPeriodType, zMemberList, memberList);
                    //добавление в контекст 
                    Context context = contextList.addOrGet(newContext);

                    //обновляем контекст каунтер и валуе
                    if (context.getContextId().equals(secondaryContextId)) {
                        // Same rule as above: only a newly stored context advances the numbering.
                        contextCounter++;
                    }

                    //фабчт обработка 
                    Fact fact = new Fact(uniDataTemplate.concept, context.getContextId(), openCellValue);
                    // This second fact carries the open-Z cell value under the same concept as the
                    // first.
                    factList.add(fact);

                }
            }
        }
        // Returns the original counter plus the number of new contexts stored (0, 1 or 2).
        return contextCounter;
    }

    /**
     * Поиск строки с "Номер строки"
     */
    private static HeaderItem findRowNumberItem(List<HeaderItem> treeBasedTableAxisItems) {
        // Returns null when the list is null or empty.
        if (treeBasedTableAxisItems == null || treeBasedTableAxisItems.isEmpty()) {
            return null;
        }
//получаем последний элемент колонки
        var treeBasedTableAxisItem = treeBasedTableAxisItems.get(treeBasedTableAxisItems.size() - 1);

        //посмотрим его название
        if ("Номер строки".equals(treeBasedTableAxisItem.label)) {
            //удалить из списка
            treeBasedTableAxisItems.remove(treeBasedTableAxisItems.size() - 1);
            // Only the last item of each list is checked for the label "Номер строки"; when it
            // matches, it is removed from the list in place before being returned.
            return treeBasedTableAxisItem;

        }
        //поиск рекурсивно в каждке коврней оси x i пока не найдем 
        for (var item : treeBasedTableAxisItems) {
            // Searches the children depth-first in list order, and the first match found is
            // returned.
            var rowNumberItem = findRowNumberItem(item.children);
            if (rowNumberItem != null) {
                return rowNumberItem;
            }
        }
        return null;
    }

    // получаем показатели строк для каждой строки в excel
    private static List<Map<String, String>> getHeaderListX(int rowDepth, int excelStartRow, Sheet sheet, UnidataTemplatesTable treeBasedTable, Map<Integer, List<String>> excelData) {
        // One LinkedHashMap per data row, mapping header item id to cell text from top level down.
        // index holds the current path through the row tree, one sibling position per level;
        // oldVal holds the previous row's text per level.
        List<Map<String, String>> headerList = new ArrayList<>();

        // Both lists have one slot per row-header level.
        List<Integer> index = new ArrayList<>(Collections.nCopies(rowDepth, 0));
        List<String> oldVal = new ArrayList<>(Collections.nCopies(rowDepth, ""));
        //строки
        for (int r = excelStartRow; r < excelData.size() && !excelData.get(r).isEmpty(); r++) {

            Map<String, String> headerMap = new LinkedHashMap<>();
            for (int c = 0; c < rowDepth; c++) {
                //извлекаем строку ячейку и мапим на его айди заголовок(лейбл)
                String cellValue = excelData.get(r).get(c);

                // The first data row starts on the first child at every level.
                if (r == excelStartRow) {
                    var headerItem = getHeaderItemByIndex(index, c, treeBasedTable.rows).getHeaderItem();
                    headerMap.put(headerItem.id, cellValue);
                    oldVal.set(c, cellValue);
                }
                if (r != excelStartRow) {
                    // если значение совпало в предыдущей строке
                    if (cellValue.equals(oldVal.get(c))) {
                        // Same text as the row above keeps the same node at this level; any level
                        // reset to -1 by an earlier change is first set to 0 so the lookup enters
                        // the first child.
                        prepareArrayElements(c, index);
                        var headerItem = getHeaderItemByIndex(index, c, treeBasedTable.rows).getHeaderItem();
                        headerMap.put(headerItem.id, cellValue);
                    } else {
                        //обнулить дальнейшие листы, перемотать индекс и 
                        nullArrayElements(c + 1, index);
                        // Changed text moves to the next sibling at this level and marks every
                        // deeper level as not entered. Example: "A", "A", "B" in column 0 keep
                        // index 0 for two rows and then move to index 1.
                        index.set(c, index.get(c) + 1);
                        var headerItemResult = getHeaderItemByIndex(index, c, treeBasedTable.rows);
                        //проверка на отсутствие enum
                        if (headerItemResult.getResult() == 0 && headerItemResult.getHeaderItem() != null && !headerItemResult.getHeaderItem().isOpenNode && headerItemResult.getHeaderItem().label.equals(cellValue)) {
                            // Closed node whose label equals the cell text: the step to the next
                            // sibling is accepted.
                            headerMap.put(headerItemResult.getHeaderItem().id, cellValue);
                            oldVal.set(c, cellValue);
                        } //проверка на неравенство значений в лейблах в xml и в excel если не совпали лейблы - перемотать индекс обратно
                        else if (headerItemResult.getResult() == 0 && headerItemResult.getHeaderItem() != null && !headerItemResult.getHeaderItem().isOpenNode && !headerItemResult.getHeaderItem().label.equals(cellValue)) {
                            // Closed node whose label differs: the step is undone and the previous
                            // node takes the cell text.
                            index.set(c, index.get(c) - 1);
                            var headerItem = getHeaderItemByIndex(index, c, treeBasedTable.rows).getHeaderItem();
                            headerMap.put(headerItem.id, cellValue);
                            oldVal.set(c, cellValue);
                        } else if (headerItemResult.getResult() == 0 && headerItemResult.getHeaderItem() != null) {
                            headerMap.put(headerItemResult.getHeaderItem().id, cellValue);
                            oldVal.set(c, cellValue);
                        } else if (headerItemResult.getResult() == 1) {
                            // Result 1 means the index ran past the last sibling and the last one
                            // was returned; the step is undone so the index stays on that node.
                            index.set(c, index.get(c) - 1);
                            headerMap.put(headerItemResult.getHeaderItem().id, cellValue);
                            oldVal.set(c, cellValue);
                        } else if (headerItemResult.getResult() == 2) {
                            // Result 2 means a node on the path had no children and that node was
                            // returned; the step is undone as well.
                            index.set(c, index.get(c) - 1);
                            headerMap.put(headerItemResult.getHeaderItem().id, cellValue);
                            oldVal.set(c, cellValue);
                        }
                    }
                }
            }
            //заголовки строки excel по идентификаторам
            headerList.add(headerMap);
        }
        return headerList;
    }

    // получаем показатели колонок для каждого столбца в excel
    private static List<Map<String, String>> getHeaderListY(int colDepth, int excelStartCol, int zValueCol, Sheet sheet, UnidataTemplatesTable treeBasedTable, Map<Integer, List<String>> excelData) {
        // Same matching as getHeaderListX but across columns: each column from excelStartCol to
        // the Z marker column inclusive yields one map, with header rows starting at row 5.
        List<Map<String, String>> headerList = new ArrayList<>();

        int startHeaderRow = 5;

        // The caller passes 5 plus the column depth, so n is the number of column-header levels.
        // Example: depth 2 gives rows 5 and 6 and n = 2.
        int n = colDepth - startHeaderRow;

        List<Integer> index = new ArrayList<>(Collections.nCopies(n, 0));
        List<String> oldVal = new ArrayList<>(Collections.nCopies(n, ""));
        //столбцы
        for (int c = excelStartCol; c <= zValueCol; c++) {
            Map<String, String> headerMap = new LinkedHashMap<>();

            //идём по строкам
            for (int r = startHeaderRow; r < colDepth; r++) {
                int row = r - startHeaderRow;
                // row is the tree level, i.e. the sheet row minus the first header row.
                String cellValue = excelData.get(r).get(c);

                // The first data column starts on the first child at every level.
                if (c == excelStartCol) {
                    var headerItem = getHeaderItemByIndex(index, row, treeBasedTable.columns).getHeaderItem();
                    headerMap.put(headerItem.id, cellValue);
                    oldVal.set(row, cellValue);
                }
                if (c != excelStartCol) {
                    // если значение совпало с предыдущим
                    if (cellValue.equals(oldVal.get(row))) {
                        // Same text as the previous column keeps the node, since merged header
                        // cells repeat their text in every column they span.
                        prepareArrayElements(row, index);
                        var headerItem = getHeaderItemByIndex(index, row, treeBasedTable.columns).getHeaderItem();
                        headerMap.put(headerItem.id, cellValue);
                    } else {
                        // Changed text moves to the next sibling at this level and marks deeper
                        // levels as not entered.
                        nullArrayElements(row + 1, index);
                        index.set(row, index.get(row) + 1);
                        var headerItemResult = getHeaderItemByIndex(index, row, treeBasedTable.columns);
                        // проверка на отсутствие enum
                        if (headerItemResult.getResult() == 0 &&
                                headerItemResult.getHeaderItem() != null &&
                                !headerItemResult.getHeaderItem().isOpenNode &&
                                headerItemResult.getHeaderItem().label.equals(cellValue)) {
                            // Closed node whose label equals the cell text: the step is accepted.
                            headerMap.put(headerItemResult.getHeaderItem().id, cellValue);
                            oldVal.set(row, cellValue);

                        }//проверка на неравенство значений между лейблами в xml и в excel
                        else if (headerItemResult.getResult() == 0 && headerItemResult.getHeaderItem() != null && !headerItemResult.getHeaderItem().isOpenNode && !headerItemResult.getHeaderItem().label.equals(cellValue)) {
                            // Closed node whose label differs: the step is undone and the previous
                            // node takes the cell text.
                            index.set(row, index.get(row) - 1);
                            var headerItem = getHeaderItemByIndex(index, row, treeBasedTable.columns).getHeaderItem();
                            headerMap.put(headerItem.id, cellValue);
                            oldVal.set(row, cellValue);
                        }
                        else if (headerItemResult.getResult() == 0 && headerItemResult.getHeaderItem() != null) {
                            // Open node: the cell text is accepted without comparing labels.
                            headerMap.put(headerItemResult.getHeaderItem().id, cellValue);
                            oldVal.set(row, cellValue);
                        }
                        else if (headerItemResult.getResult() == 1) {
                            // Result 1: the index ran past the last sibling, so the step is
                            // undone.
                            index.set(row, index.get(row) - 1);
                            headerMap.put(headerItemResult.getHeaderItem().id, cellValue);
                            oldVal.set(row, cellValue);
                        }
                        else if (headerItemResult.getResult() == 2) {
                            // Result 2: the path hit a node without children, so the step is
                            // undone.
                            index.set(row, index.get(row) - 1);
                            headerMap.put(headerItemResult.getHeaderItem().id, cellValue);
                            oldVal.set(row, cellValue);
                        }
                    }
                }
            }
            headerList.add(headerMap);
        }
        return headerList;
    }

    /**
     * Marks levels from startPos downward with -1, meaning that level has not been entered since
     * its parent changed.
     */
    private static void nullArrayElements(int startPos, List<Integer> list) {
        for (int i = startPos; i < list.size(); i++) {
            list.set(i, -1);
        }
    }

    /**
     * Turns -1 back into 0 for levels 0 to endPos, e.g. [1, -1, -1] with endPos 1 becomes [1, 0,
     * -1].
     */
    private static void prepareArrayElements(int endPos, List<Integer> list) {
        for (int i = 0; i <= endPos; i++) {
            if (list.get(i) == -1) {
                list.set(i, 0);
            }
        }
    }

    /**
     * получаем заголовок колонки
     *
     * @return результат
     */
    private static HeaderItemResult getHeaderItemByIndex(List<Integer> indexList, int pos, List<HeaderItem> headerItemList) {
        // если index list выходит за границы - то берем последний элемент
        HeaderItem current = null;
        // Walks indexList[0..pos] down the tree. Result 0 is an exact path, 1 is an index past the
        // last sibling (the last sibling is returned), and 2 is a node without children before pos
        // (that node is returned).
        if (indexList.get(0) >= headerItemList.size()) {
            return new HeaderItemResult(1, headerItemList.get(headerItemList.size() - 1));
        }
        //получаем axisItem из списка(x - y), по индексу более
        current = headerItemList.get(indexList.get(0));
        //далее по индексу 
        for (int i = 1; i <= pos; i++) {
            // Example: roots [A, B], A has children [A1, A2], index [0, 5] and pos 1 give result 1
            // with A2.
            int index = indexList.get(i);

            var children = current.getChildren();
            //если нет детей
            if (children == null || children.isEmpty()) {
                return new HeaderItemResult(2, current);
            }

            //выход за границы
            if (index >= children.size()) {
                //последнему ребенку 
                return new HeaderItemResult(1, children.get(children.size() - 1));
            } else {
                current = children.get(index);
            }
        }
        return new HeaderItemResult(0, current);
    }

    private static void writeXml(Document doc, OutputStream output)
            throws TransformerException {

        // An identity transform copies the DOM to the stream as is, with indentation turned on.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(output);
        transformer.transform(source, result);
    }

    /**
     * Reads columns 0 to getLastCellNum inclusive. A cell inside a merged region gets the region's
     * top-left text, so a header merged over three columns appears three times. A missing row
     * gives an empty list.
     */
    private static List<String> getCells(int i, Sheet sheet, Workbook workbook) {
        Row row = sheet.getRow(i);
        List<String> data = new ArrayList<>();

        if (row != null && row.getLastCellNum() > 0) {

            if (row.getLastCellNum() > 0) {
                for (int k = 0; k <= row.getLastCellNum(); k++) {
                    // check if cell is a part of merged cell
                    Integer mergedCellIndex = getIndexIfCellIsInMergedCells(sheet, i, k);
                    if (mergedCellIndex != null) {
                        CellRangeAddress cell = sheet.getMergedRegion(mergedCellIndex);
                        String content = readContentFromMergedCells(sheet, cell);
                        data.add(content);
                    } else {
                        Cell cell = row.getCell(k);
                        data.add(cellToString(cell, workbook));
                    }
                }
            }
            //если все пустые строки, возвращаем пустой список
            if (data.stream().allMatch(String::isEmpty)) {
                return new ArrayList<>();
            }
            return data;
        }
        return new ArrayList<>();
    }

    /**
     * Keys run from 0 without gaps, so data.size() is the number of rows read. Empty rows 0-3 are
     * kept as empty lists; the first empty row after row 3 ends reading, so anything below it is
     * ignored.
     */
    private static Map<Integer, List<String>> readData(Workbook workbook, int sheetNumber) {
        //берем лист
        var sheet = workbook.getSheetAt(sheetNumber);
        Map<Integer, List<String>> data = new HashMap<>();
        //поиск по х
        for (int i = 0; i <= sheet.getLastRowNum(); i++) {
            List<String> cells = getCells(i, sheet, workbook);
            if (cells.isEmpty() && i > 3) {
                // пропускаем шапку - выходим из цикла когда нашли пустую строку которая находится ниже шапки
                break;
            }
            //строке соответствует лист строк
            data.put(i, cells);
        }
        return data;
    }

    /*
    В зависимости от типа данных ячейки берем в 3 случаях
     */
    private static String cellToString(Cell cell, Workbook workbook) {

        // A new evaluator is created for every cell; formula cells are evaluated, and the type of
        // the result picks the branch below.
        FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        if (cell == null) {
            return "";
        }

        // The evaluator returns null for a blank cell, which is then treated as an empty string
        // value.
        CellValue cellValue = evaluator.evaluate(cell);
        if (cellValue == null) {
            cellValue = new CellValue("");
        }

        switch (cellValue.getCellType()) {
            case STRING:
                // The text is read from the cell itself, which for a formula cell is its cached
                // string result.
                return cell.getStringCellValue();
            case NUMERIC:
                // Date-formatted numbers become yyyy-MM-dd in the JVM default time zone.
                if (DateUtil.isCellDateFormatted(cell)) {
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = cell.getDateCellValue();
                    return df.format(date);
                } else {
                    // No grouping, and no separator for whole numbers: 1234.0 becomes "1234" and
                    // 2.5 stays "2.5".
                    return dataFormatter.formatRawCellContents(cell.getNumericCellValue(), 0, "0.###############", true);
                }
            // Boolean, error and blank results become empty strings.
            default:
                return "";
        }
    }

    /**
     * Определение является ли ячейка объединенной.
     */
    private static Integer getIndexIfCellIsInMergedCells(Sheet sheet, int row, int column) {
        // Linear scan over all merged regions for every cell read; returns the index of the first
        // region containing the cell, or null when there is none.
        int numberOfMergedRegions = sheet.getNumMergedRegions();
        for (int i = 0; i < numberOfMergedRegions; i++) {
            CellRangeAddress mergedCell = sheet.getMergedRegion(i);
            if (mergedCell.isInRange( row, column)) {
                return i;
            }
        }
        return null;
    }
    private static String readContentFromMergedCells(Sheet sheet, CellRangeAddress mergedCells) {
        // The text of a merged region lives in its top-left cell.
        Cell cell = sheet.getRow(mergedCells.getFirstRow()).getCell(mergedCells.getFirstColumn());
        return cellToString(cell, sheet.getWorkbook());
    }

    /**
     * рекурсивный поиск всех элементов иерархии заголовков таблицы
     */
    private static void getAllItems(List<HeaderItem> treeAxisItems, Map<String, HeaderItem> headerItems) {
        // Pre-order walk; a later item with an already seen id replaces the earlier entry.
        for (var headerItem : treeAxisItems) {
            headerItems.put(headerItem.getId(), headerItem);
            getAllItems(headerItem.children, headerItems);
        }
    }

    /**
     * все элементы прошедрее по фильтру на isNotAbstract)
     */
    private static void getNonAbstractItems(List<HeaderItem> treeAxisItems, List<HeaderItem> headerItems) {

        // Pre-order walk that keeps every non-abstract item at every level, not just leaves.
        for (var headerItem : treeAxisItems) {
            if (!headerItem.isAbstract) {
                headerItems.add(headerItem);
            }

            getNonAbstractItems(headerItem.children, headerItems);
        }
    }

    /**
     * Последний заголовок каждой строки/столбца
     */
    private static List<ExcelHeader> getLastLevelHeaders(List<Map<String, String>> list) {
        // Rows or columns whose header map is empty are dropped from the result.
        List<ExcelHeader> lastLevelList = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            Map.Entry<String, String> lastEntry = null;
            for (Map.Entry<String, String> entry : list.get(i).entrySet()) {
                lastEntry = entry;
            }

            if (lastEntry != null) {
                lastLevelList.add(new ExcelHeader(lastEntry.getKey(), lastEntry.getValue()));
            }
        }
        return lastLevelList;
    }

    /**
     * Поиск максимальной глубины колонки/строки
     */
    private static Depth findMaxDepth(List<HeaderItem> headerItems) {
        // Returns depth 0 and no rc code for a null or empty list.
        if (headerItems == null || headerItems.isEmpty()) {
            return new Depth(0, false);
        }

        int maxDepth = 0;
        MutableBoolean rcCodeNotNull = new MutableBoolean(false);
        for (HeaderItem item: headerItems) {
            if (item.rcCode != null && !item.rcCode.isEmpty()) {
                rcCodeNotNull.setValue(true);
            }

            // Example: a root whose children are all leaves has depth 2; a lone leaf has depth 1.
            maxDepth = Math.max(maxDepth, calcDepth(item, rcCodeNotNull));
        }

        return new Depth(maxDepth, rcCodeNotNull.isValue());
    }

    /**
     * вложенные сабитемы
     */
    private static int calcDepth(HeaderItem item, MutableBoolean rcCodeNotNull) {
        // A null item counts as depth 0. Any non-empty rc code in the subtree sets the shared
        // flag.
        if (item == null) {
            return 0;
        }

        if (item.rcCode != null && !item.rcCode.isEmpty()) {
            rcCodeNotNull.setValue(true);
        }

        if (item.children != null && !item.children.isEmpty()) {
            int maxChildDepth = 0;

            for (HeaderItem child : item.children) {
                maxChildDepth = Math.max(maxChildDepth, calcDepth(child, rcCodeNotNull));
            }

            return maxChildDepth + 1;
        }

        return 1;
    }

    /**
     * Получение z значения в экселе (контекст)
     */
    private static ZValue getZValue(Workbook workbook, int sheetNumber) {
        // Scans row 4 left to right; the first string cell that begins with "Z=" gives the Z text
        // and its column index.
        var sheet = workbook.getSheetAt(sheetNumber);
        FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        var row = sheet.getRow(4);
        for (int k = 0; k <= row.getLastCellNum(); k++) {
            Cell cell = row.getCell(k);
//проверки
            if (cell != null) {
                CellValue cellValue = evaluator.evaluate(cell);
                if (cellValue == null) {
                    cellValue = new CellValue("");
                }
//только строковые ячейки
                switch (cellValue.getCellType()) {
                    case STRING:

                        var stringCellValue = cell.getStringCellValue();
                        if (stringCellValue.startsWith("Z=")) {
                            return new ZValue(stringCellValue, k);
                        }
                }
            }
        }
        // null is returned when no such marker is found in row 4.
        return null;
    }
}
