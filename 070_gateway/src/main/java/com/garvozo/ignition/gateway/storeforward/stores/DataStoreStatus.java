/*
 * Serializable set of store counters: storage, forward and take metrics, pending, maximum, dropped
 * and quarantined record counts, and whether quarantine is supported.
 */
package com.garvozo.ignition.gateway.storeforward.stores;

import com.garvozo.ignition.common.StatMetric;

import java.io.Serializable;

public interface DataStoreStatus extends Serializable {

  public StatMetric getStorageMetric();

  public StatMetric getForwardMetric();

  public StatMetric getTakeMetric();

  public int getPendingDataCount();

  public int getMaxRecords();

  public int getDroppedDataCount();

  public boolean canQuarantine();

  public int getQuarantinedDataCount();

}
