/*
 * Tests TransformService.transform in both directions. Core JSON from test resources becomes a
 * JsonView with columns, layers, per-layer rows, spans, blocked columns and cell hints. An edited
 * view, written as JSON text with Jackson, becomes a JsonCoreForUpdate whose cell values carry the
 * core coordinates. Each resource covers one axis shape: closed tables, open rows, nested Z
 * values, open columns, registry links, two open roots and chains deeper than the headers.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCoreForUpdate;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCellValue;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCoreCoordinate;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JViewHint;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewColumn;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewDeleted;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewRow;

import static org.junit.jupiter.api.Assertions.*;

class TransformServiceTest {

    /**
     * The resource must be on the test classpath. The cast assumes transform returns a view when
     * it is given core text.
     */
    private static JsonView view(String resource) throws Exception {
        String core = new String(TransformServiceTest.class.getResourceAsStream(resource).readAllBytes(),
                StandardCharsets.UTF_8);
        return (JsonView) TransformService.transform(core);
    }

    private static String columnId(JsonView view, String label) {
        // Takes the id of the first column with this exact label and fails the test with
        // NoSuchElementException when there is none. label.equals copes with columns whose label
        // is null.
        return view.getColumns().stream().filter(c -> label.equals(c.getLabel())).findFirst().orElseThrow().getId();
    }

    private static String label(JViewRow row, String columnId) {
        // Reads the first label value of the given column; a row with no value for that column
        // throws NullPointerException.
        return row.getColumnValues().get(columnId).getLabelValue().get(0).getLabel();
    }

    @Test
    void coreBecomesViewWithLayersRowsValuesAndHints() throws Exception {
        JsonView view = view("/closed.json");

        // The hierarchy column comes first and is followed by the value columns in core order.
        assertEquals(List.of("Показатель", "Amount", "Count"),
                view.getColumns().stream().map(JViewColumn::getLabel).collect(Collectors.toList()));
        assertEquals(List.of("RUB", "USD"), view.getLayers().stream().map(JViewLayer::getValue).collect(Collectors.toList()));
        JViewLayer rub = view.getLayers().get(0);
        // Rows are grouped by layer id, so each layer's rows are looked up through that id.
        List<JViewRow> rows = view.getRows().get(rub.getId());
        assertEquals(List.of("R1", "R2"), rows.stream().map(JViewRow::getKeyHeaderTypeId).collect(Collectors.toList()));
        String hierarchy = columnId(view, "Показатель");
        assertEquals("Deposits", label(rows.get(1), hierarchy));
        assertEquals("10.5", label(rows.get(0), columnId(view, "Amount")));
        assertEquals("1", label(view.getRows().get(view.getLayers().get(1).getId()).get(0), columnId(view, "Amount")));

        // A hint is placed by FactCoordinate. Here X is the Count column id, Y is the key of the
        // second RUB row and Z is the RUB layer id.
        JViewHint hint = view.getReportMetaData().getCellHints().get(0);
        assertEquals(columnId(view, "Count"), hint.getCoordinate().getCoordinateX());
        assertEquals(rows.get(1).getKey(), hint.getCoordinate().getCoordinateY());
        assertEquals(rub.getId(), hint.getCoordinate().getCoordinateZ());
        assertEquals("Check me", hint.getHints().get(0).getLabel());
    }

    @Test
    void editedViewBecomesCoreUpdateAtTheOriginalCoordinates() throws Exception {
        JsonView view = view("/closed.json");
        JViewLayer usd = view.getLayers().get(1);
        JViewRow deposits = view.getRows().get(usd.getId()).get(1);
        // Edits the Amount of the second USD row.
        deposits.getColumnValues().get(columnId(view, "Amount")).getLabelValue().get(0).setValue("21.75");
        view.setDeleted(new JViewDeleted());
        // remove(0) takes the first USD row out of the view and records that same row as deleted
        // under the layer id.
        view.getDeleted().getRows().put(usd.getId(), List.of(view.getRows().get(usd.getId()).remove(0)));

        // The view travels as JSON text, as it does from the client.
        JsonCoreForUpdate update = (JsonCoreForUpdate) TransformService.transform(new ObjectMapper().writeValueAsString(view));

        assertEquals("F1", update.getRoleName());
        // The key has no child, and equals compares the whole chain, so only Z chains of exactly
        // one link match.
        JCoreCoordinate z = new JCoreCoordinate("Z", "USD");
        // toMap throws on duplicate keys, so each row/column pair may occur only once among the
        // USD cells that have values.
        Map<String, String> usdValues = update.getCellValues().stream()
                .filter(c -> z.equals(c.getKey().getZAxis()) && c.getValueInfo().getValue() != null)
                .collect(Collectors.toMap(c -> c.getKey().getRow().getId() + "/" + c.getKey().getColumn().getId(),
                        c -> c.getValueInfo().getValue()));
        // C1 shows the edit, 21.75, and C2 keeps its unedited 4.
        assertEquals(Map.of("R2/C1", "21.75", "R2/C2", "4"), usdValues);
        // The deleted row goes back as its cells without a value.
        List<JCellValue> deleted = update.getCellValues().stream()
                .filter(c -> c.getValueInfo().getValue() == null).collect(Collectors.toList());
        // Deleted row R1 yields two cells with a null value, one per value column.
        assertEquals(2, deleted.size());
        assertTrue(deleted.stream().allMatch(c -> c.getKey().getRow().getId().equals("R1") && z.equals(c.getKey().getZAxis())));
        // Four of the eight are the USD cells counted above; the other four are valued cells
        // outside USD.
        assertEquals(8, update.getCellValues().size());
    }

    @Test
    void openRowsKeepTheirSiblingOrderAndSpans() throws Exception {
        JsonView view = view("/open.json");

        List<JViewRow> rows = view.getRows().values().iterator().next();
        // Each open key repeats the L1, L2a, L2b, L3 subtree in sibling order, so two keys give
        // eight rows.
        assertEquals(List.of("L1", "L2a", "L2b", "L3", "L1", "L2a", "L2b", "L3"),
                rows.stream().map(JViewRow::getKeyHeaderTypeId).collect(Collectors.toList()));
        String amount = columnId(view, "Amount");
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8"),
                rows.stream().map(r -> label(r, amount)).collect(Collectors.toList()));
        // Row 4 is the first row of the second key, and its Borrower cell shows that key's label.
        assertEquals("Key two", label(rows.get(4), columnId(view, "Borrower")));
        // rowSpan maps layer to column id to groups of row keys. For Borrower, each group is the
        // four rows of one key.
        Map<String, List<List<String>>> spans = view.getRowSpan().values().iterator().next();
        assertEquals(List.of(rows.subList(0, 4), rows.subList(4, 8)).stream()
                        .map(g -> g.stream().map(JViewRow::getKey).collect(Collectors.toList())).collect(Collectors.toList()),
                spans.get(columnId(view, "Borrower")));
    }

    @Test
    void listFormDisabledCellsBlockTheirColumns() throws Exception {
        JsonView view = view("/open.json");

        List<JViewRow> rows = view.getRows().values().iterator().next();
        // Row 3 (L3) blocks C2. Rows that block nothing get an empty list, not null.
        assertEquals(List.of("C2"), rows.get(3).getBlockedColumns());
        assertEquals(List.of(), rows.get(0).getBlockedColumns());
    }

    /**
     * Sends the view back through transform and maps row id plus the rendered chain of the chosen
     * axis to the cell value. toMap throws if two cells share a key.
     */
    private static Map<String, String> valuesByKey(JsonView view, java.util.function.Function<JCellValue, JCoreCoordinate> axis)
            throws Exception {
        JsonCoreForUpdate update = (JsonCoreForUpdate) TransformService.transform(new ObjectMapper().writeValueAsString(view));
        return update.getCellValues().stream().collect(Collectors.toMap(
                c -> c.getKey().getRow().getId() + chain(axis.apply(c)), c -> c.getValueInfo().getValue()));
    }

    private static String chain(JCoreCoordinate link) {
        // Each link adds "/id=value", and null ends the chain. So Z=RUB with child T=short renders
        // as "/Z=RUB/T=short".
        return link == null ? "" : "/" + link.getId() + "=" + link.getValue() + chain(link.getChild());
    }

    @Test
    void nestedZValuesLandInTheLayerAtTheEndOfTheirChainAndGoBackWithIt() throws Exception {
        JsonView view = view("/nested-z.json");

        String amount = columnId(view, "Amount");
        // For each top layer, its child layers are listed as parent value, child value and the
        // Amount of the child's first row; rows are keyed by the child layer id.
        assertEquals(List.of("RUB:short=1", "RUB:long=2", "USD:short=3"), view.getLayers().stream()
                .flatMap(z -> z.getChildren().stream().map(t -> z.getValue() + ":" + t.getValue() + "="
                        + label(view.getRows().get(t.getId()).get(0), amount)))
                .collect(Collectors.toList()));
        // Each value goes back with the full two-link Z chain of the layer it sat in.
        assertEquals(Map.of("R1/Z=RUB/T=short", "1", "R1/Z=RUB/T=long", "2", "R1/Z=USD/T=short", "3"),
                valuesByKey(view, c -> c.getKey().getZAxis()));
    }

    @Test
    void openColumnsAreOnePerKeyAndGoBackWithTheKey() throws Exception {
        JsonView view = view("/open-columns.json");

        // The open axis gives one header, Region, followed by one column per key.
        assertEquals(List.of("Показатель", "Region", "North", "South"),
                view.getColumns().stream().map(JViewColumn::getLabel).collect(Collectors.toList()));
        // The column chain carries the key, so R2 has a value both under x1 and under x2.
        assertEquals(Map.of("R1/CX=x1", "1", "R1/CX=x2", "2", "R2/CX=x2", "3", "R3/CX=x2", "4", "R2/CX=x1", "5"),
                valuesByKey(view, c -> c.getKey().getColumn()));
    }

    @Test
    void extendedFormTakesEveryRegistryTableThatAHeaderLinks() throws Exception {
        String core = new String(getClass().getResourceAsStream("/registry.json").readAllBytes(), StandardCharsets.UTF_8);
        // This uses the three-argument overload, with null and true.
        JsonView view = (JsonView) TransformService.transform(core, null, true);

        // C1 and the nested C2 each link T1 (Acme) and T2 (AA).
        assertEquals(List.of("A", "A", "AA", "AA", "Acme", "Acme", "Key one", "Line 1"),
                view.getRows().values().iterator().next().get(0).getColumnValues().values().stream()
                        .map(v -> v.getLabelValue().get(0).getLabel()).sorted().collect(Collectors.toList()));
    }

    @Test
    void openRowsWithoutConstraintsOrWithChainsDeeperThanTheHeaders() throws Exception {
        // The second open root is laid out empty by the first cell and filled from its key.
        JsonView twoOpen = view("/two-open.json");
        // The second row of the first layer holds the second open root's value, filled from its
        // key.
        JViewRow lender = twoOpen.getRows().values().iterator().next().get(1);
        assertEquals("M one", label(lender, twoOpen.getColumns().get(0).getId()));

        // Both chains match past the two hierarchy columns; the rows still share their key's span.
        JsonView deep = view("/deep.json");
        List<JViewRow> rows = deep.getRows().values().iterator().next();
        // Both rows fall into one Borrower span group, even though their chains go past the
        // headers.
        assertEquals(List.of(List.of(rows.get(0).getKey(), rows.get(1).getKey())),
                deep.getRowSpan().values().iterator().next().get(columnId(deep, "Borrower")));
    }
}
