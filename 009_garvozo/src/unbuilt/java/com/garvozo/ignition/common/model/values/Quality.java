package com.garvozo.ignition.common.model.values;

import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.io.Serializable;

/**
 * Represents standard data qualities that we need to exchange between the platform
 * and external entities. Assumes that these qualities are 'basic' enough that they
 * can be decoupled from their original source and courier about without getting lost.
 */
public interface Quality extends Localized, Serializable {

    /**
     * The name for this quality.
     */
    String getName();

    /**
     * The localized description of this quality.
     */
    LocalizedString getDescription();

    /**
     * Categorizes the type or underlying severity type of this quality.
     * Qualities and values of the {@link Level#Good} level can generally be trusted
     * and utilized downstream.
     */
    Level getLevel();

    /**
     * A convenience method to know if the {@link #getLevel()} is {@link Level#Good}.
     */
    boolean isGood();

    /**
     * Compares two qualities and returns true if they are the same quality.
     * @param other the other quality to compare against
     * @return {@code true} if the name and level of both values are the same; {@code false} otherwise.
     */
    boolean is(Quality other);

    /**
     * Categorization for 'levels' of qualities.
     */
    public static enum Level {
        /**
         * The declaration order makes Bad the lowest and Good the highest by ordinal and
         * compareTo. Reordering the constants changes any comparison that relies on this.
         */
        Bad,
        Unknown,
        /**
         * Good is the only level for which isGood returns true in BasicQuality.
         */
        Good
    }
}
