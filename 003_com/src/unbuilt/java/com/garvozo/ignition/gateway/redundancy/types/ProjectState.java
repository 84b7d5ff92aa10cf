/*
 * Project states of a peer. Each localizes by looking up "enums.redundancy.projectstate." plus its
 * lowercased name, for example "outofdate" for OutOfDate.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Locale;

public enum ProjectState implements Localized {
    Unknown, Incompatible, Modules_Incompatible, OutOfDate, Good;

    @Override
    public String toString(Locale locale) {
        return BundleUtil.get().getStringLenient(locale,
            "enums.redundancy.projectstate." + name().toLowerCase());
    }
}
