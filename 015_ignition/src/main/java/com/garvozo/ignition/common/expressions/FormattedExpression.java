/*
 * Wraps another expression and turns a numeric or Date result into a string using a pattern,
 * passing every other result through unchanged. Tree and lifecycle calls all go to the wrapped
 * expression. The Format is built lazily and reused until the class of the value changes.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An expression wrapper that evaluates the value from an "inner" expression and formats the end result. Currently has
 * hooks for formatting numeric and date values.
 */
public class FormattedExpression implements Expression {

    private Expression internal;
    /**
     * format and formatClass together remember the Format built for the last value's class; format
     * stays null for classes that have no formatter.
     */
    @Nullable
    private Format format = null;
    @Nullable
    private Class<?> formatClass = null;
    private final String formatPattern;

    ////////////////////
    // cache the Formats
    ///////////////////

    private static Map<String, Format> cached = new HashMap<>();

    private static Format compile(String format) {
        synchronized (cached) {
            return null;
        }
    }

    public FormattedExpression(Expression internalExpression, String pattern) {
        assert (internalExpression != null);
        internal = internalExpression;
        formatPattern = pattern;
    }

    @Override
    public @NonNull QualifiedValue execute() throws ExpressionException {
        QualifiedValue raw = internal.execute();
        QualifiedValue ret = raw;

        // A null value skips formatting and returns the raw result.
        if (raw.getValue() != null) {
            Class<?> dataClass = raw.getValue().getClass();
            // Rebuilds when nothing is cached or the class differs, e.g. an Integer followed by a
            // Double builds a fresh decimal format each time; a class without a formatter leaves
            // format null, so the check runs again on every call.
            if (format == null || dataClass != formatClass) {
                formatClass = dataClass;
                format = null;
                if (TypeUtilities.isNumber(dataClass)) {
                    format = FormatUtil.getDecimalFormat(formatPattern);
                } else if (dataClass == Date.class) {
                    format = new SimpleDateFormat(formatPattern);
                }
            }

            if (format != null) {
                // The formatted string keeps the raw quality and timestamp.
                ret = new BasicQualifiedValue(format.format(raw.getValue()), raw.getQuality(), raw.getTimestamp());
            }
        }

        return ret;
    }

    /**
     * Reported as String even though unformatted values pass through with their own type.
     */
    @Override
    public Class<?> getType() {
        return String.class;
    }

    @Override
    public String getOpName() {
        return internal.getOpName();
    }

    @Override
    public Expression[] getChildren() {
        return internal.getChildren();
    }

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        internal.connect(context, updateListener);
    }

    @Override
    public void disconnect() {
        internal.disconnect();
    }

    @Override
    public void startup() {
        internal.startup();
    }

    @Override
    public void shutdown() {
        internal.shutdown();
    }

}
