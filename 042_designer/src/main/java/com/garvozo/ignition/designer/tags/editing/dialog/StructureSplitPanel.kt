/*
 * Switches a panel between showing the category list alone and showing a vertical split with the
 * tag structure on top and the category list below. showStructure moves the one shared
 * categoryList into a padded holder chosen by tag type. hideStructure puts the list back directly
 * into the panel. Both methods clear the panel and then revalidate and repaint it.
 */
package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.ext.jPanel
import net.miginfocom.swing.MigLayout
import javax.swing.JPanel
import javax.swing.JSplitPane

class StructureSplitPanel(
    structure: TagStructurePanel,
    private val categoryList: JPanel
) : JPanel(MigLayout("ins 0, fill")) {

    private val split = JSplitPane(JSplitPane.VERTICAL_SPLIT).apply { resizeWeight = 0.5 }
    private val paddedStructure = jPanel("ins 0 0 4 0, fill").apply { add(structure, "push, grow") }
    private val udtList = jPanel("ins 4 0 0 32, fill")
    private val instanceList = jPanel("ins 4 0 0 0, fill")
    /**
     * False until the first showStructure call, so the first split opens at half the panel height
     * instead of the divider location of a split that has never been laid out.
     */
    private var structureInitialized = false

    init {
        add(categoryList, "grow")
    }

    private fun getCurrentDividerLocation() =
        if (structureInitialized)
            split.dividerLocation
        else {
            structureInitialized = true
            height / 2
        }

    fun showStructure(tagType: TagObjectType) {
        // Both divider values are read before the rebuild and restored after it, so the user's
        // divider position survives switching between tag types.
        val lastLocation = split.lastDividerLocation
        val currentLocation = getCurrentDividerLocation()

        removeAll()

        val paddedList = if (tagType == TagObjectType.UdtType) udtList else instanceList
        // Adding categoryList here takes it out of its previous parent, since a Swing component
        // has only one parent.
        paddedList.add(categoryList, "grow")

        split.topComponent = paddedStructure
        split.bottomComponent = paddedList

        split.dividerLocation = currentLocation
        split.lastDividerLocation = lastLocation

        add(split, "grow")

        revalidate()
        repaint()
    }

    fun hideStructure() {
        removeAll()
        add(categoryList, "grow")

        revalidate()
        repaint()
    }
}
