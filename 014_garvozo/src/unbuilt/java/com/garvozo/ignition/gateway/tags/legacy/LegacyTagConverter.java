package com.garvozo.ignition.gateway.tags.legacy;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.SQLTagConstants;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPathTree;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.sqltags.udt.ComplexTagDefinition;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.upgrade.LegacyTagPropUpgrader;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.ComplexTagStoreObject;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.MemberConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStoreObject;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.InternalProviderSettingsRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.ScanClassRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagAlarmPropertyRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagAlarmRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagEventScriptRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagPermissionRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagPropertyRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagRecord;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.storage.internaljson.InternalJsonStorageManager;
import com.garvozo.ignition.gateway.tags.provider.InternalTagProviderRecord;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.NodeRank;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SQuery;

public class LegacyTagConverter
{

    public static final ComplexTag INVALID_TAG = new ComplexTagDefinition();

    private static final TagPath UDT_ROOT = new BasicTagPath("", Arrays.asList(new String[]{"_types_"}));

    List<TagStoreObject<TagConfig>> udtDefinitions = new ArrayList<>();
    Map<String, Map<TagPath, TagPath>> allMembers = new HashMap<>();  // UUID mapped to a udt def path to actual member path

    List<MissingMember> missingMembers = new ArrayList<>();
    List<MissingOverrides> missingOverrides = new ArrayList<>();

    private static final int MAX_PARAMETERS = 900; // max number of ids passed in a single IN clause

    private long providerId;
    private String providerName;
    private final String[] editRoles;
    private boolean managedProvider;
    private GatewayContext context;
    private LoggerEx logger = LoggerEx.newBuilder().build("Tags.LegacyTagConverter");
    private final TagPathTree<TagStoreObject<TagConfig>> oldTagTree;
    private final CustomTagPathTree<ConvertedTagConfigDefinition> newTagTree;
    private Map<TagPath, NodeId> implicitlyAddedFolders = new HashMap<>();
    TagPath rootPath = new BasicTagPath("", Arrays.asList(new String[]{"_types_"}));
    private InternalJsonStorageManager storageManager;
    private boolean tagConversionSuccess = true;


    public LegacyTagConverter(GatewayContext context, long legacyProviderId, String providerName, boolean managedProvider, String[] editRoles)
    {
        this.context = context;
        this.providerId = legacyProviderId;
        this.providerName = providerName;
        this.managedProvider = managedProvider;
        this.editRoles = editRoles;
        oldTagTree = new TagPathTree<>();
        oldTagTree.setCaseSensitive(false);
        newTagTree = new CustomTagPathTree<>();
        newTagTree.setCaseSensitive(false);
        newTagTree.insertValue(rootPath, new ConvertedTagConfigDefinition(NodeId.forChain("_types_"), rootPath));
    }

    public void runConversion(boolean convertProvider)
    {
        logger.infof("Converting legacy tag provider '%s'", providerName);
        try {
            storageManager = new InternalJsonStorageManager(context, providerId, providerName);

            // create new InternalTagProviderRecord with converted permissions
            // convert the existing ScanClass table to Tag Groups
            if (convertProvider) {
                upgradeProviderSettingsRecords();
                // Scan classes are converted only if the legacy table still exists.
                if (context.getSchemaUpdater().tableExists(ScanClassRecord.META))
                    convertScanClasses();
            }
            List<TagStoreObject<TagConfig>> loadedTags = loadTagsInternal();
            if (null != loadedTags && !loadedTags.isEmpty())
                convertLegacyTags(loadedTags);
        } catch (Exception e) {
            // any record left unmarked (0 conversion status) is marked as failed and kept in the database
            logger.error("Tag conversion failed, the tag definitions will be retained in the database", e);
            // Every record still at status 0 is marked -1 with the message, so a failure leaves
            // the legacy rows in place.
            markAllFailed(e.getMessage());
        }
        // Only if no tag or step failed are the remaining status 0 rows marked 1.
        if (this.tagConversionSuccess)
            markAllSuccessful();
    }

    protected void markTagFailed(EntityId tagId, TagPath tagPath, String errMsg)
    {
        PersistenceInterface pi = context.getPersistenceInterface();
        SQuery<TagRecord> tagQuery = new SQuery<TagRecord>(TagRecord.META).eq(TagRecord.Id, tagId);

        TagRecord r = pi.queryOne(tagQuery);
        if (null == r) {
            logger.error(String.format("Could update update conversion status of tag '%s' with message '%s', tag record was not found", tagPath, errMsg));
        } else {
            // Status -1 marks a failed conversion and keeps the record for later inspection.
            r.setInt(TagRecord.CONVERSION_STATUS, -1);
            r.setString(TagRecord.CONVERSION_MSG, errMsg);
        }
        pi.save(r);
        // A single failed tag keeps markAllSuccessful from running at the end of the conversion.
        this.tagConversionSuccess = false;
    }

    protected void markAllSuccessful()
    {
        try (PersistenceSession s = context.getPersistenceInterface().getSession()) {
            // Only rows still at status 0 are updated, so tags already marked as failed stay at
            // -1.
            s.getDBInterface().runPrepUpdate("UPDATE " + TagRecord.META.getTableName() + " SET " + TagRecord.CONVERSION_STATUS.getColumnName()
                    + " = 1 WHERE " + TagRecord.ProviderId.getColumnName() + " = ? AND "
                    + TagRecord.CONVERSION_STATUS.getColumnName() + " = 0", providerId);
        } catch (SQLException ex) {
            logger.error("Error marking legacy tags as converted for providerid " + providerId + ": ", ex);
        }
    }

    /**
     * Mark all tags with the given error message. This would happen if a problem exists that is bubbled up
     * to this top level of the converter.
     */
    protected void markAllFailed(String errMsg)
    {
        PersistenceInterface pi = context.getPersistenceInterface();
        SQuery<TagRecord> tagQuery = new SQuery<TagRecord>(TagRecord.META);
        tagQuery = tagQuery.eq(TagRecord.ProviderId, providerId).eq(TagRecord.CONVERSION_STATUS, 0);

        List<TagRecord> records = context.getPersistenceInterface().query(tagQuery);
        for (TagRecord r : records) {
            r.setInt(TagRecord.CONVERSION_STATUS, -1);
            r.setString(TagRecord.CONVERSION_MSG, errMsg);
            pi.save(r);
        }
        this.tagConversionSuccess = false;
    }

    protected void convertScanClasses()
    {
        PersistenceInterface pi = context.getPersistenceInterface();
        SQuery<ScanClassRecord> query = new SQuery<>(ScanClassRecord.META).eq(ScanClassRecord.ProviderId, providerId);
        try {
            storageManager.saveTagGroups(pi.query(query).stream()
                    .map(ScanClassRecord::getScanClass)
                    .map(LegacyTagPropUpgrader::upgradeScanClass)
                    .collect(Collectors.toList()));
        } catch (Exception e) {
            logger.error("Error converting Scan Classes to Tag Groups: ", e);
        }
    }

    /**
     * convert the old permissions to the new; create and save a new InternalTagProviderRecord and return it,
     * or null if no legacy settings record exists.
     */
    protected InternalTagProviderRecord upgradeProviderSettingsRecords()
    {
        PersistenceInterface pi = context.getLocalPersistenceInterface();
        InternalTagProviderRecord newRecord = null;

        InternalProviderSettingsRecord oldRecord = pi.find(InternalProviderSettingsRecord.META, providerId);
        if (null != oldRecord) {
            // create a new record for the current tag provider with the datasource and converted edit permissions
            newRecord = pi.createNew(InternalTagProviderRecord.META);
            newRecord.setLong(InternalTagProviderRecord.ProfileId, providerId);
            newRecord.setLong(InternalTagProviderRecord.DefaultDatasourceId, oldRecord.getLong(InternalProviderSettingsRecord.DefaultDatasourceId));
            // Each edit role name is stripped of surrounding spaces and nested under Roles and
            // then Authenticated before the levels are merged into one any-of permission.
            SecurityLevelConfig[] securityLevels = Arrays.stream(editRoles).map(StringUtils::strip).map(ReservedSecurityLevel.Roles::withChildren).map(ReservedSecurityLevel.Authenticated::withChildren).toArray(SecurityLevelConfig[]::new);
            ImmutableSet<SecurityLevelConfig> merged = SecurityLevelConfig.merge(securityLevels);
            PermissionsConfig permissions = PermissionsConfig.of(PermissionsConfig.Type.AnyOf, merged);
            newRecord.setBytes(InternalTagProviderRecord.EditPermissions, permissions.toJsonTree().toString().getBytes(StandardCharsets.UTF_8));
            pi.save(newRecord);
        }
        return newRecord;
    }


    /**
     * loadTagsInternal the tags and their properties
     *
     * @return the loaded top level tags, or an empty list if there are none
     */
    protected List<TagStoreObject<TagConfig>> loadTagsInternal()
    {
        // This method returns a ComplexTagStoreObject for every top level tag; UDT definitions collect their members as children.

        SQuery<TagRecord> tagQuery = new SQuery<TagRecord>(TagRecord.META);
        Object[] tagIdArry = null;
        tagQuery = tagQuery.eq(TagRecord.ProviderId, providerId).eq(TagRecord.CONVERSION_STATUS, 0);
        // this is critical to cause the parents to always load before children
        tagQuery = tagQuery.ascending(TagRecord.TypeOfTag).ascending(TagRecord.OwnerId).ascending(TagRecord.Id);

        // read all unconverted tags in this provider.

        List<TagRecord> tags = context.getPersistenceInterface().query(tagQuery);
        if (null == tags)
            return Collections.emptyList();

        Map<Long, ComplexTagStoreObject> ownerLookup = new HashMap<Long, ComplexTagStoreObject>();
        Map<Long, TagDefinition> tagDefLookup = new HashMap<Long, TagDefinition>();

        List<TagStoreObject<TagConfig>> retList = new ArrayList<>();

        // load tag records

        if (tags != null) {
            Long tagId;
            Long owner;

            List<Long> readIds = new ArrayList<Long>();
            for (TagRecord r : tags) {
                TagDefinition tagDef = r.getTag();
                tagId = r.getId();

                if (readIds != null)
                    readIds.add(tagId);

                owner = r.getOwnerId();
                // A positive owner id marks a member of a complex tag; zero or less marks a top
                // level tag that goes into the returned list.
                if (owner > 0) {
                    ComplexTagStoreObject ownerTso = (ComplexTagStoreObject) ownerLookup.get(owner);
                    if (ownerTso == null) {
                        ownerTso = new ComplexTagStoreObject(owner, null);
                        ownerLookup.put(owner, ownerTso);
                    }

                    // Attribute members are not kept as children; they become extended properties
                    // on the owner, created on first use.
                    if (tagDef.getType() == TagType.ATTRIBUTE) {

                        PropertySet ps = (PropertySet) (((TagDefinition) ((TagConfig) ownerTso.getEntity()).getDefinition()).getAttribute(TagProp.ExtendedProperties)).getValue();
                        if (null == ps) {
                            ps = new BasicPropertySet();
                            ((TagDefinition) ((TagConfig) ownerTso.getEntity()).getDefinition()).setAttribute(TagProp.ExtendedProperties, new BasicQualifiedValue(ps));
                        }

                        ps.set(new BasicProperty(tagDef.getName(), tagDef.getDataType().getJavaType()), tagDef.getCurrentValue().getValue());

                    } else {
                        ownerTso.addChild(new TagStoreObject(tagId, new MemberConfig(r.getParentTagPath(), tagDef)));
                    }

                } else {
                    boolean udtDef = tagDef.getType() == TagType.UDT_DEF;
                    // Only UDT definitions are registered as owners, so a placeholder created
                    // earlier by a member can be reused here instead of replaced.
                    ComplexTagStoreObject tso = udtDef ? (ComplexTagStoreObject) ownerLookup.get(tagId) : null;

                    // udt definitions are placed under the types path
                    TagPath tagPath = r.getTagPath(providerName);
                    if (TagType.UDT_DEF == tagDef.getType()) {
                        // UDT definitions are moved under the types root so they cannot collide
                        // with ordinary tags of the same name.
                        tagPath = SQLTagConstants.makeTypePath(tagPath);
                    }
                    TagConfig dbTag = new TagConfig(tagPath, tagDef);

                    if (tso == null) {
                        tso = new ComplexTagStoreObject(tagId, dbTag);
                        if (udtDef) {
                            ownerLookup.put(tagId, tso);
                        }
                    } else {
                        tso.setObject(dbTag);
                    }

                    retList.add(tso);
                }

                // add the tag definition to the lookup table
                tagDefLookup.put(tagId, tagDef);
            }

            if (readIds != null && !readIds.isEmpty()) {
                tagIdArry = new Object[readIds.size()];
                tagIdArry = readIds.toArray(tagIdArry);
            }
        }

        if (tagIdArry == null || tagIdArry.length == 0)
            return Collections.emptyList();

        // load property records

        Object[] allParams = tagIdArry;
        int offset = 0;
        while (offset < allParams.length) {
            // Batches never exceed MAX_PARAMETERS ids. For example, 2000 ids give three queries of
            // 900, 900 and 200; offset moves by the full batch size even on the last, shorter
            // batch, which still ends the loop.
            int size = Math.min(allParams.length - offset, MAX_PARAMETERS);
            tagIdArry = new Object[size];
            System.arraycopy(allParams, offset, tagIdArry, 0, size);
            // increment offset
            offset += MAX_PARAMETERS;


            SQuery<TagPropertyRecord> propQuery = new SQuery<TagPropertyRecord>(TagPropertyRecord.META);
            SQuery<TagAlarmRecord> alarmQuery = new SQuery<TagAlarmRecord>(TagAlarmRecord.META);
            SQuery<TagPermissionRecord> permQuery = new SQuery<TagPermissionRecord>(TagPermissionRecord.META);
            SQuery<TagEventScriptRecord> evtScriptQuery = new SQuery<TagEventScriptRecord>(TagEventScriptRecord.META);

            propQuery = propQuery.in(TagPropertyRecord.TagId, tagIdArry);

            alarmQuery = alarmQuery.in(TagAlarmRecord.TagId, tagIdArry);

            permQuery = permQuery.in(TagPermissionRecord.TagId, tagIdArry);

            evtScriptQuery = evtScriptQuery.in(TagEventScriptRecord.TagId, tagIdArry);

            loadTagPropertyRecords(propQuery, tagDefLookup);
            loadAlarmRecords(alarmQuery, tagDefLookup);
            loadEventScripts(evtScriptQuery, tagDefLookup);
            loadTagPermissions(permQuery, tagDefLookup);
        }

        if (logger.isDebugEnabled()) {
            logger.info(String.format("%d legacy tags will now be converted", retList.size()));
        }


        return retList;
    }

    protected void loadTagPropertyRecords(SQuery<TagPropertyRecord> propQuery, Map<Long, TagDefinition> tagDefLookup)
    {
        List<TagPropertyRecord> tagProps = context.getPersistenceInterface().query(propQuery);

        if (null != tagProps) {
            DataTypeClass dtc;

            for (TagPropertyRecord p : tagProps) {
                TagDefinition def = tagDefLookup.get(p.getTagID());
                if (def != null) {
                    String overrideUid = p.getOverrideUID();
                    boolean isOverride = !StringUtils.isBlank(overrideUid);

                    if (p.isCoreProperty()) {
                        TagProp prop = p.getTagProp();
                        if (prop != null && !prop.isTransient()) {
                            // Override rows are always loaded; non-override core rows load only
                            // for attributes other than ScanClass, or for Value.
                            if (isOverride || prop.isAttribute() && !prop.equals(TagProp.ScanClass) || TagProp.Value.equals(prop)) {
                                try {
                                    QualifiedValue val = null;
                                    dtc = null;
                                    Class<?> targetType = null;

                                    if (p.getDataType() != null) {
                                        dtc = p.getDataType().getTypeClass();
                                        targetType = p.getDataType().getJavaType();
                                    } else if (TagProp.Value.equals(prop)) {
                                        if (!isOverride) {
                                            dtc = def.getDataType().getTypeClass();
                                        }
                                    } else {
                                        dtc = prop.getTypeClass();
                                        targetType = prop.getType();
                                    }

                                    Object baseValue = dtc == null ? p.getLikelyValue() : p.getValue(dtc);
                                    // Values that are property references are kept as is;
                                    // everything else is coerced to the target type when one is
                                    // known.
                                    val = new BasicQualifiedValue(targetType != null && !PropertyUtils.isReference(baseValue) ? (Object) TypeUtilities.coerce(baseValue, targetType) : baseValue);

                                    if (!isOverride) {
                                        def.setAttribute((Property<?>) prop, val);
                                    } else {
                                        PropertySet ps = (PropertySet) def.getPropertyOverrides().get(overrideUid);
                                        if (ps == null) {
                                            ps = new BasicPropertySet();
                                            (def.getPropertyOverrides()).put(overrideUid, ps);
                                        }

                                        // Value overrides keep the whole qualified value, while
                                        // other override props store only the raw value.
                                        ps.set((Property<?>) prop, prop == TagProp.Value ? val : val.getValue());
                                    }
                                } catch (Exception e) {
                                    this.logger.error("Error loading tag property.", e);
                                }
                            }
                        }
                    } else {
                        Property<?> prop = p.getProperty();
                        Object val = p.getValue(p.getDataType().getTypeClass());

                        PropertySet thisPS = null;

                        if (!isOverride) {
                            thisPS = (PropertySet) def.getExtendedProperties();
                        } else {
                            PropertySet overrides = (PropertySet) def.getPropertyOverrides().get(overrideUid);
                            if (overrides == null) {
                                overrides = new BasicPropertySet();
                                (def.getPropertyOverrides()).put(overrideUid, overrides);
                            }

                            // Extended properties of an override live in a nested set under
                            // ExtendedProperties, created on first use.
                            thisPS = (PropertySet) overrides.get(TagProp.ExtendedProperties);
                            if (thisPS == null) {
                                thisPS = new BasicPropertySet();
                                overrides.set(TagProp.ExtendedProperties, thisPS);
                            }
                        }

                        if (thisPS != null) {
                            thisPS.set(prop, val);
                        }
                    }
                }
            }
        }
    }

    protected void loadAlarmRecords(SQuery<TagAlarmRecord> alarmQuery, Map<Long, TagDefinition> tagDefLookup)
    {
        List<TagAlarmRecord> alarms = context.getPersistenceInterface().query(alarmQuery);

        Map<Long, AlarmDefinition> alarmCache = new HashMap<Long, AlarmDefinition>();

        if (null != alarms) {
            Long tagId;
            Long almId;

            for (TagAlarmRecord alarmRecord : alarms) {
                AlarmDefinition alm = new BasicAlarmDefinition();

                String overrideId = alarmRecord.getString(TagAlarmRecord.Path);
                boolean isOverride = !StringUtils.isBlank(overrideId);

                tagId = alarmRecord.getTagId();
                almId = alarmRecord.getId();

                alm.setName(alarmRecord.getString(TagAlarmRecord.Name));

                // Alarms are cached by their record id so their property rows, loaded afterwards,
                // can be attached to the right definition.
                alarmCache.put(almId, alm);
                TagDefinition t = (TagDefinition) tagDefLookup.get(tagId);
                AlarmConfiguration target = null;

                if (isOverride) {
                    PropertySet ps = (PropertySet) t.getPropertyOverrides().get(overrideId);
                    if (ps == null) {
                        ps = new BasicPropertySet();
                        t.getPropertyOverrides().put(overrideId, ps);
                    }

                    // Override alarms go into an AlarmConfiguration kept inside the override's
                    // property set, created on first use.
                    target = (AlarmConfiguration) ps.get(TagAttribute.AlarmConfiguration);

                    if (target == null) {
                        target = new BasicAlarmConfiguration();
                        ps.set(TagAttribute.AlarmConfiguration, target);
                    }
                } else {
                    target = t.getAlarmStates();
                }

                if (target != null) {
                    target.add(alm);
                }
            }
        }

        // handle all of the properties
        if (alarmCache.size() > 0) {

            // query the alarm properties in batches of at most MAX_PARAMETERS ids

            Object[] fullAlarmIds = alarmCache.keySet().toArray();
            int almOffset = 0;
            while (almOffset < fullAlarmIds.length) {
                int almSize = Math.min(fullAlarmIds.length - almOffset, MAX_PARAMETERS);
                Object[] alarmIds = new Object[almSize];
                System.arraycopy(fullAlarmIds, almOffset, alarmIds, 0, almSize);
                almOffset += MAX_PARAMETERS;

                SQuery<TagAlarmPropertyRecord> alarmPropQuery = new SQuery<TagAlarmPropertyRecord>(TagAlarmPropertyRecord.META);

                alarmPropQuery = alarmPropQuery.in(TagAlarmPropertyRecord.AlarmId, alarmIds);

                List<TagAlarmPropertyRecord> alarmProps = context.getPersistenceInterface().query(alarmPropQuery);

                AlarmDefinition alm;

                if (null != alarmProps) {

                    for (TagAlarmPropertyRecord p : alarmProps) {
                        alm = (AlarmDefinition) alarmCache.get(p.getAlarmId());

                        PropertyValue pv;
                        if (alm != null) {
                            pv = buildPropertyValue(p.getName(), p.getValue(), p.getBindType(), p.getTypeClass());
                            alm.set(pv);
                        }
                    }
                }
            }
        }
    }

    protected void loadEventScripts(SQuery<TagEventScriptRecord> evtScriptQuery, Map<Long, TagDefinition> tagDefLookup)
    {
        List<TagEventScriptRecord> eventScripts = context.getPersistenceInterface().query(evtScriptQuery);
        for (TagEventScriptRecord r : eventScripts) {
            TagDefinition def = (TagDefinition) tagDefLookup.get(r.getTagId());

            if (def != null) {
                String overrideUid = r.getOverridePath();
                boolean isOverride = !StringUtils.isBlank(overrideUid);

                TagEventScripts scripts = null;

                if (isOverride) {
                    PropertySet ps = (PropertySet) def.getPropertyOverrides().get(overrideUid);
                    if (ps == null) {
                        ps = new BasicPropertySet();
                        (def.getPropertyOverrides()).put(overrideUid, ps);
                    }

                    scripts = (TagEventScripts) ps.get(TagProp.EventScripts);

                    if (scripts == null) {
                        scripts = new BasicTagEventScripts();
                        ps.set(TagProp.EventScripts, scripts);
                    }
                } else {
                    scripts = (TagEventScripts) def.getAttribute(TagProp.EventScripts).getValue();

                    if (scripts == null) {
                        scripts = new BasicTagEventScripts();
                        def.setAttribute(TagProp.EventScripts, new BasicQualifiedValue(scripts));
                    }
                }

                String eid = r.getEventId();
                scripts.set(eid, r.getScript());
                scripts.setEventEnabled(eid, r.isEnabled());
            }
        }

    }

    protected void loadTagPermissions(SQuery<TagPermissionRecord> permQuery, Map<Long, TagDefinition> tagDefLookup)
    {

        List<TagPermissionRecord> customPermissions = context.getPersistenceInterface().query(permQuery);

        if (null != customPermissions) {

            // translate the list of permission records into maps by tag id and override path

            Map<Long, Map<String, Map<TagPermissionsModel.ZoneRole, Boolean>>> idPermMap = new HashMap<>();
            Map<TagPermissionsModel.ZoneRole, Boolean> roleMap = null;

            for (TagPermissionRecord r : customPermissions) {
                String orPath = r.getOverridePath();

                Map<String, Map<TagPermissionsModel.ZoneRole, Boolean>> subMap = (Map<String, Map<TagPermissionsModel.ZoneRole, Boolean>>) idPermMap.get(r.getTagId());
                if (subMap == null) {
                    subMap = new HashMap<>();
                    idPermMap.put(r.getTagId(), subMap);
                }

                // A null override path is stored under the empty key, which later marks
                // permissions for the tag itself rather than an override.
                roleMap = (Map<TagPermissionsModel.ZoneRole, Boolean>) subMap.get(orPath == null ? "" : orPath);
                if (roleMap == null) {
                    roleMap = new HashMap<TagPermissionsModel.ZoneRole, Boolean>();
                    subMap.put(orPath == null ? "" : orPath, roleMap);
                }

                roleMap.put(r.getZoneRole(), r.getAccess());
            }

            // each id and role map has an associated permission, so iterate now...

            for (Map.Entry<Long, Map<String, Map<TagPermissionsModel.ZoneRole, Boolean>>> e : idPermMap.entrySet()) {

                TagDefinition t = (TagDefinition) tagDefLookup.get(e.getKey());

                if (t != null) {

                    // iterate over all overrides and set permission for each

                    for (Map.Entry<String, Map<TagPermissionsModel.ZoneRole, Boolean>> pe : e.getValue().entrySet()) {
                        TagPermissionsModel newModel = new BasicTagPermissions(pe.getValue());

                        if (StringUtils.isBlank(pe.getKey())) {

                            try {
                                t.setPermissionModel(newModel);
                            } catch (Exception ex) {
                                this.logger.error("Error loading tag permission map.", ex);
                            }
                        } else {
                            PropertySet ps = (PropertySet) t.getPropertyOverrides().get(pe.getKey());
                            if (ps == null) {
                                ps = new BasicPropertySet();
                                (t.getPropertyOverrides()).put((String) pe.getKey(), ps);
                            }

                            ps.set(TagAttribute.PermissionModel, newModel);
                        }
                    }
                }
            }
        }
    }


    protected PropertyValue buildPropertyValue(String propId, Object value, int bindType, DataTypeClass fallbackType)
    {
        Property<?> propDef;
        Object propVal = value;

        propDef = WellKnownAlarmPropertyDirectory.get(propId);
        if (propDef == null) {
            propDef = new BasicProperty(propId, fallbackType.getJavaType());
        }

        // A negative bind type means a plain value; zero or more turns the value into a bound
        // alarm property of that bind type.
        if (bindType >= 0) {
            propVal = new BoundAlarmProperty(TypeUtilities.toString(value), BoundAlarmProperty.BindType.fromIntValue(bindType));
        }

        return new PropertyValue(propDef, propVal);
    }


    public void convertLegacyTags(List<TagStoreObject<TagConfig>> retList) throws Exception
    {

        /*
         * 1st - iterate through the list, separate the old tags and new tag folders
         *       mark each tag that fails with an error message
         */
        for (TagStoreObject<TagConfig> tagStore : retList) {
            TagConfig tagConfig = (TagConfig) tagStore.getEntity();
            TagType tagType = ((TagDefinition) ((TagConfig) tagStore.getEntity()).getDefinition()).getType();


            // The legacy _types_ folder is not converted, since the new tree already holds a root
            // entry for it.
            if (TagType.Folder == tagType && !"_types_".equals(tagConfig.getPath().getLastPathComponent())) {
                try {
                    ConvertedTagConfigDefinition newDef = convertFolder(tagConfig);
                    newTagTree.insertValue(tagConfig.getPath(), newDef);
                } catch (Exception e) {
                    logger.error(String.format("Exception when converting tag folder '%s'", tagConfig.getPath()), e);

                    // mark the tag with a failed status and an error message
                    markTagFailed(tagStore.getId(), tagConfig.getPath(), e.getMessage());
                }
            } else {
                oldTagTree.insertValue(tagConfig.getPath(), tagStore);
            }

        }

        /*
         * 2nd - Establish parent/folder associations for the new folders
         */
        linkTagFolders();

        /*
         * 3rd - create the new tags, adding implicit folders where a parent folder is missing
         */
        Set<Map.Entry<TagPath, TagStoreObject<TagConfig>>> oldTags = oldTagTree.entrySet();
        for (Map.Entry<TagPath, TagStoreObject<TagConfig>> entry : oldTags) {

            TagPath tagPath = entry.getKey();
            TagDefinition def = ((TagConfig) entry.getValue().getEntity()).getDefinition();
            TagType tagType = def.getType();

            if (TagType.UDT_DEF == tagType) {
                ComplexTagStoreObject ctso = (ComplexTagStoreObject) entry.getValue();
                this.udtDefinitions.add(entry.getValue());
                try {
                    convertUdtDefinition(ctso, tagPath);
                } catch (Exception e) {
                    logger.error(String.format("Exception when converting udt definition '%s'", tagPath), e);
                    // mark the tag with a failed status and an error message
                    markTagFailed(entry.getValue().getId(), tagPath, e.getMessage());
                }
            } else if (TagType.UDT_INST == tagType) {
                try {
                    NodeId instanceFolderId = null;
                    // Instances at the top level have no folder id.
                    if (tagPath.getParentPath().getPathLength() > 0) {
                        TagConfigDefinition parentDef = this.newTagTree.get(tagPath.getParentPath());
                        if (parentDef == null) {

                            // parent folder has not been created, add it
                            instanceFolderId = addImplicitFolder(tagPath.getParentPath());

                        } else {
                            // set the id of the found parent
                            instanceFolderId = parentDef.getId();
                        }
                    }
                    convertUdtInstance(tagPath, def, getNewId(def.getName()), instanceFolderId);
                } catch (Exception e) {
                    logger.error(String.format("Exception when converting udt instance '%s'", tagPath), e);
                    // mark the tag with a failed status and an error message
                    markTagFailed(entry.getValue().getId(), tagPath, e.getMessage());
                }

            } else if (!"_types_".equals(entry.getKey().getLastPathComponent())) {
                try {
                    // not udt def, udt instance or _types_ root folder
                    convertSimpleTag(entry.getValue());
                } catch (Exception e) {
                    logger.error(String.format("Exception when converting simple tag '%s'", tagPath), e);
                    // mark the tag with a failed status and an error message
                    markTagFailed(entry.getValue().getId(), tagPath, e.getMessage());
                }
            }
        }

        /*
         * 4th - process any missing udt members
         */

        convertMissingMembers();

        /*
         * 5th - add all of the default overrides for udts
         */

        convertUdtDefinitionOverrides(true);

        /*
         * 6th - Second pass to convert overrides whose parent was not found during the first pass.
         */
        convertMissingOverrides();

        // sort, rank and save all of the converted definitions

        List<Map.Entry<TagPath, ConvertedTagConfigDefinition>> newTags = new ArrayList<Map.Entry<TagPath, ConvertedTagConfigDefinition>>(this.newTagTree.entrySet());
        // UDT definitions sort first so rankTags can rank them before the instances that depend on
        // them.
        Collections.sort(newTags, new TagComparator());

        List<TagConfigDefinition> toSave = rankTags(newTags);
        storageManager.save(toSave);
    }

    /**
     * rank a list of tag definitions; the list has been already sorted with UDT definitions first.
     * UDTs will have a hierarchy ranking that is calculated by identifying the ranking of their parent, grandparent, etc.
     * Any members of UDTs will be ranked accordingly
     *
     * @param newTags
     */
    protected List<TagConfigDefinition> rankTags(List<Map.Entry<TagPath, ConvertedTagConfigDefinition>> newTags)
    {
        List<TagConfigDefinition> toSave = new ArrayList<TagConfigDefinition>();

        List<ConvertedTagConfigDefinition> unrankedUdtMembers = new ArrayList<ConvertedTagConfigDefinition>();
        int highestUdtDefRank = 0;
        for (Map.Entry<TagPath, ConvertedTagConfigDefinition> entry : newTags) {
            try {

                if (!entry.getKey().equals(rootPath)) {

                    ConvertedTagConfigDefinition def = entry.getValue();

                    TagObjectType tagType = (TagObjectType) def.getConfig().get(WellKnownTagProps.TagType);

                    if (TagObjectType.UdtType == tagType) {
                        // it is a UDT def, so lookup parent etc and rank it and all members hereafter accordingly

                        int hierarchyRank = rankUdtDefinitionRoot(def, new HashSet<TagPath>());
                        def.setHierarchyRank(hierarchyRank);
                        def.setRank(NodeRank.getRank(hierarchyRank, def.tagPath.getPathLength()));

                        if (hierarchyRank > highestUdtDefRank) {
                            highestUdtDefRank = hierarchyRank;
                        }

                        // check for the first generation of members and rank each (including member folders)

                        List<CustomTagPathTree.TagConfigHolder> children = newTagTree.getChildrenNullsAllowed(def.tagPath);
                        for (CustomTagPathTree.TagConfigHolder child : children) {
                            rankUdtDefinitionMember(child, hierarchyRank, unrankedUdtMembers);
                        }

                        toSave.add(entry.getValue());
                    }

                }
            } catch (Exception e) {
                logger.error(String.format("Could not rank udt definition tag '%s', check this tag for errors after import", entry.getValue().tagPath.toStringFull()), e);
            }
        }

        // handle any unranked udt instance members one at a time, ranking them one above their own definition
        List<TagPath> alreadyRankedUdtMembers = new ArrayList<TagPath>(unrankedUdtMembers.size());
        for (ConvertedTagConfigDefinition unrankedMember : unrankedUdtMembers) {

            try {
                String parentType = unrankedMember.getConfig().get(WellKnownTagProps.TypeId);
                TagPath parentPath = SQLTagConstants.makeTypePath(TagPathParser.parseSafe(parentType));

                ConvertedTagConfigDefinition parentUdt = this.newTagTree.get(parentPath);

                if (parentUdt == null) {
                    logger.debugf("Definition '%s' was not found for udt instance member '%s', it cannot be ranked", parentPath.toStringPartial(), unrankedMember.tagPath.toStringPartial());
                    // no rank could be assigned due to the missing parent, rank as the max int
                    unrankedMember.setHierarchyRank(Integer.MAX_VALUE);

                } else {
                    // the parent exists and thus the actual rank for the definition it is an instance of
                    int hierarchyRank = parentUdt.getHierarchyRank() + 1;
                    unrankedMember.setHierarchyRank(hierarchyRank);
                    unrankedMember.setRank(NodeRank.getRank(hierarchyRank, unrankedMember.tagPath.getPathLength()));

                    if (hierarchyRank > highestUdtDefRank) {
                        highestUdtDefRank = hierarchyRank;
                    }
                    alreadyRankedUdtMembers.add(unrankedMember.tagPath);

                    // check for the first generation of members and rank each (including member folders)

                    List<CustomTagPathTree.TagConfigHolder> children = this.newTagTree.getChildrenNullsAllowed(unrankedMember.tagPath);
                    for (CustomTagPathTree.TagConfigHolder child : children) {
                        alreadyRankedUdtMembers.addAll(rankUdtDefinitionMember(child, hierarchyRank, null));
                    }
                }

            } catch (Exception e) {
                logger.error(String.format("Could not rank udt member tag '%s', check this tag for errors after import", unrankedMember.tagPath.toStringFull()), e);
            }

        }

        // now rank all non definition nodes

        for (Map.Entry<TagPath, ConvertedTagConfigDefinition> entry : newTags) {
            try {

                if (!entry.getKey().equals(rootPath)) {

                    ConvertedTagConfigDefinition def = entry.getValue();

                    TagObjectType tagType = (TagObjectType) def.getConfig().get(WellKnownTagProps.TagType);
                    if (TagObjectType.UdtType == tagType) {
                        // already ranked, skip
                        continue;

                    } else if (TagObjectType.UdtInstance == tagType) {

                        String parentType = def.getConfig().get(WellKnownTagProps.TypeId);
                        TagPath parentPath = SQLTagConstants.makeTypePath(TagPathParser.parseSafe(parentType));

                        ConvertedTagConfigDefinition parentUdt = this.newTagTree.get(parentPath);

                        if (parentUdt == null) {
                            logger.errorf("UDT instance '%s' could not be converted, its parent '%s' could not be located", def.tagPath.toStringPartial(), parentPath.toStringPartial());

                        } else {

                            if (!alreadyRankedUdtMembers.contains(def.tagPath)) {  // assign a rank that is just above the top most udt definition's rank
                                // Top level instances not already ranked as members go one above
                                // the highest definition rank, so they load after every
                                // definition.
                                def.setHierarchyRank(highestUdtDefRank + 1);
                                def.setRank(NodeRank.getRank(highestUdtDefRank + 1, def.tagPath.getPathLength()));
                            }

                            // rank any overrides at a distance of 1 from their parents

                            List<CustomTagPathTree.TagConfigHolder> overrides = this.newTagTree.getChildrenNullsAllowed(def.tagPath);
                            for (CustomTagPathTree.TagConfigHolder override : overrides) {
                                rankUdtInstanceOverride(override, def.getHierarchyRank(), alreadyRankedUdtMembers);
                            }
                        }
                    }

                    // add all other instances and non-ranked nodes for saving.
                    toSave.add(entry.getValue());
                }

            } catch (Exception e) {
                logger.error(String.format("Could not rank tag '%s', check this tag for errors after import", entry.getValue().tagPath.toStringFull()), e);
            }
        }

        if (logger.isTraceEnabled()) {

            // sort the list by rank for logging
            List<ConvertedTagConfigDefinition> sortedList = toSave.parallelStream().map(tagConfig -> (ConvertedTagConfigDefinition) tagConfig).collect(Collectors.toList());
            Collections.sort(sortedList, (defOne, defTwo) -> Integer.compare(defOne.getRank(), defTwo.getRank()));

            sortedList.forEach(tagConfig -> logger.tracef("Saving tag '%s' with rank=%d, id= '%s', folderId= '%s'", tagConfig.tagPath.toStringPartial(), tagConfig.getRank(), tagConfig.getId(), tagConfig.getFolder()));
        }
        return toSave;
    }

    /**
     * recursive method call to rank udt definition hierarchy.  Base case is if the UDT config does not have a TypeId value, then the Rank is 0
     *
     * @param udtDefinition
     * @param hierarchy parent type paths already visited, used to detect circular hierarchies
     * @return
     */
    private int rankUdtDefinitionRoot(ConvertedTagConfigDefinition udtDefinition, Set<TagPath> hierarchy) throws Exception
    {
        // base case: if there is no typeid on the definition, then the rank is 0.
        // recursive case: find the parent of the definition and return 1 + the rank of the parent.

        if (udtDefinition.getConfig().contains(WellKnownTagProps.TypeId)) {
            String parentType = udtDefinition.getConfig().get(WellKnownTagProps.TypeId);
            TagPath parentPath = SQLTagConstants.makeTypePath(TagPathParser.parseSafe(parentType));

            // A repeated parent means the type hierarchy is circular; ranking stops at 0 to avoid
            // infinite recursion.
            if (hierarchy.contains(parentPath)) {
                logger.warnf("Illegal type hierarchy detected for UDT on conversion: '%s'", udtDefinition);
                // circular detected
                return 0;
            }

            hierarchy.add(parentPath);

            ConvertedTagConfigDefinition parentUdt = this.newTagTree.get(parentPath);
            if (parentUdt == null) {
                // missing parent for the definition!
                logger.errorf("Parent udt not found for udt definition '%s', check this tag for errors after import", udtDefinition.tagPath.toStringFull());
                return 0;

            } else {
                // recursive case

                return rankUdtDefinitionRoot(parentUdt, hierarchy) + 1;
            }
        } else {
            // base case for no parent in this hierarchy
            return 0;
        }
    }


    private List<TagPath> rankUdtDefinitionMember(CustomTagPathTree.TagConfigHolder member, int rootUdtHierarchyRant, List<ConvertedTagConfigDefinition> unrankedUdtMembers)
    {
        List<TagPath> rankedPaths = new ArrayList<TagPath>();
        // recursively rank any basic and folder nodes hereafter with the same rank as the parent

        // base case, return nothing if this is a UDT Instance member of a parent UDT, as this will have its own additional ranking consideration
        if (unrankedUdtMembers != null && member.tagConfig != null && TagObjectType.UdtInstance == member.tagConfig.getConfig().get(WellKnownTagProps.TagType)) {
            unrankedUdtMembers.add(member.tagConfig);
            return rankedPaths;  // this member is placed in the recheck list and has not been ranked yet
        }

        if (member.tagConfig != null) {
            member.tagConfig.setHierarchyRank(rootUdtHierarchyRant);
            member.tagConfig.setRank(NodeRank.getRank(rootUdtHierarchyRant, member.tagPath.getPathLength()));

            rankedPaths.add(member.tagPath);
        }

        // check for the next set and rank accordingly
        List<CustomTagPathTree.TagConfigHolder> children = this.newTagTree.getChildrenNullsAllowed(member.tagPath);
        for (CustomTagPathTree.TagConfigHolder child : children) {
            rankedPaths.addAll(rankUdtDefinitionMember(child, rootUdtHierarchyRant, unrankedUdtMembers));
        }
        return rankedPaths;
    }

    private void rankUdtInstanceOverride(CustomTagPathTree.TagConfigHolder overrideMember, int parentUdtHierarchyRank, List<TagPath> alreadyRankedUdtMembers)
    {

        // members present in the already ranked list keep their rank
        if (overrideMember.tagConfig != null && !alreadyRankedUdtMembers.contains(overrideMember.tagPath)) {
            overrideMember.tagConfig.setHierarchyRank(parentUdtHierarchyRank + 1);
            overrideMember.tagConfig.setRank(NodeRank.getRank(parentUdtHierarchyRank + 1, overrideMember.tagPath.getPathLength()));
        }

        // scan for nested overrides and rank these
        List<CustomTagPathTree.TagConfigHolder> children = this.newTagTree.getChildrenNullsAllowed(overrideMember.tagPath);
        for (CustomTagPathTree.TagConfigHolder child : children) {
            rankUdtInstanceOverride(child, parentUdtHierarchyRank, alreadyRankedUdtMembers);
        }
    }


    protected void convertUdtDefinition(ComplexTagStoreObject ctso, TagPath tagPath)
    {

        // the ctso contains all member records as children

        if (logger.isTraceEnabled())
            logger.tracef("convertUdtDefinition():begin, path= '%s'", tagPath.toStringPartial());

        ConvertedTagConfigDefinition rootUdtDefinition = convertUdtDefinitionRoot(ctso, tagPath);

        Collection<TagStoreObject<MemberConfig>> members = ctso.getChildren();
        Map<String, MemberConfig> localMap = new HashMap<String, MemberConfig>();
        for (TagStoreObject<MemberConfig> member : members) {
            MemberConfig config = member.getEntity();
            // A member without a UID is keyed by the empty string, so several such members
            // collapse into one entry.
            String memberUid = StringUtils.defaultString((String) ((TagDefinition) config.getDefinition()).getOrDefault(TagProp.UDTMemberUID));
            localMap.put(memberUid, config);
        }

        List<ConvertedTagConfigDefinition> convertedMembers = new ArrayList<ConvertedTagConfigDefinition>();
        for (MemberConfig member : localMap.values()) {

            TagPath memberFullPath = getMemberPath(((TagDefinition) member.getDefinition()).get(TagProp.UDTMemberUID).toString(), tagPath);
            if (memberFullPath == null) {
                memberFullPath = buildUdtMemberPath(tagPath, localMap, member);
            }
            if (memberFullPath == null) {
                // the member was not found and has been added to the missing members list for processing later
                logger.debugf("convertUdtDefinition(): Member '%s' for udt def '%s' was not found, it has been added to the missing members list for processing later", ((TagDefinition) member.getDefinition()).getName(), tagPath);
                continue;
            } else {
                // add the converted definition to the list for the folder binding phase
                ConvertedTagConfigDefinition convertedDef = convertUdtMember(member, rootUdtDefinition.getId(), tagPath, memberFullPath);
                convertedMembers.add(convertedDef);
            }
        }

        // all of the new definitions have been created, so now bind their folders
        // by looking up the definition at each member's parent path

        for (ConvertedTagConfigDefinition tagDef : convertedMembers) {
            TagConfigDefinition parentDef = this.newTagTree.get(tagDef.tagPath.getParentPath());
            // The folder is looked up after every member exists, so member folders created later
            // in the loop are still found.
            tagDef.setFolder(parentDef.getId()); // this should never be null, unless something weird happened to a folder path previously resolved
            if (logger.isTraceEnabled()) {
                logger.tracef("convertUdtDefinition(): Converted udt tag member, path= '%s', new tag id= '%s', new folder id= '%s'", tagDef.tagPath.toStringPartial(), tagDef.getId(), tagDef.getFolder());
            }
        }
        if (logger.isTraceEnabled())
            logger.tracef("convertUdtDefinition():end, path= '%s', new tag id= '%s', new folder id= '%s'", tagPath.toStringPartial(), rootUdtDefinition.getId(), rootUdtDefinition.getFolder());
    }

    /**
     * convert a udt member as a member folder, a nested udt instance or a member tag, depending on its type.
     *
     * @param member
     * @return
     */
    private ConvertedTagConfigDefinition convertUdtMember(MemberConfig member, NodeId udtTagId, TagPath parentUdtPath, TagPath memberFullPath)
    {
        if (logger.isTraceEnabled())
            logger.tracef("convertUdtMember():begin, path= '%s'", memberFullPath.toStringPartial());

        ConvertedTagConfigDefinition newDef = null;

        TagType memberType = ((TagDefinition) member.getDefinition()).getType();

        if (TagType.Folder == memberType) {

            ConvertedTagConfigDefinition newFolder = convertMemberFolder(member, udtTagId, memberFullPath);
            newDef = newFolder;

        } else if (TagType.UDT_INST == memberType) {

            NodeId newTagId = NodeId.forChain(udtTagId, getNewId(((TagDefinition) member.getDefinition()).getName()));
            NodeId newFolderId = null;

            // A direct child of the definition uses the definition itself as its folder.
            if (memberFullPath.getParentPath().equals(parentUdtPath)) {
                // The root udt is considered the folder in this case
                newFolderId = udtTagId;
            } else {
                // if this member is NOT a direct child of its root UDT, then use the id of the config at its parent path,
                // unless it doesn't exist, then add it

                ConvertedTagConfigDefinition parentConfig = this.newTagTree.get(memberFullPath.getParentPath());
                if (parentConfig == null) {
                    newFolderId = addImplicitFolder(memberFullPath.getParentPath());
                } else {
                    // The folder id is chained onto the owning definition's id with the parent's
                    // member id.
                    newFolderId = NodeId.forChain(udtTagId, parentConfig.getId().getMemberId());
                }
            }

            ConvertedTagConfigDefinition newTag = convertUdtInstance(memberFullPath, (TagDefinition) member.getDefinition(), newTagId, newFolderId);
            newDef = newTag;

        } else {

            ConvertedTagConfigDefinition newTag = convertMemberTag(member, udtTagId, memberFullPath);
            newDef = newTag;
        }

        if (logger.isTraceEnabled())
            logger.tracef("convertUdtMember():end, path= '%s'", memberFullPath.toStringPartial());

        return newDef;
    }


    /*
     * Find a converted definition by id, searching recursively below the given path
     */
    private ConvertedTagConfigDefinition findUdtDefinition(NodeId nodeId, TagPath path)
    {
        ConvertedTagConfigDefinition foundTag = null;

        List<ConvertedTagConfigDefinition> tags = this.newTagTree.browse(path);

        for (ConvertedTagConfigDefinition tag : tags) {

            // compare the ids by their string forms
            if (tag.getId().toString().equals(nodeId.toString())) {
                foundTag = tag;
                break;
            } else {
                foundTag = findUdtDefinition(nodeId, tag.tagPath);
                if (foundTag != null) {
                    break;
                }
            }
        }

        return foundTag;
    }


    /**
     * Convert the udt members whose parent member could not be found during the first pass,
     * repeating while any of them can now be placed
     */
    protected void convertMissingMembers()
    {
        if (logger.isTraceEnabled())
            logger.tracef("convertMissingMembers():begin");

        List<MissingMember> foundMembers = new ArrayList<LegacyTagConverter.MissingMember>(missingMembers.size());

        // The loop repeats while any member was placed, since one member placed can provide the
        // parent path of another.
        do {
            foundMembers.clear();
            for (MissingMember missingMember : missingMembers) {

                // Do another search for all missing members now that all udt defs should be loaded
                String uuidPath = (String) missingMember.member.getPath();
                TagPath parentTagPath = getMemberPath(uuidPath, missingMember.udtDefPath);

                ConvertedTagConfigDefinition udtDefConfig = this.newTagTree.get(missingMember.udtDefPath);

                if (null != parentTagPath) {

                    ConvertedTagConfigDefinition parentConfig = this.newTagTree.get(parentTagPath);
                    TagPath memberFullPath = null;

                    /* The parent member may not have the same ID as the current udt definition that this member
                       should be attached to. If they are not from the same udt definition, then the path of the parent's
                       definition is replaced with the path of 'this' udt definition when building the member path
                     */

                    if (!parentConfig.getId().getEntityId().equals(udtDefConfig.getId().getEntityId())) {
                        // ID mismatch, which means we should find the udt def of this parent
                        NodeId parentId = parentConfig.getId().getEntityId();
                        ConvertedTagConfigDefinition baseUdtDef = findUdtDefinition(parentId, UDT_ROOT);

                        if (baseUdtDef == null) {

                            // a parent udt definition was not found, so log a warning and add the member as a child of this definition
                            logger.warnf("Base udt definition could not be accurately determined for udt definition '%s' and member '%s'. The tag should still be able to be converted and loaded,  but check this tag after legacy tag conversion is complete.", missingMember.udtDefPath.toStringPartial(), missingMember.member.getDefinition().getName());
                            memberFullPath = missingMember.udtDefPath.getChildPath("__member__").getChildPath(missingMember.member.getDefinition().getName());

                        } else {
                            // take the parent full path, swap the parent's udt path with the current udt path then add the member name
                            String baseUdtPath = baseUdtDef.tagPath.toStringPartial();
                            String thisUdtPath = udtDefConfig.tagPath.toStringPartial();

                            // The swap is a plain text replace of the base definition path in the
                            // parent path string.
                            String memberPathStr = parentTagPath.toStringPartial().replace(baseUdtPath, thisUdtPath);
                            memberFullPath = TagPathParser.parseSafe(memberPathStr);
                            memberFullPath = memberFullPath.getChildPath(missingMember.member.getDefinition().getName()); // add the current member's name
                        }

                    } else {
                        // ID's match - the parent is part of 'this' definition
                        memberFullPath = parentTagPath.getChildPath(missingMember.member.getDefinition().getName());
                    }

                    try {
                        ConvertedTagConfigDefinition convertedDef = convertUdtMember(missingMember.member, udtDefConfig.getId(), missingMember.udtDefPath, memberFullPath);
                        convertedDef.setFolder(NodeId.forChain(udtDefConfig.getId(), parentConfig.getId().getMemberId()));

                        String memberId = missingMember.member.getDefinition().get(TagProp.UDTMemberUID).toString();
                        addMemberPath(memberId, missingMember.udtDefPath, memberFullPath);
                        this.newTagTree.put(memberFullPath, convertedDef);

                        if (logger.isTraceEnabled())
                            logger.tracef("Second pass: converted udt member, path= '%s', new tag id= '%s', new folder id= '%s'", memberFullPath.toStringPartial(), convertedDef.getId(), convertedDef.getFolder());

                    } catch (Exception e) {
                        logger.error(String.format("Second pass: Could not convert udt member '%s'", memberFullPath), e);
                    }

                    // mark this member for removal from the list now that it has been tried
                    foundMembers.add(missingMember);
                } else {
                    logger.tracef("Missing members processing: parent path was still not found for a member, will try again");
                }

            }

            // remove the processed items from the list before the next pass

            this.missingMembers.removeAll(foundMembers);

        } while (!foundMembers.isEmpty()); // keep trying while any member was placed in the last pass

        this.missingMembers.forEach(missing -> {
            logger.errorf("Unable to process UDT member '%s', no parent member could be located", missing.member.getDefinition().getName());
        });

        if (logger.isTraceEnabled())
            logger.tracef("convertMissingMembers():end");

    }

    /**
     * This is a second pass for overrides that could not be converted in the first pass due to their parent member
     * not being found yet.
     */
    protected void convertMissingOverrides()
    {
        if (logger.isTraceEnabled())
            logger.tracef("convertMissingOverrides():begin");

        for (MissingOverrides missingOverride : this.missingOverrides) {

            if (logger.isTraceEnabled())
                logger.tracef("convertMissingOverrides(): Processing missing udt member overrides for path '%s', will override member tag id '%s'",
                        missingOverride.destinationPath, missingOverride.parentConfig.getId());

            OverrideMap map = new OverrideMap();
            map.put(missingOverride.entry.getKey(), missingOverride.entry.getValue());
            convertOverridesInternal(map, missingOverride.destinationPath, missingOverride.parentConfig, false);
        }
        if (logger.isTraceEnabled())
            logger.tracef("convertMissingOverrides():end");
    }


    /**
     * Add the root udt definition, linked to its parent folder if one exists or can be implicitly added.
     *
     * @param ctso
     */
    protected ConvertedTagConfigDefinition convertUdtDefinitionRoot(ComplexTagStoreObject ctso, TagPath udtDefPath)
    {
        if (logger.isTraceEnabled())
            logger.tracef("convertUdtDefinitionRoot():begin, path= '%s'", udtDefPath);

        // convert the property list of this definition

        BoundPropertySet defProps = LegacyTagPropUpgrader.processTagProps(((TagConfig) ctso.getEntity()).getDefinition(), null, true);
        // Definitions hold no value of their own.
        defProps.remove(WellKnownTagProps.Value);

        // Find the parent Folder of the UDT Definition

        NodeId defFolderId = null;
        TagConfigDefinition folderDef = this.newTagTree.get(udtDefPath.getParentPath());
        // An implicit folder is added only below the types root; a definition directly under
        // _types_ has no folder id when none exists.
        if (folderDef == null && udtDefPath.getParentPath().getPathLength() > 1) {
            defFolderId = addImplicitFolder(udtDefPath.getParentPath());
        } else if (folderDef != null) {
            defFolderId = folderDef.getId();
        }
        ConvertedTagConfigDefinition rootUdtDefinition = new ConvertedTagConfigDefinition(getNewId(((TagDefinition) ((TagConfig) ctso.getEntity()).getDefinition()).getName()), defFolderId, defProps, udtDefPath);
        this.newTagTree.put(udtDefPath, rootUdtDefinition);


        if (logger.isTraceEnabled())
            logger.tracef("convertUdtDefinitionRoot():end, path= '%s'", udtDefPath);

        return rootUdtDefinition;
    }

    /**
     * Add a folder as a member of a UDT definition
     *
     * @param member
     * @param udtDefId
     * @return
     */
    protected ConvertedTagConfigDefinition convertMemberFolder(MemberConfig member, NodeId udtDefId, TagPath memberFullPath)
    {
        BoundPropertySet localProps = LegacyTagPropUpgrader.processTagProps(member.getDefinition(), null, true);

        ConvertedTagConfigDefinition newFolder = new ConvertedTagConfigDefinition(NodeId.forChain(udtDefId, getNewId(((TagDefinition) member.getDefinition()).getName())), null, localProps, memberFullPath); // no folderid, it is set later
        this.newTagTree.insertValue(memberFullPath, newFolder);
        return newFolder;
    }

    /**
     * Add a child member as a non-folder value nested within any number of folders
     *
     * @param member
     * @param udtDefId
     * @return
     */
    protected ConvertedTagConfigDefinition convertMemberTag(MemberConfig member, NodeId udtDefId, TagPath memberFullPath)
    {
        BoundPropertySet localProps = LegacyTagPropUpgrader.processTagProps(member.getDefinition(), null, true);

        ConvertedTagConfigDefinition newTag = new ConvertedTagConfigDefinition(NodeId.forChain(udtDefId, getNewId(((TagDefinition) member.getDefinition()).getName())), null, localProps, memberFullPath); // no folderid, it is set later

        this.newTagTree.insertValue(memberFullPath, newTag);
        return newTag;
    }

    /**
     * UDT instances are handled slightly differently. These are the root of a definition
     * for their children but are also needed to allow for overrides
     *
     * @param tagPath
     * @param tagDefinition
     * @param tagId
     * @param folderId
     * @return
     */
    protected ConvertedTagConfigDefinition convertUdtInstance(TagPath tagPath, TagDefinition tagDefinition, NodeId tagId, NodeId folderId)
    {
        if (logger.isTraceEnabled())
            logger.tracef("convertUdtInstance():begin, path= '%s', tagId= '%s', folderId= '%s'", tagPath.toStringPartial(), tagId, folderId);

        BoundPropertySet localInstProps = LegacyTagPropUpgrader.processTagProps(tagDefinition, null, true);
        // Instances drop Value as definitions do; the hierarchy rank of 1 is only a floor that
        // rankTags later replaces.
        localInstProps.remove(WellKnownTagProps.Value);
        ConvertedTagConfigDefinition newUdtInstance = new ConvertedTagConfigDefinition(tagId, folderId, localInstProps, tagPath);
        newUdtInstance.setHierarchyRank(1); // all UDT instances have a hierarchy ranking of at least 1 from the udt definition
        this.newTagTree.insertValue(tagPath, newUdtInstance);

        OverrideMap overrides = (OverrideMap) tagDefinition.get(TagProp.PropertyOverrides);

        if (overrides != null) {
            // Instance overrides run as a first pass, so unresolved ones are queued for
            // convertMissingOverrides.
            convertOverridesInternal(overrides, tagPath, newUdtInstance, true);
        }

        if (logger.isTraceEnabled())
            logger.tracef("convertUdtInstance():end, path= '%s', tagId= '%s', folderId= '%s'", tagPath.toStringPartial(), tagId, folderId);

        return newUdtInstance;
    }

    protected ConvertedTagConfigDefinition convertFolder(TagConfig folderConfig)
    {
        TagDefinition folderDef = (TagDefinition) folderConfig.getDefinition();

        BoundPropertySet localProps = LegacyTagPropUpgrader.processTagProps(folderDef, null, false);

        NodeId tagId = getNewId(folderDef.getName());
        return new ConvertedTagConfigDefinition(tagId, null, localProps, folderConfig.getPath());
    }

    protected void convertSimpleTag(TagStoreObject<TagConfig> tag)
    {
        TagPath path = ((TagConfig) tag.getEntity()).getPath();
        NodeId folderId = null;

        if (path.getPathLength() > 1) {
            // should always have a folder if the path length is larger than 1
            TagConfigDefinition folderDef = this.newTagTree.get(path.getParentPath());
            if (folderDef == null) {
                // parent folder has not been created, add it
                folderId = addImplicitFolder(path.getParentPath());

            } else {
                // set the id of the found parent
                folderId = folderDef.getId();
            }
        }

        BoundPropertySet localProps = LegacyTagPropUpgrader.processTagProps(((TagConfig) tag.getEntity()).getDefinition(), null, false);
        if (this.managedProvider) {
            // In a managed provider the name and type are copied into both sets and ValueSource is
            // dropped from the user config.
            localProps = convertToManagedTagProps(localProps);
        }

        ConvertedTagConfigDefinition newTag = new ConvertedTagConfigDefinition(getNewId(((TagDefinition) ((TagConfig) tag.getEntity()).getDefinition()).getName()), folderId, localProps, path);
        this.newTagTree.insertValue(path, newTag);
        if (logger.isTraceEnabled())
            logger.trace(String.format("Converted simple tag, path= '%s', new tag id= %s, new folder id= %s", ((TagConfig) tag.getEntity()).getPath().toStringPartial(), newTag.getId(), newTag.getFolder()));
    }


    private BoundPropertySet convertToManagedTagProps(BoundPropertySet localProps)
    {
        BoundPropertySet managedProps = new BasicBoundPropertySet();
        managedProps.set(WellKnownTagProps.Name, localProps.get(WellKnownTagProps.Name));
        managedProps.set(WellKnownTagProps.TagType, localProps.get(WellKnownTagProps.TagType));

        BoundPropertySet prgProps = new BasicBoundPropertySet();
        prgProps.set(WellKnownTagProps.Name, localProps.get(WellKnownTagProps.Name));
        prgProps.set(WellKnownTagProps.TagType, localProps.get(WellKnownTagProps.TagType));
        // leave all other values unset

        localProps.remove(WellKnownTagProps.ValueSource);
        managedProps.set(WellKnownTagProps.PRG_CFG, prgProps);
        managedProps.set(WellKnownTagProps.USR_CFG, localProps);

        return managedProps;
    }

    protected void linkTagFolders()
    {
        Set<Map.Entry<TagPath, ConvertedTagConfigDefinition>> newFolders = this.newTagTree.entrySet();
        for (Map.Entry<TagPath, ConvertedTagConfigDefinition> newFolder : newFolders) {
            TagPath path = newFolder.getKey();
            TagConfigDefinition def = newFolder.getValue();

            if (path.getPathLength() > 1) {
                // should always have a folder if the path length is larger than 1
                TagConfigDefinition parent = this.newTagTree.get(path.getParentPath());
                if (parent == null) {
                    // parent folder has not been created, add it
                    addImplicitFolder(path.getParentPath());
                    parent = this.newTagTree.get(path.getParentPath());
                }
                // The parent is looked up again after an implicit add, because addImplicitFolder
                // puts the new folder into the tree.
                def.setFolder(parent.getId());

                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("Converted folder, path= '%s', new tag id= %s, new folder id= %s", path.toStringPartial(), def.getId(), def.getFolder()));
                }
            } else if (!path.equals(rootPath)) {
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("Converted folder, path= '%s', new tag id= '%s', new folder id= null", path.toStringPartial(), def.getId()));
                }
            }
        }
    }

    /**
     * Search the parent hierarchy of a member
     *
     * @param udtDefPath
     * @param localMap
     * @param member
     * @return
     */
    protected TagPath buildUdtMemberPath(TagPath udtDefPath, Map<String, MemberConfig> localMap, MemberConfig member)
    {
        // check for an existing path; an inherited UDT def will have the existing path already

        String memberId = ((TagDefinition) member.getDefinition()).get(TagProp.UDTMemberUID).toString();
        TagPath existingMemberPath = getMemberPath(memberId, udtDefPath);
        if (existingMemberPath != null)
            return existingMemberPath;

        // A null parent uid means the member sits directly under the definition.
        String parentMemberUid = member.getPath(); // uid of the parent member, or null for a direct member of the definition

        if (parentMemberUid == null) {
            // the child member is a direct member of the definition
            TagPath memberPath = udtDefPath.getChildPath(((TagDefinition) member.getDefinition()).getName());
            addMemberPath(memberId, udtDefPath, memberPath);
            return memberPath;

        } else {
            MemberConfig parentMember = localMap.get(parentMemberUid);

            if (parentMember == null) {
                // the parent member is not part of this definition, keep it for a later pass if possible
                if (this.missingMembers == null)
                    logger.errorf("Second pass: parent member could not be determined for for member '%s'", ((TagDefinition) member.getDefinition()).getName());
                else if (this.missingMembers.stream().noneMatch(m -> m.member == member && m.udtDefPath.equals(udtDefPath)))
                    this.missingMembers.add(new MissingMember(udtDefPath, member));
                return null;
            }

            // build the parent's path first, then append this member's name

            TagPath parentFullPath = buildUdtMemberPath(udtDefPath, localMap, parentMember);
            if (parentFullPath == null) {
                // the parent member is queued for a later pass, so this member waits for it
                if (this.missingMembers.stream().noneMatch(m -> m.member == member && m.udtDefPath.equals(udtDefPath)))
                    this.missingMembers.add(new MissingMember(udtDefPath, member));
                return null;
            }

            TagPath memberFullPath = parentFullPath.getChildPath(((TagDefinition) member.getDefinition()).getName());
            addMemberPath(memberId, udtDefPath, memberFullPath);

            return memberFullPath;
        }
    }

    /**
     * convert the property overrides declared on the udt definitions.
     * Overrides whose member cannot be found yet are kept for a later pass when isFirstPass is true.
     */
    protected void convertUdtDefinitionOverrides(boolean isFirstPass)
    {
        if (logger.isTraceEnabled())
            logger.tracef("convertUdtDefinitionOverrides():begin");

        TagDefinition thisUdtDef = null;

        for (TagStoreObject<TagConfig> tso : this.udtDefinitions) {

            thisUdtDef = (TagDefinition) ((TagConfig) tso.getEntity()).getDefinition();
            if (thisUdtDef.contains(TagProp.PropertyOverrides)) {

                TagPath thisUdtDefPath = ((TagConfig) tso.getEntity()).getPath();
                OverrideMap overrideMap = (OverrideMap) thisUdtDef.get(TagProp.PropertyOverrides);
                ConvertedTagConfigDefinition thisUdtConfig = this.newTagTree.get(thisUdtDefPath);

                convertOverridesInternal(overrideMap, thisUdtDefPath, thisUdtConfig, isFirstPass);
            }
        }
        if (logger.isTraceEnabled())
            logger.tracef("convertUdtDefinitionOverrides():end");
    }

    private ConvertedTagConfigDefinition convertSingleOverrideInternal(TagPath udtPath, ConvertedTagConfigDefinition udtConfig
            , Map.Entry<String, PropertySet> entry, boolean isFirstPass)
    {

        ConvertedTagConfigDefinition overrideConfig = null;

        String memberId = entry.getKey(); // the UDTMemberUID
        PropertySet overrideProps = entry.getValue(); // the actual override property values

        // locate the definition from which this override originated by using its typeid

        TagPath udtDefPath = TagPathParser.parseSafe((String) udtConfig.getConfig().get(WellKnownTagProps.TypeId));
        // The member is looked up in the type the instance derives from, not under the instance
        // path.
        udtDefPath = SQLTagConstants.makeTypePath(udtDefPath);

        TagPath sourceMemberPath = getMemberPath(memberId, udtDefPath);

        if (sourceMemberPath == null) {

            // the member cannot be found yet. If this is the first pass, save the override for a later pass
            if (!isFirstPass)
                logger.tracef("convertOverridesInternal(): Udt member override failed for '%s'. Parent member could not be located. This may be an orphan override. Member path= '%s'. Override=%s."
                        , udtPath.toStringPartial(), memberId, overrideProps);

            else {
                logger.tracef("convertOverridesInternal(): Udt member override failed for '%s'. Parent member could not be located. The override will be saved and attempted later after all UDTs have loaded"
                        , udtPath.toStringPartial());

                this.missingOverrides.add(new MissingOverrides(entry, udtPath, udtConfig));
            }
        } else {

            ConvertedTagConfigDefinition sourceMemberConfig = this.newTagTree.get(sourceMemberPath);

            BoundPropertySet convertedOverrideProps = new BasicBoundPropertySet();
            LegacyTagPropUpgrader.convertProperties(convertedOverrideProps, overrideProps, null, true, LegacyTagPropUpgrader.IGNORED_PROPS, false);

            if (DataType.Boolean == sourceMemberConfig.getConfig().getOrDefault(WellKnownTagProps.DataType))
                LegacyTagPropUpgrader.convertBooleanValue(convertedOverrideProps);

            if (convertedOverrideProps.contains(WellKnownTagProps.Value)) {
                // if the value is set, the data type must be that of the member that is being overridden
                DataType dataType = sourceMemberConfig.getConfig().get(WellKnownTagProps.DataType);
                convertedOverrideProps.set(WellKnownTagProps.DataType, dataType);
            }

            // the containing udt's id is the first component of the override's id, followed by the member's id

            NodeId overrideTagId = NodeId.forChain(udtConfig.getId(), sourceMemberConfig.getId().getMemberId());
            // The folder id chains the instance id with the member's folder member id; the source
            // member must already have a folder.
            NodeId overrideFolderId = NodeId.forChain(udtConfig.getId(), sourceMemberConfig.getFolder().getMemberId()); // this should never be null

            // The override path encodes its folder id and member name so that overrides of
            // different members under one instance stay apart.
            TagPath overridePath = udtPath.getChildPath(String.format("__override__%s__%s", overrideFolderId.toString(), sourceMemberConfig.tagPath.getLastPathComponent()));
            overrideConfig = new ConvertedTagConfigDefinition(overrideTagId, overrideFolderId, convertedOverrideProps, overridePath);
        }

        return overrideConfig;
    }

    /**
     * Convert an override whose key is a dot separated chain of member ids, i.e. an override of a member
     * nested inside udt instances that are themselves members.
     *
     * @param udtPath
     * @param udtConfig
     * @param entry
     * @param memberChain
     * @param isFirstPass
     * @return
     */
    private ConvertedTagConfigDefinition convertChainedOverrideInternal(TagPath udtPath, ConvertedTagConfigDefinition udtConfig, Map.Entry<String, PropertySet> entry, String[] memberChain
            , boolean isFirstPass)
    {

        ConvertedTagConfigDefinition overrideConfig = null;
        PropertySet overrideProps = entry.getValue(); // the actual override property values

        // locate the definition from which this override originated by using its typeid, if present

        TagPath udtDefPath = null;
        String typeId = udtConfig.getConfig().get(WellKnownTagProps.TypeId);

        // A definition without a TypeId resolves members against itself.
        if (typeId == null && TagObjectType.UdtType == udtConfig.getConfig().get(WellKnownTagProps.TagType)) {
            // a udt definition without a parent type declares its own members
            udtDefPath = udtConfig.tagPath;
        } else {
            udtDefPath = TagPathParser.parseSafe(typeId);
        }


        udtDefPath = SQLTagConstants.makeTypePath(udtDefPath);

        TagPath actualMemberPath = null;

        ConvertedTagConfigDefinition previousChainMember = null;
        List<ConvertedTagConfigDefinition> chainConfigs = new ArrayList<ConvertedTagConfigDefinition>();

        for (String memberPath : memberChain) {

            // After a UDT instance member, the next member in the chain is looked up in that
            // instance's own type.
            if (previousChainMember != null && TagObjectType.UdtInstance == previousChainMember.getConfig().get(WellKnownTagProps.TagType)) {
                // look the next member up in the type of the previous udt instance member
                TagPath altUdtDefPath = TagPathParser.parseSafe((String) previousChainMember.getConfig().get(WellKnownTagProps.TypeId));
                altUdtDefPath = SQLTagConstants.makeTypePath(altUdtDefPath);
                actualMemberPath = getMemberPath(memberPath, altUdtDefPath);
            } else {
                actualMemberPath = getMemberPath(memberPath, udtDefPath);
            }


            if (actualMemberPath != null) {
                previousChainMember = this.newTagTree.get(actualMemberPath);
                chainConfigs.add(previousChainMember);

            } else {
                // the member cannot be found yet. If this is the first pass, save the override for a later pass
                if (!isFirstPass)
                    logger.tracef("convertOverridesInternal(): Udt member override failed for '%s'. Member '%s' in the chain '%s' could not be located. This may be an orphan override."
                                    + " Override=%s.", udtPath.toStringPartial(), memberPath, memberChain, overrideProps);

                else {
                    logger.tracef("convertOverridesInternal(): Udt member override failed for '%s'. Member '%s' in the chain could not be located. The override will be saved and attempted later after all UDTs have loaded"
                            , udtPath.toStringPartial(), memberPath);

                    this.missingOverrides.add(new MissingOverrides(entry, udtPath, udtConfig));
                }

                // One missing member stops the chain; the whole override is queued or logged.
                break; // don't add anything since the tag could not be found
            }
        }

        if (actualMemberPath == null)
            return overrideConfig;

        // Tag ids chain the owner id and each member id in order; for example a chain of two
        // members gives ids [owner, m1, m2].
        Serializable[] tagIds = new Serializable[chainConfigs.size() + 1];
        tagIds[0] = udtConfig.getId();

        List<Serializable> folderIds = new ArrayList<Serializable>(chainConfigs.size() + 1);
        folderIds.add(udtConfig.getId());

        for (int i = 0; i < chainConfigs.size(); i++) {

            if (i < chainConfigs.size() - 1) {
                // intermediate members and folders
                tagIds[i + 1] = chainConfigs.get(i).getId().getMemberId();
                folderIds.add(chainConfigs.get(i).getId().getMemberId());
            } else {
                // the overridden member is always the final element
                tagIds[i + 1] = chainConfigs.get(i).getId().getMemberId();

                // append the member's own folder if it is a member
                if (chainConfigs.get(i).getFolder().isMember())
                    folderIds.add(chainConfigs.get(i).getFolder().getMemberId());
            }

        }

        Serializable[] folderIdArr = new Serializable[folderIds.size()];
        for (int j = 0; j < folderIds.size(); j++)
            folderIdArr[j] = folderIds.get(j);

        NodeId overrideTagId = NodeId.forChain(tagIds);
        NodeId overrideFolderId = NodeId.forChain(folderIdArr);


        TagPath overridePath = udtPath.getChildPath(String.format("__override__%s__%s", overrideFolderId.toString(), previousChainMember.tagPath.getLastPathComponent()));

        BoundPropertySet convertedOverrideProps = new BasicBoundPropertySet();
        LegacyTagPropUpgrader.convertProperties(convertedOverrideProps, overrideProps, null, true, LegacyTagPropUpgrader.IGNORED_PROPS, false);

        if (DataType.Boolean == previousChainMember.getConfig().getOrDefault(WellKnownTagProps.DataType))
            LegacyTagPropUpgrader.convertBooleanValue(convertedOverrideProps);

        if (convertedOverrideProps.contains(WellKnownTagProps.Value)) {
            // if the value is set, the data type must be that of the member that is being overridden
            DataType dataType = previousChainMember.getConfig().get(WellKnownTagProps.DataType);
            convertedOverrideProps.set(WellKnownTagProps.DataType, dataType);
        }

        overrideConfig = new ConvertedTagConfigDefinition(overrideTagId, overrideFolderId, convertedOverrideProps, overridePath);

        return overrideConfig;
    }

    /**
     * Convert each override of the map. If the member cannot be found on the first pass, the override is kept
     * for a later pass; on a later pass it is only logged as a likely orphan override
     */
    private void convertOverridesInternal(OverrideMap overrideMap, TagPath udtPath, ConvertedTagConfigDefinition udtConfig
            , boolean isFirstPass)
    {

        for (Map.Entry<String, PropertySet> entry : overrideMap.entrySet()) {

            try {

                ConvertedTagConfigDefinition overrideConfig = null;

                String memberId = entry.getKey();
                String[] memberChain = null;
                // A dot in the key means a chain of member ids through nested instances.
                if (memberId.contains(".")) {

                    // the override targets a member nested in other members, every member in the chain must be present

                    logger.tracef("convertOverridesInternal(): Complex member path found: '%s'. Will verify all members in the chain are present", memberId);

                    memberChain = memberId.split("\\.");
                }

                if (memberChain != null) {

                    overrideConfig = convertChainedOverrideInternal(udtPath, udtConfig, entry, memberChain, isFirstPass);

                } else {
                    // simple as root member
                    overrideConfig = convertSingleOverrideInternal(udtPath, udtConfig, entry, isFirstPass);
                }

                // add to the tree, ready for sorting and ranking

                if (overrideConfig != null) {
                    if (logger.isTraceEnabled()) {
                        String secondPass = isFirstPass ? "" : "Second pass: ";
                        logger.tracef("convertOverridesInternal(): %sConverted udt member override, path= '%s', new tag id= '%s', new folder id= '%s', config=%s", secondPass, overrideConfig.tagPath.toStringPartial(), overrideConfig.getId(), overrideConfig.getFolder(), overrideConfig.getConfig());
                    }
                    this.newTagTree.insertValue(overrideConfig.tagPath, overrideConfig);
                }

            } catch (Exception e) {
                logger.error(String.format("Udt member override failed for '%s'", udtPath.toStringPartial()), e);
            }
        }
    }

    protected NodeId addImplicitFolder(TagPath tagPath)
    {
        // Each implicit path is added only once, so repeated requests return the same NodeId.
        if (this.implicitlyAddedFolders.containsKey(tagPath))
            return this.implicitlyAddedFolders.get(tagPath); // already added; return its NodeId

        NodeId tagId = getNewId(tagPath.getLastPathComponent());
        NodeId folderId = null;

        // The types root is never added as a folder; null is returned for it.
        if (tagPath.getPathLength() > 0 && !tagPath.getLastPathComponent().equals("_types_")) {   // don't add the 'types' root parent

            TagConfigDefinition parent = this.newTagTree.get(tagPath.getParentPath());
            if (parent == null) {
                // parent folder has not been created, add it
                folderId = addImplicitFolder(tagPath.getParentPath());
            } else {
                // set the node id of the found parent
                folderId = parent.getId();
            }

            BasicBoundPropertySet newProps = new BasicBoundPropertySet();
            newProps.set(WellKnownTagProps.Name, tagPath.getLastPathComponent());
            newProps.set(WellKnownTagProps.TagType, TagObjectType.Folder);

            ConvertedTagConfigDefinition newDef = new ConvertedTagConfigDefinition(tagId, folderId, newProps, tagPath);
            this.newTagTree.insertValue(tagPath, newDef);
            this.implicitlyAddedFolders.put(tagPath, tagId);
            return tagId;
        }
        // no folder to add
        return null;
    }

    protected class TagComparator implements Comparator<Map.Entry<TagPath, ConvertedTagConfigDefinition>>
    {

        @Override
        public int compare(Map.Entry<TagPath, ConvertedTagConfigDefinition> entryOne, Map.Entry<TagPath, ConvertedTagConfigDefinition> entryTwo)
        {

            BoundPropertySet propsOne = entryOne.getValue().getConfig();
            BoundPropertySet propsTwo = entryTwo.getValue().getConfig();

            // Order is: UDT definitions first, then other paths under _types_, then the rest, each
            // group in path string order.
            if (TagObjectType.UdtType == propsOne.get(WellKnownTagProps.TagType) && TagObjectType.UdtType != propsTwo.get(WellKnownTagProps.TagType)) {
                return -1;

            } else if (TagObjectType.UdtType != propsOne.get(WellKnownTagProps.TagType) && TagObjectType.UdtType == propsTwo.get(WellKnownTagProps.TagType)) {
                return 1;

            } else if ("_types_".equals(entryOne.getKey().getPathComponent(0)) && !"_types_".equals(entryTwo.getKey().getPathComponent(0))) {
                return -1;

            } else if (!"_types_".equals(entryOne.getKey().getPathComponent(0)) && "_types_".equals(entryTwo.getKey().getPathComponent(0))) {
                return 1;
            }
            // otherwise sort by the path string
            return entryOne.getKey().toStringPartial().compareTo(entryTwo.getKey().toStringPartial());
        }
    }

    /**
     * generate a new NodeId for the migrated tag
     *
     * @param tagName
     * @return
     */
    protected NodeId getNewId(String tagName)
    {
        return NodeId.newId(tagName);
    }


    // member path lookup by member uuid and udt definition path

    private void addMemberPath(String memberUuid, TagPath udtDefinition, TagPath memberFullPath)
    {

        // The map is keyed first by member uid and then by definition path, so one uid can map to
        // different paths in different definitions.
        Map<TagPath, TagPath> udtDefCandidates = this.allMembers.getOrDefault(memberUuid, new HashMap<TagPath, TagPath>());
        udtDefCandidates.put(udtDefinition, memberFullPath);
        this.allMembers.put(memberUuid, udtDefCandidates);
    }

    /**
     * find the member path of a member uuid for a udt definition; if the definition has no entry for it,
     * its parent types are searched in turn.
     *
     * @param memberUuid
     * @param udtDefPath
     * @return null if neither the path for the udtPath nor any of it parents are found
     */
    private TagPath getMemberPath(String memberUuid, TagPath udtDefPath)
    {
        // A uid never registered returns null right away.
        Map<TagPath, TagPath> udtDefCandidates = this.allMembers.get(memberUuid);
        TagPath memberPath = null;
        if (udtDefCandidates != null) {
            if (udtDefCandidates.containsKey(udtDefPath)) {
                memberPath = udtDefCandidates.get(udtDefPath);

            } else {
                // walk up the parent types and find any matches if possible
                TagPath thisUdt = udtDefPath;
                TagPath parentUdtDef = null;
                Set<TagPath> visited = new HashSet<TagPath>();

                // Walks up the TypeId chain until a parent holds the uid or a definition or its
                // TypeId is missing; the result stays null in that case.
                do {
                    if (!visited.add(thisUdt)) {
                        break;
                    }
                    ConvertedTagConfigDefinition udtDef = this.newTagTree.get(thisUdt);
                    if (udtDef == null) {
                        break;
                    }

                    String parent = udtDef.getConfig().get(WellKnownTagProps.TypeId);
                    if (parent == null) {
                        parentUdtDef = null;
                    } else {
                        parentUdtDef = TagPathParser.parseSafe(parent);
                        parentUdtDef = SQLTagConstants.makeTypePath(parentUdtDef);
                        if (udtDefCandidates.containsKey(parentUdtDef)) {
                            memberPath = udtDefCandidates.get(parentUdtDef);
                            parentUdtDef = null;
                        } else {
                            // step up and try for grandparents
                            thisUdt = parentUdtDef;
                        }
                    }
                } while (parentUdtDef != null);
            }
        }

        return memberPath;
    }


    // a udt member whose parent member could not be found in the first pass

    protected class MissingMember
    {

        public final TagPath udtDefPath;
        public final MemberConfig member;

        public MissingMember(TagPath udtDefPath, MemberConfig member)
        {
            this.udtDefPath = udtDefPath;
            this.member = member;
        }
    }

    /**
     * Wrapper class for overrides that could not be converted in the first pass because their member was not found yet.
     * It will be processed during a second pass after all udts have been loaded in the tree map
     */
    protected class MissingOverrides
    {
        Map.Entry<String, PropertySet> entry;
        TagPath destinationPath;
        ConvertedTagConfigDefinition parentConfig;

        public MissingOverrides(Map.Entry<String, PropertySet> entry, TagPath destinationPath, ConvertedTagConfigDefinition parentConfig)
        {
            this.entry = entry;
            this.destinationPath = destinationPath;
            this.parentConfig = parentConfig;
        }

        @Override
        public String toString()
        {
            return String.format("MissingOverrides{destinationPath= '%s' for '%d' overrides}", destinationPath.toStringPartial(), entry.getValue().getCount());
        }
    }
}
