package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.BundleUtil;

import java.util.Comparator;

/**
 * Compares extension point types by their localized name, falling back to the type id.
 */
public class ExtensionPointTypeComparator implements Comparator<ExtensionPointType> {

    public int compare(ExtensionPointType ept1, ExtensionPointType ept2) {
        return desc(ept1).compareToIgnoreCase(desc(ept2));
    }

    /**
     * Falls back to the type id when the bundle has no string for the name key, so unlocalized
     * types still sort. The comparison ignores case.
     */
    private String desc(ExtensionPointType ept) {
        String desc = BundleUtil.get().getString(ept.getName());
        return (desc == null)?ept.getTypeId():desc;
    }
}
