package com.garvozo.ignition.gateway.authentication.resources;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.authentication.impl.ActiveDirectoryUserSource;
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
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SecretReferenceProperty;
import com.garvozo.ignition.gateway.user.UserSourceExtensionPoint;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileConfig;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

/**
 * Settings specific to a single profile instance
 *
 * @param badgeAttribute                   The attribute used to lookup a user's badge, if a search filter is not defined
 * @param badgeSearchFilter                The LDAP query to use to search for a user's badge, if one is not found using
 *                                         the above attribute
 * @param connectionPassword               The password for the username
 * @param connectionUsername               The username for the ldap connection
 * @param connectTimeout                   Connection timeout to use when making an LDAP connection
 * @param domain                           Specific domain to associate with the profile (optional)
 * @param emailAttribute                   Attribute containing email address, defaults to <tt>mail</tt>
 * @param extraUserAttributes              Additional user attributes that are queried.
 * @param fullNameAttribute                User attribute containing first and last name
 * @param readTimeout                      Read timeout to use when making an LDAP connection
 * @param groupRoleAttribute               Attribute used to find a group
 * @param host1                            The first choice for the LDAP host
 * @param host2                            The second choice for the LDAP host
 * @param nestedGroups                     Check against group rules for nested groups
 * @param pageSize                         Custom page size for AD queries
 * @param phoneAttribute                   User attribute containing phone number(s)
 * @param port1                            LDAP port associated with <tt>host1</tt>
 * @param port2                            LDAP port associated with <tt>host2</tt>
 * @param roleIdAttribute                  Attribute used to lookup a user's role ID
 * @param roleNameAttribute                Attribute used to lookup a user's role name
 * @param roleSearchBase                   <tt>baseDN</tt> to use when searching for roles
 * @param roleSearchFilter                 Search path to use when looking for roles
 * @param smsAttribute                     User attribute containing SMS number(s)
 * @param ssoDomain                        Domain to be appended to incoming webSSO usernames
 * @param ssoEnabled                       A flag describing whether webSSO support should be enabled
 * @param useSSL                           Whether to use SSL/TLS to communicate with the AD server
 * @param userIdAttribute                  Attribute used for finding a user's ID
 * @param userListFilter                   Additional filter string that can be used when getting lists of users.
 * @param userNameAttribute                Attribute used for finding a user's name
 * @param userPrefix                       Additional prefix to be added to incomming web SSO usernames
 * @param userRoleAttribute                Specific attribute to look in to find roles
 * @param userSearchBase                   <tt>baseDN</tt> to use when searching for users
 * @param userSearchFilter                 Search path to use when looking for users
 * @param userSuffix                       Additional suffix to be added to incoming web SSO usernames
 * @param automaticSuffix                  When <tt>true</tt>, put a suffix associated with the passed domain
 * @param usePrefixAndSuffixForGatewayUser When <tt>true</tt>, prepend and append the user prefix and user suffix
 * @param securityProtocol                 The security protocol used to communicate with the AD server
 * @param authenticationType               The authentication type used with the AD server
 * @param saslMechanism                    A space delimited list of preferred SASL mechanisms, in order.
 * @param saslRealm                        The Kerberos realm to use in SASL authentication
 * @param saslQualityOfProtection          A prioritized, comma-delimited string of the values "auth", "auth-int" and
 *                                         "auth-conf".
 * @param saslProtectionStrength           A prioritized, comma-delimited string of the values "high", "medium" and "low"
 * @param saslMutualAuthentication         Require both client and server to authenticate each other (Default: false)
 * @param referral                         What to do with LDAP referrals
 * @param allowAnon                        Whether to include support for "anon/anon" bypass
 * @param legacyNamingEnabled              If the flag is set to true, distinguished names are parsed with legacy naming.
 */
public record ADAuthPropertiesResource(
        @DescriptionKey("ADAuthPropertiesResource.Domain.Desc") String domain,
        @DescriptionKey("ADAuthPropertiesResource.ConnectionUsername.Desc") String connectionUsername,
        @DescriptionKey("ADAuthPropertiesResource.ConnectionPassword.Desc") SecretConfig connectionPassword,

        @DescriptionKey("ADAuthPropertiesResource.Host1.Desc")
        @Required String host1,
        @DescriptionKey("ADAuthPropertiesResource.Port1.Desc")
        @DefaultValue("389")
        @Minimum("0")
        Integer port1,
        @DescriptionKey("ADAuthPropertiesResource.Host2.Desc") String host2,
        @DescriptionKey("ADAuthPropertiesResource.Port2.Desc")
        @DefaultValue("389")
        @Minimum("0")
        Integer port2,
        @DescriptionKey("ADAuthPropertiesResource.UseSSL.Desc")
        @DefaultValue("false")
        Boolean useSSL,

        @DescriptionKey("ADAuthPropertiesResource.SSOEnabled.Desc")
        @DefaultValue("false")
        Boolean ssoEnabled,
        @DescriptionKey("ADAuthPropertiesResource.SSODomain.Desc") String ssoDomain,
        @DescriptionKey("ADAuthPropertiesResource.UserPrefix.Desc") String userPrefix,
        @DescriptionKey("ADAuthPropertiesResource.UserSuffix.Desc") String userSuffix,
        @DescriptionKey("ADAuthPropertiesResource.AutomaticSuffix.Desc")
        @DefaultValue("true")
        Boolean automaticSuffix,
        @DescriptionKey("ADAuthPropertiesResource.UsePrefixAndSuffixForGatewayUser.Desc")
        @DefaultValue("true")
        Boolean usePrefixAndSuffixForGatewayUser,

        @DescriptionKey("ADAuthPropertiesResource.UserSearchBase.Desc") String userSearchBase,
        @DescriptionKey("ADAuthPropertiesResource.UserSearchFilter.Desc")
        @DefaultValue("(&(objectClass=user)(sAMAccountName={0}))")
        String userSearchFilter,
        @DescriptionKey("ADAuthPropertiesResource.UserListFilter.Desc")
        @DefaultValue("(&(objectClass=user)(!(objectClass=computer)))")
        String userListFilter,
        @DescriptionKey("ADAuthPropertiesResource.UserNameAttribute.Desc")
        @DefaultValue("sAMAccountName")
        String userNameAttribute,
        @DescriptionKey("ADAuthPropertiesResource.UserIdAttribute.desc")
        @DefaultValue("{\"name\":\"objectGUID\",\"binary\":true}")
        LdapAttribute userIdAttribute,
        @DescriptionKey("ADAuthPropertiesResource.UserRoleAttribute.Desc")
        @DefaultValue("memberOf")
        String userRoleAttribute,

        @DescriptionKey("ADAuthPropertiesResource.NestedGroups.Desc")
        @DefaultValue("true")
        Boolean nestedGroups,

        @DescriptionKey("ADAuthPropertiesResource.GroupRoleAttribute.Desc")
        @DefaultValue("memberOf")
        String groupRoleAttribute,
        @DescriptionKey("ADAuthPropertiesResource.RoleNameAttribute.Desc")
        @DefaultValue("cn")
        String roleNameAttribute,
        @DescriptionKey("ADAuthPropertiesResource.RoleIdAttribute.Desc")
        @DefaultValue("{\"name\":\"objectGUID\",\"binary\":true}")
        LdapAttribute roleIdAttribute,

        @DescriptionKey("ADAuthPropertiesResource.FullNameAttribute.Desc")
        @DefaultValue("name")
        String fullNameAttribute,
        @DescriptionKey("ADAuthPropertiesResource.PhoneAttribute.Desc")
        @DefaultValue("telephoneNumber")
        String phoneAttribute,
        @DescriptionKey("ADAuthPropertiesResource.EmailAttribute.Desc")
        @DefaultValue("mail")
        String emailAttribute,
        @DescriptionKey("ADAuthPropertiesResource.SmsAttribute.Desc")
        @DefaultValue("mobile")
        String smsAttribute,
        @DescriptionKey("ADAuthPropertiesResource.BadgeAttribute.Desc")
        String badgeAttribute,

        // Conneciton Options
        @DescriptionKey("ADAuthPropertiesResource.ConnectTimeout.Desc") Long connectTimeout, //0L
        @DescriptionKey("ADAuthPropertiesResource.ReadTimeout.Desc")
        @DefaultValue("60000")
        Long readTimeout,
        @DescriptionKey("ADAuthPropertiesResource.PageSize.Desc")
        @DefaultValue("1000")
        @Minimum("1")
        Integer pageSize,

        @DescriptionKey("ADAuthPropertiesResource.RoleSearchBase.Desc") String roleSearchBase,
        @DescriptionKey("ADAuthPropertiesResource.RoleSearchFilter.Desc")
        @DefaultValue("(objectClass=group)")
        String roleSearchFilter,
        @DescriptionKey("ADAuthPropertiesResource.BadgeSearchFilter.Desc") String badgeSearchFilter,

        @DescriptionKey("ADAuthPropertiesResource.AllowAnon.Desc")
        @DefaultValue("false")
        Boolean allowAnon,
        @DescriptionKey("ADAuthPropertiesResource.SecurityProtocol.Desc")
        @DefaultValue("AUTO")
        LDAPHelper.ProtocolType securityProtocol,
        @DescriptionKey("ADAuthPropertiesResource.AuthenticationType.Desc")
        @DefaultValue("AUTO")
        LDAPHelper.AuthType authenticationType,
        @DescriptionKey("ADAuthPropertiesResource.SaslMechanism.Desc")
        @DefaultValue("DIGEST-MD5 CRAM-MD5")
        String saslMechanism,
        @DescriptionKey("ADAuthPropertiesResource.SaslRealm.Desc") String saslRealm,
        @DescriptionKey("ADAuthPropertiesResource.SaslQualityOfProtection.Desc")
        @DefaultValue("auth-conf,auth-int,auth")
        String saslQualityOfProtection,
        @DescriptionKey("ADAuthPropertiesResource.SaslProtectionStrength.Desc")
        @DefaultValue("high,medium,low")
        String saslProtectionStrength,
        @DescriptionKey("ADAuthPropertiesResource.SaslMutualAuthentication.Desc")
        @DefaultValue("false")
        Boolean saslMutualAuthentication,
        @DescriptionKey("ADAuthPropertiesResource.Referral.Desc")
        @DefaultValue("FOLLOW")
        LDAPHelper.ReferralType referral,
        @DescriptionKey("ADAuthPropertiesResource.ExtraUserAttributes.Desc")
        @ListType(ExtraLdapAttribute.class)
        List<ExtraLdapAttribute> extraUserAttributes,
        @DefaultValue("false")
        @TitleKey("ADAuthPropertiesResource.LegacyNamingEnabled.Name")
        @DescriptionKey("ADAuthPropertiesResource.LegacyNamingEnabled.Desc")
        Boolean legacyNamingEnabled
) {

    public static final String EXTENSION_POINT_TYPE = "ADEASY";
    private static final LoggerEx LOG = LoggerEx.newBuilder().build(ADAuthPropertiesResource.class);
    // All-null settings; the compact constructor turns every null into its documented default, so
    // this instance carries the same defaults the annotations advertise. badgeAttribute,
    // badgeSearchFilter, host2, connectionPassword and extraUserAttributes stay null.
    private static final ADAuthPropertiesResource DEFAULT = new ADAuthPropertiesResource(null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null);

    // Each default here must match the @DefaultValue on its component, so that omitted fields and
    // explicit nulls give the same result. Fields without a default (host1, host2, badge fields,
    // connectionPassword, extraUserAttributes) remain null and are handled downstream.
    public ADAuthPropertiesResource {
        if (domain == null) domain = "";
        if (connectionUsername == null) connectionUsername = "";
        if (port1 == null) port1 = 389;
        if (port2 == null) port2 = 389;
        if (useSSL == null) useSSL = false;
        if (ssoEnabled == null) ssoEnabled = false;
        if (ssoDomain == null) ssoDomain = "";
        if (userPrefix == null) userPrefix = "";
        if (userSuffix == null) userSuffix = "";
        if (automaticSuffix == null) automaticSuffix = true;
        if (usePrefixAndSuffixForGatewayUser == null) usePrefixAndSuffixForGatewayUser = true;
        if (userSearchBase == null) userSearchBase = "";
        if (userSearchFilter == null) userSearchFilter = "(&(objectClass=user)(sAMAccountName={0}))";
        if (userListFilter == null) userListFilter = "(&(objectClass=user)(!(objectClass=computer)))";
        if (userNameAttribute == null) userNameAttribute = "sAMAccountName";
        if (userIdAttribute == null) userIdAttribute = new LdapAttribute("objectGUID", true);
        if (userRoleAttribute == null) userRoleAttribute = "memberOf";
        if (nestedGroups == null) nestedGroups = true;
        if (groupRoleAttribute == null) groupRoleAttribute = "memberOf";
        if (roleNameAttribute == null) roleNameAttribute = "cn";
        if (roleIdAttribute == null) roleIdAttribute = new LdapAttribute("objectGUID", true);
        if (fullNameAttribute == null) fullNameAttribute = "name";
        if (phoneAttribute == null) phoneAttribute = "telephoneNumber";
        if (emailAttribute == null) emailAttribute = "mail";
        if (smsAttribute == null) smsAttribute = "mobile";
        // Zero is the value used when no connect timeout is given; it has no @DefaultValue
        // annotation, unlike the read timeout.
        if (connectTimeout == null) connectTimeout = 0L;
        if (readTimeout == null) readTimeout = 60000L;
        if (pageSize == null) pageSize = 1000;
        if (roleSearchBase == null) roleSearchBase = "";
        if (roleSearchFilter == null) roleSearchFilter = "(objectClass=group)";
        if (allowAnon == null) allowAnon = false;
        if (securityProtocol == null) securityProtocol = LDAPHelper.ProtocolType.AUTO;
        if (authenticationType == null) authenticationType = LDAPHelper.AuthType.AUTO;
        if (saslMechanism == null) saslMechanism = "DIGEST-MD5 CRAM-MD5";
        if (saslRealm == null) saslRealm = "";
        if (saslQualityOfProtection == null) saslQualityOfProtection = "auth-conf,auth-int,auth";
        if (saslProtectionStrength == null) saslProtectionStrength = "high,medium,low";
        if (saslMutualAuthentication == null) saslMutualAuthentication = false;
        if (referral == null) referral = LDAPHelper.ReferralType.FOLLOW;
        // Wrapped so the record cannot be changed through its accessor; a null list stays null,
        // and callers below check for that.
        if (extraUserAttributes != null) extraUserAttributes = Collections.unmodifiableList(extraUserAttributes);
        if (legacyNamingEnabled == null) legacyNamingEnabled = false;
    }

    // Registers this record as the settings type for the "ADEASY" user source and builds
    // ActiveDirectoryUserSource profiles from it.
    public static class AuthType extends UserSourceExtensionPoint<ADAuthPropertiesResource> {

        public AuthType() {
            super(EXTENSION_POINT_TYPE, ADAuthPropertiesResource.class);
            // Exposes connectionPassword as a secret reference. The update function must rebuild
            // the record with every component in declaration order, so any component added to the
            // record has to be added here too, or the arguments shift.
            addReferenceProperty(
                            "connectionPassword",
                            SecretReferenceProperty.<ADAuthPropertiesResource>builder()
                                    .setGetSecretConfigFunction(ADAuthPropertiesResource::connectionPassword)
                                    .setUpdateSecretConfigFunction((resource, secret) -> new ADAuthPropertiesResource(
                                            resource.domain(),
                                            resource.connectionUsername(),
                                            secret,
                                            resource.host1(),
                                            resource.port1(),
                                            resource.host2(),
                                            resource.port2(),
                                            resource.useSSL(),
                                            resource.ssoEnabled(),
                                            resource.ssoDomain(),
                                            resource.userPrefix(),
                                            resource.userSuffix(),
                                            resource.automaticSuffix(),
                                            resource.usePrefixAndSuffixForGatewayUser(),
                                            resource.userSearchBase(),
                                            resource.userSearchFilter(),
                                            resource.userListFilter(),
                                            resource.userNameAttribute(),
                                            resource.userIdAttribute(),
                                            resource.userRoleAttribute(),
                                            resource.nestedGroups(),
                                            resource.groupRoleAttribute(),
                                            resource.roleNameAttribute(),
                                            resource.roleIdAttribute(),
                                            resource.fullNameAttribute(),
                                            resource.phoneAttribute(),
                                            resource.emailAttribute(),
                                            resource.smsAttribute(),
                                            resource.badgeAttribute(),
                                            resource.connectTimeout(),
                                            resource.readTimeout(),
                                            resource.pageSize(),
                                            resource.roleSearchBase(),
                                            resource.roleSearchFilter(),
                                            resource.badgeSearchFilter(),
                                            resource.allowAnon(),
                                            resource.securityProtocol(),
                                            resource.authenticationType(),
                                            resource.saslMechanism(),
                                            resource.saslRealm(),
                                            resource.saslQualityOfProtection(),
                                            resource.saslProtectionStrength(),
                                            resource.saslMutualAuthentication(),
                                            resource.referral(),
                                            resource.extraUserAttributes(),
                                            resource.legacyNamingEnabled())).build());
        }

        /**
         * New profiles of this type start from a bare profile config carrying only the type id.
         */
        @Override
        public Optional<? extends ExtensionPointProfileConfig> defaultProfile() {
            return Optional.of(new UserSourceProfileConfig(EXTENSION_POINT_TYPE));
        }

        @Override
        public Optional<ADAuthPropertiesResource> defaultSettings() {
            return Optional.of(DEFAULT);
        }

        @Override
        public UserSourceProfile createNewProfile(
                GatewayContext context,
                DecodedResource<ExtensionPointConfig<UserSourceProfileConfig, ?>> resource) {
            // A profile cannot be built without settings, so missing settings fail fast with the
            // profile name in the message.
            ADAuthPropertiesResource settings = getSettings(resource.config())
                    .orElseThrow(() -> new IllegalStateException(
                            "User source configuration missing for profile: " + resource.name()));
            String profileName = resource.name();
            UserSourceProfileKernel kernel = createKernel(profileName, resource.config().profile(), context);
            ActiveDirectoryUserSource profile = new ActiveDirectoryUserSource(kernel);

            profile.setProfileUsername(settings.connectionUsername());
            profile.setProfilePassword(settings.connectionPassword());
            profile.setLdapHost(settings.host1());
            // The port setters take strings; port1 and port2 are never null here because the
            // constructor defaults them to 389.
            profile.setLdapPort(Integer.toString(settings.port1()));
            profile.setSecondaryLdapHost(settings.host2());
            profile.setSecondaryLdapPort(Integer.toString(settings.port2()));
            profile.setSecurityProtocol(settings.securityProtocol());
            profile.setSecurityAuthentication(settings.authenticationType());
            profile.setUseSSL(settings.useSSL());
            profile.setAllowAnon(settings.allowAnon());
            profile.setConnectTimeout(settings.connectTimeout());
            profile.setReadTimeout(settings.readTimeout());
            profile.setPageSize(settings.pageSize());
            profile.setReferral(settings.referral());

            String domain = settings.domain();

            // Splits the trimmed domain on literal dots; StringUtils.split drops empty tokens, so
            // "corp..example.com" yields three parts, and a null or blank domain yields null or an
            // empty array, leaving ldapBase empty.
            String[] domainParts = StringUtils.split(StringUtils.trim(domain), "\\.");
            String suffix = settings.userSuffix();
            String prefix = settings.userPrefix();
            boolean automaticSuffix = settings.automaticSuffix();

            // Stays empty when the domain has no usable parts; the search-base fallbacks below
            // then receive an empty base.
            String ldapBase = "";
            if (domainParts != null && domainParts.length > 0) {
                StringBuilder sb = new StringBuilder();
                // Builds a base DN with one DC component per domain label, comma-joined with no
                // trailing comma. For example, "corp.example.com" becomes
                // "DC=corp,DC=example,DC=com".
                for (int i = 0; i < domainParts.length; i++) {
                    sb.append("DC=");
                    sb.append(domainParts[i].trim());
                    if (i < domainParts.length - 1) {
                        sb.append(",");
                    }
                }
                ldapBase = sb.toString();
            }

            profile.setUsernamePrefix(prefix);
            // The automatic suffix applies only when automaticSuffix is true and no explicit
            // suffix is set; an explicit suffix always wins. With domain "corp.example.com" the
            // suffix becomes "@corp.example.com". The untrimmed domain is used here, unlike the DN
            // built above, and an empty domain yields a bare "@".
            profile.setUsernameSuffix(automaticSuffix && StringUtils.isEmpty(suffix) ? "@" + domain : suffix);

            boolean usePrefixAndSuffixForGatewayUser = settings.usePrefixAndSuffixForGatewayUser();
            profile.setUsePrefixAndSuffixForGatewayUser(usePrefixAndSuffixForGatewayUser);
            // A blank user search base falls back to the base derived from the domain, which is
            // empty when no domain is set.
            profile.setUserSearchBase(StringUtils.isBlank(settings.userSearchBase())
                    ? ldapBase
                    : settings.userSearchBase());

            // if no roles base is set,
            // just use the ldap base for locating roles
            profile.setRoleSearchBase(StringUtils.isBlank(settings.roleSearchBase())
                    ? ldapBase
                    : settings.roleSearchBase());

            profile.setUserSearchFilter(settings.userSearchFilter());
            profile.setUserListFilter(settings.userListFilter());
            profile.setUserNameAttribute(settings.userNameAttribute());
            profile.setUserIdAttribute(settings.userIdAttribute());
            profile.setPhoneAttribute(settings.phoneAttribute());
            profile.setEmailAttribute(settings.emailAttribute());
            profile.setSmsAttribute(settings.smsAttribute());
            profile.setUserRoleAttribute(settings.userRoleAttribute());
            profile.setGroupRoleAttribute(settings.groupRoleAttribute());
            profile.setNestedGroups(settings.nestedGroups());
            profile.setRoleNameAttribute(settings.roleNameAttribute());
            profile.setRoleIdAttribute(settings.roleIdAttribute());
            profile.setFullNameAttribute(settings.fullNameAttribute());
            profile.setBadgeAttribute(settings.badgeAttribute());
            profile.setRoleSearchFilter(settings.roleSearchFilter());
            profile.setBadgeSearchFilter(settings.badgeSearchFilter());
            profile.setExtraUserAttributes(settings.extraUserAttributes());
            profile.setSSOEnabled(settings.ssoEnabled());
            // Reads the record fields directly rather than through the accessors; a blank SSO
            // domain falls back to the profile domain as typed, untrimmed.
            profile.setSSODomain(StringUtils.isBlank(settings.ssoDomain) ? domain : settings.ssoDomain);

            // set SASL properties
            SASLConfig saslConfig = SASLConfig.builder()
                    .setMechanism(settings.saslMechanism())
                    .setRealm(settings.saslRealm())
                    .setQualityOfProtection(settings.saslQualityOfProtection())
                    .setProtectionStrength(settings.saslProtectionStrength())
                    .setMutualAuthentication(settings.saslMutualAuthentication())
                    .build();
            profile.setSaslConfig(saslConfig);
            profile.setLegacyNamingEnabled(settings.legacyNamingEnabled());

            return profile;
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // The same React component is returned for every component type.
            return Optional.of(new ReactComponentInfo(EXTENSION_POINT_TYPE, null));
        }

        @Override
        protected void validate(@Nullable ADAuthPropertiesResource settings, ValidationErrors.Builder errors) {
            // Validation can receive null settings; report it and stop, since every later check
            // dereferences settings.
            if (settings == null) {
                errors.addMessage("Settings cannot be null");
                return;
            }
            errors.requireNotBlank("host1", settings.host1());
            // userIdAttribute and roleIdAttribute are never null after construction, so only their
            // names need checking.
            errors.requireNotBlank("userIdAttribute.name", settings.userIdAttribute().name());
            errors.requireNotBlank("roleIdAttribute.name", settings.roleIdAttribute().name());

            checkExtraUserAttributes("", settings.extraUserAttributes(), errors);

            // Lower-cased names of every attribute marked binary, so the per-field checks below
            // compare names case-insensitively, as LDAP attribute names are.
            Set<String> binaryAttrs = new HashSet<>();

            // populate binaryAttrs
            if (settings.extraUserAttributes() != null) {
                settings.extraUserAttributes().stream()
                        .filter(ExtraLdapAttribute::binary)
                        .map(ExtraLdapAttribute::attribute)
                        .filter(Objects::nonNull)
                        .map(String::toLowerCase)
                        .forEach(binaryAttrs::add);
            }

            // Boolean.TRUE.equals treats a null binary flag as false.
            if (Boolean.TRUE.equals(settings.userIdAttribute().binary())) {
                binaryAttrs.add(settings.userIdAttribute().name().toLowerCase());
            }
            if (Boolean.TRUE.equals(settings.roleIdAttribute().binary())) {
                binaryAttrs.add(settings.roleIdAttribute().name().toLowerCase());
            }

            // Fields that are read as text must not name an attribute declared binary anywhere in
            // this configuration.
            checkBinaryAttr("badgeAttribute", settings.badgeAttribute(), binaryAttrs, errors);
            checkBinaryAttr("emailAttribute", settings.emailAttribute(), binaryAttrs, errors);
            checkBinaryAttr("fullNameAttribute", settings.fullNameAttribute(), binaryAttrs, errors);
            checkBinaryAttr("groupRoleAttribute", settings.groupRoleAttribute(), binaryAttrs, errors);
            checkBinaryAttr("phoneAttribute", settings.phoneAttribute(), binaryAttrs, errors);
            checkBinaryAttr("roleNameAttribute", settings.roleNameAttribute(), binaryAttrs, errors);
            checkBinaryAttr("smsAttribute", settings.smsAttribute(), binaryAttrs, errors);
            checkBinaryAttr("userNameAttribute", settings.userNameAttribute(), binaryAttrs, errors);
            checkBinaryAttr("userRoleAttribute", settings.userRoleAttribute(), binaryAttrs, errors);

            checkForConflictingAttributes(settings.extraUserAttributes(), settings.roleIdAttribute(),
                    settings.userIdAttribute(), "", errors);

            // Both search bases are checked with the same legacy-naming mode the profile will use
            // at runtime.
            checkSearchBase("roleSearchBase", settings.roleSearchBase(), errors, settings.legacyNamingEnabled());
            checkSearchBase("userSearchBase", settings.userSearchBase(), errors, settings.legacyNamingEnabled());
        }

        /**
         * Reports any attribute name, compared case-insensitively, that is configured with
         * conflicting binary or multi-valued flags among the extra attributes and the user and
         * role id attributes. fieldPrefix is prepended to every field path so this can serve
         * nested forms.
         */
        static void checkForConflictingAttributes(
                List<ExtraLdapAttribute> extraUserAttributes,
                LdapAttribute roleIdAttribute,
                LdapAttribute userIdAttribute,
                String fieldPrefix,
                ValidationErrors.Builder errors) {

            // Shared by every check in this call, so each field and message pair is reported at
            // most once. For example, one binary mismatch between extra attributes 0 and 1 is
            // found from both sides but reported once per index.
            Set<Pair<String, String>> fieldMessagePairs = new HashSet<>();

            // Check for configuration conflicts for attributes.
            // Attributes cannot be both binary and non-binary, nor both multi-valued and single-valued.
            // This loops over extra attributes and compares them with each other and with the id attributes.
            if (extraUserAttributes != null) {
                // Comparing each entry against all entries, including itself, is harmless because
                // an entry never conflicts with itself; each conflicting pair is seen twice, and
                // the set collapses the repeats.
                for (int idx = 0; idx < extraUserAttributes.size(); idx++) {
                    var extraAttr = extraUserAttributes.get(idx);
                    String currentAttr = extraAttr.attribute();
                    String binaryMsg = String.format("The LDAP attribute '%s' cannot be both binary "
                                                     + "and non-binary at the same time.", currentAttr);
                    String multiValuedMsg = String.format("The LDAP attribute '%s' cannot be both multi-valued "
                                                          + "and single-valued at the same time.", currentAttr);

                    // Both sides are flagged, so the user can see which two fields disagree.
                    if (userIdAttribute != null && StringUtils.equalsIgnoreCase(currentAttr, userIdAttribute.name())) {
                        if (userIdAttribute.binary() != extraAttr.binary()) {

                            // Highlight problems for both, given enough visibility to let users know which is the offender
                            addFieldError(fieldPrefix + "extraUserAttributes[" + idx + "]",
                                    binaryMsg, fieldMessagePairs, errors);
                            addFieldError(fieldPrefix + "userIdAttribute", binaryMsg, fieldMessagePairs, errors);
                        }
                    }

                    if (roleIdAttribute != null && StringUtils.equalsIgnoreCase(currentAttr, roleIdAttribute.name())) {
                        if (roleIdAttribute.binary() != extraAttr.binary()) {

                            // Highlight problems for both, given enough visibility to let users know which is the offender
                            addFieldError(fieldPrefix + "extraUserAttributes[" + idx + "]", binaryMsg,
                                    fieldMessagePairs, errors);
                            addFieldError(fieldPrefix + "roleIdAttribute", binaryMsg, fieldMessagePairs, errors);
                        }
                    }

                    // Check for conflicts throughout the extra attributes list
                    for (int jdx = 0; jdx < extraUserAttributes.size(); jdx++) { // Need idx
                        var a = extraUserAttributes.get(jdx);
                        if (StringUtils.equalsIgnoreCase(a.attribute(), currentAttr)) {
                            if (a.binary() != extraAttr.binary()) {
                                addFieldError(fieldPrefix + "extraUserAttributes[" + jdx + "]", binaryMsg,
                                        fieldMessagePairs, errors);
                            }
                        }
                    }

                    for (int jdx = 0; jdx < extraUserAttributes.size(); jdx++) { // Need idx
                        var a = extraUserAttributes.get(jdx);
                        if (StringUtils.equalsIgnoreCase(a.attribute(), currentAttr)) {
                            if (a.multiValued() != extraAttr.multiValued()) {
                                addFieldError(fieldPrefix + "extraUserAttributes[" + jdx + "]", multiValuedMsg,
                                        fieldMessagePairs, errors);
                            }
                        }
                    }
                }
            }

            // Check for conflicts between user and role id attributes with each other.
            if (roleIdAttribute != null && userIdAttribute != null
                && StringUtils.equalsIgnoreCase(roleIdAttribute.name(), userIdAttribute.name())) {
                // Both fields are flagged when they name the same attribute with different binary
                // flags; names that differ only in case count as the same attribute.
                if (userIdAttribute.binary() != roleIdAttribute.binary()) {
                    String binaryMsg = String.format("The LDAP attribute '%s' cannot be "
                                                     + "both binary and non-binary at the same time.",
                            userIdAttribute.name());
                    addFieldError(fieldPrefix + "roleIdAttribute", binaryMsg, fieldMessagePairs, errors);
                    addFieldError(fieldPrefix + "userIdAttribute", binaryMsg, fieldMessagePairs, errors);
                }
            }
        }

        /**
         * The purpose of this method is to dedupe fields for user attributes.
         * This prevents the self-conflicting errors of having a binary user id attribute be reported both for conflicting
         * with extra attributes, and conflicting with the role id attribute.
         * <p>
         * fieldMsgPairs is the set of field-name/message pairs that we should not report duplicates of.
         * If the pair is not present, we report a new checkField error.
         * This data is local to the checkForConflictingAttributes function, and will not persist across calls.
         */
        private static void addFieldError(String fieldName, String msg, Set<Pair<String, String>> fieldMsgPairs,
                                          ValidationErrors.Builder errors) {
            // The message is lower-cased before use as a key, so messages that differ only in the
            // case of the attribute name count as duplicates. For example, "ObjectGUID" and
            // "objectguid" give one error per field.
            Pair<String, String> pair = Pair.of(fieldName, msg.toLowerCase());
            if (fieldMsgPairs.add(pair)) {
                errors.checkField(false, fieldName, msg);
            }
        }

        // Helper to reduce boilerplate in verifying common binary attributes
        static void checkBinaryAttr(String field, String attr, Set<String> binaryAttrs,
                                    ValidationErrors.Builder errors) {
            // A null attribute means the field is unused, so there is nothing to check.
            if (attr != null) {
                String msg = String.format(
                        "The LDAP attribute '%s' cannot be used since it is a binary attribute and not supported for this field.",
                        attr);
                // Passes only when the attribute, lower-cased, is not in the set of binary
                // attributes.
                errors.checkField(!binaryAttrs.contains(attr.toLowerCase()), field, msg);
            }
        }

        /**
         * Checks with legacy naming disabled.
         */
        static void checkSearchBase(String fieldName, String searchBase, ValidationErrors.Builder errors) {
            checkSearchBase(fieldName, searchBase, errors, false);
        }

        /**
         * Adds a field error when the search base cannot be parsed as a whole, and one error per
         * entry that fails to parse as a name, giving that entry's index. A blank base is valid.
         */
        static void checkSearchBase(String fieldName, String searchBase, ValidationErrors.Builder errors,
                                    boolean legacyNamingEnabled) {
            // Since search bases are optional, then a null or blank searchBase is already valid,
            // so we can just exit early
            if (StringUtils.isBlank(searchBase)) {
                return;
            }

            String[] baseEntries;
            try {
                // A failure to parse the whole pattern stops further checks, since there are no
                // entries left to examine.
                baseEntries = LDAPHelper.parseBasePatternString(searchBase);
            } catch (Exception e) {
                String message = String.format("The search base '%s' is not a valid distinguished name.", searchBase);
                // Logged only at debug; the user sees the field message, and the exception is kept
                // for diagnosis.
                LOG.debug(message, e);
                errors.addFieldMessage(fieldName, message);
                return;
            }

            if (baseEntries != null) {
                // Parsing continues after a bad entry, so every invalid entry is reported in one
                // pass.
                for (int i = 0; i < baseEntries.length; i++) {
                    var baseEntry = baseEntries[i];
                    try {
                        LDAPHelper.parseName(baseEntry, legacyNamingEnabled);
                    } catch (Exception e) {
                        String message = String.format(
                                "The search base '%s' at position %d is not a valid distinguished name "
                                + "with legacy naming %s.", baseEntry, i, legacyNamingEnabled ? "enabled" : "disabled"
                        );

                        LOG.debug(message, e);
                        errors.addFieldMessage(fieldName, message);
                    }
                }
            }
        }

        /**
         * Flags every extra attribute with a null or blank name, using its index in the field
         * path, for example "extraUserAttributes[2].attribute".
         */
        static void checkExtraUserAttributes(String fieldPrefix, List<ExtraLdapAttribute> attrs,
                                             ValidationErrors.Builder errors) {
            if (attrs != null) {
                for (int i = 0; i < attrs.size(); i++) {
                    var attr = attrs.get(i);
                    String attrName = attr.attribute();
                    String fieldName = fieldPrefix + "extraUserAttributes[" + i + "].attribute";
                    if (StringUtils.isBlank(attrName)) {
                        errors.addFieldMessage(fieldName, "Attribute name cannot be blank.");
                    }
                }
            }
        }
    }
}
