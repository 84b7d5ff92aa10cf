/*
 * Names a kind of historical data by a type id, an optional subtype id and an optional localized
 * description key. equals and hashCode use both ids, while isCompatible compares the type id
 * alone: "__datasourcedata__/record" is compatible with a plain "__datasourcedata__" flavor but
 * not equal to it. The description takes no part in either comparison.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.Objects;

/**
 * HistoryFlavor is used to describe the type of historical data.
 */
@Deprecated(since = "8.3.0")
public class HistoryFlavor {

    public static final HistoryFlavor SQLTAG = new HistoryFlavor("__sqltaghistory__", null, "HistoryFlavor.Tags");

    private String uid;
    private String subId;
    private LocalizedString desc;

    public HistoryFlavor(String uid) {
        this(uid, null, null);
    }

    public HistoryFlavor(String uid, String subId, String descKey) {
        this.uid = uid;
        this.subId = subId;
        // A null key leaves the description null instead of creating a LocalizedString.
        this.desc = descKey == null ? null : new LocalizedString(descKey);
    }

    public String typeId() {
        return uid;
    }

    public String subTypeId() {
        return subId;
    }

    public LocalizedString getDescription() {
        return desc;
    }

    public boolean isCompatible(HistoryFlavor flavor) {
        return equals(flavor, false);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HistoryFlavor hf && equals(hf, true);
    }

    public boolean equals(Object obj, boolean includeSubtype) {
        if (!(obj instanceof HistoryFlavor)) {
            return false;
        }
        // The identity check returns true first; otherwise the type ids must match, and the
        // subtype ids too when includeSubtype is set.
        return this == obj ||
            TypeUtilities.equals(uid, ((HistoryFlavor) obj).uid) &&
                (!includeSubtype || TypeUtilities.equals(subId, ((HistoryFlavor) obj).subTypeId()));
    }

    @Override
    public int hashCode() {
        // Hashes both ids to match equals(obj, true), so two compatible flavors with different
        // subtypes usually hash differently.
        return Objects.hash(uid, subId);
    }

    @Override
    public String toString() {
        // SQLTAG prints "__sqltaghistory__", and a flavor with subtype "record" prints
        // "__datasourcedata__/record".
        return uid + (subId == null ? "" : "/" + subId);
    }
}
