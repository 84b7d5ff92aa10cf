/*
 * Function factory that adds containsAll and containsAny, both in the "Web Auth" category, on top
 * of a parent factory. Both functions share one execute method in ContainsFunction. The first
 * argument must evaluate to a Collection, and each later argument is tested with
 * Collection.contains. The per-element results are folded from initialResult through applyResult,
 * and the returned quality is the worst of all evaluated arguments.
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

import javax.annotation.Nonnull;

public class WebAuthFunctionFactory extends AbstractFunctionFactory {

    public WebAuthFunctionFactory(@Nonnull FunctionFactory parent) {
        super(parent);

        addFunction("containsAll", "Web Auth", new ContainsAllFunction());
        addFunction("containsAny", "Web Auth", new ContainsAnyFunction());
    }

    public static abstract class ContainsFunction extends AbstractFunction {

        abstract boolean initialResult();

        abstract boolean applyResult(boolean existingResult, boolean newResult);

        @Nonnull
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // With no arguments at all, there is no collection to test.
            if (args.length < 1) {
                throw new ExpressionException("Missing Collection argument");
            }
            QualifiedValue collectionQv = args[0].execute();
            QualityCode qualityCode = collectionQv.getQuality();
            Object value = collectionQv.getValue();
            // A null value also fails instanceof, so it raises this exception too.
            if (!(value instanceof Collection)) {
                throw new ExpressionException("Value is not a Collection");
            }
            Collection<?> collection = (Collection<?>) value;
            boolean result = initialResult();
            // Every element argument is executed even after the result is already settled, so each
            // one's quality is included. Example: collection ["a","b"] with elements "a" and "c"
            // gives containsAll true&&true&&false = false and containsAny false||true||false =
            // true.
            for (int i = 1; i < args.length; i++) {
                QualifiedValue qv = args[i].execute();
                qualityCode = QualityCode.worstOf(qualityCode, qv.getQuality());
                // contains relies on the collection's equality rules, so the element's value type
                // must match what the collection holds.
                result = applyResult(result, collection.contains(qv.getValue()));
            }
            return new BasicQualifiedValue(result, qualityCode);
        }

        @Nonnull
        public Class<Boolean> getType() {
            return Boolean.class;
        }

        @Nonnull
        public String getArgDocString() {
            return "collection[, element...]";
        }
    }

    public static class ContainsAllFunction extends ContainsFunction {
        @Override
        boolean initialResult() {
            // With only the collection argument, containsAll returns true, because no element
            // failed.
            return true;
        }

        @Override
        boolean applyResult(boolean existingResult, boolean newResult) {
            return existingResult && newResult;
        }

        @Nonnull
        protected String getFunctionDisplayName() {
            return "containsAll";
        }
    }

    public static class ContainsAnyFunction extends ContainsFunction {
        @Override
        boolean initialResult() {
            // With only the collection argument, containsAny returns false, because no element
            // matched.
            return false;
        }

        @Override
        boolean applyResult(boolean existingResult, boolean newResult) {
            return existingResult || newResult;
        }

        @Nonnull
        protected String getFunctionDisplayName() {
            return "containsAny";
        }
    }
}
