/*
 * Holds the category list alone, or in a vertical split below a structure panel. showStructure and
 * hideStructure rebuild the children each time, and the divider position carries over between
 * showings.
 */
package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.ext.jPanel

import javax.swing.JPanel
import javax.swing.JSplitPane

import net.miginfocom.swing.MigLayout

internal class StructureSplitPanel(
    structure: TagStructurePanel,
    private val categoryList: JPanel,
) : JPanel(MigLayout("ins 0, fill")) {

    private val split = JSplitPane(JSplitPane.VERTICAL_SPLIT).apply {
        resizeWeight = 0.5
    }
    private val paddedStructure = jPanel("ins 0 0 4 0, fill").apply {
        add(structure, "push, grow")
    }
    private val udtList = jPanel("ins 4 0 0 32, fill")
    private val instanceList = jPanel("ins 4 0 0 0, fill")

    /**
     * Set by the first read of currentDividerLocation, so only the first showing uses the
     * half-height default.
     */
    private var structureInitialized = false

    init {
        add(categoryList, "grow")
    }

    // the first time the structure is shown, the divider starts at half the height
    private val currentDividerLocation: Int
        get() = if (structureInitialized)
            split.dividerLocation
        else {
            structureInitialized = true
            // For example, a panel 600 pixels high starts with the divider at 300.
            height / 2
        }

    fun showStructure(tagType: TagObjectType) {
        // Both divider values are read before removeAll and then put back on the split, so the
        // divider keeps its place when the structure is shown again.
        val lastDividerLocation = split.lastDividerLocation
        val currentDividerLocation = currentDividerLocation

        removeAll()

        // UDT types use a list with a 32-pixel right inset; other types use one with no side
        // inset. Adding categoryList moves it out of its previous parent.
        val paddedList = if (tagType == TagObjectType.UdtType) udtList else instanceList
        paddedList.add(categoryList, "grow")
        split.topComponent = paddedStructure
        split.bottomComponent = paddedList
        split.dividerLocation = currentDividerLocation
        split.lastDividerLocation = lastDividerLocation

        add(split, "grow")
        revalidate()
        repaint()
    }

    /**
     * Puts categoryList straight back into this panel, the same layout init sets up.
     */
    fun hideStructure() {
        removeAll()
        add(categoryList, "grow")
        revalidate()
        repaint()
    }

}
