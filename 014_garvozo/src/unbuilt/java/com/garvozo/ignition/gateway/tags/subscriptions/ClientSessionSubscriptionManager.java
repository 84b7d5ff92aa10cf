/*
 * Keeps tag subscriptions for each client HTTP session. A single shared manager stores a
 * SessionListener in each session under the "tag_sub" attribute, creating it lazily on the first
 * call that passes paths. The listener subscribes and unsubscribes paths with the project's tag
 * manager, falling back to the gateway tag manager, tracks the subscribed set, and returns a CRC
 * of that set so callers can compare it with their own. Tag change events are collected into one
 * pending notification and pushed to the session as "prop_sub_vals" after a 10 ms delay. Shutdown
 * unsubscribes every path and marks the listener dead, after which incoming events throw
 * InvalidListenerException.
 */
package com.garvozo.ignition.gateway.tags.subscriptions;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.tags.client.PropertyChangePushNotification;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.servlet.http.HttpSession;

public class ClientSessionSubscriptionManager {

    private static final String SESSION_PROXY_ID = "tag_sub";
    private static ClientSessionSubscriptionManager instance;
    private static final LoggerEx          LOGGER      = TagLoggers.SUBSCRIPTIONS_CSESSIONS;
    private static final int               debounceMS  = 10;
    GatewayContext context;

    private ClientSessionSubscriptionManager(GatewayContext context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept; contexts passed to later calls are ignored.
     */
    public static synchronized ClientSessionSubscriptionManager get(GatewayContext context) {
        if (instance == null)
            instance = new ClientSessionSubscriptionManager(context);

        return instance;
    }

    public long manageSubscriptions(HttpSession session, String projectName,
                                    List<TagPath> tagPaths, boolean remove,
                                    boolean fullDefinition) {
        SessionListener proxy = (SessionListener)session.getAttribute(SESSION_PROXY_ID);
        if (proxy == null) {
            // A session with no listener and no paths gets nothing created and a result of 0.
            if (tagPaths == null || tagPaths.isEmpty())
                //only create the proxy if paths are passed in
                return 0;

            proxy = new SessionListener(projectName, session.getId());
            session.setAttribute(SESSION_PROXY_ID, proxy);
        }

        // Shutting down and starting up clears and unsubscribes the old set, so the paths passed
        // to manage below become the whole subscription.
        if (fullDefinition) {
            LOGGER.debugf("Defining full subscription set for session.");

            proxy.shutdown();
            proxy.startup();
        }

        return proxy.manage(tagPaths, remove);
    }

    /**
     * The project name is used only in the log message.
     */
    public void cancelSubscription(HttpSession session, String projectname) {
        SessionListener proxy = (SessionListener)session.getAttribute(SESSION_PROXY_ID);

        if (proxy != null) {
            // The attribute is removed first so a later manageSubscriptions call creates a fresh
            // listener.
            session.removeAttribute(SESSION_PROXY_ID);
            proxy.shutdown();
            LOGGER.debugf("Cancelled subscription for session '%s'.", projectname);
        }
    }

    public void restart(HttpSession session) {
        SessionListener proxy = (SessionListener)session.getAttribute(SESSION_PROXY_ID);

        if (proxy != null) {
            proxy.restart();
        }
    }


    public List<TagPath> getSubscribedPathsForSession(HttpSession session) {
        SessionListener proxy = (SessionListener)session.getAttribute(SESSION_PROXY_ID);
        if (proxy != null) {
            // Copies under the listener's lock so the caller never iterates the set while manage
            // changes it; null when there is no listener or after disconnect cleared the set.
            synchronized (proxy) {
                return (proxy.getSubscribedPaths() == null ? null : new ArrayList<TagPath>(proxy.getSubscribedPaths()));
            }
        }

        return null;
    }


    /* --------------------------------------------------------------------------------------------------------------------*/
    /* ------------------------------------------------- Session Listener -------------------------------------------------*/
    /* --------------------------------------------------------------------------------------------------------------------*/

    protected static class SessionListener extends AbstractSessionLifecycleAttribute
        implements TagChangeListener {

        private static final long serialVersionUID = 1l;
        String projectName, sessionId;

        /**
         * Accumulates tag change events between pushes; swapped for a new one on each push.
         */
        PropertyChangePushNotification pendingEvent = new PropertyChangePushNotification();

        /**
         * Volatile so maybeSchedule sees the flag cleared by pushMessage on the executor thread.
         */
        volatile boolean scheduled = false;
        Set<TagPath> subscribedPaths;
        boolean shutdown = false;
        /**
         * CRC of the current subscribed set as of the last manage call; reset to 0 on disconnect.
         */
        long crc=0;

        public SessionListener(String projectName, String sessionId) {
            this.projectName = projectName;
            this.sessionId = sessionId;
            this.subscribedPaths = new HashSet<TagPath>();
        }

        protected TagManager getTagManager() {
            // context here is the listener's own, inherited from the session attribute base class,
            // not the manager's field.
            if (context == null)
                throw new IllegalStateException("Session listener has not been started.");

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
            // Revives a listener after disconnect, which had nulled the set and set shutdown;
            // pendingEvent stays null and is recreated by tagChanged.
            this.subscribedPaths = new HashSet<TagPath>();
            shutdown = false;
            scheduled = false;
        }

        @Override
        public void shutdown() {
            LOGGER.debugf("Tag session listener shut down by session manager, id=%s", sessionId);
            disconnect();
        }

        private synchronized void restart () {
            shutdown();
            startup();
        }

        //calls subscribe/unsub to the tag model/manager
        public long manage(List<TagPath> tagPaths, boolean remove) {
            CompletableFuture<Void> op;

            synchronized(this) {
                // Null or empty input changes nothing and returns the current CRC, so callers can
                // query it.
                if (tagPaths == null || tagPaths.isEmpty())
                    return crc;

                // A shut-down listener returns 0 and never subscribes.
                if (shutdown) {
                    LOGGER.warnf("Attempted to manage already shut-down session subscription", sessionId);
                    return 0;
                }

                if (remove) {
                    List<TagPath> toSend = new ArrayList<>();
                    for (TagPath p : tagPaths) {
                        // Only paths actually in the set are unsubscribed, and a path repeated in
                        // the input is sent once.
                        if (subscribedPaths.remove(p))
                            toSend.add(p);
                    }
                    // Each path is paired with this listener through a list of equal length.
                    op = getTagManager().unsubscribeAsync(toSend, Collections.nCopies(toSend.size(), this));
                }
                else {
                    List<TagPath> toSend = new ArrayList<>();
                    for (TagPath p : tagPaths) {
                        // Only new paths are sent: with {A} subscribed, adding [A, B, B] sends [B]
                        // and leaves {A, B}.
                        if (!subscribedPaths.contains(p)) {
                            subscribedPaths.add(p);
                            toSend.add(p);
                        }
                    }
                    op = getTagManager().subscribeAsync(toSend, Collections.nCopies(toSend.size(), this));
                }
            }
            // The wait happens after the lock is released, so tagChanged calls from the tag
            // manager are not blocked while the request completes.
            Futures.getSafe(op);
            crc = CRCUtil.crc(subscribedPaths);

            LOGGER.debugf("Subscription updated, session=%s, current subscription crc=%s, count=%s",
                    sessionId, crc, subscribedPaths.size());
            LOGGER.tracef("Subscription set= %s", subscribedPaths);

            return crc;
        }
        
        protected void disconnect() {
            synchronized(this) {
                // The set is copied so the unsubscribe request does not see it after it is nulled
                // below.
                if (subscribedPaths != null && !subscribedPaths.isEmpty()) {
                    Futures.getSafe(getTagManager().unsubscribeAsync(new ArrayList<>(subscribedPaths), Collections.nCopies(subscribedPaths.size(), this)));
                }
    
                // After this, getSubscribedPaths returns null and manage returns 0 until startup
                // runs again.
                subscribedPaths = null;
                pendingEvent = null;
                shutdown = true;
                scheduled = false;
                crc = 0;
            }
        }

        @Override
        public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
            synchronized(this) {
                // Signals to the caller that this listener must no longer receive events.
                if (shutdown)
                    throw new InvalidListenerException(String.format("Session '%s' is no longer valid", sessionId));

                if (pendingEvent == null)
                    pendingEvent = new PropertyChangePushNotification();

                pendingEvent.addValue(e);
                maybeSchedule();
            }
        }

        @Override
        public SecurityContext getSecurityContext() {
            SecurityContext securityContext;

            // Permissions come from the "authUser" session attribute; with no session or a value
            // of another type the context is empty.
            if(session == null) {
                securityContext = SecurityContext.emptyContext();
            } else {
                Object userSessionAttribute = session.getAttribute("authUser");

                if(userSessionAttribute instanceof ClientReqSession.User) {
                    ClientReqSession.User user = (ClientReqSession.User) userSessionAttribute;
                    ImmutableCollection<SecurityLevelConfig> securityLevels = user.getSecurityLevels();
                    securityContext = SecurityContext.fromSecurityLevels(securityLevels);
                } else {
                    securityContext = SecurityContext.emptyContext();
                }
            }

            return securityContext;
        }

        protected void maybeSchedule() {
            // Debounces pushes: events arriving before the scheduled push runs join the same
            // notification, so three changes within 5 ms yield one push.
            if (!scheduled && !shutdown) {
                scheduled = true;
                context.getExecutionManager().executeOnce(this::pushMessage, debounceMS);
            }
        }

        protected void pushMessage() {
            synchronized(this) {
                // Cleared first, so an event added after this point schedules a new push.
                scheduled = false;
                if (pendingEvent == null || shutdown)
                    return;

                // The filled notification is handed off and replaced, so later events go into the
                // next batch.
                final PropertyChangePushNotification toSend = pendingEvent;
                pendingEvent = new PropertyChangePushNotification();

                if (session != null) {
                    LOGGER.tracef("Adding tag change push notification for session '%s', data: %s", sessionId, toSend);
                    session.addNotification("", "prop_sub_vals", toSend);
                }
            }

            // If the session is gone, the listener shuts itself down, which unsubscribes all its
            // paths.
            if (session == null) {
                LOGGER.warnf("Tag change push notification triggered for unknown session '%s'", sessionId);
                shutdownSession();
            }
        }

        @Override
        public String toString() {
            return String.format("ClientSession[%s]",sessionId);
        }
    }
}
