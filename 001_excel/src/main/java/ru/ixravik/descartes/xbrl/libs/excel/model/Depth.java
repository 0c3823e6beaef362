/*
 * Mutable Lombok holder pairing an integer depth value with an rcCodeNotNull flag.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Depth {
    private int value;
    private boolean rcCodeNotNull;
}
