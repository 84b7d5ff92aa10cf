package com.garvozo.ignition.gateway.storeforward;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.List;

/**
 * Implementors of this interface are responsible for taking data from the Ignition Store & Forward system and making it do meaningful
 * work in an associated {@link DataSink}
 *
 *
 */
public interface DataConsumer<T extends PersistentData> {

    /**
     * Method for the consumer to do the required work to store the data.
     * If the invocation of {@link  DataConsumer#storeData(PersistentData)} method for a single data object returns successfully,
     * it will be marked {@link DataState#GOOD}
     * or {@link DataState#BAD}, depending on if the data object implements {@link RetryPersistentData}. Throwing a {@link DataStorageException}
     * with bad data will result in the bad data being marked
     * {@link RetryState#ATTEMPTED} only if {@link DataStorageException#getFailureReason()} returns a non-empty {@link Optional} and
     * the {@link RetryState} of the bad data object is {@link RetryState#SHOULD_ATTEMPT}.
     * @param data data to store
     * @throws DataStorageException thrown if there was an error writing the data.
     *                              It's recommended that this exception be thrown if any of the data in a transaction failed.
     *                              The exception can indicate the correct
     *                              {@link RetryState} of the failed transaction, and if it wasn't able to write some data, it may also
     *                              include information about which data was bad.
     */
    default void storeData(T data) throws DataStorageException {
        // List.of throws on null, so a null datum fails here before any storage is attempted. The
        // single-item path shares the list overload's marking and retry handling.
        storeData(List.of(data));
    }

    /**
     * Method for the consumer to do the required work to store the data.
     * If the invocation of {@link  DataConsumer#storeData(PersistentData)} method for a single data object returns successfully,
     * it will be marked {@link DataState#GOOD}
     * or {@link DataState#BAD}, depending on if the data object implements {@link RetryPersistentData}. Throwing a {@link DataStorageException}
     * with bad data will result in the bad data being marked
     * {@link RetryState#ATTEMPTED} only if {@link DataStorageException#getFailureReason()} returns a non-empty {@link Optional} and
     * the {@link RetryState} of the bad data object is {@link RetryState#SHOULD_ATTEMPT}.
     * @param data data to store
     * @throws DataStorageException thrown if there was an error writing the data.
     *                              It's recommended that this exception be thrown if any of the data in a transaction failed.
     *                              The exception can indicate the correct
     *                              {@link RetryState} of the failed transaction, and if it wasn't able to write some data, it may also
     *                              include information about which data was bad.
     */
    void storeData(List<T> data) throws DataStorageException;
    
    /**
     * The sink, once configured, is required to be able to receive data of its represented
     * data flavor.  It may receive additional types, but must always be able to handle the
     * type of data that it was configured to work with through {@link DataSink#getSupportedFlavor()}.
     * 
     * This method allows implementations to validate that the declared supported flavor of the sink
     * is supplying enough information to properly operate, given the flavor the sink was
     * originally configured with.
     * 
     * @param originalFlavor original flavor of the sink.  Use {@link PersistentFlavor#getConfigId()}
     * to get the specific configuration ID.
     * @return Uncertain if there are no problems, Bad if there are problems
     */
    default QualityCode validateFlavor(PersistentFlavor<?> originalFlavor) {
        // Uncertain, not Good, means no problems; a consumer that needs to check the original
        // flavor must override this to return Bad on a mismatch.
        return QualityCode.Uncertain;
    }
}
