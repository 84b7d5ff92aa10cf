/*
 * Function factory that adds containsAll and containsAny, in the "Web Auth" category, on top of a
 * parent factory. Both share ContainsFunction, which evaluates the first argument as a collection
 * and folds a membership test for each later argument into one boolean, starting from
 * initialResult and combining with applyResult. The result carries the worst quality of every
 * argument evaluated.
 */
package com.garvozo.ignition.gateway.auth.expr;

import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Collection;

public class WebAuthFunctionFactory extends AbstractFunctionFactory {


    public WebAuthFunctionFactory(FunctionFactory parent) {
        super(parent);

        addFunction("containsAll", "Web Auth", new ContainsAllFunction());
        addFunction("containsAny", "Web Auth", new ContainsAnyFunction());
    }

    public abstract static class ContainsFunction extends AbstractFunction {

        abstract boolean initialResult();
        abstract boolean applyResult(boolean result, boolean newResult);

        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // With only the collection argument the loop does not run and the result is the
            // initial value: containsAll(c) is true, containsAny(c) is false.
            if (args.length < 1) {
                throw new ExpressionException("Missing Collection argument");
            }

            QualifiedValue collectionQv = args[0].execute();
            QualityCode qualityCode = collectionQv.getQuality();
            Object value = collectionQv.getValue();
            // The first argument is evaluated before this check, so a non-collection fails only
            // after its expression has run.
            if (value instanceof Collection<?> collection) {
                boolean result = initialResult();
                // Every argument is evaluated, with no short-circuit, so each one's quality
                // counts; e.g. containsAll([1,2], 1, 3) goes true, then true, then false.
                for (int i = 1; i < args.length; i++) {
                    QualifiedValue qv = args[i].execute();
                    qualityCode = QualityCode.worstOf(qualityCode, qv.getQuality());
                    // Membership uses the collection's own contains on the raw value, with no type
                    // conversion.
                    result = applyResult(result, collection.contains(qv.getValue()));
                }
                return new BasicQualifiedValue(result, qualityCode);
            }
            else {
                throw new ExpressionException("Value is not a Collection");
            }
        }

        public Class<Boolean> getType() {
            return Boolean.class;
        }

        public String getArgDocString() {
            return "collection[, element...]";
        }
    }

    public static class ContainsAllFunction extends ContainsFunction {

        @Override
        boolean initialResult() {
            // True is the neutral start for AND, so one missing element makes the result false.
            return true;
        }

        @Override
        boolean applyResult(boolean result, boolean newResult) {
            return result && newResult;
        }

        protected String getFunctionDisplayName() {
            return "containsAll";
        }
    }

    public static class ContainsAnyFunction extends ContainsFunction {

        @Override
        boolean initialResult() {
            // False is the neutral start for OR, so one present element makes the result true.
            return false;
        }

        @Override
        boolean applyResult(boolean result, boolean newResult) {
            return result || newResult;
        }

        protected String getFunctionDisplayName() {
            return "containsAny";
        }
    }
}
