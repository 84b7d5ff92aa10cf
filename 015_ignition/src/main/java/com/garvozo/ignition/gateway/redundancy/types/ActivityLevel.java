package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * The activity level of any given node. These values are negotiated between the Master and Backup in a redundant system.
 * For example, if the Master is {@link #Active} and the Backup is {@link #Undecided}, it may suggest that the Master
 * was started first, and promoted itself to {@link #Active}. Once the Backup learns that the Master is busy, the Backup
 * gets pushed to {@link #Warm}.
 */
public enum ActivityLevel implements Localized {

    /** We are not sure who we are yet. This is the state to wait in until a level has been decided. */
    Undecided,

    /** We have not yet actually determined what we should be doing. */
    Cold,

    /** We have an active Master, but we aren't really doing anything yet. */
    Warm,

    /** We have an active master, and are ready to take over in case we need to leap into action. */
    Hot,

    /** We are actively doing something. */
    Active;

    /**
     * Helper function to determine if a level is equal to or above {@link #Hot}.
     *
     * @return whether or not this level is above {@link #Warm}
     */
    public boolean isHot() {
        // Explicit identity checks keep this independent of declaration order, unlike isWarm, so
        // reordering the constants would not change the result.
        return this == Hot || this == Active;
    }

    /**
     * Helper function to determine if a node is in a state expected to have service up.
     *
     * @return whether or not this level is above {@link #Cold}
     */
    public boolean isWarm() {
        // Relies on declaration order: Warm, Hot and Active come after Cold. Inserting a new
        // constant before or after Cold changes which levels count as warm.
        return ordinal() > Cold.ordinal();
    }

    @Override
    public String toString(Locale locale) {
        // The bundle key is built from the lowercased constant name, so renaming a constant needs
        // a matching key such as "enums.activitylevel.warm".
        return BundleUtil.get().getStringLenient(locale, "enums.activitylevel." + this.name().toLowerCase());
    }

}
