/*
 * Holds one table view: a section role, column and layer lists, rows grouped in a string-keyed
 * map, header type maps for layers, columns and rows, dictionaries, row spans, an extended form
 * parameter object and a record of deleted items. The constructor marks every instance as a VIEW
 * through AbstractJson. Getters hand back the stored references, so changing a returned collection
 * changes this object and its hash code. equals and hashCode first use the inherited AbstractJson
 * state and then all twelve fields of this class.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.JsonType;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JRole;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewColumn;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewDeleted;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewHeader;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewLayer;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewRow;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.util.ExtendedFormParam;

public class JsonView extends AbstractJson {
	private JRole section;
	/**
	 * Starts as an empty list, while columns, layers and rows stay null until their setters run.
	 * equals treats a null list and an empty list as different.
	 */
	private List<String> extLists = new ArrayList<>();
	/**
	 * JViewColumn does not override equals, so list equality here holds only when both lists hold
	 * the same column instances in the same order.
	 */
	private List<JViewColumn> columns;
	private List<JViewLayer> layers;
	/**
	 * JViewDeleted has no equals override, so two views compare equal on this field only if they
	 * share one JViewDeleted instance or both hold null.
	 */
	private JViewDeleted deleted;
	/**
	 * Has the same shape as JViewDeleted.rows. JViewRow uses identity equality, so equal maps need
	 * the very same row objects under each key.
	 */
	private Map<String, List<JViewRow>> rows;
	/**
	 * Starts as an empty map. Its nested lists compare by content, so equality depends on the
	 * order of the strings, not only on which strings are present.
	 */
	private Map<String, Map<String, List<List<String>>>> rowSpan = new HashMap<>();
	/**
	 * The three header maps compare through JViewHeader.equals, which ignores factName,
	 * openChildrenTypes, headerHint and isNonAbstractDummyChild. Headers that differ only in those
	 * fields still leave the maps equal.
	 */
	private Map<String, JViewHeader> layerTypes;
	private Map<String, JViewHeader> columnTypes;
	private Map<String, JViewHeader> rowTypes;
	/**
	 * Starts empty, so callers can put entries without first calling the setter.
	 */
	private Map<String, Map<String, String>> dictionaries = new HashMap<>();
	/**
	 * Created eagerly, so getExtendedFormParam is non-null unless null is passed to the setter.
	 */
	private ExtendedFormParam extendedFormParam = new ExtendedFormParam();

	public JsonView() {
		// Sets the type in the constructor so that deserialized views and views built in code both
		// report VIEW.
		setType(JsonType.VIEW);
	}

	public JRole getSection() {
		return section;
	}

	public List<String> getExtLists() {
		return extLists;
	}

	public List<JViewColumn> getColumns() {
		return columns;
	}

	public List<JViewLayer> getLayers() {
		return layers;
	}

	public JViewDeleted getDeleted() {
		return deleted;
	}

	/**
	 * Returns the live map. Adding or removing rows through it changes the result of hashCode, so
	 * do not do this while the view is a key in a hash-based collection.
	 */
	public Map<String, List<JViewRow>> getRows() {
		return rows;
	}

	public Map<String, Map<String, List<List<String>>>> getRowSpan() {
		return rowSpan;
	}

	public Map<String, JViewHeader> getLayerTypes() {
		return layerTypes;
	}

	public Map<String, JViewHeader> getColumnTypes() {
		return columnTypes;
	}

	public Map<String, JViewHeader> getRowTypes() {
		return rowTypes;
	}

	public Map<String, Map<String, String>> getDictionaries() {
		return dictionaries;
	}

	public ExtendedFormParam getExtendedFormParam() {
		return extendedFormParam;
	}

	public void setSection(JRole section) {
		this.section = section;
	}

	public void setExtLists(List<String> extLists) {
		this.extLists = extLists;
	}

	public void setColumns(List<JViewColumn> columns) {
		this.columns = columns;
	}

	public void setLayers(List<JViewLayer> layers) {
		this.layers = layers;
	}

	public void setDeleted(JViewDeleted deleted) {
		this.deleted = deleted;
	}

	public void setRows(Map<String, List<JViewRow>> rows) {
		this.rows = rows;
	}

	public void setRowSpan(Map<String, Map<String, List<List<String>>>> rowSpan) {
		this.rowSpan = rowSpan;
	}

	public void setLayerTypes(Map<String, JViewHeader> layerTypes) {
		this.layerTypes = layerTypes;
	}

	public void setColumnTypes(Map<String, JViewHeader> columnTypes) {
		this.columnTypes = columnTypes;
	}

	public void setRowTypes(Map<String, JViewHeader> rowTypes) {
		this.rowTypes = rowTypes;
	}

	public void setDictionaries(Map<String, Map<String, String>> dictionaries) {
		this.dictionaries = dictionaries;
	}

	public void setExtendedFormParam(ExtendedFormParam extendedFormParam) {
		this.extendedFormParam = extendedFormParam;
	}

	@Override
	public boolean equals(Object o) {
		// Same-reference shortcut that skips all field comparisons.
		if (o == this)
			return true;
		if (!(o instanceof JsonView))
			return false;
		JsonView other = (JsonView) o;
		// Asks the other object whether it accepts this one. If a subclass overrides canEqual to
		// require its own type, a plain JsonView and that subclass never compare equal in either
		// direction.
		if (!other.canEqual(this))
			return false;
		// Inherited fields must match as well, which keeps equals consistent with hashCode seeding
		// from super.hashCode.
		if (!super.equals(o))
			return false;
		Object this$section = this.getSection();
		Object other$section = other.getSection();
		// The same null-safe pattern repeats for each field: two nulls match, one null fails,
		// otherwise the field's own equals decides.
		if (this$section == null ? other$section != null : !this$section.equals(other$section))
			return false;
		Object this$extLists = this.getExtLists();
		Object other$extLists = other.getExtLists();
		if (this$extLists == null ? other$extLists != null : !this$extLists.equals(other$extLists))
			return false;
		Object this$columns = this.getColumns();
		Object other$columns = other.getColumns();
		if (this$columns == null ? other$columns != null : !this$columns.equals(other$columns))
			return false;
		Object this$layers = this.getLayers();
		Object other$layers = other.getLayers();
		if (this$layers == null ? other$layers != null : !this$layers.equals(other$layers))
			return false;
		Object this$deleted = this.getDeleted();
		Object other$deleted = other.getDeleted();
		if (this$deleted == null ? other$deleted != null : !this$deleted.equals(other$deleted))
			return false;
		Object this$rows = this.getRows();
		Object other$rows = other.getRows();
		if (this$rows == null ? other$rows != null : !this$rows.equals(other$rows))
			return false;
		Object this$rowSpan = this.getRowSpan();
		Object other$rowSpan = other.getRowSpan();
		if (this$rowSpan == null ? other$rowSpan != null : !this$rowSpan.equals(other$rowSpan))
			return false;
		Object this$layerTypes = this.getLayerTypes();
		Object other$layerTypes = other.getLayerTypes();
		if (this$layerTypes == null ? other$layerTypes != null : !this$layerTypes.equals(other$layerTypes))
			return false;
		Object this$columnTypes = this.getColumnTypes();
		Object other$columnTypes = other.getColumnTypes();
		if (this$columnTypes == null ? other$columnTypes != null : !this$columnTypes.equals(other$columnTypes))
			return false;
		Object this$rowTypes = this.getRowTypes();
		Object other$rowTypes = other.getRowTypes();
		if (this$rowTypes == null ? other$rowTypes != null : !this$rowTypes.equals(other$rowTypes))
			return false;
		Object this$dictionaries = this.getDictionaries();
		Object other$dictionaries = other.getDictionaries();
		if (this$dictionaries == null ? other$dictionaries != null : !this$dictionaries.equals(other$dictionaries))
			return false;
		Object this$extendedFormParam = this.getExtendedFormParam();
		Object other$extendedFormParam = other.getExtendedFormParam();
		if (this$extendedFormParam == null ? other$extendedFormParam != null
				: !this$extendedFormParam.equals(other$extendedFormParam))
			return false;
		return true;
	}

	/**
	 * Overridden together with equals, so a subclass that adds fields can refuse equality with a
	 * plain JsonView.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof JsonView;
	}

	@Override
	public int hashCode() {
		// Each field moves the running value through result*59 plus the field hash, with 43 used
		// for null. For example, a super hash of 1 and a null section give 1*59+43 = 102 before
		// extLists is added. Int overflow wraps silently, which does not matter for hashing.
		final int PRIME = 59;
		int result = super.hashCode();
		Object $section = this.getSection();
		result = result * PRIME + ($section == null ? 43 : $section.hashCode());
		Object $extLists = this.getExtLists();
		result = result * PRIME + ($extLists == null ? 43 : $extLists.hashCode());
		Object $columns = this.getColumns();
		result = result * PRIME + ($columns == null ? 43 : $columns.hashCode());
		Object $layers = this.getLayers();
		result = result * PRIME + ($layers == null ? 43 : $layers.hashCode());
		Object $deleted = this.getDeleted();
		result = result * PRIME + ($deleted == null ? 43 : $deleted.hashCode());
		Object $rows = this.getRows();
		result = result * PRIME + ($rows == null ? 43 : $rows.hashCode());
		Object $rowSpan = this.getRowSpan();
		result = result * PRIME + ($rowSpan == null ? 43 : $rowSpan.hashCode());
		Object $layerTypes = this.getLayerTypes();
		result = result * PRIME + ($layerTypes == null ? 43 : $layerTypes.hashCode());
		Object $columnTypes = this.getColumnTypes();
		result = result * PRIME + ($columnTypes == null ? 43 : $columnTypes.hashCode());
		Object $rowTypes = this.getRowTypes();
		result = result * PRIME + ($rowTypes == null ? 43 : $rowTypes.hashCode());
		Object $dictionaries = this.getDictionaries();
		result = result * PRIME + ($dictionaries == null ? 43 : $dictionaries.hashCode());
		Object $extendedFormParam = this.getExtendedFormParam();
		result = result * PRIME + ($extendedFormParam == null ? 43 : $extendedFormParam.hashCode());
		return result;
	}
}
