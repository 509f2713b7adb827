/*
 * Compiles SQL texts one at a time with the shared QueryCompiler and hands each QueryExpression
 * that accepts approves to the subclass's visit. A SchemaException from compiling or visiting is
 * added to the caller's errors list, so one bad text does not stop the rest.
 */
package EvneRel;

import java.util.List;

/**
 * Visits parsed queries of one kind; errors go into the shared list.
 */
abstract class ExpressionVisitorBase {
    protected final ExpressionKind kind;
    protected final QueryCompiler queryCompiler;
    protected final List<Exception> errors;

    ExpressionVisitorBase(ExpressionKind kind, QueryCompiler queryCompiler, List<Exception> errors) {
        this.kind = kind;
        this.queryCompiler = queryCompiler;
        this.errors = errors;
    }

    protected abstract void visit(QueryExpression exp);

    protected abstract boolean accepts(QueryExpression exp);

    /** Compiles each SQL text and visits the queries this visitor accepts, in one pass. */
    void visitAll(List<String> sqlTexts) {
        for (String sql : sqlTexts) {
            try {
                QueryExpression exp = queryCompiler.compile(sql);
                if (accepts(exp)) {
                    visit(exp);
                }
            } catch (SchemaException e) {
                // Only SchemaException is caught; any other exception from compile, accepts or
                // visit ends the loop and propagates.
                errors.add(e);
            }
        }
    }
}
