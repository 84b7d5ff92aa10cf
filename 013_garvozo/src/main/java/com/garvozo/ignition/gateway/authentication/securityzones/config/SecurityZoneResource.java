/*
 * Immutable configuration shape for a security zone resource. Its annotations describe each
 * component for the route schema registered under the security-zone resource type in META. The
 * canonical constructor replaces null flags with their defaults and wraps the lists, so a
 * constructed instance always has non-null booleans. Nested records carry the per-entity policies
 * and the zone policy priority, and getScope folds the three scope flags into a bitmask.
 */
package com.garvozo.ignition.gateway.authentication.securityzones.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

import java.util.Collections;
import java.util.List;

public record SecurityZoneResource(
    @Description("A list of addresses that this zone applies to, " +
        "and the addresses may use wildcards or ranges. For example, '192.168.*.*' or '192.168.1-5.0-255'.")
    @ListType(String.class)
    List<String> ipAddresses,
    @Description("A list of host names that this zone applies to. May use the wildcard '*', such as 'Manufacturing_*'. " +
        "Host names are the system names of the machines generating the requests. For example, the computer name of the " +
        "machine running a client.")
    @ListType(String.class)
    List<String> hostNames,
    @Description("A list of gateway names that this zone applies to. May use the wildcard '*'. Gateway names are the names " +
        "of the Ignition instance.")
    @ListType(String.class)
    List<String> gatewayNames,
    @Description("If true, only connections over a secure connection will be accepted into this zone.")
    @DefaultValue("false")
    Boolean isSecure,
    @Description("If true, only requests that come from a direct connection will be accepted into this zone.")
    @DefaultValue("false")
    Boolean directConnection,
    @Description("If false, requests from a client will not be accepted into this zone.")
    @DefaultValue("true")
    Boolean scopeClient,
    @Description("If false, requests from designers will not be accepted into this zone.")
    @DefaultValue("true")
    Boolean scopeDesigner,
    @Description("If false, requests from the gateway scope will not be accepted into this zone.")
    @DefaultValue("true")
    Boolean scopeGateway,
    @Description("A list of entity policies that apply to this zone.")
    @ListType(SecuredEntityPolicyResource.class)
    List<SecuredEntityPolicyResource> entityPolicies,
    @Description("The entity zone policy that applies to this zone.")
    SecuredEntityZonePolicyResource entityZonePolicy) {

    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "security-zone");
    // Ties the record to its resource type, its config route schema and OpenAPI grouping, and its
    // display category.
    public static final ResourceTypeMeta<SecurityZoneResource> META = ResourceTypeMeta.newBuilder(SecurityZoneResource.class)
        .resourceType(RESOURCE_TYPE)
        .buildRouteDelegate(b -> b.configSchema(SecurityZoneResource.class)
            .openApiGroupName("Ignition Platform")
            .openApiTagName("config-security-zone"))
        .categoryName("Security Zones")
        .build();

    public static final String DEFAULT_ZONE_NAME = "Default";
    public static final String DEFAULT_ZONE_DESCRIPTION = "This zone cannot be edited, and will be used for zone-based settings when no other zone is matched.";

    // Gives the same values the canonical constructor produces from all-null flags: not secure, no
    // direct-connection requirement, all three scopes allowed, and no address lists or policies.
    public static final SecurityZoneResource DEFAULT_SETTINGS = new SecurityZoneResource(null, null, null,
        false, false, true, true, true, null, null);

    public record SecuredEntityPolicyResource(
        @Description("The ID of the entity the policy applies to.")
        @Required
        String entityId,
        @Description("The property for the policy.")
        @Required
        String propName,
        @Description("The value for the property on the policy.")
        String propValue) {

        /**
         * Only null is rejected here. Empty strings pass for both entityId and propName.
         */
        public SecuredEntityPolicyResource {
            if (entityId == null) {
                throw new IllegalArgumentException("An entity ID is required.");
            }

            if (propName == null) {
                throw new IllegalArgumentException("A property name is required.");
            }
        }
    }

    public record SecuredEntityZonePolicyResource(
        @Description("The priority for the policy.")
        @DefaultValue("0")
        Integer priority) {

        public SecuredEntityZonePolicyResource {
            if (priority == null) {
                priority = 0;
            }
        }
    }


    // Lists are wrapped in unmodifiable views rather than copied, so later changes to a caller's
    // list still show through; null lists stay null. Null booleans take the same defaults as their
    // @DefaultValue annotations.
    public SecurityZoneResource {
        if (ipAddresses != null) {
            ipAddresses = Collections.unmodifiableList(ipAddresses);
        }

        if (hostNames != null) {
            hostNames = Collections.unmodifiableList(hostNames);
        }

        if (gatewayNames != null) {
            gatewayNames = Collections.unmodifiableList(gatewayNames);
        }

        if (entityPolicies != null) {
            entityPolicies = Collections.unmodifiableList(entityPolicies);
        }

        if (isSecure == null) {
            isSecure = false;
        }

        if (directConnection == null) {
            directConnection = false;
        }

        if (scopeClient == null) {
            scopeClient = true;
        }

        if (scopeDesigner == null) {
            scopeDesigner = true;
        }

        if (scopeGateway == null) {
            scopeGateway = true;
        }
    }

    // Shortcut for a zone with no address lists and default flags that carries only policies.
    public SecurityZoneResource(List<SecuredEntityPolicyResource> entityPolicies, SecuredEntityZonePolicyResource entityZonePolicy) {
        this(null, null, null, false, false,
            true, true, true, entityPolicies, entityZonePolicy);
    }

    // Bit values are client 4, designer 2 and gateway 1. All three true, the default, gives 7, and
    // scopeClient false with the others true gives 3. The flags cannot be null here because the
    // constructor replaces nulls.
    public int getScope() {
        int ret = 0;

        if (scopeClient) {
            ret |= 4;
        }

        if (scopeDesigner) {
            ret |= 2;
        }

        if (scopeGateway) {
            ret |= 1;
        }

        return ret;
    }
}
