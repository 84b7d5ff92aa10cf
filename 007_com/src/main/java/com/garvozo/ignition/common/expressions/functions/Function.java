package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * A function that can be nested in an expression.
 */
public interface Function {

    /**
     * Initialize this object with arguments. Functions are validated based on the number of arguments provided.
     * This may be called prior to connect().
     *
     * @param args the arguments provided to the function.
     */
    void initArgs(Expression[] args);

    /**
     * Execute this function. This is normally called once per iteration of the evaluator, and so this should be fast,
     * and should never hang as it will block the entire expression evaluation. May be called prior to
     * startup().
     *
     * @param args the arguments provided to the function.
     * @return the result of function evaluation.
     */
    QualifiedValue execute(Expression[] args) throws ExpressionException;

    /**
     * Grab the Class of the return type.
     * This will be used to statically validate expressions using this function.
     * The default implementation of this method always returns Object.class,
     * but implementers may override this to perform more meaningful
     * static validation of inputs.
     *
     * @return a Class representing the return type.
     */
    default Class<?> getType() {
        return Object.class;
    }

    /**
     * Return a nice human-readable description of the arguments to this function. E.g. for the tag() function, the
     * result would be 'tagPath'.
     *
     * @return argument string for function.
     */
    String getArgDocString();


    /**
     * Create a copy of the function, for multithreaded access reasons.
     *
     * @return A structural copy of the function.
     */
    Function copy();


    /**
     * Make a connection to the context this function resides in.
     *
     * @param context        the context where this value will reside.
     * @param updateListener if this function is reactive, it should provide callbacks through this interaction listener.
     */
    void connect(CommonContext context, InteractionListener updateListener);

    /**
     * Disconnect only removes connections made in connect(). After disconnect(), execute() should execute quickly.
     */
    void disconnect();


    /**
     * startup tells the function to become active and do its real work. In this state the function may begin
     * responding to events, which it can only do when it is properly connected. Even execute() calls when
     * unstarted should be fast.
     */
    void startup();

    /**
     * shutdown must be called for a function to clean itself up, tear down connections, and unsubscribe from any
     * underlying listens. After shutdown(), execute() should execute quickly.
     */
    void shutdown();
}
