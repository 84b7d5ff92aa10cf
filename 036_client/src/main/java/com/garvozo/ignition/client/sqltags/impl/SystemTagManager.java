/*
 * Serves the "System" tag provider by routing each call to a sub-manager chosen by the first
 * component of a tag path, matched in lower case, as registered through addSystemSubManager. Two
 * concurrent maps share the same lower-cased keys: subManagers holds the providers and folderNames
 * the names as they were given, which a browse of the root lists as folders. Batch calls go
 * through GroupMapCollate with a key function, subManagerKey, and a per-key function that answers
 * paths under no sub-manager itself. Tag groups, configuration models, status and imports are
 * answered as unsupported without asking any sub-manager.
 */
package com.garvozo.ignition.client.sqltags.impl;

import com.garvozo.ignition.client.tags.model.ClientTagProvider;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.IndexedValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.util.GroupMapCollate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The client's "System" tag provider. Its top-level folders are the system sub-managers added to
 * it, such as "Gateway" for the Gateway's own system tags; every operation on a path is handed,
 * with the path unchanged, to the sub-manager named by the path's first component. Paths under no
 * sub-manager are not found. The provider has no tag groups and takes no imports.
 */
public class SystemTagManager implements ClientTagProvider {
    /**
     * Returned by getName and getPropertiesAsync, and used as the provider of the folder paths
     * that a root browse builds.
     */
    public static final String PROVIDER_NAME = "System";

    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.system");

    /**
     * Keys are lower-cased folder names; folder names are matched regardless of case.
     */
    private final Map<String, ClientTagProvider> subManagers = new ConcurrentHashMap<>();
    /**
     * Folder names with their case as given, under the same keys as subManagers; browseAsync lists
     * these, so folders show as they were added rather than lower-cased.
     */
    private final Map<String, String> folderNames = new ConcurrentHashMap<>();

    /**
     * Adds a sub-manager: the tags under the top-level folder {@code name} are served by
     * {@code manager}. A sub-manager added under a name already in use replaces the earlier one.
     */
    public void addSystemSubManager(String name, ClientTagProvider manager) {
        // Locale.ROOT keeps the key independent of the default locale, so "Gateway" and "GATEWAY"
        // both become "gateway".
        String key = name.toLowerCase(Locale.ROOT);
        // Both maps are written under one key, so a later add with other case, such as "GATEWAY"
        // after "Gateway", replaces the manager and the shown folder name together.
        subManagers.put(key, manager);
        folderNames.put(key, name);
        logger.debugf("Added system sub-manager '%s'", name);
    }

    private ClientTagProvider subManager(TagPath path) {
        // A null or empty path is the provider root, which belongs to no sub-manager.
        if (path == null || path.getPathLength() == 0) {
            return null;
        }
        // Only the first component picks the sub-manager; the whole path, that component included,
        // is passed on unchanged.
        return subManagers.get(path.getPathComponent(0).toLowerCase(Locale.ROOT));
    }

    /**
     * Key of the sub-manager a path belongs to, or "" for paths under none.
     */
    private String subManagerKey(TagPath path) {
        // Lower-cases the same component as subManager, so a path's key equals the map key of its
        // sub-manager; all paths under no sub-manager share one key.
        return subManager(path) == null ? "" : path.getPathComponent(0).toLowerCase(Locale.ROOT);
    }

    /**
     * Hands each group of paths to its sub-manager; paths under no sub-manager get
     * {@code notFound}.
     */
    private <T, R> CompletableFuture<List<R>> route(List<T> items, Function<T, TagPath> pathOf,
                                                    Function<ClientTagProvider, Function<List<T>, CompletableFuture<List<R>>>> operation,
                                                    R notFound) {
        // Worked example for readAsync of Gateway/A, Other/B and gateway/C: the keys are
        // "gateway", "" and "gateway", so A and C reach the Gateway sub-manager in one call while
        // B is answered with notFound.
        return GroupMapCollate.groupMapCollate(items, item -> subManagerKey(pathOf.apply(item)), key -> {
            ClientTagProvider manager = subManagers.get(key);
            if (manager == null) {
                // One notFound per path of the group, so the group yields exactly as many results
                // as it has paths.
                return group -> CompletableFuture.completedFuture(Collections.nCopies(group.size(), notFound));
            }
            return operation.apply(manager);
        });
    }

    @Override
    public String getName() {
        return PROVIDER_NAME;
    }

    @Override
    public void startup() {
        // The sub-managers belong to, and are started by, whoever adds them.
        logger.debugf("System tag provider started with sub-managers %s", folderNames.values());
    }

    @Override
    public void shutdown() {
        // Only forgets the sub-managers, without shutting them down; afterwards every path is not
        // found and the root lists no folders until sub-managers are added again.
        subManagers.clear();
        folderNames.clear();
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter) {
        ClientTagProvider manager = subManager(path);
        if (manager != null) {
            // A path of length one, the folder itself, is browsed by its sub-manager too.
            return manager.browseAsync(path, filter);
        }
        // A non-empty path whose first component names no sub-manager is not found, rather than
        // being listed as the root.
        if (path != null && path.getPathLength() > 0) {
            return CompletableFuture.completedFuture(Results.error(QualityCode.Bad_NotFound));
        }

        List<NodeDescription> folders = new ArrayList<>();
        // ConcurrentHashMap iteration has no set order, so the folders need not come in the order
        // they were added.
        for (String name : folderNames.values()) {
            folders.add(NodeDescription.newBuilder()
                .name(name)
                .fullPath(new BasicTagPath(PROVIDER_NAME, List.of(name)))
                .objectType(TagObjectType.Folder)
                .hasChildren(true)
                .build());
        }
        return CompletableFuture.completedFuture(Results.of(folders));
    }

    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths, SecurityContext securityContext) {
        // Paths under no sub-manager read as a null value with quality Bad_NotFound.
        return route(paths, p -> p, manager -> group -> manager.readAsync(group, securityContext),
            new BasicQualifiedValue(null, QualityCode.Bad_NotFound));
    }

    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<QualifiedValue> values,
                                                           SecurityContext securityContext) {
        // Values are paired with paths by position: each path keeps its original index in the
        // group, which picks its value, so values must be at least as long as paths.
        return GroupMapCollate.groupMapCollateIndexed(paths, this::subManagerKey, key -> {
            ClientTagProvider manager = subManagers.get(key);
            return (List<IndexedValue<TagPath>> group) -> {
                if (manager == null) {
                    // Checked inside the per-group function, where the group size is known for the
                    // count of Bad_NotFound codes.
                    return CompletableFuture.completedFuture(Collections.nCopies(group.size(), QualityCode.Bad_NotFound));
                }
                List<TagPath> groupPaths = new ArrayList<>(group.size());
                List<QualifiedValue> groupValues = new ArrayList<>(group.size());
                for (IndexedValue<TagPath> iv : group) {
                    groupPaths.add(iv.getValue());
                    groupValues.add(values.get(iv.getIndex()));
                }
                return manager.writeAsync(groupPaths, groupValues, securityContext);
            };
        });
    }

    @Override
    public CompletableFuture<Void> subscribeAsync(List<TagPath> paths, List<TagChangeListener> listeners) {
        // Listeners are paired with paths by position, as values are in writeAsync.
        return forEachGroup(paths, listeners, ClientTagProvider::subscribeAsync);
    }

    @Override
    public CompletableFuture<Void> unsubscribeAsync(List<TagPath> paths, List<TagChangeListener> listeners) {
        return forEachGroup(paths, listeners, ClientTagProvider::unsubscribeAsync);
    }

    private interface SubscriptionCall {
        CompletableFuture<Void> call(ClientTagProvider manager, List<TagPath> paths, List<TagChangeListener> listeners);
    }

    /**
     * Paths under no sub-manager have nothing to subscribe to and are left out.
     */
    private CompletableFuture<Void> forEachGroup(List<TagPath> paths, List<TagChangeListener> listeners,
                                                 SubscriptionCall call) {
        return GroupMapCollate.groupMapIndexed(paths, this::subManagerKey, key -> {
            ClientTagProvider manager = subManagers.get(key);
            return (List<IndexedValue<TagPath>> group) -> {
                if (manager == null) {
                    // Paths under no sub-manager complete at once with nothing done.
                    return CompletableFuture.completedFuture(null);
                }
                List<TagPath> groupPaths = new ArrayList<>(group.size());
                List<TagChangeListener> groupListeners = new ArrayList<>(group.size());
                for (IndexedValue<TagPath> iv : group) {
                    groupPaths.add(iv.getValue());
                    // The listener at the path's original index travels with that path to the
                    // sub-manager.
                    groupListeners.add(listeners.get(iv.getIndex()));
                }
                return call.call(manager, groupPaths, groupListeners);
            };
        });
    }

    @Override
    public CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(List<TagPath> paths, boolean recursive,
                                                                             boolean fullProperties) {
        // Paths under no sub-manager get null entries in the list instead of a configuration
        // model.
        return route(paths, p -> p, manager -> group -> manager.getTagConfigsAsync(group, recursive, fullProperties),
            null);
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<TagConfiguration> configs,
                                                                    CollisionPolicy collisionPolicy,
                                                                    SecurityContext securityContext) {
        // Each configuration is routed by its own path, so it goes to the sub-manager of that
        // path's first component.
        return route(configs, TagConfiguration::getPath,
            manager -> group -> manager.saveTagConfigsAsync(group, collisionPolicy, securityContext),
            QualityCode.Bad_NotFound);
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> paths,
                                                                      SecurityContext securityContext) {
        return route(paths, p -> p, manager -> group -> manager.removeTagConfigsAsync(group, securityContext),
            QualityCode.Bad_NotFound);
    }

    @Override
    public CompletableFuture<List<QualityCode>> moveTagsAsync(List<TagPath> tags, TagPath parentPath,
                                                              boolean overwriteSecurity,
                                                              CollisionPolicy collisionPolicy,
                                                              SecurityContext securityContext) {
        // Moves are routed by the destination alone: the whole list goes to the parent's
        // sub-manager whatever the tags' own paths, and an unknown parent marks every tag
        // Bad_NotFound.
        ClientTagProvider manager = subManager(parentPath);
        if (manager == null) {
            return CompletableFuture.completedFuture(Collections.nCopies(tags.size(), QualityCode.Bad_NotFound));
        }
        return manager.moveTagsAsync(tags, parentPath, overwriteSecurity, collisionPolicy, securityContext);
    }

    @Override
    public CompletableFuture<List<QualityCode>> reinitializeTagsAsync(List<TagPath> paths) {
        // reinitializeTagsAsync already takes a list and returns a future of a list, so it serves
        // as the per-group function as it is.
        return route(paths, p -> p, manager -> manager::reinitializeTagsAsync, QualityCode.Bad_NotFound);
    }

    @Override
    public CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path) {
        ClientTagProvider manager = subManager(path);
        if (manager == null) {
            // An unknown path fails the returned future with IllegalArgumentException instead of
            // throwing to the caller.
            return CompletableFuture.failedFuture(new IllegalArgumentException("No system tags at " + path));
        }
        return manager.getDiagnosticsAsync(path);
    }

    @Override
    public CompletableFuture<TagProviderProps> getPropertiesAsync() {
        // Only the name is set on the properties.
        return CompletableFuture.completedFuture(TagProviderProps.newBuilder().name(PROVIDER_NAME).build());
    }

    @Override
    public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync() {
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> groups,
                                                                   SecurityContext securityContext) {
        // One Bad_Unsupported per requested group, so the result lines up with the input.
        return CompletableFuture.completedFuture(Collections.nCopies(groups.size(), QualityCode.Bad_Unsupported));
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> groups,
                                                                     SecurityContext securityContext) {
        // One Bad_Unsupported per group name, as in saveTagGroupsAsync.
        return CompletableFuture.completedFuture(Collections.nCopies(groups.size(), QualityCode.Bad_Unsupported));
    }

    /**
     * The provider has no tag groups, so there is nothing to execute.
     */
    @Override
    public void requestTagGroupExecution(String groupName) {
        logger.debugf("Ignoring request to execute tag group '%s': the system provider has no tag groups", groupName);
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync() {
        return CompletableFuture.failedFuture(
            new UnsupportedOperationException("The system tag provider has no tag groups"));
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync() {
        return CompletableFuture.failedFuture(
            new UnsupportedOperationException("System tags are not configured in the client"));
    }

    @Override
    public CompletableFuture<TagProviderInformation> getStatusInformation() {
        return CompletableFuture.failedFuture(
            new UnsupportedOperationException("The system tag provider has no status of its own"));
    }

    @Override
    public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(BrowseElement dataSource,
                                                                               BrowseFilter filter) {
        // The results carry Bad_Unsupported in place of any elements.
        return CompletableFuture.completedFuture(new Results<>(QualityCode.Bad_Unsupported));
    }

    @Override
    public CompletableFuture<QualityCode> importTagDataSourcesAsync(TagPath parentPath, List<BrowseElement> elements) {
        return CompletableFuture.completedFuture(QualityCode.Bad_Unsupported);
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath path, String fileName, String format,
                                                                CollisionPolicy collisionPolicy) {
        // A single Bad_Unsupported code for the whole import, whatever the file holds.
        return CompletableFuture.completedFuture(List.of(QualityCode.Bad_Unsupported));
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath path, String fileName, String format,
                                                                CollisionPolicy collisionPolicy,
                                                                SecurityContext context) {
        // The security context plays no part, so this gives the same answer as the other overload.
        return importTagsAsync(path, fileName, format, collisionPolicy);
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsZippedAsync(TagPath path, byte[] raw, String format,
                                                                      CollisionPolicy collisionPolicy,
                                                                      SecurityContext context) {
        // The zipped bytes are not read; the answer is the same single Bad_Unsupported.
        return importTagsAsync(path, null, format, collisionPolicy);
    }
}
