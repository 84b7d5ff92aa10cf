/*
 * Provides the shared base for tag stores: listener registration and change notification, error
 * state, and a cache that maps each UDT definition's entity id to its members' UIDs and entity
 * ids. Subclasses fill the cache with updateUDTsForLoadedTags or the single-entry update methods,
 * and read it back with the member lookup methods. deleteTags first pulls the deleted owners'
 * member ids out of the cache, then hands the expanded list to the subclass's internalDeleteTag.
 * Other helpers run scalar SQL queries, build alarm property values, choose a value's data type,
 * and turn legacy alarm rows into alarm configurations.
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
     * Every notify method calls the listeners in the order they were added; adding a listener
     * twice makes it get each event twice, and removing it drops only one of those entries.
     */
    private final List<TagStoreListener> changeListeners = Collections.synchronizedList(new ArrayList<TagStoreListener>());

    /**
     * Keyed by the owner (UDT definition) entity id; each value maps a member UID to that member's
     * entity id. Multi-step reads and writes lock on this map itself.
     */
    Map<EntityId, Map<String, EntityId>> udtEidCache = Collections.synchronizedMap(new HashMap<EntityId, Map<String, EntityId>>());

    private final String managerName;

    protected LoggerEx log;
    private boolean errored = false;
    private Exception lastError = null;

    protected AbstractTagStore(String name, GatewayContext context) {
        this.managerName = name;
        this.context = context;

        // The logger category is fixed, so every instance logs under it no matter what name it
        // has.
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
     * Does nothing here, so a store reports no metrics unless a subclass overrides this.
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

    /**
     * Subclasses record a failure with (true, exception); (false, null) clears the state seen
     * through isErrored and getLastError.
     */
    protected void setErrored(boolean isErrored, Exception lastError) {
        this.errored = isErrored;
        this.lastError = lastError;
    }

    /**
     * A ComplexInstanceEntityId is unwrapped first. Whatever remains must be a LongEntityId,
     * otherwise the cast throws ClassCastException.
     */
    protected Long getDBId(EntityId id) {
        EntityId eid = id;
        if (id instanceof ComplexInstanceEntityId) {
            eid = ((ComplexInstanceEntityId) eid).getId();
        }
        return ((LongEntityId) eid).getId();
    }

    /**
     * Creates the owner's member map on first use; a later call with the same UID replaces the
     * stored member id.
     */
    protected void updateUdtEidCache(EntityId owner, String memberUid, EntityId memberId) {
        synchronized (udtEidCache) {
            Map<String, EntityId> map = udtEidCache.get(owner);
            if (map == null) {
                map = new HashMap<>();
                udtEidCache.put(owner, map);
            }

            map.put(memberUid, memberId);
        }
    }

    /**
     * Behaves the same as updateUdtEidCache.
     */
    protected void updateUDTEidCache(EntityId owner, String memberUID, EntityId memberId) {
        synchronized (udtEidCache) {
            Map<String, EntityId> map = udtEidCache.get(owner);
            if (map == null) {
                map = new HashMap<String, EntityId>();
                udtEidCache.put(owner, map);
            }
            map.put(memberUID, memberId);
        }
    }

    /**
     * Only UDT_DEF objects contribute. Each one gets its own member map, even when every member is
     * skipped for a blank UID. Owners that are not in the list keep their current cache entries.
     */
    protected void updateUDTsForLoadedTags(List<TagStoreObject<TagConfig>> loaded) {
        Map<EntityId, Map<String, EntityId>> newUdtEidCache = new HashMap<>();
        for (TagStoreObject<TagConfig> tso : loaded) {
            if (tso.getEntity().getDefinition().getType() != TagType.UDT_DEF) {
                continue;
            }

            // Assumes every UDT_DEF store object is a ComplexTagStoreObject; anything else throws
            // ClassCastException.
            ComplexTagStoreObject ctso = (ComplexTagStoreObject) tso;

            Map<String, EntityId> parentMap = newUdtEidCache.get(tso.getId());
            if (parentMap == null) {
                parentMap = new HashMap<>();
                newUdtEidCache.put(tso.getId(), parentMap);
            }

            for (TagStoreObject<MemberConfig> mtso : ctso.getChildren()) {
                String memUid = (String) mtso.getEntity().getDefinition().getAttribute(TagProp.UDTMemberUID).getValue();
                if (StringUtils.isBlank(memUid)) {
                    continue;
                }

                parentMap.put(memUid, mtso.getId());
            }
        }

        registerUDTs(newUdtEidCache);
    }

    /**
     * Replaces each owner's whole member map instead of merging into it. An empty input skips the
     * lock.
     */
    protected void registerUDTs(Map<EntityId, Map<String, EntityId>> udtMap) {
        if (!udtMap.isEmpty()) {
            synchronized (udtEidCache) {
                for (EntityId id : udtMap.keySet()) {
                    udtEidCache.put(id, udtMap.get(id));
                }
            }
        }
    }

    /**
     * For each id, its cached members come before the id itself. For example, [A] with A cached as
     * {u1:m1, u2:m2} returns m1 and m2 in HashMap order, then A. The removed owners no longer
     * resolve through the lookup methods.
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
     * Returns null when the owner has no cache entry or the UID is not among its members.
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
     * The result matches uids position by position and holds null for misses. For example, [x, y]
     * with only x cached gives [id(x), null]. A null or empty uids gives an immutable empty list.
     */
    protected List<EntityId> getIdsForMemberPaths(EntityId parent, Collection<String> uids) {
        if (uids == null || uids.isEmpty()) {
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
     * Listeners are called only when at least one collection has items; the other argument is
     * passed through even if it is null or empty.
     */
    protected void notifyItemsAdded(Collection<TagStoreObject<TagConfig>> tags, Collection<TagStoreObject<ScanClass>> scanClasses) {
        if ((tags != null && !tags.isEmpty()) || (scanClasses != null && !scanClasses.isEmpty())) {
            for (TagStoreListener cl : changeListeners) {
                cl.tagstoreItemsAdded(tags, scanClasses);
            }
        }
    }

    protected void notifyItemsRemoved(Collection<EntityId> tagIds, Collection<EntityId> scIds) {
        if ((tagIds != null && !tagIds.isEmpty()) || (scIds != null && !scIds.isEmpty())) {
            for (TagStoreListener cl : changeListeners) {
                cl.tagstoreItemsRemoved(tagIds, scIds);
            }
        }
    }

    protected void notifyPropertiesChanged(Collection<TagPropertyValue> properties) {
        if (properties != null && !properties.isEmpty()) {
            for (TagStoreListener cl : changeListeners) {
                cl.tagstorePropertiesChanged(properties);
            }
        }
    }

    /**
     * Counts each tag plus all its descendants; a ComplexTagDiff adds only its new members,
     * without recursing. For example, a folder node with two leaf children counts 3.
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
     * Walks the tags depth-first, adding each parent before its children. Every entry carries the
     * partial path of the level it sits in, and children get the path extended by their node's
     * name.
     */
    protected List<GeneralTagConfig<Tag, String>> flattenTags(TagPath parent, List<? extends Tag> tags) {
        List<GeneralTagConfig<Tag, String>> ret = new LinkedList<>();
        for (Tag t : tags) {
            ret.add(new GeneralTagConfig(parent.toStringPartial(), t));
            if (TagNode.class.isAssignableFrom(t.getClass())) {
                List<GeneralTagConfig<Tag, String>> sub = flattenTags(parent.getChildPath(t.getName()), ((TagNode) t).getChildren());
                if (sub != null && !sub.isEmpty()) {
                    ret.addAll(sub);
                }
            }
        }

        return ret;
    }

    @Override
    public void deleteTags(Collection<EntityId> tagIds) throws Exception {
        long start = System.currentTimeMillis();
        TaskProgressUpdater updater = new TaskProgressUpdater(getGatewayContext().getProgressManager().getProgressListenerForThread());

        // If the task is already canceled, nothing is removed from the cache or from the store.
        if (updater.isCanceled()) {
            return;
        }

        // The cache removal must come first, because it is what adds UDT members to the list; the
        // progress maximum counts those members, while the debug log reports only the ids passed
        // in.
        List<EntityId> fullDeleteList = removeFromUidEidCache(tagIds);
        updater.setIndeterminate(false);
        updater.setProgressMax(fullDeleteList.size());
        updater.setNote("Deleting tags from provider...");

        internalDeleteTag(fullDeleteList, updater);

        getLogger().debug(String.format("Delete of %d tags took %s", tagIds.size(), FormatUtil.formatDurationSince(start)));
    }

    /**
     * Receives members as well as their owners, in the order removeFromUidEidCache produced.
     */
    protected abstract void internalDeleteTag(List<EntityId> fullDeleteList, TaskProgressUpdater updater) throws Exception;

    /**
     * Returns column 1 of the first row, or null if there are no rows; the statement is left for
     * the caller to close.
     */
    protected Object executeScalar(PreparedStatement stmt) throws SQLException {
        ResultSet rs = stmt.executeQuery();
        Object ret = rs.next() ? rs.getObject(1) : null;
        DBUtilities.close(rs);

        return ret;
    }

    /**
     * Uses the well-known alarm property definition if one exists, otherwise makes a property of
     * the fallback type. A negative bindType keeps the raw value. Zero or above turns the value
     * into a string and wraps it as a bound property of the bind type with that int value.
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

    /**
     * An explicit DataType property wins; otherwise the value's class decides, after unwrapping a
     * QualifiedValue. For example, a QualifiedValue wrapping an Integer gives the type for
     * Integer. With no value at all, the result is String.
     */
    protected DataType getTypeForValueProp(PropertySet propSet) {
        Object v = propSet.get(TagProp.Value);
        DataType dType = DataType.String;
        if (propSet.contains(TagProp.DataType)) {
            dType = (DataType) propSet.get(TagProp.DataType);
        } else if (v != null) {
            if (v instanceof QualifiedValue) {
                v = ((QualifiedValue) v).getValue();
            }
            dType = v == null ? DataType.String : DataType.getTypeForClass(v.getClass());
        }

        return dType;
    }

    /**
     * Gathers one tag's legacy alarm properties and states and links it to an optional parent,
     * whose configuration is passed to the upgrader along with them.
     */
    protected static class LegacyAlertInfo {
        Long tagId;
        String overridePath;
        List<AlarmState> states;
        PropertySet properties = new BasicPropertySet();
        LegacyAlertInfo parent = null;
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
            // states stays null until a state is added, and a null list is what reaches the
            // upgrader.
            if (states == null) {
                states = new ArrayList<>();
            }

            states.add(state);
        }

        public void setParent(LegacyAlertInfo parent) {
            this.parent = parent;
        }

        /**
         * The result is memoized, and parents are built first through recursion. A failure is
         * logged and an empty BasicAlarmConfiguration is cached in its place, so it is not
         * retried. Properties or states added after the first call have no effect on the cached
         * result.
         */
        public AlarmConfiguration buildConfig() {
            if (cached == null) {
                try {
                    AlarmConfiguration parentConfig = parent == null ? null : parent.buildConfig();
                    cached = LegacyAlarmUpgrader.createFrom(properties, states, parentConfig);
                } catch (Exception e) {
                    LogManager.getLogger(LegacyAlarmUpgrader.class)
                            .error(String.format("Unexpected error upgrading alarms for tag id '%s', override path: '%s'", tagId, overridePath), e);
                    cached = new BasicAlarmConfiguration();
                }
            }

            return cached;
        }
    }
}
