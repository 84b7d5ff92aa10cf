/*
 * Keeps the gateway's live sessions in a synchronized map keyed by generated id, creates and
 * removes them, and publishes their count through a system status tag. startup must run before
 * createSession: it stores the context that new sessions start with, prepares the SecureRandom and
 * SHA-1 digest that generateSessionId needs, schedules the expiration reaper every 30000 ms and
 * registers session log properties. The reaper, sendNotification and the scope filter all work on
 * a snapshot list from findSessions, so sessions can be removed from the map while they loop. Each
 * add or remove refreshes the session-count tag, and shutdown unregisters the scheduled tasks and
 * stops the tags.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.event.DesignerResourceSessionEvent;
import com.garvozo.ignition.gateway.logging.LogPropertyDescriptorImpl;
import com.garvozo.ignition.gateway.logging.LogPropertyRegistry;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GatewaySessionManagerImpl implements GatewaySessionManager {

    private static final String NOTIFICATION_PROTOCOL = "GATEWAY_SESSION_NOTIFICATION_PROTO";

    // The collection of active sessions for this Context.
    protected final Map<String, GWSession> sessions;

    // The total number of times that we generated a duplicate session id to date.
    protected int duplicates = 0;

    // The minimum size for generated session identifiers.
    protected int sessionIdLength = 16;

    // The random number generator to use for session ID generation.
    protected Random random;
    // ------ Message Digest stuff
    protected MessageDigest digest;

    protected Logger log = Logger.getLogger("SessionManager");
    /**
     * Set only by startup, so it is null before that; shutdown checks for this case.
     */
    IgnitionGateway context;
    /**
     * Created here but only started in startup, which hands it the system tag provider.
     */
    SessionStatusTagManager statusTags;

    public GatewaySessionManagerImpl() {
        // The synchronized wrapper guards single calls only; iterating over its views must hold
        // the map's own lock, as findSessions and the session-id log property do.
        sessions = Collections.synchronizedMap(new HashMap<String, GWSession>());
        statusTags = new SessionStatusTagManager();
    }

    public GWSession createSession() {
        final GWSession session;

        // generateSessionId uses the random source and digest made in initRandom, so this fails if
        // startup has not run.
        session = new GWSession(generateSessionId());
        session.startup(context);

        // The session is put in the map only after its startup call, so lookups by id never return
        // one that has not started.
        sessions.put(session.getId(), session);

        log.debug("Created new session: " + session.getPublicId());

        // Writes the new map size into the session-count tag.
        statusTags.refresh();
        return session;
    }

    /**
     * Expects a session that is already invalidated; the assert is only checked when assertions
     * are enabled. The map is keyed by getId, while logs and events use the public id. Designer
     * sessions with a non-empty projectName attribute also post a destroy event after removal.
     */
    public void remove(GWSession session) {
        assert (!session.isValid());

        log.debug("Removing session: " + session.getPublicId());

        sessions.remove(session.getId());
        statusTags.refresh();

        if (session.isDesigner()) {
            String projectName = getProject(session);
            if (!projectName.isEmpty()) {
                context.getEventBus().post(DesignerResourceSessionEvent.destroy(projectName, session.getPublicId()));
            }
        }
    }

    private String getProject(GWSession session) {
        // defaultString turns a missing attribute into an empty string, which remove treats as no
        // project and posts no event.
        return StringUtils.defaultString((String) session.getAttribute("projectName"));
    }

    /**
     * Find a session by its id.
     *
     * @param id SessionId to find.
     * @return Session object or null
     */
    @Override
    public GWSession findSession(String id) {
        // Lookup uses the private session id that serves as the map key, not the public id.
        return sessions.get(id);
    }

    @Override
    public List<ClientReqSession> findSessions() {
        final ArrayList<ClientReqSession> list;

        // Copying the values under the map's lock keeps other threads from changing it mid-copy;
        // callers get their own list and may change it, which findSessions(int) relies on.
        synchronized (sessions) {
            list = new ArrayList<ClientReqSession>(sessions.values());
        }

        return list;
    }

    @Override
    public List<ClientReqSession> findSessions(int scope) {
        List<ClientReqSession> all = findSessions();
        Iterator<ClientReqSession> iter = all.iterator();

        while (iter.hasNext()) {
            // Scope is a bit mask and a session stays when it shares any bit with the filter, e.g.
            // session scope 0b0101 with filter 0b0100 gives 4 and stays, with filter 0b0010 gives
            // 0 and is dropped.
            if ((iter.next().getScope() & scope) == 0) {
                iter.remove();
            }
        }

        return all;
    }

    @Override
    public GWSession getSessionContext() {
        return Gateway.REQUEST_THREAD_LOCAL.get() != null ? Gateway.REQUEST_THREAD_LOCAL.get().getSession(false) : null;
    }

    // Send a notification to all sessions whose scope matches the given scope.
    @Override
    public void sendNotification(int scope, String moduleId, String messageType, Serializable message) throws Exception {
        // This local list is a snapshot, so sessions created while the loop runs get no
        // notification.
        List<ClientReqSession> sessions = findSessions();

        for (ClientReqSession session : sessions) {
            if ((session.getScope() & scope) != 0) {
                session.addNotification(moduleId, messageType, message);
            }
        }
    }

    public int getSessionCount() {
        return sessions.size();
    }

    public void startup(IgnitionGateway context) throws Exception {
        this.context = context;
        log.info("Starting up...");

        // Must come before the reaper or any session creation, since ids cannot be generated
        // without it.
        initRandom();

        // Add the expiry check handler
        this.context.getExecutionManager().register("SessionManager", "ExpirationReaper", new ExpirationReaper(), 30000);

        statusTags.start(this.context.getTagManager().getSystemTags());

        // Register the session related log properties
        LogPropertyRegistry mdcRegistry = this.context.getLoggingManager().getLogPropertyRegistry();
        mdcRegistry.register(new LogPropertyDescriptorImpl("request-origin"));
        mdcRegistry.register(new LogPropertyDescriptorImpl("session-id") {
            @Nonnull
            @Override
            public List<String> values() {
                // The stream walks the map's values view, so it runs inside the map's lock.
                synchronized (GatewaySessionManagerImpl.this.sessions) {
                    return GatewaySessionManagerImpl.this.sessions.values().stream().map(GWSession::getPublicId)
                            .collect(Collectors.toList());
                }
            }
        });
        mdcRegistry.register(new LogPropertyDescriptorImpl("session-user"));
        mdcRegistry.register(new LogPropertyDescriptorImpl("session-project") {
            @Nonnull
            @Override
            public List<String> values() {
                // Values for this property are the names of all project manifests, not the
                // projects of live sessions.
                return new ArrayList<>(GatewaySessionManagerImpl.this.context.getProjectManager().getProjectManifests()
                        .keySet());
            }
        });
    }

    public void readSessions() {
        statusTags.refresh();
    }

    private void initRandom() throws Exception {
        // getInstance throws if the platform has no SHA-1, and startup passes that exception on.
        random = new SecureRandom();

        // return a message Digest for the specified algorithm.
        digest = MessageDigest.getInstance("SHA-1");
    }

    /**
     * Runs every 30000 ms; it invalidates each valid session whose shouldExpire is true and then
     * drops it from the map and the tag.
     */
    private class ExpirationReaper implements Runnable {
        @Override
        public void run() {
            List<ClientReqSession> sessions = findSessions();

            if (sessions != null) {
                for (ClientReqSession crs : sessions) {
                    GWSession session = (GWSession) crs;
                    // Checking isValid first skips sessions invalidated elsewhere and keeps the
                    // precondition of remove.
                    if (session.isValid() && session.shouldExpire()) {
                        session.invalidate();
                        remove(session);
                    }
                }
            }
        }
    }

    /**
     * Gracefully terminate the active use of the public methods of this component. This method should be the last one called on a given instance of this
     * component.
     */
    public void shutdown() {
        log.info("Shutting down...");

        // When startup never ran the context is null and there is nothing to unregister or stop.
        if (context != null) {
            if (context.getExecutionManager() != null) {
                context.getExecutionManager().unRegisterAll("SessionManager");
            }

            statusTags.shutdown();
        }
    }

    /**
     * Generate a new session identifier.
     * <p>
     * Random bytes are hashed with the message digest, and the digest bytes are turned into an uppercase hexadecimal string until
     * sessionIdLength bytes have been used. If the result collides with an existing session id, a new one is generated.
     */
    protected synchronized String generateSessionId() {
        // Held under this object's lock because the shared digest and random source are not used
        // from two threads at once. Each round hashes the random bytes into a 20-byte SHA-1
        // digest; with sessionIdLength 16 the first 16 digest bytes are used, two hex characters
        // each, giving a 32-character id.
        byte[] random = new byte[16];
        int j;
        byte b1, b2;
        String result = null;
        StringBuffer buffer = new StringBuffer();

        do {
            int resultLenBytes = 0;

            // A non-null result means the previous id was already in the map, so the buffer
            // restarts and the collision is counted.
            if (result != null) {
                buffer = new StringBuffer();
                duplicates++;
            }

            while (resultLenBytes < this.sessionIdLength) {
                // After the first round this array holds the 20-byte digest, so later rounds hash
                // 20 random bytes rather than 16.
                this.random.nextBytes(random);
                // generate the digest
                random = digest.digest(random);

                for (j = 0; j < random.length && resultLenBytes < this.sessionIdLength; j++) {
                    // Masking before the shift gives 0 to 15 even for negative bytes, e.g. 0x3C
                    // yields b1 = 3 and b2 = 12, appended as "3C".
                    b1 = (byte) ((random[j] & 0xf0) >> 4);
                    b2 = (byte) (random[j] & 0x0f);

                    if (b1 < 10)
                        buffer.append((char) ('0' + b1));
                    else
                        buffer.append((char) ('A' + (b1 - 10)));

                    if (b2 < 10)
                        buffer.append((char) ('0' + b2));
                    else
                        buffer.append((char) ('A' + (b2 - 10)));

                    resultLenBytes++;
                }
            }

            // The loop repeats while the new id is already a key in the map.
            result = buffer.toString();
        } while (sessions.get(result) != null);

        return result;
    }

    /**
     * Defines one Int4 tag, Sessions/SessionCount, and sets it to the current map size on each
     * refresh.
     */
    private class SessionStatusTagManager extends AbstractGWSubStatusTagManager {
        private static final String SESSION_COUNT = "Sessions/SessionCount";

        @Override
        protected void setupTags() {
            cfg(SESSION_COUNT, DataType.Int4);
        }

        @Override
        public void refresh() {
            val(SESSION_COUNT, getSessionCount());
        }
    }

}
