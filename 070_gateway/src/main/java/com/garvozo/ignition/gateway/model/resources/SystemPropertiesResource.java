/*
 * Defines the configuration resource for the general gateway settings listed in PROPS, held as an
 * immutable property map. These settings cover naming, designer and client options, backups,
 * thread dumps, error-report mail, multicast and scripting. Static initialization builds the
 * property list, then a property-to-field map for the schema, then the metadata. The metadata
 * supplies defaults and JSON conversion with a SecretConfig adapter. It also adds a validator for
 * the system name and backup filename, and a secret reference for the error report password whose
 * updates go through copy.
 */
package com.garvozo.ignition.gateway.model.resources;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SecretReferenceProperty;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SystemPropertiesResource extends AbstractPropertyMapResource {

    public static final ResourceType RESOURCE_TYPE = new ResourceType(
        "ignition",
        "system-properties"
    );

    public static final List<Property<?>> PROPS = List.of(
        GatewaySystemProperties.SystemName,
        GatewaySystemProperties.DesignerRAM,
        GatewaySystemProperties.Disable3DPipeline,
        GatewaySystemProperties.DisableDirectDraw,
        GatewaySystemProperties.UseCondensedDialogFont,
        GatewaySystemProperties.HomepageUrl,
        GatewaySystemProperties.HomepageNotes,
        GatewaySystemProperties.ClientFallbackEnabled,
        GatewaySystemProperties.SecondsBeforeFailover,
        GatewaySystemProperties.FallbackProjectName,
        GatewaySystemProperties.ScheduledBackupsEnabled,
        GatewaySystemProperties.ScheduledBackupPath,
        GatewaySystemProperties.ScheduledBackupTimes,
        GatewaySystemProperties.ScheduledBackupRetentionCount,
        GatewaySystemProperties.ScheduledBackupFilename,
        GatewaySystemProperties.AutomaticThreadDumpsEnabled,
        GatewaySystemProperties.AutomaticThreadDumpsIntervalSeconds,
        GatewaySystemProperties.AutomaticThreadDumpsCpuThreshold,
        GatewaySystemProperties.AutomaticThreadDumpsCpuThresholdExceededDuration,
        GatewaySystemProperties.AutomaticThreadDumpsRetentionCount,
        GatewaySystemProperties.ErrorReportSMTPServer,
        GatewaySystemProperties.ErrorReportToEmail,
        GatewaySystemProperties.ErrorReportFromEmail,
        GatewaySystemProperties.ErrorReportUsername,
        GatewaySystemProperties.ErrorReportPassword,
        GatewaySystemProperties.MulticastEnabled,
        GatewaySystemProperties.MulticastIPAddr,
        GatewaySystemProperties.MulticastSendPort,
        GatewaySystemProperties.MulticastReceivePort,
        GatewaySystemProperties.MulticastIntervalMillis,
        GatewaySystemProperties.GatewayScriptingProject,
        GatewaySystemProperties.EnableTagReferenceStore,
        GatewaySystemProperties.ScriptMessageEncoding
    );

    /**
     * The static block fills this from PROPS, and LinkedHashMap keeps the list order. Each
     * property name must be a declared field of GatewaySystemProperties, or getField throws and
     * class initialization fails.
     */
    private static final Map<Property<?>, Field> FIELD_MAP = new LinkedHashMap<>();

    static {
        for (Property<?> prop : PROPS) {
            FIELD_MAP.put(prop, getField(GatewaySystemProperties.class, prop.getName()));
        }
    }

    /**
     * The SecretConfig hierarchy adapter is needed because the property adapter converts each
     * value through the Gson context by the property's type. The reference below reads and writes
     * the error report password as a secret config. FIELD_MAP must already be filled when
     * buildSchema runs here, which the textual order of the static initializers ensures.
     */
    public static final ResourceTypeMeta<SystemPropertiesResource> META = ResourceTypeMeta
        .newBuilder(SystemPropertiesResource.class)
        .resourceType(RESOURCE_TYPE)
        .categoryNameKey("Resources.SystemProperties")
        .defaultConfig(buildDefaultResource(PROPS, SystemPropertiesResource::new))
        .buildGson(
            gsonBuilder -> gsonBuilder.registerTypeAdapter(
                    SystemPropertiesResource.class,
                    new PropertyResourceGsonAdapter<>(PROPS, SystemPropertiesResource::new)
                )
                .registerTypeHierarchyAdapter(SecretConfig.class, new SecretConfig.GsonAdapter())
        )
        .buildValidator(
            (config, validation) -> {
                // The name is read through get, which yields null when the property is absent from
                // the map. Any error is keyed by the property's getName value.
                validation.checkField(
                    GatewaySystemProperties.isValidSystemName(config.get(GatewaySystemProperties.SystemName)),
                    GatewaySystemProperties.SystemName.getName(),
                    "Invalid system name"
                );

                // The message quotes the pattern that the filename must match, so it has to change
                // whenever the check in isValidFilename changes.
                validation.checkField(
                    GatewaySystemProperties.isValidFilename(config.get(GatewaySystemProperties.ScheduledBackupFilename)),
                    GatewaySystemProperties.ScheduledBackupFilename.getName(),
                    "Scheduled backup filename pattern must match pattern ^[a-zA-Z0-9${}()_\\-][a-zA-Z0-9${}():_.\\s-]{0,127}\\.gwbk$"
                );
            }
        )
        .buildRouteDelegate(
            routes -> routes.configSchema(buildSchema(FIELD_MAP))
                .openApiGroupName("Ignition Platform")
                .openApiTagName("config-system-properties")
        )
        .buildReferenceDelegate(
            refs -> refs.referenceProperty(
                "ErrorReportPassword",
                SecretReferenceProperty.<SystemPropertiesResource>builder()
                    .setGetSecretConfigFunction(resource -> resource.get(GatewaySystemProperties.ErrorReportPassword))
                    .setUpdateSecretConfigFunction(
                        (resource, secret) -> resource.copy(GatewaySystemProperties.ErrorReportPassword, secret))
                    .build()
            )
        )
        .singleton()
        .build();

    /**
     * This constructor is used at runtime to initialize an in-memory instance of this resource.
     */
    public SystemPropertiesResource(Map<Property<?>, Object> properties) {
        super(properties);
    }

    /**
     * Copy this {@link SystemPropertiesResource} with the given property set to a new value.
     *
     * @return new instance of {@link SystemPropertiesResource}
     */
    public <T> SystemPropertiesResource copy(Property<T> prop, T value) {
        // The secret reference's update function also calls this to store a new secret config. A
        // null value removes the property instead of storing it.
        return new SystemPropertiesResource(modifyProperty(prop, value));
    }
}
