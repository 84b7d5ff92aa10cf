/*
 * Runs the gateway's registry of tag providers. It builds provider instances from persisted
 * settings records through their registered type and indexes them in a ProviderState by name, id
 * and type. Browse, read, write, subscribe, import, move, paste and rename requests are routed to
 * the provider named by each path's source. setup must run before startup: setup creates tables,
 * converts legacy provider tables, seeds a default provider on a new database, registers actor
 * factories and builds the unstarted system provider, and startup then starts system tags and the
 * enabled providers. Managed providers are cached separately by lower-cased name and published to
 * the registry wrapped in RestrictedTagProvider.
 */
package com.garvozo.ignition.gateway.tags.model.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagProviderRecord;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTags;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTagsImpl;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.InternalProviderSettingsRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.ScanClassRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagAlarmRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagEventScriptRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagPermissionRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagPropertyRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagRecord;
import com.garvozo.ignition.gateway.tags.TagProviderImpl;
import com.garvozo.ignition.gateway.tags.actors.factories.alarming.AlarmingActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.deadband.DeadbandActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.limit.EngLimitActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.scaling.ScalingActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.scripting.EventScriptActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.db.DBTagActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.expression.ExpressionTagActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.memory.MemoryTagValueActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.opc.OpcActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.reference.DerivedTagValueActorFactory;
import com.garvozo.ignition.gateway.tags.actors.factories.value.reference.TagReferenceValueActorFactory;
import com.garvozo.ignition.gateway.tags.api.TagProviderExtensionPointType;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;
import com.garvozo.ignition.gateway.tags.config.GatewayTagConfigManagerImpl;
import com.garvozo.ignition.gateway.tags.config.TagConfigurationManager;
import com.garvozo.ignition.gateway.tags.config.storage.internaljson.TagConfigurationRecord;
import com.garvozo.ignition.gateway.tags.config.storage.internaljson.TagGroupRecord;
import com.garvozo.ignition.gateway.tags.distributed.client.RemoteTagProviderType;
import com.garvozo.ignition.gateway.tags.ep.StandardTagProviderType;
import com.garvozo.ignition.gateway.tags.legacy.LegacyTagConverter;
import com.garvozo.ignition.gateway.tags.managed.ErroredManagedTagProvider;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProvider;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderImpl;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderInternal;
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderProfileRecord;
import com.garvozo.ignition.gateway.tags.managed.ProviderConfiguration;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.tags.model.TagStructureListener;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.tags.provider.RestrictedTagProvider;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.garvozo.ignition.common.util.CloneUtil.cloneBySerialization;
import static com.garvozo.ignition.gateway.util.GroupMapCollate.groupMapCollate;
import static com.garvozo.ignition.gateway.util.GroupMapCollate.groupMapCollateIndexed;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.lowerCase;
import static org.apache.commons.lang3.StringUtils.split;
import static org.apache.commons.lang3.StringUtils.strip;

public class GatewayTagManagerImpl implements GatewayTagManager {

    /**
     * Reserved settings-record id for the provider created on the Edge edition; startup
     * instantiates this id only on Edge, and every other id only on other editions.
     */
    private static final int EDGE_TAG_PROVIDER_ID = 1000002;

    /**
     * Number of maintenance runs a managed provider profile may go unused; profiles whose
     * NonUseCount reaches this value are deleted by runManagedProviderMaintenance.
     */
    private static final int NON_USE_LIMIT = 3;

    private final LoggerEx logger = LoggerEx.newBuilder().build("tags.manager");

    /**
     * Registered provider types keyed by type id. A settings record whose TYPE_ID has no entry
     * here is skipped at startup and logged as unknown by instantiateProvider.
     */
    private final Map<String, TagProviderExtensionPointType> providerTypes = Maps.newConcurrentMap();

    /**
     * Registry of running providers, including the wrapped managed ones; every lookup by name goes
     * through it.
     */
    private final ProviderState providerState = new ProviderState();

    /**
     * Managed providers keyed by lower-cased configuration name, so lookups ignore case; each
     * entry is also registered in providerState under the same name.
     */
    private final Map<String, ManagedTagProviderInternal> managedProviders = Maps.newConcurrentMap();

    /**
     * Becomes true at the end of startup; registerProviderType reads it to decide whether to
     * instantiate providers of a new type itself.
     */
    private volatile boolean started = false;

    /**
     * Set once in setup; volatile makes that write visible to the threads that run record
     * listeners and request methods.
     */
    private volatile GatewayContext context;

    /**
     * Shared subscription model handed to every provider during its setup and used directly by
     * subscribeAsync and unsubscribeAsync.
     */
    private volatile TagSubscriptionModel subscriptionModel;

    /**
     * Created in setup and null before it, like the license tracker and system tags below.
     */
    private GatewayTagConfigManagerImpl configMgr;

    private GatewayTagLicenseTracker licenseTracker;

    private GatewaySystemTagsImpl systemTags;

    /**
     * Listeners are stored by provider name, so one may be added before its provider exists and is
     * attached when that provider is registered.
     */
    public void addTagStructureListener(String provider, TagStructureListener listener) {
        providerState.addTagStructureListener(provider, listener);
    }

    /**
     * Drops the stored listener and also detaches it from the provider currently registered under
     * that name, if any.
     */
    public void removeTagStructureListener(String provider, TagStructureListener listener) {
        providerState.removeTagStructureListener(provider, listener);
    }

    /**
     * Order matters here: the settings table and its record listener come first, then the standard
     * types are registered while started is still false so nothing is instantiated yet, then the
     * legacy tables are created and converted, a default provider is seeded, managed profiles are
     * aged, actor factories are registered, and last the system provider is built without being
     * started.
     */
    public void setup(GatewayContext context, Properties initProperties) throws Exception {
        this.context = context;
        configMgr = new GatewayTagConfigManagerImpl(context);

        // The tracker receives license state changes from the license manager; shutdown removes it
        // from the manager again.
        licenseTracker = new GatewayTagLicenseTracker(context);
        context.getLicenseManager().addLicenseStateUpdateListener(licenseTracker);

        subscriptionModel = new TagSubscriptionModel(context);

        // Create the new table for tag providers
        context.getSchemaUpdater().updatePersistentRecords(TagProviderSettingsRecord.META);
        // Keeps running providers in step with settings records changed after setup: additions are
        // built when enabled, updates rebuild, and deletions shut the provider down by id.
        TagProviderSettingsRecord.META.addRecordListener(new RecordListenerAdapter<TagProviderSettingsRecord>() {
            @Override
            public void recordAdded(TagProviderSettingsRecord record) {
                // A record added as disabled creates nothing; it is built later when an update
                // enables it.
                if (record.isEnabled()) {
                    instantiateProvider(record);
                }
            }

            @Override
            public void recordUpdated(TagProviderSettingsRecord record) {
                // An update always tears the provider down first, then rebuilds it only if it is
                // still enabled.
                removeProvider(record.getId());

                if (record.isEnabled()) {
                    instantiateProvider(record);
                }
            }

            @Override
            public void recordDeleted(KeyValue key) {
                // The record key is used as the provider id under which instantiateProvider
                // registered the provider.
                removeProvider(key.getAsLong());
            }
        });

        // The standard type is always registered; the remote type is registered only outside the
        // Edge edition.
        registerProviderType(new StandardTagProviderType());
        if (!PlatformEdition.isEdge()) {
            registerProviderType(new RemoteTagProviderType());
        }

        // Create the tag file tables
        context.getSchemaUpdater().updatePersistentRecords(TagConfigurationRecord.META, TagGroupRecord.META);
        context.getSchemaUpdater().updatePersistentRecords(TagRecord.META);
        context.getSchemaUpdater().updatePersistentRecords(Stream.of(
            TagPropertyRecord.META,
            TagAlarmRecord.META,
            TagPermissionRecord.META,
            TagEventScriptRecord.META,
            ScanClassRecord.META,
            InternalProviderSettingsRecord.META,
            SQLTagProviderRecord.META).collect(Collectors.toList()));

        // Legacy conversion runs only while the old provider table is present, and the managed
        // profile conversion only inside that case; a clean legacy pass drops that table.
        if (context.getSchemaUpdater().tableExists(SQLTagProviderRecord.META)) {
            convertLegacyTagProviders(context);
            if (context.getSchemaUpdater().tableExists(ManagedTagProviderProfileRecord.META)) {
                convertManagedTagProviders(context);
            }
        }

        // Only a brand new database gets a seeded provider record; its provider is instantiated
        // later by startup if the record is enabled.
        if (context.getSchemaUpdater().isNewDatabase()) {
            if (PlatformEdition.isEdge()) {
                // The Edge default provider gets the fixed reserved id, and other editions use id
                // 0.
                long id = EDGE_TAG_PROVIDER_ID;
                createInternalTagProvider(getEdgeTagProviderName(), "Tag provider created for Edge", id);
            } else {
                long id = 0;
                createInternalTagProvider("default", "Default tag provider", id);
            }
        }

        // Ages managed provider profiles once per setup run and deletes the ones that reached the
        // limit.
        runManagedProviderMaintenance();

        if (PlatformEdition.isEdge()) {
            EdgeSystemPropertiesRecord.META.addRecordListener(new RecordListenerAdapter<EdgeSystemPropertiesRecord>() {
                @Override
                public void recordUpdated(EdgeSystemPropertiesRecord record) {
                    PersistenceInterface pi = context.getPersistenceInterface();
                    // The Edge provider is found by its reserved id; a null result means no such
                    // record and nothing is renamed.
                    TagProviderSettingsRecord settings = pi.queryOne(new SQuery<>(TagProviderSettingsRecord.META)
                        .eq(TagProviderSettingsRecord.ID, EDGE_TAG_PROVIDER_ID));
                    // Keeps the Edge provider's name in step with the Edge system properties, and
                    // notifies listeners so the running provider is rebuilt under the new name.
                    if (settings != null && !settings.getString(TagProviderSettingsRecord.NAME).equals(record.getEdgeTagProviderName())) {
                        settings.setString(TagProviderSettingsRecord.NAME, record.getEdgeTagProviderName());
                        pi.save(settings);
                        try {
                            pi.notifyRecordUpdated(settings);
                        } catch (Exception e) {
                            logger.error("Could not update edge tag provider record", e);
                        }
                    }
                }
            });
        }

        // Actor factories are registered on the config manager created at the start of setup;
        // configureBasicActors is protected and can be overridden.
        configureBasicActors();

        // Configuration for the system provider, named System and mounted at Gateway. It is passed
        // with forceCreate true and startProvider false, so any cached or registered provider
        // named System is replaced, and the new one is set up but not started.
        ProviderConfiguration gwSysCfg = new ProviderConfiguration("System")
            .setMountPath("Gateway")
            .setAttribute(256, true)
            .setAttribute(4, true);

        // The system provider is created here but not started; GatewaySystemTagsImpl.startup()
        // is called later from startup().
        systemTags = new GatewaySystemTagsImpl(getOrCreateManagedProvider(gwSysCfg, true, false), initProperties);
    }

    /**
     * Copies each row of the legacy provider table into a TagProviderSettingsRecord with the same
     * id unless one already exists, then converts the tags of internal providers with
     * LegacyTagConverter. Each provider is handled in its own try, so one failure is logged and
     * the rest continue. Legacy rows are deleted and the table dropped only after a clean pass,
     * and the id sequence is then advanced past the imported ids.
     */
    private void convertLegacyTagProviders(GatewayContext context) {
        PersistenceInterface pi = context.getPersistenceInterface();
        List<SQLTagProviderRecord> oldProviders = pi.query(new SQuery<>(SQLTagProviderRecord.META));
        // Ids of internal providers whose conversion ran without throwing; only these are deleted
        // later.
        List<Long> toDelete = new ArrayList<>();

        // Largest imported id below the reserved Edge id; it stays 0 when nothing was imported,
        // which skips the sequence step at the end.
        long maxId = 0;

        for (SQLTagProviderRecord oldProvider : oldProviders) {
            try {
                long provId = oldProvider.getId();
                // Read-only lookup; an existing modern record means the provider itself was
                // already converted and only its tags may still need converting.
                TagProviderSettingsRecord modernProvider = pi.queryOne(new SQuery<>(TagProviderSettingsRecord.META, SQueryMode.SREAD_ONLY)
                    .eq(TagProviderSettingsRecord.ID, provId));
                boolean isInternal = false;
                if (modernProvider == null) {
                    // Ids at or above the Edge provider id are left out of maxId, so the sequence
                    // is not pushed past that reserved value.
                    if (provId < EDGE_TAG_PROVIDER_ID) {
                        maxId = Math.max(maxId, provId);
                    }
                    logger.debugf("Converting tag profile '%s'", oldProvider.getName());
                    TagProviderSettingsRecord newParent = pi.createNew(TagProviderSettingsRecord.META);
                    // The legacy id is reused as the new record's id, which is why the id sequence
                    // has to be advanced afterwards.
                    newParent.setLong(TagProviderSettingsRecord.ID, oldProvider.getId());
                    newParent.setString(TagProviderSettingsRecord.NAME, oldProvider.getName());
                    newParent.setString(TagProviderSettingsRecord.DESCRIPTION, oldProvider.getString(SQLTagProviderRecord.Description));
                    newParent.setBoolean(TagProviderSettingsRecord.ENABLED, oldProvider.getBoolean(SQLTagProviderRecord.Enabled));
                    // Each converted provider gets a fresh random provider UUID.
                    newParent.setString(TagProviderSettingsRecord.PROVIDER_ID, UUID.randomUUID().toString());
                    // Type matching is case-insensitive for INTERNAL_PROVIDER; a type in
                    // LEGACY_DB_TYPES becomes a disabled STANDARD record, and any other type id is
                    // copied as it was.
                    if ("INTERNAL_PROVIDER".equalsIgnoreCase(oldProvider.getType())) {
                        // internal providers converted to standard tag provider instances
                        newParent.setString(TagProviderSettingsRecord.TYPE_ID, "STANDARD");
                        isInternal = true;
                    } else if (StandardTagProviderType.LEGACY_DB_TYPES.contains(oldProvider.getType())) {
                        newParent.setString(TagProviderSettingsRecord.TYPE_ID, "STANDARD");
                        newParent.setString(TagProviderSettingsRecord.DESCRIPTION, "Warning - Database tag providers are not supported in this version of Ignition.");
                        // legacy database provider types are unsupported, so the provider stays disabled
                        newParent.setBoolean(TagProviderSettingsRecord.ENABLED, false);
                    } else {
                        newParent.setString(TagProviderSettingsRecord.TYPE_ID, oldProvider.getType());
                    }

                    pi.save(newParent);
                } else if ("INTERNAL_PROVIDER".equalsIgnoreCase(oldProvider.getType())) {
                    isInternal = true;
                }

                if (isInternal) {
                    logger.debugf("Converting internal tag provider '%s'", oldProvider.getName());
                    // Edit roles are one comma-separated string: null becomes empty, surrounding
                    // whitespace is stripped and the rest is split on commas, so "admin,ops"
                    // yields two roles and a null value yields none.
                    String[] editRoles = split(strip(defaultString(oldProvider.getEditRoles())), ',');
                    // The fourth argument is false here; convertManagedTagProviders passes true in
                    // that place with no edit roles.
                    LegacyTagConverter converter = new LegacyTagConverter(context, oldProvider.getId(), oldProvider.getName(), false, editRoles);
                    // The flag is true only when the modern settings record was just created in
                    // this pass.
                    converter.runConversion(modernProvider == null);

                    toDelete.add(oldProvider.getId());
                }
            } catch (Exception e) {
                // A failed provider is not added to toDelete, so its legacy rows stay.
                logger.errorf("Unexpected exception converting tag provider '%s'", oldProvider.getName(), e);
            }
        }

        // Only remove the old provider if conversion was successful - as indicated by the status field in all the tag records.
        TagRecord badRecord = pi.queryOne(new SQuery<>(TagRecord.META)
            .eq(TagRecord.CONVERSION_STATUS, -1));
        // Legacy rows and the old table are dropped only when no tag record carries a conversion
        // status of -1 and at least one internal provider was converted; any failed tag keeps all
        // legacy data in place.
        if (badRecord == null && !toDelete.isEmpty()) {
            // Removes the internal settings row and its parent legacy row for each converted
            // provider before the table drop below.
            for (Long oldProviderId : toDelete) {
                deleteLegacyProvider(pi, oldProviderId);
            }
            //drop the old table
            try (PersistenceSession session = context.getPersistenceInterface().getSession()) {
                // The drop runs in its own session, separate from the deletes above, which were
                // saved through pi.
                session.rawUpdateDB("DROP TABLE SQLTagProvider");
                session.commit();
            }
        }

        // Ensure the sequence accounts for the imported seqs
        if (maxId > 0) {
            try {
                // Each getSeq call draws the next value, so the loop below advances the sequence
                // by one per call.
                long curId = context.getLocalDBInterface().getSeq(TagProviderSettingsRecord.ID.getSeqName());
                // Draws values from the tag provider sequence until it passes the largest imported
                // legacy id, so new providers cannot reuse an id carried over from the old table.
                // For example, with maxId = 5 and the sequence at 2, ids 2 through 6 are drawn and
                // the next new provider gets 7 or later.
                while (curId <= maxId) {
                    curId = context.getLocalDBInterface().getSeq(TagProviderSettingsRecord.ID.getSeqName());
                }
            } catch (Exception e) {
                // A sequence failure is only logged; the converted records are kept.
                logger.error("Error updating new tag provider sequence.", e);
            }
        }
    }

    /**
     * Runs LegacyTagConverter once for each legacy managed provider profile, marked as managed
     * with no edit roles and false for the new-record flag. Nothing is deleted here, and there is
     * no per-profile try, so an exception from one conversion leaves this method.
     */
    private void convertManagedTagProviders(GatewayContext context) {
        PersistenceInterface pi = context.getPersistenceInterface();
        List<ManagedTagProviderProfileRecord> legacyManagedProviders = pi.query(new SQuery<>(ManagedTagProviderProfileRecord.META));

        legacyManagedProviders.forEach(provider -> {
            LegacyTagConverter converter = new LegacyTagConverter(context, provider.getProviderId(), provider.getName(), true, new String[0]);
            converter.runConversion(false);
        });
    }

    /**
     * Finds the internal settings row by the legacy provider id, then its parent legacy row
     * through ProfileId, and marks both deleted and saves them. Nothing happens when there is no
     * internal settings row for the id.
     */
    private void deleteLegacyProvider(PersistenceInterface pi, Long oldProviderId) {
        InternalProviderSettingsRecord oldRecord = pi.find(InternalProviderSettingsRecord.META, oldProviderId);
        if (oldRecord != null) {
            SQLTagProviderRecord oldParent = pi.find(SQLTagProviderRecord.META, oldRecord.getLong(InternalProviderSettingsRecord.ProfileId));
            oldRecord.deleteRecord();
            pi.save(oldRecord);
            oldParent.deleteRecord();
            pi.save(oldParent);
        }
    }

    /**
     * Builds a STANDARD provider settings record with a fixed id and a fresh provider UUID and
     * writes it through ensureRecordExists; no provider is instantiated here.
     */
    private void createInternalTagProvider(String name, String desc, long id) {
        TagProviderSettingsRecord rec =
            (TagProviderSettingsRecord) context.getLocalPersistenceInterface().createNew(TagProviderSettingsRecord.META);
        rec.setLong(TagProviderSettingsRecord.ID, id);
        rec.setString(TagProviderSettingsRecord.NAME, name);
        rec.setString(TagProviderSettingsRecord.DESCRIPTION, desc);
        rec.setString(TagProviderSettingsRecord.PROVIDER_ID, UUID.randomUUID().toString());
        rec.setString(TagProviderSettingsRecord.TYPE_ID, "STANDARD");
        context.getSchemaUpdater().ensureRecordExists(rec);
    }

    /**
     * Registers value, deadband, scaling, limit, alarm, script and reference actor factories on
     * the config manager; only the OPC factory takes the gateway context.
     */
    protected void configureBasicActors() {
        getConfigManager().registerActorFactory(new OpcActorFactory(context));
        getConfigManager().registerActorFactory(new MemoryTagValueActorFactory());
        getConfigManager().registerActorFactory(new ExpressionTagActorFactory());
        getConfigManager().registerActorFactory(new DBTagActorFactory());
        getConfigManager().registerActorFactory(new DeadbandActorFactory());
        getConfigManager().registerActorFactory(new ScalingActorFactory());
        getConfigManager().registerActorFactory(new EngLimitActorFactory());
        getConfigManager().registerActorFactory(new AlarmingActorFactory());
        getConfigManager().registerActorFactory(new EventScriptActorFactory());
        getConfigManager().registerActorFactory(new TagReferenceValueActorFactory());
        getConfigManager().registerActorFactory(new DerivedTagValueActorFactory());
    }

    @Override
    public GatewaySystemTags getSystemTags() {
        // Null until setup has run.
        return systemTags;
    }

    /**
     * Reads every settings record first, starts system tags, then instantiates the enabled records
     * whose type is registered.
     */
    public void startup() throws Exception {
        List<TagProviderSettingsRecord> settingsRecords = context.getPersistenceInterface().query(new SQuery<>(TagProviderSettingsRecord.META));

        // System tags start before the other providers are instantiated.
        systemTags.startup(context, subscriptionModel);

        // For example, on Edge a STANDARD record with id 0 is skipped, while on other editions the
        // record with id 1000002 is skipped and every other id passes.
        settingsRecords.stream()
            .filter(s -> providerTypes.containsKey(s.getTypeId()))
            .filter(TagProviderSettingsRecord::isEnabled)
            .filter(s -> (PlatformEdition.isEdge() && EDGE_TAG_PROVIDER_ID == s.getId()) || !PlatformEdition.isEdge() && EDGE_TAG_PROVIDER_ID != s.getId())
            .forEach(this::instantiateProvider);

        // Set after the initial instantiation; providers of types registered from now on are
        // instantiated from registerProviderType.
        started = true;
    }

    /**
     * Shuts down every registered provider except the RestrictedTagProvider named System in any
     * case, which is stopped through systemTags instead. One provider's error is logged and does
     * not stop the rest; entries stay in providerState. The license tracker is detached and shut
     * down last.
     */
    public void shutdown() {
        providerState.getProviders().stream()
            .filter(p -> !(p instanceof RestrictedTagProvider) || !"System".equalsIgnoreCase(p.getName()))
            .forEach(provider -> {
                try {
                    provider.shutdown();
                } catch (Throwable t) {
                    logger.errorf("Uncaught error shutting down provider: %s", t.getMessage(), t);
                }
            });

        if (systemTags != null) {
            systemTags.shutdown(false);
        }

        // The license manager may be null here, so the listener is removed only when one exists;
        // the tracker is shut down either way.
        LicenseManager licenseManager = context.getLicenseManager();
        if (licenseManager != null) {
            licenseManager.removeLicenseStateUpdateListener(licenseTracker);
        }

        licenseTracker.shutdown();
    }

    /**
     * Stores the type by its id, makes sure its settings table exists, and after startup
     * instantiates every enabled record of that type.
     */
    public void registerProviderType(TagProviderExtensionPointType providerType) throws SQLException {
        TagProviderExtensionPointType oldProviderType = providerTypes.put(providerType.getTypeId(), providerType);
        // Replacing a type unregisters the old one, which shuts down its running providers;
        // providers of the new type are then recreated from their records only after startup.
        if (oldProviderType != null) {
            unregisterProviderType(oldProviderType);
            // The put is repeated because unregisterProviderType removes the type id entry that
            // the first put just set.
            providerTypes.put(providerType.getTypeId(), providerType);
        }

        // Types without a settings record type skip the schema step.
        if (providerType.getSettingsRecordType() != null) {
            context.getSchemaUpdater().updatePersistentRecords(providerType.getSettingsRecordType());
        }

        // Before startup, enabled providers of this type are instantiated by startup() instead, so
        // they are not created twice.
        if (started) {
            List<TagProviderSettingsRecord> settingsRecords = context.getPersistenceInterface().query(
                new SQuery<>(TagProviderSettingsRecord.META).eq(TagProviderSettingsRecord.TYPE_ID, providerType.getTypeId()));

            settingsRecords.stream().filter(TagProviderSettingsRecord::isEnabled).forEach(this::instantiateProvider);
        }
    }

    /**
     * Builds a provider from its settings record through the registered type, registers it under
     * the record's name, id and type, sets it up with the shared subscription model and starts it.
     * Errors are logged rather than thrown, so startup and the record listeners go on with other
     * providers.
     */
    private void instantiateProvider(TagProviderSettingsRecord settings) {
        TagProviderExtensionPointType providerType = providerTypes.get(settings.getTypeId());
        if (providerType != null) {
            logger.infof("Instantiating provider '%s' of type '%s'", settings.getName(), settings.getTypeId());
            try {
                GatewayTagProvider provider = providerType.createNewProvider(context, settings);
                // Registers the provider before setup and startup, so structure listeners are
                // attached before it runs; if startup throws, the entry remains registered.
                providerState.addProvider(settings.getName(), settings.getId(), settings.getTypeId(), provider);

                provider.setup(subscriptionModel);
                // The license tracker is attached between setup and startup, and only to
                // TagProviderImpl instances.
                if (provider instanceof TagProviderImpl) {
                    ((TagProviderImpl)provider).setGatewayTagLicenseTracker(licenseTracker);
                }
                provider.startup();
            } catch (Exception e) {
                logger.errorf("Error instantiating provider \"%s\": %s}", settings.getName(), e.getMessage(), e);
            }
        } else {
            // Records whose type is not registered are skipped with an error; registerProviderType
            // instantiates them if the type is registered after startup.
            logger.errorf("Unknown provider type: %s", settings.getTypeId());
        }
    }

    /**
     * Removes by settings record id, which also clears the name and type indexes, then shuts the
     * provider down. A missing id is logged rather than thrown; this also happens when an update
     * arrives for a record that was disabled and so never instantiated.
     */
    private void removeProvider(Long id) {
        try {
            GatewayTagProvider provider = providerState.removeProviderById(id);

            if (provider != null) {
                provider.shutdown();
                logger.infof("Removed provider id='%s'", id);
            } else {
                logger.errorf("Could not find tag provider with an id of '%s'", id);
            }
        } catch (Exception e) {
            logger.errorf("Error removing provider id=%s", id, e);
        }
    }

    /**
     * Removes the type and every provider registered under its type id, then shuts them down
     * outside the ProviderState lock. Settings records are not touched, so registering the type
     * again after startup recreates the enabled ones.
     */
    public void unregisterProviderType(TagProviderExtensionPointType providerType) {
        providerTypes.remove(providerType.getTypeId());

        List<GatewayTagProvider> providers = providerState.removeProvidersByTypeId(providerType.getTypeId());

        providers.forEach((provider) -> {
            try {
                provider.shutdown();
            } catch (Throwable t) {
                logger.errorf("Uncaught Throwable shutting down provider: %s", t.getMessage(), t);
            }
        });
    }

    @Override
    public TagProviderExtensionPointType getExtensionPoint(String typeId) {
        return providerTypes.get(typeId);
    }

    public List<? extends ExtensionPointType> getExtensionPoints() {
         // Returns a new list, so later registrations do not change it.
         return Lists.newArrayList(providerTypes.values());
    }

    @Override
    public TagConfigurationManager getConfigManager() {
        return configMgr;
    }

    @Override
    @Nullable
    public GatewayTagProvider getTagProvider(@Nonnull String name) {
        // Lookup ignores case, because ProviderState keys names through key().
        return providerState.getProviderByName(name);
    }

    @Nonnull
    @Override
    public List<TagProvider> getTagProviders() {
        // Copies the list that ProviderState already built under its lock.
        return Lists.newArrayList(providerState.getProviders());
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(
        TagPath tagPath,
        BrowseFilter browseFilter,
        SecurityContext securityContext) {

        // A null path or a blank source browses the provider level: one Provider node with
        // children is built per provider, named from its fetched properties. Otherwise the call
        // goes to the provider named by the source.
        if (tagPath == null || StringUtils.isBlank(tagPath.getSource())) {
            // Providers are listed from ProviderState's HashMap values, so the node order is not
            // sorted.
            CompletableFuture<List<TagProviderProps>> future = Futures.sequence(
                getTagProviders().stream().map(TagProvider::getPropertiesAsync));

            return future.thenApply(props ->
                new Results<>(props.stream().map(p ->
                    NodeDescription.newBuilder().objectType(TagObjectType.Provider).hasChildren(true).name(p.getName()).build())
                    .collect(Collectors.toList())));
        } else {
            TagProvider provider = getTagProvider(tagPath.getSource());
            if (provider != null) {
                return provider.browseAsync(tagPath, browseFilter, securityContext);
            } else {
                // An unknown source gives a failed future rather than an empty result.
                return Futures.failedFuture(new Exception("provider not found: " + tagPath.getSource()));
            }
        }
    }

    @Override
    public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(String provider, BrowseElement root, BrowseFilter filter) {
        // "_system_" is handled by the local data browser rather than by a registered provider.
        if ("_system_".equalsIgnoreCase(provider)) {
            return LocalGatewayTagDataBrowser.browseTagDataSourcesAsync(context, root, filter);
        }

        TagProvider p = getTagProvider(provider);
        if (p != null) {
            return p.browseTagDataSourcesAsync(root, filter);
        }
        // Names that match no registered provider give a failed future rather than an empty
        // result.
        return Futures.failedFuture(new Exception(String.format("Provider '%s' not found: ", provider)));
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync(String providerName) {
        if ("_system_".equalsIgnoreCase(providerName)) {
            // _system_ answers with the config manager's tag property model, reached through the
            // context's tag manager, instead of a provider's model.
            return completedFuture(context.getTagManager().getConfigManager().getTagPropertyModel());
        }

        GatewayTagProvider provider = getTagProvider(providerName);
        if (provider != null) {
            return provider.getTagConfigModelAsync();
        } else {
            return Futures.failedFuture(new Exception(String.format("Provider '%s' not found", providerName)));
        }
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync(String providerName) {
        // As in the other lookups here, an unknown provider fails the returned future, not the
        // call.
        GatewayTagProvider provider = getTagProvider(providerName);
        if (provider != null) {
            return provider.getTagGroupConfigModelAsync();
        } else {
            return Futures.failedFuture(new Exception(String.format("Provider '%s' not found", providerName)));
        }
    }

    public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync(String providerName) {
        GatewayTagProvider provider = getTagProvider(providerName);
        if (provider != null) {
            return provider.getTagGroupsAsync();
        } else {
            return Futures.failedFuture(new Exception(String.format("Provider '%s' not found", providerName)));
        }
    }


    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> tagPaths, SecurityContext security) {
        // A path without a source fails the whole call with IllegalArgumentException before any
        // provider is read.
        checkArgument(tagPaths.stream().allMatch(p -> p.getSource() != null), "all TagPaths must specify a source");
        // The lambda receives a provider name and returns the function that reads that provider's
        // group of paths.
        return groupMapCollate(tagPaths, TagPath::getSource, providerName -> {
            TagProvider provider = getTagProvider(providerName);
            if (provider != null) {
                return (paths) -> provider.readAsync(paths, security);
            } else {
                // The result list holds one entry per path in the group, the same size a provider
                // read would return.
                QualityCode errorCode = QualityCode.Bad_NotFound.derive(String.format("Tag provider '%s' not found", providerName));
                QualifiedValue notFoundQV = new BasicQualifiedValue(null, errorCode);
                // Every path under an unknown provider gets the same Bad_NotFound value, and the
                // other providers are still read.
                return paths -> completedFuture(Collections.nCopies(paths.size(), notFoundQV));
            }
        });
    }

    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> tagPaths, List<Object> values, SecurityContext security) {
        // Both checks run before grouping, so a bad path or a size mismatch writes nothing.
        checkArgument(tagPaths.stream().allMatch(p -> p.getSource() != null), "all TagPaths must specify a source");
        checkArgument(tagPaths.size() == values.size(), "tagPaths.size() != values.size()");

        // Each group is handed its paths paired with their positions in the input list, which is
        // how values stay matched to paths.
        return groupMapCollateIndexed(tagPaths, TagPath::getSource, providerName -> {
            TagProvider provider = getTagProvider(providerName);
            if (provider != null) {
                return indexedPaths -> {
                    List<TagPath> paths = new ArrayList<>();
                    List<QualifiedValue> qualifiedValues = new ArrayList<>();
                    indexedPaths.forEach(iv -> {
                        TagPath tagPath = iv.getValue();
                        // Values are matched by each path's index in the original list, because
                        // grouping by provider reorders the paths.
                        QualifiedValue value = BasicQualifiedValue.fromObject(values.get(iv.getIndex()));
                        paths.add(tagPath);
                        qualifiedValues.add(value);
                    });

                    return provider.writeAsync(paths, qualifiedValues, security);
                };
            } else {
                // Unknown providers fail writes with Error_Configuration, while reads under
                // unknown providers return Bad_NotFound values.
                QualityCode errorCode = QualityCode.Error_Configuration.derive(String.format("Tag provider '%s' not found", providerName));
                return indexedPaths -> completedFuture(Collections.nCopies(indexedPaths.size(), errorCode));
            }

        });
    }

    @Override
    public CompletableFuture<Void> subscribeAsync(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
        // Paths and listeners are paired by position, so the two lists must be the same length.
        checkArgument(tagPaths.size() == listeners.size(), "tagPaths.size() != listeners.size()");

        // Subscriptions go straight to the shared subscription model with no provider lookup here;
        // the returned future is already complete.
        subscriptionModel.subscribe(tagPaths, listeners);

        return completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> unsubscribeAsync(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
        // Pairs must match the ones given to subscribeAsync by position.
        checkArgument(tagPaths.size() == listeners.size(), "tagPaths.size() != listeners.size()");

        subscriptionModel.unsubscribe(tagPaths, listeners);

        return completedFuture(null);
    }


    @Override
    public CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path) {
        // Assumes the provider exists; an unknown source throws a NullPointerException instead of
        // returning a failed future.
        return getTagProvider(path.getSource()).getDiagnosticsAsync(path);
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String importText, String importType, CollisionPolicy collisionPolicy) {
        // Import runs only against the provider of basePath; there is no grouping because all tags
        // go under that one base path.
        TagProvider provider = getTagProvider(basePath.getSource());
        if (provider != null) {
            return provider.importTagsAsync(basePath, importText, importType, collisionPolicy);
        }
        return Futures.failedFuture(new Exception("provider not found: " + basePath.getSource()));
    }

    /**
     * Resolves the destination provider once; when it is missing every path fails with
     * Error_Configuration before any source is read. Otherwise paths are grouped by source
     * provider and each group is handled by copyTagsInternal, which reads the full configs of that
     * group's paths.
     */
    public CompletableFuture<List<QualityCode>> moveTagsAsync(
        List<TagPath> tags,
        TagPath destination,
        boolean copy,
        CollisionPolicy collisionPolicy,
        SecurityContext securityContext) {
        checkArgument(tags.stream().allMatch(p -> p.getSource() != null), "all TagPaths must specify a source");
        checkArgument(destination.getSource() != null, "all TagPaths must specify a source");

        TagProvider destProv = getTagProvider(destination.getSource());
        if (destProv == null) {
            return completedFuture(Collections.nCopies(tags.size(),
                QualityCode.Error_Configuration.derive(String.format("Destination tag provider '%s' not found", destination.getSource()))));
        }

        return groupMapCollate(tags, TagPath::getSource, providerName -> {
            GatewayTagProvider provider = getTagProvider(providerName);
            if (provider != null) {
                // getTagConfigsAsync is called with both flags true, and only when
                // copyTagsInternal invokes the supplier.
                return paths -> copyTagsInternal(provider, destProv, paths, () -> provider.getTagConfigsAsync(paths, true, true),
                    destination, copy, collisionPolicy, securityContext);
            } else {
                QualityCode errorCode = QualityCode.Error_Configuration.derive(String.format("Tag provider '%s' not found", providerName));
                return paths -> completedFuture(Collections.nCopies(paths.size(), errorCode));
            }
        });
    }

    /**
     * Get a properly re-parented local configuration object, fully copied.
     *
     * @param model the model to clone
     * @return a full local clone
     */
    protected TagConfiguration getLocalCloneConfigurationDeep(TagConfigurationModel model) {
        TagConfiguration local = model.getLocalConfiguration();
        TagConfiguration ret = cloneBySerialization(local);

        for (TagConfigurationModel m : model.getChildren()) {
            ret.addChild(getLocalCloneConfigurationDeep(m));
        }
        return ret;
    }

    /**
     * Checks if a tag exists at the destination path
     *
     * @throws CollisionException the collision policy is Abort, and a tag exists at the path
     */
    protected boolean checkForCollision(TagPath destination, TagProvider targetProvider, CollisionPolicy policy) throws Exception {
        // Returns true only for Ignore when the destination already has a node; any other
        // non-Abort policy returns false even when the path is taken, leaving the collision to the
        // save.
        boolean ignore = false;

        // Blocks until the browse completes; any returned node counts as a collision.
        Results<NodeDescription> browse = targetProvider.browseAsync(destination, BrowseFilter.NONE).get();
        if (browse.getReturnedSize() > 0) {
            if (policy == CollisionPolicy.Abort) {
                throw new CollisionException(destination);
            } else if (policy == CollisionPolicy.Ignore) {
                ignore = true;
            }
        }
        return ignore;
    }

    /**
     * Shared by moves and pastes. ret has one slot per path: outcomes decided here (ignored,
     * unchanged, not found) are filled first, deep clones of the other configs are saved in one
     * call on dest, and each save result goes into the next empty slot. Sources of good moves are
     * then removed from src. Blocking get calls are used, so the returned future is already
     * complete.
     */
    protected CompletableFuture<List<QualityCode>> copyTagsInternal(
        TagProvider src,
        TagProvider dest,
        List<TagPath> paths,
        Supplier<CompletableFuture<List<TagConfigurationModel>>> configSupplier,
        TagPath destination,
        boolean copy,
        CollisionPolicy policy,
        SecurityContext securityContext) {

        ArrayList<TagConfiguration> configs = new ArrayList<>();
        // Slot i belongs to srcTags[i] and, for removal, to paths[i]; a null slot means that
        // config was queued for saving.
        QualityCode[] ret = new QualityCode[paths.size()];
        List<TagPath> toRemove = new ArrayList<>();

        // Reference comparison: two different providers always use the Rename policy, so Abort and
        // Ignore only apply within one provider.
        boolean differentProvider = src != dest;
        if (differentProvider) {
            // different providers -- force rename policy
            policy = CollisionPolicy.Rename;
        }


        try {
            // Runs the supplier and waits for the configs.
            List<TagConfigurationModel> srcTags = configSupplier.get().get();
            for (int i = 0; i < srcTags.size(); i++) {
                TagConfigurationModel m = srcTags.get(i);
                // The destination is a folder, and each tag keeps its own name under it; for
                // example moving [default]A/T to [default]B gives [default]B/T.
                TagPath fullDestination = destination.getChildPath(m.getName());

                // A folder drag means a folder is being moved rather than copied; such moves are
                // rejected if they go into the folder's own subtree, onto the folder itself, or
                // back to the same place.
                boolean isFolderDrag = TagObjectType.Folder == m.getType() && !copy;
                boolean noPathChange = m.getPath().equals(fullDestination);

                // verify that a folder is not moved into its own subtree, onto itself, or to the same location
                if (isFolderDrag) {
                    // Ancestry is tested against the destination folder, not against the full
                    // child path.
                    boolean isAncestor = m.getPath().isAncestorOf(destination);
                    boolean isSameDestination = destination.equals(m.getPath());
                    if (isAncestor) {
                        throw new Exception(String.format("Cannot move a folder to a child of itself '%s'", m.getPath()));
                    } else if (isSameDestination) {
                        throw new Exception(String.format("Cannot move a folder to itself '%s'", m.getPath()));
                    } else if (noPathChange) {
                        throw new Exception(String.format("Cannot move a folder to same location '%s'", m.getPath()));
                    }
                }


                boolean shouldIgnore;
                // Collision checks browse the destination synchronously only for the Abort and
                // Ignore policies; Abort throws, which fails the whole batch through the catch
                // below.
                if ((CollisionPolicy.Abort == policy || CollisionPolicy.Ignore == policy) &&
                    (shouldIgnore = checkForCollision(fullDestination, dest, policy))) {
                    ret[i] = QualityCode.Good.derive("Ignored");
                } else if (noPathChange && !copy) { // move in same destination -- no need to remove / re-create tags
                    ret[i] = QualityCode.Good;
                } else {
                    // The model's path is overwritten before cloning, so the saved config carries
                    // the destination path.
                    m.setPath(fullDestination);

                    // Copies, and moves across providers, are saved as new tags rather than as
                    // edits of existing ones.
                    if (differentProvider || copy) {
                        m.setNew(true);
                    }

                    // A read-only model of Unknown type is not found in the source and is reported
                    // as Bad_NotFound without being saved.
                    if (!m.isEditable() && m.getType() == TagObjectType.Unknown) {
                        ret[i] = QualityCode.Bad_NotFound;
                    } else {
                        // Only local configuration is cloned and saved, recursively through the
                        // children.
                        configs.add(getLocalCloneConfigurationDeep(m));
                    }
                }
            }

            // All queued configs go in one save with the policy in effect, which is Rename
            // whenever the providers differ.
            List<QualityCode> saveRes = dest.saveTagConfigsAsync(configs, policy, securityContext).get();

            // j walks ret, skipping slots that already hold an outcome.
            int j = 0;
            for (int i = 0; i < saveRes.size(); i++) {
                QualityCode qc = saveRes.get(i);
                // Save results come back only for configs that were queued, in order, so each
                // result fills the next slot of ret that was not already set by an ignore, no-op
                // move or not-found outcome. For example, with ret = [Ignored, null, Good, null],
                // the first save result lands at index 1 and the second at index 3.
                while (ret[j] != null) {
                    j++;
                }

                ret[j] = qc;

                if (!copy && qc.isGood()) {
                    // Removal uses the source path at the same index, so ret and paths must stay
                    // aligned one to one; only moves, never copies, remove the originals, and only
                    // after a good save.
                    toRemove.add(paths.get(j));
                }
            }

            if (!toRemove.isEmpty()) {
                // Removal waits for the save results and is only logged; its outcome does not
                // change ret.
                List<QualityCode> removeResults = src.removeTagConfigsAsync(toRemove, securityContext).get();
                logger.debugf("Cut operation tag removal removed: %s, results=%s", toRemove, removeResults);
            }

            // Arrays.asList wraps ret directly as the result list.
            return completedFuture(Arrays.asList(ret));
        } catch (Exception e) {
            logger.error("Error copying tags.", e);
            // Any exception fails every path with the same error code, even if some configs were
            // already saved.
            return completedFuture(Collections.nCopies(paths.size(), QualityCode.Error_Exception.derive(e.getMessage())));
        }
    }

    /**
     * Builds a copy of a configuration model, marked as new, to be pasted. Children are copied
     * recursively; children of complex tags are copied with only their local configuration.
     *
     * @param src model to copy
     * @param localOnly only the local configuration is copied
     * @return top level copied model
     */
    private TagConfigurationModel prepareForPaste(TagConfigurationModel src, boolean localOnly) {

        // With localOnly false the whole model, inherited values included, goes into the new
        // property set; with true only its local configuration.
        BoundPropertySet newLocal = new BasicBoundPropertySet(localOnly ? src.getLocalConfiguration() : src);
        // The copy keeps the source path; copyTagsInternal later rewrites it to the destination.
        TagConfigurationModel ret = new BasicTagConfigurationModel(src.getPath(),
            newLocal,
            null,
            src.isInherited(),
            true,
            src.getType());

        if (!src.getChildren().isEmpty()) {
            // Once a complex tag is reached, all of its descendants carry only their local
            // configuration.
            src.getChildren().stream().map(c -> prepareForPaste(c, localOnly || src.getType().isComplexTag()))
                .forEach(ret::addChild);
        }
        return ret;
    }

    @Override
    public CompletableFuture<List<QualityCode>> pasteTags(
        List<TagConfigurationModel> tagConfigs,
        TagPath destination,
        boolean removeOriginal,
        SecurityContext securityContext) {
        // Checks sources, returns an empty list at once when there are no configs, and fails every
        // entry when the destination provider is missing. Otherwise configs are grouped by source
        // provider and each group is copied, or moved when removeOriginal is true, with the Rename
        // policy, using prepared copies rather than fresh reads from the source.
        checkArgument(tagConfigs.stream().allMatch(p -> p.getPath().getSource() != null),
            "all TagPaths must specify a source");
        checkArgument(destination.getSource() != null, "destination TagPath must specify a source");

        if (tagConfigs.isEmpty()) {
            return completedFuture(Collections.emptyList());
        }

        TagProvider destProvider = getTagProvider(destination.getSource());

        if (destProvider == null) {
            return completedFuture(Collections.nCopies(tagConfigs.size(),
                QualityCode.Error_Configuration.derive(String.format("Destination tag provider '%s' not found", destination.getSource()))));
        }

        return groupMapCollate(tagConfigs, config -> config.getPath().getSource(), providerName -> {
            GatewayTagProvider sourceProvider = getTagProvider(providerName);
            if (sourceProvider != null) {
                // Paths are taken from the group for this provider only.
                return sourceConfigs -> {
                    List<TagPath> originalPaths = sourceConfigs.stream().map(TagConfiguration::getPath).collect(Collectors.toList());
                    List<TagConfigurationModel> newConfigs = sourceConfigs.stream()
                        .map(c -> prepareForPaste(c, false))
                        .collect(Collectors.toList());
                    // copy is the inverse of removeOriginal, so originals are removed only when
                    // removeOriginal is true and their save was good.
                    return copyTagsInternal(sourceProvider, destProvider, originalPaths,
                        () -> completedFuture(newConfigs), destination, !removeOriginal, CollisionPolicy.Rename, securityContext);
                };
            } else {
                QualityCode errorCode = QualityCode.Error_Configuration.derive(String.format("Tag provider '%s' not found", providerName));
                return paths -> completedFuture(Collections.nCopies(paths.size(), errorCode));
            }
        });
    }

    @Override
    public CompletableFuture<List<QualityCode>> renameTag(TagPath tag, String newName, CollisionPolicy collisionPolicy,
                                                          SecurityContext securityContext) {
        // Every outcome is a single-entry list. Checks run in order: provider exists, path is not
        // the root, path is not the top-level _types_ folder, and the new name passes
        // TagUtilities.isValidName.
        GatewayTagProvider provider = this.getTagProvider(tag.getSource());
        if (provider == null) {
            QualityCode errorCode = QualityCode.Error_Configuration.derive(String.format("Tag provider '%s' not found", tag.getSource()));
            return completedFuture(Collections.singletonList(errorCode));
        }

        // Rejects the provider root and the top-level "_types_" folder before checking the new
        // name.
        if (tag.getPathLength() == 0) {
            return completedFuture(Collections.singletonList(QualityCode.Error.derive("The root provider node cannot be renamed")));
        }
        if (tag.getPathLength() == 1 && "_types_".equals(tag.getLastPathComponent())) {
            return completedFuture(Collections.singletonList(QualityCode.Error.derive("The Data Types folder cannot be renamed")));
        }

        boolean isValidName = TagUtilities.isValidName(newName);

        if (isValidName) {
            // A rename is a move to a sibling path within the same provider.
            TagPath destination = tag.getParentPath().getChildPath(newName);
            // The move goes to the provider itself, not through copyTagsInternal, so
            // collisionPolicy is applied there; for example renaming [default]Folder/T1 to T2
            // moves it to [default]Folder/T2.
            return provider.moveTagsAsync(Collections.singletonList(tag), destination, collisionPolicy, securityContext);
        } else {
            return completedFuture(Collections.singletonList(QualityCode.Error.derive("The new tag name contains illegal characters")));
        }
    }


    @Override
    public List<String> getTagProviderNames() {
        // Names come from each provider, not from the lower-cased registry keys, so their case is
        // kept.
        return providerState.getProviders().stream().map(TagProvider::getName).collect(Collectors.toList());
    }

    @Override
    public ManagedTagProvider getOrCreateManagedProvider(ProviderConfiguration config) {
        // Public form: an unchanged cached provider is reused, and a newly created one is always
        // started.
        return getOrCreateManagedProvider(config, false, true);
    }

    @Override
    public int getLicensedTagCount() {
        // Count and limit both come from the license tracker set up in setup.
        return licenseTracker.getRegistered();
    }

    @Override
    public int getLicensedTagLimit() {
        return licenseTracker.getCurrentLimit();
    }

    @Override
    public ManagedTagProvider getOrCreateManagedProvider(ProviderConfiguration config, boolean forceStart) {
        // forceStart is passed on as forceCreate, so true always replaces any provider of that
        // name.
        return getOrCreateManagedProvider(config, forceStart, true);
    }

    /**
     * Returns the cached provider when its configuration equals config and no replacement is
     * forced. Otherwise any provider registered under the same name is removed and shut down, and
     * a new GatewayManagedTagProviderImpl is set up, optionally started, registered and cached.
     */
    private ManagedTagProviderInternal getOrCreateManagedProvider(ProviderConfiguration config, boolean forceCreate,
                                                                  boolean startProvider) {
        if (config == null) {
            // This check is outside the try, so a null configuration throws instead of giving an
            // errored provider.
            throw new IllegalArgumentException("Provider configuration cannot be null.");
        }

        try {
            // Lower-cased so names differing only in case share one cache entry, as in
            // ProviderState.
            String key = lowerCase(config.getName());
            ManagedTagProviderInternal current = managedProviders.get(key);
            // A cached managed provider is replaced when a new one is forced or its configuration
            // differs; clearing current and setting forceCreate makes the registered provider of
            // the same name shut down below.
            if (current != null && (forceCreate || !Objects.equals(current.getConfiguration(), config))) {
                managedProviders.remove(key);
                current = null;
                forceCreate = true;
            }

            GatewayTagProvider prov = providerState.getProviderByName(config.getName());
            if (forceCreate && prov != null) {
                logger.debugf("Shutting down previously registered provider '%s'", config.getName());
                providerState.removeProviderByName(config.getName());
                prov.shutdown();
                prov = null;
            }

            if (current == null) {
                ManagedTagProviderImpl p = new GatewayManagedTagProviderImpl(context, config);
                // Setup always runs; startup only when startProvider is true, which lets setup()
                // defer the system provider's start.
                p.setup(subscriptionModel);
                if (startProvider) {
                    p.startup();
                }
                // The managed provider is exposed in the registry only through a
                // RestrictedTagProvider wrapper under the type id "_managed", and is keyed by its
                // storage id.
                providerState.addProvider(config.getName(), p.getStorageId(), "_managed", new RestrictedTagProvider(p.getProvider()));
                managedProviders.put(key, p);
                current = p;
            }

            return current;
        } catch (Exception e) {
            logger.errorf("Error starting managed tag provider '%s'", config.getName(), e);
        }

        // Any failure during creation is logged and an ErroredManagedTagProvider is returned
        // instead, so callers never receive null.
        return new ErroredManagedTagProvider(config.getName());
    }

    /**
     * Called from GatewayManagedTagProviderImpl.shutdown after the parent shutdown; removes the
     * cache entry and the registry entry by lower-cased name.
     */
    protected void onManagedProviderShutdown(String name) {
        String key = lowerCase(name);
        // Locks on providerState so that the managed map and the name registry are cleared
        // together and other ProviderState calls cannot interleave.
        synchronized (providerState) {
            managedProviders.remove(key);
            providerState.removeProviderByName(key);
        }
    }

    /**
     * Skipped when the managed profile table does not exist. The first session increments non-use
     * counts, the second deletes every profile at or above NON_USE_LIMIT with its stored tag
     * configurations; for example a profile at count 2 goes to 3 and is deleted in the same run.
     */
    protected void runManagedProviderMaintenance() {
        if (!context.getSchemaUpdater().tableExists(ManagedTagProviderProfileRecord.META)) {
            return;
        }

        try (PersistenceSession s = context.getLocalPersistenceInterface().getSession()) {
            // Each setup run increments every profile's non-use count, so a profile not reset
            // through use is removed after three runs.
            ManagedTagProviderProfileRecord.incrementAllNonUse(s);
        } catch (Exception e) {
            logger.errorf("Error incrementing managed provider use tracker.", e);
        }

        try (PersistenceSession s = context.getLocalPersistenceInterface().getSession()) {
            List<ManagedTagProviderProfileRecord> expired =
                s.query(new SQuery<>(ManagedTagProviderProfileRecord.META).ge(ManagedTagProviderProfileRecord.NonUseCount, NON_USE_LIMIT));

            for (ManagedTagProviderProfileRecord r : expired) {
                logger.infof("Deleting unused managed provider '%s'", r.getName());
                // Tag configuration rows are deleted with raw SQL by provider id before the
                // profile record itself is marked deleted.
                s.rawUpdateDB(String.format(
                    "DELETE FROM %s WHERE %s=?",
                    TagConfigurationRecord.META.getTableName(),
                    TagConfigurationRecord.ProviderId.getFieldName()),
                    r.getProviderId());

                r.deleteRecord();
            }

            // All deletes commit together; an exception before this point leaves them uncommitted.
            s.commit();
        } catch (Exception e) {
            logger.errorf("Error deleting unused managed tag provider.", e);
        }

    }

    /**
     * Reads the Edge tag provider name from the Edge system properties row.
     */
    private String getEdgeTagProviderName() {
        // Assumes the Edge properties row with id 0 exists; queryOne returning null would throw
        // here.
        return context.getPersistenceInterface()
            .queryOne(new SQuery<>(EdgeSystemPropertiesRecord.META)
                .eq(EdgeSystemPropertiesRecord.Id, 0L))
            .getEdgeTagProviderName();
    }

    /**
     * Thrown by checkForCollision for the Abort policy; copyTagsInternal catches it like any other
     * exception, so every path in the batch gets Error_Exception with this message.
     */
    private static class CollisionException extends Exception {

        public CollisionException(TagPath path) {
            super(String.format("Tag '%s' already exists, and 'abort' collision policy has been specified", path.toStringFull()));
        }
    }

    /**
     * Keeps the name, id and type indexes consistent under the object's own lock; each add and
     * remove updates every index that holds the entry.
     */
    private static class ProviderState {

        /**
         * One registry record; the same instance is stored in all three indexes, which lets a
         * removal by value in the type index find it.
         */
        private static class ProviderEntry {
            private final String name;
            private final long providerId;
            private final String typeId;
            private final GatewayTagProvider provider;

            /**
             * A null name, type id or provider fails with NullPointerException; a null id becomes
             * -1.
             */
            ProviderEntry(String name, Long providerId, String typeId, GatewayTagProvider provider) {
                checkNotNull(name);
                checkNotNull(typeId);
                checkNotNull(provider);

                this.name = name;
                this.providerId = providerId == null ? -1L : providerId.longValue();
                this.typeId = typeId;
                this.provider = provider;
            }
        }

        /**
         * These plain maps are guarded only by the synchronized methods of this class.
         */
        private final Map<String, ProviderEntry> providersByName = Maps.newHashMap();
        /**
         * The type index keeps each type's entries in insertion order; the listener index holds a
         * given listener once per key.
         */
        private final Map<Long, ProviderEntry> providersById = Maps.newHashMap();
        private final ArrayListMultimap<String, ProviderEntry> providersByTypeId = ArrayListMultimap.create();
        private final Multimap<String, TagStructureListener> structureListeners = HashMultimap.create();

        /**
         * The listener is kept even when no provider has that name, and is also attached to the
         * current one if present.
         */
        public synchronized void addTagStructureListener(String provider, TagStructureListener listener) {
            structureListeners.put(key(provider), listener);
            GatewayTagProvider p = getProviderByName(provider);
            if (p != null) {
                p.addStructureListener(listener);
            }
        }

        public synchronized void removeTagStructureListener(String provider, TagStructureListener listener) {
            structureListeners.remove(key(provider), listener);
            GatewayTagProvider p = getProviderByName(provider);
            if (p != null) {
                p.removeStructureListener(listener);
            }
        }

        /**
         * Names are keyed through key(), so lookups ignore case; type ids are stored as given.
         */
        synchronized void addProvider(String name, Long providerId, String typeId, GatewayTagProvider provider) {
            ProviderEntry entry = new ProviderEntry(name, providerId, typeId, provider);
            providersByName.put(key(name), entry);
            if (typeId != null) {
                providersByTypeId.put(typeId, entry);
            }
            // A null providerId is stored as -1 by ProviderEntry, so entries without an id never
            // go into the id index and cannot be removed by id.
            if (providerId >= 0) {
                providersById.put(providerId, entry);
            }

            // Listeners registered before this provider existed are attached now, which is why
            // listener keys are lower-cased names rather than provider objects.
            Collection<TagStructureListener> listeners = structureListeners.get(key(name));
            // HashMultimap returns an empty collection rather than null for a missing key, so
            // nothing is attached in that case.
            if (listeners != null) {
                listeners.forEach(provider::addStructureListener);
            }
        }

        /**
         * Builds a new list under the lock, so callers can iterate it without holding the lock.
         */
        synchronized List<GatewayTagProvider> getProviders() {
             return providersByName.values().stream().map(pe -> pe.provider).collect(Collectors.toList());
        }

        @Nullable
        synchronized GatewayTagProvider getProviderByName(String name) {
            ProviderEntry entry = providersByName.get(key(name));
            return entry != null ? entry.provider : null;
        }

        synchronized List<GatewayTagProvider> getProvidersByTypeId(String typeId) {
            // Type ids are matched exactly, not case-insensitively.
            Collection<ProviderEntry> entries = providersByTypeId.get(typeId);
            return entries.stream().map(pe -> pe.provider).collect(Collectors.toList());
        }

        @Nullable
        synchronized GatewayTagProvider removeProviderByName(String name) {
            // Removes the entry from all three indexes; the id removal does nothing for entries
            // stored with -1.
            ProviderEntry entry = providersByName.remove(key(name));
            if (entry != null) {
                providersByTypeId.remove(entry.typeId, entry);
                providersById.remove(entry.providerId);
                return entry.provider;
            }
            return null;
        }

        /**
         * Only entries added with an id of zero or more can be found here.
         */
        synchronized GatewayTagProvider removeProviderById(Long id) {
            ProviderEntry entry = providersById.remove(id);
            if (entry != null) {
                providersByTypeId.remove(entry.typeId, entry);
                // Always true for entries found in the id map, since only ids of zero or more are
                // put there.
                if (entry.providerId >= 0) {
                    providersByName.remove(key(entry.name));
                }
                return entry.provider;
            }
            return null;
        }

        /**
         * Removes a type's entries from every index and returns their providers in insertion
         * order, without shutting them down.
         */
        synchronized List<GatewayTagProvider> removeProvidersByTypeId(String typeId) {
            List<ProviderEntry> entries = providersByTypeId.removeAll(typeId);
            entries.forEach(entry -> {
                providersByName.remove(key(entry.name));
                if (entry.providerId >= 0) {
                    providersById.remove(entry.providerId);
                }
            });
            return entries.stream().map(pe -> pe.provider).collect(Collectors.toList());
        }

        /**
         * The consumer runs while the lock is held, so it should not wait on threads that call
         * ProviderState.
         */
        synchronized void forEach(Consumer<GatewayTagProvider> providerConsumer) {
            providersByName.values().forEach(pe -> providerConsumer.accept(pe.provider));
        }
    }

    /**
     * Names are compared case-insensitively, and a null name maps to the empty key.
     */
    protected static String key(String value) {
        // For example "Default" and "DEFAULT" both map to "default".
        return lowerCase(defaultString(value));
    }

    /**
     * Managed provider that also clears its cache and registry entries on shutdown, whatever the
     * delete flag.
     */
    protected class GatewayManagedTagProviderImpl extends ManagedTagProviderImpl {

        public GatewayManagedTagProviderImpl(GatewayContext context, ProviderConfiguration config) {
            super(context, config);
        }

        @Override
        public void shutdown(boolean delete) {
            super.shutdown(delete);
            // Runs after the parent shutdown has finished, removing the entries by this provider's
            // name.
            onManagedProviderShutdown(getName());
        }
    }
}
