/*
 * Tracks the gateway's tag providers and starts, stops, renames and deletes them as their
 * configuration resources change. A nested resource handler turns resource events into tasks on
 * the shared executor, and those tasks create or shut down providers. ProviderState is the one
 * shared registry, keyed by lower-cased name. In it an entry with a null provider is a placeholder
 * for a provider that is known but not running. Managed providers are created on request through
 * getOrCreateManagedProvider rather than from resources. The expected call order is constructor,
 * setup, startup and then shutdown; health checks and tag-count gauges read ProviderState live.
 */
package com.garvozo.ignition.gateway.tags.provider;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.util.Stopwatch;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DefaultResourceEntityDelegate;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.actions.DefaultResourceActions;
import com.garvozo.ignition.gateway.config.actions.ResourceAction;
import com.garvozo.ignition.gateway.config.actions.ResourceActionSet;
import com.garvozo.ignition.gateway.gan.security.GatewayNetworkSecurityManager;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.model.SystemPropertiesListener;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.tags.ProviderRenameLogic;
import com.garvozo.ignition.gateway.tags.TagProviderImpl;
import com.garvozo.ignition.gateway.tags.api.TagProviderExtensionPoint;
import com.garvozo.ignition.gateway.tags.api.TagProviderManager;
import com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig;
import com.garvozo.ignition.gateway.tags.config.TagResourceTypes;
import com.garvozo.ignition.gateway.tags.config.storage.ManagedTagProviderExtensionPoint;
import com.garvozo.ignition.gateway.tags.config.storage.ManagedTagProviderSettings;
import com.garvozo.ignition.gateway.tags.config.storage.resource.TagResourceUtil;
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStoreManager;
import com.garvozo.ignition.gateway.tags.distributed.client.RemoteTagProviderExtensionPoint;
import com.garvozo.ignition.gateway.tags.ep.StandardTagProviderExtensionPoint;
import com.garvozo.ignition.gateway.tags.managed.ErroredManagedTagProvider;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProvider;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderImpl;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderInternal;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.model.TagStructureListener;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.tags.model.impl.GatewayTagLicenseTracker;
import com.garvozo.ignition.gateway.tags.resource.TagGroupResource;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class TagProviderManagerImpl implements TagProviderManager {

    private final static LoggerEx LOG = LoggerEx.newBuilder().build("gateway.TagProviderManagerImpl");

    private final GatewayContext context;
    private final TagSubscriptionModel tagSubscriptionModel;
    private final GatewayTagLicenseTracker licenseTracker;
    private final GatewayNetworkSecurityManager ganSecurityManager;
    private final TagValueStoreManager tagValueStoreManager;
    private final ExtensionPointCollection<TagProviderExtensionPoint<?>> standardExtensionPoints;
    private final ExtensionPointCollection<TagProviderExtensionPoint<?>> edgeExtensionPoints;
    private final ResourceTypeMeta<ExtensionPointConfig<TagProviderProfileConfig, ?>> tagProviderMeta;
    private final TagProviderHandler tagProviderHandler;
    private final boolean isEdgeGateway;
    private final boolean isFreshInstall;
    private final Gson gson;

    /**
     * Built first in the constructor and handed this manager, so that adding or removing entries
     * can register or drop the per-provider metrics and health check.
     */
    protected final ProviderState providerState;
    /**
     * Receives every resource-change task and the final provider shutdown, so changes are applied
     * in submission order rather than on the caller's thread; shutdown closes it.
     */
    private final ExecutorService executor;

    /**
     * Registered only on Edge gateways during setup, and removed and set to null again in
     * shutdown.
     */
    protected SystemPropertiesListener edgeSettingsListener;
    /**
     * Resolved once in the constructor from the Edge system property, falling back to "edge". The
     * Edge listener later replaces it, and it can then become null.
     */
    private @Nullable String edgeTagProviderName;

    private static final String TAG_PROVIDER_ENTITY_ID = "TagProvider";
    private static final String EDGE_TAG_PROVIDER_NAME = "edge";
    /**
     * With nonUseCount starting at 0, a managed provider resource that is found unused at three
     * successive initial loads is deleted on the third.
     */
    private static final int MANAGED_TAG_PROVIDER_NON_USE_LIMIT = 3;

    public TagProviderManagerImpl(
        GatewayContext context,
        TagSubscriptionModel tagSubscriptionModel,
        GatewayTagLicenseTracker licenseTracker,
        GatewayNetworkSecurityManager ganSecurityManager,
        TagValueStoreManager tagValueStoreManager,
        boolean isEdgeGateway,
        ConfigurationManager.StartupState startupState,
        ExecutorService executor) {

        // ProviderState only keeps this reference, so creating it before the other fields are
        // assigned is harmless.
        providerState = new ProviderState(this);

        this.context = context;
        this.tagSubscriptionModel = tagSubscriptionModel;
        this.licenseTracker = licenseTracker;
        this.ganSecurityManager = ganSecurityManager;
        this.tagValueStoreManager = tagValueStoreManager;
        this.isEdgeGateway = isEdgeGateway;
        // Only a fresh install lets setup create the default or Edge provider resource when it is
        // missing.
        this.isFreshInstall = startupState == ConfigurationManager.StartupState.FRESH_INSTALL;

        // The standard set includes the remote provider type; the Edge set below leaves it out, so
        // remote providers cannot be created on an Edge gateway.
        standardExtensionPoints = ImmutableExtensionPointCollection.build(
            TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE,
            context.getModuleManager(),
            new StandardTagProviderExtensionPoint(tagValueStoreManager),
            new RemoteTagProviderExtensionPoint(),
            new ManagedTagProviderExtensionPoint()
        );

        edgeExtensionPoints = ImmutableExtensionPointCollection.build(
            TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE,
            context.getModuleManager(),
            new StandardTagProviderExtensionPoint(tagValueStoreManager),
            new ManagedTagProviderExtensionPoint()
        );

        // isEdgeGateway is assigned above because getExtensionPointCollection reads it here.
        // tagProviderHandler is built after this because its superclass constructor receives
        // tagProviderMeta.
        tagProviderMeta = ResourceTypeMeta
            .newExtensionPointBuilder(TagProviderProfileConfig.class)
            .extensionPointCollection(getExtensionPointCollection())
            .resourceType(TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE)
            .categoryName("Tag Providers")
            .iconPath("/res/sys/icons/tags.svg")
            .withDefaultProfile(TagProviderProfileConfig.DEFAULT_CONFIG)
            .buildRouteDelegate(routes ->
                routes
                    .profileSchema(TagProviderProfileConfig.class)
                    .openApiGroupName("Ignition Platform")
                    .openApiTagName("config-tag-provider")
            )
            .buildGson(gsonBuilder ->
                gsonBuilder
                    .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
                    .registerTypeHierarchyAdapter(PermissionsConfig.class, new PermissionsConfig.GsonAdapter())
            )
            .buildStatusDelegate(status -> status
                .instanceHealthCheck("status", getMetricName("%s", "status"))
                .instanceMetric("tagCount", getMetricName("%s", "tagCount"))
                .categoryMetric("totalTagCount", "totalTagCount"))
            .buildActionSet(this::buildActionSet)
            .withEntityDelegate(
                new DefaultResourceEntityDelegate(true, true)
            )
            .build();

        tagProviderHandler = new TagProviderHandler(context);

        // Pretty-printing and null-serializing Gson used only to rebuild managed provider
        // config.json data when the non-use count is incremented.
        gson = new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls()
            .create();

        String edgeProviderName = context.getSystemPropertiesManager().getEdgePropertyValue(
            EdgeSystemProperties.TagProvider
        );
        // A missing Edge property falls back to the fixed name "edge", which setup then writes
        // back to the property on Edge gateways.
        edgeTagProviderName = edgeProviderName == null ? EDGE_TAG_PROVIDER_NAME : edgeProviderName;
        this.executor = executor;
    }

    public void setup() {
        LOG.debug("Setup...");
        Stopwatch stopwatch = new Stopwatch();
        // The resource type must be registered before the existence checks below look up or create
        // tag provider resources.
        context.getConfigurationManager().getResourceTypeMetaRegistry().register(tagProviderMeta);
        if (isEdgeGateway) {
            SystemPropertiesManager mgr = context.getSystemPropertiesManager();
            // The resource is ensured before the property is set, so the name the property points
            // at has a resource on a fresh install.
            ensureEdgeProviderResourceExists();
            if (mgr.getEdgePropertyValue(EdgeSystemProperties.TagProvider) == null) {
                mgr.setNewEdgeTagProvider(edgeTagProviderName);
            }
            // The listener is attached after the property is initialised, so the
            // setNewEdgeTagProvider call above is not seen as a change of Edge provider.
            edgeSettingsListener = new EdgeSystemPropertiesListener();
            mgr.addEdgeSystemPropsListener(edgeSettingsListener);
        } else {
            ensureDefaultProviderExists();
        }
        LOG.debugf("Setup in %s ms", stopwatch.elapsed());
    }

    public void startup() {
        LOG.debug("Starting...");
        Stopwatch stopwatch = new Stopwatch();
        // Starting the handler delivers the initial resources to onInitialResources, which creates
        // the configured providers.
        tagProviderHandler.startup();
        LOG.debugf("Started in %s ms", stopwatch.elapsed());
    }

    public void shutdown() {
        LOG.debug("Shutting down...");
        Stopwatch stopwatch = new Stopwatch();
        if (isEdgeGateway && edgeSettingsListener != null) {
            context.getSystemPropertiesManager().removeEdgeSystemPropsListener(edgeSettingsListener);
            edgeSettingsListener = null;
        }
        // The handler is stopped first, then the shutdown of non-managed providers is queued
        // behind any change tasks already on the executor. Managed providers, wrapped in
        // RestrictedTagProvider, are left alone here. deleteProvider is true so their entries and
        // metrics are dropped, while clearValues false keeps stored values.
        tagProviderHandler.shutdown();
        executor.submit(() -> {
            // shut down all the non-managed providers
            providerState.getProviders()
                .stream()
                .filter(prov -> !(prov instanceof RestrictedTagProvider))
                .forEach(provider -> shutdownProvider(provider, false, true));
        });
        executor.shutdown();
        try {
            // Waits up to 60 seconds for queued change tasks and the shutdown task to finish;
            // after a timeout the remaining tasks are not awaited further.
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                LOG.warn("Queued tag provider changes not processed within 60 second timeout");
            }
        } catch (InterruptedException e) {
            LOG.error("Unable to process queued tag provider changes before shutdown");
            // Restores the interrupt flag so code further up the shutdown path can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
        LOG.debugf("Shutdown in %s ms", stopwatch.elapsed());
    }

    @Override
    public ExtensionPointCollection<TagProviderExtensionPoint<?>> getExtensionPointCollection() {
        // Chosen by isEdgeGateway at call time; both collections are built in the constructor.
        return isEdgeGateway ? edgeExtensionPoints : standardExtensionPoints;
    }

    @Override
    public Collection<? extends TagProvider> getTagProviders() {
        return providerState.getProviders();
    }

    @Override
    public Optional<GatewayTagProvider> getTagProvider(String name) {
        // Empty both for unknown names and for placeholder entries whose provider is not running,
        // because getProviderByName returns null for both.
        return Optional.ofNullable(providerState.getProviderByName(name));
    }

    /**
     * Returns false, without touching the running provider, when the resource or the running
     * provider is missing or the type is not STANDARD. Otherwise the provider is shut down with
     * deleteProvider false, which leaves a placeholder and its metrics in ProviderState, and is
     * then created again from the decoded resource.
     */
    public boolean restartTagProvider(String name) {
        Resource tagProviderResource =
            TagProviderUtils.getTagProviderResource(context.getConfigurationManager(), name).orElse(null);
        GatewayTagProvider tagProvider = getTagProvider(name).orElse(null);
        if (tagProviderResource == null || tagProvider == null) {
            LOG.errorf("Unable to find tag provider '%s'", name);
            return false;
        }
        DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> decodedResource =
            TagProviderUtils.decodeTagProviderResource(tagProviderMeta, tagProviderResource);
        if (decodedResource == null || !"STANDARD".equals(decodedResource.config().type())) {
            LOG.errorf(
                "Unable to restart tag provider '%s' of type `%s`",
                name,
                tagProviderResource.getResourceType().typeId()
            );
            return false;
        }
        // clearValues is false, so the provider's stored values are kept while it is recreated.
        shutdownProvider(tagProvider, false, false);
        tagProviderHandler.createProvider(decodedResource, false);
        return true;
    }

    public void addTagStructureListener(String provider, TagStructureListener listener) {
        providerState.addTagStructureListener(provider, listener);
    }

    public void removeTagStructureListener(String provider, TagStructureListener listener) {
        providerState.removeTagStructureListener(provider, listener);
    }

    public @Nullable ManagedTagProviderInternal getManagedTagProvider(String name) {
        GatewayTagProvider prov = providerState.getProviderByName(name);
        // Only managed providers are registered wrapped in RestrictedTagProvider, so any other or
        // missing provider yields null.
        return (prov instanceof RestrictedTagProvider restrictedTagProvider)
            ? restrictedTagProvider.getManagedTagProvider()
            : null;
    }

    public ManagedTagProvider getOrCreateManagedProvider(ManagedTagProviderConfiguration config) {
        return getOrCreateManagedProvider(config, false, true);
    }

    /**
     * A registered provider with an equal configuration is returned as is unless forceReCreation
     * is set; otherwise it is shut down and replaced. Any exception during lookup, settings or
     * startup is logged and turned into an ErroredManagedTagProvider with the requested name, so
     * callers get an object back rather than an exception.
     */
    public ManagedTagProviderInternal getOrCreateManagedProvider(
        ManagedTagProviderConfiguration config,
        boolean forceReCreation,
        boolean startProvider
    ) {
        if (config == null) {
            throw new IllegalArgumentException("Provider configuration cannot be null.");
        }
        try {
            ManagedTagProviderInternal existingProvider = getManagedTagProvider(config.getName());
            if (existingProvider != null) {
                ManagedTagProviderInternal result = handleExistingProvider(existingProvider, config, forceReCreation);
                if (result != null) {
                    return result;
                }
            }

            // Create and set up new provider
            return createAndSetupManagedProvider(
                config,
                getResourceSettings(config),
                startProvider
            );
        } catch (Exception e) {
            LOG.errorf("Error starting managed tag provider '%s'", config.getName(), e);
            return new ErroredManagedTagProvider(config.getName());
        }
    }

    private ManagedTagProviderInternal handleExistingProvider(
        ManagedTagProviderInternal existingProvider,
        ManagedTagProviderConfiguration config,
        boolean forceCreate
    ) {
        // A changed configuration forces recreation even when the caller did not ask for it.
        if (!Objects.equals(existingProvider.getConfiguration(), config)) {
            forceCreate = true;
        }

        if (forceCreate) {
            LOG.debugf("Shutting down previously registered provider '%s'", config.getName());
            shutdownManagedTagProvider(existingProvider);
            // A null result tells getOrCreateManagedProvider to fall through and build a fresh
            // provider.
            return null; // Indicating we should create a new provider
        }
        return existingProvider;
    }

    private TagProviderImpl.Settings getResourceSettings(ManagedTagProviderConfiguration config) {
        Optional<Resource> managedTagProviderResource = TagProviderUtils.getTagProviderResource(
            context.getConfigurationManager(),
            config.getName()
        );

        // An existing resource supplies its own tag reference store flag. When there is none, a
        // new resource is pushed and the flag defaults to true.
        return managedTagProviderResource
            .map(resource -> getExistingManagedTagProviderResourceSettings(resource, config))
            .orElseGet(() -> createNewManagedTagProviderResourceSettings(config));
    }

    private TagProviderImpl.Settings createNewManagedTagProviderResourceSettings(ManagedTagProviderConfiguration config) {
        Resource resource = TagProviderUtils.createNewManagedTagProviderResource(config);
        try {
            context.getConfigurationManager().push(
                List.of(ChangeOperation.newCreateOp(resource))
            );
        } catch (Exception e) {
            LOG.error("Unable to create new Managed Tag Provider: " + resource.getResourceName(), e);
            // A failed push is only logged and yields null settings, which are passed on unchanged
            // to createAndSetupManagedProvider.
            return null;
        }
        return new TagProviderImpl.Settings(
            config.getName(),
            config.getAttributes(),
            new BasicTagPath(config.getName()),
            true,
            true,
            config.getValuePersistence()
        );
    }

    private TagProviderImpl.Settings getExistingManagedTagProviderResourceSettings(
        Resource resource,
        ManagedTagProviderConfiguration config) {

        DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> decodedResource =
            TagProviderUtils.decodeTagProviderResource(tagProviderMeta, resource);
        // Throwing here is caught in getOrCreateManagedProvider and turned into an
        // ErroredManagedTagProvider.
        if (decodedResource == null || (decodedResource.config() == null)) {
            throw new IllegalArgumentException(
                "Unable to initialize tag provider " + resource.getResourceName() +
                    " from Resource");
        }

        return new TagProviderImpl.Settings(
            config.getName(),
            config.getAttributes(),
            new BasicTagPath(config.getName()),
            true,
            decodedResource.config().profile().enableTagReferenceStore(),
            config.getValuePersistence()
        );
    }

    private ManagedTagProviderImpl createAndSetupManagedProvider(
        ManagedTagProviderConfiguration config,
        TagProviderImpl.Settings settings,
        boolean startProvider) throws Exception {

        // Each managed provider gets its own single-thread executor, named after the provider,
        // separate from the manager's shared executor.
        ExecutorService executor = Executors.newSingleThreadExecutor(
            TPC.newThreadFactory(
                "managed-tag-provider-" + config.getName(),
                "Tags"
            ));

        ManagedTagProviderImpl provider =  new GatewayManagedTagProviderImpl(
            context,
            config,
            settings,
            executor
        );

        // isNew is always true here, even when settings came from a resource that already existed.
        startupManagedTagProvider(provider, config.getValuePersistence(), startProvider, true, config.getSynchronizeMemoryValues());

        return provider;
    }

    private void startupManagedTagProvider(
        ManagedTagProviderImpl provider,
        TagProviderValuePersistence persistence,
        boolean startProvider,
        boolean isNew,
        boolean synchronizeMemoryValues
    ) throws Exception {
        // Setup and the value store notification come before startup. The provider is registered
        // only at the end, so lookups see it only once it is set up, and started too when
        // startProvider is true.
        provider.setup(tagSubscriptionModel, isNew);
        tagValueStoreManager.providerCreated(provider.getName(), persistence, synchronizeMemoryValues);
        if (startProvider) {
            provider.startup();
        }
        // Wrapping marks the entry as managed: getManagedTagProvider unwraps it, and manager
        // shutdown skips it.
        providerState.addProvider(provider.getName(), "MANAGED", new RestrictedTagProvider(provider));
        refreshSecurityPolicies();
    }

    /**
     * The entry is removed before the provider is shut down, so lookups stop returning it during
     * shutdown. With deleteProvider false a placeholder and the metrics stay, and clearValues
     * picks between deleting and only stopping the provider's stored values.
     */
    private void shutdownProvider(GatewayTagProvider provider, boolean clearValues, boolean deleteProvider) {
        providerState.removeProviderByName(provider.getName(), deleteProvider);
        provider.shutdown();
        if (clearValues) {
            tagValueStoreManager.providerDeleted(provider.getName());
        } else {
            tagValueStoreManager.providerStopped(provider.getName());
        }
    }

    /**
     * Removal here uses deleteProvider true, which also drops the provider's metrics and health
     * check.
     */
    private void shutdownManagedTagProvider(ManagedTagProviderInternal provider) {
        providerState.removeProviderByName(provider.getName());
        provider.shutdown(false);
    }

    private void moveTags(String oldName, String newName) {

        new ProviderRenameLogic(
            context.getSystemManager(),
            context.getConfigurationManager(),
            tagValueStoreManager,
            LOG
        ).renameProvider(oldName, newName);
    }

    /**
     * Each registration happens only when absent, so repeated addProvider calls for the same name
     * are no-ops. The gauges are lambdas that read ProviderState on every poll rather than caching
     * a count; totalTagCount is a single gauge shared by all providers.
     */
    protected void createMetricsAndHealthCheck(String providerName) {
        // Health Check
        if (context.getHealthCheckRegistry().getHealthCheck(getMetricName(providerName, "status")) == null) {
            context.getHealthCheckRegistry().register(
                getMetricName(providerName, "status"),
                new StatusHealthCheck(providerName)
            );
        }
        if (!context.getMetricRegistry().getGauges().containsKey(getMetricName(providerName, "tagCount"))) {
            Gauge<Object> tagCountGauge = () -> getTagCount(providerName);
            context.getMetricRegistry().register(getMetricName(providerName, "tagCount"), tagCountGauge);
        }
        if (!context.getMetricRegistry().getGauges().containsKey("totalTagCount")) {
            Gauge<Object> totalTagCountGauge = this::getTotalTagCount;
            context.getMetricRegistry().register("totalTagCount", totalTagCountGauge);
        }
    }

    private void deleteMetrics(String providerName) {
        // Remove health check
        context.getHealthCheckRegistry().unregister(getMetricName(providerName, "status"));
        // Remove tag metrics
        context.getMetricRegistry().remove(getMetricName(providerName, "tagCount"));
        context.getMetricRegistry().remove(getMetricName(providerName, "totalTagCount"));

    }

    /**
     * MetricRegistry.name joins with dots, so provider "default" and metric "status" give
     * "tags.provider.default.status".
     */
    protected static String getMetricName(String providerName, String metricName) {
        return MetricRegistry.name("tags", "provider." + providerName + "." + metricName);
    }

    private void buildActionSet(ResourceActionSet.Builder builder) {
        // Creates fail on the first illegal name in the batch, and renames go through
        // validateRename.
        builder.<TagProviderProfileConfig>withValidatingCreate(
                resources -> validateProviderNames(resources.resources()))
            .withValidatingRename(this::validateRename);
    }

    private Optional<ResourceAction.ValidationFailure> validateProviderNames(
        Set<DefaultResourceActions.CreateResource<TagProviderProfileConfig>> resources
    ) {
        for (DefaultResourceActions.CreateResource<TagProviderProfileConfig> resource : resources) {
            String name = resource.resource().name();
            if (!ResourceUtil.isLegalName(name)) {
                return Optional.of(new ResourceAction.ValidationFailure(
                    "Tag Provider name '%s' contains illegal characters.".formatted(name)
                ));
            }
        }
        return Optional.empty();
    }

    private Optional<ResourceAction.ValidationFailure> validateRename(
        DefaultResourceActions.RenameResource<TagProviderProfileConfig> resource
    ) {
        String oldName = resource.oldName();
        String newName = resource.resource().name();

        // Provider names are compared without case (see isCaseSensitive and key), so a rename that
        // changes only case, or keeps the same name, is refused.
        if (oldName.equalsIgnoreCase(newName)) {
            return Optional.of(new ResourceAction.ValidationFailure("Renaming Provider with different casing is not allowed."));
        }

        if (!ResourceUtil.isLegalName(newName)) {
            return Optional.of(new ResourceAction.ValidationFailure(
                "Tag Provider name '%s' contains illegal characters.".formatted(newName)));
        }
        return Optional.empty();
    }

    /**
     * Receives resource events for tag provider resources and turns them into provider creation,
     * update and removal. Apart from initial load, each event's work runs as a task on the
     * manager's executor.
     */
    private class TagProviderHandler
        extends NamedResourceHandler<ExtensionPointConfig<TagProviderProfileConfig, ?>> {

        protected TagProviderHandler(GatewayContext context) {
            super(context, tagProviderMeta);
        }

        @Override
        protected boolean isRenameAware() {
            return true;
        }

        @Override
        protected boolean isCaseSensitive() {
            return false;
        }

        @Override
        protected boolean filter(DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> resource) {
            return true;
        }

        /**
         * Shared by initial load, resource events, restartTagProvider and the Edge listener.
         * Managed resources and unknown types are ignored. Otherwise a placeholder is added first,
         * so that a provider refused or failed below is still known to the health check, and the
         * provider is created and started.
         */
        private void createProvider(
            DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> resource,
            boolean isNew
        ) {
            if (TagProviderUtils.isManagedTagProvider(resource)) {
                // Managed Tag Provider is initialized elsewhere
                return;
            }
            String type = resource.config().type();
            String name = resource.name();

            LOG.debugf("Creating provider: %s, with type: %s", name, type);
            Optional<TagProviderExtensionPoint<?>> optProviderType = getExtensionPointCollection().getType(type);
            if (optProviderType.isEmpty()) {
                LOG.debug(String.format("Unable to find provider type: %s", type));
                return;
            }
            // This does not overwrite an entry that already holds a running provider, because
            // addProvider rejects null providers in that case.
            providerState.addProvider(name, type, null);
            if (isEdgeGateway) {
                // getProvidersByTypeId skips placeholders, so this refuses a second provider only
                // when a STANDARD provider is actually running. This enforces a single running
                // provider on Edge.
                if (!providerState.getProvidersByTypeId("STANDARD").isEmpty()) {
                    LOG.error(String.format(
                        "Unable to start provider: '%s', an Edge Gateway Provider is already registered",
                        name
                    ));
                    return;
                }
                if (!name.equalsIgnoreCase(edgeTagProviderName)) {
                    LOG.error(String.format(
                        "Unable to start provider: '%s', the Edge Gateway Provider is configured to use name: '%s'",
                        name,
                        edgeTagProviderName
                    ));
                    return;
                }
            }
            GatewayTagProvider provider = optProviderType.get().createNewProvider(
                context,
                resource
            );
            if (provider == null) {
                LOG.debugf("Unable to create provider: %s, with type: %s", name, type);
                return;
            }
            // isNew is true only for resources added after startup, and false on initial load,
            // restart and update.
            startupProvider(provider, type, isNew);
        }

        @Override
        protected void onInitialResources(List<DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>>> resources) {
            // Placeholders for every non-managed resource, disabled ones included, are added
            // before any provider starts. That makes every configured name known to ProviderState
            // and to the health checks before creation begins.
            List<DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>>> nonManagedTagProviderResources =
                resources.stream().filter(resource -> !TagProviderUtils.isManagedTagProvider(resource)).toList();

            // Initialize the Provider State before the Edge or non-Edge resource initialization
            nonManagedTagProviderResources.forEach(provider -> providerState.addProvider(
                provider.name(),
                provider.config().type(),
                null)
            );

            if (isEdgeGateway) {
                edgeResourceInitialization(nonManagedTagProviderResources);
            } else {
                resourceInitialization(nonManagedTagProviderResources);
            }

            // Managed tag providers are processed after non-managed tag providers
            resources.stream()
                .filter(TagProviderUtils::isManagedTagProvider)
                .forEach(this::initializeManagedTagProvider);

            // Names from all resources, managed and disabled ones included, so their tag
            // definitions, types and groups survive the clean-up below.
            Set<String> foundProviders = resources.stream()
                .map(DecodedResource::name)
                .collect(Collectors.toSet());

            // Clean up any lingering tag configs and tag groups from providers that don't exist anymore
            deleteUnusedTags(foundProviders);
            deleteUnusedTagGroups(foundProviders);
        }

        private void edgeResourceInitialization(
            List<DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>>> resources
        ) {
            // This match is case-sensitive, while createProvider compares the Edge name without
            // case; a resource differing only in case is reported as missing here.
            Optional<DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>>> decodedResource =
                resources.stream()
                    .filter(resource -> resource.name().equals(edgeTagProviderName))
                    .findFirst();

            if (decodedResource.isPresent()) {
                createProvider(decodedResource.get(), false);
            } else {
                LOG.errorf("Unable to find resource for Edge Tag Provider: %s", edgeTagProviderName);
            }
        }

        private void resourceInitialization(
            List<DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>>> resources
        ) {
            for (DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> resource : resources) {
                // Disabled resources keep only the placeholder added in onInitialResources.
                if (!resource.enabled()) {
                    LOG.debugf("Skipping initialization of Tag Provider: %s, as it is disabled", resource.name());
                } else {
                    LOG.debugf("Initializing Tag Provider: %s", resource.name());
                    createProvider(resource, false);
                }
            }
        }

        private void startupProvider(GatewayTagProvider provider, String type, boolean isNew) {
            // The real provider replaces the placeholder before setup, which also attaches any
            // structure listeners already registered for this name.
            providerState.addProvider(provider.getName(), type, provider);
            provider.setup(tagSubscriptionModel, isNew);
            // Only TagProviderImpl instances receive the license tracker; other provider types are
            // started without it.
            if (provider instanceof TagProviderImpl) {
                ((TagProviderImpl) provider).setGatewayTagLicenseTracker(licenseTracker);
            }
            provider.startup();
            tagValueStoreManager.providerStarted(provider.getName());
        }

        private void deleteUnusedTags(Set<String> foundProviders) {
            try {
                Set<String> removedProviders = TagResourceUtil.deleteTagResources(
                    context.getConfigurationManager(),
                    TagResourceTypes.TAG_DEFINITION,
                    foundProviders
                );
                // The value store is told to drop values of providers missing from the found names
                // minus the set returned by deleteTagResources. Sets.difference is a live view,
                // read once here.
                Sets.SetView<String> existingProviders = Sets.difference(foundProviders, removedProviders);

                tagValueStoreManager.deleteMissingProviders(existingProviders);
            } catch (PushException e) {
                logger.error("Error deleting unused tags", e);
            }

            try {
                TagResourceUtil.deleteTagResources(
                    context.getConfigurationManager(),
                    TagResourceTypes.TYPE_DEFINITION,
                    foundProviders
                );
            } catch (PushException e) {
                logger.error("Error deleting unused tag types", e);
            }
        }

        private void deleteUnusedTagGroups(Set<String> foundProviders) {
            try {
                TagResourceUtil.deleteTagResources(
                    context.getConfigurationManager(),
                    TagGroupResource.TYPE,
                    foundProviders
                );
            } catch (PushException e) {
                logger.error("Error deleting unused tag groups", e);
            }
        }

        @Override
        protected void onResourceAdded(DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> newResource) {
            // A placeholder is registered first. For non-managed resources, a running provider
            // under the same name is shut down with its values cleared and its entry kept, then
            // replaced when the new resource is enabled.
            Runnable createTask = () -> {
                providerState.addProvider(newResource.name(), newResource.config().type(), null);
                if (!TagProviderUtils.isManagedTagProvider(newResource)) {
                    GatewayTagProvider existingProvider = providerState.getProviderByName(newResource.name());
                    if (existingProvider != null) {
                        LOG.warnf(
                            "Added Tag Provider '%s' collides with an existing provider," +
                                "shutting down existing provider",
                            newResource.name()
                        );
                        shutdownProvider(existingProvider, true, false);
                    }
                    if (!newResource.enabled()) {
                        LOG.debugf("Created new disabled provider: '%s'", newResource.name());
                    } else {
                        createProvider(newResource, true);
                    }
                }
            };
            executor.submit(createTask);
        }

        @Override
        protected void onResourceUpdated(ModifiedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> modifiedResource) {

            DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> oldResource =
                modifiedResource.oldResource();
            DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> newResource =
                modifiedResource.newResource();

            // Ignore renames whose new name matches the Edge Tag Provider name
            if (isEdgeGateway
                && modifiedResource.isRename()
                && newResource.name().equalsIgnoreCase(edgeTagProviderName)) {
                return;
            }

            Runnable updateTask;
            // If this is a Managed Tag Provider, just update the profile values
            if (TagProviderUtils.isManagedTagProvider(newResource)) {
                updateTask = () -> {
                    GatewayTagProvider providerByName = providerState.getProviderByName(oldResource.name());
                    if (providerByName instanceof RestrictedTagProvider restrictedTagProvider) {
                        ManagedTagProviderInternal managedTagProvider = restrictedTagProvider.getManagedTagProvider();
                        if (managedTagProvider instanceof ManagedTagProviderImpl mtp
                            && (mtp.getProvider() instanceof TagProviderImpl provider)) {
                            provider.enableTagReferenceStore(newResource.config().profile()
                                .enableTagReferenceStore());
                        }
                    } else {
                        LOG.warnf("Unable to update Managed Tag Provider '%s'", oldResource.name());
                    }
                };
            } else {
                // Enabled to disabled: shut down keeping values; shutdownProvider leaves a
                // placeholder so the health check reports it as disabled.
                if (oldResource.enabled() && !newResource.enabled()) {
                    updateTask = () -> {
                        GatewayTagProvider existingProvider = providerState.getProviderByName(oldResource.name());
                        if (existingProvider == null) {
                            LOG.warnf("Updating missing provider '%s'", oldResource.name());
                        } else {
                            shutdownProvider(existingProvider, false, false);
                        }
                    };
                } else if (!oldResource.enabled() && !newResource.enabled()) {
                    updateTask = () -> LOG.debugf("Updates made to disabled provider: '%s'", newResource.name());
                } else {
                    // Reached for disabled-to-enabled and enabled-to-enabled, so newResource is
                    // always enabled here. The old provider is stopped under its old name and tags
                    // are moved on a rename before the provider is created under the new name.
                    updateTask = () -> {
                        GatewayTagProvider existingProvider = providerState.getProviderByName(oldResource.name());
                        if (existingProvider != null) {
                            shutdownProvider(existingProvider, false, false);
                        }
                        if (modifiedResource.isRename()) {
                            moveTags(oldResource.name(), newResource.name());
                        }
                        createProvider(newResource, false);
                    };
                }
            }
            executor.submit(updateTask);
        }

        @Override
        protected void onResourceRemoved(DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> removedResource) {
            // Managed providers only lose their stored values here. Non-managed ones are removed
            // with values cleared and metrics deleted, then tag resources of every provider no
            // longer in ProviderState are removed.
            Runnable removeTask = () -> {
                // Don't delete tags as this is done with "onInitialResources"
                if (TagProviderUtils.isManagedTagProvider(removedResource)) {
                    tagValueStoreManager.providerDeleted(removedResource.name());
                    return;
                }
                GatewayTagProvider provider = providerState.removeProviderByName(removedResource.name());
                if (provider != null) {
                    shutdownProvider(provider, true, true);
                }
                deleteRemainingTagResources();
            };
            executor.submit(removeTask);
        }

        private void deleteRemainingTagResources() {
            Set<String> inUseTagProviders;
            // providersByName is read directly rather than through a synchronized method, so the
            // lock on providerState is taken explicitly.
            synchronized (providerState) {
                inUseTagProviders = providerState.providersByName.values().stream()
                    .map(pe -> pe.name())
                    .collect(Collectors.toSet());
            }

            // The in-use set holds every registered provider name, including disabled ones, so
            // their tags are kept.
            deleteUnusedTagGroups(inUseTagProviders);
            deleteUnusedTags(inUseTagProviders);
        }

        private void initializeManagedTagProvider(DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> resource) {
            // If the tag provider is already registered, no need to re-initialize
            if (providerState.getProviderByName(resource.name()) != null) {
                return;
            }

            incrementNonUseCountAndDelete(resource);
        }

        @SuppressWarnings("DataFlowIssue") // we verify the settings is not null
        private void incrementNonUseCountAndDelete(DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> resource) {
            ManagedTagProviderSettings settings =
                (ManagedTagProviderSettings) resource.config().settings().orElse(null);
            if (settings == null) {
                LOG.debugf("Unable to retrieve nonUseCount for Managed Tag Provider: %s", resource.name());
                return;
            }
            Resource updatedResource = incrementNonUseCount(resource, settings);
            try {
                // Delete the resource once the incremented count reaches the limit
                if (settings.nonUseCount() >= MANAGED_TAG_PROVIDER_NON_USE_LIMIT - 1) {
                    deleteResource(resource, updatedResource);
                } else {
                    TagProviderUtils.pushUpdatedResource(configManager, updatedResource, resource);
                }
            } catch (PushException e) {
                LOG.debugf("Unable to increment nonUseCount or delete Managed Tag Provider: %s", resource.name(), e);
            }
        }

        private Resource incrementNonUseCount(
            DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> resource,
            ManagedTagProviderSettings settings) {
            // The config.json is rebuilt from the current profile plus settings carrying the
            // incremented count, using a deterministic copy so key order is stable.
            JsonObject resourceData = new JsonObject();
            resourceData.add("profile", gson.toJsonTree(resource.config().profile()));
            resourceData.add(
                "settings",
                gson.toJsonTree(new ManagedTagProviderSettings(settings.nonUseCount() + 1)));
            return resource.resource().toBuilder()
                .setResourceCollectionName("core")
                .putData("config.json", gson.toJson(JsonUtilities.createDeterministicCopy(resourceData)))
                .build();
        }

        private void deleteResource(
            DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> resource,
            Resource updatedResource) throws PushException {
            LOG.infof("Deleting unused managed provider '%s'", resource.name());
            // The delete signature is built from both the original and the updated resource.
            ResourceSignature signature = TagProviderUtils.getResourceSignature(resource, updatedResource);
            configManager.push(List.of(ChangeOperation.newDeleteOp(signature)));
        }

    }

    private void refreshSecurityPolicies() {
        // Refreshes the gateway network policy for tag providers only when a security manager
        // exists and has a policy for that entity.
        if (ganSecurityManager != null && ganSecurityManager.hasPolicyForEntity(TAG_PROVIDER_ENTITY_ID)) {
            ganSecurityManager.refreshEntity(TAG_PROVIDER_ENTITY_ID);
        }
    }

    /**
     * Called from GatewayManagedTagProviderImpl after every managed shutdown, so the entry and its
     * metrics are removed even when shutdown was started outside this manager.
     */
    protected void onManagedProviderShutdown(String name) {
        String key = StringUtils.lowerCase(name);
        synchronized (providerState) {
            providerState.removeProviderByName(key);
        }
    }

    private void ensureDefaultProviderExists() {
        // The resource is created only when both are true: it is missing and this is a fresh
        // install. On later starts a deleted default provider stays deleted.
        if (TagProviderUtils.getTagProviderResource(context.getConfigurationManager(), "default").isEmpty()
            && isFreshInstall) {
            LOG.debug("Creating default Tag Provider in the Resource System");
            TagProviderUtils.createTagProviderOnDisk(
                context.getConfigurationManager(),
                TagProviderUtils.standardTagProviderResource("default", "Default tag provider"));
        }
    }

    private void ensureEdgeProviderResourceExists() {
        if (TagProviderUtils.getTagProviderResource(context.getConfigurationManager(), edgeTagProviderName).isEmpty()
            && isFreshInstall) {
            LOG.debugf("Creating Edge Tag Provider '%s' in the Resource System", edgeTagProviderName);
            TagProviderUtils.createTagProviderOnDisk(
                context.getConfigurationManager(),
                TagProviderUtils.standardTagProviderResource(
                    edgeTagProviderName,
                    "Tag provider created for Edge"
                )
            );
        }
    }

    protected static String key(String value) {
        // Null-safe lower-casing used for every ProviderState key and listener key; for example
        // "Default" becomes "default" and null becomes an empty string.
        return StringUtils.lowerCase(StringUtils.defaultString(value));
    }

    /**
     * Registry of known providers, held by lower-cased name and also grouped by type id. An entry
     * whose provider is null is a placeholder for a provider that is configured but not running.
     * Lookups that return providers skip placeholders, while getAllProviderNames includes them.
     * All public methods synchronize on this object.
     */
    public static class ProviderState {

        private record ProviderEntry(String name, String typeId, GatewayTagProvider provider) {
            private ProviderEntry {
                Preconditions.checkNotNull(name);
                Preconditions.checkNotNull(typeId);
            }
        }

        private final Map<String, ProviderEntry> providersByName = Maps.newHashMap();
        private final ArrayListMultimap<String, ProviderEntry> providersByTypeId = ArrayListMultimap.create();
        /**
         * Listeners are kept by provider name independently of entries, so a listener added before
         * its provider starts is attached when the provider is added.
         */
        private final Multimap<String, TagStructureListener> structureListeners = HashMultimap.create();
        private final TagProviderManagerImpl tagProviderManager;

        public ProviderState(TagProviderManagerImpl tagProviderManager) {
            this.tagProviderManager = tagProviderManager;
        }

        public synchronized void addTagStructureListener(String provider, TagStructureListener listener) {
            structureListeners.put(key(provider), listener);

            GatewayTagProvider p = getProviderByName(provider);
            if (p != null) {
                p.addStructureListener(listener);
            }
        }

        public synchronized void removeTagStructureListener(String provider, TagStructureListener listener) {
            structureListeners.remove(key(provider), listener);

            GatewayTagProvider p = getProviderByName(provider);
            if (p != null) {
                p.removeStructureListener(listener);
            }
        }

        public synchronized void addProvider(
            String name,
            String typeId,
            @Nullable GatewayTagProvider provider) {

            addProvider(name, typeId, provider, false);
        }

        public synchronized void addProvider(
            String name,
            String typeId,
            @Nullable GatewayTagProvider provider,
            boolean overrideExistingProvider) {

            // A placeholder may not replace a running provider unless override is requested. This
            // stops a late resource event from hiding a live provider.
            if (shouldRejectNullProvider(name, provider, overrideExistingProvider)) {
                LOG.debugf(
                    "Attempted to add a null provider for '%s' without overriding existing provider",
                    name
                );
                return;
            }
            ProviderEntry entry = new ProviderEntry(name, typeId, provider);
            providersByName.put(key(name), entry);
            tagProviderManager.createMetricsAndHealthCheck(name);

            if (typeId != null) {
                // Any earlier entry for the same name under this type id, matched without case, is
                // removed first, so a type id lists a name once.
                providersByTypeId.get(typeId).removeIf(pe -> pe.name.equalsIgnoreCase(name));
                providersByTypeId.put(typeId, entry);
            }

            if (provider != null) {
                Collection<TagStructureListener> listeners = structureListeners.get(key(name));
                listeners.forEach(provider::addStructureListener);
            }
        }

        private boolean shouldRejectNullProvider(
            String name,
            @Nullable GatewayTagProvider provider,
            boolean overrideExistingProvider) {
            if (provider != null) {
                return false; // Allow non-null providers
            }

            ProviderEntry existingEntry = providersByName.get(key(name));
            return !overrideExistingProvider && existingEntry != null && existingEntry.provider != null;
        }

        public synchronized List<GatewayTagProvider> getProviders() {
            return providersByName
                .values()
                .stream()
                .map(pe -> pe.provider)
                .filter(Objects::nonNull)
                .toList();
        }

        public synchronized @Nullable GatewayTagProvider getProviderByName(String name) {
            final ProviderEntry entry = providersByName.get(key(name));
            if (entry != null) {
                if (entry.provider != null) {
                    return entry.provider;
                }
            }
            return null;
        }

        public synchronized List<String> getAllProviderNames() {
            // The keys are already lower-cased by key(), and placeholders are included, so callers
            // can test whether a name is configured at all.
            return providersByName.keySet().stream().map(String::toLowerCase).toList();
        }

        public synchronized List<GatewayTagProvider> getProvidersByTypeId(String typeId) {
            Collection<ProviderEntry> entries = providersByTypeId.get(typeId);
            return entries
                .stream()
                .map(pe -> pe.provider)
                .filter(Objects::nonNull)
                .toList();
        }

        public synchronized @Nullable GatewayTagProvider removeProviderByName(String name) {
            return removeProviderByName(name, true);
        }

        /**
         * With deleteProvider false, the removed entry is re-added as a placeholder with override,
         * so the name stays known and keeps its metrics. With true, the entry and its metrics are
         * dropped. Either way the running provider, if any, is returned for the caller to shut
         * down.
         */
        public synchronized @Nullable GatewayTagProvider removeProviderByName(String name, boolean deleteProvider) {
            final ProviderEntry entry = providersByName.remove(key(name));
            if (entry != null) {
                providersByTypeId.remove(entry.typeId, entry);
                if (deleteProvider) {
                    tagProviderManager.deleteMetrics(name);
                } else {
                     addProvider(name, entry.typeId, null, true);
                }
                if (entry.provider != null) {
                    return entry.provider;
                }
            }
            return null;
        }

    }

    /**
     * Managed provider that removes itself from ProviderState after each shutdown by calling
     * onManagedProviderShutdown.
     */
    protected class GatewayManagedTagProviderImpl extends ManagedTagProviderImpl {
        public GatewayManagedTagProviderImpl(
            GatewayContext context,
            ManagedTagProviderConfiguration config,
            TagProviderImpl.Settings settings,
            ExecutorService executor) {

            super(context, tagValueStoreManager, config, settings, executor);
        }

        @Override
        public void shutdown(boolean delete) {
            super.shutdown(delete);
            onManagedProviderShutdown(getName());
        }
    }

    private class EdgeSystemPropertiesListener implements SystemPropertiesListener {

        @Override
        public void onSystemPropertiesChanged(SystemPropertiesManager.PropertyMap gatewayProps) {
            // The comparison is case-sensitive, so a change in case alone also shuts down and
            // restarts the Edge provider.
            String newEdgeProviderName = gatewayProps.get(EdgeSystemProperties.TagProvider);
            if (!Objects.equals(edgeTagProviderName, newEdgeProviderName)) {
                // The old provider is shut down while the field still holds the old name; the
                // field is then updated so startupNewEdgeProvider looks up the new resource.
                shutdownExistingEdgeProvider(newEdgeProviderName);
                edgeTagProviderName = newEdgeProviderName;
                startupNewEdgeProvider();
            }
        }

        private void startupNewEdgeProvider() {
            if (edgeTagProviderName == null) {
                LOG.debug("Edge Tag Provider is not set, nothing to startup");
                return;
            }

            Optional<Resource> tagProviderResource = TagProviderUtils.getTagProviderResource(
                context.getConfigurationManager(),
                edgeTagProviderName
            );
            if (tagProviderResource.isPresent()) {
                DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> decodedResource =
                    TagProviderUtils.decodeTagProviderResource(tagProviderMeta, tagProviderResource.get());
                tagProviderHandler.createProvider(decodedResource, false);
            } else {
                LOG.debugf("No resource found for new Edge Tag Provider: %s", edgeTagProviderName);
            }
        }

        private void shutdownExistingEdgeProvider(@Nullable String newEdgeProviderName) {
            if (edgeTagProviderName == null) {
                LOG.debug("Edge Tag Provider is not set, nothing to shutdown");
                return;
            }

            GatewayTagProvider edgeTagProvider = providerState.getProviderByName(edgeTagProviderName);
            if (edgeTagProvider != null) {
                try {
                    // Stopped with values and placeholder kept, so the old name remains in
                    // getAllProviderNames afterwards.
                    shutdownProvider(edgeTagProvider, false, false);
                    // Tags are moved to the new name only when nothing, not even a placeholder, is
                    // registered under it, so an existing provider's tags are not overwritten.
                    if (!providerState.getAllProviderNames().contains(key(newEdgeProviderName))) {
                        moveTags(edgeTagProviderName, newEdgeProviderName);
                    }
                } catch (Exception e) {
                    LOG.errorf("Uncaught error shutting down edge provider: %s", e.getMessage(), e);
                }
            } else {
                LOG.debugf("Edge Tag Provider '%s' does not exist", edgeTagProviderName);
            }
        }
    }

    /**
     * Non-numeric counts such as "Not Available" or "Loading" fail Integer.parseInt and are logged
     * and skipped. For example, providers reporting 120, "Loading" and 30 give 150.
     */
    private Object getTotalTagCount() {

        int tagCount = 0;

        Collection<? extends TagProvider> providers = getTagProviders();
        for (TagProvider p : providers) {
            String providerName = p.getName();
            try {
                String value = getTagCount(providerName).toString();

                tagCount += Integer.parseInt(value);
            } catch (Exception ignored) {
                LOG.infof("No tag count for provider '%s'", providerName);
            }
        }

        return tagCount;
    }

    /**
     * Returns "Not Available" for a provider that is not running, gives no status, is disabled or
     * reports no "tags" property; "Loading" while it starts; otherwise its tag count.
     */
    private Object getTagCount(String providerName) {
        GatewayTagProvider p = providerState.getProviderByName(providerName);

        final String badResult = "Not Available";

        if (p == null) {
            return badResult;
        }
        TagProviderInformation providerInfo =
            Futures.getSafe(p.getStatusInformation());

        if (providerInfo == null || providerInfo.getStatus().equalsIgnoreCase(ProfileStatus.DISABLED.getMessage().toString())) {
            return badResult;
        } else if (providerInfo.getStatus().equalsIgnoreCase(ProfileStatus.STARTING.getMessage().toString())) {
            return "Loading";
        }
        return providerInfo.getProperties().containsKey("tags") ? providerInfo.getTagCount() : badResult;
    }

    /**
     * Health of one provider by name. RUNNING and STARTING are healthy; any other status is
     * Faulted, with the provider's last error, a remote-unavailable message or a generic one as
     * the cause.
     */
    private class StatusHealthCheck extends HealthCheck {
        private final String providerName;

        StatusHealthCheck(String providerName) {
            this.providerName = providerName;
        }

        @Override
        protected HealthCheck.Result check() {
            GatewayTagProvider provider = providerState.getProviderByName(providerName);
            if (provider == null) {
                return nullProviderHealthCheck();
            }
            TagProviderInformation providerInfo =
                Futures.getSafe(provider.getStatusInformation());
            if (providerInfo == null) {
                return Result.builder()
                    .unhealthy(new IllegalStateException("Unable to get Tag Provider status information"))
                    .withMessage("Faulted")
                    .build();
            }

            final String status = providerInfo.getStatus();
            final ResultBuilder resultBuilder = Result.builder()
                .withMessage(status);

            if (status.equalsIgnoreCase(ProfileStatus.RUNNING.getMessage().toString())
                || status.equalsIgnoreCase(ProfileStatus.STARTING.getMessage().toString())) {
                return resultBuilder.healthy().build();
            }

            final Throwable error;
            if (providerInfo.getLastError() != null) {
                error = new Exception(providerInfo.getLastError());
            } else if (providerInfo.isRemote()) {
                error = new IllegalStateException("The remote service is unavailable.");
            } else {
                error = new IllegalStateException("Unable to get Tag Provider status information");
            }
            return resultBuilder.unhealthy(error)
                .withMessage("Faulted")
                .build();
        }

        private Result nullProviderHealthCheck() {
            final String errorMessage;
            // A placeholder entry means the provider is configured but not running. On Edge this
            // is taken to be a provider refused by the single-provider rule, and elsewhere a
            // disabled or restarting one.
            if (providerState.getAllProviderNames().contains(providerName.toLowerCase())) {
                errorMessage = isEdgeGateway
                    ? "Edge Gateways allow a single running Standard Tag Provider. Use the Ignition Edge page to configure."
                    : "Tag Provider is disabled or restarting.";
            } else {
                errorMessage = "Unable to locate Tag Provider";
            }
            return Result.builder().unhealthy(new IllegalStateException(errorMessage))
                .withMessage("Faulted")
                .build();
        }
    }

}
