/*
 * Converts legacy database extension-point configuration, a profile row plus an optional
 * type-specific settings row, into resource-collection create operations. The builder fills in any
 * fields not supplied by searching the profile and settings metadata by name, builds default
 * encoders, and hands the results to the constructor. migrate queries the unmigrated profile rows
 * of one type and pairs each with its settings row through the foreign key. Each pair becomes a
 * resource whose config.json holds both encoded records, and the profile row is then flagged as
 * migrated. Finally migrate reports which tables have no unmigrated rows left, so callers can
 * treat those tables as finished.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import fenmevik.dataset.SFieldBoolean;
import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldString;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;

/**
 * A migration strategy that handles the migration of an extension point, like a WS connection, with both a
 * profile record and a type-specific settings record, to a single resource.
 *
 * <p>Give the builder a predicate to determine which profile records shall be migrated, or omit it if all
 * profiles that match this extension point shall be migrated.
 */
public class ExtensionPointRecordMigrationStrategy implements IdbMigrationStrategy {

    /**
     * Uses getClass() so that subclasses log under their own class name rather than this one.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Shared by all instances; pretty printing keeps config.json human-readable, and
     * serializeNulls keeps null-valued fields in the output instead of dropping them.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    // region Required values
    private final String typeId;
    /**
     * The profile table queried in migrate; its rows must carry the type and migrated fields.
     */
    protected final RecordMeta<? extends PersistentRecord> profileMeta;
    /**
     * When null, no settings lookup is made and config.json holds only the "profile" entry.
     */
    private final @Nullable RecordMeta<? extends PersistentRecord> settingsMeta;
    protected final ResourceType resourceType;
    protected final SFieldString nameField;
    protected final SFieldString descriptionField;
    /**
     * When null, every migrated resource gets enabled=true; see isEnabled.
     */
    protected final @Nullable SFieldBoolean enabledField;
    protected final RecordEncodingDelegate profileRecordEncoder;
    protected final RecordEncodingDelegate settingsRecordEncoder;
    // endregion

    private final SFieldString typeField;
    /**
     * This flag both selects the unmigrated rows and is set on each processed row; the default
     * profile encoder leaves it out of config.json.
     */
    private final SFieldBoolean migratedField;
    /**
     * Reference field on the settings table that points at the profile row; a settings row is
     * looked up only when both this and settingsMeta are non-null.
     */
    private final @Nullable SFieldReference<?> settingsRecordForeignKey;
    /**
     * Decides which unmigrated rows produce a resource; rows it rejects are still flagged as
     * migrated in migrate.
     */
    private final Predicate<PersistentRecord> profilePredicate;
    /**
     * Optional hook that adjusts each resource after encoding and adds extra tables to the
     * finished-table checks.
     */
    private final @Nullable ResourceMigrationAugmenter resourceMigrationAugmenter;

    /**
     * Does no validation or defaulting; Builder.build checks the required values and resolves any
     * missing fields before calling this.
     */
    public ExtensionPointRecordMigrationStrategy(
        String typeId,
        RecordMeta<? extends PersistentRecord> profileMeta,
        @Nullable RecordMeta<? extends PersistentRecord> settingsMeta,
        SFieldString nameField,
        @Nullable SFieldString descriptionField,
        @Nullable SFieldBoolean enabledField,
        SFieldBoolean migratedField,
        SFieldString typeField,
        @Nullable SFieldReference<?> settingsRecordForeignKey,
        ResourceType resourceType,
        RecordEncodingDelegate profileRecordEncoder,
        @Nullable RecordEncodingDelegate settingsRecordEncoder,
        Predicate<PersistentRecord> profilePredicate,
        @Nullable ResourceMigrationAugmenter resourceMigrationAugmenter
    ) {
        this.typeId = typeId;
        this.profileMeta = profileMeta;
        this.settingsMeta = settingsMeta;
        this.nameField = nameField;
        this.descriptionField = descriptionField;
        this.enabledField = enabledField;
        this.resourceType = resourceType;
        this.profileRecordEncoder = profileRecordEncoder;
        this.settingsRecordEncoder = settingsRecordEncoder;
        this.migratedField = migratedField;
        this.typeField = typeField;
        this.settingsRecordForeignKey = settingsRecordForeignKey;
        this.profilePredicate = profilePredicate;
        this.resourceMigrationAugmenter = resourceMigrationAugmenter;
    }

    /**
     * Returns one create operation per profile row that passes the predicate, plus the tables that
     * now count as finished. The settings table is listed whenever settingsMeta is set. The
     * profile table and any augmenter tables are listed only when a re-query finds no row whose
     * migrated flag is still false.
     */
    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {
        // Filled from inside the forEach lambda below, which is why it is a local mutable list and
        // not a stream result.
        List<ChangeOperation> changes = new ArrayList<>();

        // Selects only rows of this strategy's typeId that are not yet flagged, so a later run
        // skips rows handled before.
        var query = new SQuery<>(profileMeta, SSelectMode.SALL).eq(typeField, typeId).eq(migratedField, false);

        var session = context.getPersistenceSession();

        // Every returned row, whether the predicate accepts it or not, gets its migrated flag set
        // at the end of the lambda body.
        session.query(query).forEach(persistentRecord -> {
            if (profilePredicate.test(persistentRecord)) {

                PersistentRecord settingsRecord = null;
                // With no settings table configured, settingsRecord stays null and the profile is
                // encoded alone.
                if (settingsMeta != null && settingsRecordForeignKey != null) {
                    // Matches the settings row whose foreign key references the current profile
                    // row; at most one is expected per profile.
                    settingsRecord = session.queryOne(
                        new SQuery<>(settingsMeta).eq(settingsRecordForeignKey, persistentRecord)
                    );
                }

                // The base implementation always returns a value; an override may return empty,
                // and then no operation is added for this row.
                migrate(context, persistentRecord, settingsRecord).ifPresent(changes::add);
            }

            // set migrated to true
            persistentRecord.setBoolean(migratedField, true);
        });

        // The initial capacity covers the settings and profile tables; augmenter tables grow the
        // list beyond that.
        List<String> tablesFinishedMigrating = new ArrayList<>(2);
        if (settingsMeta != null) {
            tablesFinishedMigrating.add(settingsMeta.getTableName());
        }

        // check if any non-migrated records remain
        if (session.query(new SQuery<>(profileMeta).eq(migratedField, false)).isEmpty()) {
            // The re-query has no type filter, so the profile table counts as finished only once
            // rows of every type stored in it have been flagged, for example by other strategies
            // that share the table.
            log.info("All records of type '{}' have been migrated", profileMeta.getTableName());
            tablesFinishedMigrating.add(profileMeta.getTableName());
        }

        if (resourceMigrationAugmenter != null) {
            // Each pair is a table meta and that table's own migrated flag; the same emptiness
            // test as for the profile table decides whether the table is reported.
            resourceMigrationAugmenter.getMetaMigrationPairs().forEach(pair -> {
                var meta = pair.getLeft();
                var migratedField2 = pair.getRight();

                if (session.query(new SQuery<>(meta).eq(migratedField2, false)).isEmpty()) {
                    log.info("All records of type '{}' have been migrated", meta.getTableName());
                    tablesFinishedMigrating.add(meta.getTableName());
                }
            });
        }

        return new MigrationResult(changes, tablesFinishedMigrating);
    }


    /**
     * Builds the resource for one profile/settings pair. The name gives the path under
     * resourceType, the description becomes documentation, and the attributes hold the enabled
     * state and a fresh random uuid, so every run yields a different uuid for the same row. The
     * encoded JSON is added next and the augmenter runs last, so it sees everything already put
     * into the builder.
     */
    protected Optional<ChangeOperation> migrate(
        MigrationContext context,
        PersistentRecord profileRecord,
        @Nullable PersistentRecord settingsRecord
    ) {
        // Used both in the log line and as the child path; for example, the name "Main" becomes
        // resourceType.childPath("Main").
        String name = getName(profileRecord);

        log.trace(
            "Migrating {} record: {}",
            profileMeta.getTableName(),
            name
        );

        // migrating to a single resource for the profile and the settings
        String description =
            Optional.ofNullable(descriptionField)
                .map(profileRecord::getString)
                .orElse(null);

        var builder = Resource.newBuilder()
            .setResourceCollectionName(getCollectionName())
            .setResourcePath(resourceType.childPath(name))
            .setDocumentation(description)
            .putAttribute("enabled", isEnabled(profileRecord))
            .putAttribute("uuid", UUID.randomUUID().toString());

        // Each record is wrapped together with the migration context, so encoders can reach the
        // session and the services that the context provides.
        var profileRecordContext = new RecordEncodingContext(context, profileRecord);

        // Stays null when no settings row was looked up or found, which makes encodeResource leave
        // out the "settings" key.
        var settingsRecordContext = (settingsRecord == null)
            ? null
            : new RecordEncodingContext(context, settingsRecord);

        encodeResource(profileRecordContext, settingsRecordContext, builder);

        // Runs after encodeResource, so the augmenter can add data or attributes alongside
        // config.json.
        if (resourceMigrationAugmenter != null) {
            resourceMigrationAugmenter.augment(context, profileRecord, settingsRecord, builder);
        }

        // Records the built resource as updated by MIGRATION_ACTOR, then wraps it as a create
        // operation for the resource collection.
        var lastModification = LastModification.update(builder.build(), MIGRATION_ACTOR);
        var changeOp = ChangeOperation.newCreateOp(lastModification);
        return Optional.of(changeOp);
    }

    /**
     * Writes one config.json whose top-level object has a "profile" key and, only when both a
     * settings row and a settings encoder exist, a "settings" key, e.g. {"profile": {...},
     * "settings": {...}}.
     */
    protected void encodeResource(
        RecordEncodingContext profileRecordContext,
        @Nullable RecordEncodingContext settingsRecordContext,
        ResourceBuilder builder
    ) {
        var obj = new JsonObject();

        var profileSettings = profileRecordEncoder.encodeRecord(profileRecordContext);
        obj.add("profile", profileSettings);

        if (settingsRecordContext != null && settingsRecordEncoder != null) {
           var typeSpecificSettings = settingsRecordEncoder.encodeRecord(settingsRecordContext);
           obj.add("settings", typeSpecificSettings);
        }

        // Serializes the result of JsonUtilities.createDeterministicCopy rather than obj itself,
        // using the shared pretty-printing Gson.
        String json = GSON.toJson(JsonUtilities.createDeterministicCopy(obj));
        builder.putData("config.json", json);
    }

    /**
     * Overridable hook; by default it reads nameField, which build resolves from the profile meta
     * when the field is not given.
     */
    protected String getName(PersistentRecord persistentRecord) {
        return persistentRecord.getString(nameField);
    }

    /**
     * A missing enabled field counts as enabled; otherwise the stored boolean is used.
     */
    protected boolean isEnabled(PersistentRecord persistentRecord) {
        return enabledField == null || persistentRecord.getBoolean(enabledField);
    }

    /**
     * Every resource goes into the "core" collection unless a subclass overrides this.
     */
    protected String getCollectionName() {
        return "core";
    }

    /**
     * Lists the profile table, then the settings table if there is one, then each augmenter table,
     * all in an unmodifiable list; getTableNames in IdbMigrationStrategy maps these metas to their
     * table names.
     */
    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        List<SRecordMeta<? extends SRecordInstance>> metas = new ArrayList<>();
        metas.add(profileMeta);
        if (settingsMeta != null) {
            metas.add(settingsMeta);
        }

        if (resourceMigrationAugmenter != null) {
            resourceMigrationAugmenter.getMetaMigrationPairs()
                .stream()
                .map(Pair::getLeft)
                .forEach(metas::add);
        }

        return Collections.unmodifiableList(metas);
    }

    /**
     * This interface provides a means to make additional changes to a resource as it is migrated from the old
     * IDB style database tables to a single {@link Resource}.
     */
    public interface ResourceMigrationAugmenter {

        /**
         * Augment an outgoing {@link ResourceBuilder} however necessary.
         */
        void augment(
            MigrationContext context,
            PersistentRecord profileRecord,
            @Nullable PersistentRecord settingsRecord,
            ResourceBuilder builder
        );

        /**
         * Return a list of additional meta/migratedField pairs to associate with a migration strategy.
         * This is so that it can be tracked when all records in a table have been migrated.
         *
         * @return a list of additional meta/migratedField pair for this migration strategy
         */
        default List<Pair<SRecordMeta<? extends SRecordInstance>, SFieldBoolean>> getMetaMigrationPairs() {
            // The default adds no extra tables, so migrate and getRecordMetas consider only the
            // profile and settings tables.
            return List.of();
        }
    }


    // Returns a description of the strategy that could be used in a log message or similar
    @Override
    public @NonNull String getStrategyName() {
        // For example, a record type name of "Widget" in the default locale with typeId "alpha"
        // gives "Widget (alpha) Migrator".
        return "%s (%s) Migrator".formatted(
            profileMeta.getRecordTypeName(Locale.getDefault()),
            typeId
        );
    }


    // region Builder

    public static Builder newBuilder(String typeId) {
        // typeId is fixed here; the builder has no setter to change it afterwards.
        return new Builder(typeId);
    }

    /**
     * Collects configuration through chained setters; nothing is checked until build.
     */
    public static class Builder {
        final String typeId;

        // required
        ResourceType resourceType;
        /**
         * Record meta whose field metadata build searches for the name, description, enabled, type
         * and migrated fields.
         */
        RecordMeta<?> profileMeta;
        // optional
        RecordMeta<?> settingsMeta;
        // resolved on build if not set
        SFieldString nameField;
        SFieldString descriptionField;
        SFieldBoolean enabledField;
        SFieldString typeField;
        SFieldBoolean migratedField;
        SFieldReference<?> settingsRecordForeignKey;

        /**
         * Each encoder is either given outright or made from a default builder adjusted by the
         * matching customizer; setting both throws IllegalStateException in whichever setter is
         * called second.
         */
        RecordEncodingDelegate profileEncoder;
        Consumer<DefaultRecordEncodingDelegate.Builder> profileEncoderCustomizer;
        RecordEncodingDelegate settingsEncoder;
        Consumer<DefaultRecordEncodingDelegate.Builder> settingsEncoderCustomizer;

        // optional
        Predicate<PersistentRecord> profilePredicate = rec -> true;
        /**
         * Optional, like the profile predicate above, whose default accepts every row.
         */
        ResourceMigrationAugmenter resourceMigrationAugmenter;

        Builder(String typeId) {
            this.typeId = typeId;
        }

        public Builder resourceType(ResourceType resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder nameField(SFieldString nameField) {
            this.nameField = nameField;
            return this;
        }

        public Builder descriptionField(SFieldString descriptionField) {
            this.descriptionField = descriptionField;
            return this;
        }

        public Builder enabledField(SFieldBoolean enabledField) {
            this.enabledField = enabledField;
            return this;
        }

        public Builder typeField(SFieldString typeField) {
            this.typeField = typeField;
            return this;
        }

        public Builder migratedField(SFieldBoolean migratedField) {
            this.migratedField = migratedField;
            return this;
        }

        public Builder profileMeta(RecordMeta<?> profileMeta) {
            this.profileMeta = profileMeta;
            return this;
        }

        public Builder withProfileEncoder(RecordEncodingDelegate profileEncoder) {
            if (profileEncoderCustomizer != null)
                throw new IllegalStateException("Cannot set both a custom encoder and a customizer");
            this.profileEncoder = profileEncoder;
            return this;
        }

        /**
         * The customizer runs in build after the migrated field has been marked ignored, so its
         * settings are applied on top of that default.
         */
        public Builder profileEncoder(Consumer<DefaultRecordEncodingDelegate.Builder> encoderCustomizer) {
            if (profileEncoder != null)
                throw new IllegalStateException("Cannot set both a custom encoder and a customizer");
            this.profileEncoderCustomizer = encoderCustomizer;
            return this;
        }

        public Builder settingsRecordForeignKey(SFieldReference<?> settingsRecordForeignKey) {
            this.settingsRecordForeignKey = settingsRecordForeignKey;
            return this;
        }

        public Builder settingsMeta(RecordMeta<?> settingsMeta) {
            this.settingsMeta = settingsMeta;
            return this;
        }

        public Builder withSettingsEncoder(RecordEncodingDelegate settingsEncoder) {
            if (settingsEncoderCustomizer != null)
                throw new IllegalStateException("Cannot set both a custom encoder and a customizer");
            this.settingsEncoder = settingsEncoder;
            return this;
        }

        /**
         * The customizer runs in build after the settings foreign key, if any, has been marked
         * ignored, so its settings are applied on top of that default.
         */
        public Builder settingsEncoder(Consumer<DefaultRecordEncodingDelegate.Builder> encoderCustomizer) {
            if (settingsEncoder != null)
                throw new IllegalStateException("Cannot set both a custom encoder and a customizer");
            this.settingsEncoderCustomizer = encoderCustomizer;
            return this;
        }

        public Builder profilePredicate(Predicate<PersistentRecord> predicate) {
            this.profilePredicate = predicate;
            return this;
        }

        public Builder resourceMigrationAugmenter(ResourceMigrationAugmenter augmenter) {
            this.resourceMigrationAugmenter = augmenter;
            return this;
        }

        /**
         * Create a new immutable instance of this strategy.
         * <p>
         * This builder may be reused to build multiple strategies as long as the same typeId is used in each.
         */
        public ExtensionPointRecordMigrationStrategy build() {
            // typeId is final and set by the constructor, so this check fails only when newBuilder
            // was given null.
            Preconditions.checkNotNull(typeId, "typeId is required");
            Preconditions.checkNotNull(resourceType, "resourceType is required");
            Preconditions.checkNotNull(profileMeta, "profileMeta is required");

            // Resolved values are written back into the builder's fields, so a later build reuses
            // them instead of searching again.
            if (nameField == null) {
                nameField = RecordUtils.findNameField(profileMeta)
                    .orElseThrow(() -> new NullPointerException("No name field found for " + profileMeta));
            }

            if (descriptionField == null) {
                descriptionField = RecordUtils.findDescriptionField(profileMeta).orElse(null);
            }

            if (enabledField == null) {
                enabledField = RecordUtils.findEnabledField(profileMeta).orElse(null);
            }

            // Takes the first string field named "type", ignoring case, so "TYPE" or "Type" also
            // match; if there is none, a NullPointerException is thrown, as for the name field.
            if (typeField == null) {
                typeField =
                    profileMeta.getFieldMetas().stream()
                        .filter(SFieldString.class::isInstance)
                        .map(SFieldString.class::cast)
                        .filter(field -> field.getFieldName().equalsIgnoreCase("type"))
                        .findFirst()
                        .orElseThrow(() -> new NullPointerException("No type field found for " + profileMeta));
            }

            // The same search for a boolean field named "migrated"; without it, migrate could
            // neither select nor flag rows.
            if (migratedField == null) {
                migratedField =
                    profileMeta.getFieldMetas().stream()
                        .filter(SFieldBoolean.class::isInstance)
                        .map(SFieldBoolean.class::cast)
                        .filter(field -> field.getFieldName().equalsIgnoreCase("migrated"))
                        .findFirst()
                        .orElseThrow(() -> new NullPointerException("No migrated field found for " + profileMeta));
            }

            // The default profile encoder skips the migrated flag, so that bookkeeping does not
            // end up in config.json.
            if (profileEncoder == null) {
                var encoderBuilder = DefaultRecordEncodingDelegate.newBuilder();
                encoderBuilder.ignoreField(migratedField);

                if (profileEncoderCustomizer != null) {
                    profileEncoderCustomizer.accept(encoderBuilder);
                }

                profileEncoder = encoderBuilder.build();
            }

            // Looks for a reference field named "profile" whose referenced meta is the very same
            // object as profileMeta; this runs only when a settings table is set.
            if (settingsMeta != null && settingsRecordForeignKey == null) {
                settingsRecordForeignKey =
                    settingsMeta.getFieldMetas().stream()
                        .filter(SFieldReference.class::isInstance)
                        .map(SFieldReference.class::cast)
                        .filter(field -> field.getFieldName().equalsIgnoreCase("profile"))
                        .filter(field -> field.getReferencedRecordMeta() == profileMeta)
                        .findFirst()
                        .orElseThrow(() -> new NullPointerException("No profile foreign key found for " + settingsMeta));
            }

            // Built even when there is no settings table; in that case the base migrate path never
            // uses it, because no settings row is ever looked up.
            if (settingsEncoder == null) {
                var encoderBuilder = DefaultRecordEncodingDelegate.newBuilder();
                // The foreign key is left out so the profile reference does not repeat inside the
                // "settings" JSON.
                if (settingsRecordForeignKey != null) {
                    encoderBuilder.ignoreField(settingsRecordForeignKey);
                }

                if (settingsEncoderCustomizer != null) {
                    settingsEncoderCustomizer.accept(encoderBuilder);
                }

                settingsEncoder = encoderBuilder.build();
            }

            return new ExtensionPointRecordMigrationStrategy(
                typeId,
                profileMeta,
                settingsMeta,
                nameField,
                descriptionField,
                enabledField,
                migratedField,
                typeField,
                settingsRecordForeignKey,
                resourceType,
                profileEncoder,
                settingsEncoder,
                profilePredicate,
                resourceMigrationAugmenter
            );
        }
    }

    // endregion
}
