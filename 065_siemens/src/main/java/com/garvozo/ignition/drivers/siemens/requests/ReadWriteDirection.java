package com.garvozo.ignition.drivers.siemens.requests;

/**
 * Read vs write budget axis, used by {@link AbsoluteBatchConfig} to size absolute-address
 * bundles for either direction.
 */
public enum ReadWriteDirection {
  /**
   * Adding a constant breaks the exhaustive switches in AbsoluteBatchConfig.
   */
  READ, WRITE;
}
