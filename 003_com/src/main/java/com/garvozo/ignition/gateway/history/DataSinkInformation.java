package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Serializable, so every implementation and the metrics and messages it holds must be serializable
 * as well.
 */
public interface DataSinkInformation extends Serializable
{
    /**
     * Returns a key used to lookup localization resources for this string.
     */
    String getDescriptionKey();

    /**
     * Is storage currently available.  This means that the system is currently attempting to store data.
     */
    boolean isAvailable();

    /**
     * If the DataSinkInformation implements the DataStore interface, return true
     * and satisfy any following methods.
     */
    boolean isDataStore();

    /**
     * If the DataSinkInformation implements the DataStore interface, get its status.
     */
    @Nullable
    DataStoreStatus getDataStoreStatus();

    /**
     * Return a StatMetric from the DataSink for this object.
     */
    StatMetric getStorageMetric();

    /**
     * Returns configuration-related messages about this sink, which may help the user
     */
    List<LocalizedString> getMessages();
}
