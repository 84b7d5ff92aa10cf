package com.garvozo.ignition.designer.gui.expression.expressionvalue;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.expression.action.ExpressionActionCreator;
import com.garvozo.ignition.designer.gui.validation.ValidationIndicator;
import com.garvozo.ignition.designer.gui.validation.Validator;

import java.util.List;

/**
 * Configuration properties for our {@link ExpressionValueTextField ExpressionField} class of components.
 *
 * @param functionFactory function factory used by the expression editor
 * @param validators List of one or more validators to be used by the engine that vets the text field's values
 * @param validationIndicator Independent indicator for the component that the ExpressionField class
 *                            will use to show whether the value is valid
 * @param useDebouncer Whether validation is debounced while typing within the field
 * @param isAsynchronous Whether the engine uses threads to avoid blocking the EDT
 */
public record ExpressionValueComponentOptions(
        FunctionFactory functionFactory,
        List<Validator<ExpressionValue>> validators,
        ValidationIndicator validationIndicator,
        boolean useDebouncer,
        boolean isAsynchronous,
        List<ExpressionActionCreator> trailingActionProviders,
        List<ExpressionActionCreator> expressionEditorActions) { }
