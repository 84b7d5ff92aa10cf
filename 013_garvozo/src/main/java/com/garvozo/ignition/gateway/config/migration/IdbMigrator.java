/*
 * Drives migration of the internal database's tables into configuration resources. migrate opens
 * one persistence session and lists the user tables not named in IGNORED_TABLES. For each table
 * not already recorded as migrated, it runs the registry's strategies in StrategyOrder, running
 * each strategy at most once per call. runMigrationStrategy pushes a strategy's change operations
 * and returns the tables it handled, and each of those gets a MigratedTableRecord so later runs
 * skip it. Everything is committed once at the end, and then the migration log is written.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import fenmevik.dataset.SQuery;

public class IdbMigrator {

    private final GatewayContext context;

    private final MigrationStrategyRegistryImpl registry;

    private final Logger log;

    /**
     * Names are upper-case because the table list is built with UPPER(name) before it is checked
     * against this set.
     */
    private static final Set<String> IGNORED_TABLES = Set.of(
        "DUAL",
        "SEQUENCES",
        "SRFEATURES",
        "MIGRATED_TABLES_8_3",
        "SQLTAGPROVIDER",
        "SQLTAG",
        "SQLTAGALARMPROP",
        "SQLTAGALARMS",
        "SQLTAGEVENTSCRIPTS",
        "SQLTAGPROP",
        "SQLTSCANCLASS",
        "LEGACYSQLTPROVIDERSETTINGS",
        "TAGPERMISSIONRECORD",
        "INTERNALSQLTPROVIDERSETTINGS",
        "DATASOURCEDRIVINGSQLTSETTINGS",
        "TAGSTORAGEPROPS",
        "ALERTSTATE",
        "HOMEPAGE_SETTINGS",
        "ALARMJOURNALSETTINGS",
        "PROJECT_CHANGES",
        "PROJECT_RESOURCES",
        "PROJECTS",
        "LOCALHISTORIANSYNC"
    );

    public IdbMigrator(GatewayContext context, MigrationStrategyRegistryImpl registry) {
        log = LoggerFactory.getLogger(getClass());
        this.context = context;
        this.registry = registry;
    }

    public void migrate() {
        // everything in the idb should be connected using this session
        try (var session = context.getPersistenceInterface().getSession()) {
            var migrationContext = new MigrationContextImpl(context, session);

            // Recorded names are upper-cased with Locale.ROOT so they compare equal to the UPPER()
            // output of the table listing.
            var alreadyMigratedTables = session.query(new SQuery<>(MigratedTableRecord.META))
                .stream()
                .map(tableRecord -> tableRecord.getString(MigratedTableRecord.TableName))
                .map(name -> name.toUpperCase(Locale.ROOT))
                .collect(Collectors.toCollection(HashSet::new));

            // The NOT LIKE 'sqlite_%' filter leaves out SQLite's own internal tables.
            var allTables = session.getDBInterface()
                .runQuery("SELECT UPPER(name) FROM sqlite_schema WHERE type = 'table' AND name NOT LIKE 'sqlite_%'")
                .stream()
                .map(row -> row.get(0))
                .map(String.class::cast)
                .filter(tableName -> !IGNORED_TABLES.contains(tableName))
                .toList();

            // A strategy registered for several tables runs only once. It is added only after it
            // succeeds, so a strategy that threw may run again when another of its tables comes
            // up.
            var strategiesExecuted = new HashSet<IdbMigrationStrategy>();

            allTables.forEach(tableName -> {
                // only attempt to migrate tables if not migrated
                if (!alreadyMigratedTables.contains(tableName)) {
                    // Returns the strategies registered for this upper-cased table name.
                    var strategies = registry.find(tableName);

                    strategies.stream()
                        .filter(strategy -> !strategiesExecuted.contains(strategy))
                        .sorted(new StrategyOrder())
                        .forEach(strategy -> {
                            try {
                                migrationContext.getLog().strategyBegin(tableName, strategy);
                                var start = System.nanoTime();
                                var tables = runMigrationStrategy(migrationContext, strategy);
                                strategiesExecuted.add(strategy);
                                // A strategy can report tables other than the one that triggered
                                // it. Filtering avoids a second record for a table already
                                // recorded. Adding the names to alreadyMigratedTables makes later
                                // iterations skip those tables.
                                var newlyMigratedTables = tables.stream()
                                    .map(tbl -> tbl.toUpperCase(Locale.ROOT))
                                    .filter(tbl -> !alreadyMigratedTables.contains(tbl))
                                    .toList();
                                var duration = System.nanoTime() - start;

                                if (!newlyMigratedTables.isEmpty()) {
                                    newlyMigratedTables.forEach(tbl -> {
                                        var tableRec = session.create(MigratedTableRecord.META, tbl);
                                        // The timestamp and the duration are both System.nanoTime
                                        // values, measured in nanoseconds.
                                        tableRec.setLong(MigratedTableRecord.MigrationTimestamp, start);
                                        tableRec.setLong(MigratedTableRecord.MigrationDuration, duration);
                                    });
                                    alreadyMigratedTables.addAll(newlyMigratedTables);
                                }
                            } catch (Exception e) {
                                // The failure is only logged, and the loop moves on. No table is
                                // recorded for this strategy, so it stays eligible on the next
                                // run.
                                migrationContext.getLog().strategyComplete(e);
                            }
                        });
                    // Logged only when the registry has nothing for the table. Strategies that
                    // were filtered out because they already ran do not trigger this.
                    if (strategies.isEmpty()) {
                        migrationContext.getLog().tableWithoutStrategy(tableName);
                    }
                }
            });

            // The MigratedTableRecord rows created above are written only by this commit. An
            // SQLException raised before this point skips the commit.
            session.commit();

            migrationContext.getLog().completeAndWriteLog(allTables, alreadyMigratedTables);
        } catch (SQLException ex) {
            log.error("Error migrating tables", ex);
        }
    }

    /**
     * Runs the {@link IdbMigrationStrategy} using the {@code MigrationContext}. If the strategy produced change
     * operations, they are pushed to the configuration system, and the list of idb table names is returned.
     * <p>
     * If pushing the change operations fails, the failure is logged and an empty list is returned, so migration can
     * continue.
     *
     * @param context  richer migration context for migration strategies
     * @param strategy migration strategy to run
     * @return the idb table names handled by the strategy, or an empty list if the push failed
     */
    private List<String> runMigrationStrategy(MigrationContextImpl context, IdbMigrationStrategy strategy)
        throws MigrationException {
        var result = strategy.migrate(context);
        // A strategy may return null lists; both are treated as empty, so a result with no
        // operations skips the push but still reports its tables.
        List<ChangeOperation> changeOps = ObjectUtils.firstNonNull(result.changeOperations(), Collections.emptyList());
        List<String> tables = ObjectUtils.firstNonNull(result.tableNames(), Collections.emptyList());
        try {
            if (!changeOps.isEmpty()) {
                context.getConfigurationManager().push(changeOps);
            }
            context.getLog().strategyComplete(changeOps, tables);
            return tables;
        } catch (PushException ex) {
            context.getLog().strategyComplete(ex);
            // Returning no tables leaves them unrecorded, so the next migrate call retries the
            // strategy for them.
            return Collections.emptyList();
        }
    }

    /**
     * Sorts cleanup strategies after all others, and orders the rest by simple class name, so
     * "ImageMigrator" runs before "SomeOtherMigrator".
     */
    private static class StrategyOrder implements Comparator<IdbMigrationStrategy> {
        @Override
        public int compare(IdbMigrationStrategy o1, IdbMigrationStrategy o2) {
            if (o1 instanceof ExtensionPointCleanupStrategy) {
                return 1;
            } else if (o2 instanceof ExtensionPointCleanupStrategy) {
                return -1;
            }
            return o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName());
        }
    }
}
