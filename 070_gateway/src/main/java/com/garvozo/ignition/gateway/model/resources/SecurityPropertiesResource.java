/*
 * Defines the configuration resource for the gateway security settings listed in SECURITY_PROPS,
 * held as an immutable property map. Static initialization runs in textual order: the property
 * list, then the property-to-field map for the schema, then the metadata. That metadata supplies
 * defaults and JSON conversion. It also sets up references to user source, identity provider and
 * audit profile resources, whose onUpdate callbacks return renamed copies, and a validator.
 * Neither copy method changes an instance; each builds a new one from an altered map.
 */
package com.garvozo.ignition.gateway.model.resources;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.audit.AuditProfileType;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.user.UserSourceExtensionPoint;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SecurityPropertiesResource extends AbstractPropertyMapResource {

    public static final ResourceType RESOURCE_TYPE = new ResourceType(
        "ignition",
        "security-properties"
    );

    public static final List<Property<?>> SECURITY_PROPS = List.of(
        GatewaySystemProperties.SystemAuthProfile,
        GatewaySystemProperties.SystemIdentityProvider,
        GatewaySystemProperties.ForceIdpAuth,
        GatewaySystemProperties.DesignerAuthStrategy,
        GatewaySystemProperties.DesignerAuthTokenInactivityTimeout,
        GatewaySystemProperties.DesignerAuthTokenTimeToLive,
        GatewaySystemProperties.DesignerRoleName,
        GatewaySystemProperties.CreateProjectRoleName,
        GatewaySystemProperties.AccessPermissions,
        GatewaySystemProperties.ReadPermissions,
        GatewaySystemProperties.WritePermissions,
        GatewaySystemProperties.DesignerPermissions,
        GatewaySystemProperties.CreateProjectPermissions,
        GatewaySystemProperties.UserInactivityTimeout,
        GatewaySystemProperties.AllowUserAdmin,
        GatewaySystemProperties.AllowDesignerSSO,
        GatewaySystemProperties.GatewayAuditProfile
    );

    /**
     * The static block fills this from SECURITY_PROPS in list order. Each property name must be a
     * declared field of GatewaySystemProperties, or getField throws and class initialization
     * fails.
     */
    private static final Map<Property<?>, Field> FIELD_MAP = new LinkedHashMap<>();

    static {
        for (Property<?> prop : SECURITY_PROPS) {
            FIELD_MAP.put(prop, getField(GatewaySystemProperties.class, prop.getName()));
        }
    }

    /**
     * The SecurityLevelConfig and PermissionsConfig adapters are registered on this Gson because
     * the property adapter converts every value through the Gson context by the property's type.
     * Permission values therefore pass through these adapters. Each reference reads the stored
     * name, either with get or with a String cast on the raw map. Its onUpdate calls copy with the
     * new name, which yields a new resource.
     */
    public static final ResourceTypeMeta<SecurityPropertiesResource> META = ResourceTypeMeta
        .newBuilder(SecurityPropertiesResource.class)
        .resourceType(RESOURCE_TYPE)
        .categoryNameKey("Resources.SecurityProperties")
        .defaultConfig(buildDefaultResource(SECURITY_PROPS, SecurityPropertiesResource::new))
        .buildGson(
            gsonBuilder -> gsonBuilder.registerTypeAdapter(
                    SecurityPropertiesResource.class,
                    new PropertyResourceGsonAdapter<>(SECURITY_PROPS, SecurityPropertiesResource::new)
                )
                .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
                .registerTypeHierarchyAdapter(PermissionsConfig.class, new PermissionsConfig.GsonAdapter())
        )
        .buildReferenceDelegate(
            refBuilder -> refBuilder.referenceProperty(
                GatewaySystemProperties.GatewayAuditProfile.getName(),
                builder -> builder.targetType(AuditProfileType.RESOURCE_TYPE)
                    .value(config -> config.get(GatewaySystemProperties.GatewayAuditProfile))
                    .caseSensitive(true)
                    .onUpdate((config, newName) -> config.copy(GatewaySystemProperties.GatewayAuditProfile, newName))
            )
        )
        .buildRouteDelegate(
            routes -> routes.configSchema(buildSchema(FIELD_MAP))
                .openApiGroupName("Ignition Platform")
                .openApiTagName("config-security-properties")
        )
        .buildReferenceDelegate(
            b -> b.referenceProperty(
                    GatewaySystemProperties.SystemAuthProfile.getName(),
                    consumer -> consumer.targetType(UserSourceExtensionPoint.RESOURCE_TYPE)
                        .value(config -> (String) config.getProperties().get(GatewaySystemProperties.SystemAuthProfile))
                        .caseSensitive(true)
                        .onUpdate((config, name) ->
                            config.copy(GatewaySystemProperties.SystemAuthProfile, name)
                        )
                )
                .referenceProperty(
                    GatewaySystemProperties.SystemIdentityProvider.getName(),
                    builder -> builder.targetType(new ResourceType("ignition", "identity-provider"))
                        .value(config -> (String) config.getProperties().get(GatewaySystemProperties.SystemIdentityProvider))
                        .onUpdate(
                            (config, newName) ->
                                config.copy(GatewaySystemProperties.SystemIdentityProvider, newName)
                        )
                )
                .referenceProperty(
                    GatewaySystemProperties.GatewayAuditProfile.getName(),
                    builder -> builder.targetType(AuditProfileType.RESOURCE_TYPE)
                        .value(config -> config.get(GatewaySystemProperties.GatewayAuditProfile))
                        .caseSensitive(true)
                        .onUpdate((config, newName) -> config.copy(GatewaySystemProperties.GatewayAuditProfile, newName))
                )
        )
        .buildValidator(
            (config, validation) -> {
                // The value is a String cast of the raw map entry. The field name passed is the
                // uncapitalized key that the JSON adapter uses for this property.
                validation.requireNotEmpty(
                    "systemAuthProfile",
                    (String) config.getProperties().get(GatewaySystemProperties.SystemAuthProfile)
                );

                validation.requireNotEmpty(
                    "systemIdentityProvider",
                    (String) config.getProperties().get(GatewaySystemProperties.SystemIdentityProvider)
                );

                // Casting the stored Object to long unboxes it, so the stored value must be a
                // Long. For example, 0 fails with the message below and 1 passes.
                validation.checkField(
                    ((long) config.getProperties().get(GatewaySystemProperties.DesignerAuthTokenInactivityTimeout)) > 0,
                    "designerAuthTokenInactivityTimeout",
                    "Designer auth token inactivity timeout must be greater than 0."
                );
            }
        )
        .singleton()
        .build();

    /**
     * This constructor is used at runtime to initialize an in-memory instance of this resource.
     */
    public SecurityPropertiesResource(Map<Property<?>, Object> properties) {
        super(properties);
    }

    /**
     * Copy this {@link SecurityPropertiesResource} with the given property set to a new value.
     *
     * @return new instance of {@link SecurityPropertiesResource}
     */
    public <T> SecurityPropertiesResource copy(Property<T> prop, T value) {
        // A null value removes the property rather than storing null. The Map.copyOf call in the
        // constructor rejects null values.
        return new SecurityPropertiesResource(modifyProperty(prop, value));
    }

    /**
     * Applies each PropertyValue in list order to a single copy of the map, so a later entry for
     * the same property wins. For example, [A=1, A=null] leaves A absent.
     */
    public SecurityPropertiesResource copy(List<PropertyValue> propValues) {
        return new SecurityPropertiesResource(modifyProperties(propValues));
    }
}
