/*
 * Checks that AbstractJson.createFile picks JsonCore or JsonView from the JSON text and returns
 * null for text it cannot read. The core cases cover reshaped fields: a disabledCells array
 * becomes a map, a single reestrLinkId becomes a list, restriction keys are capitalised and
 * coordinate chains nest. The view cases cover layer flags and their defaults, nested children and
 * joined label values. Other cases show that parsing keeps its place past values of the wrong
 * shape and that equal text gives equal objects.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCellValue;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCoreCoordinate;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCoreHeader;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.LabelValue;

import static org.junit.jupiter.api.Assertions.*;

class AbstractJsonTest {

    @Test
    void createFileReadsCoreWithTransformsAndNormalizedKeys() {
        // The text carries an "unknown" field that must be ignored and a lowercase "pattern" key.
        // It also has a column chain C=k whose child C1 gives no value.
        String text = "{\"role\":{\"name\":\"r1\"},\"unknown\":{\"a\":[1,2]},"
                + "\"rows\":[{\"id\":\"R1\",\"disabledCells\":[\"C1\",\"C2\"],\"reestrLinkId\":\"reg1\","
                + "\"constraint\":{\"inputType\":\"string\",\"restrictions\":{\"pattern\":\"\\\\d+\"}}}],"
                + "\"cellValues\":[{\"key\":{\"row\":{\"id\":\"R1\"},\"column\":{\"id\":\"C\",\"value\":\"k\","
                + "\"child\":{\"id\":\"C1\"}}},\"value\":{\"value\":\"5\"}}]}";

        AbstractJson json = AbstractJson.createFile(text);

        JsonCore core = assertInstanceOf(JsonCore.class, json);
        assertEquals("r1", core.getRole().getName());
        JCoreHeader row = core.getRows().get(0);
        // A plain array of disabled cells is stored under the single key "".
        assertEquals(Map.of("", List.of("C1", "C2")), row.getDisabledCells());
        // A lone string is wrapped in a one-element list.
        assertEquals(List.of("reg1"), row.getReestrLinkId());
        // The key "pattern" is found as "Pattern". The JSON text \\d+ decodes to \d+, which the
        // Java literal "\\d+" also spells.
        assertEquals("\\d+", row.getConstraint().getRestrictions().get("Pattern"));
        JCellValue cell = core.getCellValues().get(0);
        assertEquals("5", cell.getValueInfo().getValue());
        JCoreCoordinate column = new JCoreCoordinate("C", "k");
        // The child gets "" because JCoreCoordinate.value starts empty and the JSON child omits
        // it. Since equals compares value, a null here would not match.
        column.setChild(new JCoreCoordinate("C1", ""));
        assertEquals(column, cell.getKey().getColumn());
        // The copy constructor copies the whole chain, so the copy compares equal by value.
        assertEquals(column, new JCoreCoordinate(column));
        assertNotEquals(column, cell.getKey().getRow());
    }

    @Test
    void createFileReadsView() {
        String text = "{\"section\":{\"name\":\"s1\"},\"columns\":[{\"id\":\"c1\",\"label\":\"Col\"}],"
                + "\"layers\":[{\"id\":\"l1\",\"headerTypeId\":\"Z\",\"value\":\"z1\",\"isAbstract\":true,\"pseudo\":false,"
                + "\"children\":[{\"id\":\"l2\"}]}],"
                + "\"rows\":{\"l1\":[{\"key\":\"r1\",\"columnValues\":{\"c1\":{\"labelValue\":"
                + "[{\"label\":\"A\",\"value\":\"a\"},{\"label\":\"B\",\"value\":\"b\"}]}}}]}}";

        JsonView view = assertInstanceOf(JsonView.class, AbstractJson.createFile(text));

        JViewLayer layer = view.getLayers().get(0);
        assertTrue(layer.isAbstract());
        // "pseudo":false in the JSON overrides the default of true. Child l2 omits it, so it keeps
        // true, as the next lines check.
        assertFalse(layer.isPseudo());
        assertEquals("l2", layer.getChildren().get(0).getId());
        assertTrue(layer.getChildren().get(0).isPseudo());
        // getValue joins the values of all label values with a space, so "a" and "b" give "a b".
        assertEquals("a b", view.getRows().get("l1").get(0).getColumnValues().get("c1").getValue());
        // LabelValue compares label, value and technicalLabel; technicalLabel is null on both
        // sides. The chained setters return the same object.
        assertEquals(new LabelValue().setLabel("A").setValue("a"),
                view.getRows().get("l1").get(0).getColumnValues().get("c1").getLabelValue().get(0));
    }

    @Test
    void createFileKeepsItsPlaceAroundOddValues() {
        // disabledCells mixes strings with a nested array and an object. Only the strings C1 and
        // C2 survive, and reestrLinkId after them must still be read.
        String core = "{\"rows\":[{\"id\":\"R1\",\"disabledCells\":[\"C1\",[\"x\"],{\"a\":\"y\"},\"C2\"],"
                + "\"reestrLinkId\":\"reg1\"}],\"cellValues\" : []}";
        JsonCore parsed = assertInstanceOf(JsonCore.class, AbstractJson.createFile(core));
        assertEquals(Map.of("", List.of("C1", "C2")), parsed.getRows().get(0).getDisabledCells());
        assertEquals(List.of("reg1"), parsed.getRows().get(0).getReestrLinkId());
        // Two parses of the same text, nested openDimensions map included, must be equal and hash
        // alike.
        String plain = "{\"cellValues\":[],\"openDimensions\":{\"d\":{\"a\":\"b\"}},\"reportParameters\":{\"p\":\"1\"}}";
        assertEquals(AbstractJson.createFile(plain), AbstractJson.createFile(plain));
        assertEquals(AbstractJson.createFile(plain).hashCode(), AbstractJson.createFile(plain).hashCode());

        // The label is an object where a string is expected. It reads as null, and "order" after
        // it is still read as 2.
        String view = "{\"columns\":[{\"id\":\"c1\",\"label\":{\"id\":\"other\"},\"order\":2}],\"layers\" : []}";
        JsonView parsedView = assertInstanceOf(JsonView.class, AbstractJson.createFile(view));
        assertEquals("c1", parsedView.getColumns().get(0).getId());
        assertNull(parsedView.getColumns().get(0).getLabel());
        assertEquals(2, parsedView.getColumns().get(0).getOrder());
    }

    @Test
    void createFileGivesNullForBrokenJson() {
        // The truncated input must give null within ten seconds, so reaching the end of input must
        // not leave the parser looping.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> assertNull(AbstractJson.createFile(
                "{\"cellValues\":[],\"rows\":[{\"id\":\"R1\",\"disabledCells\":[\"C1\"")));
        // A top-level array gives null.
        assertNull(AbstractJson.createFile("[{\"layers\":[]}]"));
        assertNull(AbstractJson.createFile("{\"layers\": oops"));
        // An object with no field that marks it as core or view gives null.
        assertNull(AbstractJson.createFile("{\"other\":1}"));
    }
}
