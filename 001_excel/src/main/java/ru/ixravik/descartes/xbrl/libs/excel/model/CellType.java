/*
 * Cell input types, each mapped by its toString override to an XML Schema type name. Only Date,
 * DateTime, Integer and Decimal report something other than xs:string; Enum, Enum2, Period,
 * Autoincrement and Monetary all fall back to xs:string.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

public enum CellType {

    String {
        @Override
        public java.lang.String toString(){
            return "xs:string";
        }
    },

    Date {
        @Override
        public java.lang.String toString(){
            return "xs:date";
        }
    },

    DateTime {
        @Override
        public java.lang.String toString(){
            return "xs:dateTime";
        }
    },

    Enum {
        @Override
        public java.lang.String toString(){
            return "xs:string";
        }
    },

    Enum2 {
        @Override
        public java.lang.String toString(){
            return "xs:string";
        }
    },

    Integer {
        @Override
        public java.lang.String toString(){
            return "xs:integer";
        }
    },

    Decimal {
        @Override
        public java.lang.String toString(){
            return "xs:decimal";
        }
    },

    Period {
        @Override
        public java.lang.String toString(){
            return "xs:string";
        }
    },

    Autoincrement {
        @Override
        public java.lang.String toString(){
            return "xs:string";
        }
    },

    /**
     * Unlike the Monetary constant of CellDataType, which reports xs:integer, this one reports
     * xs:string.
     */
    Monetary {
        @Override
        public java.lang.String toString(){
            return "xs:string";
        }
    }

}
