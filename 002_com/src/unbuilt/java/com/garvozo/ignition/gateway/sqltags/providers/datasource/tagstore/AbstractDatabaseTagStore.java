/*
 * Base for database tag stores that caches, per UDT owner id, its members' ids keyed by member
 * UID, and runs add and modify through a TagCRUDOperation the subclass creates. Each operation
 * follows the same order: create, init, apply the change, commitAndClose, then rethrow any
 * recorded failure. Deletes add each owner's cached members to the list, drop those cache entries,
 * pass the full list to the subclass's executeTagDelete, then notify listeners.
 */
package com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.providers.AbstractTagStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base tag store for database providers. It caches UDT member ids and implements the add, modify and delete
 * functions on top of a TagCRUDOperation, leaving the implementing class to create the operation and execute deletes.
 */
public abstract class AbstractDatabaseTagStore extends AbstractTagStore {

    /**
     * Maps owner id to a map of member UID to member id. Collections.synchronizedMap locks on the
     * map object, so the synchronized blocks below and single calls such as remove share one
     * monitor. The inner maps are plain HashMaps and are touched here only while that lock is
     * held.
     */
    Map<EntityId, Map<String, EntityId>> udtEidCache;

    public AbstractDatabaseTagStore(GatewayContext ctx, String managerName) {
        super(managerName, ctx);
        udtEidCache = Collections.synchronizedMap(new HashMap<EntityId, Map<String, EntityId>>());
    }

    protected Map<EntityId, Map<String, EntityId>> getUDTEidMap() {
        return udtEidCache;
    }

    @Override
    protected void updateUDTEidCache(EntityId owner, String memberUID, EntityId memberId) {
        // Holding the lock across the get and the put stops two threads from each creating an
        // inner map for the same owner and losing one thread's entries.
        synchronized (udtEidCache) {
            Map<String, EntityId> map = udtEidCache.get(owner);
            if (map == null) {
                map = new HashMap<String, EntityId>();
                udtEidCache.put(owner, map);
            }

            map.put(memberUID, memberId);
        }
    }


    @Override
    protected EntityId getIdForMemberPath(EntityId parent, String memberUID) {
        EntityId id;
        synchronized (udtEidCache) {
            Map<String, EntityId> subMap = udtEidCache.get(parent);
            id = subMap == null ? null : subMap.get(memberUID);
        }
        return id;
    }

    @Override
    protected List<EntityId> getIdsForMemberPaths(EntityId parent, Collection<String> uids) {
        if (uids == null || uids.size() == 0)
            return Collections.emptyList();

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

    protected abstract TagCRUDOperation createCRUDOperation() throws Exception;

    @Override
    public void addTags(TagPath parentFolder, List<? extends Tag> tags) throws Exception {
        TagCRUDOperation op = createCRUDOperation();
        op.init();
        op.addTags(parentFolder, tags);
        op.commitAndClose();

        // commitAndClose runs before the failure check, so closing happens before the recorded
        // exception is rethrown to the caller.
        if (op.isFailed()) {
            throw op.getFailure();
        }

    }

    protected void onAddTagsFinished(TagCRUDOperation op) {
    }


    @Override
    public void modifyTags(TagDiff diff, Collection<EntityId> tagIds) throws Exception {
        if (diff == null || tagIds == null || tagIds.size() == 0)
            return;

        TagCRUDOperation op = createCRUDOperation();
        op.init();
        op.modifyTags(diff, tagIds);
        op.commitAndClose();

        if (op.isFailed()) {
            throw op.getFailure();
        }
    }

    @Override
    public void deleteTags(Collection<EntityId> tagIds) throws Exception {
        long start = System.currentTimeMillis();

        TaskProgressUpdater updater = new TaskProgressUpdater(getGatewayContext().getProgressManager().getProgressListenerForThread());
        if (updater.isCanceled())
            return;

        // UDT members are deleted along with their owner.
        List<EntityId> fullDeleteList = new ArrayList<EntityId>(tagIds.size());
        for (EntityId id : tagIds) {
            // Removing the owner's entry both collects its members for deletion and drops them
            // from the cache. An owner with two cached members adds three ids to the list.
            Map<String, EntityId> members = getUDTEidMap().remove(id);
            if (members != null) {
                fullDeleteList.addAll(members.values());
            }
            fullDeleteList.add(id);
        }

        updater.setIndeterminate(false);
        updater.setProgressMax(fullDeleteList.size());
        updater.setNote("Deleting tags from provider...");

        executeTagDelete(fullDeleteList, updater);

        getLogger().debug(String.format("Delete of %d tags took %s", tagIds.size(), FormatUtil.formatDurationSince(start)));
        updater.setNote("Unregistering deleted tags...");
        updater.setIndeterminate(true);
        // Listeners receive the ids as given, not the expanded list that includes UDT members.
        notifyItemsRemoved(tagIds, null);

    }

    protected abstract void executeTagDelete(List<EntityId> fullDeleteList, TaskProgressUpdater updater) throws Exception;

}
