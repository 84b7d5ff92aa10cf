package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.model.values.Quality;

/**
 * The base interface for a service-level result of an OPC read or write, that is,
 * a status that applies to the operation as a whole rather than to individual
 * per-item results.
 */
public interface OPCServiceLevelResult
{
    /**
     * Get the overall service-level result status for this read or write.
     *
     * @return the service-level status for the read or write
     */
    public abstract Quality getServiceLevelStatus();
}
