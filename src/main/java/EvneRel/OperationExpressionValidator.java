/*
 * Checks each SELECT or data modification expression with OperationValidator. Any exception goes
 * into the shared errors list instead of being thrown, so validation continues past the first
 * failure.
 */
package EvneRel;

import java.util.List;

final class OperationExpressionValidator extends ExpressionVisitorBase {
	public OperationExpressionValidator(QueryCompiler queryCompiler, List<Exception> errors) {
		super(ExpressionKind.OperationExpression, queryCompiler, errors);
	}

	@Override
	protected void visit(QueryExpression exp) {
		try {
			new OperationValidator().validate(new SqlStatement(exp));
		} catch (Exception e) {
			this.errors.add(e);
		}
	}

	@Override
	protected boolean accepts(QueryExpression exp) {
		return (exp instanceof SelectQuery || exp instanceof DataModificationQuery);
	}
}
