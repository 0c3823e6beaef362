/*
 * Round-trips a workbook. closed-view.json is exported with the export test's helpers, cells of
 * "Form one" are set with POI, and the saved bytes go to ExcelAPIService.ImportExcel. The import
 * asks a getter for structure tables with parameters taken from the workbook; the lambda records
 * each request and answers with a table built by hand under the key F1. The XBRL written to a byte
 * stream is parsed with the JDK DOM parser and checked fact by fact and context by context.
 */
package ru.ixravik.descartes.xbrl.libs.excel.api;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import ru.ixravik.descartes.xbrl.libs.excel.model.HeaderItem;
import ru.ixravik.descartes.xbrl.libs.excel.model.Member;
import ru.ixravik.descartes.xbrl.libs.excel.model.StorageXmlQualifiedName;
import ru.ixravik.descartes.xbrl.libs.excel.model.TMember;
import ru.ixravik.descartes.xbrl.libs.excel.model.UniDataTemplate;
import ru.ixravik.descartes.xbrl.libs.excel.model.UnidataTemplatesTable;
import ru.ixravik.descartes.xbrl.libs.excel.model.XbrlPeriodType;
import ru.ixravik.descartes.xbrl.libs.excel.service.Import.dto.UnidataTemplatesTableGetterParams;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A two-layer view of two rows by two columns is exported, filled with POI and imported again.
 * Each closed Z item reads its own layer; an open Z axis reads the second layer as its next value.
 */
class ExcelAPIServiceImportTest {

    /**
     * This is the namespace of every dimension and typed domain in the table. The instance is
     * checked against prefixed names such as dim-int:LineAxis.
     */
    private static final String DIM = "http://www.ixravik.ru/xbrl/udr/dim/dim-int";

    /**
     * children is an empty list, so every item built here is a leaf.
     */
    private static HeaderItem item(String id, String label, String rcCode, boolean open) {
        HeaderItem item = new HeaderItem();
        item.id = id;
        item.label = label;
        item.rcCode = rcCode;
        item.isOpenNode = open;
        item.children = new ArrayList<>();
        return item;
    }

    /**
     * The structure table of the sheet "F1". Each template's context has a member for its row, and
     * for the Z item too unless the Z axis is open: then there is one open item, else RUB and USD.
     */
    private static UnidataTemplatesTable table(boolean openZ) throws Exception {
        // The table has two rows and two columns with codes, and the Z items chosen by openZ.
        UnidataTemplatesTable table = new UnidataTemplatesTable();
        table.rows = List.of(item("R1", "Loans", "100", false), item("R2", "Deposits", "200", false));
        table.columns = List.of(item("C1", "Amount", "1", false), item("C2", "Count", "2", false));
        table.zAxies = openZ ? List.of(item("CUR", "Currency", null, true))
                : List.of(item("RUB", "RUB", null, false), item("USD", "USD", null, false));
        // Start, end and instant are all set. The period type is duration, and the test expects
        // startDate and endDate in the context.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        for (String row : List.of("R1", "R2")) {
            for (String column : List.of("C1", "C2")) {
                // There is one template per row, column and Z item: 2 × 2 × 2 = 8 when closed, 2 ×
                // 2 × 1 = 4 when open.
                for (HeaderItem z : table.zAxies) {
                    UniDataTemplate template = new UniDataTemplate();
                    // An exportKey such as "R1C1" repeats across Z items; it only names the
                    // template in messages.
                    template.exportKey = row + column;
                    template.concept = column.equals("C1") ? "lk-dic:Amount" : "lk-dic:Count";
                    template.xbrlPeriodType = XbrlPeriodType.duration;
                    template.period = new UniDataTemplate.Period(date.parse("2024-01-01"), date.parse("2024-03-31"),
                            date.parse("2024-03-31"));
                    // The list is mutable because the closed case adds the Z member to it below.
                    template.explicitMembers = new ArrayList<>(List.of(new Member(row,
                            new StorageXmlQualifiedName("LineAxis", DIM), new StorageXmlQualifiedName("mem-int:" + row, null), null)));
                    template.typedMembers = new ArrayList<>();
                    if (openZ) {
                        // The typed member's content is left null. The tests expect the contexts
                        // to carry text read by the import, for example the row label "Loans".
                        template.typedMembers.add(new TMember(row, null, null,
                                new StorageXmlQualifiedName("dim-int:LineTypedAxis", DIM), new StorageXmlQualifiedName("dim-int:LineTyped", DIM)));
                    } else {
                        template.explicitMembers.add(new Member(z.id,
                                new StorageXmlQualifiedName("CurrencyAxis", DIM), new StorageXmlQualifiedName("mem-int:" + z.id, null), null));
                    }
                    // The key joins row, column and Z item with "$", for example "R1$C2$USD".
                    table.uniDataTemplates.put(row + "$" + column + "$" + z.id, template);
                }
            }
        }
        return table;
    }

    private static Document importFilled(boolean openZ, Consumer<XSSFSheet> fill,
                                         List<UnidataTemplatesTableGetterParams> asked) throws Exception {
        // The export is written to bytes and closed before the import reads it.
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = ExcelAPIServiceExportTest.export(ExcelAPIServiceExportTest.views("/closed-view.json"),
                false, "http://example.org/ep.xsd")) {
            fill.accept(wb.getSheet("Form one"));
            wb.write(xlsx);
        }
        UnidataTemplatesTable table = table(openZ);
        ByteArrayOutputStream xbrl = new ByteArrayOutputStream();
        // During the call, the getter appends each parameter object it is asked with; the value
        // ImportExcel returns is appended after them, last.
        asked.add(ExcelAPIService.ImportExcel(new ByteArrayInputStream(xlsx.toByteArray()), params -> {
            asked.add(params);
            return Map.of("F1", table);
        }, xbrl));
        // The instance is parsed without namespace awareness, so elements and attributes are
        // looked up by their prefixed names.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xbrl.toByteArray()));
    }

    /**
     * Each fact as "concept contextRef content", in document order.
     */
    private static List<String> facts(Document doc) {
        // Only direct children of the root that carry a contextRef attribute count, so contexts,
        // units and schemaRef are left out.
        List<String> facts = new ArrayList<>();
        NodeList nodes = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).hasAttribute("contextRef")) {
                Element fact = (Element) nodes.item(i);
                facts.add(fact.getTagName() + " " + fact.getAttribute("contextRef") + " " + fact.getTextContent());
            }
        }
        return facts;
    }

    private static Map<String, Element> contexts(Document doc) {
        // LinkedHashMap keeps the contexts in document order, which the test compares with
        // context_0 to context_3.
        Map<String, Element> contexts = new LinkedHashMap<>();
        NodeList nodes = doc.getElementsByTagName("xbrli:context");
        for (int i = 0; i < nodes.getLength(); i++) {
            contexts.put(((Element) nodes.item(i)).getAttribute("id"), (Element) nodes.item(i));
        }
        return contexts;
    }

    private static String text(Element parent, String tag) {
        // Takes the first descendant with the tag and throws if there is none.
        return parent.getElementsByTagName(tag).item(0).getTextContent();
    }

    @Test
    void filledWorkbookBecomesXbrlInstance() throws Exception {
        List<UnidataTemplatesTableGetterParams> asked = new ArrayList<>();
        // C8, D8 and C9 are first-layer cells; H8, I8 and H9 are the second layer's, five columns
        // on.
        Document doc = importFilled(false, sheet -> {
            // Text in an Amount cell still becomes a fact, with that text as its content.
            sheet.getRow(7).getCell(2).setCellValue("abc");
            sheet.getRow(7).getCell(3).setCellValue(42);
            sheet.getRow(8).getCell(2).setCellValue(1234567.5);
            sheet.getRow(8).getCell(3).setBlank();
            sheet.getRow(7).getCell(7).setCellValue(7);
            sheet.getRow(7).getCell(8).setBlank();
            sheet.getRow(8).getCell(7).setCellValue(1750.5);
        }, asked);

        // The parameters come from the TOC: the entry point and the two period bounds.
        assertEquals(new UnidataTemplatesTableGetterParams("http://example.org/ep.xsd", "2024-01-01", "2024-03-31"), asked.get(0));
        // The first two recorded entries are equal, whether the second is a further request or the
        // returned value.
        assertEquals(asked.get(0), asked.get(1));
        assertEquals("http://example.org/ep.xsd",
                ((Element) doc.getElementsByTagName("link:schemaRef").item(0)).getAttribute("xlink:href"));
        // Each layer gives its own values; the blank cells of both layers give no fact. The tests run
        // under a Russian locale, and the numbers keep a point.
        assertEquals(List.of("lk-dic:Amount context_0 abc", "lk-dic:Amount context_1 7", "lk-dic:Count context_0 42",
                        "lk-dic:Amount context_2 1234567.5", "lk-dic:Amount context_3 1750.5", "lk-dic:Count context_3 4"),
                facts(doc));
        // Tracing the fill: context_0 is R1 with RUB, context_1 R1 with USD, context_2 R2 with RUB
        // and context_3 R2 with USD. 42 shares context_0 with the Amount of C8.
        Map<String, Element> contexts = contexts(doc);
        assertEquals(List.of("context_0", "context_1", "context_2", "context_3"), new ArrayList<>(contexts.keySet()));
        Element first = contexts.get("context_0");
        // The identifier and the period are checked on the first context only.
        assertEquals("1027700000000", text(first, "xbrli:identifier"));
        assertEquals("http://www.ixravik.ru",
                ((Element) first.getElementsByTagName("xbrli:identifier").item(0)).getAttribute("scheme"));
        assertEquals("2024-01-01", text(first, "xbrli:startDate"));
        assertEquals("2024-03-31", text(first, "xbrli:endDate"));
        NodeList members = first.getElementsByTagName("xbrldi:explicitMember");
        Map<String, String> dimensions = new HashMap<>();
        for (int i = 0; i < members.getLength(); i++) {
            dimensions.put(((Element) members.item(i)).getAttribute("dimension"), members.item(i).getTextContent());
        }
        // Both explicit dimensions are written with the dim-int prefix, although the table gave
        // LineAxis and CurrencyAxis without one.
        assertEquals(Map.of("dim-int:LineAxis", "mem-int:R1", "dim-int:CurrencyAxis", "mem-int:RUB"), dimensions);
    }

    @Test
    void openZAxisGivesTheNextLayerItsOwnContext() throws Exception {
        // With a single open Z item, no template has a currency member, so the row's typed member
        // alone tells the layers apart.
        Document doc = importFilled(true, sheet -> {
            // A value with six decimals keeps all of them in the fact.
            sheet.getRow(7).getCell(2).setCellValue(2.335114);
            sheet.getRow(7).getCell(7).setCellValue(7);
        }, new ArrayList<>());

        List<String> facts = facts(doc);
        assertTrue(facts.contains("lk-dic:Amount context_0 2.335114"));
        assertTrue(facts.contains("lk-dic:Amount context_1 7"));
        Map<String, Element> contexts = contexts(doc);
        // The first layer's typed member holds the row label and the next layer holds a value of
        // its own, so the two facts get different contexts.
        assertEquals("Loans", text(contexts.get("context_0"), "dim-int:LineTyped"));
        assertEquals("643", text(contexts.get("context_1"), "dim-int:LineTyped"));
    }
}
