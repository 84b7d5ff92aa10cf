package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

/**
 * The possible rollup state of a node's projects compared with its partner. Unknown means the projects or the partner
 * connection have not been evaluated yet, the incompatible states require a fix before pairing, OutOfDate means the
 * projects need to be synchronized, and Good means the node has the same projects as the Master.
 */
public enum ProjectState implements Localized {

    /** We haven't negotiated because we haven't successfully connected to the Master. */
    Unknown,

    /** The project could not be deserialized or interpreted. */
    Incompatible,

    /** Like Incompatible, but the project was deserialized and is not usable with the local Edition. */
    Edition_Incompatible,

    /** Like Incompatible, but the project depends on modules that are not available locally. */
    Modules_Incompatible,

    /** The node is simply behind, can be caught up by a quick Project sync. */
    OutOfDate,

    /** The projects match. */
    Good;

    @Override
    public String toString(Locale locale) {
        // Underscores survive lowercasing, so Edition_Incompatible looks up
        // "enums.redundancy.projectstate.edition_incompatible".
        return BundleUtil.get().getStringLenient(locale, "enums.redundancy.projectstate." + this.name().toLowerCase());
    }

}
