/*
 * Serves alarm subscriptions requested by remote gateways. Each Subscription listens to the local
 * alarm manager, keeps only events of one tag provider, and sends them through a per-server
 * message queue to the remote callback intent. createSubscription replaces any earlier
 * subscription from the same server and provider, then starts the new one asynchronously with a
 * full status query of that provider. Subscriptions share the manager's synchronized map and its
 * set of non-subscribable providers. A subscription stays valid while it is started, its provider
 * is not flagged, and less than one hour has passed since creation or the last successful
 * delivery; failures and cancellation remove it from the map and detach its listener.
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
import com.garvozo.ignition.gateway.alarming.evaluation.Alarm;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AlarmSubscriptionManager {

    /**
     * Diagnostic labels attached to every message that queueUpdate sends.
     */
    public static final String DIAG_ID_SYSTEM = "Alarm Query Provider Service";
    public static final String DIAG_ID_TASK = "Dispatch Alarm Events";
    public static final String DIAG_ID_DESCR = "Dispatches alarm events to a remote alarm subscription";

    /**
     * Returned by createSubscription when the requested provider is flagged as non-subscribable;
     * it is never stored in the subscription map.
     */
    public static final UUID INVALID_SUBSCRIPTION_ID = new UUID(0, 0);
    /**
     * Name under which each remote server's queue is looked up and created, so all subscriptions
     * from one server share one queue.
     */
    private static final String ALARM_SUB_QUEUE_ID = "_almSubscriptionQueue_";
    
    /**
     * Listener registration key shared by start() and shutdown(); removal must use the same path
     * the listener was added under.
     */
    private static final QualifiedPath ALL_ALARMS = new QualifiedPath();
    /**
     * Lifetime of a subscription without a successful delivery; touchExpiration moves the deadline
     * this far past the current time.
     */
    private static final long EXPIRATION_MS = TimeUnit.HOURS.toMillis(1);
    
    private final GatewayContext context;

    /**
     * Lazily creates the single manager; getOrCreate is synchronized so concurrent first calls
     * build one instance, and any context passed on later calls is ignored.
     */
    private static class InstanceHolder {
        private static AlarmSubscriptionManager INSTANCE;

        private synchronized static AlarmSubscriptionManager getOrCreate(GatewayContext context) {
            if (INSTANCE == null) {
                INSTANCE = new AlarmSubscriptionManager(context);
            }
            return INSTANCE;
        }
    }
    
    private final LoggerEx logger = LoggerEx.newBuilder().build("GatewayNetwork.Local.Alarms.SubscriptionManager");
    /**
     * Active subscriptions keyed by their random ID; iterating the synchronized map's views needs
     * the map's own lock, as shutdown, createSubscription and dispatchAlarmEvents do.
     */
    private final Map<UUID, Subscription> subscriptions = Collections.synchronizedMap(new HashMap<>());
    
    // Lower-cased names of providers that are not in subscribe mode; subscription requests for them are refused.
    private final Set<String> nonSubscribableProviders = Collections.synchronizedSet(new HashSet<>());
    
    public static AlarmSubscriptionManager getOrCreateInstance(GatewayContext context) {
        return InstanceHolder.getOrCreate(context);
    }
    
    private AlarmSubscriptionManager(GatewayContext context) {
        this.context = context;
    }
    
    public void shutdown() {
        // Holding the map lock blocks puts and lookups during shutdown; each Subscription.shutdown
        // detaches its listener before the map is emptied.
        synchronized (subscriptions) {
            subscriptions.values().forEach(Subscription::shutdown);
            subscriptions.clear();
        }
    }
    
    /**
     * Returns the new subscription's ID, or INVALID_SUBSCRIPTION_ID if the provider is flagged.
     * Provider names match ignoring case, so a request for 'Default' replaces the same server's
     * earlier 'default' subscription.
     */
    public UUID createSubscription(
        ServerId sourceServer,
        String callbackIntent,
        String targetTagProvider,
        int remoteVersion) 
    {
        // we only allow one subscription per remote server + remote tag provider pair. So if one exists, close it.
        UUID existingId = null;
        // The search runs under the map lock because it walks the entry view; the cancel happens
        // after the lock is released.
        synchronized (subscriptions) {
            for (Map.Entry<UUID, Subscription> entry : subscriptions.entrySet()) {
                Subscription subscription = entry.getValue();
                ServerId serverId = subscription.getSourceServer();
                String tagProvider = subscription.getTagProvider();
                
                if(serverId.equals(sourceServer) && tagProvider.equalsIgnoreCase(targetTagProvider)) {
                    existingId = entry.getKey();
                    break;
                }
            }
        }
        // The earlier subscription is cancelled before the provider check, so a refused request
        // still leaves that server and provider with no subscription.
        if (existingId != null) {
            cancelSubscription(existingId);
        }
        
        if (isNonSubscribableProvider(targetTagProvider)) {
            logger.warnf("Ignoring subscription request for alarm provider '%s' on server '%s'. " +
                    "This provider must been in subscribe mode to be eligible.", targetTagProvider, sourceServer);
            return INVALID_SUBSCRIPTION_ID;
        }
        
        // The server's existing queue is reused and one is created only when absent, so
        // remoteVersion only affects the queue built for the first subscription from that server.
        MessageQueue queue = context.getGatewayNetworkManager().getServer(sourceServer)
            .getQueue(ALARM_SUB_QUEUE_ID)
            .orElseGet(() -> createQueue(sourceServer, remoteVersion));
        
        // The new Subscription is already valid: started begins true and the constructor sets the
        // expiration.
        Subscription sub = new Subscription(sourceServer, callbackIntent, targetTagProvider, queue);

        logger.debugf("Created alarm subscription '%s', for tag provider '%s', from: [%s, %s]",
            sub.getId(), targetTagProvider, sourceServer, callbackIntent);

        // Stored before start() is scheduled, so validateSubscription and dispatchAlarmEvents can
        // find it while the initial query is still running.
        subscriptions.put(sub.getId(), sub);
        // start() runs asynchronously so the initial query does not block the caller
        context.getExecutionManager().executeOnce(sub::start);
        
        return sub.getId();
    }
    
    /**
     * Builds the properties for a synchronous AlarmSubscriptionQueue; the queue reads
     * USE_EXT_DOC_CODEC in its constructor, so remoteVersion 3 yields "true" and 4 yields "false".
     */
    private MessageQueue createQueue(ServerId sourceServer, int remoteVersion) {
        Properties updateQueueProps = new Properties();
        updateQueueProps.setProperty("name", AlarmSubscriptionManager.ALARM_SUB_QUEUE_ID);
        updateQueueProps.setProperty("synchronous", "true");
        updateQueueProps.setProperty("friendlyName", "Alarm Event Publishing");
        updateQueueProps.setProperty("description", "Dispatches alarm subscription updates to remote alarm subscribers");
        updateQueueProps.setProperty("impl", AlarmSubscriptionQueue.class.getName());
        // remote servers older than version 4 need the extended document codec
        updateQueueProps.setProperty(AlarmSubscriptionQueue.USE_EXT_DOC_CODEC,
            Boolean.toString(remoteVersion < 4));

        return context.getGatewayNetworkManager().getServer(sourceServer).createQueue(updateQueueProps);
    }
    
    /**
     * Returns true only for a known ID whose subscription is still valid; a known but invalid
     * subscription is cancelled here, so a false answer also removes it.
     */
    public boolean validateSubscription(UUID subscriptionId) {
        Subscription sub = subscriptions.get(subscriptionId);
        logger.debugf("Checking validity of '%s'. Present? %s Valid? %s",
            subscriptionId, sub != null, sub != null && sub.isValid());
    
        if (sub != null && !sub.isValid()) {
            cancelSubscription(subscriptionId);
            sub = null;
        }
        
        return sub != null;
    }
    
    public void cancelSubscription(UUID subscriptionId) {
        // Removing first makes a second cancel of the same ID a harmless no-op that only logs;
        // shutdown then detaches the listener.
        Subscription s = subscriptions.remove(subscriptionId);

        if (s != null) {
            s.shutdown();
            logger.debugf("Cancelling alarm subscription '%s' for server '%s' and tag provider '%s'. Subscription found? yes", 
                subscriptionId, s.getSourceServer().toDescriptiveString(), s.getTagProvider());
        } else {
            logger.debugf("Cancelling alarm subscription '%s'. Subscription found? no", subscriptionId);
        }
    }
    
    /**
     * Lower-casing on add, remove and lookup makes the flags case-insensitive; flagging a provider
     * also makes its existing subscriptions fail isValid at their next update.
     */
    public void addNonSubscribableProvider(String providerName) {
        nonSubscribableProviders.add(providerName.toLowerCase());
    }
    
    public void removeNonSubscribableProvider(String providerName) {
        nonSubscribableProviders.remove(providerName.toLowerCase());
    }
    
    private boolean isNonSubscribableProvider(String providerName) {
        return nonSubscribableProviders.contains(providerName.toLowerCase());
    }
    
    /**
     * Routes a batch to every subscription whose provider equals the event's provider path
     * component, ignoring case; events without that component group under the empty string.
     * Grouping itself is case-sensitive: events from 'A', 'a' and 'B' form three groups, and a
     * subscription for 'a' receives the 'A' group and the 'a' group as two separate updates.
     */
    public void dispatchAlarmEvents(List<AlarmEvent> events) {
        if (subscriptions.isEmpty()) {
            return;
        }

        // group alarm events by alarm provider name
        Map<String, List<AlarmEvent>> eventsByProvider = events.stream()
            .collect(Collectors.groupingBy(event -> StringUtils.defaultString(event.getSource().getPathComponent("prov")), Collectors.toList()));

        // iterate over each provider name and its group of alarm events
        for (var entry : eventsByProvider.entrySet()) {
            String providerName = entry.getKey();
            List<AlarmEvent> providerEvents = entry.getValue();

            List<Subscription> matchingSubscriptions;
            // Matches are copied under the lock and sent outside it, so queueUpdate, which may
            // cancel and remove subscriptions, never runs during map iteration.
            synchronized (subscriptions) {
                // filter all subscriptions to just these with the provider
                matchingSubscriptions = subscriptions.values().stream()
                    .filter(sub -> sub.getTagProvider().equalsIgnoreCase(providerName))
                    .toList();
            }
            // forward the group of events to the matching subscription
            matchingSubscriptions.forEach(sub -> sub.queueUpdate(providerEvents));
        }
    }
    
    
    /**
     * Holds one remote request's state and receives local alarm events as an AlarmListenerEx;
     * every outgoing update is tagged with its id so the shared per-server queue can keep
     * subscriptions apart.
     */
    protected class Subscription implements AlarmListenerEx {
        private final UUID id;
        private final ServerId sourceServer;
        private final String callback;
        private final String tagProvider;
        private final MessageQueue queue;
        /**
         * Source paths of newly registered alarms waiting for a delayed query; guarded by
         * synchronizing on the list itself.
         */
        private final List<QualifiedPath> pendingPaths;

        /**
         * Epoch milliseconds after which isValid fails; set at construction and after each
         * successful delivery.
         */
        private long expiration;
        /**
         * Starts true, so the subscription counts as valid even before start() runs; only
         * shutdown() clears it.
         */
        private boolean started = true;
        
        public Subscription(
            ServerId sourceServer, 
            String callbackIntent,
            String targetTagProvider, 
            MessageQueue msgQueue) 
        {
            this.id = UUID.randomUUID();
            this.pendingPaths = new ArrayList<>();
            this.sourceServer = sourceServer;
            this.callback = callbackIntent;
            this.tagProvider = targetTagProvider;
            this.queue = msgQueue;
            touchExpiration();
        }
        
        protected void touchExpiration() {
            expiration = System.currentTimeMillis() + EXPIRATION_MS;
        }
        
        /**
         * Checked before every send; a false result makes queueUpdate cancel the subscription.
         */
        public boolean isValid() {
            return started 
                && System.currentTimeMillis() < expiration
                && !isNonSubscribableProvider(tagProvider);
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
        
        /**
         * The listener is added before the full status query, so alarm changes during the query
         * still arrive through the listener callbacks.
         */
        public void start() {
            logger.debugf("[%s] Starting alarm subscription.", id);

            // we register the subscription as a listener on the AlarmManager under the root path;
            // events of other providers are filtered out by isOurProvider().
            context.getAlarmManager().addListener(ALL_ALARMS, this);

            long start = System.currentTimeMillis();
            logger.debugf("[%s] Alarm listener added, starting full query", id);

            AlarmFilter filter = new AlarmFilterBuilder().providerFilter(new String[]{tagProvider}).build();

            AlarmQueryResult res = context.getAlarmManager()
                .queryStatus(filter);

            logger.debugf("[%s] Full status retrieved in %s, %d initial events found",
                id, FormatUtil.formatDurationSince(start), res.size());

            // Sends the query result as one update holding every current alarm of the provider.
            queueUpdate(res);

            logger.debugf("[%s] Subscription startup complete.", id);
        }
        
        /**
         * Marks the subscription invalid and detaches the listener, but leaves the map entry,
         * which only cancelSubscription removes.
         */
        public void shutdown() {
            started = false;
            context.getAlarmManager().removeListener(ALL_ALARMS, this);
        }
        
        /**
         * Compares the event's provider path component with this subscription's provider ignoring
         * case; every listener callback uses it to drop events of other providers.
         */
        protected boolean isOurProvider(AlarmEvent evt) {
            return TypeUtilities.equalsIgnoreCase(
                evt.getSource().getPathComponent("prov"),
                tagProvider
            );
        }

        @Override
        public void onActive(AlarmEvent evt) {
            if(isOurProvider(evt))
                queueUpdate(evt);
        }

        @Override
        public void onClear(AlarmEvent evt) {
            if(isOurProvider(evt))
                queueUpdate(evt);
        }

        @Override
        public void onAcknowledge(AlarmEvent evt) {
            if(isOurProvider(evt))
                queueUpdate(evt);
        }

        @Override
        public void onShelved(AlarmEvent evt) {
            if(isOurProvider(evt))
                queueUpdate(evt);
        }

        @Override
        public void onFinished(AlarmEvent evt) {
            if(isOurProvider(evt)) {
                // a finished event is sent as both cleared and acknowledged
                AlarmEvent copy = new BasicAlarmEvent(evt);

                if(!evt.isCleared()) {
                    copy.clear(new EventData(evt.getClearedData()));
                }

                if(!evt.isAcked()) {
                    copy.acknowledge(new EventData(evt.getAckData()));
                }

                queueUpdate(copy);
            }
        }

        @Override
        public boolean includeInitialEvents() {
            return true;
        }
        
        /**
         * Wraps one event in a one-element list.
         */
        protected void queueUpdate(AlarmEvent evt) {
            queueUpdate(List.of(evt));
        }

        /**
         * Checks validity, wraps the events with this subscription's id and calls the queue; the
         * delivery result arrives later in the callback, and any exception while posting cancels
         * the subscription. Afterwards the events' source paths leave pendingPaths, so alarms just
         * delivered are not queried again by runQuery.
         */
        protected void queueUpdate(List<AlarmEvent> alarmEvents) {
            logger.tracef("[%s] Sending alarm event(s) %s. Current queue size: %s",
                id, alarmEvents, queue.getStatus().getPendingTasks());

            try {
                if (!isValid()) {
                    // The subscription has expired, was shut down, or its provider is no longer
                    // in subscribe mode. Cancel the subscription.
                    logger.debugf("Received alarm event on invalid subscription listener. Cancelling subscription.");
                    cancelSubscription(id);
                    // short circuit the rest of this method, the event is now useless.
                    shutdown();
                    return;
                }

                // we wrap the alarm events in this AlarmEventsHolder record
                // so that if the events are merged with others in the queue,
                // the destination still knows which Subscription the events belong to
                AlarmEventsHolder theEvents = new AlarmEventsHolder(id, alarmEvents);
                
                DiagnosticIdentifier diagnosticId = DiagnosticIdentifier.create()
                    .system(DIAG_ID_SYSTEM)
                    .task(DIAG_ID_TASK)
                    .description(DIAG_ID_DESCR);
                
                Message msg = Message.MessageBuilder.newMessage(callback)
                    .data(theEvents)
                    .diagnosticId(diagnosticId)
                    .build();
    
                // r is the remote reply and t any failure; only Boolean.TRUE without an error
                // counts as success, so a null or false reply cancels the subscription.
                queue.call(msg, (r, t) -> {
                    boolean good = Boolean.TRUE.equals(r);

                    logger.tracef("Received [%s,%s] for alarm events %s", r, t, theEvents.alarmEvents());

                    if (t != null) {
                        logger.error(this +
                            " Error delivering remote alarm subscription update, subscription will be cancelled", t);
                        good = false;
                    } else if (!good) {
                        logger.error("Failure code received from remote alarm subscription, " +
                            "subscription will be cancelled " + this);
                    }

                    // Any error invalidates the subscription; the remote side has to subscribe again.
                    if (!good) {
                        cancelSubscription(id);
                    } else {
                        // If it's still valid, extend the expiration!
                        touchExpiration();
                    }
                });
            } catch (Exception e) {
                logger.error("Error posting alarm subscription update for subscription '" + this + "'", e);
                cancelSubscription(id);
            }

            // remove the sources of the sent events from the pending paths.
            synchronized (pendingPaths) {
                alarmEvents.forEach(evt -> pendingPaths.remove(evt.getSource()));
            }
        }
        
        @Override
        public String toString() {
            return String.format("[id=%s, server=%s, tagprovider=%s, callback=%s]", id, sourceServer, tagProvider, callback);
        }

        /**
         * Example: three alarms of this provider registered in one call schedule one runQuery 10
         * seconds later covering all three paths; alarms of other providers are skipped.
         */
        @Override
        public void alarmRegistered(List<Alarm> alarms) {
            // Registered alarm paths are accumulated and handled by a single delayed query,
            // so that many registrations at once (like on startup) only cause one query.
            for (Alarm alarm : alarms) {
                QualifiedPath source = alarm.getPath();

                if (TypeUtilities.equalsIgnoreCase(source.getPathComponent("prov"), tagProvider)) {
                    synchronized (pendingPaths) {
                        if(pendingPaths.isEmpty()) {
                            logger.debugf("[%s] Alarm registered with path='%s', query has been scheduled for execution", id, source);
                            // A query is scheduled only when the list goes from empty to
                            // non-empty, so a non-empty list means a query is already pending.
                            context.getExecutionManager().executeOnce(this::runQuery, 10000L);
                        } else {
                            logger.debugf("[%s] Alarm registered with path='%s', query is already scheduled", id, source);
                        }

                        pendingPaths.add(source);
                    }
                }
            }
        }

        /**
         * Queries the current status of the pending paths for this provider and sends the result.
         * The snapshot is removed afterwards instead of clearing the list, so paths added during
         * the query stay pending and schedule another run 10 seconds later.
         */
        private void runQuery() {
            // The size only sets the initial capacity; the copy itself is taken under the lock.
            List<QualifiedPath> currentPendingPaths = new ArrayList<>(pendingPaths.size());

            synchronized (pendingPaths) {
                currentPendingPaths.addAll(pendingPaths);
            }

            if (!currentPendingPaths.isEmpty()) {
                long start = System.currentTimeMillis();
                AlarmFilter filter = new AlarmFilterBuilder()
                    .sourceFilter(currentPendingPaths)
                    .providerFilter(new String[]{tagProvider})
                    .build();

                AlarmQueryResult res = context.getAlarmManager()
                    .queryStatus(filter);

                logger.debugf("[%s] Alarm status retrieved in %s, %d events found",
                    id, FormatUtil.formatDurationSince(start), res.size());

                queueUpdate(res);
                synchronized (pendingPaths) {
                    pendingPaths.removeAll(currentPendingPaths);
                    if (!pendingPaths.isEmpty()) {
                        context.getExecutionManager().executeOnce(this::runQuery, 10000L);
                    }
                }
            } else {
                logger.debugf("runFullQuery() called, but there are no registered alarms to process. " +
                    "They may have been previously processed.");
            }
        }
    }
    
    // we wrap a list of alarm events in a record so that if the event is merged with others in queue,
    // the destination Subscription still knows which Subscription the alarm event belongs to.
    public record AlarmEventsHolder(UUID subscriptionId, List<AlarmEvent> alarmEvents) {
        @Override
        public @NotNull String toString() {
            return "AlarmEventsHolder{" +
                   "subscriptionId=" + subscriptionId +
                   ", alarmEvents=" + alarmEvents +
                   '}';
        }
    }
}
