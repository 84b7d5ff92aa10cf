package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;

/**
 * <p>
 * Represents an interface that indicates a window for which data is viable.
 */
public interface DataWindow {

    /**
     * Gets the start time
     *
     * @return The start time of the window
     */
    public long getStartTime();

    /**
     * Gets the end time of the window
     *
     * @return The end time of the window
     */
    public long getEndTime();

    /**
     * Returns whether the window has computed more data.
     *
     * @param flags defines aggregates expected
     * @return whether the window has more computed data
     */
    public boolean hasMore(int flags);

    /**
     * Gets the data for computation
     *
     * @param flags defines aggregates expected
     * @return computed value from available data
     */
    public HistoricalValue getValue(int flags);

    /**
     * Gets the entry value of the window
     *
     * @return the value corresponding to the window's entry
     */
    public HistoricalValue getEntryValue();

    /**
     * Gets the exit value of the window
     *
     * @return the value corresponding to the window's exit
     */
    public HistoricalValue getExitValue();

    /**
     * Initializes the internal value of the entry value of the aggregation
     *
     * @param entryValue the entry value
     */
    public void initialize(HistoricalValue entryValue);

    /**
     * Finalizes the internal value at the exit boundary of the window
     *
     * @param exitValue the exit value
     */
    public void finalize(HistoricalValue exitValue);

    /**
     * Add another value in (if applicable to the data window)
     *
     * @param newValue new value to add if applicable (in boundary)
     */
    public void addValue(HistoricalValue newValue);
}
