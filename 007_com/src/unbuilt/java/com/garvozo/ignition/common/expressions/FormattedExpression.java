/*
 * Wraps another expression and formats its value as text with a pattern. Numbers go through a
 * decimal format from FormatUtil, and Date values go through SimpleDateFormat. The Format is built
 * for the runtime class of the value and rebuilt only when that class changes, so a run of
 * same-typed values reuses it. Null values and other types pass through unchanged. All name, child
 * and lifecycle calls are forwarded to the wrapped expression.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FormattedExpression implements Expression {

    private Expression internal;

    /**
     * Built lazily from the runtime class of the first non-null value and then reused until a
     * value of another type arrives.
     */
    @Nullable
    private Format format = null;
    @Nullable
    private Class<?> formatClass = null;
    private final String formatPattern;

    private static Map<String, Format> cached = new HashMap<String, Format>();

    private static Format compile(String formatString) {
        synchronized (cached) {
        }
        return null;
    }

    public FormattedExpression(Expression internalExpression, String formatPattern) {
        assert internalExpression != null;

        this.internal = internalExpression;
        this.formatPattern = formatPattern;
    }

    @Nonnull
    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue raw = internal.execute();
        QualifiedValue ret = raw;

        if (raw.getValue() != null) {
            Class<?> dataClass = raw.getValue().getClass();
            // The format is rebuilt when none exists yet or when the value's class differs. It is
            // cleared first, so a class with no supported format leaves it null and the value
            // passes through. Such a class is checked again on every call.
            if (format == null || dataClass != formatClass) {
                formatClass = dataClass;
                format = null;

                // The Date match uses the exact class. Subclasses such as java.sql.Timestamp have
                // a different class and therefore pass through unformatted.
                if (TypeUtilities.isNumber(dataClass))
                    format = FormatUtil.getDecimalFormat(formatPattern);
                else if (dataClass == Date.class)
                    format = new SimpleDateFormat(formatPattern);
            }

            if (format != null) {
                ret = new BasicQualifiedValue(format.format(raw.getValue()), raw.getQuality(), raw.getTimestamp());
            }
        }

        return ret;
    }

    public Class<?> getType() {
        return String.class;
    }

    public String getOpName() {
        return internal.getOpName();
    }

    public Expression[] getChildren() {
        return internal.getChildren();
    }

    public void connect(CommonContext context, InteractionListener updateListener) {
        internal.connect(context, updateListener);
    }

    public void disconnect() {
        internal.disconnect();
    }

    public void startup() {
        internal.startup();
    }

    public void shutdown() {
        internal.shutdown();
    }
}
