/*
 * Holds a sink's status report in mutable form. A producer fills it through the setters, and
 * readers get the values through the DataSinkInformation getters. The storage metric falls back to
 * the status's own metric when none was set directly.
 */
package com.garvozo.ignition.gateway.history.sf;

import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.DataStoreStatus;

import java.util.ArrayList;
import java.util.List;

public class DefaultDataSinkInfo implements DataSinkInformation {

    private String              descriptionKey;

    private DataStoreStatus     status;

    private StatMetric          storeMetric;

    private boolean             isAvailable, isStore;

    /**
     * Stays null until the first addMessage, so a report with no messages returns null from
     * getMessages rather than an empty list.
     */
    private List<LocalizedString> messages;

    @Override
    public DataStoreStatus getDataStoreStatus() {
        return status;
    }

    @Override
    public String getDescriptionKey() {
        return descriptionKey;
    }

    @Override
    public boolean isAvailable() {
        return isAvailable;
    }

    @Override
    public boolean isDataStore() {
        return isStore;
    }

    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setStatus(DataStoreStatus status) {
        this.status = status;
    }

    public void setIsStore(boolean isStore) {
        this.isStore = isStore;
    }

    public void setDescriptionKey(String descriptionKey) {
        this.descriptionKey = descriptionKey;
    }

    @Override
    public List<LocalizedString> getMessages() {
        return messages;
    }

    public void addMessage(LocalizedString message) {
        if (messages == null) {
            messages = new ArrayList<LocalizedString>();
        }
        messages.add(message);
    }

    @Override
    public StatMetric getStorageMetric() {
        // A metric set directly takes precedence; otherwise the status's metric is used. The
        // result is null when both the metric and the status are null.
        return storeMetric == null && status != null ? status.getStorageMetric() : storeMetric;
    }

    /**
     * @param storeMetric the storeMetric to set
     */
    public void setStorageMetric(StatMetric storeMetric) {
        this.storeMetric = storeMetric;
    }

}
