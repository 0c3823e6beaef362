package ru.ixravik.descartes.xbrl.libs.excel.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.poi.ss.util.CellRangeAddress;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewColumn;

/**
 * Ячейка колонки таблицы, данные которой передаются в формате json.
 */
@Data
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ColumnCell extends JsonCell {
    /**
     * Исходная колонка
     * @return исходная колонка {@link JViewColumn}
     */
    private JViewColumn column;
    
    /**
     * Признак абстрактной колонки
     */
    @JsonProperty("isAbstract")
    private boolean isAbstract;
    
    /**
     * Количество ячеек по горизонтали, объединяемых в эту ячейку
     */
    @JsonIgnore
    private int horizontalMergeRange;
    
    /**
     * Конструктор, создающий ячейку по исходной колонке.
     * @param column исходная колонка {@link JViewColumn}
     */
    public ColumnCell(JViewColumn column) {
        this.column = column;
    }
    
    /**
     * Метод получения диапазона ячеек на листе Excel, занимаемого этой ячейкой.
     */
    @Override
    public CellRangeAddress getCellRangeAddress() {
        // Если диапазон уже задан и есть объединение, возвращается сохраненный диапазон.
        if (horizontalMergeRange != 0 && cellRangeAddress != null)
            return cellRangeAddress;

        // This runs when no merge is set or no range is cached yet. With horizontalMergeRange 0
        // the range is rebuilt on every call from the current row and column, and covers the one
        // cell. Example: columnNumber 3 and horizontalMergeRange 2 give columns 3 to 4 on row
        // rowNumber.
        cellRangeAddress = new CellRangeAddress(rowNumber,
                                                rowNumber,
                                                columnNumber,
                                                columnNumber + Math.max(horizontalMergeRange, 1) - 1);
        return cellRangeAddress;
    }
    
    /**
     * Метод поиска ограничений у ячейки
     * @return Ограничение {@link Constraint} исходной колонки
     */
    @Override
    public Constraint getConstraint() {
        // Delegates to the source column, so the column passed to the constructor must not be
        // null.
        return column.getEffectiveConstraint();
    }
}
