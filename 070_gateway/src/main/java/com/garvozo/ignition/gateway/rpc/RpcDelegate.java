package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.RpcException;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletResponse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Routes calls by package ID and function name to reflective handlers built from objects
 * implementing one RpcInterface-annotated interface.
 */
public class RpcDelegate implements RpcRouter {

    /**
     * Set only while a handler method runs and cleared afterwards, so the static accessors work
     * only on the invoking thread during a call.
     */
    public static final ThreadLocal<RpcContext> CURRENT_CONTEXT = new ThreadLocal<>();

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("rpc.RpcDelegate");

    private final Map<RoutingPair, RpcHandler> handlers = new HashMap<>();

    private record RoutingPair(String packageId, String function) {}

    /**
     * This annotation is placed on implementation methods, informing the router that the
     * RPC method does not need to be run on the active node.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface RunsOnBackup { }

    /**
     * A hook for controlling what the {@code MutabilityMode} of the project for the request
     * must be in order for the RPC to be carried out.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface RequiredMutabilityMode {
        MutabilityMode value();
    }

    /**
     * Represents a permission that must be held by a user for the client to force a call
     * to run on-client (instead of round-tripping it through the gateway).
     *
     * <p>The converted {@link RpcHandler} returns the corresponding permission
     * via {@link RpcHandler#clientPermissionId()}.
     *
     * <p>Applied to the class itself, this property can be used to specify a required permission
     * for all methods in the class. This may be overridden by a {@code RunsOnClient} annotation on
     * a given method.
     */
    @Target({ElementType.METHOD, ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface RunsOnClient {
        String clientPermissionId();
    }

    public RpcDelegate(Object... instances) {
        // An empty router is rejected outright rather than answering every call with empty.
        if (instances.length == 0) {
            throw new IllegalArgumentException("No instances provided");
        }

        for (var instance : instances) {
            var found = false;

            var instanceClass = instance.getClass();

            // precompute the class-level `RunsOnClient` annotation if present
            //
            // this may be overridden by a method annotation
            var clsRunsOnClient = instanceClass.getAnnotation(RunsOnClient.class);

            for (var clazz : instanceClass.getInterfaces()) {
                var rpcSpec = clazz.getAnnotation(RpcInterface.class);
                if (rpcSpec != null) {
                    // Each instance may implement only one RPC interface, since all its handlers
                    // share one package ID.
                    if (found) {
                        throw new IllegalArgumentException("Multiple RPC interfaces found on implementation class");
                    }
                    found = true;

                    var packageId = rpcSpec.packageId();
                    if (StringUtils.isBlank(packageId)) {
                        throw new IllegalArgumentException("RPC interface package ID cannot be blank");
                    }

                    // Methods come from the interface but annotations are read from the
                    // implementing class's public method with the same signature.
                    for (var method : clazz.getDeclaredMethods()) {
                        if (Modifier.isStatic(method.getModifiers())) {
                            // skip static methods
                            continue;
                        }

                        try {
                            var implMethod = instanceClass.getMethod(method.getName(), method.getParameterTypes());
                            boolean runsOnBackup = implMethod.isAnnotationPresent(RunsOnBackup.class);

                            var mutabilityMode = Optional
                                .ofNullable(implMethod.getAnnotation(RequiredMutabilityMode.class))
                                .map(RequiredMutabilityMode::value)
                                .orElse(MutabilityMode.OFF);

                            // A method-level RunsOnClient takes precedence over the class-level
                            // one; when neither is present the permission is null.
                            var perm = Optional
                                .ofNullable(implMethod.getAnnotation(RunsOnClient.class))
                                .or(() -> Optional.ofNullable(clsRunsOnClient))
                                .map(RunsOnClient::clientPermissionId)
                                .orElse(null);

                            final RoutingPair pair = new RoutingPair(packageId, implMethod.getName());
                            // Keys hold only the method name, so overloads would collide; they
                            // fail here rather than silently overwriting an earlier handler.
                            if (handlers.containsKey(pair)) {
                                throw new IllegalArgumentException(
                                    "Duplicate RPC function name '%s' in package '%s'; overloads are not supported."
                                        .formatted(implMethod.getName(), packageId));
                            }

                            handlers.put(
                                new RoutingPair(packageId, implMethod.getName()),
                                new DelegateRpcHandler(implMethod, instance, runsOnBackup, mutabilityMode, perm)
                            );
                        } catch (NoSuchMethodException e) {
                            // A missing implementation method is logged and skipped, so calls to
                            // that function later find no handler.
                            LOG.warnf("Method not found on implementation class", e);
                        }
                    }
                }
            }

            if (!found) {
                throw new IllegalArgumentException("No RPC interfaces found on implementation class");
            }
        }
    }

    @Override
    public @NonNull Optional<RpcHandler> getRpcHandler(RpcCall rpcCall) {
        return Optional.ofNullable(handlers.get(new RoutingPair(rpcCall.packageId(), rpcCall.function())));
    }

    private static final class DelegateRpcHandler implements RpcHandler {

        private final Method method;

        private final Object delegate;

        private final boolean activeNodeRequired;

        private final MutabilityMode minimumMutabilityMode;

        private final @Nullable String permissionId;

        private DelegateRpcHandler(
            Method method,
            Object delegate,
            boolean runsOnBackup,
            MutabilityMode minimumMutabilityMode,
            @Nullable String permissionId
        ) {
            this.method = method;
            this.delegate = delegate;
            // Stored inverted: RunsOnBackup present means the active node is not required.
            this.activeNodeRequired = !runsOnBackup;
            this.minimumMutabilityMode = minimumMutabilityMode;
            this.permissionId = permissionId;
        }

        @Override
        public Object handle(@NonNull RpcContext context, @NonNull List<Object> parameters) throws Throwable {
            try {
                // The context is set inside the try so the finally block always clears it, even
                // when the invocation fails.
                CURRENT_CONTEXT.set(context);
                return method.invoke(delegate, parameters.toArray());
            } catch (IllegalArgumentException iae) {
                // Thrown by Method.invoke when the arguments do not fit the signature; the debug
                // log lists expected versus received types before it is mapped to code 202.
                if (LOG.isDebugEnabled()) { // special-case of reflection failure
                    var provided = new StringJoiner(", ", "[", "]");
                    parameters.forEach(p -> provided.add(p == null ? "null" : p.getClass().toString()));

                    LOG.debugf(
                        "Invalid arguments provided - expected %s, got %s",
                        Arrays.toString(method.getParameterTypes()),
                        provided.toString(),
                        iae
                    );
                }
                throw new RpcException(iae.getMessage(), 202);
            } catch (InvocationTargetException e) {
                // Unwraps reflection so callers see the handler's own exception, not the
                // InvocationTargetException wrapper.
                throw e.getCause();
            } catch (Exception e) {
                throw new RpcException(e.getMessage(), e, 500);
            } finally {
                CURRENT_CONTEXT.remove();
            }
        }

        @Override
        public boolean isActiveNodeRequired() {
            return activeNodeRequired;
        }

        @Override
        public @Nullable String clientPermissionId() {
            return permissionId;
        }

        @Override
        public @NonNull MutabilityMode requiredMutabilityMode() {
            return minimumMutabilityMode;
        }

    }

    /**
     * Fails fast with IllegalStateException when called outside an active handler invocation on
     * this thread.
     */
    private static <T> T getOrThrow(Function<RpcContext, T> getter) {
        var ctx = CURRENT_CONTEXT.get();
        if (ctx == null) {
            throw new IllegalStateException("No RpcContext available");
        }
        return getter.apply(ctx);
    }

    /**
     * @return the request that provoked this RPC; this method throws an exception if an RpcContext
     * is not available.
     */
    public static RequestContext getRequest() {
        return getOrThrow(RpcContext::request);
    }

    /**
     * @return the response that was supplied for this request; this method throws an exception if
     * an RpcContext is not available.
     */
    public static HttpServletResponse getResponse() {
        return getOrThrow(RpcContext::response);
    }

    /**
     * @return the client session for this request. This method throws an exception if an RpcContext
     * is not available.
     */
    public static ClientReqSession session() {
        return getOrThrow(RpcContext::session);
    }

    /**
     * @return the project name for this request. This method throws an exception if an RpcContext
     * is not available. May also return null.
     */
    public static String projectName() {
        return getOrThrow(RpcContext::projectName);
    }

    /**
     * @return the call for this RPC. This method throws an exception if an RpcContext is
     * not available.
     */
    public static RpcCall rpcCall() {
        return getOrThrow(RpcContext::rpcCall);
    }

}
