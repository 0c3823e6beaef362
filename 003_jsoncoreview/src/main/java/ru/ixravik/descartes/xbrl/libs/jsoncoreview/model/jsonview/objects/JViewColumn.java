/*
 * Describes one node in a tree of columns: its id, its link to a header type, its order, its
 * label, an effective constraint, defines and any nested child columns. Each new instance gets a
 * random UUID as its id. Jackson maps the isAbstract flag under that exact name and never reads or
 * writes allRowTypes. There is no equals override, so columns compare by identity.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JViewIdLabel;

public class JViewColumn implements JViewIdLabel {

	/**
	 * A fresh random UUID is made for each instance, so two new columns never share an id unless
	 * setId assigns one. A deserialized column keeps its random id only if the JSON has no id.
	 */
	private String id = UUID.randomUUID().toString();// ключ элемента в дереве столбцов
	private String headerTypeId;// используется для связи с соответствующим типом столбца, хранится в типах 

	private String typeLabel;
	/**
	 * A primitive int, so a column that never has its order set sorts as 0.
	 */
	private int order;// порядок столбца
	private String label;
	private Constraint effectiveConstraint = new Constraint();// в ограничении хранится список ключей заполненных
																// ячеек в столбце
	@JsonIgnore
	private List<String> allRowTypes = new ArrayList<>();// используется только на сервере!
	private List<String> defines = new ArrayList<>();
	/**
	 * Without the explicit name, Jackson would take the property name "abstract" from the
	 * isAbstract()/setAbstract accessors. Naming it on both the field and the setter keeps a
	 * single property called isAbstract.
	 */
	@JsonProperty("isAbstract")
	private boolean isAbstract = false;
	/**
	 * Null by default, unlike defines. Code that walks the tree must treat null as a leaf.
	 */
	private List<JViewColumn> children;// дочерние столобцы, в которые могут быть сгруппированы данные

	@Override
	public String getId() {
		return id;
	}

	public String getHeaderTypeId() {
		return headerTypeId;
	}

	public String getTypeLabel() {
		return typeLabel;
	}

	public int getOrder() {
		return order;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public Constraint getEffectiveConstraint() {
		return effectiveConstraint;
	}

	public List<String> getAllRowTypes() {
		return allRowTypes;
	}

	public List<String> getDefines() {
		return defines;
	}

	public boolean isAbstract() {
		return isAbstract;
	}

	public List<JViewColumn> getChildren() {
		return children;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setHeaderTypeId(String headerTypeId) {
		this.headerTypeId = headerTypeId;
	}

	public void setTypeLabel(String typeLabel) {
		this.typeLabel = typeLabel;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setEffectiveConstraint(Constraint effectiveConstraint) {
		this.effectiveConstraint = effectiveConstraint;
	}

	@JsonIgnore
	public void setAllRowTypes(List<String> allRowTypes) {
		this.allRowTypes = allRowTypes;
	}

	public void setDefines(List<String> defines) {
		this.defines = defines;
	}

	@JsonProperty("isAbstract")
	public void setAbstract(boolean isAbstract) {
		this.isAbstract = isAbstract;
	}

	public void setChildren(List<JViewColumn> children) {
		this.children = children;
	}
}
