/*
 * Defines how the expression library drives a native function. initArgs checks the argument
 * expressions, execute evaluates them into a QualifiedValue, and getType and getArgDocString
 * describe the result and the arguments. copy yields an instance to use, while connect, startup,
 * shutdown and disconnect bind and release a context and an update listener.
 */
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.BaseContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 *  An interface that the expression library uses to communicate with native
 *  functions.
 */
public interface Function {
    public abstract QualifiedValue execute(Expression[] args)
        throws ExpressionException;

    public abstract void initArgs(Expression[] args);

    public abstract Class<?> getType();

    public abstract String getArgDocString();

    public abstract Function copy();

    public abstract void connect(BaseContext context, InteractionListener updateListener);

    public abstract void disconnect();

    public abstract void startup();

    public abstract void shutdown();
}
