package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.web.components.RecordEditForm
import com.garvozo.ignition.gateway.web.models.LenientResourceModel
import com.garvozo.ignition.gateway.web.pages.IConfigPage
import org.apache.commons.lang3.tuple.Pair

/**
 * A gateway config form that edits the OPC UA server settings record with id 0, loaded through the
 * module's persistence interface when the page is built.
 */
class OpcUaServerSettingsPage(configPage: IConfigPage) : RecordEditForm(
    configPage,
    null,
    LenientResourceModel("opcua.config.settings.paneltitle"),
    OpcUaModule.context.persistenceInterface.find(OpcUaServerSettingsRecord.META, 0L)
) {
    /**
     * Places the page under the "opcua" category as "settings".
     */
    override fun getMenuLocation(): Pair<String, String> = Pair.of("opcua", "settings")
}
