/*
 * Base of a formula that applies a function to FormulaArguments. Subclasses supply resolveOperand,
 * and evaluate calls it first so argument checks run before any row value is read.
 */
package EvneRel;

import java.util.List;

/**
 * A function of a formula over its arguments: null when an argument is null. POWER(x, n) is x
 * raised to n.
 */
abstract class FunctionFormula {
    protected final FunctionCall call;
    protected final String name;
    private final List<FormulaArgument> arguments;

    FunctionFormula(FunctionCall call, String name, List<FormulaArgument> arguments) {
        this.call = call;
        this.name = name;
        this.arguments = arguments;
    }

    int getArgumentCount() {
        return arguments.size();
    }

    FormulaArgument getArgument(int i) {
        return arguments.get(i);
    }

    /** The type the result takes; checks the arguments. */
    public abstract TypeInfo resolveOperand(EvaluationContext context) throws Exception;

    public Object evaluate(EvaluationContext context, RowSet row) throws Exception {
        resolveOperand(context);
        double[] values = new double[arguments.size()];
        for (int i = 0; i < values.length; i++) {
            Object v = arguments.get(i).evaluate(context, row);
            // The first null argument ends evaluation with null, so later arguments are never
            // read.
            if (v == null) {
                return null;
            }
            // Every argument is turned into a double, so POWER works in doubles; for example,
            // POWER(2, 10) gives 1024.0.
            values[i] = ValueConverter.toDouble(v);
        }
        if ("POWER".equals(name) && values.length == 2) {
            return Math.pow(values[0], values[1]);
        }
        // Any other name, or POWER with other than two arguments, is an error of category
        // "Formula".
        throw Messages.createException("Formula", "Invalid {0} expression.", new Object[] {name});
    }
}
