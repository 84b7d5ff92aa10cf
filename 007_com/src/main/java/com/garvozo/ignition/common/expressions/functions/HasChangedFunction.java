/*
 * Reports whether the first argument's value differs from the one seen on the previous execution,
 * optionally ignoring quality. Each execution stores the new value for the next comparison. An
 * optional poll rate makes the timer prompt re-evaluation, so the check repeats without other
 * triggers.
 */
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public class HasChangedFunction extends AbstractPollingFunction {

    public static final String FUNC_NAME = "hasChanged";

    private QualifiedValue value = null;
    private boolean initial = true;

    @Override
    protected String getFunctionDisplayName() {
        return FUNC_NAME;
    }

    @Override
    public QualifiedValue execute(Expression[] args) throws ExpressionException {

        QualifiedValue v = args[0].execute();

        boolean ret = false;
        boolean checkQuality = true;
        int rate = -1;

        if (args.length > 1) {
            QualifiedValue qual = args[1].execute();
            checkQuality = TypeUtilities.toBool(qual.getValue());
        }

        if (args.length > 2) {
            rate = TypeUtilities.toInteger(args[2].execute().getValue());
        }

        // The first execution has nothing to compare against, so it returns false and only records
        // the value.
        if (initial) {
            initial = false;
        } else {
            if (checkQuality) {
                // With quality checking, whole qualified values are compared; otherwise only the
                // raw values are, and a missing qualified value counts as null.
                ret = !TypeUtilities.equals(value, v);
            } else {
                ret = !TypeUtilities.equals(value == null ? null : value.getValue(), v == null ? null : v.getValue());
            }
        }

        // The default of -1 turns polling off when there is no third argument; a rate of 500
        // prompts re-evaluation every 500 ms.
        setPollRate(rate);
        value = v;

        return new BasicQualifiedValue(ret);
    }

    @Override
    protected boolean validateNumArgs(int num) {
        // Accepts one to three arguments: the value, the include-quality flag and the poll rate.
        return (num > 0 && num < 4);
    }

    @Override
    public String getArgDocString() {
        return "value, [include quality], [pollRate]";
    }

    @Override
    public Class<?> getType() {
        return Boolean.class;
    }

    /**
     * This needs to be implemented in order for multithreaded access to us to work correctly.
     */
    @Override
    public Function copy() {
        // A fresh instance, so each copy keeps its own previous value and first-run flag.
        return new HasChangedFunction();
    }

}
