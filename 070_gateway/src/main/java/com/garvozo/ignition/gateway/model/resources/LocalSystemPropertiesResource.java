/*
 * Declares the configuration resource for the two gateway properties in LOCAL_PROPS, held as an
 * immutable property map. Its static fields build, in order, the property-to-field map for the
 * config schema and then the metadata. The metadata supplies defaults, JSON conversion through the
 * shared property adapter and a preferred "local" resource collection. It declares no references
 * and no validator.
 */
package com.garvozo.ignition.gateway.model.resources;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalSystemPropertiesResource extends AbstractPropertyMapResource{

    public static final ResourceType RESOURCE_TYPE = new ResourceType(
        "ignition",
        "local-system-properties"
    );

    public static final List<Property<?>> LOCAL_PROPS = List.of(
        GatewaySystemProperties.SystemUID,
        GatewaySystemProperties.DemoTimeRemaining
    );

    /**
     * The static block fills this from LOCAL_PROPS in list order. A property whose name is not a
     * declared field of GatewaySystemProperties makes getField throw, and class initialization
     * then fails.
     */
    private static final Map<Property<?>, Field> FIELD_MAP = new LinkedHashMap<>();

    static {
        for (Property<?> prop : LOCAL_PROPS) {
            FIELD_MAP.put(prop, getField(GatewaySystemProperties.class, prop.getName()));
        }
    }

    /**
     * This is evaluated at class load. Defaults come from each property's getDefaultValue, and
     * properties that have none are left out of the default resource.
     */
    public static final ResourceTypeMeta<LocalSystemPropertiesResource> META = ResourceTypeMeta
        .newBuilder(LocalSystemPropertiesResource.class)
        .resourceType(RESOURCE_TYPE)
        .categoryNameKey("Resources.LocalSystemProperties")
        .defaultConfig(buildDefaultResource(LOCAL_PROPS, LocalSystemPropertiesResource::new))
        .buildGson(
            gsonBuilder -> gsonBuilder.registerTypeAdapter(
                LocalSystemPropertiesResource.class,
                new PropertyResourceGsonAdapter<>(LOCAL_PROPS, LocalSystemPropertiesResource::new)
            )
        )
        .preferredResourceCollection("local")
        .buildRouteDelegate(
            routes -> routes.configSchema(buildSchema(FIELD_MAP))
                .openApiGroupName("Ignition Platform")
                .openApiTagName("config-local-system-properties")
        )
        .singleton()
        .build();

    /**
     * This constructor is used at runtime to initialize an in-memory instance of this resource.
     */
    public LocalSystemPropertiesResource(Map<Property<?>, Object> properties) {
        super(properties);
    }

    /**
     * Copy this {@link LocalSystemPropertiesResource} with the given property set to a new value.
     *
     * @return new instance of {@link LocalSystemPropertiesResource}
     */
    public <T> LocalSystemPropertiesResource copy(Property<T> prop, T value) {
        // Returns a new resource and leaves this one unchanged. Setting null drops the property
        // from the map.
        return new LocalSystemPropertiesResource(modifyProperty(prop, value));
    }
}
