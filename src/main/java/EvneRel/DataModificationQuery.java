/*
 * Describes an INSERT, UPDATE or DELETE against a table, holding its statement type and a value
 * list that callers fill in column order.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT, UPDATE or DELETE: the columns set and their values, in the same order.
 */
public class DataModificationQuery extends QueryExpression {
    private final StatementType type;
    final List<SelectItem> values = new ArrayList<>();

    DataModificationQuery(StatementType type, String tableName) {
        this.type = type;
        // tableName is the field inherited from QueryExpression.
        this.tableName = tableName;
    }

    @Override
    public StatementType getStatementType() {
        return type;
    }

    public List<SelectItem> getValues() {
        return values;
    }
}
