/*
 * Groups columns, rows by string key and layers taken out of a view. All three collections start
 * empty, so items can be added straight away unless a setter has replaced one with null. There is
 * no equals override, so instances compare by identity.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JViewDeleted {

	private List<JViewColumn> columns = new ArrayList<>();
	private Map<String, List<JViewRow>> rows = new HashMap<>();
	private List<JViewLayer> layers = new ArrayList<>();

	public List<JViewColumn> getColumns() {
		return columns;
	}

	public Map<String, List<JViewRow>> getRows() {
		return rows;
	}

	public List<JViewLayer> getLayers() {
		return layers;
	}

	public void setColumns(List<JViewColumn> columns) {
		this.columns = columns;
	}

	public void setRows(Map<String, List<JViewRow>> rows) {
		this.rows = rows;
	}

	public void setLayers(List<JViewLayer> layers) {
		this.layers = layers;
	}

}
