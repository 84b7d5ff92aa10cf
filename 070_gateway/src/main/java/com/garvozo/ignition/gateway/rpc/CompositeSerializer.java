package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.common.rpc.GatewayRpcSerializer;
import com.garvozo.ignition.common.rpc.RpcCall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;

/**
 * A gateway-side serializer that handles RPC functions where the implementation may reside
 * in multiple modules; such implementations may have varying serialization rules (particularly
 * if they're loading classes using their own classloaders).
 *
 * Typically you won't use this yourself; the {@link GatewayRpcImplementation.Builder} handles
 * wrapping the provided serializers in a {@link CompositeSerializer} to deal with this.
 *
 * @see GatewayRpcImplementation
 */
public final class CompositeSerializer implements GatewayRpcSerializer {

    /**
     * Fallback serializer used for any package ID with no override.
     */
    private final GatewayRpcSerializer gatewayBase;

    /**
     * Keyed by RPC package ID; each entry is the serializer registered for that package.
     */
    private final Map<String, GatewayRpcSerializer> gatewayOverridesByPackage;

    private CompositeSerializer(
        GatewayRpcSerializer gatewayBase,
        Map<String, GatewayRpcSerializer> gatewayOverridesByPackage
    ) {
        this.gatewayBase = gatewayBase;
        this.gatewayOverridesByPackage = gatewayOverridesByPackage;
    }

    @Override
    public @NonNull List<Object> readParameters(InputStream in, RpcCall function) throws IOException {
        // Reads and writes for a call must pick the same serializer, so both use the call's
        // package ID with the same fallback.
        return gatewayOverridesByPackage.getOrDefault(function.packageId(), gatewayBase)
                                        .readParameters(in, function);
    }

    @Override
    public void writeReturnValue(OutputStream out, RpcCall function, Object value) throws IOException {
        gatewayOverridesByPackage.getOrDefault(function.packageId(), gatewayBase)
                                 .writeReturnValue(out, function, value);
    }

    /**
     * The base serializer is required up front; overrides are added afterwards per package.
     */
    public static Builder newBuilder(GatewayRpcSerializer gatewayBase) {
        return new Builder(gatewayBase);
    }

    public static class Builder {

        private final GatewayRpcSerializer gatewayBase;

        private final Map<String, GatewayRpcSerializer> gatewayOverridesByPackage;

        /**
         * The builder owns a mutable map; build() passes that same map to the serializer without
         * copying it.
         */
        private Builder(GatewayRpcSerializer gatewayBase) {
            this.gatewayBase = gatewayBase;
            gatewayOverridesByPackage = new HashMap<>();
        }

        public Builder addOverride(String packageId, GatewayRpcSerializer serializer) {
            // A later override for the same package ID replaces the earlier one.
            gatewayOverridesByPackage.put(packageId, serializer);
            return this;
        }

        public CompositeSerializer build() {
            return new CompositeSerializer(gatewayBase, gatewayOverridesByPackage);
        }

    }

}
