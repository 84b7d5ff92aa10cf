package com.garvozo.xopc.driver.api.configuration.links;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.xopc.driver.api.Driver;

/**
 * A link that opens a panel of the device's running driver.
 */
public interface CustomUILink extends LinkEntry {

    /**
     * @param configPage the page the panel is shown in.
     * @param returnPanel the panel to return to.
     * @param driver the running driver of the device.
     * @return the panel to show, or null to show none.
     */
    ConfigPanel getCustomUI(IConfigPage configPage, ConfigPanel returnPanel, Driver driver);

}
