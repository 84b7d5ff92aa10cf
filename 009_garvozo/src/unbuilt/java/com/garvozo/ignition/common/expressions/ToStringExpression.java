/*
 * Evaluates each child expression in order and joins their values into one string with no
 * separator. Each value is converted using the locale chosen at construction, and the string is
 * returned as a tag value. A null child value is written as the text null.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.BasicTagValue;

import java.util.Locale;

/**
 * Returns the String representation of the concatenation of the evaluation of all of the AbstractExpression children.
 */
public class ToStringExpression extends AbstractExpression {
    Locale locale;

    public ToStringExpression() {
        this(Locale.getDefault());
    }

    public ToStringExpression(Locale locale) {
        // A null locale falls back to the JVM default, so objToStr never works with a null locale.
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    @Override
    public QualifiedValue execute() throws ExpressionException {

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < children.length; i++)
            builder.append(objToStr(children[i].execute().getValue()));

        return new BasicTagValue(builder.toString());
    }

    @Override
    public Class<?> getType() {
        return String.class;
    }

    @Override
    public String getOpName() {
        return "ToString";
    }

    /**
     * @return a string representing the value, respecting locale
     */
    protected String objToStr(Object value) {
        // Handled here so null values appear as the text null instead of being passed to the
        // localized conversion.
        if (value == null) {
            return "null";
        }
        return TypeUtilities.toStringLocalized(value, locale);
    }
}
