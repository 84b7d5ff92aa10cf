package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.gateway.clientcomm.MutabilityMode;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An RpcHandler handles when a specific RPC is requested by the gateway.
 */
@FunctionalInterface
public interface RpcHandler {

    /**
     * Called with parameters already deserialized for this function; the returned value may be
     * null.
     */
    @Nullable
    Object handle(@NonNull RpcContext context, @NonNull List<Object> parameters) throws Throwable;

    /**
     *
     * If true, the request will be redirected to an active node if necessary.
     * If false, the call may be carried out on a backup node.
     *
     * @return whether a call to this RPC implementation will be carried out on the active node.
     */
    default boolean isActiveNodeRequired() {
        // The default keeps every call on the active node unless an implementation opts out.
        return true;
    }

    /**
     * When non-null, client-like clients with sufficient permissions will be allowed
     * to execute this RPC natively (when {@link #requiredMutabilityMode()} is satisfied).
     * <p>
     * Otherwise, this RPC will always be routed through the gateway.
     *
     * @return The permission that must be held to allow clients to run this RPC.
     *
     * @see RpcDelegate.RunsOnClient For assigning permission in a generic middleware layer.
     */
    default @Nullable String clientPermissionId() {
        return null;
    }

    /**
     * Specifies the minimum mutability mode required for this RPC to run.
     * <p>
     * Unless the mutability mode of the session context is &gt;= this value, an
     * exception will be raised instead of carrying out the RPC.
     *
     * @return The minimum mutability mode for which this RPC may run.
     */
    default @NonNull MutabilityMode requiredMutabilityMode() {
        // OFF is the lowest requirement, so by default any session mutability mode may run the
        // RPC.
        return MutabilityMode.OFF;
    }

}
