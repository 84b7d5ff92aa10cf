/*
 * Keeps an in-memory map of security zones, keyed by record id, that is built from the persisted
 * zone records and kept current by a record listener. `setup` must run first. It updates the
 * schema, makes sure a record with id 0 exists, registers the listener and then loads every zone.
 * `shutdown` unregisters the listener. Lookups take the identity traits of a remote connection and
 * return the name of each zone whose identifiers and qualifiers accept them. Every read or write
 * of the map synchronizes on the map itself.
 */
package com.garvozo.ignition.gateway.authentication.securityzones;

import com.google.common.base.Predicate;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZoneRecord;
import com.garvozo.ignition.gateway.gan.security.GatewayNetworkSecurityManager;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SQuery;

public class SecurityZoneManagerImpl implements SecurityZoneManager {
    LoggerEx log = LoggerEx.newBuilder().build("Security.SecurityZones");

    GatewayContext context;
    /**
     * Record id to compiled zone. It is guarded by synchronizing on this map, so both the listener
     * callbacks and the lookups lock the same object.
     */
    Map<Long, Zone> zones = new HashMap<>();
    /**
     * An added record and an updated record are handled the same way: the zone is rebuilt from the
     * record and replaces any entry with that id. A deleted record removes the entry by key.
     */
    IRecordListener<SecurityZoneRecord> rl = new IRecordListener<SecurityZoneRecord>() {

        @Override
        public void recordUpdated(SecurityZoneRecord record) {
            loadZone(record);
        }

        @Override
        public void recordAdded(SecurityZoneRecord record) {
            loadZone(record);
        }

        @Override
        public void recordDeleted(KeyValue key) {
            Zone z;

            synchronized (zones) {
                z = zones.remove(key.getAsLong());
            }

            // The key may have no entry, for example when a load failed, so nothing is logged
            // then.
            if (z != null) {
                log.debugf("Zone '%s' removed.", z.getName());
            }
        }
    };

    public void setup(GatewayContext context) {
        this.context = context;

        try {
            // The schema update runs before the `find` below so that the zone table exists when it
            // is queried.
            context.getSchemaUpdater().updatePersistentRecords(SecurityZoneRecord.META);

            // Ensure the "Default" zone is created
            SecurityZoneRecord base = context.getPersistenceInterface().find(SecurityZoneRecord.META, 0L);

            // Id 0 is reserved for the Default zone. The record is created only when it is
            // missing, so running setup again adds no duplicate.
            if (base == null) {
                base = context.getLocalPersistenceInterface().createNew(SecurityZoneRecord.META);
                base.setLong(SecurityZoneRecord.Id, 0L);
                base.setString(SecurityZoneRecord.Name, "Default");
                base.setString(SecurityZoneRecord.Desc, "This zone cannot be edited, and will be used for zone-based settings when no other zone is matched.");

                context.getLocalPersistenceInterface().save(base);
            }
        } catch (SQLException e) {
            // A SQL failure is only logged. Setup still registers the listener and loads whatever
            // zones can be read.
            log.error("Error creating internal database records.", e);
        }

        // The listener is registered before the initial load so later edits to zone records reach
        // the map.
        SecurityZoneRecord.META.addRecordListener(rl);

        loadAllZones();
    }

    public void shutdown() {
        SecurityZoneRecord.META.removeRecordListener(rl);
    }

    /**
     * The replacement map is filled outside the lock and then swapped in under it. Readers see
     * either the old set of zones or the whole new set, never a half-filled map.
     */
    protected void loadAllZones() {
        List<SecurityZoneRecord> zoneRecords = context.getPersistenceInterface().query(new SQuery<>(SecurityZoneRecord.META));

        Map<Long, Zone> newZones = new HashMap<>();
        for (SecurityZoneRecord zr : zoneRecords) {
            Zone z = Zone.createFor(zr);

            newZones.put(zr.getId(), z);
        }

        synchronized (zones) {
            zones.clear();
            zones.putAll(newZones);
        }

        log.debugf("Loaded %d security zones: %s", zones.size(), zones);
    }

    /**
     * The old Zone object for this id is discarded, so a changed name, identifier or qualifier
     * takes effect at once.
     */
    protected void loadZone(SecurityZoneRecord zr) {
        Zone z = Zone.createFor(zr);

        synchronized (zones) {
            zones.put(zr.getId(), z);
        }

        log.debugf("Loaded security zone '%s'", z.getName());
    }

    @Override
    public List<String> getZones() {
        synchronized (zones) {
            // Names come back in hash-map order, not sorted.
            return zones.values().stream().map(Zone::getName).collect(Collectors.toList());
        }
    }

    @Override
    public List<String> getZonesFor(IdentityTraits traits) {
        List<String> results = new ArrayList<>();
        synchronized (zones) {
            for (Zone z : zones.values()) {
                if (z.matches(traits)) {
                    results.add(z.getName());
                }
            }
        }

        if (results.size() == 0) {
            log.debugf("No user-defined security zones matched. Falling back to default security zone. Remote machine sent: %s", traits);
        } else {
            log.debugf("Security zones [%s] matched. Remote machine sent: %s", results, traits);
        }

        return results;

    }

    @Override
    public List<String> getZonesForCurrentContext() {
        SecurityContext ctx = SecurityContextThreadLocal.instance().get();

        // When the current thread has no security context, the result is empty and no zone is
        // checked.
        if (ctx == null) {
            return Collections.emptyList();
        } else {
            return getZonesFor(GatewayNetworkSecurityManager.securityContextToIdentityTraits(ctx));
        }
    }

    /**
     * Holds one predicate per trait property. Identifiers are added only for non-blank strings.
     * All three qualifiers are always added, whatever their values.
     */
    protected static class Zone {
        LoggerEx log = LoggerEx.newBuilder().build("Security.SecurityZones.Zone");

        String name;
        Map<Property<?>, Predicate<Object>> identifiers = new HashMap<>();
        Map<Property<?>, Predicate<Object>> qualifiers = new HashMap<>();

        public static Zone createFor(SecurityZoneRecord zr) {
            Zone ret = new Zone();

            ret.name = zr.getName();
            ret.identifier(zr.getIPAddressIdentifier(), CommonIdentityTraits.IP_ADDR);
            ret.identifier(zr.getHostNameIdentifier(), CommonIdentityTraits.HOST_NAME);
            ret.identifier(zr.getGatewayNameIdentifier(), CommonIdentityTraits.GW_NAME);
            ret.qualifier(zr.requireDirectConnection(), CommonIdentityTraits.DIRECT_CONNECTION);
            ret.qualifier(zr.requireSecure(), CommonIdentityTraits.IS_SECURE);
            ret.qualifier(zr.getScope(), CommonIdentityTraits.SCOPE);

            return ret;
        }

        private void identifier(String v, ZoneTraitDescriptor<String> ztd) {
            if (!StringUtils.isBlank(v)) {
                // A blank or null field adds no identifier, so an unset field can never cause a
                // match.
                identifiers.put(ztd, ztd.getMatchPredicate(v));
            }
        }

        private <T> void qualifier(T v, ZoneTraitDescriptor<T> ztd) {
            // A false or zero value still adds a predicate. What that value accepts is decided by
            // the descriptor's `getMatchPredicate`.
            qualifiers.put(ztd, ztd.getMatchPredicate(v));
        }

        public String getName() {
            return name;
        }

        protected boolean check(IdentityTraits traits, Property<?> key, Predicate<Object> p) {
            // A trait that is absent counts as a failed check. A required qualifier whose trait
            // the remote machine did not send therefore rejects the zone.
            return traits.contains(key) && p.apply(traits.get(key));
        }


        /**
         * For example, a zone with an IP and a host-name identifier, given traits that carry only
         * a matching host name, passes the identifier loop. It then matches only if all three
         * qualifier traits are present and accepted. A zone with no identifiers always returns
         * false, and its qualifiers are never checked.
         */
        public boolean matches(IdentityTraits traits) {

            //All identifiers are OR-ed together.
            boolean identifierMatch = false;
            for (Map.Entry<Property<?>, Predicate<Object>> e : identifiers.entrySet()) {
                if (check(traits, e.getKey(), e.getValue())) {
                    identifierMatch = true;
                    break;
                }
            }

            if (identifierMatch) {
                //All qualifiers are AND-ed together.
                for (Map.Entry<Property<?>, Predicate<Object>> e : qualifiers.entrySet()) {
                    if (!check(traits, e.getKey(), e.getValue())) {
                        log.debugf("Zone '%s' does not match due to incorrect value for qualifier '%s'. Remote machine sent: '%s'", name, e.getKey(), traits);
                        return false;
                    }
                }
            } else if (!SecurityZoneRecord.DEFAULT_ZONE_NAME.equals(name)) {
                log.debugf("Zone '%s' does not match, no matching identifiers were found. Remote machine sent: '%s'", name, traits);
            }

            return identifierMatch;
        }
    }
}
