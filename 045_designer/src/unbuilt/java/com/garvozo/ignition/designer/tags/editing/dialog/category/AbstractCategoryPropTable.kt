/*
 * Property-table panel for one tag category that rebuilds its model when a changed property
 * affects other properties, then announces the rebuild to the edit parent so other panels can
 * react.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.TagPropertyEditPanel
import com.garvozo.ignition.designer.tags.editing.event.PropertyTableModelChangedEvent

abstract class AbstractCategoryPropTable(context: DesignerContext, private val editParent: TagEditParent) :
    TagPropertyEditPanel(context, editParent) {
    
    fun rebuild() {
        rebuildModel()
    }
    
    override fun evaluateModelForPropertyChange(prop: Property<*>?) {
        val affected = target.model.getAffectedProperties(prop)
        // A null or empty affected set means no rebuild and no event, so unrelated edits leave the
        // table model as it is.
        if (!affected.isNullOrEmpty()) {
            rebuildModel()
            editParent.fireEvent(PropertyTableModelChangedEvent(this))
        }
    }
}
