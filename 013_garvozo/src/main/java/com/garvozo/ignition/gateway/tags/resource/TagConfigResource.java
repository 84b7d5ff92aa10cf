/*
 * Converts between tag folder configurations and gateway-scoped resources, one resource per
 * folder. On writing, the folder's own properties go into the "config" attribute without Name and
 * TagType. Its child tags go into tags.json, or udts.json for complex tag types. The resource path
 * is the provider name plus the tag path plus a trailing "_unary" marker, typed as a type
 * definition when the tag lies under the types root. Reading reverses this: createTagPath recovers
 * the tag path, createFolderConfig restores Name and TagType from it, and children from both files
 * are attached, with nested "Tags" property sets lifted into child configurations.
 */
package com.garvozo.ignition.gateway.tags.resource;

import static com.garvozo.ignition.common.model.ApplicationScope.GATEWAY;
import static com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.Name;
import static com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.TagType;
import static com.garvozo.ignition.common.tags.model.TagConstants.UDT_ROOT_PATH;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.config.properties.EncodingProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.config.TagResourceTypes;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagConfiguration;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

/**
 * Container for functions necessary to convert tags to resources & vice-versa.
 *
 */
public final class TagConfigResource {
    /**
     * Holds child tags whose TagType is not complex, including tags with no TagType set.
     * resourceToConfig reads it before UDTS_FILE.
     */
    public static final String TAGS_FILE = "tags.json";

    public static final String UDTS_FILE = "udts.json";

    // The stored attributes...
    public static final String FOLDER_CONFIG_KEY = "config";

    // Default collection
    public static final String DEFAULT_COLLECTION = "core";

    /**
     * One instance serves both writing and reading, so tags.json and udts.json are parsed with the
     * same settings that wrote them.
     */
    private static final Gson GSON = TagGson.create(true, true);

    /**
     * cleanFolderProps returns this instance for every null or empty folder config. One JsonObject
     * therefore ends up in many resources' attributes and must not be modified.
     */
    private static final JsonObject EMPTY_PROPS = new JsonObject();
    private static final LoggerEx logger = LoggerEx.newBuilder().build(TagLoggers.STORAGE.getName() + ".resource");

    private TagConfigResource() {
    }

    /**
     * Builds a unary resource that carries only the folder's properties and has no data files.
     * Because ensureFolder is false, the path ends in "_unary".
     */
    public static Resource createFolder(TagPath path, BoundPropertySet configProps, String definingCollectionName) {
        TagConfiguration folderConfig = new BasicTagConfiguration(path, configProps, false);

        return Resource.newBuilder()
            .setUnary(true)
            .setApplicationScope(GATEWAY)
            .setResourceCollectionName(definingCollectionName)
            .setResourcePath(createResourcePath(path, false))
            .setAttributes(Map.of(FOLDER_CONFIG_KEY, cleanFolderProps(folderConfig)))
            .build();
    }

    public static Resource createResource(
        TagPath path,
        TagConfiguration folderConfig,
        List<TagConfiguration> tags,
        String collectionName) {
        return createResource(createResourcePath(path, false), folderConfig, tags, collectionName);
    }

    /**
     * Builds a plain folder resource with no attributes or data. With ensureFolder true the
     * "_unary" marker is left off, and resourceToConfig hands such resources to
     * resourceToDefaultConfig.
     */
    public static Resource createFolderResource(TagPath path, String collectionName) {
        return Resource.newBuilder()
            .setResourcePath(createResourcePath(path, true))
            .setApplicationScope(GATEWAY)
            .setFolder(true)
            .setResourceCollectionName(collectionName)
            .build();
    }

    private static Resource createResource(
        ResourcePath rPath,
        TagConfiguration folderConfig,
        List<TagConfiguration> tags,
        String collectionName) {
        ResourceBuilder resourceBuilder = Resource.newBuilder()
            .setUnary(true)
            .setResourceCollectionName(collectionName)
            .setResourcePath(rPath)
            .setApplicationScope(GATEWAY)
            .setAttributes(Map.of(FOLDER_CONFIG_KEY, cleanFolderProps(folderConfig)));

        // An empty tag list leaves the resource with only the config attribute and no data files.
        if (!tags.isEmpty()) {
            JsonArray jsonTags = new JsonArray();
            JsonArray jsonUDTs = new JsonArray();
            tags.forEach(t -> {
                TagObjectType tagType = t.getOrDefault(TagType);
                if (tagType != null && tagType.isComplexTag()) {
                    jsonUDTs.add(TagUtilities.toJsonObject(GSON, t));
                } else {
                    jsonTags.add(TagUtilities.toJsonObject(GSON, t));
                }
            });

            Map<String, ImmutableBytes> map = new HashMap<>(2);
            if (!jsonTags.isEmpty()) {
                map.put(TAGS_FILE, ImmutableBytes.ofString(TagUtilities.jsonToString(GSON, jsonTags)));
            }
            if (!jsonUDTs.isEmpty()) {
                map.put(UDTS_FILE, ImmutableBytes.ofString(TagUtilities.jsonToString(GSON, jsonUDTs)));
            }

            if (!map.isEmpty()) {
                resourceBuilder.setData(map);
            }
        }

        return resourceBuilder.build();
    }

    /**
     * Name and TagType are dropped because createFolderConfig sets both from the tag path on
     * reading, overwriting anything stored.
     */
    private static JsonObject cleanFolderProps(@Nullable TagConfiguration config) {
        if (config == null || config.getCount() == 0) {
            return EMPTY_PROPS;
        } else {
            // Make sure we don't erroneously include properties that will cause issues when deserializing
            JsonObject clean = TagUtilities.toJsonObject(config);
            clean.remove(Name.getName());
            clean.remove(TagType.getName());
            return clean;
        }
    }

    /**
     * Example for a non-type path with source "default" and partial path "Motors/M1": relPath is
     * "/Motors/M1" and the result is TAG_DEFINITION at "default/Motors/M1/_unary", or
     * "default/Motors/M1" with ensureFolder. A provider root with no components gives
     * "default/_unary". For a type path, makeNonTypePath's result supplies relPath.
     */
    public static ResourcePath createResourcePath(TagPath tagPath, boolean ensureFolder) {
        boolean inTypes = TagConstants.isTypePath(tagPath);
        TagPath nonTypePath = TagConstants.makeNonTypePath(tagPath);

        String relPath = (nonTypePath.getPathLength() == 0) ? "" : "/" + nonTypePath.toStringPartial();

        String unaryOffset = (ensureFolder) ? "" : "/_unary";
        StringPath path = StringPath.parse(tagPath.getSource() + relPath + unaryOffset);
        ResourceType resourceType = (inTypes) ? TagResourceTypes.TYPE_DEFINITION : TagResourceTypes.TAG_DEFINITION;
        return new ResourcePath(resourceType, path);
    }

    /**
     * The first component is the provider, and stringLength counts the components after it, less
     * the marker when present. "default/Motors/M1/_unary" has 4 components, so 2 parts (Motors,
     * M1) are kept and the flag is true. Folder "default/Motors" keeps 1 part with false, and a
     * bare "default" yields the provider root.
     */
    public static Pair<TagPath, Boolean> createTagPath(final ResourcePath resourcePath) throws IllegalArgumentException {
        StringPath path = resourcePath.getPath();
        if (path.getPathLength() == 0) {
            throw new IllegalArgumentException("ResourcePath must have a provider root");
        }

        boolean isUnary = "_unary".equals(path.getLastPathComponent());
        int stringLength = (isUnary) ? path.getPathLength() - 2 : path.getPathLength() - 1;
        // Otherwise this is a folder and "unary flag" is false.
        TagPath tagPath = new BasicTagPath(
            path.getPathComponent(0),
            List.of(path.subPath(1, stringLength).getParts())
        );

        // This is a type resource, translate to a udt tag path
        if (TagResourceTypes.TYPE_DEFINITION.equals(resourcePath.getResourceType())) {
            // createResourcePath stores type paths without the types root, so it is prepended
            // again here.
            tagPath = BasicTagPath.append(UDT_ROOT_PATH, tagPath);
        }

        return Pair.of(tagPath, isUnary);
    }

    /**
     * For unary resources the folder config is rebuilt and the tags from tags.json, then
     * udts.json, are added as children; a missing file adds nothing. Unlike
     * resourceToDefaultConfig, a config attribute that fails to parse propagates from here.
     */
    public static ResourceTagConfiguration resourceToConfig(Resource resource) throws IllegalArgumentException {
        if (resource.isFolder()) {
            return resourceToDefaultConfig(resource, logger);
        }

        ResourceType resourceType = resource.getResourceType();
        if (invalidResource(resourceType)) {
            throw new IllegalArgumentException("Unexpected resource type: %s".formatted(resourceType));
        }

        Pair<TagPath, Boolean> unaryPath = createTagPath(resource.getResourcePath());
        TagPath folderPath = unaryPath.getKey();

        TagConfiguration folderConfig = createFolderConfig(folderPath, resource);

        resource.getDataReader(TAGS_FILE)
            .map(r -> createTagConfigs(folderPath, r))
            .orElse(Collections.emptyList())
            .forEach(folderConfig::addChild);

        resource.getDataReader(UDTS_FILE)
            .map(r -> createTagConfigs(folderPath, r))
            .orElse(Collections.emptyList())
            .forEach(folderConfig::addChild);

        return new ResourceTagConfiguration(
            StringPath.from(folderPath).getChildPath("_unary"),
            folderConfig,
            resource.getResourceSignature(),
            resource.getDefiningCollectionName(),
            false
        );
    }

    /**
     * Reads the folder properties only, never the data files. A RuntimeException while parsing the
     * config attribute is logged and replaced by empty properties, so the folder is still named
     * from its path.
     */
    public static ResourceTagConfiguration resourceToDefaultConfig(Resource resource, LoggerEx logger)
        throws IllegalArgumentException {
        ResourceType resourceType = resource.getResourceType();
        if (invalidResource(resourceType)) {
            throw new IllegalArgumentException("Unexpected resource type: %s".formatted(resourceType));
        }

        Pair<TagPath, Boolean> unaryPath = createTagPath(resource.getResourcePath());
        TagPath folderPath = unaryPath.getKey();

        TagConfiguration folderConfig;
        try {
            folderConfig = createFolderConfig(folderPath, resource);
        } catch (RuntimeException e) {
            logger.warn("Unable to read folder properties for %s, using defaults.".formatted(resource.getResourceId()), e);
            folderConfig = createFolderConfig(folderPath, new BasicBoundPropertySet());
        }
        // Plain folder resources are keyed by the folder path itself, and unary ones by that path
        // plus "_unary".
        StringPath rp = (resource.isFolder()) ? StringPath.from(folderPath) : StringPath.from(folderPath).getChildPath("_unary");

        return new ResourceTagConfiguration(
            rp,
            folderConfig,
            resource.getResourceSignature(),
            resource.getDefiningCollectionName(),
            resource.isFolder()
        );

    }

    private static boolean invalidResource(ResourceType resourceType) {
        return !TagResourceTypes.TAG_DEFINITION.equals(resourceType)
            && !TagResourceTypes.TYPE_DEFINITION.equals(resourceType);
    }

    private static TagConfiguration createFolderConfig(TagPath path, Resource resource) {
        // The attribute is parsed as a whole TagConfiguration and only its property set is kept.
        // Without the attribute, an empty set is used.
        BoundPropertySet props = resource.getAttribute(FOLDER_CONFIG_KEY)
            .map(json -> GSON.fromJson(json, TagConfiguration.class).getTagProperties())
            .orElse(new BasicBoundPropertySet());


        return createFolderConfig(path, props);
    }

    private static TagConfiguration createFolderConfig(TagPath path, BoundPropertySet props) {
        // A provider root has no path components, so it is named after its source.
        String name = (path.getPathLength() == 0) ? path.getSource() : path.getLastPathComponent();
        props.set(Name, name);
        props.set(TagType, TagObjectType.Folder);

        return new BasicTagConfiguration(path, props, false);
    }

    /**
     * The reader is closed in the finally block whether or not parsing succeeds.
     */
    private static List<TagConfiguration> createTagConfigs(TagPath tagPath, Reader reader) {
        try {
            Type listOfConfig = (new TypeToken<List<TagConfiguration>>() {
            }).getType();
            List<TagConfiguration> configs = GSON.fromJson(reader, listOfConfig);
            // Each tag is placed directly under tagPath, named by its stored Name.
            return configs.stream()
                .map(c -> {
                    // Set the path on this tag...
                    c.setPath(tagPath.getChildPath(c.get(Name)));
                    return liftChildTags(c);
                })
                .toList();
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Nested children are stored as a list of property sets under EncodingProps.Tags. That
     * property is removed and each set becomes a child configuration, recursively, so any depth of
     * nesting becomes a child tree. A Tags value of null is simply removed.
     */
    private static TagConfiguration liftChildTags(TagConfiguration tag) {
        if (tag.contains(EncodingProps.Tags)) {
            List<BoundPropertySet> childProps = tag.get(EncodingProps.Tags);
            tag.remove(EncodingProps.Tags);
            if (childProps == null) {
                return tag;
            }

            for (BoundPropertySet props : childProps) {
                // Each child's path has an empty source and the parent's name as its only
                // component.
                TagConfiguration child = new BasicTagConfiguration(
                    new BasicTagPath("", List.of(tag.getName())),
                    props,
                    false
                );

                tag.addChild(liftChildTags(child));
            }
        }
        return tag;
    }

    /**
     * Accepts only what the base filter accepts and whose first path component equals
     * providerName, ignoring case.
     */
    public static class ProviderResourceFilter extends ResourceFilter {
        private final String providerName;
        private final boolean includeProviderRoot;

        public ProviderResourceFilter(List<ResourceType> acceptedTypes, String providerName, boolean includeProviderRoot) {
            super(GATEWAY, acceptedTypes);
            this.providerName = providerName;
            this.includeProviderRoot = includeProviderRoot;
        }

        public ProviderResourceFilter(ResourceType acceptedType, String providerName, boolean includeProviderRoot) {
            this(List.of(acceptedType), providerName, includeProviderRoot);
        }

        @Override
        public boolean apply(ResourceId resourceRef) {
            if (!super.apply(resourceRef)) {
                return false;
            }

            StringPath path = resourceRef.getResourcePath().getPath();
            // if we want to return the config for the root (ignition://tags/), we must allow path.getPathLength() == 0 and allow 0 here
            // otherwise, we expect the root and don't want to return it, so ensure it is ignored in the check.
            int root = (includeProviderRoot) ? 0 : 1;
            // With includeProviderRoot false, at least two components are needed, so the
            // provider's own "default" path is rejected. With true, only an empty path is
            // rejected.
            if (path.getPathLength() <= root) {
                return false;
            }
            return providerName.equalsIgnoreCase(path.getPathComponent(0));
        }
    }
}
