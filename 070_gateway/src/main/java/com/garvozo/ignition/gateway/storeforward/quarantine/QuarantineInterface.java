package com.garvozo.ignition.gateway.storeforward.quarantine;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import java.util.List;

/**
 * Contract for interfaces who handle persisting quarantined data.
 *
 * @param <T> The type of quarantined data
 */
@SuppressWarnings("unused")
public interface QuarantineInterface<T extends PersistentData> {

  /**
   * Store the provided data as quarantined data that will not be retried.
   *
   * @param quarantinedData The data to store as quarantined.
   * @param throwable       The failure associated with why the provided data is quarantined.
   */
  void storeQuarantined(List<T> quarantinedData, Exception throwable) throws Exception;

  /**
   * Submits quarantined data to be retried for the provided quarantine data info ids.
   *
   * @param quarantinedDataInfoIds The quarantine data info ids.
   */
  void retryQuarantined(List<Integer> quarantinedDataInfoIds);

  /**
   * Delete the quarantined data for the provided quarantine data info ids.
   *
   * @param quarantineDataInfoIds The quarantine data info ids.
   */
  void deleteQuarantined(List<Integer> quarantineDataInfoIds);

  /**
   * Retrieves the quarantined data that corresponds to the provided quarantine data info ids.
   *
   * @param quarantineDataInfoIds The quarantine data info ids.
   * @return A collection of the quarantined data.
   */
  List<T> retrieveQuarantined(List<Integer> quarantineDataInfoIds) throws Exception;

  /**
   * Gets the quarantine info values that are persisted.
   *
   * @return A collection of the quarantined data info values.
   */
  List<QuarantinedDataInfo> getQuarantinedDataInfo();

  /**
   * Gets the total number of quarantined data that is persisted.
   *
   * @return The number of quarantined data that is persisted.
   */
  int getQuarantinedCount();
}
