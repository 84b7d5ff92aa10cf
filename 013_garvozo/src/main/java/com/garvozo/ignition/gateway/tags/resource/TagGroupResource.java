/*
 * Converts tag group settings between stored resources and property sets. fromResource reads the
 * "config" object from a resource's config.json. toResource writes a TagGroupConfiguration back to
 * the "core" collection under the provider and group name. createDefaultTagGroup builds a new
 * configuration from defaults. The group name is not kept in the stored JSON: toResource drops it
 * and fromResource restores it from the resource name.
 */
package com.garvozo.ignition.gateway.tags.resource;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.tags.config.CommonTagGroupProperties;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.types.OpcTagGroupProperties;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.io.IOUtils;

public record TagGroupResource(BasicPropertySet config) {
    public static final ResourceType TYPE = new ResourceType("ignition", "tag-group");

    /**
     * Top-level JSON member of config.json that holds the property set; reading and writing both
     * use it, so the file has the shape {"config": {...}}.
     */
    private static final String CONFIG_KEY = "config";

    public static TagGroupResource fromResource(Resource resource, Gson gson) {
        String name = resource.getResourceName();

        // A resource without config.json makes the orElseThrow below throw NoSuchElementException
        // rather than return an empty group.
        Optional<ImmutableBytes> configBytes = resource.getData("config.json");
        BasicPropertySet config = configBytes.map(bytes -> {
            String configString = IOUtils.toString(
                bytes.getBytes(),
                StandardCharsets.UTF_8.name()
            );

            // The text is first parsed as a generic object, then only its config member is bound
            // to BasicPropertySet; any other top-level members are ignored.
            JsonObject jsonConfig = gson.fromJson(configString, JsonObject.class);
            return gson.fromJson(jsonConfig.getAsJsonObject(CONFIG_KEY), BasicPropertySet.class);
        }).orElseThrow();

        // Set after parsing, so the resource name wins over any Name that might be inside the
        // stored JSON.
        config.set(CommonTagGroupProperties.Name, name);

        return new TagGroupResource(config);
    }

    public static Resource toResource(
        String providerName,
        TagGroupConfiguration tagGroupConfig,
        Gson gson) {

        StringPath path = StringPath.of(
            providerName,
            tagGroupConfig.getName()
        );

        BasicPropertySet config = new BasicPropertySet(tagGroupConfig.getConfig());
        // Name is removed because the resource path already carries it; fromResource puts it back
        // on load.
        config.remove(CommonTagGroupProperties.Name);

        JsonObject json = new JsonObject();
        json.add(CONFIG_KEY, gson.toJsonTree(config));

        // For provider default and group Fast, the resource is stored at TYPE with path
        // default/Fast in the core collection.
        return Resource.newBuilder()
            .setResourceCollectionName("core")
            .setResourcePath(new ResourcePath(TYPE, path))
            .putData("config.json", gson.toJson(JsonUtilities.createDeterministicCopy(json)))
            .build();
    }

    /**
     * Only the rate comes from the caller; the name is set directly and every other property takes
     * its declared default, so two groups made here differ only in name and rate.
     */
    public static TagGroupConfiguration createDefaultTagGroup(String name, int defaultRate) {
        PropertySet config = new BasicPropertySet();
        config.set(CommonTagGroupProperties.Name, name);
        config.set(CommonTagGroupProperties.Mode, CommonTagGroupProperties.Mode.getDefaultValue());
        config.set(CommonTagGroupProperties.Rate, defaultRate);
        config.set(CommonTagGroupProperties.OneShot, CommonTagGroupProperties.OneShot.getDefaultValue());
        config.set(OpcTagGroupProperties.OPC_DATA_MODE, OpcTagGroupProperties.OPC_DATA_MODE.getDefaultValue());
        config.set(OpcTagGroupProperties.ReadAfterWrite, OpcTagGroupProperties.ReadAfterWrite.getDefaultValue());
        config.set(OpcTagGroupProperties.OptimisticWrites, OpcTagGroupProperties.OptimisticWrites.getDefaultValue());
        config.set(OpcTagGroupProperties.OptimisticWriteTimeoutMS, OpcTagGroupProperties.OptimisticWriteTimeoutMS.getDefaultValue());

        return new TagGroupConfiguration(config);
    }
}
