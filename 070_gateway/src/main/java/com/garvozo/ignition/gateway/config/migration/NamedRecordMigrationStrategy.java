/*
 * Converts every row of one persistence table into a create operation for a named resource, keyed
 * by the row's unique name field. migrate queries all rows, skips any name already seen, and hands
 * each remaining row to migrateRecord. migrateRecord builds a resource under
 * resourceType.childPath(name) with the description, the enabled flag and a fresh UUID, then calls
 * encodeResource to attach config.json produced by the encoding delegate. Field lookups happen
 * once, in the constructors, through RecordUtils. Subclasses can override migrateRecord,
 * encodeResource, getName, isEnabled or getCollectionName to change single steps.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import fenmevik.dataset.SFieldBoolean;
import fenmevik.dataset.SFieldString;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;

/**
 * A base {@link IdbMigrationStrategy} for migrated tables consisting of a list of named records uniquely identified by
 * {@link fenmevik.dataset.SFieldString SFieldString} "name" field. This strategy will:
 * <ul>
 * <li>Iterate over the provided records
 * <li>Produce a {@code config.json} file for each record
 * </ul>
 */
public class NamedRecordMigrationStrategy implements IdbMigrationStrategy {

    /**
     * Shared pretty-printing encoder that writes null members explicitly instead of dropping them,
     * so config.json keeps every key the delegate produced.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Table whose rows are migrated; it also supplies the strategy name and the only entry of
     * getRecordMetas.
     */
    protected final RecordMeta<? extends PersistentRecord> meta;

    protected final ResourceType resourceType;

    /**
     * Required; its value becomes both the resource name and the key for spotting duplicates.
     */
    protected final SFieldString nameField;

    /**
     * May be null when the table has no description column; documentation then stays null.
     */
    protected final SFieldString descriptionField;

    /**
     * May be null; isEnabled then treats every record as enabled.
     */
    protected final SFieldBoolean enabledField;

    protected final RecordEncodingDelegate encodingDelegate;

    public NamedRecordMigrationStrategy(
        RecordMeta<? extends PersistentRecord> meta,
        ResourceType resourceType) {

        // Uses DefaultRecordEncodingDelegate to produce each record's JSON.
        this(meta, resourceType, new DefaultRecordEncodingDelegate());
    }

    public NamedRecordMigrationStrategy(
        RecordMeta<? extends PersistentRecord> meta,
        ResourceType resourceType,
        RecordEncodingDelegate encodingDelegate) {

        // Throws IllegalArgumentException when there is no unique string field named name, while
        // missing description and enabled columns are allowed and become null.
        this(
            meta,
            RecordUtils.findNameField(meta).orElseThrow(() -> new IllegalArgumentException("No unique name field found for " + meta)),
            RecordUtils.findDescriptionField(meta).orElse(null),
            RecordUtils.findEnabledField(meta).orElse(null),
            resourceType,
            encodingDelegate);
    }

    public NamedRecordMigrationStrategy(
        RecordMeta<? extends PersistentRecord> meta,
        SFieldString nameField,
        @Nullable SFieldString descriptionField,
        @Nullable SFieldBoolean enabledField,
        ResourceType resourceType,
        RecordEncodingDelegate encodingDelegate) {

        this.meta = meta;
        this.nameField = nameField;
        this.descriptionField = descriptionField;
        this.enabledField = enabledField;
        this.resourceType = resourceType;
        this.encodingDelegate = encodingDelegate;
    }

    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {
        List<ChangeOperation> changes = new ArrayList<>();
        // Names already migrated in this run; HashSet matching is case-sensitive, so "Pump" and
        // "pump" are both migrated.
        Set<String> names = new HashSet<>();

        PersistenceSession session = context.getPersistenceSession();
        session.query(new SQuery<>(meta, SSelectMode.SALL)).forEach(persistentRecord -> {
            String name = getName(persistentRecord);
            log.trace("Migrating {} record: {}", meta.getTableName(), name);

            // The first row with a given name wins in query order; each later duplicate only
            // produces a strategy message and no change operation.
            if (names.contains(name)) {
                context.getLog().strategyMessage("Duplicate record name found in %s: %s".formatted(meta.getTableName(), name));
            } else {
                names.add(name);

                // An empty Optional from an override drops the record without an error.
                migrateRecord(context, name, persistentRecord).ifPresent(changes::add);
            }
        });

        // Changes keep query order, with duplicates left out.
        return new MigrationResult(changes, getTableNames());
    }

    protected Optional<ChangeOperation> migrateRecord(MigrationContext context, String name, PersistentRecord persistentRecord) {
        // getString runs only when a description field exists; otherwise the description is null.
        String description = Optional.ofNullable(descriptionField)
            .map(persistentRecord::getString)
            .orElse(null);

        // For name "A" the path is resourceType.childPath("A") in the collection from
        // getCollectionName; the uuid attribute is random, so each run of the migration yields
        // different identifiers.
        ResourceBuilder builder = Resource.newBuilder()
            .setResourceCollectionName(getCollectionName())
            .setResourcePath(resourceType.childPath(name))
            .setDocumentation(description)
            .putAttribute("enabled", isEnabled(persistentRecord))
            .putAttribute("uuid", UUID.randomUUID().toString());

        RecordEncodingContext recordEncodingContext = new RecordEncodingContext(context, persistentRecord);

        // Runs after the attributes are set, so an override can add data to, or replace data in,
        // the builder.
        encodeResource(recordEncodingContext, builder);

        // Always a create operation, tagged with the fixed "8.3-migration" marker as its last
        // modification.
        return Optional.of(ChangeOperation.newCreateOp(LastModification.update(builder.build(), "8.3-migration")));
    }

    protected String getName(PersistentRecord persistentRecord) {
        // Returns the raw value; no trimming or case folding happens before the duplicate check.
        return persistentRecord.getString(nameField);
    }

    protected boolean isEnabled(PersistentRecord persistentRecord) {
        // A missing enabled column counts as enabled; otherwise the stored boolean decides.
        return enabledField == null || persistentRecord.getBoolean(enabledField);
    }

    /**
     * Fill out the given {@link ResourceBuilder} with resource-specific data. The default implementation encodes the
     * record with the encoding delegate and stores the result as a {@code config.json} file. If overridden, callers
     * will need to ensure this behavior is preserved (if desired).
     *
     * @param context A {@link RecordEncodingContext}
     * @param builder An under-construction {@link ResourceBuilder} to fill in
     */
    protected void encodeResource(RecordEncodingContext context, ResourceBuilder builder) {
        JsonElement element = encodingDelegate.encodeRecord(context);
        // Serializes a deterministic copy of the delegate's element rather than the element
        // itself.
        String json = GSON.toJson(JsonUtilities.createDeterministicCopy(element));
        builder.putData("config.json", json);
    }

    protected String getCollectionName() {
       // Fixed collection; override to target another one.
       return "core";
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        return List.of(meta);
    }

    @Override
    public @NonNull String getStrategyName() {
        // Uses the JVM default locale, so the name can differ between hosts.
        return "%s Migrator".formatted(meta.getRecordTypeName(Locale.getDefault()));
    }

}
