/*
 * Builds a gateway config panel that mounts a React component from a bundled script. While the
 * page head is rendered, it also sets the edited device's name as a global JavaScript variable so
 * the script can read it. The anonymous component keeps the record passed in and reads the name
 * from it on each head render.
 */
package com.garvozo.ignition.drivers.omron.nj.web;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;

public class NjAddressConfigPanel extends ConfigPanel {

    public NjAddressConfigPanel(String id, IConfigPage configPage, ConfigPanel parentPanel, PersistentRecord record) {
        super(id, configPage, parentPanel);

        add(new ReactComponent("nj-address-config", "/main/res/com.garvozo.opcua.drivers.omron/js/njAddressConfig.js", "njAddressConfig") {
            @Override
            public void renderHead(IHeaderResponse response) {
                // The superclass head contributions go out first, and the name assignment script
                // is added after them.
                super.renderHead(response);
                // Device name is escaped so it stays a plain JavaScript string literal
                response.render(JavaScriptHeaderItem.forScript(String.format("__device_name='%s'",
                        StringEscapeUtils.escapeEcmaScript(record.getString(DeviceSettingsRecord.NAME))), null));
            }
        });
    }
}
