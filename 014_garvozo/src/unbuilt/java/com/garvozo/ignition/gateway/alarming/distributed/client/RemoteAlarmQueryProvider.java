/*
 * Presents an alarm provider that lives on a remote gateway as a local provider that supports
 * querying only. startup registers it with the local alarm manager, fetches the remote query
 * service for the target server and listens for state changes; shutdown undoes both. query copies
 * the caller's filter, rewrites its provider condition from the local name to the remote name and
 * runs it on the remote service. It then rebuilds each returned event with the source rewritten
 * toward the local name. Unavailability or errors give an empty result or false instead of an
 * exception.
 */
package com.garvozo.ignition.gateway.alarming.distributed.client;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.alarming.query.conditions.StringEnumCondition;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.AlarmNotificationProvider;
import com.garvozo.ignition.gateway.alarming.AlarmProvider;
import com.garvozo.ignition.gateway.alarming.AlarmQueryProvider;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmQueryProviderService;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The {@link AlarmQueryProvider} is responsible for a specific remote tag provider.
 */
public class RemoteAlarmQueryProvider implements AlarmQueryProvider, AlarmProvider {

    private LoggerEx logger;
    private GatewayContext context;
    private CentralManager mgr;
    private ServerId targetServer;
    private String thisProvName;
    private String remoteProvName;
    private Service<AlarmQueryProviderService> alarmService;
    /**
     * Available goes to onServiceAvailable and every other state to onServiceUnavailable; both
     * hooks have empty bodies here, so a state change only logs unless a subclass overrides them.
     */
    private ServiceStateListener ssl = new ServiceStateListener() {
        @Override
        public void serviceStateChanged(ServiceState state) {
            logger.debugf("Service state has changed to '%s'", state);
            if (state == ServiceState.Available)
                onServiceAvailable();
            else
                onServiceUnavailable();
        }
    };

    /**
     * alarmService stays null until startup runs, so query, acknowledge, service and
     * serviceAvailable need startup called first.
     */
    public RemoteAlarmQueryProvider(GatewayContext context, CentralManager mgr, ServerId targetServer,
                                    String localProviderName, String remoteProvName, LoggerEx logger) {
        this.logger = logger;
        this.context = context;
        this.mgr = mgr;
        this.targetServer = targetServer;
        this.thisProvName = localProviderName;
        this.remoteProvName = remoteProvName;
    }

    @Override
    public boolean supportsNotification() {
        // Notification is not offered, which is why getNotificationProvider returns null while
        // getQueryProvider returns this object.
        return false;
    }

    @Override
    public boolean supportsQuerying() {
        return true;
    }

    @Override
    public AlarmNotificationProvider getNotificationProvider() {
        return null;
    }

    @Override
    public AlarmQueryProvider getQueryProvider() {
        return this;
    }

    protected GatewayContext getContext() {
        return this.context;
    }

    protected CentralManager getGatewayNetworkManager() {
        return this.mgr;
    }

    protected ServerId getTargetServer() {
        return this.targetServer;
    }

    protected String getRemoteProviderName() {
        return this.remoteProvName;
    }

    protected LoggerEx getLogger() {
        return this.logger;
    }

    public void startup() throws Exception {
        this.context.getAlarmManager().registerAlarmProvider(this);
        this.alarmService = mgr.getServiceManager().getService(targetServer, AlarmQueryProviderService.class);
        this.alarmService.addStateChangeListener(this.ssl);
    }

    public void shutdown() {
        this.context.getAlarmManager().unregisterAlarmProvider(this);
        // The null check lets shutdown run even when startup never got as far as fetching the
        // service.
        if (this.alarmService != null) {
            this.alarmService.removeStateChangeListener(this.ssl);
        }
    }

    protected void onServiceAvailable() {
    }

    protected void onServiceUnavailable() {
    }

    /**
     * Generates the name of the provider instance for the local gateway.
     */
    @Override
    public String getName() {
        // For a local provider name "north" this gives "RemoteAlarmProvider-north".
        return "RemoteAlarmProvider-" + this.thisProvName;
    }

    protected AlarmQueryProviderService service() {
        return this.alarmService.get();
    }

    protected boolean serviceAvailable() {
        return this.alarmService.getState() == ServiceState.Available;
    }

    @Override
    public boolean acknowledge(UUID eventId, EventData ackData) {
        // The state is checked first, so an unavailable service gives false with a warning and no
        // remote call; a remote exception is logged and also gives false.
        if (serviceAvailable()) {
            try {
                return alarmService.get().acknowledge(eventId, ackData);
            } catch (Exception e) {
                logger.warn(String.format("[%s] Error attempting to acknowledge event '%s'. Alarm may not be acknowledged.", getName(), eventId), e);
            }
        } else {
            logger.warnf("[%s] Remote service is not available. Acknowledge operation will not be processed.", getName());
        }
        return false;
    }

    @Override
    public AlarmQueryResult query(AlarmFilter filter) {
        long start = System.currentTimeMillis();
        AlarmQueryResult ret = null;
        boolean doQuery = false;

        // Rewriting happens on a serialized deep copy, so the caller's filter keeps its original
        // provider names.
        AlarmFilter filterCopy = CloneUtil.cloneBySerialization(filter);
        // The cast assumes any provider condition in the filter is a StringEnumCondition.
        StringEnumCondition condition = (StringEnumCondition) filterCopy.getConditionFor(AlarmFilter.PROVIDER);
        if (condition != null) {
            // Each value matching the local name, ignoring case, is overwritten in place with the
            // remote name. For example, with local "north" and remote "default", values ["North",
            // "south"] become ["default", "south"] and the query runs. Values that name only other
            // providers leave doQuery false, so no remote call is made.
            for (int i=0; i<condition.getValues().length; i++) {
                if (this.thisProvName.equalsIgnoreCase(condition.getValues()[i])) {
                    doQuery = true;
                    condition.getValues()[i] = this.remoteProvName;
                }
            }
        }
        else {
            // With no provider condition the filter covers every provider, so the query runs and
            // is narrowed to the remote provider name.
            doQuery = true;
            filterCopy.and(AlarmFilter.PROVIDER, new StringEnumCondition(remoteProvName));
        }

        if(doQuery) {
            try {
                if (this.serviceAvailable()) {
                    ret = this.alarmService.get().query(filterCopy);
                } else {
                    this.logger.debugf("[%s] Remote service is not available. Query will not return values.", getName());
                }
            } catch (Exception e) {
                this.logger.error("[" + getName() + "] Error executing remote alarm query.", e);
            }
        }
        // ret is still null when no query was needed, the service was unavailable or the remote
        // call threw, and each of these cases yields an empty result.
        if(ret == null)
            ret = new AlarmQueryResultImpl(false);
        else {
            AlarmQueryResultImpl transformed = new AlarmQueryResultImpl(false);
            // Every remote event is rebuilt through transformFromRemote, so callers only see
            // events with locally named sources.
            transformed.addAll((Collection) ret.stream().map(this::transformFromRemote).collect(Collectors.toList()));
            ret = transformed;
            this.logger.debugf("[%s] Remote alarm status query took %s and resulted in %d alarm values", getName(),
                    FormatUtil.formatDurationSince(start), ret.size());
        }
        return ret;
    }

    protected AlarmEvent transformFromRemote(AlarmEvent event) {
        // String.replace swaps every occurrence of "prov" in the source; for example, with local
        // "north", "prov:default:/tag:Alarm" becomes "north:default:/tag:Alarm".
        BasicAlarmEvent ret = new BasicAlarmEvent(event.getId(), event.getSource().replace("prov", thisProvName), event.getDisplayPath(),
                event.getPriority(), event.getNotes());
        // After merge, the active data is always copied, while cleared and acknowledged data are
        // applied only when the remote event reports those states.
        ret.merge(event);
        ret.active(event.getActiveData());
        if (event.isCleared())
            ret.clear(event.getClearedData());
        if (event.isAcked())
            ret.acknowledge(event.getAckData());
        return ret;
    }
}
