package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaTagExtensionProperties

/** Registers the OPC UA tag group properties on a property model. */
internal object RegisterTagGroupProperties2 : (MutableConfigurationPropertyModel) -> Unit {
    /**
     * Has no state of its own, so one shared object can be passed as the property model function.
     */
    override fun invoke(model: MutableConfigurationPropertyModel) {
        // Makes the same call as RegisterTagGroupProperties, so both objects register identical
        // properties on the model they are given.
        OpcUaTagExtensionProperties.registerTagGroupProps(model)
    }
}
