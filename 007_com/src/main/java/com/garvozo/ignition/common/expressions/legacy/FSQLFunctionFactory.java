/*
 * Builds the legacy function set in two layers. The given factory is wrapped in a
 * TagFunctionFactory, which adds aliases, date functions and database functions, and that wrapper
 * is handed to the superclass. The variable functions are then added here under the "Variables"
 * category.
 */
package com.garvozo.ignition.common.expressions.legacy;

import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;

public class FSQLFunctionFactory extends AbstractFunctionFactory {

    public FSQLFunctionFactory(FunctionFactory funcFactory,
                               DBExpressionFunctionProvider dbProv) {
        super(new TagFunctionFactory(funcFactory, dbProv));
        addVariableFunctions();
    }

    protected void addVariableFunctions() {
        String category = "Variables";
        // The functions registered here all use the one static map in VariableFunctions, so values
        // stored through this factory are shared with every other use of those classes.
        addFunction(
            VariableFunctions.StoreVariableFunction.FUNCTION_NAME, category, new VariableFunctions.StoreVariableFunction(), false);
        addFunction(VariableFunctions.ClearVariablesFunction.FUNCTION_NAME, category, new VariableFunctions.ClearVariablesFunction(), false);
        addFunction(VariableFunctions.GetVariableFunction.FUNCTION_NAME, category, new VariableFunctions.GetVariableFunction(), false);
        addFunction(VariableFunctions.DeleteVariableFunction.FUNCTION_NAME, category, new VariableFunctions.DeleteVariableFunction(), false);
        addFunction(VariableFunctions.IsVariableDefinedFunction.FUNCTION_NAME, category, new VariableFunctions.IsVariableDefinedFunction(), false);
    }

}
