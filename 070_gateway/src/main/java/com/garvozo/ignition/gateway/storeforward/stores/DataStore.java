package com.garvozo.ignition.gateway.storeforward.stores;

import com.garvozo.ignition.gateway.storeforward.DataSupplier;
import com.garvozo.ignition.gateway.storeforward.Reader;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.sinks.DataSink;
import com.garvozo.ignition.gateway.storeforward.stores.info.DataStoreInformation;

/**
 * Combines both {@link DataSink} and {@link DataSupplier} to act as a persistence unit.
 *
 * @param <T>
 *     The {@link PersistentData} type
 */
public interface DataStore<T extends PersistentData> extends DataSink<T>, DataSupplier<T> {

  /**
   * Gets information about this {@link DataStore}.
   *
   * @return An instance of {@link DataStoreInformation}
   * @see DataStoreInformation
   */
  @Override
  DataStoreInformation getInfo();

  /**
   * Gets the {@link Reader} of this {@link DataStore}.
   *
   * @return An instance of {@link Reader}
   */
  Reader<T> getReader();
}
