/*
 * Looks up expression functions by name and lists the available function names, their categories
 * and the names within each category.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;

import java.util.Set;

public interface FunctionFactory {

    public Function getFunction(String name);

    public Set<String> getFunctionNames();

    public Set<String> getCategories();

    public Set<String> getFunctionsInCategory(String category);
}
