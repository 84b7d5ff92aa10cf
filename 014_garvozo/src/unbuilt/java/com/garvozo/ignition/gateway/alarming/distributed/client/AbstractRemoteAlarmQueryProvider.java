/*
 * Maps local alarm provider names onto provider names on a remote gateway, and uses that mapping
 * to translate queries, shelving requests and shelved-path lists in both directions. Names are
 * stored lowercased in a local-to-remote map and its inverse multimap. register and unregister
 * keep the two in step and fire hooks when a remote provider gains its first local name or loses
 * its last one. query narrows a copy of the caller's filter to registered providers, passes it to
 * the subclass's executeQuery, and copies each returned event under every requested local name.
 */
package com.garvozo.ignition.gateway.alarming.distributed.client;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringEnumCondition;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmQueryProviderService;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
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
import java.util.UUID;

public abstract class AbstractRemoteAlarmQueryProvider  {

    protected GatewayContext context;
    protected LoggerEx logger;
    private final Service<AlarmQueryProviderService> alarmService;

    /**
     * Maps a lowercased local name to its lowercased remote name, so each local name has exactly
     * one remote.
     */
    private final Map<String, String> providers = new HashMap<>();
    /**
     * Reverse of providers: a lowercased remote name maps to every lowercased local name bound to
     * it, so one remote provider can appear under several local names.
     */
    private final Multimap<String, String> providersInverse = HashMultimap.create();


    public AbstractRemoteAlarmQueryProvider(GatewayContext context, Service<AlarmQueryProviderService> alarmService, LoggerEx logger) {
        this.context = context;
        this.logger = logger;
        this.alarmService = alarmService;
    }

    protected LoggerEx logger() {
        return logger;
    }

    protected GatewayContext getContext() {
        return context;
    }

    protected GatewayNetworkManager getGatewayNetworkManager() {
        return context.getGatewayAreaNetworkManager();
    }

    protected Service<AlarmQueryProviderService> serviceFull() {
        return alarmService;
    }

    protected AlarmQueryProviderService service() {
        // Gives null when no service was supplied, so callers test serviceAvailable first.
        return alarmService == null ? null : alarmService.get();
    }

    protected boolean serviceAvailable() {
        return alarmService != null && alarmService.getState() == ServiceState.Available;
    }

    /**
     * The lookup ignores case because keys are stored lowercased.
     */
    public boolean contains(String local) {
        return providers.containsKey(local.toLowerCase());
    }

    public void startup() throws Exception {}

    public void shutdown() {}

    public abstract Set<UUID> acknowledge(Collection<UUID> eventIds, EventData data);

    public abstract boolean acknowledge(UUID paramId, EventData data);

    /**
     * Binding "SiteA" to "Default" stores sitea -> default and adds sitea under default in the
     * inverse. onRemoteRegistered fires only if default had no local names before, and it receives
     * the remote name in its original case.
     */
    public void register(String localProvider, String remoteProvider) {
        if (providers.containsKey(localProvider)) throw new IllegalArgumentException("Provider '" + localProvider + "' already registered.");

        // Safety net
        unregister(localProvider);

        providers.put(localProvider.toLowerCase(), remoteProvider.toLowerCase());

        String rKey = remoteProvider.toLowerCase();
        boolean newRemote = !providersInverse.containsKey(rKey);
        providersInverse.put(rKey, localProvider.toLowerCase());
        if (newRemote) onRemoteRegistered(remoteProvider);
    }

    public void unregister(String provider) {
        String key = provider.toLowerCase();

        String remote = providers.remove(key);
        // The remote hook fires only when the removed local name was the last one bound to that
        // remote, and it receives the lowercased remote name. Unknown names change nothing.
        if (remote != null && providersInverse.remove(remote, key) && !providersInverse.containsKey(remote)) {
            onRemoteUnregistered(remote);
        }
    }

    protected void onRemoteRegistered(String remote) {}

    protected void onRemoteUnregistered(String remote) {}

    public Set<String> getRemoteProviders() {
        Set<String> ret = new HashSet<>();
        // Returns a copy, so callers cannot change the inverse map through the returned set.
        ret.addAll(providersInverse.keySet());
        return ret;
    }

    protected String getRemoteFor(String local) {
        String key = local.toLowerCase();
        return providers.get(key);
    }

    protected Collection<String> getLocalFor(String remote) {
        return providersInverse.get(remote.toLowerCase());
    }


    /**
     * With no provider condition, every registered provider is selected. Otherwise each listed
     * local name that is registered here adds itself and its remote, and other names are ignored,
     * so a filter naming only foreign providers leaves both sets empty.
     */
    protected void handleProviderFilter(AlarmFilter mutableFilter, Set<String> remoteProviders, Set<String> localProviders) {
        StringEnumCondition condition = (StringEnumCondition) mutableFilter.getConditionFor(AlarmFilter.PROVIDER);

        if (condition == null) {
            remoteProviders.addAll(providersInverse.keySet());
            localProviders.addAll(providers.keySet());
        } else {
            for(int i=0; i<condition.getValues().length; ++i) {
                String local = condition.getValues()[i];
                String remote = getRemoteFor(local);
                if (remote != null) {
                    remoteProviders.add(remote.toLowerCase());
                    localProviders.add(local.toLowerCase());
                }
            }
        }
    }

    protected void handleSourceFilter(AlarmFilter mutableFilter, Set<String> remoteProviders, Set<String> localProviders) {
        // Rebuilds the source condition with remote names. A path whose "prov" component is
        // registered here is rewritten and also selects its providers, a path with an unregistered
        // provider is dropped, and a path without a provider component is kept unchanged. A filter
        // with no source condition is left untouched.
        PathCondition<QualifiedPath> igPathCond = (PathCondition<QualifiedPath>) mutableFilter.getConditionFor(AlarmFilter.SOURCE);
        PathCondition<QualifiedPath> newPathCond = new PathCondition<>();

        if (igPathCond != null) {
            for(PathCondition.SubPathCondition<QualifiedPath> p:igPathCond.getPaths()) {
                QualifiedPath qp = p.getPath();
                if (qp.hasPathComponent("prov")) {
                    String local = qp.getPathComponent("prov");
                    String remote = getRemoteFor(local);
                    if (remote != null) {
                        remoteProviders.add(remote.toLowerCase());
                        localProviders.add(local.toLowerCase());
                        newPathCond.addPath(qp.replace("prov", remote));
                    }
                } else {
                    newPathCond.addPath(qp);
                }
            }
            mutableFilter.and(AlarmFilter.SOURCE, newPathCond);
        }
    }

    public void query(AlarmQueryResult result, AlarmFilter filter) {

        // The two helpers below modify the filter they are given, so they work on this copy rather
        // than on the caller's filter.
        AlarmFilter filterCopy = (AlarmFilter) CloneUtil.cloneBySerialization(filter);

        Set<String> remoteProviders = new HashSet<>();
        Set<String> localProviders = new HashSet<>();
        handleProviderFilter(filterCopy, remoteProviders, localProviders);
        handleSourceFilter(filterCopy, remoteProviders, localProviders);

        // Nothing registered here matches the filter, so no remote call is made and result is left
        // unchanged.
        if (remoteProviders.isEmpty()) return;

        // Restricts the remote query to remote provider names, because the remote gateway does not
        // know the local ones.
        StringEnumCondition newCondition = new StringEnumCondition(remoteProviders.toArray(new String[remoteProviders.size()]));
        filterCopy.and(AlarmFilter.PROVIDER, newCondition);

        AlarmQueryResult interm = executeQuery(filterCopy);

        // Caches, per remote provider, the requested local providers its events are copied into
        Map<String, Set<String>> provCache = new HashMap<>();
        if (interm != null) {
            for (AlarmEvent e : interm) {
                String rp = e.getSource().getPathComponent("prov");
                if (rp != null) {
                    // Suppose sitea and siteb are both bound to default. With a filter naming only
                    // SiteA, an event from provider default is added once, under sitea. With no
                    // provider filter it is added twice. The cache does this lookup only once per
                    // remote provider.
                    Set<String> toExtrapolate = provCache.computeIfAbsent(rp.toLowerCase(), (k) -> {
                        Set<String> newSet = new HashSet<>();
                        for (String l : providersInverse.get(rp.toLowerCase())) {
                            if (localProviders.contains(l.toLowerCase())) newSet.add(l);
                        }
                        return newSet;
                    });
                    RemoteAlarmUtils.extrapolateResultsFromRemote(result, e, toExtrapolate);
                } else
                    result.add(e);
            }
        }
    }

    /**
     * Receives the narrowed copy of the filter; a null return is treated as no results.
     */
    protected abstract AlarmQueryResult executeQuery(AlarmFilter filter);

    /**
     * Rewrites each path to its remote provider name before sending it. Paths that fail to parse
     * are logged and skipped, and paths whose provider is not registered here are dropped. Returns
     * false for a null or fully dropped collection, or when the service is down; otherwise returns
     * the remote service's answer.
     */
    public Boolean shelve(Collection<Path> paths, int timeoutSeconds, QualifiedPath userId) {
        Collection<Path> newPaths = new HashSet<>();
        if (paths != null) {
            paths.forEach(p -> {
                try {
                    QualifiedPath qp = QualifiedPath.parse(p.toString());
                    // getRemoteFor lowercases its argument, so a path with no provider component
                    // is skipped before the lookup.
                    String prov = qp.getPathComponent("prov");
                    String remoteName = prov != null ? getRemoteFor(prov) : null;
                    if (qp != null && remoteName != null) {
                        QualifiedPath modifiedPath = qp.replace("prov", remoteName);
                        newPaths.add(modifiedPath);
                    }
                } catch (IOException e) {
                    logger.error("Attempted to shelve invalid tag path", e);
                }
            });
        }
        if (!newPaths.isEmpty() && serviceAvailable()) {
            return service().shelve(newPaths, timeoutSeconds, userId);
        } else {
            return false;
        }
    }

    /**
     * Maps shelved paths reported by the remote gateway back to local names, so a path whose
     * provider is not registered here yields nothing. The set merges equal entries, and a path
     * that fails to parse or hits a null is logged and skipped.
     */
    public List<ShelvedPath> getShelvedPaths(List<ShelvedPath>remotePaths){
        Set<ShelvedPath> newPaths = new HashSet<>();
        remotePaths.forEach(path -> {
            try {
                QualifiedPath qp = QualifiedPath.parse(path.getPath().toString());
                getRemoteProviders().forEach(remoteName -> {
                    if (!remoteName.equalsIgnoreCase(qp.getPathComponent("prov"))) return;
                    getLocalFor(remoteName).forEach(localName -> {
                        // Each remote path is copied under every local name bound to the
                        // remote provider it came from.
                        ShelvedPath shelvedPath = new ShelvedPath(qp.replace("prov", localName), path.getUser(), path.getExpiration().getTime(), path.getShelveTime());
                        newPaths.add(shelvedPath);
                    });
                });
            } catch (IOException | NullPointerException e) {
                logger.error("Invalid shelve path", e);
            }
        });
        return new ArrayList<>(newPaths);
    }

    /**
     * Get the version of the remote service, so we know what is and isn't supported.
     * @return the remote service version, or 0 if there is no service
     */
    protected int getRemoteServiceVersion() {
        return alarmService != null ? alarmService.getRemoteVersion() : 0;
    }
}
