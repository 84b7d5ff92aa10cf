/*
 * Persists one tag provider's tag configurations and tag groups as local persistence records, and
 * keeps a redundancy version token in a per-provider info record. Public save and delete calls go
 * through the sync field. The constructor's independent synchronizer only writes locally, while
 * startup swaps in a redundancy-aware one. That one also writes locally, then collects the changes
 * in a ChangeSet, bumps the version and requests a sync. A peer then pulls a partial or full
 * ChangeSet and applies it through saveInternal and deleteInternal, which also reload or delete
 * the running tags of the provider. startup should run first, because the version token and its
 * saving depend on the info record it loads.
 */
package com.garvozo.ignition.gateway.tags.config.storage.internaljson;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.OpcDataMode;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.CommonTagGroupProperties;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.OpcTagGroupProperties;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.AbstractSynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.DelegatingRoleAwareSynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.SynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.tags.TagProviderImpl;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.UdtConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.storage.DeletionDescriptor;
import com.garvozo.ignition.gateway.tags.config.storage.TagStorageManager;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.jetty.util.StringUtil;

import fenmevik.dataset.SQuery;

/**
 * Storage manager for a single provider, identified by providerId in every record query and by
 * providerName for logging and tag provider lookup; the inner synchronizer classes reach its
 * fields and helpers through InternalJsonStorageManager.this.
 */
public class InternalJsonStorageManager implements TagStorageManager {

    LoggerEx logger;
    GatewayContext context;
    /**
     * Target of save and delete: an independent synchronizer from the constructor, replaced by a
     * registered redundant one in startup, and set to null by shutdown.
     */
    RedundancySynchronizer sync;
    long providerId;
    String providerName;
    /**
     * Info record whose key is providerId and which holds the redundancy version token; it stays
     * null until startup finds or creates it, or if startup failed.
     */
    InternalJsonStorageInfoRecord storageProps;


    public InternalJsonStorageManager(GatewayContext context, long providerId, String providerName) {
        // The logger name is the storage logger name plus ".internaljson", and every message
        // carries the provider name as MDC context.
        this.logger = LoggerEx.newBuilder()
                .mdcContext("provider", providerName)
                .build(TagLoggers.STORAGE.getName() + ".internaljson");

        this.context = context;
        this.providerId = providerId;
        this.providerName = providerName;
        // This first synchronizer is never registered with the redundancy manager, so changes made
        // before startup are only written locally and never queued for a peer.
        this.sync = new IndependantTagSynchronizationProvider(context, "tagprovider-" + providerName);
    }

    // gets the current redundancy version token, stores a new version if one hasn't been set already
    protected VersionToken getRedundancyVersion() {
        // storage settings are missing if startup did not load them
        if (storageProps == null) {
            // The random token is not stored, so each call made before the record is loaded
            // returns a different token.
            logger.warn("Provider settings not correctly loaded, generating random version for state.");
            return VersionToken.newToken();
        }

        VersionToken version = storageProps.getVersion();
        // A record that was created without a token gets one here, and it is saved at once so that
        // later calls and restarts return the same token.
        if (version == null) {
            logger.infof("Redundancy version token not set for provider '%s', will initialize to system version.",
                    providerName);
            version = VersionToken.newToken();
            saveVersion(version);
        }

        return version;
    }

    // saves the redundancy version token to the database
    protected void saveVersion(VersionToken version) {
        // Precondition: storageProps must already be loaded; besides getRedundancyVersion, the
        // redundant synchronizer's setVersion also calls this, including with null when a full
        // state fails to apply.
        storageProps.setVersion(version);
        context.getLocalPersistenceInterface().save(storageProps);
        logger.debugf("[%s] Saved redundancy version: %s", providerName, version);
    }


    @Override
    public void startup() throws Exception {
        try {
            // The schema is updated before the find, so the info table matches the record meta
            // when it is first read.
            context.getSchemaUpdater().updatePersistentRecords(InternalJsonStorageInfoRecord.META);
            storageProps = context.getPersistenceInterface().find(InternalJsonStorageInfoRecord.META, providerId);
            // A missing info record marks this provider's first start, and that is the only case
            // in which default tag groups are created.
            if (storageProps == null) {
                // first start of this provider: create the info record and default tag groups
                storageProps = context.getPersistenceInterface().createNew(InternalJsonStorageInfoRecord.META);
                storageProps.setLong(InternalJsonStorageInfoRecord.Id, providerId);
                context.getPersistenceInterface().save(storageProps);

                createDefaultTagGroups();
            }
        } catch (Exception e) {
            // Failures are only logged and startup goes on, so storageProps may stay null and
            // getRedundancyVersion then falls back to unsaved random tokens.
            logger.error("Error initializing tag storage properties.", e);
        }

        // replace the initial synchronizer with the redundancy-aware one
        sync = new RedundantTagSynchronizationProvider(context, "tagstore-" + providerName);
        // Registering lets the redundancy manager call this synchronizer's pull and apply methods;
        // shutdown unregisters it by its "tagstore-" id.
        context.getRedundancyManager().registerSynchronizedStateProvider(sync);

        // Besides logging, this call creates and saves a version token if the loaded record has
        // none.
        logger.debugf("Storage manager started for '%s', current version=%s", providerName, getRedundancyVersion());
    }

    // creates default tag group configurations if the provider has none
    protected void createDefaultTagGroups() {
        try {
            // Any existing group of this provider, whatever its name, suppresses both defaults.
            List<TagGroupRecord> tagGroups = context.getLocalPersistenceInterface().query(
                    new SQuery<>(TagGroupRecord.META)
                            .eq(TagGroupRecord.ProviderId, providerId));

            if (tagGroups.isEmpty()) {
                createDefaultTagGroup("Default",
                        CommonTagGroupProperties.Rate.getDefaultValue());
                // Only the rate differs between the two default groups; 10000 is passed through as
                // the Rate property value.
                createDefaultTagGroup("Default Historical", 10000);
            }
        } catch (Exception e) {
            logger.error("Error generating default tag groups.", e);
        }
    }

    // creates default tag group configuration with the given name and rate
    // all other settings have default values
    private void createDefaultTagGroup(String name, int defaultRate) {
        // Looking the group up by name and provider first means a repeated call does not create a
        // duplicate group.
        TagGroupRecord rec = context.getLocalPersistenceInterface().queryOne(
                new SQuery<>(TagGroupRecord.META)
                        .eq(TagGroupRecord.Name, name)
                        .eq(TagGroupRecord.ProviderId, providerId));

        if (rec == null) {
            rec = context.getLocalPersistenceInterface().createNew(TagGroupRecord.META);
            rec.setProviderId(providerId);
            // Every common and OPC group property is set to its declared default here, except the
            // name and the rate passed in.
            PropertySet config = new BasicPropertySet();

            // set all the default values for common/opc properties
            config.set(CommonTagGroupProperties.Name, name);
            config.set(CommonTagGroupProperties.Mode,
                    CommonTagGroupProperties.Mode.getDefaultValue());
            config.set(CommonTagGroupProperties.Rate, defaultRate);
            config.set(CommonTagGroupProperties.OneShot, CommonTagGroupProperties.OneShot.getDefaultValue());
            config.set(OpcTagGroupProperties.OPC_DATA_MODE, OpcTagGroupProperties.OPC_DATA_MODE.getDefaultValue());
            config.set(OpcTagGroupProperties.ReadAfterWrite, OpcTagGroupProperties.ReadAfterWrite.getDefaultValue());
            config.set(OpcTagGroupProperties.OptimisticWrites, OpcTagGroupProperties.OptimisticWrites.getDefaultValue());
            config.set(OpcTagGroupProperties.OptimisticWriteTimeoutMS,
                    OpcTagGroupProperties.OptimisticWriteTimeoutMS.getDefaultValue());

            // write config to record
            rec.fromConfig(new TagGroupConfiguration(config));

            // generate UUID and save changes
            rec.setString(TagGroupRecord.Uuid, UUID.randomUUID().toString());
            // The record gets a random UUID string in its Uuid column before it is saved.
            context.getLocalPersistenceInterface().save(rec);
        }
    }

    @Override
    public void shutdown() {
        // Unregistering uses the synchronizer's id, and clearing the field afterwards makes a
        // second shutdown call do nothing.
        if (sync != null) {
            context.getRedundancyManager().unregisterSynchronizedStateProvider(sync.getId());
            sync = null;
        }
    }

    @Override
    public void save(List<TagConfigDefinition> nodes) throws Exception {
        // A null or empty list returns before the synchronizer, so it neither writes anything nor
        // bumps the redundancy version.
        if (nodes == null || nodes.isEmpty())
            return;

        sync.processChanges(nodes);
    }

    @Override
    public void delete(List<DeletionDescriptor> targets) throws Exception {
        // Unlike save there is no empty check here; the synchronizer receives the list as given.
        sync.processDeletions(targets);
    }

    // deletes given tag configurations from the configuration tree
    // all children of a node will also be deleted
    protected void deleteInternal(Collection<DeletionDescriptor> deletions) {
        // This overload opens and closes its own session; errors are logged and not rethrown, so
        // callers of delete do not see failures.
        try (PersistenceSession session = context.getLocalPersistenceInterface().getSession()) {
            deleteInternal(session, deletions);
        } catch (Exception e) {
            logger.error("Error executing tag deletions.", e);
        }
    }

    // deletes given tag configurations from the given session configuration tree
    // all children of a node will also be deleted
    protected void deleteInternal(PersistenceSession session, //NOSONAR - complexity
                                  Collection<DeletionDescriptor> deletions) throws Exception {
        // Three statements run in a fixed order, folder contents first, then UDT members, then
        // exact ids, and one commit covers them all.
        long start = System.currentTimeMillis();
        Connection connection = session.getJdbcConnection();
        // group the descriptors by the kind of delete statement they need,
        // so each group can be executed as a single batch
        List<DeletionDescriptor> directIds = new ArrayList<>();
        List<DeletionDescriptor> memberIds = new ArrayList<>();
        List<DeletionDescriptor> folderIds = new ArrayList<>();
        // For example, a Tag-scope descriptor with a member id lands only in memberIds; a Folder
        // descriptor lands in both directIds and folderIds; any other descriptor lands only in
        // directIds.
        for (DeletionDescriptor d: deletions) {
            DeletionDescriptor.Scope scope = d.getScope();
            if (d.getScope() == DeletionDescriptor.Scope.Tag && d.getId().isMember()) {
                memberIds.add(d);
            } else {
                directIds.add(d);
            }

            // folders are also deleted directly, plus everything inside them
            if (scope == DeletionDescriptor.Scope.Folder ||
                    scope == DeletionDescriptor.Scope.InheritedFolder) {
                folderIds.add(d);
            }
        }

        // delete all records whose folder is one of the deleted folders
        if (!folderIds.isEmpty()) {
            // This matches records whose FolderId column equals the folder id string, and it runs
            // once per folder descriptor as one batch.
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " +
                    TagConfigurationRecord.META.getTableName() + " WHERE " +
                    TagConfigurationRecord.FolderId.getColumnName() + " = ?")) {
                for (DeletionDescriptor d: folderIds) {
                    ps.setString(1, d.getId().toString());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }

        // delete udt members: any record whose id contains the member id
        if (!memberIds.isEmpty()) {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " +
                    TagConfigurationRecord.META.getTableName() + " WHERE " +
                    TagConfigurationRecord.Id.getColumnName()+ " like ?")) {
                for (DeletionDescriptor d: memberIds) {
                    // A member id that prints as X becomes the pattern "%X%", which matches every
                    // Id value containing X anywhere.
                    ps.setString(1, String.format("%s%s%s", "%", d.getId().getMemberId().toString(), "%"));
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }

        // finally delete all records matched by exact id
        if (!directIds.isEmpty()) {
            // Exact-id deletes cover the folder records themselves and every non-member tag or
            // UDT.
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " +
                    TagConfigurationRecord.META.getTableName() + " WHERE " +
                    TagConfigurationRecord.Id.getColumnName()+ " = ?")) {
                for (DeletionDescriptor d: directIds) {
                    ps.setString(1, d.getId().toString());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }
        // Nothing is committed if any batch throws, because the exception leaves before this line.
        session.commit();

        // The counts are descriptor list sizes, not numbers of deleted rows.
        logger.debugf("Deleted %d folders, %d inherited tags, %d root object in %s",
                folderIds.size(), memberIds.size(), directIds.size(),
                FormatUtil.formatDurationSince(start));
    }

    // deletes all tags in current provider if they exist
    protected void deleteAllInternal() throws Exception {
        long start = System.currentTimeMillis();
        int res = 0;

        // Unlike deleteInternal, errors here are not caught, so applyFullState sees them and can
        // fall back to a new sync request.
        try (PersistenceSession session = context.getLocalPersistenceInterface().getSession();
             Connection c = session.getJdbcConnection()) {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " +
                    TagConfigurationRecord.META.getTableName() + " WHERE " +
                    TagConfigurationRecord.ProviderId.getColumnName() + " = ?")) {
                // Every configuration record of this provider is matched, whatever its folder or
                // parent.
                ps.setLong(1, providerId);
                // res holds the number of deleted rows, which is only logged.
                res = ps.executeUpdate();
            }

            session.commit();
        }
        logger.debugf("Deleted all tags (%d objects) in provider %s in %s",
                res, providerName, FormatUtil.formatDurationSince(start));
    }


    // saves the given configurations to the configuration tree
    // when notify is set, the running tags of the provider are reloaded afterwards;
    // isFull is passed on to the reload to mark the configurations as the complete tag set
    protected void saveInternal(Collection<TagConfigDefinition> definitions,
                                boolean notify, boolean isFull) {
        // Errors are logged and swallowed, and because the reload follows the commit in
        // saveInternalOrThrow, a failed save also skips the reload.
        try {
            saveInternalOrThrow(definitions, notify, isFull);
        } catch (Exception e) {
            logger.error("Errror storing tag changes.", e);
        }
    }

    // same as saveInternal, but passes any error on to the caller
    private void saveInternalOrThrow(Collection<TagConfigDefinition> definitions,
                                     boolean notify, boolean isFull) throws Exception {
        long start = System.currentTimeMillis();
        try (PersistenceSession session = context.getLocalPersistenceInterface().getSession()) {
            // Every definition, with its UDT members through recursion, is written in one session
            // and committed once.
            definitions.forEach(n -> saveInternal(session, n));
            session.commit();
        }
        logger.debugf("Stored %d tags in %s",
                definitions.size(), FormatUtil.formatDurationSince(start));

        if (notify) {
            // The collection is copied into a list for the reload call; with isFull set, the
            // reload is told the list is the whole tag set.
            forceTagReload(new ArrayList<>(definitions), isFull);
        }
    }

    // saves the given definition to a single tag configuration record in the given session
    // and recursively saves all udt members
    protected void saveInternal(PersistenceSession session, TagConfigDefinition node) {
        // new nodes get a fresh id; existing ids reuse their record or create one if missing
        TagConfigurationRecord record = null;
        // The new id is set on the node itself, so the caller's definition carries the id its
        // record was created with.
        if (node.getId() == null) {
            node.setId(NodeId.newId());
            String idStr = node.getId().toString();
            record = session.create(TagConfigurationRecord.META, idStr);
            logger.tracef("Creating settings record for new tag id '%s'", idStr);
        } else {
            String idStr = node.getId().toString();
            // A known id with no stored record still gets a record, so a definition received from
            // a peer can be stored under its own id.
            record = session.find(TagConfigurationRecord.META, idStr);
            if (record == null) {
                logger.tracef("Creating settings record for tag id '%s'", idStr);
                record = session.create(TagConfigurationRecord.META, idStr);
            }
        }

        // save tag configuration to record
        record.fromDefinition(providerId, node);

        // also save each member recursively
        if (node instanceof UdtConfigDefinition) {
            ((UdtConfigDefinition)node).getMembers()
                    .forEach(d -> saveInternal(session, d));
        }
    }

    // loads the tag configurations of this provider, attaching udt members to their parent udt
    // permission models are upgraded in place
    @Override
    public List<TagConfigDefinition> loadTags() {
        // Ascending Id order is relied on so that each UDT is met before its members; a member met
        // before its UDT is skipped with a warning.
        List<TagConfigurationRecord> recs = context.getPersistenceInterface().query(
                new SQuery<>(TagConfigurationRecord.META)
                .eq(TagConfigurationRecord.ProviderId, providerId)
                .ascending(TagConfigurationRecord.Id));

        List<TagConfigDefinition> ret = new ArrayList<>();
        // UDTs are indexed by entity id, the same value a member id returns from getEntityId,
        // which links members to their parent.
        Map<Serializable, UdtConfigDefinition> udtObjects = new HashMap<>();

        for (TagConfigurationRecord r : recs) {
            try {
                TagConfigDefinition def = r.toDefinition();

                if (def instanceof UdtConfigDefinition) {
                    // perform migration in-place
                    TagPermissionsUtil.upgradePermissionModel(def.getConfig(), false);

                    // Only UDTs and plain tags go into the result list; members are reachable only
                    // through their parent UDT.
                    udtObjects.put(def.getId().getEntityId(), (UdtConfigDefinition) def);
                    ret.add(def);
                } else if (def.getId().isMember()) {
                    // Members attach to the UDT that has the same entity id.
                    UdtConfigDefinition udt = udtObjects.get(def.getId().getEntityId());
                    if (udt != null) {
                        // members count as inherited when the parent udt has a type id
                        boolean inherited = StringUtil.isNotBlank(udt.getConfig().get(WellKnownTagProps.TypeId));
                        // perform migration in-place
                        TagPermissionsUtil.upgradePermissionModel(def.getConfig(), inherited);

                        udt.addMember(def);
                    } else {
                        // An orphan member is logged and dropped, and loading continues with the
                        // next record.
                        logger.warnf("Invalid configuration type hierarchy for node '%s'. Parent entity '%s' was not found, or not loaded in the correct order.",
                                def.getId(), def.getId().getEntityId());
                    }
                } else {
                    // perform migration in-place
                    TagPermissionsUtil.upgradePermissionModel(def.getConfig(), false);

                    ret.add(def);
                }
            } catch (Throwable e) {
                // just log there was an error reading from database
                logger.error(String.format("Error loading tag definition for id '%s'", r.getId()), e);
            }
        }

        // A record that fails to convert is logged and left out, so the list can be shorter than
        // the records read.
        return ret;
    }

    // builds a node id from a database id
    protected NodeId nodeIdFor(Long dbId) {
        // Forwards the database id to NodeId.forChain.
        return NodeId.forChain(dbId);
    }

    @Override
    public void saveTagGroups(List<TagGroupConfiguration> groups) throws Exception {
        // All groups are written in one session with one commit, so an exception on any group
        // leaves all of them uncommitted.
        try (PersistenceSession session = context.getPersistenceInterface().getSession()) {
            for (TagGroupConfiguration g: groups) {
                TagGroupRecord rec = null;
                // look for the group of this provider first,
                // then for a shared group that has no provider id
                rec = session.queryOne(new SQuery<>(TagGroupRecord.META)
                        .eq(TagGroupRecord.Name, g.getName())
                        .eq(TagGroupRecord.ProviderId, providerId));

                // If a name exists only as a shared group with no provider id, that shared record
                // is updated rather than a copy being made for this provider.
                if (rec == null) {
                    rec = session.queryOne(new SQuery<>(TagGroupRecord.META)
                            .eq(TagGroupRecord.Name, g.getName())
                            .isNull(TagGroupRecord.ProviderId));
                }

                // if neither match, create new record
                if (rec == null) {
                    // A new group record is keyed by a random UUID string and tied to this
                    // provider.
                    rec = session.create(TagGroupRecord.META, UUID.randomUUID().toString());
                    rec.setProviderId(providerId);
                }

                // The record's settings are overwritten with the given configuration, whether it
                // was found or just created.
                rec.fromConfig(g);
            }
            session.commit();
        }
    }

    @Override
    public List<TagGroupConfiguration> loadTagGroups() {
        // The resolver comes from the tag manager and is used to turn each group record back into
        // a configuration.
        PropertyResolver propResolver =
                context.getTagManager().getConfigManager().getTagGroupPropertyModel();
        List<TagGroupConfiguration> ret = new ArrayList<>();
        try {
            // load provider-specific groups first
            List<TagGroupRecord> recs = context.getPersistenceInterface().query(new SQuery<>(TagGroupRecord.META)
                    .eq(TagGroupRecord.ProviderId, providerId));
            // Provider groups are added before shared ones, so a name that exists in both appears
            // twice in the result.
            recs.stream().map(r -> r.toConfig(propResolver)).forEach(ret::add);
            // now load common groups
            recs = context.getPersistenceInterface().query(new SQuery<>(TagGroupRecord.META)
                    .isNull(TagGroupRecord.ProviderId));

            recs.stream().map(r -> r.toConfig(propResolver)).forEach(ret::add);
        } catch (Exception e) {
            // On error the groups added so far are still returned, so the list may hold only the
            // provider's own groups.
            logger.error("Error loading tag group configurations.", e);
        }

        return ret;
    }

    @Override
    public List<QualityCode> deleteTagGroups(List<String> groupNames)
            throws Exception {
        // The result has one code per requested name, in the same order: Good when a record was
        // deleted, Bad_NotFound when none matched.
        List<QualityCode> ret = new ArrayList<>();
        try (PersistenceSession session = context.getPersistenceInterface().getSession()) {
            for (String g: groupNames) {
                TagGroupRecord rec = null;
                // look for the group of this provider first,
                // then for a shared group that has no provider id
                rec = session.queryOne(new SQuery<>(TagGroupRecord.META)
                        .eq(TagGroupRecord.Name, g)
                        .eq(TagGroupRecord.ProviderId, providerId));

                if (rec == null) {
                    rec = session.queryOne(new SQuery<>(TagGroupRecord.META)
                            .eq(TagGroupRecord.Name, g)
                            .isNull(TagGroupRecord.ProviderId));
                }

                // if either match, delete record
                if (rec != null) {
                    // A matched shared group, one without a provider id, is also deleted, and a
                    // name found in both places loses only this provider's record.
                    rec.deleteRecord();
                    ret.add(QualityCode.Good);
                } else {
                    ret.add(QualityCode.Bad_NotFound);
                }
            }
            // The deletions become permanent only at this commit, after every name has been
            // handled.
            session.commit();
        }
        return ret;
    }

    protected void forceTagReload(List<TagConfigDefinition> tags, boolean complete) {
        TagProvider tagProvider = context.getTagManager().getTagProvider(providerName);
        // When no provider is registered under the name, or it is another TagProvider type,
        // nothing is reloaded.
        if (tagProvider instanceof TagProviderImpl) {
            ((TagProviderImpl) tagProvider).reloadTags(tags, complete);
        }
    }


    /**
     * Pending changes sent to a peer, keyed by node id so that only the latest change per node is
     * kept; for example, modify A followed by delete A leaves just the deletion of A.
     */
    protected static class ChangeSet implements Serializable {
        /**
         * A repeated modification of the same id replaces the earlier definition.
         */
        Map<NodeId, TagConfigDefinition> configurations = new HashMap<>();
        Map<NodeId, DeletionDescriptor> deletion = new HashMap<>();

        public ChangeSet() {}

        /**
         * A modification cancels any pending deletion of the same id, and delete does the reverse.
         */
        public synchronized void modify(TagConfigDefinition config) {
            configurations.put(config.getId(), config);
            deletion.remove(config.getId());
        }

        public synchronized void delete(DeletionDescriptor desc) {
            configurations.remove(desc.getId());
            deletion.put(desc.getId(), desc);
        }

        /**
         * Drops both kinds of pending change for an id; used when the peer has already changed
         * that node.
         */
        public synchronized void cancel(NodeId id) {
            configurations.remove(id);
            deletion.remove(id);
        }

        /**
         * Returns the map's values view without locking, so it shows any later modify or delete on
         * this set.
         */
        public Collection<TagConfigDefinition> getConfigurations() {
            return configurations == null ? Collections.emptyList() : configurations.values();
        }

        public Collection<DeletionDescriptor> getDeletions() {
            return deletion == null ? Collections.emptyList() : deletion.values();
        }

        /**
         * True when at least one modification or deletion is pending.
         */
        public synchronized boolean hasChanges() {
            return (configurations != null && configurations.size() > 0)
                    || (deletion != null && deletion.size() > 0);
        }
    }

    /**
     * A synchronized state provider whose partial and full states are both ChangeSets, plus the
     * two entry points the storage manager calls for local changes.
     */
    protected interface RedundancySynchronizer extends SynchronizedStateProvider<ChangeSet,ChangeSet> {

        // Saves the given configurations and, where applicable, queues them for sync
        void processChanges(Collection<TagConfigDefinition> configs);

        // Executes the given deletions and, where applicable, queues them for sync
        void processDeletions(Collection<DeletionDescriptor> deletes);
    }

    /**
     * Delegates to an independent or a redundant synchronization provider, depending on the node role.
     */
    protected class SyncProvider extends DelegatingRoleAwareSynchronizedStateProvider<ChangeSet,ChangeSet>
            implements RedundancySynchronizer {

        /**
         * The id is passed to the delegating base and to every delegate it creates.
         */
        public SyncProvider(String id) {
            super(id);
        }

        @Override
        protected SynchronizedStateProvider<ChangeSet,ChangeSet> intantiateForRole(NodeRole role) {
            // The Independent role gets the local-only provider; every other role gets the
            // redundant one, both under this provider's id.
            if(role == NodeRole.Independent) {
                return new IndependantTagSynchronizationProvider(InternalJsonStorageManager.this.context, getId());
            } else {
                return new RedundantTagSynchronizationProvider(InternalJsonStorageManager.this.context, getId());
            }
        }

        /**
         * The cast holds because intantiateForRole only creates classes that implement
         * RedundancySynchronizer.
         */
        protected RedundancySynchronizer getRS() {
            return (RedundancySynchronizer) getDelegate();
        }

        @Override
        public void processChanges(Collection<TagConfigDefinition> configs) {
            // Both operations go to whichever delegate the base currently holds.
            getRS().processChanges(configs);
        }

        @Override
        public void processDeletions(Collection<DeletionDescriptor> deletes) {
            getRS().processDeletions(deletes);
        }
    }

    /**
     * Used for independent nodes. Just does nothing on peer sync.
     */
    protected class IndependantTagSynchronizationProvider
            extends AbstractSynchronizedStateProvider<ChangeSet,ChangeSet>
            implements RedundancySynchronizer {

        /**
         * Also the base class of the redundant provider, which reuses its local write paths
         * through super.
         */
        public IndependantTagSynchronizationProvider(
                GatewayContext context, String id) {
            super(context, id);
        }

        /**
         * Writes through saveInternal with notify and isFull both false, so no reload of running
         * tags is requested here.
         */
        @Override
        public void processChanges(Collection<TagConfigDefinition> configs) {
            // call on the outer class when making changes
            InternalJsonStorageManager.this.saveInternal(configs, false, false);
        }

        @Override
        public void processDeletions(Collection<DeletionDescriptor> deletes) {
            // call on the outer class when making changes
            InternalJsonStorageManager.this.deleteInternal(deletes);
        }

        @Override
        protected LoggerEx createLogger() {
            // derive from the manager's logger
            return InternalJsonStorageManager.this.logger.createSubLogger("redundancy");
        }

        /**
         * No state is offered to a peer, and the two apply methods below ignore incoming state.
         */
        @Override
        public State<ChangeSet> pullPartial(VersionToken version) {
            return null;
        }

        @Override
        public State<ChangeSet> pullFull() {
            return null;
        }

        @Override
        public void applyPartialState(State<ChangeSet> state) {

        }

        @Override
        public void applyFullState(State<ChangeSet> state) {

        }
    }

    /**
     * Saves changes locally and collects them in a change set that is synchronized with the peer node.
     * Changes received from the peer are applied to the local store and the running tags.
     */
    protected class RedundantTagSynchronizationProvider extends IndependantTagSynchronizationProvider {

        /**
         * Changes made locally since the last pull, or null when there are none; reads and writes
         * are guarded by this object's monitor.
         */
        ChangeSet currentSet = null;


        public RedundantTagSynchronizationProvider(
                GatewayContext context, String id) {
            super(context, id);

        }

        @Override
        public boolean isBidirectional() {
            // True, so state flows in both directions between the two nodes.
            return true;
        }

        /**
         * Check if this node is allowed to process a modify event locally.
         * Only the master or the active node may.
         */
        protected boolean isModifyAllowed() {
            // Either role is enough; otherwise processChanges and processDeletions only log a
            // debug message and change nothing.
            return isMaster() || isActive();
        }

        @Override
        protected VersionToken initializeVersion() {
            // Starts from the token stored in the info record, so a restart resumes the version
            // the node had.
            return InternalJsonStorageManager.this.getRedundancyVersion();
        }

        @Override
        protected void setVersion(VersionToken version) {
            // The base version is updated first and then stored, so the stored token matches what
            // this provider reports.
            super.setVersion(version);
            InternalJsonStorageManager.this.saveVersion(version);
        }

        @Override
        protected boolean hasChanges() {
            // Takes the same lock as the change methods, so it does not read currentSet halfway
            // through an update.
            synchronized (this) {
                return currentSet != null && currentSet.hasChanges();
            }
        }

        @Override
        protected synchronized void cancelChanges() {
            // Discards every pending local change at once.
            currentSet = null;
        }

        // drops pending local changes for nodes that the peer has changed
        protected synchronized void updateFromPeer(Collection<TagConfigDefinition> modifications,
                                                   Collection<DeletionDescriptor> deletions) {

            // For example, with a pending local modify of A, a peer change to A removes A from
            // currentSet, so the peer's change is not sent back on the next pull.
            if (currentSet != null) {
                modifications.forEach(c -> currentSet.cancel(c.getId()));
                deletions.forEach(c -> currentSet.cancel(c.getId()));
            }
        }

        @Override
        public void processChanges(Collection<TagConfigDefinition> configs) {
            // On a non-active backup nothing is saved, versioned or queued.
            if (isModifyAllowed()) {
                // call on the outer class when making changes
                super.processChanges(configs);

                // The empty check comes after the local save, so an empty list is written as
                // nothing and returns without a version bump or sync request.
                synchronized (this) {
                    if (configs == null || configs.isEmpty())
                        return;

                    if (currentSet == null) {
                        currentSet = new ChangeSet();
                    }

                    // reindex the configs to maintain order
                    int next = 0;
                    // Indices follow the iteration order of this call, so three configs get 0, 1
                    // and 2; applyPartialState sorts by them to save in the same order.
                    for (TagConfigDefinition def: configs) {
                        def.setIndex(next++);
                        currentSet.modify(def);
                    }
                }

                // The version bump and sync request happen outside the lock, after the set has
                // been updated.
                incrementVersion();
                requestSync();
            } else {
                InternalJsonStorageManager.this.logger.debugf("Attempted to process tag changes on non-active backup node.");
            }
        }

        @Override
        public void processDeletions(Collection<DeletionDescriptor> deletes) {
            // The same role check as processChanges applies; a backup that is not active ignores
            // deletions.
            if (isModifyAllowed()) {
                // call on the outer class when making changes
                super.processDeletions(deletes);

                synchronized (this) {
                    // Like processChanges, the local delete has already run before this empty
                    // check.
                    if (deletes == null || deletes.isEmpty())
                        return;

                    if (currentSet == null) {
                        currentSet = new ChangeSet();
                    }

                    // Each deletion replaces any pending modification of the same id in the set.
                    deletes.forEach(currentSet::delete);
                }

                incrementVersion();
                requestSync();
            } else {
                InternalJsonStorageManager.this.logger.debugf("Attempted to process tag changes on non-active backup node.");
            }
        }

        @Override
        public State<ChangeSet> pullPartial(VersionToken version) {
            synchronized (this) {
                // Hands the pending set over and clears it, so each change is sent once; the data
                // is null when nothing was pending, and the requested version is not consulted.
                ChangeSet ret = currentSet;
                currentSet = null;
                return new State(ret, getVersion());
            }
        }

        @Override
        public State<ChangeSet> pullFull() {
            // The full state is rebuilt from storage through loadTags, so UDT members travel
            // inside their parent UDT.
            long start = System.currentTimeMillis();
            ChangeSet ret = new ChangeSet();
            List<TagConfigDefinition> allTags = InternalJsonStorageManager.this.loadTags();
            if (allTags != null) {
                // Each loaded definition is added by id, as in a normal modification.
                allTags.forEach(ret::modify);
            }

            getLogger().debugf("Generated full tag set in '%s', returning %d objects",
                    FormatUtil.formatDurationSince(start), allTags == null ? 0 : allTags.size());

            synchronized (this) {
                // the full set replaces any pending changes; start a new version for it
                currentSet = null;
                // A new token marks the full set, and setVersion also stores it in the info
                // record.
                setVersion(VersionToken.newToken());

                return new State(ret, getVersion());
            }
        }

        @Override
        public void applyPartialState(State<ChangeSet> state) {
            // Data is null when the peer had no pending changes; then only the version is taken
            // over below.
            ChangeSet data = state.getData();
            if (data != null) {
                // Local pending changes to the same nodes are cancelled before saving, so they are
                // not sent back to the peer.
                updateFromPeer(data.getConfigurations(), data.getDeletions());

                if (!data.getConfigurations().isEmpty()) {
                    List<TagConfigDefinition> definitions = data.getConfigurations().stream()
                            .collect(Collectors.toList());
                    // Sorting by the sender's indices restores the order in which processChanges
                    // received the configurations.
                    definitions.sort(Comparator.comparingInt(TagConfigDefinition::getIndex));
                    // With notify set the running tags are reloaded, and isFull false marks this
                    // as only part of the tag set.
                    InternalJsonStorageManager.this.saveInternal(definitions, true, false);
                    getLogger().debugf("Saved %d tag configuration changes received from redundancy.",
                            data.getConfigurations().size());
                }

                if (!data.getDeletions().isEmpty()) {
                    // Stored records are deleted first; then the same descriptors remove the
                    // running tags from the provider, when it is a TagProviderImpl.
                    InternalJsonStorageManager.this.deleteInternal(data.getDeletions());
                    TagProvider provider = InternalJsonStorageManager.this.context.getTagManager()
                            .getTagProvider(InternalJsonStorageManager.this.providerName);
                    if (provider instanceof TagProviderImpl) {
                        ((TagProviderImpl) provider).deleteRunningTags(data.getDeletions());
                    }
                    getLogger().debugf("Executed %d tag deletions received from redundancy.",
                            data.getDeletions().size());
                }
            }

            // The peer's version is taken even when the state carried no data.
            updateBiDirectionalVersion(state.getVersion());
        }

        @Override
        public void applyFullState(State<ChangeSet> state) {
            // The local tag set is replaced entirely by the received one.
            getLogger().info("Applying full tag set from backup node.");
            try {
                // first, clear any existing tag data in the database
                InternalJsonStorageManager.this.deleteAllInternal();

                // then save over what we have
                InternalJsonStorageManager.this.saveInternalOrThrow(state.getData().getConfigurations(), true, true);

                // The peer's version is taken only after both the delete and the save have
                // finished without error.
                updateBiDirectionalVersion(state.getVersion());
            } catch (Exception e) {
                // The version is cleared, and stored through setVersion, and a new sync is
                // requested so the full state is pulled again.
                getLogger().error("Error applying full tag state.", e);
                // clear out the version so the sync is requested again
                setVersion(null);
                requestSync();
            }
        }
    }
}
