/*
 * Keeps one gateway client session: its attributes, access times and idle expiry, plus one
 * WebSocket connection used to push notifications to the client. connect() hands out a
 * WebSocketEndpoint and the Jetty callbacks on it move a ConnectionState record through
 * Connecting, Connected, Disconnecting and Disconnected. addNotification appends to a buffer and
 * drives a NotificationState machine: scheduled tasks batch, throttle and send the buffer, retry
 * failed sends with backoff, or tell the client to pull oversized notifications through
 * drainPendingNotifications. Every transition of both state machines happens under the write lock,
 * and each task first checks that the current state still names that task, so replaced or
 * cancelled tasks do nothing. startup must supply the gateway context before any scheduling or
 * mutability event, and deserialization resets all transient state.
 */
package com.garvozo.ignition.gateway.servlets;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.proto.gen.WebsocketProtoMessage;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.websocket.WebSocketChannel;
import com.garvozo.ignition.common.websocket.WebSocketChannelException;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.token.AuthTokenSessionAttribute;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode;
import com.garvozo.ignition.gateway.clientcomm.SessionLifecycleAttribute;
import com.garvozo.ignition.gateway.event.SessionMutabilityChangeEvent;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

import org.apache.log4j.Level;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Only the id, timestamps, interval, flags and attribute map survive Java serialization; the
 * connection, notification and filter state is transient and rebuilt by readObject.
 */
public class GWSession extends ClientReqSession implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Measured in seconds, because shouldExpire compares it with whole idle seconds; 10 * 60 gives
     * 600 seconds.
     */
    public static final int DEFAULT_MAX_INACTIVE_INTERVAL = 10 * 60;
    
    /**
     * Minimum gap between two pushes, and also the base delay of every retry, which adds its
     * backoff on top.
     */
    private static final long PUSH_NOTIFICATION_THROTTLE_MILLIS = 100;
    /**
     * Delay used when no send happened within the throttle interval, so notifications added in
     * quick succession end up in one batch.
     */
    private static final long PUSH_NOTIFICATION_DEBOUNCE_MILLIS = 10;
    private static final long KB = 1024L;
    /**
     * How long PullPending waits for the client to pull before the send task runs again and
     * repeats the notifications-pending message.
     */
    private static final long PUSH_NOTIFICATION_PULL_TIMEOUT_MILLIS = 2000;

    /**
     * Built once; sendPendingControl wraps the same byte array in a new ByteBuffer for each send,
     * so buffer position never carries over between sends.
     */
    private static final byte[] NOTIFICATIONS_PENDING_MESSAGE = WebsocketProtoMessage.newBuilder()
        .setNotificationsPending(WebsocketProtoMessage.NotificationsPending.getDefaultInstance())
        .build()
        .toByteArray();

    /**
     * Evaluated once when the class loads, so every session shares the same threshold and later
     * property changes have no effect.
     */
    private static final long PULL_THRESHOLD_BYTES = computePullThresholdBytes(
        SystemProps.PUSH_NOTIFICATION_PULL_THRESHOLD.getValue(),
        SystemProps.WEBSOCKET_MAX_BINARY_MESSAGE_SIZE.getValue());

    // Configured threshold, capped at 90% of the maximum binary WebSocket message size
    static long computePullThresholdBytes(int thresholdKb, int maxBinaryKb) {
        // The int is widened to long by the multiplication. Example: threshold 512 and max binary
        // size 64 give 524288 configured and 65536 * 9 / 10 = 58982 by integer division, so 58982
        // is returned.
        long configured = thresholdKb * KB;
        long ceiling = maxBinaryKb * KB * 9L / 10L;
        return Math.min(configured, ceiling);
    }

    // Approximate serialized size, with a fixed allowance for protobuf framing overhead
    static long estimatedSerializedSize(WebsocketProtoMessage.PushNotification notification) {
        // String lengths count UTF-16 chars of the ids. Example: a 100-byte payload with module id
        // "abc" and type id "evt" gives 100 + 3 + 3 + 16 = 122.
        return notification.getPayload().size() + notification.getModuleId().length() + notification.getTypeId()
            .length() + 16;
    }
    
    /**
     * Synchronized map, so single get/put/remove calls need no extra lock, but iterating it
     * requires synchronizing on the map itself, as gatherSessionLifecycleAttributes does.
     */
    protected final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<>());

    /**
     * Guards connectionState, notificationState, pendingPushNotifications, lastNotificationNanos
     * and the state-dependent use of the buffer; transitions take the write lock, and only
     * snapshots of the channel take the read lock.
     */
    private transient ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Starts Disconnected; only connect() leaves that state.
     */
    private transient ConnectionState connectionState = new ConnectionState.Disconnected();
    /**
     * FIFO of notifications not yet sent; appended at the tail by addNotificationInternal and
     * taken from the head by drainBatchBySize or all at once by drainPendingNotifications.
     */
    protected transient LinkedBlockingDeque<WebsocketProtoMessage.PushNotification> pushNotificationBuffer =
        new LinkedBlockingDeque<>();
    /**
     * Holds a batch whose send failed, waiting for RetrySendNotificationsTask to take and clear
     * it; it survives a disconnect, and onWebSocketOpen retries it before anything else.
     */
    private transient @Nullable PendingPushNotifications pendingPushNotifications = null;
    /**
     * Current step of the push pipeline; the records held here also carry the task and future that
     * cancelNotifications needs.
     */
    private transient NotificationState notificationState = new NotificationState.Idle();
    /**
     * System.nanoTime() of the last send attempt, successful or failed; null until the first
     * attempt, which makes the first scheduling use the short debounce delay.
     */
    private transient @Nullable Long lastNotificationNanos;

    protected String id;
    protected long creationTime;
    protected long lastAccessedTime;
    /**
     * Time of the current access; touch moves the previous value into lastAccessedTime.
     */
    protected long thisAccessedTime;
    protected int maxInactiveInterval = DEFAULT_MAX_INACTIVE_INTERVAL;
    /**
     * Cleared only by invalidate; nothing sets it back to true.
     */
    protected boolean valid = true;
    /**
     * Stays true until the first endAccess.
     */
    protected boolean isNew = true;
    
    /**
     * Set only by startup; scheduling, task submission and mutability events dereference it, so
     * startup must run first.
     */
    private transient IgnitionGateway context;
    
    /**
     * Serializes only the non-transient fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * Field initializers do not run when a Serializable object is deserialized, so every transient
     * structure the lock and state machines need is recreated here; context and locale stay null
     * until startup and setLocale.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        readWriteLock = new ReentrantReadWriteLock();
        connectionState = new ConnectionState.Disconnected();
        pushNotificationBuffer = new LinkedBlockingDeque<>();
        notificationState = new NotificationState.Idle();
        lastNotificationNanos = null;
        // Filters registered before serialization are not carried over; the map starts empty.
        rpcFilters = new ConcurrentHashMap<>();
    }
    
    /**
     * Each MDC value is an object whose toString reads the session when a line is logged, so log
     * lines show the current public id, scope and attribute values rather than the values at
     * construction.
     */
    private final LoggerEx log = LoggerEx.newBuilder()
            .mdcContext("id", new Object() {
                @Override
                public String toString() {
                    return getPublicId();
                }
            },
            "scope", new Object() {
                @Override
                public String toString() {
                    return ApplicationScope.toString(getScope());
                }
            },
            "project", new Object() {
                @Override
                public String toString() {
                    return Objects.toString(getAttribute("projectName"));
                }
            },
            "user", new Object() {
                @Override
                public String toString() {
                    return Objects.toString(getAttribute("userName"));
                }
            },
            "address", new Object() {
                @Override
                public String toString() {
                    return Objects.toString(getAttribute("remoteAddr"));
                }
            },
            "host", new Object() {
                @Override
                public String toString() {
                    return Objects.toString(getAttribute("remoteHost"));
                }
            })
            .build(getClass());

    /**
     * Simple class name plus identity hash in hex, e.g. "Connected@1b6d3586"; it replaces the
     * component-based record toString so trace logs tell instances apart.
     */
    private static String toIdentityString(Object object) {
        return "%s@%s".formatted(
            object.getClass().getSimpleName(),
            Integer.toHexString(System.identityHashCode(object)));
    }

    private transient Locale locale;
    
    /**
     * Keyed by name, so adding a filter under an existing name replaces the previous predicate.
     */
    protected transient Map<String, Predicate<RpcCall>> rpcFilters = new ConcurrentHashMap<>();
    
    public void addRpcFilter(String name, Predicate<RpcCall> filter) {
        rpcFilters.put(name, filter);
    }
    
    public void removeRpcFilter(String name) {
        rpcFilters.remove(name);
    }
    
    /**
     * Returns true at the first predicate that matches, false when no filter is registered or none
     * matches; ConcurrentHashMap iteration order is unspecified, so which name gets logged when
     * several match is not fixed.
     */
    public boolean filterRpcCall(RpcCall rpcCall) {
        for (Map.Entry<String, Predicate<RpcCall>> entry : rpcFilters.entrySet()) {
            if (entry.getValue().test(rpcCall)) {
                log.debugf("%s filtered by %s", rpcCall, entry.getKey());
                return true;
            }
        }
        
        return false;
    }

    /**
     * Transient, so null after deserialization until setLocale is called again.
     */
    @Override
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * All three timestamps start at the same instant, so the first getLastAccessedTime equals the
     * creation time.
     */
    public GWSession(String id) {
        this.id = id;

        long now = System.currentTimeMillis();
        this.thisAccessedTime = now;
        this.lastAccessedTime = now;
        this.creationTime = now;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }
    
    @Override
    public String getId() {
        return id;
    }
    
    /**
     * Hex of String.hashCode of the id, used in the log MDC; two ids with the same hash yield the
     * same public id.
     */
    @Override
    public String getPublicId() {
        return HexUtils.toHexString(id.hashCode());
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }
    
    /**
     * Marks the session invalid before shutdown closes the socket, cancels notification work and
     * shuts down lifecycle attributes.
     */
    @Override
    public void invalidate() {
        valid = false;
        shutdown();
    }
    
    /**
     * One batch already serialized as a complete WebsocketProtoMessage envelope, so a retry sends
     * the same bytes without rebuilding the message.
     */
    protected record PendingPushNotifications(ByteBuffer serializedEnvelope) {
        /**
         * Wraps the whole batch in a single PushNotifications message, in list order.
         */
        protected static PendingPushNotifications ofNotifications(List<WebsocketProtoMessage.PushNotification> notifications) {
            return new PendingPushNotifications(
                WebsocketProtoMessage.newBuilder()
                    .setPushNotifications(WebsocketProtoMessage.PushNotifications.newBuilder().addAllNotifications(notifications).build())
                    .build()
                    .toByteString()
                    .asReadOnlyByteBuffer());
        }
    }

    /**
     * Callers hold the write lock; only the trace log is added here.
     */
    private void setConnectionState(ConnectionState newConnectionState) {
        var oldConnectionState = connectionState;
        connectionState = newConnectionState;
        log.tracef("ConnectionState transitioned from %s to %s", oldConnectionState, newConnectionState);
    }

    /** @return the old notification state */
    private NotificationState setNotificationState(NotificationState newNotificationState) {
        var oldNotificationState = notificationState;
        notificationState = newNotificationState;
        log.tracef("NotificationState transitioned from %s to %s", oldNotificationState, newNotificationState);
        return oldNotificationState;
    }

    /**
     * cancel(false) does not interrupt a task already running; such a task relies on its own state
     * check to abort.
     */
    private void cancelTask(Runnable task, Future<?> future) {
        boolean canceled = future.cancel(false);
        if (canceled) {
            log.tracef("Successfully canceled task %s", task);
        } else {
            log.tracef("Unable to cancel task %s", task);
        }
    }

    /**
     * The remaining delay is read only when trace logging is on, because it is used only in the
     * message.
     */
    private void cancelScheduledTask(Runnable task, ScheduledFuture<?> scheduledFuture) {
        if (log.isTraceEnabled()) {
            long delayMillis = scheduledFuture.getDelay(TimeUnit.MILLISECONDS);
            log.tracef("Cancelling scheduled task %s with remaining delay of %s", task, FormatUtil.formatDuration(delayMillis));
        }
        cancelTask(task, scheduledFuture);
    }

    /**
     * Only states holding a future have anything to cancel; for Idle, Running and RetryRunning
     * nothing happens, and an in-flight send finds the state replaced when it reacquires the lock
     * and stops.
     */
    private void cancelNotifications(NotificationState notificationState) {
        switch (notificationState) {
            case NotificationState.Scheduled(var task, var scheduledFuture) -> cancelScheduledTask(task, scheduledFuture);
            case NotificationState.Executed(var task, var future) -> cancelTask(task, future);
            case NotificationState.RetryScheduled(var task, var scheduledFuture, var unused) -> cancelScheduledTask(task, scheduledFuture);
            case NotificationState.RetryExecuted(var task, var future, var unused) -> cancelTask(task, future);
            case NotificationState.PullPending(var task, var scheduledFuture) -> cancelScheduledTask(task, scheduledFuture);
            default -> {} // Nothing to do
        }
    }

    /**
     * One instance is created per connect() call; each callback checks that connectionState still
     * names this instance, so callbacks from an older, abandoned socket are rejected.
     */
    public final class WebSocketEndpoint implements Session.Listener.AutoDemanding {

        /**
         * Requires Connecting with this same endpoint; if disconnect or shutdown ran in between,
         * the state is Disconnected and this throws.
         */
        public void onWebSocketOpen(Session session) {
            if (log.isDebugEnabled()) {
                log.debugf("WebSocket session '%s' connected", session);
            } else {
                log.info("WebSocket session connected");
            }
            readWriteLock.writeLock().lock();
            try {
                if (!(connectionState instanceof ConnectionState.Connecting(var endpoint))) {
                    throw new IllegalStateException("connection state is %s".formatted(connectionState));
                }
                if (endpoint != this) {
                    throw new IllegalStateException("connection is abandoned");
                }
                var channel = new WebSocketChannel(session);
                var connected = new ConnectionState.Connected(this, channel);
                setConnectionState(connected);

                // When Idle, work left over from an earlier connection is resumed: a failed batch
                // is retried first with zero backoff, meaning a 100 ms delay, otherwise a
                // non-empty buffer is scheduled normally; any other state already has a task that
                // will continue.
                switch (notificationState) {
                    case NotificationState.Idle ignored -> {
                        if (pendingPushNotifications != null) {
                            notificationState = scheduleRetrySendNotificationsTask(0);
                        } else if (!pushNotificationBuffer.isEmpty()) {
                            notificationState = scheduleSendNotificationsTask();
                        }
                    }
                    default -> {
                        // Nothing to do
                    }
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
            // Counts the open as an access, done after the lock is released.
            touch();
        }

        /**
         * Any live state whose endpoint is this one moves to Disconnected, which also completes a
         * Disconnecting left by disconnect(); Disconnected returns early because shutdown or
         * disconnect already finished.
         */
        private void onCloseOrError() {
            readWriteLock.writeLock().lock();
            try {
                final WebSocketEndpoint endpoint;
                if (connectionState instanceof ConnectionState.Connecting(var e)) {
                    endpoint = e;
                } else if (connectionState instanceof ConnectionState.Connected(var e, var ignored)) {
                    endpoint = e;
                } else if (connectionState instanceof ConnectionState.Disconnecting(var e, var ignored)) {
                    endpoint = e;
                } else {
                    // Already closed
                    return;
                }
                if (endpoint != this) {
                    throw new IllegalStateException("connection is abandoned");
                }
                setConnectionState(new ConnectionState.Disconnected());
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }
        
        /**
         * Both close and error end in the same transition to Disconnected.
         */
        public void onWebSocketClose(int statusCode, String reason) {
            log.infof("WebSocket closed with statusCode='%s', reason='%s'", statusCode, reason);
            onCloseOrError();
        }

        public void onWebSocketError(Throwable cause) {
            if (log.isDebugEnabled()) {
                log.debug("WebSocket error", cause);
            } else {
                log.infof("WebSocket error: %s", Objects.toString(cause));
            }
            onCloseOrError();
        }

        /**
         * Requires Connected with this endpoint; the protobuf is parsed and only CONNECTION_MODE
         * is accepted. The catch also wraps the IllegalArgumentExceptions thrown by the switch, so
         * every failure surfaces as IllegalStateException, while the finally still completes the
         * callback.
         */
        public void onWebSocketBinary(ByteBuffer payload, Callback callback) {

            /* Binary WebSocket messages are expected to adhere to protobuf format and to be uniquely
             * distinguishable by message type. */

            log.tracef("Received WebSocket message '%s'", payload);
            
            readWriteLock.readLock().lock();
            try {
                if (!(connectionState instanceof ConnectionState.Connected(var endpoint, var ignored))) {
                    throw new IllegalStateException("connection state is %s".formatted(connectionState));
                }
                if (endpoint != this) {
                    throw new IllegalStateException("connection is abandoned");
                }
            } finally {
                readWriteLock.readLock().unlock();
            }

            touch();
            
            try {
                WebsocketProtoMessage message = WebsocketProtoMessage.parseFrom(payload);
                log.debugf("Received WebSocket message '%s'", message);
                switch (message.getMessageCase()) {
                    case CONNECTION_MODE -> {
                        var modeMessage = message.getConnectionMode();
                        // Any mode other than READ_ONLY or READ_WRITE, including an unset one,
                        // maps to OFF.
                        var mode = switch (modeMessage.getMode()) {
                            case READ_ONLY -> MutabilityMode.READ_ONLY;
                            case READ_WRITE -> MutabilityMode.READ_WRITE;
                            default -> MutabilityMode.OFF;
                        };
                        // Posts a SessionMutabilityChangeEvent only when the stored mode changes.
                        setMutabilityMode(mode);
                    }
                    case PUSH_NOTIFICATIONS -> {
                        // Defensive; clients should never send push notifications to the gateway
                        throw new IllegalArgumentException("Push notification message received back to the gateway " + message);
                    }
                    default -> {
                        // Defensive
                        throw new IllegalArgumentException("Unexpected WebSocket message received: " + message);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Unable to parse WebSocket message: " + payload, e);
            } finally {
                callback.succeed();
            }
        }

        /**
         * UUID.fromString throws IllegalArgumentException on a malformed string, which the
         * caller's InvalidProtocolBufferException catch does not handle; the two values are stored
         * as a new two-element array, used then max, under "memUsed".
         */
        private void processPingPayload(WebsocketProtoMessage.@NonNull Ping payload) {
            UUID id = UUID.fromString(payload.getUuid());
            long memUsed = payload.getMemoryUsed();
            long memMax = payload.getMemoryMax();

            log.tracef("Got ping payload: id=%s, memUsed=%s, memMax=%s", id, memUsed, memMax);

            setAttribute("memUsed", new long[]{memUsed, memMax});
        }

        /**
         * The session is captured under the read lock and the pong, echoing the same payload, is
         * sent without the lock, and only after the payload has been parsed and recorded.
         */
        public void onWebSocketPing(ByteBuffer payload) {
            log.tracef("Received WebSocket ping with payload '%s'", payload);
            Session session;
            readWriteLock.readLock().lock();
            try {
                if (!(connectionState instanceof ConnectionState.Connected(var endpoint, var channel))) {
                    throw new IllegalStateException("connection state is %s".formatted(connectionState));
                }
                if (endpoint != this) {
                    throw new IllegalStateException("connection is abandoned");
                }
                session = channel.getSession();
            } finally {
                readWriteLock.readLock().unlock();
            }

            touch();

            try {
                processPingPayload(WebsocketProtoMessage.Ping.parseFrom(payload));
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalStateException("Unable to parse incoming ping", e);
            }

            // Deliver pong if we are the active connection
            session.sendPong(payload, Callback.from(() -> log.trace("Sent pong successfully"), err -> log.warn("Unable to send pong", err)));
        }
        
        @Override
        public String toString() {
            return toIdentityString(this);
        }
    }

    /**
     * Moves Disconnected to Connecting in connect(), Connecting to Connected in onWebSocketOpen,
     * Connected to Disconnecting in disconnect or shutdown, and any live state to Disconnected in
     * onCloseOrError; disconnectInternal sends Connecting straight to Disconnected.
     */
    private sealed interface ConnectionState {

        default String toIdentityString() {
            return "ConnectionState." + GWSession.toIdentityString(this);
        }

        /**
         * Keeps the channel so the caller can close its session after releasing the lock.
         */
        record Disconnecting(WebSocketEndpoint endpoint, WebSocketChannel channel) implements ConnectionState {
            @Override
            public String toString() {
                return toIdentityString();
            }
        }

        record Disconnected() implements ConnectionState {
            @Override
            public String toString() {
                return toIdentityString();
            }
        }

        record Connecting(WebSocketEndpoint endpoint) implements ConnectionState {
            @Override
            public String toString() {
                return toIdentityString();
            }
        }

        record Connected(WebSocketEndpoint endpoint, WebSocketChannel channel) implements ConnectionState {
            @Override
            public String toString() {
                return toIdentityString();
            }
        }
    }

    /**
     * Allowed only from Disconnected, so a reconnect while still Disconnecting throws until the
     * close callback has run; the endpoint is returned as Object for the caller to register as the
     * socket listener.
     */
    public Object connect() {
        readWriteLock.writeLock().lock();
        try {
            if (!(connectionState instanceof ConnectionState.Disconnected)) {
                throw new IllegalStateException("connection state is %s".formatted(connectionState));
            }

            var endpoint = new WebSocketEndpoint();
            setConnectionState(new ConnectionState.Connecting(endpoint));

            return endpoint;
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * @implNote Assumes locks are held
     */
    private ConnectionState disconnectInternal() {
        ConnectionState connectionState;
        if (this.connectionState instanceof ConnectionState.Connected(var endpoint, var channel)) {
            connectionState = new ConnectionState.Disconnecting(endpoint, channel);
        } else {
            connectionState = new ConnectionState.Disconnected();
        }
        setConnectionState(connectionState);
        return connectionState;
    }

    /**
     * Only the Disconnecting case has a session to close; the close callback then moves
     * Disconnecting to Disconnected through onCloseOrError.
     */
    public void disconnect() {
        ConnectionState connectionState;
        readWriteLock.writeLock().lock();
        try {
            connectionState = disconnectInternal();
        } finally {
            readWriteLock.writeLock().unlock();
        }
        
        // Close the session outside of the lock
        if (connectionState instanceof ConnectionState.Disconnecting(var ignored, var channel)) {
            channel.getSession().close();
        }
    }

    /**
     * Moves Idle to Scheduled to Executed to Running and then back to Scheduled or Idle; a failed
     * send goes through RetryScheduled, RetryExecuted and RetryRunning with growing backoff, and
     * an oversized head of the buffer leads to PullPending until a pull or the fallback timeout.
     */
    private sealed interface NotificationState {

        default String toIdentityString() {
            return "NotificationState." + GWSession.toIdentityString(this);
        }

        record Idle() implements NotificationState {
            @Override
            public String toString() {
                return toIdentityString();
            }
        }

        /**
         * The scheduled task only submits the real send task to the general executor, so the send
         * itself runs on the executor rather than on the scheduler thread.
         */
        record Scheduled(ExecuteSendNotificationsTask task, ScheduledFuture<?> scheduledFuture) implements NotificationState {
            @Override
            public String toString() {
                return toIdentityString();
            }
        }

        record Executed(SendNotificationsTask task, Future<?> future) implements NotificationState {
            @Override
            public String toString() {
                return toIdentityString();
            }
        }

        /**
         * Has no future, so an in-flight send cannot be cancelled; it finishes and then sees
         * whether this same record is still current.
         */
        record Running(PendingPushNotifications pushNotification) implements NotificationState {
            @Override
            public String toString() {
                return toIdentityString();
            }
        }

        /**
         * backoffMillis is carried through the retry states so the next failure can double it.
         */
        record RetryScheduled(ExecuteRetrySendNotificationsTask task, ScheduledFuture<?> scheduledFuture, long backoffMillis) implements NotificationState {
            @Override
            public String toString() {
                return toIdentityString();
            }
        }

        record RetryExecuted(RetrySendNotificationsTask task, Future<?> future, long backoffMillis) implements NotificationState {
            @Override
            public String toString() {
                return toIdentityString();
            }
        }

        record RetryRunning(PendingPushNotifications bufferedPushNotifications, long backoffMillis) implements NotificationState {
            @Override
            public String toString() {
                return toIdentityString();
            }
        }

        /**
         * The future here is the 2-second fallback timer, cancelled by drainPendingNotifications
         * or shutdown.
         */
        record PullPending(ExecutePullFallbackTask task, ScheduledFuture<?> scheduledFuture) implements NotificationState {
            @Override
            public String toString() {
                return toIdentityString();
            }
        }
    }

    /**
     * The caller holds the write lock and stores the returned Executed state before unlocking, so
     * the submitted task, which needs the same lock, always finds itself recorded.
     */
    private NotificationState.Executed executeSendNotificationsTask() {
        var task = new SendNotificationsTask();
        var future = context.getExecutorService().submit(task);
        return new NotificationState.Executed(task, future);
    }

    private final class ExecuteSendNotificationsTask implements Runnable {
        @Override
        public void run() {
            NotificationState nextNotificationState;
            readWriteLock.writeLock().lock();
            try {
                // A task whose Scheduled state was replaced, for example by shutdown going to
                // Idle, stops here even if its cancellation came too late.
                if (!(notificationState instanceof NotificationState.Scheduled(var task, var ignored))) {
                    log.tracef("Aborting %s since notification state is %s", this, notificationState);
                    return;
                }
                if (task != this) {
                    log.tracef("Aborting %s since current task is %s", this, task);
                    return;
                }
                if (connectionState instanceof ConnectionState.Connected) {
                    nextNotificationState = executeSendNotificationsTask();
                } else {
                    log.tracef("Aborting %s since connection state is %s", this, connectionState);
                    nextNotificationState = new NotificationState.Idle();
                }
                setNotificationState(nextNotificationState);
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }
        
        @Override
        public String toString() {
            return toIdentityString(this);
        }
    }

    /**
     * Copies the backoff from the scheduled state so RetrySendNotificationsTask can double it
     * after another failure.
     */
    private NotificationState.RetryExecuted executeRetrySendNotificationsTask(NotificationState.RetryScheduled retryScheduled) {
        var task = new RetrySendNotificationsTask();
        var future = context.getExecutorService().submit(task);
        return new NotificationState.RetryExecuted(task, future, retryScheduled.backoffMillis);
    }

    private final class ExecuteRetrySendNotificationsTask implements Runnable {
        @Override
        public void run() {
            NotificationState nextNotificationState;
            readWriteLock.writeLock().lock();
            try {
                if (!(notificationState instanceof NotificationState.RetryScheduled retryScheduled)) {
                    log.tracef("Aborting %s since notification state is %s", this, notificationState);
                    return;
                }
                if (retryScheduled.task != this) {
                    log.tracef("Aborting %s since current task is %s", this, retryScheduled.task);
                    return;
                }
                if (connectionState instanceof ConnectionState.Connected) {
                    nextNotificationState = executeRetrySendNotificationsTask(retryScheduled);
                } else {
                    log.tracef("Aborting %s since connection state is %s", this, connectionState);
                    nextNotificationState = new NotificationState.Idle();
                }
                setNotificationState(nextNotificationState);
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        public String toString() {
            return toIdentityString(this);
        }
    }

    /**
     * Total delay is the throttle plus backoff: backoff 0 from onWebSocketOpen waits 100 ms, and
     * the first failure's backoff of 50 waits 150 ms.
     */
    private NotificationState.RetryScheduled scheduleRetrySendNotificationsTask(long backoffMillis) {
        var task = new ExecuteRetrySendNotificationsTask();
        var scheduledFuture =
            context.getScheduledExecutorService().schedule(task, PUSH_NOTIFICATION_THROTTLE_MILLIS + backoffMillis,
                TimeUnit.MILLISECONDS);
        return new NotificationState.RetryScheduled(task, scheduledFuture, backoffMillis);
    }

    private NotificationState.Scheduled scheduleSendNotificationsTask(long delayMillis) {
        var task = new ExecuteSendNotificationsTask();
        var scheduledFuture =
            context.getScheduledExecutorService().schedule(
                task,
                delayMillis,
                TimeUnit.MILLISECONDS);
        return new NotificationState.Scheduled(task, scheduledFuture);
    }

    /**
     * Keeps pushes at least the throttle interval apart. Example: a send 30 ms ago gives 100 - 30
     * = 70 ms delay; one 150 ms ago gives -50, so the 10 ms debounce is used, as it is when
     * nothing has been sent yet.
     */
    private NotificationState.Scheduled scheduleSendNotificationsTask() {
        if (lastNotificationNanos != null) {
            long nanosSinceLastNotification = System.nanoTime() - lastNotificationNanos;
            long millisSinceLastNotification = TimeUnit.NANOSECONDS.toMillis(nanosSinceLastNotification);
            long millisUntilNextNotification = PUSH_NOTIFICATION_THROTTLE_MILLIS - millisSinceLastNotification;
            if (millisUntilNextNotification > 0) {
                return scheduleSendNotificationsTask(millisUntilNextNotification);
            }
        }
        return scheduleSendNotificationsTask(PUSH_NOTIFICATION_DEBOUNCE_MILLIS);
    }

    /**
     * Called under the write lock; the returned state must be stored before the lock is released
     * so the task can recognise itself.
     */
    private NotificationState.PullPending schedulePullFallbackTask() {
        var task = new ExecutePullFallbackTask();
        var scheduledFuture =
            context.getScheduledExecutorService().schedule(
                task,
                PUSH_NOTIFICATION_PULL_TIMEOUT_MILLIS,
                TimeUnit.MILLISECONDS);
        return new NotificationState.PullPending(task, scheduledFuture);
    }

    // Falls back to sending again if the client did not pull pending notifications in time
    private final class ExecutePullFallbackTask implements Runnable {
        @Override
        public void run() {
            NotificationState nextNotificationState;
            readWriteLock.writeLock().lock();
            try {
                if (!(notificationState instanceof NotificationState.PullPending(var task, var ignored))) {
                    log.tracef("Aborting %s since notification state is %s", this, notificationState);
                    return;
                }
                if (task != this) {
                    log.tracef("Aborting %s since current task is %s", this, task);
                    return;
                }
                if (connectionState instanceof ConnectionState.Connected) {
                    log.debugf("Pull did not arrive within timeout; re-attempting notification send");
                    nextNotificationState = executeSendNotificationsTask();
                } else {
                    log.tracef("Aborting %s since connection state is %s", this, connectionState);
                    nextNotificationState = new NotificationState.Idle();
                }
                setNotificationState(nextNotificationState);
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        public String toString() {
            return toIdentityString(this);
        }
    }

    // Takes notifications from the head of the buffer while the batch stays within the pull threshold
    List<WebsocketProtoMessage.PushNotification> drainBatchBySize() {
        List<WebsocketProtoMessage.PushNotification> batch = new ArrayList<>();
        long batchSize = 0;
        WebsocketProtoMessage.PushNotification head;
        while ((head = pushNotificationBuffer.peekFirst()) != null) {
            long size = estimatedSerializedSize(head);
            if ((!batch.isEmpty() && batchSize + size > PULL_THRESHOLD_BYTES)
                || (batch.isEmpty() && size > PULL_THRESHOLD_BYTES)) {
                break;
            }
            pushNotificationBuffer.pollFirst();
            batch.add(head);
            batchSize += size;
        }
        return batch;
    }

    /**
     * Takes a batch under the lock, sends it without the lock, then reacquires the lock and
     * chooses the next state only if notificationState is still the same Running record, because
     * shutdown or disconnect may have replaced it during the send.
     */
    private final class SendNotificationsTask implements Runnable {
        @Override
        public void run() {
            NotificationState.PullPending pullPending = null;
            NotificationState.Running running;
            readWriteLock.writeLock().lock();
            try {
                if (!(notificationState instanceof NotificationState.Executed(var task, var ignored))) {
                    log.tracef("Aborting %s since notification state is %s", this, notificationState);
                    return;
                }
                if (task != this) {
                    log.tracef("Aborting %s since current task is %s", this, task);
                    return;
                }
                if (connectionState instanceof ConnectionState.Connected) {
                    List<WebsocketProtoMessage.PushNotification> batch = drainBatchBySize();
                    // An empty batch with an empty buffer means everything was already sent; an
                    // empty batch with a non-empty buffer means the head alone exceeds the
                    // threshold.
                    if (batch.isEmpty()) {
                        if (pushNotificationBuffer.isEmpty()) {
                            setNotificationState(new NotificationState.Idle());
                            return;
                        }
                        // The next notification is too large to push; the client has to pull it
                        pullPending = schedulePullFallbackTask();
                        setNotificationState(pullPending);
                        running = null;
                    } else {
                        running = new NotificationState.Running(PendingPushNotifications.ofNotifications(batch));
                        setNotificationState(running);
                    }
                } else {
                    log.tracef("Aborting %s since connection state is %s", this, connectionState);
                    setNotificationState(new NotificationState.Idle());
                    return;
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }

            // The control message is sent without the lock; the state stays PullPending until a
            // pull, the fallback or a send failure changes it.
            if (pullPending != null) {
                sendPendingControl(pullPending);
                return;
            }

            try {
                // running is always set on this path, because the pull path returned above and the
                // other paths returned inside the lock.
                sendMessage(running.pushNotification);
            } catch (Exception e) {
                if (log.isTraceEnabled()) {
                    log.tracef("Error sending push notification: %s", running.pushNotification, e);
                } else {
                    log.debug("Error sending push notification", e);
                }
                readWriteLock.writeLock().lock();
                try {
                    // The failed batch moves into pendingPushNotifications and is retried with a
                    // 50 ms backoff, 150 ms after now; if the connection is gone it stays there
                    // for onWebSocketOpen to retry.
                    if (notificationState == running) {
                        // Recording the failed attempt makes the throttle count from it as well.
                        lastNotificationNanos = System.nanoTime();
                        pendingPushNotifications = running.pushNotification;
                        NotificationState nextNotificationState;
                        if (connectionState instanceof ConnectionState.Connected) {
                            nextNotificationState = scheduleRetrySendNotificationsTask(50);
                        } else {
                            log.tracef("Aborting %s since connection state is %s", this, connectionState);
                            nextNotificationState = new NotificationState.Idle();
                        }
                        setNotificationState(nextNotificationState);
                    } else {
                        log.tracef("Aborting %s since notification state is %s", this, notificationState);
                    }
                } finally {
                    readWriteLock.writeLock().unlock();
                }
                return;
            }
            
            readWriteLock.writeLock().lock();
            try {
                if (notificationState == running) {
                    lastNotificationNanos = System.nanoTime();
                    NotificationState nextNotificationState;
                    // Remaining buffered notifications are sent in another round one throttle
                    // interval later, which keeps pushes at least that far apart; an empty buffer
                    // returns the state to Idle.
                    if (connectionState instanceof ConnectionState.Connected && !pushNotificationBuffer.isEmpty()) {
                        nextNotificationState = scheduleSendNotificationsTask(PUSH_NOTIFICATION_THROTTLE_MILLIS);
                    } else {
                        log.tracef("Aborting %s since connection state is %s", this, connectionState);
                        nextNotificationState = new NotificationState.Idle();
                    }
                    setNotificationState(nextNotificationState);
                } else {
                    log.tracef("Aborting %s since notification state is %s", this, notificationState);
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        /**
         * On failure the fallback timer is cancelled and a normal send is scheduled 100 ms later;
         * that send finds the same oversized head and enters PullPending again.
         */
        private void sendPendingControl(NotificationState.PullPending pullPending) {
            try {
                sendOnChannel(ByteBuffer.wrap(NOTIFICATIONS_PENDING_MESSAGE));
            } catch (Exception e) {
                log.debug("Error sending notifications-pending control message", e);
                readWriteLock.writeLock().lock();
                try {
                    if (notificationState == pullPending) {
                        lastNotificationNanos = System.nanoTime();
                        cancelNotifications(pullPending);
                        NotificationState nextNotificationState;
                        if (connectionState instanceof ConnectionState.Connected) {
                            nextNotificationState = scheduleSendNotificationsTask(PUSH_NOTIFICATION_THROTTLE_MILLIS);
                        } else {
                            log.tracef("Aborting %s since connection state is %s", this, connectionState);
                            nextNotificationState = new NotificationState.Idle();
                        }
                        setNotificationState(nextNotificationState);
                    } else {
                        log.tracef("Aborting %s since notification state is %s", this, notificationState);
                    }
                } finally {
                    readWriteLock.writeLock().unlock();
                }
            }
        }

        @Override
        public String toString() {
            return toIdentityString(this);
        }
    }

    /**
     * Takes the failed batch out of pendingPushNotifications and clears the field under the lock,
     * so only this task owns it during the send; it goes back to the field only if this send also
     * fails.
     */
    private final class RetrySendNotificationsTask implements Runnable {
        @Override
        public void run() {
            NotificationState.RetryRunning retryRunning;
            readWriteLock.writeLock().lock();
            try {
                if (!(notificationState instanceof NotificationState.RetryExecuted retryExecuted)) {
                    log.tracef("Aborting %s since notification state is %s", this, notificationState);
                    return;
                }
                if (retryExecuted.task != this) {
                    log.tracef("Aborting %s since current task is %s", this, retryExecuted.task);
                    return;
                }
                if (connectionState instanceof ConnectionState.Connected) {
                    retryRunning = new NotificationState.RetryRunning(pendingPushNotifications, retryExecuted.backoffMillis);
                    pendingPushNotifications = null;
                    setNotificationState(retryRunning);
                } else {
                    log.tracef("Aborting %s since connection state is %s", this, connectionState);
                    setNotificationState(new NotificationState.Idle());
                    return;
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
            try {
                sendMessage(retryRunning.bufferedPushNotifications);
            } catch (Exception e) {
                if (log.isTraceEnabled()) {
                    log.tracef("Error sending push notification: %s", retryRunning.bufferedPushNotifications, e);
                } else {
                    log.debug("Error sending push notification", e);
                }
                readWriteLock.writeLock().lock();
                try {
                    if (notificationState == retryRunning) {
                        lastNotificationNanos = System.nanoTime();
                        pendingPushNotifications = retryRunning.bufferedPushNotifications;
                        NotificationState nextNotificationState;
                        if (connectionState instanceof ConnectionState.Connected) {
                            // Doubles the backoff, clamped to 50..1000 ms: 0 becomes 50, then 100,
                            // 200, 400, 800, and 1000 stays at 1000, so retries run 100 ms plus
                            // that backoff apart.
                            long backoffMillis = Math.max(50, Math.min(1_000, retryRunning.backoffMillis * 2));
                            nextNotificationState = scheduleRetrySendNotificationsTask(backoffMillis);
                        } else {
                            log.tracef("Aborting %s since connection state is %s", this, connectionState);
                            nextNotificationState = new NotificationState.Idle();
                        }
                        setNotificationState(nextNotificationState);
                    } else {
                        log.tracef("Aborting %s since notification state is %s", this, notificationState);
                    }
                } finally {
                    readWriteLock.writeLock().unlock();
                }
                return;
            }

            readWriteLock.writeLock().lock();
            try {
                if (notificationState == retryRunning) {
                    lastNotificationNanos = System.nanoTime();
                    NotificationState nextNotificationState;
                    // After a successful retry any notifications buffered meanwhile are sent one
                    // throttle interval later; otherwise the state returns to Idle.
                    if (connectionState instanceof ConnectionState.Connected && !pushNotificationBuffer.isEmpty()) {
                        nextNotificationState = scheduleSendNotificationsTask(PUSH_NOTIFICATION_THROTTLE_MILLIS);
                    } else {
                        log.tracef("Aborting %s since connection state is %s", this, connectionState);
                        nextNotificationState = new NotificationState.Idle();
                    }
                    setNotificationState(nextNotificationState);
                } else {
                    log.tracef("Aborting %s since notification state is %s", this, notificationState);
                }
            } finally {
                readWriteLock.writeLock().unlock();
            }
        }

        @Override
        public String toString() {
            return toIdentityString(this);
        }
    }

    /**
     * A null result means serialization failed and was logged, so the notification is dropped
     * rather than buffered.
     */
    @Override
    public <T> void addNotification(String moduleId, String messageType, @Nullable T message, @Nullable PushNotificationSerializer<T> serializer) {
        var pending = serializePushNotification(moduleId, messageType, message, serializer);
        if (pending == null) {
            return;
        }

        addNotificationInternal(pending);
    }

    /**
     * Builds a notification with no payload and does not check the pull threshold, so only the two
     * ids plus 16 count toward its estimated size.
     */
    @Override
    public void addNotification(String moduleId, String messageType) {
        addNotificationInternal(WebsocketProtoMessage.PushNotification.newBuilder()
                .setModuleId(moduleId)
                .setTypeId(messageType)
                .build());
    }

    /**
     * The notification is buffered in every state, even when disconnected or before startup; a
     * send is scheduled only when Connected and Idle, because every other state either picks up
     * the buffer once its send finishes or, in PullPending, hands all of it to the next pull.
     */
    private void addNotificationInternal(WebsocketProtoMessage.PushNotification pending) {
        readWriteLock.writeLock().lock();
        try {
            pushNotificationBuffer.addLast(pending);
    
            if (connectionState instanceof ConnectionState.Connected && notificationState instanceof NotificationState.Idle) {
                setNotificationState(scheduleSendNotificationsTask());
            }
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Only in PullPending is the whole buffer drained, with no size limit and including smaller
     * notifications queued behind the oversized one, and the fallback timer cancelled; in any
     * other state the buffer is left alone and an empty message is returned.
     */
    public WebsocketProtoMessage.PushNotifications drainPendingNotifications() {
        List<WebsocketProtoMessage.PushNotification> drained = new ArrayList<>();
        readWriteLock.writeLock().lock();
        try {
            if (notificationState instanceof NotificationState.PullPending pullPending) {
                pushNotificationBuffer.drainTo(drained);
                cancelNotifications(pullPending);
                // Returning to Idle means later notifications go through normal scheduling;
                // nothing is rescheduled here because the buffer is now empty.
                setNotificationState(new NotificationState.Idle());
            } else {
                log.debugf("Ignoring pull RPC; notification state is %s, not PullPending", notificationState);
            }
        } finally {
            readWriteLock.writeLock().unlock();
        }
        log.debugf("Pull RPC drained %d pending notification(s)", drained.size());
        return WebsocketProtoMessage.PushNotifications.newBuilder()
            .addAllNotifications(drained)
            .build();
    }

    /**
     * Forces PullPending with a future supplied by the caller; the new ExecutePullFallbackTask is
     * not scheduled anywhere, so it runs only if the caller runs it.
     */
    void enterPullPendingForTest(ScheduledFuture<?> fallbackFuture) {
        readWriteLock.writeLock().lock();
        try {
            setNotificationState(new NotificationState.PullPending(new ExecutePullFallbackTask(), fallbackFuture));
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * A null serializer is accepted only with a null message and gives an empty payload; a
     * non-null serializer is called even for a null message. IOException is logged and yields
     * null, while other exceptions propagate to the caller.
     */
    private <T> WebsocketProtoMessage.@Nullable PushNotification serializePushNotification(
        String moduleId,
        String messageType,
        @Nullable T message,
        @Nullable PushNotificationSerializer<T> serializer) {

        ByteString serialized = ByteString.empty();

        if (serializer == null) {
            if (message != null) {
                throw new IllegalArgumentException("Serializer must be provided if message is not null");
            }
        } else {
            try {
                ByteString.Output output = ByteString.newOutput();
                serializer.serialize(message, output);
                serialized = output.toByteString();
            } catch (IOException e) {
                log.errorf("Unable to serialize %s.%s push notification: %s", moduleId, messageType, message, e);
                return null;
            }
        }

        var notification = WebsocketProtoMessage.PushNotification.newBuilder()
            .setModuleId(moduleId)
            .setTypeId(messageType)
            .setPayload(serialized)
            .build();
        warnIfDivertedToPull(notification);
        return notification;
    }

    /**
     * Warns at most once per minute for each module and type pair; the warning changes nothing,
     * since drainBatchBySize alone decides that such an item goes through the pull path.
     */
    private void warnIfDivertedToPull(WebsocketProtoMessage.PushNotification notification) {
        long size = estimatedSerializedSize(notification);
        if (size <= PULL_THRESHOLD_BYTES) {
            return;
        }
        LogUtil.logOncePer(log, Level.WARN, null,
            "oversized-push-notification-%s.%s".formatted(notification.getModuleId(), notification.getTypeId()),
            "The %s.%s push notification is %d bytes, over the %d byte threshold, so it will be delivered by RPC pull rather than pushed"
                .formatted(notification.getModuleId(), notification.getTypeId(), size, PULL_THRESHOLD_BYTES),
            1.0, TimeUnits.MIN);
    }
    
    private void sendMessage(PendingPushNotifications pendingPushNotifications) throws WebSocketChannelException {
        sendOnChannel(pendingPushNotifications.serializedEnvelope);
    }
    
    /**
     * The read lock is held only to snapshot the channel and the send runs without it, so state
     * changes are not blocked by network I/O; when not Connected the IllegalStateException is
     * caught by the tasks' catch(Exception) and handled as a failed send.
     */
    private void sendOnChannel(ByteBuffer message) throws WebSocketChannelException {
        WebSocketChannel channel;
        readWriteLock.readLock().lock();
        try {
            if (!(connectionState instanceof ConnectionState.Connected(var ignored, var ws))) {
                throw new IllegalStateException("connection state is %s".formatted(connectionState));
            }
            channel = ws;
        } finally {
            readWriteLock.readLock().unlock();
        }
        channel.sendMessage(message);
    }

    /**
     * Uses the "mutability" attribute when it holds a MutabilityMode; otherwise the default is
     * READ_ONLY when isDesigner() is true and READ_WRITE when it is false.
     */
    @Override
    public @NonNull MutabilityMode getMutabilityMode() {
        return Optional.ofNullable(getAttribute("mutability"))
            .filter(MutabilityMode.class::isInstance)
            .map(MutabilityMode.class::cast)
            .orElseGet(() -> isDesigner() ? MutabilityMode.READ_ONLY : MutabilityMode.READ_WRITE);
    }
    
    public void setMutabilityMode(MutabilityMode newMode) {
        // Writes the map directly rather than through setAttribute, so no bind or unbind hooks run
        // for this value.
        var oldMode = (MutabilityMode) attributes.put("mutability", newMode);

        // Compared with the stored value, not the default: the first set of READ_WRITE on a
        // non-designer session finds null, so an event is posted even though getMutabilityMode
        // already returned READ_WRITE.
        if (!Objects.equals(oldMode, newMode)) {
            context.getEventBus().post(new SessionMutabilityChangeEvent(this, newMode));
        }
    }
    
    @Override
    public boolean isValid() {
        return valid;
    }

    public boolean isNew() {
        return isNew;
    }
    
    /**
     * A negative interval never expires and zero expires at once. Idle time is truncated to whole
     * seconds, so with 600 an idle time of 599.9 s gives 599 and false, while 600.2 s gives 600
     * and true.
     */
    public boolean shouldExpire() {
        if (maxInactiveInterval >= 0) {
            long timeNow = System.currentTimeMillis();
            int timeIdle = (int) ((timeNow - thisAccessedTime) / 1000L);
            return (timeIdle >= maxInactiveInterval);
        }
        return false;
    }
    
    /**
     * Passes the same timestamp to an "auth-token" attribute so its age follows session activity;
     * any other value is ignored.
     */
    private void touch(long now) {
        // If we have any auth tokens, make sure they stay fresh too.
        Object o = getAttribute("auth-token");
        if (o instanceof AuthTokenSessionAttribute<?, ?, ?, ?> authTokenSessionAttribute) {
            authTokenSessionAttribute.touch(now);
        }
    }
    
    /**
     * Shifts the window, so getLastAccessedTime reports the access before the current one;
     * shouldExpire measures from thisAccessedTime.
     */
    private void touch() {
        lastAccessedTime = thisAccessedTime;
        long now = System.currentTimeMillis();
        thisAccessedTime = now;
        touch(now);
    }
    
    /**
     * Pair with endAccess: beginAccess refreshes the access times and calls set(this), and
     * endAccess calls unset() and marks the session as no longer new.
     */
    public void beginAccess() {
        touch();
        set(this);
    }
    
    public void endAccess() {
        isNew = false;
        unset();
    }

    @Override
    public Object getAttribute(String name) {
        return this.attributes.get(name);
    }

    public Enumeration<String> getAttributeNames() {
        // Synchronizes on the map while the key-set enumeration is created, as a synchronizedMap
        // requires for iteration.
        synchronized (this.attributes) {
            return Collections.enumeration(this.attributes.keySet());
        }
    }

    /**
     * The binding listener is notified before a lifecycle attribute is started with the gateway
     * context, and both apply when a value implements both interfaces.
     */
    private void bindValue(String name, Object value) {
        // Clients can listen for when certain attributes change.
        if (value instanceof HttpSessionBindingListener listener) {
            listener.valueBound(new HttpSessionBindingEvent(this, name));
        }
        if (value instanceof SessionLifecycleAttribute attribute) {
            attribute.startup(context, this);
        }
    }
    
    /**
     * Undoes bindValue in reverse order, shutting down before valueUnbound; a null prev matches
     * neither check and does nothing.
     */
    private void unbindValue(String name, Object prev) {
        if (prev instanceof SessionLifecycleAttribute attribute) {
            attribute.shutdown();
        }
        if (prev instanceof HttpSessionBindingListener listener) {
            listener.valueUnbound(new HttpSessionBindingEvent(this, name));
        }
    }
    
    @Override
    public void removeAttribute(String name) {
        final Object prev = this.attributes.remove(name);
        unbindValue(name, prev);
    }

    @Override
    public void setAttribute(String name, Object value) {
        // Replacing a value with the same instance shuts it down and starts it again, because
        // unbind runs on prev before bind runs on the new value.
        final Object prev = this.attributes.put(name, value);
        unbindValue(name, prev);
        bindValue(name, value);
    }
    
    /**
     * Takes a snapshot under the map lock so startup and shutdown hooks run without holding it,
     * and hooks that change attributes do not disturb the iteration.
     */
    private Map<String, Object> gatherSessionLifecycleAttributes() {
        Map<String, Object> sessionLifecycleAttributes = new HashMap<>();
        
        synchronized (attributes) {
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof SessionLifecycleAttribute || value instanceof HttpSessionBindingListener) {
                    sessionLifecycleAttributes.put(entry.getKey(), value);
                }
            }
        }
        
        return sessionLifecycleAttributes;
    }
    
    /**
     * Sets the context before rebinding, because bindValue starts lifecycle attributes with it; a
     * failing attribute is logged and the rest are still started, which also covers attributes
     * restored by deserialization.
     */
    public void startup(IgnitionGateway context) {
        this.context = context;
        
        Map<String, Object> toStartup = gatherSessionLifecycleAttributes();
        for (Map.Entry<String, Object> entry : toStartup.entrySet()) {
            final String name = entry.getKey();
            final Object value = entry.getValue();
            
            try {
                bindValue(name, value);
            } catch (Exception ex) {
                log.warnf("Error starting up session attribute: %s", entry.getKey(), ex);
            }
        }
    }
    
    /**
     * Disconnects and resets to Idle in one locked step, then closes the socket and cancels the
     * old task without the lock, and finally shuts down lifecycle attributes; the attribute map,
     * buffer and pending batch are left in place.
     */
    public void shutdown() {
        final ConnectionState connectionState;
        final NotificationState oldNotificationState;
        readWriteLock.writeLock().lock();
        try {
            connectionState = disconnectInternal();
            // Switching to Idle before cancelling makes any task that is already running see a
            // state mismatch and stop, even when cancel(false) cannot stop it.
            oldNotificationState = setNotificationState(new NotificationState.Idle());
        } finally {
            readWriteLock.writeLock().unlock();
        }

        // Close the session outside of the lock
        if (connectionState instanceof ConnectionState.Disconnecting(var ignored, var channel)) {
            channel.getSession().close();
        }

        // Runs on the state returned by the locked step, so the task being cancelled is the one
        // that was current at shutdown.
        cancelNotifications(oldNotificationState);

        Map<String, Object> toShutdown = gatherSessionLifecycleAttributes();
        for (Map.Entry<String, Object> entry : toShutdown.entrySet()) {
            final String name = entry.getKey();
            final Object value = entry.getValue();
            
            try {
                unbindValue(name, value);
            } catch (Exception ex) {
                log.warnf("Error shutting down session attribute: %s", entry.getKey(), ex);
            }
        }
    }

    @Override
    public void setMaxInactiveInterval(int max) {
        maxInactiveInterval = max;
    }

    @Override
    public int getScope() {
        // Returns 2 when isDesigner() is true and 4 otherwise; the log MDC shows this value
        // through ApplicationScope.toString.
        return isDesigner() ? 2 : 4;
    }

    /**
     * Always throws; this session has no servlet context to return.
     */
    public ServletContext getServletContext() {
        throw new UnsupportedOperationException();
    }
}
