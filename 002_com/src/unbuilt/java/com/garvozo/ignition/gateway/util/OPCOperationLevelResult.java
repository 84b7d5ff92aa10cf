package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.model.values.Quality;

/**
 * Adds a per-operation status on top of the service-level status it extends.
 */
public interface OPCOperationLevelResult extends OPCServiceLevelResult
{
    /**
     * Get the overall operation-level result status for this read or write.
     *
     * @return the operation-level status for the read or write
     */
    public abstract Quality getOperationLevelStatus();
}
