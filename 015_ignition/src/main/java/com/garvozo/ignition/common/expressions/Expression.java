/*
 * Contract for a node in an expression tree: execute produces a QualifiedValue, getChildren
 * exposes sub-expressions, and the connect/disconnect and startup/shutdown pairs manage its
 * lifecycle.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import org.jspecify.annotations.NonNull;

public interface Expression {

    @NonNull QualifiedValue execute() throws ExpressionException;

    default Class<?> getType() {
        return Object.class;
    }

    String getOpName();

    Expression[] getChildren();

    void connect(CommonContext context, InteractionListener updateListener);

    void disconnect();

    void startup();

    void shutdown();

}
