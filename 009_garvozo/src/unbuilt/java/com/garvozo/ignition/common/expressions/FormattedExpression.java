package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.BaseContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class formats the value of the expression it owns if possible.
 * Currently this only formats Dates and Numbers.
 */
public class FormattedExpression implements Expression {

	/**
	 * The wrapped expression, which must not be null.
	 */
	private Expression internal;
    private Format format = null;
    private Class<?> formatClass = null;
    private String formatPattern = null;
	
	public FormattedExpression(Expression internalExpression, String pattern) {
		assert(internalExpression != null);
		this.internal = internalExpression;
        this.formatPattern = pattern;
	}

    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue raw = internal.execute();
        QualifiedValue ret = raw;
        
        // Null values and a wrapper with no pattern pass through unchanged.
        if (raw.getValue() != null && !(format == null && formatPattern == null)) {
            // The formatter is chosen lazily from the value's class and kept until a value of
            // another class arrives.
            Class<?> dataClass = raw.getValue().getClass();
            if (format == null || dataClass != formatClass) {
                formatClass = dataClass;
                format = null;
                //initialize the formatter for the first time, this may not be possible until the value is actually evaluated
                if (TypeUtilities.isNumber(dataClass))
                    format = new DecimalFormat(formatPattern);
                else if (dataClass == Date.class)
                    format = new SimpleDateFormat(formatPattern);
            }
            
            // Values that are neither numbers nor Dates leave format null and are returned as they
            // are.
            if (format != null) {
                //replace the value with the formatted string
                ret = new BasicQualifiedValue(format.format(raw.getValue()), raw.getQuality(), raw.getTimestamp());
            }
        }
        
        return ret;
    }

    public Class<?> getType() {
        // this wraps another expression - if the wrapped expression is a String, the cast is technically meaningless,
        // since we can't format a String. If wrapped expression is a Number or a Date, this Expression is definitely
        // going to evaluate to a String
        return String.class;
    }

    public String getOpName() {
        return internal.getOpName();
    }

    /**
     * Shows the wrapped expression's children, so the wrapper is hidden from tree traversal.
     */
    public Expression[] getChildren() {
        return internal.getChildren();
    }

    public void connect(BaseContext context, InteractionListener updateListener) {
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
