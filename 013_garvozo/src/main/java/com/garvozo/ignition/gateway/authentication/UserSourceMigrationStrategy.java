/*
 * Migrates legacy user source profile rows of one type, each paired with a per-type settings row,
 * into "core" configuration resources, producing one create operation per profile. The public
 * migrate(context) first reads which tables are already recorded as migrated, then queries this
 * type's unflagged profile rows. It skips names that repeat within that batch or already exist as
 * resources, and otherwise finds the single matching settings row and builds the resource from
 * common fields plus the delegate's type-specific encoding. A profile row is flagged Migrated only
 * when its create operation was produced. Afterwards it reports the settings table when each
 * settings row's profile is flagged, and the profile table when no unflagged profile row of any
 * type remains.
 */
package com.garvozo.ignition.gateway.authentication;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigratedTableRecord;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.user.UserSourceProfileConfig;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.MDC;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

import static com.google.common.collect.MoreCollectors.onlyElement;
import static com.garvozo.ignition.gateway.user.UserSourceProfileRecord.Description;
import static com.garvozo.ignition.gateway.user.UserSourceProfileRecord.Enabled;
import static com.garvozo.ignition.gateway.user.UserSourceProfileRecord.Id;
import static com.garvozo.ignition.gateway.user.UserSourceProfileRecord.Migrated;
import static com.garvozo.ignition.gateway.user.UserSourceProfileRecord.Name;
import static com.garvozo.ignition.gateway.user.UserSourceProfileRecord.Type;
import static fenmevik.dataset.SSelectMode.SALL;

/**
 * Migrates the {@link UserSourceProfileRecord} and a {@link PersistentRecord settings record} to a {@link
 * UserSourceProfileConfig} resource using the outlined strategy:
 * <ol>
 *   <li>Obtain all unmigrated {@link UserSourceProfileRecord}s of {@link #typeId type} {@link #typeId}</li>
 *   <li>Detect and skip duplicate resource names</li>
 *   <li>Encode the {@link UserSourceProfileConfig} resource using the provided {@link
 *   UserSourceResourceEncodingDelegate resource encoder}</li>
 *   <li>Create a resource {@link ChangeOperation create operation}</li>
 *   <li>If every settings record belongs to a {@link UserSourceProfileRecord#Migrated migrated} profile record, add
 *   the settings table to the list of fully migrated tables; if no {@link UserSourceProfileRecord} remains unmigrated,
 *   add the profile table as well.
 * </ol>
 *
 * @param <T> the {@link PersistentRecord} settings record type for a user source with {@link #typeId type} {@link
 *            #typeId}.
 */
public class UserSourceMigrationStrategy<T extends PersistentRecord> implements IdbMigrationStrategy {

    /**
     * Matched against the profile Type column to select rows, and also used in the logger's MDC
     * context and the strategy name.
     */
    private final String typeId;
    /**
     * Supplies the settings table metadata, the two foreign key fields linking settings rows to
     * profiles, and the type-specific encoding.
     */
    private final UserSourceResourceEncodingDelegate<T> resourceEncoder;
    private final LoggerEx log;

    /**
     * Constructs a new {@link UserSourceMigrationStrategy}.
     *
     * @param typeId          the {@link UserSourceProfileRecord#Type type} of the user source to be migrated.
     * @param resourceEncoder the {@link UserSourceResourceEncodingDelegate resource encoder} for the specified {@link
     *                        #typeId type}.
     */
    public UserSourceMigrationStrategy(final String typeId, final UserSourceResourceEncodingDelegate<T> resourceEncoder) {
        this.typeId = Objects.requireNonNull(typeId, "typeId cannot be null");
        this.resourceEncoder = Objects.requireNonNull(resourceEncoder, "resourceEncoder cannot be null");

        // The logger is built with a "type-id" MDC entry, so its messages carry the user source
        // type being migrated.
        log = LoggerEx.newBuilder()
            .mdcContext("type-id", this.typeId)
            .build("gateway.UserSourceMigrationStrategy");
    }

    /**
     * Overridable hook that forwards to the delegate by default. It runs after the path,
     * documentation and common attributes are set, so whatever it writes lands on a builder that
     * already holds them.
     */
    protected void encodeResource(
        final MigrationContext context,
        final UserSourceProfileRecord profileRecord,
        final T settingsRecord,
        final ResourceBuilder resourceBuilder
    ) {
        resourceEncoder.encodeResource(context, profileRecord, settingsRecord, resourceBuilder);
    }

    /**
     * Any exception raised while reading fields, encoding or building is logged as a strategy
     * error and turned into an empty result, so the caller leaves the profile row unflagged.
     */
    private Optional<ChangeOperation> migrate(
        final MigrationContext context,
        final UserSourceProfileRecord profileRecord,
        final T settingsRecord
    ) {

        try {
            final String name = profileRecord.getString(Name);
            // If the Description field constant is null, the documentation is set to null instead
            // of reading a column through a null field.
            final String description = Optional.ofNullable(Description).map(profileRecord::getString).orElse(null);
            final boolean enabled = profileRecord.getBoolean(Enabled);

            // The resource path comes only from the profile name, so two profiles with the same
            // name would target one resource; that is why duplicates are filtered before this
            // point. A new random UUID is made on every call.
            final ResourceBuilder resourceBuilder = Resource.newBuilder()
                .setResourceCollectionName("core")
                .setResourcePath(UserSourceProfileConfig.RESOURCE_TYPE.childPath(name))
                .setDocumentation(description)
                .putAttribute("enabled", enabled)
                .putAttribute("uuid", UUID.randomUUID().toString());

            encodeResource(context, profileRecord, settingsRecord, resourceBuilder);

            // Wrapped as a create operation whose last modification is stamped with the
            // "8.3-migration" marker.
            return Optional.of(ChangeOperation.newCreateOp(LastModification.update(
                resourceBuilder.build(),
                "8.3-migration"
            )));
        } catch (Exception e) {
            context.getLog().strategyError("Unable to migrate user source profile record", e);
            return Optional.empty();
        }
    }

    /**
     * Returns every name that occurs more than once, so all copies are skipped later, not just the
     * later ones. Example: names [a, b, a] give seen {a, b} and duplicates {a}, so both "a" rows
     * are skipped. A null name repeated twice also counts, since HashSet accepts null.
     */
    private static Set<String> findDuplicateNames(final List<UserSourceProfileRecord> records) {
        final Set<String> seen = new HashSet<>();
        final Set<String> duplicates = new HashSet<>();

        for (final UserSourceProfileRecord record : records) {
            final String name = record.getString(Name);
            if (!seen.add(name)) {
                duplicates.add(name);
            }
        }

        return duplicates;
    }

    /**
     * True when a resource already exists at the path this name would use, whether from an earlier
     * run or created some other way.
     */
    private static boolean isUserSourceMigrated(final MigrationContext context, final String name) {
        return context.getConfigurationManager()
            .getResource(UserSourceProfileConfig.RESOURCE_TYPE.childPath(name))
            .isPresent();
    }

    /**
     * Requires exactly one settings row whose foreign key equals this profile; with zero or
     * several, the lookup logs the problem and nothing is migrated for this profile.
     */
    private Optional<ChangeOperation> migrate(
        final MigrationContext context,
        final UserSourceProfileRecord profileRecord
    ) {
        return findSingletonRecord(
            context,
            resourceEncoder.settingsRecordMeta(),
            resourceEncoder.settingsRecordForeignKeyField(),
            profileRecord
        ).flatMap(settingsRecord -> migrate(context, profileRecord, settingsRecord));
    }

    /**
     * The key is passed to the equality filter as given, so callers can match on a record
     * reference or on a numeric id.
     */
    protected static <U extends PersistentRecord> Optional<U> findSingletonRecord(
        final MigrationContext context,
        final RecordMeta<U> recordMeta,
        final SFieldMeta field,
        final Object key
    ) {
        final PersistenceSession session = Objects.requireNonNull(context, "context cannot be null")
            .getPersistenceSession();

        final SQuery<U> query = new SQuery<>(Objects.requireNonNull(recordMeta, "recordMeta cannot be null"), SALL)
            .eq(Objects.requireNonNull(field, "field cannot be null"), key);

        final U record;

        try {
            // onlyElement throws when the result has no rows or more than one; that failure, or a
            // failing query, is caught, logged with the field and key, and returned as empty.
            record = session.query(query).stream().collect(onlyElement());
        } catch (Exception e) {
            final String recordTypeName = getRecordTypeName(recordMeta);
            context.getLog().strategyError(
                "Unable to find %s record for %s = %s. Remove invalid %s mappings in a restored 8.1 Gateway and upgrade again or contact Support."
                    .formatted(recordTypeName, field.getFieldName(), key, field.getFieldName()),
                e
            );
            return Optional.empty();
        }

        return Optional.of(record);
    }

    /**
     * Returns the profile row's Migrated flag. The debug message names only the record type; the
     * row's id comes from the MDC entry set by the caller.
     */
    protected boolean isProfileRecordMigrated(UserSourceProfileRecord profileRecord) {
        final boolean result;
        final String message;
        if (Objects.requireNonNull(profileRecord, "profileRecord cannot be null").getBoolean(Migrated)) {
            message = "%s record is migrated";
            result = true;
        } else {
            message = "%s record is not migrated";
            result = false;
        }

        // The guard avoids looking up the localized type name when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debugf(
                message,
                getRecordTypeName(UserSourceProfileRecord.META)
            );
        }

        return result;
    }

    /**
     * Follows a settings row's foreign key id to its profile row. A missing or ambiguous profile
     * yields false, which keeps the settings table from being reported as migrated.
     */
    private boolean isSettingsRecordMigrated(final MigrationContext context, final T settingsRecord) {
        final long userSourceId = Objects.requireNonNull(settingsRecord, "settingsRecord cannot be null")
            .getLong(resourceEncoder.settingsRecordForeignKeyIdField());

        // Set before the lookup so its log entries carry the profile id, and removed in finally
        // even if the lookup throws.
        MDC.put("user-source-id", Long.toString(userSourceId));
        try {

            return findSingletonRecord(
                context,
                UserSourceProfileRecord.META,
                Id,
                userSourceId
            ).map(UserSourceMigrationStrategy.this::isProfileRecordMigrated).orElse(false);
        } finally {
            MDC.remove("user-source-id");
        }
    }

    @Override
    public MigrationResult migrate(final MigrationContext context) throws MigrationException {
        final PersistenceSession session = context.getPersistenceSession();

        // A case-insensitive TreeSet, so a recorded table name matches regardless of letter case.
        final Set<String> alreadyMigratedTables = context.getPersistenceSession()
            .query(new SQuery<>(MigratedTableRecord.META))
            .stream()
            .map(tableRecord -> tableRecord.getString(MigratedTableRecord.TableName))
            .collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));

        final RecordMeta<T> settingsRecordMeta = resourceEncoder.settingsRecordMeta();
        final String settingsTableName = settingsRecordMeta.getTableName();

        final List<ChangeOperation> changes = new ArrayList<>();
        final List<String> migratedTables = new ArrayList<>();

        // The whole settings phase is skipped once the settings table is recorded as migrated. The
        // profile-table check below runs regardless.
        if (!alreadyMigratedTables.contains(settingsTableName)) {

            final SQuery<UserSourceProfileRecord> query = new SQuery<>(UserSourceProfileRecord.META, SALL)
                .eq(Type, typeId)
                .eq(Migrated, false);

            final List<UserSourceProfileRecord> records = session.query(query);
            // Computed over the full batch before the loop, so even the first occurrence of a
            // repeated name is skipped.
            final Set<String> duplicateNames = findDuplicateNames(records);

            for (final UserSourceProfileRecord record : records) {
                final String name = record.getString(Name);

                // These MDC entries tag every log entry made while this row is handled, and the
                // finally block removes them before the next row.
                MDC.put("user-source-id", Long.toString(record.getLong(UserSourceProfileRecord.Id)));
                MDC.put("user-source-name", name);
                MDC.put("user-source-type", record.getString(Type));
                try {
                    // The same skip message is used both for a name repeated in this batch and for
                    // a name already present as a resource.
                    if (duplicateNames.contains(name) || isUserSourceMigrated(context, name)) {
                        context.getLog().strategyError(
                            "Duplicate user source name found: %s - migration skipped. Remove the duplicate user source in a restored 8.1 Gateway and upgrade again or contact Support."
                                .formatted(name)
                        );
                    } else {
                        // The flag is set only when a change was produced. Rows that fail stay
                        // unflagged and match the Migrated = false query again on a later run.
                        migrate(context, record).ifPresent(change -> {
                            changes.add(change);
                            record.setBoolean(Migrated, true);
                        });
                    }
                } finally {
                    MDC.remove("user-source-id");
                    MDC.remove("user-source-name");
                    MDC.remove("user-source-type");
                }
            }

            // Every settings row is checked, because reduce with logicalAnd does not stop early.
            // An empty settings table gives orElse(true) and is reported as migrated.
            final boolean settingsRecordsMigrated = session.query(new SQuery<>(settingsRecordMeta, SALL))
                .stream()
                .map(settingsRecord -> isSettingsRecordMigrated(context, settingsRecord))
                .reduce(Boolean::logicalAnd)
                .orElse(true);

            if (settingsRecordsMigrated) {
                context.getLog()
                    .strategyMessage(String.format("All records of type '%s' have been migrated", settingsTableName));

                migratedTables.add(settingsTableName);
            }
        }

        final String profileTableName = UserSourceProfileRecord.META.getTableName();
        if (!alreadyMigratedTables.contains(profileTableName)) {

            // This query has no Type filter, so the profile table counts as migrated only when no
            // unflagged row of any type is left.
            final boolean profileRecordsMigrated = session.query(new SQuery<>(UserSourceProfileRecord.META, SALL)
                .eq(Migrated, false)).isEmpty();

            if (profileRecordsMigrated) {
                context.getLog()
                    .strategyMessage(String.format("All records of type '%s' have been migrated", profileTableName));

                migratedTables.add(profileTableName);
            }
        }

        // Both lists are returned as unmodifiable views.
        return new MigrationResult(
            Collections.unmodifiableList(changes),
            Collections.unmodifiableList(migratedTables)
        );
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        // Names both tables this strategy reads: the shared profile table and this type's settings
        // table.
        return List.of(UserSourceProfileRecord.META, resourceEncoder.settingsRecordMeta());
    }

    protected static String getRecordTypeName(final RecordMeta<?> recordMeta) {
        // Uses the JVM default locale, so log text and the strategy name follow the host's
        // language settings.
        return recordMeta.getRecordTypeName(Locale.getDefault());
    }

    @Override
    public @NotNull
    String getStrategyName() {
        // Produces "<profile record type name> (<typeId>) Migrator", which tells apart strategies
        // created for different user source types.
        return "%s (%s) Migrator".formatted(
            getRecordTypeName(UserSourceProfileRecord.META),
            this.typeId
        );
    }
}
