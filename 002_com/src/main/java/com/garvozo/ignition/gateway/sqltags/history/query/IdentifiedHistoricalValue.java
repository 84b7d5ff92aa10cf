package com.garvozo.ignition.gateway.sqltags.history.query;

/**
 * <p>
 * An extension of historical value that indicates the value is for a particular column node.
 */
public interface IdentifiedHistoricalValue<I> extends HistoricalValue {
    /**
     * Identifies the column node that this value belongs to. The ID type is chosen by each
     * implementation.
     */
    public I getTagID();
}
