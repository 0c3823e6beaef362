/*
 * Represents one data row: a random key, values per column in a string-keyed map, a list of
 * blocked columns, an effective constraint, a key header type id and three status flags. The
 * collections and the constraint are created eagerly, while keyHeaderTypeId stays null until set.
 * There is no equals override, so maps and lists that hold rows compare them by identity.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;

public class JViewRow {
	/**
	 * A new random UUID is made for each instance, so freshly built rows never collide unless
	 * setKey assigns the same key.
	 */
	private String key = UUID.randomUUID().toString();
	/**
	 * Independent of allRowBlocked. Nothing in this class keeps the two consistent.
	 */
	private List<String> blockedColumns = new ArrayList<>();
	private Constraint effectiveConstraint = new Constraint();// в ограничении хранится список ключей заполненных ячеек в
																// Строке
	private String keyHeaderTypeId;
	private boolean allRowBlocked = false;
	/**
	 * recentlyAdded and modified both start false and change only through their setters.
	 */
	private boolean recentlyAdded = false;
	private boolean modified = false;
	/**
	 * Starts as an empty mutable HashMap, so values can be put without a null check.
	 */
	private Map<String, JViewValue> columnValues = new HashMap<>();

	public String getKey() {
		return key;
	}

	public List<String> getBlockedColumns() {
		return blockedColumns;
	}

	public Constraint getEffectiveConstraint() {
		return effectiveConstraint;
	}

	public String getKeyHeaderTypeId() {
		return keyHeaderTypeId;
	}

	public boolean isAllRowBlocked() {
		return allRowBlocked;
	}

	public boolean isRecentlyAdded() {
		return recentlyAdded;
	}

	public boolean isModified() {
		return modified;
	}

	public Map<String, JViewValue> getColumnValues() {
		return columnValues;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setBlockedColumns(List<String> blockedColumns) {
		this.blockedColumns = blockedColumns;
	}

	public void setEffectiveConstraint(Constraint effectiveConstraint) {
		this.effectiveConstraint = effectiveConstraint;
	}

	public void setKeyHeaderTypeId(String keyHeaderTypeId) {
		this.keyHeaderTypeId = keyHeaderTypeId;
	}

	public void setAllRowBlocked(boolean allRowBlocked) {
		this.allRowBlocked = allRowBlocked;
	}

	public void setRecentlyAdded(boolean recentlyAdded) {
		this.recentlyAdded = recentlyAdded;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void setColumnValues(Map<String, JViewValue> columnValues) {
		this.columnValues = columnValues;
	}


}
