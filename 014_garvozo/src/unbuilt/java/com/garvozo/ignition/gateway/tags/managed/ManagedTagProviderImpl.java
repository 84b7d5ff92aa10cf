/*
 * Runs a tag provider that code feeds directly. Callers push values, configurations, removals and
 * write handlers by string path. The class turns these into tag configurations and saves them
 * through an inner TagProviderImpl runtime. setup must run before startup and before any configure
 * call, because it commissions the optional storage record, builds the edit rights and creates the
 * runtime that every later call uses. Values flow through MtpActorManagementFactory, which keeps a
 * PathTree of wrapped value actors, so a value pushed for a path with no bound tag creates a
 * placeholder actor and then asks for a tag to be configured. Client writes reach
 * MtpTagActorWrapper.processWrite, which consults the registered write handlers before falling
 * back to the delegate actor, while ManagedExecutableTag splits each tag's configuration into a
 * PRG_CFG part held as inherited configuration and a USR_CFG part held locally.
 */
package com.garvozo.ignition.gateway.tags.managed;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.NamedId;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TagPathUtils;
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
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.TagProviderImpl;
import com.garvozo.ignition.gateway.tags.actors.factories.value.memory.MemoryTagValueActorFactory;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ActorManagementFactory;
import com.garvozo.ignition.gateway.tags.evaluation.ConfigurationException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorRegistry;
import com.garvozo.ignition.gateway.tags.evaluation.ValueGeneratingActor;
import com.garvozo.ignition.gateway.tags.evaluation.WriteProcessor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.tags.model.impl.GatewayTagLicenseTracker;
import com.garvozo.ignition.gateway.tags.runtime.DefaultTagNodeFactory;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ExecutableTag;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.util.GroupMapCollate;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.MDC;

/**
 * context, config and rootPath are fixed at construction, while internalProv, storageId and
 * editRights are first assigned in setup.
 */
public class ManagedTagProviderImpl implements ManagedTagProviderInternal {
    // recognize the direct config flag...
    private static final Property<Boolean> DIRECT_CONFIG = new BasicProperty("directConfig", Boolean.class, false);

    // These properties are not configurable for managed tags.
    protected final Set<Property<?>> immutableTagProps = ImmutableSet.<Property<?>>builder()
            .addAll(Arrays.asList(WellKnownTagProps.BASIC_PROPERTIES))
            .add(WellKnownTagProps.Enabled)
            .add(WellKnownTagProps.Value)
            .add(WellKnownTagProps.DataType)
            .add(WellKnownTagProps.ValueSource)
            .build();

    /**
     * updateValue carries this in a configuration diff. ManagedExecutableTag.configureTag copies
     * it into DataType only when the current program config has no DataType, and strips it from
     * diffs before merging. Its default Int4 is what getOrDefault returns when the property is
     * absent.
     */
    protected static final Property<DataType> SUGGESTED_TYPE = new BasicProperty<>(
            "suggestedType", DataType.class, DataType.Int4);

    public static final String TYPE_ID = "_managed";


    /**
     * Shared by all instances and guarded by the class lock in checkProfileRecordTable, so the
     * profile record schema update is attempted at most once per class load.
     */
    private static boolean profileTableVerified = false;
    private final LoggerEx logger = LoggerEx.newBuilder().build("tags.managed.provider");
    /**
     * Per-path actor and value events log here, apart from the provider lifecycle logger above.
     */
    private final LoggerEx valueLogger = LoggerEx.newBuilder().build("tags.managed.provider.values");

    /**
     * Matches either square bracket and is used to turn brackets into underscores.
     */
    private static final String BRACKET_SANITIZE = "[\\[\\]]";
    /**
     * Splits a path into a leading bracketed segment, which ends lazily at the first ']', and the
     * rest: for "[src]a[1]" group 1 is "[src]" and group 2 is "a[1]".
     */
    private static final Pattern BRACKET_PATTERN = Pattern.compile("^(\\[.*?\\])(.*)");

    GatewayContext context;
    /**
     * Null until setup runs; getProvider and getProviderInternal throw IllegalStateException while
     * it is null.
     */
    ManagedProviderRuntime internalProv;
    ProviderConfiguration config;
    TagPath rootPath;

    /**
     * Built in the constructor so it already exists when setup hands it to the runtime; it wraps
     * the gateway's tag actor registry as its core.
     */
    MtpActorManagementFactory actorFactory;
    /**
     * Stays -1 when no persistence or customization option is on, or when commissioning fails;
     * providerCanStoreValue treats any negative value as having no store.
     */
    long storageId;
    /**
     * Keyed by full tag path. Each bucket holds at most one normal and one wildcard handler, and
     * getHandler walks the buckets along a tag's path.
     */
    PathTree<TagPath, WriteHandlerBucket> writeHandlers = new PathTree<>();

    /**
     * Null means mapDR allows every deletion.
     */
    DeletionHandler deletionHandler;
    /**
     * Rebuilt by createEditRights in setup and whenever a deletion handler is installed. The
     * runtime is given a lambda that reads this field each time it is invoked, so a later
     * reassignment is seen without rebuilding the runtime.
     */
    private EditRights editRights;

    /**
     * Uses the mount path when one is set; otherwise the root is a BasicTagPath built from the
     * provider name alone. Nothing is started or persisted here.
     */
    public ManagedTagProviderImpl(GatewayContext context, ProviderConfiguration config) {
        this.context = context;
        this.config = config;
        if (!StringUtils.isBlank(config.getMountPath())) {
            rootPath = TagPathParser.parseSafe(config.getName(), config.getMountPath());
        } else {
            rootPath = new BasicTagPath(config.getName());
        }

        this.actorFactory = new MtpActorManagementFactory(
                context.getTagManager().getConfigManager().getTagActorRegistry());
    }

    @Override
    public ProviderConfiguration getConfiguration() {
        return config;
    }

    /**
     * Synchronizing on the class makes the check and set of the static flag atomic across
     * providers. The flag is set before the update runs, so an update that throws is not attempted
     * again by later calls.
     */
    private static void checkProfileRecordTable(GatewayContext context) throws Exception {
        synchronized (ManagedTagProviderImpl.class) {
            if (!profileTableVerified) {
                profileTableVerified = true;
                context.getSchemaUpdater().updatePersistentRecords(ManagedTagProviderProfileRecord.META);
            }
        }
    }

    @Override
    public boolean isRunning() {
        // Requires setup to have run, since internalProv is dereferenced without a null check.
        return internalProv.getStatus().equals(ProfileStatus.RUNNING);
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    protected ProviderConfiguration getProviderConfig() {
        return config;
    }

    /**
     * Public view of the runtime, used by browse and configureTagProgramatically to read and save
     * configurations.
     */
    public GatewayTagProvider getProvider() {
        if (internalProv == null) {
            throw new IllegalStateException("The provider is not correctly configured or started.");
        }
        return internalProv;
    }

    /**
     * Same guard as getProvider, but it returns the concrete runtime type, whose removeTags method
     * removeTag needs.
     */
    protected ManagedProviderRuntime getProviderInternal() {
        if (internalProv == null) {
            throw new IllegalStateException("The provider is not correctly configured or started.");
        }
        return internalProv;
    }

    public long getStorageId() {
        return storageId;
    }

    public String getName() {
        return config.getName();
    }

    /**
     * Values persist only when a store record exists (storageId >= 0, so the -1 from a skipped or
     * failed commission disables it) and the configuration asks for value persistence; value
     * actors check this at creation and again in updateActor.
     */
    protected boolean providerCanStoreValue() {
        return (storageId >= 0) && config.getPersistValues();
    }

    @Override
    public void setup(TagSubscriptionModel model) throws Exception {
        logger.debugf("Starting managed provider '%s'. Settings=%s", getName(), config);

        try {
            checkProfileRecordTable(context);
        } catch (Exception e) {
            getLogger().error("Error verifying profile table. " +
                    "Stored tag configurations will likely not be available.", e);
        }

        storageId = -1;
        // A store is commissioned only when tag persistence, value persistence or tag
        // customization is enabled; otherwise -1 marks the provider as storeless.
        if (config.getPersistTags() || config.getPersistValues() || config.getAllowTagCustomization()) {
            storageId = getOrCommissionTagStore();
        }

        editRights = createEditRights();

        internalProv = new ManagedProviderRuntime(NamedId.fromName(getName()), context,
                rootPath, config.getAttributes(),
                storageId);
        // The license tracker, the actor factory and the immutability decorator are all attached
        // before internalProv.setup(model), so they are in place from the runtime's first use.
        internalProv.setGatewayTagLicenseTracker(new GatewayTagLicenseTracker(context));
        internalProv.setActorFactory(actorFactory);
        internalProv.addTagConfigModelDecorator(this::configureTagModel);
        internalProv.setup(model);
    }

    protected EditRights createEditRights() {
        // The second and fourth arguments follow the customization and deletion settings; the
        // first and third are fixed to false.
        return EditRights.create(false, config.getAllowTagCustomization(), false, config.getAllowTagDeletion());
    }


    /**
     * Installing a handler also switches tag deletion on in the configuration and rebuilds
     * editRights from it. mapDR then asks this handler about each path removed through
     * removeTagConfigsAsync.
     */
    public void setDeletionHandler(DeletionHandler handler) {
        deletionHandler = handler;
        config.setAllowTagDeletion(true);
        // and fix up our edit rights...
        editRights = createEditRights();
    }

    @Override
    public void startup() throws Exception {
        internalProv.startup();
    }

    /**
     * Applied to each configuration model the runtime passes to its registered decorators.
     */
    protected void configureTagModel(MutableConfigurationPropertyModel model) {
        immutableTagProps.forEach(p -> model.markImmutable(p));
    }

    /**
     * Finds the profile record by provider name and creates one on first use, taking a provider id
     * from the local database sequence named by TagProviderSettingsRecord.ID. An existing record
     * keeps its id, so repeated setups under one name get the same storageId. The use count is
     * reset and the record saved on every call. Errors while creating or saving are logged and
     * give -1, but the initial find sits outside the try, so an exception there reaches setup.
     */
    protected long getOrCommissionTagStore() {
        ManagedTagProviderProfileRecord rec = context.getPersistenceInterface().find(ManagedTagProviderProfileRecord.META, getName());
        try {
            if (rec == null) {
                getLogger().info("Creating new tag store for provider '" + getName() + "'.");
                rec = context.getPersistenceInterface().createNew(ManagedTagProviderProfileRecord.META);
                rec.setName(getName());
                // set up our seq id
                rec.setProviderId(context.getLocalDBInterface().getSeq(TagProviderSettingsRecord.ID.getSeqName()));
                getLogger().debugf("Created new provider storage record '%s' for '%s'", rec.getProviderId(), getName());
            }
            rec.resetUseCount();
            context.getPersistenceInterface().save(rec);
            return rec.getProviderId();
        } catch (Exception e) {
            getLogger().error("Error instantiating storage engine for provider. " +
                    "Stored tag configuration won't be available.", e);
        }
        return -1;
    }

    @Override
    public void shutdown(boolean delete) {
        if (internalProv != null) {
            internalProv.shutdown();
        }
    }

    /**
     * Characters other than letters, digits, space, slash, brackets, colon, parentheses,
     * apostrophe and hyphen become underscores before parsing, e.g. "a.b/c#1" becomes "a_b/c_1".
     * If rootPath is null or already an ancestor of the parsed path, that path is used as is;
     * otherwise it is appended under rootPath. Blank input returns rootPath itself, and a parse
     * IOException is rethrown as IllegalArgumentException.
     */
    protected TagPath createPath(String path) {
        try {
            if (!StringUtils.isBlank(path)) {
                path = path.replaceAll("[^\\p{L}\\p{N} /\\[\\]:()'-]", "_");
                TagPath ret = TagPathParser.parse(config.getName(), path);
                return (rootPath == null || rootPath.isAncestorOf(ret)) ? ret : BasicTagPath.append(rootPath, ret);
            } else {
                return rootPath;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Acts only when a '[' appears after the first character. A leading bracketed segment is kept
     * and each later bracket becomes '_': "[src]a[1]" becomes "[src]a_1_", and "a[1]", which has
     * no leading segment so find fails, becomes "a_1_". A path whose only '[' is at index 0 comes
     * back unchanged.
     */
    private String maybeSanitizeBrackets(String path) {
        if (path.lastIndexOf('[') > 0) {
            // Keep a leading bracketed prefix, replace any other brackets
            Matcher m = BRACKET_PATTERN.matcher(path);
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
        try (MDC.MDCCloseable ctx = MDC.putCloseable("provider", getName())) {
            QualifiedValue v = new BasicQualifiedValue(value, quality, timestamp);
            TagPath p = createPath(path);
            // False both on the first value for a path, when a placeholder actor with no
            // NodeContext is created, and while an existing wrapper still has no context.
            // Configuration is therefore requested again on each update until a tag's value actor
            // binds the wrapper.
            if (!actorFactory.updateValue(p, v)) {
                // if no valid value actor exists, then we configure it programattically
                BoundPropertySetDiff cfg = new BoundPropertySetDiff();
                // suggest a type for the tag, if we're creating it.
                if (value != null) {
                    // For an Integer value the suggestion is
                    // DataType.getTypeForClass(Integer.class); a null value adds no suggestion, so
                    // the diff carries nothing at all.
                    cfg.set(SUGGESTED_TYPE, DataType.getTypeForClass(value.getClass()));
                }
                configureTagProgramatically(p, cfg);
            }
        }
    }

    @Override
    public void configureTag(String path, BoundPropertySet config) {
        try (MDC.MDCCloseable ctx = MDC.putCloseable("provider", getName())) {
            path = maybeSanitizeBrackets(path);
            configureTagProgramatically(createPath(path), config);
        }
    }

    /**
     * Blocks on the runtime's async lookup for the one path, including children when recursive; a
     * null result becomes an empty list, so callers never receive null.
     */
    public List<TagConfigurationModel> browse(TagPath tagPath, boolean recursive) {
        List<TagConfigurationModel> models = Futures.getSafe(
                getProvider().getTagConfigsAsync(Collections.singletonList(tagPath), recursive, true));
        return models == null ? Collections.emptyList() : models;
    }

    /**
     * Before setup this throws. After setup, while the runtime is not RUNNING, it only warns and
     * returns, so configuration pushed at that point is dropped.
     */
    protected void configureTagProgramatically(TagPath path, BoundPropertySet config) {
        if (internalProv == null || !internalProv.getStatus().equals(ProfileStatus.RUNNING)) {
            getLogger().warnf("Attempting to configure managed tag '%s' when provider '%s' has not been started.",
                    path, getName());
            if (internalProv == null) {
                throw new IllegalStateException(String.format("Managed tag provider '%s' has not been started.",
                        getName()));
            }
            // not setup properly
            return;
        }

        valueLogger.debugf("[%s] Configuring tag programmatically: %s", path, config);

        // It's possible we were passed a general configuration set that isn't qualified as a PRG CFG...
        // in that case we must determine if the config is for a Complex Tag or not,
        // and do the appropriate configuration thing.
        config.set(WellKnownTagProps.Name, path.getItemName());
        // Name was just written into the caller's own set. A missing TagType leads to the wrapping
        // branch unless DIRECT_CONFIG is true.
        TagObjectType tagType =
                (TagObjectType)config.getOrDefault(WellKnownTagProps.TagType);
        TagConfiguration managedConfig;
        if (((tagType != null) && tagType.isComplexTag()) ||
                Boolean.TRUE.equals(config.getOrDefault(DIRECT_CONFIG))) {
            // Only the first configuration TagUtilities returns for the parent path is used.
            managedConfig = (TagConfiguration)
                    TagUtilities.toTagConfiguration(path.getParentPath(), config).get(0);
            managedConfig.remove(DIRECT_CONFIG);
        } else {
            // Name and TagType are copied beside PRG_CFG. ManagedExecutableTag.configureTag sees
            // PRG_CFG and installs the inner set as the inherited layer.
            BasicBoundPropertySet mc = new BasicBoundPropertySet();
            mc.set(WellKnownTagProps.PRG_CFG, config);
            mc.set(WellKnownTagProps.Name, path.getItemName());
            mc.set(WellKnownTagProps.TagType,
                    (TagObjectType)config.getOrDefault(WellKnownTagProps.TagType));
            managedConfig = BasicTagConfiguration.createEdit(path, mc);
        }
        // The returned future is not awaited, so this method returns before the save completes;
        // Overwrite replaces any existing tag at the path.
        getProvider().saveTagConfigsAsync(Collections.singletonList(managedConfig),
                CollisionPolicy.Overwrite, SecurityContext.systemContext());
    }

    @Override
    public void removeTag(String path) {
        path = maybeSanitizeBrackets(path);
        getProviderInternal().removeTags(Collections.singletonList(createPath(path)));
    }

    @Override
    public void registerWriteHandler(String path, WriteHandler handler) {
        boolean wildcard = false;
        if (!StringUtils.isBlank(path) && path.endsWith("/*")) {
            wildcard = true;
            path = path.substring(0, path.length() - 2);
        }
        TagPath tp = createPath(path);
        wildcard = wildcard || StringUtils.isBlank(path);
        WriteHandlerBucket v = writeHandlers.computeIfAbsent(tp, p -> new WriteHandlerBucket());
        v.addHandler(handler, wildcard);
    }

    /**
     * The entries from getValuesOfPath are scanned from last to first. Only the last entry, the
     * first one examined, may supply its normal handler, while any non-null entry may supply its
     * wildcard. If the entries run from root to tag, a write to a/b uses a normal handler on a/b,
     * else a wildcard on a/b, else a wildcard on a; a normal handler on a never applies to a/b.
     */
    protected WriteHandler getHandler(TagPath path) {
        if (path == null) {
            return null;
        }
        Object[] nodes = writeHandlers.getValuesOfPath(path);
        boolean first = true;
        for (int i = nodes.length - 1; i >= 0; i--) {
            WriteHandlerBucket b = (WriteHandlerBucket) nodes[i];
            if (b != null) {
                if (first && (b.getNormal() != null)) {
                    return b.getNormal();
                }
                if (b.getWildcard() != null) {
                    return b.getWildcard();
                }
            }
            first = false;
        }
        return null;
    }

    /**
     * The sentinel return means cf was completed here. Null lets the caller continue to the
     * delegate, either because no handler exists and default handling is allowed, or because the
     * handler returned Good_WritePending and left cf open. For a sub-index write the handler gets
     * the sub-index path from TagPathUtils. The value is unwrapped from any QualifiedValue first,
     * and a handler exception completes cf exceptionally.
     */
    protected Object processWriteHandler(NodeContext context, CompletableFuture<QualityCode> cf,
                                        Object value, Optional<SubIndex> subIndex) {
        Object retValue = null;
        WriteHandler wh = getHandler(context.getPath());
        if (wh == null) {
            if (!config.getAllowDefaultWriteHandling()) {
                // Without a handler and with default handling off, every write fails as read-only.
                cf.complete(QualityCode.Bad_ReadOnly);
                retValue = WriteProcessor.WRITE_HANDLED_SENTINEL;
            }
            // If default allowed, simply return null here to tell write processor processing proceeds.
        } else {
            try {
                Object unwrapped = BasicQualifiedValue.unwrap(value);
                TagPath tagPath;
                if (subIndex.isPresent()) {
                    tagPath = TagPathUtils.getSubIndexPath(context.getPath(), subIndex.get());
                } else {
                    tagPath = context.getPath();
                }
                QualityCode qc = wh.write(tagPath, unwrapped);
                if (!QualityCode.Good_WritePending.is(qc)) {
                    // didn't defer, so set result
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
     * Holds the handlers registered at one path. The normal slot serves only a write to the tag at
     * that exact path, and the wildcard slot also serves tags below it, per getHandler. Each slot
     * holds one handler.
     */
    protected static class WriteHandlerBucket {
        WriteHandler wildcard = null;
        WriteHandler normal = null;
        public WriteHandlerBucket() { }

        public WriteHandler getWildcard() {
            return wildcard;
        }

        public WriteHandler getNormal() {
            return normal;
        }

        public void addHandler(WriteHandler handler, boolean isWildcard) {
            if (isWildcard) {
                wildcard = handler;
            } else {
                normal = handler;
            }
        }

        /**
         * Clears a slot only if it still holds the same instance, so removing a handler that has
         * since been replaced leaves the newer one in place.
         */
        public void removeHandler(WriteHandler handler, boolean isWildcard) {
            if (isWildcard && (wildcard == handler)) {
                wildcard = null;
            } else if (!isWildcard && (normal == handler)) {
                normal = null;
            }
        }

        public boolean isEmpty() {
            return (wildcard == null) && (normal == null);
        }
    }

    /**
     * It is a non-static inner class, so it reads the outer editRights and deletionHandler at call
     * time. Node creation goes through ManagedProviderNodeFactory, so atomic tags become
     * ManagedExecutableTag.
     */
    protected class ManagedProviderRuntime
            extends TagProviderImpl {

        public ManagedProviderRuntime(NamedId id, GatewayContext context, TagPath rootPath,
                                      Flags attributes, Long recordId) {
            // The configured attribute flags are OR-ed with 1024. The edit-rights function ignores
            // the security context and returns the outer field's current value.
            super(id, context, rootPath, attributes
                        .or(new int[]{1024}),
                    securityContext -> ManagedTagProviderImpl.this.editRights, recordId, true);
            setTagNodeFactory(new ManagedProviderNodeFactory());
        }

        /**
         * With no deletion handler installed every path maps to Allowed.
         */
        protected DeletionHandler.DeletionResponse mapDR(TagPath path) {
            return (deletionHandler == null) ? DeletionHandler.DeletionResponse.Allowed : deletionHandler.process(path);
        }

        @Override
        public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> tagPaths, SecurityContext securityContext) {
            return GroupMapCollate.groupMapCollate(tagPaths,
                    this::mapDR, dr -> paths -> {
                        if (dr == DeletionHandler.DeletionResponse.Denied) {
                            return CompletableFuture.completedFuture(Collections.nCopies(paths.size(),
                                    QualityCode.Bad_AccessDenied));
                        } else if (dr == DeletionHandler.DeletionResponse.Handled) {
                            return CompletableFuture.completedFuture(Collections.nCopies(paths.size(),
                                    QualityCode.Good));
                        } else {
                            return super.removeTagConfigsAsyncInternal(paths, securityContext);
                        }
                    });
        }

        /**
         * Uses the system security context and skips the deletion handler; the returned future is
         * not awaited.
         */
        public void removeTags(List<TagPath> paths) {
            removeTagConfigsAsyncInternal(paths, SecurityContext.systemContext());
        }

        /**
         * Only AtomicTag nodes are replaced; every other object type uses the default factory.
         */
        protected class ManagedProviderNodeFactory
                extends DefaultTagNodeFactory {

            @Override
            public TagNode instantiateNode(GatewayProviderContext context, NodeId id,
                                           TagObjectType type) {
                if (type == TagObjectType.AtomicTag) {
                    return new ManagedExecutableTag(id, context);
                } else {
                    return super.instantiateNode(context, id, type);
                }
            }
        }
    }

    /**
     * Keeps configuration in two layers. The PRG_CFG part becomes the inherited configuration, and
     * the USR_CFG part, or a bare configuration, is handled by ExecutableTag as the local one.
     * name is captured from whichever incoming set carries Name.
     */
    protected class ManagedExecutableTag extends ExecutableTag {
        String name;
        public ManagedExecutableTag(NodeId id, GatewayProviderContext context) {
            super(id, context);
        }

        @Override @NotNull
        public String getName() {
            // Empty until a configuration supplies a Name, which keeps the @NotNull contract.
            return (name == null) ? "" : name;
        }

        @Override
        public boolean isInheritedNode() {
            return true;
        }

        @Override
        protected BoundPropertySet getConfigurationToSave() {
            TagPropertyModel fullModel = getPropertyModel();
            BoundPropertySet saveModel = new BasicBoundPropertySet();
            BoundPropertySet prg = null;
            if (config.getPersistTags()) {
                prg = (fullModel.getParent() == null) ? new BasicBoundPropertySet() :
                        new BasicBoundPropertySet(fullModel.getParent());
            }
            BoundPropertySet usr = (fullModel.getLocal() == null) ? new BasicBoundPropertySet() :
                    (BoundPropertySet) fullModel.getLocal();

            saveModel.set(WellKnownTagProps.PRG_CFG, prg);
            saveModel.set(WellKnownTagProps.USR_CFG, usr);
            saveModel.set(WellKnownTagProps.Name,
                    (String) fullModel.getOrElse(WellKnownTagProps.Name, getName()));
            saveModel.set(WellKnownTagProps.TagType,
                    fullModel.get(WellKnownTagProps.TagType));
            return ((prg == null || prg.getCount() == 0) && (usr == null || usr.getCount() == 0)) ? null :
                    saveModel;
        }

        /**
         * Later calls win, so the last set carrying Name decides the tag's name.
         */
        protected void maybeSetName(PropertySet ps) {
            if (ps != null && ps.contains(WellKnownTagProps.Name)) {
                name = ps.get(WellKnownTagProps.Name);
            }
        }

        @Override
        public boolean configureTag(BoundPropertySet newConfig) {
            BoundPropertySet parent = null;
            boolean changed = false;
            boolean localChanged = false;
            BoundPropertySet local;
            if (newConfig.contains(WellKnownTagProps.PRG_CFG)||
                    newConfig.contains(WellKnownTagProps.USR_CFG)) {
                parent = newConfig.get(WellKnownTagProps.PRG_CFG);
                local = newConfig.get(WellKnownTagProps.USR_CFG);
                maybeSetName(newConfig);
                // The local set is modified in place. A stored Value is dropped when value
                // persistence is off. When persistence is on and the stale timeout is positive, a
                // restored value keeps its payload and timestamp but its quality becomes
                // Bad_Stale.
                if (local != null) {
                    if (!config.getPersistValues()) {
                        local.remove(WellKnownTagProps.Value);
                    } else if ((config.getStaleTimeoutMS() > 0) && local.contains(WellKnownTagProps.Value)) {
                        QualifiedValue v = local.get(WellKnownTagProps.Value);
                        if (v != null) {
                            v = new BasicQualifiedValue(v.getValue(), QualityCode.Bad_Stale, v.getTimestamp());
                            local.set(WellKnownTagProps.Value, v);
                        }
                    }
                }
            } else {
                local = newConfig;
            }

            if (parent != null) {
                maybeSetName(parent);
                // merge program config with existing program config if any...
                PropertySet original = getPropertyModel().getParent();
                BoundPropertySet toSet;
                if (original == null) {
                    toSet = new BasicBoundPropertySet();
                } else {
                    toSet = new BasicBoundPropertySet(original);
                }
                // A diff is merged onto a copy of the current program config so unchanged keys
                // survive, while a full set replaces it outright. E.g. if the current config has
                // no DataType and the diff suggests Int4, DataType becomes Int4; if DataType is
                // already Float8, it stays Float8.
                if (parent instanceof PropertySetDiff) {
                    // Create BPS of original config and merge diff with it.
                    if (parent.contains(SUGGESTED_TYPE) &&
                            !toSet.contains(WellKnownTagProps.DataType )) {
                        parent.set(WellKnownTagProps.DataType, parent.get(SUGGESTED_TYPE));
                    }
                    parent.remove(SUGGESTED_TYPE);
                    toSet.merge(parent);
                } else {
                    toSet = parent;
                }

                // The new parent goes into a fresh TagPropertyModel as its local layer, so it can
                // be compared with the old parent and installed as the inherited configuration.
                TagPropertyModel parentModel = new TagPropertyModel();
                parentModel.setLocal(toSet);
                changed = !PropertyUtils.getModifiedProperties(getPropertyModel().getParent(),
                        parentModel).isEmpty();
                setInheritedConfiguration(parentModel);
            }

            // Name from the local set is applied last, so it overrides names from the wrapper and
            // from PRG_CFG.
            if (local != null) {
                // it's user properties...
                maybeSetName(local);
                localChanged = super.configureTag(local);
            }

            return (changed || localChanged);
        }
    }

    /**
     * Intercepts VALUE-classification actor creation and passes every other classification and
     * query to core. Each value actor it creates is wrapped in MtpTagActorWrapper and recorded in
     * actors by tag path. updateValue pushes values through that map, and the wrapper's destroy
     * removes the entry. Every access to the map is synchronized on actors.
     */
    public class MtpActorManagementFactory
            implements ActorManagementFactory {
        TagActorRegistry.ClassificationRegistry valueClassification;
        ActorManagementFactory core;
        ManagedProviderValueActorFactory valueFactory = new ManagedProviderValueActorFactory();
        final PathTree<TagPath, MtpTagActorWrapper> actors  = new PathTree<>();

        public MtpActorManagementFactory(ActorManagementFactory core) {
            this.core = core;
            // This local registry holds only valueFactory, whose isApplicable always returns true.
            valueClassification = new TagActorRegistry.ClassificationRegistry(ActorClassification.VALUE);
            valueClassification.add(valueFactory);
        }

        /**
         * Returns whether the path already had a wrapper bound to a NodeContext. An unknown path
         * gets a placeholder wrapper around a context-less ManagedProviderValueActor, which
         * instantiateActor later reuses when the tag is configured. The value is applied outside
         * the lock.
         */
        public boolean updateValue(TagPath path, QualifiedValue value) {
            boolean wasValid;
            MtpTagActorWrapper a;
            synchronized (actors) {
                a = actors.get(path);
                if (a == null) {
                    a = new MtpTagActorWrapper(null, valueFactory.newActor());
                    actors.put(path, a);
                    wasValid = false;
                    valueLogger.debugf("[%s] Created managed value actor with value '%s'", path, value);
                } else {
                    wasValid = a.isManagedTagValid();
                }
            }
            a.updateValue(value);
            valueLogger.tracef("[%s] Updated value: '%s'", path, value);
            return wasValid;
        }

        /**
         * Called from the wrapper's destroy. A later updateValue for the path then creates a new
         * placeholder and returns false.
         */
        protected void destroyActor(TagPath path) {
            synchronized (actors) {
                actors.remove(path);
                valueLogger.debugf("[%s] Destroyed value actor", path);
            }
        }

        public boolean contains(TagPath path) {
            synchronized (actors) {
                return actors.get(path) != null;
            }
        }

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

        /**
         * Returns no key values for any property instead of delegating to core.
         */
        @Override
        public <T> Collection<T> getKeyValues(Property<T> keyProp) {
            return Collections.emptyList();
        }

        /**
         * A blank or "memory" value source (case ignored) is built by the local registry, and any
         * other source by core. Either result is wrapped and stored under the tag path, replacing
         * any wrapper already there, so updateValue then finds a wrapper with a context. An actor
         * from core must implement ValueGeneratingActor for the cast to succeed.
         */
        private TagActor instantiateValueActor(NodeContext context, PropertySet config)
                throws ConfigurationException {
            // we want our own if:
            // 1. no value config
            // 2. we have a "memory" value config
            String type = (String) config.getOrDefault(WellKnownTagProps.ValueSource);
            TagActor retValue;
            if (StringUtils.isBlank(type) || "memory".equalsIgnoreCase(type)) {
                retValue = valueClassification.create(context, config);
            } else {
                // otherwise, delegate it...
                retValue = core.createActor(ActorClassification.VALUE, context, config);
            }
            retValue = new MtpTagActorWrapper(context, (ValueGeneratingActor) retValue);
            synchronized (actors) {
                TagPath path = context.getPath();
                actors.put(path, (MtpTagActorWrapper) retValue);
                valueLogger.debugf("[%s] Created value actor '%s'", path, retValue.getClass().getSimpleName());
            }
            return retValue;
        }

        @Override
        public TagActor createActor(ActorClassification classification, NodeContext context, PropertySet config)
                throws ConfigurationException {
            try (LoggerEx.MDCClosable ctx = valueLogger.mdcPutClosable("provider", getName())) {
                TagActor retValue;
                if (valueClassification.getClassification().equals(classification)) {
                    retValue = instantiateValueActor(context, config);
                } else {
                    retValue = core.createActor(classification, context, config);
                }
                return retValue;
            }
        }

        /**
         * Memory value factory named "managed" whose default value is null with
         * Uncertain_InitialValue quality. It reuses the actor that received values before the tag
         * existed, instead of creating a new one.
         */
        protected class ManagedProviderValueActorFactory extends MemoryTagValueActorFactory {

            public ManagedProviderValueActorFactory() {
                super("managed");
            }

            @Override
            protected QualifiedValue getDefaultValue() {
                return new BasicQualifiedValue(null, QualityCode.Uncertain_InitialValue);
            }

            protected ManagedProviderValueActor newActor() {
                return new ManagedProviderValueActor();
            }

            @Override
            protected TagActor instantiateActor(NodeContext context, QualifiedValue value, boolean persistent) {
                ManagedProviderValueActor a = null;
                synchronized (actors) {
                    TagPath path = context.getPath();
                    MtpTagActorWrapper wrapper = actors.get(path);
                    if (wrapper != null && !(wrapper.getDelegate() instanceof ManagedProviderValueActor)) {
                        wrapper.getDelegate().destroy(context, ShutdownReason.Normal);
                        wrapper = null;
                    } else if (wrapper != null) {
                        a = (ManagedProviderValueActor) wrapper.getDelegate();
                    }
                    valueLogger.debugf("[%s] Instantiate actor called, present = %s, value = %s",
                            path, (a != null), a == null ? null : a.getLastPublishedValue());

                    if (a == null) {
                        a = new ManagedProviderValueActor(value, persistent);
                        actors.put(path, new MtpTagActorWrapper(context, a));
                    } else {
                        wrapper.updateContext(context);
                        a.updateActor(persistent);
                        if (a.isPersistValue()) {
                            a.updateValue(context, a.getLastPublishedValue());
                        }
                    }
                }
                return a;
            }

            @Override
            public boolean isApplicable(PropertySet config) {
                // Always true, so this factory takes any configuration routed to it.
                return true;
            }

            /**
             * Persistence needs both the tag's request and providerCanStoreValue, checked at
             * construction and in updateActor. The no-argument form is the placeholder updateValue
             * creates, with no value and no persistence.
             */
            protected class ManagedProviderValueActor extends MemoryTagValueActor {
                public ManagedProviderValueActor(QualifiedValue value, boolean persistValue) {
                    super(value, persistValue && providerCanStoreValue());
                }

                public ManagedProviderValueActor() {
                    super(null, false);
                }

                @Override
                protected QualifiedValue getLastPublishedValue() {
                    return super.getLastPublishedValue();
                }

                @Override
                protected QualifiedValue getLastConfiguredValue(VersionedPropertySet config) {
                    QualifiedValue lastPublished = getLastPublishedValue();
                    return ((lastPublished != null) && lastPublished.getQuality().isGood()) ? lastPublished :
                            super.getLastConfiguredValue(config);
                }

                public void updateActor(boolean persistValue) {
                    boolean willPersist = persistValue && providerCanStoreValue();
                    setPersistValue(willPersist);
                }

                protected void updateValue(NodeContext context, QualifiedValue value) {
                    updateValue(context, value, false);
                }
            }
        }

        /**
         * Wraps a value actor so the provider can push values into it and intercept client writes;
         * every other ValueGeneratingActor call goes straight to the delegate. A null context
         * marks a placeholder not yet bound to a tag.
         */
        protected class MtpTagActorWrapper implements ValueGeneratingActor {
            ValueGeneratingActor delegate;
            NodeContext context;

            public MtpTagActorWrapper(NodeContext context, ValueGeneratingActor delegate) {
                this.delegate = delegate;
                this.context = context;
            }

            public ValueGeneratingActor getDelegate() {
                return delegate;
            }

            public boolean isManagedTagValid() {
                return context != null;
            }

            public void updateContext(NodeContext context) {
                this.context = context;
            }

            /**
             * Managed actors receive the value directly, even with a null context. Other actors
             * receive it as a system-context write only once bound, and the call blocks on cf.get
             * until that write completes, logging any non-good result. This write goes to the
             * delegate directly, not through processWrite below, so registered write handlers are
             * not invoked for pushed values.
             */
            public void updateValue(QualifiedValue value) {
                if (delegate instanceof ManagedProviderValueActorFactory.ManagedProviderValueActor) {
                    ((ManagedProviderValueActorFactory.ManagedProviderValueActor) delegate).updateValue(context, value);
                } else {
                    if (isManagedTagValid()) {
                        CompletableFuture<QualityCode> cf = new CompletableFuture<>();
                        delegate.processWrite(context, cf, SecurityContext.systemContext(), value, Optional.empty());
                        // if we get a status back, let's log if it completed with an error.
                        try {
                            QualityCode res = cf.get();
                            if (!res.isGood()) {
                                valueLogger.warnf("Write of value '%s' to tag '%s' resulted in failure: %s",
                                        value, context.getPath(), res);
                            }
                        } catch (ExecutionException | InterruptedException e) {
                            // can't reasonably fail ATM, ignore.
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
            public void initialize(NodeContext context, PropertySet configuration) {
                delegate.initialize(context, configuration);
            }

            @Override
            public void destroy(NodeContext context, ShutdownReason reason) {
                delegate.destroy(context, reason);
                destroyActor(context.getPath());
            }

            @Override
            public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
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
            public Object processWrite(NodeContext context, CompletableFuture<QualityCode> cf,
                                       SecurityContext security, Object value, Optional<SubIndex> subIndex) {
                if (WriteProcessor.WRITE_HANDLED_SENTINEL.equals(processWriteHandler(context, cf, value, subIndex))) {
                    return WriteProcessor.WRITE_HANDLED_SENTINEL;
                }
                return delegate.processWrite(context, cf, security, value, subIndex);
            }
        }
    }
}
