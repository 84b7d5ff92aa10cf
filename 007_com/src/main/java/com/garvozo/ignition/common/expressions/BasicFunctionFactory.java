/*
 * Concrete function table that can be built with or without a parent factory, exposing both
 * inherited registration methods publicly, including the overload that hides a function from
 * category listings.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores the functions in a function table.
 */
public class BasicFunctionFactory extends AbstractFunctionFactory implements ExpressionFunctionManager {

    public BasicFunctionFactory() {
        super(null);
    }

    public BasicFunctionFactory(FunctionFactory parent) {
        super(parent);
    }

    @Override
    public boolean isDefined(String functionName) {
        // Checks only this table, not the parent; a null, empty or whitespace-only name gives
        // false before lowercasing is reached.
        return !StringUtils.isBlank(functionName) && functions.containsKey(functionName.toLowerCase());
    }

    @Override
    public void addFunction(String name, String category, Function f) throws IllegalArgumentException {
        super.addFunction(name, category, f);
    }

    @Override
    public void addFunction(String name, String category, Function f, boolean visible) throws IllegalArgumentException {
        super.addFunction(name, category, f, visible);
    }
}
