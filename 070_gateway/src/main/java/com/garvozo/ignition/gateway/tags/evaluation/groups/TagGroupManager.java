package com.garvozo.ignition.gateway.tags.evaluation.groups;

import org.jspecify.annotations.Nullable;

/**
 * Looks up tag groups by name and routes listeners, execution requests and tasks to them; lookups
 * return null when no group has the name.
 */
public interface TagGroupManager {

	/**
	 * Get the {@link TagGroup} matching the given name.
	 *
	 * @param groupName the name of the group
	 * @return a {@link TagGroup} if there is an existing group for the name, null otherwise.
	 */
	@Nullable
	TagGroup get(String groupName);

	/**
	 * Add a listener that will be notified when the configuration for the given TagGroup changes.
	 *
	 * @param groupName the group name that we're adding the listener for
	 * @param listener  the listener that should get messages from this group
	 * @return a {@link TagGroup} if there is an existing group for the name, null otherwise.
	 */
	@Nullable
	TagGroup addListener(String groupName, TagGroupListener listener);

	/**
	 * Remove a listener previously added by {@link #addListener(String, TagGroupListener)}.
	 *
	 * @param groupName            the name of the group the listener was added to
	 * @param groupTagGroupListener the listener to remove
	 * @return a {@link TagGroup} if there is an existing group for the name, null otherwise.
	 */
	@Nullable
	TagGroup removeListener(String groupName, TagGroupListener groupTagGroupListener);

	/**
	 * Request execution of the group with the given name.
	 *
	 * @param groupName the name of the group that should be executed.
	 */
	void requestExecution(String groupName);

	/**
	 * Register a {@link GroupTask} to be executed by the given tag group.
	 *
	 * @param groupName the name of the tag group that should get the attached task and be responsible for executing it
	 * @param task      the task associated with this tag group
	 * @return a {@link GroupTaskHandle} representing the pending task
	 */
	GroupTaskHandle registerTask(String groupName, GroupTask task);
}
