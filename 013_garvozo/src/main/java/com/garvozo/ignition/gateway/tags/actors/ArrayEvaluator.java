/*
 * Keeps a list of per-element evaluators sized to match each incoming qualified value and passes
 * every element to its own evaluator. evaluate() measures the value, resizes the list through
 * createEvaluator and destroyEvaluator, then walks the list with per-element values that keep the
 * original quality and timestamp. Subclasses supply the logger, creation, teardown and per-item
 * evaluation, and every list access holds lock.
 */
package com.garvozo.ignition.gateway.tags.actors;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LoggerEx;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

/**
 * Bulk processor for an array of evaluators.
 * <p>
 * The evaluators are dynamically resized based on the length of the value they are evaluating.
 */
public abstract class ArrayEvaluator<T> {

    protected final Object lock = new Object();
    protected final List<T> evaluators = new ArrayList<>();

    public void evaluate(QualifiedValue iv) {
        Object arrayValue = iv.getValue();
        int arrayLength = calculateArrayLength(arrayValue);
        // A null value with good quality skips resizing, so existing evaluators survive; a null
        // with bad quality shrinks the list to zero.
        boolean shouldValidate = arrayValue != null || iv.getQuality().isNotGood();
        if (shouldValidate) {
            validateEvaluators(arrayLength);
        }
        // A non-array value counts as length 1, so evaluator 0 gets the original value as is,
        // since Array.get would throw on it.
        boolean isScalarValue = arrayValue != null && !arrayValue.getClass().isArray();
        forEachEvaluator((evaluator, i) -> {
            // This guard matters when resizing was skipped: a null value with good quality gives
            // length 0, so the kept evaluators are not called.
            if (i < arrayLength) {
                QualifiedValue itemValue = isScalarValue ? iv : new BasicQualifiedValue(
                    Array.get(arrayValue, i),
                    iv.getQuality(),
                    iv.getTimestamp()
                );
                evaluate(evaluator, i, itemValue);
            }
        });
    }

    protected int getEvaluatorCount() {
        synchronized (lock) {
            return evaluators.size();
        }
    }

    protected void validateEvaluators(int requiredSize) {
        synchronized (lock) {
            int currentSize = evaluators.size();
            if (currentSize == requiredSize) {
                return;
            }
            if (currentSize < requiredSize) {
                getLogger().debugf(
                    "Dynamically adding %d evaluators (%s) for array tag.",
                    requiredSize - currentSize,
                    getClass().getSimpleName()
                );
                // New evaluators are appended in index order, e.g. growing from 2 to 5 creates
                // indices 2, 3 and 4.
                IntStream.range(currentSize, requiredSize).forEach(i -> evaluators.add(createEvaluator(i)));
            } else {
                getLogger().debugf(
                    "Dynamically removing %d evaluators (%s) for array tag.",
                    currentSize - requiredSize,
                    getClass().getSimpleName()
                );
                // Removing from the end keeps each index equal to its list position, e.g.
                // shrinking 5 to 3 destroys index 4, then 3.
                for (int i = (currentSize - 1); i >= requiredSize; i--) {
                    destroyEvaluator(evaluators.remove(i), i);
                }
            }
        }
    }

    protected int calculateArrayLength(@Nullable Object value) {
        if (value == null) return 0;
        return !value.getClass().isArray() ? 1 : Array.getLength(value);
    }

    @Nullable
    protected T getEvaluatorAt(int index) {
        synchronized (lock) {
            // An out-of-range index gives null rather than throwing.
            return index >= 0 && index < evaluators.size() ? evaluators.get(index) : null;
        }
    }

    protected void forEachEvaluator(EvaluatorAction<T> action) {
        synchronized (lock) {
            // The action runs while lock is held, so it can call the other locked methods, since
            // Java locks are reentrant.
            IntStream.range(0, evaluators.size()).forEach(i -> action.accept(evaluators.get(i), i));
        }
    }

    protected <R> List<R> mapEvaluators(Function<T, R> mapper) {
        synchronized (lock) {
            return evaluators.stream().map(mapper).collect(Collectors.toList());
        }
    }

    protected abstract LoggerEx getLogger();

    protected abstract T createEvaluator(int index);

    protected abstract void destroyEvaluator(T evaluator, int index);

    protected abstract void evaluate(T evaluator, int index, QualifiedValue iv);

    @FunctionalInterface
    public interface EvaluatorAction<T> {
        void accept(T evaluator, int index);
    }

}
