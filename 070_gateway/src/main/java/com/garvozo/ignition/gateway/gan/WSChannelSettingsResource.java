/*
 * Defines the singleton gateway-network settings resource as a map of typed properties, and
 * registers how it is stored, served and validated. PROPS is the single ordered list of
 * properties. It feeds the default config, the Gson adapter and FIELD_MAP, and FIELD_MAP in turn
 * feeds the route schema. The enabled flag travels outside the JSON body. The codec strips it when
 * encoding to JSON, writes it as a resource attribute, and copies it back into the config and the
 * backup config on decode. Before a modification is accepted, validateModify checks that the pool,
 * queue, timeout and ping values are positive.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DecodedResourceImpl;
import com.garvozo.ignition.gateway.config.DecodingException;
import com.garvozo.ignition.gateway.config.GsonResourceCodec;
import com.garvozo.ignition.gateway.config.JsonResourceCodec;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.actions.DefaultResourceActions;
import com.garvozo.ignition.gateway.config.actions.ResourceAction;
import com.garvozo.ignition.gateway.config.actions.ResourceActionSet;
import com.garvozo.ignition.gateway.model.resources.AbstractPropertyMapResource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class WSChannelSettingsResource extends AbstractPropertyMapResource {

    public static final String GATEWAY_NETWORK_SETTINGS = "gateway-network-settings";
    /**
     * Pairs the "ignition" namespace with the type name; WSConnectionSettingsResource uses the
     * same namespace with a different type name.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", GATEWAY_NETWORK_SETTINGS);

    /**
     * The order here fixes the iteration order of FIELD_MAP, because it is a LinkedHashMap. The
     * same list drives both the default resource and the JSON adapter, so a property missing here
     * is neither defaulted nor serialized.
     */
    public static final List<Property<?>> PROPS = List.of(
        GatewayNetworkProperties.Enabled,
            GatewayNetworkProperties.RequireSSL,
            GatewayNetworkProperties.RequireTwoWayAuth,
            GatewayNetworkProperties.ReceiveQueueMax,
            GatewayNetworkProperties.OverloadWaitSecs,
            GatewayNetworkProperties.AllowIncoming,
            GatewayNetworkProperties.SecurityPolicy,
            GatewayNetworkProperties.Whitelist,
            GatewayNetworkProperties.AllowedProxyHops,
            GatewayNetworkProperties.WebsocketSessionIdleTimeout,
            GatewayNetworkProperties.TempFilesMaxAgeHours,
            GatewayNetworkProperties.IncomingPingRateMillis,
            GatewayNetworkProperties.IncomingPingTimeoutMillis,
            GatewayNetworkProperties.IncomingPingMaxMissed,
            GatewayNetworkProperties.ProxyInterceptServiceCalls,
            GatewayNetworkProperties.AllowJavaSerialization,
            GatewayNetworkProperties.DataChannelQueueSize,
            GatewayNetworkProperties.DataChannelThreadPoolInitialSize,
            GatewayNetworkProperties.DataChannelThreadPoolMaxSize,
            GatewayNetworkProperties.HttpClientMaxConnections);

    /**
     * Maps each property except Enabled to the static field declaring it on
     * GatewayNetworkProperties. It is filled by the static block below, which runs before META
     * because static initializers run in textual order, so buildSchema sees a complete map.
     */
    private static final Map<Property<?>, Field> FIELD_MAP = new LinkedHashMap<>();

    static {
        // Enabled is left out so the config schema has no enabled entry, since enabled is carried
        // as an attribute. The field name is the property name with its first letter upper-cased,
        // so a property named "requireSSL" would be looked up as field "RequireSSL".
        PROPS.stream()
            .filter(prop -> prop != GatewayNetworkProperties.Enabled)
            .forEach(prop -> FIELD_MAP.put(
                prop,
                getField(GatewayNetworkProperties.class, StringUtils.capitalize(prop.getName()))));
    }

    public static final ResourceTypeMeta<WSChannelSettingsResource> META = ResourceTypeMeta
        .newBuilder(WSChannelSettingsResource.class)
        .resourceType(RESOURCE_TYPE)
        .categoryNameKey("Resources.WSChannelSettings")
        .defaultConfig(buildDefaultResource(PROPS, WSChannelSettingsResource::new))
        .withCodec(new GsonResourceCodec<>(
            WSChannelSettingsResource.class,
            JsonResourceCodec.buildGson(
                gsonBuilder -> gsonBuilder.registerTypeAdapter(
                    WSChannelSettingsResource.class,
                    new PropertyResourceGsonAdapter<>(PROPS, WSChannelSettingsResource::new)))) {

            @Override
            public JsonElement encodeToJson(WSChannelSettingsResource resource) {
                // Serializes the full property map and then removes "enabled". The JSON body
                // therefore holds only the properties that FIELD_MAP describes.
                JsonObject obj = gson.toJsonTree(resource).getAsJsonObject();
                obj.remove("enabled");
                return obj;
            }

            @Override
            public void encode(WSChannelSettingsResource config, ResourceBuilder builder) {
                // Writes the enabled flag as a resource attribute before delegating, so the flag
                // is stored even though encodeToJson drops it from the body.
                builder.putAttribute("enabled", config.getPropertyValue(GatewayNetworkProperties.Enabled).booleanValue());
                super.encode(config, builder);
            }

            @Override
            public DecodedResource<WSChannelSettingsResource> decode(Resource resource) throws DecodingException {
                // The decoded config lacks an authoritative enabled value, so it is read from the
                // resource with ResourceUtil.isEnabled and pushed into copies of both the config
                // and any backup config. When there is no backup config, null is passed.
                DecodedResource<WSChannelSettingsResource> decoded = super.decode(resource);
                boolean enabled = ResourceUtil.isEnabled(resource);
                return new DecodedResourceImpl<>(
                    resource,
                    decoded.config().copy(GatewayNetworkProperties.Enabled, enabled),
                    decoded.backupConfig().map(b -> b.copy(GatewayNetworkProperties.Enabled, enabled)).orElse(null));
            }
        })
        .buildRouteDelegate(routes -> routes
            .openApiGroupName("Ignition Platform")
            .openApiTagName("config-gateway-network")
            .configSchema(buildSchema(FIELD_MAP)))
        .buildActionSet(WSChannelSettingsResource::buildActionSet)
        .singleton()
        .build();

    /**
     * Wraps the given property map. Values are read through getPropertyValue, which falls back to
     * each property's default.
     */
    public WSChannelSettingsResource(Map<Property<?>, Object> properties) {
        super(properties);
    }

    /**
     * Returns a new instance built from the map modifyProperty produces. The decode step relies on
     * this to set Enabled without building a map by hand.
     */
    public <T> WSChannelSettingsResource copy(Property<T> prop, T value) {
        return new WSChannelSettingsResource(modifyProperty(prop, value));
    }

    /**
     * Splits the whitelist string on commas and trims each entry, so " a, b ,c" becomes ["a", "b",
     * "c"]. An empty string yields a list holding one empty entry. A null value yields an empty
     * list.
     */
    public List<String> getWhitelist() {
        String whitelistStr = getPropertyValue(GatewayNetworkProperties.Whitelist);
        if (whitelistStr != null) {
            String[] elements = whitelistStr.trim().split(",");
            List<String> whitelist = new ArrayList<>(elements.length);
            for (String element : elements) {
                whitelist.add(element.trim());
            }
            return whitelist;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * When the key is present, the stored value is coerced to the property's type. When the key is
     * absent, the property's default is returned.
     */
    public <T> T getPropertyValue(Property<T> property) {
        if (this.getProperties().containsKey(property)) {
            return PropertyUtils.coerce(property, this.getProperties().get(property));
        } else {
            return property.getDefaultValue();
        }
    }

    private static void buildActionSet(ResourceActionSet.Builder builder) {
        // Registers validateModify so that every modify action on this resource type is checked
        // before it is applied.
        builder.withValidatingModfy(WSChannelSettingsResource::validateModify);
    }

    /**
     * Walks the modified resources in order and returns the first failure found, so a resource
     * with several bad values reports only the earliest check. For example, initial size 8 with
     * max size 4 passes the two minimum checks and fails the initial-exceeds-max check.
     */
    static Optional<ResourceAction.ValidationFailure> validateModify(DefaultResourceActions.ModifyResources<WSChannelSettingsResource> resources) {
        for (DefaultResourceActions.ModifyResource<WSChannelSettingsResource> r : resources.resources()) {
            WSChannelSettingsResource config = r.resource().config();

            Integer dataChannelThreadPoolInitialSize = config.getPropertyValue(GatewayNetworkProperties.DataChannelThreadPoolInitialSize);
            if (dataChannelThreadPoolInitialSize < 1) {
                return Optional.of(new ResourceAction.ValidationFailure("Data Channel Thread Pool Initial Size value cannot be less than 1"));
            }

            Integer dataChannelThreadPoolMaxSize = config.getPropertyValue(GatewayNetworkProperties.DataChannelThreadPoolMaxSize);
            if (dataChannelThreadPoolMaxSize < 1) {
                return Optional.of(new ResourceAction.ValidationFailure("Data Channel Thread Pool Max Size value cannot be less than 1"));
            }

            // Both sizes are already known to be at least 1 here, so this only enforces initial <=
            // max. Equal values pass.
            if (dataChannelThreadPoolInitialSize > dataChannelThreadPoolMaxSize) {
                return Optional.of(new ResourceAction.ValidationFailure("Data Channel Thread Pool Initial Size value cannot exceed Data Channel Thread Pool Max Size"));
            }

            Integer dataChannelQueueSize = config.getPropertyValue(GatewayNetworkProperties.DataChannelQueueSize);
            if (dataChannelQueueSize < 1) {
                return Optional.of(new ResourceAction.ValidationFailure("Data Channel Queue Size value cannot be less than 1"));
            }

            Integer websocketIdleTimeout = config.getPropertyValue(GatewayNetworkProperties.WebsocketSessionIdleTimeout);
            if (websocketIdleTimeout < 1) {
                return Optional.of(new ResourceAction.ValidationFailure("Websocket Idle Timeout value cannot be less than 1"));
            }

            Integer httpClientMaxConnections = config.getPropertyValue(GatewayNetworkProperties.HttpClientMaxConnections);
            if (httpClientMaxConnections < 1) {
                return Optional.of(new ResourceAction.ValidationFailure("Http Client Max Allowed Connections value cannot be less than 1"));
            }

            Integer incomingPingTimeout = config.getPropertyValue(GatewayNetworkProperties.IncomingPingTimeoutMillis);
            if (incomingPingTimeout < 1) {
                return Optional.of(new ResourceAction.ValidationFailure("Incoming Ping Timeout value cannot be less than 1"));
            }

            Integer missedIncomingPings = config.getPropertyValue(GatewayNetworkProperties.IncomingPingMaxMissed);
            if (missedIncomingPings < 1) {
                return Optional.of(new ResourceAction.ValidationFailure("Missed Pings value cannot be less than 1"));
            }
        }
        return Optional.empty();
    }

    /**
     * A fixed, package-visible list of config field names, beginning with "enabled".
     */
    static final List<String> InitFieldsAllowList = List.of(
        "enabled",
        "requireSSL",
        "requireTwoWayAuth",
        "receiveMax",
        "overloadWait",
        "allowIncoming",
        "allowedProxyHops",
        "securityPolicy",
        "whitelist",
        "websocketSessionIdleTimeout",
        "incomingPingRate",
        "incomingPingTimeout",
        "incomingPingMaxMissed",
        "proxyIntercept",
        "allowJavaSerialization",
        "dataChannelQueueSize",
        "dataChannelThreadPoolInitialSize",
        "dataChannelThreadPoolMaxSize",
        "httpClientMaxConnections");
}
