/*
 * Placeholder custom editor used when a declared editor cannot be loaded. It initializes nothing,
 * always displays [Unknown Editor], and its commit always returns false, so nothing is written.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor

class ErroredCustomEditor<T: PropertyConfigurationController> : CustomPropertyEditor<T>() {

    override fun initialize(controller: T?, targetProperty: Property<*>?) {}

    override fun getDisplayValue(controller: T?, targetProperty: Property<*>?): String {
        return "[Unknown Editor]"
    }

    override fun commit(controller: T?, targetProperty: Property<*>?): Boolean {
        return false
    }

}
