/*
 * Presents one remote gateway as a local alarm provider that supports querying and shelving but
 * not notification. startup registers it with the alarm manager, looks up the remote alarm
 * service, and creates a direct provider and a subscribed provider that share that service.
 * registerDirect and registerSubscribed keep each local name bound to only one of the two
 * providers. Queries, acknowledgements and shelving go to both providers, and their answers are
 * combined.
 */
package com.garvozo.ignition.gateway.alarming.distributed.client;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.AlarmNotificationProvider;
import com.garvozo.ignition.gateway.alarming.AlarmProvider;
import com.garvozo.ignition.gateway.alarming.AlarmQueryProvider;
import com.garvozo.ignition.gateway.alarming.AlarmShelfManager;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmQueryProviderService;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

public class RemoteAlarmQueryManager implements AlarmQueryProvider, AlarmProvider, AlarmShelfManager {

    private LoggerEx logger;
    private GatewayContext context;
    private ServerId targetServer;
    private Service<AlarmQueryProviderService> alarmService;
    private DirectRemoteAlarmQueryProvider directProvider;
    private SubscribedRemoteAlarmQueryProvider subscribedProvider;
    
    public RemoteAlarmQueryManager(GatewayContext context, ServerId remoteGateway, LoggerEx logger) {
        this.logger = logger;
        this.context = context;
        this.targetServer = remoteGateway;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public String getName() {
        return String.format("RemoteGatewayAlarms[%s]", targetServer.getServerName());
    }

    /**
     * The registration, acknowledge, query and shelve methods use both providers, so this must
     * have run first.
     */
    public void startup() throws Exception {
        context.getAlarmManager().registerAlarmProvider(this);

        // Looked up once for the target server and shared by both providers and by
        // getShelvedPaths.
        alarmService = context.getGatewayAreaNetworkManager().getServiceManager().getService(targetServer, AlarmQueryProviderService.class);

        directProvider = new DirectRemoteAlarmQueryProvider(context, alarmService, logger);
        directProvider.startup();

        subscribedProvider = new SubscribedRemoteAlarmQueryProvider(context, alarmService, logger, targetServer);
        subscribedProvider.startup();
    }

    public void shutdown() {
        context.getAlarmManager().unregisterAlarmProvider(this);

        // The null checks let shutdown run when startup did not finish. Clearing the fields makes
        // a second call skip the providers.
        if (directProvider != null) {
            directProvider.shutdown();
            directProvider = null;
        }
        if (subscribedProvider != null) {
            subscribedProvider.shutdown();
            subscribedProvider = null;
        }
    }

    public boolean supportsQuerying() {
        return true;
    }

    public AlarmQueryProvider getQueryProvider() {
        return this;
    }

    public boolean supportsNotification() {
        return false;
    }

    public AlarmNotificationProvider getNotificationProvider() {
        return null;
    }

    /**
     * Register a specific local provider name in this instance to the specified remote provider
     */
    public void registerDirect(String localProvider, String remoteProvider) {
        // Removing the name from the subscribed provider first keeps the local name bound to only
        // one of the two providers.
        subscribedProvider.unregister(localProvider);
        directProvider.register(localProvider, remoteProvider);
        logger.debugf("Registered direct alarm provider '%s' for '%s'", localProvider, remoteProvider);
    }

    /**
     * Register a specific local provider name in this instance to the specified remote provider
     */
    public void registerSubscribed(String localProvider, String remoteProvider) {
        // Mirrors registerDirect, removing any direct binding before the subscribed one is added.
        directProvider.unregister(localProvider);
        subscribedProvider.register(localProvider, remoteProvider);
        logger.debugf("Registered subscribed alarm provider '%s' for '%s'", localProvider, remoteProvider);
    }

    /**
     * A name that is registered in neither provider is ignored by both.
     */
    public void unregister(String provider) {
        if (directProvider != null) directProvider.unregister(provider);
        if (subscribedProvider != null) subscribedProvider.unregister(provider);
        logger.debugf("Unregistered alarm provider '%s'", provider);
    }

    @Override
    public Set<UUID> acknowledge(Collection<UUID> eventIds, EventData data) {
        Set<UUID> ret = new HashSet<>();
        // Both providers get every id. The intersection holds only ids that neither provider
        // acknowledged, so an id acked by either provider is not reported.
        ret.addAll(subscribedProvider.acknowledge(eventIds, data));
        ret.retainAll(directProvider.acknowledge(eventIds, data));
        return ret;
    }

    @Override
    public boolean acknowledge(UUID eventId, EventData data) {
        // The subscribed provider is tried first; the direct provider is asked only when the
        // subscribed one returns false.
        if (subscribedProvider.acknowledge(eventId, data)) {
            logger.debugf("Acknowledged event '%s' against subscribed provider", eventId);
            return true;
        }
        else {
            return directProvider.acknowledge(eventId, data);
        }
    }


    @Override
    public AlarmQueryResult query(AlarmFilter filter) {
        // Both providers append into this one result, so it holds events from direct and
        // subscribed bindings together.
        AlarmQueryResult res = new AlarmQueryResultImpl(false);
        directProvider.query(res, filter);
        subscribedProvider.query(res, filter);

        return res;
    }

    /*
     * Returns null if either provider returns null, otherwise true if either provider shelved anything.
     */
    @Nullable
    @Override
    public Boolean shelve(Collection<Path> paths, int timeoutSeconds, QualifiedPath userId) {
        // Both providers are always called, because a path's provider may be registered in either
        // one.
        Boolean dir = directProvider.shelve(paths, timeoutSeconds, userId);
        Boolean sub = subscribedProvider.shelve(paths, timeoutSeconds, userId);
        if(dir == null || sub == null){
            return null;
        }
        return dir || sub;
    }

    @Override
    public List<ShelvedPath> getShelvedPaths() {
        ArrayList<ShelvedPath> shelvedPaths = new ArrayList<>();
        // With no available service there is nothing to fetch, so an empty list is returned.
        if (!serviceAvailable()) {
            return shelvedPaths;
        } else {
            // Fetched once and passed to both providers. Each keeps only the paths whose provider
            // it has registered and renames them to its own local names.
            List<ShelvedPath> remotePaths = alarmService.get().getShelvedPaths();
            if (remotePaths != null && !remotePaths.isEmpty()) {
                shelvedPaths.addAll(directProvider.getShelvedPaths(remotePaths));
                shelvedPaths.addAll(subscribedProvider.getShelvedPaths(remotePaths));
            }
            return shelvedPaths;
        }
    }

    /**
     * Uses the same availability test as the providers, applied to the service looked up in
     * startup.
     */
    private boolean serviceAvailable() {
        return alarmService != null && alarmService.getState() == ServiceState.Available;
    }
    
}
