/*
 * Carries a JViewRow together with a position index, a nesting level and an equalRow flag. The
 * only constructor takes all four values, and the setters allow each one to be replaced later.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.dto;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewRow;

public class JViewRowForDataInsert {// инструмент для временного хранения строки в форме для добавления данных 
	private JViewRow row;
	/**
	 * Boxed, so index and level may be null. Unboxing a null one into an int throws
	 * NullPointerException.
	 */
	private Integer index;
	private Integer level;
	private boolean equalRow;
	// getters
	public  JViewRow getRow() {
		return row;
	}
	public  Integer getIndex() {
		return index;
	}
	public  Integer getLevel() {
		return level;
	}
	public  boolean isEqualRow() {
		return equalRow;
	}
	// setters
	public  void setRow(JViewRow row) {
		this.row = row;
	}
	public  void setIndex(Integer index) {
		this.index = index;
	}
	public  void setLevel(Integer level) {
		this.level = level;
	}
	public  void setEqualRow(boolean equalRow) {
		this.equalRow = equalRow;
	}
	// constructors
	public  JViewRowForDataInsert(JViewRow row, Integer index, Integer level, boolean equalRow) {
		this.row = row;
		this.index = index;
		this.level = level;
		this.equalRow = equalRow;
	}
	
	
}
