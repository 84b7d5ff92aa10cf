package com.garvozo.ignition.common.rpc;

import java.util.Objects;

import org.jspecify.annotations.NonNull;

/**
 * Describes who a particular RPC invocation is targeted at.
 *
 * @param moduleId  The module ID
 * @param packageId The exported package ID, as defined in the &#064;RpcInterface annotation on an exported service interface
 * @param function  The function ID on the exported service
 */
public record RpcCall(@NonNull String moduleId, @NonNull String packageId, @NonNull String function) {
    /**
     * Any null component is rejected here with a NullPointerException, so every call target is
     * fully specified.
     */
    public RpcCall {
        Objects.requireNonNull(moduleId);
        Objects.requireNonNull(packageId);
        Objects.requireNonNull(function);
    }
}
