package com.garvozo.ignition.gateway.tags.evaluation.groups;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.tags.config.CommonTagGroupProperties;
import com.garvozo.ignition.common.tags.config.TagGroupMode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public interface TagGroup extends PropertySet {

    @Nonnull
    default String getName() {
        // Falls back to an empty string when the Name property is unset, so callers never see null
        // here.
        return StringUtils.defaultString(getOrDefault(CommonTagGroupProperties.Name));
    }

    @Nullable
    default TagGroupMode getMode() {
        // Defaults to Direct when the Mode property is unset.
        return getNonNull(CommonTagGroupProperties.Mode, TagGroupMode.Direct);
    }

    default int getRate() {
        // Rate and leased rate both default to 1000 when unset.
        return getNonNull(CommonTagGroupProperties.Rate, 1000);
    }

    default int getLeasedRate() {
        return getNonNull(CommonTagGroupProperties.LeasedRate, 1000);
    }

    boolean isGroupLeased();

    boolean isAsync();

    /**
     * @return the number of execution iterations this group has performed.
     */
    long getExecCount();

    /**
     * @return the last duration of execution iteration, in milliseconds.
     */
    long getLastDuration();

    /**
     * @return the mean duration of execution iterations, in milliseconds
     */
    long getMeanDuration();

    /**
     * A group returned by a lookup may not be valid; check this before relying on its other
     * values.
     */
    boolean isValid();
}
