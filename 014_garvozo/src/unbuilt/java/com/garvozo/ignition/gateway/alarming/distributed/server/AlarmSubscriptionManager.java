/*
 * Serves remote alarm subscriptions, each of which listens to all local alarm events, keeps those
 * of one tag provider and pushes them through a message queue to a callback on the requesting
 * server. createSubscription registers a subscription in a synchronized map and starts it on the
 * execution manager. Starting creates the queue, adds the listener, then sends the provider's full
 * current status as the first update. Each delivery the remote side accepts pushes expiry an hour
 * ahead, while an error, a rejection or an expired subscription cancels it, which removes it from
 * the map and drops its listener and queue.
 */
package com.garvozo.ignition.gateway.alarming.distributed.server;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.AlarmListenerEx;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmSubscriptionUpdate;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AlarmSubscriptionManager {
    /**
     * Empty path registers the listener for all alarms; the same instance is passed to
     * removeListener so the registration matches.
     */
    private static final QualifiedPath ALL_ALARMS = new QualifiedPath();
    /**
     * One hour; touchExpiration resets the window after each delivery the remote side accepts.
     */
    private static final long EXPIRATION_MS = TimeUnit.HOURS.toMillis(1);

    private GatewayContext context;
    private LoggerEx logger;

    /**
     * Synchronized because creation, validation, delivery callbacks and cancellation can run on
     * different threads.
     */
    private Map<UUID, Subscription> subscriptions;

    public AlarmSubscriptionManager(GatewayContext context, LoggerEx logger) {
        this.context = context;
        this.logger = logger;
        this.subscriptions = Collections.synchronizedMap(new HashMap<>());
    }

    public void shutdown() {
        // Iteration over a synchronized map's view needs the map's own lock, held here for the
        // whole loop and clear.
        synchronized (subscriptions) {
            subscriptions.values().forEach(s -> s.shutdown());
            subscriptions.clear();
        }
    }

    public UUID createSubscription(ServerId sourceServer, String callbackIntent, String targetTagProvider) {
        Subscription sub = new Subscription(sourceServer, callbackIntent, targetTagProvider);
        logger.debugf("Created subscription '%s', for tag provider '%s', from: [%s, %s]", sub.getId(), targetTagProvider, sourceServer, callbackIntent);
        // Registered before start is scheduled, so a validate or cancel that arrives during
        // startup finds it.
        subscriptions.put(sub.getId(), sub);

        // Start runs later on another thread, so the id is returned before the queue exists or the
        // first update is sent.
        context.getExecutionManager().executeOnce(() -> sub.start());
        return sub.getId();
    }

    public boolean validateSubscription(UUID subscriptionId) {
        Subscription sub = subscriptions.get(subscriptionId);

        logger.debugf("Checking validity of '%s'. Present? %s Valid? %s", subscriptionId, sub != null, sub != null && sub.isValid());
        // An expired or stopped subscription is cancelled here as well, so it leaves the map and
        // this returns false.
        if (sub != null && !sub.isValid()) {
            cancelSubscription(subscriptionId);
            sub = null;
        }

        return sub != null;
    }

    public void cancelSubscription(UUID subscriptionId) {
        Subscription s = subscriptions.remove(subscriptionId);
        if (s != null)
            s.shutdown();
        logger.debugf("Cancelling subscription '%s'. Subscription found? %s", subscriptionId, s == null ? "no" : "yes");
    }

    protected class Subscription implements AlarmListenerEx {
        ServerId sourceServer;
        String callback;
        String tagProvider;

        UUID id;

        long expiration;

        /**
         * Together with expiration, decides isValid; set true at construction and false by
         * shutdown.
         */
        boolean started = false;

        MessageQueue queue;

        public Subscription(ServerId sourceServer, String callbackIntent, String targetTagProvider) {
            id = UUID.randomUUID();
            this.sourceServer = sourceServer;
            this.callback = callbackIntent;
            this.tagProvider = targetTagProvider;
            this.started = true;
            touchExpiration();
        }

        protected void touchExpiration() {
            expiration = System.currentTimeMillis() + EXPIRATION_MS;
        }

        public boolean isValid() {
            // A subscription created at time T stays valid until T + 3,600,000 ms unless an
            // accepted delivery resets the window first.
            return started && System.currentTimeMillis() < expiration;
        }

        public UUID getId() {
            return id;
        }

        public ServerId getSourceServer() {
            return sourceServer;
        }

        public String getCallback() {
            return callback;
        }

        public String getTagProvider() {
            return tagProvider;
        }

        public void start() {
            logger.debugf("[%s] Starting subscription.", id);
            // The queue is created before the listener is added, because each event reaching the
            // listener is sent through it.
            queue = context.getGatewayAreaNetworkManager().getServer(sourceServer).createQueue(new Properties());
            context.getAlarmManager().addListener(ALL_ALARMS, this);
            long start = System.currentTimeMillis();
            logger.debugf("[%s] Alarm listener added, starting full query", id);
            // The listener is added before this query, so a change during the query is still sent,
            // even if the snapshot also includes it.
            AlarmFilter filter = new AlarmFilterBuilder().providerFilter(tagProvider).build();
            AlarmQueryResult res = context.getAlarmManager().queryStatus(filter);
            logger.debugf("[%s] Full status retrieved in %s, %d initial events found", id, FormatUtil.formatDurationSince(start), res.size());
            sendUpdate(new AlarmSubscriptionUpdate(id, res));
            logger.debugf("[%s] Subscription startup complete.", id);
        }

        public void shutdown() {
            // Cleared first so any later sendUpdate sees an invalid subscription instead of using
            // a queue being destroyed.
            started = false;
            context.getAlarmManager().removeListener(ALL_ALARMS, this);
            if (queue != null) {
                context.getGatewayAreaNetworkManager().getServer(sourceServer).destroyQueue(queue);
                queue = null;
            }
        }

        protected boolean isOurProvider(AlarmEvent evt) {
            // Matches on the event's "prov" path component regardless of case, so "Default"
            // matches a target of "default".
            return TypeUtilities.equalsIgnoreCase(evt.getSource().getPathComponent("prov"), tagProvider);
        }

        @Override
        public void onActive(AlarmEvent evt) {
            if (isOurProvider(evt)) {
                queueUpdate(evt);
            }
        }

        @Override
        public void onClear(AlarmEvent evt) {
            if (isOurProvider(evt)) {
                queueUpdate(evt);
            }
        }

        @Override
        public void onAcknowledge(AlarmEvent evt) {
            if (isOurProvider(evt)) {
                queueUpdate(evt);
            }
        }

        @Override
        public void onShelved(AlarmEvent evt) {
            if (isOurProvider(evt)) {
                queueUpdate(evt);
            }
        }

        @Override
        public void onFinished(AlarmEvent evt) {
            if (isOurProvider(evt)) {
                // Works on a copy so the shared event is untouched, and marks it cleared and
                // acknowledged so the remote side sees it as finished.
                AlarmEvent copy = new BasicAlarmEvent(evt);
                if (!evt.isCleared()) {
                    copy.clear(new EventData(evt.getClearedData()));
                }
                if (!evt.isAcked()) {
                    copy.acknowledge(new EventData(evt.getAckData()));
                }
                queueUpdate(copy);
            }
        }

        @Override
        public boolean includeInitialEvents() {
            return true;
        }

        protected void queueUpdate(AlarmEvent evt) {
            sendUpdate(new AlarmSubscriptionUpdate(id, evt));
        }

        protected void sendUpdate(AlarmSubscriptionUpdate update) {
            // Reads the queue, so this relies on start having created it.
            logger.tracef("Sending update: %s. Current queue size: %s", update, queue.getStatus().getPendingTasks());
            try {
                if (!isValid()) {
                    logger.debugf("Received alarm event on invalid subscription listener. Cancelling subscription.");
                    // Removing from the map also shuts the subscription down; the direct shutdown
                    // call still runs when another path removed it already.
                    cancelSubscription(id);
                    shutdown();
                } else {
                    // Delivery is asynchronous; the callback is handed the remote reply or an
                    // error once the call completes.
                    queue.call(callback, update, (result, err) -> {
                        // a failed delivery may come without a result
                        boolean good = result != null && (Boolean) result;
                        logger.tracef("Received [%s,%s] for update %s", result, err, update);
                        if (err != null) {
                            logger.error(toString() + " Error delivering remote alarm subscription update, subscription will be cancelled", err);
                            good = false;
                        } else if (!good) {
                            logger.error("Failure code received from remote alarm subscription, subscription will be cancelled " + toString());
                        }
                        // Only a reply of true counts as success; an error, false or no reply
                        // cancels the subscription, and success extends its expiration.
                        if (!good) {
                            cancelSubscription(id);
                        } else {
                            touchExpiration();
                        }
                    });
                }
            } catch (Exception err) {
                logger.error("Error posting alarm subscription update for subscription '" + toString() + "'", err);
                // A failure while posting, before any reply, cancels the subscription the same
                // way.
                cancelSubscription(id);
            }
        }

        @Override
        public String toString() {
            return String.format("[id=%s, server=%s, tagprovider=%s, callback=%s]", id, sourceServer, tagProvider, callback);
        }
    }
}
