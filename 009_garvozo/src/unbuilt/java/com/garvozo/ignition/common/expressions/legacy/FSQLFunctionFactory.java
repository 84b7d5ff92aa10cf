package com.garvozo.ignition.common.expressions.legacy;

import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;

/**
 * A function factory that adds the variable functions on top of the legacy functions provided by
 * {@link TagFunctionFactory}.
 */
public class FSQLFunctionFactory extends AbstractFunctionFactory {

    /**
     * The tag factory is built first, so the variable functions are added on top of its aliases,
     * database functions and date functions.
     */
    public FSQLFunctionFactory(FunctionFactory funcFactory, DBExpressionFunctionProvider dbProv) {
        super(new TagFunctionFactory(funcFactory, dbProv));
        addVariableFunctions();
    }

    /**
     * Adds the variable functions to the "Variables" category.
     */
    protected void addVariableFunctions() {
        // The five variable functions share one static map, so values stored here are visible to
        // every evaluator in the JVM.
        String category = "Variables";
        // Define the custom functions
        addFunction(VariableFunctions.StoreVariableFunction.FUNCTION_NAME, category,
                new VariableFunctions.StoreVariableFunction());
        addFunction(VariableFunctions.ClearVariablesFunction.FUNCTION_NAME, category,
                new VariableFunctions.ClearVariablesFunction());
        addFunction(VariableFunctions.GetVariableFunction.FUNCTION_NAME, category,
                new VariableFunctions.GetVariableFunction());
        addFunction(VariableFunctions.DeleteVariableFunction.FUNCTION_NAME, category,
                new VariableFunctions.DeleteVariableFunction());
        addFunction(VariableFunctions.IsVariableDefinedFunction.FUNCTION_NAME, category,
                new VariableFunctions.IsVariableDefinedFunction());
    }
}
