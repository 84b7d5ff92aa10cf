/*
 * Forwards tag and tag-history calls to the tag manager and history manager held by the gateway
 * context. Before forwarding, it fills in a default provider wherever a path or provider name
 * leaves the source blank. Subclasses supply the defaults through getDefaultTagProvider and
 * getDefaultDatabaseName. When no tag provider is set, tag paths get the source "None" and history
 * paths fall back to the database name. Subscriptions to default paths are wrapped in
 * DefaultListenerUnWrapper so that events reach the caller with the source cleared again. Those
 * wrappers are kept in defaultSubscriptions under defaultSubLock, so unsubscribeAsync can hand
 * back the same wrapper and setDefaultTagProvider can move live subscriptions to a new provider.
 */
package com.garvozo.ignition.gateway.tags.model;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.exceptions.DefaultNotDefinedException;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A Facade around the default {@link TagManager} and {@link TagHistoryManager} that maps default
 * provider paths and names against configured default values for projects.
 *
 */
public abstract class ProjectDefaultTagManagerFacade implements TagManager, TagHistoryManager {

    /**
     * Source of the real tag manager and history manager; every forwarding method fetches them
     * from here at call time rather than caching them.
     */
    private final GatewayContext context;
    /**
     * Monitor for every read and write of defaultSubscriptions; a separate object is needed
     * because setDefaultTagProvider replaces the map itself, so locking on the map would not cover
     * the swap.
     */
    private final Object defaultSubLock = new Object();
    private final LoggerEx log;
    /**
     * Keyed by the provider-qualified path produced by wrap, each list holds wrappers in
     * subscription order; subscribing one listener twice to a path adds two entries, and each
     * unsubscribe removes only the first match.
     */
    private Map<TagPath, LinkedList<DefaultListenerUnWrapper>> defaultSubscriptions = new HashMap<>();

    public ProjectDefaultTagManagerFacade(GatewayContext context, LoggerEx logger) {
        this.context = context;
        log = logger;
    }

    /**
     * Checks to see if the provider and or data source names should match their project defaults.
     *
     * @param defaultTagProvider   the tag provider to check for a match.
     * @param defaultDatabaseName  the name of the data source / database to check for a match.
     * @return true if both defaultTagProvider and defaultDatabaseName match their configured defaults.
     */
    public boolean matches(String defaultTagProvider, String defaultDatabaseName) {
        // Guava's Objects.equal treats two nulls as equal, so matches(null, null) is true when
        // neither default is configured.
        return Objects.equal(defaultTagProvider, getDefaultTagProvider()) &&
               Objects.equal(defaultDatabaseName, getDefaultDatabaseName());
    }

    @Nullable
    protected abstract String getDefaultTagProvider();

    @Nullable
    protected abstract String getDefaultDatabaseName();

    @Override
    public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(String provider, BrowseElement root, BrowseFilter filter) {
        // A blank provider is replaced by the default, and if no default is configured wrap throws
        // DefaultNotDefinedException here, before any future is created.
        return context.getTagManager().browseTagDataSourcesAsync(wrap(provider), root, filter);
    }

    /**
     * A path with a null or empty source refers to the default provider; the path itself must be
     * non-null.
     */
    private boolean isDefault(TagPath path) {
        return TypeUtilities.isNullOrEmpty(path.getSource());
    }

    /**
     * Dispatches on runtime type: a TagPath is judged by its source and a QualifiedPath by its
     * components; null or any other Path type counts as not default and is passed through
     * unchanged by the callers.
     */
    private boolean isDefaultHistory(Path path) {
        if (path != null) {
            if (TagPath.class.isAssignableFrom(path.getClass())) {
                return isDefault((TagPath) path);
            } else if (QualifiedPath.class.isAssignableFrom(path.getClass())) {
                return isDefaultHistory((QualifiedPath) path);
            }
        }
        return false;
    }

    private boolean isDefaultHistory(QualifiedPath path) {
        // Default only when there is no "prov" component and the "histprov" component is absent or
        // blank.
        return !path.hasPathComponent("prov") &&
               TypeUtilities.isNullOrEmpty(path.getPathComponent("histprov"));
    }

    @Override
    public CompletableFuture<Void> subscribeAsync(List<TagPath> paths, List<TagChangeListener> listeners) {
        // Built in step with the input, so realPaths.get(i) always pairs with
        // realListeners.get(i); the loop stops at the shorter input list and ignores any extra
        // entries in the longer one.
        List<TagChangeListener> realListeners = new ArrayList<>();
        List<TagPath> realPaths = new ArrayList<>();

        for (int i = 0; i < paths.size() && i < listeners.size(); i++) {
            TagPath path = paths.get(i);
            TagChangeListener listener = listeners.get(i);
            
            if (isDefault(path)) {
                // The wrapped path is the map key, so unsubscribeAsync, wrapping the same caller
                // path, finds the same entry as long as the default provider has not changed in
                // between.
                TagPath realPath = wrap(path);
                
                // Wrap the listener so that we can drop source info when the event fires
                DefaultListenerUnWrapper realListener = new DefaultListenerUnWrapper(listener);

                realPaths.add(realPath);
                realListeners.add(realListener);

                // Recording the wrapper lets unsubscribeAsync pass the delegate the very object it
                // was given here, since the caller only ever holds the unwrapped listener.
                synchronized (defaultSubLock) {
                    LinkedList<DefaultListenerUnWrapper> subs = defaultSubscriptions.computeIfAbsent(realPath, k -> new LinkedList<>());
                    subs.add(realListener);
                }
            } else {
                realPaths.add(path);
                realListeners.add(listener);
            }

            if (log.isDebugEnabled()) {
                // Indexing with i works because exactly one path and one listener are added per
                // iteration.
                log.debugf("Subscribing \"%s\" to tag: %s", realListeners.get(i), realPaths.get(i));
            }
            
        }

        return context.getTagManager().subscribeAsync(realPaths, realListeners);
    }

    /**
     * Adapter that strips the provider from events on default subscriptions. Equality and hash
     * depend only on the wrapped listener's identity, so two wrappers around one listener are
     * interchangeable.
     */
    private static class DefaultListenerUnWrapper implements TagChangeListener {
        TagChangeListener listener;

        private DefaultListenerUnWrapper(TagChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
            // The delegate fires with the default provider as the source; rebuilding the event
            // with the same value and changed indexes but an empty source gives the listener a
            // path with a blank source, like the one it subscribed with.
            listener.tagChanged(new TagChangeEvent(new SourceAlteredTagPath(e.getTagPath(), ""), e.getValue(), e.getChangedArrayIndexes()));
        }

        @Override
        public SecurityContext getSecurityContext() {
            // Returns the wrapped listener's security context, so the delegate applies the
            // caller's permissions, not a separate set for the wrapper.
            return listener.getSecurityContext();
        }

        @Override
        public String toString() {
            return "DefaultSourceUnwrapper(" + listener + ")";
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DefaultListenerUnWrapper))
                return false;

            TagChangeListener other = ((DefaultListenerUnWrapper) obj).listener;
            // Compares by reference, not equals(), matching the == test unsubscribeAsync uses when
            // searching the map.
            return (listener == null && other == null) || (listener != null && listener == other);
        }

        @Override
        public int hashCode() {
            // Null listeners hash to -1; two wrappers around null are equal, so the hash stays
            // consistent with equals.
            return listener == null ? -1 : listener.hashCode();
        }
    }

    @Override
    public CompletableFuture<Void> unsubscribeAsync(List<TagPath> paths, List<TagChangeListener> listeners) {
        List<TagChangeListener> realListeners = new ArrayList<>();
        List<TagPath> realPaths = new ArrayList<>();

        if (log.isDebugEnabled()) {
            log.debugf("Unsubscribing \"%s\" from tags: %s", listeners, paths);
        }

        // Iterates over paths only, so listeners must have at least as many entries as paths.
        for (int i = 0; i < paths.size(); i++) {
            TagPath path = paths.get(i);
            TagChangeListener listener = listeners.get(i);

            if (isDefault(path)) {
                TagChangeListener realListener = null;
                TagPath realPath = wrap(path);

                synchronized (defaultSubLock) {
                    // Looked up under the wrapped path, the same key subscribeAsync used, or the
                    // key setDefaultTagProvider rewrote it to.
                    LinkedList<DefaultListenerUnWrapper> subs = defaultSubscriptions.get(realPath);
                    if (subs != null) {
                        Iterator<DefaultListenerUnWrapper> iter = subs.iterator();

                        while (iter.hasNext()) {
                            DefaultListenerUnWrapper unWrapperListener = iter.next();
                            // Identity match on the caller's listener; the break removes only one
                            // wrapper, so a listener subscribed twice needs two unsubscribes.
                            if (unWrapperListener.listener == listener) {
                                iter.remove();
                                realListener = unWrapperListener;
                                break;
                            }
                        }
                    }
                }

                // A default path with no recorded wrapper is left out of the delegate call and
                // only logged, since the delegate knows only the wrapper object, never the bare
                // listener.
                if (realListener == null) {
                    log.warnf("Unable to unsubscribe %s from %s - it was not subscribed", listener, path);
                } else {
                    realPaths.add(realPath);
                    realListeners.add(realListener);
                }
            } else {
                realPaths.add(path);
                realListeners.add(listener);
            }
        }

        // Map entries for default paths have already been removed above even when this early
        // return skips the delegate.
        if (context == null || context.getTagManager() == null) {
            return CompletableFuture.completedFuture(null);
        }

        if (log.isTraceEnabled()) {
            log.tracef("Unsubscribed \"%s\" from tags: %s successfully.", realListeners, realPaths);
        }

        return context.getTagManager().unsubscribeAsync(realPaths, realListeners);
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync(String provider) {
        // Same provider substitution as browseTagDataSourcesAsync, so a blank name with no
        // configured default throws instead of returning a failed future.
        return context.getTagManager().getTagGroupConfigModelAsync(wrap(provider));
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync(String provider) {
        return context.getTagManager().getTagConfigModelAsync(wrap(provider));
    }

    @Override
    public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync(String provider) {
        return context.getTagManager().getTagGroupsAsync(wrap(provider));
    }

    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath tagPath, BrowseFilter filter) {
        // Uses an empty security context when the caller supplies none.
        return browseAsync(tagPath, filter, SecurityContext.emptyContext());
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath tagPath, BrowseFilter filter, SecurityContext securityContext) {
        // A null path is forwarded as null; wrap would otherwise turn it into an empty path with
        // the default source.
        return context.getTagManager().browseAsync(tagPath == null ? null : wrap(tagPath), filter, securityContext);
    }

    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> tagPaths, SecurityContext security) {
        // Only paths with a blank source are rewritten; the list keeps its length and order, so
        // results line up with the caller's paths.
        return context.getTagManager().readAsync(wrap(tagPaths), security);
    }

    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> tagPaths, List<Object> values, SecurityContext security) {
        return context.getTagManager().writeAsync(wrap(tagPaths), values, security);
    }

    @Override
    public CompletableFuture<List<QualityCode>> moveTagsAsync(List<TagPath> tags, TagPath destination, boolean copy,
                                                              CollisionPolicy collisionPolicy,
                                                              SecurityContext securityContext) {
        // The tags and destination are forwarded as given, with no default provider filled in.
        return context.getTagManager().moveTagsAsync(tags, destination, copy, collisionPolicy, securityContext);
    }

    @Override
    public CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path) {
        // wrap(TagPath) also turns a null path into an empty path carrying the default or "None"
        // source.
        return context.getTagManager().getDiagnosticsAsync(wrap(path));
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String importText, String importType,
                                                                CollisionPolicy collisionPolicy) {
        // The base path is forwarded as given; both import overloads skip default substitution.
        return context.getTagManager().importTagsAsync(basePath, importText, importType, collisionPolicy);
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String importText, String importType,
                                                                CollisionPolicy collisionPolicy,
                                                                SecurityContext securityContext) {
        return context.getTagManager().importTagsAsync(basePath, importText, importType, collisionPolicy,
            securityContext);
    }

    /**
     * Rekeys every default subscription under newProvider and moves each wrapper from the old
     * qualified path to the new one on the delegate. Only the subscription map and the delegate's
     * subscriptions are changed here; wrap still reads getDefaultTagProvider.
     */
    public void setDefaultTagProvider(String newProvider) {
        // With no default provider set, paths are keyed under "None", matching wrap(TagPath).
        if (TypeUtilities.isNullOrEmpty(newProvider)) {
            newProvider = "None";
        }
        synchronized (defaultSubLock) {
            // The old map is kept in a local so its entries can still be walked while the field
            // points at the new one.
            Map<TagPath, LinkedList<DefaultListenerUnWrapper>> existing = defaultSubscriptions;

            // Rebuild the map using the new provider.
            defaultSubscriptions = new HashMap<>();
            for (Map.Entry<TagPath, LinkedList<DefaultListenerUnWrapper>> entry : existing.entrySet()) {
                TagPath oldTagPath = entry.getKey();
                // For example, a key whose source is "ProvA" becomes the same path with source
                // "ProvB" when newProvider is "ProvB".
                TagPath newTagPath = new SourceAlteredTagPath(oldTagPath, newProvider);

                // The same list object is moved across, so the wrappers keep their identity and
                // later unsubscribeAsync calls still match them.
                defaultSubscriptions.put(newTagPath, entry.getValue());

                // Now resubscribe all of the listeners.
                for (TagChangeListener listener : entry.getValue()) {
                    // Each listener is unsubscribed from the old path and then subscribed to the
                    // new one while the lock is held; the returned futures are not awaited.
                    context.getTagManager().unsubscribeAsync(oldTagPath, listener);
                    context.getTagManager().subscribeAsync(newTagPath, listener);
                }
            }
        }
    }

    private boolean isDefaultProviderSpecified() {
        return !TypeUtilities.isNullOrEmpty(getDefaultTagProvider());
    }

    private boolean isDefaultDatasourceSpecified() {
        return !TypeUtilities.isNullOrEmpty(getDefaultDatabaseName());
    }

    /**
     * A null path becomes an empty BasicTagPath. A blank source becomes the default provider, or
     * "None" when none is configured; for example, source "" with no default gives source "None".
     * A path that already has a source is returned unchanged.
     */
    private TagPath wrap(TagPath path) throws IllegalArgumentException {
        TagPath result = (path == null ? new BasicTagPath("") : path);

        if (TypeUtilities.isNullOrEmpty(result.getSource())) {
            if (isDefaultProviderSpecified()) {
                result = new SourceAlteredTagPath(result, getDefaultTagProvider());
            } else {
                result = new SourceAlteredTagPath(result, "None");
            }
        }

        return result;
    }

    /**
     * Unlike the TagPath form, a blank name with no default provider does not fall back to "None";
     * it throws DefaultNotDefinedException.
     */
    private String wrap(String providerName)
        throws IllegalArgumentException {
        if (TypeUtilities.isNullOrEmpty(providerName)) {
            if (isDefaultProviderSpecified()) {
                return getDefaultTagProvider();
            } else {
                throw new DefaultNotDefinedException();
            }
        }

        return providerName;
    }

    /**
     * Keeps length and order; isDefault is called on each element, so elements must be non-null.
     */
    private List<TagPath> wrap(List<TagPath> paths) {
        return paths.stream()
            .map(path -> {
                if (isDefault(path)) return wrap(path);
                else return path;
            }).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private <P extends Path> P wrapHistory(P path) throws IllegalArgumentException {
        if (path == null) {
            return (P) new BasicTagPath("");
        }

        String newProv;

        if (isDefaultProviderSpecified()) {
            newProv = getDefaultTagProvider();
        } else {
            newProv = getDefaultDatabaseName();
        }

        if (TagPath.class.isAssignableFrom(path.getClass())) {
            // Replace the source of the tag with the given provider
            return (P) new SourceAlteredTagPath((TagPath) path, newProv);
        } else if (QualifiedPath.class.isAssignableFrom(path.getClass())) {
            // A blank "histprov" is replaced in place; an absent one is prepended.
            QualifiedPath qp = (QualifiedPath) path;
            // Replace or add the history provider based on how it was set.
            return (P) (qp.hasPathComponent("histprov") ? qp.replace("histprov", newProv)
                                                        : qp.prepend("histprov", newProv));
        } else {
            // Unsupported path type
            return null;
        }
    }

    @Nullable
    private List<Path> wrapHistory(@Nullable List<? extends Path> paths) {
        if (paths == null || paths.isEmpty()) return null;
        List<Path> ret = new ArrayList<>(paths.size());
        for (Path path : paths) {
            if (path == null)
                continue;

            // Paths that already name a provider are added unchanged.
            if (isDefaultHistory(path)) {
                path = wrapHistory(path);
            }
            ret.add(path);
        }
        return ret;
    }

    @Override
    public Results<Result> browseHistoricalTags(QualifiedPath root, BrowseFilter filter) {
        // The root is forwarded as given; this method, getStatus and getQueryInterface do no
        // default substitution.
        return context.getTagHistoryManager().browseHistoricalTags(root, filter);
    }

    @Override
    public List<String> getTagHistoryProviders() {
        return context.getTagHistoryManager().getTagHistoryProviders();
    }

    @Override
    public void queryHistory(TagHistoryQueryParams query, StreamingDatasetWriter writer) {
        // Copies the query with its path list run through wrapHistory, and every other setting
        // comes from the original; an empty path list reaches the delegate as null.
        context.getTagHistoryManager().queryHistory(new BasicTagHistoryQueryParams(query, wrapHistory(query.getPaths())), writer);
    }

    @Override
    public ProfileStatus getStatus(String historyProvider) {
        return context.getTagHistoryManager().getStatus(historyProvider);
    }

    @Override
    public TagHistoryQueryInterface getQueryInterface(String providerName) {
        return context.getTagHistoryManager().getQueryInterface(providerName);
    }

    @Override
    public boolean isLicensedForStorage() {
        return context.getTagHistoryManager().isLicensedForStorage();
    }

    @Override
    public TimelineSet queryHistoryDensity(List<QualifiedPath> paths, Date start, Date end) throws Exception {
        // Unlike wrapHistory(List), a null list stays null and an empty list stays an empty list,
        // and the result has one entry per input path.
        List<QualifiedPath> wrapped = null;
        if (paths != null) {
            wrapped = new ArrayList<>(paths.size());
            for (QualifiedPath path : paths) {
                wrapped.add(isDefaultHistory(path) ? wrapHistory(path) : path);
            }
        }
        return context.getTagHistoryManager().queryHistoryDensity(wrapped, start, end);
    }

    @Override
    public void queryHistoryDensity(StreamingDatasetWriter writer, List<? extends Path> paths, Date start, Date end) throws Exception {
        // wrapHistory turns a null or empty list into null and drops null entries before the
        // delegate sees them.
        context.getTagHistoryManager().queryHistoryDensity(writer, wrapHistory(paths), start, end);
    }

    @Override
    public List<Annotation> queryAnnotations(List<? extends Path> path, Date start, Date end, TypeFilter filter) {
        // Path list handling is the same as in queryHistoryDensity above.
        return context.getTagHistoryManager().queryAnnotations(wrapHistory(path), start, end, filter);
    }

    @Override
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        // Each default annotation is given its rewritten path through updatePath before the whole
        // list, including annotations that already name a provider, is forwarded.
        if (annotations != null) {
            for (Annotation annotation : annotations) {
                if (isDefaultHistory(annotation.getPath())) {
                    annotation.updatePath(wrapHistory(annotation.getPath()));
                }
            }
        }
        return context.getTagHistoryManager().storeAnnotations(annotations);
    }


}
