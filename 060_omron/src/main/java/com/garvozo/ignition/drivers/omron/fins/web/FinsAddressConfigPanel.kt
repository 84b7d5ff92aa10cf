/*
 * Shows the FINS address configuration page as a React component: it loads a script bundle and,
 * before that script runs, publishes the device's name to the page as the global __device_name.
 * The panel sits under its parent panel and reports the parent's menu location as its own.
 */
package com.garvozo.ignition.drivers.omron.fins.web

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.web.components.ConfigPanel
import com.garvozo.ignition.gateway.web.components.react.ReactComponent
import com.garvozo.ignition.gateway.web.pages.IConfigPage
import org.apache.commons.lang3.StringEscapeUtils
import org.apache.commons.lang3.tuple.Pair
import org.apache.wicket.markup.head.IHeaderResponse
import org.apache.wicket.markup.head.JavaScriptHeaderItem

class FinsAddressConfigPanel(
    id: String,
    configPage: IConfigPage,
    var parentPanel: ConfigPanel,
    var settingsRecord: PersistentRecord?
) : ConfigPanel(id, configPage, parentPanel) {

    init {
        add(
            object : ReactComponent(
                "fins-address-config",
                "/main/res/com.garvozo.opcua.drivers.omron/js/finsAddressConfig.js",
                "finsAddressConfig"
            ) {
                // Adds a script item after the component's own head items. The name goes through
                // ECMAScript escaping, so a quote or backslash in it cannot end the single-quoted
                // literal. settingsRecord must be non-null by the time the page renders.
                override fun renderHead(response: IHeaderResponse?) {
                    super.renderHead(response)
                    response!!.render(
                        JavaScriptHeaderItem.forScript(
                            "__device_name='%s'"
                                .format(
                                    StringEscapeUtils.escapeEcmaScript(
                                        settingsRecord!!.getString(DeviceSettingsRecord.NAME)
                                    )
                                ),
                            null
                        )
                    )
                }
            }
        )
    }

    override fun getMenuLocation(): Pair<String, String> {
        return parentPanel.menuLocation
    }
}
