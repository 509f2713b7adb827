/*
 * RestQueryBase.execute reads this from the record's "query" object: the entity name builds the
 * URL, and the SELECT drives paging and key values.
 */
package EvneRel;

/**
 * What a query handler is asked: the entity and the SELECT over it.
 */
public class QueryRequest {
    private final EntityDefinition entity;
    private final SelectQuery statement;

    public QueryRequest(EntityDefinition entity, SelectQuery statement) {
        this.entity = entity;
        this.statement = statement;
    }

    public EntityDefinition getEntity() {
        return entity;
    }

    public SelectQuery getStatement() {
        return statement;
    }
}
