/*
 * Checks a function's argument count when its arguments are set and offers lazy evaluation of one
 * optional argument. It also gives each function a logger named after it. Subclasses supply the
 * display name and may narrow validateNumArgs, which initArgs consults before anything else runs.
 */
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Optional;

public abstract class AbstractFunction extends BaseFunction {


    @Override
    public void initArgs(Expression[] args) {
        // The default validateNumArgs accepts any count, so only subclasses that override it
        // reject input; the message includes the function's name and argument doc.
        if (!validateNumArgs(args.length)) {
            throw new RuntimeException("Function '" + getFunctionDisplayName() + "(" + getArgDocString() +
                ")' does not work with " + args.length + " arguments.");
        }
    }

    /**
     * Returns empty rather than failing when the index is past the end, so optional trailing
     * arguments are evaluated only when supplied.
     */
    protected Optional<QualifiedValue> executeArg(Expression[] args, int index) throws ExpressionException {
        if (index < args.length) {
            return Optional.of(args[index].execute());
        } else {
            return Optional.empty();
        }
    }

    protected boolean validateNumArgs(int num) {
        return true;
    }

    protected abstract String getFunctionDisplayName();

    protected LoggerEx log() {
        return LogUtil.getLogger("Expressions." + getFunctionDisplayName());
    }
}
