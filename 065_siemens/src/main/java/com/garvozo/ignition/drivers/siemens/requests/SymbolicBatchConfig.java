package com.garvozo.ignition.drivers.siemens.requests;

/**
 * Per-call batch ceilings for symbolic batched reads. Used by {@link SymbolicReadBatcher}
 * to split a request into AgLink-call-sized chunks: each chunk is capped by
 * {@code maxItemsPerRequest} accesses and {@code maxResponseBytes} of estimated payload.
 */
public record SymbolicBatchConfig(
        int maxItemsPerRequest,
        long maxResponseBytes
) {
    /** Default: 100 items / 1 MiB per call. */
    public static final SymbolicBatchConfig DEFAULT =
            new SymbolicBatchConfig(100, 1024L * 1024L);

    /**
     * Both caps must be at least 1; a zero cap would let the batcher emit no useful chunk sizes.
     */
    public SymbolicBatchConfig {
        if (maxItemsPerRequest < 1) {
            throw new IllegalArgumentException("maxItemsPerRequest must be >= 1");
        }
        if (maxResponseBytes < 1) {
            throw new IllegalArgumentException("maxResponseBytes must be >= 1");
        }
    }
}
