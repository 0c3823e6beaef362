package ru.ixravik.descartes.xbrl.libs.excel.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lets a boolean be changed through a shared reference, for example from a lambda where locals
 * must be effectively final.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MutableBoolean {
    boolean value;
}
