/*
 * Gives migration strategies access to the persistence session and gateway services, and tracks
 * every strategy run so the results can be reported afterward. The log keeps an ordered list of
 * run contexts: strategyBegin appends one, and later completion calls, messages and errors always
 * apply to the most recently begun run. Messages are also sent to SLF4J with the strategy name
 * briefly placed in the MDC. completeAndWriteLog then writes a markdown report to the config
 * directory that lists the summary counts, per-strategy details and the tables still not migrated.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ConfigurationManagerImpl;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;
import com.garvozo.ignition.gateway.system.SystemManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.python.icu.text.DateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Basic impl. that records important details about migration steps and supports reporting to the user as to the status
 * of migration.
 */
class MigrationContextImpl implements MigrationContext {

    private final GatewayContext gatewayContext;
    private final PersistenceSession persistenceSession;
    private final LogImpl migrationLog = new LogImpl();
    /**
     * Captured when the context is created, so the report's overall Duration runs from
     * construction until the log is written.
     */
    private final long migrationStartTime = System.nanoTime();


    MigrationContextImpl(GatewayContext gatewayContext, PersistenceSession persistenceSession) {
        this.gatewayContext = gatewayContext;
        this.persistenceSession = persistenceSession;
    }

    @Override
    public PersistenceSession getPersistenceSession() {
        return persistenceSession;
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return gatewayContext.getConfigurationManager();
    }

    @Override
    public SystemManager getSystemManager() {
        return gatewayContext.getSystemManager();
    }

    @Override
    public SystemEncryptionService getSystemEncryptionService() {
        return gatewayContext.getSystemEncryptionService();
    }

    @Override
    public LogImpl getLog() {
        return migrationLog;
    }


    /**
     * Calls must be ordered: strategyBegin before that strategy's messages and completion,
     * otherwise they attach to the previous run or, before any run, are only sent to SLF4J.
     */
    class LogImpl implements MigrationLog {
        final Logger slfLogger = LoggerFactory.getLogger(MigrationLog.class);
        /**
         * Entries are appended and never removed; peekLast gives the current run, and iteration
         * order is begin order for the report.
         */
        Deque<StrategyContext> strategies = new ArrayDeque<>();
        /**
         * Used only to mark remaining tables as "missing migration strategy" in the report.
         */
        Set<String> tablesWithoutStrategies = new HashSet<>();

        public void strategyBegin(String triggeringTable, IdbMigrationStrategy strategy) {
            this.strategies.add(new StrategyContext(triggeringTable, strategy));
        }

        private Optional<StrategyContext> currentStrategy() {
            return Optional.ofNullable(strategies.peekLast());
        }

        /**
         * With no run begun, the result is dropped without any logging.
         */
        public void strategyComplete(List<ChangeOperation> changes, List<String> migratedTables) {
            currentStrategy().ifPresent(strategy -> strategy.complete(changes, migratedTables));
        }

        public void strategyComplete(Exception problem) {
            currentStrategy().ifPresent(strategy -> strategy.complete(problem));
        }

        @Override
        public void strategyMessage(String message) {
            Optional<StrategyContext> optStrategy = currentStrategy();
            if (optStrategy.isPresent()){
                StrategyContext strategy = optStrategy.get();

                // For conveniently viewing logs, tag all user migration messages with the migration
                // strategy that generated them. Migration information can also be viewed in the generated
                // migration log.
                MDC.put("migration-strategy", strategy.strategy.getStrategyName());
                // The MDC key is removed in finally so the strategy tag does not stay on later log
                // lines from the same thread.
                try {
                    slfLogger.info(message);
                }
                finally {
                    MDC.remove("migration-strategy");
                }

                // Record the message in the migration log for viewing after the fact.
                strategy.message(message);
            }
            else {
                slfLogger.info(message);
            }
        }

        @Override
        public void strategyError(String message, Throwable e) {
            Optional<StrategyContext> optStrategy = currentStrategy();
            if (optStrategy.isPresent()){
                StrategyContext strategy = optStrategy.get();
                // For conveniently viewing logs, tag all user migration messages with the migration
                // strategy that generated them. Migration information can also be viewed in the generated
                // migration log.
                MDC.put("migration-strategy", strategy.strategy.getStrategyName());
                try {
                    slfLogger.warn(message, e);
                }
                finally {
                    MDC.remove("migration-strategy");
                }
                // This is recorded after the MDC key is removed, so the stored MDC snapshot holds
                // the thread's other entries but not the strategy tag.
                strategy.message(message, e);
            }
            else {
                slfLogger.warn(message, e);
            }
        }

        /**
         * Duplicates collapse in the set, but each call logs again.
         */
        public void tableWithoutStrategy(String tableName) {
            tablesWithoutStrategies.add(tableName);
            slfLogger.info("No migration strategy found for table '{}'", tableName);
        }

        /**
         * Remaining tables are all tables not in the migrated set, sorted; for example all [B, A,
         * C] and migrated {A} give [B, C]. With no runs recorded, no file is written even if
         * tables remain.
         */
        public void completeAndWriteLog(List<String> allTables, Set<String> migratedTables) {
            if (strategies.isEmpty()) {
                slfLogger.info("No migration strategies were executed, no migration log will be written.");
                return;
            }
            List<String> remainingTables = allTables.stream()
                    .filter(tableName -> !migratedTables.contains(tableName))
                    .sorted().toList();

            Date date = new Date();
            Path configDirPath = ConfigurationManagerImpl.resolveConfigDirPath(gatewayContext);
            // The name has minute resolution, so two runs in the same minute share one file name,
            // and the default writer options truncate the earlier file.
            Path migrationLogFilePath = configDirPath.resolve("migration-log-%s.md".formatted(new SimpleDateFormat("yyyyMMddHHmm").format(date)));
            try (BufferedWriter writer = Files.newBufferedWriter(migrationLogFilePath, StandardCharsets.UTF_8)) {
                writer.write("# Migration Log%n%n".formatted());
                writer.write("Timestamp: %s%n%n".formatted(DateFormat.getDateTimeInstance().format(date)));
                writer.write("Duration: %s%n%n".formatted(FormatUtil.formatDurationSinceNano(migrationStartTime)));
                writeSummary(writer, configDirPath, remainingTables);
                writeDetails(writer);
                writeRemainingTables(writer, remainingTables);
            } catch (Exception e) {
                slfLogger.error("Error writing migration log", e);
            }
        }

        /**
         * Only SUCCESS runs count toward tables and new resources, only ERROR runs toward errors,
         * and INCOMPLETE runs toward neither. Table counts are summed per run, not deduplicated:
         * runs migrating two tables and one table give 3.
         */
        private void writeSummary(Writer writer, Path configDirPath, List<String> remainingTables) throws IOException {
            long migrationCount = strategies.stream().filter(s -> s.status == StrategyContext.Status.SUCCESS).mapToInt(s -> s.migratedTables.size()).sum();
            long newResourceCount = strategies.stream().filter(s -> s.status == StrategyContext.Status.SUCCESS).flatMap(s -> s.changes.stream()).filter(op -> op.getOperationType() == ChangeOperation.OperationType.CREATE).count();
            long errorCount = strategies.stream().filter(s -> s.status == StrategyContext.Status.ERROR).count();
            writer.write("## Summary%n%n".formatted());
            if (migrationCount > 0 || newResourceCount > 0) {
                writer.write("%d tables migrated from `/data/db/config.idb`, creating %d new resources in `%s`.%n%n".formatted(migrationCount, newResourceCount, configDirPath));
            }
            if (errorCount > 0) {
                writer.write("%d migration strategies were unable to complete due to errors.%n%n".formatted(errorCount));
            }
            // This line depends only on the remaining tables, so it can appear alongside an error
            // count.
            if (remainingTables.isEmpty()) {
                writer.write("All tables migrated successfully. `config.idb` can now be safely archived.%n%n".formatted());
            } else {
                writer.write("%d tables remain to be migrated.%n%n".formatted(remainingTables.size()));
            }
        }

        private void writeDetails(Writer writer) throws IOException {
            writer.write("## Migration Details%n%n".formatted());

            writer.write("### Tables Migrated%n%n".formatted());
            // Unlike the summary count, this list removes duplicates across runs before sorting.
            var tables = strategies.stream().filter(s -> s.status == StrategyContext.Status.SUCCESS).flatMap(s -> s.migratedTables.stream()).distinct().sorted().toList();
            for (String table : tables) {
                writer.write("- %s%n".formatted(table));
            }
            writer.write("%n### Strategies Executed%n%n".formatted());

            for (StrategyContext strategy : strategies) {
                writer.write("- **%s**%n".formatted(strategy.strategy.getStrategyName()));
                writer.write("  - Trigger table: %s%n".formatted(strategy.tableName));
                // end is set only by a complete call; start comes from construction at
                // strategyBegin.
                writer.write("  - Duration: %s%n".formatted(FormatUtil.formatNanoDuration(strategy.end - strategy.start)));
                if (strategy.status == StrategyContext.Status.SUCCESS) {
                    if (!strategy.migratedTables.isEmpty()) {
                        writer.write("  - Migrated tables:%n".formatted());
                        for (String migratedTable : strategy.migratedTables.stream().sorted().toList()) {
                            writer.write("    - %s%n".formatted(migratedTable));
                        }
                    }
                    if (!strategy.changes.isEmpty()) {
                        writer.write("  - New Resources:%n".formatted());
                        // Only CREATE operations are listed, and the cast relies on every CREATE
                        // operation being a CreateResourceOperation.
                        List<NewResourceSummary> newResourceIds = strategy.changes.stream()
                                .filter(op -> op.getOperationType() == ChangeOperation.OperationType.CREATE)
                                .map(op -> (ChangeOperation.CreateResourceOperation) op)
                                .map(NewResourceSummary::new)
                                .toList();
                        for (var newResource : newResourceIds) {
                            writer.write("    - %s, collection=%s, size=%s%n".formatted(
                                    newResource.resourceId.getResourcePath(),
                                    newResource.resourceId.getResourceCollectionName(),
                                    FormatUtil.formatByteSize(newResource.byteSize)));
                        }
                    }
                    if (!strategy.messages.isEmpty()) {
                        writer.write("  - Messages:%n".formatted());
                        for (var message : strategy.messages) {
                            // MDC entries are joined with commas, and the bracketed part is left
                            // out when the snapshot is empty.
                            String mdc = message.mdc.entrySet().stream().map(Objects::toString).collect(Collectors.joining(", "));
                            if (mdc.isBlank()) {
                                writer.write("    - %s%n".formatted(message.message));
                            } else {
                                writer.write("    - %s [%s]%n".formatted(message.message, mdc));
                            }
                            if (message.problem != null) {
                                writer.write("      - Error: %s%n".formatted(message.problem));
                            }
                        }
                    }
                } else if (strategy.status == StrategyContext.Status.ERROR) {
                    writer.write("  - Error: %s%n%n".formatted(strategy.problem));
                }
            }
        }

        private void writeRemainingTables(Writer writer, List<String> remainingTables) throws IOException {
            if (!remainingTables.isEmpty()) {
                //language=md
                writer.write("""
                        ## Remaining Tables
                        
                        The following tables in `config.idb` have not yet been migrated.
                        Ensure the relevant modules are installed to avoid losing configuration
                        data on future upgrades.
                        
                        """);
                for (String table : remainingTables.stream().sorted().toList()) {
                    // The remaining list is already sorted, so the extra sort here keeps the same
                    // order.
                    if (tablesWithoutStrategies.contains(table)) {
                        writer.write("- %s (missing migration strategy)%n".formatted(table));
                    } else {
                        writer.write("- %s%n".formatted(table));
                    }
                }
            }
        }

        /**
         * One run of a strategy. Changes and tables stay empty and the status stays INCOMPLETE
         * until one of the complete methods runs.
         */
        private class StrategyContext {
            private final String tableName;
            private final IdbMigrationStrategy strategy;
            private final long start = System.nanoTime();
            private long end;
            private final List<Message> messages = new ArrayList<>();
            private List<ChangeOperation> changes = Collections.emptyList();
            private List<String> migratedTables = Collections.emptyList();
            private Exception problem = null;
            private Status status = Status.INCOMPLETE;

            StrategyContext(String tableName, IdbMigrationStrategy strategy) {
                this.tableName = tableName;
                this.strategy = strategy;
            }

            void message(String message) {
                message(message, null);
            }

            /**
             * Each message keeps its own MDC snapshot, so later MDC changes do not alter it.
             */
            void message(String message, @Nullable Throwable problem){
                messages.add(new Message(message, problem, MDC.getCopyOfContextMap()));
            }

            /**
             * Duration is truncated to whole milliseconds for the SLF4J line, so 2,500,000 ns logs
             * as 2ms. The report uses the nanosecond end time set below.
             */
            void complete(List<ChangeOperation> changes, List<String> migratedTables) {
                long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
                // log information about what succeeded
                MDC.put("migration-strategy", strategy.getStrategyName());
                try {
                    slfLogger.info("Migrated table(s) {} in {}ms", migratedTables, duration);
                } finally {
                    MDC.remove("migration-strategy");
                }

                this.changes = changes;
                this.migratedTables = migratedTables;
                this.status = Status.SUCCESS;
                this.end = System.nanoTime();
            }

            /**
             * The problem is kept for the report's "Error:" line; messages collected so far are
             * not printed for ERROR runs.
             */
            void complete(Exception problem) {
                MDC.put("migration-strategy", strategy.getStrategyName());
                try {
                    slfLogger.error("Error migrating table '{}'", tableName, problem);
                } finally {
                    MDC.remove("migration-strategy");
                }
                this.problem = problem;
                this.status = Status.ERROR;
                this.end = System.nanoTime();
            }

            record Message(String message, @Nullable Throwable problem, Map<String, String> mdc) {
            }

            enum Status {
                INCOMPLETE,
                SUCCESS,
                ERROR
            }
        }

        private record NewResourceSummary(ResourceId resourceId, long byteSize) {
            NewResourceSummary(ChangeOperation.CreateResourceOperation op) {
                this(op.getResourceId(), byteSize(op.getResource()));
            }

            /**
             * Sums the lengths of every present data entry; two entries of 10 and 20 bytes give
             * 30. A null resource counts as 0.
             */
            static long byteSize(Resource resource) {
                if (resource == null) {
                    return 0;
                }
                return resource.getDataKeys().stream()
                        .map(resource::getData).flatMap(Optional::stream)
                        .mapToInt(ImmutableBytes::length).sum();
            }
        }
    }
}
