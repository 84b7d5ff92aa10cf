package com.garvozo.ignition.designer.gui.expression;

import com.garvozo.ignition.common.expressions.FunctionFactory;

/**
 * What the expression fields and their popup editor need to know about where the expression is
 * evaluated: the functions that may be called in it.
 */
public class ExpressionTextFieldContext {
    /**
     * Every popup editor built from this context is created with exactly these functions.
     */
    private final FunctionFactory functionFactory;

    public ExpressionTextFieldContext(FunctionFactory functionFactory) {
        this.functionFactory = functionFactory;
    }

    public FunctionFactory getFunctionFactory() {
        return functionFactory;
    }
}
