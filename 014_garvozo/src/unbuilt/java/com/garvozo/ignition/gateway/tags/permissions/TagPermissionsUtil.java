/*
 * Holds the access-denied quality codes used when tag reads, writes or edits are refused, together
 * with the logic that decides access and migrates legacy permission settings. hasAccess lets
 * system contexts and null permissions through and otherwise asks the PermissionsConfig whether
 * the context's security levels are authorized. upgradePermissionModel rewrites a tag config from
 * the older AccessRights and PermissionModel properties into ReadPermissions, WritePermissions and
 * ReadOnly, and removes the old properties. The class only offers static members and refuses
 * instantiation.
 */
package com.garvozo.ignition.gateway.tags.permissions;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.config.MutablePropertyValueSource;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class TagPermissionsUtil {
    /**
     * Each constant derives from Bad_AccessDenied with its own raw message, so callers share one
     * base code while the reason stays distinguishable.
     */
    public static final QualityCode EDIT_DENIED = QualityUtils.derive(
        QualityCode.Bad_AccessDenied,
        LocalizedString.createRaw("Insufficient Edit Permissions")
    );

    public static final QualityCode READ_DENIED = QualityUtils.derive(
        QualityCode.Bad_AccessDenied,
        LocalizedString.createRaw("Insufficient Read Permissions")
    );

    public static final QualityCode WRITE_DENIED = QualityUtils.derive(
        QualityCode.Bad_AccessDenied,
        LocalizedString.createRaw("Insufficient Write Permissions")
    );

    public static final QualityCode READ_ONLY = QualityUtils.derive(
        QualityCode.Bad_AccessDenied,
        LocalizedString.createRaw("Tag is Read-Only")
    );

    /**
     * Throws even if reached through reflection, so no instance can exist.
     */
    private TagPermissionsUtil() {
        throw new UnsupportedOperationException("Cannot instantiate util class");
    }

    /* Read and write permissions */
    public static boolean hasAccess(SecurityContext securityContext, PermissionsConfig permissions) {
        boolean system = securityContext.isSystem();
        if(system || permissions == null) return true;  // Skip checks for system users or with no permissions restriction

        ImmutableCollection<SecurityLevelConfig> currentSecurityLevels = securityContext.getSecurityLevels();
        return permissions.isAuthorized(currentSecurityLevels); // Do user security levels match the allowed security nodes?
    }

    public static void upgradePermissionModel(MutablePropertyValueSource config, boolean inSubType) {
        AccessRightsType accessRights = config.get(WellKnownTagProps.AccessRights);

        // Without AccessRights, the presence of a PermissionModel decides the migration: Custom
        // inside a subtype, otherwise Read_Write. With neither property there is nothing to
        // upgrade, and the config is left untouched.
        if (accessRights == null) {
            boolean havePermissionModel = config.get(WellKnownTagProps.PermissionModel) != null;
            if (havePermissionModel && inSubType) {
                accessRights = AccessRightsType.Custom;
            } else if (havePermissionModel) {
                accessRights = AccessRightsType.Read_Write;
            } else {
                return;
            }
        }

        PermissionsConfig readPermissions;
        PermissionsConfig writePermissions;
        boolean isReadOnly;

        // Read_Only keeps default permission configs but sets the read-only flag; the default
        // branch covers Read_Write and any other value, which give default configs that can be
        // written.
        switch (accessRights) {
            case Read_Only -> {
                readPermissions = PermissionsConfig.DEFAULT;
                writePermissions = PermissionsConfig.DEFAULT;
                isReadOnly = true;
            }
            case Custom -> {
                // Grab an old permissions model - may be null if this config was just created fresh in an
                // AccessRightsType.Custom context. We should still perform an upgrade so it writes the appropriate
                // defaults.
                TagPermissionsModel tagPermissionsModel = config.get(WellKnownTagProps.PermissionModel);

                if (tagPermissionsModel == null) {
                    readPermissions = PermissionsConfig.DEFAULT;
                    writePermissions = PermissionsConfig.DEFAULT;
                    isReadOnly = false;
                    break;
                }

                // Both builders use the AnyOf type, and each access-map entry contributes one
                // security-level path.
                PermissionsConfig.Type type = PermissionsConfig.Type.AnyOf;
                PermissionsConfig.Builder readPermissionsBuilder = PermissionsConfig.builder(type);
                PermissionsConfig.Builder writePermissionsBuilder = PermissionsConfig.builder(type);

                Map<TagPermissionsModel.ZoneRole, Boolean> accessMap = tagPermissionsModel.getAccessMap();

                boolean readWritePermissionExists = false;

                for (Map.Entry<TagPermissionsModel.ZoneRole, Boolean> entry : accessMap.entrySet()) {
                    TagPermissionsModel.ZoneRole zoneRole = entry.getKey();
                    String role = zoneRole.getRole();
                    String zone = zoneRole.getZone();

                    String[] securityLevelPath;

                    boolean isRoleBlank = StringUtils.isBlank(role);
                    boolean isZoneBlank = StringUtils.isBlank(zone);

                    // The four blank/non-blank combinations of role and zone map to four path
                    // shapes; both blank gives an empty path.
                    if (isRoleBlank && isZoneBlank) { // Global zone access
                        securityLevelPath = new String[0];
                    } else if (isRoleBlank) { // Inherited role within zone
                        securityLevelPath = new String[]{
                            ReservedSecurityLevel.SecurityZones.name(),
                            zone
                        };
                    } else if (isZoneBlank) { // Inherited zone within role from Authenticated
                        securityLevelPath = new String[]{
                            ReservedSecurityLevel.Authenticated.name(),
                            ReservedSecurityLevel.Roles.name(),
                            role
                        };
                    } else { // Specific zone and specific role
                        // Example: role "Operator" in zone "Plant" becomes [Authenticated, Roles,
                        // Operator, SecurityZones, Plant].
                        securityLevelPath = new String[]{
                            ReservedSecurityLevel.Authenticated.name(),
                            ReservedSecurityLevel.Roles.name(),
                            role,
                            ReservedSecurityLevel.SecurityZones.name(),
                            zone
                        };
                    }

                    // Every entry grants read, but only an entry whose value is exactly TRUE also
                    // grants write; false or null grants read only.
                    readPermissionsBuilder.addSecurityLevel(securityLevelPath);

                    Boolean isReadWrite = entry.getValue();
                    if (Boolean.TRUE.equals(isReadWrite)) {
                        readWritePermissionExists = true;
                        writePermissionsBuilder.addSecurityLevel(securityLevelPath);
                    }
                }

                readPermissions = readPermissionsBuilder.build();
                writePermissions = writePermissionsBuilder.build();

                // The tag becomes read-only when no entry granted write, which includes an empty
                // access map, where both configs are built with no paths.
                isReadOnly = !readWritePermissionExists;
            }
            default -> {
                readPermissions = PermissionsConfig.DEFAULT;
                writePermissions = PermissionsConfig.DEFAULT;
                isReadOnly = false;
            }
        }

        // The old properties are removed so that a later call finds neither AccessRights nor
        // PermissionModel and returns early, which makes repeated upgrades do nothing.
        config.remove(WellKnownTagProps.AccessRights);
        config.remove(WellKnownTagProps.PermissionModel);
        config.set(WellKnownTagProps.ReadPermissions, readPermissions);
        config.set(WellKnownTagProps.WritePermissions, writePermissions);
        config.set(WellKnownTagProps.ReadOnly, isReadOnly);
    }
}
