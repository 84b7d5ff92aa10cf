package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.CommonContext;

import java.util.Set;

/**
 * A {@link FunctionFactory} that delegates every call to the expression function factory
 * of the given context, looked up each time it is needed.
 */
public class ContextDelegateFunctionFactory implements FunctionFactory {

    /**
     * The factory is fetched from the context on every call and never cached, so a factory swapped
     * in the context is seen at once.
     */
    CommonContext context;

    public ContextDelegateFunctionFactory(CommonContext context) {
        this.context = context;
    }

    /**
     * Fails with a NullPointerException if the context is null.
     */
    protected FunctionFactory delegate() {
        return context.getExpressionFunctionFactory();
    }

    public Function getFunction(String name) {
        return delegate().getFunction(name);
    }

    public Set<String> getFunctionNames() {
        return delegate().getFunctionNames();
    }

    public Set<String> getCategories() {
        return delegate().getCategories();
    }

    public Set<String> getFunctionsInCategory(String cat) {
        return delegate().getFunctionsInCategory(cat);
    }
}
