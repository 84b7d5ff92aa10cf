/*
 * Registers the standard tag provider type. It decodes and validates that type's settings, builds
 * a running provider from a decoded resource, and supplies a strategy for migrating stored
 * database records into resources. createNewProvider reads the profile and settings and assembles
 * TagProviderImpl.Settings. It then wires a storage manager, a tag-group manager, a script manager
 * and a dedicated executor into a TagProviderImpl, and finally notifies the value store manager.
 * That manager is passed to the constructor and is shared by every provider this instance creates.
 * buildMigrationStrategy is static and needs no instance: it renames and parses record fields into
 * JSON and skips records whose ids are reported as bad.
 */
package com.garvozo.ignition.gateway.tags.ep;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DecodingException;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.TagProviderImpl;
import com.garvozo.ignition.gateway.tags.api.TagProviderExtensionPoint;
import com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;
import com.garvozo.ignition.gateway.tags.config.storage.ProviderTagStorageManager;
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagConfigMigration;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagStorageManager;
import com.garvozo.ignition.gateway.tags.config.storage.resource.TagGroupResourceHandler;
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStoreManager;
import com.garvozo.ignition.gateway.tags.evaluation.BatchContextImpl;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupManagerImpl;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.provider.InternalTagProviderRecord;
import com.garvozo.ignition.gateway.tags.provider.config.storage.migration.StandardTagProviderMigrationAugmenter;
import com.garvozo.ignition.gateway.tags.scripting.TagScriptManagerImpl;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

import fenmevik.dataset.SFieldMeta;

public class StandardTagProviderExtensionPoint extends TagProviderExtensionPoint<StandardTagProviderSettings> {

    /**
     * Key under which this extension point is registered; the migration strategy uses the same key
     * to tag migrated records.
     */
    public static final String TYPE_ID = "STANDARD";

    private static final LoggerEx LOG = LoggerEx.newBuilder().build(StandardTagProviderExtensionPoint.class);

    /**
     * Receives a providerCreated call for each provider built by createNewProvider.
     */
    private final TagValueStoreManager valueStoreManager;

    public StandardTagProviderExtensionPoint(TagValueStoreManager valueStoreManager) {
        super(TYPE_ID);

        // Declares defaultDatasourceName as a case-sensitive reference to a database connection
        // resource. When the reference is updated, a new settings record is produced through
        // updateDatasourceName, which also turns an empty name into null.
        addReferenceProperty(
                "defaultDatasourceName",
                ref ->
                        ref.targetType(DatabaseConnectionResource.RESOURCE_TYPE)
                                .value(StandardTagProviderSettings::defaultDatasourceName)
                                .caseSensitive(true)
                                .onUpdate(StandardTagProviderSettings::updateDatasourceName)
        );

        this.valueStoreManager = valueStoreManager;
    }

    @Override
    public Optional<StandardTagProviderSettings> defaultSettings() {
        // Null datasource, empty permissions, writable, and Database value persistence.
        return Optional.of(StandardTagProviderSettings.Default);
    }

    @Override
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // The same form component is returned whatever the component type argument is.
        return Optional.of(new ReactComponentInfo("StandardProviderForm", null));
    }

    @Override
    public Optional<Class<StandardTagProviderSettings>> settingsType() {
        return Optional.of(StandardTagProviderSettings.class);
    }

    @Override
    protected void customizeGson(GsonBuilder builder) {
        // A hierarchy adapter also covers subclasses of PermissionsConfig, while
        // SecurityLevelConfig's adapter matches only that exact class. serializeNulls keeps fields
        // such as a null datasource name as explicit JSON nulls instead of dropping them.
        builder.registerTypeHierarchyAdapter(PermissionsConfig.class, new PermissionsConfig.GsonAdapter())
                .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
                .serializeNulls();
    }


    @Override
    protected void validate(@Nullable StandardTagProviderSettings settings, ValidationErrors.Builder errors) {
        errors.check(settings != null, "Standard Tag Provider Settings required");
        // The field check runs only when settings exist, so a null record reports one error
        // instead of throwing.
        if (settings != null) {
            // Null is accepted because it means no default datasource; only the empty string is
            // rejected.
            errors.check(
                    settings.defaultDatasourceName() == null || !settings.defaultDatasourceName().isEmpty(),
                    "Default Datasource Name should be null or a valid Datasource Resource name"
            );
        }
    }

    @Override
    public GatewayTagProvider createNewProvider(
            GatewayContext context,
            DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> resource) {
        TagProviderProfileConfig profile = resource.config().profile();
        // A resource without decodable settings fails here with an IllegalArgumentException that
        // names the resource.
        StandardTagProviderSettings settings = getSettings(resource.config()).orElseThrow(
                () -> new IllegalArgumentException("Standard Tag Provider settings missing for resource: " + resource.name())
        );

        TagProviderImpl.Permissions permissions = createResourcePermissions(settings);
        // Base attribute flags shared by every standard provider; the backfill flag is OR-ed in
        // below only when allowBackfill returns true.
        Flags attributes = Flags.of(64, 512);

        if (allowBackfill(profile)) {
            attributes = attributes.or(2048);
        }

        // The root tag path is the provider name. valuePersistence is taken straight from settings
        // and may be null; the null case is handled after construction.
        var providerSettings = new TagProviderImpl.Settings(
                resource.name(),
                attributes,
                new BasicTagPath(resource.name()),
                false,
                profile.enableTagReferenceStore(),
                settings.valuePersistence()
        );

        var batchContext = BatchContextImpl.fromGateway(context);
        // Built before TagProviderImpl because its constructor takes the storage manager.
        ProviderTagStorageManager storageManger = createResourceStorageManager(context, batchContext, providerSettings);

        String providerName = resource.name();
        var tagGroupManager = new TagGroupManagerImpl(
                providerName,
                context,
                new TagGroupResourceHandler(providerName,
                        context.getConfigurationManager(),
                        context.getTagManager().getConfigManager().getTagGroupPropertyModel()));

        // Each provider gets its own single-thread executor whose thread name includes the
        // provider name, so that provider's queued work runs one task at a time.
        var executor = Executors.newSingleThreadExecutor(
                TPC.newThreadFactory(
                        "standard-tag-provider-" + providerName,
                        "Tags"));

        var tagProviderImpl = new TagProviderImpl(
                context,
                providerSettings,
                permissions,
                batchContext,
                storageManger,
                tagGroupManager,
                TagScriptManagerImpl.createDefault(context),
                executor
        );

        // Applied after construction; a null name means the provider has no default datasource.
        tagProviderImpl.setDefaultDatasource(settings.defaultDatasourceName());

        TagProviderValuePersistence tagPersistence = providerSettings.tagPersistence();

        // The fallback to Database changes only the local value passed to the value store manager.
        // providerSettings, already handed to the provider, keeps the null.
        if (providerSettings.tagPersistence() == null) {
                LOG.errorf("valuePersistence not found in Tag Provider: '%s' profile, defaulting to Database",
                        providerName);
                tagPersistence = TagProviderValuePersistence.Database;
        }

        // Called last, once the provider is fully built.
        valueStoreManager.providerCreated(resource.name(), tagPersistence, true);

        return tagProviderImpl;
    }

    @Override
    public StandardTagProviderSettings decode(JsonElement json) throws DecodingException {
        try {
            // Uses the adapters registered in customizeGson. A JSON null yields a null result, and
            // the next call then throws, which the catch turns into a DecodingException.
            StandardTagProviderSettings settings = gson.fromJson(json, StandardTagProviderSettings.class);

            // Normalizes an empty datasource name to null
            return settings.updateDatasourceName(settings.defaultDatasourceName());
        } catch (Exception ex) {
            // Every failure, whether malformed JSON, wrong types or a null result, is reported as
            // a single DecodingException.
            throw new DecodingException(ex);
        }
    }

    private TagProviderImpl.Permissions createResourcePermissions(StandardTagProviderSettings config) {
        // Argument order is read, readOnly, write, edit and must match the Permissions
        // constructor.
        return new TagProviderImpl.Permissions(
                config.readPermissions(),
                config.readOnly(),
                config.writePermissions(),
                config.editPermissions()
        );
    }

    private boolean allowBackfill(TagProviderProfileConfig providerConfig) {
        try {
            // A set system property wins: true or false overrides the profile. The profile's
            // allowBackfill is used only when the property is unset.
            Boolean allow = SystemProps.ALLOW_BACK_FILL.getValueOrNull();
            return allow != null ? allow : providerConfig.allowBackfill();
        } catch (Exception e) {
            // Any error while reading either value disables backfill rather than falling back to
            // the other source.
            return false;
        }
    }

    private ProviderTagStorageManager createResourceStorageManager(GatewayContext context, BatchContextImpl batchContext, TagProviderImpl.Settings settings) {
        TagLoggers.MGMT_PROVIDER.debugf("Creating resource tag storage manager...");
        // The storage manager is keyed by the provider name taken from settings.
        return new ResourceTagStorageManager(
                batchContext,
                context.getConfigurationManager(),
                context.getRedundancyManager(),
                context.getMetricRegistry(),
                settings.name(),
                true);
    }

    public static IdbMigrationStrategy buildMigrationStrategy() {
        // Cache filled on the first profile checked, using that profile's session. Later predicate
        // calls of this strategy reuse it, so bad ids are queried only once.
        AtomicReference<Set<Long>> badProviderIds = new AtomicReference<>();

        return ExtensionPointRecordMigrationStrategy.newBuilder(StandardTagProviderExtensionPoint.TYPE_ID)
                .resourceType(TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE)
                .profileMeta(TagProviderSettingsRecord.META)
                .profileEncoder(encoder -> encoder
                        .ignoreField(TagProviderSettingsRecord.PROVIDER_ID)
                        .withCustomFieldName(TagProviderSettingsRecord.TYPE_ID, "type"))
                .profilePredicate(profile -> {
                    if (badProviderIds.get() == null) {
                        PersistenceSession session = (PersistenceSession) profile.getDataSet().getSession();
                        badProviderIds.set(TagConfigMigration.getBadProviderIds(session));
                    }

                    // Only profiles whose id is not in the bad set migrate. With a bad set of {3},
                    // the profile with ID 3 returns false and is skipped.
                    return !badProviderIds.get().contains(profile.getLong(TagProviderSettingsRecord.ID));
                })
                .typeField(TagProviderSettingsRecord.TYPE_ID)
                .settingsMeta(InternalTagProviderRecord.META)
                .settingsEncoder(encoder -> encoder
                        .withFieldEncoder(InternalTagProviderRecord.EditPermissions,
                                (r, jo) -> parsePermissionConfig(r, jo, InternalTagProviderRecord.EditPermissions.getFieldName(), "editPermissions", null))
                        .withFieldEncoder(InternalTagProviderRecord.ReadPermissions,
                                (r, jo) -> parsePermissionConfig(r, jo, InternalTagProviderRecord.ReadPermissions.getFieldName(), "readPermissions", null))
                        .withFieldEncoder(InternalTagProviderRecord.WritePermissions,
                                (r, jo) -> parsePermissionConfig(r, jo, InternalTagProviderRecord.WritePermissions.getFieldName(), "writePermissions", null))
                        .ignoreField(InternalTagProviderRecord.VersionId)
                        .ignoreField(InternalTagProviderRecord.VersionRevision)
                        .withCustomFieldName(InternalTagProviderRecord.DefaultDatasource, "defaultDatasourceName"))
                .resourceMigrationAugmenter(new StandardTagProviderMigrationAugmenter())
                .build();
    }

    /**
     * Reads the byte column named existingPropertyName, decodes it as UTF-8, parses it as JSON and
     * adds it under newPropertyName. When the column is null, defaultValue is used instead; every
     * caller here passes null, which yields a JSON null.
     */
    private static void parsePermissionConfig(PersistentRecord pRecord, JsonObject jsonObject,
                                           String existingPropertyName, String newPropertyName, String defaultValue) {
        SFieldMeta field = pRecord.getMeta().getField(existingPropertyName);

        String value = defaultValue;

        if (pRecord.getBytes(field) != null) {
            value = new String(pRecord.getBytes(field), StandardCharsets.UTF_8);
        }

        // A null value is added as null, so the key is always present in the output object.
        jsonObject.add(newPropertyName, value == null ? null : JsonParser.parseString(value));
    }
}
