/*
 * Defines the names used when SDF documents are written as XML or JSON: document kinds, field type
 * names, output formats and the element, attribute and key strings. Enums with a constructor
 * argument print that text from toString, not the constant name.
 */
package com.a9.cloudsearch.sdf;

public final class SdfConstants {

    public enum PrettyPrintingLevel {
        noPrettyPrinting, printPretty;
    }

    public enum DocType {
        /**
         * These keep the default toString, so the constant names themselves are written as the
         * JSON "type" value.
         */
        add, delete
    }

    public enum FieldType {
        /**
         * The argument is the printed name; intV2 prints "int", since int is a Java keyword and
         * cannot name a constant.
         */
        uint("uint"),
        text("text"),
        literal("literal"),

        // V2013 API field types
        intV2("int"),
        doubleV2("double"),
        dateV2("date"),
        text_array("text-array"),
        double_array("double-array"),
        literal_array("literal-array"),
        date_array("date-array"),
        int_array("int-array");

        private String name;

        private FieldType(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    public enum SdfFormat {
        JSON_FORMAT("json"), XML_FORMAT("xml"), INVALID_FORMAT("invalid");

        private String text;

        private SdfFormat(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Matching is exact and case-sensitive against toString: "json" gives JSON_FORMAT, "JSON"
         * throws, and "invalid" returns INVALID_FORMAT.
         */
        public static SdfFormat fromString(String text) {
            for (SdfFormat f : SdfFormat.values()) {
                if (f.toString().equals(text)) {
                    return f;
                }
            }
            throw new IllegalArgumentException("Invalid format:" + text);
        }

    }

    public static final String BATCH = "batch";
    public static final String ADD = "add";
    public static final String DELETE = "delete";
    public static final String FIELD = "field";
    public static final String FIELDS = "fields";
    public static final String DOCID = "id";
    public static final String TYPE = "type";
    public static final String LANGUAGE = "lang";
    public static final String VERSION = "version";
    public static final String NAME = "name";
}
