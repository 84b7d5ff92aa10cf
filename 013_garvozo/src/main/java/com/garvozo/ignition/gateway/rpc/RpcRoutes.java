/*
 * Serves RPC calls that arrive as binary POST bodies on paths of the form module/package/function.
 * handle checks the session header and finds the module's RPC implementation in a shared
 * concurrent cache. It then looks up the handler, applies the redundancy, permission, comm-mode
 * and session-filter guards, deserializes the parameters and runs the handler under the module's
 * class loader. safelyHandle turns the handler's result or exception into at most one write on an
 * OutputWriter, which opens the response stream lazily and gzip-wraps it when allowed. Per-request
 * state (thread context values, the context class loader, logging MDC keys, a metrics timer and
 * session access) is set up before the call and undone by try-with-resources or a finally block.
 */
package com.garvozo.ignition.gateway.rpc;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.rpc.GatewayRpcSerializer;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.RpcException;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.modules.ModuleInstance;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpHeaderValue;
import org.eclipse.jetty.http.QuotedQualityCSV;
import org.jspecify.annotations.Nullable;

public class RpcRoutes implements GatewayConstants {

    /**
     * Read once at class load and compared case-insensitively with "ALL" and "CLIENT" in
     * maybeSuppressError; any other value leaves errors unchanged.
     */
    private static final String ERROR_SUPPRESSION_SETTING = SystemProps.RPC_ERROR_SUPPRESSION_SETTING.getValue();
    /**
     * Server-side switch for compressed responses; even when true, gzip is used only if the
     * request's Accept-Encoding lists it.
     */
    private static final boolean GZIP_RESPONSES_ENABLED = SystemProps.RPC_GZIP_ENABLED.getValue();
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.rpc.route");
    private static final LoggerEx TIMER_LOG = LOG.createSubLogger("timer");
    /**
     * Maps a module id to its RPC delegate and class loader and is shared by all request threads;
     * getRpcImplementation decides when an entry goes stale.
     */
    private static final Map<String, RpcImpl> CACHE = new ConcurrentHashMap<>();

    /**
     * Metric names: designer sessions are timed under the second name, and every other session
     * under the first.
     */
    private static final String clientRequestTimer = MetricRegistry.name("vision", "requests");
    private static final String designerRequestTimer = MetricRegistry.name("ignition", "designer", "requests");

    /**
     * Registers a single POST wildcard route so every RPC path lands in handle, which splits the
     * path itself; the concurrency limit and timeout come from system properties.
     */
    public static void mountRoutes(RouteGroup group) {
        group.newRoute("/*")
            .method(HttpMethod.POST)
            .type("application/octet-stream")
            .handler(RpcRoutes::handle)
            .openApi(openApi -> openApi.pathParameter("module_id", "The module ID of the RPC call", JsonType.STRING)
                .pathParameter("package_id", "The package ID of the RPC call", JsonType.STRING)
                .pathParameter("function_name", "The function name of the RPC call", JsonType.STRING))
            .nocache()
            .acceptedTypes("application/octet-stream")
            .accessControl(AccessControlStrategy.OPEN_ROUTE) // we'll handle our own access control
            .concurrency(SystemProps.RPC_CONCURRENCY_LIMIT.getValue(), SystemProps.RPC_CONCURRENCY_TIMEOUT.getValue())
            .mount();
    }

    /**
     * Always returns null, the Void the route handler expects; outcomes are reported through resp,
     * either as an HTTP error or as a serialized return value or RpcException.
     */
    static Void handle(RequestContext req, HttpServletResponse resp) throws IOException {
        String cookie = req.getRequest().getHeader("X-Ignition-Session");
        // A blank or absent header is refused before any session lookup.
        if (StringUtils.isBlank(cookie)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Missing session ID");
            return null;
        }

        ClientReqSession clientSession = req.getGatewayContext().getGatewaySessionManager().findSession(cookie);
        // The pattern binding only matches GWSession, so a valid session of another
        // ClientReqSession type is also refused with 403.
        if (clientSession == null || !clientSession.isValid() || !(clientSession instanceof GWSession session)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid session");
            return null;
        }

        // Read as stored, possibly null, and passed on through RpcContextImpl to the permission
        // check and the handler.
        String projectName = (String) session.getAttribute("projectName");

        int scope = ApplicationScope.parseScope(req.getRequest().getHeader("X-Ignition-Scope"));

        // The scope sent in the header must equal the session's own scope, so a session cannot
        // issue calls under a different scope.
        if (session.getScope() != scope) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid scope");
            return null;
        }

        String reqPath = req.getPath();
        // StringUtils.split drops empty tokens, so "/mod/pkg/fn" and "/mod//pkg/fn/" both give
        // three parts, while "/mod/pkg" gives two and is rejected with 400.
        String[] split = StringUtils.split(reqPath, '/');
        if (split.length != 3) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            return null;
        }

        var call = new RpcCall(split[0], split[1], split[2]);
        // Each call resets the session's idle timeout, choosing the designer timeout for designer
        // sessions.
        session.setMaxInactiveInterval(
            session.isDesigner() ? ClientReqSession.DESIGNER_SESSION_TIMEOUT : ClientReqSession.SESSION_TIMEOUT
        );

        // The returned handles are unset in the finally block so these thread-bound values do not
        // outlive the request on a pooled thread.
        TPC.TPCUnset tpcSystem = TPC.setSystem("Platform");
        TPC.TPCUnset tpcScope = TPC.setScope(session.getScope());

        // remember the TCCL so it can be restored after switching to the module's class loader
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();

        Timer timer = req.getGatewayContext()
            .getMetricRegistry()
            .timer(session.isDesigner() ? designerRequestTimer : clientRequestTimer);

        // Resources close in reverse order after the body, so the duration trace and the timer
        // stop first and the MDC keys are removed last; early returns inside still close them and
        // still run the finally block.
        try (
            LoggerEx.MDCClosable ignored1 = LOG.mdcPutClosable("module_id", call.moduleId());
            LoggerEx.MDCClosable ignored2 = LOG.mdcPutClosable("package_id", call.packageId());
            LoggerEx.MDCClosable ignored3 = LOG.mdcPutClosable("function_name", call.function());
            Timer.Context ignored4 = timer.time();
            Closeable ignored5 = TIMER_LOG.traceDuration(call.moduleId() + "." + call.packageId() + "." + call.function());

        ) {
            // Paired with endAccess in the finally block, which also runs for every early return
            // below.
            session.beginAccess();

            // Looked up before any handler-specific checks; the module id "ignition" selects the
            // gateway's own implementation.
            RpcImpl rpc = getRpcImplementation(IgnitionGateway.get(), call.moduleId());

            if (rpc == null) {
                LOG.error("No RPC implementation found");
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No handler found for RPC call");
                return null;
            }
            GatewayRpcImplementation delegate = rpc.delegate();

            GatewayRpcSerializer serializer = delegate.getSerializer();

            // The writer is closed before the outer catch and finally run, which flushes the body
            // and, under gzip, finishes the compressed stream; if nothing was written the stream
            // was never opened and closing does nothing.
            try (OutputWriter output = OutputWriter.create(session, call, serializer, req.getRequest(), resp)) {
                Optional<RpcHandler> optHandler = delegate.getRpcRouter().getRpcHandler(call);

                if (optHandler.isEmpty()) {
                    LOG.error("No RPC handler found");
                    // From here on, refusals are written as serialized RpcException bodies rather
                    // than HTTP error statuses, with the numeric codes passed as given.
                    return output.write(new RpcException("No handler found for RPC call", 202));
                }

                RpcHandler handler = optHandler.get();

                // Only handlers that ask for it are checked against redundancy, and any activity
                // level other than Active refuses the call.
                if (handler.isActiveNodeRequired()) {
                    RedundancyManager redundancyManager = req.getGatewayContext().getRedundancyManager();
                    ActivityLevel nodeState = redundancyManager.getCurrentState().getActivityLevel();
                    if (nodeState != ActivityLevel.Active) {
                        LOG.errorf("RPC call requires active node, but this node is %s", nodeState);
                        return output.write(new RpcException("RPC call requires active node", 320));
                    }
                }

                RpcContext rpcContext = new RpcContextImpl(
                    req,
                    resp,
                    session,
                    call,
                    projectName
                );

                // Checked before comm mode and session filtering, so a client lacking permission
                // gets the 403-coded error even if its comm mode would also fail.
                if (!hasClientPermission(rpcContext, handler)) {
                    return output.write(new RpcException(
                        "Unable to invoke gateway function '%s.%s.%s' - client is missing required permission"
                            .formatted(call.moduleId(), call.packageId(), call.function()),
                        403
                    ));
                }

                if (!hasRequiredMutabilityMode(rpcContext, handler)) {
                    LOG.errorf("RPC call has incorrect comm mode; is %s but call required at least %s",
                        toDescriptiveName(session.getMutabilityMode()),
                        toDescriptiveName(handler.requiredMutabilityMode())
                    );
                    // clientSession is the same object as session; it is read here only to pick
                    // the word in the message.
                    String clientType = clientSession.isDesigner() ? "Designer" : "Client";
                    String message = "%s has incorrect comm mode, unable to perform gateway operation".formatted(clientType);
                    return output.write(new RpcException(
                        message,
                        601
                    ));
                }

                // A true result from the session means the call is blocked.
                if (session.filterRpcCall(call)) {
                    LOG.debugf("RPC call filtered by session: %s", call);
                    return output.write(new RpcException("RPC call filtered by session", 319));
                }

                List<Object> parameters;
                // The body is read only after every check passes, so refused calls never
                // deserialize it.
                try (InputStream rawStream = req.getRequest().getInputStream()) {
                    String contentEncoding = req.getRequest().getHeader(HttpHeader.CONTENT_ENCODING.asString());
                    // Only a Content-Encoding of "gzip", in any letter case, is decompressed; any
                    // other value, or none, is read as raw bytes.
                    if (HttpHeaderValue.GZIP.asString().equalsIgnoreCase(contentEncoding)) {
                        try (var parameterStream = new GZIPInputStream(rawStream)) {
                            parameters = serializer.readParameters(parameterStream, call);
                        }
                    } else {
                        parameters = serializer.readParameters(rawStream, call);
                    }
                } catch (Exception e) {
                    // Any failure here, a corrupt gzip stream included, bypasses the OutputWriter
                    // and sends a bare 500; no output stream was opened, so closing the writer
                    // afterwards does nothing.
                    LOG.error("Failed to deserialize incoming parameters", e);
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return null;
                }

                // Switched only now, just before the handler runs, so the lookup and
                // deserialization above used the request thread's own loader; the finally block
                // restores it.
                Thread.currentThread().setContextClassLoader(rpc.classLoader());

                safelyHandle(() -> handler.handle(rpcContext, parameters), output);
            }
        } catch (IOException io) {
            // Reached for write failures, including those rethrown by safelyHandle once the body
            // has begun; it only sets the status rather than sending an error page.
            LOG.error("Unable to write RPC response to output stream", io);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            session.endAccess();
            tpcSystem.unset();
            tpcScope.unset();
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }

        return null;
    }


    /**
     * Maps the handler's outcome to at most one write: a non-null value is serialized, null writes
     * nothing, RpcException is written as is, GatewayFunctionException is wrapped keeping its
     * message and error code, and any other throwable is written as an error unless the stream is
     * already open.
     */
    private static void safelyHandle(FragileSupplier<Object, Throwable> handler, OutputWriter output) throws IOException {
        try {
            Object ret = handler.get();

            // A null result leaves the body empty, so the writer closes without having opened the
            // stream.
            if (ret == null) {
                LOG.trace("Handler did not return anything - void method or streaming result");
            } else {
                LOG.tracef("Handler returned %s", ret);
                output.write(ret);
            }
        } catch (RpcException rpcException) {
            LOG.debug("Handler for RPC call threw a handled exception", rpcException);
            output.write(rpcException);
        } catch (GatewayFunctionException gfe) {
            LOG.debug("Handler for RPC call threw a handled exception", gfe);
            output.write(new RpcException(gfe.getMessage(), gfe, gfe.getErrorCode()));
        } catch (Throwable e) {
            // A second write on an opened stream would throw IllegalStateException, so the failure
            // is passed up as an IOException for handle's catch instead.
            if (output.outputStream != null) {
                // the response body was already started, so the failure came from writing it
                throw e instanceof IOException io ? io : new IOException(e);
            }
            LOG.debug("Handler for RPC call threw an exception", e);
            output.write(e);
        }
    }

    /**
     * Returns null when the module is not loaded or exposes no RPC implementation, which handle
     * turns into a 400.
     */
    private static @Nullable RpcImpl getRpcImplementation(IgnitionGateway gatewayImpl, String moduleId) {
        // computeIfAbsent does not store a null result, so a module that is not loaded, or has no
        // RPC implementation, is looked up again on the next call. A stored entry is dropped once
        // its module is no longer loaded or is loaded with a different class loader.
        if (!moduleId.equals("ignition")) {
            ModuleInstance current = gatewayImpl.getModuleManager().getLoadedModule(moduleId);
            RpcImpl cached = CACHE.get(moduleId);
            if (cached != null && (current == null || cached.classLoader() != current.getClassloader())) {
                // The two-argument remove only drops the exact entry read above, so a fresh entry
                // stored by another thread in between is kept.
                CACHE.remove(moduleId, cached);
            }
        }
        return CACHE.computeIfAbsent(moduleId, id -> {
            // The "ignition" entry is never evicted, and its class loader is whatever context
            // loader the first requesting thread had, since handle has not switched loaders at
            // this point.
            if (moduleId.equals("ignition")) {
                return new RpcImpl(
                    gatewayImpl.getRpcImplementation(),
                    Thread.currentThread().getContextClassLoader()
                );
            } else {
                ModuleInstance loadedModule = gatewayImpl.getModuleManager().getLoadedModule(moduleId);
                if (loadedModule == null) {
                    return null;
                }
                return loadedModule.getHook()
                    .getRpcImplementation()
                    .map(impl -> new RpcImpl(impl, loadedModule.getClassloader()))
                    .orElse(null);
            }
        });
    }

    /**
     * Decides in order: a designer session always passes; a handler with no permission id is
     * denied; "unrestricted" passes; a missing project denies; a disabled permission denies; an
     * enabled permission with no role requirements passes; otherwise the call passes if any
     * requirement grants the user's roles and zones.
     */
    private static boolean hasClientPermission(RpcContext context, RpcHandler functionDelegate) {
        ClientReqSession session = context.session();

        if (session.isDesigner()) {
            return true;
        }

        String id = functionDelegate.clientPermissionId();

        if (id == null) {
            LOG.error("Unable to invoke RPC call - missing client permission id");
            return false;
        }

        if (id.equals("unrestricted")) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Allowing RPC call - unrestricted permission id");
            }
            return true;
        }

        ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");

        GlobalProps props;
        try {
            props = context.request()
                .getGatewayContext()
                .getProjectManager()
                .getProjectProps(context.projectName());
        } catch (ResourceCollectionNotFoundException e) {
            LOG.error("Project not found", e);
            return false;
        }

        if (props.isPermissionEnabled(id)) {
            List<ZoneRoleRequirement> requiredRoles = props.getRequiredClientRolesAsList(id);
            if (requiredRoles.isEmpty()) {
                return true;
            }

            Collection<String> userRoles = clientUser.getRoles();
            Collection<String> userZones = clientUser.getSecurityZones();

            // For example, requirements [A, B] where A denies and B grants give true, since one
            // GRANTED result is enough.
            return requiredRoles.stream().map(requirement -> requirement.checkAccess(userRoles, userZones))
                .anyMatch(ZoneRoleRequirement.PermissionResult.GRANTED::equals);
        } else {
            LOG.warnf("Client permission denied for user %s: key=%s", clientUser.getUserName(), id);
            return false;
        }
    }

    /**
     * Enum compareTo orders constants by declaration position, so the session passes when its mode
     * is declared at or after the handler's required mode.
     */
    private static boolean hasRequiredMutabilityMode(RpcContext context, RpcHandler functionDelegate) {
        MutabilityMode actualMode = context.session().getMutabilityMode();
        MutabilityMode requiredMode = functionDelegate.requiredMutabilityMode();

        return actualMode.compareTo(requiredMode) >= 0;
    }

    /**
     * Used only for the log message when the mode check fails.
     */
    private static String toDescriptiveName(MutabilityMode mode) {
        return switch (mode) {
            case OFF -> "disabled";
            case READ_ONLY -> "read only";
            case READ_WRITE -> "read/write";
        };
    }

    /**
     * Owns the response body stream for one call and allows a single serialized value or error to
     * be written to it.
     */
    private static final class OutputWriter implements Closeable {

        private final ClientReqSession session;
        private final RpcCall call;
        private final GatewayRpcSerializer serializer;
        private final HttpServletResponse response;
        private final boolean gzipSupported;

        /**
         * Null until the first write; its non-null state marks the response as started, both here
         * and in safelyHandle.
         */
        private @Nullable OutputStream outputStream;

        private OutputWriter(
            ClientReqSession session,
            RpcCall call,
            GatewayRpcSerializer serializer,
            HttpServletResponse response,
            boolean gzipSupported
        ) {
            this.session = session;
            this.call = call;
            this.serializer = serializer;
            this.response = response;
            this.gzipSupported = gzipSupported;
        }

        /**
         * Decides compression once from the request headers, before anything is written.
         */
        static OutputWriter create(
            ClientReqSession session,
            RpcCall call,
            GatewayRpcSerializer serializer,
            HttpServletRequest request,
            HttpServletResponse response
        ) {
            QuotedQualityCSV acceptedEncodings = new QuotedQualityCSV();
            String acceptEncoding = request.getHeader(HttpHeader.ACCEPT_ENCODING.asString());

            if (acceptEncoding != null) {
                acceptedEncodings.addValue(acceptEncoding);
            }

            // For example, "Accept-Encoding: gzip, deflate" with the setting enabled turns
            // compression on; a missing header leaves the list empty and keeps it off.
            boolean gzipSupported = GZIP_RESPONSES_ENABLED &&
                acceptedEncodings.getValues().contains(HttpHeaderValue.GZIP.asString());

            return new OutputWriter(session, call, serializer, response, gzipSupported);
        }

        /**
         * Errors pass through maybeSuppressError before serialization, and plain values are
         * written unchanged; the null result lets handle return this call directly.
         */
        Void write(Object value) throws IOException {
            if (outputStream != null) {
                throw new IllegalStateException("RPC response has already been written for " + call);
            }

            OutputStream out = getOrOpenStream();

            if (value instanceof Throwable error) {
                serializer.writeReturnValue(out, call, maybeSuppressError(error));
            } else {
                serializer.writeReturnValue(out, call, value);
            }

            return null;
        }

        private OutputStream getOrOpenStream() throws IOException {
            if (outputStream == null) {
                if (gzipSupported) {
                    // The header is set before getOutputStream so it goes out with the response
                    // headers ahead of any body bytes.
                    response.setHeader(HttpHeader.CONTENT_ENCODING.asString(), HttpHeaderValue.GZIP.asString());
                    outputStream = new GZIPOutputStream(response.getOutputStream());
                } else {
                    outputStream = response.getOutputStream();
                }
            }

            return outputStream;
        }

        @Override
        public void close() throws IOException {
            if (outputStream != null) {
                // Closing the gzip wrapper writes its trailer and also closes the servlet stream
                // beneath it.
                outputStream.close();
            }
        }

        private Throwable maybeSuppressError(Throwable e) {
            // && binds tighter than ||, so this reads as ALL, or CLIENT for a non-designer; for
            // example "client" with a designer session returns the original error.
            if (ERROR_SUPPRESSION_SETTING.equalsIgnoreCase("ALL") || ERROR_SUPPRESSION_SETTING.equalsIgnoreCase("CLIENT") && !session.isDesigner()) {
                // log full error message on gateway
                LOG.warnf("Suppressed error message for session %s", session.getPublicId(), e);
                // return a generic error
                int code = 500;
                // The generic replacement keeps the original error code when the error was an
                // RpcException, and otherwise uses 500.
                if (e instanceof RpcException rpcException) {
                    code = rpcException.getErrorCode();
                }
                return new RpcException(
                    BundleUtil.i18n("ErrorMessage.GenericError",session.getPublicId()),
                    code
                ) {
                    // filling in the stack trace leaks info, strip it out
                    @Override
                    public synchronized Throwable fillInStackTrace() {
                        return this;
                    }
                };
            } else {
                return e;
            }
        }
    }

    private RpcRoutes() { }

    /**
     * Cached pair: a module's RPC implementation and the class loader that handle installs before
     * running its handlers.
     */
    private record RpcImpl(GatewayRpcImplementation delegate, ClassLoader classLoader) { }

    /**
     * Carries the request, response, session, call and project name for one call to the handler
     * and to hasClientPermission.
     */
    private record RpcContextImpl(
        RequestContext request,
        HttpServletResponse response,
        ClientReqSession session,
        RpcCall rpcCall,
        String projectName
    ) implements RpcContext {}
}
