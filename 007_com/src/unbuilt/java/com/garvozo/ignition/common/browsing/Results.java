package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.Serializable;
import java.util.Collection;

/**
 * An object to represent a collection of results returned from a browse operation as well as the size
 * of the entire set of possible results and potentially a continuation point that would allow the client
 * to request more members of the set.
 */
public class Results<T> implements Serializable {

    /**
     * Failure result: null results, zero total, and the given quality.
     */
    public static <T> Results<T> error(QualityCode result) {
        return new Results<>(result);
    }

    public static <T> Results<T> of(Collection<T> results) {
        return new Results<>(results);
    }

    private static final long serialVersionUID = 1L;
    private Collection<T> results;
    private int totalAvailableResults;
    private String continuationPoint;
    private QualityCode resultQuality;

    /**
     * No-arg form leaves results, continuation point and quality null and the total at 0.
     */
    public Results(){

    }

    public Results(Collection<T> results) {
        this.results = results;
        // Total defaults to the returned count; paging sources should override it with
        // setTotalAvailableResults.
        this.totalAvailableResults = results == null ? 0 : results.size();
        // A collection result is assumed good; null results still get Good quality with size 0.
        this.resultQuality = QualityCode.Good;
    }

    public Results(QualityCode failureQuality) {
        this.results = null;
        this.totalAvailableResults = 0;
        this.resultQuality = failureQuality;
    }

    public Collection<T> getResults() {
        return results;
    }

    /**
     * Gets the size of all results available. This may not be exact, since in some occasions
     * acquiring the total size of results might be too expensive.
     *
     * @return The size of all possible results for your browse query.
     */
    public int getTotalAvailableSize() {
        return totalAvailableResults;
    }

    /**
     * Get the size of just the collection of returned results (i.e. results.size())
     * @return Returns the size of the result collection.
     */
    public int getReturnedSize() {
        // Null-safe count of this page only, unlike getTotalAvailableSize.
        return results == null ? 0 : results.size();
    }

    /**
     * Gets the continuation point at end of the results.  This can be used to advance a browse call.
     * This is useful as a browse service, since browses tend to be stateless (the browsing client
     * will ask one type of question, and then ask the server to perform the same query,
     * but in a different place).
     *
     * @return If the browse service supports it, returns a string of a continuation point, or a simple
     * offset.  Could easily be relative to the start position.
     */
    public String getContinuationPoint() {
        return continuationPoint;
    }

    public void setResults(Collection<T> results) {
        this.results = results;
    }

    /**
     * Not checked against the returned count; the value may be an estimate.
     */
    public void setTotalAvailableResults(int totalAvailableResults) {
        this.totalAvailableResults = totalAvailableResults;
    }

    public void setContinuationPoint(String continuationPoint) {
        // Opaque token a client returns through BrowseFilter.setContinuationPoint to resume a
        // browse.
        this.continuationPoint = continuationPoint;
    }

    /**
     * Get the result quality of the browse result. If the overall request fails another code may be
     * specified within the result object.
     *
     * @return the overall quality of the results.
     */
    public QualityCode getResultQuality() {
        return this.resultQuality;
    }

    /**
     * Set the result code. If the overall request is all or nothing then this directly sets the operation
     * quality of the results. In situations where only some requests failed, this can be used to express
     * the overall state of the result. For example, if a query asked for 3 items to browser, and only 2
     * browses performed, a Bad status can be set here and both results with code Good will be returned.
     *
     * @param value the overall quality of the results.
     */
    public void setResultQuality(QualityCode value) {
        this.resultQuality = value;
    }

    @Override
    public String toString() {
        return String.format("BrowseResults [results=%s, totalAvailableResults=%d, continuationPoint=%s, resultQuality=%s]",
                results, totalAvailableResults, continuationPoint, resultQuality);
    }
}
