/*
 * Adapts a plain function to PropertyModelContributor: configure hands the mutable property model
 * to that function and returns its result.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel
import com.garvozo.ignition.common.config.PropertyModelContributor

internal class FunctionPropertyModelContributor(
    private val function: (MutableConfigurationPropertyModel) -> Unit
) : PropertyModelContributor {
    override fun configure(propertyModel: MutableConfigurationPropertyModel) = function(propertyModel)
}
