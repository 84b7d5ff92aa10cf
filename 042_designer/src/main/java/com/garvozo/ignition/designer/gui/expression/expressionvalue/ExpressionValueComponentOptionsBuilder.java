/*
 * Collects settings for ExpressionValueComponentOptions through chained setters and snapshots them
 * in build. A builder starts either from a function factory and expression checker, which makes
 * the syntax validator the first entry, or as a copy of existing options. A copy keeps the
 * options' validators and actions in their order. The defaults turn debouncing and asynchronous
 * validation on and use a fresh ValidationIndicator.
 */
package com.garvozo.ignition.designer.gui.expression.expressionvalue;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.expression.action.ExpressionActionCreator;
import com.garvozo.ignition.designer.gui.validation.ValidationIndicator;
import com.garvozo.ignition.designer.gui.validation.Validator;
import com.garvozo.ignition.designer.gui.validation.validators.ExpressionValueRequiredValidator;
import com.garvozo.ignition.designer.gui.validation.validators.ExpressionValueSyntaxValidator;

import java.util.ArrayList;
import java.util.List;

public final class ExpressionValueComponentOptionsBuilder {

    private final FunctionFactory functionFactory;
    /**
     * Validators are kept in insertion order. Nothing removes entries or rejects duplicates, so
     * adding the required validator twice leaves two in the list.
     */
    private final List<Validator<ExpressionValue>> validators = new ArrayList<>();
    private final List<ExpressionActionCreator> trailingActionProviders = new ArrayList<>();
    private final List<ExpressionActionCreator> expressionEditorActions = new ArrayList<>();
    private ValidationIndicator validationIndicator = new ValidationIndicator();
    private boolean useDebouncer = true;
    private boolean isAsynchronous = true;

    public ExpressionValueComponentOptionsBuilder(
            FunctionFactory functionFactory,
            ExpressionValueSyntaxValidator.ExpressionChecker expressionChecker) {
        this.functionFactory = functionFactory;
        validators.add(new ExpressionValueSyntaxValidator(expressionChecker));
    }

    /**
     * The lists are copied into the builder's own ArrayLists, so later additions leave the source
     * options unchanged. ExpressionValueComboBox uses this to append a clearing action for its
     * text field.
     */
    public ExpressionValueComponentOptionsBuilder(ExpressionValueComponentOptions options) {
        functionFactory = options.functionFactory();
        validators.addAll(options.validators());
        validationIndicator = options.validationIndicator();
        useDebouncer = options.useDebouncer();
        isAsynchronous = options.isAsynchronous();
        trailingActionProviders.addAll(options.trailingActionProviders());
        expressionEditorActions.addAll(options.expressionEditorActions());
    }

    /**
     * Appended after any existing validators, such as the syntax validator added by the first
     * constructor.
     */
    public ExpressionValueComponentOptionsBuilder addRequiredValidator() {
        validators.add(new ExpressionValueRequiredValidator());
        return this;
    }

    public ExpressionValueComponentOptionsBuilder validationIndicator(ValidationIndicator validationIndicator) {
        this.validationIndicator = validationIndicator;
        return this;
    }

    public ExpressionValueComponentOptionsBuilder useDebouncer(boolean debounced) {
        useDebouncer = debounced;
        return this;
    }

    public ExpressionValueComponentOptionsBuilder isAsynchronous(boolean isAsync) {
        isAsynchronous = isAsync;
        return this;
    }

    public ExpressionValueComponentOptionsBuilder addExpressionEditorAction(ExpressionActionCreator provider) {
        expressionEditorActions.add(provider);
        return this;
    }

    public ExpressionValueComponentOptionsBuilder addTrailingAction(ExpressionActionCreator provider) {
        trailingActionProviders.add(provider);
        return this;
    }

    /**
     * List.copyOf gives unmodifiable lists and throws NullPointerException if any element is null,
     * so a null validator or action added earlier fails here. The builder's own lists stay
     * mutable, so it can keep being changed and built again.
     */
    public ExpressionValueComponentOptions build() {
        return new ExpressionValueComponentOptions(
                functionFactory,
                List.copyOf(validators),
                validationIndicator,
                useDebouncer,
                isAsynchronous,
                List.copyOf(trailingActionProviders),
                List.copyOf(expressionEditorActions));
    }

}
