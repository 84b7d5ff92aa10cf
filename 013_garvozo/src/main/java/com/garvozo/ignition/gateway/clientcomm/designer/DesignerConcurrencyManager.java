/*
 * Tracks, per project, which resources each Designer session has open and pushes changes out
 * through the gateway's sessions. Events reach onDesignerSessionEvent only after startup registers
 * this object on the event bus, and it routes update, destroy and sync events to a ProjectSessions
 * object created lazily per project name. Each ProjectSessions records changed and removed session
 * ids under one lock. Its Notifier batches those ids into one delayed push, so a burst of edits
 * yields one update notification and one removal notification. A sync answers only the requesting
 * session, with every other session's state.
 */
package com.garvozo.ignition.gateway.clientcomm.designer;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.concurrency.DesignerConcurrencyMessage;
import com.garvozo.ignition.designer.concurrency.ResourceSession;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.event.DesignerResourceSessionEvent;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DesignerConcurrencyManager {
    private final GatewayContext context;
    /**
     * Keyed by project name; an entry appears on the first event for a project and is dropped when
     * its last session is removed.
     */
    private final Map<String, ProjectSessions> projectSessions = new HashMap<>();

    private final LoggerEx log;

    public DesignerConcurrencyManager(GatewayContext context) {
        this.context = context;
        log = LoggerEx.newBuilder().build("DesignerConcurrency");
    }

    /**
     * Event types other than the three checked below are logged and otherwise ignored.
     */
    @Subscribe
    public void onDesignerSessionEvent(DesignerResourceSessionEvent event) {
        log.debugf("Received Designer session event type %s", event.getClass().getSimpleName());
        if (event instanceof DesignerResourceSessionEvent.UpdateEvent update) {
            onUpdate(update);
        } else if (event instanceof DesignerResourceSessionEvent.DestroyEvent destroy) {
            onDestroy(destroy);
        } else if (event instanceof DesignerResourceSessionEvent.SyncEvent sync) {
            onSync(sync);
        }
    }

    private void onUpdate(DesignerResourceSessionEvent.UpdateEvent event) {
        String projectName = event.projectName();
        getProjectSessions(projectName).update(event.update());
    }

    private void onSync(DesignerResourceSessionEvent.SyncEvent event) {
        ClientReqSession gwSession = event.session();
        log.debugf("Syncing with session %s", gwSession.getPublicId());

        String projectName = event.projectName();
        // The requester's own state is stored before the snapshot is taken and is then filtered
        // out by public id, so the reply lists only other sessions: with sessions a, b and c and
        // requester b, the reply holds a and c.
        getProjectSessions(projectName).update(event.getCurrentResources());
        var syncUpdate = new java.util.ArrayList<ResourceSession>();
        getProjectSessions(projectName).getSessions().stream()
            .filter(s -> !gwSession.getPublicId().equals(s.getId()))
            .forEach(syncUpdate::add);

        JsonObject json = DesignerConcurrencyMessage.fromResources(syncUpdate);
        // Only the requesting session gets this notification.
        gwSession.addNotification("ignition",
            "designer-concurrency-sync",
            json,
            PushNotificationSerializer.ofString(JsonElement::toString));
    }

    private void onDestroy(DesignerResourceSessionEvent.DestroyEvent event) {
        String projectName = event.projectName();
        // computeIfAbsent means a destroy for an unknown project creates an entry, which is empty
        // after the removal and is discarded again below.
        ProjectSessions sessions = getProjectSessions(projectName);
        sessions.remove(event.publicId());
        if (sessions.isEmpty()) {
            // shutdown clears the pending id sets, so the push that remove just scheduled finds
            // nothing to send.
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
        // Unregistering first stops new events from reaching project entries while they are shut
        // down and cleared.
        context.getEventBus().unregister(this);
        projectSessions.values().parallelStream()
            .forEach(ProjectSessions::shutdown);
        projectSessions.clear();
    }

    private static class ProjectSessions {
        private final GatewayContext context;
        /**
         * Latest state per session id; each update replaces the stored session wholesale.
         */
        Map<String, ResourceSession> sessions = new HashMap<>();
        /**
         * These two sets hold the ids changed and removed since the last push and are emptied
         * after each push.
         */
        HashSet<String> sessionsUpdated = new HashSet<>();
        HashSet<String> sessionsRemoved = new HashSet<>();
        Notifier notifier = new Notifier();
        /**
         * Guards sessions, both id sets and the Notifier's pending runnable; the scheduled push
         * takes it too, so it never sees a half-applied change.
         */
        final Object updateLock = new Object();
        private final LoggerEx log;

        private ProjectSessions(GatewayContext context) {
            this.context = context;
            this.log = LoggerEx.newBuilder().build("DesignerConcurrency.ProjectSessions");
        }

        void update(ResourceSession session) {
            synchronized (updateLock) {
                String sessionId = session.getId();
                log.debug("Updating resources for session: " + sessionId);
                ResourceSession previousSession = sessions.get(sessionId);
                sessions.put(sessionId, session);
                // A session that reports again before the next push is no longer announced as
                // removed.
                sessionsRemoved.remove(sessionId);

                // Only a change in resources marks the session, so repeated identical updates
                // schedule nothing.
                if (resourcesChanged(previousSession, session)) {
                    sessionsUpdated.add(sessionId);
                    notifier.notifySessions();
                }
            }
        }

        /**
         * A null previous session means a new one, which counts as a change; otherwise the
         * resources() values are compared with equals.
         */
        private boolean resourcesChanged(ResourceSession session1, ResourceSession session2) {
            if (session1 == null && session2 == null) {
                return false;
            } else if (session1 == null || session2 == null) {
                return true;
            } else {
                return !Objects.equals(session1.resources(), session2.resources());
            }
        }

        void remove(String sessionId) {
            synchronized (updateLock) {
                log.debug("Removing session: " + sessionId);
                sessions.remove(sessionId);
                sessionsUpdated.remove(sessionId);
                sessionsRemoved.add(sessionId);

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
            Runnable nextUpdate;

            /**
             * Always called while holding updateLock. Only one push is pending at a time: while
             * nextUpdate is set, further calls just add to the sets the pending run will read, and
             * that run clears nextUpdate under the lock so the next change schedules a fresh run
             * after a delay of 3000.
             */
            void notifySessions() {
                if (nextUpdate == null) {
                    nextUpdate = () -> {
                        synchronized (updateLock) {
                            sendUpdates();
                            nextUpdate = null;
                        }
                    };

                    context.getExecutionManager().executeOnce(nextUpdate, 3000);
                }
            }

            private void sendUpdates() {
                /*
                 * When there is one and only one session and it is the one that was updated, the update would
                 * only echo that user's own work back to them, so it is skipped.
                 * With more than one session, edits are assumed to be distinct and are pushed out.
                 */
                var somethingToUpdate = !sessionsUpdated.isEmpty()
                    && !(sessionsUpdated.size() == 1
                            && sessions.size() == 1
                            && sessionsUpdated.stream().findFirst().map(id -> sessions.containsKey(id)).orElse(false));
                if (somethingToUpdate && !sessions.isEmpty()) {
                    // Every id in sessionsUpdated is still a key of sessions, because remove drops
                    // the id from the updated set.
                    var updates = new ArrayList<ResourceSession>(sessionsUpdated.size());
                    sessionsUpdated.forEach(id -> updates.add(sessions.get(id)));
                    log.debugf("Pushing %d session updates", updates.size());
                    try {
                        context.getGatewaySessionManager().sendNotification(2,
                                "ignition",
                                "designer-concurrency-resource-update",
                                DesignerConcurrencyMessage.fromResources(updates),
                                PushNotificationSerializer.ofString(JsonElement::toString));
                    } catch (Exception e) {
                        log.error("Error sending UPDATE notification: ", e);
                    }
                }

                // Removals are skipped once this project has no sessions left.
                if (!sessionsRemoved.isEmpty() && !sessions.isEmpty()) {
                    log.debugf("Pushing %d session removals", sessionsRemoved.size());
                    try {
                        context.getGatewaySessionManager().sendNotification(2,
                                "ignition",
                                "designer-concurrency-remove",
                                new HashSet<>(sessionsRemoved),
                                ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationSerializer());
                    } catch (Exception e) {
                        log.error("Error sending REMOVE notification: ", e);
                    }
                }

                // Both sets are cleared even when a send threw, so a failed push is not retried.
                sessionsUpdated.clear();
                sessionsRemoved.clear();
            }

            /**
             * Only pending ids are cleared; a run that is already scheduled still fires and finds
             * nothing to push.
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
