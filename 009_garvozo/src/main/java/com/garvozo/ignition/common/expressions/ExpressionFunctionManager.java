package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;

/**
 * This object manages the functions that can be used in expressions.
 */
public interface ExpressionFunctionManager extends FunctionFactory {

    /**
     * Adds a new function to the function manager.
     */
    public void addFunction(String name, String category, Function function) throws IllegalArgumentException;

    /**
     * Adds a new function to the function manager.
     * @param allowOverwrite Whether or not to allow functions with the same name that already exist to be overwritten
     */
    public void addFunction(String name, String category, Function function, boolean allowOverwrite) throws IllegalArgumentException;

    /**
     * Reports whether a function is registered under the given name.
     */
    public boolean isDefined(String name);
}
