package ru.ixravik.descartes.xbrl.libs.excel.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A qualified name and its namespace. Equality goes by value, so members and contexts built from
 * equal names compare equal.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StorageXmlQualifiedName {
    public String name;
    public String namespace;
}
