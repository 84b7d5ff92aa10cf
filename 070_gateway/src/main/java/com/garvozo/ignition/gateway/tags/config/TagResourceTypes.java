/*
 * Non-instantiable holder of the resource type constants for tag definitions and tag type
 * definitions.
 */
package com.garvozo.ignition.gateway.tags.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

public class TagResourceTypes {
    private TagResourceTypes() {}

    public static final ResourceType TAG_DEFINITION = new ResourceType("ignition", "tag-definition");
    public static final ResourceType TYPE_DEFINITION = new ResourceType("ignition", "tag-type-definition");
}
