/*
 * Provides the shared base for tag store providers. It keeps the registered change listeners, an
 * errored flag with the last exception, and an in-memory map from each UDT definition's tag id to
 * its members' UIDs and ids. Subclasses fill that map through updateUDTsForLoadedTags or
 * updateUdtEidCache. deleteTags uses it to add member ids to a delete request before handing the
 * work to internalDeleteTag. The notify methods pass added, removed or changed items to every
 * listener, but only when there is something to report. The class also has helpers that count and
 * flatten tag trees, read a single SQL value and rebuild alarm configurations from legacy alarm
 * properties.
 */
package com.garvozo.ignition.gateway.sqltags.providers;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.LegacyAlarmUpgrader;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.AlarmState;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.udt.ComplexTagDiff;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.TagStoreListener;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.ComplexTagStoreObject;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.GeneralTagConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.MemberConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagPropertyValue;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStore;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStoreObject;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

public abstract class AbstractTagStore implements TagStore {

    private final GatewayContext context;
    /**
     * Listeners are added and removed through the configuration listener methods, and each notify
     * method calls them in the order they were added.
     */
    private final List<TagStoreListener> changeListeners = Collections.synchronizedList(new ArrayList<TagStoreListener>());

    /**
     * Concise (Id only) cache of UDT parents: parent tag id -> (member UID -> member id).
     */
    Map<EntityId, Map<String, EntityId>> udtEidCache = Collections.synchronizedMap(new HashMap<EntityId, Map<String, EntityId>>());

    private final String managerName;

    /**
     * The logger name is fixed, so every provider built on this class logs under the same category
     * whatever its manager name.
     */
    protected LoggerEx log;
    /**
     * This flag and lastError are only changed together in setErrored, and isErrored and
     * getLastError read them back.
     */
    private boolean errored = false;
    private Exception lastError = null;

    protected AbstractTagStore(String managerName, GatewayContext context) {
        this.managerName = managerName;
        this.context = context;
        this.log = LoggerEx.newBuilder().build("tags.legacy.provider.config");
    }

    public LoggerEx getLogger() {
        return log;
    }

    @Override
    public boolean isErrored() {
        return errored;
    }


    /**
     * Does nothing here, so providers that report no statistics leave the map untouched.
     */
    @Override
    public void updateStatMetrics(Map<String, NamedValue<StatMetric>> statMetrics) {
    }

    @Override
    public Exception getLastError() {
        return lastError;
    }

    public String getManagerName() {
        return managerName;
    }

    protected GatewayContext getGatewayContext() {
        return context;
    }

    @Override
    public void addConfigurationListener(TagStoreListener listener) {
        changeListeners.add(listener);
    }

    @Override
    public void removeConfigurationListener(TagStoreListener listener) {
        changeListeners.remove(listener);
    }

    protected void setErrored(boolean isErrored, Exception lastError) {
        this.errored = isErrored;
        this.lastError = lastError;
    }

    /**
     * A complex-instance id is unwrapped to its inner id first. The result must then be a
     * LongEntityId, or the cast throws ClassCastException.
     */
    protected Long getDBId(EntityId id) {
        EntityId eid = id;
        if (id instanceof ComplexInstanceEntityId) {
            eid = ((ComplexInstanceEntityId) eid).getId();
        }
        return ((LongEntityId) eid).getId();
    }

    /**
     * The whole get-or-create-then-put sequence holds the cache lock, so two threads adding
     * members to the same owner cannot each create a separate map. A repeated member UID replaces
     * the earlier id.
     */
    protected void updateUdtEidCache(EntityId owner, String memberUid, EntityId memberId) {
        synchronized (udtEidCache) {
            Map<String, EntityId> map = udtEidCache.get(owner);
            if (map == null) {
                map = new HashMap<String, EntityId>();
                udtEidCache.put(owner, map);
            }
            map.put(memberUid, memberId);
        }
    }

    /**
     * Builds a new owner-to-members map from only the UDT definition objects in the loaded list
     * and then merges it through registerUDTs. Owners that are not in this list keep their
     * existing cache entries.
     */
    protected void updateUDTsForLoadedTags(List<TagStoreObject<TagConfig>> loaded) {
        Map<EntityId, Map<String, EntityId>> newUdtEidCache = new HashMap<EntityId, Map<String, EntityId>>();
        for (TagStoreObject<TagConfig> tso : loaded) {
            if (tso.getEntity().getDefinition().getType() != TagType.UDT_DEF) {
                continue;
            }
            ComplexTagStoreObject ctso = (ComplexTagStoreObject) tso;
            // If the same definition id appears twice in the list, both occurrences add to one
            // shared member map.
            Map<String, EntityId> parentMap = newUdtEidCache.get(tso.getId());
            if (parentMap == null) {
                parentMap = new HashMap<String, EntityId>();
                newUdtEidCache.put(tso.getId(), parentMap);
            }

            for (TagStoreObject<MemberConfig> mtso : ctso.getChildren()) {
                // The member UID attribute is cast to String. Members whose UID is blank are
                // skipped, so they can never be found by UID later.
                String memUid = (String) mtso.getEntity().getDefinition().getAttribute(TagProp.UDTMemberUID).getValue();
                if (!StringUtils.isBlank(memUid)) {
                    parentMap.put(memUid, mtso.getId());
                }
            }
        }
        registerUDTs(newUdtEidCache);
    }

    /**
     * Each owner in the input replaces its whole member map in the cache, and does not merge with
     * it. An empty input returns without taking the lock.
     */
    protected void registerUDTs(Map<EntityId, Map<String, EntityId>> udtMap) {
        if (udtMap.size() > 0) {
            synchronized (udtEidCache) {
                for (EntityId id : udtMap.keySet()) {
                    udtEidCache.put(id, udtMap.get(id));
                }
            }
        }
    }

    /**
     * For each id, the list gets that id's cached member ids first and then the id itself. Ids
     * that are not UDT owners pass through unchanged. For example, A with members {u1->m1, u2->m2}
     * gives [m1, m2, A], with the members in HashMap order.
     */
    protected List<EntityId> removeFromUidEidCache(Collection<EntityId> tagIds) {
        List<EntityId> ret = new ArrayList<EntityId>(tagIds.size());
        synchronized (udtEidCache) {
            for (EntityId id : tagIds) {
                Map<String, EntityId> members = udtEidCache.remove(id);
                if (members != null) {
                    ret.addAll(members.values());
                }
                ret.add(id);
            }
        }
        return ret;
    }

    /**
     * Returns null when the parent is not cached or the UID is unknown under it.
     */
    protected EntityId getIdForMemberPath(EntityId parent, String memberUid) {
        EntityId id;
        synchronized (udtEidCache) {
            Map<String, EntityId> subMap = udtEidCache.get(parent);
            id = subMap == null ? null : subMap.get(memberUid);
        }
        return id;
    }

    /**
     * The result lines up with uids: it has the same size and order, with a null wherever the
     * parent or the UID is unknown. A null or empty uids gives an immutable empty list.
     */
    protected List<EntityId> getIdsForMemberPaths(EntityId parent, Collection<String> uids) {
        if (uids == null || uids.size() == 0) {
            return Collections.emptyList();
        }

        List<EntityId> ret;
        synchronized (udtEidCache) {
            Map<String, EntityId> subMap = udtEidCache.get(parent);
            ret = new ArrayList<EntityId>(uids.size());
            for (String uid : uids) {
                EntityId val = subMap == null ? null : subMap.get(uid);
                ret.add(val);
            }
        }
        return ret;
    }

    /**
     * Listeners are skipped only when both collections are null or empty, so a listener may still
     * receive null for one of them.
     */
    protected void notifyItemsAdded(Collection<TagStoreObject<TagConfig>> tags, Collection<TagStoreObject<ScanClass>> scanClasses) {
        if ((tags != null && tags.size() > 0) || (scanClasses != null && scanClasses.size() > 0)) {
            for (TagStoreListener cl : changeListeners) {
                cl.tagstoreItemsAdded(tags, scanClasses);
            }
        }
    }

    protected void notifyItemsRemoved(Collection<EntityId> tagIds, Collection<EntityId> scIds) {
        if ((tagIds != null && tagIds.size() > 0) || (scIds != null && scIds.size() > 0)) {
            for (TagStoreListener cl : changeListeners) {
                cl.tagstoreItemsRemoved(tagIds, scIds);
            }
        }
    }

    protected void notifyPropertiesChanged(Collection<TagPropertyValue> properties) {
        if (properties != null && properties.size() > 0) {
            for (TagStoreListener cl : changeListeners) {
                cl.tagstorePropertiesChanged(properties);
            }
        }
    }

    /**
     * Counts each tag once and then adds to the count depending on its kind. A ComplexTagDiff adds
     * the size of its new members without recursing. Any other TagNode adds the recursive count of
     * its children. For example, a folder holding two plain tags counts as 3. Because
     * ComplexTagDiff is checked first, it takes precedence over the TagNode branch.
     */
    protected int getDeepTagCount(List<? extends Tag> tags) {
        int ret = 0;
        if (tags == null) {
            return 0;
        }
        for (Tag t : tags) {
            ret++;
            if (t instanceof ComplexTagDiff) {
                ret += ((ComplexTagDiff) t).getNewMembers().size();
            } else if (TagNode.class.isAssignableFrom(t.getClass())) {
                ret += getDeepTagCount(((TagNode) t).getChildren());
            }
        }
        return ret;
    }

    /**
     * Flattens the tree depth-first, with each node placed before its children. Each tag is paired
     * with the partial string of its parent path. For a folder F holding tag T, the result is
     * (parent, F) followed by (parent's child path F, T).
     */
    protected List<GeneralTagConfig<Tag, String>> flattenTags(TagPath parent, List<? extends Tag> tags) {
        List<GeneralTagConfig<Tag, String>> ret = new LinkedList<GeneralTagConfig<Tag, String>>();
        for (Tag t : tags) {
            ret.add(new GeneralTagConfig<Tag, String>(parent.toStringPartial(), t));

            if (TagNode.class.isAssignableFrom(t.getClass())) {
                List<GeneralTagConfig<Tag, String>> sub = flattenTags(parent.getChildPath(t.getName()), ((TagNode) t).getChildren());
                if (sub != null && sub.size() > 0) {
                    ret.addAll(sub);
                }
            }
        }
        return ret;
    }

    @Override
    public void deleteTags(final Collection<EntityId> tagIds) throws Exception {
        long start = System.currentTimeMillis();
        TaskProgressUpdater updater = new TaskProgressUpdater(getGatewayContext().getProgressManager().getProgressListenerForThread());
        // A cancel at this point returns before the cache or the store is changed.
        if (updater.isCanceled()) {
            return;
        }

        // remove all children from UDTs from the MUID/EID cache
        List<EntityId> fullDeleteList = removeFromUidEidCache(tagIds);
        // The progress maximum is the expanded count, members included, not the number of ids the
        // caller passed in.
        updater.setIndeterminate(false);
        updater.setProgressMax(fullDeleteList.size());
        updater.setNote("Deleting tags from provider...");

        // The cache entries were already removed above, so they stay removed even if this delete
        // throws.
        internalDeleteTag(fullDeleteList, updater);
        // The logged count is the number of ids requested, not the expanded total that was
        // deleted.
        getLogger().debug(String.format("Delete of %d tags took %s", tagIds.size(), FormatUtil.formatDurationSince(start)));
    }

    /**
     * Receives the expanded list, where each UDT's member ids come before the UDT's own id.
     */
    protected abstract void internalDeleteTag(final List<EntityId> entityIds, final TaskProgressUpdater updater) throws Exception;

    /**
     * Returns column 1 of the first row, or null when there are no rows. The result set is closed
     * here, but the statement stays open for the caller.
     */
    protected Object executeScalar(PreparedStatement stmt) throws SQLException {
        ResultSet rs = stmt.executeQuery();
        Object ret = rs.next() ? rs.getObject(1) : null;
        DBUtilities.close(rs);
        return ret;
    }

    /**
     * A known alarm property id uses its registered definition. Any other id gets a new
     * BasicProperty typed by the fallback's Java type. A negative bindType keeps the raw value.
     * Zero or more wraps the value's string form in a BoundAlarmProperty, with the bind type taken
     * from that int.
     */
    protected PropertyValue buildPropertyValue(String propId, Object value, int bindType, DataTypeClass fallbackType) {
        Property<?> propDef = WellKnownAlarmPropertyDirectory.get(propId);
        Object propVal = value;
        if (propDef == null) {
            propDef = new BasicProperty(propId, fallbackType.getJavaType());
        }
        if (bindType >= 0) {
            propVal = new BoundAlarmProperty(TypeUtilities.toString(value), BoundAlarmProperty.BindType.fromIntValue(bindType));
        }
        return new PropertyValue((Property) propDef, propVal);
    }

    // Aid in creating an Alarm Def out of prop set retrieved from the Tag def
    protected DataType getTypeForValueProp(PropertySet propSet) {
        // An explicit DataType property takes priority. Without one, the type is inferred from the
        // value's class after any QualifiedValue is unwrapped. String is used when there is no
        // value. For example, a QualifiedValue wrapping an Integer, with no DataType set, gives
        // the type for the Integer class.
        Object v = propSet.get(TagProp.Value);
        DataType dType = DataType.String;
        if (propSet.contains(TagProp.DataType)) {
            dType = (DataType) propSet.get(TagProp.DataType);
        } else if (v != null) {
            if (v instanceof QualifiedValue)
                v = ((QualifiedValue) v).getValue();
            dType = v == null ? DataType.String : DataType.getTypeForClass(v.getClass());
        }
        return dType;
    }

    /**
     * Collects the legacy alarm properties and states of a tag, optionally inheriting from a parent,
     * and builds (and caches) an alarm configuration from them.
     */
    protected static class LegacyAlertInfo {
        Long tagId;
        String overridePath;
        /**
         * Stays null until the first addState, and buildConfig passes it on as it is.
         */
        List<AlarmState> states;
        PropertySet properties = new BasicPropertySet();
        /**
         * When set, the parent's configuration is built first and passed to the upgrade step, so
         * this tag builds on what the parent defines.
         */
        LegacyAlertInfo parent = null;

        /**
         * Once built, this is returned as it is, so properties or states added afterwards do not
         * change the result.
         */
        AlarmConfiguration cached = null;

        public LegacyAlertInfo(long tagId, String overridePath) {
            this.tagId = tagId;
            this.overridePath = overridePath;
        }

        public Long getTagId() {
            return tagId;
        }

        public String getOverridePath() {
            return overridePath;
        }

        public void addProperty(TagProp prop, Object value) {
            properties.set(prop, value);
        }

        public void addState(AlarmState state) {
            if (states == null)
                states = new ArrayList<AlarmState>();
            states.add(state);
        }

        public void setParent(LegacyAlertInfo parent) {
            this.parent = parent;
        }

        /**
         * Building the parent happens inside the try, so a failure anywhere in the parent chain is
         * also caught here. Any exception is logged and an empty BasicAlarmConfiguration is
         * cached, so a failed upgrade is not retried on later calls.
         */
        public AlarmConfiguration buildConfig() {
            if (cached == null) {
                try {
                    AlarmConfiguration parentConfig = parent == null ? null : parent.buildConfig();
                    cached = LegacyAlarmUpgrader.createFrom(properties, states, parentConfig);
                } catch (Exception e) {
                    LogManager.getLogger(LegacyAlarmUpgrader.class)
                            .error(String.format("Unexpected error upgrading alarms for tag id '%s', override path: '%s'",
                                    tagId, overridePath), e);
                    cached = new BasicAlarmConfiguration();
                }
            }
            return cached;
        }
    }
}
