package com.garvozo.ignition.gateway.history;

import java.util.List;

/**
 * Transactions represent in-order operations that can contain raw {@link HistoricalData}.
 */
public interface DataTransaction extends HistoricalData {

    /**
     * The contained data, in the order it should be processed.
     */
    public List<HistoricalData> getData();

}
