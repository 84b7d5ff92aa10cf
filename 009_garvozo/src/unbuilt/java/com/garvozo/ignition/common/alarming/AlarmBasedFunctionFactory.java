/*
 * Supplies expression functions that report an alarm event's state. Each constructor registers
 * four no-argument functions under the Alarm Event category, each backed by an AlarmStateFunction.
 * That function reads flags from the factory's current source event whenever it runs and wraps the
 * resulting Boolean in a qualified value.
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

public class AlarmBasedFunctionFactory extends PropertyBasedFunctionFactory<AlarmEvent> {


    public AlarmBasedFunctionFactory(FunctionFactory parent) {
        super(parent);
        // addFunctions is protected and called from the constructor, so a subclass override runs
        // before that subclass's own field initializers.
        addFunctions();
    }

    public AlarmBasedFunctionFactory(AlarmEvent event, PropertyResolver propResolver, FunctionFactory parent) {
        super(event, propResolver, parent);
        addFunctions();
    }


    protected void addFunctions() {

        addFunction("isActive", "Alarm Event", new AlarmStateFunction(AlarmStateTransition.Active));
        addFunction("isClear", "Alarm Event", new AlarmStateFunction(AlarmStateTransition.Clear));
        addFunction("isAcknowledged", "Alarm Event", new AlarmStateFunction(AlarmStateTransition.Ack));
        addFunction("isShelved", "Alarm Event", new AlarmStateFunction(null));
    }


    protected class AlarmStateFunction extends AbstractFunction {

        // a null state means the function reports the shelved flag
        private AlarmStateTransition state;

        public AlarmStateFunction(AlarmStateTransition state) {
            this.state = state;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // The args are not read; the answer depends only on the source event at call time.
            Boolean v;
            if (state == null) {
                v = AlarmBasedFunctionFactory.this.getSource().isShelved();
            } else {
                switch (state) {
                    case Ack:
                        v = AlarmBasedFunctionFactory.this.getSource().isAcked();
                        break;
                    case Active:
                        // Active is the inverse of the cleared flag, so with isCleared false,
                        // isActive yields true and isClear yields false.
                        v = !AlarmBasedFunctionFactory.this.getSource().isCleared();
                        break;
                    case Clear:
                        v = AlarmBasedFunctionFactory.this.getSource().isCleared();
                        break;
                    default:
                        // Any other transition yields false.
                        v = false;
                        break;
                }
            }

            return new BasicQualifiedValue(v);
        }

        @Override
        protected String getFunctionDisplayName() {
            // Names match those used at registration, with null mapped to isShelved.
            if (state == null) {
                return "isShelved";
            } else {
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
        }

        @Override
        public Class<?> getType() {
            // Matches the Boolean that execute always wraps.
            return Boolean.class;
        }

        @Override
        public String getArgDocString() {
            // There are no arguments, so there is nothing to document.
            return "";
        }
    }

}
