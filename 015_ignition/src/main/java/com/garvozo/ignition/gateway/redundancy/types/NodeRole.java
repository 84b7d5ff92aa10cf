package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * The roles any given service node can take in a redundant system.
 */
public enum NodeRole implements Localized {

    /** The node is not part of a Master/Backup pair. */
    Independent,

    /** This node is in Backup mode, and shouldn't execute code unless the Master goes down. */
    Backup,

    /** This node is a pure Master node. */
    Master;

    /**
     * Return whether or not this node can act as the authoritative node of a pair. This is true if the node is not a
     * {@link #Backup} node.
     *
     * @return whether or not this role can act as the authority
     */
    public boolean actsAsMaster() {
        // Independent also returns true, because a node outside a pair is its own authority.
        return this != Backup;
    }

    @Override
    public String toString(Locale locale) {
        // The key comes from the lowercased constant name, for example "enums.noderole.backup", so
        // renaming a constant means renaming its bundle entry.
        return BundleUtil.get().getStringLenient(locale, "enums.noderole." + this.name().toLowerCase());
    }

}
