package com.garvozo.ignition.gateway.sqltags.tagproviders.internal;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Collections2;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationDiff;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmDefinitionDiff;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetDiff;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.progress.TaskCancellationException;
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater;
import com.garvozo.ignition.common.messages.MessageReceiver;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.AlarmState;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScriptsDiff;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.scanclasses.ScanClassDefinition;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.sqltags.udt.ComplexTagDiff;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.RuntimeStateProvider;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.BasicTagPropertyValue;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.ComplexTagStoreObject;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.MemberConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagPropertyValue;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStoreObject;
import com.garvozo.ignition.gateway.sqltags.providers.AbstractTagStore;
import com.garvozo.ignition.gateway.sqltags.providers.ComplexInstanceEntityId;
import com.garvozo.ignition.gateway.sqltags.providers.LongEntityId;
import com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore.BatchStatement;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.AlertStateRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.ScanClassRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagAlarmPropertyRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagAlarmRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagEventScriptRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagPermissionRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagPropertyRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagRecord;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.Multikey;

import java.io.Serializable;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.python.google.common.collect.Iterators;

import fenmevik.dataset.SDataSet;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

/**
 * Implementation of the internal gateway tag store. It uses a persistence interface backed by SQL database with serialization functionality.
 *
 */
public class InternalTagStore extends AbstractTagStore {
    
    /**
     * Owner id written for top-level tags. loadTags treats any owner id above zero as a member of
     * a complex tag, so 0 doubles as "no owner", which is why insertTagShallow never uses 0 as a
     * tag id.
     */
    private static Long ROOT_LEVEL_PARENT_ID = 0L;
    private static int INSERT_BATCH_SIZE = 15000;
    
    /**
     * Database id of this provider. It is stamped on each SQLTAG and scan class row written here,
     * filters the full load in loadTags and loadScanClasses, and is part of both redundancy
     * identifiers built in the constructor.
     */
    private final Long providerId;
    /**
     * Redundancy helpers created in the constructor but only registered in startup and
     * unregistered in shutdown; both are keyed by the provider id so several internal providers
     * can coexist.
     */
    TagValueRTStateProvider tvRTProvider;
    TagValueRedundancyMessageListener redundancyListener;
    /**
     * Single-permit lock shared by addTags and internalStoreTagValues, so a bulk insert and a
     * batch of value writes never run against the tag tables at the same time. Writes that only go
     * through modifyTags or modifyTagPaths do not take it.
     */
    Semaphore editLock = new Semaphore(1);

    /**
     * Filter used by storeTagValues; it keeps only writes that carry the config or persistent
     * hint, as decided by isStorable.
     */
    private final Predicate<TagPropertyValue> STORABLE_PROP_PREDICATE = new Predicate<TagPropertyValue>() {
        public boolean apply(TagPropertyValue input) {
            return isStorable(input);
        }
    };
    
    /**
     * Builds a new BasicTagPropertyValue from each write before the list is sent to the other
     * redundant node, so the replicated list holds instances of that one class rather than
     * whatever the caller passed in.
     */
    private final Function<TagPropertyValue,TagPropertyValue> CLONE_PROP_FUNC = new Function<TagPropertyValue,TagPropertyValue>() {
        public TagPropertyValue apply(TagPropertyValue from) {
            return new BasicTagPropertyValue(from);
        }
    };
    
    /**
     * Only builds the two redundancy helpers; no database work happens until startup.
     */
    public InternalTagStore(final Long internalProviderId, final String managerName, final GatewayContext context) {
        super(managerName, context);
        providerId = internalProviderId;
        
        tvRTProvider = new TagValueRTStateProvider(internalProviderId);
        redundancyListener = new TagValueRedundancyMessageListener(internalProviderId);
    }

    /**
     * Order matters here: the table metadata for every record type is brought up to date before
     * any query runs, the default scan classes are seeded, the named schema features run, the
     * redundancy hooks are registered, duplicates are removed, and only then is everything loaded.
     */
    public void startup() throws Exception {
        getGatewayContext().getSchemaUpdater().updatePersistentRecords(ScanClassRecord.META);
        getGatewayContext().getSchemaUpdater().updatePersistentRecords(TagRecord.META);
        getGatewayContext().getSchemaUpdater().updatePersistentRecords(TagPropertyRecord.META);
        getGatewayContext().getSchemaUpdater().updatePersistentRecords(AlertStateRecord.META);
        getGatewayContext().getSchemaUpdater().updatePersistentRecords(TagPermissionRecord.META);
        getGatewayContext().getSchemaUpdater().updatePersistentRecords(TagAlarmRecord.META);
        getGatewayContext().getSchemaUpdater().updatePersistentRecords(TagAlarmPropertyRecord.META);
        getGatewayContext().getSchemaUpdater().updatePersistentRecords(TagEventScriptRecord.META);
        // On a freshly created database two scan classes are created for this provider: one with a
        // 1000 ms low rate, and one for historical tags with 10000 ms low and high rates and a
        // 30000 ms stale timeout.
        if (getGatewayContext().getSchemaUpdater().isNewDatabase()) {
            //create a default scanclass
            ScanClassRecord rec = (ScanClassRecord) getGatewayContext().getLocalPersistenceInterface().createNew(ScanClassRecord.META);
            ScanClassDefinition def = new ScanClassDefinition();
            def.setName("Default");
            def.setLoRate(1000);
            rec.fromScanClass(def);
            rec.setLong(ScanClassRecord.ProviderId, providerId);
            getGatewayContext().getLocalPersistenceInterface().save(rec);
            
            //create a default scanclass for historical tags
            rec = (ScanClassRecord) getGatewayContext().getLocalPersistenceInterface().createNew(ScanClassRecord.META);
            def = new ScanClassDefinition();
            def.setName("Default Historical");
            def.setLoRate(10000);
            def.setHiRate(10000);
            def.setStaleTimeout(30000);
            rec.fromScanClass(def);
            rec.setLong(ScanClassRecord.ProviderId, providerId);
            getGatewayContext().getLocalPersistenceInterface().save(rec);
        }

        // Each SchemaFeature pairs a string key with an apply step that receives the database
        // interface; the four below run under the "INTERNAL_SQL_TAGS" name.
        getGatewayContext().getSchemaUpdater().updateSchema("INTERNAL_SQL_TAGS", Arrays.asList(new SchemaFeature() {

            @Override
            public String getFeatureKey() {
                return "UPDATE_PROV_ID";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                // The UPDATE has no WHERE clause, so every row in the tag table, whatever provider
                // it belonged to, is assigned to this provider's id.
                String query = String.format("UPDATE %s SET %s=?", TagRecord.META.getTableName(), TagRecord.ProviderId.getColumnName());
                db.runPrepUpdate(query, new Serializable[]{providerId});
            }
        }, new SchemaFeature() {

            @Override
            public String getFeatureKey() {
                return "UPDATE_SC_PROV_ID";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                // First every scan class row is assigned to this provider, then the insert
                // cross-joins those rows with every other row in the provider table and copies
                // each scan class under a new sequence id. For example, 2 scan classes and 3 other
                // providers give 6 new rows.
                db.runPrepUpdate(String.format("UPDATE %s SET %s=?", ScanClassRecord.META.getTableName(), ScanClassRecord.ProviderId.getColumnName()), new Serializable[]{providerId});

                // copy the existing scan classes to every other tag provider
                db.runPrepUpdate("insert into PUBLIC.SQLTSCANCLASS(sqltscanclass_id, name, lorate,hirate, drivingtagpath, comparison, comparevalue, mode, staletimeout, providerid) SELECT NEXT VALUE FOR SQLTSCANCLASS_SEQ, a.name,a.lorate,a.hirate, a.drivingtagpath, a.comparison, a.comparevalue, a.mode, a.staletimeout, b.sqltagprovider_id  FROM PUBLIC.SQLTSCANCLASS a, PUBLIC.sqltagprovider b where b.sqltagprovider_id<>?",
                        new Serializable[]{providerId});

            }

        }, new SchemaFeature() {

            @Override
            public String getFeatureKey() {
                return "UPGRADE_ALERTS";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                // Converts alert properties and alert state rows into the alarm tables; see
                // upgradeAlerts.
                upgradeAlerts();
            }
        }, new SchemaFeature() {

            @Override
            public String getFeatureKey() {
                return "INCREASE_STR_SIZE";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                // Widens the string value column of the property table so long string properties
                // fit in StrVal.
                db.runPrepUpdate("ALTER TABLE SQLTagProp ALTER COLUMN StrVal varchar(65536)", new Serializable[]{});
            }
        }));


        // The receiver handles writes pushed by the master and the provider handles the runtime
        // state exchange; both are removed again in shutdown.
        getGatewayContext().getRedundancyManager().addMessageReceiver(redundancyListener.getProtocol(), redundancyListener);
        getGatewayContext().getRedundancyManager().getRuntimeStateManager().registerRuntimeProvider(tvRTProvider);
        // Runs before loadEverything so the initial load never sees two rows for the same
        // provider, name, path, owner and tag type.
        deleteDuplicateTags();

        loadEverything();
    }

    public void shutdown() {
        // Undoes the two registrations made in startup; the definition cache and any database
        // state are left untouched.
        if (tvRTProvider != null) {
            getGatewayContext().getRedundancyManager().getRuntimeStateManager().unregisterRuntimeProvider(tvRTProvider);
        }
        if (redundancyListener != null) {
            getGatewayContext().getRedundancyManager().removeMessageReceiver(redundancyListener.getProtocol(), redundancyListener);
        }
    }

    /**
     * List all tags and load their config
     */
    protected void loadEverything() {
        // Passing null to loadTags selects every tag of this provider; tags and scan classes go
        // out in a single notification.
        List<TagStoreObject<ScanClass>> scs = loadScanClasses();
        List<TagStoreObject<TagConfig>> tags = loadTags(null);
        notifyItemsAdded(tags, scs);
    }

    
    /** {@inheritDoc} */
    public void reloadTags(final Set<EntityId> ids) {
        // A null or empty set returns at once; this matters because loadTags given no ids would
        // load the whole provider instead of nothing.
        if (ids == null || ids.size() == 0) {
            return;
        }

        // Entity ids are converted to database ids with the base store's getDBId before loading;
        // the reload goes out as an add, which the base store receives like any other added tag.
        List<Long> tagIds = new ArrayList<Long>(ids.size());
        for(EntityId id : ids) {
            tagIds.add(getDBId(id));
        }
        List<TagStoreObject<TagConfig>> tags = loadTags(tagIds);
        notifyItemsAdded(tags, null);
    }

    /** 
     * {@inheritDoc} 
     * This version of add tags will serialize and store tags as well as return them as a tag store object collection
     * for use in registration with the provider system.
     * @param parentFolder 
     * @param tags 
     * @throws Exception 
     * 
     */
    public void addTags(final TagPath parentFolder, final List<? extends Tag> tags) throws Exception {

        // The insert runs on a connection owned by the TagInsertOperation with auto-commit off, so
        // either all tags and their child rows commit together or the rollback below discards
        // them. On any failure the error is logged (except cancellation), the connection is rolled
        // back and the exception is rethrown; closeAll in the outer finally releases statements
        // and the connection in every case.
        long start =  System.currentTimeMillis();
        List<TagStoreObject<TagConfig>> toReturn = new ArrayList<TagStoreObject<TagConfig>>();
        TagInsertOperation dbOp = null;
        try {
            // Progress is reported to whatever listener the progress manager holds for the calling
            // thread; a task already cancelled returns before any connection is opened.
            TaskProgressUpdater updater = new TaskProgressUpdater(getGatewayContext().getProgressManager().getProgressListenerForThread());
            if (updater.isCanceled()) {
                return;
            }
            
            updater.setIndeterminate(false);
            // The maximum is the deep count of all tags, matching one increment per tag in
            // insertTagDeep; complex tag members do not increment.
            updater.setProgressMax(getDeepTagCount(tags));
            updater.setNote("Storing tags...");
            
            // The lock is held from opening the insert operation until after commit, and released
            // before notification, so listeners reacting to the new tags never wait on it.
            editLock.acquire();
            try {
                dbOp = new TagInsertOperation();
                dbOp.init();

                TagPath folder = parentFolder;
                // A null parent means the tags go to the top of this provider, whose path is built
                // from the manager name alone.
                if (folder == null) {
                    //build a top level tag path object
                    folder = new BasicTagPath(getManagerName());
                }
                for (Tag t : tags) {
                    insertTagDeep(folder, dbOp, t, toReturn, updater);
                }
                updater.setNote("Committing changes...");
                updater.setIndeterminate(true);
                // commit calls finish on every batch statement before committing the connection,
                // so rows still held in batches reach the database first.
                dbOp.commit();
            } finally {
                editLock.release();
            }

            getLogger().debug(String.format("Insert of %d tags took %s", toReturn.size(), FormatUtil.formatDurationSince(start)));
            // Listeners hear about the new tags only after the commit succeeded; a rollback path
            // never reaches this call.
            if (toReturn.size() > 0) {
                notifyItemsAdded(toReturn, null);
            }
        } catch (Exception e) {
            // Cancellation is expected when the user stops the task, so it is not logged as an
            // error, but it still triggers the rollback and is rethrown.
            if (!(e instanceof TaskCancellationException)) {
                getLogger().error("Error inserting tags.", e);
            }
            if (dbOp != null) {
                dbOp.rollback();
            }
            throw e;
        } finally {
            if (dbOp != null) {
                dbOp.closeAll();
            }
        }
    }

    /**
     * Get the next available entry in a sequence
     * @param stmt Query statement
     * @return The value
     * @throws SQLException If there is an error
     */
    protected Long getNextId(PreparedStatement stmt) throws SQLException {
        // Runs a sequence query and reads the first column of its first row; no row yields null.
        // The ResultSet is always closed, while the statement stays open for reuse.
        ResultSet rs = stmt.executeQuery();
        try {
            if (!rs.next()) {
                return null;
            }
            // getLong returns 0 when the column is SQL NULL, so a null sequence value comes back
            // as 0 rather than null.
            return TypeUtilities.toLong(rs.getLong(1));
        } finally {
            DBUtilities.close(rs);
        }
    }

    /**
     * Recursively insert tags and store them as {@linkplain TagStoreObject}s as well.
     * @param parentFolder The parent folder to store tags under
     * @param op The insert operation tracker
     * @param t The tag to insert
     * @param retList The list of {@linkplain TagStoreObject}s to return.
     * @throws Exception If there is an error
     */
    protected void insertTagDeep(TagPath parentFolder,  TagInsertOperation op, final Tag t, final List<TagStoreObject<TagConfig>> retList, TaskProgressUpdater progress) throws Exception {
        // Depth-first: the tag row is written before its children so every child can be stored
        // under the parent's path, and cancellation is checked once per tag so a large tree stops
        // between tags.
        assert(parentFolder != null);
        if (progress.isCanceled()) {
            throw new TaskCancellationException();
        }
        
        TagPath subPath = null;
        ComplexTagStoreObject thisTSO = null;
        String parentPath = parentFolder.toStringPartial();
        // Top-level and folder tags are written with no owner, so their owner column holds
        // ROOT_LEVEL_PARENT_ID and loadTags treats them as top-level entries located by their
        // Path.
        Long index =  insertTagShallow(parentPath, t, null, op);
        TagDefinition tagDef = new TagDefinition(t, false, true);
        // The child path extends the parent path with this tag's name; children of a folder are
        // stored with this path as their parent path.
        subPath = parentFolder.getChildPath(t.getName());
        thisTSO = new ComplexTagStoreObject(index , new TagConfig(subPath, tagDef));
        retList.add(thisTSO);
        progress.increment();
        
        if (thisTSO != null) {
            // Complex tags store their members as owned rows in one flat pass through
            // insertComplexTag instead of recursing by path; plain tag nodes recurse, giving each
            // child a parent path one level deeper.
            if (t instanceof ComplexTag) {
                insertComplexTag((ComplexTag)t, thisTSO, op);
            } else if (TagNode.class.isAssignableFrom(t.getClass())) {
                if (((TagNode)t).getChildren().size() > 0) {
                    for (Tag ct : ((TagNode)t).getChildren()) {
                        insertTagDeep(subPath, op, ct, retList, progress);
                    }
                }
            }
        }
    }

    /**
     * Store a complex tag and store it as a {@linkplain ComplexTagStoreObject} as well.
     * @param tag The {@linkplain ComplexTag} to store
     * @param ownerTSO The propertySet tag stroe object {@linkplain TagStoreObject} for the parent, to return
     * @param op 
     * @throws Exception 
     */
    protected void insertComplexTag(final ComplexTag tag, final ComplexTagStoreObject ownerTSO, TagInsertOperation op) throws Exception {
        // Each member is written with the complex tag's id as owner and the member's folder UID as
        // its Path, which is how loadTags later attaches it back to this owner as a MemberConfig
        // child.
        final Collection<Member> members = tag.getMembers(false);
        for(Member m : members) {
            String parentUID = m.getFolderUID();
            
            Long index = insertTagShallow(parentUID, m.getObject(), ownerTSO.getId(), op);
            TagDefinition tagDef = new TagDefinition(m.getObject(), false);
            // Members are expected to carry a UDT member UID; the assertion only fires when
            // assertions are enabled.
            assert(tagDef.getAttribute(TagProp.UDTMemberUID).getValue() != null);
            TagStoreObject<MemberConfig> thisTSO = new TagStoreObject<MemberConfig>(index, new MemberConfig(parentUID, tagDef));
            ownerTSO.addChild(thisTSO);
            // The base store's UDT entity id cache is updated per member so it can map the owner
            // id and member UID to the new row id without a reload.
            updateUDTEidCache(ownerTSO.getId(), m.getUID(), thisTSO.getId());
        }
    }


    /**
     * Create a new tag config record on the internal gateway tag provider table.
     *
     * @param parentPath The path of the parent
     * @param tag The interchange object
     * @param owner The owning tag, or null for top level tags
     * @param op
     * @return The index of the newly created tag
     */
    protected Long insertTagShallow(String parentPath, final Tag tag, EntityId owner, TagInsertOperation op) throws Exception {
        // Columns are bound in the order of the SQLTAG insert prepared in TagInsertOperation: id,
        // provider, owner, name, path, enabled, tag type, data type, access rights, scan class.
        int col = 1;
        
        // The id is fetched before the insert because it is also the foreign key for the property,
        // alarm and permission rows written just below.
        Long index = getNextId(op.seqStmt);
        // A sequence value of 0 would collide with ROOT_LEVEL_PARENT_ID, the marker for "no
        // owner", so that one value is skipped and the next is taken.
        if (index == 0) {
            index = getNextId(op.seqStmt);
        }
        
        op.tagStmt.getStatement().setLong(col++, index);
        op.tagStmt.getStatement().setLong(col++, providerId);
        op.tagStmt.getStatement().setLong(col++, owner == null ? ROOT_LEVEL_PARENT_ID : getDBId(owner));
        op.tagStmt.getStatement().setString(col++, tag.getName());
        op.tagStmt.getStatement().setString(col++, parentPath);
        op.tagStmt.getStatement().setBoolean(col++, tag.isEnabled());
        op.tagStmt.getStatement().setString(col++, tag.getType().name());
        // Missing values get defaults: a null data type is stored as String, null access rights as
        // Read_Write, and a null scan class as an empty string.
        op.tagStmt.getStatement().setString(col++, tag.getDataType() == null ? DataTypeClass.String.name() : tag.getDataType().name());
        op.tagStmt.getStatement().setString(col++, tag.getAccessRights() == null ? AccessRightsType.Read_Write.name() : tag.getAccessRights().name());
        // The scan class lives in its own SQLTAG column, which is why insertTagProperties skips
        // the ScanClass property when writing property rows.
        String sc = (String) tag.getAttribute(TagProp.ScanClass).getValue();
        op.tagStmt.getStatement().setString(col++, sc == null ? "" : sc);
        op.tagStmt.execute();

        // Child rows follow the tag row, all keyed by the new id; alarms and permissions written
        // here have no override path, so their Path column is empty.
        insertTagProperties(index, tag, op);

        //insert alerts...
        insertTagAlarmConfig(index, tag.getAlarmStates().getDefinitions(), null, op.alarmOp);
        insertTagPermissions(index, tag.getPermissionModel(), null, op);

        return index;
    }

    /**
     * Inserts the generic tag properties that are part of the property table.
     * 
     * @param tagId The id of the tag to store for
     * @param dbt 
     * @param op 
     * @throws Exception 
     */
    protected void insertTagProperties(final Long tagId, final Tag dbt, TagInsertOperation op) throws Exception {
        //only non-transient attributes whose value differs from the default are stored
        final PropertySet rawAttr = TagDefinition.getAttributesFrom(dbt);
        // Each attribute is routed by kind: extended properties become rows with an empty Path,
        // each property override set becomes rows whose Path is the override key, event scripts
        // become one row per event, and other core properties are written only when they are
        // non-transient attributes. Anything else in the set is not stored.
        for (PropertyValue pv : rawAttr) {
            Property<?> p = pv.getProperty();
            Object val = pv.getValue();
            //we'll use the version of the prop that has type info
            if (p.equals(TagProp.ExtendedProperties)) {
                // With a null override path, addPropertySetToBatch stores every property in the
                // set, including ones that overrides may not change.
                addPropertySetToBatch(tagId, op, null, (PropertySet)val);
            } else if (p.equals(TagProp.PropertyOverrides)) {
                // Each entry of the override map is stored under its key as the Path column;
                // loadTags uses that key to rebuild the same override set.
                OverrideMap ot = (OverrideMap)val;
                if (ot != null) {
                    Set<Map.Entry<String,PropertySet>> vals = ot.entrySet();
                    if (vals != null) {
                        for(Map.Entry<String, PropertySet> e : vals) {
                            addPropertySetToBatch(tagId, op, e.getKey(), e.getValue());
                        }
                    }
                }
            } else if (p.equals(TagProp.EventScripts)) {
                // One script row per defined event; the script text, enabled flag and an empty
                // Path are bound by addEventScriptToStatement.
                TagEventScripts scripts = (TagEventScripts)val;
                if (val != null) {
                    for(String eid : scripts.getDefinedEvents()) {
                        addEventScriptToStatement(op.scriptStmt.getStatement(), tagId, eid, scripts.get(eid), scripts.isEventEnabled(eid), null);
                        op.scriptStmt.execute();
                    }
                }
            } else if (p instanceof TagProp) {
                TagProp tp = (TagProp)p;
                //don't store transient values that are not attributes
                if (!tp.isTransient() && tp.isAttribute()) {
                    // ScanClass is excluded because it is stored in its SQLTAG column;
                    // DataSet-typed properties have no value column here and are not stored.
                    if (!tp.equals(TagProp.ScanClass) 
                            && tp.getTypeClass() != DataTypeClass.DataSet) {
                        //scan class is always set, so store whatever was set by the interchange.
                        //and just don't store dataset props...  
                        if (!TypeUtilities.equals(val, p.getDefaultValue())) {
                            // Only values differing from the property's default are written. For
                            // example, a property left at its default writes no row, and loadTags
                            // leaves the definition's default in place.
                            addPropertyToBatch(tagId, op.propStmt, tp.name(), val, tp.getTypeClass());
                        }
                    }
                }
            }
            //FIXME do we really want to just drop generic tag prorpety sets here????
        }
        
        //Once we've stored the properties, store the value
        boolean storeValue = false;
        // The current value is persisted only for DB tags whose ExpressionType is 0; other tag
        // types and expression modes keep their value elsewhere.
        if (dbt.getType() == TagType.DB
                && ((Integer)dbt.getAttribute(TagProp.ExpressionType).getValue()).intValue() == 0) {
            storeValue = true;
        }

        //store the value if necessary
        if (storeValue) {
            // Value rows go into the same property batch, so they commit or roll back together
            // with the tag's configuration.
            insertTagValue(tagId, dbt, op.propStmt);
        }
    }

    /**
     * The value is stored in the value column chosen by the tag's data type class, and the quality
     * is always stored as an Integer row named after TagProp.Quality.
     */
    protected void insertTagValue(Long tagId, Tag dbt, BatchStatement propStmt) throws Exception {
        //For persisting tag values, we store the value AND the quality as transient properties.
        addPropertyToBatch(tagId, propStmt, TagProp.Value.name(), dbt.getValue().getValue(), dbt.getDataType().getTypeClass());
        addPropertyToBatch(tagId, propStmt, TagProp.Quality.name(), dbt.getValue().getQuality(), DataTypeClass.Integer);        
    }

    protected void addPropertyToBatch(long tagId, BatchStatement propStmt, String name, Object value, DataTypeClass dtype) throws Exception {
        // Shorthand for core properties on the tag itself: no specific data type, an empty Path
        // and IsCustom false.
        addPropertyToBatch(tagId, propStmt, name, value, dtype, null, null, false);
    }
    
    protected void addPropertySetToBatch(final long tagId, TagInsertOperation op, final String overridePath, final PropertySet props) throws Exception {
        // A null or empty set writes nothing, which lets callers pass the ExtendedProperties value
        // without checking it.
        if (props == null || props.getCount() <= 0) {
            return;
        }
        // A non-blank override path means the set belongs to an override or member; only then is
        // the overridable check applied.
        boolean isOverride = !StringUtils.isBlank(overridePath);
        for (Property p : props.getProperties()) {
            Object v = props.get(p);
            DataType dtype = null;
            DataTypeClass dtypeClass = null;
            
            if (isOverride) {
                //for override paths, skip the properties that cannot be overridden
                if (!canPropertyBeOverridden(p)) {
                    continue;
                }
            }
            
            // Alarm configuration, nested extended properties, permission models and event scripts
            // each have their own tables, so they are written through their own inserts and carry
            // the same override path.
            if (p.equals(TagAttribute.AlarmConfiguration)) {
                insertTagAlarmConfig(tagId, ((AlarmConfiguration)v).getDefinitions(), overridePath, op.alarmOp);
            } else if (p.equals(TagProp.ExtendedProperties)) {
                addPropertySetToBatch(tagId, op, overridePath, (PropertySet)v);
            } else if (p.equals(TagAttribute.PermissionModel)) {
                insertTagPermissions(tagId, (TagPermissionsModel)v, overridePath, op);
            } else if (p.equals(TagProp.EventScripts)) {
                TagEventScripts scripts = (TagEventScripts)v;
                if (scripts != null) {
                    for(String eid : scripts.getDefinedEvents()) {
                        addEventScriptToStatement(op.scriptStmt.getStatement(), tagId, eid, scripts.get(eid), scripts.isEventEnabled(eid), overridePath);
                        op.scriptStmt.execute();
                    }
                }
            } else  {
                // Three ways to pick the column type: Value takes the data type recorded in the
                // same set, core properties use only their type class, and custom properties
                // derive a data type from their Java type.
                if (p.equals(TagProp.Value)) {
                    //get the CORRECT datatype that was stored...  the one being passed in is probably only soft config info
                    dtype = getTypeForValueProp(props);
                    dtypeClass = dtype.getTypeClass();
                    if (v instanceof TagValue) {
                        v = ((TagValue)v).getValue();
                    }
                } else if(p instanceof TagProp) {
                    //TOUGH CALL HERE...  for some values, the value type matches our datatype....  so we may not want to store the data type...

                    //use the property's type class
                    //we don't store the specific data type, specific type is very rare in
                    //sqlt, most props are strings, floats or integer
                    dtypeClass = ((TagProp)p).getTypeClass();
                    dtype = null;

                } else {
                    //a regular old property, store it as a plain old property/value pair...
                    dtype = DataType.getTypeForClass(p.getType());
                    // A custom property whose Java type has no matching DataType yields a null
                    // type class and is skipped below, so every stored custom row has a DataType;
                    // loadTags relies on that when reading custom rows.
                    dtypeClass = dtype == null ? null : dtype.getTypeClass();
                }
                
                //always be ready for the unexpected
                if (dtypeClass != null) {
                    // IsCustom is true only for properties that are not TagProp values; loadTags
                    // uses that flag to send the row to the extended property set instead of onto
                    // the definition.
                    addPropertyToBatch(tagId, op.propStmt, p.getName(), v, dtypeClass, dtype, overridePath, !(p instanceof TagProp));
                }
            }
        }
    }

    /**
     * Check if this {@linkplain Property} can be overridden at the path level
     * @param p the property
     * @return Whether or not it can be overridden
     */
    private boolean canPropertyBeOverridden(Property p) {
        // Everything except TagType and Name may appear in an override set; the comparison is by
        // identity against the two TagProp constants.
        if ((p != TagProp.TagType) && (p != TagProp.Name)) {
            return true;
        }
        return false;
    }
    
    protected void addPropertyToBatch(long tagId, BatchStatement propStmt, String name, Object value, DataTypeClass dtype, DataType type, String subPath, boolean isCustom) throws Exception {
        // Columns follow the SQLTAGPROP insert: tag id, name, INTVAL, STRVAL, DOUBLEVAL, DataType,
        // Path, IsCustom. Exactly one of the three value columns gets the value and the other two
        // are set to NULL.
        int col = 1;
        propStmt.getStatement().setLong(col++, tagId);
        propStmt.getStatement().setString(col++, name);

        // Integer and DateTime share the long column, Float uses the double column, and every
        // other class is stored as its string form. For example, a Float value of 2.5 is bound as
        // NULL, NULL, 2.5.
        switch (dtype) {
            case Integer: 
            case DateTime:
                propStmt.getStatement().setLong(col++, TypeUtilities.toLong(value));
                propStmt.getStatement().setNull(col++, Types.VARCHAR);
                propStmt.getStatement().setNull(col++, Types.DOUBLE);
                break;
            case Float:
                propStmt.getStatement().setNull(col++, Types.BIGINT);
                propStmt.getStatement().setNull(col++, Types.VARCHAR);
                propStmt.getStatement().setDouble(col++, TypeUtilities.toDouble(value));
                break;
                
            default:
                propStmt.getStatement().setNull(col++, Types.BIGINT);
                propStmt.getStatement().setString(col++, TypeUtilities.toStr(value));
                propStmt.getStatement().setNull(col++, Types.DOUBLE);
        }

        // The specific DataType name is written only when one was supplied, which in this class
        // happens for Value rows and custom properties.
        if (type == null) {
            propStmt.getStatement().setNull(col++, Types.VARCHAR);
        } else {
            propStmt.getStatement().setString(col++, type.name());
        }
        // An empty string rather than NULL marks "no override", matching the empty Path used by
        // the alarm, permission and script rows.
        propStmt.getStatement().setString(col++, subPath == null ? "" : subPath);
        propStmt.getStatement().setBoolean(col++, isCustom);

        try {
            propStmt.execute();
        } catch (BatchUpdateException e) {
            throw e;
        }
    }

    /**
     * 
     * @param tagId
     * @param config
     * @param overridePath
     * @param op 
     * @throws java.sql.SQLException 
     */
    protected void insertTagAlarmConfig(final Long tagId, List<AlarmDefinition> config, String overridePath, AlarmInsertOperation op) throws SQLException {
        // A null or empty list writes nothing. Each definition gets a fresh id from the alarm
        // sequence, then its alarm row and property rows are added; a failure inside one alarm is
        // logged and skipped so the remaining alarms and the surrounding tag insert continue.
        if (config == null || config.size() <= 0) {
            return;
        }
        for (AlarmDefinition def : config) {
            // The id is drawn outside the try, so a failure of the sequence query itself
            // propagates to the caller instead of being logged.
            Long index = getNextId(op.alarmSeqStmt);
            try {
                insertTagAlarmDefinition(index, tagId, op, def, overridePath);
                insertTagAlarmProperties(index, tagId, op, def);
            } catch(Exception e) {
                getLogger().error("Error storing tag definition.", e);
            }
        }
    }
    
    /**
     * Stores the role permissions of the given model. 
     * 
     * @param tagId
     * @param model
     * @param overridePath
     * @param op
     * @throws Exception
     */
    protected void insertTagPermissions(final Long tagId, TagPermissionsModel model, String overridePath, TagInsertOperation op) throws Exception {
        // Writes one row per role with its access flag; a null model or one with a null or empty
        // access map writes nothing.
        if (model == null || model.getAccessMap() == null || model.getAccessMap().size() <= 0) {
            return;
        }
        for(Map.Entry<String, Boolean> e : model.getAccessMap().entrySet()) {
            int col = 1;
            op.permStmt.getStatement().setLong(col++, tagId);
            op.permStmt.getStatement().setString(col++, e.getKey());
            op.permStmt.getStatement().setBoolean(col++, e.getValue());
            op.permStmt.getStatement().setString(col++, overridePath == null ? "" : overridePath);
            op.permStmt.execute();
        }
    }

    protected void insertTagAlarmDefinition(final long index,
            final long tagId,
            final AlarmInsertOperation op,
            final AlarmDefinition def,
            final String overridePath) throws SQLException {
        int col = 1;
        // Columns follow the SQLTAGALARMS insert: alarm id, tag id, name, path; the path is empty
        // for alarms on the tag itself.
        op.alarmStmt.getStatement().setLong(col++, index);
        op.alarmStmt.getStatement().setLong(col++, tagId);
        op.alarmStmt.getStatement().setString(col++, def.getName());
        op.alarmStmt.getStatement().setString(col++, overridePath == null ? "" : overridePath);
        op.alarmStmt.execute();
    }

    protected void insertTagAlarmProperties(final long alarmId,
            final long tagId,
            final AlarmInsertOperation op,
            final AlarmDefinition alarm) throws SQLException {
        //don't bother storing the name, it is already there...
        for (PropertyValue e : alarm) {
            // The alarm's name is already in the alarm row, so it is not repeated as a property
            // row.
            if (e.getProperty().equals(CommonAlarmProperties.Name)) {
                continue;
            }
            
                
            Object value = e.getValue();
            // Null values and bound properties are stored as strings, and values whose class has
            // no DataType also fall back to String.
            DataType dtype =  (value == null || value instanceof BoundAlarmProperty) ? DataType.String : DataType.getTypeForClass(value.getClass());
            if (dtype == null) {
                dtype = DataType.String;
            }
                
            int col = 1;
            String name = e.getProperty().getName();

            op.alarmPropStmt.getStatement().setLong(col++, alarmId);
            op.alarmPropStmt.getStatement().setLong(col++, tagId);
            op.alarmPropStmt.getStatement().setString(col++, name);
            // Integer values use the int column, Float uses the double column, and everything else
            // goes to the string column, NULL when the value is null.
            switch (dtype.getTypeClass()) {
                case Integer:
                    op.alarmPropStmt.getStatement().setInt(col++, TypeUtilities.toInteger(value));
                    op.alarmPropStmt.getStatement().setNull(col++, Types.VARCHAR);
                    op.alarmPropStmt.getStatement().setNull(col++, Types.DOUBLE);
                    break;
                case Float:
                    op.alarmPropStmt.getStatement().setNull(col++, Types.INTEGER);
                    op.alarmPropStmt.getStatement().setNull(col++, Types.VARCHAR);
                    op.alarmPropStmt.getStatement().setDouble(col++, TypeUtilities.toDouble(value));
                    break;
                default:
                    op.alarmPropStmt.getStatement().setNull(col++, Types.INTEGER);
                    if (value == null) {
                        op.alarmPropStmt.getStatement().setNull(col++, Types.VARCHAR);
                    } else {
                        op.alarmPropStmt.getStatement().setString(col++, TypeUtilities.toStr(value));
                    }
                    op.alarmPropStmt.getStatement().setNull(col++, Types.DOUBLE);
                    break;
            }
            // Bound properties record their bind type; plain values store -1. For example, a plain
            // null value is stored as NULL, NULL, NULL with bind type -1.
            op.alarmPropStmt.getStatement().setInt(col++, value instanceof BoundAlarmProperty ? ((BoundAlarmProperty) value).getBindType() : -1);
            op.alarmPropStmt.execute();
        }

    }

    protected class BatchCounter {
        public int tagBatches = 0;
        public int propBatches = 0;
        public int alertBatches = 0;
        public int alarmPropBatches = 0;
        public int permBatches = 0;

        public void reset() {
            tagBatches = 0;
            propBatches = 0;
            alertBatches = 0;
            alarmPropBatches = 0;
            permBatches = 0;
        }

        public int totalBatches() {
            return tagBatches + propBatches + alertBatches + alarmPropBatches + permBatches;
        }
    }

    /**
     * Stores the given changes for each of the tags and reloads the modified tags.
     * @param diff
     * @param tagIds ids of the tags to be modified
     * @throws Exception 
     */
    public void modifyTags(TagDiff diff, final Collection<EntityId> tagIds) throws Exception {
        // A null diff or an empty or null id list returns without work. All tags are changed in
        // one session that commits once at the end; any error rolls the whole batch back and is
        // rethrown.
        if (diff == null || tagIds == null || tagIds.size() == 0) {
            return;
        }
        // Collects database ids only for tags whose record was found, so only those are reloaded
        // afterwards.
        List<Long> modifiedIds = new ArrayList<Long>();
        PersistenceSession session = null;
        // The progress task may already be cancelled before any session is opened, in which case
        // nothing is written.
        TaskProgressUpdater updater = new TaskProgressUpdater(getGatewayContext().getProgressManager().getProgressListenerForThread());
        if (updater.isCanceled()) {
            return;
        }
        try {
            updater.setIndeterminate(false);
            updater.setProgressMax(tagIds.size());
            updater.setNote("Modifying tags...");
            
            session = getGatewayContext().getLocalPersistenceInterface().getSession();
            for(EntityId tagId : tagIds) {
                // Null ids are skipped without counting toward progress.
                if (tagId == null) {
                    continue;
                }
                if (updater.isCanceled()) {
                    throw new TaskCancellationException();
                }
                //for udtdefs, this method is getting called again on each instance, just reload those guys
                if (modifyTag(tagId, session, diff)) {
                    modifiedIds.add(getDBId(tagId));
                }
                // A complex diff also carries member and override changes, applied after the tag's
                // own fields on the same session.
                if (diff instanceof ComplexTagDiff) {
                    modifyComplexTag(tagId, session, (ComplexTagDiff)diff);
                }
                updater.increment();
            }
            // One commit covers every tag in the list, including rows written by modifyComplexTag
            // through the session's own connection.
            session.commit();
        } catch (Exception e) {
            log.error("Error modifying tags", e);
            if (session != null) {
                session.rollback();
            }
            throw e;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        
        // A cancellation seen after the commit returns here, so the cache is not invalidated and
        // the changed tags are not reloaded.
        if (updater.isCanceled()) {
            return;
        }
        
        try {
            // Every requested id is dropped from the definition cache, including ids whose record
            // was not found, so the next getDefinition reads from the database.
            for (EntityId id : tagIds) {
                definitionCache.invalidate(id);
            }
            updater.setIndeterminate(true);
            updater.setNote("Updating executing tags...");
            if (modifiedIds.size() > 0) {
                // Reload failures are only logged, since the database change has already
                // committed.
                notifyItemsAdded(loadTags(modifiedIds), null);
            }
        } catch(Exception e) {
            log.error("Error notifying cluster of tag modifications.", e);
        }
    }
    
    protected boolean modifyTag(final EntityId tagId, final PersistenceSession session, final TagDiff diff) throws Exception {
        // Returns false when no SQLTAG row exists for the id; the caller then leaves that id out
        // of the reload.
        TagRecord tR = session.find(TagRecord.META, getDBId(tagId));
        if (tR != null) {
            // The original type class is captured before fromDiff, because a data type change in
            // the diff would otherwise hide which value column currently holds the stored value.
            DataTypeClass origType = tR.getDataType().getTypeClass();

            //do our best to keep other tag props around
            tR.fromDiff(diff);

            //now just roll through the entire map and save if it is an attribute
            for (PropertyValue pv : diff) {
                // Only non-transient core attributes are written as property rows; other entries
                // in the diff are left to fromDiff or the dedicated branches below.
                if (pv.getProperty() instanceof TagProp) {
                    TagProp prop = (TagProp) pv.getProperty();
                    Object val = pv.getValue();
                    // Extended properties and overrides are stored as sets so each contained
                    // property gets its own row; other attributes go through storeTagProperty,
                    // which may route them to SQLTAG columns.
                    if (prop.isAttribute() && !prop.isTransient()) {
                        if (prop == TagProp.ExtendedProperties) {
                            storeTagPropertySet(session, tR.getId(), null, (PropertySet) val);
                        } else if (prop == TagProp.PropertyOverrides) {
                            OverrideMap ot = (OverrideMap) val;
                            Set<Map.Entry<String, PropertySet>> vals = ot.entrySet();
                            if (vals != null) {
                                for (Map.Entry<String, PropertySet> e : vals) {
                                    storeTagPropertySet(session, tR.getId(), e.getKey(), e.getValue());
                                }
                            }
                        } else {
                            storeTagProperty(session, tR.getId(), prop, prop.getTypeClass(), val, null);
                        }
                    }
                }
            }

            // Alarms are written with tryUpdate true, so existing alarm rows are found by name and
            // updated rather than duplicated.
            if (diff.isAlarmStatesModified()) {
                storeAlarmConfiguration(session, tR.getId(), diff.getAlarmStates(), null, true);
            }
            if (diff.isEventScriptsModified()) {
                storeEventScripts(session, tR.getId(), diff.getEventScripts(), null);
            }

            if (diff.isPermissionModelChanged()) {
                storePermissionModel(session, tR.getId(), diff.getPermissionModel(), null);
            }

            // When the value changes it is coerced to the Java type of the new type class, or the
            // original one if the data type is unchanged; a ClassCastException stores null rather
            // than failing the modification.
            if (diff.isValueChanged()) {
                DataTypeClass dtypeToUse = diff.isDataTypeChanged() ? diff.getDataType().getTypeClass() : origType;
                TagValue valToUse = diff.getValue();

                //ensure type matches the property datatype type
                Object coercedVal = valToUse.getValue();
                try {
                    coercedVal = TypeUtilities.coerceNullSafe(valToUse.getValue(), dtypeToUse.getJavaType());
                } catch(ClassCastException cce ) {
                    coercedVal = null;
                }
                
                storeTagProperty(session, tR.getId(), TagProp.Value, dtypeToUse, coercedVal, null);
                // Quality is normalised through DataQuality and stored as its integer value,
                // matching how insertTagValue stores it.
                storeTagProperty(session, tR.getId(), TagProp.Quality, DataTypeClass.Integer, DataQuality.getQualityFor(valToUse.getQuality()).getIntValue(), null);
            } else if (diff.isDataTypeChanged()) {
                // With only a data type change, the existing value row is moved between value
                // columns. For example, Integer 5 changing to Float is read from the integer
                // column as 5, coerced to the new class's Java type and written back under the
                // Float class.
                if (diff.getDataType().getTypeClass() != origType) {
                    //retrieve the existing value prop, and change it's type
                    SQuery<TagPropertyRecord> valPropQuery = new SQuery<TagPropertyRecord>(TagPropertyRecord.META).eq(TagPropertyRecord.TagId, tR.getId()).eq(TagPropertyRecord.Name, TagProp.Value.name());
                    TagPropertyRecord valRecord = session.queryOne(valPropQuery);
                    if (valRecord != null) {
                        DataTypeClass dtypeToUse = diff.getDataType().getTypeClass();
                        //use the orig type to manually extract the new type from the original prop
                        Object coercedVal = valRecord.getValue(origType);
                        
                        //coerce it
                        try {
                            // As with a changed value, a value that cannot be coerced is stored as
                            // null.
                            coercedVal = TypeUtilities.coerceNullSafe(coercedVal, dtypeToUse.getJavaType());
                        } catch(ClassCastException cce ) {
                            coercedVal = null;
                        }
                        
                        //set it back
                        valRecord.setValue(diff.getDataType().getTypeClass(), coercedVal);                        
                    }
                }
            }
            
            // The record was found and changed inside the session, so the caller adds its id to
            // the reload list.
            return true;
        } else {
            log.warn("Tried to update tag that could not be found. Could not find config record for tag id: " + tagId.toString());
            return false;
        }
    }

    /**
     * Modify member paths and change tag properties if they are different
     * @param tagId 
     * @param session 
     * @param diff 
     * @throws Exception 
     */
    protected void modifyComplexTag(EntityId tagId, PersistenceSession session, ComplexTagDiff diff) throws Exception {
        // Changes are applied in a fixed order: removed members are deleted first, then existing
        // members are modified, then overrides stored, and new members inserted last.
        Map<String, Member> newMembers = diff.getNewMembers();
        Map<String, TagDiff> modifiedMembers = diff.getModifiedMembers();
        Set<String> removedMembers = diff.getRemovedMembers();
        OverrideMap modifiedOverrides = diff.getModifiedOverrides();
        
        // Removed member paths are resolved to ids by the base store and deleted on the session's
        // connection, so the deletion is part of the same commit as the rest of the change.
        if(removedMembers != null && removedMembers.size() > 0) {
            //delete members
            deleteTagsBatch(session, getIdsForMemberPaths(tagId, removedMembers), null);
        }
        
        //TODO DOES THIS CALL GET INFITITE LOOPS???
        if (modifiedMembers != null && modifiedMembers.size() > 0) {
            // Modified members go through modifyTag only, so nested complex changes inside a
            // member are not applied here; a path without an id is logged and skipped.
            for (Map.Entry<String, TagDiff> e : modifiedMembers.entrySet()) {
                EntityId id = getIdForMemberPath(tagId, e.getKey());
                if (id != null) {
                    modifyTag(id, session, e.getValue());
                } else {
                    getLogger().warn(String.format("Tried to edit non-existant member path '%s', under parent id '%s'", e.getKey(), tagId));
                }
            }
        }
        
        //modify the actual overrides... tricky, we are going to store these as path overrides
        if (modifiedOverrides != null && modifiedOverrides.size() > 0) {
            // Each override set is stored under the complex tag's own id, with the override key as
            // the Path of every row.
            for (Map.Entry<String, PropertySet> e : modifiedOverrides.entrySet()) {
                storeTagPropertySet(session, getDBId(tagId), e.getKey(), e.getValue());
            }
        }
        
        //finally, just add any new members
        if (newMembers != null && newMembers.size() > 0) {
            // The insert operation borrows the session's connection, so closeAll leaves that
            // connection open and the rows are committed by the session; finish only flushes the
            // batches.
            TagInsertOperation op = new TagInsertOperation();
            try {
                // init switches the borrowed connection to manual commit and serializable
                // isolation before preparing the insert statements.
                op.init(session.getJdbcConnection());
                for(Map.Entry<String, Member> e : newMembers.entrySet()) {
                    insertTagShallow(e.getValue().getFolderUID(), e.getValue().getObject(), tagId, op);
                }
                op.finish();
            } finally {
                op.closeAll();
            }
        }
    }

    /**
     * Move a set of tags to a new tag path, or rename them.
     * @param ids the ids to change the paths for
     * @param newPaths paths to change the tags to. Must correspond to the id of the tag
     */
    public void modifyTagPaths(final List<EntityId> ids, final List<TagPath> newPaths) throws Exception {
        PersistenceSession session = null;
        List<Long> modifiedIds = new ArrayList<Long>();
        try {
            session = getGatewayContext().getLocalPersistenceInterface().getSession();
            // ids and newPaths are parallel lists: the id at each index moves to the path at the
            // same index, so newPaths must be at least as long as ids. Ids without a record are
            // skipped.
            for (int i = 0; i < ids.size(); i++) {
                EntityId id = ids.get(i);
                TagPath newPath = newPaths.get(i);
                TagRecord tR = session.find(TagRecord.META, getDBId(id));
                if (tR != null) {
                    // Only the parent path string and name of the row itself change; rows stored
                    // under the old path are not touched here.
                    tR.setParentTagPath(newPath.getParentPath().toStringPartial());
                    tR.setString(TagRecord.Name, newPath.getItemName());
                    modifiedIds.add(tR.getId());
                }
            }
            // All renames commit together; an error rolls back every one and is rethrown.
            session.commit();
        } catch(Exception e) {
            log.error("Error modifying tag paths", e);
            if (session != null) {
                session.rollback();
            }
            throw e;
        } finally {
            if (session != null) {
                session.close();
            }
        }

        //rather than notifying of explicit changes, we will just reload the tag from the db
        //and notifyItemsAdded, which will be interpreted as a modification
        try {
            // Reloaded tags are announced as additions, which the base store receives in place of
            // a separate rename notice.
            if (modifiedIds.size() > 0) {
                notifyItemsAdded(loadTags(modifiedIds), null);
            }
        } catch(Exception e) {
            log.error("Error reloading tags after path change.", e);
        }
    }

    protected void internalDeleteTag(final List<EntityId> tagIds, final TaskProgressUpdater updater) throws Exception {
        // The updater is dereferenced after the commit, so unlike deleteTagsBatch this method
        // needs a non-null updater.
        PersistenceSession session = null;
        try {
            session = getGatewayContext().getLocalPersistenceInterface().getSession();
            // All deletes run as batches on the session's connection and become permanent only
            // with the session commit below.
            deleteTagsBatch(session, tagIds, updater);
            session.commit();
        } catch (Exception e) {
            if (!(e instanceof TaskCancellationException)) {
                log.error("Error deleting tags.", e);
            }
            if (session != null) {
                session.rollback();
            }
            throw e;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        // Removal is announced only after a successful commit; a failed delete is rethrown before
        // this point.
        updater.setNote("Unregistering deleted tags...");
        updater.setIndeterminate(true);
        notifyItemsRemoved(tagIds, null);
    }

    /**
     * Delete the tags with the given ids.
     * Warning, this method uses batch statements on the session's connection.
     * @param session The session whose connection is used to delete the tags
     * @param tagIds The ids of the tags to delete
     * @param progress The progress updater, may be null
     * @throws Exception If there is an error
     */
    protected void deleteTagsBatch(final PersistenceSession session, final Collection<EntityId> tagIds, TaskProgressUpdater progress) throws Exception {
        Connection conn = null;
        
        // Child tables come first and SQLTAG last in the array, and each flush runs the statements
        // in array order, so a tag's properties, alarm properties, alarms, permissions and scripts
        // are removed before its own row.
        PreparedStatement[] stmts = new PreparedStatement[6];
        try {
            conn = session.getJdbcConnection();
            // Each statement deletes by one tag id; rows owned by a deleted tag are removed only
            // when their own ids are also in the collection.
            stmts[0] = conn.prepareStatement("DELETE FROM " + TagPropertyRecord.META.getTableName() + " WHERE " + TagPropertyRecord.TagId.getColumnName() + " = ?");
            stmts[1] = conn.prepareStatement("DELETE FROM " + TagAlarmPropertyRecord.META.getTableName() + " WHERE " + TagAlarmPropertyRecord.TagId.getColumnName() + " = ?");
            stmts[2] = conn.prepareStatement("DELETE FROM " + TagAlarmRecord.META.getTableName() + " WHERE " + TagAlarmRecord.TagId.getColumnName() + " = ?");
            stmts[3] = conn.prepareStatement("DELETE FROM " + TagPermissionRecord.META.getTableName() + " WHERE " + TagPermissionRecord.TagId.getColumnName() + " = ?");
            stmts[4] = conn.prepareStatement("DELETE FROM " + TagEventScriptRecord.META.getTableName() + " WHERE " + TagEventScriptRecord.TagId.getColumnName() + " = ?");
            stmts[5] = conn.prepareStatement("DELETE FROM " + TagRecord.META.getTableName() + " WHERE " + TagRecord.Id.getColumnName() + " = ?");

            int batchCount = 0;
            // Batches are flushed every 1000 ids. For example, 2500 ids flush at 1000 and 2000
            // inside the loop and the last 500 after it.
            int batchSize = 1000;
            
            // Null ids are skipped but still advance the progress counter.
            for (EntityId eid : tagIds) {
                if (progress != null && progress.isCanceled()) {
                    throw new TaskCancellationException();
                }

                //just throw them into batch one many
                if (eid != null) {
                    // The same id is added to all six batches, keeping their contents in step so a
                    // flush always covers complete tags.
                    for(PreparedStatement ps : stmts) {
                        ps.setObject(1, getDBId(eid));
                        ps.addBatch();
                    }
                    
                    batchCount++;
                    if (batchCount%batchSize == 0) {
                        for(PreparedStatement ps : stmts) {
                            ps.executeBatch();
                        }
                        batchCount = 0;
                    }
                }
                if (progress != null) {
                    progress.increment();
                }
            }

            // Flushes whatever remains after the last full batch; a collection of zero ids
            // executes nothing.
            if (batchCount > 0) {
                for(PreparedStatement ps : stmts) {
                    ps.executeBatch();
                }
            }
        } finally {
            // Statements are closed in every case; the connection belongs to the session and is
            // left to the caller.
            for(int i=0; i < stmts.length; i++) {
                DBUtilities.close(stmts[i]);
            }
        }
    }

    /*
     * ScanClasses
     */

    /** {@inheritDoc}  */
    public void addScanClasses(final Collection<ScanClass> scanclasses) {
        // Scan classes are matched by name within this provider, so adding one that already exists
        // updates the existing record instead of creating a second.
        List<TagStoreObject<ScanClass>> newSCs = new ArrayList<TagStoreObject<ScanClass>>();
        List<ScanClassRecord> scRecs = new ArrayList<ScanClassRecord>();
        PersistenceSession session = getGatewayContext().getLocalPersistenceInterface().getSession();
        try {
            SDataSet dataSet = session.getDataSet();
            for (ScanClass sc : scanclasses) {
                ScanClassRecord sR = session.queryOne(
                        new SQuery<ScanClassRecord>(ScanClassRecord.META).eq(ScanClassRecord.Name, sc.getName()).eq(ScanClassRecord.ProviderId, providerId));
                if (sR == null) {
                    // New records are created with a null key in the session's data set and
                    // receive their ids when the data set is committed.
                    sR = dataSet.createWithNullKey(ScanClassRecord.META);
                }
                
                scRecs.add(sR);
                sR.fromScanClass(sc);
                sR.setLong(ScanClassRecord.ProviderId, providerId);
            }
            // The data set is committed before the ids are read, so each TagStoreObject below
            // carries the database id assigned on commit.
            session.commitAndDetachDataSet();
            for (ScanClassRecord scr : scRecs) {
                newSCs.add(new TagStoreObject<ScanClass>(scr.getId(), scr.getScanClass()));
            }
        } catch (Exception e) {
            // Errors are only logged; if the commit failed, newSCs stays empty and nothing is
            // announced.
            log.error("Error adding scan classes.", e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
        
        if (newSCs.size() > 0) {
            notifyItemsAdded(null, newSCs);
        }
    }

    public void modifyScanClass(final EntityId oldScanclass, final ScanClass definition) throws Exception {
        if (oldScanclass == null || definition == null) {
            throw new IllegalArgumentException("NULL parameter.");
        }
        PersistenceSession session = getGatewayContext().getLocalPersistenceInterface().getSession();
        TagStoreObject<ScanClass> toReturn = null;
        try {
            // Looks the scan class up by its database id; only a found record is changed and
            // committed.
            Long dbid = getDBId(oldScanclass);
            ScanClassRecord sRec = session.find(ScanClassRecord.META, dbid);
            if (sRec != null) {
                sRec.fromScanClass(definition);
                toReturn = new TagStoreObject<ScanClass>(dbid, sRec.getScanClass());
                session.commit();
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
        
        // A missing record falls back to addScanClasses, which matches by name and creates the
        // scan class if no record with that name exists.
        if (toReturn != null) {
            notifyItemsAdded(null, Arrays.asList(toReturn));
        } else {
            // The scan class did not exist in our store, so add it to it
            addScanClasses(Arrays.asList(definition));
        }
    }

    /** {@inheritDoc}  */
    public void deleteScanClasses(final Collection<EntityId> scanClassesIds) {
        PersistenceSession session = getGatewayContext().getLocalPersistenceInterface().getSession();
        try {
            for (EntityId id : scanClassesIds) {
                if (id != null) {
                    // Each id is deleted with its own raw statement; only the debug log uses the
                    // affected row count.
                    int affected = session.rawUpdateDB("DELETE FROM " + ScanClassRecord.META.getTableName() + " WHERE " + ScanClassRecord.Id.getColumnName() + " = ?", getDBId(id));
                    if (affected > 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("Deleted scan class '" + id.toString() + "' from internal database");
                        }
                    }
                }
            }
            // Every delete commits together; an error is logged and not rethrown.
            session.commit();
        } catch (Exception e) {
            log.error("Error deleting scan classes.", e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
        // The removal notice is sent for every id passed in, after the session has closed.
        notifyItemsRemoved(null, scanClassesIds);
    }

    public void storeTagValues(Collection<TagPropertyValue> propValues) {
        if (propValues == null || propValues.size() == 0) {
            return;
        }
        
        try {
            // Collections2.filter returns a live filtered view, so toStore is re-evaluated against
            // propValues each time it is sized or iterated.
            Collection<TagPropertyValue> toStore = Collections2.filter(propValues, STORABLE_PROP_PREDICATE);
            
            if (toStore.size() > 0) {
            
                // Local writes happen first with no forced reload; only writes with the config
                // hint trigger a reload inside internalStoreTagValues.
                internalStoreTagValues(toStore, false);
            
                //post updates to the runtime state 
                if (getGatewayContext().getRedundancyManager().isRedundancyEnabled()) {
                    //we have to clone the props we are sending out...
                    List<TagPropertyValue> serializableVals = new ArrayList<TagPropertyValue>(Collections2.transform(toStore, CLONE_PROP_FUNC));
                    // The master pushes the writes straight to the backup through the listener's
                    // protocol; a backup records them with the runtime state provider instead,
                    // which forwards them to the master.
                    if (getGatewayContext().getRedundancyManager().isMaster()) {
                        //push updates out directly
                        if (getLogger().isDebugEnabled()) {
                            getLogger().debug(String.format("Replicating %d value/property writes to backup redundancy node.", serializableVals.size()));
                        }
                        getGatewayContext().getRedundancyManager().executeTask(redundancyListener.getProtocol(), (Serializable) serializableVals);
                    } else {
                        //send update to the runtime state
                        if (getLogger().isDebugEnabled()) {
                            getLogger().debug(String.format("Posting %d value/property writes to runtime state system for replication to the master redundancy node.", serializableVals.size()));
                        }
                        tvRTProvider.postValueUpdates(serializableVals);
                    }
                }
            }
        } catch(Exception e) {
            // Failures in storage or replication are logged and swallowed, so callers writing
            // values are never interrupted by them.
            getLogger().error("Error storing persistent values to the tag store.", e);
        }
    }

    protected boolean isStorable(TagPropertyValue value) {
        // A write is kept if it carries either the config hint or the persistent hint.
        return value.hasHintConfig() || value.hasHintPersistent();
    }

    protected PersistenceSession openIfNot(PersistenceSession session) {
        // Opens a session only when one is needed, so a batch holding nothing storable never opens
        // one.
        return session == null ? getGatewayContext().getLocalPersistenceInterface().getSession() : session;
    }
    
    protected void internalStoreTagValues(Collection<TagPropertyValue> writes, final boolean forceReload) {
        // Null or empty input returns before the lock is taken.
        if (writes == null || writes.size() == 0) {
            return;
        }

        List<Long> toReload = new ArrayList<Long>();
        PersistenceSession session = null;
        try {
            // The lock is held until the finally block, and the reload happens after release so
            // loadTags runs without it.
            editLock.acquire();
            for (TagPropertyValue wo : writes) {
                EntityId eid = wo.getId();
                Long id = getDBId(eid);
                String overridePath = null;
                // Writes addressed to a member of a complex instance carry their override path in
                // the entity id; other ids store against the tag itself.
                if (eid instanceof ComplexInstanceEntityId) {
                    overridePath = ((ComplexInstanceEntityId)eid).getPath();
                }

                // Value writes are stored only with good quality, while every other property is
                // stored whatever its value.
                if (wo.getProperty().equals(TagProp.Value)) {
                    //check quality
                    if (wo.getValue().getQuality().isGood()) {
                        //good or warning, store it up...
                        session = openIfNot(session);
                        storeTagProperty(session, id, TagProp.Value, wo.getDataTypeClass(), wo.getValue().getValue(), overridePath);
                        // With forceReload, as used for writes received from the other redundant
                        // node, even plain value changes trigger a reload so the local tag picks
                        // up the stored value.
                        if (forceReload) {
                            toReload.add(id);
                        }
                    }
                } else {
                    session = openIfNot(session);
                    // A non-value property goes through storeTagProperty, so Enabled, ScanClass
                    // and AccessRights on the tag itself land in SQLTAG columns.
                    storeTagProperty(session, id, wo.getProperty(), wo.getDataTypeClass(), wo.getValue().getValue(), overridePath);
                    //for config, force reload the tag, this will trigger a reconfigure
                    if (forceReload || wo.hasHintConfig()) {
                        toReload.add(id);
                    }
                }
            }

            // A single commit covers all writes in the batch; if none were storable, no session
            // exists and nothing is committed.
            if (session != null) {
                session.commit();
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, and the lock is still released in the finally
            // block.
            log.error("Error storing tag values.", e);
        } finally {
            editLock.release();
            if (session != null) {
                session.close();
            }
        }

        // Tags are reloaded and re-announced so a changed configuration property reconfigures the
        // running tag.
        if (toReload.size() > 0) {
            notifyItemsAdded(loadTags(toReload), null);
        }
    }

    protected void storeTagPropertySet(final PersistenceSession session, final long tagId, final String memberUID, final PropertySet ps) throws Exception {
        // The member UID becomes the Path of every row written for this set; a null UID stores
        // against the tag itself with an empty Path.
        String overridePath = memberUID == null ? "" : memberUID;
        // The same routing as addPropertySetToBatch is used, but rows are created or updated
        // inside the session; unlike the insert path, no properties are filtered out for override
        // sets.
        for (Property p : ps.getProperties()) {
            Object v = ps.get(p);
            DataType dType = null;
            DataTypeClass dTypeClass = null;
            //TODO...  do we really need to store the datatype, or is dataTypeClass enough???
            if (p.equals(TagAttribute.AlarmConfiguration)) {
                // Alarm configuration in a set is stored with tryUpdate true, so existing alarms
                // at this path are updated by name.
                storeAlarmConfiguration(session, tagId, (AlarmConfiguration) ps.get(p), overridePath, true);
            } else if (p.equals(TagAttribute.PermissionModel)) {
                storePermissionModel(session, tagId, (TagPermissionsModel) ps.get(p), overridePath);
            } else if (p.equals(TagProp.ExtendedProperties)) {
                storeTagPropertySet(session, tagId, overridePath, (PropertySet) v);
            } else if (p.equals(TagProp.EventScripts)) {
                storeEventScripts(session, tagId, (TagEventScripts) v, overridePath);
            } else {

                // Value takes its data type from the set itself, core properties use only their
                // type class, and custom properties derive a data type from their Java type and
                // are skipped when none exists.
                if (p.equals(TagProp.Value)) {
                    //get the CORRECT datatype that was stored...  the one being passed in is probably only soft config info
                    dType = getTypeForValueProp(ps);
                    dTypeClass = dType.getTypeClass();
                    if (v instanceof TagValue) {
                        v = ((TagValue) v).getValue();
                    }

                } else if (p instanceof TagProp) {
                    //TOUGH CALL HERE...  for some values, the value type matches our datatype....  so we may not want to store the data type...

                    //We don't store the dataType here EVER....
                    dType = null;
                    //use the property's type class
                    //we don't store the specific data type, specific type is very rare in
                    //sqlt, most props are strings, floats or integer
                    dTypeClass = ((TagProp) p).getTypeClass();
                } else {
                    //a regular old property, store it as a plain old property/value pair...
                    dType = DataType.getTypeForClass(p.getType());
                    dTypeClass = dType == null ? null : dType.getTypeClass();
                }

                //always be ready for the unexpected
                if (dTypeClass != null) {
                    // The specific data type is passed only for Value and custom properties; core
                    // property rows keep a null DataType.
                    storeTagProperty(session, tagId, p, dTypeClass, dType, v, overridePath);
                }
            }

        }

        // A diff also lists properties removed from the set, and these rows must be deleted or
        // loadTags would restore the old values.
        if (ps instanceof PropertySetDiff) {
            //we need to remove props here... these diffs can cause errors.....
            Collection<Property<?>> removed = ((PropertySetDiff) ps).getRemoved();
            // AlarmStates and PermissionModel live in their own tables and are cleared there;
            // other removed properties are deleted row by row if found for this tag, name and
            // path.
            if (removed != null && removed.size() > 0) {
                for (Property p : removed) {
                    //alarms and permission model live in their own tables
                    if (p.equals(TagAttribute.AlarmStates)) {
                        deleteAlarmStates(session, tagId, overridePath);
                    } else if (p.equals(TagAttribute.PermissionModel)) {
                        deletePermissionModel(session, tagId, overridePath);
                    } else {
                        //need to delete this particular prop
                        //TODO determine how to check for existence, we are having wierd behavior
                        TagPropertyRecord tR = session.find(TagPropertyRecord.META, tagId, p.getName(), overridePath);
                        if (tR != null) {
                            tR.deleteRecord();
                        }
                    }
                }
            }
        }
    }

    protected void storeTagProperty(final PersistenceSession session, final long tagId, final Property prop, final DataTypeClass dTypeClass, final Object value, final String overridePath) {
        // Shorthand that stores no specific data type, as used for core properties.
        storeTagProperty(session, tagId, prop, dTypeClass, null, value, overridePath);
    }
    
    protected void storeTagProperty(final PersistenceSession session, final long tagId, final Property prop, final DataTypeClass dTypeClass, final DataType dType, final Object value, final String overridePath) {

        //capture special props that have their own columns and not just value columns...  The path override doesn't count 
        if (StringUtils.isBlank(overridePath) && (TagProp.Enabled.equals(prop) || TagProp.ScanClass.equals(prop) || TagProp.AccessRights.equals(prop))) {
            // Enabled, ScanClass and AccessRights on the tag itself live in SQLTAG columns written
            // by insertTagShallow, so they are updated there; with a non-blank override path they
            // fall through to a property row instead.
            TagRecord tR = session.find(TagRecord.META, tagId);
            if (tR != null) {
                if (TagProp.Enabled.equals(prop)) {
                    tR.setBoolean(TagRecord.Enabled, TypeUtilities.toBool(value));
                } else if (TagProp.ScanClass.equals(prop)) {
                    tR.setString(TagRecord.Scanclass, TypeUtilities.toString(value));
                } else if (TagProp.AccessRights.equals(prop)) {
                    tR.setEnum(TagRecord.AccessRights, (AccessRightsType) TypeUtilities.coerce(value, AccessRightsType.class));
                }
            }
        } else {
            //get or create a new tag record for this prop
            TagPropertyRecord tR = session.findOrCreate(TagPropertyRecord.META, tagId, prop.getName(), (overridePath == null ? "" : overridePath).toLowerCase());
            // The record is found or created by tag id, property name and lower-cased path, then
            // the value is written into the column chosen by its type class.
            tR.setValue(dTypeClass, value);
            // Core properties usually pass a null data type here, so on load their type comes from
            // the property itself.
            tR.setDataType(dType);
            // The core flag decides on load whether the row goes onto the definition or into its
            // extended property set.
            tR.setIsCoreProperty(prop instanceof TagProp);
        }
    }

    protected void deleteAlarmStates(final PersistenceSession session, final Long tagId, final String overridePath) {
        // Removes the alert state rows for one tag and path; a null path means the tag itself,
        // matched as an empty string.
        session.rawUpdateDB("DELETE FROM " + AlertStateRecord.META.getTableName() + " WHERE " + AlertStateRecord.TagId.getColumnName() + " = ? and " + AlertStateRecord.Path.getColumnName() + " = ?",
                tagId, overridePath == null ? "" : overridePath);
    }
    
    protected void storeAlarmConfiguration(final PersistenceSession session, final Long tagId, final AlarmConfiguration config, final String overridePath, final boolean tryUpdate) throws Exception {
        // All statements below run on the session's JDBC connection, so their changes commit or
        // roll back with the session.
        Connection conn = session.getJdbcConnection();
        List<AlarmDefinition> toAdd = new ArrayList<AlarmDefinition>();
        Map<Long, AlarmDefinition> toUpdate = new HashMap<Long, AlarmDefinition>();
        Collection<String> toRemove = null;
        // Only a diff carries removed alarm names; a full configuration removes nothing by name.
        if (config instanceof AlarmConfigurationDiff) {
            toRemove = ((AlarmConfigurationDiff)config).getRemoved();
        }
        
        // Without tryUpdate every definition is inserted as new and no lookup takes place.
        if (!tryUpdate) {
            toAdd = config.getDefinitions();
        } else {
            // Finds an existing alarm id by tag, name and path; it is reused for every definition
            // and every removed name below.
            PreparedStatement sel = conn.prepareStatement(String.format("SELECT %s FROM %s WHERE %s=? and %s=? and %s=?",
                    TagAlarmRecord.Id.getColumnName(),
                    TagAlarmRecord.META.getTableName(),
                    TagAlarmRecord.TagId.getColumnName(),
                    TagAlarmRecord.Name.getColumnName(),
                    TagAlarmRecord.Path.getColumnName()));
            // The second parameter is a wildcard switch: 1 makes "1=?" true and deletes every
            // property of the alarm, 0 restricts the delete to the lower-cased property name in
            // the third parameter.
            PreparedStatement delProps = conn.prepareStatement(String.format("DELETE FROM %s WHERE %s=? and (1=? or lower(%s)=?)",
                    TagAlarmPropertyRecord.META.getTableName(),
                    TagAlarmPropertyRecord.AlarmId.getColumnName(),
                    TagAlarmPropertyRecord.Name.getColumnName()));
            PreparedStatement updateName = conn.prepareStatement(String.format("UPDATE %S SET %S=? WHERE %S=?",
                    TagAlarmRecord.META.getTableName(),
                    TagAlarmRecord.Name.getColumnName(),
                    TagAlarmRecord.Id.getColumnName()));
            
            PreparedStatement delAlarm = null;
            try {
                for (AlarmDefinition def : config.getDefinitions()) {
                    // An alarm diff without changes is skipped, so unchanged alarms are neither
                    // looked up nor rewritten.
                    if (def instanceof AlarmDefinitionDiff && !((AlarmDefinitionDiff)def).hasChanges()) {
                        //no changes on this alarm... continue to next one...
                        continue;
                    }
                    sel.setLong(1, tagId);
                    // A renamed alarm is still stored under its original name, so the lookup uses
                    // that name to find its row.
                    sel.setString(2, def instanceof AlarmDefinitionDiff ? ((AlarmDefinitionDiff)def).getOriginalName() : def.getName());
                    sel.setString(3, overridePath == null ? "" : overridePath);
                    Long alarmId = (Long)executeScalar(sel);
                    // A found alarm keeps its id and has its property rows written again at the
                    // end; a missing one is queued for a full insert.
                    if (alarmId != null) {
                        toUpdate.put(alarmId, def);
                        //properties here could have been removed, so the changed and removed ones are deleted first
                        if (def instanceof AlarmDefinitionDiff) {
                            AlarmDefinitionDiff diff = (AlarmDefinitionDiff)def;
                            
                            // A rename updates the alarm row in place, keeping its id and
                            // therefore its property rows.
                            if (diff.isNameChanged()) {
                                updateName.setString(1, diff.getName());
                                updateName.setLong(2, alarmId);
                                updateName.execute();
                            }
                            
                            //are these the only props we care about???
                            Iterator<Property<?>> itr = Iterators.concat(diff.getRemoved().iterator(), diff.getProperties().iterator());
                            // For a diff, only properties that were removed or are present in the
                            // diff are deleted before the re-insert. For example, a diff touching
                            // one property deletes just that row, leaving the others in place.
                            while (itr.hasNext()) {
                                delProps.setLong(1,alarmId);
                                //use no wildcard here
                                delProps.setInt(2, 0);
                                delProps.setString(3, itr.next().getName().toLowerCase());
                                delProps.execute();
                            }

                        } else {
                            //we need to wipe out our old props, since it is a full load
                            delProps.setLong(1,alarmId);
                            //entire thing
                            delProps.setInt(2, 1);
                            // A full definition replaces all stored properties, so every property
                            // row of the alarm is deleted with the wildcard set.
                            delProps.setNull(3, Types.VARCHAR);
                            delProps.execute();
                        }
                    } else {
                        //it is new, add it
                        toAdd.add(def);
                    }
                }
              
                //clear all removed elements, this catches alarm elements that are
                //partially stored
                if (toRemove != null && toRemove.size() > 0) {
                    // Removed alarms are looked up by name at this path; for each one found, its
                    // properties are deleted before its alarm row, while names without a row are
                    // ignored.
                    delAlarm = conn.prepareStatement(String.format("DELETE FROM %s WHERE %s=?",
                            TagAlarmRecord.META.getTableName(),
                            TagAlarmRecord.Id.getColumnName()));
                    for(String name : toRemove) {
                        sel.setLong(1, tagId);
                        sel.setString(2, name);
                        sel.setString(3, overridePath == null ? "" : overridePath);
                        Long alarmId = (Long)executeScalar(sel);
                        if (alarmId != null) {
                            delProps.setLong(1, alarmId);
                            delProps.setInt(2, 1);
                            delProps.setNull(3, Types.VARCHAR);
                            delProps.execute();
                            
                            delAlarm.setLong(1, alarmId);
                            delAlarm.execute();
                        }
                    }
                }
            } finally {
                DBUtilities.close(sel);
                DBUtilities.close(delProps);
                DBUtilities.close(delAlarm);
                DBUtilities.close(updateName);
            }
        }
        
        // New alarms get fresh ids and full inserts, and updated alarms get their property rows
        // re-inserted under their existing ids, all through one insert operation on the session's
        // connection.
        if (toAdd.size() > 0 || toUpdate.size() > 0) {
            AlarmInsertOperation op = new AlarmInsertOperation();
            try {
                op.init(conn);
                insertTagAlarmConfig(tagId, toAdd, overridePath, op);

                if (toUpdate.size() > 0) {
                    for (Map.Entry<Long, AlarmDefinition> e : toUpdate.entrySet()) {
                        insertTagAlarmProperties(e.getKey(), tagId, op, e.getValue());
                    }
                }
                // finish flushes both batches; the commit is left to the session.
                op.finish();
            } finally {
                op.close();
            }
        }
    }

    protected void storeEventScripts(final PersistenceSession session, final Long tagId, final TagEventScripts scripts, final String overridePath) throws Exception {

        // Every event named as removed or currently defined is deleted first at this path, then
        // the defined ones are inserted, giving replace semantics without separate update
        // statements.
        Set<String> toRemove = new HashSet<String>();
        if (scripts instanceof TagEventScriptsDiff) {
            Set<String> deleted = ((TagEventScriptsDiff) scripts).getRemoved();
            if (deleted != null && deleted.size() > 0) {
                toRemove.addAll(deleted);
            }
        }
        toRemove.addAll(scripts.getDefinedEvents());
        if (toRemove.size() > 0) {
            for (String eid : toRemove) {
                session.rawUpdateDB("DELETE FROM " + TagEventScriptRecord.META.getTableName() + " WHERE " + TagEventScriptRecord.TagId.getColumnName() + " = ? and "
                        + TagEventScriptRecord.Path.getColumnName() + " = ? and " + TagEventScriptRecord.EventId.getColumnName() + " = ?", tagId, overridePath == null ? "" : overridePath, eid);
            }
        }
        // Inserts run immediately on the session's connection and are not batched.
        Connection conn = session.getJdbcConnection();
        PreparedStatement ins = conn.prepareStatement(
                String.format("INSERT INTO %S(%s, %s, %s, %s, %s) VALUES(?,?,?,?,?)",
                TagEventScriptRecord.META.getTableName(),
                TagEventScriptRecord.TagId.getColumnName(),
                TagEventScriptRecord.EventId.getColumnName(),
                TagEventScriptRecord.Script.getColumnName(),
                TagEventScriptRecord.Enabled.getColumnName(),
                TagEventScriptRecord.Path.getColumnName()));
        try {
            for (String eid : scripts.getDefinedEvents()) {
                String script = scripts.get(eid);
                //Don't store changes to blank scripts if not overriding the path
                if (StringUtils.isBlank(script) && StringUtils.isBlank(overridePath)) {
                    continue;
                }
                addEventScriptToStatement(ins, tagId, eid, script, scripts.isEventEnabled(eid), overridePath);
                ins.executeUpdate();
            }
        } finally {
            DBUtilities.close(ins);
        }
    }

    protected void addEventScriptToStatement(final PreparedStatement ps, final Long tagId, String eventId, String script, final boolean enabled, final String overridePath) throws Exception {
        // Columns follow the event script insert: tag id, event id, script, enabled, path; a null
        // script or path is stored as an empty string.
        int col = 1;
        ps.setLong(col++, tagId);
        ps.setString(col++, eventId);
        ps.setString(col++, script == null ? "" : script);
        ps.setBoolean(col++, enabled);
        ps.setString(col++, overridePath == null ? "" : overridePath);
    }

    protected void deletePermissionModel(final PersistenceSession session, final Long tagId, final String overridePath) {
        // Removes every permission row for one tag and path; a null path means the tag itself.
        session.rawUpdateDB("DELETE FROM " + TagPermissionRecord.META.getTableName() + " WHERE " + TagPermissionRecord.TagId.getColumnName() + " = ? and " + TagPermissionRecord.Path.getColumnName() + " = ?",
                tagId, overridePath == null ? "" : overridePath);
    }

    protected void storePermissionModel(final PersistenceSession session, final Long tagId, final TagPermissionsModel permissions, final String overridePath) {
        //easiest way to handle tricky updates.... delete all old perms, then reinsert
        deletePermissionModel(session, tagId, overridePath);

        // Permissions are replaced wholesale: old rows are deleted, then one record per role is
        // created in the session's data set and written on commit. A null model only clears the
        // old rows.
        if (permissions != null) {
            //now just reinsert anything that is still here
            for (Map.Entry<String, Boolean> e : permissions.getAccessMap().entrySet()) {
                TagPermissionRecord rec = (TagPermissionRecord) session.getDataSet().createWithNullKey(TagPermissionRecord.META);
                rec.setData(tagId, e.getKey(), e.getValue(), overridePath);
            }
        }

    }

    protected List<TagStoreObject<ScanClass>> loadScanClasses() {
        PersistenceInterface pi = getGatewayContext().getPersistenceInterface();
        // Read-only query of this provider's scan classes, turned into TagStoreObjects keyed by
        // LongEntityId; a null result gives an empty list.
        SQuery<ScanClassRecord> query = new SQuery<ScanClassRecord>(ScanClassRecord.META, SQueryMode.SREAD_ONLY).eq(ScanClassRecord.ProviderId, providerId);
        List<ScanClassRecord> records = pi.query(query);
        List<TagStoreObject<ScanClass>> scanClasses = new ArrayList<TagStoreObject<ScanClass>>();
        if (records != null) {
            for (ScanClassRecord rec : records) {
                scanClasses.add(new TagStoreObject<ScanClass>(new LongEntityId(rec.getId()), rec.getScanClass()));
            }
        }
        return scanClasses;
    }


    protected List<TagStoreObject<TagConfig>> loadTags(Collection<Long> tagIds) {

        // One query per table; they are combined in memory by tag id after all tag rows are read.
        SQuery<TagRecord> tagQuery = new SQuery<TagRecord>(TagRecord.META);
        SQuery<TagPropertyRecord> propQuery = new SQuery<TagPropertyRecord>(TagPropertyRecord.META);
        SQuery<TagAlarmRecord> alarmQuery = new SQuery<TagAlarmRecord>(TagAlarmRecord.META);
        SQuery<TagAlarmPropertyRecord> alarmPropQuery = new SQuery<TagAlarmPropertyRecord>(TagAlarmPropertyRecord.META);
        SQuery<TagPermissionRecord> permQuery = new SQuery<TagPermissionRecord>(TagPermissionRecord.META);
        SQuery<TagEventScriptRecord> evtScriptQuery = new SQuery<TagEventScriptRecord>(TagEventScriptRecord.META);
        
        Object[] tagIdArry = null;
        long startTime = System.currentTimeMillis();
        boolean specificQuery = false;
        // With ids, only those tags are read; a null or empty collection reads every tag of this
        // provider.
        if (tagIds != null && tagIds.size() > 0) {
            tagIdArry = new Object[tagIds.size()];
            tagIdArry = tagIds.toArray(tagIdArry);
            tagQuery = tagQuery.in(TagRecord.Id, tagIdArry);
            specificQuery = true;
        } else {
            tagQuery = tagQuery.eq(TagRecord.ProviderId, providerId);
        }

        //ensure that we have the udt defs when loading...
        tagQuery = tagQuery.ascending(TagRecord.TypeOfTag).ascending(TagRecord.OwnerId).ascending(TagRecord.Id);
        // The ordering places tags by type, then owner, then id, so placeholders for UDT
        // definitions created by their members can be filled when the definition's own row
        // arrives.
        List<TagRecord> tags = getGatewayContext().getPersistenceInterface().query(tagQuery);
        
        // Rows owned by a requested tag are reloaded too and appended after the requested rows,
        // since they may need rebuilding when their owner changed.
        if (specificQuery) {
            //reload any tag whose owner is a tag that we just reloaded.. this happens when the parents type changes... children may have changed to MEMBER or DB
            tagQuery = new SQuery<TagRecord>(TagRecord.META).gt(TagRecord.OwnerId, 0).in(TagRecord.OwnerId, tagIdArry).ascending(TagRecord.Id);
            List<TagRecord> subRecords = getGatewayContext().getPersistenceInterface().query(tagQuery);
            if (subRecords != null && subRecords.size() > 0) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(String.format("Will reload %d tags as a result of parent data type changes. Records: %s", subRecords.size(), subRecords));
                }
                tags.addAll(subRecords);
            }
        }
        
        //record different relationships and just get everything
        Map<Long, ComplexTagStoreObject> ownerLookup = new HashMap<Long, ComplexTagStoreObject>();
        // Maps every loaded tag id, member or top-level, to its definition, so properties, alarms,
        // scripts and permissions can be attached to members as well.
        Map<Long, TagDefinition> tagDefLookup = new HashMap<Long, TagDefinition>();
        List<TagStoreObject<TagConfig>> retList = new ArrayList<TagStoreObject<TagConfig>>();
        if (tags != null) {

            List<Long> readIds = new ArrayList<Long>();
            for (TagRecord r : tags) {

                TagDefinition tagDef = r.getTag();
                
                Long tagId = r.getId();
                if (readIds != null) {
                    readIds.add(tagId);
                }
                
                Long owner = r.getOwnerId();
                // An owner id above zero marks a member; its owner gets a ComplexTagStoreObject,
                // created empty when the owner has not been read yet.
                if (owner > 0) {
                    ComplexTagStoreObject ownerTSO = ownerLookup.get(owner);
                    if (ownerTSO == null) {
                        //let's make this a CTO so that we don't have to convert later
                        ownerTSO = new ComplexTagStoreObject(owner, null);
                        ownerLookup.put(owner, ownerTSO);
                    }

                    // ATTRIBUTE members are folded into the owner's extended property set as a
                    // property named after the member, typed by its data type and holding its
                    // current value, instead of becoming a child.
                    if (tagDef.getType() == TagType.ATTRIBUTE) {
                        //we need to add abstract extended property, not as a member of its own 
                        //TODO PROPERTY OVERRIDES ARE NOT HANDLED CORRECTLY, THEY WILL NOT BE ASSOCIATED WITH THE ROOT!!
                        PropertySet ps = (PropertySet) ((TagDefinition) ((TagConfig) ownerTSO.getEntity()).getDefinition()).getAttribute(TagProp.ExtendedProperties).getValue();
                        if (ps == null) {
                            //just in case they didn't add a prop set
                            ps = new BasicPropertySet();
                            ((TagDefinition) ((TagConfig) ownerTSO.getEntity()).getDefinition()).setAttribute(TagProp.ExtendedProperties, new BasicTagValue(ps));
                        }
                        ps.set(new BasicProperty(tagDef.getName(), tagDef.getDataType().getJavaType()), tagDef.getValue().getValue());
                    } else {
                        // Other members become MemberConfig children whose path is the stored
                        // folder UID.
                        ownerTSO.addChild(new TagStoreObject<MemberConfig>(tagId, new MemberConfig(r.getParentTagPath(), tagDef)));
                    }
                } else {
                    // Top-level rows always appear in the result; only UDT definitions are entered
                    // in ownerLookup, so only they can pick up member placeholders or receive
                    // later members.
                    boolean udtDef = tagDef.getType() == TagType.UDT_DEF;

                    //ONLY SAVE OUT PATHS FOR UDT TAGS AND TOP LEVEL DCS
                    ComplexTagStoreObject tso = udtDef ? ownerLookup.get(tagId) : null;
                    TagConfig dbTag = new TagConfig(r.getTagPath(getManagerName()), tagDef);
                    // An existing placeholder for a UDT definition is reused and given its config,
                    // keeping the members already added to it.
                    if (tso == null) {
                        tso = new ComplexTagStoreObject(tagId, dbTag);
                        if (udtDef) {
                            ownerLookup.put(tagId, tso);
                        }
                    } else {
                        //u hav udt... we caught it last round
                        tso.setObject(dbTag);
                    }

                    retList.add(tso);
                }
                
                tagDefLookup.put(tagId, tagDef);
            }

            //TODO******************************************
            //Ensure that base UDTs are handled properly
            //TODO******************************************

            if (readIds != null && readIds.size() > 0) {
                // The id array is rebuilt from every row read, including owned sub-records, so the
                // following queries cover them as well.
                tagIdArry = new Object[readIds.size()];
                tagIdArry = readIds.toArray(tagIdArry);
            }
        }

        //now load the props if we have any
        if (tagIdArry != null && tagIdArry.length != 0) {
            propQuery = propQuery.in(TagPropertyRecord.TagId, tagIdArry);
            alarmQuery = alarmQuery.in(TagAlarmRecord.TagId, tagIdArry);
            permQuery = permQuery.in(TagPermissionRecord.TagId, tagIdArry);
            evtScriptQuery = evtScriptQuery.in(TagEventScriptRecord.TagId, tagIdArry);
            
            //If we are NOT getting tag config, this will fail with a SQLException 
            //because no object ids (tag ids) are passed in with which to compare the foreign keys.
            List<TagPropertyRecord> tagProps = getGatewayContext().getPersistenceInterface().query(propQuery);
            // Property rows without a loaded definition are ignored; a non-blank override UID
            // sends the value into that override's property set.
            if (tagProps != null) {
                for (TagPropertyRecord p : tagProps) {
                    TagDefinition def = tagDefLookup.get(p.getTagID());
                    if (def != null) {
                        //DETERMINE IF THIS IS OVERRIDE OR NOT
                        //NEED CACHE OF OVERRIDE PATHS!
                        String overrideUID = p.getOverrideUID();
                        boolean isOverride = !StringUtils.isBlank(overrideUID);
                        //all core props go right on the def...
                        if (p.isCoreProperty()) {
                            // Core property rows must name a known, non-transient TagProp; the
                            // other rows go to the extended properties branch.
                            TagProp prop = p.getTagProp();
                            if (prop != null && !prop.isTransient()) {
                                // Override rows are always applied; on the tag itself, attributes
                                // other than ScanClass and the stored Value are applied. ScanClass
                                // comes from its SQLTAG column instead.
                                if (isOverride || (prop.isAttribute() && !prop.equals(TagProp.ScanClass)) || TagProp.Value.equals(prop)) {
                                    try {
                                        TagValue val = null;
                                        DataTypeClass dtc = null;
                                        Class<?> targetType = null;
                                        // A stored data type wins; otherwise Value uses the tag's
                                        // own data type class, and other properties use their
                                        // declared type class and Java type.
                                        if (p.getDataType() != null) {
                                            dtc = p.getDataType().getTypeClass();
                                            targetType = p.getDataType().getJavaType();
                                        } else if (TagProp.Value.equals(prop)) {
                                            // Values are not stored on override paths, so an
                                            // override Value row has no type class here and falls
                                            // back to the likely value below.
                                            if (isOverride) {
                                                //we cannot store values on overrides, they will always be NULL here!
                                            } else {
                                                dtc = def.getDataType().getTypeClass();
                                            }
                                        } else {
                                            dtc = prop.getTypeClass();
                                            targetType = prop.getType();
                                        }

                                        //try and get the type, if we have it
                                        Object baseValue = dtc == null ? p.getLikelyValue() : p.getValue(dtc);
                                        // The value is read from the column for the type class, or
                                        // guessed when none is known, and then coerced to the
                                        // target Java type when one is known.
                                        val = new BasicTagValue(targetType == null ? baseValue : TypeUtilities.coerce(baseValue, targetType));

                                        if (!isOverride) {
                                            def.setAttribute(prop, val);
                                        } else {
                                            //Our prop is part of an override set
                                            PropertySet ps = (PropertySet) def.getPropertyOverrides().get(overrideUID);
                                            // The override set is created on first use and
                                            // registered under its UID, so later rows for the same
                                            // override land in the same set.
                                            if (ps == null) {
                                                ps = new BasicPropertySet();
                                                def.getPropertyOverrides().put(overrideUID, ps);
                                            }
                                            
                                            // Inside override sets the Value keeps its TagValue
                                            // wrapper while other properties are stored as raw
                                            // values.
                                            ps.set(prop, prop == TagProp.Value ? val : val.getValue());
                                        }
                                    } catch (Exception e) {
                                        //problem setting custom prop...
                                        getLogger().error("Error loading tag property.", e);
                                    }
                                }
                            }
                        } else {
                            Property prop = p.getProperty();
                            // Custom rows always carry a data type, because addPropertySetToBatch
                            // never writes a custom property without one, so the value is read in
                            // that type's class.
                            Object val = p.getValue(p.getDataType().getTypeClass());
                            PropertySet thisPS = null;
                            // Custom properties go into the definition's extended properties, or
                            // into the ExtendedProperties set inside the override, created when
                            // missing.
                            if (!isOverride) {
                                thisPS = (PropertySet) def.getExtendedProperties();
                            } else {
                                //for overrides
                                PropertySet overrides = (PropertySet) def.getPropertyOverrides().get(overrideUID);
                                if (overrides == null) {
                                    overrides = new BasicPropertySet();
                                    def.getPropertyOverrides().put(overrideUID, overrides);
                                }
                                thisPS = (PropertySet) overrides.get(TagProp.ExtendedProperties);
                                if (thisPS == null) {
                                    thisPS = new BasicPropertySet();
                                    //put the new prop set back
                                    overrides.set(TagProp.ExtendedProperties, thisPS);
                                }
                            }

                            //do the set
                            if (thisPS != null) {
                                thisPS.set(prop, val);
                            }
                        }
                    }
                }
            }

            //load config objects...
            Map<Long, AlarmDefinition> alarmCache = new HashMap<Long, AlarmDefinition>();
            // Each alarm row becomes a definition holding only its name; properties are filled in
            // below from the cache keyed by alarm id.
            List<TagAlarmRecord> alarms = getGatewayContext().getPersistenceInterface().query(alarmQuery);
            if (alarms != null) {
                for (TagAlarmRecord alarm : alarms) {
                    BasicAlarmDefinition definition = new BasicAlarmDefinition();
                    String overrideId = alarm.getString(TagAlarmRecord.Path);
                    boolean isOverride = !StringUtils.isBlank(overrideId);
                    Long tagId = alarm.getTagId();
                    Long almId = alarm.getId();
                    //config record is set by its relationship to alarmId, which hasn't been loaded, yet
                    definition.setName(alarm.getString(TagAlarmRecord.Name));
                    alarmCache.put(almId, definition);
                    TagDefinition t = tagDefLookup.get(tagId);
                    AlarmConfiguration target = null;
                    // Alarms with a path go into the AlarmConfiguration of that override set,
                    // created when missing; the others are added to the tag's own alarm states.
                    if (isOverride) {
                        PropertySet ps = (PropertySet) t.getPropertyOverrides().get(overrideId);
                        if (ps == null) {
                            ps = new BasicPropertySet();
                            t.getPropertyOverrides().put(overrideId, ps);
                        }
                        target = (AlarmConfiguration) ps.get(TagAttribute.AlarmConfiguration);
                        if (target == null) {
                            target = new BasicAlarmConfiguration();
                            ps.set(TagAttribute.AlarmConfiguration, target);
                        }
                    } else {
                        target = t.getAlarmStates();
                    }
                    if (target != null) {
                        target.add(definition);
                    }
                }
            }

            //now get the extra alarm propsss...
            if (alarmCache.size() > 0) {
                // Alarm properties are queried once for all loaded alarm ids and rebuilt by the
                // base store's buildPropertyValue from name, value, bind type and type class.
                Object[] alarmIds = alarmCache.keySet().toArray();
                alarmPropQuery = alarmPropQuery.in(TagAlarmPropertyRecord.AlarmId, alarmIds);
                List<TagAlarmPropertyRecord> alarmProps = getGatewayContext().getPersistenceInterface().query(alarmPropQuery);
                if (alarmProps != null) {
                    for (TagAlarmPropertyRecord p : alarmProps) {
                        AlarmDefinition alm = alarmCache.get(p.getAlarmId());
                        if (alm != null) {
                            alm.set(buildPropertyValue(p.getName(), p.getValue(), p.getBindType(), p.getTypeClass()));
                        }
                    }
                }
            }

            //retrieve the event scripts
            List<TagEventScriptRecord> eventScripts = getGatewayContext().getPersistenceInterface().query(evtScriptQuery);
            // Scripts attach to the tag's own EventScripts attribute or to the EventScripts entry
            // of an override set, creating either when missing; each row sets the script text and
            // enabled flag for its event.
            if (eventScripts != null) {
                for (TagEventScriptRecord r : eventScripts) {
                    TagDefinition def = tagDefLookup.get(r.getTagId());
                    if (def != null) {
                        String overrideUID = r.getOverridePath();
                        boolean isOverride = !StringUtils.isBlank(overrideUID);
                        Object scripts;
                        if (isOverride) {
                            PropertySet ps = (PropertySet) def.getPropertyOverrides().get(overrideUID);
                            if (ps == null) {
                                ps = new BasicPropertySet();
                                def.getPropertyOverrides().put(overrideUID, ps);
                            }
                            
                            scripts = (TagEventScripts) ps.get(TagProp.EventScripts);
                            if(scripts == null) {
                                scripts = new BasicTagEventScripts();
                                ps.set(TagProp.EventScripts, scripts);
                            }
                        } else {
                            scripts = (TagEventScripts) def.getAttribute(TagProp.EventScripts).getValue();
                            if(scripts == null) {
                                scripts = new BasicTagEventScripts();
                                //set scripts back on the tag
                                def.setAttribute(TagProp.EventScripts, new BasicTagValue(scripts));
                            }
                        }
                        
                        String eid = r.getEventId();
                        ((TagEventScripts)scripts).set(eid, r.getScript());
                        ((TagEventScripts)scripts).setEventEnabled(eid, r.isEnabled());
                    }
                }
            }

            //now load perms, we delay this until the rest of the work is done
            List<TagPermissionRecord> customPermissions = getGatewayContext().getPersistenceInterface().query(permQuery);
            // Rows are grouped by tag id, then override path with null treated as empty, then
            // role. For example, rows (7, "", Admin, true) and (7, m1, Op, false) give tag 7 a
            // model with Admin true and override m1 a model with Op false.
            if (customPermissions != null) {
                Map<Long, Map<String, Map<String, Boolean>>> idPermMap = new HashMap<Long, Map<String, Map<String, Boolean>>>();
                Map<String, Boolean> roleMap = null;
                for (TagPermissionRecord r : customPermissions) {
                    String orPath = r.getOverridePath();
                    Map<String, Map<String, Boolean>> subMap = idPermMap.get(r.getTagId());
                    if (subMap == null) {
                        subMap = new HashMap<String, Map<String, Boolean>>();
                        idPermMap.put(r.getTagId(), subMap);
                    }
                    
                    roleMap = subMap.get(orPath == null ? "" : orPath);
                    if (roleMap == null) {
                        roleMap = new HashMap<String, Boolean>();
                        subMap.put(orPath == null ? "" : orPath, roleMap);
                    }                    
                    roleMap.put(r.getRoleName(), r.getAccess());
                }

                //ok, now put these in their right places
                for (Map.Entry<Long, Map<String, Map<String, Boolean>>> e : idPermMap.entrySet()) {
                    TagDefinition t = tagDefLookup.get(e.getKey());
                    if (t != null) {
                        for(Map.Entry<String, Map<String, Boolean>> pe : e.getValue().entrySet()) {
                            // Each path group becomes one permissions model; an empty path sets
                            // the tag's own model, while other paths store it in the override set.
                            TagPermissionsModel newModel = new BasicTagPermissions(pe.getValue());
                            if (StringUtils.isBlank(pe.getKey())) {
                                try {
                                    //if this is a member tag, this will fail, just be careful in the implementation
                                    t.setPermissionModel(newModel);
                                } catch (Exception ex) {
                                    getLogger().error("Error loading tag permission map.", ex);
                                }
                            } else {
                                PropertySet ps = (PropertySet)t.getPropertyOverrides().get(pe.getKey());
                                if (ps == null) {
                                    ps = new BasicPropertySet();
                                    t.getPropertyOverrides().put(pe.getKey(), ps);
                                }
                                ps.set(TagAttribute.PermissionModel, newModel);
                            }
                        }
                    }
                }
            }
            
            // The base store finishes UDT handling on the top-level results before they are
            // returned.
            updateUDTsForLoadedTags(retList);
            
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Internal tag store loaded %d tags in %d ms", tagDefLookup.size(), System.currentTimeMillis() - startTime));
            }
            return retList;
        }
        // Returned when no tag rows were read, so callers get null rather than an empty list.
        return null;
    }
    
    
    /**
     * Sentinel for ids with no definition, because a Guava LoadingCache cannot store null values.
     */
    private static final TagDefinition NULL_CACHE_VAL = new TagDefinition();
    
    
    /**
     * Definitions stay cached for at most 30 seconds after loading and may be collected earlier
     * under memory pressure; keys must be LongEntityId instances, since the loader casts them.
     */
    LoadingCache<EntityId, TagDefinition> definitionCache = CacheBuilder.newBuilder().softValues().expireAfterWrite(30, TimeUnit.SECONDS).build(new CacheLoader<EntityId,TagDefinition>(){

        @Override
        public TagDefinition load(EntityId from) throws Exception {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Loading tag definition from database into cache for id '%s'.", from));
            }
            
            // Loads one tag through the same path as reloads; only rows without an owner reach the
            // returned list, so a member's id yields no definition here.
            List<TagStoreObject<TagConfig>> tags = loadTags(Arrays.asList(((LongEntityId)from).getId()));
            
            TagDefinition ret = tags.size() > 0 ? (TagDefinition) tags.get(0).getEntity().getDefinition() : null;
            // A missing definition is cached as the sentinel, which getDefinition turns back into
            // null.
            return ret == null ? NULL_CACHE_VAL : ret;
        }
        
    });
    
    
    @Override
    public TagDefinition getDefinition(EntityId id) {
        if (id == null) {
            return null;
        }
        
        if (getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("Retrieving full definition for id %s", id));
        }

        TagDefinition ret = null;
        try {
            // Loading errors are logged and leave ret null, so the caller sees a missing
            // definition.
            ret = definitionCache.get(id);
        } catch (ExecutionException e) {
            log.error(String.format("Error loading tag definition for id '%s'", id), e);
        }
        // The sentinel is removed at once so a tag created later is not hidden by a cached miss.
        if (ret == NULL_CACHE_VAL) {
            definitionCache.invalidate(id);
            return null;
        }
        
        return ret;
    }

    public void precacheDefinitions(List<EntityId> ids) {
        // A null list or one holding a single id returns without loading anything.
        if (ids == null || ids.size() == 1) {
            return;
        }
        
        List<EntityId> toLoad = new ArrayList<EntityId>(ids.size());
        for(EntityId id : ids) {
            // Counts ids not yet cached; when all are cached, no database work happens.
            if (definitionCache.getIfPresent(id) == null) {
                toLoad.add(id);
            }
        }
        if (getLogger().isDebugEnabled() && toLoad.size() > 0) {
            getLogger().debug(String.format("Precaching tag definitions for %d out of %d tags.", toLoad.size(), ids.size()));
        }
        // When any id is missing, the whole list is loaded in one loadTags call, and results are
        // stored only when they line up with the ids by position.
        List<TagDefinition> defs = toLoad.size() == 0 ? null : getDefinitions(ids);
        if (defs != null && defs.size() == ids.size()) {
            for(int i=0; i < defs.size(); i++) {
                TagDefinition def = defs.get(i);
                if (def != null) {
                    definitionCache.put(ids.get(i), def);
                }
            }
        }
    }

    public List<TagDefinition> getDefinitions(List<EntityId> ids) {
        // Database ids are passed to loadTags in request order, and results are matched back to
        // request positions by entity id.
        List<Long> lids = new ArrayList<Long>(ids.size());
        for(EntityId id : ids) {
            lids.add(getDBId(id));
        }
        List<TagStoreObject<TagConfig>> tsos =  loadTags(lids);
        TagDefinition[] ret = new TagDefinition[ids.size()];
        // A duplicate id keeps its last position, and ids with no loaded definition stay null in
        // the returned list.
        Map<EntityId, Integer> posMap = new HashMap<EntityId, Integer>();
        for(int i=0; i < ids.size(); i++) {
            posMap.put(ids.get(i), i);
        }
        
        for(TagStoreObject<TagConfig> tso : tsos) {
            Integer pos = posMap.get(tso.getId());
            if (pos != null) {
                ret[pos] = (TagDefinition) tso.getEntity().getDefinition();
            }
        }
        return Arrays.asList(ret);
    }

    public TagValue getProperty(EntityId id, TagProp prop) {
        if (getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("Retrieving property value for property '%s' on id %s", prop, id));
        }
        
        // Reads through the cached definition, so a value can lag up to the cache expiry behind
        // the database unless the entry was invalidated.
        Tag tag = getDefinition(id);
        
        return tag == null ? null : tag.getAttribute(prop);
    }

    /**
     * Receives value writes pushed by the master; its protocol name includes the provider id so
     * each provider has its own channel.
     */
    protected class TagValueRedundancyMessageListener implements MessageReceiver {
        private final String protocol;

        public TagValueRedundancyMessageListener(Long providerId) {
            protocol = "TPV_W_" + providerId.toString();
        }

        public String getProtocol() {
            return protocol;
        }

        @Override
        public Serializable receiveCall(Serializable msg) throws Exception {
            // Only a node that is not master stores the received list, with forceReload so its
            // running tags pick up the values; it always answers TRUE.
            if (!getGatewayContext().getRedundancyManager().isMaster()) {
                internalStoreTagValues((List<TagPropertyValue>)msg, true);
            }
            return Boolean.TRUE;
        }
    }

    /**
     * Backup-side tracker of writes awaiting the master: pending writes are remembered until the
     * master either stores them or sends its marker on a full sync, which reverts them.
     */
    protected class TagValueRTStateProvider implements RuntimeStateProvider {

        private final String tp_runtime_prov_id;
        private final String MASTER_TOKEN = "MASTER_FULLSTATE";

        /**
         * Keyed by the write's HashKey, so a later write with the same key replaces an earlier one
         * and only the latest pending write per key is kept.
         */
        private final Map<TagPropertyValue.HashKey, TagPropertyValue> changes = new HashMap<TagPropertyValue.HashKey, TagPropertyValue>();

        public TagValueRTStateProvider(Long providerId) {
            tp_runtime_prov_id = "TAGVAL_RT_" + providerId.toString();
        }

        protected boolean isMaster() {
            return getGatewayContext().getRedundancyManager().isMaster();
        }

        public void postValueUpdates(List<TagPropertyValue> values) {
            //detect master condition
            if (isMaster()) {
                //if we are master we shouldn't be doing this at all.
                return;
            }

            //remember the pending changes so that they can be reverted on a full sync from the master
            synchronized (changes) {
                // Writes are recorded under the lock before being posted, so a full state request
                // on this node sees every posted change.
                for (TagPropertyValue v : values) {
                    changes.put(new TagPropertyValue.HashKey(v), v);
                }
            }

            // The write list goes to the runtime state manager under this provider's id; the
            // master receives it in updateState.
            getGatewayContext().getRedundancyManager().getRuntimeStateManager().postRuntimeUpdate(tp_runtime_prov_id, (Serializable) values);
        }


        @Override
        public String getId() {
            return tp_runtime_prov_id;
        }

        @Override
        public Serializable getFullState() {
            // The master sends a marker instead of data, since it has no pending changes of its
            // own.
            if (isMaster()) {
                return MASTER_TOKEN;
            }

            //check this, since it is the backup that is calling it....
            ArrayList<TagPropertyValue> list;
            // The backup sends a copy of its pending writes, taken under the lock.
            synchronized (changes) {
                list = new ArrayList<TagPropertyValue>(changes.values());
            }
            return list;
        }

        @Override
        public void setFullState(Serializable state) {
            // Receiving the marker clears pending writes and reloads their tags; a master
            // receiving a list stores it and reloads the affected tags, and a backup receiving a
            // list does nothing.
            if (TypeUtilities.equals(state, MASTER_TOKEN)) {
                //we are going to remove all of the changes, the master node doesn't have any...
                revertChanges();
            } else if (isMaster()) {
                // FIXME, DO WE NEED TO REVERT PREVIOUS CHANGES????
                //store the backup's pending changes and reload the affected entities
                internalStoreTagValues((List<TagPropertyValue>) state, true);
            }
        }

        protected void revertChanges() {
            //revert all changes up until this point
            Set<Long> toReload = new HashSet<Long>();

            // Ids are gathered and the map cleared under the lock, and the tags are reloaded from
            // the database afterward so they return to the stored state.
            synchronized (changes) {
                //if we don't have any changes, don't reload anything
                if (changes.size() == 0) {
                    return;
                }

                getLogger().debug("Reverting tag property changes due to full sync from the master.");
                for (TagPropertyValue p : changes.values()) {
                    toReload.add(getDBId(p.getId()));
                }

                //wipe it out
                changes.clear();
            }

            //reload all entities that have pending changes...
            //since we monitor differences, any changes found will trigger another update
            notifyItemsAdded(loadTags(toReload), null);
        }

        @Override
        public void updateState(Serializable update) {
            //only the master stores the updates posted by the backup
            if (isMaster()) {
                // Only the master stores updates, and only when the update is a list.
                if (update instanceof List) {
                    List<TagPropertyValue> updateList = (List<TagPropertyValue>) update;
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug(String.format("Received update of %d tag property values from backup through runtime system. Values: %s", updateList.size(), update));
                    }
                    // Stored with forceReload so the master's running tags take on the backup's
                    // writes.
                    internalStoreTagValues(updateList, true);
                }
            }
        }
    }
    
    /**
     * Holds the prepared statements for inserting alarms and their properties on one connection;
     * call init, add rows, then finish to flush the batches, and close in a finally block.
     */
    protected class AlarmInsertOperation {
        BatchStatement alarmStmt = null;
        BatchStatement alarmPropStmt = null;
        PreparedStatement alarmSeqStmt = null;
        
        public void init(Connection conn) throws SQLException {
            
            // Alarm ids come from the sequence attached to AlertStateRecord.Id.
            alarmSeqStmt = conn.prepareStatement("SELECT NEXT VALUE FOR " + AlertStateRecord.Id.getSeqName() + " FROM DUAL");
            alarmStmt = new BatchStatement(conn.prepareStatement(String.format("INSERT INTO SQLTAGALARMS(%s,TAGID,NAME,PATH) VALUES(?,?,?,?)",
                    TagAlarmRecord.Id.getColumnName())), 0);
            alarmPropStmt = new BatchStatement(conn.prepareStatement("INSERT INTO SQLTAGALARMPROP(ALARMID,TAGID,NAME,INTVAL,STRVAL,DOUBLEVAL,BINDTYPE) VALUES(?,?,?,?,?,?,?)"));
        }

        public void finish() throws SQLException {
            alarmStmt.finish();
            alarmPropStmt.finish();
        }

        /**
         * Closing is skipped when init never created the alarm statement, so close after a failed
         * or missing init is harmless.
         */
        public void close() {
            if (alarmStmt != null) {
                DBUtilities.close(alarmSeqStmt);
                alarmPropStmt.close();
                alarmStmt.close();
            }
        }
    }

    //Class used to hold our db stmt state and handle closing
    protected class TagInsertOperation {
        /**
         * True only when init opened the connection itself; closeAll closes it then, and leaves a
         * borrowed session connection open.
         */
        boolean ourConn = false; //if false we don't own this connection...
        Connection conn = null;

        BatchStatement tagStmt = null;
        BatchStatement propStmt = null;
        BatchStatement permStmt = null;
        BatchStatement scriptStmt = null;
        
        PreparedStatement seqStmt = null;
        //alarm op
        AlarmInsertOperation alarmOp = null;
      
        public TagInsertOperation() {}
        
        /**
         * Opens a new local database connection owned by this operation; addTags uses this form
         * and commits through commit.
         */
        public void init() throws Exception {
            init(getGatewayContext().getLocalDBInterface().getConnection(), true);
        }

        /**
         * Borrows a connection; callers such as modifyComplexTag call finish and leave the commit
         * to the owning session.
         */
        public void init(Connection conn) throws Exception {
            init(conn, false);
        }

        protected void init(Connection conn, boolean ours) throws Exception {
            ourConn = ours;
            this.conn = conn;
            // Manual commit and serializable isolation are set on the connection, including a
            // borrowed one, which keeps that setting afterward.
            conn.setAutoCommit(false);
            conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

            //OUT PREPPED STATEMENTS FOR TAG INSERT
            seqStmt = conn.prepareStatement("SELECT NEXT VALUE FOR " + TagRecord.Id.getSeqName() + " FROM DUAL");
            // Column order here must match the binding order in insertTagShallow,
            // addPropertyToBatch, addEventScriptToStatement and insertTagPermissions.
            tagStmt = new BatchStatement(conn.prepareStatement("INSERT INTO SQLTAG(SQLTAG_ID,ProviderId,OwnerId,Name,Path,Enabled,TagType,DataType,AccessRights,Scanclass) VALUES(?,?,?,?,?,?,?,?,?,?)"), 0);
            propStmt = new BatchStatement(conn.prepareStatement("INSERT INTO SQLTAGPROP(TAGID,NAME,INTVAL,STRVAL,DOUBLEVAL,DataType,Path,IsCustom) VALUES(?,?,?,?,?,?,?,?)"));
            scriptStmt = new BatchStatement(conn.prepareStatement("INSERT INTO SQLTagEventScripts(TagId, EventId, Script, Enabled, Path) VALUES(?,?,?,?,?)"));
            permStmt = new BatchStatement(conn.prepareStatement("INSERT INTO TAGPERMISSIONRECORD(TAGID,ROLENAME,HASRWACCESS,Path) VALUES(?,?,?,?)"));
            alarmOp = new AlarmInsertOperation();
            alarmOp.init(conn);
        }

        /**
         * Flushes every batch, including the nested alarm operation, without committing.
         */
        public void finish() throws Exception {
            //OUT PREPPED STATEMENTS FOR TAG INSERT
            tagStmt.finish();
            propStmt.finish();
            permStmt.finish();
            scriptStmt.finish();
            alarmOp.finish();
        }
        
        /**
         * finish must run before the connection commit so rows still held in batches are included.
         */
        public void commit() throws Exception {
            finish();
            conn.commit();
        }
        
        public void rollback() {
            DBUtilities.rollback(conn);
        }
        
        /**
         * Closes statements in every case and the connection only when this operation owns it.
         */
        public void closeAll() {
            DBUtilities.close(seqStmt);
                //OUT PREPPED STATEMENTS FOR TAG INSERT
                    tagStmt.close();
                    propStmt.close();
                    permStmt.close();
                    scriptStmt.close();
                    alarmOp.close();
            if (ourConn) {
                DBUtilities.close(conn);
            }
        }
    }

    /**
     * Converts legacy alert settings into alarm rows: property rows whose name starts with "Alert"
     * are grouped by tag id and override UID, alert state rows are added to matching groups, and
     * each group's built configuration is inserted as alarms.
     */
    protected void upgradeAlerts() throws SQLException {
        //read the OG mode tag prop
        //read the alert state
        //build the full config
        //add it to the action
        Map<Multikey, LegacyAlertInfo> legacyAlerts = new HashMap<Multikey, LegacyAlertInfo>();

        //collect the modes
        SQuery<TagPropertyRecord> tagPropQuery = new SQuery<TagPropertyRecord>(TagPropertyRecord.META).like(TagPropertyRecord.Name, "Alert%");
        List<TagPropertyRecord> alarmTagModes = getGatewayContext().getLocalPersistenceInterface().query(tagPropQuery);
        // Rows whose name does not map to a TagProp are skipped.
        for (TagPropertyRecord tpr : alarmTagModes) {
            TagProp prop = tpr.getTagProp();
            if (tpr.getTagProp() != null) {
                Long tagid = tpr.getTagID();
                String overridePath = tpr.getOverrideUID();
                // The key pairs tag id and override path, so the same tag's root and override
                // alerts build separate configurations.
                Multikey key = new Multikey(tagid, overridePath);
                LegacyAlertInfo info = legacyAlerts.get(key);
                if (info == null) {
                    info = new LegacyAlertInfo(tagid, overridePath);
                    legacyAlerts.put(key, info);
                }
                info.addProperty(prop, tpr.getLikelyValue());
            }
        }
        alarmTagModes = null;
        
        //now for the collect, the alerts
        List<AlertStateRecord> alertRecords = getGatewayContext().getLocalPersistenceInterface().query(new SQuery<AlertStateRecord>(AlertStateRecord.META));
        for (AlertStateRecord r : alertRecords) {
            AlarmState state = r.getAlertState();
            Multikey key = new Multikey(r.getTagID(), r.getOverrideUID());
            LegacyAlertInfo info = legacyAlerts.get(key);
            // States with no matching group of alert properties are dropped.
            if (info != null) {
                info.addState(state);
            }
        }
        alertRecords = null;

        //now go through and build the alarm, config for each info
        AlarmInsertOperation op = new AlarmInsertOperation();
        PersistenceSession session = getGatewayContext().getLocalPersistenceInterface().getSession();
        try {
            // Alarms are inserted through an alarm operation on the session's connection; finish
            // flushes the batches and close always releases the statements.
            op.init(session.getJdbcConnection());
            for (LegacyAlertInfo alert : legacyAlerts.values()) {
                AlarmConfiguration config = alert.buildConfig();
                if (config != null) {
                    // Groups whose configuration builds to null insert nothing.
                    insertTagAlarmConfig(alert.getTagId(), config.getDefinitions(), alert.getOverridePath(), op);
                }
            }
            op.finish();
        } finally {
            op.close();
            session.close();
        }
    }
    
    /**
     * Finds tags sharing provider, name, path, owner and type, keeps the one with the highest id
     * in each group, and deletes the others together with their direct children.
     */
    protected void deleteDuplicateTags() throws Exception {
        long start = System.currentTimeMillis();
        Connection conn = getGatewayContext().getLocalDBInterface().getConnection();
        // Groups are ordered by owner id descending, which only changes the order in which ids are
        // gathered.
        String selectDups = "select name,path, ownerid, providerid, tagtype from sqltag group by providerid,name,path,ownerid,tagtype having count(*)>1 order by ownerid desc";
        // SQL "path=?" never matches NULL, so a flag in the second parameter selects "path is
        // null" instead; ids are sorted descending so the first row is the highest.
        String selectIds = "select sqltag_id from sqltag where name=? and ((1=? and path is null) or path=?) and ownerid=? and providerid=? and tagtype=? order by sqltag_id desc";
        // Only one level of children is gathered for each removed tag; deeper descendants are not.
        String selectChildIds = "select sqltag_id from sqltag where ownerid=?";
        
        Statement stmt = null;
        PreparedStatement idStmt = null;
        PreparedStatement subStmt = null;
        ResultSet rs = null;
        
        Set<EntityId> toDelete = new HashSet<EntityId>();
        try {
            stmt = conn.createStatement();
            idStmt = conn.prepareStatement(selectIds);
            subStmt = conn.prepareStatement(selectChildIds);
            rs = stmt.executeQuery(selectDups);
                      
            //now get all IDs matching these dups where the id is not the largest
            //this means that we will delete all children as well
            
            while (rs.next()) {
                int inCol = 1;
                int outCol = 1;
                idStmt.setString(outCol++, rs.getString(inCol++));
                String path = rs.getString(inCol++);
                // A null path sets the flag to 1 and binds NULL; otherwise the flag is 0 and the
                // path is compared.
                if (path == null) {
                    idStmt.setInt(outCol++, 1);
                    idStmt.setNull(outCol++, Types.VARCHAR);
                } else {
                    idStmt.setInt(outCol++, 0);
                    idStmt.setString(outCol++, path);
                }
                idStmt.setLong(outCol++, rs.getLong(inCol++));
                idStmt.setLong(outCol++, rs.getLong(inCol++));
                idStmt.setString(outCol++, rs.getString(inCol++));
                
                ResultSet idRs = idStmt.executeQuery();
                // The first row, the highest id, is consumed and kept; every later row is marked
                // for deletion. For example, ids 15, 12 and 10 keep 15 and delete 12 and 10 plus
                // the rows they own.
                if (idRs.next()) {
                    while(idRs.next()) {
                        Long val = idRs.getLong(1);
                        if (val != null) {
                            toDelete.add(new LongEntityId(val));
                                
                            //get child ids       
                            subStmt.setLong(1, val);
                            // Rows owned by a duplicate are removed with it so they are not left
                            // pointing at a deleted owner.
                            ResultSet subRs = subStmt.executeQuery();
                            while (subRs.next()) {
                                Long subVal = subRs.getLong(1);
                                if (subVal != null) {
                                    toDelete.add(new LongEntityId(subVal));
                                }
                            }
                            DBUtilities.close(subRs);
                        }
                    }
                }
                DBUtilities.close(idRs);
            }    
        } finally {
            DBUtilities.close(rs);
            DBUtilities.close(stmt);
            DBUtilities.close(idStmt);
            DBUtilities.close(subStmt);
            // The detection connection is closed before any delete starts; deletion runs on its
            // own session.
            DBUtilities.close(conn);
        }
        log.info("Duplicate Detection took: " + FormatUtil.formatDurationSince(start));
        log.info(String.format("Delete duplicates will deleted %d tags.", toDelete.size()));
        
        start = System.currentTimeMillis();
        // Nothing is deleted when no duplicates were found; otherwise all collected ids go in one
        // session, rolled back and rethrown on failure, which also aborts startup.
        if (toDelete.size() > 0) {
            PersistenceSession session = null;
            try {
                session = getGatewayContext().getLocalPersistenceInterface().getSession();
                deleteTagsBatch(session, toDelete, null);
                session.commit();
                log.info("Duplicate delete finished in : " + FormatUtil.formatDurationSince(start));
            } catch (Exception e) {
                log.error("Error deleting tags", e);
                if (session != null) {
                    session.rollback();
                }
                throw e;
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        }
    }
}
