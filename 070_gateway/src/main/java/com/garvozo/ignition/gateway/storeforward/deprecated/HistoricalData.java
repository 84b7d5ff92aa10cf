package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * <p>
 * HistoricalData objects are the legacy, serializable form of data handled by store and forward. They serve as an
 * abstraction between the underlying storage mechanism and the data being stored.
 * </p>
 */
@Deprecated(since = "8.3.0")
public interface HistoricalData extends Serializable {

    /**
     * Gets a flavor description for the type of data.
     */
    HistoryFlavor getFlavor();

    /**
     * Gets a text signature describing the contents of the data.
     */
    String getSignature();

    /**
     * Gets the number of data points that are being stored in this object.
     */
    int getDataCount();

    /**
     * Gets the name of the logger that the data should be sent to, or {@code null}.
     */
    @Nullable String getLoggerName();

    // Converts this legacy data into its current persistent form.
    PersistentData upgrade(String engineId);
}
