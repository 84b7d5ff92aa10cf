package com.garvozo.ignition.gateway.storeforward;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.transaction.TransactionSet;

import org.jspecify.annotations.Nullable;

/**
 * Implementors of this interface are responsible for taking data from the Ignition store & forward system and making it do meaningful
 * work in an associated {@link DataSink}
 *
 *
 */

public interface Reader<T extends PersistentData> extends AutoCloseable {

    /**
     * @return all of the next transaction set for the sink this handler was created with, or
     * TransactionSet#empty() if no data can be retrieved.
     * @throws Exception thrown if there was an error reading the data.
     */
    TransactionSet<T> takeNext() throws Exception;

    /**
     * @return up to {@code maxCount} data entries following {@code minId}, or from the start if {@code minId} is {@code null}
     * @throws Exception thrown if there was an error reading the data.
     */
    TransactionSet<T> takeData(@Nullable Long minId, int maxCount) throws Exception;

}
