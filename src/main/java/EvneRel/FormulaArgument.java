/*
 * Wraps one SelectItem of a formula. evaluate reads either the row's value for a column or the
 * literal's current value, and resolveType reports the matching type for type checks.
 */
package EvneRel;

import java.sql.Types;

/**
 * An argument of a formula: a column of the row or a literal.
 */
class FormulaArgument {
    private final SelectItem item;

    FormulaArgument(SelectItem item) {
        this.item = item;
    }

    Object evaluate(EvaluationContext context, RowSet row) {
        return item instanceof LiteralValue ? ((LiteralValue) item).getValue().get() : row.getValue(item.getName());
    }

    /** The column's type from the context, or the literal's own; null when unknown. */
    TypeInfo resolveType(EvaluationContext context) {
        if (!(item instanceof LiteralValue)) {
            return context.getColumnType(item.getName());
        }
        Object v = ((LiteralValue) item).getValue().get();
        // A literal's type is fixed by its Java class. Long gives BIGINT with 19, Double gives
        // DOUBLE with 15, null gives no type, and any other value, such as a String, gives
        // VARCHAR.
        if (v instanceof Long) {
            return new TypeInfo(Types.BIGINT, 19);
        } else if (v instanceof Double) {
            return new TypeInfo(Types.DOUBLE, 15);
        } else if (v == null) {
            return null;
        }
        return new TypeInfo(Types.VARCHAR, 0);
    }
}
