/*
 * Tracks email acknowledgement links, each tying a random id to one user, the alarm events sent to
 * that user and a callback. initialize creates the static instance and get returns it.
 * registerEvents stores a link and returns its id, and getEvents lists the events still pending
 * under that id. acknowledgeEvents matches incoming event ids against the link, drops the matched
 * ones (or the whole link once all match) and reports them to the callback. A task that runs every
 * minute removes links older than 60 minutes, and every access to the map locks the manager
 * instance.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class EmailAckManager {
    /**
     * Set only by initialize, and null before the first call.
     */
    private static EmailAckManager INSTANCE;

    public static synchronized void initialize(GatewayContext context) {
        INSTANCE = new EmailAckManager(context);
    }

    public static synchronized EmailAckManager get() {
        return INSTANCE;
    }

    private EmailAckManager(GatewayContext context) {
        // Schedules the cleanup with a one-minute period; it prunes the same alarmCallbackLinks
        // map that the public methods use.
        context.getExecutionManager().registerAtFixedRate("EmailAckManager", "OrphanedAcknowledgementCleanup", new OrphanedAcknowledgementCleanup(), 1, TimeUnit.MINUTES);
    }

    private class OrphanedAcknowledgementCleanup implements Runnable {
        @Override
        public void run() {
            // nanoTime matches createdAtNanos and gives ages that wall-clock changes do not
            // affect.
            long now = System.nanoTime();

            // Takes the same lock as the synchronized public methods, so pruning never interleaves
            // with register or acknowledge.
            synchronized (EmailAckManager.this) {
                Iterator<AlarmCallbackLink> iterator = alarmCallbackLinks.values().iterator();

                while (iterator.hasNext()) {
                    AlarmCallbackLink awaiting = iterator.next();

                    // The conversion truncates: 61.5 minutes becomes 61 and the link is removed,
                    // while 60.9 becomes 60 and the link stays, so a link goes at the first run
                    // after 61 whole minutes.
                    long minutesElapsed = TimeUnit.MINUTES.convert(now - awaiting.createdAtNanos, TimeUnit.NANOSECONDS);
                    if (minutesElapsed > 60) {
                        // Removing through the iterator avoids ConcurrentModificationException on
                        // the HashMap's values view.
                        iterator.remove();
                    }
                }
            }
        }
    }

    private class AlarmCallbackLink {
        /**
         * Fixed at construction and read only by the cleanup task.
         */
        private final long createdAtNanos = System.nanoTime();

        /**
         * Keyed by each event's own id, so duplicate ids in the input list keep the last event.
         */
        private final Map<UUID, AlarmEvent> eventsById = Maps.newHashMap();
        private final String id;
        private final User user;
        private final EmailResponseCallback callback;

        private AlarmCallbackLink(User user, List<AlarmEvent> alarmEvents, EmailResponseCallback callback) {
            this.user = user;
            this.callback = callback;

            // The id is built from 33 SecureRandom bytes passed to Base64.encodeBytes.
            byte[] bytes = new byte[33];
            SECURE_RANDOM.nextBytes(bytes);
            id = Base64.encodeBytes(bytes, 24);


            for (AlarmEvent alarmEvent : alarmEvents) {
                eventsById.put(alarmEvent.getId(), alarmEvent);
            }
        }

        String getId() {
            return id;
        }
    }


    private final Map<String, AlarmCallbackLink> alarmCallbackLinks = Maps.newHashMap();

    /**
     * Registers the set of events to be acknowledged for the provided user. Returns an acknowledgement ID that can be used to acknowledge some or all of the events.
     */
    public synchronized String registerEvents(User user, List<AlarmEvent> alarmEvents, EmailResponseCallback callback) {
        AlarmCallbackLink link = new AlarmCallbackLink(user, alarmEvents, callback);
        // If the new id equals an existing key, put replaces the older link.
        alarmCallbackLinks.put(link.getId(), link);
        return link.getId();
    }

    /**
     * Attempts to acknowledge the set of {@code events}
     */
    public synchronized boolean acknowledgeEvents(String ackId, Collection<UUID> events, String notes) {
        // Unknown, fully acknowledged or expired ids return false without calling the callback.
        AlarmCallbackLink link = alarmCallbackLinks.get(ackId);

        if (link == null) {
            return false;
        } else {
            Set<UUID> eventIds = new HashSet<UUID>();
            for (AlarmEvent ev : link.eventsById.values()) {
                eventIds.add(ev.getId());
            }
            // Intersects the requested ids with the pending ones; for pending {a,b,c} and request
            // {b,d} it gives {b}, and since 1 is not 3, only b is removed.
            Set<UUID> acknowledged = new HashSet<UUID>(events);
            acknowledged.retainAll(eventIds);

            if (acknowledged.size() == eventIds.size()) {
                // We acknowledged all of the events associated with the link, we can get rid of the acknowledgement link
                alarmCallbackLinks.remove(ackId);
            } else {
                link.eventsById.keySet().removeAll(acknowledged);
            }

            // Runs while holding this manager's lock, with only the matched ids. This set may be
            // empty. The callback's answer says whether the acknowledgement went through.
            return link.callback.responseReceived(link.user, notes, acknowledged);
        }
    }

    public synchronized List<AlarmEvent> getEvents(String ackId) {
        List<AlarmEvent> alarmEvents = new ArrayList<AlarmEvent>();

        // An unknown id gives an empty list rather than null, and the result is always a new list.
        if (alarmCallbackLinks.containsKey(ackId)) {
            alarmEvents.addAll(alarmCallbackLinks.get(ackId).eventsById.values());
        }

        return alarmEvents;
    }

    /**
     * A single generator serves every link id.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    public interface EmailResponseCallback {

        /**
         * Receives the link's user, the caller's notes and the matched ids; its return value
         * becomes acknowledgeEvents's result.
         */
        boolean responseReceived(User user, String notes, Collection<UUID> eventIds);

    }

}
