/*
 * Wraps another DataSinkInformation, passing most queries through while optionally overriding
 * availability and appending extra localized messages. The one-argument constructor overrides
 * nothing; the varargs constructor always forces availability to the given value.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.ArrayList;
import java.util.List;

public class ExtendedDataSinkInfo implements DataSinkInformation {
    private final DataSinkInformation core;
    private boolean availableOverride = false;
    private boolean isAvailable = true;
    private List<LocalizedString> extendedMessages;

    public ExtendedDataSinkInfo(DataSinkInformation core) {
        this.core = core;
    }

    /**
     * Calling with no messages yields an empty array and so an empty list, which still makes
     * getMessages return a fresh copy; only an explicit null array leaves the list unset.
     */
    public ExtendedDataSinkInfo(DataSinkInformation core, boolean available, LocalizedString... msgs) {
        this.core = core;
        availableOverride = true;
        isAvailable = available;
        if (msgs != null) {
            extendedMessages = new ArrayList<>();
            for (LocalizedString ls : msgs)
                extendedMessages.add(ls);
        }
    }

    public void addMessage(LocalizedString message) {
        if (extendedMessages == null)
            extendedMessages = new ArrayList<>();

        extendedMessages.add(message);
    }

    public String getDescriptionKey() {
        return core.getDescriptionKey();
    }

    public boolean isAvailable() {
        // The override flag, not the stored value, decides, so the one-argument form always
        // reflects the wrapped object.
        return availableOverride ? isAvailable : core.isAvailable();
    }

    @Override
    public boolean isDataStore() {
        return core.isDataStore();
    }

    public DataStoreStatus getDataStoreStatus() {
        return core.getDataStoreStatus();
    }

    public StatMetric getStorageMetric() {
        return core.getStorageMetric();
    }

    public List<LocalizedString> getMessages() {
        // Without extended messages the wrapped list is returned as is, possibly null; otherwise a
        // new list holds the wrapped messages first, e.g. wrapped [a] and extended [b] give [a,
        // b].
        List<LocalizedString> coreMsgs = core.getMessages();
        List<LocalizedString> ret = coreMsgs;

        if (extendedMessages != null) {
            ret = new ArrayList<>();
            if (coreMsgs != null)
                ret.addAll(coreMsgs);

            ret.addAll(extendedMessages);
        }
        return ret;
    }
}
