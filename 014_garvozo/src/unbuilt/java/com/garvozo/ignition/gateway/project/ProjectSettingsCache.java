/*
 * Keeps a per-project copy of a project and its global properties, decoded from the
 * "sr.global.props" resource, and hands out a tag-manager facade that forwards every supported
 * call to the gateway tag manager from the context. When a tag path or provider name carries no
 * source, the facade fills in the project's default tag provider; for history paths it fills in
 * the default datasource name instead. projectUpdated either replaces the copy or applies a diff
 * to it, and re-decodes the properties when they may have changed. If the default provider name
 * changes, existing default-provider subscriptions are moved to the new provider. The facade
 * records the wrapper listeners it creates, so that unsubscribe can hand the gateway manager the
 * same wrapper instances that subscribe registered.
 */
package com.garvozo.ignition.gateway.project;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.exceptions.DefaultNotDefinedException;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.sqltags.TagProviderMetaImpl;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagEditResources;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.tagpaths.SourceAlteredTagPath;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.sqltags.SQLTagsManager;
import com.garvozo.ignition.gateway.sqltags.TagProvider;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagHistoryProviderType;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagProviderType;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.model.BasicWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.WriteRequest;
import com.garvozo.ignition.gateway.sqltags.simple.CustomTagStore;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProjectSettingsCache {

    /**
     * Shared by the outer class and the facade, which reaches the gateway tag manager through it
     * on every call.
     */
    protected SRContext context;
    /**
     * Never null once the constructor returns, because updateProps falls back to a fresh
     * GlobalProps when decoding fails.
     */
    protected GlobalProps globalProps;
    /**
     * Built from the caller's project at construction; projectUpdated later replaces it or applies
     * diffs into it.
     */
    protected Project project;
    protected ProjectDefaultTagManagerFacade tagManager;
    /**
     * Reassigned on rename, so later messages carry the new project name.
     */
    protected Logger log;

    public ProjectSettingsCache(SRContext context, Project project) {
        this.context = context;
        this.project = new Project(project);
        // The logger is created before updateProps runs, because updateProps logs through it when
        // decoding fails.
        this.log = Logger.getLogger("Gateway.Project[" + project.getName() + "]");
        this.tagManager = new ProjectDefaultTagManagerFacade();
        // Runs last, so globalProps is populated before any facade method reads the default
        // provider or datasource.
        updateProps();
    }

    /**
     * A diff whose uuid differs from the current copy, with Objects.equal treating two nulls as
     * equal, is taken as a full replacement. With the same uuid, the diff is applied into the
     * existing copy.
     */
    public void projectUpdated(Project diff, boolean isMaster){
        // Captured before the diff is applied, so a rename can be detected afterwards.
        String oldName = project.getName();
        boolean full = !Objects.equal(diff.getUuid(), project.getUuid());
        if (full) {
            this.project = new Project(diff);
        } else {
            diff.applyDiff(this.project);
        }
        if (!oldName.equals(project.getName())) {
            onProjectNameChange(oldName, project.getName());
        }
        // Properties are re-decoded only on a full replacement or when the diff carries a global
        // props resource under the "" path.
        if (full || diff.getResourceOfType("", "sr.global.props") != null) {
            // Read before updateProps replaces globalProps, so the old and new defaults can be
            // compared.
            String oldDefaultTagProvider = globalProps.getDefaultSQLTagsProviderName();
            updateProps();
            // Subscriptions are re-keyed only when the name really changed; for example "A" to "B"
            // moves every default subscription from source A to source B.
            if (!TypeUtilities.equals(oldDefaultTagProvider, globalProps.getDefaultSQLTagsProviderName())) {
                tagManager.setDefaultSQLTagsProvider(globalProps.getDefaultSQLTagsProviderName());
            }
        }
    }

    /**
     * Logs under the old logger first, then swaps the logger; being protected, it can be extended
     * to react to renames.
     */
    protected void onProjectNameChange(String oldName, String newName) {
        log.info(String.format("Project name changed from '%s' to '%s'.", oldName, newName));
        log = Logger.getLogger("Gateway.Project[" + newName + "]");
    }

    /**
     * decodeOrCreate reads the props resource with the context's deserializer. Any exception is
     * logged and replaced by a new GlobalProps, so callers never see a failure here.
     */
    protected void updateProps() {
        GlobalProps props;
        try {
            props = project.decodeOrCreate("", "sr.global.props", context.createDeserializer(), GlobalProps.class);
        } catch (Exception ex) {
            log.error(String.format("Error deserializing global props for project [%s]", project.getName()), ex);
            props = new GlobalProps();
        }
        globalProps = props;
    }

    public GlobalProps getGlobalProps() {
        return globalProps;
    }

    /**
     * True only when the default provider name is neither null nor empty; wrap relies on this to
     * choose between the default and "None" or an exception.
     */
    private boolean isDefaultProviderSpecified(){
        return !TypeUtilities.isNullOrEmpty(globalProps.getDefaultSQLTagsProviderName());
    }

    /**
     * Same test for the default datasource name, which drives the history-path rewriting.
     */
    private boolean isDefaultDatasourceSpecified(){
        return !TypeUtilities.isNullOrEmpty(globalProps.getDefaultDatasourceName());
    }


    /**
     * Returns the facade, so callers see default-provider resolution rather than the raw gateway
     * manager.
     */
    public SQLTagsManager getTagManager() {
        return tagManager;
    }

    public Project getProject() {
        return project;
    }

    public String getProjectName() {
        return project.getName();
    }

    /**
     * Delegates to the gateway tag manager, resolving paths and provider names without a source
     * against the project's default tag provider.
     */
    protected class ProjectDefaultTagManagerFacade implements SQLTagsManager {

        /**
         * Guards both the contents of defaultSubscriptions and the swap of that field to a new map
         * when the default provider changes.
         */
        private final Object defaultSubLock = new Object();
        /**
         * Keyed by the provider-qualified path actually given to the gateway manager; each list
         * holds the wrappers passed there for that path.
         */
        private Map<TagPath, LinkedList<DefaultListenerUnWrapper>> defaultSubscriptions = new HashMap<TagPath, LinkedList<DefaultListenerUnWrapper>>();

        /**
         * A null or empty source marks a path as belonging to the project's default provider.
         */
        private boolean isDefault(TagPath path){
            return TypeUtilities.isNullOrEmpty(path.getSource());
        }

        /**
         * Dispatches on the runtime class; the cast to QualifiedPath selects the QualifiedPath
         * overload, not this one again. Path types that are neither a TagPath nor a QualifiedPath
         * are never treated as default.
         */
        private boolean isDefaultHistory(Path path) {
            if (TagPath.class.isAssignableFrom(path.getClass())) {
                return isDefault((TagPath)path);
            } else if (QualifiedPath.class.isAssignableFrom(path.getClass())) {
                return isDefaultHistory((QualifiedPath)path);
            }
            return false;
        }

        private boolean isDefaultHistory(QualifiedPath path) {
            // Default only when the path has no "prov" component and its "histprov" component is
            // null or empty.
            return !path.hasPathComponent("prov") && TypeUtilities.isNullOrEmpty(path.getPathComponent("histprov"));
        }

        public void subscribe(TagPath path, TagChangeListener listener) {
            subscribe(Arrays.asList(path), Arrays.asList(listener));
        }

        @Override
        public void subscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
            List<TagChangeListener> realListeners = new ArrayList<TagChangeListener>();
            List<TagPath> realPaths = new ArrayList<TagPath>();
            // Lists are paired by index, and items beyond the shorter list are ignored.
            for(int i = 0; i < paths.size() && i < listeners.size(); i++) {
                TagPath path = paths.get(i);
                TagChangeListener listener = listeners.get(i);
                if(isDefault(path)) {
                    TagPath realPath = wrap(path);
                    // Each call creates a new wrapper. Subscribing the same listener twice to one
                    // path records two wrappers, and each unsubscribe removes only one of them.
                    TagChangeListener realListener = new DefaultListenerUnWrapper(listener);
                    realPaths.add(realPath);
                    realListeners.add(realListener);
                    synchronized (defaultSubLock) {
                        LinkedList<DefaultListenerUnWrapper> subs = defaultSubscriptions.get(realPath);
                        if (subs == null) {
                            subs = new LinkedList<DefaultListenerUnWrapper>();
                            defaultSubscriptions.put(realPath, subs);
                        }
                        // The cast is safe because realListener was just built as a
                        // DefaultListenerUnWrapper.
                        subs.add((DefaultListenerUnWrapper) realListener);
                    }
                } else {
                    realPaths.add(path);
                    realListeners.add(listener);
                }
                if (log.isDebugEnabled()) {
                    // Index i is valid because exactly one path and one listener were appended on
                    // this iteration.
                    log.debug(String.format("Subscribing \"%s\" to tag: %s", realListeners.get(i), realPaths.get(i)));
                }
            }
            // A single batch call after the loop, with default paths already qualified and their
            // listeners wrapped.
            context.getTagManager().subscribe(realPaths, realListeners);
        }

        @Override
        public GatewaySystemTags getSystemTags() {
            return context.getTagManager().getSystemTags();
        }

        @Override
        public TagEditResources getTagEditResources(String provider, String driver) {
            // wrap(String) throws DefaultNotDefinedException when the provider is empty and the
            // project has no default provider.
            return context.getTagManager().getTagEditResources(wrap(provider), driver);
        }

        /**
         * Passes events on with the provider stripped from the tag path, so listeners see the
         * default-provider path they subscribed with.
         */
        private class DefaultListenerUnWrapper implements TagChangeListener {
            /**
             * Compared by identity both in equals and when unsubscribe searches the recorded
             * wrappers.
             */
            TagChangeListener listener;

            private DefaultListenerUnWrapper(TagChangeListener listener) {
                this.listener = listener;
            }

            @Override
            public TagProp getTagProperty() {
                return listener.getTagProperty();
            }

            @Override
            public void tagChanged(TagChangeEvent e) {
                // Rebuilds the event with the source replaced by "", keeping the tag and property
                // unchanged, so the path matches the source-less one the listener subscribed with.
                listener.tagChanged(new TagChangeEvent(new SourceAlteredTagPath(e.getTagPath(), ""), e.getTag(), e.getTagProperty()));
            }

            @Override
            public String toString(){
                return "DefaultSourceUnwrapper(" + listener + ")";
            }

            @Override
            public boolean equals(Object obj){
                if(obj == null || !(obj instanceof DefaultListenerUnWrapper))
                    return false;

                DefaultListenerUnWrapper gt = (DefaultListenerUnWrapper)obj;
                TagChangeListener other = gt.listener;

                return (listener == null && other == null) || (listener != null && listener == other);
            }

            @Override
            public int hashCode(){
                if(listener == null)
                    return -1;
                else
                    return listener.hashCode();
            }
        }

        public void unsubscribe(TagPath path, TagChangeListener listener) {
            unsubscribe(Arrays.asList(path), Arrays.asList(listener));
        }

        @Override
        public void unsubscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
            List<TagChangeListener> realListeners = new ArrayList<TagChangeListener>();
            List<TagPath> realPaths = new ArrayList<TagPath>();
            if (log.isDebugEnabled()) {
                log.debug(String.format("Unsubscribing \"%s\" from tags: %s", listeners, paths));
            }
            // Unlike subscribe, this loops over the paths alone, so the listeners list must be at
            // least as long or get throws IndexOutOfBoundsException.
            for(int i = 0; i < paths.size(); i++) {
                TagPath path = paths.get(i);
                TagChangeListener listener = listeners.get(i);
                if(isDefault(path)) {
                    TagChangeListener realListener = null;
                    // The key is rebuilt from the current default, which matches the recorded key
                    // because setDefaultSQLTagsProvider re-keys the map whenever the default
                    // changes.
                    TagPath realPath = wrap(path);
                    synchronized (defaultSubLock) {
                        LinkedList<DefaultListenerUnWrapper> subs = defaultSubscriptions.get(realPath);
                        if (subs != null) {
                            Iterator<DefaultListenerUnWrapper> iter = subs.iterator();
                            while (iter.hasNext()) {
                                DefaultListenerUnWrapper unWrapperListener = iter.next();
                                // Matches by identity and removes only the first hit; a list
                                // emptied this way stays in the map.
                                if (unWrapperListener.listener == listener) {
                                    iter.remove();
                                    realListener = unWrapperListener;
                                    break;
                                }
                            }
                        }
                    }
                    // An unknown pair is logged and dropped, so the gateway manager is never asked
                    // to remove a wrapper it was not given.
                    if (realListener == null) {
                        log.warn(String.format("Unable to unsubscribe %s from %s - it was not subscribed", listener, path));
                    } else {
                        realPaths.add(realPath);
                        realListeners.add(realListener);
                    }
                } else {
                    realPaths.add(path);
                    realListeners.add(listener);
                }
            }
            // The recorded wrappers are already removed from the map at this point, even when no
            // gateway manager is available to receive the call.
            if (context != null && context.getTagManager() != null) {
                context.getTagManager().unsubscribe(realPaths, realListeners);
                if (log.isTraceEnabled()) {
                    log.trace(String.format("Unsubscribed \"%s\" from tags: %s successfully.", realListeners, realPaths));
                }
            }
        }

        public void setDefaultSQLTagsProvider(String newProvider) {
            // With no default provider set, paths are keyed under "None", matching wrap(TagPath).
            if (TypeUtilities.isNullOrEmpty(newProvider)) {
                newProvider = "None";
            }
            // The lock is held for the whole re-keying, including the gateway calls, so concurrent
            // subscribe or unsubscribe calls wait for it to finish.
            synchronized (defaultSubLock) {
                Map<TagPath, LinkedList<DefaultListenerUnWrapper>> existing = defaultSubscriptions;
                defaultSubscriptions = new HashMap<TagPath, LinkedList<DefaultListenerUnWrapper>>();
                for (Map.Entry<TagPath, LinkedList<DefaultListenerUnWrapper>> entry : existing.entrySet()) {
                    TagPath oldTagPath = entry.getKey();
                    // Only the source changes; for example, a key with source A and provider B
                    // yields the same path with source B.
                    TagPath newTagPath = new SourceAlteredTagPath(oldTagPath, newProvider);
                    defaultSubscriptions.put(newTagPath, entry.getValue());
                    for (TagChangeListener listener : entry.getValue()) {
                        // Each wrapper is moved individually, and the old key is unsubscribed
                        // before the new key is subscribed.
                        context.getTagManager().unsubscribe(oldTagPath, listener);
                        context.getTagManager().subscribe(newTagPath, listener);
                    }
                }
            }
        }

        /**
         * A null path becomes an empty BasicTagPath. A source-less path gets the default provider,
         * or "None" when no default is set, and paths that already have a source are returned as
         * they are.
         */
        private TagPath wrap(TagPath path) throws IllegalArgumentException{
            if(path == null){
                path = new BasicTagPath("");
            }

            if(TypeUtilities.isNullOrEmpty(path.getSource())){
                if(isDefaultProviderSpecified()){
                    path = new SourceAlteredTagPath(path, globalProps.getDefaultSQLTagsProviderName());
                } else {
                    path = new SourceAlteredTagPath(path, "None");
                }
            }
            return path;
        }

        /**
         * Unlike the TagPath form, this has no "None" fallback: an empty name with no default
         * provider throws DefaultNotDefinedException.
         */
        private String wrap(String providerName) throws IllegalArgumentException{
            if(TypeUtilities.isNullOrEmpty(providerName)){
                if(isDefaultProviderSpecified()){
                    providerName = globalProps.getDefaultSQLTagsProviderName();
                } else {
                    throw new DefaultNotDefinedException();
                }
            }
            return providerName;
        }

        /**
         * Rewrites the caller's list in place through ListIterator.set and returns that same list,
         * so the list must support set; unmodifiable lists throw UnsupportedOperationException.
         */
        private List<TagPath> wrap(List<TagPath> paths) {
            ListIterator<TagPath> iter = paths.listIterator();
            while (iter.hasNext()) {
                TagPath path = iter.next();
                if (isDefault(path)) {
                    iter.set(wrap(path));
                }
            }
            return paths;
        }

        /**
         * Also in place; a replacement request carries over only the target and the value.
         */
        private List<WriteRequest<TagPath>> wrapWrites(List<WriteRequest<TagPath>> reqs) {
            ListIterator<WriteRequest<TagPath>> iter = reqs.listIterator();
            while (iter.hasNext()) {
                WriteRequest<TagPath> req = iter.next();
                if (isDefault(req.getTarget())) {
                    iter.set(new BasicWriteRequest(wrap(req.getTarget()), req.getValue()));
                }
            }
            return reqs;
        }

        /**
         * Uses the default datasource name, or "None" when it is unset, not the tag provider. A
         * TagPath gets its source replaced, a QualifiedPath gets its "histprov" component
         * replaced, and any other type passes through unchanged.
         */
        private Path wrapHistory(Path path) throws IllegalArgumentException {
            if (path == null) {
                path = new BasicTagPath("");
            }

            String newProv;
            if (isDefaultDatasourceSpecified()) {
                newProv = globalProps.getDefaultDatasourceName();
            } else {
                newProv = "None";
            }

            if (TagPath.class.isAssignableFrom(path.getClass())) {
                path = new SourceAlteredTagPath((TagPath)path, newProv);
            } else if (QualifiedPath.class.isAssignableFrom(path.getClass())) {
                path = ((QualifiedPath)path).replace("histprov", newProv);
            }
            return path;
        }

        /**
         * Builds a new list, leaving the input untouched, and rewrites only the paths that
         * isDefaultHistory accepts.
         */
        private List<Path> wrapHistory(List<? extends Path> paths) {
            List<Path> ret = new ArrayList<Path>(paths.size());
            for (Path path : paths) {
                if (isDefaultHistory(path)) {
                    path = wrapHistory(path);
                }
                ret.add(path);
            }
            return ret;
        }

        /**
         * Reverses wrapHistory in place: a path whose source equals the default datasource name,
         * compared case-sensitively, gets an empty source. With no default datasource or a null
         * list, nothing changes.
         */
        private List<TagPath> unwrapHistory(List<TagPath> paths) {
            if (isDefaultDatasourceSpecified() && paths != null) {
                String projectDefaultSource = globalProps.getDefaultDatasourceName();
                ListIterator<TagPath> iter = paths.listIterator();
                while (iter.hasNext()) {
                    TagPath p = iter.next();
                    if (projectDefaultSource.equals(p.getSource())) {
                        iter.set(new SourceAlteredTagPath(p, ""));
                    }
                }
            }
            return paths;
        }

        @Override
        public List<BrowseElement> browseOPC(String provider, BrowseElement root) throws Exception {
            if (provider == null) provider = "";
            // The provider may be "provider/driver", and only the part before the first slash is
            // resolved. For example, "/Driver1" with default P becomes "P/Driver1", while null or
            // "" becomes just "P" or throws when no default is set.
            int slash = provider.indexOf("/");
            if (slash != -1) {
                String driver = provider.substring(slash + 1, provider.length());
                provider = provider.substring(0, slash);
                provider = wrap(provider) + "/" + driver;
            } else {
                provider = wrap(provider);
            }
            return context.getTagManager().browseOPC(provider, root);
        }

        @Override
        public List<String> getDrivers(String provider) throws IllegalArgumentException{
            return context.getTagManager().getDrivers(wrap(provider));
        }

        @Override
        public List<TagProviderMeta> getProviderInformation() {
            // The list returned by the gateway manager gets the default entry inserted at its
            // front, so it must accept add.
            List<TagProviderMeta> list = context.getTagManager().getProviderInformation();
            TagProviderMetaImpl defaultMeta = null;
            for(TagProviderMeta meta : list) {
                // Matching ignores case; a null default name matches nothing, since
                // equalsIgnoreCase returns false for null.
                if (meta.getName().equalsIgnoreCase(globalProps.getDefaultSQLTagsProviderName())) {
                    // The entry is named "", the same name that the wrap methods resolve to the
                    // default provider, and its description is built from the real provider name.
                    defaultMeta = new TagProviderMetaImpl("",
                            BundleUtil.get().getString("SQLTags.DefaultProvider.Description", meta.getName()),
                            meta.getCreatableTagTypes(),
                            meta.getFlags());
                    // The flags copied from the matched provider are overwritten by this fixed
                    // pair.
                    defaultMeta.setFlags(new int[]{4, 8});
                    break;
                }
            }
            // With no matching provider, a placeholder entry is still added, its description
            // naming the configured default or the localized word for none.
            if(defaultMeta == null) {
                String defaultName = globalProps.getDefaultSQLTagsProviderName();
                if (defaultName == null || "".equals(defaultName)) {
                    defaultName = BundleUtil.get().getString("words.none");
                }
                defaultMeta = new TagProviderMetaImpl("",
                        BundleUtil.get().getString("SQLTags.DefaultProvider.Description.Missing", defaultName),
                            null).setFlags(new int[] { 4, 8 });
            }
            list.add(0, defaultMeta);
            return list;
        }

        @Override
        public List<ScanClass> getScanClasses(String provider) throws IllegalArgumentException{
            return context.getTagManager().getScanClasses(wrap(provider));
        }

        @Override
        public void modifyScanClass(String provider, String scName, ScanClass newDefinition) throws Exception{
            context.getTagManager().modifyScanClass(wrap(provider), scName, newDefinition);
        }

        @Override
        public void removeScanClasses(String provider, List<String> scanclassNames){
            context.getTagManager().removeScanClasses(wrap(provider), scanclassNames);
        }

        @Override
        public void addScanClasses(String provider, List<ScanClass> scanClasses) throws Exception{
            context.getTagManager().addScanClasses(wrap(provider), scanClasses);
        }

        @Override
        public List<Tag> browse(TagPath root) {
            // A source-less root with no default fails here with DefaultNotDefinedException, where
            // wrap alone would fall back to "None".
            if(TypeUtilities.isNullOrEmpty(root.getSource()) && !isDefaultProviderSpecified()){
                throw new DefaultNotDefinedException();
            }
            return context.getTagManager().browse(wrap(root));
        }

        @Override
        public Tag getTag(TagPath path) {
            // No such check here, so a source-less path with no default provider is looked up
            // under "None".
            return context.getTagManager().getTag(wrap(path));
        }

        public CustomTagStore createTagStore(long id) throws Exception{
            // Store ids are not tied to a provider, so nothing is resolved.
            return context.getTagManager().createTagStore(id);
        }

        @Override
        public TagDiagnostics getTagDiagnostics(TagPath path) {
            return context.getTagManager().getTagDiagnostics(wrap(path));
        }

        @Override
        public void addTags(TagPath parentFolder, List<TagNode> tag, TagManagerBase.CollisionPolicy collisionPolicy) throws Exception{
            // Only the parent folder is resolved; the tag nodes are passed through as given.
            context.getTagManager().addTags(wrap(parentFolder), tag, collisionPolicy);
        }

        @Override
        public void editTags(List<TagPath> paths, TagDiff edit) throws Exception{
            // wrap rewrites the caller's paths list in place before the gateway manager sees it.
            context.getTagManager().editTags(wrap(paths), edit);
        }

        @Override
        public void removeTags(List<TagPath> tagPath) throws Exception{
            context.getTagManager().removeTags(wrap(tagPath));
        }

        @Override
        public List<QualifiedValue> read(List<TagPath> paths) {
            return context.getTagManager().read(wrap(paths));
        }

        public List<QualifiedValue> read(List<TagPath> paths, AuthenticatedUser user, boolean isSystem) {
            // Same resolution as read above, with the user and the system flag passed through.
            return context.getTagManager().read(wrap(paths), user, isSystem);
        }

        @Override
        public List<Quality> write(List<WriteRequest<TagPath>> writes, AuthenticatedUser user, boolean isSystem) {
            return context.getTagManager().write(wrapWrites(writes), user, isSystem);
        }

        @Override
        public void queryHistory(TagHistoryQueryParams query, StreamingDatasetWriter writer) {
            // Wraps the query in new params with resolved paths, leaving the caller's query object
            // unchanged.
            context.getTagManager().queryHistory(new BasicTagHistoryQueryParams(query,  wrapHistory(query.getPaths())), writer);
        }

        @Override
        public void queryHistoryDensity(StreamingDatasetWriter writer, List<? extends Path> paths, Date start, Date end) throws Exception {
            // Paths are copied into a new list, so the caller's list is not modified.
            context.getTagManager().queryHistoryDensity(writer, wrapHistory(paths), start, end);
        }

        @Override
        public List<TagPath> browseHistoricalTags() throws Exception {
            // Historical browsing is passed through with no default resolution.
            return context.getTagManager().browseHistoricalTags();
        }

        @Override
        public BrowseResults browseHistoricalTags(QualifiedPath root, BrowseFilter filter) {
            // The root is not resolved against the default datasource.
            return context.getTagManager().browseHistoricalTags(root, filter);
        }


        /**
         * Registering providers is refused through this facade; it throws
         * UnsupportedOperationException instead of forwarding.
         */
        public void registerTagProvider(TagProvider manager) {
            throw new UnsupportedOperationException();
        }

        /**
         * Unregistering providers is refused in the same way.
         */
        public void unregisterTagProvider(String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void registerTagHistoryProvider(TagHistoryProvider provider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void unregisterTagHistoryProvider(String name) {
            throw new UnsupportedOperationException();
        }

        /**
         * Returns null for every name rather than forwarding or throwing.
         */
        public TagHistoryProvider getTagHistoryProvider(String name) {
            return null;
        }

        @Override
        public TagProvider getTagProvider(String name) {
            // An empty name resolves to the default provider, and throws
            // DefaultNotDefinedException when none is set.
            return context.getTagManager().getTagProvider(wrap(name));
        }

        public void shutdown() {
            // Shutdown is refused here, so the facade cannot stop the gateway manager.
            throw new UnsupportedOperationException();
        }

        public void addSQLTagProviderType(SQLTagProviderType type) throws Exception {
            // Adding or removing provider types is refused here, as is shutdown.
            throw new UnsupportedOperationException();
        }

        public void removeSQLTagProviderType(SQLTagProviderType type) throws Exception {
            throw new UnsupportedOperationException();
        }

        public void addSQLTagHistoryProviderType(SQLTagHistoryProviderType type) throws Exception {
            // Adding or removing history provider types is refused here as well.
            throw new UnsupportedOperationException();
        }

        public void removeSQLTagHistoryProviderType(SQLTagHistoryProviderType type) throws Exception {
            throw new UnsupportedOperationException();
        }
    }

}
