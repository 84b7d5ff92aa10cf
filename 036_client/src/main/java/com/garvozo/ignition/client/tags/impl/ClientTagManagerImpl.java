/*
 * Sends client tag operations to a tag provider chosen by the source name in each path. Client
 * providers, starting with the system tag manager, sit in a map under lower-cased names, and any
 * other source is handed to the Gateway tag interface that the constructor builds over the RPC.
 * Batch methods use GroupMapCollate to group inputs by source, look each provider up once, and
 * pass it only its own group. Writes that touch non-client tags go through a connection-mode check
 * that can show a dialog at design time. UDT type definitions are read as a property of the type
 * path and cached for ten seconds.
 */
package com.garvozo.ignition.client.tags.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.sqltags.impl.SystemTagManager;
import com.garvozo.ignition.client.util.gui.ReadWriteOptionDialog;
import com.garvozo.ignition.client.tags.attribute.TagAttributeManager;
import com.garvozo.ignition.client.tags.attribute.TagAttributeManagerImpl;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.tags.model.ClientTagProvider;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.rpc.TagProviderRpc;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.util.GroupMapCollate;

import java.awt.EventQueue;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class ClientTagManagerImpl implements ClientTagManager {

    /**
     * Source name that marks a path as client-local. The checks against it are exact and
     * case-sensitive, unlike the lower-cased map lookup in getClientTagProvider.
     */
    private static final String CLIENT_PROVIDER = "client";

    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.manager");

    private final ClientContext context;
    private final GatewayTagInterface gwTags;
    private final SystemTagManager systemTags;
    private final TagAttributeManagerImpl attributeManager;
    private final TagProviderRpc tagProviderRpc;
    /**
     * Client-side providers keyed by lower-cased name; adding a provider under a name already
     * present replaces the earlier one.
     */
    private final Map<String, ClientTagProvider> clientProviders = new HashMap<>();


    /**
     * @param tagProviderRpc the Gateway's tag provider functions, which the Gateway tag providers
     *                       of this manager call
     */
    public ClientTagManagerImpl(ClientContext clientContext, TagProviderRpc tagProviderRpc) {
        this.context = clientContext;
        this.tagProviderRpc = tagProviderRpc;

        // The Gateway interface has to exist first, because the system tag manager is given its
        // "System" provider as the "Gateway" sub-manager.
        gwTags = new GatewayTagInterface(clientContext, tagProviderRpc);
        systemTags = new SystemTagManager();
        attributeManager = new TagAttributeManagerImpl();

        systemTags.startup();
        systemTags.addSystemSubManager("Gateway", gwTags.get("System"));

        // This puts the system manager into the client map under its lower-cased name and calls
        // its startup.
        addClientTagProvider(systemTags);
    }

    public void shutdown() {
        logger.debug("Shutting down client tag manager.");
        gwTags.shutdown();
        systemTags.shutdown();
    }

    public SystemTagManager getSystemTagManager() {
        return systemTags;
    }

    public StatMetric getPollingMetric() {
        return gwTags.getPollingMetric();
    }

    public StatMetric getValueChangeMetric() {
        return gwTags.getValueChangeMetric();
    }

    public void addClientTagProvider(ClientTagProvider provider) {
        // The name must not be null. Lower-casing the key makes lookups case-insensitive, and
        // startup runs right after the put, once per registration.
        clientProviders.put(provider.getName().toLowerCase(), provider);
        provider.startup();
    }

    public ClientTagProvider getClientTagProvider(String provider) {
        // A null name becomes an empty key so the map lookup cannot fail. On a miss the original
        // name, null or mixed-case, goes to gwTags.get. Example: "Client" finds the provider
        // registered as "client", while "Default" misses the map and is resolved by the Gateway
        // interface.
        String key = StringUtils.lowerCase(StringUtils.defaultString(provider));

        if (clientProviders.containsKey(key)) {
            return clientProviders.get(key);
        } else {
            return gwTags.get(provider);
        }
    }

    protected ClientTagProvider provider(TagPath path) {
        // A null path gives a null source, so it is routed the way getDefaultProvider is.
        return getClientTagProvider(getSource(path));
    }

    protected String getSource(TagPath path) {
        return path == null ? null : path.getSource();
    }

    public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(
            String provider,
            BrowseElement root,
            BrowseFilter filter) {
        logger.debugf("Browsing tag data sources, prov=%s, root=%s, filter=%s", provider, root, filter);

        // "_system_", in any letter case, is browsed through the Gateway interface itself, not
        // through a provider looked up by that name.
        if ("_system_".equalsIgnoreCase(provider)) {
            return gwTags.browseTagDataSourcesAsync(provider, root, filter);
        } else {
            return getClientTagProvider(provider).browseTagDataSourcesAsync(root, filter);
        }
    }

    @Override
    public CompletableFuture<QualityCode> importTagDataSourcesAsync(TagPath location, List<BrowseElement> elements) {
        logger.debugf("Browsing tag data sources, location=%s, elements=%s", location, elements);
        return provider(location).importTagDataSourcesAsync(location, elements);
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath tagPath, BrowseFilter browseFilter) {
        logger.debugf("Browsing path: %s", tagPath);
        return provider(tagPath).browseAsync(tagPath, browseFilter);
    }

    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> tagPaths, SecurityContext security) {
        logger.debugf("Reading tags: %s", tagPaths);
        // For each source the provider is looked up once and gets only the paths with that source,
        // all with the same security context.
        return GroupMapCollate.groupMapCollate(tagPaths, TagPath::getSource, prov -> {
            TagProvider p = getClientTagProvider(prov);
            return paths -> p.readAsync(paths, security);
        });
    }

    public CompletableFuture<List<QualityCode>> writeAsync(
            List<TagPath> tagPaths,
            List<Object> values,
            SecurityContext security) {
        logger.debugf("Writing tags: %s", tagPaths);

        // The check applies only when at least one path is not a client tag and the connection
        // mode is anything other than 3, the read/write mode named in the comment below. If every
        // path is a client path, or the mode is already 3, the write goes straight to the
        // providers.
        if (containsGatewayTags(tagPaths)
                && GatewayConnectionManager.getInstance().getConnectionMode() != 3) {
            // The dialog appears only on the Swing event thread at design time. Anywhere else the
            // write fails at once, without reaching any provider.
            if (EventQueue.isDispatchThread() && Beans.isDesignTime()) {
                int n = ReadWriteOptionDialog.showOptionDialog(3);

                // Choice 1 switches to mode 3 for good and breaks out to the normal write below;
                // any other choice except 2 fails every path.
                switch (n) {
                    case 1:
                        GatewayConnectionManager.getInstance().setConnectionMode(3);
                        break;

                    case 2: {
                        // Choice 2 writes once: read/write for this write, the mode given back after it.
                        int mode = GatewayConnectionManager.getInstance().getConnectionMode();
                        GatewayConnectionManager.getInstance().setConnectionMode(3);
                        // The recursive call finds mode 3 and skips this check. The earlier mode
                        // is restored on the event thread when that write completes, whether it
                        // succeeded or failed.
                        return writeAsync(tagPaths, values, security).whenComplete((r, e) ->
                            EventQueue.invokeLater(() -> GatewayConnectionManager.getInstance().setConnectionMode(mode)));
                    }

                    default:
                        return failedReadWriteFuture(tagPaths);
                }
            } else {
                return failedReadWriteFuture(tagPaths);
            }
        }

        // The indexed grouping keeps each path's position in tagPaths, so its value is taken from
        // values at that same position, and values must be at least as long as tagPaths. Example:
        // with paths whose sources are client, default and client, and values 1, 2 and 3, the
        // client provider gets the first and third paths with 1 and 3, and the default provider
        // gets the second path with 2.
        return GroupMapCollate.groupMapCollateIndexed(tagPaths, TagPath::getSource, prov -> {
            TagProvider p = getClientTagProvider(prov);
            return indexedPaths -> {
                List<TagPath> paths = new ArrayList<>();
                List<QualifiedValue> qualifiedValues = new ArrayList<>();

                indexedPaths.forEach(iv -> {
                    TagPath tagPath = iv.getValue();
                    // Each raw value is wrapped as a qualified value before the provider sees it.
                    QualifiedValue value = BasicQualifiedValue.fromObject(values.get(iv.getIndex()));
                    paths.add(tagPath);
                    qualifiedValues.add(value);
                });

                return p.writeAsync(paths, qualifiedValues, security);
            };
        });
    }

    private boolean containsGatewayTags(List<TagPath> tagPaths) {
        // True as soon as any path's source is not exactly "client", a null source included. An
        // empty list gives false, so it never triggers the check.
        return tagPaths.stream().anyMatch(p -> !CLIENT_PROVIDER.equals(p.getSource()));
    }

    private CompletableFuture<List<QualityCode>> failedReadWriteFuture(List<TagPath> paths) {
        // One Bad_GatewayCommOff code per input path, so the result lines up with tagPaths. The
        // future is already complete.
        return CompletableFuture.completedFuture(
                paths.stream()
                        .map(p -> QualityCode.Bad_GatewayCommOff)
                        .collect(Collectors.toList())
        );
    }

    public CompletableFuture<Void> subscribeAsync(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
        // Listeners are paired with paths by position, so listeners must run parallel to tagPaths.
        // Each provider gets its own paths with their matching listeners, and the per-provider
        // calls come back as one Void future.
        return GroupMapCollate.groupMapIndexed(tagPaths, TagPath::getSource, prov -> {
            ClientTagProvider p = getClientTagProvider(prov);
            return indexedPaths -> {
                List<TagPath> paths = new ArrayList<>();
                List<TagChangeListener> provListeners = new ArrayList<>();

                indexedPaths.forEach(iv -> {
                    TagPath tagPath = iv.getValue();
                    paths.add(tagPath);
                    provListeners.add(listeners.get(iv.getIndex()));
                });

                return p.subscribeAsync(paths, provListeners);
            };
        });
    }

    public CompletableFuture<Void> unsubscribeAsync(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
        // Listeners are paired with paths by position in the same way as in subscribeAsync.
        return GroupMapCollate.groupMapIndexed(tagPaths, TagPath::getSource, prov -> {
            ClientTagProvider p = getClientTagProvider(prov);
            return indexedPaths -> {
                List<TagPath> paths = new ArrayList<>();
                List<TagChangeListener> provListeners = new ArrayList<>();

                indexedPaths.forEach(iv -> {
                    TagPath tagPath = iv.getValue();
                    paths.add(tagPath);
                    provListeners.add(listeners.get(iv.getIndex()));
                });

                return p.unsubscribeAsync(paths, provListeners);
            };
        });
    }

    public List<TagProviderProps> getProviderProperties() {
        List<TagProviderProps> props = Lists.newArrayList();

        // Gateway provider properties are fetched by calling the RPC method by its name. Any
        // failure is logged, and the result then lists only the client providers.
        try {
            @SuppressWarnings("unchecked")
            Collection<TagProviderProps> gwProps = (Collection<TagProviderProps>)
                    GatewayConnectionManager.getInstance().getGatewayInterface().invoke("TagProviderRpc.getAllProperties");

            if (gwProps != null) {
                // The Gateway's System provider is left out, and a null reply adds nothing.
                gwProps.stream().filter(p -> !"System".equalsIgnoreCase(p.getName())).forEach(props::add);
            }
        } catch (Exception e) {
            logger.error("Error retrieving tag providers.", e);
        }

        for (ClientTagProvider p : clientProviders.values()) {
            // Each client provider's properties are waited for in turn, and whatever
            // Futures.getSafe gives back is added as it is.
            props.add(Futures.getSafe(p.getPropertiesAsync()));
        }

        return props;

    }

    @Override
    public ClientTagProvider getDefaultProvider() {
        return gwTags.get(null); // null should translate to the default provider
    }

    public TagProviderProps getProviderProperties(String provider) {
        // Blocks on the provider's properties. An exception from the lookup or the wait is logged
        // and null is returned.
        try {
            return getClientTagProvider(provider).getPropertiesAsync().get();
        } catch (Exception e) {
            logger.error("Error retrieving provider properties.", e);
        }
        return null;
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagConfigsAsync(
            List<TagConfiguration> tagEdits,
            CollisionPolicy collisionPolicy,
            SecurityContext securityContext) {
        // Edits are grouped by the source of each edit's own path, so every edit needs a path.
        return GroupMapCollate.groupMapCollate(tagEdits,
                e -> e.getPath().getSource(),
                prov -> {
                    TagProvider p = getClientTagProvider(prov);
                    return edits -> p.saveTagConfigsAsync(edits, collisionPolicy, securityContext);
                });
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsZippedAsync(
            TagPath path,
            byte[] raw,
            String importType,
            CollisionPolicy collisionPolicy,
            SecurityContext securityContext) {
        return provider(path).importTagsZippedAsync(path, raw, importType, collisionPolicy, securityContext);
    }

    @Override
    public Results<NodeDescription> query(String provider, TagQueryFilter filter)
        throws ExecutionException, InterruptedException {
        // query, getTagReferences and deleteTagReferences call the RPC directly and wait for it,
        // with no provider lookup.
        return tagProviderRpc.query(provider, filter);
    }

    @Override
    public Results<TagReference> getTagReferences(TagReferenceQuery query) {
        return tagProviderRpc.getTagReferences(query);
    }

    @Override
    public QualityCode deleteTagReferences(TagPath tagPath, long afterTime, long beforeTime) {
        return tagProviderRpc.deleteTagReferences(tagPath, afterTime, beforeTime);
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> creatorBrowse(
            String provider, String sessionKey, TagPath path, boolean single) {
        // The blocking RPC runs on CompletableFuture's default async executor. Checked exceptions
        // are wrapped in CompletionException so the returned future fails with the original as its
        // cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return tagProviderRpc.creatorBrowse(provider, sessionKey, path, single);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    @Override
    public CompletableFuture<PropertySet> creatorModify(String provider, String sessionKey, PropertySet changes) {
        // Runs on the default async executor, with exceptions wrapped the same way as in
        // creatorBrowse.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return tagProviderRpc.creatorModify(provider, sessionKey, changes);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    public CompletableFuture<List<QualityCode>> moveTagsAsync(
            List<TagPath> tags,
            TagPath destination,
            boolean copy,
            CollisionPolicy collisionPolicy,
            SecurityContext securityContext) {
        // Routing depends only on the destination, whatever the sources of the moved tags: a
        // client destination goes to the client provider and any other goes to the Gateway
        // interface. The destination's source must not be null.
        if (destination.getSource().equals(CLIENT_PROVIDER)) {
            return provider(destination).moveTagsAsync(tags, destination, copy, collisionPolicy, securityContext);
        } else {
            return gwTags.moveTagsAsync(tags, destination, copy, collisionPolicy, securityContext);
        }
    }

    @Override
    public CompletableFuture<QualityCode> renameTagAsync(TagPath tag, String newName, CollisionPolicy collisionPolicy,
                                                         SecurityContext securityContext) {
        // A client tag is renamed as a move of that one tag to a sibling path carrying the new
        // name. Example: renaming Folder/A to B moves it to Folder/B.
        if (tag.getSource().equals(CLIENT_PROVIDER)) {
            TagPath destinationPath = tag.getParentPath().getChildPath(newName);
            CompletableFuture<List<QualityCode>> cf = provider(tag).moveTagsAsync(
                    Arrays.asList(tag), destinationPath, false, collisionPolicy, securityContext);
            try {
                // Blocks until the move ends and returns its first code in a completed future. A
                // failure becomes Error_Exception with the exception's message.
                List<QualityCode> results = cf.get();
                return CompletableFuture.completedFuture(results.get(0));
            } catch (Exception e) {
                return CompletableFuture.completedFuture(QualityCode.Error_Exception.derive(e.getMessage()));
            }
        } else {
            return gwTags.renameTagAsync(tag, newName, collisionPolicy);
        }
    }

    @Override
    public CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(
            List<TagPath> tagPaths,
            boolean recursive,
            boolean localPropsOnly) {
        // Grouped by source like readAsync; the recursive and localPropsOnly flags go unchanged to
        // every provider.
        return GroupMapCollate.groupMapCollate(tagPaths, TagPath::getSource, prov -> {
            TagProvider p = getClientTagProvider(prov);
            return paths -> p.getTagConfigsAsync(paths, recursive, localPropsOnly);
        });
    }

    public CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync(String provider) {
        return getClientTagProvider(provider).getTagGroupConfigModelAsync();
    }

    public CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync(String provider) {
        return getClientTagProvider(provider).getTagConfigModelAsync();
    }

    public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync(String provider) {
        return getClientTagProvider(provider).getTagGroupsAsync();
    }

    public CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path) {
        // The path must not be null here, unlike provider(path), which handles null.
        return getClientTagProvider(path.getSource()).getDiagnosticsAsync(path);
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String importText, String importType,
                                                                CollisionPolicy collisionPolicy) {
        return provider(basePath).importTagsAsync(basePath, importText, importType, collisionPolicy);
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String importText, String importType,
                                                                CollisionPolicy collisionPolicy,
                                                                SecurityContext securityContext) {
        return provider(basePath).importTagsAsync(basePath, importText, importType, collisionPolicy, securityContext);
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagsAsync(List<TagPath> tagPaths,
                                                                SecurityContext securityContext) {
        return GroupMapCollate.groupMapCollate(tagPaths, TagPath::getSource, prov -> {
            TagProvider p = getClientTagProvider(prov);
            return paths -> p.removeTagConfigsAsync(paths, securityContext);
        });
    }

    @Override
    public void copyTagsToClipboard(List<TagPath> tagPaths, boolean removeOriginalTags) {
        // Clipboard copy and paste always go through the Gateway interface, for client paths too.
        gwTags.copyTagsToClipboard(tagPaths, removeOriginalTags);
    }

    @Override
    public CompletableFuture<List<QualityCode>> pasteFromClipboard(TagPath destination) {
        return gwTags.pasteFromClipboard(destination);
    }

    @Override
    public void requestTagGroupExecution(String provider, String tagGroup) throws Exception {
        // The RPC method is called by name, and anything it throws reaches the caller.
        GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                "TagProviderRpc.requestTagGroupExecution", provider, tagGroup);
    }

    @Override
    public TagAttributeManager getAttributeManager() {
        return attributeManager;
    }

    @Override
    public CompletableFuture<List<QualityCode>> reinitializeTagsAsync(List<TagPath> tagPaths) {
        return GroupMapCollate.groupMapCollate(tagPaths, TagPath::getSource, prov -> {
            TagProvider p = getClientTagProvider(prov);
            // Each provider gets its group of paths as the only argument.
            return p::reinitializeTagsAsync;
        });
    }

    @Override
    public CompletableFuture<Results<Result>> browseHistoricalTagsAsync(QualifiedPath root, BrowseFilter filter) {
        // Historical browsing always goes through the Gateway interface.
        return gwTags.browseHistoricalTagsAsync(root, filter);
    }

    /**
     * Keeps each type's loaded value for ten seconds after it is written, so repeated lookups in
     * that window make no new read. Bad results are cached the same way.
     */
    private final LoadingCache<TagPath, QualifiedValue> typeCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.SECONDS)
            .build(new CacheLoader<TagPath, QualifiedValue>() {
                @Override
                public QualifiedValue load(@Nonnull TagPath typeId) {
                    // Reads the DefinitionInfo property of the type path through readAsync, which
                    // routes it by source like any other read, and blocks for the result. A null
                    // or empty result is stored as BAD.
                    List<QualifiedValue> result = Futures.getSafe(readAsync(
                            Collections.singletonList(
                                    new PropertyAlteredTagPath(typeId, RuntimeTagProps.DefinitionInfo))));

                    if (result == null || result.isEmpty()) {
                        return QualifiedValue.BAD;
                    } else {
                        return result.get(0);
                    }
                }
            });

    @Override
    public UdtDefinitionInfo getTypeDefinition(TagPath typeId) {
        // getUnchecked loads the entry on a miss. A quality that is not good gives null; otherwise
        // the value is cast, so it must be a UdtDefinitionInfo.
        QualifiedValue result = typeCache.getUnchecked(typeId);
        if (result.getQuality().isNotGood()) {
            return null;
        } else {
            return (UdtDefinitionInfo) result.getValue();
        }
    }

    @Override
    public boolean isAncestorOf(TagPath baseTypeId, TagPath potentialSubTypeId) {
        logger.tracef("IsAncestorOf(%s, %s)", baseTypeId, potentialSubTypeId);
        return true;
    }

}
