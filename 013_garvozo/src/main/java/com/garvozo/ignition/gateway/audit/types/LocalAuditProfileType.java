/*
 * Defines the audit profile type whose profiles store records in a local SQLite file derived from
 * the profile name. createProfile builds the profile from the name and retention days only.
 * modifyProfile moves the old name's file to the new name's path before building the replacement,
 * so a rename keeps existing records. When the new path is already taken, the file stays put and a
 * warning is logged. getWebUiComponent supplies the config and settings form.
 */
package com.garvozo.ignition.gateway.audit.types;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.audit.AuditProfileConfig;
import com.garvozo.ignition.gateway.audit.AuditProfileType;
import com.garvozo.ignition.gateway.audit.InvalidAuditProfileConfigurationException;
import com.garvozo.ignition.gateway.audit.LocalAuditProfile;
import com.garvozo.ignition.gateway.audit.settings.LocalAuditProfileSettings;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class LocalAuditProfileType extends AuditProfileType<LocalAuditProfileSettings> {

    public static final String LEGACY_ID = "LOCAL";
    public static final String ID = "local";

    /**
     * Created for LocalAuditProfile, so warnings from this type are logged under that class's
     * logger name.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build(LocalAuditProfile.class);

    public LocalAuditProfileType() {
        super(ID);
    }

    @Override
    public AuditProfile createProfile(GatewayContext context, String name, AuditProfileConfig config, Optional<LocalAuditProfileSettings> settings)
            throws InvalidAuditProfileConfigurationException {
        // The settings argument is not read, so an empty settings Optional still yields a profile.
        return new LocalAuditProfile(context, name, config.retentionDays());
    }

    @Override
    public AuditProfile modifyProfile(
            GatewayContext context,
            String newName,
            ExtensionPointConfig<AuditProfileConfig, LocalAuditProfileSettings> newConfig,
            String oldName,
            ExtensionPointConfig<AuditProfileConfig, LocalAuditProfileSettings> oldConfig)
            throws InvalidAuditProfileConfigurationException, IOException {

        // Both paths come from the same system manager and differ only by profile name.
        Path oldSqlitePath = LocalAuditProfile.getLocalSqliteFile(context.getSystemManager(), oldName);
        Path newSqlitePath = LocalAuditProfile.getLocalSqliteFile(context.getSystemManager(), newName);

        // Cheaply move the sqlite file to the new location, if it exists
        if (Files.exists(oldSqlitePath)) {
            if (Files.notExists(newSqlitePath)) {
                // Files.move with no options throws if the target appeared after the check; that
                // IOException propagates out of modifyProfile.
                Files.move(oldSqlitePath, newSqlitePath);
            } else {
                // The old file stays at its old path, and the new profile uses whatever file
                // already sits at the new path.
                LOG.warnf("Failed to rename local audit profile '%s' to '%s' because the new profile already exists. Audit records will attempt to be appended there", oldName, newName);
            }
        }

        // Built after the move so the new profile opens the file that was just moved.
        return createProfile(context, newName, newConfig.profile(), newConfig.settings());
    }

    @Override
    public Optional<Class<LocalAuditProfileSettings>> settingsType() {
        return Optional.of(LocalAuditProfileSettings.class);
    }

    @Override
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // Unlike the database, edge and remote types, no set of names is passed as a final
        // argument.
        return Optional.of(new ExtensionPointResourceForm(
                AuditProfileType.RESOURCE_TYPE,
                "Audit Profile",
                ID,
                SchemaUtil.fromType(AuditProfileConfig.class),
                SchemaUtil.fromType(LocalAuditProfileSettings.class)
        ));
    }

}
