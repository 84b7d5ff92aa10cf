/*
 * Keeps a local copy of the alarm events held by each alarm provider on one remote gateway, and
 * answers alarm queries and acknowledgements from that copy. Each remote provider gets a
 * ProviderSubscription that registers itself as an intent and asks the remote service to create a
 * subscription. Updates pushed by the remote side then flow through receive into that
 * subscription's AlarmEventModel. Validation runs at startup, every minute, and whenever the
 * service becomes available. Any subscription the remote reports as invalid is recreated, and
 * updates that arrive while it is being recreated are queued under the shared lock.
 */
package com.garvozo.ignition.gateway.alarming.distributed.client;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.alarming.query.conditions.StringEnumCondition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmEventModel;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmQueryProviderService;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmSubscriptionUpdate;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class SubscribedRemoteAlarmQueryProvider extends AbstractRemoteAlarmQueryProvider {

    private final ServerId targetServer;
    /**
     * Shared by every ProviderSubscription; guards creating, currentSubId and pendingUpdates
     * between receive and the subscription swap in ProviderSubscription.maybeValidate.
     */
    Object lock = new Object();

    /**
     * Keyed by lowercased remote provider name. Single calls are synchronized, but iteration needs
     * an explicit synchronized block on this map, which is why the blocks below take its lock.
     */
    final Map<String, ProviderSubscription> subscriptions = Collections.synchronizedMap(new HashMap<>());

    LoggerEx subscriptionLog;
    LoggerEx eventModelLog;

    /**
     * Time of the most recent update accepted by receive and the running count, shared across all
     * subscriptions of this provider.
     */
    long lastUpdate = 0;
    long updatesReceived = 0;

    public SubscribedRemoteAlarmQueryProvider(GatewayContext context,
                                              Service<AlarmQueryProviderService> alarmService, LoggerEx logger, ServerId targetServer) {

        super(context, alarmService, logger);
        this.targetServer = targetServer;

        // Child loggers are named by appending a suffix to the parent logger's name.
        subscriptionLog = LoggerEx.newBuilder().build(logger.getName() + ".Subscription");
        eventModelLog = LoggerEx.newBuilder().build(logger.getName() + ".StateModel");
    }

    public ServerId getTargetServer() {
        return targetServer;
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    public String getName() {
        return "RemoteAlarmProvider-" + targetServer.getServerName();
    }

    @Override
    public void startup() throws Exception {
        // When serviceFull() is null, startup adds no listener and schedules no validation.
        if (serviceFull() != null) {
            serviceFull().addStateChangeListener(ssl);
            maybeValidate();
            // The task name is built from getName() so that shutdown can unregister it with the
            // identical string.
            getContext().getExecutionManager().register("remote_alarms", String.format("validation[%s]", getName()),
                this::maybeValidate, 1, TimeUnit.MINUTES);
        }
    }

    @Override
    public void shutdown() {
        if (serviceFull() != null) {
            serviceFull().removeStateChangeListener(ssl);
            // Each subscription cancels its remote subscription and unregisters its intent before
            // the map is emptied.
            for (ProviderSubscription s : subscriptions.values()) {
                s.shutdown();
            }
            subscriptions.clear();
            getContext().getExecutionManager().unRegister("remote_alarms", String.format("validation[%s]", getName()));
        }
    }

    /**
     * Called when a remote provider has been registered. Creates and starts a subscription
     * for it if one doesn't exist yet.
     *
     * @param remote the name of the remote provider.
     */
    @Override
    protected void onRemoteRegistered(String remote) {
        // computeIfAbsent on the synchronized map runs the factory under the map lock, so repeated
        // registrations, including ones that differ only in case, start a single subscription.
        subscriptions.computeIfAbsent(remote.toLowerCase(), k -> {
            ProviderSubscription s = new ProviderSubscription(remote);
            s.startup();
            getLogger().debugf("Created remote alarm subscription for provider '%s'", k);
            return s;
        });
    }

    /**
     * Called when a remote provider has been un-registered. Removes and shuts down its subscription, if any.
     *
     * @param remote the name of the remote provider.
     */
    @Override
    protected void onRemoteUnregistered(String remote) {
        // Lowercased to match the key used at registration.
        ProviderSubscription s = subscriptions.remove(remote.toLowerCase());
        if (s != null) {
            s.shutdown();
            getLogger().debugf("Removed subscription for remote provider '%s'", remote);
        }
    }

    protected void maybeValidate() {
        try {
            if (subscriptions.size() > 0 && serviceAvailable()) {
                Collection<ProviderSubscription> providers;
                synchronized (subscriptions) {
                    // Works on a snapshot so the remote validation calls run without holding the
                    // map lock. Errors are logged rather than thrown out of the scheduled task.
                    providers = new ArrayList<>(subscriptions.values());
                }
                for (ProviderSubscription p : providers) {
                    p.maybeValidate();
                }
            }
        } catch (Exception e) {
            getLogger().error("Unexpected error validating remote alarm subscriptions.", e);
        }
    }

    /**
     * Same removal as onRemoteUnregistered, without the debug log.
     */
    protected void shutdown(String provider) {
        ProviderSubscription s;
        synchronized (subscriptions) {
            s = subscriptions.remove(provider.toLowerCase());
        }

        if (s != null) {
            s.shutdown();
        }
    }

    protected void onServiceAvailable() {
        //when we establish a connection to the remote server, go ahead and attempt to validate.
        if (subscriptions.size() > 0) {
            // Validation is handed to the executor rather than run on the thread delivering the
            // state change.
            getContext().getExecutionManager().executeOnce(this::maybeValidate);
        }
    }

    @Override
    protected AlarmQueryResult executeQuery(AlarmFilter filter) {
        long start = System.currentTimeMillis();
        logger.debugf("Querying subscribed alarm providers with filter: %s", filter);

        AlarmQueryResult result = new AlarmQueryResultImpl(false);

        synchronized (subscriptions) {
            // The provider condition is tested against the lowercased key, so a provider
            // registered as "Default" is matched as "default". With no provider condition, every
            // subscription adds its events. The map lock is held for the whole loop.
            StringEnumCondition provCond = (StringEnumCondition) filter.getConditionFor(AlarmFilter.PROVIDER);
            for (Map.Entry<String, ProviderSubscription> e : subscriptions.entrySet()) {
                if (provCond == null || provCond.passes(e.getKey())) {
                    getLogger().tracef("Provider '%s' passed filter", e.getKey());
                    e.getValue().query(result, filter);
                }
            }
        }
        getLogger().debugf("[%s] Remote alarm status query took %s and resulted in %d alarm values",
            getName(), FormatUtil.formatDurationSince(start), result.size());
        return result;
    }

    @Override
    public Set<UUID> acknowledge(Collection<UUID> eventIds, EventData ackData) {
        Set<UUID> idsToAck;

        //Avoid sending requests to acknowledge events we don't currently know about.
        synchronized (subscriptions) {
            // Keeps only ids present in some subscription's event model. For example, if three ids
            // are given and one is known, only that one is sent. Unknown ids never appear in the
            // returned set.
            idsToAck = eventIds.stream()
                    .filter(id -> subscriptions.values().stream().anyMatch(p -> p.hasAlarmId(id)))
                    .collect(Collectors.toSet());
        }

        if (!idsToAck.isEmpty() && serviceAvailable()) {
            // Older remote versions get one call per id. In that case the returned set collects
            // the ids whose individual acknowledgement returned false.
            if (getRemoteServiceVersion() < 2) {
                //The remote host does not support batch acknowledgement, so let's do it the hard way.
                Set<UUID> ret = new HashSet<>();
                idsToAck.forEach(id -> {
                    if (!service().acknowledge(id, ackData))
                        ret.add(id);
                });
                return ret;
            } else {
                return service().acknowledge(idsToAck, ackData);
            }
        }
        // Reached when no id is known locally or the service is unavailable.
        return Collections.emptySet();
    }

    @Override
    public boolean acknowledge(UUID eventId, EventData ackData) {
        boolean doAck = false;
        synchronized (subscriptions) {
            doAck = subscriptions.values().stream().anyMatch(p -> p.hasAlarmId(eventId));
        }

        // True only when the event is known locally and the remote acknowledgement succeeded.
        if (doAck && serviceAvailable()) {
            return service().acknowledge(eventId, ackData);
        }
        return false;
    }

    /**
     * Handles all communications with a specific provider on the target server.
     */
    @IntentInfo(
        system = "AlarmNotification",
        task = "updateAlarmSubscription",
        description = "Sends an alarm subscription update to a remote Gateway"
    )
    protected class ProviderSubscription implements Intent<AlarmSubscriptionUpdate, Boolean> {
        /**
         * Original-case provider name, sent to the remote in createSubscription.
         */
        private String provider;
        private String intentName;

        /**
         * Becomes null after a failed validation. hasAlarmId and query then behave as if there are
         * no events.
         */
        AlarmEventModel eventModel = null;

        /**
         * Null until the first successful validation creates a remote subscription.
         */
        UUID currentSubId = null;

        /**
         * Set before the remote createSubscription call and cleared under lock once the new id is
         * installed.
         */
        volatile boolean creating = false;

        /**
         * Updates received while creating is true; guarded by lock.
         */
        List<AlarmSubscriptionUpdate> pendingUpdates = new ArrayList<>();


        public ProviderSubscription(String remoteProvider) {
            this.provider = remoteProvider;

            //keep the intent name lowercase
            intentName = String.format("almupd_%s_%s", targetServer.toEncodedString(), remoteProvider).toLowerCase();
            eventModel = new AlarmEventModel(eventModelLog);
        }

        public boolean hasAlarmId(UUID eventId) {
            if (eventModel == null) return false;

            return eventModel.hasEvent(eventId);
        }

        public String getName() {
            return intentName;
        }

        public void query(AlarmQueryResult results, AlarmFilter filter) {
            if (eventModel != null) {
                eventModel.query(results, filter);
            }
        }

        protected void applyUpdate(AlarmSubscriptionUpdate data) {
            // A null update or a null event array changes nothing.
            if (data == null || data.getAlarmEvents() == null) {
                return;
            }

            for (AlarmEvent e : data.getAlarmEvents()) {
                // Released events are removed by id; any other event is passed to update on the
                // model.
                if (e.getNonNull(CommonAlarmProperties.IsReleased, false)) {
                    eventModel.remove(e.getId());
                } else {
                    eventModel.update(e);
                }
            }

        }

        @Override
        public Boolean receive(ServerId serverId, AlarmSubscriptionUpdate data) throws Exception {
            // The count is 0 when the update carries no event array.
            subscriptionLog.debugf("Received update: [id=%s, updateCount=%d] Pending sub creation? %s", data.getSubscriptionId(),
                data.getAlarmEvents() != null ? data.getAlarmEvents().length : 0, creating);

            synchronized (lock) {
                // An update is queued while a new subscription is being created; queued updates are
                // applied later only if they match the id set during validation.
                if (creating) {
                    // The update is kept for replay after creation, and data is nulled so nothing
                    // is applied now.
                    pendingUpdates.add(data);
                    data = null;
                } else if ((currentSubId == null && !creating) || !currentSubId.equals(data.getSubscriptionId())) {
                    subscriptionLog.debugf("Invalid subscription. Local id: %s, received: %s", currentSubId, data.getSubscriptionId());

                    //no valid local subscription for this update, so revalidate
                    getContext().getExecutionManager().executeOnce(this::maybeValidate, 5000);
                    return false;
                }
            }

            // updates are applied outside the lock
            if (data != null) {
                applyUpdate(data);
            }

            if (data != null && data.getAlarmEvents() != null && eventModel != null) {

                for (AlarmEvent e : data.getAlarmEvents()) {
                    if (e.getNonNull(CommonAlarmProperties.IsReleased, false)) {
                        eventModel.remove(e.getId());
                    } else {
                        eventModel.update(e);
                    }
                }
            }

            // Also stamped for updates that were only queued.
            lastUpdate = System.currentTimeMillis();
            updatesReceived++;
            subscriptionLog.tracef("Update applied successfully.");

            return true;
        }

        /**
         * Verifies that the local copy of the subscription id is valid on the remote server.
         */
        public synchronized void maybeValidate() {
            // Synchronized on this subscription so the startup and periodic validations of one
            // provider cannot overlap. The outer lock is held only while the new id and model are
            // swapped in.
            try {
                if (!serviceAvailable()) {
                    return;
                }

                // A null id skips the remote check and goes straight to creating a subscription.
                if (currentSubId == null || !service().validateSubscription(currentSubId)) {
                    getLogger().infof("Server '%s' has reported that the alarm subscription '%s' is invalid. A new subscription will be started.", getTargetServer(), currentSubId);
                    //this isn't actually an error, it just means we need to recreate the subscription.
                    creating = true;
                    UUID newSub = service().createSubscription(getGatewayNetworkManager().getServerAddress(), intentName, provider);
                    synchronized (lock) {
                        getLogger().debugf("New subscription generated. Id: %s", newSub);
                        currentSubId = newSub;
                        // The previous events are discarded. Of the queued updates, only those
                        // carrying the new id are replayed, and the rest are dropped with the
                        // clear below.
                        eventModel = new AlarmEventModel(eventModelLog);

                        for (AlarmSubscriptionUpdate u : pendingUpdates) {
                            if (TypeUtilities.equals(currentSubId, u.getSubscriptionId())) {
                                applyUpdate(u);
                            }
                        }

                        pendingUpdates.clear();
                        creating = false;
                    }

                } else {
                    getLogger().tracef("Subscription id '%s' validated.", currentSubId);
                }
            } catch (Exception e) {
                // On any failure the local events are discarded. This provider's alarms then
                // vanish from queries and acknowledgements until a later validation succeeds.
                getLogger().error("Error validating remote alarm state subscription, current alarm events will be purged.", e);
                currentSubId = null;
                eventModel = null;
                creating = false;
            }
        }

        protected void maybeCancelSubscription() {
            // Captured once so the async callback logs the id that was actually cancelled.
            UUID idToCancel = currentSubId;
            if (idToCancel != null && serviceAvailable()) {
                getLogger().debugf("Cancelling subscription '%s'", idToCancel);
                getGatewayNetworkManager().getServiceManager().invokeAsync(getTargetServer(),
                    AlarmQueryProviderService.class, "cancelSubscription", new Object[] {idToCancel}, (r, t) -> {
                        // A cancellation failure is only logged when debug logging is enabled.
                        if (t != null) {
                            if (getLogger().isDebugEnabled()) {
                                //the error is only logged when debug logging is enabled
                                getLogger().errorf("Error cancelling remote alarm subscription '%s'", idToCancel, t);
                            }
                        } else {
                            getLogger().debugf("Subscription '%s' cancelled successfully.", idToCancel);
                        }
                    });
            }
        }

        public void startup() {
            // The intent is registered before validation is scheduled, so it is in place when
            // createSubscription hands its name to the remote server.
            getGatewayNetworkManager().registerIntent(this);
            getContext().getExecutionManager().executeOnce(this::maybeValidate);
        }

        public void shutdown() {
            // Cancels the remote subscription before unregistering the intent.
            maybeCancelSubscription();
            getGatewayNetworkManager().unregisterIntent(getName());
        }
    }


    /**
     * Added in startup and removed in shutdown. Only a change to Available triggers validation.
     */
    private final ServiceStateListener ssl = state -> {
        logger().debugf("Service state has changed to '%s'", state);
        if (state == ServiceState.Available) {
            onServiceAvailable();
        }
    };

}
