/*
 * Supplies no-op lifecycle methods, so a stateless function only needs execution and argument
 * docs. copy returns the same instance, which suits only functions that keep no per-evaluation
 * state; the stateful subclasses override it.
 */
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public abstract class BaseFunction implements Function {

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void startup() {
    }

    @Override
    public Function copy() {
        return this;
    }


    protected QualifiedValue[] executeAll(Expression[] args) throws ExpressionException {
        // Arguments are evaluated in order, and a failing one throws before the later ones are
        // evaluated.
        QualifiedValue[] ret = new QualifiedValue[args.length];
        for (int i = 0; i < args.length; i++) {
            ret[i] = args[i].execute();
        }
        return ret;
    }
}
