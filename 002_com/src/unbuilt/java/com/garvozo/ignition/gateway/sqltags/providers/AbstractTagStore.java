/*
 * Provides the logic that tag store implementations share: a listener list for change notices, an
 * error flag with its last exception, and a synchronized cache that maps each UDT definition id to
 * its members' UIDs and ids. Loading rebuilds that cache from the UDT definitions in
 * updateUDTsForLoadedTags. deleteTags adds each definition's cached members to the requested ids,
 * then hands that list to the subclass's internalDeleteTag together with a progress updater.
 * Helpers count and flatten nested tag lists, read a scalar from a prepared statement and build
 * alarm property values, and LegacyAlertInfo gathers old alarm settings for an upgrade.
 */
package com.garvozo.ignition.gateway.sqltags.providers;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.LegacyAlarmUpgrader;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater;
import com.garvozo.ignition.common.sqltags.model.AlarmState;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.udt.ComplexTagDiff;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.TagStoreListener;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.ComplexTagStoreObject;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.GeneralTagConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.MemberConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfig;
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
import org.apache.log4j.Logger;

/**
 * Abstract base class for TagStore implementations to collect any common logic.
 */
public abstract class AbstractTagStore implements TagStore {

    private final GatewayContext context;
    /**
     * Wrapped so that each single add or remove is synchronized on the list.
     */
    private final List<TagStoreListener> changeListeners = Collections.synchronizedList(new ArrayList<TagStoreListener>());

    /**
     * Maps each UDT definition ID to a map of its member UIDs and member IDs.
     */
    Map<EntityId, Map<String, EntityId>> udtEidCache = Collections.synchronizedMap(new HashMap<EntityId, Map<String, EntityId>>());
    private final String managerName;

    protected Logger log;
    private boolean errored=false;
    private Exception lastError=null;

    protected AbstractTagStore(String managerName, GatewayContext context) {
        this.managerName = managerName;
        this.context = context;
        // The logger name embeds the manager name: manager "default" gives
        // SQLTags.TagProviders.Provider[default].TagStore.
        log= Logger.getLogger(String.format("SQLTags.TagProviders.Provider[%s]", managerName)+".TagStore");
    }

    public Logger getLogger() {
        return log;
    }

    @Override
    public boolean isErrored() {
        return errored;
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
     * isErrored and getLastError only report what was last set here; passing false clears the flag
     * but stores whatever exception is given.
     */
    protected void setErrored(boolean isErrored, Exception lastError) {
        this.errored=isErrored;
        this.lastError=lastError;
    }

    /**
     * Extracts the raw Long database key from an EntityId which is known to contain a Long value.
     */
    protected Long getDBId(EntityId id) {
        EntityId eid = id;
        // A ComplexInstanceEntityId is unwrapped one level first; whatever remains is cast to
        // LongEntityId, so any other id type throws ClassCastException.
        if (id instanceof ComplexInstanceEntityId) {
            eid = ((ComplexInstanceEntityId) eid).getId();
        }
        return ((LongEntityId) eid).getId();
    }

    protected void updateUDTEidCache(EntityId owner, String memberUID, EntityId memberId) {
        // The lock makes the lookup and the creation of the owner's inner map one step; without
        // it, two callers for a new owner could each create a map, and one entry would be lost.
        synchronized (udtEidCache) {
            Map<String, EntityId> map = udtEidCache.get(owner);
            if (map == null) {
                map = new HashMap<String, EntityId>();
                udtEidCache.put(owner, map);
            }
            map.put(memberUID, memberId);
        }
    }

    protected void updateUDTsForLoadedTags(List<TagStoreObject<TagConfig>> loaded) {
        // Rebuild UDTEidCache for all the type definitions in the result set.
        Map<EntityId, Map<String, EntityId>> newUDTEidCache = new HashMap<EntityId, Map<String, EntityId>>();
        for (TagStoreObject<TagConfig> tso : loaded) {
            // Only UDT definitions are indexed, and each must be a ComplexTagStoreObject for the
            // cast below to succeed.
            if (tso.getEntity().getDefinition().getType() == TagType.UDT_DEF) {
                ComplexTagStoreObject ctso = (ComplexTagStoreObject) tso;

                // Keyed by the definition's own id; if the same id appears twice in loaded, both
                // sets of members land in one map.
                Map<String, EntityId> parentMap = newUDTEidCache.get(tso.getId());
                if (parentMap == null) {
                    parentMap = new HashMap<String, EntityId>();
                    newUDTEidCache.put(tso.getId(), parentMap);
                }

                for (TagStoreObject<MemberConfig> mtso : ctso.getChildren()) {
                    String memUID = mtso.getEntity().getDefinition().<String>getAttribute(TagProp.UDTMemberUID).getValue();
                    // Members whose UDTMemberUID is null, empty or whitespace are left out, since
                    // there is no UID to look them up by.
                    if (!StringUtils.isBlank(memUID))
                        parentMap.put(memUID, mtso.getId());
                }
            }
        }
        // A UDT found in loaded gets only its freshly built member map, while cached UDTs missing
        // from loaded keep their old entries.
        registerUDTs(newUDTEidCache);
    }

    protected void registerUDTs(Map<EntityId, Map<String, EntityId>> udtMap) {
        // An empty map returns without taking the lock.
        if (udtMap.size() > 0) {
            synchronized (udtEidCache) {
                for (EntityId id : udtMap.keySet()) {
                    // Each id's member map replaces any previous one instead of being merged with
                    // it.
                    udtEidCache.put(id, udtMap.get(id));
                }
            }
        }
    }

    /**
     * Removes the given tag ids from the UDT cache and returns them together with the member ids cached under them.
     */
    protected List<EntityId> removeFromUIDEidCache(Collection<EntityId> tagIds) {
        List<EntityId> ret = new ArrayList<EntityId>(tagIds.size());
        synchronized (udtEidCache) {
            for (EntityId id : tagIds) {
                // For each requested id, its cached members come first, in the inner map's order,
                // and then the id itself. Deleting definition D with members M1 and M2 yields M1,
                // M2, D; an id with no cache entry is returned alone.
                Map<String, EntityId> members = udtEidCache.remove(id);
                if (members != null)
                    ret.addAll(members.values());
                ret.add(id);
            }
        }
        return ret;
    }

    /**
     * Given a parent id of a UDT and a member UID, resolves the child actual ID.
     *
     * @param parent    the parent ID of the UDT.
     * @param memberUID the UID of the member.
     * @return the member's ID, or null if it is not cached.
     */
    protected EntityId getIdForMemberPath(EntityId parent, String memberUID) {
        synchronized (udtEidCache) {
            Map<String, EntityId> subMap = udtEidCache.get(parent);
            return (subMap == null) ? null : subMap.get(memberUID);
        }
    }

    protected List<EntityId> getIdsForMemberPaths(EntityId parent, Collection<String> uids) {
        // A null or empty uids returns an immutable empty list without locking.
        if ((uids == null) || (uids.size() == 0))
            return Collections.emptyList();

        synchronized (udtEidCache) {
            Map<String, EntityId> subMap = udtEidCache.get(parent);

            List<EntityId> ret = new ArrayList<EntityId>(uids.size());
            for (String uid : uids) {
                // Keeps one slot per uid in input order, with null for an unknown parent or uid,
                // so results line up with uids by index: uids [a, b] with only a cached gives
                // [idA, null].
                EntityId val = (subMap == null) ? null : subMap.get(uid);
                ret.add(val);
            }

            return ret;
        }
    }

    protected void notifyItemsAdded(Collection<TagStoreObject<TagConfig>> tags, Collection<TagStoreObject<ScanClass>> scanClasses) {
        // Listeners are called only when at least one collection is non-empty; a null one is
        // passed through as it is.
        if ((tags != null && tags.size() > 0)
                || ((scanClasses != null && scanClasses.size() > 0))) {
            for (TagStoreListener cl : changeListeners) {
                cl.tagstoreItemsAdded(tags, scanClasses);
            }
        }
    }

    protected void notifyItemsRemoved(Collection<EntityId> tagIds, Collection<EntityId> scIds) {
        // As with additions, nothing is sent when both id collections are null or empty.
        if ((tagIds != null && tagIds.size() > 0)
                || (scIds != null && scIds.size() > 0)) {
            for (TagStoreListener cl : changeListeners) {
                cl.tagstoreItemsRemoved(tagIds, scIds);
            }
        }
    }

    /**
     * Does what it says: counts all the tags, including complex instance members, in the given list.
     */
    protected int getDeepTagCount(List<? extends Tag> tags) {
        int ret = 0;
        // A null list counts as 0, which also covers a node whose children list is null.
        if (tags == null)
            return 0;

        for (Tag t : tags) {
            ret++;

            // A ComplexTagDiff counts itself plus its new members, and is not searched further as
            // a TagNode.
            if (t instanceof ComplexTagDiff) {
                ret += ((ComplexTagDiff) t).getNewMembers().size();
                continue;
            }

            // Other nodes add their children recursively: a folder holding two tags and a
            // subfolder with one tag counts 1 + 2 + 1 + 1 = 5.
            if (TagNode.class.isAssignableFrom(t.getClass())) {
                ret += getDeepTagCount(((TagNode) t).getChildren());
            }
        }

        return ret;
    }

    /**
     * Flattens out a list of tag objects that may have children into a flat list.
     */
    protected List<GeneralTagConfig<Tag, String>> flattenTags(TagPath parent, List<? extends Tag> tags) {
        List<GeneralTagConfig<Tag, String>> ret = new LinkedList<GeneralTagConfig<Tag, String>>();

        for (Tag t : tags) {
            // Each tag is stored with its parent's partial path string and is added before its
            // children, so parents precede their descendants in the result.
            ret.add(new GeneralTagConfig<Tag, String>(parent.toStringPartial(), t));

            if (TagNode.class.isAssignableFrom(t.getClass())) {
                // Children are flattened under the child path for this tag's name: folder F under
                // path A adds F with A's partial path, then F's children with the partial path of
                // A's child F.
                List<GeneralTagConfig<Tag, String>> sub =
                    flattenTags(parent.getChildPath(t.getName()), ((TagNode) t).getChildren());
                if ((sub != null) && (sub.size() > 0))
                    ret.addAll(sub);
            }
        }

        return ret;
    }

    @Override
    public void deleteTags(Collection<EntityId> tagIds) throws Exception {
        long start = System.currentTimeMillis();
        TaskProgressUpdater updater = new TaskProgressUpdater(getGatewayContext().getProgressManager().getProgressListenerForThread());

        // A canceled task returns before the cache is touched, so nothing is removed.
        if(updater.isCanceled())
            return;

        // Cached UDT members are removed from the cache and joined to the delete list here, so
        // deleting a definition also deletes its members; these cache entries are already gone
        // when internalDeleteTag runs.
        List<EntityId> fullDeleteList = removeFromUIDEidCache(tagIds);

        updater.setIndeterminate(false);
        // The progress maximum counts the expanded list, members included, while the debug log
        // below reports only the requested count.
        updater.setProgressMax(fullDeleteList.size());
        updater.setNote("Deleting tags from provider...");

        internalDeleteTag(fullDeleteList, updater);

        getLogger().debug(String.format("Delete of %d tags took %s", tagIds.size(), FormatUtil.formatDurationSince(start)));
    }

    /**
     * Receives the expanded list from deleteTags, with each UDT's members placed before the
     * definition's id, and the updater whose maximum is that list's size.
     */
    protected abstract void internalDeleteTag(List<EntityId> deleteList, TaskProgressUpdater updater) throws Exception;

    /**
     * Standardized way of grabbing the first cell in the result set.
     * @return object in the first column or null if the result set is empty.
     */
    protected <T> T executeScalar(PreparedStatement stmt) throws SQLException {
        ResultSet rs = stmt.executeQuery();
        Object ret = null;
        // Only the first row's first column is read; later rows are ignored, and an empty result
        // returns null.
        if (rs.next()) {
            ret = rs.getObject(1);
        }
        // Only the result set is closed here; the statement is left for the caller to close.
        DBUtilities.close(rs);
        // The cast to T is unchecked, so a mismatched type fails where the caller uses the result,
        // not here.
        return (T) ret;
    }

    /**
     * Generates a property value given base attributes, and some type information as a fallback if the given property
     * has not been previously defined to the system.
     */
    protected PropertyValue buildPropertyValue(String propId, Object value, int bindType, DataTypeClass fallbackType) {
        Property<?> propDef = WellKnownAlarmPropertyDirectory.get(propId);
        Object propVal = value;
        // An unknown id gets a new BasicProperty typed by the fallback class's Java type; a known
        // id keeps its directory definition.
        if(propDef == null) {
            propDef = new BasicProperty(propId, fallbackType.getJavaType());
        }
        // A non-negative bindType turns the value into a binding, made from the value's string
        // form and the BindType for that int; a negative bindType keeps the raw value.
        if(bindType >= 0) {
            propVal = new BoundAlarmProperty(TypeUtilities.toString(value), BoundAlarmProperty.BindType.fromIntValue(bindType));
        }

        // Raw cast: the property's type parameter and the value's type can't be matched at compile time
        return new PropertyValue((Property) propDef, propVal);
    }

    protected DataType getTypeForValueProp(PropertySet propSet) {
        Object v = propSet.get(TagProp.Value);
        DataType dType = DataType.String;
        // An explicit DataType property takes precedence. Otherwise the type is inferred from the
        // Value's class, after unwrapping a TagValue, and String is used when neither is present.
        if(propSet.contains(TagProp.DataType)) {
            dType = (DataType) propSet.get(TagProp.DataType);
        }
        else if(v != null) {
            if(v instanceof TagValue) {
                v = ((TagValue) v).getValue();
            }
            dType = DataType.getTypeForClass(v.getClass());
        }

        return dType;
    }

    /**
     * Gathers one tag's old alarm properties and states, tagged with its id and override path, so
     * buildConfig can pass them to LegacyAlarmUpgrader in one call.
     */
    protected static class LegacyAlertInfo {
        Long tagId;
        String overridePath;
        List<AlarmState> states;
        Map<TagProp, Object> properties= new HashMap<TagProp, Object>();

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
            properties.put(prop, value);
        }

        public void addState(AlarmState state) {
            // states stays null until the first addState, so a tag with no states passes null to
            // the upgrader.
            if(states==null)
                states= new ArrayList<AlarmState> ();
            states.add(state);
        }

        public AlarmConfiguration buildConfig() {
            // Any failure in the upgrade is logged with the tag id and override path and yields
            // null instead of being thrown, so callers get null for a failed tag.
            try {
                return LegacyAlarmUpgrader.createFrom(properties, states);
            }
            catch(Exception e) {
                LogManager.getLogger(LegacyAlarmUpgrader.class).error(String.format("Unexpected error upgrading alarms " +
                        "for tag id '%s', override path: '%s'", tagId, overridePath),e );
            }
            return null;
        }
    }
}
