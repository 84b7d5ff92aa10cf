/*
 * Defines the stored settings for an Active Directory user source of type ADHYBRID, together with
 * the extension point that registers, validates and instantiates it. Compact constructors on both
 * records replace null inputs with fallbacks, so settings decoded with missing fields still carry
 * usable values. AuthType connects the record to the gateway. It exposes the connection password
 * as a secret reference and supplies default settings and a default profile config. It checks
 * settings in validate. In createNewProfile it copies every value onto a new
 * ADInternalHybridUserSource, deriving the search base, username suffix and SSO domain from the
 * domain when those are left blank. Because both records are immutable, any change, such as a new
 * secret, builds a fresh record.
 */
package com.garvozo.ignition.gateway.authentication.resources;

import com.garvozo.ignition.gateway.authentication.impl.ADInternalHybridUserSource;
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
import org.jspecify.annotations.Nullable;

/// Settings resource for the ACTIVE_DIRECTORY Hybrid system.
public record ADHybridPropertiesResource(
        @DescriptionKey("ADHybridPropertiesResource.LDAP.Desc")
        @Required
        LdapSettings ldap,
        @DescriptionKey("ADHybridPropertiesResource.ListUsersFromAD.Desc")
        @DefaultValue("true")
        Boolean listUsersFromAD,
        @DescriptionKey("ADHybridPropertiesResource.PopulateUsersOnDemand.Desc")
        @DefaultValue("false")
        Boolean populateUsersOnDemand)
{
    /**
     * Used three ways: as the extension point id passed to the superclass, as the type of the
     * default profile config, and as the key of the React UI component. Changing it affects all
     * three together.
     */
    public static final String EXTENSION_POINT_TYPE = "ADHYBRID";

    /**
     * Starts from nulls so that the compact constructors fill in every fallback. listUsersFromAD
     * becomes true and populateUsersOnDemand becomes false. The nested LDAP settings get their own
     * defaults, except host1, host2, connectionPassword and extraUserAttributes, which stay null
     * because no fallback exists for them.
     */
    private static final ADHybridPropertiesResource DEFAULT = new ADHybridPropertiesResource(LdapSettings.DEFAULT, null, null);

    // ------------------------------------------------------------------------------------------
    // Compact Constructor for argument defaults
    // ------------------------------------------------------------------------------------------

    public ADHybridPropertiesResource {
        // A missing value means "list users from the directory", which matches the
        // @DefaultValue("true") annotation on the component. Direct constructor calls and decoded
        // settings therefore agree.
        if (listUsersFromAD == null) {
            listUsersFromAD = true;
        }

        // Mirrors the @DefaultValue("false") annotation, so on-demand population stays off unless
        // it is set explicitly.
        if (populateUsersOnDemand == null) {
            populateUsersOnDemand = false;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Nested types
    // ------------------------------------------------------------------------------------------

    public record LdapSettings(
            @DescriptionKey("ADHybridPropertiesResource.Domain.Desc")
            String domain,
            @DescriptionKey("ADHybridPropertiesResource.Host1.Desc")
            @Required
            String host1,
            @DescriptionKey("ADHybridPropertiesResource.Port1.Desc")
            @DefaultValue("389")
            @Minimum("0")
            Integer port1,
            @DescriptionKey("ADHybridPropertiesResource.Host2.Desc")
            String host2,
            @DescriptionKey("ADHybridPropertiesResource.Port2.Desc")
            @DefaultValue("389")
            @Minimum("0")
            Integer port2,
            @DescriptionKey("ADHybridPropertiesResource.UseSSL.Desc")
            @DefaultValue("false")
            Boolean useSSL,
            @DescriptionKey("ADHybridPropertiesResource.ConnectTimeout.Desc")
            Long connectTimeout,
            @DescriptionKey("ADHybridPropertiesResource.ReadTimeout.Desc")
            @DefaultValue("60000")
            Long readTimeout,
            @DescriptionKey("ADHybridPropertiesResource.PageSize.Desc")
            @DefaultValue("1000")
            @Minimum("1")
            Integer pageSize,
            @DescriptionKey("ADHybridPropertiesResource.ConnectionUsername.Desc")
            String connectionUsername,
            @DescriptionKey("ADHybridPropertiesResource.ConnectionPassword.Desc")
            SecretConfig connectionPassword,
            @DescriptionKey("ADHybridPropertiesResource.SSOEnabled.Desc")
            @DefaultValue("false")
            Boolean ssoEnabled,
            @DescriptionKey("ADHybridPropertiesResource.SSODomain.Desc")
            String ssoDomain,
            @DescriptionKey("ADHybridPropertiesResource.UserPrefix.Desc")
            String userPrefix,
            @DescriptionKey("ADHybridPropertiesResource.UserSuffix.Desc")
            String userSuffix,
            @DescriptionKey("ADHybridPropertiesResource.AutomaticSuffix.Desc")
            @DefaultValue("true")
            Boolean automaticSuffix,
            @DescriptionKey("ADHybridPropertiesResource.UsePrefixAndSuffixForGatewayUser.Desc")
            @DefaultValue("true")
            Boolean usePrefixAndSuffixForGatewayUser,
            @DescriptionKey("ADHybridPropertiesResource.UserListBase.Desc")
            String userListBase,
            @DescriptionKey("ADHybridPropertiesResource.UserListFilter.Desc")
            @DefaultValue("(&(objectClass=user)(!(objectClass=computer)))")
            String userListFilter,
            @DescriptionKey("ADHybridPropertiesResource.UserSearchFilter.Desc")
            @DefaultValue("(&(objectClass=user)(sAMAccountName={0}))")
            String userSearchFilter,
            @DescriptionKey("ADHybridPropertiesResource.UserNameAttribute.Desc")
            @DefaultValue("sAMAccountName")
            String userNameAttribute,
            @DescriptionKey("ADHybridPropertiesResource.UserIdAttribute.desc")
            @DefaultValue("{\"name\":\"objectGUID\",\"binary\":true}")
            LdapAttribute userIdAttribute,
            @DescriptionKey("ADHybridPropertiesResource.FullNameAttribute.Desc")
            @DefaultValue("name")
            String fullNameAttribute,
            @DescriptionKey("ADHybridPropertiesResource.PhoneAttribute.Desc")
            @DefaultValue("telephoneNumber")
            String phoneAttribute,
            @DescriptionKey("ADHybridPropertiesResource.EmailAttribute.Desc")
            @DefaultValue("mail")
            String emailAttribute,
            @DescriptionKey("ADHybridPropertiesResource.SmsAttribute.Desc")
            @DefaultValue("mobile")
            String smsAttribute,
            @DescriptionKey("ADHybridPropertiesResource.AllowAnon.Desc")
            @DefaultValue("false")
            Boolean allowAnon,
            @DescriptionKey("ADHybridPropertiesResource.SecurityProtocol.Desc")
            @DefaultValue("AUTO")
            LDAPHelper.ProtocolType securityProtocol,
            @DescriptionKey("ADHybridPropertiesResource.AuthenticationType.Desc")
            @DefaultValue("AUTO")
            LDAPHelper.AuthType authenticationType,
            @DescriptionKey("ADHybridPropertiesResource.SaslMechanism.Desc")
            @DefaultValue("DIGEST-MD5 CRAM-MD5")
            String saslMechanism,
            @DescriptionKey("ADHybridPropertiesResource.SaslRealm.Desc")
            String saslRealm,
            @DescriptionKey("ADHybridPropertiesResource.SaslQualityOfProtection.Desc")
            @DefaultValue("auth-conf,auth-int,auth")
            String saslQualityOfProtection,
            @DescriptionKey("ADHybridPropertiesResource.SaslProtectionStrength.Desc")
            @DefaultValue("high,medium,low")
            String saslProtectionStrength,
            @DescriptionKey("ADHybridPropertiesResource.SaslMutualAuthentication.Desc")
            @DefaultValue("false")
            Boolean saslMutualAuthentication,
            @DescriptionKey("ADHybridPropertiesResource.Referral.Desc")
            @DefaultValue("FOLLOW")
            LDAPHelper.ReferralType referral,
            @DescriptionKey("ADHybridPropertiesResource.ExtraUserAttributes.Desc")
            @ListType(ExtraLdapAttribute.class)
            List<ExtraLdapAttribute> extraUserAttributes,
            @TitleKey("ADHybridPropertiesResource.LegacyNamingEnabled.Name")
            @DescriptionKey("ADHybridPropertiesResource.LegacyNamingEnabled.Desc")
            @DefaultValue("false")
            Boolean legacyNamingEnabled) {
        // Passes exactly 37 nulls, one per record component in declaration order. Adding or
        // removing a component means updating this count. The compact constructor then replaces
        // most of these nulls with fallbacks.
        private static final LdapSettings DEFAULT = new LdapSettings(null, null, null, null,
                null, null, null, null, null, null,
                null, null, null, null, null, null,
                null, null, null, null, null, null,
                null, null, null, null, null, null,
                null, null, null, null, null, null,
                null, null, null);

        // Each null component gets the same fallback its @DefaultValue annotation advertises. The
        // one exception is connectTimeout, which has no annotation but is set to 0L here. Only
        // host1, host2, connectionPassword and extraUserAttributes can remain null after
        // construction, so code reading the other accessors never sees null.
        public LdapSettings {
            // The empty string here matters later. createNewProfile trims and splits this value,
            // so "" yields no domain parts and an empty derived LDAP base.
            if (domain == null) {
                domain = "";
            }
            if (connectionUsername == null) {
                connectionUsername = "";
            }
            if (port1 == null) {
                // 389 is the standard LDAP port. Both hosts default to it independently, so a
                // secondary host without a port still connects on 389.
                port1 = 389;
            }
            if (port2 == null) {
                port2 = 389;
            }
            if (useSSL == null) {
                useSSL = false;
            }
            if (ssoEnabled == null) {
                ssoEnabled = false;
            }
            if (ssoDomain == null) {
                ssoDomain = "";
            }
            if (userPrefix == null) {
                userPrefix = "";
            }
            if (userSuffix == null) {
                userSuffix = "";
            }
            // When true and userSuffix is empty, createNewProfile uses "@" followed by the domain
            // as the username suffix.
            if (automaticSuffix == null) {
                automaticSuffix = true;
            }
            if (usePrefixAndSuffixForGatewayUser == null) {
                usePrefixAndSuffixForGatewayUser = true;
            }
            if (userSearchFilter == null) {
                // {0} is the placeholder for the looked-up name, so one filter string serves every
                // user search.
                userSearchFilter = "(&(objectClass=user)(sAMAccountName={0}))";
            }
            if (userNameAttribute == null) {
                userNameAttribute = "sAMAccountName";
            }
            if (userIdAttribute == null) {
                // Defaults the user id to the objectGUID attribute, flagged as binary. validate
                // adds binary id attributes to the set checked against the text attributes below.
                userIdAttribute = new LdapAttribute("objectGUID", true);
            }
            if (fullNameAttribute == null) {
                fullNameAttribute = "name";
            }
            if (phoneAttribute == null) {
                phoneAttribute = "telephoneNumber";
            }
            if (emailAttribute == null) {
                emailAttribute = "mail";
            }
            if (smsAttribute == null) {
                smsAttribute = "mobile";
            }
            if (connectTimeout == null) {
                // Unlike readTimeout (60000 ms), the connect timeout falls back to 0 rather than a
                // positive value.
                connectTimeout = 0L;
            }
            if (readTimeout == null) {
                readTimeout = 60000L;
            }
            if (pageSize == null) {
                // 1000 is the result page size used when none is given. The @Minimum("1")
                // annotation declares 0 or below as out of range.
                pageSize = 1000;
            }
            if (allowAnon == null) {
                allowAnon = false;
            }
            if (securityProtocol == null) {
                securityProtocol = LDAPHelper.ProtocolType.AUTO;
            }
            if (authenticationType == null) {
                authenticationType = LDAPHelper.AuthType.AUTO;
            }
            if (saslMechanism == null) {
                saslMechanism = "DIGEST-MD5 CRAM-MD5";
            }
            if (saslRealm == null) {
                saslRealm = "";
            }
            if (saslQualityOfProtection == null) {
                saslQualityOfProtection = "auth-conf,auth-int,auth";
            }
            if (saslProtectionStrength == null) {
                saslProtectionStrength = "high,medium,low";
            }
            if (saslMutualAuthentication == null) {
                saslMutualAuthentication = false;
            }
            if (referral == null) {
                referral = LDAPHelper.ReferralType.FOLLOW;
            }
            if (userListBase == null) {
                userListBase = "";
            }
            if (userListFilter == null) {
                userListFilter = "(&(objectClass=user)(!(objectClass=computer)))";
            }
            // Unlike the other components, a null list is kept as null rather than replaced. A
            // non-null list is wrapped in a read-only view, so the list returned by the accessor
            // cannot be modified through this record.
            if (extraUserAttributes != null) {
                extraUserAttributes = Collections.unmodifiableList(extraUserAttributes);
            }
            if (legacyNamingEnabled == null) {
                legacyNamingEnabled = false;
            }
        }
    }

    /**
     * The gateway extension point for ADHYBRID user sources. It owns the secret reference, the
     * defaults, validation and profile creation for ADHybridPropertiesResource.
     */
    public static class AuthType extends UserSourceExtensionPoint<ADHybridPropertiesResource> {
        public AuthType() {
            super(EXTENSION_POINT_TYPE, ADHybridPropertiesResource.class);

            // Registers ldap.connectionPassword as a secret reference. The getter reads the
            // SecretConfig out of the nested record. Because records are immutable, the updater
            // has to rebuild both records, copying every other value unchanged and putting the new
            // secret in the connectionPassword slot. The argument list follows the LdapSettings
            // component order, so any new component must be added here in the same position, or
            // values would shift into the wrong fields.
            addReferenceProperty("ldap.connectionPassword", SecretReferenceProperty.<ADHybridPropertiesResource>builder()
                    .setGetSecretConfigFunction(resource -> resource.ldap().connectionPassword())
                    .setUpdateSecretConfigFunction((resource, secret) ->
                            new ADHybridPropertiesResource(
                                    new LdapSettings(
                                            resource.ldap().domain,
                                            resource.ldap().host1(),
                                            resource.ldap().port1(),
                                            resource.ldap().host2(),
                                            resource.ldap().port2(),
                                            resource.ldap().useSSL(),
                                            resource.ldap().connectTimeout(),
                                            resource.ldap().readTimeout(),
                                            resource.ldap().pageSize(),
                                            resource.ldap().connectionUsername(),
                                            secret,
                                            resource.ldap().ssoEnabled(),
                                            resource.ldap().ssoDomain(),
                                            resource.ldap().userPrefix(),
                                            resource.ldap().userSuffix(),
                                            resource.ldap().automaticSuffix(),
                                            resource.ldap().usePrefixAndSuffixForGatewayUser(),
                                            resource.ldap().userListBase(),
                                            resource.ldap().userListFilter(),
                                            resource.ldap().userSearchFilter(),
                                            resource.ldap().userNameAttribute(),
                                            resource.ldap().userIdAttribute(),
                                            resource.ldap().fullNameAttribute(),
                                            resource.ldap().phoneAttribute(),
                                            resource.ldap().emailAttribute(),
                                            resource.ldap().smsAttribute(),
                                            resource.ldap().allowAnon(),
                                            resource.ldap().securityProtocol(),
                                            resource.ldap().authenticationType(),
                                            resource.ldap().saslMechanism(),
                                            resource.ldap().saslRealm(),
                                            resource.ldap().saslQualityOfProtection(),
                                            resource.ldap().saslProtectionStrength(),
                                            resource.ldap().saslMutualAuthentication(),
                                            resource.ldap().referral(),
                                            resource.ldap().extraUserAttributes(),
                                            resource.ldap().legacyNamingEnabled()
                                    ),
                                    resource.listUsersFromAD(),
                                    resource.populateUsersOnDemand()
                            )
                    )
                    .build()
            );
        }

        @Override
        public Optional<? extends ExtensionPointProfileConfig> defaultProfile() {
            // The default profile is a UserSourceProfileConfig carrying only this extension point
            // type. Profile-level options are left to that class's own defaults.
            return Optional.of(new UserSourceProfileConfig(EXTENSION_POINT_TYPE));
        }

        @Override
        public Optional<ADHybridPropertiesResource> defaultSettings() {
            // Returns the shared DEFAULT instance. This is safe to share because records cannot be
            // modified and the only list field is null there.
            return Optional.of(DEFAULT);
        }

        @Override
        public UserSourceProfile createNewProfile(
                GatewayContext context,
                DecodedResource<ExtensionPointConfig<UserSourceProfileConfig, ?>> resource
        ) {
            // getSettings can come back empty when the config has no settings for this type. In
            // that case profile creation fails fast, and the message includes the resource name so
            // the broken profile can be identified.
            var settings = getSettings(resource.config()).orElseThrow(() -> new IllegalStateException("User source configuration missing for profile: " + resource.name()));

            String profileName = resource.name();
            // The kernel is built from the profile name and profile config, and the new user
            // source wraps it. All LDAP values below are set on that source before it is returned.
            var kernel = createKernel(profileName, resource.config().profile(), context);
            var profile = new ADInternalHybridUserSource(kernel);
            profile.setLdapHost(settings.ldap().host1());
            // Ports are stored as Integer but handed over as strings. The compact constructor
            // guarantees a value, so port 389 is passed as "389" when none was configured.
            profile.setLdapPort(Integer.toString(settings.ldap().port1()));
            profile.setSecondaryLdapHost(settings.ldap().host2());
            profile.setSecondaryLdapPort(Integer.toString(settings.ldap().port2()));
            profile.setProfileUsername(settings.ldap().connectionUsername());
            profile.setProfilePassword(settings.ldap().connectionPassword());
            profile.setConnectTimeout(settings.ldap().connectTimeout());
            profile.setReadTimeout(settings.ldap().readTimeout());
            profile.setPageSize(settings.ldap().pageSize());
            profile.setReferral(settings.ldap().referral());
            profile.setSecurityProtocol(settings.ldap().securityProtocol());
            profile.setSecurityAuthentication(settings.ldap().authenticationType());
            profile.setUseSSL(settings.ldap().useSSL());

            profile.setAllowAnon(settings.ldap().allowAnon());

            var domain = settings.ldap().domain();
            // The domain is trimmed and split on dots. StringUtils.split drops empty pieces, so
            // "ad..local" gives ["ad", "local"]. A blank domain gives an empty array, and the
            // derived base stays "".
            String[] domainParts = StringUtils.split(StringUtils.trim(domain), "\\.");

            var suffix = settings.ldap().userSuffix();
            var prefix = settings.ldap().userPrefix();
            var automaticSuffix = settings.ldap().automaticSuffix();

            var ldapBase = "";
            // Builds a base DN with one DC component per domain part, joined by commas, with no
            // trailing comma. For example, "ad.local" becomes "DC=ad,DC=local", and a single part
            // "ad" becomes "DC=ad".
            if (domainParts != null && domainParts.length > 0) {
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < domainParts.length; i++) {
                    sb.append("DC=");
                    sb.append(domainParts[i].trim());

                    if (i < domainParts.length - 1) {
                        sb.append(",");
                    }
                }

                ldapBase = sb.toString();
            }

            // An explicit userListBase wins. Only when it is blank (empty or whitespace) does the
            // DN derived from the domain apply.
            profile.setUserSearchBase(StringUtils.isBlank(settings.ldap().userListBase()) ? ldapBase : settings.ldap().userListBase());
            profile.setPopulateUsersOnDemand(settings.populateUsersOnDemand());
            profile.setListUsersFromAD(settings.listUsersFromAD());
            profile.setUserListFilter(settings.ldap().userListFilter());
            profile.setUserSearchFilter(settings.ldap().userSearchFilter());
            profile.setUserNameAttribute(settings.ldap().userNameAttribute());
            profile.setUserIdAttribute(settings.ldap().userIdAttribute());
            profile.setUsernamePrefix(prefix);
            // The suffix is derived only when automaticSuffix is on and no suffix was typed. For
            // example, with domain "ad.local" and an empty suffix, the result is "@ad.local". A
            // typed suffix such as "@corp" is always used as is, and turning automaticSuffix off
            // keeps an empty suffix empty.
            profile.setUsernameSuffix(automaticSuffix && StringUtils.isEmpty(suffix) ? "@" + domain : suffix);
            profile.setUsePrefixAndSuffixForGatewayUser(settings.ldap().usePrefixAndSuffixForGatewayUser());
            profile.setFullNameAttribute(settings.ldap().fullNameAttribute());
            profile.setPhoneAttribute(settings.ldap().phoneAttribute());
            profile.setEmailAttribute(settings.ldap().emailAttribute());
            profile.setSmsAttribute(settings.ldap().smsAttribute());
            // This may pass null when no extra attributes were configured, because the compact
            // constructor keeps a null list as null.
            profile.setExtraUserAttributes(settings.ldap().extraUserAttributes());
            profile.setSSOEnabled(settings.ldap().ssoEnabled());
            // A blank ssoDomain falls back to the configured domain string as entered, untrimmed,
            // unlike the trimmed copy used for the base DN.
            profile.setSSODomain(StringUtils.isBlank(settings.ldap().ssoDomain()) ? domain : settings.ldap().ssoDomain());

            // Groups the five SASL settings into one immutable SASLConfig instead of setting them
            // separately. The mechanism, realm, protection and strength strings are passed through
            // unparsed.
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

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType componentType) {
            // Every component type maps to the same React component, keyed by the extension point
            // type, with no extra data.
            return Optional.of(new ReactComponentInfo(EXTENSION_POINT_TYPE, null));
        }

        @Override
        protected void validate(@Nullable ADHybridPropertiesResource settings, ValidationErrors.Builder errors) {
            // A null settings object gets one message and an early return, because every later
            // check dereferences it.
            if (settings == null) {
                errors.addMessage("Settings cannot be null");
                return;
            }

            var ldap = settings.ldap();
            // The ldap component has no fallback in the outer compact constructor, so it can be
            // null. It is reported here, and the remaining checks run only when it is present.
            errors.requireNotNull("ldap", ldap);

            if (ldap != null) {
                errors.requireNotBlank("ldap.host1", ldap.host1());

                // The error path names the nested field, so the message points at the id
                // attribute's name rather than the whole attribute object.
                errors.requireNotBlank("ldap.userIdAttribute.name", ldap.userIdAttribute().name());

                // Reuses the extra-attribute check from the plain AD settings resource, with the
                // "ldap." prefix so error paths match this record's nesting.
                ADAuthPropertiesResource.AuthType.checkExtraUserAttributes("ldap.", ldap.extraUserAttributes(), errors);
                // Collects, in lower case, the names of every attribute marked binary. Extra
                // attributes with a null name are skipped, and names differing only in case become
                // a single entry. The single-value attributes below are each checked against this
                // set.
                Set<String> binaryAttrs = new HashSet<>();
                if (ldap.extraUserAttributes() != null) {
                    ldap.extraUserAttributes().stream()
                            .filter(ExtraLdapAttribute::binary)
                            .map(ExtraLdapAttribute::attribute)
                            .filter(Objects::nonNull)
                            .map(String::toLowerCase)
                            .forEach(binaryAttrs::add);
                }

                // Boolean.TRUE.equals treats a null binary flag as false, so only an explicitly
                // binary id attribute joins the set.
                if (Boolean.TRUE.equals(ldap.userIdAttribute().binary())) {
                    binaryAttrs.add(ldap.userIdAttribute().name().toLowerCase());
                }

                // The five text attributes (email, full name, phone, SMS, username) are each
                // passed with the binary set and their own error path, so any error is reported
                // against the specific field.
                ADAuthPropertiesResource.AuthType.checkBinaryAttr("ldap.emailAttribute", ldap.emailAttribute(), binaryAttrs, errors);
                ADAuthPropertiesResource.AuthType.checkBinaryAttr("ldap.fullNameAttribute", ldap.fullNameAttribute(), binaryAttrs, errors);
                ADAuthPropertiesResource.AuthType.checkBinaryAttr("ldap.phoneAttribute", ldap.phoneAttribute(), binaryAttrs, errors);
                ADAuthPropertiesResource.AuthType.checkBinaryAttr("ldap.smsAttribute", ldap.smsAttribute(), binaryAttrs, errors);
                ADAuthPropertiesResource.AuthType.checkBinaryAttr("ldap.userNameAttribute", ldap.userNameAttribute(), binaryAttrs, errors);

                // Passes null for the second argument and the id attribute for the third. The
                // extra attributes are checked together with the user id attribute under the
                // "ldap." prefix.
                ADAuthPropertiesResource.AuthType.checkForConflictingAttributes(ldap.extraUserAttributes(), null, ldap.userIdAttribute(), "ldap.", errors);

                // The legacyNamingEnabled flag is passed along, so the userListBase check can
                // depend on whether legacy naming is on.
                ADAuthPropertiesResource.AuthType.checkSearchBase("ldap.userListBase", ldap.userListBase(), errors, ldap.legacyNamingEnabled());
            }
        }
    }
}
