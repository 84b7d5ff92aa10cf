/*
 * Gives Function implementations no-op lifecycle methods and a copy that returns the same
 * instance, so one instance is shared unless a subclass overrides copy. executeAll evaluates each
 * argument expression in order and returns the values in an array of the same size, passing on the
 * first ExpressionException.
 */
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.BaseContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public abstract class BaseFunction
    implements Function {
    public void connect(BaseContext context, InteractionListener updateListener) {
    }

    public void disconnect() {
    }

    public void shutdown() {
    }

    public void startup() {
    }

    public Function copy() {
        return this;
    }

    protected QualifiedValue[] executeAll(Expression[] args)
        throws ExpressionException {
        QualifiedValue[] ret = new QualifiedValue[args.length];
        for (int i = 0; i < args.length; i++) {
            ret[i] = args[i].execute();
        }
        return ret;
    }
}
