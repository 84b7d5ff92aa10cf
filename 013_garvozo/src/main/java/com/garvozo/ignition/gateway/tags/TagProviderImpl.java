/*
 * Runs one tag provider over its lifetime: setup builds the evaluation and subscription managers
 * and wires storage, groups and batching to them; startup starts those parts, loads every tag and
 * marks the provider running; shutdown stops them and returns license slots. Reads, writes and
 * browses check provider-level permissions, then locate the node through the evaluation manager
 * and ask it. Configuration and group changes go through submit, which answers a fixed not-running
 * result before setup or once the executor refuses work. A nested storage listener feeds loaded
 * configuration into the tag tree, and a nested license manager counts running tags against a
 * gateway-wide tracker.
 */
package com.garvozo.ignition.gateway.tags;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.tags.GzipUtil;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence;
import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.tags.config.BatchStructureChangeOperation;
import com.garvozo.ignition.gateway.tags.config.storage.ProviderTagStorageManager;
import com.garvozo.ignition.gateway.tags.config.storage.TagStorageManager;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ImportTagLoaderAdapter;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagConfiguration;
import com.garvozo.ignition.gateway.tags.evaluation.ActorManagementFactory;
import com.garvozo.ignition.gateway.tags.evaluation.BatchContext;
import com.garvozo.ignition.gateway.tags.evaluation.BatchContextImpl;
import com.garvozo.ignition.gateway.tags.evaluation.LocateResult;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupManager;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupManagerImpl;
import com.garvozo.ignition.gateway.tags.importexport.TagDecoder;
import com.garvozo.ignition.gateway.tags.importexport.TagImporterFactory;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.model.TagProviderLicenseManager;
import com.garvozo.ignition.gateway.tags.model.TagStructureEvent;
import com.garvozo.ignition.gateway.tags.model.TagStructureListener;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.tags.model.impl.GatewayTagLicenseTracker;
import com.garvozo.ignition.gateway.tags.model.impl.LocalGatewayTagDataBrowser;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.ignition.gateway.tags.reference.DbTagReferenceStore;
import com.garvozo.ignition.gateway.tags.reference.StatefulTagReferenceStore;
import com.garvozo.ignition.gateway.tags.reference.TagReferenceStore;
import com.garvozo.ignition.gateway.tags.runtime.DefaultTagNodeFactory;
import com.garvozo.ignition.gateway.tags.runtime.ProviderRootNodeImpl;
import com.garvozo.ignition.gateway.tags.runtime.TagEvaluationManagerImpl;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.TypeManager;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNodeFactory;
import com.garvozo.ignition.gateway.tags.runtime.query.TagQueryExecutor;
import com.garvozo.ignition.gateway.tags.scripting.TagScriptManager;
import com.garvozo.ignition.gateway.tags.subscriptions.ProviderSubscriptionManager;
import com.garvozo.ignition.gateway.tags.subscriptions.ProviderSubscriptionManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * The gateway's own tag provider: the tags of one provider held as a tree of running nodes, loaded
 * from and saved to its storage manager.
 * <p>
 * The provider is also the context its nodes run in. Changes to the tag configuration (saves,
 * moves, deletes, imports) run one at a time on the provider's executor; reads, writes and browses
 * run on the calling thread.
 * <p>
 * Lifecycle: construct, {@link #setup(TagSubscriptionModel, boolean)}, {@link #startup()},
 * {@link #shutdown()}.
 */
public class TagProviderImpl implements GatewayTagProvider, GatewayProviderContext, TagCreatorProvider {

    /**
     * The provider-level property through which structure changes are published, so that they can
     * be subscribed to as "[provider].tagStructureEvent", also from other gateways.
     */
    public static final Property<TagStructureEvent> TAG_STRUCTURE_EVENT_PROPERTY =
        new BasicProperty<>("tagStructureEvent", TagStructureEvent.class);

    /**
     * Used as the answer wherever evaluationManager is still null, and by submit when the executor
     * rejects a task; derive keeps the Bad_NotConnected code and attaches the message.
     */
    private static final QualityCode NOT_RUNNING =
        QualityCode.Bad_NotConnected.derive("The tag provider is not running.");

    /**
     * The settings a provider is created with.
     *
     * @param name                    the name of the provider
     * @param attributes              the {@link TagProviderProps} flags of the provider
     * @param rootPath                the path of the provider's root
     * @param canDeleteInherited      whether inherited nodes may be deleted, as managed providers need
     * @param enableTagReferenceStore whether the references to the provider's tags are recorded
     * @param tagPersistence          where memory tag values are persisted by default
     */
    public record Settings(
        String name,
        Flags attributes,
        TagPath rootPath,
        boolean canDeleteInherited,
        boolean enableTagReferenceStore,
        @Nullable TagProviderValuePersistence tagPersistence
    ) {
    }

    /**
     * Who may read, write and edit the provider's tags.
     */
    public static class Permissions {
        /**
         * Checked once per call by browseAsync, queryAsync and readAsync, and handed to the
         * subscription manager during setup.
         */
        private final PermissionsConfig readPermissions;
        /**
         * When true, writeAsync refuses every write from a context that is not the system context,
         * before write permissions are even looked at.
         */
        private final boolean readOnly;
        /**
         * Checked in writeAsync only after the read-only test has passed.
         */
        private final PermissionsConfig writePermissions;
        /**
         * May be null; editRights passes it unchanged to TagPermissionsUtil.hasAccess.
         */
        private final @Nullable PermissionsConfig editPermissions;

        public Permissions(
            PermissionsConfig readPermissions,
            boolean readOnly,
            PermissionsConfig writePermissions,
            @Nullable PermissionsConfig editPermissions
        ) {
            this.readPermissions = readPermissions;
            this.readOnly = readOnly;
            this.writePermissions = writePermissions;
            this.editPermissions = editPermissions;
        }

        public PermissionsConfig getReadPermissions() {
            return readPermissions;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public PermissionsConfig getWritePermissions() {
            return writePermissions;
        }

        public @Nullable PermissionsConfig getEditPermissions() {
            return editPermissions;
        }

        /**
         * All rights when the context satisfies the edit permissions (or there are none), none
         * otherwise.
         */
        public EditRights editRights(SecurityContext security) {
            // The result is all-or-nothing, so a caller either may modify and delete everything or
            // nothing at provider level.
            return TagPermissionsUtil.hasAccess(security, editPermissions)
                ? EditRights.allRights()
                : EditRights.noRights();
        }
    }

    /**
     * A sub-logger named after the provider; nodes reach it through getLogger and the import
     * adapter receives it too.
     */
    protected final LoggerEx logger;

    private final GatewayContext context;
    private final Settings settings;
    private final Permissions permissions;
    /**
     * The batch context gets the structure-change operation factory registered in setup, before
     * its own setup runs.
     */
    private final BatchContextImpl batchContext;
    private final ProviderTagStorageManager storageManager;
    private final TagGroupManagerImpl tagGroupManager;
    private final TagScriptManager scriptManager;
    /**
     * Runs every task handed to submit; shutdown stops it, after which submit catches the
     * rejection and answers the not-running value.
     */
    private final ExecutorService executor;

    private final TagConfigModelCache configModelCache;
    private final StatefulTagReferenceStore tagReferenceStore;
    /**
     * One instance for the provider's lifetime, so the same object can be registered with a
     * tracker and later unregistered from it.
     */
    private final ProviderLicenseManager licenseManager = new ProviderLicenseManager();
    /**
     * Copy-on-write lets listeners be added or removed while fireStructureChange is iterating,
     * without a ConcurrentModificationException.
     */
    private final List<TagStructureListener> structureListeners = new CopyOnWriteArrayList<>();
    /**
     * True only while submit is running a task on this thread; a nested submit from inside such a
     * task then runs inline. The import adapter is given the same flag.
     */
    private final ThreadLocal<Boolean> inExecutorThread = ThreadLocal.withInitial(() -> false);

    /**
     * Starts UNKNOWN; only the RUNNING value makes isRunning true and getStatusInformation report
     * the provider as running.
     */
    private final AtomicReference<ProfileStatus> status = new AtomicReference<>(ProfileStatus.UNKNOWN);

    /**
     * These fields can be set after construction from another thread; readers copy them into a
     * local before the null check so the value cannot change between check and use.
     */
    private volatile TagNodeFactory tagNodeFactory = new DefaultTagNodeFactory();
    private volatile @Nullable ActorManagementFactory actorFactory;
    private volatile @Nullable String defaultDatasource;
    private volatile @Nullable GatewayTagLicenseTracker licenseTracker;
    private volatile @Nullable Exception lastError;

    /**
     * Stays null until setup; nearly every method treats null here as the provider not running.
     */
    private volatile @Nullable TagEvaluationManagerImpl evaluationManager;
    private volatile @Nullable ProviderSubscriptionManagerImpl subscriptionManager;
    private volatile @Nullable TagCreator tagCreator;

    public TagProviderImpl(
        GatewayContext context,
        Settings settings,
        Permissions permissions,
        BatchContextImpl batchContext,
        ProviderTagStorageManager storageManager,
        TagGroupManagerImpl tagGroupManager,
        TagScriptManager scriptManager,
        ExecutorService executor
    ) {
        this.context = context;
        this.settings = settings;
        this.permissions = permissions;
        this.batchContext = batchContext;
        this.storageManager = storageManager;
        this.tagGroupManager = tagGroupManager;
        this.scriptManager = scriptManager;
        this.executor = executor;
        // Sub-loggers of the provider-management logger, keyed by provider name, keep each
        // provider's messages apart.
        this.logger = TagLoggers.MGMT_PROVIDER.createSubLogger(settings.name());

        // The cache is told once whether the provider offers complex types; that flag comes from
        // the settings and does not change later.
        this.configModelCache = new TagConfigModelCache(
            context.getTagManager().getConfigManager(),
            settings.attributes().hasFlag(TagProviderProps.FLAG_PROVIDES_COMPLEX_TYPES)
        );
        // The store starts with the disabled delegate; it is switched on in setup when the
        // settings ask for it, or later through enableTagReferenceStore.
        this.tagReferenceStore = new StatefulTagReferenceStore(TagReferenceStore.getDisabled());
    }

    // region Settings and collaborators

    public Settings getSettings() {
        return settings;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public void setTagNodeFactory(TagNodeFactory tagNodeFactory) {
        this.tagNodeFactory = tagNodeFactory;
    }

    public void setActorFactory(ActorManagementFactory actorFactory) {
        this.actorFactory = actorFactory;
    }

    public void setDefaultDatasource(@Nullable String datasourceName) {
        this.defaultDatasource = datasourceName;
    }

    /**
     * Adds a step applied to the provider's tag configuration model, e.g. to mark properties that
     * users cannot edit.
     */
    public void addTagConfigModelDecorator(Consumer<MutableConfigurationPropertyModel> decorator) {
        configModelCache.addTagConfigModelDecorator(decorator);
    }

    /**
     * Counts this provider's running tags against the gateway's tag license.
     */
    public void setGatewayTagLicenseTracker(GatewayTagLicenseTracker tracker) {
        // The manager leaves the previous tracker before joining the new one, so it is never
        // registered with two trackers at once.
        GatewayTagLicenseTracker previous = this.licenseTracker;
        if (previous != null) {
            previous.unregisterProviderLicenseTracker(licenseManager);
        }
        this.licenseTracker = tracker;
        // Passing null only detaches; with no tracker, registerTag then grants every tag without
        // any limit.
        if (tracker != null) {
            tracker.registerProviderLicenseTracker(licenseManager);
        }
    }

    /**
     * Turns the recording of references to this provider's tags on or off.
     */
    public void enableTagReferenceStore(boolean enable) {
        // The provider passes itself so the store can be built against this provider.
        tagReferenceStore.enableStore(enable, this);
    }

    public Optional<TagHistoryQueryInterface> getHistoryQueryInterface() {
        // This class has no history query interface and always answers an empty Optional.
        return Optional.empty();
    }

    public ProfileStatus getStatus() {
        return status.get();
    }

    public TagEvaluationManagerImpl getEvaluationManager() {
        TagEvaluationManagerImpl mgr = evaluationManager;
        // Called before setup, this throws IllegalStateException instead of returning null.
        if (mgr == null) {
            throw new IllegalStateException("Tag provider '%s' has not been set up".formatted(getName()));
        }
        return mgr;
    }

    /**
     * Copies the access rights of a legacy configuration into the permission properties; see
     * {@link TagPermissionsUtil#upgradePermissionModel}. Applied to the configuration's children as
     * well, which are members when the configuration is a UDT.
     */
    public static void upgradePermissionModel(TagConfiguration config, boolean inSubType) {
        TagPermissionsUtil.upgradePermissionModel(config, inSubType);
        // Once a complex tag is met, every descendant is treated as inside a sub type, including
        // deeper ones whose own type is not complex; for a UDT holding a folder holding a tag, the
        // tag gets true.
        boolean childrenInSubType = inSubType || (config.getType() != null && config.getType().isComplexTag());
        for (TagConfiguration child : config.getChildren()) {
            upgradePermissionModel(child, childrenInSubType);
        }
    }

    // endregion

    // region Lifecycle

    @Override
    public void setup(TagSubscriptionModel subscriptionModel) {
        // The single-argument form treats the provider as existing, so the tag group manager is
        // set up with isNew false.
        setup(subscriptionModel, false);
    }

    public void setup(TagSubscriptionModel subscriptionModel, boolean isNew) {
        // STARTING is set first, so a status query during setup does not report the provider as
        // running.
        status.set(ProfileStatus.STARTING);
        // The store is enabled before the subscription manager receives it below.
        if (settings.enableTagReferenceStore()) {
            tagReferenceStore.enableStore(true, this);
        }

        // Created before everything else because the subscription manager, the storage setup and
        // getEvaluationManager all need it; its presence is also what reads, writes and submit
        // test for.
        TagEvaluationManagerImpl evalMgr = new TagEvaluationManagerImpl(this, settings.canDeleteInherited());
        this.evaluationManager = evalMgr;

        this.subscriptionManager = new ProviderSubscriptionManagerImpl(
            getName(),
            evalMgr,
            subscriptionModel,
            permissions.getReadPermissions(),
            tagReferenceStore
        );

        // The structure-change factory is registered before batchContext.setup, so the batch
        // context can create that operation from its first use.
        batchContext.registerFactory(BatchStructureChangeOperation.ID, () -> new BatchStructureChangeOperation(this));
        batchContext.setup(this);

        // The storage manager receives the root node and a listener whose callbacks call
        // getEvaluationManager, which succeeds now that the field is set.
        storageManager.setup(evalMgr.getRootNode(), new StorageListener());
        tagGroupManager.setup(isNew);
        // The tag creator is made last; until then creatorModify fails and creatorBrowse answers
        // not running.
        tagCreator = new TagCreator(this, context);
    }

    @Override
    public void startup() {
        // Throws IllegalStateException when setup was never called, before any part is started.
        TagEvaluationManagerImpl evalMgr = getEvaluationManager();
        // While the try runs, log lines carry the provider name as an MDC value; the closable
        // removes it again on exit.
        try (var ignored = logger.mdcPutClosable("provider", getName())) {
            // Only used for the elapsed time in the log line below.
            long start = System.currentTimeMillis();
            batchContext.startup();
            tagReferenceStore.startup();
            tagGroupManager.startup();
            storageManager.startup();
            evalMgr.startup();
            // Tags are loaded only after the batch context, reference store, groups, storage and
            // evaluation manager have all started.
            storageManager.loadAllTags();

            // Subscriptions start after the tags exist; the null check covers a field that setup
            // always sets.
            ProviderSubscriptionManagerImpl subs = subscriptionManager;
            if (subs != null) {
                subs.startup();
            }

            // RUNNING is set only after every step succeeded; any RuntimeException skips it.
            status.set(ProfileStatus.RUNNING);
            logger.infof("Tag provider '%s' started with %d tags in %d ms.",
                getName(), evalMgr.getTagCount(), System.currentTimeMillis() - start);
        } catch (RuntimeException e) {
            // The error is kept for getStatusInformation and rethrown, so the caller also sees the
            // failure.
            lastError = e;
            status.set(ProfileStatus.ERRORED);
            logger.error("Error starting tag provider.", e);
            throw e;
        }
    }

    @Override
    public void shutdown() {
        try (var ignored = logger.mdcPutClosable("provider", getName())) {
            // DISABLED is set first, so isRunning turns false while the parts are still being
            // stopped.
            status.set(ProfileStatus.DISABLED);

            // Each manager built in setup is null-checked, since shutdown can follow a setup that
            // never ran.
            TagCreator creator = tagCreator;
            if (creator != null) {
                creator.shutdown();
            }

            ProviderSubscriptionManagerImpl subs = subscriptionManager;
            if (subs != null) {
                subs.shutdown();
            }

            TagEvaluationManagerImpl evalMgr = evaluationManager;
            if (evalMgr != null) {
                evalMgr.shutdown();
            }

            // These parts exist from construction on, so they are stopped without a check.
            storageManager.shutdown();
            tagGroupManager.shutdown();
            batchContext.shutdown();
            tagReferenceStore.shutdown();

            GatewayTagLicenseTracker tracker = licenseTracker;
            if (tracker != null) {
                // The manager leaves the tracker, then releaseAll gives back one slot for each
                // running tag in a single call; tags over the limit held no slot and are just
                // forgotten.
                tracker.unregisterProviderLicenseTracker(licenseManager);
                licenseManager.releaseAll(tracker);
            }

            // Stopped last; later submit calls are rejected and answer the not-running value,
            // since evaluationManager stays non-null after shutdown.
            executor.shutdown();
            logger.debugf("Tag provider '%s' stopped.", getName());
        }
    }

    // endregion

    // region Structure events

    @Override
    public void addStructureListener(TagStructureListener listener) {
        structureListeners.add(listener);
    }

    @Override
    public void removeStructureListener(TagStructureListener listener) {
        structureListeners.remove(listener);
    }

    /**
     * Tells the structure listeners and the subscribers of {@link #TAG_STRUCTURE_EVENT_PROPERTY}
     * about tags that were added, removed or moved.
     */
    public void fireStructureChange(TagStructureEvent event) {
        // Each listener gets its own try, so one that throws neither stops the others nor the
        // property publication below.
        for (TagStructureListener listener : structureListeners) {
            try {
                listener.tagStructureChanged(event);
            } catch (Exception e) {
                logger.error("Error notifying tag structure listener.", e);
            }
        }

        // The property change is published only after setup; before that only the listeners hear
        // of the event.
        TagEvaluationManagerImpl evalMgr = evaluationManager;
        if (evalMgr != null) {
            evalMgr.getProviderRoot().fireProviderPropertyChange(TAG_STRUCTURE_EVENT_PROPERTY, event);
        }
    }

    // endregion

    // region Browse and values

    @Override
    public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(BrowseElement dataSource, BrowseFilter filter) {
        // Data-source browsing is delegated as a whole and does not look at this provider's status
        // or permissions.
        return LocalGatewayTagDataBrowser.browseTagDataSourcesAsync(context, dataSource, filter);
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter, SecurityContext securityContext) {
        TagEvaluationManagerImpl evalMgr = evaluationManager;
        // The checks run in order: not set up, then provider read permission, then the browse
        // itself.
        if (evalMgr == null) {
            return CompletableFuture.completedFuture(new Results<>(NOT_RUNNING));
        }
        if (!TagPermissionsUtil.hasAccess(securityContext, permissions.getReadPermissions())) {
            return CompletableFuture.completedFuture(new Results<>(TagPermissionsUtil.TAG_PROVIDER_READ_DENIED));
        }
        try {
            // The browse runs on the calling thread; the future is already complete when returned.
            return CompletableFuture.completedFuture(evalMgr.browse(path, filter, securityContext));
        } catch (Exception e) {
            logger.debug("Error browsing tags.", e);
            // Exceptions become an Error_Exception result carrying the message, never a failed
            // future.
            return CompletableFuture.completedFuture(new Results<>(QualityCode.Error_Exception.derive(e.getMessage())));
        }
    }

    /**
     * Searches the provider's tags; a result with a continuation point is continued by a later
     * query with that point.
     */
    public CompletableFuture<Results<NodeDescription>> queryAsync(TagQueryFilter filter, SecurityContext securityContext) {
        TagEvaluationManagerImpl evalMgr = evaluationManager;
        if (evalMgr == null) {
            return CompletableFuture.completedFuture(new Results<>(NOT_RUNNING));
        }
        if (!TagPermissionsUtil.hasAccess(securityContext, permissions.getReadPermissions())) {
            return CompletableFuture.completedFuture(new Results<>(TagPermissionsUtil.TAG_PROVIDER_READ_DENIED));
        }
        // Unlike browseAsync, the query runs on the gateway's shared executor rather than the
        // calling thread or the provider's executor.
        Supplier<Results<NodeDescription>> query =
            TagQueryExecutor.createQuery(filter, context.getProgressManager(), securityContext, evalMgr);
        return CompletableFuture.supplyAsync(query, context.getExecutorService());
    }

    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths, SecurityContext securityContext) {
        TagEvaluationManagerImpl evalMgr = evaluationManager;
        // One future per path, added in path order, so index i of the futures always matches index
        // i of paths.
        List<CompletableFuture<QualifiedValue>> futures = new ArrayList<>(paths.size());

        // Provider access is checked once for the whole list; when denied, every path gets
        // READ_DENIED without locating any node.
        boolean providerAccess = TagPermissionsUtil.hasAccess(securityContext, permissions.getReadPermissions());
        for (TagPath path : paths) {
            CompletableFuture<QualifiedValue> cf = new CompletableFuture<>();
            futures.add(cf);
            if (evalMgr == null) {
                cf.complete(NOT_RUNNING.toValue());
            } else if (!providerAccess) {
                cf.complete(TagPermissionsUtil.TAG_PROVIDER_READ_DENIED.toValue());
            } else {
                read(evalMgr, path, securityContext, cf);
            }
        }

        // allOf waits for node reads that complete their futures later; each value is then
        // recorded as a READ reference with its quality, for example two denied paths store two
        // references with the denied quality.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(ignored -> {
            List<QualifiedValue> values = new ArrayList<>(futures.size());
            for (int i = 0; i < futures.size(); i++) {
                QualifiedValue value = futures.get(i).join();
                values.add(value);
                tagReferenceStore.store(TagReference.forTag(paths.get(i), securityContext,
                    TagReference.Type.READ, value.getQuality()));
            }
            return values;
        });
    }

    private void read(TagEvaluationManagerImpl evalMgr, TagPath path, SecurityContext securityContext, CompletableFuture<QualifiedValue> cf) {
        try {
            // For a path with a sub-index, the node is located by the path without it and the
            // sub-index is passed to the node's read.
            Optional<SubIndex> subIndex = TagPathUtils.getSubIndex(path);
            TagPath nodePath = subIndex.isPresent() ? TagPathUtils.getNonSubIndexPath(path) : path;
            LocateResult result = evalMgr.locate(nodePath);
            // A missing result, or one whose located node is not the requested one, answers
            // Bad_NotFound.
            if (result == null || !result.isRequestedNode()) {
                cf.complete(QualityCode.Bad_NotFound.toValue());
            } else if (!result.hasReadAccess(securityContext)) {
                // Node-level read access is checked after the provider-level check in readAsync.
                cf.complete(TagPermissionsUtil.READ_DENIED.toValue());
            } else {
                result.getNode().read(cf, securityContext, subIndex);
            }
        } catch (Exception e) {
            logger.debugf("Error reading '%s'", path, e);
            cf.complete(QualityCode.Error_Exception.derive(e.getMessage()).toValue());
        }
    }

    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<QualifiedValue> values, SecurityContext securityContext) {
        TagEvaluationManagerImpl evalMgr = evaluationManager;
        List<CompletableFuture<QualityCode>> futures = new ArrayList<>(paths.size());

        for (int i = 0; i < paths.size(); i++) {
            TagPath path = paths.get(i);
            // Paths beyond the end of values get null, for example three paths and two values
            // leave the third null; surplus values are ignored.
            QualifiedValue value = i < values.size() ? values.get(i) : null;
            CompletableFuture<QualityCode> cf = new CompletableFuture<>();
            futures.add(cf);

            if (evalMgr == null) {
                cf.complete(NOT_RUNNING);
            } else if (permissions.isReadOnly() && !securityContext.isSystem()) {
                cf.complete(TagPermissionsUtil.TAG_PROVIDER_READ_ONLY);
            } else if (!TagPermissionsUtil.hasAccess(securityContext, permissions.getWritePermissions())) {
                cf.complete(TagPermissionsUtil.TAG_PROVIDER_WRITE_DENIED);
            } else {
                write(evalMgr, path, value, securityContext, cf);
            }
        }

        // Every code, denials included, is recorded as a WRITE reference for its path in order.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(ignored -> {
            List<QualityCode> codes = new ArrayList<>(futures.size());
            for (int i = 0; i < futures.size(); i++) {
                QualityCode code = futures.get(i).join();
                codes.add(code);
                tagReferenceStore.store(TagReference.forTag(paths.get(i), securityContext, TagReference.Type.WRITE, code));
            }
            return codes;
        });
    }

    private void write(TagEvaluationManagerImpl evalMgr, TagPath path, @Nullable QualifiedValue value,
                       SecurityContext securityContext, CompletableFuture<QualityCode> cf) {
        try {
            Optional<SubIndex> subIndex = TagPathUtils.getSubIndex(path);
            TagPath nodePath = subIndex.isPresent() ? TagPathUtils.getNonSubIndexPath(path) : path;
            LocateResult result = evalMgr.locate(nodePath);
            if (result == null || !result.isRequestedNode()) {
                cf.complete(QualityCode.Bad_NotFound);
            } else if (result.isReadOnly() && !securityContext.isSystem()) {
                cf.complete(TagPermissionsUtil.READ_ONLY);
            } else if (!result.hasWriteAccess(securityContext)) {
                cf.complete(TagPermissionsUtil.WRITE_DENIED);
            } else {
                // A null value is written as a qualified value wrapping null, not passed as null.
                result.getNode().write(cf, securityContext, value == null ? new BasicQualifiedValue(null) : value, subIndex);
            }
        } catch (Exception e) {
            logger.debugf("Error writing '%s'", path, e);
            cf.complete(QualityCode.Error_Exception.derive(e.getMessage()));
        }
    }

    /**
     * Runs the given tags' initialization again, as if they had just been created.
     */
    @Override
    public CompletableFuture<List<QualityCode>> reinitializeTagsAsync(List<TagPath> paths) {
        // Runs through submit; before setup or after shutdown every path answers NOT_RUNNING, one
        // code per path.
        return submit(() -> {
            TagEvaluationManagerImpl evalMgr = getEvaluationManager();
            List<QualityCode> codes = new ArrayList<>(paths.size());
            for (TagPath path : paths) {
                LocateResult result = evalMgr.locate(path);
                // Paths that do not resolve to the requested node answer Bad_NotFound; the others
                // answer Good after reinitializing.
                TagNode node = result == null || !result.isRequestedNode() ? null : result.getAsTagNode();
                if (node == null) {
                    codes.add(QualityCode.Bad_NotFound);
                } else {
                    node.reinitialize();
                    codes.add(QualityCode.Good);
                }
            }
            return codes;
        }, Collections.nCopies(paths.size(), NOT_RUNNING));
    }

    // endregion

    // region Configuration

    @Override
    public CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(List<TagPath> paths, boolean recursive, boolean localPropsOnly) {
        // The result has one entry per path, null where no tag node was found, and all nulls
        // before setup.
        return submit(() -> {
            TagEvaluationManagerImpl evalMgr = getEvaluationManager();
            List<TagConfigurationModel> models = new ArrayList<>(paths.size());
            for (TagPath path : paths) {
                LocateResult result = evalMgr.locate(path);
                TagNode node = result == null || !result.isRequestedNode() ? null : result.getAsTagNode();
                // Each entry is built separately; a path that is not found does not affect the
                // models of the others.
                models.add(node == null ? null : configModel(node, recursive, localPropsOnly));
            }
            return models;
        }, Collections.nCopies(paths.size(), null));
    }

    private TagConfigurationModel configModel(TagNode node, boolean recursive, boolean localPropsOnly) {
        TagConfigurationModel model = node.getEditModel(localPropsOnly);
        // Only structure nodes have children; with recursive set, each child is built recursively,
        // so the whole subtree is nested into the model.
        if (recursive && node instanceof StructureNode structure) {
            for (TagNode child : structure.getChildren(true)) {
                model.addChild(configModel(child, true, localPropsOnly));
            }
        }
        return model;
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<TagConfiguration> configs, CollisionPolicy collisionPolicy, SecurityContext securityContext) {
        // Every collision policy except Rename merges an existing folder with the saved one.
        return submit(
            () -> saveTagConfigInternal(configs, collisionPolicy != CollisionPolicy.Rename, collisionPolicy, securityContext),
            Collections.nCopies(configs.size(), NOT_RUNNING)
        );
    }

    /**
     * Applies the configurations in order on the calling thread, which must be the provider's
     * executor or the tag loader.
     *
     * @param mergeFolders whether a folder that exists already is merged with the saved one
     */
    public List<QualityCode> saveTagConfigInternal(
        List<TagConfiguration> configs,
        boolean mergeFolders,
        CollisionPolicy collisionPolicy,
        SecurityContext securityContext
    ) {
        // Called directly before setup, this throws IllegalStateException, while the async wrapper
        // answers NOT_RUNNING instead.
        TagEvaluationManagerImpl evalMgr = getEvaluationManager();
        // Edit rights are worked out once and used for every configuration in the list.
        EditRights editRights = editRights(securityContext);
        List<QualityCode> codes = new ArrayList<>(configs.size());
        for (TagConfiguration config : configs) {
            try {
                codes.add(evalMgr.processEdit(config, mergeFolders, collisionPolicy, editRights, securityContext));
            } catch (Exception e) {
                logger.errorf("Error saving tag configuration '%s'", config.getPath(), e);
                codes.add(QualityCode.Error_Exception.derive(e.getMessage()));
            }
        }
        return codes;
    }

    @Override
    public CompletableFuture<List<QualityCode>> moveTagsAsync(List<TagPath> paths, TagPath destination, CollisionPolicy collisionPolicy, SecurityContext securityContext) {
        // The evaluation manager receives a fresh mutable copy of the paths, not the caller's
        // list.
        return submit(
            () -> getEvaluationManager().moveTags(new ArrayList<>(paths), destination, collisionPolicy,
                editRights(securityContext), securityContext),
            Collections.nCopies(paths.size(), NOT_RUNNING)
        );
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> paths, SecurityContext securityContext) {
        // The public method only delegates, so a subclass can override it with extra checks and
        // still reach the plain removal.
        return removeTagConfigsAsyncInternal(paths, securityContext);
    }

    /**
     * Removes the tags without the checks subclasses add in {@link #removeTagConfigsAsync}.
     */
    protected CompletableFuture<List<QualityCode>> removeTagConfigsAsyncInternal(List<TagPath> paths, SecurityContext securityContext) {
        return submit(
            () -> getEvaluationManager().removeTags(new ArrayList<>(paths), editRights(securityContext), securityContext),
            Collections.nCopies(paths.size(), NOT_RUNNING)
        );
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath path, String importText, String format, CollisionPolicy collisionPolicy) {
        // The short form imports with an empty security context.
        return importTagsAsync(path, importText, format, collisionPolicy, SecurityContext.emptyContext());
    }

    /**
     * Imports tags in the given format (json, xml or csv) below the given path.
     */
    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath path, String importText, String format,
                                                                CollisionPolicy collisionPolicy, SecurityContext securityContext) {
        TagDecoder decoder = TagImporterFactory.createFor(format);
        // An unknown format answers a single Bad_Unsupported code at once, without using the
        // executor.
        if (decoder == null) {
            return CompletableFuture.completedFuture(List.of(
                QualityCode.Bad_Unsupported.derive("Unsupported import format '%s'".formatted(format))));
        }

        return submit(() -> {
            List<TagConfiguration> configs;
            try {
                // Decoding runs inside the executor task; a decode failure answers a single
                // Error_Exception code however many tags the text held.
                configs = decoder.decodeData(importText, path, null);
            } catch (Exception e) {
                logger.error("Unable to read tag import.", e);
                return List.of(QualityCode.Error_Exception.derive(e.getMessage()));
            }
            // The adapter receives the same thread-local flag that submit reads.
            ImportTagLoaderAdapter loader =
                new ImportTagLoaderAdapter(this, collisionPolicy, securityContext, logger, inExecutorThread);
            return loader.importTags(configs);
        }, List.of(NOT_RUNNING));
    }

    /**
     * Imports tags sent gzip compressed.
     */
    @Override
    public CompletableFuture<List<QualityCode>> importTagsZippedAsync(TagPath path, byte[] raw, String format,
                                                                      CollisionPolicy collisionPolicy, SecurityContext securityContext) {
        String importText;
        try {
            // Decompression runs on the calling thread before anything is submitted; a failure
            // answers one Error_Exception code.
            importText = GzipUtil.getUncompressedString(raw);
        } catch (Exception e) {
            logger.error("Unable to uncompress tag import.", e);
            return CompletableFuture.completedFuture(List.of(QualityCode.Error_Exception.derive(e.getMessage())));
        }
        return importTagsAsync(path, importText, format, collisionPolicy, securityContext);
    }

    private EditRights editRights(SecurityContext securityContext) {
        // The system context always gets all rights, whatever the edit permissions are.
        return securityContext.isSystem() ? EditRights.allRights() : permissions.editRights(securityContext);
    }

    // endregion

    // region Tag groups

    @Override
    public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync() {
        // Group configurations are read directly, not through submit, and also before setup.
        return CompletableFuture.completedFuture(tagGroupManager.getGroupConfigurations());
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> groups, SecurityContext securityContext) {
        // The edit check runs before submitting, so a denied caller gets one edit-denied code per
        // group without touching the executor.
        if (!editRights(securityContext).canModify()) {
            return CompletableFuture.completedFuture(Collections.nCopies(groups.size(), TagPermissionsUtil.TAG_PROVIDER_EDIT_DENIED));
        }
        return submit(() -> {
            List<QualityCode> codes = new ArrayList<>(groups.size());
            for (TagGroupConfiguration group : groups) {
                // Each group is registered on its own and contributes its own code, in the order
                // given.
                codes.add(tagGroupManager.register(group));
            }
            return codes;
        }, Collections.nCopies(groups.size(), NOT_RUNNING));
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> groups, SecurityContext securityContext) {
        // Removing groups needs delete rights, while saving them needs modify rights.
        if (!editRights(securityContext).canDelete()) {
            return CompletableFuture.completedFuture(Collections.nCopies(groups.size(), TagPermissionsUtil.TAG_PROVIDER_EDIT_DENIED));
        }
        return submit(() -> {
            List<QualityCode> codes = new ArrayList<>(groups.size());
            for (String group : groups) {
                codes.add(tagGroupManager.delete(group));
            }
            return codes;
        }, Collections.nCopies(groups.size(), NOT_RUNNING));
    }

    @Override
    public void requestTagGroupExecution(String groupName) {
        tagGroupManager.requestExecution(groupName);
    }

    // endregion

    // region Properties and status

    @Override
    public CompletableFuture<TagProviderProps> getPropertiesAsync() {
        return CompletableFuture.completedFuture(getProperties());
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync() {
        return CompletableFuture.completedFuture(context.getTagManager().getConfigManager().getTagGroupPropertyModel());
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync() {
        return CompletableFuture.completedFuture(getConfigPropertyModel());
    }

    @Override
    public CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path) {
        TagEvaluationManagerImpl evalMgr = evaluationManager;
        // This default is answered before setup or when the path does not resolve to the requested
        // node.
        TagDiagnostics diagnostics = new TagDiagnostics(path, false);
        if (evalMgr != null) {
            LocateResult result = evalMgr.locate(path);
            if (result != null && result.isRequestedNode()) {
                // The located node samples itself (tag id, validity, properties, quality, actors);
                // the provider's root, which has no id, answers an empty sample.
                DiagnosticsSample sample = DiagnosticsSample.newSample();
                if (result.getNode() instanceof Diagnosable node && node != evalMgr.getRootNode()) {
                    node.sampleDiagnostics(sample);
                }
                diagnostics = new TagDiagnostics(path, sample);
            }
        }
        return CompletableFuture.completedFuture(diagnostics);
    }

    @Override
    public CompletableFuture<TagProviderInformation> getStatusInformation() {
        // Status is read once, so the message and the running flag always describe the same state.
        ProfileStatus current = status.get();
        TagProviderInformation info = new TagProviderInformation(
            getName(),
            current.getMessage().toString(),
            ProfileStatus.RUNNING.equals(current)
        );
        // Holds the exception from a failed startup, or null when none was recorded.
        info.setLastError(lastError);

        TagEvaluationManagerImpl evalMgr = evaluationManager;
        if (evalMgr != null) {
            // The tag count is added only after setup, when an evaluation manager exists.
            info.getProperties().put("tags", new NamedValue("Status.Tags.ProviderInfo.TagCount", evalMgr.getTagCount()));
        }
        return CompletableFuture.completedFuture(info);
    }

    // endregion

    // region Tag references

    public CompletableFuture<List<TagReference>> getTagReferences(TagReferenceQuery query) {
        ProviderSubscriptionManagerImpl subs = subscriptionManager;
        // Active-subscription queries ask the subscription manager, giving an empty list before
        // setup; all other queries read the recorded reference store.
        List<TagReference> references = query.getActiveSubscriptions()
            ? (subs == null ? List.of() : subs.activeSubscriptions(query.getPath(), query.getActiveSince()))
            : tagReferenceStore.query(query);
        return CompletableFuture.completedFuture(references);
    }

    public CompletableFuture<QualityCode> deleteTagReferences(TagPath path, Long afterTime, Long beforeTime) {
        // Failures in the store are logged and turned into an Error_Exception code rather than a
        // failed future.
        try {
            tagReferenceStore.delete(path, afterTime, beforeTime);
            return CompletableFuture.completedFuture(QualityCode.Good);
        } catch (Exception e) {
            logger.error("Unable to delete tag references.", e);
            return CompletableFuture.completedFuture(QualityCode.Error_Exception.derive(e.getMessage()));
        }
    }

    public CompletableFuture<QualityCode> deleteAllTagReferences() {
        // Works like deleteTagReferences, but clears every recorded reference of this provider.
        try {
            tagReferenceStore.deleteAll();
            return CompletableFuture.completedFuture(QualityCode.Good);
        } catch (Exception e) {
            logger.error("Unable to delete tag references.", e);
            return CompletableFuture.completedFuture(QualityCode.Error_Exception.derive(e.getMessage()));
        }
    }

    // endregion

    // region Tag creator

    @Override
    public CompletableFuture<PropertySet> creatorModify(String session, PropertySet changes, SecurityContext securityContext) {
        TagCreator creator = tagCreator;
        // Before setup, modify fails its future, while creatorBrowse below answers a not-running
        // result instead.
        if (creator == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Tag provider '%s' is not running".formatted(getName())));
        }
        return creator.modify(session, changes, securityContext);
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> creatorBrowse(String sessionKey, TagPath tagPath, boolean single, SecurityContext securityContext) {
        TagCreator creator = tagCreator;
        if (creator == null) {
            return CompletableFuture.completedFuture(new Results<>(NOT_RUNNING));
        }
        return creator.browse(sessionKey, tagPath, single, securityContext);
    }

    /**
     * Runs a task of the tag creator on the provider's executor.
     */
    <T> CompletableFuture<T> submitCreatorTask(Supplier<T> task, T whenNotRunning) {
        // Package-visible so the tag creator's work shares the provider's executor, the
        // not-running fallback and the inline rule for nested calls.
        return submit(task, whenNotRunning);
    }

    // endregion

    // region GatewayProviderContext

    @Override
    public String getName() {
        return settings.name();
    }

    @Override
    public GatewayContext getGatewayContext() {
        return context;
    }

    @Override
    public ActorManagementFactory getActorFactory() {
        ActorManagementFactory factory = actorFactory;
        // Without a factory set, the tag manager's actor registry is used.
        return factory != null ? factory : context.getTagManager().getConfigManager().getTagActorRegistry();
    }

    @Override
    public TagGroupManager getTagGroupManager() {
        return tagGroupManager;
    }

    @Override
    public BatchContext getBatchContext() {
        return batchContext;
    }

    @Override
    public @Nullable Datasource getDefaultDatasource() {
        String name = defaultDatasource;
        // The name is resolved through the datasource manager on every call; no name set gives
        // null.
        return name == null ? null : context.getDatasourceManager().getDatasource(name);
    }

    @Override
    public LoggerEx getLogger() {
        return logger;
    }

    @Override
    public ConfigurationPropertyModel getConfigPropertyModel() {
        TagEvaluationManagerImpl evalMgr = evaluationManager;
        // Before setup no UDT types are listed; tag group names are always included.
        TypeManager types = evalMgr == null ? null : evalMgr.getRootNode().getTypeManager();
        List<String> udtTypes = types == null ? List.of() : types.getRegisteredTypes();
        return configModelCache.getConfigPropertyModel(udtTypes, tagGroupManager.getGroupNames());
    }

    /**
     * Tags evaluate only on the active node of a redundant pair.
     */
    @Override
    public boolean isActive() {
        return context.getRedundancyManager().isActive();
    }

    @Override
    public boolean isRunning() {
        return ProfileStatus.RUNNING.equals(status.get());
    }

    @Override
    public TagProviderProps getProperties() {
        // Every provider allows folders and reports all edit rights here whoever asks; UDT types
        // are added only with the complex-types flag.
        TagProviderProps.Builder builder = TagProviderProps.newBuilder()
            .name(getName())
            .rootPath(settings.rootPath())
            .attributes(settings.attributes())
            .editRights(EditRights.allRights())
            .allowedTypes(TagTypeDescriptor.FOLDER)
            .isEnabled(true);
        if (settings.attributes().hasFlag(TagProviderProps.FLAG_PROVIDES_COMPLEX_TYPES)) {
            builder.allowedTypes(TagTypeDescriptor.UDT_TYPE, TagTypeDescriptor.UDT_INST);
        }
        // an atomic tag of each value source that the tag model allows
        getConfigPropertyModel().getAllowedValues(WellKnownTagProps.ValueSource).ifPresent(sources -> sources.forEach(source ->
            builder.allowedTypes(new TagTypeDescriptor(TagObjectType.AtomicTag, source, new LocalizedString("tags.tagtypes.atomic." + source)))));
        return builder.build();
    }

    @Override
    public TagNodeFactory getTagNodeFactory() {
        return tagNodeFactory;
    }

    @Override
    public TypeManager getTypeManager() {
        // Throws IllegalStateException before setup.
        return getEvaluationManager().getRootNode().getTypeManager();
    }

    @Override
    public TagStorageManager getStorageManager() {
        return storageManager;
    }

    @Override
    public ProviderSubscriptionManager getSubscriptionManager() {
        // Null before setup.
        return subscriptionManager;
    }

    @Override
    public TagScriptManager getScriptManager() {
        return scriptManager;
    }

    @Override
    public TagProviderLicenseManager getLicenseManager() {
        return licenseManager;
    }

    @Override
    public FunctionFactory getExpressionFunctionFactory() {
        return context.getExpressionFunctionFactory();
    }

    @Override
    public boolean allowBackfill() {
        // Backfill is allowed only when the provider's attributes carry the allow-backfill flag.
        return settings.attributes().hasFlag(TagProviderProps.FLAG_ALLOW_BACKFILL);
    }

    // endregion

    // region Execution

    /**
     * Runs a task on the provider's executor, or right away when already on it. A provider that is
     * not set up, or whose executor is stopped, answers with the given result.
     */
    private <T> CompletableFuture<T> submit(Supplier<T> task, T whenNotRunning) {
        // Before setup the task never runs and the fallback value is answered.
        if (evaluationManager == null) {
            return CompletableFuture.completedFuture(whenNotRunning);
        }
        // A nested call from a task already on the executor runs inline; an exception from it
        // becomes a failed future rather than being thrown.
        if (inExecutorThread.get()) {
            try {
                return CompletableFuture.completedFuture(task.get());
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        try {
            return CompletableFuture.supplyAsync(() -> {
                // The flag is set at the start of the task and cleared in finally, so it never
                // stays true on that thread once the task ends, even if it throws.
                inExecutorThread.set(true);
                try (var ignored = logger.mdcPutClosable("provider", getName())) {
                    // An exception thrown here completes the returned future exceptionally through
                    // supplyAsync.
                    return task.get();
                } finally {
                    inExecutorThread.set(false);
                }
            }, executor);
        } catch (RejectedExecutionException e) {
            // Rejection, for example after shutdown stopped the executor, answers the fallback
            // value instead of throwing.
            return CompletableFuture.completedFuture(whenNotRunning);
        }
    }

    // endregion

    /**
     * Loads what the storage manager reads into the tag tree.
     */
    private class StorageListener implements ProviderTagStorageManager.TagStorageListener {

        @Override
        public boolean allowParallelLoad() {
            // Returning true tells the storage manager that it may load in parallel.
            return true;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDefinitionLoad(List<TagConfigDefinition> configs, boolean sortByRank) {
            // A mutable copy of the list is passed on along with the rank-sort flag.
            getEvaluationManager().loadDefinitions(new ArrayList<>(configs), sortByRank);
        }

        @Override
        public List<QualityCode> onInitialLoad(TagConfiguration config) {
            try {
                // A failure in one configuration yields a single Error_Exception code for it
                // instead of throwing.
                getEvaluationManager().getRootNode().loadConfiguration(config);
                return List.of(QualityCode.Good);
            } catch (Exception e) {
                logger.errorf("Error loading tag configuration '%s'", config.getPath(), e);
                return List.of(QualityCode.Error_Exception.derive(e.getMessage()));
            }
        }

        @Override
        public void onConfigurationChange(List<ResourceTagConfiguration> configs) {
            ProviderRootNodeImpl root = getEvaluationManager().getProviderRoot();
            for (ResourceTagConfiguration config : configs) {
                // Each changed configuration is applied on its own; one that fails is logged and
                // the rest are still applied.
                try {
                    root.loadFolderConfiguration(config);
                } catch (Exception e) {
                    logger.errorf("Error applying changed tag configuration '%s'", config.getPath(), e);
                }
            }
        }

        @Override
        public void onFolderDeleted(TagPath folderReference, boolean inheritedOnly, boolean recursive) {
            // The delete flags are passed through to the provider root unchanged.
            getEvaluationManager().getProviderRoot().deleteFolder(folderReference, inheritedOnly, recursive);
        }
    }

    /**
     * Counts the provider's running tags against the gateway's tag license. Tags refused a license
     * slot are kept aside and started again when slots free up.
     */
    private class ProviderLicenseManager implements TagProviderLicenseManager {
        /**
         * Ids holding a license slot; insertion order decides which ids take removes first.
         */
        private final Set<NodeId> running = new LinkedHashSet<>();
        /**
         * Ids that were refused a slot, kept in the order they were refused.
         */
        private final Set<NodeId> overLimit = new LinkedHashSet<>();

        @Override
        public synchronized boolean registerTag(NodeId id) {
            // Registering an id that already runs answers true without taking a second slot.
            if (running.contains(id)) {
                return true;
            }
            GatewayTagLicenseTracker tracker = licenseTracker;
            // Without a tracker every tag is granted; a granted id leaves overLimit, and a refused
            // one is added there, once only even if refused repeatedly.
            if (tracker == null || tracker.register()) {
                overLimit.remove(id);
                running.add(id);
                return true;
            }
            overLimit.add(id);
            return false;
        }

        @Override
        public void unregisterTag(NodeId id) {
            boolean wasRunning;
            // Both sets change under the lock, but the tracker is called outside it.
            synchronized (this) {
                overLimit.remove(id);
                wasRunning = running.remove(id);
            }
            GatewayTagLicenseTracker tracker = licenseTracker;
            // Only a tag that held a slot gives one back; an over-limit tag just leaves its set.
            if (wasRunning && tracker != null) {
                tracker.unregister();
            }
        }

        @Override
        public synchronized int runningCount() {
            return running.size();
        }

        @Override
        public synchronized int overLimitCount() {
            return overLimit.size();
        }

        @Override
        public void restartOverLimitTags(int overLimitCount) {
            // Up to the given number of refused ids are taken out of overLimit before they are
            // restarted.
            restart(take(overLimit, overLimitCount));
        }

        /**
         * Gives up the license slots of some running tags and restarts them, so they compete for
         * slots again under a lower limit.
         */
        @Override
        public void restartRunningTags(int count) {
            // The slots returned equal the ids actually taken, for example a count of 10 with 4
            // running returns 4.
            List<NodeId> ids = take(running, count);
            GatewayTagLicenseTracker tracker = licenseTracker;
            if (tracker != null && !ids.isEmpty()) {
                tracker.unregisterTags(ids.size());
            }
            restart(ids);
        }

        @Override
        public void restartAllTags() {
            // Both sets are emptied first, then every executable tag is restarted when an
            // evaluation manager exists.
            synchronized (this) {
                running.clear();
                overLimit.clear();
            }
            TagEvaluationManagerImpl evalMgr = evaluationManager;
            if (evalMgr != null) {
                evalMgr.restartAllExecutableTags();
            }
        }

        /**
         * Expired trials stop tag event scripts and writes.
         */
        @Override
        public boolean isTrialExpired() {
            // The answer comes from the gateway's platform license state on every call.
            return context.getLicenseManager().getPlatformLicenseState().isTrialExpired();
        }

        void releaseAll(GatewayTagLicenseTracker tracker) {
            int count;
            synchronized (this) {
                // The count is taken and both sets are cleared under one lock; the tracker is then
                // told the total in a single call, and not at all when it is 0.
                count = running.size();
                running.clear();
                overLimit.clear();
            }
            if (count > 0) {
                tracker.unregisterTags(count);
            }
        }

        /**
         * Synchronized on the same monitor as registerTag, so ids are not taken while a
         * registration is halfway through.
         */
        private synchronized List<NodeId> take(Set<NodeId> from, int count) {
            // The capacity is clamped to between 0 and the set size; a count of -1 takes nothing,
            // and a count of 3 from five ids removes the first three in insertion order.
            List<NodeId> taken = new ArrayList<>(Math.max(0, Math.min(count, from.size())));
            Iterator<NodeId> it = from.iterator();
            while (it.hasNext() && taken.size() < count) {
                taken.add(it.next());
                it.remove();
            }
            return taken;
        }

        private void restart(List<NodeId> ids) {
            TagEvaluationManagerImpl evalMgr = evaluationManager;
            // Nothing is restarted for an empty list or before setup.
            if (evalMgr != null && !ids.isEmpty()) {
                evalMgr.restartTags(ids);
            }
        }
    }
}
