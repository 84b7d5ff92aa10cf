package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.common.rpc.GatewayRpcSerializer;
import com.garvozo.ignition.common.rpc.RpcInterface;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A "complete" RPC implementation; this is a set of usable interfaces as well as a serializer
 * that knows how to interpolate them.
 *
 * <p>The serializer may vary depending on which classloader provided the implementation;
 * consequently, this class also provides the means for constructing a serializer that can
 * support multiple implementations and packages.
 */
public interface GatewayRpcImplementation {

    /**
     * @return the serializer to use for this RPC implementation.
     */
    GatewayRpcSerializer getSerializer();

    /**
     * @return the router to use for this RPC implementation.
     */
    RpcRouter getRpcRouter();

    /**
     * Registers every instance with the default serializer; no per-package overrides are added.
     */
    static GatewayRpcImplementation of(
        GatewayRpcSerializer defaultSerializer,
        Object... instances
    ) {
        var builder = GatewayRpcImplementation.newBuilder(defaultSerializer);
        for (var instance : instances) {
            builder.addInterface(instance);
        }
        return builder.build();
    }

    static GatewayRpcImplementation.Builder newBuilder(GatewayRpcSerializer defaultSerializer) {
        return new GatewayRpcImplementation.Builder(defaultSerializer);
    }

    /**
     * Builder for creating new RPC implementations.
     *
     * <p>A typical usage might implement an interface in a module as follows:
     * <code>
     *  GatewayRpcImplementation rpcImplementation = GatewayRpcImplementation
     *     .newBuilder(servlet.getJsonGatewaySerializer())
     *     .addInterface(clientToGatewayRpc, servlet.getJsonGatewaySerializer())
     *     .addInterface(gatewayUtilsRpc, servlet.getJsonGatewaySerializer())
     *     .build();
     * </code>
     */
    final class Builder {

        private final CompositeSerializer.Builder serialBuilder;

        private final List<Object> instances = new ArrayList<>();

        /**
         * All serializer overrides collect in one composite builder, so they share the default
         * serializer.
         */
        private Builder(GatewayRpcSerializer defaultSerializer) {
            this.serialBuilder = CompositeSerializer.newBuilder(defaultSerializer);
        }

        /**
         * Adds the implementation of an interface to this RPC implementation.
         *
         * <p>Overloaded functions that map to the same RPC function name are not supported;
         * building the router for such an interface fails with an {@link IllegalArgumentException}.
         *
         * @param instance An object implementing a known RPC interface description
         * @param serializer The serializer to use for RPC functions handled by this object, or null
         *                   to use the default serializer.
         * @return itself, for call chaining
         * @throws IllegalArgumentException if a serializer is given and the object does not implement
         *                                  an RPC interface
         */
        public GatewayRpcImplementation.Builder addInterface(Object instance, @Nullable GatewayRpcSerializer serializer) {
            // The instance is recorded before the serializer checks, so it stays registered even
            // when the IllegalArgumentException below is thrown.
            instances.add(instance);

            if (serializer != null) {
                boolean found = false;
                // Only interfaces declared directly on the instance's class are inspected; the
                // first one annotated with RpcInterface decides the override's package ID.
                for (var clazz : instance.getClass().getInterfaces()) {
                    var rpcSpec = clazz.getAnnotation(RpcInterface.class);
                    if (rpcSpec != null) {
                        serialBuilder.addOverride(rpcSpec.packageId(), serializer);
                        found = true;
                        break;
                    }
                }
                // Giving a serializer for an object with no RPC interface is rejected, because the
                // override could not be keyed to any package.
                if (!found) {
                    throw new IllegalArgumentException("Object does not implement an RPC interface");
                }
            }

            return this;
        }

        /**
         * Adds the implementation of an interface, using the default serializer for it.
         *
         * @param instance An object implementing a known RPC interface description
         *
         * @return itself, for call chaining
         */
        public GatewayRpcImplementation.Builder addInterface(Object instance) {
            addInterface(instance, null);
            return this;
        }

        /**
         * @return an implementation including all provided interfaces and serializers.
         */
        public GatewayRpcImplementation build() {
            // Both getters build fresh objects on each call from the builder's live state, so
            // interfaces added after build() still appear in later calls.
            return new GatewayRpcImplementation() {
                @Override
                public GatewayRpcSerializer getSerializer() {
                    return serialBuilder.build();
                }

                @Override
                public RpcRouter getRpcRouter() {
                    // Constructing the delegate is where bad interfaces surface, such as none
                    // annotated, duplicate names or a blank package ID, so errors appear here
                    // rather than in addInterface.
                    return new RpcDelegate(instances.toArray());
                }
            };
        }
    }

}
