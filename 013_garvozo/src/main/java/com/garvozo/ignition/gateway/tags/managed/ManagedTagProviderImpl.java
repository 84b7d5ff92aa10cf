/*
 * Runs a tag provider that code drives directly: callers push values, configure tags and remove
 * tags by path, and each call is routed into a ManagedProviderRuntime (a TagProviderImpl subclass)
 * that setup builds and startup starts. String paths are sanitized, resolved under rootPath and
 * cached. Pushed values go to MtpActorManagementFactory, which keeps one actor wrapper per tag
 * path; when that path has no configured tag yet, updateValue configures one programmatically with
 * a data type suggested from the value. Client writes pass through each wrapper's processWrite,
 * which looks up write handlers in a path tree before falling back to the wrapped actor. setup
 * must run before startup and before any configure or remove call, since those throw
 * IllegalStateException while the runtime is absent.
 */
package com.garvozo.ignition.gateway.tags.managed;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySetDiff;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetDiff;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.QualifiedValueListener;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.historian.AssociatedHistoryQueryInterface;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.model.SystemPropertiesListener;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.TagProviderImpl;
import com.garvozo.ignition.gateway.tags.actors.factories.value.memory.MemoryTagActor;
import com.garvozo.ignition.gateway.tags.actors.factories.value.memory.MemoryTagPersistenceState;
import com.garvozo.ignition.gateway.tags.actors.factories.value.memory.MemoryTagValueActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.memory.PathLatchedStoredValue;
import com.garvozo.ignition.gateway.tags.config.storage.ProviderTagStorageManager;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagConfiguration;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagStorageManager;
import com.garvozo.ignition.gateway.tags.config.storage.resource.TagGroupResourceHandler;
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStoreManager;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ActorManagementFactory;
import com.garvozo.ignition.gateway.tags.evaluation.BatchContextImpl;
import com.garvozo.ignition.gateway.tags.evaluation.ConfigurationException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorRegistry;
import com.garvozo.ignition.gateway.tags.evaluation.ValueGeneratingActor;
import com.garvozo.ignition.gateway.tags.evaluation.WriteProcessor;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupManagerImpl;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.tags.model.impl.GatewayTagLicenseTracker;
import com.garvozo.ignition.gateway.tags.runtime.DefaultTagNodeFactory;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ExecutableTag;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ValueExcludedPropertySet;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.scripting.TagScriptManagerImpl;
import com.garvozo.ignition.gateway.util.GroupMapCollate;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.MDC;

/**
 * This provides a tag provider whose state can be managed from code.
 */

public class ManagedTagProviderImpl implements ManagedTagProviderInternal {

    /**
     * configureTagModel marks each of these properties immutable on every configuration model the
     * runtime decorates. As a result, name, enabled state, value, data type, value source and
     * value persistence stay under programmatic control.
     */
    protected final Set<Property<?>> immutableTagProps = ImmutableSet.<Property<?>>builder()
        .add(WellKnownTagProps.Name)
        .add(WellKnownTagProps.Enabled)
        .add(WellKnownTagProps.Value)
        .add(WellKnownTagProps.DataType)
        .add(WellKnownTagProps.ValueSource)
        .add(WellKnownTagProps.ValuePersistence)
        .build();

    // Data type suggested by a value update, applied when the tag has no data type yet
    protected static final Property<DataType> SUGGESTED_TYPE = new BasicProperty<>("suggestedType",
        DataType.class,
        DataType.Int4);

    /**
     * Character class for a single '[' or ']'; maybeSanitizeBrackets replaces each match with an
     * underscore.
     */
    private static final String BRACKET_SANITIZE = "[\\[\\]]";
    /**
     * Matches any character that is not a letter, digit, space, slash, square bracket, colon,
     * parenthesis, apostrophe, underscore or hyphen. For example, "Line.1/Motor#2" becomes
     * "Line_1/Motor_2" in createPath.
     */
    private static final Pattern PATH_SANITIZE = Pattern.compile("[^\\p{L}\\p{N} /\\[\\]:()'_-]");

    // For tag paths that are reported on with brackets
    private static final Pattern BRACKET_PATTERN = Pattern.compile("^(\\[.*?\\])(.*)");

    /**
     * Keyed by the raw string given to updateValue(String, ...), before any sanitizing, so the
     * sanitize-and-parse work runs once per distinct string. It is cleared only when shutdown is
     * called with delete set.
     */
    private final Map<String, TagPath> tagPathCache = new ConcurrentHashMap<>();

    private final LoggerEx logger = LoggerEx.newBuilder().build("tags.managed.provider");

    /**
     * Separate logger for per-value activity (actor creation, updates, programmatic
     * configuration), logged at trace and debug so it can be tuned apart from the provider logger.
     */
    private final LoggerEx valueLogger = LoggerEx.newBuilder().build("tags.managed.provider.values");
    /**
     * Receives start, stop and delete notices keyed by provider name, and supplies the database
     * and memory value stores used by each managed actor's persistence state.
     */
    private final TagValueStoreManager valueStoreManager;

    /**
     * Registered as tags.provider.<settings name>.updateValue. It is marked once for every pushed
     * value, whether or not a configured tag already exists for the path.
     */
    private final Meter valueUpdateMeter;

    GatewayContext context;
    /**
     * Null until setup runs; getProvider, getProviderInternal and configureTagProgrammatically
     * throw IllegalStateException while it is null.
     */
    ManagedProviderRuntime internalProv;

    ManagedTagProviderConfiguration config;
    TagProviderImpl.Settings settings;
    ExecutorService executor;
    /**
     * Every path built by createPath ends up at or below this path.
     */
    TagPath rootPath;

    /**
     * Built in the constructor, so values can be pushed into it before setup; setup then installs
     * it on the runtime.
     */
    MtpActorManagementFactory actorFactory;

    /**
     * Each tree node holds a WriteHandlerBucket with at most one exact-path handler and one
     * wildcard handler, filled by registerWriteHandler and read by getWriteHandler.
     */
    PathTree<TagPath, WriteHandlerBucket> writeHandlers = new PathTree<>();
    /**
     * When null, processRemove allows every removal.
     */
    DeletionHandler deletionHandler;

    /**
     * Copied from config in setup and again in setDeletionHandler. The Permissions inner class
     * reads this field on every call, so a later change takes effect without rebuilding the
     * runtime.
     */
    private EditRights editRights;

    public ManagedTagProviderImpl(
        GatewayContext context,
        TagValueStoreManager valueStoreManager,
        ManagedTagProviderConfiguration config,
        TagProviderImpl.Settings settings,
        ExecutorService executorService
    ) {

        this.context = context;
        this.valueStoreManager = valueStoreManager;

        this.config = config;
        this.settings = settings;
        this.executor = executorService;

        // With a blank mount path the root is just the provider name; otherwise the mount path is
        // parsed as a path within the provider.
        if (StringUtils.isBlank(config.getMountPath())) {
            rootPath = new BasicTagPath(
                config.getName()
            );
        } else {
            rootPath = TagPathParser.parseSafe(config.getName(), config.getMountPath());
        }

        // The gateway's tag actor registry becomes the core factory for every classification other
        // than VALUE.
        this.actorFactory = new MtpActorManagementFactory(
            context.getTagManager().getConfigManager().getTagActorRegistry(),
            valueStoreManager
        );

        // The meter name uses the settings name, so two providers that share a settings name share
        // one meter.
        this.valueUpdateMeter = context.getMetricRegistry()
            .meter(MetricRegistry.name("tags", "provider", settings.name(), "updateValue"));

    }

    @Override
    public ManagedTagProviderConfiguration getConfiguration() {
        return config;
    }

    @Override
    public boolean isRunning() {
        // True only while the runtime reports RUNNING.
        return internalProv.getStatus().equals(ProfileStatus.RUNNING);
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    public GatewayTagProvider getProvider() {
        // Public access to the runtime; it fails fast while setup has not run.
        if (internalProv == null) {
            throw new IllegalStateException("The provider is not correctly configured or started.");
        }
        return internalProv;
    }

    // Gives access to the runtime's internal methods, which are not part of GatewayTagProvider.
    protected ManagedProviderRuntime getProviderInternal() {
        if (internalProv == null) {
            throw new IllegalStateException("The provider is not correctly configured or started.");
        }
        return internalProv;
    }

    @Override
    public String getName() {
        return config.getName();
    }

    @Override
    public void setup(TagSubscriptionModel model, boolean isNew) throws Exception {
        // Builds the runtime. The history interface, the license tracker, the actor factory and
        // the configuration decorator are all attached before internalProv.setup is called.
        logger.infof("Setup managed tag provider '%s'. Settings=%s", getName(), config.toString());

        editRights = config.getEditRights();

        BatchContextImpl batchContext = BatchContextImpl.fromGateway(context);

        AssociatedHistoryQueryInterface ahqi = null;
        // A history query interface is created only when a historian association is configured;
        // the runtime returns it from getHistoryQueryInterface, and an empty Optional otherwise.
        if (config.getHistorianAssociation() != null) {
            ahqi = new AssociatedHistoryQueryInterface(context,
                config.getHistorianAssociation().getProvider(),
                config.getHistorianAssociation().getPathTransform());
        }

        internalProv = new ManagedProviderRuntime(context, batchContext, settings, executor, ahqi);
        internalProv.setGatewayTagLicenseTracker(new GatewayTagLicenseTracker(context));

        // Now the actor management factory for value logic
        internalProv.setActorFactory(actorFactory);

        // The runtime passes tag configuration models through configureTagModel, which applies the
        // immutable-property rules.
        internalProv.addTagConfigModelDecorator(this::configureTagModel);

        internalProv.setup(model, isNew);
    }

    /**
     * Replaces any earlier handler. It also rebuilds the configuration with tag deletion allowed
     * and recomputes editRights, so the edit rights reported by Permissions reflect the change.
     */
    public void setDeletionHandler(DeletionHandler handler) {
        this.deletionHandler = handler;
        config = config.toBuilder().allowTagDeletion(true).build();
        editRights = config.getEditRights();
    }

    @Override
    public void startup() throws Exception {
        // The runtime starts first; the value store manager is told the provider started only
        // after that call returns without throwing.
        internalProv.startup();
        valueStoreManager.providerStarted(getName());
    }

    protected void configureTagModel(MutableConfigurationPropertyModel model) {
        immutableTagProps.forEach(model::markImmutable);
        // With a historian association, the history-enabled flag is also locked, which matches the
        // History attribute that ManagedExecutableTag adds when browsing.
        if (config.getHistorianAssociation() != null) {
            model.markImmutable(TagHistoryProps.HistoryEnabled);
        }
    }

    @Override
    public void shutdown(boolean delete) {
        // Shutdown is safe before setup; only the runtime is skipped then.
        if (internalProv != null) {
            internalProv.shutdown();
        }
        // A delete tells the value store manager to drop this provider's stored values and empties
        // the path cache. A plain stop only reports that the provider stopped.
        if (delete) {
            valueStoreManager.providerDeleted(getName());
            tagPathCache.clear();
        } else {
            valueStoreManager.providerStopped(getName());
        }
    }

    /**
     * A blank string maps to rootPath. Otherwise illegal characters are replaced, the text is
     * parsed under the provider name, and the result is placed under rootPath unless it is already
     * there. For example, with root "prov/mount", "Area 1/Pump#3" becomes "Area 1/Pump_3" appended
     * below the root.
     */
    protected TagPath createPath(String path) {
        if (StringUtils.isBlank(path)) {
            // Base path for this provider
            return rootPath;
        } else {
            try {

                // Sanitize the path of weird things and replace with underscore. Anything else
                // that is considered illegal is handled by the parser.
                if (PATH_SANITIZE.matcher(path).find()) {
                    // Replacing runs only when a match exists, so clean paths skip the second
                    // scan.
                    path = PATH_SANITIZE.matcher(path).replaceAll("_");
                }

                TagPath ret = TagPathParser.parse(config.getName(), path);
                // A path that already lies under rootPath is kept, so callers may pass either
                // relative paths or full ones.
                if (rootPath != null && !rootPath.isAncestorOf(ret)) {
                    ret = BasicTagPath.append(rootPath, ret);
                }
                return ret;
            } catch (IOException e) {
                // Parse failures reach callers as an unchecked IllegalArgumentException that wraps
                // the IOException.
                throw new IllegalArgumentException(e);
            }

        }
    }

    /**
     * Acts only when a '[' appears after position 0. A leading bracketed prefix is kept and
     * brackets after it become underscores: "[src]a[1]" gives "[src]a_1_". Without a leading
     * prefix, every bracket is replaced: "a[1]" gives "a_1_". A path such as "[src]a", whose only
     * '[' is at index 0, is returned unchanged.
     */
    private String maybeSanitizeBrackets(String path) {
        if (path.lastIndexOf('[') > 0) {
            Matcher m = BRACKET_PATTERN.matcher(path);
            // BRACKET_PATTERN always has two groups, so a failed find is the case that reaches the
            // else branch.
            if (m.find() && m.groupCount() == 2) {
                path = m.group(1) + m.group(2).replaceAll(BRACKET_SANITIZE, "_");
            } else {
                path = path.replaceAll(BRACKET_SANITIZE, "_");
            }
        }
        return path;
    }

    @Override
    public void updateValue(String path, Object value, QualityCode quality, Date timestamp) {
        // The provider name is placed in the logging MDC for the length of the call and removed
        // when the try block closes.
        try (var ignored = MDC.putCloseable("provider", getName())) {
            // The cache keeps only the resolved result, so later pushes with the same string skip
            // bracket sanitizing and createPath entirely.
            TagPath p = tagPathCache.computeIfAbsent(path, k -> createPath(maybeSanitizeBrackets(path)));
            updateValueInternal(p, value, quality, timestamp);
        }
    }

    /**
     * The given TagPath is used as is: no sanitizing, no cache and no placement under rootPath.
     */
    public void updateValue(TagPath path, Object value, QualityCode quality, Date timestamp) {
        try (var ignored = MDC.putCloseable("provider", getName())) {
            updateValueInternal(path, value, quality, timestamp);
        }
    }

    private void updateValueInternal(TagPath path, Object value, QualityCode quality, Date timestamp) {
        // actorFactory.updateValue returns true only when the path's wrapper already has a node
        // context, meaning a configured tag owns it. Otherwise the value is still stored in a
        // wrapper, and a configuration is sent. That configuration is sent again on each push
        // until a node binds the wrapper.
        BasicQualifiedValue v = new BasicQualifiedValue(value, quality, timestamp);
        boolean valueUpdated = actorFactory.updateValue(path, v);
        valueUpdateMeter.mark();

        if (!valueUpdated) {
            // No configured managed tag for this path yet, so configure one.
            BoundPropertySetDiff cfg = new BoundPropertySetDiff();

            // A null value has no class, so no suggested type is sent and the data type is left as
            // configured.
            if (value != null) {
                // Suggest a data type based on the value's class.
                cfg.set(SUGGESTED_TYPE, DataType.getTypeForClass(value.getClass()));
            }

            // The diff ends up as the programmatic layer in ManagedExecutableTag.configureTag,
            // which turns the suggested type into a DataType only when none is set yet.
            configureTagProgrammatically(path, cfg);
        }
    }

    @Override
    public void configureTag(String path, BoundPropertySet config) {
        try (var ignored = MDC.putCloseable("provider", getName())) {
            // Strings are sanitized and resolved here each time; unlike updateValue, nothing is
            // cached.
            path = maybeSanitizeBrackets(path);
            configureTagProgrammatically(createPath(path), config);
        }
    }

    public List<TagConfigurationModel> browse(TagPath tagPath, boolean recursive) {
        // Blocks until the runtime returns the configurations; a null result becomes an empty list
        // instead of reaching the caller.
        var models = Futures.getSafe(getProvider().getTagConfigsAsync(Collections.singletonList(tagPath), recursive, true));
        return (models == null ? Collections.<TagConfigurationModel>emptyList() : models);
    }

    protected void configureTagProgrammatically(TagPath path, BoundPropertySet config) {

        // The configuration is saved only while the runtime is RUNNING. When the runtime exists
        // but is not running, only a warning is logged, rate-limited to once per five minutes, and
        // the call returns without saving or throwing. During gateway shutdown the warning text
        // says so.
        if ((internalProv != null) && internalProv.getStatus().equals(ProfileStatus.RUNNING)) {
            valueLogger.debugf("[%s] Configuring tag programmatically: %s", path, config);

            // Ensure the name is set
            config.set(WellKnownTagProps.Name, path.getItemName());

            TagConfiguration managedConfig;
            TagObjectType tagType = config.getOrDefault(WellKnownTagProps.TagType);
            // Complex types are expanded into a configuration tree below the parent path, and the
            // first resulting configuration is saved.
            if (tagType != null && tagType.isComplexTag()) {
                // Treat the incoming configuration as a set of nested configs
                managedConfig = TagUtilities.toTagConfiguration(path.getParentPath(), config).get(0);
            } else {
                // For other types, the caller's properties are nested under PRG_CFG, so
                // ManagedExecutableTag.configureTag treats them as the programmatic layer and
                // keeps them apart from user edits in USR_CFG.
                BasicBoundPropertySet mc = new BasicBoundPropertySet();
                mc.set(WellKnownTagProps.PRG_CFG, config);
                mc.set(WellKnownTagProps.Name, path.getItemName());
                mc.set(WellKnownTagProps.TagType, config.getOrDefault(WellKnownTagProps.TagType));
                managedConfig = BasicTagConfiguration.createEdit(path, mc);
            }
            // Saved with the system context and an overwrite policy; the returned future is not
            // awaited, so the save may finish after this method returns.
            getProvider().saveTagConfigsAsync(
                Collections.singletonList(managedConfig),
                CollisionPolicy.Overwrite,
                SecurityContext.systemContext()
            );
        } else if ((internalProv != null) && context.getState().equals(ContextState.STOPPING)) {
            LogUtil.logOncePer(
                getLogger(),
                Level.WARN,
                null,
                "Attempting to configure managed tag after provider '%s' has been stopped due to gateway shutdown".formatted(getName()),
                5D,
                TimeUnits.MIN
            );
        } else {
            LogUtil.logOncePer(
                getLogger(),
                Level.WARN,
                null,
                "Attempting to configure managed tag when provider '%s' has not been started.".formatted(getName()),
                5D,
                TimeUnits.MIN
            );
        }

        // Thrown after the warning above, so a call made before setup is both logged and rejected.
        if (internalProv == null) {
            throw new IllegalStateException(
                String.format("Managed tag provider '%s' has not been started.", getName()));
        }
    }

    @Override
    public void removeTag(String path) {
        // getProviderInternal throws before setup. removeTags skips the deletion handler, so
        // removals made from code cannot be denied or taken over by it.
        path = maybeSanitizeBrackets(path);
        getProviderInternal().removeTags(Collections.singletonList(createPath(path)));
    }


    // WRITE HANDLER STUFF BELOW
    @Override
    public void registerWriteHandler(String path, WriteHandler handler) {
        boolean wildcard = false;
        if (!StringUtils.isBlank(path) && path.endsWith("/*")) {
            wildcard = true;
            path = path.substring(0, path.length() - 2);
        }
        TagPath tp = createPath(path);
        wildcard |= StringUtils.isBlank(path);

        WriteHandlerBucket v = writeHandlers.computeIfAbsent(tp, p -> new WriteHandlerBucket());
        v.addHandler(handler, wildcard);
    }

    // Will poll ancestor registrations if needed.
    protected WriteHandler getWriteHandler(TagPath path) {
        // Walks the buckets from the deepest entry up. Only the last array element, taken as the
        // exact path, may supply its normal handler; at that level a normal handler wins over a
        // wildcard. Every level, that one included, may then supply a wildcard. For example, with
        // a wildcard on "A" and a normal handler on "A/B", a write to "A/B" gets the normal
        // handler.
        if (path == null) {
            return null;
        }

        // Get all of the buckets for this path from least specific to most specific
        Object[] nodes = writeHandlers.getValuesOfPath(path);

        boolean first = true;
        // Iterate in reverse order.
        for (int i = nodes.length - 1; i >= 0; i--) {
            WriteHandlerBucket b = (WriteHandlerBucket) nodes[i];

            if (b != null) {
                if (first && (b.getNormal() != null)) {
                    return b.getNormal(); // Handler for this exact path
                }
                if (b.getWildcard() != null) {
                    return b.getWildcard(); // Provided ancestor wildcard handler
                }
            }

            // Cleared after the first slot even when that slot had no bucket, so normal handlers
            // on ancestors are never used.
            first = false;
        }

        // no write handler found
        return null;
    }

    /**
     * Returns WRITE_HANDLED_SENTINEL when the future has been completed here, and null when the
     * caller should continue with the wrapped actor. With no handler and default write handling
     * disallowed, the write completes as Bad_ReadOnly. With no handler and default handling
     * allowed, null is returned. A handler that throws completes the future exceptionally.
     */
    protected Object processWriteHandler(
        NodeContext context,
        CompletableFuture<QualityCode> cf,
        SecurityContext securityContext,
        Object value,
        Optional<SubIndex> subIndex
    ) {
        Object retValue = null;
        WriteHandler wh = getWriteHandler(context.getPath());
        if (wh == null) {
            if (!config.getAllowDefaultWriteHandling()) {
                // By default, handle the write as a no-op and disallow it
                cf.complete(QualityCode.Bad_ReadOnly);
                retValue = WriteProcessor.WRITE_HANDLED_SENTINEL; // Do no further processing (default)
            }
        } else {
            try {
                Object unwrapped = BasicQualifiedValue.unwrap(value);

                // Get the passed subIndex (may be empty), and if needed convert to an actual path
                TagPath tagPath = subIndex.map(si -> TagPathUtils.getSubIndexPath(context.getPath(), si)).orElse(context.getPath());

                // The write handler returns a quality code that may have the "pending" code,
                // but if it doesn't, then complete the future and return the sentinel.
                QualityCode qc = wh.write(tagPath, unwrapped, securityContext);
                // On Good_WritePending the future is left for the handler to complete and null is
                // returned, so the wrapper also passes the write to its delegate actor.
                if (!(QualityCode.Good_WritePending.is(qc))) {
                    cf.complete(qc);
                    retValue = WriteProcessor.WRITE_HANDLED_SENTINEL;
                }
            } catch (Exception e) {
                cf.completeExceptionally(e);
                retValue = WriteProcessor.WRITE_HANDLED_SENTINEL;
            }
        }
        return retValue;
    }

    /**
     * Uses default permission configurations throughout, and reports the outer class's current
     * editRights for every security context.
     */
    private class Permissions extends TagProviderImpl.Permissions {

        public Permissions() {
            super(PermissionsConfig.DEFAULT, false, PermissionsConfig.DEFAULT, null);
        }

        @Override
        public EditRights editRights(SecurityContext security) {
            return ManagedTagProviderImpl.this.editRights;
        }
    }

    protected class ManagedProviderRuntime extends TagProviderImpl {

        private final SystemPropertiesListener systemPropertiesListener;
        private final TagHistoryQueryInterface historyQueryInterface;

        public ManagedProviderRuntime(
            GatewayContext context,
            BatchContextImpl batchContext,
            TagProviderImpl.Settings settings,
            ExecutorService executorService,
            TagHistoryQueryInterface historyQueryInterface
        ) {
            // The storage manager depends on the persistence options (see createStorageManager);
            // tag groups and scripts get their own managers, named by the settings name.
            super(context, settings,
                ManagedTagProviderImpl.this.new Permissions(),
                batchContext,
                createStorageManager(context, batchContext, settings, ManagedTagProviderImpl.this.config),
                new TagGroupManagerImpl(settings.name(), context, new TagGroupResourceHandler(
                    settings.name(),
                    context.getConfigurationManager(),
                    context.getTagManager().getConfigManager().getTagGroupPropertyModel()
                )),
                TagScriptManagerImpl.createDefault(context),
                executorService
            );
            // Atomic tags are built as ManagedExecutableTag, which applies the programmatic and
            // user configuration layers.
            setTagNodeFactory(new ManagedProviderNodeFactory());

            this.historyQueryInterface = historyQueryInterface;
            // The listener starts from the settings flag, so only later changes to the gateway
            // property toggle the tag reference store.
            this.systemPropertiesListener = new SystemPropListener(
                settings.enableTagReferenceStore());
        }

        @Override
        public Optional<TagHistoryQueryInterface> getHistoryQueryInterface() {
            return Optional.ofNullable(historyQueryInterface);
        }

        /**
         * Without a deletion handler, every path is Allowed.
         */
        protected DeletionHandler.DeletionResponse processRemove(TagPath path) {
            return (ManagedTagProviderImpl.this.deletionHandler == null ? DeletionHandler.DeletionResponse.Allowed
                : ManagedTagProviderImpl.this.deletionHandler.process(path));
        }

        @Override
        public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(
            List<TagPath> tagPaths,
            SecurityContext securityContext
        ) {
            // Groups the paths by the deletion handler's answer for each one. Denied paths get
            // Bad_AccessDenied, Handled paths get Good without being removed here, and only
            // Allowed paths go to the normal removal.
            return GroupMapCollate.groupMapCollate(tagPaths, this::processRemove, response -> paths -> {
                CompletableFuture future;
                switch (response) {
                    case Denied:
                        future = CompletableFuture.completedFuture(
                            Collections.nCopies(paths.size(), QualityCode.Bad_AccessDenied));
                        break;
                    case Handled:
                        future = CompletableFuture.completedFuture(
                            Collections.nCopies(paths.size(), QualityCode.Good));
                        break;
                    case Allowed:
                        future = super.removeTagConfigsAsync(paths, securityContext);
                        break;
                    default:
                        // Reached only if the handler returns a response not listed above.
                        throw new IncompatibleClassChangeError();
                }
                return future;
            });
        }

        /**
         * Used by removeTag; the deletion handler is not consulted.
         */
        public void removeTags(List<TagPath> paths) {
            // Bypassing the mapping so we don't get blocked by handlers when calling internally
            removeTagConfigsAsyncInternal(paths, SecurityContext.systemContext());
        }

        @Override
        public void startup() {
            // The system properties listener is added after the base startup and removed after the
            // base shutdown.
            super.startup();
            ManagedTagProviderImpl.this.context.getSystemPropertiesManager().addSystemPropsListener(systemPropertiesListener);
        }

        @Override
        public void shutdown() {
            super.shutdown();
            ManagedTagProviderImpl.this.context.getSystemPropertiesManager().removeSystemPropsListener(systemPropertiesListener);
        }

        // Provide the ManagedExecutableTag for atomic tags.
        protected class ManagedProviderNodeFactory extends DefaultTagNodeFactory {

            /**
             * Only AtomicTag nodes get the managed node type; folders, UDTs and other types use
             * the default factory.
             */
            @Override
            public TagNode instantiateNode(
                GatewayProviderContext context,
                NodeId id,
                TagObjectType type,
                @Nullable ResourceTagConfiguration owner
            ) {

                if (type == TagObjectType.AtomicTag) {
                    return new ManagedExecutableTag(id, context);
                } else {
                    return super.instantiateNode(context, id, type, owner);
                }

            }
        }

        /**
         * Remembers the last value of the gateway tag reference store property and acts only on a
         * transition. For example, with enabled false, a change to true calls
         * enableTagReferenceStore(true) once; repeating true does nothing further.
         */
        private class SystemPropListener implements SystemPropertiesListener {

            private boolean enabled;

            private SystemPropListener(boolean enabled) {
                this.enabled = enabled;
            }

            @Override
            public void onSystemPropertiesChanged(SystemPropertiesManager.PropertyMap gatewayProps) {
                Boolean isEnabled = gatewayProps.get(GatewaySystemProperties.EnableTagReferenceStore);
                if (isEnabled && !enabled) {
                    enableTagReferenceStore(true);
                } else if (!isEnabled && enabled) {
                    enableTagReferenceStore(false);
                }
                enabled = isEnabled;
            }
        }

        /**
         * Returns the no-op storage manager when tags are neither persisted, nor customizable, nor
         * allowed to store values. In that case nothing the provider configures is written to
         * resources. If any of the three is enabled, a resource storage manager named by the
         * settings name is built.
         */
        private static ProviderTagStorageManager createStorageManager(
            GatewayContext context,
            BatchContextImpl batchContext,
            TagProviderImpl.Settings settings,
            ManagedTagProviderConfiguration config
        ) {
            TagLoggers.MGMT_PROVIDER.debugf("Creating internal tag storage manager...");
            if (!config.getPersistTags() && !config.getAllowTagCustomization() && !config.canStoreValues()) {
                return ProviderTagStorageManager.NO_OP;
            } else {
                return new ResourceTagStorageManager(
                    batchContext,
                    context.getConfigurationManager(),
                    context.getRedundancyManager(), context.getMetricRegistry(),
                    settings.name(), false
                );
            }
        }
    }

    /**
     * Holds up to two handlers for one tree node: one for the exact path and one wildcard that
     * covers its descendants.
     */
    protected static class WriteHandlerBucket {

        WriteHandler wildcard = null;
        WriteHandler normal = null;

        public WriteHandlerBucket() {}

        public WriteHandler getWildcard() {
            return wildcard;
        }

        public WriteHandler getNormal() {
            return normal;
        }

        /**
         * Overwrites any handler of the same kind.
         */
        public void addHandler(WriteHandler handler, boolean isWildcard) {
            if (isWildcard) {
                wildcard = handler;
            } else {
                normal = handler;
            }
        }

        /**
         * Clears a slot only when it holds this exact instance, so removing a handler that was
         * already replaced leaves its replacement in place.
         */
        public void removeHandler(WriteHandler handler, boolean isWildcard) {
            if (isWildcard && (this.wildcard == handler)) {
                this.wildcard = null;
            } else if (!isWildcard && (this.normal == handler)) {
                this.normal = null;
            }
        }

        public boolean isEmpty() {
            return ((wildcard == null && normal == null));
        }
    }

    // Handle overriding some normally disallowed behavior based on the configuration
    protected class ManagedExecutableTag extends ExecutableTag {

        /**
         * Set by maybeSetName from incoming configuration; getName returns an empty string until
         * then.
         */
        String name;

        public ManagedExecutableTag(NodeId id, GatewayProviderContext context) {
            super(id, context);
        }

        @Override
        public @NonNull String getName() {
            return name == null ? "" : name;
        }

        @Override
        public boolean isInheritedNode() {
            // Always reports itself as inherited, so its configuration is treated as having a
            // parent layer (the programmatic PRG_CFG set) under local user changes.
            return true;
        }

        @Override
        protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
            super.configureBrowseInfo(builder);
            // With a historian association, the History attribute is passed to the browse builder
            // for every managed atomic tag.
            if (ManagedTagProviderImpl.this.config.getHistorianAssociation() != null) {
                builder.attributes(new NodeAttribute[]{CommonTagAttributes.History});
            }
        }

        @Override
        protected @Nullable BoundPropertySet getConfigurationToSave() {
            // Builds the persisted form of the tag. It always holds the name and tag type, plus
            // PRG_CFG when tags are persisted and the parent layer is non-empty, plus USR_CFG when
            // local edits remain once the value is excluded. It returns null when neither layer is
            // saved.
            TagPropertyModel fullModel = getPropertyModel();
            BasicBoundPropertySet saveModel = new BasicBoundPropertySet();
            saveModel.set(
                WellKnownTagProps.Name,
                fullModel.getOrElse(WellKnownTagProps.Name, getName())
            );

            saveModel.set(WellKnownTagProps.TagType, fullModel.get(WellKnownTagProps.TagType));

            BoundPropertySet prg = null;
            BoundPropertySet usr = null;
            BoundPropertySet parentProps = fullModel.getParent();
            if (ManagedTagProviderImpl.this.config.getPersistTags()) {
                if (PropertySet.isNotEmpty(parentProps)) {
                    prg = new BasicBoundPropertySet(parentProps);
                    saveModel.set(WellKnownTagProps.PRG_CFG, prg); // Persist the configuration
                }
            }

            BoundPropertySet localProps = fullModel.getLocal();
            if (PropertySet.isNotEmpty(localProps)) {
                BasicBoundPropertySet localCopy = new BasicBoundPropertySet(localProps);
                // When excludeValueProp is true the value is filtered out. A local layer that held
                // only a static value then becomes empty, and USR_CFG is not written.
                usr = excludeValueProp() ? new ValueExcludedPropertySet(localCopy) : localCopy;
                if (PropertySet.isNotEmpty(usr)) {
                    saveModel.set(WellKnownTagProps.USR_CFG, usr);
                }
            }

            // For example, with persistence off and only a static value set locally, both layers
            // are empty, so null is returned and nothing is saved.
            return (PropertySet.isEmpty(prg) && PropertySet.isEmpty(usr)) ? null : saveModel;
        }

        /**
         * The value is excluded from the saved configuration unless it is dynamic (bound) or
         * value persistence is set to Configuration.
         */
        private boolean excludeValueProp() {
            boolean dynamicValue = isPropertyDynamic(WellKnownTagProps.Value);
            // For example, a static value under Memory persistence is excluded, while the same
            // value under Configuration persistence is saved.
            return !dynamicValue && ManagedTagProviderImpl.this.config.getValuePersistence() != TagProviderValuePersistence.Configuration;
        }

        protected void maybeSetName(PropertySet ps) {
            // Only a set that contains the name changes it, so later layers without a name keep
            // the earlier one.
            if ((ps != null) && ps.contains(WellKnownTagProps.Name)) {
                name = ps.get(WellKnownTagProps.Name);
            }
        }

        @Override
        public boolean configureTag(@Nullable BoundPropertySet newConfig) {
            // Splits the incoming configuration into a programmatic parent layer (PRG_CFG) and a
            // user local layer (USR_CFG), applies each one, and reports whether either changed. A
            // set without those keys is treated entirely as the local layer.
            BoundPropertySet parent = null;
            boolean changed = false;
            boolean localChanged = false;

            // If null is passed, then the config is cleared.
            if (newConfig == null) {
                // Clearing reaches the base class only when customization is allowed; either way
                // the method reports a change.
                if (ManagedTagProviderImpl.this.config.getAllowTagCustomization()) {
                    super.configureTag(null);
                }
                return true;
            }

            // If the new config has PRG/USR then they are normalized and set accordingly.
            BoundPropertySet local;
            if (newConfig.contains(WellKnownTagProps.PRG_CFG) || newConfig.contains(WellKnownTagProps.USR_CFG)) {
                parent = newConfig.get(WellKnownTagProps.PRG_CFG);
                local = newConfig.get(WellKnownTagProps.USR_CFG);
                maybeSetName(newConfig);

                if (local != null) {
                    // Normalize the local configuration in the case where custom values are not allowed in admin config
                    if (!ManagedTagProviderImpl.this.config.canStoreValues()) {
                        local.remove(WellKnownTagProps.Value);
                    } else if (ManagedTagProviderImpl.this.config.getStaleTimeoutMS() > 0 && local.contains(WellKnownTagProps.Value)) {

                        // Here we can evaluate specific properties of the custom data of the configuration.
                        // In this case we ignore the quality of the provided value and override it with
                        // the stale status.
                        QualifiedValue v = local.get(WellKnownTagProps.Value);
                        // With a stale timeout set, a stored value is reloaded with Bad_Stale
                        // quality, keeping its value and timestamp, until a fresh value is pushed.
                        if (v != null) {
                            v = new BasicQualifiedValue(
                                v.getValue(),
                                QualityCode.Bad_Stale,
                                v.getTimestamp()
                            );
                            local.set(WellKnownTagProps.Value, v);
                        }
                    }
                }

            } else {
                // This is the entire "configuration"
                local = newConfig;
            }

            // Push in the parent/programmatic config
            if (parent != null) {

                // Set the name first so change detection works correctly
                maybeSetName(parent);

                // The merge starts from a copy of the current parent layer, so a diff adds to
                // earlier settings instead of wiping them.
                PropertySet original = getPropertyModel().getParent();
                BoundPropertySet toSet;
                if (original == null) {
                    toSet = new BasicBoundPropertySet();
                } else {
                    toSet = new BasicBoundPropertySet(original);
                }

                // At this point, the model is a diff against the original. If passed in the model has a dataType,
                // then this conflicts with the suggestedType and needs to be resolved before merging.
                if (parent instanceof PropertySetDiff) {
                    // Diffs come from updateValueInternal. The suggested type becomes DataType
                    // only when the current parent has none, so the first push fixes the type and
                    // later pushes with other value classes do not change it. The marker is then
                    // removed so it never reaches the stored configuration.
                    if (parent.contains(SUGGESTED_TYPE) && !toSet.contains(WellKnownTagProps.DataType)) {
                        parent.set(WellKnownTagProps.DataType, parent.get(SUGGESTED_TYPE));
                    }
                    parent.remove(SUGGESTED_TYPE);
                    toSet.merge(parent);
                } else {
                    // A full property set, rather than a diff, replaces the parent layer as a
                    // whole.
                    toSet = parent;
                }

                TagPropertyModel parentModel = new TagPropertyModel();
                parentModel.setLocal(toSet);

                // Compares the current parent layer with the new one before it is applied; any
                // modified property counts as a change.
                changed = !PropertyUtils.getModifiedProperties(getPropertyModel().getParent(), parentModel)
                    .isEmpty();
                super.setInheritedConfiguration(parentModel);
            }

            // Set the user/local configuration
            if (local != null) {
                // Set the name first so change detection works correctly
                maybeSetName(local);
                // The base class applies the user layer and reports whether it changed.
                localChanged = super.configureTag(local);
            }

            return (changed || localChanged);
        }
    }

    /*
     Takes over creation of value actors for this provider's tags. Created actors are wrapped and
     tracked by path so that values can be pushed to them directly. Entries are added on creation
     and removed when the actor is destroyed.
    */
    public class MtpActorManagementFactory implements ActorManagementFactory {

        /**
         * A registry holding only valueFactory for the VALUE classification; instantiateValueActor
         * uses it for memory and blank value sources.
         */
        TagActorRegistry.ClassificationRegistry valueClassification;
        ActorManagementFactory core;
        ManagedProviderValueActorFactory valueFactory;
        /**
         * One wrapper per tag path. Entries are added by updateValue (with no node context), by
         * computeActor and by instantiateValueActor, and are removed when a wrapper is destroyed.
         */
        final ConcurrentHashMap<TagPath, MtpTagActorWrapper> actors = new ConcurrentHashMap<>();

        public MtpActorManagementFactory(ActorManagementFactory core, TagValueStoreManager valueStoreManager) {
            this.core = core;
            this.valueFactory = new ManagedProviderValueActorFactory(valueStoreManager);

            //noinspection resource
            this.valueClassification = new TagActorRegistry.ClassificationRegistry(ActorClassification.VALUE);
            valueClassification.add(this.valueFactory);
        }

        // Called from external code to update the value associated with an actor
        // or create a new actor.
        public boolean updateValue(TagPath path, QualifiedValue value) {

            // If the actor exists, push the value to it
            MtpTagActorWrapper existing = actors.get(path);
            // An existing wrapper receives the value, and the result says whether a node context
            // is bound to it. Otherwise a wrapper with no context and a fresh managed actor is
            // stored, the value is pushed into it, and false is returned so the caller configures
            // the tag. When the node later instantiates its actor, computeActor reuses this
            // wrapper and binds its context.
            if (existing != null) {
                existing.updateValue(value);
                valueLogger.tracef("[%s] Updated value: '%s'", path, value);
                return existing.isManagedTagValid();
            } else {
                MtpTagActorWrapper newActor = actors.computeIfAbsent(path, p -> {
                    valueLogger.debugf("[%s] Created managed value actor with value '%s'", p, value);
                    return new MtpTagActorWrapper(
                        null,
                        valueFactory.instantiateActor(false)
                    );
                });
                newActor.updateValue(value);
                valueLogger.tracef("[%s] Updated value: '%s'", path, value);
                return false;
            }
        }

        /**
         * Called from MtpTagActorWrapper.destroy, so an entry leaves the map when its actor is
         * destroyed.
         */
        protected void destroyActor(TagPath path) {
            actors.remove(path);
            valueLogger.debugf("[%s] Destroyed value actor", path);
        }

        public boolean contains(TagPath path) {
            return actors.containsKey(path);
        }

        /**
         * Classification, type checks and affected classifications all come from the core factory
         * unchanged.
         */
        @Override
        public List<ActorClassification> getClassifications() {
            return core.getClassifications();
        }

        @Override
        public boolean isValidType(TagActor actor) {
            return core.isValidType(actor);
        }

        @Override
        public List<ActorClassification> getAffectedClassifications(VersionedPropertySet properties) {
            return core.getAffectedClassifications(properties);
        }

        @Override
        public <T> Collection<T> getKeyValues(Property<T> keyProp) {
            // No key values are reported for any property.
            return Collections.emptyList();
        }

        private TagActor instantiateValueActor(NodeContext context, PropertySet config)
            throws ConfigurationException {
            // Blank or "memory" value sources use the managed memory actor, which stores values
            // between node shutdowns. Any other source uses the core actor, and pushed values are
            // written to it. Either way the actor is wrapped anew and put into the map under the
            // node's path, replacing whatever wrapper was there, including one just stored by
            // computeActor.
            String type = config.getOrDefault(WellKnownTagProps.ValueSource);

            // Memory and empty value sources use the managed memory actor, which
            // can store values between node shutdowns.
            TagActor retValue;
            if (StringUtils.isBlank(type) || "memory".equalsIgnoreCase(type)) {
                retValue = valueClassification.create(context, config);
            } else {
                // Any other value source uses the core actor; pushed values are written to it.
                retValue = core.createActor(ActorClassification.VALUE, context, config);
            }

            // The cast requires every value actor produced here to be a ValueGeneratingActor.
            retValue = new MtpTagActorWrapper(context, (ValueGeneratingActor) retValue);
            TagPath path = context.getPath();
            actors.put(path, (MtpTagActorWrapper) retValue);

            valueLogger.debugf("[%s] Created value actor '%s'", path, retValue.getClass().getSimpleName());
            return retValue;
        }

        @Override
        public TagActor createActor(ActorClassification classification, NodeContext context, PropertySet config)
            throws ConfigurationException {

            // Puts the provider name in the value logger's MDC for the duration of actor creation.
            try (LoggerEx.MDCClosable ignored = valueLogger.mdcPutClosable("provider", ManagedTagProviderImpl.this.getName())) {
                TagActor retValue;
                // Only the VALUE classification is taken over; every other classification goes to
                // the core factory.
                if (valueClassification.getClassification().equals(classification)) {
                    retValue = instantiateValueActor(context, config);
                } else {
                    retValue = core.createActor(classification, context, config);
                }
                return retValue;
            }
        }

        // Extends the memory value actor factory so managed values use memory tag semantics,
        // including storage.
        protected class ManagedProviderValueActorFactory extends MemoryTagValueActorFactory {

            public ManagedProviderValueActorFactory(TagValueStoreManager valueStoreManager) {
                // Registers with the memory tag factory logic under the name "managed", sharing
                // the given value store manager.
                super("managed", valueStoreManager);
            }

            @Override
            protected MemoryTagActor instantiateActor(boolean inherited) {
                // Used by updateValue for paths with no node yet; the actor has its own
                // persistence state but no context.
                return new ManagedProviderValueActor(ManagedTagProviderImpl.this.logger, createPersistenceState());
            }

            @Override
            protected MemoryTagActor instantiateActor(NodeContext context, boolean inherited) {
                TagPath path = context.getPath();

                // Runs inside the map's compute for this path, so a concurrent updateValue on the
                // same path cannot create a second wrapper while this one is resolved.
                MtpTagActorWrapper wrapper = actors.compute(path, (p, existingWrapper) -> computeActor(
                    context,
                    p,
                    existingWrapper
                ));

                // Returns the actor itself, not the wrapper; the caller wraps it again.
                return ((ManagedProviderValueActor) wrapper.getDelegate());
            }

            private MtpTagActorWrapper computeActor(
                NodeContext context,
                TagPath path,
                MtpTagActorWrapper existingWrapper
            ) {
                // A wrapper around an actor of another kind, such as one from a non-memory value
                // source, has its delegate destroyed and is then replaced. Destroying the delegate
                // rather than the wrapper keeps destroyActor from removing this map entry while
                // compute still holds it.
                if (existingWrapper != null && !(existingWrapper.getDelegate() instanceof ManagedProviderValueActor)) {
                    existingWrapper.getDelegate().destroy(context, ShutdownReason.Normal);
                    existingWrapper = null;
                }

                if (existingWrapper != null) {
                    // The side effect is that we are updating the context to
                    // one that's presumably from a configuration node. This should be the most up-to-date one.
                    ManagedProviderValueActor mtpActor = (ManagedProviderValueActor) existingWrapper.getDelegate();
                    valueLogger.debugf("[%s] Instantiate actor called, present = true, value = %s", path, mtpActor.getLastPublishedValue());
                    // Binding the context here makes isManagedTagValid true, so later pushes for
                    // this path count as updates to a configured tag.
                    existingWrapper.updateContext(context);
                    return existingWrapper;
                } else {
                    ManagedProviderValueActor mtpActor = new ManagedProviderValueActor(ManagedTagProviderImpl.this.logger, createPersistenceState());
                    valueLogger.debugf("[%s] Instantiate actor called, present = false, value = null", path);
                    return new MtpTagActorWrapper(context, mtpActor);
                }
            }

            private MemoryTagPersistenceState createPersistenceState() {
                // The database and memory value stores are each wrapped for path-based storage.
                // Whether database timestamps are preserved, and the quality used for values
                // loaded from the database, both come from the provider configuration.
                return new MemoryTagPersistenceState(
                    getLogger(),
                    new PathLatchedStoredValue(valueStoreManager.getDbTagValueStore()),
                    new PathLatchedStoredValue(valueStoreManager.getMemoryTagValueStore()),
                    true,
                    true,
                    ManagedTagProviderImpl.this.config.getPreserveDbTimestamp(),
                    ManagedTagProviderImpl.this.config.getInitialDbQuality()
                );
            }

            @Override
            public boolean isApplicable(PropertySet config) {
                // Applies to every configuration, so the classification registry can always
                // produce a managed actor.
                return true; // Always the basis for any type
            }

            protected static class ManagedProviderValueActor extends MemoryTagActor {

                protected ManagedProviderValueActor(LoggerEx logger, MemoryTagPersistenceState persistence) {
                    super(logger, persistence);
                }

                @Override
                protected QualifiedValue getDefaultValue() {
                    // Before any value arrives, the tag reads as a null value with
                    // Uncertain_InitialValue quality.
                    return new BasicQualifiedValue(null, QualityCode.Uncertain_InitialValue);
                }

                @Override
                protected QualifiedValue getLastPublishedValue() {
                    return super.getLastPublishedValue();
                }

                @Override
                protected QualifiedValue getLastConfiguredValue(VersionedPropertySet config) {
                    // If a good value is set, then reset to it; otherwise follow standard process
                    QualifiedValue lastPublished = getLastPublishedValue();
                    // A good pushed value wins over the configured one. For example, after 42 is
                    // pushed with good quality, a configuration change that sets the value to 0
                    // still leaves 42. Bad or missing pushed values fall back to the configured
                    // value.
                    if (lastPublished != null && lastPublished.getQuality().isGood()) {
                        return lastPublished;
                    } else {
                        return super.getLastConfiguredValue(config);
                    }
                }
            }
        }

        // Wraps the underlying value actor so it can be swapped or reconfigured while
        // being tracked by path.
        protected class MtpTagActorWrapper implements ValueGeneratingActor {

            /**
             * The wrapped actor. computeActor may replace a wrapper whose delegate is of the wrong
             * kind, but this field is never reassigned.
             */
            ValueGeneratingActor delegate;
            /**
             * Null for wrappers created by updateValue before a node exists; it is set by the
             * constructor or updateContext.
             */
            NodeContext context;

            public MtpTagActorWrapper(NodeContext context, ValueGeneratingActor delegate) {
                this.delegate = delegate;
                this.context = context;
            }

            public ValueGeneratingActor getDelegate() {
                return delegate;
            }

            /**
             * Valid means a node context has been bound, which happens once the tag is configured
             * and its actor instantiated.
             */
            public boolean isManagedTagValid() {
                return (context != null);
            }

            public void updateContext(NodeContext context) {
                this.context = context;
            }

            public void updateValue(QualifiedValue value) {
                // Managed actors persist the value and publish it directly, even when the context
                // is still null. Other actors receive the value as a system write, and only once a
                // context exists. That write goes straight to the delegate, so registered write
                // handlers are not consulted.
                if (delegate instanceof ManagedProviderValueActorFactory.ManagedProviderValueActor actor) {
                    actor.persistAndFireChange(context, value, false);
                } else {
                    if (isManagedTagValid()) {
                        CompletableFuture<QualityCode> cf = new CompletableFuture<>();
                        delegate.processWrite(
                            context,
                            cf,
                            SecurityContext.systemContext(),
                            value,
                            Optional.empty()
                        );
                        try {
                            // Blocks the pushing thread until the delegate finishes the write; a
                            // result that is not good is logged as a warning with the value and
                            // the path.
                            QualityCode res = cf.get();
                            if (!res.isGood()) {
                                valueLogger.warnf(
                                    "Write of value '%s' to tag '%s' resulted in failure: %s",
                                    value, context.getPath(), res
                                );
                            }
                        } catch (ExecutionException | InterruptedException e) {
                            // Ignore
                        }
                    }
                }
            }

            @Override
            public ActorClassification actorClassification() {
                return delegate.actorClassification();
            }

            @Override
            public void setListener(QualifiedValueListener listener) {
                delegate.setListener(listener);
            }

            @Override
            public void setLeased(boolean leased) {
                delegate.setLeased(leased);
            }

            @Override
            public void initialize(NodeContext context, BoundPropertySet configuration) {
                delegate.initialize(context, configuration);
            }

            @Override
            public void destroy(NodeContext context, ShutdownReason reason) {
                // After the delegate is destroyed, the path's entry leaves the actor map, so the
                // next push for that path creates a new wrapper.
                delegate.destroy(context, reason);
                destroyActor(context.getPath());
            }

            @Override
            public boolean attemptConfiguration(
                NodeContext context,
                VersionedPropertySet config
            ) {
                return delegate.attemptConfiguration(context, config);
            }

            @Override
            public boolean onPathChanged(TagPath newPath) {
                return delegate.onPathChanged(newPath);
            }

            @Override
            public void onLeasedChanged(boolean isLeased) {
                delegate.onLeasedChanged(isLeased);
            }

            @Override
            public QualifiedValue processValue(QualifiedValue value) {
                return delegate.processValue(value);
            }

            @Override
            public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {
                delegate.addBrowseTraits(desc);
            }

            @Override
            public Object processWrite(
                NodeContext context,
                CompletableFuture<QualityCode> cf,
                SecurityContext security,
                Object value,
                Optional<SubIndex> subIndex
            ) {
                // A registered write handler may fully handle the write event with restriction
                // if applicable or may allow the provider to pass through the event as a default.

                if (WRITE_HANDLED_SENTINEL.equals(processWriteHandler(
                    context,
                    cf,
                    security,
                    value,
                    subIndex
                ))) {
                    return WRITE_HANDLED_SENTINEL;
                } else {
                    // Pass through the delegated value generator
                    return delegate.processWrite(context, cf, security, value, subIndex);
                }
            }
        }
    }
}
