/*
 * Immutable settings for the standard tag provider, with a shared default, JSON and map forms, and
 * a copy method that normalizes the datasource name. toJson and toMap emit the same six keys,
 * which match the component names the decoder reads back. Both write permissions as JSON trees and
 * persistence as its enum name.
 */
package com.garvozo.ignition.gateway.tags.ep;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record StandardTagProviderSettings(
        @Nullable String defaultDatasourceName,

        @Description("Any actor attempting to read any tag within this tag provider must have these permissions in " +
                     "addition to the target tag's permissions.")
        PermissionsConfig readPermissions,

        @Description("If **true**, writes to any tag within this tag provider will be rejected.")
        @DefaultValue("false")
        boolean readOnly,

        @Description("Any actor attempting to write to any tag within this tag provider must have these permissions " +
                     "in addition to the target tag's permissions.")
        PermissionsConfig writePermissions,

        @Description("Any actor attempting to edit any tag within this tag provider must have these permissions.")
        PermissionsConfig editPermissions,

        @Description("If and how memory tag values are persisted. **Database** persists any writes to values in a database. " +
        "**Configuration** persists writes to values in the config file on the file system. **None** prevents any " +
        "writes from persisting; on provider restart the value is pulled from the config.")
        @DefaultValue("Database")
        TagProviderValuePersistence valuePersistence
) {
    /**
     * Returned by the extension point's defaultSettings.
     */
    public static StandardTagProviderSettings Default = new StandardTagProviderSettings(
            null,
            PermissionsConfig.of(),
            false,
            PermissionsConfig.of(),
            PermissionsConfig.of(),
            TagProviderValuePersistence.Database
    );

    /**
     * valuePersistence must be non-null here because name() is called on it.
     */
    public JsonObject toJson() {
        JsonObject settingsJson = new JsonObject();
        // A null datasource name is written as a JSON null.
        settingsJson.addProperty("defaultDatasourceName", defaultDatasourceName);

        settingsJson.add("readPermissions", readPermissions.toJsonTree());
        settingsJson.addProperty("readOnly", readOnly);
        settingsJson.add("writePermissions", writePermissions.toJsonTree());
        settingsJson.add("editPermissions", editPermissions.toJsonTree());
        settingsJson.addProperty("valuePersistence", valuePersistence.name());

        return settingsJson;
    }

    public Map<String, Object> toMap() {
        // HashMap allows null values, so a null datasource name becomes an entry mapped to null
        // rather than a missing key.
        Map<String, Object> settingsMap = new HashMap<>();
        settingsMap.put("defaultDatasourceName", defaultDatasourceName);
        settingsMap.put("readPermissions", readPermissions.toJsonTree());
        settingsMap.put("readOnly", readOnly);
        settingsMap.put("writePermissions", writePermissions.toJsonTree());
        settingsMap.put("editPermissions", editPermissions.toJsonTree());
        settingsMap.put("valuePersistence", valuePersistence.name());

        return settingsMap;
    }

    /**
     * Returns a copy with every other component unchanged. For example, "" becomes null, "db1"
     * stays "db1", and null stays null.
     */
    public StandardTagProviderSettings updateDatasourceName(
            @Nullable String defaultDatasourceName) {
        if (defaultDatasourceName != null && defaultDatasourceName.isEmpty()) {
            defaultDatasourceName = null;
        }

        return new StandardTagProviderSettings(defaultDatasourceName,
                readPermissions,
                readOnly,
                writePermissions,
                editPermissions,
                valuePersistence
        );
    }

}
