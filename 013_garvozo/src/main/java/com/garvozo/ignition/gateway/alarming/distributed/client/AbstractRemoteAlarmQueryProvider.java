/*
 * Bridges local alarm provider names to providers that live behind a remote server's alarm query
 * service. register and unregister keep a local-to-remote map and a remote-to-locals inverse map
 * in step, and both maps ignore case. query, shelve and getShelvedPaths use these maps to rewrite
 * the "prov" path component to remote names on the way out and back to local names on the way in.
 * A query works on a clone of the filter, tagged with this instance's random id so it cannot loop
 * back here. The clone is narrowed to the mapped remote providers and passed to the subclass's
 * executeQuery, and each returned event is copied once for every matching local provider.
 */
package com.garvozo.ignition.gateway.alarming.distributed.client;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringEnumCondition;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmQueryProviderService;
import com.garvozo.ignition.gateway.alarming.distributed.server.AlarmSubscriptionManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Base class for alarm query providers that map local provider names onto providers of a remote alarm service.
 */
public abstract class AbstractRemoteAlarmQueryProvider {

    protected final GatewayContext context;
    protected final LoggerEx logger;

    private final Service<AlarmQueryProviderService> alarmService;

    /**
     * Keys compare without regard to case, so "Default" and "default" are the same local name, and
     * a second register call for either one throws.
     */
    private final Map<String, String> providers = new TreeMap<>(String::compareToIgnoreCase);
    /**
     * Several local names can point at one remote provider. Values also compare without case, so
     * remove(remote, local) in unregister matches however the local name is capitalized.
     */
    private final Multimap<String, String> providersInverse = TreeMultimap.create(String::compareToIgnoreCase,
            String::compareToIgnoreCase);

    /**
     * The id is fixed per instance and added to every filter this provider forwards. If that
     * filter comes back to query, the id is found and the query stops.
     */
    private final UUID providerId = UUID.randomUUID();

    protected final RemoteAlarmQueryManager queryManager;
    protected final AlarmSubscriptionManager subscriptionManager;
    protected final ServerId targetServer;

    protected AbstractRemoteAlarmQueryProvider(RemoteAlarmQueryManager queryManager, LoggerEx logger) {
        this.queryManager = queryManager;

        this.context = queryManager.getGatewayContext();
        this.targetServer = queryManager.getTargetServer();
        this.alarmService = queryManager.getAlarmService();
        this.subscriptionManager = queryManager.getAlarmSubscriptionManager();
        this.logger = logger;
    }

    protected Service<AlarmQueryProviderService> getAlarmService() {
        return alarmService;
    }

    protected LoggerEx logger() {
        return logger;
    }

    protected GatewayContext getContext() {
        return context;
    }

    protected ServerId getTargetServer() {
        return targetServer;
    }

    protected GatewayNetworkManager getGatewayNetworkManager() {
        return context.getGatewayNetworkManager();
    }

    protected Service<AlarmQueryProviderService> serviceFull() {
        return alarmService;
    }

    /**
     * This returns null when no service is set, so callers check serviceAvailable first, as shelve
     * does.
     */
    protected AlarmQueryProviderService service() {
        return alarmService == null ? null : alarmService.get();
    }

    protected boolean serviceAvailable() {
        return alarmService != null && (alarmService.getState() == ServiceState.Available);
    }

    public boolean contains(String local) {
        return providers.containsKey(local);
    }

    public void startup() throws Exception {

    }

    public void shutdown() {

    }

    public abstract Set<UUID> acknowledge(Collection<UUID> ids, EventData ackData);

    public abstract boolean acknowledge(UUID id, EventData ackData);

    public void register(String localProvider, String remoteProvider) {
        if (providers.containsKey(localProvider)) {
            throw new IllegalArgumentException("Provider '" + localProvider + "' already registered.");
        }

        // The check above has already rejected a name that is registered, so this call removes no
        // mapping. When isDirectOnly is true, it still removes the name from the non-subscribable
        // set before the name is added back below.
        unregister(localProvider);

        providers.put(localProvider, remoteProvider);

        // The hook fires only for the first local name mapped to a remote. Registering "a"→"R"
        // fires onRemoteRegistered("R"), but a later "b"→"R" does not.
        boolean newRemote = !providersInverse.containsKey(remoteProvider);
        providersInverse.put(remoteProvider, localProvider);

        if (newRemote) {
            onRemoteRegistered(remoteProvider);
        }

        if (isDirectOnly()) {
            subscriptionManager.addNonSubscribableProvider(localProvider);
        }
    }

    /**
     * Unknown names leave both maps unchanged. The remote hook fires only once the last local name
     * mapped to that remote has been removed.
     */
    public void unregister(String localProvider) {
        String remote = providers.remove(localProvider);

        if (remote != null) {
            if (providersInverse.remove(remote, localProvider)) {
                if (!providersInverse.containsKey(remote)) {
                    onRemoteUnregistered(remote);
                }
            }
        }

        if (isDirectOnly()) {
            subscriptionManager.removeNonSubscribableProvider(localProvider);
        }
    }

    protected void onRemoteRegistered(String providerName) {

    }

    protected void onRemoteUnregistered(String providerName) {

    }

    public Set<String> getRemoteProviders() {
        // This returns a copy, so callers cannot change the inverse map through it.
        return new HashSet<>(providersInverse.keySet());
    }

    protected String getRemoteFor(String local) {
        return providers.get(local);
    }

    protected Collection<String> getLocalFor(String remote) {
        return providersInverse.get(remote);
    }

    /**
     * Fills both output sets. Without a provider condition, every mapped provider is queried.
     * Otherwise, only listed names that are registered are kept. Example: the values ["A","X"]
     * with the mapping A→R yield remote {R} and local {A}, and "X" is dropped.
     */
    protected void handleProviderFilter(AlarmFilter mutableFilter, Set<String> remoteProviders, Set<String> localProviders) {
        StringEnumCondition condition = mutableFilter.getConditionFor(AlarmFilter.PROVIDER);

        if (condition == null) {
            // Default behavior; simply query all remote providers
            remoteProviders.addAll(providersInverse.keySet());
            localProviders.addAll(providers.keySet());
        } else {
            for (int i = 0; i < condition.getValues().length; i++) {
                String local = condition.getValues()[i];

                String remote = getRemoteFor(local);
                if (remote != null) {
                    remoteProviders.add(remote);
                    localProviders.add(local);
                }
            }
        }
    }

    /**
     * Rewrites each source path's provider to its remote name and records the providers involved.
     * The rewritten paths are then combined into the filter with and.
     */
    protected void handleSourceFilter(AlarmFilter mutableFilter, Set<String> remoteProviders, Set<String> localProviders) {
        PathCondition<QualifiedPath> igPathCond = mutableFilter.getConditionFor(AlarmFilter.SOURCE);
        PathCondition<QualifiedPath> newPathCond = new PathCondition<>();

        if (igPathCond == null) {
            // No source condition; leave the filter unchanged
            return;
        } else {
            // Swap out the local provider name with the matching remote provider name
            for (PathCondition.SubPathCondition<QualifiedPath> p : igPathCond.getPaths()) {
                QualifiedPath qp = p.getPath();

                // Paths without a provider term are passed through unchanged
                if (!qp.hasPathComponent("prov")) {
                    newPathCond.addPath(qp);
                    continue;
                }

                String provValue = qp.getPathComponent("prov");

                if (provValue == null) {
                    // Provider term without a value; pass the path through as-is and stop processing further paths
                    newPathCond.addPath(qp);
                    // The break also skips every later path, so none of them reach newPathCond.
                    break;
                } else if (provValue.contains("*")) {
                    handleWildcardProvider(qp, provValue, remoteProviders, localProviders, newPathCond);
                } else {
                    addProviderToPathCondition(qp, provValue, remoteProviders, localProviders, newPathCond);
                }
            }

            mutableFilter.and(AlarmFilter.SOURCE, newPathCond);
        }
    }

    private void handleWildcardProvider(QualifiedPath qp, String provValue, Set<String> remoteProviders,
                                        Set<String> localProviders, PathCondition<QualifiedPath> pathCond) {
        // The pattern is matched against registered local names. Example: "site*" matches "siteA"
        // and "siteB", and each is rewritten to its own remote name.
        SimplePatternSearcher pattern = new SimplePatternSearcher(provValue);
        List<String> wcProviders = providers.keySet().stream()
                .filter(pattern::matches)
                .toList();

        // A path consisting only of the wildcard provider is extended with a wildcard "tag" term,
        // so that it matches all alarms under each matching provider
        if (qp.getPathLength() == 1) {
            qp = qp.extend("tag", "*");
        }

        for (String local : wcProviders) {
            addProviderToPathCondition(qp, local, remoteProviders, localProviders, pathCond);
        }
    }

    private void addProviderToPathCondition(QualifiedPath qp, String local, Set<String> remoteProviders,
                                            Set<String> localProviders, PathCondition<QualifiedPath> pathCond) {
        String remote = getRemoteFor(local);
        if (remote != null) {
            remoteProviders.add(remote);
            localProviders.add(local);
            // A local name with no mapping adds no path, so that path is dropped from the
            // rewritten condition.
            pathCond.addPath(qp.replace("prov", remote));
        }
    }

    public void query(AlarmQueryResult result, AlarmFilter filter) {
        if (filter.hasRemoteProviderId(providerId)) {
            logger.debugf("Terminating query for remote provider '%s'. Provider has already been queried.", providerId);
            return;
        }

        // Cloning keeps the caller's filter unchanged. The provider id is added only to the copy
        // that is sent on.
        AlarmFilter alarmFilterCopy = CloneUtil.cloneBySerialization(filter);
        alarmFilterCopy.addRemoteProviderId(providerId);

        Set<String> remoteProviders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Set<String> localProviders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        handleProviderFilter(alarmFilterCopy, remoteProviders, localProviders);
        handleSourceFilter(alarmFilterCopy, remoteProviders, localProviders);

        // When nothing maps to a remote provider, the remote service is not called at all.
        if (remoteProviders.isEmpty()) {
            return;
        }

        // Replace the requested local providers with a condition requesting alarms
        // explicitly from their corresponding remote counterparts.
        StringEnumCondition newCondition = new StringEnumCondition(remoteProviders.toArray(new String[0]));
        alarmFilterCopy.and(AlarmFilter.PROVIDER, newCondition);

        AlarmQueryResult fetchedQueryResult = executeQuery(alarmFilterCopy);

        // A null result from executeQuery means the query produced nothing, and it is handled the
        // same as an empty result.
        if (fetchedQueryResult == null || fetchedQueryResult.isEmpty()) {
            return;
        }

        // Then, swap out the remote provider values with the corresponding local provider values in the query result.
        List<AlarmEvent> transformedEvents = transformRemoteAlarmEvents(fetchedQueryResult, localProviders);
        result.addAll(transformedEvents);
    }

    /**
     * An event with no provider term is passed through as is. Otherwise, it is copied once for
     * every requested local name that maps to its remote provider. Example: if "A" and "B" both
     * map to "R" and both were requested, each event from "R" appears twice.
     */
    protected List<AlarmEvent> transformRemoteAlarmEvents(List<AlarmEvent> events, Set<String> localProviders) {
        var remappedEvents = new ArrayList<AlarmEvent>();

        var remoteToLocalCache = new HashMap<String, Set<String>>();

        for (AlarmEvent event : events) {
            // Replace remote provider path with appropriate local provider path
            String remoteProvider = event.getSource().getPathComponent("prov");
            if (remoteProvider == null) {
                // No provider ID, add it to the result but don't remap it
                remappedEvents.add(event);
                continue;
            }

            // The lookup is cached per remote name for this call. Filtering against localProviders
            // keeps local names that were not requested from receiving copies.
            Set<String> mappedLocalProviders = remoteToLocalCache.computeIfAbsent(remoteProvider, remote ->
                    providersInverse.get(remote)
                            .stream()
                            .filter(localProviders::contains)
                            .collect(Collectors.toSet()));

            for (String localProvider : mappedLocalProviders) {
                remappedEvents.add(transformRemoteToLocalEvent(event, localProvider));
            }

        }

        return remappedEvents;
    }

    protected abstract @Nullable AlarmQueryResult executeQuery(AlarmFilter filter);

    /**
     * Paths that fail to parse, lack a provider term, or name an unmapped provider are skipped.
     * The result is false when no paths remain or the service is not available.
     */
    public Boolean shelve(Collection<Path> paths, int timeoutSeconds, QualifiedPath userId) {
        Collection<Path> newPaths = new HashSet<>();
        if (paths != null) {
            paths.forEach(p -> {

                QualifiedPath qp = null;
                try {
                    qp = QualifiedPath.parse(p.toString());
                } catch (IOException e) {
                    logger.error("Attempted to shelve invalid tag path", e);
                }
                if (qp == null)
                    return;
                String provider = qp.getPathComponent("prov");
                if (provider == null)
                    return;
                String remoteName = getRemoteFor(provider);

                if (remoteName != null) {
                    QualifiedPath modifiedPath = qp.replace("prov", remoteName);
                    newPaths.add(modifiedPath);
                }
            });
        }

        if (!newPaths.isEmpty() && serviceAvailable()) {
            return service().shelve(newPaths, timeoutSeconds, userId);
        }
        return false;
    }

    /**
     * This is the inverse of shelve: each remote shelved path is repeated under every local name
     * mapped to its provider. Paths that throw while being processed are logged and skipped, and
     * the HashSet removes duplicates.
     */
    public List<ShelvedPath> getShelvedPaths(List<ShelvedPath> remotePaths) {
        Set<ShelvedPath> newPaths = new HashSet<>();

        remotePaths.forEach(path -> {
            try {
                QualifiedPath qp = QualifiedPath.parse(path.getPath().toString());

                String remoteName = qp.getPathComponent("prov");
                getLocalFor(remoteName).forEach(localName -> {
                    ShelvedPath shelvedPath = new ShelvedPath(qp.replace("prov", localName), path.getUser(),
                            path.getExpiration().getTime(), path.getShelveTime());
                    newPaths.add(shelvedPath);
                });
            } catch (IOException | NullPointerException e) {
                logger.error("Invalid shelve path", e);
            }
        });

        return new ArrayList<>(newPaths);
    }

    protected int getRemoteServiceVersion() {
        // A value of 0 is returned when there is no service.
        return alarmService != null ? alarmService.getRemoteVersion() : 0;
    }

     /**
      * Builds a new event whose source carries the local provider name. It then merges the remote
      * event's properties and replays the active, cleared and acknowledged data, so the copy's
      * state matches the remote event.
      */
     protected static AlarmEvent transformRemoteToLocalEvent(AlarmEvent remoteEvent, String localProvider) {
        var ret = new BasicAlarmEvent(remoteEvent.getId(),
                remoteEvent.getSource().replace("prov", localProvider),
                remoteEvent.getDisplayPath(),
                remoteEvent.getPriority(),
                remoteEvent.getNotes());

        ret.merge(remoteEvent);
        ret.active(remoteEvent.getActiveData());
        if (remoteEvent.isCleared()) {
            ret.clear(remoteEvent.getClearedData());
        }
        if (remoteEvent.isAcked()) {
            ret.acknowledge(remoteEvent.getAckData());
        }
        return ret;
    }

    /**
     * Indicates whether the local providers registered here are marked as non-subscribable with the associated
     * {@link AlarmSubscriptionManager}.
     * @return true if registered local providers should be marked as non-subscribable.
     */
    protected boolean isDirectOnly() {
        return false;
    }
}
