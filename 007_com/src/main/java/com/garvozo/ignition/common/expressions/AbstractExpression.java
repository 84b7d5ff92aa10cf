/*
 * Base for expression tree nodes: each node holds its child expressions and passes lifecycle calls
 * down the tree. connect stores the shared context and update listener on this node and then hands
 * the same pair to every child, so one call at the root wires a whole tree. disconnect clears both
 * fields in the same way. startup and shutdown only recurse into the children, so subclasses add
 * their own work around the super call.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;

public abstract class AbstractExpression implements Expression {
    /**
     * Shared zero-length array, so a node built without children loops over nothing instead of
     * meeting null.
     */
    private static final Expression[] noChildren = new Expression[0];

    protected Expression[] children = noChildren;

    /**
     * Not serialized; connect sets it and disconnect clears it, so it is null on a node that is
     * not connected.
     */
    protected transient CommonContext context;

    protected InteractionListener updateListener;

    @Override
    public Expression[] getChildren() {
        return children;
    }

    /**
     * Accepts null; the lifecycle methods check for null before looping, but getChildren then
     * returns null to its callers.
     */
    public void setChildren(Expression[] expressions) {
        children = expressions;
    }

    /**
     * Rejects an operand whose type does not fit the operation, when the expression is built.
     *
     * @throws IllegalArgumentException always
     */
    protected void typeMismatch(Expression operand, Class<?> expected) {
        Class<?> actual = operand.getType();
        throw new IllegalArgumentException(String.format("Type mismatch: expected %s but found %s.",
            expected.getSimpleName(), actual == null ? "null" : actual.getSimpleName()));
    }


    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        this.context = context;
        this.updateListener = updateListener;
        // Reads through getChildren rather than the field, so a subclass that overrides it is
        // walked too.
        Expression[] children = getChildren();
        if (children != null) {
            for (Expression child : children) {
                child.connect(context, updateListener);
            }
        }
    }

    @Override
    public void disconnect() {
        context = null;
        updateListener = null;
        Expression[] children = getChildren();
        if (children != null) {
            for (Expression child : children) {
                child.disconnect();
            }
        }
    }

    @Override
    public void shutdown() {
        Expression[] children = getChildren();
        if (children != null) {
            for (Expression child : children) {
                child.shutdown();
            }
        }
    }

    @Override
    public void startup() {
        Expression[] children = getChildren();
        if (children != null) {
            for (Expression child : children) {
                child.startup();
            }
        }
    }
}
