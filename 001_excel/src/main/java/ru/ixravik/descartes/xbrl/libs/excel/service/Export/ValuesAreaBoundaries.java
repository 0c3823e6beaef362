/*
 * Holds the rectangle of a sheet's values area as zero-based row and column indexes, and turns it
 * into a POI CellRangeAddress. Each edge starts at 0, and the update methods only ever raise it;
 * the Lombok setters can write any value.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Export;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.util.CellRangeAddress;

@Slf4j
@Setter
public class ValuesAreaBoundaries {
    @Getter
    private int top = 0;
    @Getter
    private int bottom = 0;
    private int left = 0;
    @Getter
    private int right = 0;

    /**
     * Keeps the larger index, so with top at 0, updateTop(5) followed by updateTop(3) leaves 5.
     */
    public ValuesAreaBoundaries updateTop(int rowIdx) {
        this.top = Math.max(this.top, rowIdx);
        return this;
    }

    public ValuesAreaBoundaries updateBottom(int rowIdx) {
        this.bottom = Math.max(this.bottom, rowIdx);
        return this;
    }

    /**
     * An index outside 0 to 10000 is logged and dropped, leaving the edge unchanged.
     */
    public ValuesAreaBoundaries updateLeft(int colIdx) {
        if (colIdx >= 0 && colIdx <= 10000) {
            this.left = Math.max(this.left, colIdx);
        } else {
            log.error("Warning: Invalid left value: {}", colIdx);
        }
        return this;
    }

    /**
     * Unlike the other updates, it returns nothing, so it can't be chained.
     */
    public void updateRight(int colIdx) {
        if (colIdx >= 0 && colIdx <= 10000) {
            this.right = Math.max(this.right, colIdx);
        } else {
            log.error("Warning: Invalid right value: {}", colIdx);
        }
    }

    /**
     * A left edge set to Integer.MAX_VALUE through the setter reads as 0.
     */
    public int getLeft() {
        return (this.left == Integer.MAX_VALUE) ? 0 : this.left;
    }

    public boolean isValid() {
        int actualLeft = getLeft();
        int actualRight = getRight();

        // right has the same cap as in updateRight, so every right edge it accepts stays valid.
        return actualLeft <= actualRight &&
                bottom >= top &&
                actualLeft >= 0 &&
                actualRight <= 10000 &&
                top <= 10000 &&
                bottom <= 10000;
    }

    /**
     * Invalid boundaries, such as top 5 with bottom 3, are logged and replaced by a fixed range of
     * rows 4 to 10 and columns 0 to 5.
     */
    public CellRangeAddress toCellRangeAddress() {
        if (!isValid()) {
            log.error("ERROR: Invalid boundaries: top={}, bottom={}, left={}, right={}",
                    top, bottom, getLeft(), getRight());
            return new CellRangeAddress(4, 10, 0, 5);
        }
        return new CellRangeAddress(top, bottom, getLeft(), getRight());
    }
}
