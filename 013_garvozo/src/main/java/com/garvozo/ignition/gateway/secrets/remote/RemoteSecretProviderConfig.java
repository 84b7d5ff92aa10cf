/*
 * Holds the settings for a remote secret provider: which gateway-network gateway to query and
 * which secret provider on that gateway to use. The annotations describe how the settings form
 * labels, groups and fills in each field.
 */
package com.garvozo.ignition.gateway.secrets.remote;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

public record RemoteSecretProviderConfig(
    @Required
    @DescriptionKey("RemoteSecretProviderConfig.targetServer.desc")
    @FormCategory("REMOTE GATEWAY")
    @Label("Gateway Name *")
    @FormField(FormFieldType.REFERENCE)
    @FormReferenceType("ignition/gateway-network/gateways")
    String targetServer,
    @Required
    @DescriptionKey("RemoteSecretProviderConfig.targetProvider.desc")
    @FormCategory("REMOTE GATEWAY")
    @Label("Secret Provider *")
    @FormField(FormFieldType.TEXT)
    String targetProvider
) {
    /**
     * Adds an error for each field that is empty, so both values must be filled in;
     * RemoteSecretProviderType calls this when the settings are not null.
     */
    public void validate(ValidationErrors.Builder errors) {
        errors.requireNotEmpty("targetServer", targetServer());
        errors.requireNotEmpty("targetProvider", targetProvider());
    }
}
