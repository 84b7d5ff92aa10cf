/*
 * Provides a settings form for the OPC UA server. It edits the record with id 0 loaded from the
 * module context's persistence interface, and it is placed in the menu under "opcua" / "settings".
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.web.components.RecordEditForm
import com.garvozo.ignition.gateway.web.models.LenientResourceModel
import com.garvozo.ignition.gateway.web.pages.IConfigPage
import org.apache.commons.lang3.tuple.Pair

class OpcUaServerSettingsPage(configPage: IConfigPage) : RecordEditForm(
    configPage,
    null,
    LenientResourceModel("opcua.config.settings.paneltitle"),
    OpcUaModule.context.persistenceInterface.find(OpcUaServerSettingsRecord.META, 0L)
) {
    override fun getMenuLocation(): Pair<String, String> = Pair.of("opcua", "settings")
}
