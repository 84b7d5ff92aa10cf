package com.garvozo.ignition.gateway.history;

import java.io.Serializable;

/**
 * Base interface for batches of historical data.
 * All data should be able to identify itself with a flavor,
 * have a signature, a data count, and a logger name.
 */
public interface HistoricalData extends Serializable {

    /**
     * Get the flavor of data that this historical data is.
     */
    public HistoryFlavor getFlavor();

    /**
     * The signature of this data.  This may have different uses based on the type of data.
     * This signature may be used by some datasinks to determine appropriate storage.
     * This should be a non-blank string.
     */
    public String getSignature();

    /**
     * Indicates the item count for the data.
     * An example of an item count might be the number of rows in a table.
     */
    public int getDataCount();

    /**
     * Get the logger name for this block of data.
     */
    public String getLoggerName();
}
