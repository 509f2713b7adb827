/*
 * Parsed function-call node that keeps the function name, which getName returns in place of a
 * column name, and the argument list reference exactly as passed in.
 */
package EvneRel;

import java.util.List;

/**
 * A function call such as COUNT(*) or POWER(x, 2); COUNT(*) has no arguments.
 */
public class FunctionCall extends SelectItem {
    private final String name;
    private final List<SelectItem> arguments;

    public FunctionCall(String name, List<SelectItem> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<SelectItem> getArguments() {
        return arguments;
    }
}
