/*
 * Builds a gateway config panel that mounts a React component from a bundled script. In the page
 * head it sets a global __device_name to the escaped NAME of the device settings record, so the
 * script can read it. The menu location is taken from returnPanel.
 */
package com.garvozo.ignition.drivers.mitsubishi.web;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;

public class MitsubishiAddressConfigPanel extends ConfigPanel {

    public MitsubishiAddressConfigPanel(
        String id,
        IConfigPage configPage,
        ConfigPanel parentPanel,
        PersistentRecord settingsRecord
    ) {
        super(id, configPage, parentPanel);
        add(new ReactComponent("mitsubishi-address-config", "/res/mitsubishi/js/mitsubishiAddressConfig.js", "mitsubishiAddressConfig") {
            @Override
            public void renderHead(IHeaderResponse response) {
                super.renderHead(response);
                // escapeEcmaScript escapes quotes and backslashes, so a name such as O'Neil
                // becomes O\'Neil and cannot close the single-quoted literal early.
                response.render(JavaScriptHeaderItem.forScript(String.format("__device_name='%s'", StringEscapeUtils.escapeEcmaScript(settingsRecord.getString(DeviceSettingsRecord.NAME))), null));
            }
        });
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // Reuses the menu location of returnPanel instead of declaring one for this panel.
        return returnPanel.getMenuLocation();
    }
}
