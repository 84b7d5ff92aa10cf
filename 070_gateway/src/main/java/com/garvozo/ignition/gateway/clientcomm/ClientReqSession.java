package com.garvozo.ignition.gateway.clientcomm;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.user.AuthenticatedUser;

import jakarta.servlet.http.HttpSession;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Session for client requests, also exposed as an HttpSession; the session serving the current
 * request is kept per thread.
 */
public abstract class ClientReqSession implements HttpSession {

    public static final String SESSION_IS_DESIGNER = "isDesigner";

    /** The username associated with this session, used as a short unique key for the user. */
    public static final String SESSION_USERNAME = "userName";

    /** The user object for this session. */
    public static final String SESSION_USER = "authUser";

    /** The Perspective project name associated with the session, if this is a session for Perspective. */
    public static final String SESSION_PROJECT_NAME = "projectName";

    /** The remote origin of the request that caused this session to be created. */
    public static final String SESSION_REMOTE_ADDR = "remoteAddr";

    /** Amount of memory used. */
    public static final String SESSION_MEM_USED = "memUsed";

    /** The hostname of the client. */
    public static final String SESSION_REMOTE_HOST = "remoteHost";

    /** The timezone the client currently lives in */
    public static final String SESSION_TIMEZONE = "timezone";

    /**
     * The client session's mutability mode
     */
    public static final String SESSION_MUTABILITY = "mutability";

    /**
     * Both timeouts are read once when the class loads, so later changes to the system properties
     * do not affect them.
     */
    public static final int SESSION_TIMEOUT = SystemProps.RUNTIME_CLIENT_SESSION_TIMEOUT.getValue();

    public static final int DESIGNER_SESSION_TIMEOUT = SystemProps.DESIGNER_SESSION_TIMEOUT.getValue();

    // 24 hours, in seconds.
    public static final int INITIAL_TIMEOUT = 86400;

    /**
     * Request handling sets this and must unset it when done, or a pooled thread keeps pointing at
     * a stale session.
     */
    private static final ThreadLocal<ClientReqSession> CURRENT = new ThreadLocal<>();

    public static boolean exists() {
        return CURRENT.get() != null;
    }

    public static @Nullable ClientReqSession get() {
        return CURRENT.get();
    }

    /**
     * Null is rejected here; unset() is the only way to clear the current session.
     */
    protected static void set(ClientReqSession session) {
        if (session == null) {
            throw new IllegalArgumentException("Argument session can not be null");
        }

        CURRENT.set(session);
    }

    protected static void unset() {
        // remove() drops the thread-local entry itself, rather than storing null in it.
        CURRENT.remove();
    }


    /**
     * Gets the locale that is associated with this session.
     *
     * @return the locale for this session.
     */
    public abstract Locale getLocale();


    /**
     * Adds a notification to this session, given a category and payload.
     *
     * @param category   The category of the notification, used for routing.
     * @param id         the notification id.
     * @param payload    the object to include with the notification.
     * @param serializer an object that handles serialization of the payload over the wire.
     */
    public abstract <T> void addNotification(String category, String id, @Nullable T payload,
            @NonNull PushNotificationSerializer<T> serializer);

    /**
     * Adds a notification without payload to this session, notifying the client only that something has changed.
     *
     * @param category the category of the notification, used for routing.
     * @param id       the notification id.
     */
    public abstract void addNotification(String category, String id);

    /**
     * A convenience method for checking if this is a designer session.
     *
     * @return whether the "isDesigner" attribute of this session is "true".
     */
    public boolean isDesigner() {
        // Only the exact string "true" counts, so a Boolean true attribute reads as false.
        return "true".equals(getAttribute(SESSION_IS_DESIGNER));
    }

    /**
     * The scope of the session.
     *
     * @return the scope of the session.
     */
    public abstract int getScope();

    /**
     * Gets this session's "public ID", which is a key that is shared across scopes.
     *
     * @return the public ID of this session.
     */
    public abstract String getPublicId();

    /**
     * Filters are keyed by id, and removeRpcFilter takes that same id.
     */
    public abstract void addRpcFilter(String filterId, Predicate<RpcCall> filter);

    public abstract void removeRpcFilter(String filterId);

    public abstract boolean isValid();

    public abstract @NonNull MutabilityMode getMutabilityMode();


    public interface User {

        default String getUserName() {
            // Sessions without an authenticated user report the name "unauthenticated".
            return getUser().map(AuthenticatedUser::getUsername).orElse("unauthenticated");
        }

        ImmutableCollection<String> getRoles();

        ImmutableCollection<String> getSecurityZones();

        ImmutableCollection<SecurityLevelConfig> getSecurityLevels();

        Optional<AuthenticatedUser> getUser();

        QualifiedPath getPath();
    }


}
