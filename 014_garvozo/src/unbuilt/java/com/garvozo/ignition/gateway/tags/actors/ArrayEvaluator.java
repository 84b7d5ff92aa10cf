package com.garvozo.ignition.gateway.tags.actors;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.history.HistoryEvaluator;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one evaluator per element of an array value, or a single one for a scalar value, adding or
 * destroying evaluators as the length changes.
 */
public abstract class ArrayEvaluator<T> {

	// Quasi-volatile; replaced with a new list when the array shrinks
	List<T> evaluators = new ArrayList<>();
	/**
	 * The largest length seen so far; it never decreases, even after a shrink.
	 */
	int maxSize = 0;

	protected abstract LoggerEx getLogger();

	public List<T> getEvaluators() {
		return evaluators;
	}

	public int getCurrentCount() {
		return evaluators.size();
	}

	public int getMaxCount() {
		return maxSize;
	}

	protected abstract T createEvaluator(int index);

	protected abstract void destroyEvaluator(T evaluator, int index);

	/**
	 * Grows or shrinks the set of evaluators so that there is exactly one per array element, as the
	 * source value's length changes.
	 */
	protected void validateEvaluators(int len) {

		// grow
		int curSize = evaluators.size();
		if (curSize < len) {
			getLogger()
					.debugf(
							"Dynamically adding %d evaluators (%s) for array tag.",
							len - curSize, getClass().getSimpleName());
			for (int i = curSize; i < len; i++) {
				evaluators.add(createEvaluator(i));
			}
		}

		// shrink - destroy evaluators at indices beyond the new length, resize list
		if (curSize > len) {
			getLogger()
					.debugf(
							"Dynamically removing %d evaluators (%s) for array tag.",
							curSize - len, getClass().getSimpleName());
			for (int i = len; i < curSize; i++) {
				destroyEvaluator(evaluators.get(i), i);
			}
			// Copies the list instead of trimming it in place, so a reader holding the old list
			// keeps an unchanged snapshot.
			evaluators = new ArrayList<>(evaluators.subList(0, len));
		}

		if (len > maxSize) {
			maxSize = len;
		}
	}

	/**
	 * If value is not an array, then there is just one evaluator (used as a scalar).
	 *
	 * @param potentialArrayValue The value to check for array-ification.
	 * @param lengthOnly If true, only the length is determined and the evaluators are left as they are.
	 * @return -1 if not an array (treat as scalar), otherwise the array length (0 for null or empty).
	 */
	protected int validateFor(Object potentialArrayValue, boolean lengthOnly) {
		// Null counts as an empty array, not a scalar: it gives length 0, and every evaluator is
		// destroyed unless lengthOnly is set.
		final boolean scalarVal = potentialArrayValue != null && !potentialArrayValue.getClass().isArray();
		final int arryLen;
		if (potentialArrayValue == null) {
			arryLen = 0;
		} else if (scalarVal) {
			arryLen = 1;
		} else {
			arryLen = Array.getLength(potentialArrayValue);
		}

		if (!lengthOnly) {
			validateEvaluators(arryLen);
		}
		// For example, a String gives -1 with one evaluator, an int[3] gives 3, and null gives 0.
		return scalarVal ? -1 : arryLen;

	}

	public void evaluate(QualifiedValue value) {
		synchronized (this) {
			// A cycle evaluation carries no element data, so every existing evaluator is re-run
			// with the marker value.
			if (value == HistoryEvaluator.CYCLE_EVALUATION) {
				for (int i = 0; i < evaluators.size(); i++) {
					evaluate(evaluators.get(i), i, value);
				}
			} else {
				final Object arryVal = value.getValue();

				// Scan the array for length, and if needed, adjust the set of evaluators
				// we're maintaining.
				int arryLen = validateFor(arryVal, arryVal == null && !value.getQuality().isGood());

				boolean scalarVal = false;
				if (arryLen == -1) {
					scalarVal = true;
					arryLen = 1;
				}

				// At this point we have the right number of evaluators; pass each its element.
				for (int i = 0; i < arryLen; i++) {

					final QualifiedValue qv =
							scalarVal
									? value
									: new BasicQualifiedValue(
											Array.get(arryVal, i),
											value.getQuality(),
											value.getTimestamp());

					// Each element keeps the parent's quality and timestamp.
					evaluate(evaluators.get(i), i, qv);
				}
			}
		}
	}

	protected abstract void evaluate(T evaluator, int index, QualifiedValue value);
}
