package ru.ixravik.descartes.xbrl.libs.excel.v1.model;

import lombok.Getter;
import lombok.Setter;

import org.apache.poi.ss.util.CellRangeAddress;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;

/**
 * Абстрактный класс, описывающий ячейки таблицы, данные которой передаются в формате json. 
 * Используется для того, чтобы не дублировать код в подклассах.
 */
public abstract class JsonCell {
    /**
     * Диапазон ячеек на листе Excel, занимаемый этой ячейкой
     */
    @Getter
    @Setter
    protected CellRangeAddress cellRangeAddress;
    /**
     * Идентификатор листа Excel
     */
    @Getter
    @Setter
    protected String sheetId;
    /**
     * Номер столбца Excel
     */
    @Getter
    @Setter
    protected int columnNumber;
    /**
     * Номер строки Excel
     */
    @Getter
    @Setter
    protected int rowNumber;
    
    /**
     * Параметр блокировки ячеек от редактирования 
     */
    @Getter
    @Setter
    protected boolean isLocked;
    /**
     * Ограничение
     * @return Ограничение {@link Constraint} ячейки
     */
    public abstract Constraint getConstraint();

}
