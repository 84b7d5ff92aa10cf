package com.garvozo.ignition.gateway.storeforward;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.transaction.TransactionSet;

import org.jspecify.annotations.NonNull;

/**
 * The provider of data that is accepting data from a {@link com.garvozo.ignition.gateway.storeforward.sources.DataSource} and returning it to the system appropriately.
 *
 */

public interface DataSupplier<T extends PersistentData> {

    /**
     * @return the next set of data to be processed, as a {@link TransactionSet}
     * @throws Exception if the data could not be taken
     */
    @NonNull
    TransactionSet<T> takeNext() throws Exception;

}
