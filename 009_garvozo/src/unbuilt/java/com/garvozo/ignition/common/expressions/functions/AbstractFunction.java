/*
 * Checks a function's arguments once, before execution. initArgs first asks whether the argument
 * count fits, then whether each argument's declared type fits its position. On the first failure
 * it throws a RuntimeException naming the function and its argument doc string. Both checks accept
 * anything unless a subclass overrides them.
 */
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.expressions.Expression;

/**
 *  Base class for functions that validate their argument count and argument types.
 *
 */
public abstract class AbstractFunction extends BaseFunction {
    public void initArgs(Expression[] args) {
        if (!validateNumArgs(args.length)) {
            throw new RuntimeException("Function '" + getFunctionDisplayName() + "(" + getArgDocString() + ")' does not work with " + args.length + " arguments.");
        }
        for (int i = 0; i < args.length; i++) {
            if (!validateArgType(i, args[i].getType())) {
                throw new RuntimeException("Type mismatch: Argument " + i + " for function '" + getFunctionDisplayName() + "(" + getArgDocString() + ")' is an invalid type.");
            }
        }
    }

    protected abstract String getFunctionDisplayName();

    protected boolean validateNumArgs(int num) {
        return true;
    }

    protected boolean validateArgType(int argNum, Class<?> type) {
        return true;
    }
}
