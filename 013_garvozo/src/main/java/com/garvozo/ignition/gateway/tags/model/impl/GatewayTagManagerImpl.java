/*
 * Builds and owns the gateway's tag subsystem, then sends each tag operation to the provider named
 * in its path. setup creates the config manager, license tracker, value stores with their shared
 * batch context, subscription model and provider manager, updates persistent schema, registers
 * actor factories and creates the internal System provider mounted at Gateway. startup must follow
 * setup, because it uses the batch context and system tags that setup assigns, and shutdown stops
 * the parts again. Reads and writes are grouped by provider name, single-path calls look up one
 * provider, and move and paste go through a helper that resolves providers through getTagProvider.
 */
package com.garvozo.ignition.gateway.tags.model.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.DDLSchemaFeature;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTags;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTagsImpl;
import com.garvozo.ignition.gateway.tags.actors.factories.alarming.AlarmingActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.deadband.DeadbandActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.limit.EngLimitActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.scaling.ScalingActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.scripting.EventScriptActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.db.DBTagActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.expression.ExpressionTagActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.memory.MemoryTagValueActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.opc.OpcActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.reference.DerivedTagValueActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.reference.TagReferenceValueActorFactory;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;
import com.garvozo.ignition.gateway.tags.config.GatewayTagConfigManagerImpl;
import com.garvozo.ignition.gateway.tags.config.TagConfigurationManager;
import com.garvozo.ignition.gateway.tags.config.storage.internaljson.TagConfigurationRecord;
import com.garvozo.ignition.gateway.tags.config.storage.internaljson.TagGroupRecord;
import com.garvozo.ignition.gateway.tags.config.storage.internaljson.TagGroupUpdater;
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.MemoryTagValueStore;
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStoreManager;
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db.DbTagValueStore;
import com.garvozo.ignition.gateway.tags.evaluation.BatchContextImpl;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProvider;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderInternal;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderProfileRecord;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.model.TagStructureListener;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.tags.provider.TagProviderManagerImpl;
import com.garvozo.ignition.gateway.tags.runtime.query.TagQuerySearchRecord;
import com.garvozo.ignition.gateway.util.GroupMapCollate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class GatewayTagManagerImpl implements GatewayTagManager {
    private final LoggerEx logger = LoggerEx.newBuilder().build("tags.manager");

    /**
     * Assigned in setup by createTagProviderManager and null before that, so every delegating
     * method here needs setup to have run first.
     */
    private TagProviderManagerImpl tagProviderManager;

    private volatile GatewayContext context;

    /**
     * One instance shared by the provider manager, the system tags and the subscribe and
     * unsubscribe methods of this class.
     */
    private volatile TagSubscriptionModel subscriptionModel;

    private GatewayTagConfigManagerImpl configMgr;

    private GatewayTagLicenseTracker licenseTracker;

    private GatewaySystemTagsImpl systemTags;

    private TagValueStoreManager valueStoreManager;

    /**
     * Shared by both default value stores; setup creates it, startup starts it and shutdown stops
     * it before the value store manager.
     */
    private BatchContextImpl tagValueStoreBatchContext;

    /**
     * Carries out move and paste; it finds providers through a callback into getTagProvider rather
     * than holding its own provider map.
     */
    private GatewayTagManagerLogic logic;


    /**
     * Listeners are keyed by provider name and stored by the provider manager, not here.
     */
    public void addTagStructureListener(String provider, TagStructureListener listener) {
        tagProviderManager.addTagStructureListener(provider, listener);
    }

    public void removeTagStructureListener(String provider, TagStructureListener listener) {
        tagProviderManager.removeTagStructureListener(provider, listener);
    }

    /**
     * The order of assignments matters: createTagProviderManager reads subscriptionModel,
     * licenseTracker and valueStoreManager, and configureBasicActors needs configMgr, so each must
     * be built before it is used.
     */
    public void setup(GatewayContext context, Properties initProperties) throws Exception {
        this.context = context;
        // The lambda looks up providers only when it is called, so the helper can be built before
        // tagProviderManager exists.
        logic = new GatewayTagManagerLogic(logger, name -> this.getTagProvider(name));
        configMgr = new GatewayTagConfigManagerImpl(context);
        licenseTracker = new GatewayTagLicenseTracker(context);

        tagValueStoreBatchContext = BatchContextImpl.fromGateway(context);
        // Both default stores receive the same batch context, so starting or stopping that context
        // affects both of them.
        valueStoreManager =
            new TagValueStoreManager(
                DbTagValueStore.createGatewayDefault(context, tagValueStoreBatchContext),
                MemoryTagValueStore.createGatewayDefault(context, tagValueStoreBatchContext)
            );

        // The stores start here during setup, while their batch context only starts later in
        // startup.
        valueStoreManager.startup();
        // Registered here and removed again in shutdown, as long as the license manager is still
        // available then.
        context.getLicenseManager().addLicenseStateUpdateListener(licenseTracker);
        subscriptionModel = new TagSubscriptionModel(context);

        tagProviderManager = createTagProviderManager();

        // Makes sure the stored tag configuration, tag group and tag query search records exist
        // before any provider loads.
        context.getSchemaUpdater().updatePersistentRecords(
            TagConfigurationRecord.META, TagGroupRecord.META, TagQuerySearchRecord.META
        );

        // Turn off the tag reference store on existing provider settings
        if (context.getSchemaUpdater().tableExists(TagProviderSettingsRecord.META)) {
            // The statement sets EnableTagReferenceStore to 0 on every existing settings row; on a
            // database without that table this step is skipped entirely.
            List<SchemaFeature> features = List.of(
                new DDLSchemaFeature(
                    "tag-provider-enable-tag-reference-store",
                    "UPDATE TagProviderSettings SET EnableTagReferenceStore = 0"
                )
            );

            context.getSchemaUpdater().updateSchema("ignition", features);
        }

        // Add TagGroupUpdater only if all required tables are present
        if ( Stream.of(TagProviderSettingsRecord.META, ManagedTagProviderProfileRecord.META, TagGroupRecord.META)
            .allMatch(context.getSchemaUpdater()::tableExists)
        ) {
            // Runs only when all three tables are present, and under an empty schema name, unlike
            // the step above.
            context.getSchemaUpdater().updateSchema("", List.of(new TagGroupUpdater()));
        }

        // Registers with configMgr, so it must run after configMgr is assigned.
        configureBasicActors();

        //We always create a system provider so the system tags are available.
        ManagedTagProviderConfiguration gwSysCfg = ManagedTagProviderConfiguration.builder("System")
            .mountPath("Gateway")
            .setAttribute(256, true)
            .setAttribute(4, true)
            .allowTagCustomization(true)
            .valuePersistence(TagProviderValuePersistence.None) //don't persist the internal managed provider
            .enableTagReferenceStore(true)
            .build();


        // The provider manager is set up before the System provider is requested from it below.
        tagProviderManager.setup();
        // The System provider is fetched or created without forced re-creation and without
        // starting it, then cast to the internal type; the system tags start later in startup.
        systemTags =
            new GatewaySystemTagsImpl(
                (ManagedTagProviderInternal) getOrCreateManagedProvider(gwSysCfg, false, false),
                initProperties
            );
    }


    /**
     * Overridable factory method; it reads context, subscriptionModel, licenseTracker and
     * valueStoreManager, so it only works once setup has assigned them. Provider management runs
     * on its own single-thread executor.
     */
    protected TagProviderManagerImpl createTagProviderManager() {
        return new TagProviderManagerImpl(
            context,
            subscriptionModel,
            licenseTracker,
            IgnitionGateway.get().getGatewayNetworkSecurityManager(),
            valueStoreManager,
            PlatformEdition.isEdge(),
            context.getConfigurationManager().getStartupState(),
            Executors.newSingleThreadExecutor(TPC.newThreadFactory("standard-tag-provider-manager", "Tags"))
        );
    }

    /**
     * Registers eleven actor factories with configMgr in list order; only the OPC factory receives
     * the context and only the memory factory receives the value store manager.
     */
    protected void configureBasicActors() {
        List.of(
            new OpcActorFactory(context),
            new MemoryTagValueActorFactory(valueStoreManager),
            new ExpressionTagActorFactory(),
            new DBTagActorFactory(),
            new DeadbandActorFactory(),
            new ScalingActorFactory(),
            new EngLimitActorFactory(),
            new AlarmingActorFactory(),
            new EventScriptActorFactory(),
            new TagReferenceValueActorFactory(),
            new DerivedTagValueActorFactory()
        ).forEach(configMgr::registerActorFactory);
    }

    @Override
    public GatewaySystemTags getSystemTags() {
        // Null until setup has built the System provider.
        return systemTags;
    }

    /**
     * The batch context starts first, then the system tags with the shared subscription model,
     * then the providers; calling this before setup fails on the null fields.
     */
    public void startup() throws Exception {
        tagValueStoreBatchContext.startup();
        systemTags.startup(context, subscriptionModel);
        tagProviderManager.startup();
    }

    /**
     * Providers stop first; systemTags is null-checked since setup may not have reached its
     * assignment, and the batch context stops before the value stores it feeds.
     */
    public void shutdown() {
        tagProviderManager.shutdown();

        if (systemTags != null) {
            systemTags.shutdown(false);
        }

        LicenseManager licenseManager = context.getLicenseManager();
        // The context may no longer hold a license manager at shutdown, so removal of the listener
        // is skipped in that case.
        if (licenseManager != null) {
            licenseManager.removeLicenseStateUpdateListener(licenseTracker);
        }

        licenseTracker.shutdown();

        tagValueStoreBatchContext.shutdown();

        valueStoreManager.shutdown();
    }

    @Override
    public TagConfigurationManager getConfigManager() {
        return configMgr;
    }

    @Nullable
    @Override
    public GatewayTagProvider getTagProvider(@NonNull String name) {
        // An unknown name gives null rather than an exception, which the lookups below rely on.
        return tagProviderManager.getTagProvider(name).orElse(null);
    }

    @NonNull
    @Override
    public List<TagProvider> getTagProviders() {
        // Returns a new list, so callers can change it without touching the provider manager's
        // collection.
        return Lists.newArrayList(tagProviderManager.getTagProviders());
    }

    @Override
    public boolean restartTagProvider(@NonNull String name) {
        return tagProviderManager.restartTagProvider(name);
    }

    /**
     * Browses the given path. Without a provider in the path, the tag providers themselves are listed;
     * otherwise the browse is passed through to the named provider.
     *
     * @param tagPath         the tag path to browse, if it has a provider just pass it through.
     * @param browseFilter    a 'browse filter', or params that influence the browse results.
     * @param securityContext the security context of the browse request.
     */
    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath tagPath, BrowseFilter browseFilter, SecurityContext securityContext) {
        // A null path or a blank source such as "" or "  " lists the providers instead of browsing
        // into one.
        if (tagPath == null || StringUtils.isBlank(tagPath.getSource())) {
            // No provider specified, so return a list of resource descriptions for each tag provider
            CompletableFuture<List<TagProviderProps>> future = Futures.sequence(
                    getTagProviders()
                            .stream()
                            .map(TagProvider::getPropertiesAsync));

            // Each provider becomes a Provider node marked as having children, whatever it holds;
            // the result completes only when every provider's properties future has completed.
            return future.thenApply((props) ->
                    new Results(
                            props.stream().map(
                                    p -> NodeDescription.newBuilder()
                                            .objectType(TagObjectType.Provider)
                                            .hasChildren(true)
                                            .name(p.getName())
                                            .build()).toList()));
        }

        // Lookup the provider and issue the browse request to it
        TagProvider provider = getTagProvider(tagPath.getSource());

        // An unknown provider yields a failed future, not a thrown exception, so callers see the
        // error when they join.
        if (provider != null) {
            return provider.browseAsync(tagPath, browseFilter, securityContext);
        } else {
            return Futures.failedFuture(new Exception(String.format("Provider '%s' not found", tagPath.getSource())));
        }
    }

    @Override
    public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(String provider, BrowseElement root, BrowseFilter filter) {
        // The name "_system_" matches in any case, for example "_SYSTEM_", and is browsed by the
        // local gateway browser without a provider lookup.
        if ("_system_".equalsIgnoreCase(provider)) {
            return LocalGatewayTagDataBrowser.browseTagDataSourcesAsync(context, root, filter);
        } else {
            // Looks the provider up on the manager directly, with the same null-on-missing result
            // as getTagProvider.
            TagProvider p = tagProviderManager.getTagProvider(provider).orElse(null);

            if (p != null) {
                return p.browseTagDataSourcesAsync(root, filter);
            } else {
                return Futures.failedFuture(new Exception(String.format("Provider '%s' not found", provider)));
            }
        }
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync(String providerName) {
        if ("_system_".equalsIgnoreCase(providerName)) {
            // "_system_" gets the tag property model of the context's tag manager's config manager
            // as an already completed future.
            return CompletableFuture.completedFuture(context.getTagManager().getConfigManager().getTagPropertyModel());
        }

        GatewayTagProvider provider = getTagProvider(providerName);

        if (provider != null) {
            return provider.getTagConfigModelAsync();
        } else {
            return Futures.failedFuture(new Exception(String.format("Provider '%s' not found", providerName)));
        }
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync(String providerName) {
        // Unlike the tag config model, there is no "_system_" case here; that name goes through
        // the normal provider lookup.
        GatewayTagProvider provider = getTagProvider(providerName);

        if (provider != null) {
            return provider.getTagGroupConfigModelAsync();
        } else {
            return Futures.failedFuture(new Exception(String.format("Provider '%s' not found", providerName)));
        }
    }

    /**
     * Same lookup pattern: a missing provider gives a failed future carrying the name.
     */
    public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync(String providerName) {
        GatewayTagProvider provider = getTagProvider(providerName);

        if (provider != null) {
            return provider.getTagGroupsAsync();
        } else {
            return Futures.failedFuture(new Exception(String.format("Provider '%s' not found", providerName)));
        }
    }

    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> tagPaths, SecurityContext security) {
        // A path without a source throws IllegalArgumentException at once, before any future
        // exists; an empty list passes the check.
        Preconditions.checkArgument(
            tagPaths.stream().allMatch(p -> p.getSource() != null),
            "all TagPaths must specify a source"
        );

        // Group the TagPaths by source, forward reads to provider's readAsync method
        return GroupMapCollate.groupMapCollate(
            tagPaths,
            TagPath::getSource,
            providerName -> {
                // Looked up for the provider name the grouping helper passes in; the returned
                // function reads that provider's share of the paths.
                TagProvider provider = getTagProvider(providerName);

                if (provider != null) {
                    return (paths) -> provider.readAsync(paths, security);
                } else {
                    // A missing provider gives one Bad_NotFound value per path; three paths under
                    // a missing "X" yield three references to the same value.
                    QualityCode errorCode = QualityCode.Bad_NotFound.derive(
                        String.format("Tag provider '%s' not found", providerName)
                    );
                    QualifiedValue notFoundQV = new BasicQualifiedValue(null, errorCode);

                    return paths -> CompletableFuture.completedFuture(Collections.nCopies(paths.size(), notFoundQV));
                }
            }
        );
    }

    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> tagPaths, List<Object> values, SecurityContext security) {
        Preconditions.checkArgument(
                tagPaths.stream().allMatch(p -> p.getSource() != null),
                "all TagPaths must specify a source"
        );

        // Values are matched to paths by position, so both lists must have the same length.
        Preconditions.checkArgument(
                tagPaths.size() == values.size(),
                "tagPaths.size() != values.size()"
        );

        // Group the TagPaths by source, forward writes to provider's writeAsync method
        return GroupMapCollate.groupMapCollateIndexed(
            tagPaths,
            TagPath::getSource,
            providerName -> {
                TagProvider provider = getTagProvider(providerName);

                if (provider != null) {
                    // Each indexed path keeps its position in the caller's list, so its value
                    // comes from the same index; for paths [A]x, [B]y, [A]z, provider A receives x
                    // with values[0] and z with values[2].
                    return (indexedPaths) -> {
                        List<TagPath> paths = new ArrayList<>();
                        List<QualifiedValue> qualifiedValues = new ArrayList<>();

                        indexedPaths.forEach(iv -> {
                            TagPath tagPath = iv.getValue();
                            // Raw caller objects are wrapped into qualified values before they
                            // reach the provider.
                            QualifiedValue value = BasicQualifiedValue.fromObject(values.get(iv.getIndex()));

                            paths.add(tagPath);
                            qualifiedValues.add(value);
                        });

                        return provider.writeAsync(paths, qualifiedValues, security);
                    };
                } else {
                    // A missing provider on write reports Error_Configuration, one per path, while
                    // a read reports Bad_NotFound.
                    QualityCode errorCode = QualityCode.Error_Configuration.derive(
                            String.format("Tag provider '%s' not found", providerName)
                    );

                    return (indexedPaths) -> CompletableFuture.completedFuture(Collections.nCopies(indexedPaths.size(), errorCode));
                }
            }
        );
    }

    @Override
    public CompletableFuture<Void> subscribeAsync(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
        // Subscription happens on the calling thread; the future returned is already complete and
        // carries no result of the work.
        Preconditions.checkArgument(tagPaths.size() == listeners.size(), "tagPaths.size() != listeners.size()");

        subscriptionModel.subscribe(tagPaths, listeners);

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> unsubscribeAsync(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
        // Same size rule as subscribe; each listener is removed only from the path at its own
        // index.
        Preconditions.checkArgument(tagPaths.size() == listeners.size(), "tagPaths.size() != listeners.size()");

        subscriptionModel.unsubscribe(tagPaths, listeners);

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path) {
        // A missing provider fails the future with a shorter message than the browse methods use.
        GatewayTagProvider provider = getTagProvider(path.getSource());

        if (provider != null) {
            return provider.getDiagnosticsAsync(path);
        } else {
            return Futures.failedFuture(new Exception("provider not found: " + path.getSource()));
        }
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(
        TagPath basePath,
        String importText,
        String importType,
        CollisionPolicy collisionPolicy,
        SecurityContext securityContext
    ) {
        // Import goes only to the provider of the base path; the tags named in the import text are
        // not split across providers here.
        TagProvider provider = getTagProvider(basePath.getSource());

        if (provider != null) {
            return provider.importTagsAsync(basePath, importText, importType, collisionPolicy, securityContext);
        } else {
            return Futures.failedFuture(new Exception("provider not found: " + basePath.getSource()));
        }
    }

    // CONFIG MOVES
    @Override
    public CompletableFuture<List<QualityCode>> moveTagsAsync(
        List<TagPath> tags,
        TagPath destinationPath,
        boolean copy,
        CollisionPolicy collisionPolicy,
        SecurityContext securityContext
    ) {
        // The helper resolves providers through getTagProvider and handles copy and collision
        // policy itself.
        return logic.moveTagsAsync(tags, destinationPath, copy, collisionPolicy, securityContext);
    }

    @Override
    public CompletableFuture<List<QualityCode>> pasteTags(
        List<TagConfigurationModel> tagConfigs,
        TagPath destinationPath,
        boolean removeOriginal,
        SecurityContext securityContext
    ) {
        // Passes the copied configurations straight to the helper; whether originals are removed
        // is decided there by removeOriginal.
        return logic.pasteTags(tagConfigs,destinationPath,removeOriginal,securityContext);
    }

    /**
     * Renames the single tag, by doing a move to the same parent path with the new name.
     */
    @Override
    public CompletableFuture<List<QualityCode>> renameTag(
        TagPath tag,
        String newName,
        CollisionPolicy collisionPolicy,
        SecurityContext securityContext
    ) {
        // Unlike browse, a missing provider here gives a completed future holding one
        // Error_Configuration code rather than a failed future.
        GatewayTagProvider provider = getTagProvider(tag.getSource());
        if (provider == null) {
            QualityCode errorCode = QualityCode.Error_Configuration.derive(String.format("Tag provider '%s' not found",tag.getSource()));
            return CompletableFuture.completedFuture(Collections.singletonList(errorCode)); // not having a provider would be an error anyways
        }

        // A length of zero means the path names only the provider root.
        if (tag.getPathLength() == 0) {
            return CompletableFuture.completedFuture(Collections.singletonList(QualityCode.Error.derive("The root provider node cannot be renamed")));
        }

        // Only a top-level "_types_" folder is protected; a deeper folder with that name can be
        // renamed.
        if (tag.getPathLength() == 1 && "_types_".equals(tag.getLastPathComponent())) {
            return CompletableFuture.completedFuture(Collections.singletonList(QualityCode.Error.derive("The Data Types folder cannot be renamed")));
        }

        // An invalid name returns an Error code without contacting the provider.
        boolean isValidName = TagUtilities.isValidName(newName);
        if (isValidName) {
            // For [p]Folder/Old with new name "New", the destination is [p]Folder/New, and the tag
            // is moved there under the given collision policy.
            TagPath destination = tag.getParentPath().getChildPath(newName);
            return provider.moveTagsAsync(Collections.singletonList(tag), destination, collisionPolicy, securityContext);
        } else {
            return CompletableFuture.completedFuture(Collections.singletonList(QualityCode.Error.derive("The new tag name contains illegal characters")));
        }
    }

    @Override
    public List<String> getTagProviderNames() {
        // Names come in the manager's iteration order, and toList returns a list the caller cannot
        // change.
        return tagProviderManager.getTagProviders().stream().map(TagProvider::getName).toList();
    }

    @Override
    public ManagedTagProvider getOrCreateManagedProvider(ManagedTagProviderConfiguration config) {
        // Shorter overload; the manager decides re-creation and start behaviour, unlike the
        // three-flag form below.
        return tagProviderManager.getOrCreateManagedProvider(config);
    }

    @Override
    public @Nullable ManagedTagProvider getManagedProvider(String name) {
        return tagProviderManager.getManagedTagProvider(name);
    }

    @Override
    public int getLicensedTagCount() {
        // Reads the count the license tracker keeps, which it registered as a license state
        // listener in setup.
        return licenseTracker.getRegistered();
    }

    @Override
    public int getLicensedTagLimit() {
        // The limit also comes from the tracker, which updates it through license state callbacks.
        return licenseTracker.getCurrentLimit();
    }

    @Override
    public ManagedTagProvider getOrCreateManagedProvider(
            ManagedTagProviderConfiguration config,
            boolean forceReCreation,
            boolean startProvider
    ) {
        // setup calls this form with both flags false for the System provider so the provider is
        // not started early.
        return tagProviderManager.getOrCreateManagedProvider(config, forceReCreation, startProvider);
    }

}
