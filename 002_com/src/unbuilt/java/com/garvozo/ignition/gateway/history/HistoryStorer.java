package com.garvozo.ignition.gateway.history;

/**
 * Implementers of this interface are able to put history data somewhere.
 */
public interface HistoryStorer {

    /**
     * Store the provided historical data.  Various implementers will handle receipt and archiving of results differently.
     *
     * @param data the object to store
     */
    public void storeData(HistoricalData data) throws Exception;

    /**
     * Return true if this store will accept data of the specified type
     */
    public boolean acceptsData(HistoryFlavor flavor);

    /**
     * Check whether this item is licensed for the specified type of data.
     */
    public boolean isLicensedFor(HistoryFlavor flavor);

}
