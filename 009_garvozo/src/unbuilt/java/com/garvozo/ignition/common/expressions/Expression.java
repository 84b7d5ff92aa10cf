package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.BaseContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * A node in an expression tree. Parents evaluate their children on demand and merge the children's
 * qualities into the result.
 */
public interface Expression {
	/**
	 * This is where the meat of the expression evaluator resides. This method
	 * calls the execute() method on all its children, performs some
	 * calculation, and returns a qualified value.
	 * 
	 * <p>A constant expression just returns a qualified value based on its
	 * stored value.
	 */
	public QualifiedValue execute() throws ExpressionException;


    /**
     * Get the most specific type for this Expression. If this expression can return different types based on runtime conditions, it can return Object.class as
     * a signal to any parent expressions that it must be checked for type before coersion.
     */
	public Class<?> getType();

    /**
     * Used to generate the string display for the expression tree.
     */
	public String getOpName();

    /**
     * This is to facilitate hierarchy traversal.
     * Many expressions are nodes that have zero, one, or two Expressions
     * as children.
     */
	public Expression[] getChildren();

    /**
     * Connects the expression to its context, so that it can report updates to the given listener.
     */
    public void connect(BaseContext context, InteractionListener updateListener);

    /**
     * Clean up any resources that may have been allocated on connect(). You should be able to reconnect after disconnecting.
     */
    public void disconnect();

	/**
	 * Clean up any resources that may have been allocated. You should not be able to reconnect, or perform
	 * any other functions after shutdown().
	 */
	public void shutdown();	

	/**
	 * Perform any one-time startup needed.
	 */
	public void startup();
    
}
