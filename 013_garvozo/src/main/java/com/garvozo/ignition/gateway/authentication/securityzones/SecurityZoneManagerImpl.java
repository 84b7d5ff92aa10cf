/*
 * Keeps an in-memory set of security zones built from zone configuration resources and answers
 * which zones match a connection's identity traits. setup registers the zone resource type and
 * adds the built-in "Default" system resource. startup then starts the resource handler and loads
 * the zones, and the handler's callbacks reload them whenever resources arrive or change. Each
 * reload builds a complete new set and swaps it in under the set's lock, and readers lock the same
 * set. A zone matches when at least one identifier matches and then every qualifier does.
 */
package com.garvozo.ignition.gateway.authentication.securityzones;

import com.google.common.base.Predicate;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZoneResource;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.gan.security.GatewayNetworkSecurityManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SecurityZoneManagerImpl implements SecurityZoneManager {

    private final LoggerEx log = LoggerEx.newBuilder().build("Security.SecurityZones");

    private final NamedResourceHandler<SecurityZoneResource> resourceHandler;

    /**
     * Also serves as the lock for every read and write. Zones are equal by name, so the set holds
     * at most one zone per name.
     */
    private final Set<Zone> zones = new HashSet<>();

    private final GatewayContext context;

    public SecurityZoneManagerImpl(GatewayContext context) {
        this.context = Objects.requireNonNull(context, "context cannot be null");

        // Both callbacks ignore the resources they are given and rebuild everything from the
        // handler's current resources.
        resourceHandler = NamedResourceHandler.newBuilder(SecurityZoneResource.META)
                .context(context)
                .onInitialResources(resources -> loadAllZones())
                .onResourcesUpdated(resources -> loadAllZones())
                .build();
    }

    public void setup() {
        ConfigurationManager configurationManager = context.getConfigurationManager();

        // The type is registered before the Default resource is built and added under that type's
        // path.
        configurationManager.getResourceTypeMetaRegistry().register(SecurityZoneResource.META);

        ResourceBuilder defaultZoneResourceBuilder = Resource.newBuilder()
                .setResourceCollectionName("system")
                .setResourcePath(SecurityZoneResource.RESOURCE_TYPE.subPath("Default"))
                .setDocumentation("This zone cannot be edited, and will be used for zone-based settings when no other zone is matched.");

        SecurityZoneResource.META.getCodec().encode(SecurityZoneResource.DEFAULT_SETTINGS, defaultZoneResourceBuilder);

        Resource defaultZoneResource = defaultZoneResourceBuilder.build();

        configurationManager.addSystemResources(Collections.singletonList(defaultZoneResource));
    }

    public void startup() {
        // The handler is started before the explicit load, so getResources can return the
        // configured zones.
        resourceHandler.startup();

        loadAllZones();
    }

    public void shutdown() {
        resourceHandler.shutdown();
    }

    private void loadAllZones() {
        var newZones = new HashSet<Zone>();

        resourceHandler.getResources().forEach(r -> {
            // Entries without a config are skipped, as is any resource named "Default", so a
            // stored Default can never replace the built-in default settings.
            if (r.config() == null || "Default".equals(r.name())) {
                return;
            }

            newZones.add(Zone.createFor(r.name(), r.config()));
        });

        // The Default zone is always present and always built from the default settings.
        newZones.add(Zone.createFor("Default", SecurityZoneResource.DEFAULT_SETTINGS));

        // Make the override atomic so there's never a gap where zones is empty
        synchronized (zones) {
            // Clearing and refilling happen under one lock, so readers see either the old set or
            // the new one, never a partial set.
            zones.clear();
            zones.addAll(newZones);
        }

        log.debugf("Loaded %d security zones: %s", zones.size(), zones);
    }

    /**
     * Because equality is by name, adding a zone whose name is already present leaves the existing
     * zone in place.
     */
    protected void loadZone(String name, SecurityZoneResource szr) {
        synchronized (zones) {
            zones.add(Zone.createFor(name, szr));
        }

        log.debugf("Loaded security zone '%s'", name);
    }

    @Override
    public List<String> getZones() {
        List<String> names;

        synchronized (zones) {
            names = zones.stream().map(Zone::getName).toList();
        }

        return names;
    }

    /**
     * Returns matching zone names in HashSet iteration order, which has no fixed sequence. When
     * nothing matches, the list is empty; no default name is added here.
     */
    @Override
    public List<String> getZonesFor(IdentityTraits traits) {
        var results = new ArrayList<String>();

		synchronized (zones) {
			for (Zone z : zones) {
				if (z.matches(traits)) {
					results.add(z.getName());
				}
			}
		}

        if (results.isEmpty()) {
            log.debugf("No user-defined security zones matched. Falling back to default security zone. " +
                    "Remote machine sent: %s", traits);
        } else {
            log.debugf("Security zones [%s] matched. Remote machine sent: %s", results, traits);
        }

        return results;
    }

    @Override
    public List<String> getZonesForCurrentContext() {
        final SecurityContext ctx = SecurityContextThreadLocal.instance().get();
        // With no security context bound to the current thread, no traits exist to test, so the
        // result is empty.
        if (ctx == null) {
            return Collections.emptyList();
        }
        return getZonesFor(GatewayNetworkSecurityManager.securityContextToIdentityTraits(ctx));
    }

    protected static class Zone {
        private final LoggerEx log = LoggerEx.newBuilder().build("Security.SecurityZones.Zone");

        private String name;
        private final Map<Property<?>, Predicate<Object>> identifiers = new HashMap<>();
        private final Map<Property<?>, Predicate<Object>> qualifiers = new HashMap<>();

        /**
         * List settings are joined with commas before building identifier predicates. Example:
         * host names [alpha, beta] become "alpha,beta". Qualifiers are always registered, even for
         * null values, so their predicates decide how a null setting matches.
         */
        public static Zone createFor(String name, SecurityZoneResource szr) {
            var ret = new Zone();
            ret.name = name;

            ret.identifier(toCsString(szr.ipAddresses()), CommonIdentityTraits.IP_ADDR);
            ret.identifier(toCsString(szr.hostNames()), CommonIdentityTraits.HOST_NAME);
            ret.identifier(toCsString(szr.gatewayNames()), CommonIdentityTraits.GW_NAME);

            ret.qualifier(szr.isSecure(), CommonIdentityTraits.IS_SECURE);
            ret.qualifier(szr.directConnection(), CommonIdentityTraits.DIRECT_CONNECTION);
            ret.qualifier(szr.getScope(), CommonIdentityTraits.SCOPE);

            return ret;
        }

        private static String toCsString(List<String> list) {
            return list == null ? null : String.join(",", list);
        }

        private void identifier(String v, ZoneTraitDescriptor<String> ztd) {
            // A null or blank identifier list adds no identifier; a zone with no identifiers can
            // never match.
            if (!StringUtils.isBlank(v)) {
                identifiers.put(ztd, ztd.getMatchPredicate(v));
            }
        }

        private <T> void qualifier(T v, ZoneTraitDescriptor<T> ztd) {
            qualifiers.put(ztd, ztd.getMatchPredicate(v));
        }

        public String getName() {
            return name;
        }


		protected boolean check(IdentityTraits traits, Property<?> key, Predicate<Object> p) {
			// A trait missing from the connection fails the check no matter what the predicate
			// would return.
			return traits.contains(key) && p.apply(traits.get(key));
		}

        /**
         * Identifiers are ORed and qualifiers ANDed. Example: the host name identifier matches but
         * IS_SECURE requires true while the traits say false, so the method returns false.
         */
        public boolean matches(IdentityTraits traits) {
            boolean identifierMatch = false;
            for (var e : identifiers.entrySet()) {
                if(check(traits, e.getKey(), e.getValue())) {
                    identifierMatch = true;
                    break;
                }
            }

            if (identifierMatch) {
                for (var e : qualifiers.entrySet()) {
                    if (!check(traits, e.getKey(), e.getValue())) {
                        log.debugf("Zone '%s' does not match due to incorrect value for qualifier '%s'. " +
                                "Remote machine sent: '%s'", name, e.getKey(), traits);
                        return false;
                    }
                }
            } else if(!"Default".equals(name)) {
                log.debugf("Zone '%s' does not match, no matching identifiers were found. " +
                        "Remote machine sent: '%s'", name, traits);
            }

            return identifierMatch;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "{" + name + "}";
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Zone zone = (Zone) o;
            // Only the name takes part in equality, so two zones with the same name but different
            // rules count as the same entry in the set.
            return name.equals(zone.name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }
    }
}
