/*
 * Stateless function object that registers tag group properties by passing the mutable property
 * model to OpcUaTagExtensionProperties.registerTagGroupProps.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaTagExtensionProperties

internal object RegisterTagGroupProperties : (MutableConfigurationPropertyModel) -> Unit {
    override fun invoke(propertyModel: MutableConfigurationPropertyModel) =
        OpcUaTagExtensionProperties.registerTagGroupProps(propertyModel)
}
