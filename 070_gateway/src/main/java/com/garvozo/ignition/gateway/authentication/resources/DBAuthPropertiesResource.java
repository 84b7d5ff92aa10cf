/*
 * Describes how a database-backed user source is configured and turns that configuration into a
 * live user source profile. The record holds a connection name, a mode, nine custom SQL queries
 * and the automatic-mode table options, and its compact constructor fills in defaults so every
 * instance has a mode, prefix and UUID flag. The nested extension point registers under the
 * "DATASOURCE" type and keeps the connection reference in step when the referenced name changes.
 * It checks settings in validate, and in createNewProfile builds a query-driven source for Manual
 * mode or a table-driven source for any other mode.
 */
package com.garvozo.ignition.gateway.authentication.resources;

import com.garvozo.ignition.gateway.authentication.impl.DatabaseAutomaticUserSource;
import com.garvozo.ignition.gateway.authentication.impl.DatabaseExpertUserSource;
import com.garvozo.ignition.gateway.authentication.records.DBAuthMode;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceExtensionPoint;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileConfig;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public record DBAuthPropertiesResource(
    @DescriptionKey("DBAuthPropertiesResource.Datasource.Desc")
    @Required
    String datasource,

    @DescriptionKey("DBAuthPropertiesResource.Mode.Desc")
    @DefaultValue("Automatic")
    DBAuthMode mode,

    @DescriptionKey("DBAuthPropertiesResource.AuthQuery.Desc")
    String authQuery,

    @DescriptionKey("DBAuthPropertiesResource.BadgeAuthQuery.Desc")
    String badgeAuthQuery,

    @DescriptionKey("DBAuthPropertiesResource.RoleQuery.Desc")
    String roleQuery,

    @DescriptionKey("DBAuthPropertiesResource.UserRoleQuery.Desc")
    String userRoleQuery,

    @DescriptionKey("DBAuthPropertiesResource.FindUserQuery.Desc")
    String findUserQuery,

    @DescriptionKey("DBAuthPropertiesResource.UserQuery.Desc")
    String userQuery,

    @DescriptionKey("DBAuthPropertiesResource.ContactInfoQuery.Desc")
    String contactInfoQuery,

    @DescriptionKey("DBAuthPropertiesResource.ScheduleAdjustmentQuery.Desc")
    String scheduleAdjustmentQuery,

    @DescriptionKey("DBAuthPropertiesResource.ExtraPropsQuery.Desc")
    String extraPropsQuery,

    @DescriptionKey("DBAuthPropertiesResource.TableNamePrefix.Desc")
    @DefaultValue("scada_")
    String tableNamePrefix,

    @DescriptionKey("DBAuthPropertiesResource.EnableUuids.Desc")
    @DefaultValue("true")
    Boolean enableUuids
) {

    /**
     * Type id shared by the extension point registration, the default profile config and the web
     * UI component key.
     */
    public static final String EXTENSION_POINT_TYPE = "DATASOURCE";

    /**
     * All-null arguments pass through the compact constructor, so this default ends up with mode
     * Automatic, prefix "scada_" and UUIDs enabled, while the datasource and every query stay
     * null.
     */
    private static final DBAuthPropertiesResource DEFAULT = new DBAuthPropertiesResource(null, null, null, null, null, null, null, null, null, null, null, null, null);

    public DBAuthPropertiesResource {
        if (mode == null) {
            mode = DBAuthMode.Automatic;
        }
        if (tableNamePrefix == null) {
            tableNamePrefix = "scada_";
        }
        if (enableUuids == null) {
            enableUuids = true;
        }
    }

    public static class AuthType extends UserSourceExtensionPoint<DBAuthPropertiesResource> {

        public AuthType() {
            super(EXTENSION_POINT_TYPE, DBAuthPropertiesResource.class);

            // Links the datasource field to database connection resources by exact, case-sensitive
            // name; when the linked name changes, onUpdate returns a new record that copies every
            // other field and swaps in only the new name, since a record cannot be changed in
            // place.
            addReferenceProperty(
                "datasource",
                ref -> ref.targetType(DatabaseConnectionResource.RESOURCE_TYPE)
                    .value(DBAuthPropertiesResource::datasource)
                    .caseSensitive(true)
                    .onUpdate((config, newName) ->
                        new DBAuthPropertiesResource(
                            newName,
                            config.mode(),
                            config.authQuery(),
                            config.badgeAuthQuery(),
                            config.roleQuery(),
                            config.userRoleQuery(),
                            config.findUserQuery(),
                            config.userQuery(),
                            config.contactInfoQuery(),
                            config.scheduleAdjustmentQuery(),
                            config.extraPropsQuery(),
                            config.tableNamePrefix(),
                            config.enableUuids()
                        ))
            );
        }

        @Override
        public Optional<? extends ExtensionPointProfileConfig> defaultProfile() {
            // The default profile config carries only the "DATASOURCE" type; its settings come
            // separately from defaultSettings.
            return Optional.of(new UserSourceProfileConfig(EXTENSION_POINT_TYPE));
        }

        @Override
        public Optional<DBAuthPropertiesResource> defaultSettings() {
            return Optional.of(DEFAULT);
        }

        @Override
        public UserSourceProfile createNewProfile(
            GatewayContext context,
            DecodedResource<ExtensionPointConfig<UserSourceProfileConfig, ?>> resource) {
            // Fails fast, naming the profile in the message, when the decoded resource holds no
            // settings.
            DBAuthPropertiesResource settings =
                getSettings(resource.config())
                    .orElseThrow(() ->
                        new IllegalStateException("User source configuration missing for profile: " + resource.name()));

            String profileName = resource.name();
            // Create the kernel shared by all providers
            UserSourceProfileKernel kernel =
                createKernel(profileName, resource.config().profile(), context);

            // Only Manual picks the query-driven source; Automatic and any other mode fall to the
            // else branch. The branches read disjoint fields: tableNamePrefix and enableUuids are
            // ignored in Manual mode, and the nine queries are ignored otherwise.
            if (settings.mode == DBAuthMode.Manual) {
                var profile = new DatabaseExpertUserSource(kernel);

                // Set the values from the raw config
                profile.setDatasource(settings.datasource());
                // Each query field maps to one setter, and a null query is passed on as null.
                profile.setAuthenticateQuery(settings.authQuery());
                profile.setAuthenticateBadgeQuery(settings.badgeAuthQuery());
                profile.setListRolesQuery(settings.roleQuery());
                profile.setListContactInfoQuery(settings.contactInfoQuery());
                profile.setListScheduleAdjustmentsQuery(settings.scheduleAdjustmentQuery());
                profile.setListUserRolesQuery(settings.userRoleQuery());
                profile.setFindUserQuery(settings.findUserQuery());
                profile.setListUsersQuery(settings.userQuery());
                profile.setListExtraPropsQuery(settings.extraPropsQuery());

                return profile;
            }
            else { // DBAuthMode.Automatic
                // Datasource, prefix and UUID flag are all set before validateTables is called
                // below, so any new setter belongs above that call.
                var auto = new DatabaseAutomaticUserSource(kernel);

                auto.setDatasource(settings.datasource());
                auto.setPrefix(settings.tableNamePrefix());
                auto.setEnableUuids(settings.enableUuids());

                // Validate the existence of the default tables only when using automatic mode
                auto.validateTables();

                return auto;
            }
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // The component type argument is not consulted; the same React component keyed by
            // "DATASOURCE" is returned for every type.
            return Optional.of(
                new ReactComponentInfo(EXTENSION_POINT_TYPE, null)
            );
        }

        @Override
        protected void validate(@Nullable DBAuthPropertiesResource settings, ValidationErrors.Builder errors) {
            // A null settings object gets one general message and returns early, because every
            // later check reads its fields.
            if (settings == null) {
                errors.addMessage("Settings cannot be null");
                return;
            }

            // The datasource is checked in every mode, while the useruuid rule below applies only
            // in Manual mode.
            errors.requireNotBlank("datasource", settings.datasource());
            // Manual mode specific validations.
            if (settings.mode() == DBAuthMode.Manual) {
                // If any user query contains useruuid, all user queries must contain it.
                String userUuid = "useruuid";
                // containsIgnoreCase returns false for a null string, so an unset query counts as
                // lacking the column. Example: authQuery selects "UserUUID" while userQuery does
                // not and the badge and find-user queries are null; the outer test is true, then
                // checkField gets true for authQuery and false for the other three. Role, contact,
                // schedule and extra-property queries are never part of this rule.
                if (StringUtils.containsIgnoreCase(settings.authQuery(), userUuid)
                    || StringUtils.containsIgnoreCase(settings.badgeAuthQuery(), userUuid)
                    || StringUtils.containsIgnoreCase(settings.findUserQuery(), userUuid)
                    || StringUtils.containsIgnoreCase(settings.userQuery(), userUuid)) {
                    final String message = userUuid + " must be present in all user queries if defined in any user query.";
                    errors.checkField(StringUtils.containsIgnoreCase(settings.authQuery, userUuid), "authQuery", message);
                    errors.checkField(StringUtils.containsIgnoreCase(settings.badgeAuthQuery, userUuid),"badgeAuthQuery", message);
                    errors.checkField(StringUtils.containsIgnoreCase(settings.findUserQuery, userUuid), "findUserQuery", message);
                    errors.checkField(StringUtils.containsIgnoreCase(settings.userQuery, userUuid), "userQuery", message);
                }
            }
        }
    }
}
