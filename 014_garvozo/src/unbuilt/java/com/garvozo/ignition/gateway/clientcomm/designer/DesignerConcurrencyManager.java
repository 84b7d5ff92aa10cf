/*
 * Tracks which designer sessions hold which resources in each project and tells gateway sessions
 * about changes. startup registers the manager on the gateway event bus and shutdown unregisters
 * it. Events are dispatched by type: UPDATE and SYNC store a session's resources in that project's
 * ProjectSessions, and DESTROY removes one session and drops the project once it is empty. Each
 * ProjectSessions collects changed and removed ids, and its Notifier schedules a single delayed
 * push that broadcasts them. SYNC also answers its caller at once with every other session's
 * resources.
 */
package com.garvozo.ignition.gateway.clientcomm.designer;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.concurrency.DesignerConcurrencyMessage;
import com.garvozo.ignition.designer.concurrency.ResourceSession;
import com.garvozo.ignition.gateway.event.DesignerResourceSessionEvent;
import com.garvozo.ignition.gateway.event.DesignerResourceSessionEvent.DestroyEvent;
import com.garvozo.ignition.gateway.event.DesignerResourceSessionEvent.SyncEvent;
import com.garvozo.ignition.gateway.event.DesignerResourceSessionEvent.UpdateEvent;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.GWSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DesignerConcurrencyManager {

    private final GatewayContext context;
    /**
     * Project name to its tracker; entries are created on demand and removed when their last
     * session goes.
     */
    private Map<String, ProjectSessions> projectSessions = new HashMap<>();
    private LoggerEx log = LoggerEx.newBuilder().build("DesignerConcurrency");

    public DesignerConcurrencyManager(GatewayContext context) {
        this.context = context;
    }

    @Subscribe
    public void onDesignerSessionEvent(DesignerResourceSessionEvent event) {
        log.debugf("Received Designer session event type %s", event.getType());
        // Each type is cast to its matching subclass; an unexpected type throws
        // IllegalArgumentException.
        switch (event.getType()) {
            case UPDATE:
                onUpdate((UpdateEvent) event);
                break;

            case DESTROY:
                onDestroy((DestroyEvent) event);
                break;

            case SYNC:
                onSync((SyncEvent) event);
                break;

            default:
                throw new IllegalArgumentException("Unknown SessionEvent " + event);
        }
    }

    private void onUpdate(UpdateEvent event) {
        String projectName = event.getProjectName();
        getProjectSessions(projectName).update(event.getUpdate());
    }

    private void onSync(SyncEvent event) {
        GWSession gwSession = event.getGwSession();
        log.debugf("Syncing with session %s", gwSession.getPublicId());

        String projectName = event.getProjectName();
        // The caller's own resources are recorded first, which also queues a broadcast to the
        // other sessions.
        getProjectSessions(projectName)
                .update(event.getCurrentResources());

        // filter out the caller's own session
        ArrayList<ResourceSession> syncUpdate = new ArrayList<>();
        // The caller is matched by comparing its public id with each ResourceSession id. The list
        // is a copy taken under the project's lock.
        getProjectSessions(projectName)
                .getSessions().stream()
                .filter(s -> !gwSession.getPublicId().equals(s.getId()))
                .forEach(syncUpdate::add);

        String json = DesignerConcurrencyMessage.fromResources(syncUpdate);
        // This reply goes straight to the caller, outside the batched Notifier.
        gwSession.addNotification("ignition","designer-concurrency-sync", json);
    }

    private void onDestroy(DestroyEvent event) {
        String projectName = event.getProjectName();
        // An unknown project gets an empty tracker here, which the check below then shuts down and
        // removes at once.
        ProjectSessions sessions = getProjectSessions(projectName);
        sessions.remove(event.getPublicId());

        // Once the last session is gone, shutdown clears the pending sets, so nothing is left for
        // the scheduled push to send.
        if (sessions.isEmpty()) {
            sessions.shutdown();
            projectSessions.remove(projectName);
        }
    }

    private ProjectSessions getProjectSessions(String projectName) {
        return projectSessions.computeIfAbsent(projectName, p -> new ProjectSessions(context));
    }

    public void startup() {
        context.getEventBus().register(this);
    }

    public void shutdown() {
        context.getEventBus().unregister(this);
        // Each tracker's shutdown takes only its own lock, so the trackers can be cleared in
        // parallel.
        projectSessions.values().parallelStream().forEach(ProjectSessions::shutdown);
        projectSessions.clear();
    }

    // delays or coalesces notifications to all gateway sessions
    private static class ProjectSessions {

        private final GatewayContext context;

        // current active sessions by id
        Map<String, ResourceSession> sessions = new HashMap<>();
        /**
         * Ids whose resources changed since the last push. update adds to this set and remove
         * takes an id out, so an id is never in both sets.
         */
        HashSet<String> sessionsUpdated = new HashSet<>();
        /**
         * Ids removed since the last push; a later update for the same id takes it out again.
         */
        HashSet<String> sessionsRemoved = new HashSet<>();
        Notifier notifier = new Notifier();
        /**
         * Guards the session map, both pending sets and Notifier.nextUpdate.
         */
        final Object updateLock = new Object();

        private final LoggerEx log = LoggerEx.newBuilder().build("DesignerConcurrency.ProjectSessions");

        private ProjectSessions(GatewayContext context) {
            this.context = context;
        }

        void update(ResourceSession session) {
            synchronized (updateLock) {
                String sessionId = session.getId();
                log.debug("Updating resources for session: " + sessionId);
                ResourceSession previousSession = sessions.get(sessionId);
                // The newest object is always stored, but a push is scheduled only when the
                // resources differ. A first update for an id, where the previous value is null,
                // always counts as a change.
                sessions.put(sessionId, session);
                sessionsRemoved.remove(sessionId);
                if (resourcesChanged(previousSession, session)) {
                    sessionsUpdated.add(sessionId);
                    notifier.notifySessions();
                }
            }
        }

        private boolean resourcesChanged(ResourceSession session1, ResourceSession session2) {
            if (session1 == null && session2 == null) {
                return false;
            }
            if (session1 == null || session2 == null) {
                return true;
            }
            // Resources are compared with Objects.equals, so equal collections in different
            // objects count as unchanged.
            return !Objects.equals(session1.getResources(), session2.getResources());
        }

        void remove(String sessionId) {
            synchronized (updateLock) {
                log.debug("Removing session: " + sessionId);
                sessions.remove(sessionId);
                sessionsUpdated.remove(sessionId);
                sessionsRemoved.add(sessionId);
                // Every removal schedules a push, even for an id that was never recorded.
                notifier.notifySessions();
            }
        }

        public boolean isEmpty() {
            return sessions.isEmpty();
        }

        public void shutdown() {
            notifier.shutdown();
        }

        public List<ResourceSession> getSessions() {
            synchronized (updateLock) {
                return new ArrayList<>(sessions.values());
            }
        }

        class Notifier {
            /**
             * Non-null while a push is scheduled, so further notifications before it runs are
             * merged into that one push.
             */
            Runnable nextUpdate;

            void notifySessions() {
                // Safe to test and set here because every caller already holds updateLock.
                if (nextUpdate == null) {
                    nextUpdate = () -> {
                        synchronized (updateLock) {
                            sendUpdates();
                            // This is cleared inside the lock, so any change after this run
                            // schedules a new one.
                            nextUpdate = null;
                        }
                    };
                    // One run is scheduled with a delay of 3000, in whatever unit the execution
                    // manager uses.
                    context.getExecutionManager().executeOnce(nextUpdate, 3000);
                }
            }

            private void sendUpdates() {

                // Skip the update push when the only updated session is also the only session.
                boolean somethingToUpdate = !sessionsUpdated.isEmpty() &&
                        (sessionsUpdated.size() != 1 || sessions.size() != 1 ||
                                !sessionsUpdated.stream().findFirst().map(id -> sessions.containsKey(id)).orElse(false));

                // The update push is skipped when nobody else would receive it. For example,
                // sessions {A} with updated {A} sends nothing, while sessions {A,B} with updated
                // {A} sends A.
                if (somethingToUpdate && !sessions.isEmpty()) {
                    ArrayList<ResourceSession> updates = new ArrayList<>(sessionsUpdated.size());
                    // Every updated id is still in sessions, because remove takes ids out of
                    // sessionsUpdated.
                    sessionsUpdated.forEach(id -> updates.add(sessions.get(id)));
                    log.debugf("Pushing %d session updates", updates.size());
                    try {
                        context.getGatewaySessionManager().sendNotification(
                                2,
                                "ignition",
                                "designer-concurrency-resource-update", DesignerConcurrencyMessage.fromResources(updates));
                    } catch (Exception e) {
                        log.error("Error sending UPDATE notification: ", e);
                    }
                }
                // Removals are sent only while some session remains. A copy is sent because the
                // set is cleared just below.
                if (!sessionsRemoved.isEmpty() && !sessions.isEmpty()) {
                    log.debugf("Pushing %d session removals", sessionsRemoved.size());
                    try {
                        context.getGatewaySessionManager().sendNotification(
                                2,
                                "ignition",
                                "designer-concurrency-remove", new HashSet<>(sessionsRemoved));
                    } catch (Exception e) {
                        log.error("Error sending REMOVE notification: ", e);
                    }
                }
                // Both sets are cleared whether the sends succeeded or not, so a failed push is
                // not retried.
                sessionsUpdated.clear();
                sessionsRemoved.clear();
            }

            /**
             * The scheduled run is not cancelled; when it runs, it finds empty sets and sends
             * nothing.
             */
            public void shutdown() {
                synchronized (updateLock) {
                    sessionsUpdated.clear();
                    sessionsRemoved.clear();
                }
            }
        }
    }
}
