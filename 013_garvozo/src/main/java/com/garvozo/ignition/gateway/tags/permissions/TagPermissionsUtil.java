/*
 * Holds shared access-denied quality codes and two static helpers for tag permissions. hasAccess
 * decides whether a security context passes a permissions config. upgradePermissionModel rewrites
 * a configuration's AccessRights and PermissionModel properties into ReadPermissions,
 * WritePermissions and ReadOnly, removing the first two.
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

/**
 * Static-only holder; the private constructor throws, so even a reflective instantiation fails.
 */
public final class TagPermissionsUtil {
    /**
     * Each code is Bad_AccessDenied derived with a raw message, built once when the class loads.
     */
    public static final QualityCode TAG_PROVIDER_EDIT_DENIED = QualityUtils.derive(
        QualityCode.Bad_AccessDenied,
        LocalizedString.createRaw("Insufficient Tag Provider Edit Permissions")
    );

    public static final QualityCode TAG_PROVIDER_READ_DENIED = QualityUtils.derive(
        QualityCode.Bad_AccessDenied,
        LocalizedString.createRaw("Insufficient Tag Provider Read Permissions")
    );

    public static final QualityCode TAG_PROVIDER_WRITE_DENIED = QualityUtils.derive(
        QualityCode.Bad_AccessDenied,
        LocalizedString.createRaw("Insufficient Tag Provider Write Permissions")
    );

    public static final QualityCode TAG_PROVIDER_READ_ONLY = QualityUtils.derive(
        QualityCode.Bad_AccessDenied,
        LocalizedString.createRaw("Tag Provider is Read-Only")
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

    private TagPermissionsUtil() {
        throw new UnsupportedOperationException("Cannot instantiate util class");
    }

    /**
     * A system context is always allowed, and so is any context when permissions is null;
     * otherwise the context's security levels are checked against the config.
     */
    public static boolean hasAccess(SecurityContext securityContext, PermissionsConfig permissions) {
        boolean system = securityContext.isSystem();
        if (!system && permissions != null) {
            ImmutableCollection<SecurityLevelConfig> currentSecurityLevels = securityContext.getSecurityLevels();
            return permissions.isAuthorized(currentSecurityLevels);
        }
        else {
            return true;
        }
    }

    /**
     * Leaves config untouched when neither old property is present. Otherwise it ends by removing
     * both and setting all three new properties, so a second call finds nothing to convert.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public static void upgradePermissionModel(MutablePropertyValueSource config, boolean inSubType) {
        AccessRightsType accessRights =
            config.get(WellKnownTagProps.AccessRights);

        // A missing AccessRights is inferred. A PermissionModel inside a sub type is taken as
        // Custom, one elsewhere as Read_Write, which then replaces the model with default
        // permissions.
        if (accessRights == null) {
            boolean havePermissionModel = config.get(WellKnownTagProps.PermissionModel) != null;
            if (havePermissionModel && inSubType) {
                accessRights = AccessRightsType.Custom;
            }
            else if (havePermissionModel) {
                accessRights = AccessRightsType.Read_Write;
            }
            else {
                return;
            }
        }

        PermissionsConfig readPermissions;
        PermissionsConfig writePermissions;
        boolean isReadOnly;
        switch (accessRights) {
            // Read-only tags keep default permissions for both read and write and are limited by
            // the ReadOnly flag alone.
            case Read_Only: {
                readPermissions = PermissionsConfig.DEFAULT;
                writePermissions = PermissionsConfig.DEFAULT;
                isReadOnly = true;
                break;
            }
            case Custom: {
                TagPermissionsModel tagPermissionsModel =
                    config.get(WellKnownTagProps.PermissionModel);
                // Custom without a model falls back to defaults and stays writable.
                if (tagPermissionsModel == null) {
                    readPermissions = PermissionsConfig.DEFAULT;
                    writePermissions = PermissionsConfig.DEFAULT;
                    isReadOnly = false;
                    break;
                }

                // Both builders use AnyOf, and each map entry adds one security level path to the
                // read set.
                PermissionsConfig.Type type = PermissionsConfig.Type.AnyOf;
                PermissionsConfig.Builder readPermissionsBuilder = PermissionsConfig.builder(type);
                PermissionsConfig.Builder writePermissionsBuilder = PermissionsConfig.builder(type);

                Map<TagPermissionsModel.ZoneRole, Boolean> accessMap = tagPermissionsModel.getAccessMap();
                boolean readWritePermissionExists = false;

                for (Map.Entry<TagPermissionsModel.ZoneRole, Boolean> entry : accessMap.entrySet()) {
                    TagPermissionsModel.ZoneRole zoneRole = entry.getKey();
                    String role = zoneRole.getRole();
                    String zone = zoneRole.getZone();

                    boolean isRoleBlank = StringUtils.isBlank(role);
                    boolean isZoneBlank = StringUtils.isBlank(zone);

                    String[] securityLevelPath;
                    // Example: role Admin with zone Plant gives [Authenticated, Roles, Admin,
                    // SecurityZones, Plant]; role only gives [Authenticated, Roles, Admin]; zone
                    // only gives [SecurityZones, Plant]; both blank gives an empty path.
                    if (isRoleBlank && isZoneBlank) {
                        securityLevelPath = new String[0];
                    }
                    else if (isRoleBlank) {
                        securityLevelPath = new String[]{ReservedSecurityLevel.SecurityZones.name(), zone};
                    }
                    else if (isZoneBlank) {
                        securityLevelPath = new String[]{ReservedSecurityLevel.Authenticated.name(),
                            ReservedSecurityLevel.Roles.name(), role};
                    }
                    else {
                        securityLevelPath = new String[]{ReservedSecurityLevel.Authenticated.name(),
                            ReservedSecurityLevel.Roles.name(), role,
                            ReservedSecurityLevel.SecurityZones.name(), zone};
                    }

                    readPermissionsBuilder.addSecurityLevel(
                        securityLevelPath
                    );

                    Boolean isReadWrite = entry.getValue();
                    // Only an explicit TRUE grants write; false or null leaves that entry
                    // read-only.
                    if (Boolean.TRUE.equals(isReadWrite)) {
                        readWritePermissionExists = true;
                        writePermissionsBuilder.addSecurityLevel(
                            securityLevelPath
                        );
                    }
                }

                readPermissions = readPermissionsBuilder.build();
                writePermissions = writePermissionsBuilder.build();
                // Example: entries (Admin, blank)=true and (blank, Plant)=false give read levels
                // for both, write for Admin only, and ReadOnly false. With no TRUE entry the write
                // set stays empty and the tag is read-only.
                isReadOnly = !readWritePermissionExists;
                break;
            }
            // Read_Write and any other value give default permissions and a writable tag.
            case Read_Write:
            default:
                readPermissions = PermissionsConfig.DEFAULT;
                writePermissions = PermissionsConfig.DEFAULT;
                isReadOnly = false;
                break;
        }

        // The old properties are removed before the new ones are set, so after the call the
        // configuration holds only the new form.
        config.remove(WellKnownTagProps.AccessRights);
        config.remove(WellKnownTagProps.PermissionModel);
        config.set(WellKnownTagProps.ReadPermissions, readPermissions);
        config.set(WellKnownTagProps.WritePermissions, writePermissions);
        config.set(WellKnownTagProps.ReadOnly, isReadOnly);
    }
}
