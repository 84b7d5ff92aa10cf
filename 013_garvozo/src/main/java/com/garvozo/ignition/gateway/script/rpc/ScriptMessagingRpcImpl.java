/*
 * Relays client and designer script messages to the gateway's message dispatch manager. Both entry
 * points first rebuild the options through withSessionSecurity. They then decode the payload with
 * the encoding read from system properties on every call, so a changed property applies to the
 * next message. dispatchMessage returns the dispatch manager's result directly. dispatchRequest
 * turns the manager's callback into a CompletableFuture and blocks until it completes or the
 * timeout passes. It then converts a Python result to Java and encodes it again with the same
 * encoding.
 */
package com.garvozo.ignition.gateway.script.rpc;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.message.MessageResultHandler;
import com.garvozo.ignition.common.script.rpc.ScriptMessageEncoding;
import com.garvozo.ignition.common.script.rpc.ScriptMessagingRpc;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

/**
 * Gateway side of system.util.sendMessage and system.util.sendRequest called from a client or
 * designer: hands the message to the gateway's message dispatch manager on behalf of the calling
 * session, whose user's roles and zones are added to the dispatch options so handlers can filter on
 * them.
 * <p>
 * Payloads and request results travel in the encoding set by the gateway's ScriptMessageEncoding
 * system property: Java-serialized, or as plain values encoded by {@link ScriptMessagingRpc#SERIALIZER}.
 */
public class ScriptMessagingRpcImpl implements ScriptMessagingRpc {

    private static final LoggerEx log = LoggerEx.newBuilder().build("Scripting.Message.GatewayInterface");

    /**
     * Option with the number of milliseconds sendRequest waits for its result.
     */
    private static final String TIMEOUT_OPTION = "timeout";
    /**
     * Thirty seconds, used when the timeout option is absent, blank or not an integer.
     */
    private static final int DEFAULT_TIMEOUT_MS = 30_000;

    private final GatewayContext context;

    public ScriptMessagingRpcImpl(GatewayContext context) {
        this.context = context;
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<String> dispatchMessage(String project, String topic, @Nullable Object payload, Properties options) {
        // A fresh Properties object, so the caller's options are never changed by the security
        // entries added here.
        Properties params = withSessionSecurity(options);
        PyDictionary pyPayload = toPyPayload(payload);

        // A missing or null payload goes to the dispatch overload that takes no payload at all.
        if (pyPayload == null) {
            return context.getMessageDispatchManager().dispatch(project, topic, params);
        } else {
            return context.getMessageDispatchManager().dispatch(project, topic, pyPayload, params);
        }
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public Object dispatchRequest(String project, String topic, @Nullable Object payload, Properties options) throws Exception {
        Properties params = withSessionSecurity(options);
        // For example "5000" waits five seconds, " 5000 " also works because it is trimmed, and
        // "5s" falls back to 30000.
        int timeoutMs = parseTimeout(params.getProperty(TIMEOUT_OPTION));

        // Bridges the handler callback to this blocking call; whichever callback fires first
        // completes it, and any later completion is ignored.
        CompletableFuture<Object> future = new CompletableFuture<>();
        context.getMessageDispatchManager().dispatchRequest(project, topic, toPyPayload(payload), params,
            new MessageResultHandler() {
                @Override
                public void errorResult(Exception e) {
                    // A null exception is replaced because completeExceptionally rejects null.
                    future.completeExceptionally(e == null ? new Exception("Unspecified gateway side exception.") : e);
                }

                @Override
                public void successResult(Object value) {
                    future.complete(value);
                }
            });

        Object result;
        try {
            result = future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Cancelling completes the future, so a result that arrives after the timeout is
            // dropped.
            future.cancel(false);
            throw new TimeoutException("Timeout has expired for sendRequest operation");
        } catch (ExecutionException e) {
            log.debugf("sendRequest to handler '%s' of project '%s' failed.", topic, project, e.getCause());
            // Rethrows the handler's own exception so the caller sees it rather than the wrapper;
            // a cause that is not an Exception leaves the ExecutionException as thrown.
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw e;
        }

        // Python results become Java values before encoding; any other result passes through
        // unchanged.
        Object javaResult = result instanceof PyObject pyResult ? TypeUtilities.pyToJava(pyResult) : result;
        // A null result is returned as null and is not encoded.
        return javaResult == null ? null : ScriptMessagingRpc.wrap(javaResult, encoding());
    }

    private ScriptMessageEncoding encoding() {
        ScriptMessageEncoding encoding = context.getSystemPropertiesManager()
            .getPropertyValue(GatewaySystemProperties.ScriptMessageEncoding);
        // Protobuf is the fallback when the property has no value.
        return encoding == null ? ScriptMessageEncoding.Protobuf : encoding;
    }

    /**
     * A copy of the options with the roles and zones of the calling session's user, which replace
     * any the caller sent.
     */
    private static Properties withSessionSecurity(@Nullable Properties options) {
        Properties params = new Properties();
        if (options != null) {
            params.putAll(options);
        }
        // Removed before anything is added, so a session without a user sends no roles or zones,
        // even ones the caller supplied.
        params.remove("userRoles");
        params.remove("userZones");

        ClientReqSession session = RpcDelegate.session();
        Object user = session == null ? null : session.getAttribute(ClientReqSession.SESSION_USER);
        if (user instanceof ClientReqSession.User clientUser) {
            // Lists are joined with a comma and space, for example roles Admin and Ops become
            // "Admin, Ops".
            params.setProperty("userRoles", String.join(", ", clientUser.getRoles()));
            params.setProperty("userZones", String.join(", ", clientUser.getSecurityZones()));
        }
        return params;
    }

    private static int parseTimeout(@Nullable String timeout) {
        if (timeout == null || timeout.isBlank()) {
            return DEFAULT_TIMEOUT_MS;
        }
        try {
            return Integer.parseInt(timeout.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT_MS;
        }
    }

    /**
     * The payload as the dictionary message handlers receive, or null when there is none.
     */
    private @Nullable PyDictionary toPyPayload(@Nullable Object payload) {
        // Decodes the payload with the same encoding used for results.
        Object unwrapped = payload == null ? null : ScriptMessagingRpc.unwrap(payload, encoding());
        if (unwrapped == null) {
            return null;
        }
        if (unwrapped instanceof PyDictionary dictionary) {
            return dictionary;
        }
        // A plain Java map, as the plain-value encoding can produce, is converted into a Python
        // dictionary.
        if (unwrapped instanceof Map<?, ?> map) {
            return toPyDictionary(map);
        }
        // Any other payload type, such as a list, is refused, because handlers receive a
        // dictionary.
        throw new IllegalArgumentException(
            "Message payload must be a dictionary, was " + unwrapped.getClass().getName());
    }

    private static PyDictionary toPyDictionary(Map<?, ?> map) {
        PyDictionary dictionary = new PyDictionary();
        // Keys go through Py.java2py unchanged; values are converted recursively by toPy.
        map.forEach((key, value) -> dictionary.__setitem__(Py.java2py(key), toPy(value)));
        return dictionary;
    }

    private static PyObject toPy(@Nullable Object value) {
        if (value instanceof PyObject pyObject) {
            return pyObject;
        } else if (value instanceof Map<?, ?> map) {
            return toPyDictionary(map);
        } else if (value instanceof Collection<?> collection) {
            PyList list = new PyList();
            collection.forEach(item -> list.append(toPy(item)));
            return list;
        } else {
            return Py.java2py(value);
        }
    }
}
