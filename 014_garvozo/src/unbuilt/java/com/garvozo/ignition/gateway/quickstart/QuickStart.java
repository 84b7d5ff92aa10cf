/*
 * Drives the first-run "quick start" flow. `setup` ensures a persistent record exists for each
 * step and mounts the HTTP routes. `start` unpacks bundled files into the data directory, applies
 * a templated gateway configuration, seeds the sample database and marks the automatic steps done.
 * `finish` marks every step done and records a schema feature. Once that feature is recorded,
 * `start` does nothing and `inProgress`/`isCompleted` return false. `start` and `finish` are
 * synchronized on the same instance.
 */
package com.garvozo.ignition.gateway.quickstart;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.jsonschema.ValidationMessage;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ZipMap;
import com.garvozo.ignition.common.util.ZipMapFile;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.config.AttemptResult;
import com.garvozo.ignition.gateway.dataroutes.RouteGroupImpl;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.localdb.DDLSchemaFeature;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.system.SystemManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

public class QuickStart {
    public static final String STARTER_PROJECT_NAME = "samplequickstart";
    public static final String STARTER_DATABASE_NAME = "Sample_SQLite_Database";

    /**
     * Each key becomes part of the i18n bundle lookups in `QuickStartRoutes.getNextSteps`.
     */
    public static final List<String> NEXT_STEPS = List.of("forum", "university", "design");

    /**
     * Feature key whose presence in SRFEATURES means quick start has been finished or bypassed.
     */
    private static final String SCHEMA_FEATURE_KEY = "quickStart";

    static final LoggerEx LOG = LoggerEx.newBuilder().build("QuickStart");

    private final IgnitionGateway context;

    public QuickStart(IgnitionGateway context) {
        this.context = context;
    }

    /**
     * The step record table has to be updated before `createStepRecords` can query or insert rows.
     * The routes are mounted under a group named `starter`.
     */
    public void setup() throws SQLException {
        context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{StepRecord.META});
        createStepRecords();

        RouteGroupImpl routeGroup = context.getWebResourceManager().getDataServlet().createRouteGroup("starter");
        QuickStartRoutes.mount(routeGroup);
    }

    /**
     * Returns true if the quick start schema feature has not been recorded yet. Defaults to false if the check fails.
     */
    private boolean missingSchemaFeature() {
        // Counts the SRFEATURES rows for the quick start key. Only a count of exactly 1 counts as
        // recorded, so 0 (or 2) returns true. A failed query returns false, which the callers
        // treat the same as already finished.
        String query = String.format(
            "SELECT count(*) from SRFEATURES WHERE moduleid='' and featurekey='%s'",
            SCHEMA_FEATURE_KEY
        );
        try {
            Integer count = TypeUtilities.toInteger(context.getLocalDBInterface().runScalarQuery(query));
            return count.intValue() != 1;
        } catch (SQLException e) {
            LOG.debugf("Unable to check for Quick Start opt in/out, defaulting to opt out");
            return false;
        }
    }

    /**
     * Inserts only the steps that have no record yet, so calling it on every startup keeps
     * existing completion flags. A new record stores the enum ordinal as its position and starts
     * uncompleted.
     */
    private void createStepRecords() {
        PersistenceInterface pi = context.getPersistenceInterface();
        for (QuickStartStep step : QuickStartStep.VALUES) {
            if (step.getRecord(context).isEmpty()) {
                StepRecord newStep = pi.createNew(StepRecord.META);
                newStep.setEnum(StepRecord.Name, step);
                newStep.setInt(StepRecord.Position, step.ordinal());
                newStep.setBoolean(StepRecord.Completed, false);
                pi.save(newStep);
            }
        }
    }

    /**
     * Runs only while the schema feature is missing. The order is: extract the zip, apply the
     * config, run the SQL, then mark the automatic steps. A config failure or a missing database
     * returns before the later steps. Any exception is logged, not rethrown, and leaves whatever
     * was already written in place.
     */
    public synchronized void start() {
        if (missingSchemaFeature()) {
            SystemManager system = context.getSystemManager();
            Path targetDir = system.getDataDir().toPath().resolve("quick-start");

            try {
                Files.createDirectories(targetDir);
                InputStream quickstartZip = getClass().getResourceAsStream("/quickstart.zip");
                // `ZipMap` is used as a raw set, so its entries are cast to `String` →
                // `ZipMapFile` pairs.
                for (Map.Entry<String, ZipMapFile> zipEntry : (Set<Map.Entry<String, ZipMapFile>>) (Set) new ZipMap(quickstartZip).entrySet()) {
                    String name = zipEntry.getKey();
                    ZipMapFile file = zipEntry.getValue();
                    Path targetPath = targetDir.resolve(name);

                    if (file.isDirectory()) {
                        Files.createDirectories(targetPath);
                    } else {
                        // Parent directories are created for each file, so files can be written
                        // even if their directory entry has not come up yet.
                        Files.createDirectories(targetPath.getParent());
                        Files.write(targetPath, file.getBytes());
                    }
                }

                String configuration = IOUtils.toString(getClass().getResourceAsStream("internal/config.json"));

                // Fills the `data` placeholder with the absolute data directory using forward
                // slashes. For example, `C:\gw\data` becomes `C:/gw/data`, which keeps the path
                // usable inside the JSON text.
                Map<String, String> replacementKeys = Map.of(
                    "data", FilenameUtils.separatorsToUnix(system.getDataDir().getAbsolutePath())
                );

                configuration = StrSubstitutor.replace(configuration, replacementKeys);


                AttemptResult result = context.getConfigurationManager().attemptConfiguration(configuration);
                // A thrown exception is logged as is. Otherwise the schema validation messages are
                // joined with ", " into one error line.
                if (!result.isSuccessful()) {
                    if (result.getException() != null) {
                        LOG.error("Error initiating Quick Start mode", result.getException());
                    } else {
                        StringJoiner joiner = new StringJoiner(", ");
                        for (ValidationMessage error : result.getSchemaErrors()) {
                            joiner.add(error.getMessage());
                        }

                        LOG.errorf("Unable to initiate Quick Start, configuration was invalid - %s", joiner);
                    }

                    return;
                }

                // Read from the extracted copy, so the zip extraction above must have succeeded.
                String query = Files.readString(targetDir.resolve("initialization.sql"));

                Datasource database = context.getDatasourceManager().getDatasource(STARTER_DATABASE_NAME);
                if (database != null) {
                    try (SRConnection connection = database.getConnection(); Statement statement = connection.createStatement()) {
                        // Statements are split on every `;`, so the script cannot contain
                        // semicolons inside a single statement. Each piece is trimmed and run on
                        // one shared `Statement`.
                        for (String command : query.split(";")) {
                            statement.execute(command.trim());
                        }
                    }
                } else {
                    LOG.error("Unable to retrieve Quick Start database connection to run DB initialization");
                    return;
                }

                for (QuickStartStep autoCompletedStep : QuickStartStep.AUTO_COMPLETED_STEPS) {
                    autoCompletedStep.markCompleted(context);
                }
            } catch (Exception e) {
                LOG.error("Error preparing Quick Start resources", e);
            }
        } else {
            LOG.debug("Tried to start Quick Start after it's already been initialized");
        }
    }

    /**
     * Marks all steps completed, including ones never reached, then records the schema feature.
     * After that, `missingSchemaFeature` returns false and `start` becomes a no-op. A
     * `SQLException` is logged, and the steps marked before the failure stay marked.
     */
    public synchronized void finish() {
        try {
            // we are implicitly filling in any steps that might have been skipped depending on scenario
            for (QuickStartStep step : QuickStartStep.VALUES) {
                step.markCompleted(context);
            }

            context.getSchemaUpdater().updateSchema("", List.of(
                new DDLSchemaFeature(SCHEMA_FEATURE_KEY)
            ));
        } catch (SQLException e) {
            LOG.errorf("Unable to mark Quick Start as bypassed/completed", e);
        }
    }

    /**
     * Returns empty whenever `isCompleted()` is false. Otherwise it sorts the steps by position
     * and returns the first one not yet completed.
     */
    public Optional<QuickStartStep> getCurrentStep() {
        if (!isCompleted()) {
            return Optional.empty();
        }

        return QuickStartStep.VALUES.stream()
            .sorted(Comparator.comparingInt(QuickStartStep::getPosition))
            .filter(step -> !step.isCompleted(context))
            .findFirst();
    }

    /**
     * True only when all three hold: it is the commissioning first run, the schema feature is not
     * recorded, and at least one step is still incomplete.
     */
    public boolean isCompleted() {
        return CommissioningContext.get().isFirstRun() && missingSchemaFeature()
            && QuickStartStep.VALUES.stream().anyMatch(step -> !step.isCompleted(context));
    }

    /**
     * Same as `isCompleted` without the step check, so it stays true after every step is marked
     * until `finish` records the feature.
     */
    public boolean inProgress() {
        return CommissioningContext.get().isFirstRun() && missingSchemaFeature();
    }
}
