/*
 * Reduces a type name to the lower-case part after its last dot, then maps that to a
 * java.sql.Types value and a type name.
 */
package EvneRel;

import java.sql.Types;

/**
 * Maps $metadata (Edm.*) and script (xs) type names to SQL types and type names. Offset
 * date-times stay text (VARCHAR) with the type name "dateTime".
 */
final class DataTypeMapper {
    private DataTypeMapper() {
    }

    private static String simple(String type) {
        // Any collection counts as string, so "Collection(Edm.Int32)" maps to VARCHAR and
        // "string"; otherwise "Edm.Int64" reduces to "int64".
        String t = type.startsWith("Collection(") ? "string" : type;
        return t.substring(t.lastIndexOf('.') + 1).toLowerCase();
    }

    static int mapType(String type) {
        switch (simple(type)) {
        case "boolean":
            return Types.BOOLEAN;
        case "byte": case "sbyte": case "int16": case "int32": case "int":
            return Types.INTEGER;
        case "int64": case "long":
            return Types.BIGINT;
        case "single": case "double": case "float":
            return Types.DOUBLE;
        case "decimal":
            return Types.DECIMAL;
        case "datetime":
            return Types.TIMESTAMP;
        case "date":
            return Types.DATE;
        case "timeofday": case "time":
            return Types.TIME;
        case "binary": case "stream":
            return Types.VARBINARY;
        // Names not listed here, including datetimeoffset and guid, fall back to VARCHAR.
        default:
            return Types.VARCHAR;
        }
    }

    static String typeName(String type) {
        String s = simple(type);
        // Both date-time kinds are named "dateTime", though only datetime maps to TIMESTAMP.
        return s.equals("datetimeoffset") || s.equals("datetime") ? "dateTime" : s;
    }
}
