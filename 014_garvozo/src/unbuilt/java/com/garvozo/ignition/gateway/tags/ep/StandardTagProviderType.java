/*
 * Builds the standard tag provider for a provider settings record. It loads the matching internal
 * provider record for the default datasource and stored edit permissions, then wraps them with the
 * settings in a TagProviderImpl. Edit permissions are stored as UTF-8 JSON in a blob field and
 * come back as an empty permissions config when missing, blank or unreadable. On Edge editions the
 * edit-rights check reads permissions from the Edge system properties on each call; other editions
 * use the permissions read once here. The provider's attribute flags gain one more bit when
 * backfill is allowed.
 */
package com.garvozo.ignition.gateway.tags.ep;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.TagProviderImpl;
import com.garvozo.ignition.gateway.tags.api.TagProviderExtensionPointType;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.ignition.gateway.tags.provider.InternalTagProviderRecord;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.MDC;

import fenmevik.dataset.SQuery;

public class StandardTagProviderType extends TagProviderExtensionPointType {


    private static final LoggerEx LOG = LoggerEx.newBuilder()
        .build(StandardTagProviderType.class);


    public static final String ID = "STANDARD";

    public static final String LEGACY_ID = "INTERNAL_PROVIDER";


    public static final List<String> LEGACY_DB_TYPES = List.of("DATASOURCE_DRIVER", "DATASOURCE_PROVIDER");


    public StandardTagProviderType() {
        super(ID);
    }


    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return InternalTagProviderRecord.META;
    }


    /**
     * Puts the provider name into the logging MDC under "name" for the whole read, removed again
     * when the try block closes. Any exception, including malformed JSON, is logged through the
     * once-per-minute helper and turns into an empty config, so callers never see a failure from
     * here.
     */
    private static PermissionsConfig getEditPermissions(String name, PersistentRecord record, BlobField field) {

        try (MDC.MDCCloseable ignored = MDC.putCloseable("name", name)) {

            var editPermissionsJsonBytes = record.getBytes(field);

            // A null or zero-length blob means no permissions were saved, so parsing is skipped.
            if (editPermissionsJsonBytes == null || editPermissionsJsonBytes.length < 1) {
                return PermissionsConfig.of();
            }

            var editPermissionsJsonStr = new String(editPermissionsJsonBytes, StandardCharsets.UTF_8);

            // Whitespace-only text is also treated as no permissions instead of being handed to
            // the JSON parser.
            if (StringUtils.isBlank(editPermissionsJsonStr)) {
                return PermissionsConfig.of();
            }

            var editPermissionsJsonElement = new JsonParser().parse(editPermissionsJsonStr);

            return PermissionsConfig.fromJsonTree(editPermissionsJsonElement);

        } catch (Exception e) {

            LogUtil.logOncePerMinute(LOG,
                Level.ERROR, Level.DEBUG,
                "Unexpected problem getting edit permissions from tag provider settings record", e
            );

            return PermissionsConfig.of();
        }
    }


    @Override
    public GatewayTagProvider createNewProvider(GatewayContext context, TagProviderSettingsRecord settings) {
        // Finds the internal record whose ProfileId equals the settings id; queryOne yields null
        // when there is none.
        InternalTagProviderRecord record = context.getPersistenceInterface().queryOne(
            new SQuery<>(InternalTagProviderRecord.META)
                .eq(InternalTagProviderRecord.ProfileId, settings.getId())
        );

        Long datasourceId;
        PermissionsConfig editPermissions;
        // With no internal record the provider gets no default datasource and an empty
        // edit-permissions config.
        if (record == null) {
            datasourceId = null;
            editPermissions = PermissionsConfig.of();
        } else {
            datasourceId = record.getLong(InternalTagProviderRecord.DefaultDatasourceId);
            editPermissions = getEditPermissions(settings.getName(), record, InternalTagProviderRecord.EditPermissions);
        }

        final Function<SecurityContext, EditRights> editRightsFunction;
        // The Edge lambda fetches the Edge system properties and decodes their permissions on
        // every evaluation. The other branch checks only the config captured above. Both grant all
        // rights or none, never a partial set.
        if (PlatformEdition.isEdge()) {
            editRightsFunction = securityContext ->
                TagPermissionsUtil.hasAccess(
                    securityContext,
                    getEditPermissions(
                        settings.getName(),
                        context.getEdgeSystemProperties(),
                        EdgeSystemPropertiesRecord.EditPermissions)
                )
                    ? EditRights.allRights()
                    : EditRights.noRights();

        } else {
            editRightsFunction = securityContext ->
                TagPermissionsUtil.hasAccess(
                    securityContext,
                    editPermissions)
                    ? EditRights.allRights()
                    : EditRights.noRights();
        }

        // Provider attribute bits; the backfill bit is added below when enabled.
        Flags attributes = Flags.of(new int[]{64, 512});
        // The JVM system property takes precedence, and the settings value is used only as its
        // default. Boolean.parseBoolean is true only for "true" in any letter case, so any other
        // text disables backfill, and any exception also leaves it off.
        boolean allowBackfill = false;
        try {
            allowBackfill = Boolean.parseBoolean(System.getProperty("ignition.tags.allowbackfill",
                Boolean.toString(settings.getAllowBackfill())));
        } catch (Exception e) {
            allowBackfill = false;
        }

        if (allowBackfill) {
            // For example, with backfill on, the flags go from bits 64 and 512 to 64, 512 and
            // 2048.
            attributes = attributes.or(new int[]{2048});
        }
        TagProviderImpl ret = new TagProviderImpl(settings.getNamedId(),
                                                  context, new BasicTagPath(settings.getName()),
                                                  attributes, editRightsFunction,
                                                  settings.getId(), false);

        // This is null when no internal record was found.
        ret.setDefaultDatasource(datasourceId);
        return ret;
    }




}
