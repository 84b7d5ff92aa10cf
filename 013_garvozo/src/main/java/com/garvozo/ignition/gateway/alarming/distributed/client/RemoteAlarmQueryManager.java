/*
 * Represents one remote gateway as an alarm provider, query provider and shelf manager, and splits
 * the work between a direct provider and a subscribed provider that both map local provider names
 * to remote ones. startup must run first: it looks up the remote AlarmQueryProviderService,
 * creates and starts both providers, and only then registers this object with the local alarm
 * manager; shutdown undoes this, unregistering first. Acknowledgements go to the subscribed
 * provider first and fall back to the direct one, and queries merge results from both.
 * Shelved-path lookups query the remote service once and let both providers translate the remote
 * paths back to local ones.
 */
package com.garvozo.ignition.gateway.alarming.distributed.client;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.ShelvedFilter;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.AlarmNotificationProvider;
import com.garvozo.ignition.gateway.alarming.AlarmProvider;
import com.garvozo.ignition.gateway.alarming.AlarmQueryProvider;
import com.garvozo.ignition.gateway.alarming.AlarmShelfManager;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmQueryProviderService;
import com.garvozo.ignition.gateway.alarming.distributed.server.AlarmSubscriptionManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

/**
 * A facade and lifecycle manager for executing alarm queries on remote
 * gateways.
 */
public class RemoteAlarmQueryManager implements
        AlarmQueryProvider,
        AlarmProvider,
        AlarmShelfManager {

    private final LoggerEx logger;
    private final GatewayContext context;
    private final ServerId targetServer;
    private final AlarmSubscriptionManager subscriptionManager;

    /**
     * Null until startup; serviceAvailable treats null as unavailable.
     */
    private Service<AlarmQueryProviderService> alarmService;
    /**
     * Both providers are null before startup and after shutdown; the register methods,
     * acknowledge, query and shelve dereference them without checks, so they need startup to have
     * run.
     */
    private DirectRemoteAlarmQueryProvider directProvider;
    private SubscribedRemoteAlarmQueryProvider subscribedProvider;

    public RemoteAlarmQueryManager(GatewayContext context, ServerId remoteGateway, LoggerEx logger) {
        this.logger = logger;
        this.context = context;
        this.targetServer = remoteGateway;
        subscriptionManager = AlarmSubscriptionManager.getOrCreateInstance(context);
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public String getName() {
        return String.format("RemoteGatewayAlarms[%s]", targetServer.getServerName());
    }

    public void startup() throws Exception {
        alarmService = context.getGatewayNetworkManager()
            .getServiceManager()
            .getService(targetServer, AlarmQueryProviderService.class);
        
        directProvider = new DirectRemoteAlarmQueryProvider(this, logger);
        directProvider.startup();

        subscribedProvider = new SubscribedRemoteAlarmQueryProvider(this, logger);
        subscribedProvider.startup();

        // Registration comes last, so the alarm manager cannot route calls here while either
        // provider is still null.
        context.getAlarmManager().registerAlarmProvider(this);
    }

    public void shutdown() {
        // Unregistering first stops new calls from the alarm manager before the providers are shut
        // down and cleared.
        context.getAlarmManager().unregisterAlarmProvider(this);

        if (directProvider != null) {
            directProvider.shutdown();
            directProvider = null;
        }

        if (subscribedProvider != null) {
            subscribedProvider.shutdown();
            subscribedProvider = null;
        }
    }

    @Override
    public Optional<AlarmQueryProvider> getQueryProvider() {
        return Optional.of(this);
    }

    public Optional<AlarmNotificationProvider> getNotificationProvider() {
        return Optional.empty();
    }

    /**
     * Removing the name from the subscribed provider first keeps each local provider mapped by
     * only one of the two providers when it is registered through these methods.
     */
    public void registerDirect(String localProvider, String remoteProvider) {
        subscribedProvider.unregister(localProvider);
        directProvider.register(localProvider, remoteProvider);
        logger.debugf("Registered direct alarm provider '%s' for '%s'", localProvider, remoteProvider);
    }

    public void registerSubscribed(String localProvider, String remoteProvider) {
        directProvider.unregister(localProvider);
        subscribedProvider.register(localProvider, remoteProvider);
        logger.debugf("Registered subscribed alarm provider '%s' for '%s'", localProvider, remoteProvider);
    }

    /**
     * The null checks let this run before startup or after shutdown without failing.
     */
    public void unregister(String provider) {
        if (directProvider != null) {
            directProvider.unregister(provider);
        }
        if (subscribedProvider != null) {
            subscribedProvider.unregister(provider);
        }
        logger.debugf("Unregistered alarm provider '%s'", provider);
    }

    @Override
    public Set<UUID> acknowledge(Collection<UUID> eventIds, EventData ackData) {
        // Only remotes whose service version exceeds 3 are asked for permission; when they refuse,
        // every id is returned as unacknowledged.
        if (serviceAvailable() && alarmService.getRemoteVersion() > 3
            && !alarmService.get().canAcknowledge()) {
            LogUtil.logOncePerMinute(logger, Level.ERROR, "Remote acknowledgement is disallowed for server: '" +
                targetServer + "'");
            return new HashSet<>(eventIds);
        }

        // Both providers return the ids they failed on, and retainAll keeps only ids that failed
        // on both; for example, with {a, b, c}, subscribed failing {b, c} and direct failing {c},
        // the result is {c}.
        HashSet<UUID> ret = new HashSet<>(subscribedProvider.acknowledge(eventIds, ackData));
        // Try the direct API for any events the subscribed provider could not acknowledge.
        if (!ret.isEmpty()) {
            ret.retainAll(directProvider.acknowledge(ret, ackData));
        }
        return ret;
    }

    public boolean acknowledge(UUID eventId, EventData ackData) {
        if (serviceAvailable() && alarmService.getRemoteVersion() > 3
            && !alarmService.get().canAcknowledge()) {
            LogUtil.logOncePerMinute(logger, Level.ERROR, "Remote acknowledgement is disallowed for server: '" +
                targetServer + "'");
            return false;
        }
        // Try the subscribed provider first and the direct API second.
        if (subscribedProvider.acknowledge(eventId, ackData)) {
            logger.debugf("Acknowledged event '%s' against subscribed provider", eventId);
            return true;
        }
        return directProvider.acknowledge(eventId, ackData);
    }

    /**
     * Collects the results of both the direct and the subscribed provider into one result.
     */
    @Override
    public AlarmQueryResult query(AlarmFilter filter) {
        // The direct provider writes into the shared result first, then the subscribed provider
        // adds to the same object.
        AlarmQueryResult res = new AlarmQueryResultImpl(false);
        directProvider.query(res, filter);
        subscribedProvider.query(res, filter);
        return res;
    }

    @Override
    public @Nullable Boolean shelve(Collection<Path> paths, int timeoutSeconds, QualifiedPath userId) {
        // A refusal from a remote newer than version 3 returns false without contacting either
        // provider.
        if (serviceAvailable() && alarmService.getRemoteVersion() > 3
                && !alarmService.get().canShelve()) {
            LogUtil.logOncePerMinute(logger, Level.ERROR, "Remote shelving is disallowed for server: '" +
                    targetServer + "'");
            return false;
        }
        Boolean dir = directProvider.shelve(paths, timeoutSeconds, userId);
        Boolean sub = subscribedProvider.shelve(paths, timeoutSeconds, userId);
        // A null from either provider makes the combined answer null; otherwise the result is true
        // if either succeeded, so direct true and subscribed false gives true.
        if (dir == null || sub == null) {
            return null;
        }
        return dir || sub;
    }

    @Override
    public List<ShelvedPath> getShelvedPaths() {
        // Remote provider names from both providers are merged and deduplicated, so one remote
        // filter covers every mapped provider on the target server.
        List<ShelvedPath> shelvedPaths = executeIfServiceAvailable(() -> {
            // Combine direct and subscribed providers
            String[] providers = Stream
                    .of(directProvider.getRemoteProviders(), subscribedProvider.getRemoteProviders())
                    .flatMap(Set::stream)
                    .distinct()
                    .toArray(String[]::new);

            // Remote filter for system and providers
            ShelvedFilter filter = buildFilterForSystem(providers);

            return retrieveShelvedPaths(filter);
        });

        // executeIfServiceAvailable returns null when the service is down, and that null becomes
        // an empty list here.
        return shelvedPaths != null ? shelvedPaths : List.of();
    }

    @Override
    public List<ShelvedPath> getShelvedPaths(ShelvedFilter filter) {
        List<ShelvedPath> shelvedPaths = executeIfServiceAvailable(() -> {

            // Are we even part of this filter?
            if (!passesSystemFilter(filter)) {
                return List.of();
            }

            // Do we have a remote provider filter?
            PathCondition<StringPath> providerCondition = filter.getConditionFor(ShelvedFilter.PROVIDER);
            // A missing condition, an empty path list or a literal "*" path means every mapped
            // provider is wanted, so this delegates to the unfiltered overload.
            if (providerCondition == null || isWildcardProviderFilter(providerCondition)) {
                // Not filtered or wildcarded, all local/remote pairs are accepted
                return getShelvedPaths();
            } else {
                // Filter down to just the providers we've mapped.
                String[] remoteProviders = providerCondition.getPaths().stream()
                    .map(PathCondition.SubPathCondition::toString)
                    .map(this::getRemoteProviderFromLocal)
                    .filter(Objects::nonNull)
                    .toArray(String[]::new);

                // No filtered local provider maps to a known remote provider.
                if (remoteProviders.length == 0) {
                    return List.of();
                }

                // Each local provider path in the condition was translated through
                // getRemoteProviderFromLocal, and unmapped names were dropped; for example, a
                // filter on local "a" and "zz", where only "a" maps to remote "r1", queries the
                // remote for "r1" alone.
                ShelvedFilter remoteFilter = buildFilterForSystem(remoteProviders);
                return retrieveShelvedPaths(remoteFilter);
            }
        });

        return shelvedPaths != null ? shelvedPaths : List.of();
    }

    public boolean isLocal() {
        return false;
    }

    /**
     * Returns null instead of running the action when the service is not available; callers turn
     * that null into an empty list.
     */
    private <T> @Nullable T executeIfServiceAvailable(Supplier<T> action) {
        return serviceAvailable() ? action.get() : null;
    }

    /**
     * Restricts a remote shelved-path query to the given remote provider names and to the target
     * server's system name.
     */
    private ShelvedFilter buildFilterForSystem(String[] providers) {
        return ShelvedFilter.builder()
            .providerFilter(providers)
            .systemFilter(targetServer.getServerName())
            .build();
    }

    /**
     * A filter without a system condition matches every system.
     */
    private boolean passesSystemFilter(ShelvedFilter filter) {
        PathCondition<StringPath> systemNameCondition = filter.getConditionFor(ShelvedFilter.SYSTEM);
        if (systemNameCondition == null) {
            return true;
        }

        // The local gateway's system name is tested, not the target server's, so a filter naming
        // another system gets nothing from this manager.
        StringPath systemName = StringPath.of(context.getSystemPropertiesManager().getSystemName());
        return systemNameCondition.passes(systemName);
    }

    private boolean isWildcardProviderFilter(PathCondition<StringPath> providerCondition) {
        List<String> providerPaths = providerCondition.getPaths().stream()
                .map(PathCondition.SubPathCondition::toString)
                .toList();

        // Only an exact "*" entry counts as a wildcard; a pattern such as "prov*" goes through the
        // normal local-to-remote mapping as a plain name.
        return providerPaths.isEmpty() || providerPaths.contains("*");
    }

    private List<ShelvedPath> retrieveShelvedPaths(ShelvedFilter filter) {
        // Availability is checked again here; if it fails, the null result passes through the
        // outer callers, which return an empty list.
        return executeIfServiceAvailable(() -> {
            List<ShelvedPath> remotePaths = fetchRemoteShelvedPaths(filter);
            return remotePaths.isEmpty() ? List.of() : adaptRemoteShelvedPathsToLocal(remotePaths);
        });
    }

    private List<ShelvedPath> fetchRemoteShelvedPaths(ShelvedFilter filter) {
        try {
            // Any exception is logged through logOncePerMinute with both ERROR and TRACE levels
            // and treated as no shelved paths.
            return alarmService.get().getShelvedPaths(filter);
        } catch (Exception e) {
            LogUtil.logOncePerMinute(logger, Level.ERROR, Level.TRACE,
                    "Error retrieving paths for remote shelved alarms.", e);
            return List.of();
        }
    }

    private List<ShelvedPath> adaptRemoteShelvedPathsToLocal(List<ShelvedPath> remotePaths) {
        // Both providers translate the same remote list; their outputs are concatenated, direct
        // first, with no deduplication.
        ArrayList<ShelvedPath> shelvedPaths = new ArrayList<>(directProvider.getShelvedPaths(remotePaths));
        shelvedPaths.addAll(subscribedProvider.getShelvedPaths(remotePaths));
        return shelvedPaths;
    }

    private @Nullable String getRemoteProviderFromLocal(String localProvider) {
        // A direct mapping takes precedence over a subscribed one; null means neither provider
        // knows the local name.
        String remoteProvider = directProvider.getRemoteFor(localProvider);
        return remoteProvider != null ? remoteProvider : subscribedProvider.getRemoteFor(localProvider);
    }

    private boolean serviceAvailable() {
        // Only the Available state counts; any other state is treated like a missing service.
        return alarmService != null && alarmService.getState() == ServiceState.Available;
    }

    /**
     * Package-private accessors expose the shared context, subscription manager, target server and
     * service to classes in this package.
     */
    GatewayContext getGatewayContext() {
        return context;
    }

    AlarmSubscriptionManager getAlarmSubscriptionManager() {
        return subscriptionManager;
    }

    ServerId getTargetServer() {
        return targetServer;
    }

    Service<AlarmQueryProviderService> getAlarmService() {
        return alarmService;
    }
}
