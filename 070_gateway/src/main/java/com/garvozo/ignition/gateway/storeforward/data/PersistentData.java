package com.garvozo.ignition.gateway.storeforward.data;

import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import org.jspecify.annotations.NonNull;

/**
 * Interface for data that can be made persistent. Each object reports its type through {@link #getFlavor()}.
 */
public interface PersistentData {

    /**
     * Gets what type of persistent data this is.
     * @return the specific flavor object for the data
     */
    @NonNull
    PersistentFlavor<?> getFlavor();


    /**
     * Get the number of data elements represented by this instance. This defaults to 1. Usually, the underlying data
     * is either a single element, or a {@code List} of {@link PersistentData}.
     *
     * @return the number of discrete data elements represented by the underlying data
     */
    default int getDataCount() {
        // Implementations that wrap several elements must override this, or counts will treat them
        // as one.
        return 1;
    }
}
