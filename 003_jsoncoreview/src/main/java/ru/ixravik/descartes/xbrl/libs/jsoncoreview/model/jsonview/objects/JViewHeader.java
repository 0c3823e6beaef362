/*
 * Describes a header type used by the layer, column and row type maps. It holds flags, a
 * constraint, disabled cells, a parent link, hints and an external reference. Apart from
 * setIsParent, the setters return this, so calls can be chained, for example new
 * JViewHeader().setLabel(x).setAbstract(true). equals and hashCode cover only part of the fields.
 * The level field is not part of the JSON but is part of equality.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JHint;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;

public class JViewHeader {

	private boolean isRegistryTable;
	private boolean isDictionary;
	private String factName;
	private String rcCode;
	/**
	 * Explicit names keep the "is" prefix in the JSON. Without them, Jackson would derive names
	 * such as "openNode" from the accessor names.
	 */
	@JsonProperty("isOpenNode")
	private boolean isOpenNode;
	private String label;
	@JsonProperty("isAbstract")
	private boolean isAbstract;
	@JsonProperty("isNonAbstractDummyChild")
	private boolean isNonAbstractDummyChild = false;
	private Constraint constraint;
	/**
	 * Null until set, and compared by content in equals.
	 */
	private Map<String, List<String>> disabledCells;
	private String parentId;
	/**
	 * Starts empty and is not part of equality, so changing it does not change equals or hashCode.
	 */
	private List<String> openChildrenTypes = new ArrayList<>();
	private List<JHint> headerHint;
	private String externalReference;
	@JsonProperty("isParent")
	private boolean isParent = false;
	@JsonIgnore
	private int level;

	@JsonIgnore
	public boolean isParent() {
		return isParent;
	}

	/**
	 * Returns void, so unlike the other setters it cannot be chained.
	 */
	@JsonIgnore
	public void setIsParent(boolean parent) {
		this.isParent = parent;
	}

	@Override
	public boolean equals(Object o) {
		// A null argument fails this instanceof test and returns false. There is no same-reference
		// shortcut and no exact class check, so an instance of a subclass can equal a base
		// instance.
		if (!(o instanceof JViewHeader)) {
			return false;
		}
		JViewHeader that = (JViewHeader) o;
		// Compares six primitives (four flags, isParent and level) and six reference fields.
		// factName, isNonAbstractDummyChild, openChildrenTypes and headerHint are ignored.
		return isRegistryTable == that.isRegistryTable
				&& isDictionary == that.isDictionary
				&& isOpenNode == that.isOpenNode
				&& isAbstract == that.isAbstract
				&& isParent == that.isParent
				&& level == that.level
				&& Objects.equals(rcCode, that.rcCode)
				&& Objects.equals(label, that.label)
				&& Objects.equals(constraint, that.constraint)
				&& Objects.equals(disabledCells, that.disabledCells)
				&& Objects.equals(parentId, that.parentId)
				&& Objects.equals(externalReference, that.externalReference);
	}

	@Override
	public int hashCode() {
		// Hashes every field used in equals except isParent. Headers that differ only in isParent
		// are unequal but share a hash, which the equals/hashCode contract still allows.
		return Objects.hash(
				isRegistryTable,
				isDictionary,
				rcCode,
				isOpenNode,
				label,
				isAbstract,
				constraint,
				disabledCells,
				parentId,
				externalReference,
				level
		);
	}

	public boolean isRegistryTable() {
		return isRegistryTable;
	}

	public boolean isDictionary() {
		return isDictionary;
	}

	public String getFactName() {
		return factName;
	}

	public String getRcCode() {
		return rcCode;
	}

	public boolean isOpenNode() {
		return isOpenNode;
	}

	public String getLabel() {
		return label;
	}

	public boolean isAbstract() {
		return isAbstract;
	}

	public boolean isNonAbstractDummyChild() {
		return isNonAbstractDummyChild;
	}

	public Constraint getConstraint() {
		return constraint;
	}

	public Map<String, List<String>> getDisabledCells() {
		return disabledCells;
	}

	public String getParentId() {
		return parentId;
	}

	public List<String> getOpenChildrenTypes() {
		return openChildrenTypes;
	}

	public List<JHint> getHeaderHint() {
		return headerHint;
	}

	public String getExternalReference() {
		return externalReference;
	}

	public int getLevel() {
		return level;
	}


	public JViewHeader setRegistryTable(boolean registryTable) {
		isRegistryTable = registryTable;
		return this;
	}

	public JViewHeader setDictionary(boolean dictionary) {
		isDictionary = dictionary;
		return this;
	}

	public JViewHeader setFactName(String factName) {
		this.factName = factName;
		return this;
	}

	public JViewHeader setRcCode(String rcCode) {
		this.rcCode = rcCode;
		return this;
	}

	@JsonProperty("isOpenNode")
	public JViewHeader setOpenNode(boolean openNode) {
		isOpenNode = openNode;
		return this;
	}

	public JViewHeader setLabel(String label) {
		this.label = label;
		return this;
	}

	@JsonProperty("isAbstract")
	public JViewHeader setAbstract(boolean anAbstract) {
		isAbstract = anAbstract;
		return this;
	}

	@JsonProperty("isNonAbstractDummyChild")
	public JViewHeader setNonAbstractDummyChild(boolean nonAbstractDummyChild) {
		isNonAbstractDummyChild = nonAbstractDummyChild;
		return this;
	}

	public JViewHeader setConstraint(Constraint constraint) {
		this.constraint = constraint;
		return this;
	}

	public JViewHeader setDisabledCells(Map<String, List<String>> disabledCells) {
		this.disabledCells = disabledCells;
		return this;
	}

	public JViewHeader setParentId(String parentId) {
		this.parentId = parentId;
		return this;
	}

	public JViewHeader setOpenChildrenTypes(List<String> openChildrenTypes) {
		this.openChildrenTypes = openChildrenTypes;
		return this;
	}

	public JViewHeader setHeaderHint(List<JHint> headerHint) {
		this.headerHint = headerHint;
		return this;
	}

	public JViewHeader setExternalReference(String externalReference) {
		this.externalReference = externalReference;
		return this;
	}

	/**
	 * The setter is also marked ignored, so Jackson never sets level from input.
	 */
	@JsonIgnore
	public JViewHeader setLevel(int level) {
		this.level = level;
		return this;
	}
}
