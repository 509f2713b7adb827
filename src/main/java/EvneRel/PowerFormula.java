/*
 * Evaluates POWER through the base function formula and converts a non-null result to the data
 * type and size of the first argument. That argument's type is resolved once and cached.
 */
package EvneRel;

import java.util.List;

final class PowerFormula extends FunctionFormula {
	private TypeInfo powerOperand = null;

	public PowerFormula(FunctionCall f, List<FormulaArgument> parameters) {
		super(f, "POWER", parameters);
	}

	@Override
	public Object evaluate(EvaluationContext context, RowSet row) throws Exception {
		// Calculate the value
		Object result = super.evaluate(context, row);
		if (result == null) {
			return null;
		}

		// Convert the value using the operand's type information
		TypeInfo operandType = resolveOperand(context);

		return context.getConverter().convert(result, operandType.dataType,
				operandType.size, null);
	}

	@Override
	public TypeInfo resolveOperand(EvaluationContext context) throws Exception {
		// Resolved on first use and reused afterwards. With no arguments, or a type that does not
		// resolve, it throws an Invalid POWER expression error.
		if (powerOperand == null) {
			if (getArgumentCount() > 0)
				powerOperand = getArgument(0).resolveType(context);

			if (powerOperand == null) {
				throw Messages.createException("Formula",
						"Invalid {0} expression.", new Object[] { "POWER" });
			}
		}

		return powerOperand;
	}
}
