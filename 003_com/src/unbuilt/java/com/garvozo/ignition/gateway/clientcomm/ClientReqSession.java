package com.garvozo.ignition.gateway.clientcomm;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.user.AuthenticatedUser;

import java.io.Serializable;
import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpSession;

/**
 * Per-request session that is bound to the current thread through a ThreadLocal.
 */
public abstract class ClientReqSession implements HttpSession
{
    public static final String SESSION_IS_DESIGNER = "isDesigner";
    public static final String SESSION_USERNAME = "userName";
    public static final String SESSION_USER = "authUser";
    public static final String SESSION_PROJECT_NAME = "projectName";
    public static final String SESSION_REMOTE_ADDR = "remoteAddr";
    public static final String SESSION_MEM_USED = "memUsed";
    public static final String SESSION_REMOTE_HOST = "remoteHost";
    public static final String SESSION_TIMEZONE = "timezone";
    public static final String SESSION_CLIENT_JVM_VERSION = "clientJvmVersion";

    // The threadlocal 'current' ClientReqSession
    private static final ThreadLocal<ClientReqSession> CURRENT = new ThreadLocal<>();

    /**
     * True only while a session is bound to this thread.
     */
    public static boolean exists()
    {
        return CURRENT.get() != null;
    }

    /**
     * Returns null when no session is bound to this thread.
     */
    public static ClientReqSession get()
    {
        return CURRENT.get();
    }


    /**
     * Unbinding uses unset(), so null is rejected here.
     */
    protected static void set(ClientReqSession session)
    {
        if (session == null)
        {
            throw new IllegalArgumentException("Argument session can not be null");
        }
        CURRENT.set(session);
    }

    /**
     * Remove the ClientReqSession from the threadlocal
     */
    protected static void unset()
    {
        CURRENT.set(null);
    }

    /**
     * The <code>Locale</code> of this session.
     */
    public abstract Locale getLocale();

    /**
     * Add a notification to a session.  The message will be passed to the client, identified by
     * topic, a mnemonic code that relates to the overall functionality that is being notified of.
     * The payload is specific to the type of message, but must be serializable.
     */
    public abstract void addNotification(String toplevel, String topic, Serializable payload);

    /**
     * True if the user is currently behind a Designer session
     */
    public boolean isDesigner()
    {
        // Only the String "true" counts; a Boolean attribute would not match.
        return "true".equals(getAttribute(SESSION_IS_DESIGNER));
    }

    /**
     * The scope flags of this session.
     */
    public abstract int getScope();

    /**
     * Get the public ID of this session.
     *
     * @return The public ID of this session.
     */
    public abstract String getPublicId();

    /**
     * Set a filter to impose on notifications being sent to the session.  This allows notifications
     * to be suppressed by type.
     */
    public abstract void setMessageFilter(String toplevel, MessageFilter filter);

    public abstract boolean isValid();

    /**
     * View of the user behind the current session.
     */
    public interface User {

        /**
         * The user's username for the current session, or "unauthenticated" if there is no authenticated user.
         *
         * @return the user's username
         */
        default String getUserName() {
            // When no user is present, the name is the literal "unauthenticated".
            return getUser().map(au -> au.getUsername()).orElse("unauthenticated");
        }

        /**
         * The user's roles for the current session.
         *
         * @return the user's roles
         */
        ImmutableCollection<String> getRoles();

        /**
         * The user's currently-available security zones.
         *
         * @return the user's security zones
         */
        ImmutableCollection<String> getSecurityZones();

        /**
         * The user's currently-available security levels.
         *
         * @return the user's security levels
         */
        ImmutableCollection<SecurityLevelConfig> getSecurityLevels();

        /**
         * The authenticated user for the current session. An absent optional if the user should be treated as unauthenticated.
         *
         * @return an optional containing the {@code AuthenticatedUser}, or an absent optional if one is not available
         */
        Optional<AuthenticatedUser> getUser();

        /**
         * The path the user is trying to access
         *
         * @return the path the user is trying to access
         */
        QualifiedPath getPath();

    }
}
