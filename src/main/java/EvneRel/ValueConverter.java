/*
 * Turns a raw value into the Java object that matches a target SQL type and size; a null input
 * stays null whatever the type.
 */
package EvneRel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

/**
 * Converts a value to a SQL type and size: integer types round to a Long, DECIMAL and NUMERIC
 * give a BigDecimal with size decimals, FLOAT, REAL and DOUBLE a Double, text types the text cut to
 * size (size 0: uncut).
 */
class ValueConverter {
    Object convert(Object value, int dataType, int size, String format) {
        if (value == null) {
            return null;
        }
        switch (dataType) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            // Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2; text is parsed first,
            // and text that is not a number throws NumberFormatException.
            return Math.round(toDouble(value));
        case Types.DECIMAL:
        case Types.NUMERIC:
            // Goes through the text form so the digits are kept as written; e.g. "1.235" with size
            // 2 gives 1.24.
            return new BigDecimal(value.toString()).setScale(size, RoundingMode.HALF_UP);
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            return toDouble(value);
        default:
            // A whole-valued Double prints without its fraction, so 3.0 becomes "3" rather than
            // "3.0". Text longer than a positive size is then cut, e.g. "abcdef" with size 4 gives
            // "abcd".
            String text = value instanceof Double && ((Double) value) == Math.rint((Double) value)
                    ? Long.toString(((Double) value).longValue()) : value.toString();
            return size > 0 && text.length() > size ? text.substring(0, size) : text;
        }
    }

    static double toDouble(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
    }
}
