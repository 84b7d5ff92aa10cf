/*
 * Tracks live gateway client sessions in a synchronized map keyed by session ID, and keeps a
 * "Sessions/SessionCount" system tag equal to the map size by refreshing it after every add or
 * remove. Sessions leave the map through remove(), which is reached from three paths: a periodic
 * expiration reaper, a license listener that drops designer sessions when designers become
 * unlicensed, and a redundancy listener that drops every session when this node stops being
 * Active. Each path calls invalidate() before remove(), because remove() asserts the session is
 * already invalid. startup() must run before sessions are created, since it supplies the gateway
 * context they and the listeners depend on.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.event.DesignerResourceSessionEvent;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.licensing.LicenseUtil;
import com.garvozo.ignition.gateway.logging.LogPropertyDescriptorImpl;
import com.garvozo.ignition.gateway.logging.LogPropertyRegistry;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewaySessionManagerImpl implements GatewaySessionManager {
    /**
     * Passed as the length argument to AuthUtil.generateRandomBase64String for each new session
     * ID.
     */
    private static final int SESSION_ID_LEN = 32;

    /**
     * Keyed by GWSession.getId(), while log lines and the "session-id" log property use
     * getPublicId() instead. Any iteration over its views must hold the map's own lock, as the
     * synchronized blocks below do.
     */
    protected final Map<String, GWSession> sessions;
    protected Logger log = LoggerFactory.getLogger("SessionManager");

    /**
     * Null until startup() runs; createSession, remove and the listeners all read it.
     */
    IgnitionGateway context;

    SessionStatusTagManager statusTags;

    private final LicenseStateUpdateListener licenseStateUpdateListener = new LicenseStateUpdateListenerImpl();
    private final RedundancyStateListener redundancyStateListener = new RedundancyStateListenerImpl();

    public GatewaySessionManagerImpl() {
        sessions = Collections.synchronizedMap(new HashMap<>());
        statusTags = new SessionStatusTagManager();
    }

    /**
     * The session is started with the context before it is put in the map, so lookups never return
     * a session that has not had startup() called.
     */
    public GWSession createSession() {
        GWSession session = new GWSession(generateSessionId());
        session.startup(context);
        sessions.put(session.getId(), session);

        log.debug("Created new session: {}", session.getPublicId());

        statusTags.refresh();

        return session;
    }
    
    /**
     * Callers must invalidate the session first; the reaper and both listeners do so and skip
     * sessions that are already invalid. The count tag is refreshed after removal, so it reports
     * the smaller size.
     */
    public void remove(GWSession session) {
        assert !session.isValid();
        
        log.debug("Removing session: {}", session.getPublicId());
        sessions.remove(session.getId());
        statusTags.refresh();

        // Posts a resource cleanup event upon session destruction (designer only)
        if (session.isDesigner()) {
            String projectName = getProject(session);
            // The project name comes back as "" when the attribute is missing, so in that case no
            // destroy event is posted.
            if (!projectName.isEmpty()) {
            	String publicId = session.getPublicId();
                context.getEventBus().post(new DesignerResourceSessionEvent.DestroyEvent(projectName, publicId));
            }
        }
    }

    private String getProject(GWSession session) {
        // The "projectName" attribute must be a String or null; defaultString turns null into "".
        return StringUtils.defaultString((String) session.getAttribute("projectName"));
    }

    @Override
    public GWSession findSession(String id) {
        // Returns null for an unknown or already removed ID.
        return sessions.get(id);
    }

    @Override
    public @NonNull List<ClientReqSession> findSessions() {
        // The copy is taken while holding the map's lock, as iterating a synchronizedMap view
        // requires. Callers get a snapshot they can change or walk while other threads add or
        // remove sessions.
        synchronized (sessions) {
            return new ArrayList<>(sessions.values());
        }
    }

    @Override
    public @NonNull List<ClientReqSession> findSessions(int scope) {
        List<ClientReqSession> all = findSessions();
        // Keeps a session when its scope shares any bit with the argument: a session of scope 3
        // passes a filter of 2 (3 & 2 = 2), and a session of scope 1 fails it (1 & 2 = 0).
        all.removeIf(clientReqSession -> (clientReqSession.getScope() & scope) == 0);
        return all;
    }

    @Override
    public <T> void sendNotification(int scope, String moduleId, String messageType, T message,
        PushNotificationSerializer<T> serializer) throws Exception {
        // Walks a snapshot, so sessions created during the loop get no notification. An exception
        // from addNotification stops the loop, and the sessions after it are not notified.
        for (ClientReqSession session : findSessions()) {
            if ((session.getScope() & scope) != 0) {
                session.addNotification(moduleId, messageType, message, serializer);
            }
        }
    }

    public void sendNotification(int scope, String moduleId, String messageType) throws Exception {
        for (ClientReqSession session : findSessions()) {
            if ((session.getScope() & scope) != 0) {
                session.addNotification(moduleId, messageType);
            }
        }
    }

    /**
     * Runs on the schedule set in startup(). It works on a snapshot so that remove() can change
     * the map during the loop. The isValid() check means a session another path already
     * invalidated is not invalidated twice.
     */
    private class ExpirationReaper implements Runnable {
        @Override
        public void run() {
            List<ClientReqSession> clientReqSessions = findSessions();
            for(ClientReqSession crs : clientReqSessions) {
            	GWSession session = (GWSession)crs;
                if (session.isValid() && session.shouldExpire()) {
                    session.invalidate();
                    remove(session);
                }
            }
        }
    }

    public int getSessionCount() {
        return sessions.size();
    }

    private class SessionStatusTagManager extends AbstractGWSubStatusTagManager {
    	private static final String SESSION_COUNT = "Sessions/SessionCount";

        @Override
        protected void setupTags() {
            cfg(SESSION_COUNT, DataType.Int4);
        }

        @Override
        public void refresh() {
            // Writes the current map size, so every caller that changes the map calls this
            // afterwards.
            val(SESSION_COUNT, getSessionCount());
        }
    }
    
    private class LicenseStateUpdateListenerImpl implements LicenseStateUpdateListener {
        @Override
        public void licenseStateUpdated(LicenseStateUpdateEvent unused) {
            // Nothing happens on a license change unless designers are unlicensed after it.
            if (LicenseUtil.isDesignerUnlicensed(context)) {
                // scope 2 selects designer sessions
                List<ClientReqSession> clientReqSessions = findSessions(2);
                for(ClientReqSession crs : clientReqSessions) {
                	GWSession session = (GWSession)crs;
                    if (session.isValid()) {
                        session.invalidate();
                        remove(session);
                    }
                }
            }
        }
    }
    
    private class RedundancyStateListenerImpl extends RedundancyStateAdapter {
        @Override
        public void redundancyStateChanged(RedundancyState newState) {
            ActivityLevel activityLevel = newState.getActivityLevel();
            // Any level other than Active invalidates and removes every session, not only those of
            // one scope.
            if (!ActivityLevel.Active.equals(activityLevel)) {
                List<ClientReqSession> clientReqSessions = findSessions();
                for(ClientReqSession crs : clientReqSessions) {
                	GWSession session = (GWSession)crs;
                    if (session.isValid()) {
                        session.invalidate();
                        remove(session);
                    }
                }
            }
        }
    }

    public void startup(IgnitionGateway context) throws Exception {
        // The context is stored before listeners and the reaper are registered, because their
        // callbacks reach remove(), which uses the context to post events.
        this.context = context;
        context.getLicenseManager().addPlatformLicenseStateUpdateListener(licenseStateUpdateListener);
        context.getRedundancyManager().addRedundancyStateListener(redundancyStateListener);

        log.info("Starting up...");
        // The owner name "SessionManager" must match the one shutdown() passes to unRegisterAll.
        // The last argument is 30 * 1000 = 30000.
        this.context.getExecutionManager().register(
                "SessionManager",
                "ExpirationReaper",
                new ExpirationReaper(),
                30 * 1000);
        
        statusTags.start(this.context.getTagManager().getSystemTags());

        LogPropertyRegistry mdcRegistry = this.context.getLoggingManager().getLogPropertyRegistry();
        mdcRegistry.register(new LogPropertyDescriptorImpl("request-origin"));
        mdcRegistry.register(new LogPropertyDescriptorImpl("session-id") {
            @Override
            public @NonNull List<String> values() {
                // Holds the map's lock while streaming its values, the same rule findSessions()
                // follows.
                synchronized (sessions) {
                    return sessions.values().stream()
                        .map(GWSession::getPublicId)
                        .collect(Collectors.toList());
                }
            }
        });
        mdcRegistry.register(new LogPropertyDescriptorImpl("session-user"));
        mdcRegistry.register(new LogPropertyDescriptorImpl("session-project") {
            @Override
            public @NonNull List<String> values() {
                // Offers the keys of the project manager's manifest map as the known values of
                // this property.
                return new ArrayList<>(GatewaySessionManagerImpl.this.context.getProjectManager().getManifests().keySet());
            }
        });
    }

    public void readSessions() {
        // Only rewrites the session count tag; the map is left unchanged.
        statusTags.refresh();
    }

    public void shutdown() {

        log.info("Shutting down...");

        // Without a prior startup() the context is null and only the log line runs. Each manager
        // is null-checked on its own, so a partly built context still has the rest cleaned up.
        if (context != null) {
            LicenseManager licenseManager = context.getLicenseManager();
            if (licenseManager != null) {
                licenseManager.removePlatformLicenseStateUpdateListener(licenseStateUpdateListener);
            }

            RedundancyManager redundancyManager = context.getRedundancyManager();
            if (redundancyManager != null) {
                redundancyManager.removeRedundancyStateListener(redundancyStateListener);
            }

            if (context.getExecutionManager() != null) {
                context.getExecutionManager().unRegisterAll("SessionManager");
            }
            statusTags.shutdown();
        }
    }

    /**
     * Draws random IDs until one is not already a key in the map. The method locks on this
     * instance, which is a different lock from the map's own.
     */
    protected synchronized String generateSessionId() {
        String result;
        do {
            result = AuthUtil.generateRandomBase64String(SESSION_ID_LEN);
        } while (sessions.get(result) != null);
        return result;
    }

}
