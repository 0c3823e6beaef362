/*
 * Grows a rectangle of sheet cells that never shrinks: each update keeps the larger of the current
 * and given bound. Raising left or top also pushes right or bottom so they never fall behind.
 * toCellRangeAddress builds a POI CellRangeAddress once and caches it, so later updates do not
 * change it, and getCellRangeAddress returns null until it is first called.
 */
package ru.ixravik.descartes.xbrl.libs.excel.v1.service;

import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Helper, to calculate values area boundaries
 *
 */
class ValuesAreaBoundaries {

	private Integer top = 0;
	private Integer bottom = 0;
	private Integer left = 0;
	private Integer right = 0;
	private CellRangeAddress cellRangeAddress;
	
	/**
	 * Example: from all zeros, updateLeft(3) sets left and right to 3, and a later updateRight(2)
	 * leaves right at 3.
	 */
	public ValuesAreaBoundaries updateLeft(int left) {
		this.left = Math.max(this.left, left);
		this.right = Math.max(this.left, this.right);
		return this;
	}
	
	public ValuesAreaBoundaries updateRight(int right) {
		this.right = Math.max(this.right, right);
		return this;
	}
	
	public ValuesAreaBoundaries updateTop(int top) {
		this.top = Math.max(this.top, top);
		this.bottom = Math.max(this.bottom, this.top);
		return this;
	}
	
	public ValuesAreaBoundaries updateBottom(int bottom) {
		this.bottom = Math.max(this.bottom, bottom);
		return this;
	}

	public CellRangeAddress toCellRangeAddress() {
		if (this.cellRangeAddress == null) {
			this.cellRangeAddress = new CellRangeAddress(this.top, this.bottom, this.left, this.right);
		}
		return this.cellRangeAddress;
	}
	
	public Integer getTop() {
		return this.top;
	}
	
	public Integer getBottom() {
		return this.bottom;
	}
	
	public Integer getLeft() {
		return this.left;
	}
	
	public Integer getRight() {
		return this.right;
	}
	
	public CellRangeAddress getCellRangeAddress() {
		return this.cellRangeAddress;
	}

}
