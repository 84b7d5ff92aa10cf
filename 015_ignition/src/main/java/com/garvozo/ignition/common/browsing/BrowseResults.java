package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

/**
 * The older form of {@link Results}, whose quality is a {@link Quality} such as {@link DataQuality}
 * rather than a QualityCode. Still used by services that talk to gateways of earlier versions.
 */
public class BrowseResults<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * null when the browse failed. See the Quality constructor.
     */
    private Collection<T> results;

    /**
     * Can differ from getReturnedSize, since it is set separately from the collection.
     */
    private int totalAvailableResults;

    private String continuationPoint;

    private Quality resultQuality;

    public BrowseResults(Collection<T> results) {
        this.results = results;
        // A null collection gives a total of 0, yet the quality is still good.
        this.totalAvailableResults = results == null ? 0 : results.size();
        this.resultQuality = DataQuality.GOOD_DATA;
    }

    /**
     * Failure result: no results collection and a total of zero.
     */
    public BrowseResults(Quality failureQuality) {
        this.results = null;
        this.totalAvailableResults = 0;
        this.resultQuality = failureQuality;
    }

    /**
     * Converts a current {@link Results} into this older form, with its QualityCode mapped onto the
     * matching {@link DataQuality}. The results collection is shared, not copied.
     */
    public static <T> BrowseResults<T> downgrade(Results<T> results) {
        // The total and good quality set by this constructor are overwritten right after with the
        // values from results.
        BrowseResults<T> ret = new BrowseResults<>(results.getResults());
        ret.setResultQuality(DataQuality.getQualityFor(results.getResultQuality()));
        ret.setTotalAvailableResults(results.getTotalAvailableSize());
        ret.setContinuationPoint(results.getContinuationPoint());
        return ret;
    }

    /**
     * Returns the collection of results, or null if there are none (e.g. after a failure).
     */
    public Collection<T> getResults() {
        return results;
    }

    public void setResults(Collection<T> results) {
        this.results = results;
    }

    public int getTotalAvailableSize() {
        return totalAvailableResults;
    }

    public void setTotalAvailableResults(int totalAvailableResults) {
        this.totalAvailableResults = totalAvailableResults;
    }

    public int getReturnedSize() {
        // 0 for a failed browse, whose collection is null.
        return results == null ? 0 : results.size();
    }

    public String getContinuationPoint() {
        return continuationPoint;
    }

    public void setContinuationPoint(String continuationPoint) {
        this.continuationPoint = continuationPoint;
    }

    public Quality getResultQuality() {
        return resultQuality;
    }

    public void setResultQuality(Quality resultQuality) {
        this.resultQuality = resultQuality;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BrowseResults<?> that) {
            // Collections compare with their own equals, so a List holding the same items as a Set
            // is not equal to it.
            return totalAvailableResults == that.totalAvailableResults
                && Objects.equals(results, that.results)
                && Objects.equals(continuationPoint, that.continuationPoint)
                && Objects.equals(resultQuality, that.resultQuality);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(results, totalAvailableResults, continuationPoint, resultQuality);
    }

    @Override
    public String toString() {
        return String.format(
            "BrowseResults [results=%s, totalAvailableResults=%d, continuationPoint=%s, resultQuality=%s]",
            results, totalAvailableResults, continuationPoint, resultQuality);
    }
}
