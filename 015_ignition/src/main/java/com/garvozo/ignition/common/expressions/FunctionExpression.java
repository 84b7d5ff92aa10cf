/*
 * Binds a named function call to its Function implementation, which is looked up by lowercase name
 * in the parse context's function factory, and routes execution and lifecycle calls to it with the
 * argument expressions as children.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * A child expression that is made up of another expression, namely a Function.
 * All this class does is unpack the function and set up the arguments.
 */
public class FunctionExpression extends AbstractExpression {
    String funcName;
    Function func;

    public FunctionExpression(ExpressionParseContext context, String funcName, List<Expression> argList) {
        this.funcName = funcName;
        // The lookup lowercases the name, so function names match regardless of case, while
        // getOpName returns the name as written.
        func = context.getFunctionFactory().getFunction(funcName.toLowerCase());

        this.children = argList.toArray(new Expression[]{});

        // An unknown name makes construction fail with a RuntimeException; for a known function,
        // initArgs lets it reject a wrong argument count at parse time.
        if (func == null) {
            throw new RuntimeException("Unknown function: '" + funcName + "'");
        }
        func.initArgs(children);
    }

    public FunctionExpression() {}

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        // Each lifecycle call runs the superclass version before the function's own.
        super.connect(context, updateListener);
        func.connect(context, updateListener);
    }

    @Override
    public void disconnect() {
        super.disconnect();
        func.disconnect();
    }

    @Override
    public void shutdown() {
        super.shutdown();
        func.shutdown();
    }

    @Override
    public void startup() {
        super.startup();
        func.startup();
    }

    @Override
    public @NonNull QualifiedValue execute() throws ExpressionException {
        // Arguments are passed unevaluated; the function decides when to execute each one.
        return func.execute(children);
    }

    @Override
    public Class<?> getType() {
        return func.getType();
    }

    @Override
    public String getOpName() {
        return funcName;
    }


    public Function getFunc() {
        return func;
    }

    public String getFuncName() {
        return funcName;
    }

    public void setFunc(Function func) {
        this.func = func;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }
}
