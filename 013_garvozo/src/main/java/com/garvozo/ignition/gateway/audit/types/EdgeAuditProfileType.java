/*
 * Defines the audit profile type for the Edge platform, which users cannot create through this
 * type. injectSystemResource builds a non-overridable resource in the system collection under the
 * EdgeAuditProfile path. It encodes a config with 7 retention days and a new settings object into
 * that resource, and registers it with the configuration manager. createProfile ignores its name,
 * config and settings and builds from the default remote sync settings. The form is hidden on Edge
 * editions.
 */
package com.garvozo.ignition.gateway.audit.types;

import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.audit.AuditProfileConfig;
import com.garvozo.ignition.gateway.audit.AuditProfileType;
import com.garvozo.ignition.gateway.audit.EdgeAuditProfile;
import com.garvozo.ignition.gateway.audit.settings.EdgeAuditProfileSettings;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.edgesync.config.EdgeRemoteSyncSettings;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class EdgeAuditProfileType extends AuditProfileType<EdgeAuditProfileSettings> {

    public static final String NAME = "EdgeAuditProfile";
    public static final String LEGACY_ID = "EDGE";
    public static final String ID = "edge";
    public static final int RETENTION_DAYS = 7;
    /**
     * Pairs ID with RETENTION_DAYS, the same values injectSystemResource builds afresh for the
     * system resource.
     */
    public static final AuditProfileConfig DEFAULT = new AuditProfileConfig(ID, RETENTION_DAYS);

    public EdgeAuditProfileType() {
        super(ID);
    }

    @Override
    public AuditProfile createProfile(GatewayContext context, String name, AuditProfileConfig config, Optional<EdgeAuditProfileSettings> settings) {
        // Name, config and settings are not read, so edits to the stored resource do not change
        // the sync settings of the created profile.
        return EdgeAuditProfile.create(context, EdgeRemoteSyncSettings.DEFAULT_SETTINGS);
    }

    /**
     * Each call makes a new random uuid attribute, so two calls produce resources that differ in
     * that attribute.
     */
    public static void injectSystemResource(ResourceTypeMeta<ExtensionPointConfig<AuditProfileConfig, ?>> resourceTypeMeta, GatewayContext context) {
        var builder = Resource.newBuilder()
                .setApplicationScope(1)
                .setResourceCollectionName("system")
                .setResourcePath(AuditProfileType.RESOURCE_TYPE.subPath(NAME))
                .setOverridable(false)
                .putAttribute("uuid", UUID.randomUUID().toString())
                .setDocumentation("The Edge audit profile is used to configure the audit log for the Edge platform.");

        // Built anew with ID and RETENTION_DAYS rather than reusing DEFAULT.
        var config = new ExtensionPointConfig<>(new AuditProfileConfig(ID, RETENTION_DAYS), new EdgeAuditProfileSettings());
        // The codec writes the config into the builder before build, so the built resource carries
        // the encoded config.
        resourceTypeMeta.getCodec().encode(config, builder);

        // Registered as a one-element list of system resources.
        context.getConfigurationManager().addSystemResources(List.of(builder.build()));
    }

    @Override
    public Optional<Class<EdgeAuditProfileSettings>> settingsType() {
        return Optional.of(EdgeAuditProfileSettings.class);
    }

    @Override
    public boolean canCreate() {
        // Returning false blocks users from creating profiles of this type; the Edge profile comes
        // from injectSystemResource.
        return false;
    }

    @Override
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // No form is offered on an Edge edition. Elsewhere the config schema drops retentionDays,
        // so the form shows no retention field.
        if (PlatformEdition.isEdge()) return Optional.empty();
        return Optional.of(new ExtensionPointResourceForm(
                AuditProfileType.RESOURCE_TYPE,
                "Audit Profile",
                ID,
                SchemaUtil.fromType(AuditProfileConfig.class, b -> b.removeProperty("retentionDays")),
                SchemaUtil.fromType(EdgeAuditProfileSettings.class),
                Set.of("COLUMNS")
        ));
    }

}
