/*
 * Mirrors a remote server's alarm state locally, keeping one subscription per remote provider that
 * the remote server pushes alarm updates into. Registering a provider creates a
 * ProviderSubscription, which registers itself as a message receiver and then asks the remote
 * service for a subscription id on the executor. Updates carrying that id are applied to the
 * subscription's event model, re-mapped to each linked local provider and dispatched. Queries and
 * acknowledgements are answered from those models. Validation runs once a minute and whenever the
 * service becomes Available; if the remote side refuses a subscription, the provider is dropped
 * and switched to direct querying.
 */
package com.garvozo.ignition.gateway.alarming.distributed.client;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmEventModel;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmQueryProviderService;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmSubscriptionUpdate;
import com.garvozo.ignition.gateway.alarming.distributed.server.AlarmSubscriptionManager;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class SubscribedRemoteAlarmQueryProvider extends AbstractRemoteAlarmQueryProvider {

    /**
     * One lock shared by every ProviderSubscription of this instance. It guards the handoff of
     * currentSubId, creating and pendingUpdates between receive and the end of subscription
     * creation.
     */
    private final Object lock = new Object();
    /**
     * Keys are lower-cased provider names. The synchronized wrapper only guards single calls, so
     * iteration and multi-step reads below are wrapped in synchronized (subscriptions).
     */
    private final Map<String, ProviderSubscription > subscriptions = Collections.synchronizedMap(new HashMap<>());
    private final LoggerEx subscriptionLog;
    private final LoggerEx eventModelLog;
    private final String name;

    /**
     * Only the Available state triggers revalidation; every other state change is just logged.
     */
    private final ServiceStateListener ssl = state -> {
        logger.debugf("Service state has changed to '%s'", state);
        if (state == ServiceState.Available) {
            onServiceAvailable();
        }
    };

    /**
     * The name is built from the target server's name and is the key of the validation task that
     * startup registers and shutdown unregisters.
     */
    public SubscribedRemoteAlarmQueryProvider(RemoteAlarmQueryManager alarmQueryManager, LoggerEx logger) {
        super(alarmQueryManager, logger);
        this.subscriptionLog = LoggerEx.newBuilder().build(logger.getName() + ".Subscription");
        this.eventModelLog = LoggerEx.newBuilder().build(logger.getName() + ".StateModel");
        this.name = "RemoteAlarmProvider-" + targetServer.getServerName();
    }

    @Override
    public void startup() throws Exception {
        var service = serviceFull();
        if (service != null) {
            service.addStateChangeListener(ssl);
            maybeValidate();
            getContext().getExecutionManager().register(
                "remote_alarms",
                String.format("validation[%s]", name),
                this::maybeValidate,
                1,
                TimeUnit.MINUTES
            );
        }
    }

    @Override
    public void shutdown() {
        // Holding the map's lock while clearing blocks concurrent computeIfAbsent and remove
        // calls. Each subscription cancels its remote id and unregisters its message receiver.
        var service = serviceFull();
        if (service != null) {
            service.removeStateChangeListener(ssl);
            synchronized (subscriptions) {
                subscriptions.values().forEach(ProviderSubscription::shutdown);
                subscriptions.clear();
            }
            getContext().getExecutionManager().unRegister("remote_alarms", String.format("validation[%s]", name));
        }
    }

    @Override
    protected void onRemoteRegistered(String providerName) {
        // Registrations are case-insensitive, so "Plant" and "plant" share one subscription.
        // startup only queues validation, so no remote call happens while the map lock is held.
        subscriptions.computeIfAbsent(providerName.toLowerCase(), k -> {
            var subscription = new ProviderSubscription(k);
            subscription.startup();
            logger.debugf(
                "Created remote alarm subscription '%s' for provider '%s'",
                subscription.currentSubId,
                k
            );
            return subscription;
        });
    }

    @Override
    protected void onRemoteUnregistered(String providerName) {
        // The name is lower-cased to match the key used at registration; unknown names are
        // ignored.
        var subscription = subscriptions.remove(providerName.toLowerCase());
        if (subscription != null) {
            subscription.shutdown();
            logger.debugf("Removed subscription for remote provider '%s'", providerName);
        }
    }

    /**
     * Subscriptions are copied under the lock and validated outside it, because validation makes
     * remote calls and may call shutdown(provider), which takes the same lock. Exceptions are
     * logged, not thrown out of the scheduled task.
     */
    protected void maybeValidate() {
        try {
            if (!serviceAvailable()) {
                return;
            }
            final Collection<ProviderSubscription> providers;
            synchronized (subscriptions) {
                if (subscriptions.isEmpty()) {
                    return;
                }
                providers = new ArrayList<>(subscriptions.values());
            }
            providers.forEach(ProviderSubscription::maybeValidate);
        } catch (Exception e) {
            logger.error("Unexpected error validating remote alarm subscriptions.", e);
        }
    }

    /**
     * Called by a subscription whose remote id was refused. It removes the entry under the lock
     * and shuts it down outside it, without the log of onRemoteUnregistered.
     */
    protected void shutdown(String provider) {
        ProviderSubscription subscription;
        synchronized (subscriptions) {
            subscription = subscriptions.remove(provider.toLowerCase());
        }
        if (subscription != null) {
            subscription.shutdown();
        }
    }

    /**
     * Each local provider mapped to this remote provider is registered with the query manager for
     * direct querying.
     */
    void migrateToDirectQuerying(String remoteProvider) {
        //This creates a new list on purpose to avoid concurrent modification
        new ArrayList<>(getLocalFor(remoteProvider))
            .forEach(localProvider -> queryManager.registerDirect(localProvider, remoteProvider));
    }

    /**
     * Revalidation is handed to the executor rather than run on the listener's thread, and is
     * skipped when nothing is subscribed.
     */
    protected void onServiceAvailable() {
        if (!subscriptions.isEmpty()) {
            getContext().getExecutionManager().executeOnce(this::maybeValidate);
        }
    }

    @Override
    protected AlarmQueryResult executeQuery(AlarmFilter filter) {
        // Every matching subscription appends to the same result. The provider condition is tested
        // against the lower-cased key: a provider registered as "Plant" is checked as
        // passes("plant").
        long start = System.currentTimeMillis();
        logger.debugf("Querying subscribed alarm providers with filter: %s", filter);
        AlarmQueryResultImpl result = new AlarmQueryResultImpl(false);
        var provCond = filter.getConditionFor(AlarmFilter.PROVIDER);
        final Set<Map.Entry<String, ProviderSubscription>> entries;
        // The entries are copied under the map lock, so iterating them below happens on the copy.
        synchronized (subscriptions) {
            entries = new HashSet<>(subscriptions.entrySet());
        }
        for (var e : entries) {
            if (provCond != null && !provCond.passes(e.getKey())) {
                continue;
            }
            logger.tracef("Provider '%s' passed filter", e.getKey());
            e.getValue().query(result, filter);
        }
        logger.debugf(
            "[%s] Remote alarm status query took %s and resulted in %d alarm values",
            name,
            FormatUtil.formatDurationSince(start),
            result.size()
        );
        return result;
    }

    @Override
    public Set<UUID> acknowledge(Collection<UUID> eventIds, EventData ackData) {
        Set<UUID> idsToAck;
        synchronized (subscriptions) {
            idsToAck = eventIds.stream()
                .filter(id -> subscriptions.values().stream().anyMatch(p -> p.hasAlarmId(id)))
                .collect(Collectors.toSet());
        }
        if (idsToAck.isEmpty() || !serviceAvailable()) {
            return new HashSet<>(eventIds);
        }
        // Below version 2 each id is sent separately, and the ids whose call returns false are
        // kept.
        if (getRemoteServiceVersion() < 2) { //System doesn't support bulk ack yet.
            return idsToAck.stream()
                .filter(id -> !service().acknowledge(id, ackData))
                .collect(Collectors.toSet());
        }
        return service().acknowledge(idsToAck, ackData);
    }

    @Override
    public boolean acknowledge(UUID eventId, EventData ackData) {
        boolean doAck;
        synchronized (subscriptions) {
            doAck = subscriptions.values().stream().anyMatch(p -> p.hasAlarmId(eventId));
        }
        if (!doAck) {
            return false;
        }
        // False is returned when the service is unavailable or the remote acknowledgement fails.
        if (serviceAvailable()) {
            return service().acknowledge(eventId, ackData);
        }
        return false;
    }

    @IntentInfo(
        system = "Alarm Query Provider Service",
        task = "Dispatch Alarm Events",
        description = "Dispatches alarm events to a remote alarm subscription"
    )
    protected class ProviderSubscription implements Intent<AlarmSubscriptionUpdate, Boolean> {

        private final String provider;
        private final String intentName;
        /**
         * Only touched under lock. It holds updates that arrived during creation; these are
         * replayed only if their id matches the new subscription.
         */
        private final List<AlarmSubscriptionUpdate> pendingUpdates = new ArrayList<>();

        /**
         * Set to null by a failed validation, so query adds nothing and hasAlarmId is false until
         * a new subscription installs a fresh model.
         */
        private @Nullable AlarmEventModel eventModel;
        private @Nullable UUID currentSubId = null;
        /**
         * Volatile because receive reads it for logging before taking the lock.
         */
        private volatile boolean creating = false;

        public ProviderSubscription(String remoteProvider) {
            this.provider = remoteProvider;
            // This lower-cased name is passed to the remote side in createSubscription and used
            // again to unregister the receiver.
            this.intentName = String.format("almupd_%s_%s", targetServer.toEncodedString(), remoteProvider).toLowerCase();
            eventModel = new AlarmEventModel(eventModelLog);
        }

        public boolean hasAlarmId(UUID eventId) {
            // Read into a local because maybeValidate's error path can null the field
            // concurrently.
            final var eventModel = this.eventModel;
            return eventModel != null && eventModel.hasEvent(eventId);
        }

        @Override
        public String getName() {
            return intentName;
        }

        public void query(AlarmQueryResult results, AlarmFilter filter) {
            final var eventModel = this.eventModel;
            if (eventModel != null) {
                eventModel.query(results, filter);
            }
        }

        /**
         * Released events leave the model and all others are inserted or replaced. Every event in
         * the update, released ones included, is then transformed once per linked local provider:
         * 3 events and 2 local providers dispatch 6 events.
         */
        protected void handleAlarmEventUpdates(AlarmSubscriptionUpdate data) {
            final var eventModel = this.eventModel;
            if (data == null || data.getAlarmEvents() == null || eventModel == null) {
                return;
            }
            for (var e : data.getAlarmEvents()) {
                if (e.getNonNull(CommonAlarmProperties.IsReleased, false)) {
                    eventModel.remove(e.getId());
                } else {
                    eventModel.update(e);
                }
            }

            List<AlarmEvent> newEvents = getLocalFor(provider)
                .stream()
                .flatMap(prov -> Arrays
                    .stream(data.getAlarmEvents())
                    .map(event -> transformRemoteToLocalEvent(event, prov))
                )
                .toList();

            subscriptionManager.dispatchAlarmEvents(newEvents);
        }

        @Override
        public Boolean receive(ServerId sourceServerId, AlarmSubscriptionUpdate data) throws Exception {
            subscriptionLog.debugf(
                "Received update: [id=%s, updateCount=%d] Pending sub creation? %s",
                data.getSubscriptionId(),
                data.getAlarmEvents() != null ? data.getAlarmEvents().length : 0,
                creating
            );
            synchronized (lock) {
                // While a subscription is being created, the update is parked in pendingUpdates
                // rather than applied. Setting data to null keeps handleAlarmEventUpdates below from
                // applying it now, since that method returns early on null.
                if (creating) {
                    pendingUpdates.add(data);
                    data = null;
                } else if ((currentSubId == null && !creating) || !Objects.equals(currentSubId, data.getSubscriptionId())) {
                    subscriptionLog.debugf("Invalid subscription. Local id: %s, received: %s", currentSubId, data.getSubscriptionId());
                    getContext().getExecutionManager().executeOnce(this::maybeValidate, 5000);
                    return false;
                }
            }
            // Applied outside the lock so model updates and dispatch don't block other
            // subscriptions.
            handleAlarmEventUpdates(data);
            subscriptionLog.tracef("Update applied successfully.");
            return true;
        }

        /**
         * Synchronized on the subscription, so the periodic task, the startup run and receive's
         * retry cannot create two subscriptions at once. A held id the remote still accepts ends
         * the call early.
         */
        public synchronized void maybeValidate() {
            try {
                if (!serviceAvailable()) {
                    return;
                }
                AlarmQueryProviderService service = service();
                if (currentSubId != null && service.validateSubscription(currentSubId)) {
                    logger.tracef("Subscription id '%s' validated.", currentSubId);
                    return;
                }
                logger.infof(
                    "Server '%s' has reported that the alarm subscription '%s' is invalid. A new subscription will be started.",
                    getTargetServer(),
                    currentSubId
                );
                // Set before the remote call because the remote side may push updates for the new
                // id before createSubscription returns. Without parking, those would be rejected,
                // since currentSubId still holds the old id.
                creating = true;
                UUID newSubscriptionId = service.createSubscription(
                    getGatewayNetworkManager().getServerAddress(),
                    intentName,
                    provider
                );
                // The id is cleared before shutdown(provider), so maybeCancelSubscription sends no
                // cancel for the refused subscription; only the receiver is unregistered before
                // direct querying takes over.
                if (AlarmSubscriptionManager.INVALID_SUBSCRIPTION_ID.equals(newSubscriptionId)) {
                    logger.warnf(
                        "Server '%s' has reported that the alarm subscription for provider '%s' is invalid. Will fallback to querying direct.",
                        getTargetServer(),
                        provider
                    );
                    this.currentSubId = null;
                    creating = false;
                    SubscribedRemoteAlarmQueryProvider.this.shutdown(provider);
                    migrateToDirectQuerying(provider);
                    return;
                }
                // A fresh model drops events from the previous subscription so the new one
                // rebuilds it. Parked updates with other ids are discarded by the filter and the
                // clear.
                synchronized (lock) {
                    logger.debugf("New subscription generated. Id: %s", newSubscriptionId);
                    this.currentSubId = newSubscriptionId;
                    eventModel = new AlarmEventModel(eventModelLog);
                    // Creation is finished. receive then applies updates with the current id and
                    // rejects updates with any other id.
                    creating = false;
                    pendingUpdates.stream()
                        .filter(update -> Objects.equals(currentSubId, update.getSubscriptionId()))
                        .forEach(this::handleAlarmEventUpdates);
                    pendingUpdates.clear();
                }
            } catch (Exception e) {
                logger.error(
                    "Error validating remote alarm state subscription, current alarm events will be purged.",
                    e
                );
                // With the id null, the next validation run creates a new subscription; until then
                // this provider returns no alarms.
                this.currentSubId = null;
                this.eventModel = null;
                creating = false;
            }
        }

        protected void maybeCancelSubscription() {
            // The id is copied to a local so the async callback logs the id that was actually
            // cancelled.
            UUID idToCancel = currentSubId;
            if (idToCancel == null || !serviceAvailable()) {
                return;
            }
            logger.debugf("Cancelling subscription '%s'", idToCancel);
            getGatewayNetworkManager()
                .getServiceManager()
                .invokeAsync(
                    getTargetServer(),
                    AlarmQueryProviderService.class,
                    "cancelSubscription",
                    new Object[]{idToCancel},
                    (r, t) -> {
                        // The cancel is fire-and-forget; failures are only logged, and only when
                        // debug is enabled.
                        if (t == null) {
                            logger.debugf("Subscription '%s' cancelled successfully.", idToCancel);
                        } else if (logger.isDebugEnabled()) {
                            logger.errorf("Error cancelling remote alarm subscription '%s'", idToCancel, t);
                        }
                    }
                );
        }

        public void startup() {
            // The receiver is registered before validation, so updates addressed to intentName can
            // be delivered as soon as the subscription exists.
            getGatewayNetworkManager().registerIntent(this);
            getContext().getExecutionManager().executeOnce(this::maybeValidate);
        }

        public void shutdown() {
            // Cancels while the id is still held, then unregisters the receiver.
            maybeCancelSubscription();
            getGatewayNetworkManager().unregisterIntent(intentName);
        }
    }
}
