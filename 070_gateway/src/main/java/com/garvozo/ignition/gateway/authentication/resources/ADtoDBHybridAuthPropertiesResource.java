/*
 * Defines the stored settings for a user source that combines an LDAP directory with database
 * queries, and registers that source type with the gateway. The top-level record nests a database
 * part and an LDAP part, and its compact constructors fill many unset values so later code can
 * read them without null checks. The nested AuthType extension point supplies defaults and tracks
 * references to a database connection and a secret, rebuilding the immutable records when either
 * changes. It checks settings in validate, and in createNewProfile copies every setting into a new
 * ADtoDBHybridAuthenticator, deriving a directory base and a username suffix from the domain.
 */
package com.garvozo.ignition.gateway.authentication.resources;

import com.garvozo.ignition.gateway.authentication.impl.ADtoDBHybridAuthenticator;
import com.garvozo.ignition.gateway.authentication.impl.LDAPHelper;
import com.garvozo.ignition.gateway.authentication.impl.SASLConfig;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.TitleKey;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SecretReferenceProperty;
import com.garvozo.ignition.gateway.user.UserSourceExtensionPoint;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileConfig;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Immutable settings root holding the database part, the LDAP part and a flag choosing whether
 * users are listed from the directory. Because records cannot be changed in place, every update
 * path in AuthType builds a new instance and copies the untouched parts across.
 */
public record ADtoDBHybridAuthPropertiesResource(

        @DescriptionKey("ADtoDBHybridAuthPropertiesResource.Database.Desc")
        @Required
        DbSettings database,

        @DescriptionKey("ADtoDBHybridAuthPropertiesResource.LDAP.Desc")
        @Required
        LdapSettings ldap,

        @DescriptionKey("ADtoDBHybridAuthPropertiesResource.ListUsersFromAD.Desc")
        @DefaultValue("true")
        Boolean listUsersFromAD
) {

    /**
     * Null listUsersFromAD becomes true, so createNewProfile and validate can unbox it without a
     * null check; the two nested parts are not defaulted here and may still be null.
     */
    public ADtoDBHybridAuthPropertiesResource {
        if (listUsersFromAD == null)
            listUsersFromAD = true;
    }

    /**
     * Type id shared by the extension point constructor and the default profile config;
     * getWebUiComponent repeats the same literal, so a change here must be made there too.
     */
    public static final String EXTENSION_POINT_TYPE = "AD_DB_HYBRID";

    /**
     * Default settings returned by defaultSettings; both nested parts are built from all-null
     * arguments, so they carry only the values their own constructors fill in.
     */
    private static final ADtoDBHybridAuthPropertiesResource DEFAULT =
            new ADtoDBHybridAuthPropertiesResource(
                    DbSettings.DEFAULT,
                    LdapSettings.DEFAULT,
                    true);

    /**
     * LDAP half of the settings, 33 components in a fixed order. DEFAULT and the secret update in
     * AuthType both call the canonical constructor positionally, so adding, removing or reordering
     * a component means updating both argument lists in step.
     */
    public record LdapSettings(

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.AllowAnon.Desc")
            @DefaultValue("false")
            Boolean allowAnon,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.AuthenticationType.Desc")
            @DefaultValue("AUTO")
            LDAPHelper.AuthType authenticationType,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.AutomaticSuffix.Desc")
            @DefaultValue("true")
            Boolean automaticSuffix,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.ConnectionPassword.Desc")
            SecretConfig connectionPassword,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.ConnectionUsername.Desc")
            String connectionUsername,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.Domain.Desc")
            String domain,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.Host1.Desc")
            @Required
            String host1,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.Port1.Desc")
            @DefaultValue("389")
            @Minimum("0")
            @Required
            Integer port1,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.Host2.Desc")
            String host2,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.Port2.Desc")
            @DefaultValue("389")
            @Minimum("0")
            Integer port2,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.UseSSL.Desc")
            @DefaultValue("false")
            Boolean useSSL,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.ConnectTimeout.Desc")
            Long connectTimeout,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.ReadTimeout.Desc")
            @DefaultValue("60000")
            Long readTimeout,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.PageSize.Desc")
            @DefaultValue("1000")
            @Minimum("1")
            Integer pageSize,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.SSOEnabled.Desc")
            @DefaultValue("false")
            Boolean ssoEnabled,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.SSODomain.Desc")
            String ssoDomain,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.UserListBase.Desc")
            String userListBase,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.UserListFilter.Desc")
            String userListFilter,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.UserSearchFilter.Desc")
            String userSearchFilter,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.UserNameAttribute.Desc")
            String userNameAttribute,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.UserIdAttribute.desc")
            @DefaultValue("""
                    {"name":"objectGUID","binary":true}""")
            LdapAttribute userIdAttribute,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.UserPrefix.Desc")
            String userPrefix,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.UserSuffix.Desc")
            String userSuffix,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.UsePrefixAndSuffixForGatewayUser.Desc")
            @DefaultValue("true")
            Boolean usePrefixAndSuffixForGatewayUser,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.SecurityProtocol.Desc")
            @DefaultValue("AUTO")
            LDAPHelper.ProtocolType securityProtocol,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.SaslMechanism.Desc")
            @DefaultValue("DIGEST-MD5 CRAM-MD5")
            String saslMechanism,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.SaslRealm.Desc")
            String saslRealm,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.SaslQualityOfProtection.Desc")
            @DefaultValue("auth-conf,auth-int,auth")
            String saslQualityOfProtection,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.SaslProtectionStrength.Desc")
            @DefaultValue("high,medium,low")
            String saslProtectionStrength,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.SaslMutualAuthentication.Desc")
            @DefaultValue("false")
            Boolean saslMutualAuthentication,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.Referral.Desc")
            @DefaultValue("FOLLOW")
            LDAPHelper.ReferralType referral,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.ExtraUserAttributes.Desc")
            @ListType(ExtraLdapAttribute.class)
            List<ExtraLdapAttribute> extraUserAttributes,

            @DefaultValue("false")
            @TitleKey("ADtoDBHybridAuthPropertiesResource.LegacyNamingEnabled.Name")
            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.LegacyNamingEnabled.Desc")
            Boolean legacyNamingEnabled
    ) {

        // Every nullable field except connectionPassword, host1, host2, userPrefix, userSuffix and
        // extraUserAttributes is replaced by its default here, so the accessors for those fields
        // never return null and the boolean ones unbox safely in createNewProfile. The defaults
        // here mirror the @DefaultValue annotations.
        public LdapSettings {
            if (domain == null)
                domain = "";
            if (port1 == null)
                port1 = 389;
            if (port2 == null)
                port2 = 389;
            if (useSSL == null)
                useSSL = false;
            // connectTimeout has no @DefaultValue annotation, so unlike the others this 0 default
            // comes only from the constructor.
            if (connectTimeout == null)
                connectTimeout = 0L;
            if (readTimeout == null)
                readTimeout = 60000L;
            if (pageSize == null)
                pageSize = 1000;
            if (connectionUsername == null)
                connectionUsername = "";
            if (ssoEnabled == null)
                ssoEnabled = false;
            if (ssoDomain == null)
                ssoDomain = "";
            if (userListBase == null)
                userListBase = "";
            // Default list filter matches user objects but excludes computer objects, which the
            // directory also tags with objectClass user.
            if (userListFilter == null)
                userListFilter = "(&(objectClass=user)(!(objectClass=computer)))";
            // Default search filter matches one account by sAMAccountName; the {0} token is not
            // filled in by this class and is passed through unchanged to the authenticator.
            if (userSearchFilter == null)
                userSearchFilter = "(&(objectClass=user)(sAMAccountName={0}))";
            if (userNameAttribute == null)
                userNameAttribute = "sAMAccountName";
            // Same value as the JSON @DefaultValue on the component, so a component decoded
            // without this field and one built in code end up with the same id attribute.
            if (userIdAttribute == null)
                userIdAttribute = new LdapAttribute("objectGUID", true);
            if (automaticSuffix == null)
                automaticSuffix = true;
            if (usePrefixAndSuffixForGatewayUser == null)
                usePrefixAndSuffixForGatewayUser = true;
            if (allowAnon == null)
                allowAnon = false;
            if (securityProtocol == null)
                securityProtocol = LDAPHelper.ProtocolType.AUTO;
            if (authenticationType == null)
                authenticationType = LDAPHelper.AuthType.AUTO;
            if (saslMechanism == null)
                saslMechanism = "DIGEST-MD5 CRAM-MD5";
            if (saslRealm == null)
                saslRealm = "";
            if (saslQualityOfProtection == null)
                saslQualityOfProtection = "auth-conf,auth-int,auth";
            if (saslProtectionStrength == null)
                saslProtectionStrength = "high,medium,low";
            if (saslMutualAuthentication == null)
                saslMutualAuthentication = false;
            if (referral == null)
                referral = LDAPHelper.ReferralType.FOLLOW;
            if (legacyNamingEnabled == null)
                legacyNamingEnabled = false;
        }

        // All 33 arguments are null, so each component gets its constructor default while
        // connectionPassword, host1, host2, userPrefix, userSuffix and extraUserAttributes stay
        // null. The argument count must match the component count or this will not compile.
        private static final LdapSettings DEFAULT = new LdapSettings(
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null);
    }

    /**
     * Database half of the settings. It has no compact constructor, so any query left out stays
     * null and is handed to the authenticator as null; only datasource is checked, in validate.
     */
    public record DbSettings(

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.Datasource.Desc")
            @Required
            String datasource,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.BadgeAuthQuery.Desc")
            String badgeAuthQuery,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.ContactInfoQuery.Desc")
            String contactInfoQuery,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.ExtraPropsQuery.Desc")
            String extraPropsQuery,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.FindUserQuery.Desc")
            String findUserQuery,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.RoleQuery.Desc")
            String roleQuery,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.ScheduleAdjustmentQuery.Desc")
            String scheduleAdjustmentQuery,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.UserPropsQuery.Desc")
            String userPropsQuery,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.UserQuery.Desc")
            String userQuery,

            @DescriptionKey("ADtoDBHybridAuthPropertiesResource.UserRoleQuery.Desc")
            String userRoleQuery
    ) {
        /**
         * Every component is null, including the required datasource, so default settings are not
         * complete until a datasource is chosen.
         */
        private static final DbSettings DEFAULT = new DbSettings(
                null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Extension point that ties these settings to the gateway: it supplies defaults, keeps the
     * datasource name and the connection secret in step with the resources they point at, checks
     * settings, and turns stored settings into a running authenticator.
     */
    public static class AuthType extends UserSourceExtensionPoint<ADtoDBHybridAuthPropertiesResource> {
        public AuthType() {
            // Registers under EXTENSION_POINT_TYPE with the name and description keys and the
            // settings class used to decode stored configuration.
            super(EXTENSION_POINT_TYPE, "ADtoDBHybridAuthPropertiesResource.Name",
                    "ADtoDBHybridAuthPropertiesResource.Description",
                    ADtoDBHybridAuthPropertiesResource.class);

            // Declares database.datasource as a reference to a database connection resource,
            // matched case-sensitively. When that connection is renamed, onUpdate returns a copy
            // whose DbSettings has the new name and the other nine queries copied across, keeping
            // the LDAP part and listUsersFromAD unchanged.
            addReferenceProperty("datasource",
                    ref -> ref.targetType(DatabaseConnectionResource.RESOURCE_TYPE)
                            .value(c -> c.database().datasource())
                            .caseSensitive(true)
                            .onUpdate((c, newName) -> new ADtoDBHybridAuthPropertiesResource(
                                    new DbSettings(
                                            newName,
                                            c.database().badgeAuthQuery(),
                                            c.database().contactInfoQuery(),
                                            c.database().extraPropsQuery(),
                                            c.database().findUserQuery(),
                                            c.database().roleQuery(),
                                            c.database().scheduleAdjustmentQuery(),
                                            c.database().userPropsQuery(),
                                            c.database().userQuery(),
                                            c.database().userRoleQuery()),
                                    c.ldap(),
                                    c.listUsersFromAD())));

            // Declares ldap.connectionPassword as a secret reference. The update function builds a
            // new LdapSettings in which only connectionPassword is replaced by the new secret
            // config; every other component is copied in canonical order, so this list has to
            // follow the record's component order exactly.
            addReferenceProperty("ldap.connectionPassword",
                    SecretReferenceProperty
                            .<ADtoDBHybridAuthPropertiesResource>builder()
                            .setGetSecretConfigFunction(resource -> resource.ldap().connectionPassword())
                            .setUpdateSecretConfigFunction((resource, secretCfg) ->
                                    new ADtoDBHybridAuthPropertiesResource(
                                            resource.database(),
                                            new LdapSettings(
                                                    resource.ldap().allowAnon(),
                                                    resource.ldap().authenticationType(),
                                                    resource.ldap().automaticSuffix(),
                                                    secretCfg,
                                                    resource.ldap().connectionUsername(),
                                                    resource.ldap().domain(),
                                                    resource.ldap().host1(),
                                                    resource.ldap().port1(),
                                                    resource.ldap().host2(),
                                                    resource.ldap().port2(),
                                                    resource.ldap().useSSL(),
                                                    resource.ldap().connectTimeout(),
                                                    resource.ldap().readTimeout(),
                                                    resource.ldap().pageSize(),
                                                    resource.ldap().ssoEnabled(),
                                                    resource.ldap().ssoDomain(),
                                                    resource.ldap().userListBase(),
                                                    resource.ldap().userListFilter(),
                                                    resource.ldap().userSearchFilter(),
                                                    resource.ldap().userNameAttribute(),
                                                    resource.ldap().userIdAttribute(),
                                                    resource.ldap().userPrefix(),
                                                    resource.ldap().userSuffix(),
                                                    resource.ldap().usePrefixAndSuffixForGatewayUser(),
                                                    resource.ldap().securityProtocol(),
                                                    resource.ldap().saslMechanism(),
                                                    resource.ldap().saslRealm(),
                                                    resource.ldap().saslQualityOfProtection(),
                                                    resource.ldap().saslProtectionStrength(),
                                                    resource.ldap().saslMutualAuthentication(),
                                                    resource.ldap().referral(),
                                                    resource.ldap().extraUserAttributes(),
                                                    resource.ldap().legacyNamingEnabled()),
                                            resource.listUsersFromAD()
                                    ))
                            .build()
            );
        }

        /**
         * Default profile config carries only the type id; the matching settings come from
         * defaultSettings.
         */
        @Override
        public Optional<? extends ExtensionPointProfileConfig> defaultProfile() {
            return Optional.of(new UserSourceProfileConfig(EXTENSION_POINT_TYPE));
        }

        /**
         * Returns the shared DEFAULT instance; it can be shared because records and their
         * components are not modified after construction.
         */
        @Override
        public Optional<ADtoDBHybridAuthPropertiesResource> defaultSettings() {
            return Optional.of(DEFAULT);
        }

        /**
         * Builds a live authenticator from decoded config: it reads the typed settings, creates
         * the core kernel, then pushes each database query, LDAP connection value, derived search
         * base, username affixes, SSO domain and SASL options into the new profile through
         * setters. Order among the setters does not matter here because each one is set
         * independently.
         */
        @Override
        public UserSourceProfile createNewProfile(GatewayContext context,
                                                  DecodedResource<ExtensionPointConfig<UserSourceProfileConfig, ?>> config) {
            // Missing settings fail fast with an exception naming the profile, rather than
            // creating a profile with nothing configured.
            ADtoDBHybridAuthPropertiesResource settings = getSettings(config.config())
                    .orElseThrow(() -> new IllegalStateException(
                            "User source configuration missing for profile: " + config.name()));

            String profileName = config.name();
            // The kernel is built from the profile name and the profile part of the config before
            // the authenticator wraps it.
            UserSourceProfileKernel coreProfile = createKernel(profileName, config.config().profile(), context);

            ADtoDBHybridAuthenticator profile = new ADtoDBHybridAuthenticator(coreProfile);

            // Unboxing is safe because the root compact constructor replaces null with true.
            profile.setListUsersFromAD(settings.listUsersFromAD());

            // The ten database values are passed as stored; any query left unset reaches the
            // authenticator as null.
            profile.setDatasource(settings.database().datasource());
            profile.setUserPropsQuery(settings.database().userPropsQuery());
            profile.setListRolesQuery(settings.database().roleQuery());
            profile.setListContactInfoQuery(settings.database().contactInfoQuery());
            profile.setListScheduleAdjustmentsQuery(settings.database().scheduleAdjustmentQuery());
            profile.setListUserRolesQuery(settings.database().userRoleQuery());
            profile.setListExtraPropsQuery(settings.database().extraPropsQuery());
            profile.setFindUserQuery(settings.database().findUserQuery());
            profile.setListUsersQuery(settings.database().userQuery());
            profile.setAuthenticateBadgeQuery(settings.database().badgeAuthQuery());

            // Ports are passed as strings. port2 defaults to 389 even when host2 is null, so a
            // secondary port is set whether or not a secondary host exists.
            profile.setLdapHost(settings.ldap().host1());
            profile.setLdapPort(Integer.toString(settings.ldap().port1()));
            profile.setSecondaryLdapHost(settings.ldap().host2());
            profile.setSecondaryLdapPort(Integer.toString(settings.ldap().port2()));
            profile.setProfileUsername(settings.ldap().connectionUsername());
            // Passes the secret config itself rather than a resolved password; it is null when no
            // password was configured.
            profile.setProfilePassword(settings.ldap().connectionPassword());

            // connectTimeout, readTimeout and pageSize are non-null after the LdapSettings
            // constructor, so these calls receive defaults 0, 60000 and 1000 when unset.
            profile.setConnectTimeout(settings.ldap().connectTimeout());
            profile.setReadTimeOut(settings.ldap().readTimeout());
            profile.setPageSize(settings.ldap().pageSize());
            profile.setReferral(settings.ldap().referral());
            profile.setSecurityProtocol(settings.ldap().securityProtocol());
            profile.setSecurityAuthentication(settings.ldap().authenticationType());
            profile.setUseSSL(settings.ldap().useSSL());
            profile.setAllowAnon(settings.ldap().allowAnon());

            // domain defaults to an empty string, which later yields an empty base and a bare "@"
            // automatic suffix.
            String domain = settings.ldap().domain();
            // StringUtils.split treats each character of "\\." as a separator, so the domain is
            // split at dots and also at backslashes, with runs of separators collapsed; for
            // example "corp.example.com" gives corp, example and com. An empty or blank domain
            // yields an empty array.
            String[] domainParts = StringUtils.split(StringUtils.trim(domain), "\\.");

            String suffix = settings.ldap().userSuffix();
            String prefix = settings.ldap().userPrefix();
            // Unboxing is safe since automaticSuffix defaults to true.
            boolean automaticSuffix = settings.ldap().automaticSuffix();

            // Stays empty when the domain has no parts, so in that case an unset userListBase
            // leaves the search base empty.
            String ldapBase = "";
            if (domainParts != null && domainParts.length > 0) {
                StringBuilder sb = new StringBuilder();
                // Turns each domain part into a DC component, joined by commas with none after the
                // last; corp, example, com becomes "DC=corp,DC=example,DC=com".
                for (int i = 0; i < domainParts.length; i++) {
                    sb.append("DC=");
                    sb.append(domainParts[i].trim());
                    if (i < domainParts.length - 1)
                        sb.append(",");
                }
                ldapBase = sb.toString();
            }

            // An explicit userListBase wins; a blank or empty one falls back to the base derived
            // from the domain.
            profile.setUserSearchBase(StringUtils.isBlank(settings.ldap().userListBase()) ? ldapBase : settings.ldap().userListBase());
            profile.setUserListFilter(settings.ldap().userListFilter());

            profile.setUserSearchFilter(settings.ldap().userSearchFilter());
            profile.setUserNameAttribute(settings.ldap().userNameAttribute());
            profile.setUserIdAttribute(settings.ldap().userIdAttribute());
            // The prefix can be null because userPrefix has no default.
            profile.setUsernamePrefix(prefix);
            // With "automaticSuffix", an empty suffix is replaced by "@" followed by the domain.
            profile.setUsernameSuffix(automaticSuffix && StringUtils.isEmpty(suffix) ? "@" + domain : suffix);
            // Unboxing is safe because the LdapSettings constructor defaults this flag to true.
            boolean usePrefixAndSuffixForGatewayUser = settings.ldap().usePrefixAndSuffixForGatewayUser();

            profile.setUsePrefixAndSuffixForGatewayUser(usePrefixAndSuffixForGatewayUser);

            // May be null, since extraUserAttributes has no default.
            profile.setExtraUserAttributes(settings.ldap().extraUserAttributes());

            profile.setSSOEnabled(settings.ldap().ssoEnabled());
            // A blank SSO domain falls back to the directory domain, which itself may be empty.
            profile.setSSODomain(StringUtils.isBlank(settings.ldap().ssoDomain()) ? domain : settings.ldap().ssoDomain());

            // Groups the five SASL values, all defaulted by the LdapSettings constructor, into one
            // config object for the authenticator.
            var saslConfig = SASLConfig.builder()
                    .setMechanism(settings.ldap().saslMechanism())
                    .setRealm(settings.ldap().saslRealm())
                    .setQualityOfProtection(settings.ldap().saslQualityOfProtection())
                    .setProtectionStrength(settings.ldap().saslProtectionStrength())
                    .setMutualAuthentication(settings.ldap().saslMutualAuthentication())
                    .build();

            profile.setSaslConfig(saslConfig);

            profile.setLegacyNamingEnabled(settings.ldap().legacyNamingEnabled());

            return profile;
        }

        /**
         * Returns the same React component for every component type, identified by the type id
         * literal.
         */
        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType componentType) {
            return Optional.of(new ReactComponentInfo("AD_DB_HYBRID", null));
        }

        /**
         * Records problems in the builder instead of throwing. Null settings produce one message
         * and stop; otherwise the database and LDAP parts are checked separately, each only when
         * present, so one missing part does not hide errors in the other.
         */
        @Override
        protected void validate(@Nullable ADtoDBHybridAuthPropertiesResource settings, ValidationErrors.Builder errors) {
            if (settings == null) {
                errors.addMessage("Settings cannot be null");
                return;
            }
            // Recorded as an error, but checking continues to the LDAP part even when database is
            // null.
            errors.requireNotNull("database", settings.database());

            if (settings.database() != null) {

                errors.requireNotBlank("database.datasource", settings.database().datasource());
                // Only when users are not listed from the directory: if either the find-user query
                // or the list-users query mentions useruuid in any case, both must mention it. For
                // example, findUserQuery contains "UserUUID" and userQuery does not, so an error
                // is added for userQuery only. A null query counts as not containing it.
                if (!settings.listUsersFromAD()) {
                    final String userUuid = "useruuid";

                    if ((StringUtils.containsIgnoreCase(settings.database().findUserQuery(), userUuid)
                            || StringUtils.containsIgnoreCase(settings.database().userQuery(), userUuid))) {
                        String message = "useruuid must be present in all user queries if defined in any user query.";
                        errors.checkField(StringUtils.containsIgnoreCase(settings.database().findUserQuery(), userUuid),
                                "findUserQuery", message);
                        errors.checkField(StringUtils.containsIgnoreCase(settings.database().userQuery(), userUuid),
                                "userQuery", message);
                    }
                }
            }

            // requireNotNull records the error, and the following block is skipped when ldap is
            // null so no LDAP accessor is called on it.
            LdapSettings ldap = settings.ldap();
            errors.requireNotNull("ldap", ldap);

            if (ldap != null) {
                errors.requireNotBlank("ldap.host1", ldap.host1());
                // userIdAttribute is non-null after the LdapSettings constructor, so only its name
                // needs checking.
                errors.requireNotBlank("ldap.userIdAttribute.name", ldap.userIdAttribute().name());

                // Reuses the extra-attribute checks of the plain directory user source, with
                // "ldap." as the field path prefix.
                ADAuthPropertiesResource.AuthType.checkExtraUserAttributes("ldap.", ldap.extraUserAttributes(), errors);

                // Check binary attributes
                Set<String> binaryAttrs = new HashSet<>();
                if (ldap.extraUserAttributes() != null) {
                    ldap.extraUserAttributes().stream()
                            .filter(ExtraLdapAttribute::binary)
                            .map(ExtraLdapAttribute::attribute)
                            .filter(Objects::nonNull)
                            .map(String::toLowerCase)
                            .forEach(binaryAttrs::add);
                }

                // Boolean.TRUE.equals treats a null binary flag as false instead of failing on
                // unboxing.
                if (Boolean.TRUE.equals(ldap.userIdAttribute().binary())) {
                    binaryAttrs.add(ldap.userIdAttribute().name().toLowerCase());
                }

                // Checks the user name attribute against the collected lower-case binary names
                // through the shared check.
                ADAuthPropertiesResource.AuthType.checkBinaryAttr("ldap.userNameAttribute",
                        ldap.userNameAttribute(), binaryAttrs, errors);

                // Runs the shared conflict check over the extra attributes and the id attribute,
                // passing null for its second argument.
                ADAuthPropertiesResource.AuthType.checkForConflictingAttributes(
                        ldap.extraUserAttributes(), null,
                        ldap.userIdAttribute(),
                        "ldap.", errors);

                // Checks the configured list base through the shared search-base check, passing
                // legacyNamingEnabled so that check can take that naming setting into account.
                ADAuthPropertiesResource.AuthType.checkSearchBase("ldap.userListBase",
                        ldap.userListBase(), errors, ldap.legacyNamingEnabled());
            }
        }
    }
}
