package com.garvozo.ignition.drivers.siemens.requests;

/**
 * Response-byte estimator based on the cached descriptor's declared
 * {@link SymbolDescriptor#bufferSize()} plus a 16-byte per-item framing overhead.
 */
final class DescriptorSizeEstimator implements SymbolicSizeEstimator {

  static final DescriptorSizeEstimator INSTANCE = new DescriptorSizeEstimator();

  /** Per-item framing overhead added on top of the payload. */
  static final long PER_ITEM_FRAMING_OVERHEAD_BYTES = 16;

  /** Estimate for items without a cached descriptor. */
  static final long UNPOPULATED_ITEM_ESTIMATE_BYTES = 16;

  @Override
  public long estimateResponseBytes(SymbolicReadItem item) {
    SymbolDescriptor descriptor = item.getCachedDescriptor();
    // Unpopulated items still count 16 bytes, so batching them never treats them as zero-cost.
    if (descriptor == null) {
      return UNPOPULATED_ITEM_ESTIMATE_BYTES;
    }
    // Example: a bufferSize of 4 gives an estimate of 20 bytes.
    return descriptor.bufferSize() + PER_ITEM_FRAMING_OVERHEAD_BYTES;
  }
}
