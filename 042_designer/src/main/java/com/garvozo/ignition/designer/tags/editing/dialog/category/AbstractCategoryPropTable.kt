/*
 * Gives tag property tables a shared way to rebuild their model from the current target, either on
 * request or after a property change. After a change, only the properties the target's model
 * reports as affected matter: when there are any, the model is rebuilt and a
 * PropertyTableModelChangedEvent goes to the edit parent.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.TagPropertyEditPanel
import com.garvozo.ignition.designer.tags.editing.event.PropertyTableModelChangedEvent

abstract class AbstractCategoryPropTable(
    context: DesignerContext,
    private val editParent: TagEditParent,
) : TagPropertyEditPanel(context, editParent) {

    fun rebuild() {
        rebuildModel()
    }

    /**
     * A null or empty affected-property set counts as no change, so neither the rebuild nor the
     * event happens.
     */
    override fun evaluateModelForPropertyChange(prop: Property<*>?) {
        val affectedProps = target.model.getAffectedProperties(prop)
        val changed = affectedProps?.isNotEmpty() == true

        if (changed) {
            rebuildModel()
            editParent.fireEvent(PropertyTableModelChangedEvent(this))
        }
    }


}
