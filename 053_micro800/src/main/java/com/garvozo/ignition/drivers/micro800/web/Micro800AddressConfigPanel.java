/*
 * Gateway config panel that mounts a React component loading the micro800 address-config script.
 * Its header also defines a global __device_name from the device settings record, so the script
 * knows which device it is configuring. The menu location is taken from the panel it returns to.
 */
package com.garvozo.ignition.drivers.micro800.web;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;

public class Micro800AddressConfigPanel extends ConfigPanel {

    public Micro800AddressConfigPanel(String id, IConfigPage configPage, ConfigPanel parentPanel, PersistentRecord settingsRecord) {
        super(id, configPage, parentPanel);
        // The anonymous subclass captures settingsRecord, so the device name is read each time the
        // head is rendered.
        add(new ReactComponent("micro800-address-config",
                "/res/micro800/js/micro800AddressConfig.js",
                "micro800AddressConfig") {
            @Override
            public void renderHead(IHeaderResponse response) {
                // super.renderHead runs first so the component's own header items are still
                // written before the extra script.
                super.renderHead(response);
                // the device name is escaped so it stays inside the script's string literal
                response.render(
                        JavaScriptHeaderItem.forScript(String.format("__device_name='%s'", StringEscapeUtils.escapeEcmaScript(settingsRecord.getString(DeviceSettingsRecord.NAME))), null
                        ));
            }
        });
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // Delegates to returnPanel so this panel shares its menu location.
        return returnPanel.getMenuLocation();
    }

}
