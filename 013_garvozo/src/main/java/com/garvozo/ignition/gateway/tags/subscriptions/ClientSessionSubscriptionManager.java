package com.garvozo.ignition.gateway.tags.subscriptions;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.common.tags.client.PropertyChangePushNotification;
import com.garvozo.ignition.common.tags.client.TagChangeNotificationSerializer;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.AbstractSessionLifecycleAttribute;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.reference.TagSystemTagReferenceLocation;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * Keeps track of tag subscriptions for client sessions.
 */
public class ClientSessionSubscriptionManager {

    private static final String SESSION_PROXY_ID = "tag_sub";

    private static ClientSessionSubscriptionManager instance;

    private static final LoggerEx LOGGER = TagLoggers.SUBSCRIPTIONS_CSESSIONS;

    private static final int debounceMS = 10;

    GatewayContext context;

    private ClientSessionSubscriptionManager(GatewayContext context) {
        this.context = context;
    }


    /**
     * Lazy singleton. Only the context from the first call is kept, and later arguments are
     * ignored.
     */
    public synchronized static ClientSessionSubscriptionManager get(GatewayContext context) {
        if (instance == null) {
            instance = new ClientSessionSubscriptionManager(context);
        }
        return instance;
    }

    /**
     * If tagPaths is non-null, creates or provides the tag subscription for this session and subscribes to the given
     * list of tag paths. If the given list of paths is null and a subscription already exists, simply returns the
     * subscription CRC.
     *
     * @param session        session to check for subscription
     * @param projectName    project scope (or null for global tags)
     * @param tagPaths       tag paths to subscribe (note that they must be absolute tag paths)
     * @param remove         if true, instead of adding the given paths, remove them.
     * @param fullDefinition if true, instead of adding or removing paths to the subscription set, clear the
     *                       existing set and define the full set to what is really intended.
     * @return CRC of the tag list of the subscription.
     */
    public long manageSubscriptions(HttpSession session, String projectName, List<TagPath> tagPaths, boolean remove, boolean fullDefinition) {
        // Subscription state is stored as an attribute of the HTTP session, so each session has at
        // most one listener.
        SessionListener proxy = (SessionListener) session.getAttribute(SESSION_PROXY_ID);
        if (proxy == null) {
            //if no subscription created and no paths given, just return
            if (tagPaths == null || tagPaths.isEmpty())
                return 0;

            //create proxy and save to session
            proxy = new SessionListener(session.getId());
            session.setAttribute(SESSION_PROXY_ID, proxy);
        }


        // Overwritten on every call. Later tag manager lookups use the most recent project name.
        proxy.projectName = projectName;


        // The order matters. shutdown() unsubscribes every current path and marks the listener
        // shut down. startup() then gives it an empty set and re-enables it. Calling startup()
        // alone would leave the old paths subscribed in the tag manager.
        if (fullDefinition) {
            LOGGER.debugf("Defining full subscription set for session.");

            //clear existing subscription if present
            proxy.shutdown();

            //restart the session
            proxy.startup();
        }

        // With an existing listener and null or empty paths, this returns the last CRC unchanged.
        return proxy.manage(tagPaths, remove);
    }

    public void cancelSubscription(HttpSession session, String projectname) {
        SessionListener proxy = (SessionListener) session.getAttribute(SESSION_PROXY_ID);

        if (proxy != null) {
            session.removeAttribute(SESSION_PROXY_ID);
            proxy.shutdown();
            LOGGER.debugf("Cancelled subscription for session '%s'.", projectname);
        }
    }

    /**
     * Notify event proxy that the client has reconnected, by restarting the subscription
     *
     * @param session
     */
    public void restart(HttpSession session) {
        SessionListener proxy = (SessionListener) session.getAttribute(SESSION_PROXY_ID);
        if (proxy != null) {
            proxy.restart();
        }
    }

    /**
     * Returns the number of subscribed tags for the given session (zero if the session has no subscriptions)
     *
     * @param session
     * @return The number of tags paths currently subscribed by the session.
     */
    public static int getSubscribedPathCountForSession(HttpSession session) {
        SessionListener proxy = (SessionListener) session.getAttribute(SESSION_PROXY_ID);
        if (proxy != null) {
            synchronized (proxy) {
                // Locks the listener, as manage and disconnect do. The set is null after
                // disconnect, which counts as zero.
                return proxy.getSubscribedPaths() == null ? 0 : proxy.getSubscribedPaths().size();
            }
        }

        return 0;
    }


    /**
     * Tag change listener and manager of tag subscriptions associated with an HTTP client session. On startup,
     * the subscription list is initialized.
     */
    protected static class SessionListener extends AbstractSessionLifecycleAttribute implements TagChangeListener {
        private static final long serialVersionUID = 1L;

        String projectName;
        String sessionId;
        PropertyChangePushNotification pendingEvent = new PropertyChangePushNotification();
        volatile boolean scheduled = false;
        Set<TagPath> subscribedPaths;
        boolean shutdown = false;
        long crc = 0;

        public SessionListener(String sessionId) {
            this.sessionId = sessionId;
            subscribedPaths = new HashSet<>();
        }

        protected TagManager getTagManager() {
            if (context == null)
                throw new IllegalStateException("Session listener has not been started.");

            // The project's tag manager is preferred. The gateway tag manager is the fallback when
            // no project tag manager is found.
            TagManager ret = context.getProjectManager().getProjectTagManager(projectName);
            if (ret == null)
                ret = context.getTagManager();

            return ret;
        }

        public Set<TagPath> getSubscribedPaths() {
            return subscribedPaths;
        }

        protected void shutdownSession() {
            LOGGER.debugf("Shutting down session, id=%s", sessionId);
            if (session != null)
                session.removeAttribute(SESSION_PROXY_ID);

            disconnect();
        }

        @Override
        protected void startup() {
            LOGGER.debugf("Tag session listener startup called by session manager, id=%s", sessionId);
            //reset the subscribed path list
            subscribedPaths = new HashSet<>();
            shutdown = false;
            scheduled = false;
        }

        @Override
        public void shutdown() {
            LOGGER.debugf("Tag session listener shut down by session manager, id=%s", sessionId);
            disconnect();
        }

        /**
         * Synchronized so that tagChanged and manage cannot run between the shutdown and the
         * startup.
         */
        private synchronized void restart() {
            //treat this as a restart
            shutdown();
            startup();
        }

        public long manage(List<TagPath> paths, boolean remove) {
            CompletableFuture<Void> op;

            synchronized (this) {
                if ((paths == null) || paths.isEmpty())
                    return crc;

                // After disconnect, and until startup, every call returns 0 and subscribes
                // nothing.
                if (shutdown) {
                    LOGGER.warnf("Attempted to manage already shut-down session subscription", sessionId);

                    return 0;
                }

                // Holds only paths whose membership actually changes. Duplicates, already
                // subscribed paths and unknown removals are never sent, so the list may be empty.
                List<TagPath> toSend = new ArrayList<>();
                if (remove) {
                    for (TagPath p : paths) {
                        if (subscribedPaths.remove(p)) {
                            toSend.add(p);
                        }
                    }
                    // The tag manager takes one listener per path, so this listener is repeated
                    // once for each path.
                    op = getTagManager().unsubscribeAsync(toSend, Collections.nCopies(toSend.size(), this));
                } else {
                    for (TagPath p : paths) {
                        if (!subscribedPaths.contains(p)) {
                            subscribedPaths.add(p);
                            toSend.add(p);
                        }
                    }
                    op = getTagManager().subscribeAsync(toSend, Collections.nCopies(toSend.size(), this));
                }

            }

            // The wait happens outside the lock, so tagChanged and pushMessage are not held off
            // while the tag manager completes.
            Futures.getSafe(op);

            // The CRC covers the whole subscribed set, not just this call's changes. It is kept
            // for later calls made without paths.
            crc = CRCUtil.crc(subscribedPaths);

            LOGGER.debugf("Subscription updated, session=%s, current subscription crc=%s, count=%s", sessionId, crc, subscribedPaths.size());
            LOGGER.tracef("Subscription set= %s", subscribedPaths);

            return crc;
        }


        protected synchronized void disconnect() {
            if (subscribedPaths != null && !subscribedPaths.isEmpty()) {
                // Copies the set before it is nulled below, and waits for the unsubscribe while
                // still holding the lock.
                Futures.getSafe(getTagManager().unsubscribeAsync(
                        new ArrayList<>(subscribedPaths),
                        Collections.nCopies(subscribedPaths.size(), this))
                );
            }
            // Leaves the listener unusable until startup(). manage returns 0, and tagChanged
            // throws.
            subscribedPaths = null;
            pendingEvent = null;
            shutdown = true;
            scheduled = false;
            crc = 0;
        }

        @Override
        public synchronized void tagChanged(TagChangeEvent e) throws InvalidListenerException {
            // Throwing InvalidListenerException tells the tag system to stop delivering to this
            // listener.
            if (shutdown)
                throw new InvalidListenerException(String.format("Session '%s' is no longer valid", sessionId));

            // disconnect nulls this and startup does not recreate it, so the first event after a
            // restart creates it.
            if (pendingEvent == null) {
                pendingEvent = new PropertyChangePushNotification();
            }

            pendingEvent.addValue(e);
            maybeSchedule();
        }

        @Override
        public SecurityContext getSecurityContext() {
            SecurityContext securityContext;
            // A null session means the web session has ended. No security levels apply, and no
            // reference location is added.
            if (session == null) {
                // this session has expired / been invalidated
                securityContext = SecurityContext.emptyContext();
            } else {
                Object userSessionAttribute = session.getAttribute("authUser");
                if (userSessionAttribute instanceof ClientReqSession.User user) {
                    ImmutableCollection<SecurityLevelConfig> securityLevels = user.getSecurityLevels();
                    securityContext = SecurityContext.fromSecurityLevels(securityLevels);
                } else {
                    securityContext = SecurityContext.emptyContext();
                }
            }

            TagReferenceLocation path = getTagReferenceLocation();
            return path != null ? securityContext.addTagReferencePath(path) : securityContext;
        }

        private @Nullable TagReferenceLocation getTagReferenceLocation() {
            if (session == null) {
                return null;
            } else {
                return TagSystemTagReferenceLocation.clientSub(session);
            }
        }

        protected void maybeSchedule() {
            // At most one push is queued at a time. Changes arriving during the delay build up in
            // pendingEvent and go out together.
            if (!scheduled && !shutdown) {
                //debounce 10 ms to avoid flooding client with push notifications
                scheduled = true;
                context.getExecutionManager().executeOnce(this::pushMessage, debounceMS);
            }
        }

        protected void pushMessage() {
            synchronized (this) {
                //send the change message
                scheduled = false;

                if (pendingEvent == null || shutdown)
                    return;

                // Swap in a fresh batch so that events added later go into the next push.
                PropertyChangePushNotification toSend = pendingEvent;
                pendingEvent = new PropertyChangePushNotification();
                if (session != null) {
                    LOGGER.tracef("Adding tag change push notification for session '%s', data: %s", sessionId, toSend);
                    session.addNotification("", "prop_sub_vals", toSend, (PushNotificationSerializer) TagChangeNotificationSerializer.INSTANCE);
                }
            }

            // With no web session left to receive pushes, shutdownSession unsubscribes every path.
            if (session == null) {
                //kill the subscription, since the web session has already been invalidated
                LOGGER.warnf("Tag change push notification triggered for unknown session '%s'", sessionId);
                shutdownSession();
            }
        }

        @Override
        public String toString() {
            return String.format("ClientSession[%s]", sessionId);
        }
    }
}
