/*
 * A record that holds an email profile's type name, with a shared resource type for email profile
 * configurations and a helper that builds logging context from a profile's name and type.
 */
package com.garvozo.ignition.gateway.mail;

import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;

/**
 * {@link ExtensionPointProfileConfig} for an email profile.
 *
 * @param type The type of profile.
 */
public record EmailProfileConfig(String type) implements ExtensionPointProfileConfig {

    /**
     * The resource type under which email profile configurations are filed, built from the two
     * strings shown.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "email-profile");

    /**
     * Pairs the two MDC keys with the resource name and the config type; a profile named P of type
     * T gives email-profile-name=P and email-profile-type=T.
     */
    public static MDCUtils.MDCDetails newMdcDetails(DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> decodedResource) {
        return MDCUtils.createDetails(
            "email-profile-name", decodedResource.name(),
            "email-profile-type", decodedResource.config().type());
    }

}
