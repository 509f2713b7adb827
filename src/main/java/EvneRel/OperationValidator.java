/*
 * Checks a statement before it runs and throws SchemaException code 400 at the first problem
 * found. Modification queries are also checked for matching column and value counts and for
 * repeated columns.
 */
package EvneRel;

import java.util.HashSet;
import java.util.Set;

/**
 * Refuses a statement that can't run as written: one with no table, an INSERT whose column and
 * value counts differ, or a column set twice.
 */
class OperationValidator {
    void validate(SqlStatement statement) throws SchemaException {
        QueryExpression q = statement.getQuery();
        // When mse.H holds for the table name, the statement is refused.
        if (mse.H(q.getTableName())) {
            throw new SchemaException("400", "The statement names no table.");
        }
        if (q instanceof DataModificationQuery) {
            DataModificationQuery d = (DataModificationQuery) q;
            // Only the counts are compared, so a statement with columns (a, b) and the single
            // value 1 fails here.
            if (d.getColumns().size() != d.getValues().size()) {
                throw new SchemaException("400", "INSERT into " + q.getTableName() + " has " + d.getColumns().size()
                        + " columns but " + d.getValues().size() + " values.");
            }
            Set<String> seen = new HashSet<>();
            for (String column : d.getColumns()) {
                // Names are compared in lower case, so Name and NAME are the same column; Set.add
                // returns false the second time one appears.
                if (!seen.add(column.toLowerCase())) {
                    throw new SchemaException("400", "Column " + column + " is set twice.");
                }
            }
        }
    }
}
