/*
 * Registers four boolean functions under the "Alarm Event" category, each answering a question
 * about the alarm event that getSource() returns. Both constructors call addFunctions after super,
 * so every instance exposes the same four names. Each AlarmStateFunction is keyed by an
 * AlarmStateTransition, and that key picks both the value execute returns and the name
 * getFunctionDisplayName reports. No function reads its arguments.
 */
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.PropertyBasedFunctionFactory;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * A function factory which associates a series of functions with an {@link AlarmEvent}.
 */
public class AlarmBasedFunctionFactory extends PropertyBasedFunctionFactory<AlarmEvent> {

    public AlarmBasedFunctionFactory(FunctionFactory parent) {
        super(parent);
        addFunctions();
    }

    public AlarmBasedFunctionFactory(AlarmEvent event, PropertyResolver propResolver, FunctionFactory parent) {
        super(event, propResolver, parent, false);
        addFunctions();
    }


    @SuppressWarnings("deprecation")
    protected void addFunctions() {
        addFunction("isActive", "Alarm Event", new AlarmStateFunction(AlarmStateTransition.Active));
        addFunction("isClear", "Alarm Event", new AlarmStateFunction(AlarmStateTransition.Clear));
        addFunction("isAcknowledged", "Alarm Event", new AlarmStateFunction(AlarmStateTransition.Ack));
        // A null transition stands for the shelved check. Both execute and getFunctionDisplayName
        // test for null before switching, because a switch on a null enum throws
        // NullPointerException.
        addFunction("isShelved", "Alarm Event", new AlarmStateFunction(null));
    }

    protected class AlarmStateFunction extends AbstractFunction {
        /**
         * Set once from addFunctions: null for isShelved, otherwise Ack, Active or Clear.
         */
        private AlarmStateTransition state;

        public AlarmStateFunction(AlarmStateTransition state) {
            this.state = state;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            boolean result;

            if (state == null) {
                result = getSource().isShelved();
            } else {
                switch (state) {
                    case Ack:
                        result = getSource().isAcked();
                        break;

                    case Active:
                        // Active is derived as not cleared, so a cleared alarm reads false here
                        // whatever its acknowledgement.
                        result = !getSource().isCleared();
                        break;

                    case Clear:
                        result = getSource().isCleared();
                        break;

                    // Any other transition constant yields false rather than an error.
                    default:
                        result = false;
                }
            }

            // The boolean is wrapped in a BasicQualifiedValue, which matches the Boolean.class
            // that getType reports.
            return new BasicQualifiedValue(result);
        }

        @Override
        protected String getFunctionDisplayName() {
            if (state == null) {
                return "isShelved";
            }
            switch (state) {
                case Ack:
                    return "isAcknowledged";
                case Active:
                    return "isActive";
                case Clear:
                    return "isClear";
                default:
                    return "unknown";
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        public String getArgDocString() {
            return "";
        }
    }

}
