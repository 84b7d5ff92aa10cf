package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A simple expression that converts all of its arguments to Strings and concatenates them together.
 */
public class ToStringExpression extends AbstractExpression {

    Locale locale;

    public ToStringExpression() {
        this(Locale.getDefault());
    }

    public ToStringExpression(Locale locale) {
        // A null locale falls back to the default so formatting never gets a null locale.
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    @Nonnull
    public QualifiedValue execute() throws ExpressionException {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < children.length; i++) {
            // Children are run in order and only their values are used; their quality is dropped
            // and the result always has the default quality.
            builder.append(objToStr(children[i].execute().getValue()));
        }

        return new BasicQualifiedValue(builder.toString());
    }

    public Class<?> getType() {
        return String.class;
    }

    public String getOpName() {
        return "ToString";
    }

    // ToString for any type of java object, ie List, Dictionary, etc
    protected String objToStr(Object value) {
        // A null child value appears as the literal text "null" instead of failing or being
        // skipped.
        if (value == null)
            return "null";

        return TypeUtilities.toStringLocalized(value, locale);
    }
}
