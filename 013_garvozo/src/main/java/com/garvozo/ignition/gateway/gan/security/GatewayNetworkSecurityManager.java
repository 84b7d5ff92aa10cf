package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.messages.RedundancyMessageHandler;
import com.garvozo.ignition.gateway.authentication.securityzones.CommonIdentityTraits;
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits;
import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZoneResource;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.gan.security.config.SecuredEntityPolicyModel;
import com.garvozo.ignition.gateway.gan.security.config.ZoneSecurityPolicyModel;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;
import com.garvozo.metro.impl.security.DefaultSecurityManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Manages security policies for gateway network services.
 *
 */
public class GatewayNetworkSecurityManager extends DefaultSecurityManager implements SecuredEntityPolicyManager {

    /**
     * Message type under which redundancy peers send a zone name whose cached policies must be
     * reloaded; the handler must be added and removed with this same key.
     */
    private final static String MSG_PROTOCOL = "GAN_SEC_POLICY_UPD";
    private final static String OK_MSG = "OK";

    /**
     * Zone used when a request matches no configured zone; getSecurityZone returns built-in
     * settings for this name even if no such resource exists.
     */
    public final static String DEFAULT_POLICY_NAME = "Default";

    public final static String BROADCAST_TOPIC = "gateway.ServiceSecurity";
    public final static String BROADCAST_POLICY_MSG = "PolicyChange";
    /**
     * Passed to the broadcast dispatcher with every zone change event.
     */
    public final static int BROADCAST_POLICY_RETRY_COUNT = 4;

    private final GatewayContext gwContext;

    /*
     * Cached list of all the service identifiers we're tracking security policies for and the associated
     * annotation we found. We track a count in the set in case multiple bundles post the same annotation for the
     * given service identifier. Multiple bundles should post a service identifier if they need to modify the instance
     * of the service that is available for use.
     */
    private final Map<String, SecuredEntityPolicySet> securedEntities = Collections.synchronizedMap(new HashMap<>());
    private final NamedResourceHandler<SecurityZoneResource> secZoneHandler;

    private enum PolicyChangeType {ZONE_ADDED, POLICY_MODIFIED, ZONE_REMOVED}

    /**
     * Annotation handlers are registered before the zone handler is built, but no zones are read
     * until setup() starts that handler.
     */
    public GatewayNetworkSecurityManager(GatewayContext context) {
        gwContext = context;
        initializeAnnotationHandlers();

        secZoneHandler = NamedResourceHandler.newBuilder(SecurityZoneResource.META)
            .context(context)
            // register change handlers to update policy cache
            .onResourceRemoved(r -> handleResourceChange(PolicyChangeType.ZONE_REMOVED, r.name()))
            .onResourceUpdated(r -> handleResourceChange(PolicyChangeType.POLICY_MODIFIED, r.name()))
            .onResourceAdded(r -> handleResourceChange(PolicyChangeType.ZONE_ADDED, r.name()))
            .build();
    }

    /**
     * Adds the redundancy handler before starting the zone handler.
     */
    public void setup() {
        gwContext.getRedundancyManager().addMessageHandler(MSG_PROTOCOL, redundancyListener);
        secZoneHandler.startup();
    }

    public void startup() {
        // NOP
    }

    public void shutdown() {
        gwContext.getRedundancyManager().removeMessageHandler(MSG_PROTOCOL);
        secZoneHandler.shutdown();
    }

    protected void initializeAnnotationHandlers() {
        registerSecurityAnnotation(TrialPeriodProtected.class, new TrialAnnotationHandler(gwContext));
        registerSecurityAnnotation(SecuredEntity.class, new SecuredEntityAnnotationHandler(this));
    }

    /**
     * The set is created only on the first registration; later registrations of the same id reuse
     * it and only raise its counter. Policies are reloaded for the id on every registration,
     * including repeats.
     */
    @Override
    public void registerSecuredEntity(SecuredEntity entity) {
        // make sure we only register a new SecuredEntity when the first bundle references it
        securedEntities.computeIfAbsent(entity.id(), k -> new SecuredEntityPolicySet(entity)).incrementCounter();
        loadPoliciesForEntity(entity.id());

        getLogger().debug("Registered secured entity '{}'", entity);
    }

    /**
     * Returning null from computeIfPresent removes the entry, so the set is dropped only when its
     * counter reaches zero; an unknown id is ignored and logged as removed.
     */
    @Override
    public void unregisterSecuredEntity(SecuredEntity entity) {
        // make sure we remove the last bundle that references this service before we remove the entity
        var r = securedEntities.computeIfPresent(entity.id(), (k, v) -> v.decrementCounter() ? null : v);

        getLogger().debug("Unregistered secured entity '{}', removed from manager? {}", entity, r == null);
    }

    /**
     * Locks explicitly for consistency with the compound operations that hold the same monitor.
     */
    public boolean hasPolicyForEntity(@NonNull String id) {
        synchronized (securedEntities) {
            return securedEntities.containsKey(id);
        }
    }

    /**
     * Get the model needed for managing all {@link SecuredEntityPolicy}s for a given {@link SecurityZoneResource}
     *
     * @param zone zone to edit security policies for
     * @return the zone security model to edit
     */
    public ZoneSecurityPolicyModel getZonePolicyModel(String zone) {
        // Every tracked entity gets an entry; entities with no cached policy for the zone get a
        // fresh policy at their default access level.
        ZoneSecurityPolicyModel ret = new ZoneSecurityPolicyModel(zone);

        synchronized (securedEntities) {
            for (SecuredEntityPolicySet ps : securedEntities.values()) {
                ret.add(new SecuredEntityPolicyModel(
                    ps.getId(),
                    ps.getEntity().nameKey(),
                    ps.getEntity().descKey(),
                    ps.getDefinedProperties(gwContext),
                    ps.getPolicyForZone(zone)
                ));
            }
        }

        return ret;
    }

    public void refreshEntity(String entityId) {
        loadPoliciesForEntity(entityId);
    }

    /**
     * Dropping every cached zone first means zones whose policies no longer mention this entity
     * fall back to the default policy. If the id is unknown, loadPolicies finds no entity and
     * caches nothing.
     */
    private void loadPoliciesForEntity(String entityId) {
        synchronized (securedEntities) {
            SecuredEntityPolicySet policy = securedEntities.get(entityId);
            if (policy != null) {
                policy.clear();
            }
            loadPolicies(true, entityId);
        }
    }

    /**
     * Reloads locally before broadcasting; the event carries only the change type, not the zone
     * name.
     */
    private void handleResourceChange(PolicyChangeType change, String zone) {
        loadPoliciesForZone(zone);
        Map<String, Object> changes = new HashMap<>();
        changes.put(BROADCAST_POLICY_MSG, change.name());
        gwContext.getGatewayNetworkManager()
            .getBroadcastEventDispatcher()
            .broadcastEvent(
                BROADCAST_TOPIC,
                "Gateway Network service security settings changed",
                changes,
                BROADCAST_POLICY_RETRY_COUNT
            );
    }

    /**
     * Clears the zone from every entity first, so entities that lost their policies in this zone
     * revert to the default policy.
     */
    private void loadPoliciesForZone(String zone) {
        synchronized (securedEntities) {
            // clear the cached policies for this zone from every entity
            for (SecuredEntityPolicySet p : securedEntities.values()) {
                p.clearZone(zone);
            }
            loadPolicies(false, zone);
        }
    }

    /**
     * Read resources and cache policies for either a specific configured entity or a specific configuration zone
     * depending on the filterByEntity parameter.  The policy cache this API will load into is not pruned of empty
     * zones under the entity and/or the provided security zone in the case of a "delete" change type
     *
     * <p><strong>Must be executed with a lock on securedEntities.</strong>
     *
     * @param filterByEntity When {@code true}, the filter value is expected to be an entity id. When {@code false},
     *                       the value is expected to be a security zone name.
     * @param filterValue    the entity id or zone name to filter on; see {@code filterByEntity} parameter
     */
    protected void loadPolicies(boolean filterByEntity, String filterValue) {

        getLogger().debug(
            "Loading security policies filtered on '{}' for field '{}'",
            filterValue,
            filterByEntity ? "entity" : "zone"
        );

        long start = System.currentTimeMillis();

        // Map<Entity SecuredEntity.id -> Map<Security Zone Name -> SecuredEntityPolicy>>
        Map<String, Map<String, SecuredEntityPolicy>> allPolicies = new HashMap<>();

        // temp cache for defined properties per entity, as they're often repeated in zone config
        Map<String, Map<String, DescriptiveProperty<?>>> entityPropCache = new HashMap<>();

        // if we're filtering on zones, the filter is the zone name to find. Otherwise, iterating over every zone.
        List<DecodedResource<SecurityZoneResource>> applicableZones = secZoneHandler.getResources()
            .stream()
            .filter(r -> filterByEntity || StringUtils.equals(r.name(), filterValue))
            .toList();

        // With an entity filter every zone is scanned; with a zone filter at most the zones with
        // that name remain.
        for (DecodedResource<SecurityZoneResource> decodedResource : applicableZones) {

            // skip resources without a decoded zone config
            SecurityZoneResource zone = decodedResource.config();
            if (zone == null) {
                continue;
            }

            List<SecurityZoneResource.SecuredEntityPolicyResource> policies = zone.entityPolicies();

            if (policies != null) {
                String zoneName = decodedResource.name();
                for (SecurityZoneResource.SecuredEntityPolicyResource p : policies) {

                    // if we're filtering for a specific entity, only add policies pertaining to that entity
                    if (filterByEntity && !StringUtils.equals(filterValue, p.entityId())) {
                        continue;
                    }

                    String entityId = p.entityId();
                    // Policies for entities not registered at the moment are skipped with a
                    // warning rather than cached.
                    SecuredEntityPolicySet entity = securedEntities.get(entityId);
                    if (entity == null) {
                        getLogger().warn(
                            "Cannot find entity '{}' referred to by entity policies for zone '{}'.",
                            entityId,
                            zoneName
                        );
                        continue;
                    }

                    // the properties that make up the policies are declared by the SecuredEntity
                    DescriptiveProperty<?> definedProp =
                        entityPropCache.computeIfAbsent(entity.getId(), k -> getMappedProperties(entity)).get(p.propName());

                    // Property names not declared by the entity are ignored, so stale config keys
                    // cannot enter a policy.
                    if (definedProp != null) {

                        // Add this property to the policy for this entity and zone
                        SecuredEntityPolicy policy = allPolicies
                                .computeIfAbsent(entityId, k -> new HashMap<>())
                                .computeIfAbsent(zoneName, k -> new SecuredEntityPolicy(entity.getEntity().defaultAccessLevel()));
                        // A value that cannot be coerced to the declared type is logged and
                        // skipped; the rest of the policy is still applied.
                        try {

                            policy.set(new PropertyValue(
                                (Property) definedProp,
                                TypeUtilities.coerce(p.propValue(), definedProp.getType()))
                            );

                        } catch (ClassCastException cce) {
                            getLogger().warn(
                                "Invalid value '{}' for property '{}' under security policy '{}' for zone '{}'",
                                p.propValue(),
                                p.propName(),
                                entityId,
                                zoneName
                            );
                        }

                    } else {
                        getLogger().debug("Could not find defined property for '{}'", p.propName());
                    }
                }
            }
        }

        // cache the policies. If there is a policy that is no longer referred to, it's OK because we're
        // just caching it anyway, not wholesale replacing this map

        int count = 0;

        // Only entities found in securedEntities reach allPolicies, so ps is never null here.
        for (Map.Entry<String, Map<String, SecuredEntityPolicy>> e : allPolicies.entrySet()) {

            // handle the pairings by assigning zone priorities as well:
            SecuredEntityPolicySet ps = securedEntities.get(e.getKey());

            for (Map.Entry<String, SecuredEntityPolicy> e2 : e.getValue().entrySet()) {
                // Looks up the zone resource again for every entity and zone pair; a zone without
                // an entity zone policy keeps priority 0.
                SecurityZoneResource.SecuredEntityZonePolicyResource zp = getEntityZonePolicy(e2.getKey());

                // zone priority applies to a particular entity policy
                if (zp != null) {
                    e2.getValue().setPriority(zp.priority());
                }

                ps.setPolicyForZone(e2.getKey(), e2.getValue());

                count++;
            }
        }

        getLogger().debug("Loaded {} security policies in {}", count, FormatUtil.formatDurationSince(start));
    }

    /**
     * Retrieve the named security zone. For the "Default" zone, the built-in default settings are returned when no
     * such zone is configured.
     *
     * @param zoneName name of the configured security zone resource to retrieve
     * @return configured named security zone resource, or null if not present
     */
    public SecurityZoneResource getSecurityZone(String zoneName) {
        SecurityZoneResource zone = secZoneHandler.getResources().stream()
            .filter(r -> StringUtils.equals(r.name(), zoneName))
            .map(DecodedResource::config)
            .findFirst().orElse(null);

        // The Default zone is returned as a newly built resource from its entityPolicies and
        // entityZonePolicy only; for other names, a missing zone gives null.
        if (DEFAULT_POLICY_NAME.equals(zoneName)) {
            if (zone == null) {
                zone = SecurityZoneResource.DEFAULT_SETTINGS;
            } else {
                // rebuild the default zone from its configured policies
                zone = new SecurityZoneResource(zone.entityPolicies(), zone.entityZonePolicy());
            }
        }

        return zone;

    }

    private SecurityZoneResource.SecuredEntityZonePolicyResource getEntityZonePolicy(String zone) {
        SecurityZoneResource zoneResource = getSecurityZone(zone);
        return zoneResource == null ? null : zoneResource.entityZonePolicy();
    }

    @Override
    public SecuredEntityPolicy getPolicyFor(SecurityContext context, SecuredEntity entity) {

        getLogger().debug("Interrogating security policy for entity '{}', context: {}", entity.id(), context);

        // Lookups are made without taking the map lock.
        SecuredEntityPolicySet info = securedEntities.get(entity.id());
        if (info == null) {
            throw new IllegalArgumentException(
                String.format("Tried to retrieve policy for unknown secured entity '%s'", entity.id()));
        }

        // map the security context to identity traits in order to resolve a zone:
        IdentityTraits traits = securityContextToIdentityTraits(context);

        // resolve relevant zones for this request, if any:
        List<String> zones = gwContext.getSecurityZoneManager().getZonesFor(traits);

        SecuredEntityPolicy selectedPolicy = null;
        String selectedZone = null;

        // With no matching zone, the Default zone's policy is used; a missing cache entry gives a
        // fresh default-access policy.
        if (zones == null || zones.isEmpty()) {
            selectedPolicy = info.getPolicyForZone(DEFAULT_POLICY_NAME);
            selectedZone = DEFAULT_POLICY_NAME;
            getLogger().debug("No matching security zone found for request, using default zone.");
        } else {

            // at least one security zone is matched to this request, so select the one with the highest priority

            for (String z : zones) {

                SecuredEntityPolicy p = info.getPolicyForZone(z);

                // The highest priority wins, and ties go to the alphabetically smaller zone name,
                // so a pair at priority 5 named "b" and "a" picks "a". getPolicyForZone never
                // returns null, so p is always set.
                if (selectedPolicy == null
                    || p.getPriority() > selectedPolicy.getPriority()
                    || (p.getPriority() == selectedPolicy.getPriority() && z.compareTo(selectedZone) < 0)) {
                    // select in priority order, breaking ties with alphabetic zone name
                    selectedPolicy = p;
                    selectedZone = z;
                }
            }
        }

        getLogger().debug("Using zone '{}' for entity '{}', policy: {}", selectedZone, entity.id(), selectedPolicy);

        return selectedPolicy;
    }

    /**
     * Validate whether the requesting gateway is allowed to access this gateway in a given security zone context. There
     * may be multiple zones, but when a gateway is allowed access in the context of at least one of them, the
     * response will include all of the zones it is a member of.
     *
     * @param remoteGateway name of the gateway making the request
     * @return list of zone names that this request authenticates them under. This list will include the "Default" zone
     * if that context was used to validate the name of the remote gateway.
     */
    public List<String> validateZoneAccess(String remoteGateway) {
        // grab the security context associated with this request (thread local)
        SecurityContext ctx = getSecurityContext();
        // translate the security context to identity traits for zone membership resolution:
        IdentityTraits traits = securityContextToIdentityTraits(ctx);
        // Access is granted only when the name in the request's source id equals the claimed
        // remote gateway name; with no source id, gwName is unset and the result is an empty list.
        String gwName = traits.get(CommonIdentityTraits.GW_NAME);

        if (remoteGateway.equals(gwName)) {
            // the GW validation is OK, so this request is under the matched security zones, if any:
            List<String> zones = gwContext.getSecurityZoneManager().getZonesFor(traits);
            if (zones.isEmpty()) {
                // Adds to the list returned by the zone manager, so that list must be mutable.
                zones.add("Default");
            }
            return zones;
        }

        return Collections.emptyList();
    }

    SecurityContext getSecurityContext() {
        // grab the security context on the running thread
        return SecurityContextThreadLocal.instance().get();
    }

    /**
     * Collectors.toMap throws IllegalStateException if two defined properties share a name.
     */
    protected Map<String, DescriptiveProperty<?>> getMappedProperties(SecuredEntityPolicySet entity) {

        // utility function for mapping property name to property in the entity annotation:

        return entity.getDefinedProperties(gwContext).stream()
            .collect(Collectors.toMap(
                Property::getName,
                Function.identity()
            ));
    }

    /**
     * Translate gateway security context into a set of {@link IdentityTraits}, so that they may be
     * consumed by {@link SecurityZoneManager} to identify this {@link SecurityContext} during processing.
     *
     * @param context the current security context to map
     * @return a new set of {@link IdentityTraits} representing this context identity
     */
    public static IdentityTraits securityContextToIdentityTraits(SecurityContext context) {
        // A missing proxy_hops, or a value of 0, marks the request as direct.
        IdentityTraits.Builder b = IdentityTraits.newBuilder();

        // Gateway network request is scoped as a gateway
        b.gatewayScope();

        // Check if the request is direct or if it was proxied through other gateways:
        b.isDirect(
            !context.containsKey("proxy_hops") ||
                TypeUtilities.toInteger(context.get("proxy_hops")) == 0
        );


        // set the gateway name from the source server id, if present
        if (context.containsKey("src_id")) {
            // Expects src_id to be a String in ServerId form; another type fails the cast.
            b.gatewayName(ServerId.fromString((String) context.get("src_id")).getServerName());
        }

        // set the transport layer security traits that we know about:
        b.isSecure(TypeUtilities.toBool(context.getOrDefault("sec_conn","false")));
        // convert and capture string values of peer host name and IP address; may not match actual punched through proxy addresses:
        b.ipAddress((String) context.getOrDefault("src_ip",""));
        b.hostName((String) context.getOrDefault("src_hostname",""));

        return b.build();
    }

    /**
     * A peer sends a zone name; this gateway reloads just that zone and replies OK.
     */
    private final RedundancyMessageHandler<String> redundancyListener = msg -> {
        loadPoliciesForZone(msg.getPayload());
        return OK_MSG;
    };

}
