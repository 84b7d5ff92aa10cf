/*
 * Reads the legacy security zone, entity policy and zone policy tables and turns each uniquely
 * named zone into a create operation for a security-zone resource in the "core" collection.
 * migrate loads all three tables at once and groups the policies by zone. It then hands each zone
 * to migrateRecord, which builds the resource shell and calls encodeResource to fill in
 * config.json. The shared encodingDelegate renames columns to the resource's JSON keys, rewrites
 * some policy property names and drops the columns that encodeResource adds in another form. The
 * keys written line up with the components of SecurityZoneResource.
 */
package com.garvozo.ignition.gateway.authentication.securityzones.config;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingContext;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingDelegate;
import com.garvozo.ignition.gateway.gan.security.config.SecuredEntityPolicyRecord;
import com.garvozo.ignition.gateway.gan.security.config.SecurityEntityZonePolicy;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;

public class SecurityZoneMigrationStrategy implements IdbMigrationStrategy {

    /**
     * Pretty printing indents config.json, and serializeNulls keeps keys whose value is JSON null
     * instead of dropping them.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * One delegate encodes all three record types, so its renames and ignored fields are keyed by
     * each record's own field constants. Desc becomes the resource documentation instead, and the
     * three address columns are rebuilt as arrays in encodeResource. The Zone columns are dropped
     * because policies end up nested inside their zone's JSON.
     */
    private final RecordEncodingDelegate encodingDelegate =
        DefaultRecordEncodingDelegate.newBuilder()
            // Custom field names
            .withCustomFieldName(SecurityZoneRecord.IsSecure, "isSecure")
            .withCustomFieldName(SecurityZoneRecord.DirectConnection, "directConnection")
            .withCustomFieldName(SecurityZoneRecord.Scope_Client, "scopeClient")
            .withCustomFieldName(SecurityZoneRecord.Scope_Designer, "scopeDesigner")
            .withCustomFieldName(SecurityZoneRecord.Scope_Gateway, "scopeGateway")
            .withCustomFieldName(SecuredEntityPolicyRecord.EntityId, "entityId")
            .withCustomFieldName(SecuredEntityPolicyRecord.Value, "propValue")
            .withFieldEncoder(SecuredEntityPolicyRecord.PropName, (record, json) -> {
                String propName = record.getString(SecuredEntityPolicyRecord.PropName);
                String entityId = record.getString(SecuredEntityPolicyRecord.EntityId);
                // isBlank treats null, "" and whitespace alike. So a policy with entityId
                // "AlarmJournalProvider" and propName "  " is written as "defaultAccess", while a
                // blank name on any other entity is written unchanged.
                if (StringUtils.isBlank(propName) && (StringUtils.equals(entityId, "TagHistoryProvider") ||
                    StringUtils.equals(entityId, "AuditProfileProvider") ||
                    StringUtils.equals(entityId, "AlarmJournalProvider"))) {
                    // Migrate legacy DB properties that have empty properties to `defaultAccess`
                    propName = "defaultAccess";
                }
                json.addProperty("propName", propName);
            })
            // Fields that should be ignored during encoding
            .ignoreField(SecurityZoneRecord.Desc)
            .ignoreField(SecurityZoneRecord.GatewayName)
            .ignoreField(SecurityZoneRecord.HostName)
            .ignoreField(SecurityZoneRecord.IPAddress)
            .ignoreField(SecuredEntityPolicyRecord.NonUseCount)
            .ignoreField(SecuredEntityPolicyRecord.Zone)
            .ignoreField(SecurityEntityZonePolicy.Zone)
            .build();

    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {
        // All three tables are read in full up front, and all matching below is done in memory.
        List<SecurityZoneRecord> zones = context.getPersistenceSession().query(new SQuery<>(SecurityZoneRecord.META, SSelectMode.SALL));
        List<SecuredEntityPolicyRecord> entityPolicies = context.getPersistenceSession().query(new SQuery<>(SecuredEntityPolicyRecord.META, SSelectMode.SALL));
        List<SecurityEntityZonePolicy> zoneEntityPolicies = context.getPersistenceSession().query(new SQuery<>(SecurityEntityZonePolicy.META, SSelectMode.SALL));

        final List<ChangeOperation> changes = new ArrayList<>();
        // The first record with a given name wins. Later records with that name are reported
        // through the migration log and produce no resource, since the resource path is built from
        // the name alone.
        final Set<String> names = new HashSet<>();
        for (SecurityZoneRecord pRecord : zones) {
            final String name = pRecord.getName();
            log.trace("Migrating {} record: {}", SecurityZoneRecord.META.getTableName(), name);

            if (names.contains(name)) {
                context.getLog().strategyMessage("Duplicate name found in %s: %s".formatted(SecurityZoneRecord.META.getTableName(), name));
                continue;
            }

            names.add(name);

            final List<SecuredEntityPolicyRecord> policies = new ArrayList<>();
            // Scans the whole policy list once per zone, so the work grows with zones times
            // policies.
            for (SecuredEntityPolicyRecord entityPolicy : entityPolicies) {
                if (entityPolicy.getLong(SecuredEntityPolicyRecord.ZoneId) == pRecord.getId()) {
                    policies.add(entityPolicy);
                }
            }

            // Only the first zone policy linked to this zone is kept, and any further ones are
            // ignored.
            SecurityEntityZonePolicy zonePolicy = zoneEntityPolicies.stream()
                .filter(zp -> zp.getLong(SecurityEntityZonePolicy.ZoneId) == pRecord.getId())
                .findFirst()
                .orElse(null);

            migrateRecord(name, context, pRecord, policies, zonePolicy).ifPresent(changes::add);
        }

        // Change operations keep the order in which the zones were read.
        return new MigrationResult(changes, getTableNames());
    }

    /**
     * Each resource is created enabled and gets a fresh random UUID, so running the migration
     * twice gives the same zone different uuid attributes. The Optional returned here is always
     * present.
     */
    private Optional<ChangeOperation> migrateRecord(String name, MigrationContext context, PersistentRecord persistentRecord, List<SecuredEntityPolicyRecord> policies, SecurityEntityZonePolicy zonePolicy) {
        final ResourceBuilder builder = Resource.newBuilder()
            .setResourceCollectionName("core")
            .setResourcePath(SecurityZoneResource.RESOURCE_TYPE.childPath(name))
            .setDocumentation(persistentRecord.getString(SecurityZoneRecord.Desc))
            .putAttribute("enabled", true)
            .putAttribute("uuid", UUID.randomUUID().toString());

        // Encode the resource data
        encodeResource(context, persistentRecord, builder, policies, zonePolicy);

        return Optional.of(ChangeOperation.newCreateOp(LastModification.update(builder.build(), "8.3-migration")));
    }

    /**
     * Encodes the zone row first, then adds the list and nested policy keys under the same names
     * as the SecurityZoneResource components, so the stored JSON follows that record's shape.
     */
    private void encodeResource(MigrationContext context, PersistentRecord persistentRecord, ResourceBuilder builder, List<SecuredEntityPolicyRecord> policies, SecurityEntityZonePolicy zonePolicy) {
        JsonElement element = encodingDelegate.encodeRecord(new RecordEncodingContext(context, persistentRecord));

        String gatewayName = persistentRecord.getString(SecurityZoneRecord.GatewayName);
        if (gatewayName != null && !gatewayName.isEmpty()) {
            // The value is split on commas without trimming, so "gw1, gw2" yields "gw1" and "
            // gw2". String.split also drops trailing empty entries, as in "a,b,". A null or empty
            // column leaves the key out entirely.
            element.getAsJsonObject().add("gatewayNames", GSON.toJsonTree(gatewayName.split(",")));
        }

        String ipAddress = persistentRecord.getString(SecurityZoneRecord.IPAddress);
        if (ipAddress != null && !ipAddress.isEmpty()) {
            element.getAsJsonObject().add("ipAddresses", GSON.toJsonTree(ipAddress.split(",")));
        }

        String hostName = persistentRecord.getString(SecurityZoneRecord.HostName);
        if (hostName != null && !hostName.isEmpty()) {
            element.getAsJsonObject().add("hostNames", GSON.toJsonTree(hostName.split(",")));
        }

        // A null or empty policy list leaves out entityPolicies rather than writing an empty
        // array.
        if (policies != null && !policies.isEmpty()) {
            JsonArray policiesArray = new JsonArray();
            for (SecuredEntityPolicyRecord policy : policies) {
                JsonElement policyElement = encodingDelegate.encodeRecord(new RecordEncodingContext(context, policy));
                policiesArray.add(JsonUtilities.createDeterministicCopy(policyElement));
            }
            element.getAsJsonObject().add("entityPolicies", policiesArray);
        }

        if (zonePolicy != null) {
            element.getAsJsonObject().add("entityZonePolicy", encodingDelegate.encodeRecord(new RecordEncodingContext(context, zonePolicy)));
        }

        // The finished tree is serialized from a deterministic copy and stored as the resource's
        // config.json.
        String json = GSON.toJson(JsonUtilities.createDeterministicCopy(element));
        builder.putData("config.json", json);
    }


    /**
     * Lists the three record types that migrate queries.
     */
    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        return List.of(
            SecurityZoneRecord.META,
            SecuredEntityPolicyRecord.META,
            SecurityEntityZonePolicy.META
        );
    }

    @Override
    public @NonNull String getStrategyName() {
        return "Security Zones Migrator";
    }
}
