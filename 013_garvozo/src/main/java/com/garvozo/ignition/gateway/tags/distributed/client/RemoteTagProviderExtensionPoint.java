/*
 * Defines the "REMOTE" tag provider type: its settings class, defaults, configuration form,
 * validation and provider creation. Providers are created through the RemoteGatewayTagManager
 * singleton, which reuses one RemoteGateway per target server. A static builder supplies the
 * migration strategy that turns stored profile and settings record rows into this type's
 * resources.
 */
package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.api.TagProviderExtensionPoint;
import com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagConfigMigration;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Extension point for tag providers that represent the tags on a remote Gateway, reached through the Gateway Network.
 */
public class RemoteTagProviderExtensionPoint extends TagProviderExtensionPoint<RemoteTagProviderSettings> {

    public static final String TYPE_ID = "REMOTE";

    public RemoteTagProviderExtensionPoint() {
        super(TYPE_ID);
        // Declares historyDatasourceName as a case-sensitive reference to a database connection
        // resource. When the reference is updated, updateDatasourceName produces new settings with
        // the new name.
        addReferenceProperty("historyDatasourceName", ref -> ref.targetType(DatabaseConnectionResource.RESOURCE_TYPE)
            .value(RemoteTagProviderSettings::historyDatasourceName)
            .caseSensitive(true)
            .onUpdate(RemoteTagProviderSettings::updateDatasourceName));
    }

    public Optional<Class<RemoteTagProviderSettings>> settingsType() {
        return Optional.of(RemoteTagProviderSettings.class);
    }

    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        return Optional.of(new ReactComponentInfo("GANTagProviderForm", null));
    }

    public Optional<RemoteTagProviderSettings> defaultSettings() {
        return Optional.of(RemoteTagProviderSettings.Default);
    }

    @Override
    public GatewayTagProvider createNewProvider(
        GatewayContext context, DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> resource
    ) {
        // A resource without decodable settings cannot become a provider; the exception message
        // carries the resource name.
        RemoteTagProviderSettings config = getSettings(resource.config()).orElseThrow(() ->
            new IllegalArgumentException("Remote Tag Provider settings missing for resource: " + resource.name())
        );

        var profile = resource.config().profile();

        // The resource name becomes the local provider name, and the gateway is chosen from the
        // settings' serverName.
        return RemoteGatewayTagManager.get().create(context, resource.name(), config, profile);
    }

    @Override
    protected void validate(@Nullable RemoteTagProviderSettings settings, ValidationErrors.Builder errors) {
        // The check records the error, and the early return below keeps the field checks from
        // dereferencing null.
        errors.check(settings != null, "Remote Tag Provider Config required");

        if (settings == null) {
            return;
        }

        // A null name is turned into an empty string before matching, so whether a missing name
        // passes depends only on NAME_PATTERN.
        errors.checkField(
            ResourceUtil.NAME_PATTERN.matcher(StringUtils.defaultString(settings.historyProviderName())).matches(),
            "historyProviderName",
            "History provider name '%s' is invalid".formatted(settings.historyProviderName())
        );

        errors.checkField(
            ResourceUtil.NAME_PATTERN.matcher(StringUtils.defaultString(settings.historyDatasourceName())).matches(),
            "historyDatasourceName",
            "History datasource name '%s' is invalid".formatted(settings.historyDatasourceName())
        );
    }

    /**
     * Builds the migration from stored "gantagprovider" rows. The profile's type is written as
     * "REMOTE" whatever was stored, the provider id field is dropped, and two settings columns are
     * renamed to match the settings record's component names.
     */
    public static ExtensionPointRecordMigrationStrategy buildMigrationStrategy() {
        // Lazy cache shared by every profile checked by this strategy instance, so the bad-id
        // lookup runs once per strategy.
        var badProviderIds = new AtomicReference<Set<Long>>();

        return ExtensionPointRecordMigrationStrategy.newBuilder("gantagprovider")
            .resourceType(TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE)
            .profileMeta(TagProviderSettingsRecord.META)
            .profileEncoder(encoder -> encoder
                .withCustomFieldName(TagProviderSettingsRecord.TYPE_ID, "type")
                .ignoreField(TagProviderSettingsRecord.PROVIDER_ID)
                .withFieldEncoder(TagProviderSettingsRecord.TYPE_ID, (
                    (persistentRecord, jsonObject) -> jsonObject.addProperty("type", TYPE_ID)
                ))
            )
            .profilePredicate(profile -> {
                // Only the first profile tested pays for the query, using that profile's
                // persistence session.
                if (badProviderIds.get() == null) {
                    PersistenceSession session = profile.getDataSet().getSession();
                    badProviderIds.set(TagConfigMigration.getBadProviderIds(session));
                }

                // Profiles whose ID is in the bad set are left out of the migration.
                return !badProviderIds.get().contains(profile.getLong(TagProviderSettingsRecord.ID));
            })
            .typeField(TagProviderSettingsRecord.TYPE_ID)
            .settingsMeta(RemoteTagProviderRecord.META)
            .settingsEncoder(encoder -> encoder
                .withCustomFieldName(RemoteTagProviderRecord.ProviderName, "remoteProviderName")
                .withCustomFieldName(RemoteTagProviderRecord.HistoryDatasource, "historyDatasourceName")
            )
            .build();
    }
}
