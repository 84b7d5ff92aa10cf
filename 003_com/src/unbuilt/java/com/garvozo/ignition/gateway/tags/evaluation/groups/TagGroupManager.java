package com.garvozo.ignition.gateway.tags.evaluation.groups;

import javax.annotation.Nullable;

/**
 * Resolves tag groups by path relative to the provider root, and routes listeners and periodic
 * tasks to them.
 */
public interface TagGroupManager {
    /**
     * Access tag group by path relative to the Tag Provider Root.
     * @param groupPath the group path
     * @return the TagGroup instance (which may not be valid!) or null if not found.  Do not cache or reuse.
     */
    @Nullable
    TagGroup get(String groupPath);

    /**
     * Like {@link TagGroupManager#get(String)} but also registers a listener to be notified when the group is modified or deleted.
     * @param groupPath group to look up
     * @param l listener to add
     * @return the TagGroup or null if not found.
     */
    @Nullable
    TagGroup addListener(String groupPath, TagGroupListener l);

    /**
     * Like get, but specifically to remove listeners.
     * @param groupPath group to look up
     * @param listener listener to remove.
     * @return the TagGroup or null if not found.
     */
    @Nullable
    TagGroup removeListener(String groupPath, TagGroupListener listener);

    /**
     * Register a task into the tag group.
     * @param groupPath group to resolve
     * @param task task to schedule
     * @return a handle to the task
     */
    GroupTaskHandle registerTask(String groupPath, GroupTask task);

    /**
     * Schedule an update of a tag group.
     * @param groupPath group to update
     */
    void requestExecution(String groupPath);
}
