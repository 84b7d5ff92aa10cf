/*
 * Defines the audit profile type whose profiles are built from remote settings. createProfile
 * fails when those settings are absent, and getWebUiComponent returns a form built from the config
 * and settings schemas.
 */
package com.garvozo.ignition.gateway.audit.types;

import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.audit.AuditProfileConfig;
import com.garvozo.ignition.gateway.audit.AuditProfileType;
import com.garvozo.ignition.gateway.audit.InvalidAuditProfileConfigurationException;
import com.garvozo.ignition.gateway.audit.RemoteAuditProfile;
import com.garvozo.ignition.gateway.audit.settings.RemoteAuditProfileSettings;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;
import java.util.Set;

public class RemoteAuditProfileType extends AuditProfileType<RemoteAuditProfileSettings> {

    /**
     * Alternate uppercase identifier kept beside ID; only ID is passed to the base type here.
     */
    public static final String LEGACY_ID = "REMOTE";
    public static final String ID = "remote";

    public RemoteAuditProfileType() {
        super(ID);
    }

    @Override
    public AuditProfile createProfile(GatewayContext context, String name, AuditProfileConfig config, Optional<RemoteAuditProfileSettings> settings)
            throws InvalidAuditProfileConfigurationException {
        // Absent settings raise InvalidAuditProfileConfigurationException. The config argument is
        // not passed on, so the profile depends only on the context, the name and the settings.
        return new RemoteAuditProfile(context, name, settings.orElseThrow(() -> new InvalidAuditProfileConfigurationException("Remote Audit Profile settings not found")));
    }

    @Override
    public Optional<Class<RemoteAuditProfileSettings>> settingsType() {
        return Optional.of(RemoteAuditProfileSettings.class);
    }

    @Override
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // A new form is built on each call, and the type argument is not read. The final set
        // passed here holds ADVANCED.
        return Optional.of(new ExtensionPointResourceForm(
                AuditProfileType.RESOURCE_TYPE,
                "Audit Profile",
                ID,
                SchemaUtil.fromType(AuditProfileConfig.class),
                SchemaUtil.fromType(RemoteAuditProfileSettings.class),
                Set.of("ADVANCED")
        ));
    }

}
