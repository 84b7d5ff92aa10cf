package com.garvozo.ignition.gateway.tags.evaluation.groups;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.tags.config.CommonTagGroupProperties;
import com.garvozo.ignition.common.tags.config.TagGroupMode;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A TagGroup is the configuration and runtime state of a named group that tags execute in.
 *
 * @see TagGroupManager
 */
public interface TagGroup extends PropertySet {

	/**
	 * The configured name of this TagGroup (the general configured identifier).
	 *
	 * @return the name of this TagGroup, or an empty string if none is configured
	 */
	@NonNull
	default String getName() {
		// A missing name becomes an empty string, which keeps the non-null contract of this
		// method.
		return StringUtils.defaultString(getOrDefault(CommonTagGroupProperties.Name));
	}

	/**
	 * The configured execution mode of this TagGroup
	 *
	 * @return the mode that this group runs in
	 */
	@Nullable
	default TagGroupMode getMode() {
		// A missing mode falls back to Direct, so in practice this does not return null despite
		// the annotation.
		return getNonNull(CommonTagGroupProperties.Mode, TagGroupMode.Direct);
	}

	/**
	 * The configured rate for this TagGroup.
	 *
	 * @return the rate for non-leased requests when polling
	 */
	default int getRate() {
		// A missing rate falls back to 1000, and the leased rate below uses the same fallback, so
		// an unconfigured group polls at one rate whether leased or not.
		return getNonNull(CommonTagGroupProperties.Rate, 1000);
	}

	/**
	 * The configured leased rate for this TagGroup.
	 *
	 * @return the rate for leased requests in poll mode
	 */
	default int getLeasedRate() {
		return getNonNull(CommonTagGroupProperties.LeasedRate, 1000);
	}

	/**
	 * Whether this TagGroup is currently observed to be leased.
	 *
	 * @return true if the group is leased, false otherwise
	 */
	boolean isGroupLeased();

	/**
	 * Whether this group operates asynchronously.
	 *
	 * @return whether this group operates asynchronously
	 */
	boolean isAsync();

	/**
	 * Execution count for this TagGroup.
	 */
	long getExecCount();

	/**
	 * The last execution duration for this TagGroup.
	 */
	long getLastDuration();

	/**
	 * The average execution duration for this TagGroup.
	 */
	long getMeanDuration();

	/**
	 * Whether this TagGroup represents the most up-to-date configuration for this group.
	 *
	 * @return whether this group represents a up-to-date representation of the configuration for this TagGroup.
	 */
	boolean isValid();
}
