package com.garvozo.ignition.drivers.siemens.requests;

/**
 * Estimates the payload size an AgLink symbolic read response would carry for a
 * single item. Used by {@link SymbolicReadBatcher} to enforce
 * {@link SymbolicBatchConfig#maxResponseBytes()} per chunk.
 */
@FunctionalInterface
public interface SymbolicSizeEstimator {
    /**
     * Returns the estimated response bytes for one item; the batcher compares it against
     * maxResponseBytes.
     */
    long estimateResponseBytes(SymbolicReadItem item);

    /**
     * Production implementation based on the item's
     * {@link SymbolicReadItem#getCachedDescriptor() cached descriptor}.
     */
    static SymbolicSizeEstimator descriptorBased() {
        // Returns one shared instance rather than a new estimator per call.
        return DescriptorSizeEstimator.INSTANCE;
    }
}
