package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic implementation of {@link DataSinkInformation}
 */
public class BasicDataSinkInfo implements DataSinkInformation {

    /**
     * Every field starts unset; status may stay null and availability false until the setters are
     * called.
     */
    private String descriptionKey;
    private DataStoreStatus status;
    private boolean isAvailable;
    private boolean isStore;
    private List<LocalizedString> messages;
    private StatMetric storageMetric;
    
    public BasicDataSinkInfo() {
    }
    
	public DataStoreStatus getDataStoreStatus() {
		return status;
	}

	/**
	 * Get the description key
	 * @return The description key
	 */
    public String getDescriptionKey() {
		return descriptionKey;
	}

	/**
	 * Check whether this data sink is currently available
	 * @return whether this data sink is currently available
	 */
    public boolean isAvailable() {
		return isAvailable;
	}

	/**
	 * Check whether this sink is acting as a data store
	 * @return whether this sink is acting as a data store
	 */
    public boolean isDataStore() {
		return isStore;
	}

	/**
	 * Set availability of this data sink
	 * @param isAvailable Boolean: is data sink available
	 */
    public void setIsAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

    /**
     * The metric set with {@link #setStorageMetric}; without one, the storage metric of the store
     * status, or null when there is no status either.
     */
    public StatMetric getStorageMetric() {
        if (storageMetric != null) {
            return storageMetric;
        }
        return status == null ? null : status.getStorageMetric();
    }

    public void setStorageMetric(StatMetric storageMetric) {
        this.storageMetric = storageMetric;
    }

    /**
     * Set the status object for this data sink
     * @param status Status object
     */
    public void setStatus(DataStoreStatus status) {
		this.status = status;
	}

    /**
     * Set whether this data sink is acting as a data store
     * @param isStore Boolean: is data sink acting as a data store
     */
    public void setIsStore(boolean isStore) {
		this.isStore = isStore;
	}

    /**
     * Set the description key for a human-readable version of this sink's name
     * @param descriptionKey The description key
     */
    public void setDescriptionKey(String descriptionKey) {
		this.descriptionKey = descriptionKey;
	}

    /**
     * Get all active status messages
     * @return A list of messages
     */
    public List<LocalizedString> getMessages() {
		// Returns null, not an empty list, until a message is added. The live list is returned, so
		// callers see later additions.
		return messages;
	}
    
    /**
     * Add a status message
     * @param message The message to add
     */
    public void addMessage(LocalizedString message) {
    	// The list is created lazily, so sinks with no messages hold no list.
    	if (messages == null)
    		messages = new ArrayList<LocalizedString>();
    	
    	messages.add(message);
    }
}
