package ru.ixravik.descartes.xbrl.libs.excel.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One fact of the instance: its concept tag, the id of its context and its content.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Fact {
    public String concept;
    public String contextRef;
    public String content;
}
