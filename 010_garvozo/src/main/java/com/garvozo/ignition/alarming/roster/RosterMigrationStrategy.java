/*
 * Reads every roster row and its entry rows from the persistence session and turns each roster
 * into one create operation for a roster resource. Each entry's user source id is resolved to a
 * profile name along the way. Entries are queried once per roster, and a profile is looked up once
 * per entry. The resource path is built from the roster name, and the documentation comes from the
 * description. Every resource also gets enabled set to true and a fresh random uuid.
 * getRecordMetas lists the two record types the strategy reads.
 */
package com.garvozo.ignition.alarming.roster;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

/**
 * A simple migration strategy that looks up all roster records from the original
 * @ROSTER table and all roster entry records from the original @ROSTER_ENTRY table,
 * and then updates resources as properly formatted JSON.
 */
public class RosterMigrationStrategy implements IdbMigrationStrategy {
    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {
        var changes = new ArrayList<ChangeOperation>();
        var session = context.getPersistenceSession();

        var rosters = session.query(new SQuery<>(RosterRecord.META));
        for (var roster : rosters) {
            // Filtering by the roster's id gives each roster only its own entry rows.
            var rosterEntries = session.query(new SQuery<>(RosterEntryRecord.META)
                    .eq(RosterEntryRecord.RosterId, roster.getId()));

            var newRosterEntries = new ArrayList<RosterConfig.RosterEntry>();
            for (var entry : rosterEntries) {
                // The entry stores a numeric user source id, but the new config keeps the
                // profile's name, so each entry costs one extra lookup.
                var userSourceProfile = session.queryOne(new SQuery<>(UserSourceProfileRecord.META)
                        .eq(UserSourceProfileRecord.Id, entry.getLong(RosterEntryRecord.UserSourceId)));
                String profileName = userSourceProfile.getString(UserSourceProfileRecord.Name);

                String userId = entry.getString(RosterEntryRecord.UserId);

                newRosterEntries.add(new RosterConfig.RosterEntry(userId, profileName));
            }

            var newRoster = new RosterConfig(newRosterEntries);

            var builder = Resource.newBuilder()
                    .setResourcePath(RosterConfig.RESOURCE_TYPE.childPath(roster.getString(RosterRecord.Name)))
                    .setResourceCollectionName(RosterConfig.META.getPreferredCollection())
                    .setDocumentation(roster.getString(RosterRecord.Description))
                    .putAttribute("enabled", true)
                    .putAttribute("uuid", UUID.randomUUID().toString());
            // The codec writes the entry list into the builder, so the encoding has to happen
            // before build.
            RosterConfig.META.getCodec().encode(newRoster, builder);

            // Each roster yields exactly one create operation; with no roster rows the change list
            // stays empty.
            changes.add(ChangeOperation.newCreateOp(LastModification.update(builder.build(), "8.3-migration")));
        }

        // The result pairs the collected changes with the table names from getTableNames.
        return new MigrationResult(changes, getTableNames());
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        return List.of(RosterRecord.META, RosterEntryRecord.META);
    }

    @Override
    public @NonNull String getStrategyName() {
        return "Roster Migrator";
    }
}
