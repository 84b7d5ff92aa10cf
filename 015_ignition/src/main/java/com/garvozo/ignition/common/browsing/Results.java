package com.garvozo.ignition.common.browsing;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.abc.AbstractJythonSequence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;

/**
 * The base class that encapsulates the result of any sort of browse invocation.
 */
@SuppressWarnings("unused")
public class Results<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * null when the browse failed. See the QualityCode constructor.
     */
    private Collection<T> results;

    private int totalAvailableResults;

    private @Nullable String continuationPoint;
    private QualityCode resultQuality;

    public static <T> Results<T> error(QualityCode result) {
        return new Results<>(result);
    }

    public static <T> Results<T> of(Collection<T> results) {
        return new Results<>(results);
    }

    public Results() {}

    public Results(Collection<T> results) {
        this.results = results;
        // Defaults the total to the size of this page. A null collection gives 0.
        this.totalAvailableResults = results == null ? 0 : results.size();
        this.resultQuality = QualityCode.Good;
    }

    /**
     * Failure result. There is no results collection and the total is zero.
     */
    public Results(QualityCode failureQuality){
        this.results = null;
        this.totalAvailableResults = 0;
        this.resultQuality = failureQuality;
    }

    /**
     * Returns the collection of results, or null if there are none (e.g. after a failure).
     */
    public @Nullable Collection<T> getResults() {
        return results;
    }

    /**
     * Returns the total number of results that were able to be seen from any fetch filters
     * that are applied. Depending on the nature of the provider, this may be a guess, an
     * approximation, or a total that necessitates iterating through all potential values.
     *
     * Thus, users should treat this number carefully, and not rely on it necessarily for
     * serious calculations.
     */
    public int getTotalAvailableSize() {
        return totalAvailableResults;
    }

    /**
     * Gets the size of results in the current browse, as returned via {@link #getResults()}.
     */
    public int getReturnedSize() {
        return results == null ? 0 : results.size();
    }

    public @Nullable String getContinuationPoint() {
        return continuationPoint;
    }

    /**
     * This does not update totalAvailableResults, so the two can drift apart.
     */
    public void setResults(Collection<T> results) {
        this.results = results;
    }

    public void setTotalAvailableResults(int totalAvailableResults) {
        this.totalAvailableResults = totalAvailableResults;
    }

    public void setContinuationPoint(@Nullable String continuationPoint) {
        this.continuationPoint = continuationPoint;
    }

    public QualityCode getResultQuality() {
        return resultQuality;
    }

    public void setResultQuality(QualityCode value) {
        this.resultQuality = value;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof Results<?> results1) {
            return this.totalAvailableResults == results1.totalAvailableResults && Objects.equal(this.results, results1.results) && Objects.equal(
                this.continuationPoint,
                results1.continuationPoint
            ) && Objects.equal(this.resultQuality, results1.resultQuality);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.results, this.totalAvailableResults, this.continuationPoint, this.resultQuality);
    }

    @Override
    public String toString() {
        return String.format(
            "BrowseResults [results=%s, totalAvailableResults=%d, continuationPoint=%s, resultQuality=%s]",
            results,
            totalAvailableResults,
            continuationPoint,
            resultQuality
        );
    }

    /**
     * Wraps the results in a read-only Python sequence. The wrapper is a snapshot, so later
     * changes to these results do not show up in it.
     */
    public static <T extends PyObject> PyWrapper<T> createWrapper(Results<T> results) {
        return new PyWrapper<>(results);
    }

    /**
     * A Python sequence wrapper for {@link Results}. The results are copied into an unmodifiable list.
     * <p>
     * Mutating operations like append, pop, and insert are not supported. Slicing/indexing/iterating retrieves
     * the results from that list.
     */
    public static final class PyWrapper<T extends PyObject> extends AbstractJythonSequence {

        private final List<PyObject> results;
        private final PyObject resultQuality;
        private final PyString continuationPoint;
        private final PyInteger totalAvailableResults;

        public PyWrapper(Results<T> results) {
            super(PyWrapper.class);

            // A failed browse becomes an empty sequence rather than None.
            if (results.getResults() == null) {
                this.results = Collections.emptyList();
            } else {
                this.results = results.getResults().stream().collect(Collectors.toUnmodifiableList());
            }

            this.resultQuality = Py.java2py(results.getResultQuality());
            String continuationPoint = results.continuationPoint;
            // A null continuation point becomes an empty Python string, so scripts never receive
            // None here.
            this.continuationPoint = continuationPoint != null ? Py.newString(results.continuationPoint) : Py.newString("");
            this.totalAvailableResults = Py.newInteger(results.totalAvailableResults);
        }

        public PyObject getResultQuality() {
            return resultQuality;
        }

        public PyString getContinuationPoint() {
            return continuationPoint;
        }

        public PyInteger getReturnedSize() {
            // Counts the copied list, which is the same as the Python length.
            return Py.newInteger(results.size());
        }

        public PyInteger getTotalAvailableSize() {
            return totalAvailableResults;
        }

        public PyList getResults() {
            return PyList.fromList(results);
        }

        @Override
        protected PyObject pyget(int index) {
            return results.get(index);
        }

        @Override
        protected List<? extends PyObject> sublist(int start, int stop) {
            return results.subList(start, stop);
        }

        // This is used for multiplication. To reduce degenerate cases we just throw it all in a list
        // and return a PyList.
        @Override
        protected PyObject repeat(int count) {
            var repeated = new ArrayList<PyObject>();
            for (int i = 0; i < count; i++) {
                repeated.addAll(results);
            }
            return PyList.fromList(repeated);
        }

        @Override
        public PyObject __add__(PyObject other) {
            // Concatenation is not supported.
            return null;
        }

        @Override
        public int index(PyObject element) {
            // Returns -1 when the element is absent instead of raising a Python error.
            return results.indexOf(element);
        }

        @Override
        public PyInteger count(PyObject element) {
            return Py.newInteger((int) results.stream().filter(e -> e.equals(element)).count());
        }

        @Override
        public int __len__() {
            // Don't include continuation and result-codes.
            return results.size();
        }
    }
}
