/*
 * Shows a device's configuration as a React component mounted from a bundled script. While the
 * page head renders, an inline script assigns the record's escaped name to the global
 * __device_name.
 */
package com.garvozo.ignition.drivers.iec61850.web

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.web.components.ConfigPanel
import com.garvozo.ignition.gateway.web.components.react.ReactComponent
import com.garvozo.ignition.gateway.web.pages.IConfigPage
import org.apache.wicket.markup.head.IHeaderResponse
import org.apache.wicket.markup.head.JavaScriptHeaderItem

class Iec61850ConfigPanel(
    id: String,
    configPage: IConfigPage,
    parentPanel: ConfigPanel,
    settingsRecord: PersistentRecord?
) : ConfigPanel(id, configPage, parentPanel) {
    
    init {
        add(object : ReactComponent(
            "iec61850-config",
            "/res/com.garvozo.opcua.drivers.iec61850/js/iec61850Config.js",
            "iec61850Config"
        ) {
            override fun renderHead(response: IHeaderResponse?) {
                super.renderHead(response)
                // Both the response and settingsRecord are forced non-null, so rendering without a
                // record throws NullPointerException.
                val headerResponse = response!!
                // Escaped so the name stays inside the single-quoted script literal
                val deviceName = settingsRecord!!.getString(DeviceSettingsRecord.NAME)
                    ?.replace("\\", "\\\\")
                    ?.replace("'", "\\'")
                    ?.replace("<", "\\u003c")
                val nameScript = String.format("__device_name='%s'", deviceName)
                headerResponse.render(JavaScriptHeaderItem.forScript(nameScript, null))
            }
            
            override fun getElementScript(): String? {
                // Escaping the dollar sign stops Kotlin from reading a string template, so the
                // client receives this jQuery lookup of the configcontents element.
                return "\$('#configcontents').get(0)"
            }
        })
    }
}
