/*
 * Schema feature, keyed update_null_providerid_taggroup_records, that spreads tag group rows with
 * a null providerid across standard and simple tag providers. It reads all provider ids and all
 * groups, splitting groups into null-provider rows and rows grouped by provider. For each null row
 * and each provider, it pairs the row with a same-named group of that provider or inserts a copy
 * owned by it.
 */
package com.garvozo.ignition.gateway.tags.config.storage.internaljson;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Matching up old tag group records to new split tag group records based on the name.
 */
public final class TagGroupUpdater implements SchemaFeature {

    /**
     * UNION merges ids from both sources and drops duplicates.
     */
    public static final String SELECT_PROVIDERIDS =
        "SELECT tagprovidersettings_id FROM tagprovidersettings WHERE typeid = 'STANDARD' UNION SELECT providerid FROM simpletagproviderprofile";

    public static final String SELECT_TAGGROUPS =
        "SELECT providerid, uuid, name, cfg FROM taggroups"; // providerid (0), uuid (1), name (2), cfg (3)

    public static final String UPDATE_TAGGROUPS =
        "UPDATE taggroups SET cfg = ? WHERE uuid = ?"; // 1 = cfg, 2 = uuid

    public static final String INSERT_TAGGROUPS =
        "INSERT INTO taggroups (providerid, uuid, name, cfg) VALUES (?, ?, ?, ?)"; // 1 = providerid, 2 = uuid, 3 = name, 4 = cfg

    private static final LoggerEx LOG = TagLoggers.STORAGE.createSubLogger(".internaljson.TagGroupUpdater");

    @Override
    public String getFeatureKey() {
        return "update_null_providerid_taggroup_records";
    }

    @Override
    public void apply(DBInterface dbInterface) throws SQLException {
        try {
            // Step 1: Get the provider ids from tagprovidersettings & simpletagproviderprofile
            Set<Long> providerIds = dbInterface.runQuery(SELECT_PROVIDERIDS).stream().map(r -> ((Integer) r.get(0)).longValue()).collect(Collectors.toSet());

            // Group By (in memory) for taggroups based off if providerid is null or not
            Map<Boolean, List<List<Object>>> partitions = dbInterface.runQuery(SELECT_TAGGROUPS).stream()
                .collect(Collectors.partitioningBy(r -> r.get(0) == null));

            List<List<Object>> nullRecords = partitions.get(true);
            Map<Long, List<List<Object>>> validRecordsByProviderId = partitions.get(false)
                .stream().collect(Collectors.groupingBy(r -> ((Integer) r.get(0)).longValue()));

            for (List<Object> nullRecord : nullRecords) {
                String nullRecordName = (String) nullRecord.get(2);
                String nullRecordCfg = (String) nullRecord.get(3);
                for (Long providerId : providerIds) {
                    if (validRecordsByProviderId.get(providerId) != null) {
                        // The name match ignores case and takes the first hit, e.g. a null row
                        // named Default matches a provider's default group.
                        Optional<List<Object>> match = validRecordsByProviderId.get(providerId).stream().filter(inner -> ((String) inner.get(2)).equalsIgnoreCase(nullRecordName)).findFirst();
                        if (match.isPresent()) {
                            String matchRecordUuid = (String) match.get().get(1);
                            String matchRecordName = (String) match.get().get(2);
                            String matchRecordCfg = (String) match.get().get(3);

                            // Create a new tag group record to eventually associate the correct cfg to.
                            dbInterface.runPrepUpdate(
                                INSERT_TAGGROUPS,
                                new Serializable[]{null,
                                UUID.randomUUID().toString(),
                                providerId + "_" + matchRecordName,
                                matchRecordCfg}
                            );

                            // The matched row then takes the null row's cfg and keeps its own uuid
                            // and name.
                            dbInterface.runPrepUpdate(UPDATE_TAGGROUPS, new Serializable[]{nullRecordCfg, matchRecordUuid});
                            continue;
                        }
                    }
                    // Reached when the provider has no group of that name: the null row is copied
                    // to this provider with a fresh uuid.
                    dbInterface.runPrepUpdate(INSERT_TAGGROUPS, new Serializable[]{providerId, UUID.randomUUID().toString(), nullRecordName, nullRecordCfg});
                }
            }
        } catch (SQLException e) {
            // Errors are logged and swallowed, so apply returns normally even after a partial
            // update.
            LOG.error("Error updating TagGroupRecord", e);
        }
    }
}
