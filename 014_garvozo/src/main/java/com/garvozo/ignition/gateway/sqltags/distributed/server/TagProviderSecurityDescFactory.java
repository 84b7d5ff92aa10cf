/*
 * Describes the editable security properties for tag providers: three fixed settings plus one
 * access-mode property for each provider known to the tag manager. The per-provider names combine
 * PROVIDER_ACCESS_ID with the provider name, and TagProviderSecurityConfigFactory parses that same
 * prefix to rebuild the access map. The fixed constants are shared with that factory as its lookup
 * keys.
 */
package com.garvozo.ignition.gateway.sqltags.distributed.server;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the dynamic configuration for a security taregt on tag providers.
 * Access levels, inhert, etc.
 */
public class TagProviderSecurityDescFactory implements SecuredEntity.ConfigPropDescriptionFactory {

    /**
     * ReadOnly is the default here, matching the fallback used when the config is built.
     */
    public static final DescriptiveProperty<TagAccessMode> DEFAULT_ACCESS =
            new BasicDescriptiveProperty<>("defaultTagAccess",
                    "gan.security.services.tagprovider.defaultAccess",
                    null,
                    TagAccessMode.class,
                    TagAccessMode.ReadOnly);


    /**
     * Blank name and key are filled in per provider in getProperties, so this is only a base for
     * those properties.
     */
    public static final DescriptiveProperty<TagAccessMode> PROVIDER_ACCESS_TEMPLATE =
            new BasicDescriptiveProperty<>("",
                    "",
                    null,
                    TagAccessMode.class,
                    TagAccessMode.Inherited);

    // dynamic security names will look like this ->
    public static final String PROVIDER_ACCESS_ID = "provaccess:";

    /**
     * Stored under the name "trustRemoteRoles"; when absent it defaults to false.
     */
    public static final DescriptiveProperty<Boolean> TRUST_REMOTE_SECURITY_LEVELS =
            new BasicDescriptiveProperty<>("trustRemoteRoles",
                    "gan.security.services.tagprovider.trustRemoteSecurityLevels",
                    null,
                    "gan.security.services.tagprovider.trustRemoteSecurityLevels.descr",
                    Boolean.class,
                    Boolean.FALSE);


    /**
     * Empty string is the default, and the config factory also falls back to it.
     */
    public static final DescriptiveProperty<String> IMPERSONATION_ROLE =
            new BasicDescriptiveProperty<>("impersonationRole",
                    "gan.security.services.tagprovider.impersonationRole",
                    null,
                    "gan.security.services.tagprovider.impersonationRole.descr",
                    String.class,
                    "");



    @Override
    public List<DescriptiveProperty<?>> getProperties(GatewayContext context) {
        List<DescriptiveProperty<?>> ret = new ArrayList<>();

        ret.add(DEFAULT_ACCESS);
        ret.add(TRUST_REMOTE_SECURITY_LEVELS);
        ret.add(IMPERSONATION_ROLE);

        // The list reflects providers present at call time; providers added later appear only when
        // this is called again.
        for (TagProvider p : context.getTagManager().getTagProviders()) {
            BasicDescriptiveProperty<TagAccessMode> access = new BasicDescriptiveProperty<TagAccessMode>(PROVIDER_ACCESS_TEMPLATE);
            String pName = p.getName();
            // For a provider named "default" this yields "provaccess:default".
            access.setName(PROVIDER_ACCESS_ID + pName);
            // Inherited defers to the default access level when the mode is resolved.
            access.setDefaultValue(TagAccessMode.Inherited);
            access.setDisplayName(new LocalizedString("gan.security.services.tagprovider.providerAccess", pName));
            ret.add(access);
        }

        return ret;
    }
}
