package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import javax.annotation.Nonnull;

/**
 * A node in an expression tree. Each node knows how to evaluate the expression rooted at itself.
 */
public interface Expression {
    /**
     * Never returns null; a failed evaluation throws ExpressionException or is expressed through
     * the returned quality.
     */
    @Nonnull
    QualifiedValue execute() throws ExpressionException;

    /**
     * Subclasses override this when their result type is known in advance.
     */
    default Class<?> getType() {
        return Object.class;
    }

    /** Return a user-friendly string describing the operation that is held in this node. */
    String getOpName();

    /**
     * Returns the direct sub-expressions; leaf nodes return an empty array, not null.
     */
    Expression[] getChildren();

    /**
     * Connects this expression to the context in which it executes.
     *
     * @param context        an operational context under which to execute this expression
     * @param updateListener a listener to be notified of changes in the expression's dependencies
     */
    void connect(CommonContext context, InteractionListener updateListener);


    void disconnect();


    void startup();


    void shutdown();
}
