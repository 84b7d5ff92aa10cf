/*
 * Each drop-down cell reuses the default list renderer and only switches the font between the
 * drop-down's bold and normal fonts.
 */
package com.garvozo.ignition.designer.tags.frame

import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList

/**
 * Renders the providers of the tag browser's provider drop-down, the project's default provider in
 * bold.
 */
internal class ProviderDropdownRenderer(
    private val dropdown: TagToolbar.ProviderDropdown,
) : DefaultListCellRenderer() {
    override fun getListCellRendererComponent(
        list: JList<*>?,
        value: Any?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean,
    ): Component {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        // Case is ignored, so "Default" matches "default"; a null value is never bold.
        val isDefault = value != null && value.toString().equals(dropdown.defaultProvider, ignoreCase = true)
        // Set on every call since one component paints all cells.
        font = if (isDefault) dropdown.bold else dropdown.normal
        return this
    }
}
