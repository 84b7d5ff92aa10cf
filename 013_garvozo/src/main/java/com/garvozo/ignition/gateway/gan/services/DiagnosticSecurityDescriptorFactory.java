/*
 * Lists the configurable security properties of the diagnostic service, which here is only the
 * crawler-allowed flag. The gateway context is not consulted.
 */
package com.garvozo.ignition.gateway.gan.services;

import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;

public class DiagnosticSecurityDescriptorFactory implements SecuredEntity.ConfigPropDescriptionFactory {
    @Override
    public List<DescriptiveProperty<?>> getProperties(GatewayContext context) {
        List<DescriptiveProperty<?>> ret = new ArrayList<>();

        ret.add(DiagnosticService.PROP_CRAWLER_ALLOWED);

        return ret;
    }
}
