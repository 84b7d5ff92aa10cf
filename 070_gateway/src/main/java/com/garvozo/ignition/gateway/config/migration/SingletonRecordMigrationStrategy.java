/*
 * Migrates a table that holds one configuration row, the row whose id field equals 0, into a
 * single create operation at resourceType.rootPath(). migrate looks up that row and, if it exists,
 * passes it to the protected migrate overload, which sets the enabled attribute and calls
 * encodeResource to attach config.json from the encoding delegate. The collection is "core" unless
 * a ResourceTypeMeta supplies a preferred collection. Constructors find the id and enabled fields
 * through RecordUtils unless an id field is passed in.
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
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SFieldBoolean;
import fenmevik.dataset.SFieldLong;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;

/**
 * A base {@link IdbMigrationStrategy} for migrated table consisting of a singleton record identified by {@code id = 0}.
 * This strategy will:
 * <ul>
 * <li>Produce a {@code config.json} file for the singleton record
 * </ul>
 */
public class SingletonRecordMigrationStrategy implements IdbMigrationStrategy {

    /**
     * Same settings as the named-record strategy: pretty printing with explicit nulls.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    private final RecordMeta<? extends PersistentRecord> meta;

    /**
     * Null in most constructors; getCollectionName then falls back to "core".
     */
    private final ResourceTypeMeta<?> resourceTypeMeta;

    /**
     * Primary long key used to select the row whose value is 0.
     */
    private final SFieldLong idField;

    private final ResourceType resourceType;

    /**
     * May be null, in which case the record is always reported as enabled.
     */
    protected final SFieldBoolean enabledField;

    private final RecordEncodingDelegate encodingDelegate;

    public SingletonRecordMigrationStrategy(
        RecordMeta<? extends PersistentRecord> meta,
        ResourceType resourceType) {

        // Throws IllegalArgumentException through findIdField if the table lacks an id column.
        this(meta, findIdField(meta), RecordUtils.findEnabledField(meta).orElse(null), resourceType, new DefaultRecordEncodingDelegate(), null);
    }

    public SingletonRecordMigrationStrategy(
        RecordMeta<? extends PersistentRecord> meta,
        ResourceType resourceType,
        RecordEncodingDelegate encodingDelegate) {

        this(meta, findIdField(meta), RecordUtils.findEnabledField(meta).orElse(null), resourceType, encodingDelegate, null);
    }

    public SingletonRecordMigrationStrategy(
        RecordMeta<? extends PersistentRecord> meta,
        ResourceType resourceType,
        ResourceTypeMeta<?> resourceTypeMeta,
        RecordEncodingDelegate encodingDelegate) {

        this(meta, findIdField(meta), RecordUtils.findEnabledField(meta).orElse(null), resourceType, encodingDelegate, resourceTypeMeta);
    }

    /**
     * Lets callers supply the id column when its name matches neither id nor <table>_id.
     */
    public SingletonRecordMigrationStrategy(
        RecordMeta<? extends PersistentRecord> meta,
        SFieldLong idField,
        ResourceType resourceType,
        RecordEncodingDelegate encodingDelegate) {

        this(meta, idField, RecordUtils.findEnabledField(meta).orElse(null), resourceType, encodingDelegate, null);
    }

    public SingletonRecordMigrationStrategy(
        RecordMeta<? extends PersistentRecord> meta,
        SFieldLong idField,
        SFieldBoolean enabledField,
        ResourceType resourceType,
        RecordEncodingDelegate encodingDelegate,
        ResourceTypeMeta<?> resourceTypeMeta) {

        this.meta = meta;
        this.idField = idField;
        this.enabledField = enabledField;
        this.resourceType = resourceType;
        this.encodingDelegate = encodingDelegate;
        this.resourceTypeMeta = resourceTypeMeta;
    }

    /**
     * Helper that returns the field directly, so constructors can pass it inline to this(...).
     */
    private static SFieldLong findIdField(RecordMeta<? extends PersistentRecord> meta) {
        return RecordUtils.findIdField(meta).orElseThrow(() -> new IllegalArgumentException("No ID field found for " + meta));
    }

    protected boolean isEnabled(PersistentRecord persistentRecord) {
        return enabledField == null || persistentRecord.getBoolean(enabledField);
    }

    @Override
    public MigrationResult migrate(MigrationContext context) throws MigrationException {
        PersistenceSession session = context.getPersistenceSession();
        // The 0L literal matches the long field type; queryOne yields null when no row has id 0.
        PersistentRecord singletonRecord = session.queryOne(new SQuery<>(meta, SSelectMode.SALL).eq(idField, 0L));

        // A missing singleton row is not an error: the result carries no changes but still reports
        // the tables.
        List<ChangeOperation> changes = Collections.emptyList();

        if (singletonRecord != null) {
            changes = migrate(context, singletonRecord);
        }

        return new MigrationResult(changes, getTableNames());
    }

    protected List<ChangeOperation> migrate(MigrationContext context, PersistentRecord singletonRecord) {
        // Unlike named records, no uuid attribute or documentation is set, and the path is the
        // type's root rather than a child path.
        ResourceBuilder resource = Resource.newBuilder()
            .setResourceCollectionName(getCollectionName())
            .setResourcePath(resourceType.rootPath())
            .putAttribute("enabled", isEnabled(singletonRecord));

        RecordEncodingContext recordEncodingContext = new RecordEncodingContext(context, singletonRecord);
        encodeResource(recordEncodingContext, resource);

        // Exactly one create operation, tagged with the same "8.3-migration" marker as named
        // records.
        return List.of(ChangeOperation.newCreateOp(LastModification.update(resource.build(), "8.3-migration")));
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
        // Passes this instance's encoding delegate to the static variant.
        encodeResource(context, builder, encodingDelegate);
    }

    /**
     * Static, so subclasses can encode with a delegate other than the one stored in the field.
     */
    protected static void encodeResource(
        RecordEncodingContext context,
        ResourceBuilder builder,
        RecordEncodingDelegate encodingDelegate) {

        JsonElement element = encodingDelegate.encodeRecord(context);
        // Printed from a deterministic copy of the element, as in the named-record strategy.
        String json = GSON.toJson(JsonUtilities.createDeterministicCopy(element));
        builder.putData("config.json", json);
    }

    protected String getCollectionName() {
        if (resourceTypeMeta == null) {
            return "core";
        }

        // The type meta's preferred collection is used whenever a type meta was passed.
        return resourceTypeMeta.getPreferredCollection();
    }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        return List.of(meta);
    }

    @Override
    public @NonNull String getStrategyName() {
        // Depends on the JVM default locale.
        return "%s Migrator".formatted(meta.getRecordTypeName(Locale.getDefault()));
    }

}
