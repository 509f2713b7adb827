/*
 * Carries a map from column name to TypeInfo and one ValueConverter made per context.
 * getColumnType gives null for a column the map lacks, and FormulaArgument.resolveType passes that
 * null on as an unknown type.
 */
package EvneRel;

import java.util.Map;

/**
 * What a formula is evaluated with: the types of the row's columns and the value converter.
 */
class EvaluationContext {
    private final Map<String, TypeInfo> columnTypes;
    private final ValueConverter converter = new ValueConverter();

    EvaluationContext(Map<String, TypeInfo> columnTypes) {
        this.columnTypes = columnTypes;
    }

    TypeInfo getColumnType(String column) {
        return columnTypes.get(column);
    }

    ValueConverter getConverter() {
        return converter;
    }
}
