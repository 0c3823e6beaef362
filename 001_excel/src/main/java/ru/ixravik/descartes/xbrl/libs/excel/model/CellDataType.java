/*
 * XML Schema type names for cell data types, each given by an overridden toString. Other reports
 * xs:string, and Monetary shares xs:integer with Integer.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

public enum CellDataType {
    Other {
        @Override
        public String toString(){
            return "xs:string";
        }
    },

    Integer {
        @Override
        public String toString(){
            return "xs:integer";
        }
    },

    Decimal {
        @Override
        public String toString(){
            return "xs:decimal";
        }
    },

    Monetary {
        @Override
        public String toString(){
            return "xs:integer";
        }
    }
}
