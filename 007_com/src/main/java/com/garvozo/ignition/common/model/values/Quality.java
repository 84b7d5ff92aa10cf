package com.garvozo.ignition.common.model.values;

import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.io.Serializable;

/**
 * <strong>This interface is deprecated.</strong>
 * QualityCode is a better concept as it provides more in depth details about the
 * problem. Instances of this class should be converted to QualityCodes.
 *
 * @deprecated Use QualityCode
 */
@Deprecated
public interface Quality extends Localized, Serializable {

    enum Level {
        Bad,
        Unknown,
        Good
    }

    /**
     * Gets the canonical name of this quality.
     */
    String getName();

    /**
     * Gets the description for this quality.
     * This may be {@code null}.
     */
    LocalizedString getDescription();

    /**
     * Gets the severity level for this quality. Bad qualities are worse
     * and should be regarded as more severe than unknowns.
     */
    default Level getLevel() {
        // Implementations that do not override this report Unknown.
        return Level.Unknown;
    }

    /**
     * Test whether this quality is good or not.
     *
     * @return {@code true} if and only if {@code getLevel()} is {@code Good}
     */
    default boolean isGood() {
        return getLevel() == Level.Good;
    }

    /**
     * Compares this quality to another by name (ignoring case) and level.
     *
     * @param other quality to compare to
     * @return {@code true} iff this quality's name and level match the other's
     */
    default boolean is(Quality other) {
        // Throws NullPointerException if this quality's name is null and the other is a different
        // instance.
        return (other != null) && (
            (this == other)
                || (this.getName().equalsIgnoreCase(other.getName())
                && this.getLevel() == other.getLevel()));
    }

    /**
     * Loses the name and description; only the level picks the code.
     */
    default QualityCode getQualityCode() {
        switch (getLevel()) {
            case Good:
                return QualityCode.Good;
            case Bad:
                return QualityCode.Bad;
            case Unknown:
                return QualityCode.Uncertain;
            default:
                return QualityCode.Good;
        }
    }
}
