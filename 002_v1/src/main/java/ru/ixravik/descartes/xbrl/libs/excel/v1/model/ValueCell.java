package ru.ixravik.descartes.xbrl.libs.excel.v1.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.Constraint;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.objects.JViewValue;

/**
 * Ячейка значения таблицы, данные которой передаются в формате json.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ValueCell extends JsonCell {
    /**
     * Исходное значение
     */
    private JViewValue value;
    /**
     * Ограничение, хранится как есть: вызывающие меняют его на месте
     */
    private Constraint constraint;

    public ValueCell(JViewValue value, Constraint constraint) {
        this.value = value;
        this.constraint = constraint;
    }
}
