/*
 * Describes the configurable properties of a remote service: one default access level, then one
 * access property for each provider that a subclass reports. The property names follow the pattern
 * that RemoteSecurityConfigFactory parses back, so a provider "North" yields "rprovaccess:North".
 */
package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractServiceDescriptorFactory implements SecuredEntity.ConfigPropDescriptionFactory {
    static final DescriptiveProperty<RemoteServiceAccessLevel> DEFAULT_ACCESS = new BasicDescriptiveProperty(
            "", "gan.security.services.remoteService.defaultAccess", null,
            RemoteServiceAccessLevel.class, RemoteServiceAccessLevel.QueryOnly);

    private static final DescriptiveProperty<RemoteServiceAccessLevel> PROVIDER_ACCESS_TEMPLATE = new BasicDescriptiveProperty(
            "", "", null, RemoteServiceAccessLevel.class, RemoteServiceAccessLevel.Inherited);

    static final String PROVIDER_ACCESS_ID = "rprovaccess:";

    @Override
    public List<DescriptiveProperty<?>> getProperties(GatewayContext context) {
        List<DescriptiveProperty<?>> ret = new ArrayList<>();
        ret.add(DEFAULT_ACCESS);

        // Each provider gets its own copy of the template, defaulting to Inherited, which
        // RemoteServiceSecurityConfig.getMode treats as QueryOnly. The display name is localized
        // with the provider name as its argument.
        for (String p : getServiceProviders(context)) {
            BasicDescriptiveProperty<RemoteServiceAccessLevel> access = new BasicDescriptiveProperty<>(
                    PROVIDER_ACCESS_TEMPLATE);
            access.setName(PROVIDER_ACCESS_ID + p);
            access.setDefaultValue(RemoteServiceAccessLevel.Inherited);
            access.setDisplayName(new LocalizedString("gan.security.services.remoteService.providerAccess",
                    p));
            ret.add(access);
        }


        return ret;
    }


    /**
     * Provider names; each one becomes a property listed after DEFAULT_ACCESS.
     */
    protected abstract List<String> getServiceProviders(GatewayContext context);


}
