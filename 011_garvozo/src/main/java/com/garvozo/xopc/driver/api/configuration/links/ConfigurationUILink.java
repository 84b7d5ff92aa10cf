package com.garvozo.xopc.driver.api.configuration.links;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

/**
 * A link that opens a panel to edit a device's settings record.
 */
public interface ConfigurationUILink extends LinkEntry {

    /**
     * @param configPage the page the panel is shown in.
     * @param returnPanel the panel to return to.
     * @param record the settings record to edit.
     * @param callback saves the edited record.
     * @return the panel to show, or null to show none.
     */
    ConfigPanel getConfigurationUI(IConfigPage configPage, ConfigPanel returnPanel, PersistentRecord record,
                                   Callback callback);

    /**
     * Saves a record edited in the panel and tells the device of the change.
     */
    interface Callback {

        /**
         * Per the interface doc, this saves the record and tells the device, so the panel needs no
         * other step to apply the edit.
         */
        void save(PersistentRecord record);

    }

}
