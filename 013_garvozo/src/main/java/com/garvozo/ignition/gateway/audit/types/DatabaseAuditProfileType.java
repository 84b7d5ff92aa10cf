/*
 * Registers the audit profile type that writes through a database connection, and builds its
 * profiles and settings form. The constructor declares databaseName as a reference to a database
 * connection resource, read through the settings accessor with updateDatabaseName as its update
 * hook. createProfile refuses to build a profile without settings. getWebUiComponent describes the
 * form from the config and settings schemas.
 */
package com.garvozo.ignition.gateway.audit.types;

import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.audit.AuditProfileConfig;
import com.garvozo.ignition.gateway.audit.AuditProfileType;
import com.garvozo.ignition.gateway.audit.DatabaseAuditProfile;
import com.garvozo.ignition.gateway.audit.InvalidAuditProfileConfigurationException;
import com.garvozo.ignition.gateway.audit.settings.DatabaseAuditProfileSettings;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;
import java.util.Set;

public class DatabaseAuditProfileType extends AuditProfileType<DatabaseAuditProfileSettings> {

    /**
     * Alternate uppercase identifier kept beside ID; only ID is passed to the base type here.
     */
    public static final String LEGACY_ID = "DATASOURCE";
    public static final String ID = "database";

    public DatabaseAuditProfileType() {
        super(ID);

        // Case sensitive, so a connection name that differs only in letter case does not match
        // this reference.
        addReferenceProperty("databaseName", refProp ->
                refProp
                        .targetType(DatabaseConnectionResource.RESOURCE_TYPE)
                        .value(DatabaseAuditProfileSettings::databaseName)
                        .caseSensitive(true)
                        .onUpdate(DatabaseAuditProfileSettings::updateDatabaseName)
        );

    }

    @Override
    public AuditProfile createProfile(GatewayContext context, String name, AuditProfileConfig config, Optional<DatabaseAuditProfileSettings> settings)
            throws InvalidAuditProfileConfigurationException {
        // Missing settings fail with InvalidAuditProfileConfigurationException rather than
        // producing a profile with no database to write to.
        return new DatabaseAuditProfile(context, name, config, settings.orElseThrow(() -> new InvalidAuditProfileConfigurationException("Database Audit Profile settings not found")));
    }

    @Override
    public Optional<Class<DatabaseAuditProfileSettings>> settingsType() {
        return Optional.of(DatabaseAuditProfileSettings.class);
    }

    @Override
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // A new form is built on each call, and the type argument is not read, so every component
        // type gets the same form.
        return Optional.of(new ExtensionPointResourceForm(
                AuditProfileType.RESOURCE_TYPE,
                "Audit Profile",
                ID,
                SchemaUtil.fromType(AuditProfileConfig.class),
                SchemaUtil.fromType(DatabaseAuditProfileSettings.class),
                Set.of("COLUMNS")
        ));
    }

}
