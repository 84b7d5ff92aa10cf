/*
 * Reports whether its first argument differs from the value seen on the previous evaluation of the
 * same function instance. The very first evaluation always yields false and only records the
 * value. An optional second argument, converted with TypeUtilities.toBool, selects whether the
 * whole qualified value is compared or only the raw values. The history lives in two instance
 * fields, so each instance tracks exactly one stream of values.
 */
package com.garvozo.ignition.common.expressions.legacy;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * A function that tells whether the value input has changed since the last <b>evaluation</b>.
 */
public class HasChangedFunction extends AbstractFunction {

    public static final String FUNCTION_NAME = "hasChanged";

    /**
     * The argument value from the previous evaluation; it is null until the first call.
     */
    private QualifiedValue value = null;

    /**
     * True only before the first evaluation, so the first call has nothing to compare against.
     */
    private boolean initial = true;

    public HasChangedFunction() {
        super();
    }

    @Override
    protected String getFunctionDisplayName() {
        return FUNCTION_NAME;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garvozo.ignition.common.expressions.functions.Function#execute(com.garvozo.
     * ignition.common.expressions.Expression[])
     */
    public QualifiedValue execute(Expression[] args) throws ExpressionException {

        // The argument is evaluated on every call, including the first, so that its value can be
        // recorded.
        QualifiedValue v = args[0].execute();
        boolean ret = false;
        boolean checkQuality = true;
        // With only one argument, checkQuality stays true and the full qualified values are
        // compared.
        if (args.length > 1) {
            QualifiedValue qual = args[1].execute();
            checkQuality = TypeUtilities.toBool(qual.getValue());
        }

        // On the first call the function returns false even if a value is present, then falls
        // through to store v.
        if (initial) {
            ret = false;
            initial = false;
        } else {
            if (checkQuality) {
                // Check both quality and value
                ret = !TypeUtilities.equals(this.value, v);
            } else {
                // check just values
                ret = !TypeUtilities.equals(value == null ? null : value.getValue(), v == null ? null : v.getValue());

            }
        }
        // The value is stored on every call and in both modes, so the next call always compares
        // against this one.
        value = v;
        return new BasicQualifiedValue(Boolean.valueOf(ret));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garvozo.ignition.common.expressions.functions.AbstractFunction#validateNumArgs(int)
     */
    @Override
    protected boolean validateNumArgs(int num) {
        // Accepts one or two arguments: the value and the optional include-quality flag.
        return (num > 0 && num < 3);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garvozo.ignition.common.expressions.functions.Function#getArgDocString()
     */
    public String getArgDocString() {
        return "value,[include quality]";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garvozo.ignition.common.expressions.functions.Function#getType()
     */
    public Class<?> getType() {
        return Boolean.class;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garvozo.ignition.common.expressions.functions.Function#copy()
     */
    public Function copy() {
        // The copy starts with initial set to true and no stored value, so it never inherits the
        // history of this instance.
        return new HasChangedFunction();
    }

}
