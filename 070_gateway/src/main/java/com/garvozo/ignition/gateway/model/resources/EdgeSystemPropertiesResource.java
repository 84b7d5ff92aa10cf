/*
 * Defines the configuration resource for the four edge settings in EDGE_PROPS, kept as an
 * immutable property map. The static members are built in declaration order: the property list,
 * then a property-to-field map for the config schema, then the metadata. That metadata supplies
 * defaults, JSON conversion through the shared property adapter, the route schema and a reference
 * to a tag provider resource. When that tag provider gets a new name, updateTagProviderName
 * returns a new instance and leaves this one as it was.
 */
package com.garvozo.ignition.gateway.model.resources;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EdgeSystemPropertiesResource extends AbstractPropertyMapResource {

    public static final List<Property<?>> EDGE_PROPS = List.of(
        EdgeSystemProperties.ProjectName,
        EdgeSystemProperties.TagProvider,
        EdgeSystemProperties.HistorianName,
        EdgeSystemProperties.VisualizationName
    );

    /**
     * The static block below fills this from EDGE_PROPS, and LinkedHashMap keeps the list order.
     * Each property name must be a declared field of EdgeSystemProperties, or getField throws
     * IllegalArgumentException and class initialization fails.
     */
    private static final Map<Property<?>, Field> FIELD_MAP = new LinkedHashMap<>();

    static {
        for (Property<?> prop : EDGE_PROPS) {
            FIELD_MAP.put(prop, getField(EdgeSystemProperties.class, prop.getName()));
        }
    }

    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "edge-system-properties");

    /**
     * This must stay after FIELD_MAP's static block, because static initializers run in textual
     * order and buildSchema reads FIELD_MAP here. The default config holds only the properties
     * with a non-null default value.
     */
    public static final ResourceTypeMeta<EdgeSystemPropertiesResource> META = ResourceTypeMeta
        .newBuilder(EdgeSystemPropertiesResource.class)
        .resourceType(RESOURCE_TYPE)
        .categoryNameKey("Resources.EdgeSystemProperties")
        .defaultConfig(buildDefaultResource(EDGE_PROPS, EdgeSystemPropertiesResource::new))
        .buildGson(
            gsonBuilder ->
                gsonBuilder.registerTypeAdapter(
                    EdgeSystemPropertiesResource.class,
                    new PropertyResourceGsonAdapter<>(EDGE_PROPS, EdgeSystemPropertiesResource::new)
                )
        )
        .buildRouteDelegate(
            routes ->
                routes
                    .configSchema(buildSchema(FIELD_MAP))
                    .openApiGroupName("Ignition Platform")
                    .openApiTagName("config-edge-system-properties")
        )
        .buildReferenceDelegate(
            reference ->
                reference.referenceProperty(
                    "tagProvider",
                    ref -> ref
                        .targetType(TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE)
                        .value(edgeSystem -> edgeSystem.get(EdgeSystemProperties.TagProvider))
                        .onUpdate(EdgeSystemPropertiesResource::updateTagProviderName)
                )
        )
        .singleton()
        .build();

    public EdgeSystemPropertiesResource(Map<Property<?>, Object> properties) {
        super(properties);
    }

    /**
     * Copy this {@link EdgeSystemPropertiesResource} with the given property set to a new value.
     *
     * @return new instance of {@link EdgeSystemPropertiesResource}
     */
    public <T> EdgeSystemPropertiesResource copy(Property<T> prop, T value) {
        // modifyProperty works on a copy of the current map, so this instance is untouched. A null
        // value removes the property instead of storing it.
        return new EdgeSystemPropertiesResource(modifyProperty(prop, value));
    }

    /**
     * The tagProvider reference calls this through onUpdate with the new name. For example,
     * TagProvider "a" renamed to "b" gives a new resource holding "b", with every other property
     * unchanged.
     */
    public EdgeSystemPropertiesResource updateTagProviderName(String tagProviderName) {
        return copy(EdgeSystemProperties.TagProvider, tagProviderName);
    }
}
