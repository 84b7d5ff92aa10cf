package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.i18n.LocalizedString;

import java.io.Serializable;
import java.util.List;

/**
 * Status of one stage of a storage pipeline, shown to users when it is a data store.
 */
public interface DataSinkInformation extends Serializable {

    /**
     * Return a simple describing string to identify this portion of the storage pipeline.
     */
    public String getDescriptionKey();

    /**
     * Is this portion of the pipeline available?
     */
    public boolean isAvailable();

    /**
     * return true is this info item describes a data store and should be displayed to the user.
     */
    public boolean isDataStore();

    /**
     * Return information on the status of the store, if applicable.
     * This should only be non-null if isDataStore is true.
     */
    public DataStoreStatus getDataStoreStatus();

    /**
     * return all info messages at this point in the pipeline.
     */
    public List<LocalizedString> getMessages();
}
