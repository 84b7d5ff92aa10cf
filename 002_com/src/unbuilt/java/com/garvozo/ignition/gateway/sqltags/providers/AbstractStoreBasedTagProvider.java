/*
 * Keeps a tag provider's running state in step with a backing tag store. Store callbacks
 * (tagstoreItemsAdded/tagstoreItemsRemoved) build or drop executable tags and scan classes, index
 * them by entity id, by lower-cased scan class name and in a path tree, and hand each tag to its
 * scan class or park it as an orphan until that scan class appears. Most public edit calls only
 * write to the tag store, which reports changes back through the listener registered in
 * internalStartup. CONFIG_LOCK guards the shared maps and tree. Redundancy and tag-limit events
 * start or stop scan classes and move tags in and out of NotLicensedTag wrappers.
 */
package com.garvozo.ignition.gateway.sqltags.providers;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.model.values.CommonQualities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.BasicInformation;
import com.garvozo.ignition.common.sqltags.model.SQLTagConstants;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagCollection;
import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagProviderInformation;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.model.TagQualities;
import com.garvozo.ignition.common.sqltags.model.TagTree;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.udt.TypeManager;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.scanclasses.ScanClassDefinition;
import com.garvozo.ignition.common.sqltags.tags.FolderTag;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.ListMap;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.sqltags.TagProvider;
import com.garvozo.ignition.gateway.sqltags.execution.ComplexMemberDefinition;
import com.garvozo.ignition.gateway.sqltags.execution.ComplexTypeManager;
import com.garvozo.ignition.gateway.sqltags.execution.TagBasedConfigProvider;
import com.garvozo.ignition.gateway.sqltags.execution.tags.DisabledTag;
import com.garvozo.ignition.gateway.sqltags.execution.tags.ExternalTag;
import com.garvozo.ignition.gateway.sqltags.execution.tags.NotLicensedTag;
import com.garvozo.ignition.gateway.sqltags.execution.tags.UDTTypeTag;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequestWrapper;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableFactory;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableScanClass;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;
import com.garvozo.ignition.gateway.sqltags.model.GatewayTag;
import com.garvozo.ignition.gateway.sqltags.model.SQLTagsExecutor;
import com.garvozo.ignition.gateway.sqltags.model.ScanclassListener;
import com.garvozo.ignition.gateway.sqltags.model.TagExecutor;
import com.garvozo.ignition.gateway.sqltags.model.TagLicenseTracker;
import com.garvozo.ignition.gateway.sqltags.model.TagOPCWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.TagStoreListener;
import com.garvozo.ignition.gateway.sqltags.model.TagSubscription;
import com.garvozo.ignition.gateway.sqltags.model.TagSubscriptionChangeEvent;
import com.garvozo.ignition.gateway.sqltags.model.TagSubscriptionChangeListener;
import com.garvozo.ignition.gateway.sqltags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.sqltags.model.TagWriteValidator;
import com.garvozo.ignition.gateway.sqltags.model.WriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagPropertyValue;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStore;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStoreObject;
import com.garvozo.ignition.gateway.sqltags.tags.GatewayFolderTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Subclasses supply the tag store, the executable factory, the executor that owns scan classes,
 * lease evaluation and OPC browsing. Everything else here works on the maps and tree declared
 * below.
 */
public abstract class AbstractStoreBasedTagProvider implements TagProvider,
                                                               ScanclassListener,
                                                               TagSubscriptionChangeListener,
                                                               RedundancyStateListener,
                                                               TagStoreListener, ExecutableTagCollection {
    /**
     * Pseudo scan class name under which breakupTagsBySC groups every disabled tag.
     * registerTagsForScanClass never looks this name up, so disabled tags always end up as orphans
     * on orphanedTagExecutor, and the orphan log messages are suppressed for it.
     */
    private final static String DISABLED_TAGS_SC = "_disabledtags_";
    /**
     * Shared by every provider through getOrCreate, so the tag limit and the remaining count span
     * all providers in the gateway.
     */
    private final SmartTagLicenseTracker tagTracker;
    private final Logger log;
    private final GatewayContext gwContext;
    private final TagProviderMeta meta;
    /**
     * Set by internalStartup and may stay null when startup is given no model; shutdown uses it to
     * remove this provider's listener.
     */
    private TagSubscriptionModel model;
    private final ProviderSubscriptionManagerImpl subscriptionManager = new ProviderSubscriptionManagerImpl(this);
    /**
     * Coalesces scan class lease evaluation after subscription changes, so a burst of changes runs
     * evaluateScanClassLeases a few times instead of once per change.
     */
    private final LeasedTagMaintenanceManager leasedMaintenance = new LeasedTagMaintenanceManager();
    private final QualifiedPath igPath;
    private final StatMetric tagLoadStats = new StatMetric();
    private final StatMetric scLoadStats = new StatMetric();
    private ExecutableFactory factory = null;
    private boolean started = false;
    /**
     * Decides whether a newly registered scan class starts at once. startup seeds it from the
     * current redundancy state and redundancyStateChanged keeps it current, always under
     * CONFIG_LOCK there.
     */
    private boolean redundancyWarm = false;
    private Exception lastError;
    private TagStore tagStore;
    private String dsName;
    /**
     * Keyed by lower-cased scan class name, so lookups ignore case. scIdMap holds only scan
     * classes that have a non-null entity id, so in-memory scan classes appear only here.
     */
    protected final Map<String, ExecutableScanClass> scNameMap = new HashMap<String, ExecutableScanClass>();
    protected final Map<EntityId, ExecutableScanClass> scIdMap = new HashMap<EntityId, ExecutableScanClass>();
    /**
     * Folders that exist only because a tag path passes through them are created on demand as
     * GatewayFolderTag. Such folders have no entity id in the store.
     */
    protected TagTree tagTree = new TagTree() {
        @Override
        protected Tag createFolderLeafValue(String name) {
            return new GatewayFolderTag(name);
        }
    };
    /**
     * Holds every registered tag by entity id, including UDT members, type pseudo-tags and
     * NotLicensedTag wrappers. registerTags replaces an entry when a tag with the same id is
     * reloaded.
     */
    protected final Map<EntityId, ExecutableTag> tagIdMap = new HashMap<EntityId, ExecutableTag>();
    /**
     * UDT instance id to the ids of its members, the instance itself excluded. handleModifiedTags
     * compares old and new sets to find removed members, and handleDeletedTags uses it to delete
     * members along with their instance.
     */
    protected final Map<EntityId, Set<EntityId>> udtMemberMap = new HashMap<EntityId, Set<EntityId>>();
    /**
     * Tags whose scan class is not registered, keyed by lower-cased scan class name.
     * registerScanclass hands them over when a scan class of that name arrives;
     * orphanedHistoricalTags does the same for history collection.
     */
    protected final Map<String, List<ExecutableTag>> orphanedTags = new HashMap<String, List<ExecutableTag>>();
    protected final Map<String, List<ExecutableTag>> orphanedHistoricalTags = new HashMap<String, List<ExecutableTag>>();
    /**
     * Queue of tags that failed the license check. tagLimitChanged takes from the front, so tags
     * are promoted in the order they were refused.
     */
    protected final List<NotLicensedTag> notLicensedTags = new ArrayList<NotLicensedTag>();
    protected TagExecutor orphanedTagExecutor;
    /**
     * Guards the tag and scan class maps, the tree and the orphan lists. Java monitors are
     * reentrant, which lets tagLimitChanged call registerTags and handleDeletedTags while already
     * holding it.
     */
    private final Object CONFIG_LOCK = new Object();
    protected ComplexTypeManager typeManager;
    /**
     * Used by writeToLocalTags: the first mapper wraps each write request so a tag can record its
     * result, the second reads those results back as a quality list in the same order.
     */
    private static final ListMap.Mapper<WriteRequest<TagPath>, AsyncWriteRequest<TagPath>> WR_TO_AWV;
    private static final ListMap.Mapper<AsyncWriteRequest<TagPath>, Quality> AWV_TO_QUAL;
    static {
        WR_TO_AWV = new ListMap.Mapper<WriteRequest<TagPath>, AsyncWriteRequest<TagPath>>() {
            public AsyncWriteRequest<TagPath> map(WriteRequest<TagPath> foo) {
                return new AsyncWriteRequestWrapper<TagPath>(foo);
            }
        };

        AWV_TO_QUAL = new ListMap.Mapper<AsyncWriteRequest<TagPath>, Quality>() {
            public Quality map(AsyncWriteRequest<TagPath> foo) {
                return foo.getResult();
            }
        };
    }
    /**
     * Registered with the shared tracker in startup and removed in shutdown; it routes limit
     * changes to this provider's tagLimitChanged.
     */
    private final SmartTagLicenseTracker.TagLicenseListener tllistener = new SmartTagLicenseTracker.TagLicenseListener() {
        public void tagLimitChanged() {
            AbstractStoreBasedTagProvider.this.tagLimitChanged();
        }
    };


    /**
     * Seeds the tree with the root folder and the UDT types folder so both exist before any tag
     * loads. The redundancy listener is added here, before startup, so redundancyStateChanged can
     * be called before the provider has started.
     */
    protected AbstractStoreBasedTagProvider(GatewayContext context, TagProviderMeta meta) {
        this.meta = meta;
        igPath = QualifiedPath.of("prov", meta.getName());
        gwContext = context;
        log = Logger.getLogger(String.format("SQLTags.TagProviders.Provider[%s]", meta.getName()));
        orphanedTagExecutor = new OrphanedTagExecutor(this);
        typeManager = new ComplexTypeManager(log);

        // The root is an empty path of length zero; browse hides the types folder when listing it.
        TagPath rootPath = new BasicTagPath("", new ArrayList<>());
        this.tagTree.insertTag(rootPath,
                new FolderTag(rootPath));
        this.tagTree.insertTag(SQLTagConstants.UDT_ROOT_PATH,
                new GatewayFolderTag("_types_"));
        tagTracker = SmartTagLicenseTracker.getOrCreate(context);
        context.getRedundancyManager().addRedundancyStateListener(this);
    }

    /**
     * The data source name is only stored here; subclasses read it through getDatasourceName.
     */
    protected AbstractStoreBasedTagProvider(GatewayContext context, TagProviderMeta meta, String dataSource) {
        this(context, meta);
        dsName = dataSource;
    }

    public TypeManager getTypeManager() {
        return typeManager;
    }

    protected SmartTagLicenseTracker getLicenseTracker() {
        return tagTracker;
    }

    protected TagStore getTagStore() {
        return tagStore;
    }

    public QualifiedPath getObjectPath() {
        return igPath;
    }

    public Logger getSQLTErrorLogger() {
        return getLogger();
    }

    public String getDatasourceName() {
        return dsName;
    }

    public void setDatasourceName(String value) {
        dsName = value;
    }

    /**
     * Called once by internalStartup; the returned store must be ready to accept a configuration
     * listener before its own startup runs.
     */
    protected abstract TagStore createAndConfigureTagStore();

    /**
     * Lookup by entity id under the lock; returns null for ids never registered or already
     * deleted.
     */
    protected ExecutableTag getTag(EntityId id) {
        ExecutableTag rv;
        synchronized (CONFIG_LOCK) {
            rv = tagIdMap.get(id);
        }
        return rv;
    }

    /**
     * write uses this to send requests aimed at folders to the rename path rather than to a tag
     * value write.
     */
    protected boolean isFolderTag(TagPath path) {
        Tag t = getTag(path);
        return t != null && t.getType() == TagType.Folder;
    }

    /**
     * The provider becomes the store's configuration listener before the store starts, so any
     * callback the store makes while starting reaches it. Subscriptions already held by the model
     * for this provider are then replayed so existing subscribers are attached.
     */
    protected void internalStartup(TagSubscriptionModel model) throws Exception {
        getLogger().info(String.format("Starting tag provider '%s'.", getName()));
        tagStore = createAndConfigureTagStore();
        tagStore.addConfigurationListener(this);
        tagStore.startup();
        this.model = model;
        if (model != null) {
            model.addListener(getName(), this);

            manageSubscriptions(model.getSubscriptions(getName()), true);
        }
    }

    /**
     * Each step sits in its own try block so a failure in one still lets the rest run; errors
     * while removing the license listener are ignored entirely.
     */
    public void shutdown() {
        setRunning(false);

        try {
            getLicenseTracker().unregisterListener(tllistener);
        } catch (Exception ex) {
        }
        try {
            getTagStore().shutdown();
            tagStore = null;
        } catch (Exception e) {
            getLogger().error("Error while shutting down tag store.", e);
        }

        try {
            model.removeListener(getName(), this);

            // Scan classes are stopped before the tree and name map are cleared, so no scan still
            // holds tags taken out of the tree.
            synchronized (CONFIG_LOCK) {
                for (ExecutableScanClass execSC : scNameMap.values()) {
                    execSC.stopExecution();
                }
                tagTree.clear();
                scNameMap.clear();
            }
        } catch (Exception e) {
            getLogger().error("Error while shutting down sqltags provider.", e);
        }

        getLogger().info(String.format("Tag provider '%s' stopped.", getName()));
    }

    /**
     * Keeps the input order and includes null ids; removeTags relies on both to match each id with
     * its tag and find implicit folders.
     */
    protected List<EntityId> getIds(Collection<ExecutableTag> tags) {
        List<EntityId> ret = new ArrayList<EntityId>(tags.size());
        for (ExecutableTag t : tags) {
            ret.add(t.getEntityId());
        }

        return ret;
    }

    /**
     * Scan classes are registered before tags so that, when both arrive in one callback, new tags
     * find their scan class instead of being parked as orphans.
     */
    public void tagstoreItemsAdded(Collection<TagStoreObject<TagConfig>> tags, Collection<TagStoreObject<ScanClass>> scanClasses) {
        if (scanClasses != null && scanClasses.size() > 0) {
            handleModifiedScanClasses(scanClasses);
        }

        if (tags != null && tags.size() > 0) {
            handleModifiedTags(tags);
        }


    }

    /**
     * Tags go first so they are taken out of their scan class before it is deregistered; otherwise
     * deregisterScanClass would move them into the orphan lists.
     */
    public void tagstoreItemsRemoved(Collection<EntityId> tagIds, Collection<EntityId> scanclassIds) {
        if (tagIds != null && tagIds.size() > 0) {
            handleDeletedTags(tagIds);
        }

        if (scanclassIds != null && scanclassIds.size() > 0) {
            handleDeletedScanclasses(scanclassIds);
        }
    }

    /**
     * The factory builds a fresh executable per store object, and registerScanclass swaps it for
     * any existing scan class with the same id. The elapsed time and count feed the scan class
     * load statistic.
     */
    protected void handleModifiedScanClasses(Collection<TagStoreObject<ScanClass>> scanClasses) {
        long start = System.currentTimeMillis();

        for (TagStoreObject<ScanClass> tso : scanClasses) {
            ExecutableScanClass newExec = getExecutableFactory().createScanClass(getName(), tso.getId(), tso.getEntity());
            registerScanclass(newExec);
        }

        scLoadStats.update(start, scanClasses.size());
    }

    /**
     * Removing from scIdMap here matters because deregisterScanClass only clears the name map; the
     * deregistered scan class's tags become orphans under its name.
     */
    protected void handleDeletedScanclasses(Collection<EntityId> ids) {
        if (ids == null || ids.size() == 0) {
            return;
        }

        synchronized (CONFIG_LOCK) {
            for (EntityId id : ids) {
                ExecutableScanClass execSC = scIdMap.remove(id);
                deregisterScanClass(execSC);
            }
        }
    }

    /**
     * Turns store objects into executable tags along three routes: type definitions (UDT_DEF or
     * any path under the types folder), UDT instances expanded into member tags, and plain tags.
     * Failures on one tag are counted and logged without stopping the batch. Afterwards removed
     * members are deleted, new tags registered, unlicensed tags retried, changed types announced
     * to subscribers and affected instances reloaded later through reloadTags.
     */
    protected void handleModifiedTags(Collection<TagStoreObject<TagConfig>> tags) {
        List<ExecutableTag> execTags = new ArrayList<ExecutableTag>();
        List<EntityId> badTags = new ArrayList<EntityId>();

        Set<EntityId> instanceTagsToReload = new HashSet<EntityId>();
        Set<EntityId> typesToNotify = new HashSet<EntityId>();
        Set<EntityId> removedMembers = new HashSet<EntityId>();

        for (TagStoreObject<TagConfig> tso : tags) {
            if (tso.getEntity().getDefinition().getType() == TagType.UDT_DEF ||
                    SQLTagConstants.isTypePath(tso.getEntity().getPath())) {
                // Type definitions are placed under the types path. registerType also reports
                // which instances must be reloaded and which member types changed; a pseudo
                // executable tag is then created at the type path so the definition sits in
                // tagIdMap and the tree.
                TagPath typePath = SQLTagConstants.makeTypePath(tso.getEntity().getPath());
                typeManager.registerType(tso, instanceTagsToReload, typesToNotify);
                // The root definition is registered below via registerTags and so gets its
                // subscriber update there.
                typesToNotify.remove(tso.getId()); //don't notify of the root tag

                //Generate pseudo executable tag
                ExecutableTag newTag = getExecutableFactory().createTag(typePath, tso.getId(), tso.getEntity().getDefinition());
                if (newTag != null) {
                    if (newTag instanceof UDTTypeTag) {
                        ((UDTTypeTag) newTag).update(typeManager, typePath);
                    }
                    execTags.add(newTag);
                    newTag.setConfigProvider(new TagBasedConfigProvider(tso.getEntity().getDefinition()));
                }
            } else {
                try {
                    if (tso.getEntity().getDefinition().getType() == TagType.UDT_INST) {
                        // registerInstance returns the instance itself at index 0 followed by its
                        // members; a null result builds nothing for this instance.
                        List<ComplexMemberDefinition> members = typeManager.registerInstance(tso);
                        if (members != null) {
                            //determine removed members
                            Set<EntityId> prevIds = udtMemberMap.get(tso.getId());
                            Set<EntityId> curIds = new HashSet<EntityId>();

                            //0th element should be the instance entity id, which we ignore
                            for (int i = 1; i < members.size(); ++i) {
                                curIds.add(members.get(i).getEid());
                            }
                            udtMemberMap.put(tso.getId(), curIds);

                            // Only ids present before and absent now are kept. Example: previous
                            // members {A, B, C} and current {B, C, D} leave {A}, which
                            // handleDeletedTags removes later. The old set is altered, but it is
                            // no longer in udtMemberMap.
                            if (prevIds != null) {
                                prevIds.removeAll(curIds);
                                removedMembers.addAll(prevIds);
                            }

                            ExecutableTag newTag;
                            // Enablement is taken from the instance definition at index 0, so a
                            // disabled instance turns every entry, itself included, into a
                            // DisabledTag regardless of each member's own setting.
                            boolean enabled = members.get(0).getDef().isEnabled();
                            for (ComplexMemberDefinition mem : members) {
                                if (!enabled) {
                                    DisabledTag t = new DisabledTag();
                                    t.setTagPath(mem.getPath());
                                    t.configure(mem.getDef());
                                    t.setEntityId(mem.getEid());
                                    newTag = t;
                                } else {
                                    newTag = getExecutableFactory().createTag(mem.getPath(), mem.getEid(), mem.getDef());
                                }

                                if (newTag != null) {
                                    execTags.add(newTag);
                                    newTag.setConfigProvider(new TagBasedConfigProvider(mem.getDef()));
                                }
                            }
                        }
                    } else {
                        // Plain tags read their configuration from the tag store, while UDT
                        // members and type pseudo-tags use a TagBasedConfigProvider built from
                        // their resolved definition.
                        ExecutableTag newTag = getExecutableFactory().createTag(tso.getEntity().getPath(), tso.getId(), tso.getEntity().getDefinition());
                        if (newTag != null) {
                            newTag.setConfigProvider(getTagStore());
                            execTags.add(newTag);
                        } else {
                            // A null from the factory counts as a failed load, the same as an
                            // exception.
                            badTags.add(tso.getId());
                        }
                    }
                } catch (Exception e) {
                    badTags.add(tso.getId());
                    getLogger().error(String.format("Error instantiating tag id '%s'", tso.getId()), e);
                }
            }
        }

        if (badTags.size() > 0) {
            getLogger().warn(String.format("%d tags could not be loaded. Error were logged under 'debug'" +
                    " level. The ids of the tags with error were: %s", badTags.size(), badTags.toString()));
        }

        // Members dropped from an instance are deleted before the new tags register, so a removed
        // member does not linger in its scan class.
        handleDeletedTags(removedMembers);

        registerTags(execTags);
        reregisterUnlicensedTags();
        notifyTagsChanged(typesToNotify);

        // Runs on the execution manager, not in this thread, so the store's reload and the
        // callbacks it may trigger happen outside this call.
        reloadTags(instanceTagsToReload);
    }

    protected void handleDeletedTags(Collection<EntityId> ids) {
        if (ids == null || ids.size() == 0) return;

        List<ExecutableTag> tags = new ArrayList<ExecutableTag>();
        List<TagPath> paths = new ArrayList<TagPath>();
        Set<TagPath> parentPaths = new HashSet<TagPath>();
        ExecutableTag tag = null;
        ExecutableScanClass exsc = null;

        Set<EntityId> instanceTagsToReload = new HashSet<EntityId>();

        synchronized (CONFIG_LOCK) {
            Collection<EntityId> toRemove = ids;
            Set<EntityId> memberIds = new HashSet<EntityId>();
            Set<EntityId> tempMemIds;

            do {
                for (EntityId id : toRemove) {
                    tag = tagIdMap.remove(id);

                    if (tag != null) {
                        TagPath path = tag.getTagPath();
                        tagTree.remove(path);

                        if (tag.getType() == TagType.UDT_DEF ||
                                SQLTagConstants.isTypePath(path)) {
                            Set<EntityId> reloadIds = typeManager.unregisterType(id);
                            if (reloadIds != null && reloadIds.size() > 0) {
                                instanceTagsToReload.addAll(reloadIds);
                            }
                        } else {
                            if (tag.getType() == TagType.UDT_INST) {
                                typeManager.unregisterInstance(id);
                                tempMemIds = udtMemberMap.remove(id);
                                if (tempMemIds != null && tempMemIds.size() > 0) {
                                    memberIds.addAll(tempMemIds);
                                }
                            }

                            // Only a tag that held a license slot gives one back; an unlicensed
                            // wrapper just leaves the retry queue.
                            if (isTagLicensable(tag)) {
                                getLicenseTracker().unregister();
                            } else if (tag instanceof NotLicensedTag) {
                                notLicensedTags.remove(tag);
                            }

                            if (tag.getType() != TagType.Folder) {
                                tags.add(tag);
                            }
                        }

                        paths.add(path);
                        parentPaths.add(path.getParentPath());
                    }
                }
                toRemove = memberIds;
                memberIds = new HashSet<EntityId>();
            } while (toRemove != null && toRemove.size() > 0);

            //now handle the remove of SC's and tags
            Map<String, List<ExecutableTag>> tagBreakup = breakupTagsBySC(tags, false);
            // Keys are already lower-cased by breakupTagsBySC. Tags whose scan class is gone are
            // taken out of the orphan list instead.
            for (String scName : tagBreakup.keySet()) {
                exsc = scNameMap.get(scName == null ? "" : scName.toLowerCase());
                if (exsc != null) {
                    exsc.removeTags(tagBreakup.get(scName), true);
                } else {
                    deregisterOrphanedTags(scName, tagBreakup.get(scName), false);
                }
            }

            // Historical collection is removed in a second pass keyed by historical scan class,
            // and each group is sent to retirement with its history provider.
            tagBreakup = breakupTagsBySC(tags, true);
            for (String scName : tagBreakup.keySet()) {
                exsc = scNameMap.get(scName == null ? "" : scName.toLowerCase());
                List<ExecutableTag> histTags = tagBreakup.get(scName);

                if (exsc != null) {
                    exsc.removeHistoricalTags(histTags);
                } else {
                    deregisterOrphanedTags(scName, histTags, true);
                }
                retireHistoricalTags(histTags);
            }

            // Subscribers of the removed paths are told while still under the lock; folder
            // notifications, license retries and instance reloads run after it is released.
            subscriptionManager.updateRemoved(paths);
        }

        subscriptionManager.notifyFolders(parentPaths);
        reregisterUnlicensedTags();
        reloadTags(instanceTagsToReload);
    }

    /**
     * Implicit folders have no entity id, so the store cannot delete them; they are removed from
     * the tree directly and their parent folders notified.
     */
    protected void removeImplicitFolders(List<TagPath> paths) {
        if (paths == null || paths.size() == 0) return;
        Set<TagPath> parentPaths = new HashSet<TagPath>();

        synchronized (CONFIG_LOCK) {
            for (TagPath path : paths) {
                tagTree.remove(path);
                parentPaths.add(path.getParentPath());
            }
        }
        subscriptionManager.notifyFolders(parentPaths);
    }

    /**
     * Empty or null sets schedule nothing.
     */
    protected void reloadTags(final Set<EntityId> ids) {
        if (ids != null && ids.size() > 0) {
            getContext().getExecutionManager().executeOnce(new Runnable() {
                public void run() {
                    getTagStore().reloadTags(ids);
                }
            });
        }
    }

    /**
     * Tags are looked up under the lock, ids no longer registered are skipped, and subscribers are
     * notified after the lock is released.
     */
    protected void notifyTagsChanged(Collection<EntityId> ids) {
        if (ids == null || ids.size() == 0) return;

        List<GatewayTag> tags = new ArrayList<GatewayTag>();
        synchronized (CONFIG_LOCK) {
            for (EntityId id : ids) {
                ExecutableTag t = tagIdMap.get(id);
                if (t != null) tags.add(t);
            }
        }

        if (tags.size() > 0) {
            subscriptionManager.update(tags);
        }
    }

    /**
     * Scan class names used by the new nodes are collected first, historical ones only where
     * history is enabled and the name is non-empty, and any missing ones are sent to the store
     * before the tags. The add itself runs under CONFIG_LOCK, and an exception captured by the
     * task is rethrown to the caller.
     */
    public void addTags(TagPath parentFolder, List<TagNode> tags, TagManagerBase.CollisionPolicy policy) throws Exception {
        Set<String> scNames = new HashSet<String>();
        Set<String> histSCNames = new HashSet<String>();

        for (TagNode t : tags) {
            // A missing scan class name lands here as null; verifyOrCreateScanClasses skips null
            // and empty names.
            scNames.add((String)t.getAttribute(TagProp.ScanClass).getValue());

            if (TypeUtilities.toBool(t.getAttribute(TagProp.HistoryEnabled).getValue())) {
                String histSC = (String)t.getAttribute(TagProp.HistoricalScanclass).getValue();
                if (histSC != null && !"".equals(histSC)) {
                    histSCNames.add(histSC);
                }
            }
        }

        verifyOrCreateScanClasses(scNames, false);
        verifyOrCreateScanClasses(histSCNames, true);

        AddTagsTask task = new AddTagsTask(parentFolder, tags, policy);

        runInConfigLock(task);

        if (task.getException() != null) throw task.getException();
    }

    /**
     * A scan class is created only when the edit changes the scan class, and a historical one only
     * when the same edit also turns history on with a non-empty name. Folders are renamed
     * separately because renaming one moves every tag beneath it; the remaining tags get the edit
     * through the store.
     */
    public void editTags(List<TagPath> paths, TagDiff edit) throws Exception {
        if (edit.isScanClassChanged()) {
            //ensure scan class exists
            verifyOrCreateScanClasses(Arrays.asList((String)edit.getAttrValue(TagProp.ScanClass)), false);
            if (edit.isModified(TagProp.HistoryEnabled) && (Boolean)edit.getAttrValue(TagProp.HistoryEnabled)) {
                String histSC = (String)edit.getAttrValue(TagProp.HistoricalScanclass);
                if (histSC != null && !"".equals(histSC)) {
                    verifyOrCreateScanClasses(Arrays.asList(histSC), true);
                }
            }
        }

        // Non-deep: only tags sitting exactly at the given paths are edited.
        Set<ExecutableTag> tagsToChange = getTagsForPaths(paths, false);

        if (edit.isNameChanged()) {
            checkNameChange(tagsToChange, edit.getName());
            Iterator<ExecutableTag> itr = tagsToChange.iterator();
            while (itr.hasNext()) {
                ExecutableTag t = itr.next();
                if (t.getType() == TagType.Folder) {
                    renameFolder(t, edit.getName());
                    itr.remove();
                }
            }
        }

        if (tagsToChange.size() > 0) {
            getTagStore().modifyTags(edit, getIds(tagsToChange));
        }
    }

    /**
     * Maps each tag's future path to that tag and fails if a different tag already sits at any of
     * those paths. Example: renaming a/x to y while a/y exists throws; renaming a/x to x finds
     * only itself and passes. Returns quietly for null or empty input.
     */
    protected void checkNameChange(Collection<ExecutableTag> tagsToChange, String name) throws Exception {
        if (tagsToChange == null || tagsToChange.size() == 0) return;

        Collection<ExecutableTag> origTags = tagsToChange;
        Map<TagPath, ExecutableTag> pathMap = new HashMap<TagPath, ExecutableTag>();

        for (ExecutableTag tag : origTags) {
            TagPath p = tag.getTagPath();
            pathMap.put(p.getParentPath().getChildPath(name), tag);
        }

        //check for collisions
        Set<ExecutableTag> possibleCollisions = getTagsForPaths(pathMap.keySet(), false);
        if (possibleCollisions != null && possibleCollisions.size() > 0) {
            for (ExecutableTag t : possibleCollisions) {
                if (t != pathMap.get(t.getTagPath())) {
                    throw new Exception("Tag with name '" + name + "' already exists.");
                }
            }
        }
    }

    /**
     * Collects the tags and everything beneath them. Tags without an entity id are implicit
     * folders, found by position because getIds keeps order; they are removed from the tree after
     * the store delete.
     */
    public void removeTags(List<TagPath> tagPaths) throws Exception {
        List<ExecutableTag> tags = new ArrayList<ExecutableTag>(getTagsForPaths(tagPaths, true));

        List<EntityId> ids = getIds(tags);

        //need to detect implicit folders and manually delete them
        List<TagPath> implicit = new ArrayList<TagPath>();
        for (int i = 0; i < ids.size(); ++i) {
            if (ids.get(i) == null) {
                implicit.add(tags.get(i).getTagPath());
            }
        }

        getTagStore().deleteTags(ids);
        removeImplicitFolders(implicit);
    }

    /**
     * Collects every descendant (the folder itself excluded) and rewrites its path under the new
     * folder name, then renames the folder tag itself. Example: renaming folder a/b to c moves
     * a/b/t to a/c/t.
     */
    protected void renameFolder(ExecutableTag tag, String newName) throws Exception {
        TagPath curPath = tag.getTagPath();

        Set<ExecutableTag> tags = getTagsForPaths(Arrays.asList(curPath), true, false, null);

        TagPath newFolder = curPath.getParentPath().getChildPath(newName);

        List<EntityId> ids = new ArrayList<EntityId>();
        List<TagPath> newPaths = new ArrayList<TagPath>();

        for (ExecutableTag t : tags) {
            ids.add(t.getEntityId());
            newPaths.add(BasicTagPath.renameParentFolder(t.getTagPath(), newFolder));
        }

        getTagStore().modifyTagPaths(ids, newPaths);

        TagDiff diff = new TagDiff();
        diff.setName(newName);

        getTagStore().modifyTags(diff, Arrays.asList(tag.getEntityId()));
    }

    /**
     * Lookups are case-insensitive and blank names are skipped. A missing historical scan class is
     * created with the fixed rates and stale timeout shown; other new ones keep the
     * ScanClassDefinition defaults.
     */
    protected void verifyOrCreateScanClasses(Collection<String> scNames, boolean historical) throws Exception {
        List<ScanClass> toAdd = new ArrayList<ScanClass>();

        for (String scName : scNames) {
            if (scName == null || "".equals(scName)) continue;
            if (getScanClassForName(scName) == null) {
                ScanClassDefinition newSC = new ScanClassDefinition();
                newSC.setName(scName);
                if (historical) {
                    newSC.setLoRate(10000);
                    newSC.setHiRate(10000);
                    newSC.setStaleTimeout(60000);
                }
                toAdd.add(newSC);
            }
        }

        if (toAdd.size() > 0) {
            addScanClasses(toAdd);
        }
    }

    /**
     * Goes only to the store; executable scan classes appear when the store reports them back.
     */
    public void addScanClasses(List<ScanClass> scanClasses) throws Exception {
        getTagStore().addScanClasses(scanClasses);
    }

    /**
     * A scan class with no entity id exists only in memory, so its new definition is added to the
     * store as a new scan class rather than modified.
     */
    public void modifyScanClass(String scName, ScanClass newDefinition) throws Exception {
        if (scName == null || newDefinition == null) {
            throw new IllegalArgumentException("Either scan class name or definition NULL.");
        }

        List<ExecutableScanClass> scs = getScanClassesForNames(Arrays.asList(scName));
        if (scs.size() == 0 || scs.get(0) == null) {
            throw new IllegalArgumentException("Cannot find existing scan class named '" + scName + "'");
        }

        EntityId id = scs.get(0).getEntityId();

        if (id == null) {
            getTagStore().addScanClasses(Arrays.asList((ScanClass)newDefinition));
        } else {
            getTagStore().modifyScanClass(scs.get(0).getEntityId(), newDefinition);
        }
    }

    /**
     * Names that match no scan class give null entries and are skipped. Scan classes without an
     * entity id are deregistered directly; the rest are deleted through the store in a single
     * call.
     */
    public void removeScanClasses(List<String> scanclassNames) {
        List<ExecutableScanClass> scs = getScanClassesForNames(scanclassNames);

        if (scs != null && scs.size() > 0) {
            Set<EntityId> ids = new HashSet<EntityId>(scs.size());

            for (ExecutableScanClass s : scs) {
                if (s == null) continue;
                EntityId id = s.getEntityId();
                if (id != null) {
                    ids.add(s.getEntityId());
                } else {
                    deregisterScanClass(s);
                }
            }

            if (ids.size() > 0) {
                getTagStore().deleteScanClasses(ids);
            }
        }
    }

    public abstract List<BrowseElement> browseOPC(String opcServer, BrowseElement e) throws Exception;

    /**
     * Runs under CONFIG_LOCK through runInConfigLock. It is also the name validator used by the
     * Rename policy, and stores any exception in ex instead of throwing, since run cannot throw
     * checked exceptions.
     */
    protected class AddTagsTask implements Runnable, NameUtil.NameValidator {
        TagPath parent;
        List<TagNode> nodes;
        TagManagerBase.CollisionPolicy policy;
        Exception ex = null;
        /**
         * When true, run still resolves collisions and may record an error, but writes nothing to
         * the store.
         */
        boolean verifyOnly = false;
        NameUtil.NameValidator nameValidatorWrapper;
        TagPath curBasePath = null;
        /**
         * Wraps the live tree so that names already used by earlier nodes in this same batch also
         * count as taken.
         */
        TagCollection nameResolver = new TagAddNameResolver(tagTree);

        public AddTagsTask(TagPath parentFolder, List<TagNode> tags, TagManagerBase.CollisionPolicy policy) {
            this.parent = parentFolder;
            this.nodes = tags;
            this.policy = policy;
            if (policy == TagManagerBase.CollisionPolicy.Rename) {
                nameValidatorWrapper = new NameUtil.TrackingNameValidatorWrapper(this);
            }
        }

        public void setVerifyOnly(boolean value) {
            verifyOnly = value;
        }

        /**
         * Resolves the candidate name against curBasePath, which processNodes sets just before
         * asking NameUtil for the next name.
         */
        public boolean nameExists(String value) {
            TagPath path = BasicTagPath.append(curBasePath, value);
            return nameResolver.getTag(path) != null;
        }

        /**
         * If the target parent is not a folder, the walk climbs to its nearest folder ancestor or
         * to the root, so nodes never land under a plain tag. Deletions for overwritten tags are
         * sent before the additions so the new tags do not collide with the ones they replace.
         */
        public void run() {
            Tag t = parent != null && parent.getPathLength() != 0 ?
                    getTag(parent) : null;


            //ensure the parent folder is actually a folder.
            while (t != null && t.getType() != TagType.Folder) {
                parent = parent.getParentPath();
                t = parent != null && parent.getPathLength() != 0 ?
                        getTag(parent) : null;
            }
            
            List<ExecutableTag> toRemove = new ArrayList<ExecutableTag>();
            List<TagNode> toAdd = new ArrayList<TagNode>();


            try {
                processNodes(parent, nodes, toAdd, toRemove);

                if (!verifyOnly) {
                    if (toRemove.size() > 0) {
                        getTagStore().deleteTags(getIds(toRemove));
                    }

                    if (toAdd.size() > 0) {
                        getTagStore().addTags(parent, toAdd);
                    }
                }

            } catch (Exception e) {
                getLogger().error("Error adding SQLTags to configuration store.", e);
                ex = e;
            }
        }

        /**
         * Adds missing ancestors top-down through the store, stopping at the first folder already
         * in the tree or at the root.
         */
        protected void recursivelyAddFolders(TagPath bottom) throws Exception {
            if (bottom == null || bottom.getPathLength() == 0) return;

            Tag t = tagTree.getTag(bottom);

            if (t == null) {
                TagPath parent = bottom.getParentPath();
                recursivelyAddFolders(parent);

                getTagStore().addTags(parent, Arrays.<Tag>asList(new TagDefinition(bottom.getItemName(), TagType.Folder)));
            }
        }

        public Exception getException() {
            return ex;
        }

        /**
         * Builds each node's path under curParent, skips folders whose path is blank or names the
         * types folder, and moves UDT definitions under the types path. The collision policy then
         * decides whether the node is added as is, renamed, added after removing the existing tag,
         * or dropped.
         */
        protected void processNodes(TagPath curParent, List<? extends TagNode> nodes, List<TagNode> toAdd, List<ExecutableTag> toRemove) {
            if (nodes == null || nodes.size() == 0) return;

            boolean isFolder;
            TagPath nodePath = null;

            for (TagNode node : nodes) {
                Object item;
                isFolder = node.getType() == TagType.Folder;

                nodePath = curParent.getChildPath(node.getName());
                if (isFolder &&
                        (StringUtils.isBlank(nodePath.toString()) || "_types_".equalsIgnoreCase(nodePath.toStringPartial()))) {
                    continue;
                }

                if (node.getType() == TagType.UDT_DEF) {
                    nodePath = SQLTagConstants.makeTypePath(nodePath);
                }

                item = node;

                Tag existing = nameResolver.getTag(nodePath);

                if (existing != null) {
                    switch (policy) {
                        case Abort:
                            // The exception leaves processNodes before run reaches its store
                            // calls, so an Abort collision writes nothing from the batch.
                            throw new IllegalArgumentException(String.format("%1$s name collision. %1$s with name '%2$s' already exists in '%3$s'",
                                    isFolder ? "Folder" : "Tag",
                                    node.getName(),
                                    curParent.getPathLength() == 0 ? "root folder" : "folder \"" + curParent.getItemName() + "\""));
                        case Rename:
                            // The node is copied into a TagDefinition when needed so it can be
                            // renamed; NameUtil tries candidate names through nameExists until one
                            // is free.
                            final TagDefinition d = (node instanceof TagDefinition ? (TagDefinition) node : new TagDefinition(node));
                            curBasePath = curParent;
                            d.setName(NameUtil.nextName(node.getName(), this));
                            item = d;
                            break;
                        case Overwrite:
                            // Only real tags are queued for removal; a collision with an earlier
                            // node of this batch returns the resolver's placeholder, so nothing is
                            // removed for it. For a folder, every tag beneath it is removed as
                            // well.
                            if (existing instanceof ExecutableTag) {
                                toRemove.add((ExecutableTag) existing);
                            }

                            //need to get all tags in path
                            if (isFolder) {
                                toRemove.addAll(getTagsForPaths(Arrays.asList(nodePath), true, false, null));
                            }
                            break;
                        case Ignore:
                            item = null;
                            break;
                    }
                }

                // The raw cast is needed because item is held as Object.
                if (item != null) {
                    ((List) toAdd).add(item);
                }
            }
        }
    }

    protected GatewayContext getContext() {
        return gwContext;
    }

    protected Logger getLogger() {
        return log;
    }

    protected abstract ExecutableFactory createExecutableFactory();

    /**
     * Scan class details are gathered under the lock; counts, load statistics, running flag and
     * last error are added afterwards.
     */
    public TagProviderInformation getStatusInformation() {
        TagProviderInformation ret = new TagProviderInformation(getName());

        List<BasicInformation> scInfo = new ArrayList<BasicInformation>();

        synchronized (CONFIG_LOCK) {
            for (ExecutableScanClass sc : scNameMap.values()) {
                List<BasicInformation> info = sc.getStatusInformation();
                scInfo.addAll(info);
            }
        }

        ret.setScanClassInfo(scInfo);
        updateStatusProperties(ret.getProperties());
        updateStatMetrics(ret.getStatMetrics());

        ret.setRunning(started);
        ret.setLastError(lastError);

        return ret;
    }

    protected void setRunning(boolean running) {
        this.started = running;
    }

    protected boolean isRunning() {
        return started;
    }

    /**
     * The provider counts as errored when it is not running or when its tag store reports an
     * error.
     */
    protected boolean isErrored() {
        return !started || tagStore.isErrored();
    }

    protected void setLastError(Exception lastError) {
        this.lastError = lastError;
    }

    /**
     * An error reported by the tag store takes priority over the provider's own recorded error.
     */
    protected Exception getLastError() {
        if (tagStore.isErrored()) {
            return tagStore.getLastError();
        } else {
            return lastError;
        }
    }

    /**
     * Called by redundancyStateChanged on becoming warm; starts every registered scan class.
     */
    protected void startScanclasses() {
        synchronized (CONFIG_LOCK) {
            for (ExecutableScanClass sc : scNameMap.values()) {
                sc.startExecution();
            }
        }
    }

    /**
     * Called by redundancyStateChanged when the node is no longer warm.
     */
    protected void stopScanclasses() {
        synchronized (CONFIG_LOCK) {
            for (ExecutableScanClass sc : scNameMap.values()) {
                sc.stopExecution();
            }
        }
    }

    /**
     * Both counts are read under the lock so they come from the same moment.
     */
    protected void updateStatusProperties(List<NamedValue> properties) {
        synchronized (CONFIG_LOCK) {
            properties.add(new NamedValue("Status.SQLTags.ProviderInfo.TagCount", tagTree.size()));
            properties.add(new NamedValue("Status.SQLTags.ProviderInfo.ScanClassCount", scNameMap.size()));
        }
    }

    /**
     * The statistic objects themselves are put in the map, so the status shows their current state
     * rather than a copy.
     */
    protected void updateStatMetrics(Map<String, StatMetric> statMetrics) {
        statMetrics.put("Status.SQLTags.ProviderInfo.TagLoads", tagLoadStats);
        statMetrics.put("Status.SQLTags.ProviderInfo.ScanClassLoads", scLoadStats);
    }

    public String getName() {
        return getInformation().getName();
    }

    public TagProviderMeta getInformation() {
        return meta;
    }

    public boolean isPublic() {
        return true;
    }

    protected ProviderSubscriptionManager getTagReferenceManager() {
        return subscriptionManager;
    }

    /**
     * Order matters: registerListener calls tagLimitChanged right away, the factory must exist
     * before the store starts calling back with tags, and redundancyWarm is read first so scan
     * classes loaded during startup start only on a warm node. Any failure is logged and kept as
     * lastError, and the provider stays marked as not running.
     */
    public final void startup(TagSubscriptionModel model) {
        try {
            getLicenseTracker().registerListener(tllistener);
            factory = createExecutableFactory();
            this.redundancyWarm = this.getContext().getRedundancyManager().getCurrentState().getActivityLevel().isWarm();
            internalStartup(model);
            setRunning(true);
        } catch (Exception e) {
            getLogger().error(String.format("Error starting tag provider '%s'", getName()), e);
            setRunning(false);
            setLastError(e);
        }
    }


    /**
     * Paths under the types folder are browsed through the type manager; all others come from the
     * tree, converted into definitions. At the root, null entries and the types folder are removed
     * from the result.
     */
    public List<Tag> browse(TagPath path) {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Browsing path '" + (path == null ? "" : path.toString()) + "'");
        }

        List<Tag> ret;
        synchronized (CONFIG_LOCK) {
            ret = SQLTagConstants.isTypePath(path) ? typeManager.browse(path) : wrapTagsToDef(tagTree.browse(path));

            if (path.getPathLength() == 0) {
                Iterator<Tag> ti = ret.iterator();
                Tag r;
                while (ti.hasNext()) {
                     r = ti.next();
                     //hide null entries and the UDT types folder at the root
                     if (r == null || r.getName().equalsIgnoreCase("_types_")) {
                         ti.remove();
                     }
                }
            }
        }
        return ret;
    }

    /**
     * Splits tags into two groups: store-backed tags (executable, not folders, with an entity id
     * that is not a ComplexInstanceEntityId) get their definitions in one batch store call, and
     * all others are copied locally. Each definition gets the tag's current value. Results are
     * read back by index, matching the input order.
     */
    protected List<Tag> wrapTagsToDef(List<Tag> tags) {
        if (tags == null || tags.size() == 0) {
            return Collections.emptyList();
        }

        OperationAggregator<Tag, Boolean, TagDefinition> opAgg = new OperationAggregator<Tag, Boolean, TagDefinition>();
        opAgg.put(tags, new OperationAggregator.KeyProvider<Tag, Boolean>() {
            public Boolean getKey(Tag value) {
                if (value.getType() == TagType.Folder || !(value instanceof ExecutableTag)) {
                    return false;
                } else {
                    EntityId eid = ((ExecutableTag) value).getEntityId();
                    return eid != null && !(eid instanceof ComplexInstanceEntityId);
                }
            }
        });

        AggregationSet<Tag, Boolean, TagDefinition> as;
        List<Tag> toLoad;
        for (Iterator iterator = opAgg.iterator(); iterator.hasNext();) {
            as = (AggregationSet<Tag, Boolean, TagDefinition>) iterator.next();
            toLoad = as.getValues();

            if (as.getKey()) {
                List<EntityId> eids = new ArrayList<EntityId>(toLoad.size());
                for (Tag t : toLoad) {
                    eids.add(((ExecutableTag) t).getEntityId());
                }

                List<TagDefinition> r = getTagStore().getDefinitions(eids);
                // The store's definitions are matched to tags by position; null entries on either
                // side are skipped.
                for (int i = 0; i < r.size(); ++i) {
                    if (r.get(i) == null || toLoad.get(i) == null) continue;
                    r.get(i).setValue(toLoad.get(i).getValue());
                }

                as.setResults(r);
            } else {
                List<TagDefinition> ret = new ArrayList<TagDefinition>(toLoad.size());
                for (Tag t : toLoad) {
                    TagDefinition r = new TagDefinition(t, false);
                    r.setValue(t.getValue());
                    ret.add(r);
                }

                as.setResults(ret);
            }
        }

        List<TagDefinition> processed = opAgg.getResults();

        List<Tag> ret = new ArrayList<Tag>(processed.size());
        for (int i = 0; i < tags.size(); ++i) {
            ret.add(processed.get(i));
        }

        return ret;
    }

    /**
     * Type paths resolve to the type manager's definition; everything else goes through
     * getRunningTag.
     */
    public Tag getTag(TagPath path) {
        if (SQLTagConstants.isTypePath(path)) {
            return typeManager.getTypeDefinition(path);
        }

        return getRunningTag(path);
    }

    /**
     * Tree entries that are not GatewayTag, such as the plain FolderTag root from the constructor,
     * are reported as null.
     */
    public GatewayTag getRunningTag(TagPath path) {
        Tag t = null;

        t = tagTree.getTag(path);

        if (t != null && !(t instanceof GatewayTag)) {
            t = null;
        }

        return (GatewayTag) t;
    }

    /**
     * Creates an implicit folder in the tree when the path is free. If a non-folder tag occupies
     * the path, its parent is tried instead. Example: for a/b where b is a value tag, folder a is
     * returned, created if missing.
     */
    protected GatewayFolderTag getFolderTag(TagPath path) {
        Tag t = null;

        t = tagTree.getTag(path);

        if (t == null) {
            t = new GatewayFolderTag(path, null, TagType.Folder);
            tagTree.insertTag(path, t);
        } else if (!(t instanceof GatewayFolderTag)) {
            return getFolderTag(path.getParentPath());
        }

        return (GatewayFolderTag) t;
    }

    /**
     * Diagnostics exist only for executable tags; folders, type definitions and unknown paths give
     * null.
     */
    public TagDiagnostics getTagDiagnostics(TagPath path) {
        Tag t = getTag(path);

        if (t != null && t instanceof ExecutableTag) {
            return ((ExecutableTag) t).getDiagnostics();
        } else {
            return null;
        }
    }

    /**
     * Returns a new list of the scan class definitions, built under the lock.
     */
    public List<ScanClass> getScanClasses() {
        List<ScanClass> ret = new ArrayList<ScanClass>();

        synchronized (CONFIG_LOCK) {
            for (ExecutableScanClass esc : scNameMap.values()) {
                ret.add(esc.getScanClass());
            }
        }

        return ret;
    }

    protected final ExecutableFactory getExecutableFactory() {
        return factory;
    }

    /**
     * Walks the tree from each path. A null path list with deep set starts from the null path;
     * without deep it returns an empty set. A tag is kept only when it is executable,
     * includeTopLevel allows it and the predicate, if any, accepts it.
     */
    protected Set<ExecutableTag> getTagsForPaths(Collection<TagPath> paths, boolean deep, boolean includeTopLevel,
                                                 Predicate<ExecutableTag> filterPredicate) {
        Set<ExecutableTag> ret = new HashSet<ExecutableTag>();
        Tag t;

        if (paths == null) {
            if (!deep) {
                return ret;
            }

            paths = Arrays.asList((TagPath) null);
        }

        synchronized (CONFIG_LOCK) {
            for (TagPath p : paths) {
                t = tagTree.getTag(p);
                if (t != null && t instanceof ExecutableTag && includeTopLevel &&
                        (filterPredicate == null || filterPredicate.apply((ExecutableTag) t))) {
                    ret.add((ExecutableTag) t);
                }

                // Children are recursed with includeTopLevel true, so only the starting paths can
                // be excluded. UDT instances are not descended into, leaving their members out.
                // Example: deep from folder a with includeTopLevel false yields all of a's
                // descendants but not a itself.
                if (deep && (t == null || t.getType() != TagType.UDT_INST)) {
                    ret.addAll(getTagsForPaths(tagTree.getChildrenPaths(p),
                            true,
                            true,
                            filterPredicate));
                }
            }
        }

        return ret;
    }

    protected Set<ExecutableTag> getTagsForPaths(Collection<TagPath> paths, boolean deep) {
        return getTagsForPaths(paths, deep, true, null);
    }

    /**
     * One entry per name, in input order, with null for null or unknown names; lookups ignore
     * case.
     */
    protected List<ExecutableScanClass> getScanClassesForNames(Collection<String> names) {
        List<ExecutableScanClass> ret = new ArrayList<ExecutableScanClass>();
        if (names == null || names.size() == 0) return ret;

        synchronized (CONFIG_LOCK) {
            for (String sc : names) {
                ret.add(sc == null ? null : scNameMap.get(sc.toLowerCase()));
            }
        }

        return ret;
    }

    /**
     * The name must be non-null, since it is lower-cased before lookup.
     */
    protected ExecutableScanClass getScanClassForName(String name) {
        ExecutableScanClass esc;

        synchronized (CONFIG_LOCK) {
            esc = scNameMap.get(name.toLowerCase());
        }

        return esc;
    }

    protected ExecutableScanClass getScanClass(EntityId id) {
        ExecutableScanClass esc;

        synchronized (CONFIG_LOCK) {
            esc = scIdMap.get(id);
        }

        return esc;
    }

    /**
     * Runs the task on the calling thread while holding the lock, so the tree cannot change during
     * it.
     */
    protected void runInConfigLock(Runnable r) throws Exception {
        synchronized (CONFIG_LOCK) {
            r.run();
        }
    }

    /**
     * Gives exactly one result per path, in order. Missing tags give NOT_FOUND; for non-system
     * callers, tags with Custom access rights and no permission model, or whose model denies the
     * user's roles, give PERMISSION_DENIED. Otherwise the requested property is read, and a
     * failure becomes an internal error quality instead of aborting the batch.
     */
    public List<QualifiedValue> read(List<TagPath> paths, AuthenticatedUser user, boolean isSystem) {
        List<QualifiedValue> results = new ArrayList<QualifiedValue>();
        if (paths == null) {
            return results;
        }

        QualifiedValue tempRes;
        TagPath path;
        Tag tag;
        synchronized (CONFIG_LOCK) {
            for (int i = 0; i < paths.size(); ++i) {
                path = paths.get(i);
                tag = tagTree.getTag(path);

                if (tag == null) {
                    tempRes = QualityUtils.valueFrom(TagQualities.NOT_FOUND);
                } else if (!isSystem &&
                        tag.getAccessRights() == AccessRightsType.Custom &&
                        (tag.getPermissionModel() == null ||
                                !tag.getPermissionModel().hasReadAccess(user == null ?
                                        null : user.getRoles()))) {
                    tempRes = QualityUtils.valueFrom(CommonQualities.PERMISSION_DENIED);
                } else {
                    try {
                        tempRes = tag.getAttribute(path.getProperty());
                    } catch (Exception e) {
                        getLogger().warn(e);
                        tempRes = QualityUtils.valueFrom(QualityUtils.makeInternalError(e));
                    }
                }

                results.add(tempRes);
            }
        }

        return results;
    }

    /**
     * Requests are grouped by whether they target a folder, with TagWriteValidator passed to the
     * aggregator. A write to a folder is a rename, with the value as the new name; all others go
     * to the tags. The aggregator returns the qualities for the whole request list.
     */
    public final List<Quality> write(List<WriteRequest<TagPath>> requests, AuthenticatedUser user, boolean isSystem) {
        if (requests == null) return new ArrayList<Quality>();
        OperationAggregator<WriteRequest<TagPath>, Boolean, Quality> writeAgg = new OperationAggregator<WriteRequest<TagPath>, Boolean, Quality>();
        writeAgg.put(requests, new OperationAggregator.KeyProvider<WriteRequest<TagPath>, Boolean>() {
            public Boolean getKey(WriteRequest<TagPath> value) {
                return isFolderTag(value.getTarget());
            }
        }, new TagWriteValidator(tagTree, user, isSystem));

        AggregationSet<WriteRequest<TagPath>, Boolean, Quality> set;
        for (Iterator iterator = writeAgg.iterator(); iterator.hasNext();) {
            set = (AggregationSet<WriteRequest<TagPath>, Boolean, Quality>) iterator.next();
            if (set.getKey()) {
                set.setResults(internalWriteToFolders(set.getValues()));
            } else {
                set.setResults(internalWriteValue(set.getValues()));
            }
        }

        return writeAgg.getResults();
    }

    protected List<Quality> internalWriteValue(List<WriteRequest<TagPath>> requests) {
        return writeToLocalTags(requests);
    }

    /**
     * Each rename is checked and applied on its own; a failure gives an error quality for that
     * request without stopping the rest.
     */
    protected List<Quality> internalWriteToFolders(List<WriteRequest<TagPath>> requests) {
        List<Quality> ret = new ArrayList<Quality>();

        Tag target;
        String newName;
        for (WriteRequest<TagPath> req : requests) {
            try {
                target = getTag(req.getTarget());
                newName = TypeUtilities.toString(req.getValue());

                if (target == null || !(target instanceof ExecutableTag)) {
                    throw new Exception(String.format("The specified folder '%s' does not exist, or is not actually a folder.", req.getTarget()));
                }

                checkNameChange(Arrays.asList((ExecutableTag)target), newName);

                //perform the rename
                renameFolder((ExecutableTag)target,newName);

                ret.add(CommonQualities.GOOD);

            } catch (Exception e) {
                log.error(String.format("Error renaming folder '%s'.", req.getTarget().toStringFull()), e);
                ret.add(QualityUtils.makeInternalError(e));
            }
        }


        return ret;
    }

    /**
     * Each request is wrapped so the target tag can set its result. Missing targets get NOT_FOUND
     * and non-executable ones NO_WRITE_SUPPORT. Results are collected from the wrappers in request
     * order as they stand when this method returns.
     */
    protected List<Quality> writeToLocalTags(List<WriteRequest<TagPath>> requests) {
        List<AsyncWriteRequest<TagPath>> awvs = ListMap.map(requests, WR_TO_AWV);
        WriteRequest<TagPath> req;
        ExecutableTag tag;
        AsyncWriteRequest<TagPath> awv;
        for (int i = 0; i < requests.size(); ++i) {
            req = requests.get(i);
            Tag q = getTag(req.getTarget());
            awv = awvs.get(i);

            if (q == null) {
                awv.setResult(QualityUtils.derive(TagQualities.NOT_FOUND,
                        "TagQualities.Errors.SpecifiedTagNotFound", req.getTarget()));
                continue;
            }

            if (!(q instanceof ExecutableTag)) {
                awv.setResult(TagQualities.NO_WRITE_SUPPORT);

                continue;
            }

            tag = (ExecutableTag) q;

            tag.write(awv);
        }

        return ListMap.map(awvs, AWV_TO_QUAL);
    }

    protected abstract SQLTagsExecutor getExecutor();

    /**
     * Called with the scan classes that have subscribers, after every registerTags and by the
     * lease maintenance task.
     */
    protected abstract void evaluateScanClassLeases(Set<String> scanClassNames);

    /**
     * An existing scan class is matched by entity id. A new one gets the executor and this
     * listener, and starts only on a warm node; a replacement takes over execution from the old
     * one, and if the name changed the old name key is dropped. Example: id 7 renamed from Fast to
     * Quick leaves only quick in scNameMap. Orphans waiting under the new name are then adopted. A
     * null id never matches, since scIdMap only stores non-null ids.
     */
    private void registerScanclass(ExecutableScanClass sc) {
        ExecutableScanClass existingSC = null;

        if (sc == null || sc.getName() == null) {
            log.error("Unable to register scan class: invalid definition.");
            return;
        }

        getLogger().trace(String.format("Registering scan class '%s'", sc.getName()));

        try {
            synchronized (CONFIG_LOCK) {
                EntityId id = sc.getEntityId();
                String nameKey = sc.getName().toLowerCase();
                existingSC = scIdMap.get(id);

                if (id != null) scIdMap.put(id, sc);
                scNameMap.put(nameKey, sc);

                if (existingSC == null) {
                    sc.setOwner(getExecutor());
                    if (redundancyWarm) {
                        sc.startExecution();
                    }

                    sc.setScanclassListener(this);
                } else {
                    existingSC.transferExecution(sc);

                    if (!TypeUtilities.equalsIgnoreCase(existingSC.getName(), sc.getName())) {
                        scNameMap.remove(existingSC.getName().toLowerCase());
                    }
                }

                reregisterOrphanedTags(sc, false);
                reregisterOrphanedTags(sc, true);
            }
        } catch (Exception e) {
            getLogger().error("Error loading scan class.", e);
        }
    }

    /**
     * Stops the scan class and parks its normal and historical tags as orphans under its name, so
     * a later scan class with the same name picks them up. scIdMap is left to the caller.
     */
    private void deregisterScanClass(ExecutableScanClass sce) {
        synchronized (CONFIG_LOCK) {
            if (sce != null) {
                Collection<ExecutableTag> tags = sce.getTags();
                String key = sce.getName().toLowerCase();


                scNameMap.remove(key);
                sce.stopExecution();

                if (tags != null && tags.size() > 0) {
                    registerOrphanedTags(key, tags, false);
                }

                tags = sce.getHistoricalTags();
                if (tags != null && tags.size() > 0) {
                    registerOrphanedTags(key, tags, true);
                }

                getLogger().debug("De-registered executable scan class '" + key + "'");
            }
        }
    }

    /**
     * Inserts or replaces tags by entity id. For a known id the old tag leaves its scan class and
     * license bookkeeping is adjusted; a path change or disablement marks the tag, its old path is
     * removed and its parent folder notified. The new tags join their scan classes and subscribers
     * are updated. Errors inside the lock are logged, and lease evaluation, folder notification
     * and load statistics still run afterwards.
     */
    protected void registerTags(Collection<ExecutableTag> tags) {
        if (tags == null || tags.size() == 0) return;

        long start = System.currentTimeMillis();

        List<ExecutableTag> verifiedTags = new ArrayList<ExecutableTag>(tags.size());
        List<ExecutableTag> existingTags = new ArrayList<ExecutableTag>();

        List<ExecutableTag> renamedHistTags = new ArrayList<ExecutableTag>();
        Set<EntityId> renamedOrDisabledTags = new HashSet<EntityId>();
        Set<TagPath> foldersToNotify = new HashSet<TagPath>();
        List<TagPath> oldPaths = new ArrayList<TagPath>();
        Map<String, List<ExecutableTag>> newTagBreakup;
        Map<String, List<ExecutableTag>> existingTagBreakup;
        List<ExecutableTag> toRemove;
        TagPath oldPath, newPath;
        ExecutableScanClass sc;
        boolean doLicCheck;
        try {
            synchronized (CONFIG_LOCK) {
                ExecutableTag exTag;

                //first do existing tags and init verified tags list
                for (ExecutableTag t : tags) {

                    exTag = tagIdMap.get(t.getEntityId());
                    doLicCheck = false;
                    newPath = t.getTagPath();

                    // doLicCheck is set when the tag had no license slot before but needs one now,
                    // or was an unlicensed wrapper, so only those cases ask the tracker.
                    if (exTag != null) {
                        oldPath = exTag.getTagPath();

                        if (exTag instanceof NotLicensedTag) {
                            notLicensedTags.remove(exTag);
                            doLicCheck = true; //check to see if registration changed
                        }

                        // Releases the slot when a licensed tag becomes one that does not count,
                        // for example when it is disabled.
                        if (isTagLicensable(exTag) && !isTagLicensable(t)) {
                            getLicenseTracker().unregister();
                        }

                        if (!isTagLicensable(exTag) && isTagLicensable(t)) {
                            doLicCheck = true;
                        }

                        existingTags.add(exTag);

                        // The old tag still carries the old path, which is why it is the one
                        // retired from history below.
                        if (!newPath.equals(oldPath)) {
                            renamedOrDisabledTags.add(t.getEntityId());
                            foldersToNotify.add(oldPath.getParentPath());
                            oldPaths.add(oldPath);
                            tagTree.remove(oldPath);
                            if (TypeUtilities.toBool(exTag.getAttribute(TagProp.HistoryEnabled).getValue())) {
                                renamedHistTags.add(exTag);
                            }
                        }

                        if (!t.isEnabled()) {
                            renamedOrDisabledTags.add(t.getEntityId());
                        }
                    } else {
                        doLicCheck = true;
                        foldersToNotify.add(newPath.getParentPath());
                    }

                    // External tags and tags that need no new slot pass straight through; if
                    // register() refuses, the tag is wrapped and queued. Example: with zero slots
                    // left a new tag becomes a NotLicensedTag waiting in notLicensedTags.
                    if (t instanceof ExternalTag || !doLicCheck || getLicenseTracker().register()) {
                        verifiedTags.add(t);
                    } else {
                        
                        if (!(t instanceof NotLicensedTag)) {
                            t = new NotLicensedTag(t);
                        }
                        verifiedTags.add(t);
                        notLicensedTags.add((NotLicensedTag) t);
                    }

                    // Replacing by id and inserting at the new path puts the new object in place
                    // of the old one in both indexes.
                    tagIdMap.put(t.getEntityId(), t);
                    tagTree.insertTag(newPath, t);
                }

                //start adding tags, but first, break up list by scan class
                newTagBreakup = breakupTagsBySC(verifiedTags, false);
                existingTagBreakup = breakupTagsBySC(existingTags, false);

                //now for all new tags, add to appropriate scan class
                for (String key : newTagBreakup.keySet()) {
                    registerTagsForScanClass(key, newTagBreakup.get(key));
                }

                // A group whose historical scan class is missing leads
                // registerHistoricalTagsForScanClass to ask the store to create it.
                newTagBreakup = breakupTagsBySC(verifiedTags, true);
                if (newTagBreakup.size() > 0) {
                    for (String key : newTagBreakup.keySet()) {
                        registerHistoricalTagsForScanClass(key, newTagBreakup.get(key));
                    }
                }

                //react to tag renames
                for (String key : existingTagBreakup.keySet()) {
                    // Renamed or disabled old copies are removed with the flag set to true and the
                    // rest with false; old copies with no registered scan class are removed from
                    // the orphan list instead.
                    sc = scNameMap.get(key);
                    if (sc != null) {
                        toRemove = existingTagBreakup.get(key);
                        List<ExecutableTag> toDelete = new ArrayList<ExecutableTag>();
                        Iterator<ExecutableTag> itr = toRemove.iterator();
                        ExecutableTag t;
                        while (itr.hasNext()) {
                            t = itr.next();
                            if (renamedOrDisabledTags.contains(t.getEntityId())) {
                                toDelete.add(t);
                                itr.remove();
                            }
                        }

                        if (toRemove.size() > 0) {
                            sc.removeTags(toRemove, false);
                        }

                        if (toDelete.size() > 0) {
                            sc.removeTags(toDelete, true);
                        }
                    } else {
                        deregisterOrphanedTags(key, existingTagBreakup.get(key), false);
                    }
                }

                existingTagBreakup = breakupTagsBySC(existingTags, true);
                for (String key : existingTagBreakup.keySet()) {
                    sc = scNameMap.get(key);
                    List<ExecutableTag> histTags = existingTagBreakup.get(key);

                    if (sc != null) {
                        sc.removeHistoricalTags(histTags);
                    } else {
                        deregisterOrphanedTags(key, histTags, true);
                    }
                }

                // History under the old path is retired with the tag's primary history provider
                // once the path has changed.
                if (renamedHistTags.size() > 0) {
                    retireHistoricalTags(renamedHistTags);
                }

                // Subscribers see the new tags and lose the old paths while the lock is still
                // held.
                subscriptionManager.update(verifiedTags);
                subscriptionManager.updateRemoved(oldPaths);
            }
        } catch (Exception e) {
            getLogger().error("Unexpected error loading tags.", e);
        }

        // Runs after the lock is released so lease evaluation and folder notifications do not hold
        // CONFIG_LOCK.
        evaluateScanClassLeases(subscriptionManager.getSubscribedScanclasses());

        if (foldersToNotify.size() > 0) {
            subscriptionManager.notifyFolders(foldersToNotify);
        }

        tagLoadStats.update(start, verifiedTags.size());
    }

    /**
     * Groups tags by lower-cased scan class name and skips folders; the historical mode uses the
     * historical scan class and skips tags without history. Disabled tags go under the disabled
     * pseudo name and a missing name falls back to Default or Default Historical. Example: an
     * enabled tag on Fast, a disabled tag and a tag with no scan class give keys fast,
     * _disabledtags_ and default.
     */
    protected <T extends Tag> Map<String, List<T>> breakupTagsBySC(Collection<T> tags, boolean historical) {
        Map<String, List<T>> ret = new HashMap<String, List<T>>();
        if (tags == null) return ret;

        List<T> tempList;

        String scName;
        for (T t : tags) {
            if (t.getType().equals(TagType.Folder) ||
                    (historical && !TypeUtilities.toBool(t.getAttribute(TagProp.HistoryEnabled).getValue()))) continue;

            //note, if tag is disabled, use the disabled tags SC
            if (t.isEnabled()) {
                scName = (String) t.getAttribute(historical ? TagProp.HistoricalScanclass :
                        TagProp.ScanClass).getValue();
            } else {
                scName = DISABLED_TAGS_SC;
            }

            if (scName == null) {
                scName = historical ? "Default Historical" : "Default";
            }

            scName = scName.toLowerCase();
            tempList = ret.get(scName);
            if (tempList == null) {
                tempList = new ArrayList<T>();
                ret.put(scName, tempList);
            }

            tempList.add(t);
        }

        return ret;
    }

    /**
     * Groups tags by primary history provider and sends each provider a retirement list of the
     * tags' current paths; tags without a provider are skipped. Errors are logged, not thrown, so
     * callers carry on.
     */
    protected void retireHistoricalTags(Collection<ExecutableTag> tags) {
        try {
            Multimap<String, ExecutableTag> map = Multimaps.index(tags, new Function<ExecutableTag, String>() {
                public String apply(ExecutableTag tag) {
                    String ret = (String) tag.getAttribute(TagProp.PrimaryHistoryProvider).getValue();
                    return ret == null ? "" : ret;
                }
            });

            Collection<TagPath> paths;
            TagRetirementList retList;
            for (String histProv : map.keySet()) {
                //ignore tags without a history provider
                if (StringUtils.isBlank(histProv)) continue;

                paths = Collections2.transform(map.get(histProv), new Function<ExecutableTag, TagPath>() {
                    public TagPath apply(ExecutableTag tag) {
                        return tag.getTagPath();
                    }
                });

                if (paths == null || paths.size() <= 0) {
                    continue;
                }

                retList = new TagRetirementList();
                retList.addAll(paths);

                getContext().getHistoryManager().storeHistory(histProv, retList);
            }
        } catch (Exception e) {
            log.error("Error attempting to retire deleted historical tags.", e);
        }
    }

    /**
     * The disabled group is never looked up, and tags of an unregistered scan class get a null
     * value with CONFIG_ERROR quality before being parked as orphans. Folders are skipped.
     */
    private void registerTagsForScanClass(String scName, List<ExecutableTag> tags) {
        List<ExecutableTag> newTags = new ArrayList<ExecutableTag>();
        ExecutableScanClass sc = DISABLED_TAGS_SC.equals(scName) ? null : scNameMap.get(scName);

        for (ExecutableTag tag : tags) {
            try {
                if (tag.getType() != TagType.Folder) {
                    newTags.add(tag);

                    if (sc == null) {
                        tag.updateCurrentValue(new BasicTagValue(null, DataQuality.CONFIG_ERROR));
                    }
                }
            } catch (Exception ex) {
                getSQLTErrorLogger().error("Error registering tag.", ex);
            }
        }

        if (sc != null) {
            if (newTags.size() > 0) {
                sc.addTags(newTags);
            }
        } else {
            registerOrphanedTags(scName, newTags, false);
        }
    }

    /**
     * Normal orphans get the orphan executor so they still have an executor without a scan class;
     * historical orphans are only listed. Tags are appended to the list under the lower-cased name
     * without checking for duplicates.
     */
    protected void registerOrphanedTags(String scanclass, Collection<ExecutableTag> tags, boolean historical) {
        if (tags == null || tags.size() == 0) return;

        if (!DISABLED_TAGS_SC.equals(scanclass)) {
            getLogger().info(String.format("Registering %d orphaned tags for scan class '%s', mode '%s'",
                    tags.size(), scanclass, historical ? "historical" : "normal"));
        }

        String key = scanclass.toLowerCase();
        Map<String, List<ExecutableTag>> orphanMap = historical ? orphanedHistoricalTags : orphanedTags;

        if (!historical) {
            for (ExecutableTag t : tags) {
                t.setExecutor(orphanedTagExecutor);
            }
        }

        List<ExecutableTag> orphaned = orphanMap.get(key);
        if (orphaned == null) {
            orphaned = new ArrayList<ExecutableTag>();
            orphanMap.put(key, orphaned);
        }
        orphaned.addAll(tags);
    }

    /**
     * The whole list is taken out of the map before being handed over, so each orphan is given to
     * the scan class once.
     */
    protected void reregisterOrphanedTags(ExecutableScanClass sce, boolean historical) {
        String nameKey = sce.getName().toLowerCase();
        Map<String, List<ExecutableTag>> orphanMap = historical ? orphanedHistoricalTags : orphanedTags;
        List<ExecutableTag> orphaned = orphanMap.remove(nameKey);


        if (orphaned != null && orphaned.size() > 0) {
            getLogger().info(String.format("Attempting to re-register %d orphaned tags for scan class '%s', mode '%s'",
                    orphaned.size(), nameKey, historical ? "historical" : "normal"));
            if (historical) {
                sce.addHistoricalTags(orphaned);
            } else {
                sce.addTags(orphaned);
            }
        }
    }

    /**
     * Removes the given tags from the orphan list and drops the key once the list is empty.
     */
    protected void deregisterOrphanedTags(String scanclass, Collection<ExecutableTag> tags, boolean historical) {

        if (!DISABLED_TAGS_SC.equals(scanclass)) {
            getLogger().info(String.format("Attempting to deregister %d orphaned tags for scan class '%s', mode '%s'",
                    tags.size(), scanclass, historical ? "historical" : "normal"));
        }
        String key = scanclass.toLowerCase();
        Map<String, List<ExecutableTag>> orphanMap = historical ? orphanedHistoricalTags : orphanedTags;
        List<ExecutableTag> orphaned = orphanMap.get(key);

        if (orphaned != null) {
            if (tags != null) {
                orphaned.removeAll(tags);

                if (orphaned.size() == 0) {
                    orphanMap.remove(key);
                }
            }
        }
    }

    /**
     * An unknown historical scan class leaves the tags parked and asks the store to create a
     * Direct-mode scan class with the fixed values shown; if the store reports it back,
     * registerScanclass adopts the orphans.
     */
    private void registerHistoricalTagsForScanClass(String scName, List<ExecutableTag> tags) {
        if (scName == null || tags == null || tags.size() <= 0) return;

        ExecutableScanClass sc = scNameMap.get(scName);

        if (sc != null) {
            sc.addHistoricalTags(tags);
        } else {
            registerOrphanedTags(scName, tags, true);
            //need to create the scan class
            try {
                ScanClassDefinition def = new ScanClassDefinition(scName,
                        ScanClassMode.Direct,
                        10000,
                        10000,
                        null,
                        ScanClassComparison.Equal,
                        0.0,
                        30000,
                        new Flags(0));

                addScanClasses(Arrays.asList((ScanClass)def));
            } catch (Exception e) {
                getLogger().error("The scan class '" + scName + "' did not exist, and an error was encountered while attempting to create it.", e);
            }
        }
    }

    /**
     * Values are passed to the store only when the list is non-empty and a store exists, which is
     * not the case after shutdown.
     */
    public void tagValuesChanged(List<TagPropertyValue> values) {
        if (values.size() > 0 && this.getTagStore() != null) {
            getTagStore().storeTagValues(values);
        }
    }

    /**
     * Results from the OPC manager are matched to requests by position, and the requests get their
     * results set in place.
     */
    protected void processOPCWrites(List<TagOPCWriteRequest> writeValues) {
        if (writeValues == null || writeValues.size() == 0) return;

        List<Quality> res = this.getContext().getOPCManager().write(new ArrayList<>(writeValues));
        for (int i = 0; i < writeValues.size(); ++i) {
            writeValues.get(i).setResult(res.get(i));
        }
    }

    /**
     * Additions are applied before removals, and lease evaluation is scheduled instead of run
     * inline.
     */
    public void subscriptionChanged(TagSubscriptionChangeEvent event) {
        manageSubscriptions(event.getAddedSubscriptions(), true);
        manageSubscriptions(event.getRemovedSubscriptions(), false);

        leasedMaintenance.scheduleCheck();
    }

    protected void manageSubscriptions(Collection<TagSubscription> subs, boolean add) {
        if (add) {
            for (TagSubscription s : subs) {
                subscriptionManager.subscribe(s.getPath(), s.getListener());
            }
        } else {
            for (TagSubscription s : subs) {
                subscriptionManager.unsubscribe(s.getPath(), s.getListener());
            }
        }
    }

    /**
     * Undecided states are ignored. Only a real change between warm and not warm starts or stops
     * scan classes, and the flag is updated under the lock so registerScanclass reads a consistent
     * value.
     */
    public void redundancyStateChanged(RedundancyState newState) {
        if (newState.getActivityLevel() == ActivityLevel.Undecided) {
            getLogger().debug("Received redundancy state change, but new state is 'undecided'," +
                    " so the system will wait to make a judgement.");
            return;
        }
        boolean hotNow = newState.getActivityLevel().isWarm();

        synchronized (CONFIG_LOCK) {
            if (hotNow != this.redundancyWarm) {
                this.redundancyWarm = hotNow;

                if (hotNow) {
                    getLogger().info("Starting scan classes due to redundancy state change.");

                    startScanclasses();
                } else {
                    getLogger().info("Stopping scan classes due to redundancy state change.");

                    stopScanclasses();
                }
            }
        }
    }

    public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
        //Not used
    }

    /**
     * Only enabled tags that are neither external nor already refused count against the tag limit.
     */
    protected boolean isTagLicensable(ExecutableTag tag) {
        return !(tag instanceof NotLicensedTag ||
                tag instanceof ExternalTag ||
                !tag.isEnabled());
    }

    /**
     * Retries queued tags when slots are free, then notifies every provider sharing the tracker so
     * they can use the remaining slots.
     */
    protected void reregisterUnlicensedTags() {

        if (notLicensedTags.size() > 0 && tagTracker.getRemainingTags() > 0) {
            tagLimitChanged();
        }

        if (tagTracker.getRemainingTags() > 0) {
            tagTracker.notifyChange();
        }
    }

    /**
     * A limit of zero or below counts as unlimited. A positive remaining count promotes up to that
     * many queued tags in queue order by registering the unwrapped tags. A negative count means
     * the limit is exceeded: that many licensable tags, in map iteration order, are deleted and
     * registered again so they pass the license check anew. Example: remaining -3 gives three tags
     * to reprocess.
     */
    protected void tagLimitChanged() {
        int cnt = tagTracker.getRemainingTags();

        if (tagTracker.getCurrentLimit() <= 0) {
            cnt = Integer.MAX_VALUE;
        }

        synchronized (CONFIG_LOCK) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Tag limit changed." +
                        " Remaining tags %d. Current number of tags: %d, not licensed: %d",
                        cnt, tagIdMap.size(), notLicensedTags.size()));
            }

            if (cnt > 0 && notLicensedTags.size() > 0) {
                List<ExecutableTag> toReg = new ArrayList<ExecutableTag>();
                NotLicensedTag t;
                for (int i = 0; i < cnt && notLicensedTags.size() > 0; ++i) {
                    t = notLicensedTags.remove(0);
                    toReg.add(t.getWrappedTag());
                }

                if (toReg.size() > 0) {
                    registerTags(toReg);
                }
            }

            if (cnt < 0) {
                cnt *= -1;
                List<ExecutableTag> toRereg = new ArrayList<ExecutableTag>();
                List<EntityId> toDereg = new ArrayList<EntityId>();

                for (Map.Entry<EntityId, ExecutableTag> e : tagIdMap.entrySet()) {
                    if (isTagLicensable(e.getValue())) {
                        toRereg.add(e.getValue());
                        toDereg.add(e.getKey());
                    }

                    if (toRereg.size() >= cnt) {
                        break;
                    }
                }

                if (toDereg.size() > 0) {
                    handleDeletedTags(toDereg);
                    registerTags(toRereg);
                }
            }
        }
    }

    /**
     * One tracker for the whole gateway, created by the first provider; it reads the tag limit
     * from the platform license and tells listening providers when that limit changes.
     */
    protected static class SmartTagLicenseTracker extends TagLicenseTracker implements LicenseStateUpdateListener {
        private final String LICENSE_KEY = "tags";
        /**
         * Built with the context of the first provider that asks; later contexts are ignored.
         */
        private static SmartTagLicenseTracker instance;

        GatewayContext context;
        Logger logger;
        List<TagLicenseListener> listeners = new ArrayList<TagLicenseListener>();

        /**
         * updateFromLicense runs before the license listener is added, so the first limit is set
         * from the license in hand.
         */
        private SmartTagLicenseTracker(GatewayContext context) {
            this.context = context;
            this.logger = LogManager.getLogger("SQLTags.Licensing.TagLicense");
            updateFromLicense();
            this.context.getLicenseManager().addLicenseStateUpdateListener("", this);
        }

        public static SmartTagLicenseTracker getOrCreate(GatewayContext context) {
            synchronized (SmartTagLicenseTracker.class) {
                if (instance == null) {
                    instance = new SmartTagLicenseTracker(context);
                }
            }

            return instance;
        }

        protected Logger getLogger() {
            return logger;
        }

        /**
         * A missing license, missing detail or blank value gives 0, which tagLimitChanged treats
         * as unlimited; an unparsable value is logged and also gives 0. Listeners hear only about
         * real changes. Example: a detail of 500 sets the limit to 500 once, and later updates
         * with 500 stay silent.
         */
        protected void updateFromLicense() {
            License lic = context.getLicenseManager().getLicense();
            String limitStr = lic == null || lic.getPlatformLicense() == null ? null : lic.getPlatformLicense().getLicenseDetail(LICENSE_KEY);

            int val = 0;
            try {
                val = StringUtils.isBlank(limitStr) ? 0 : Integer.parseInt(limitStr);
            } catch (Exception e) {
                getLogger().error("Invalid parameter in license file for tag limit.", e);
            }

            if (val != getCurrentLimit()) {
                updateLimit(val);
                notifyChange();
            }
        }

        /**
         * Listeners are called while the listener list is locked; each provider then takes its own
         * CONFIG_LOCK in tagLimitChanged.
         */
        protected void notifyChange() {
            synchronized (listeners) {
                for (TagLicenseListener l : listeners) {
                    l.tagLimitChanged();
                }
            }
        }

        /**
         * The immediate callback lets a provider apply the current limit as soon as it registers
         * during startup.
         */
        public void registerListener(TagLicenseListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }

            listener.tagLimitChanged();
        }

        public void unregisterListener(TagLicenseListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        public interface TagLicenseListener {
            public void tagLimitChanged();
        }

        public void licenseStateUpdated(LicenseStateUpdateEvent e) {
            updateFromLicense();
        }
    }

    /**
     * Within one add batch the first lookup of a missing path returns null and records it, and any
     * later lookup of that path returns the placeholder. Example: two nodes named T1 added to an
     * empty folder: the first is free, the second is treated as a collision and handled by the
     * policy.
     */
    protected class TagAddNameResolver implements TagCollection {

        TagCollection internal;
        Set<TagPath> checkedPaths = new HashSet<TagPath>();
        Tag dummy = new TagDefinition();

        public TagAddNameResolver(TagCollection internal) {
            this.internal = internal;
        }

        public List<Tag> browse(TagPath path) {
            return internal.browse(path);
        }

        public Tag getTag(TagPath path) {
            Tag ret = internal.getTag(path);

            if (ret == null && checkedPaths.contains(path)) {
                ret = dummy;
            }

            checkedPaths.add(path);
            return ret;
        }
    }

    /**
     * Coalesces lease checks: the first request schedules a run after 100 ms, requests made while
     * one is scheduled only set needToSchdule, and a run that sees it set schedules one more after
     * 1000 ms. Example: five quick requests before the first run gives a single run.
     */
    protected class LeasedTagMaintenanceManager implements Runnable {
        boolean scheduled = false;
        boolean needToSchdule = false;

        public void scheduleCheck() {
            synchronized (this) {
                if (scheduled) {
                    needToSchdule = true;
                } else {
                    scheduled = true;
                    needToSchdule = false;
                    getContext().getExecutionManager().executeOnce(this, 100);
                }
            }
        }

        /**
         * The flag is cleared before evaluating, so only requests arriving during the evaluation
         * cause the follow-up run; errors are logged and the scheduling state still resets.
         */
        public void run() {
            synchronized (this) {
                needToSchdule = false;
            }

            try {
                evaluateScanClassLeases(subscriptionManager.getSubscribedScanclasses());
            } catch (Exception e) {
                log.error("Error evaluating scan class leases.", e);
            }

            synchronized (this) {
                if (needToSchdule) {
                    scheduled = true;
                    needToSchdule = false;
                    getContext().getExecutionManager().executeOnce(this, 1000);
                } else {
                    scheduled = false;
                    needToSchdule = false;
                }
            }
        }

    }
}
