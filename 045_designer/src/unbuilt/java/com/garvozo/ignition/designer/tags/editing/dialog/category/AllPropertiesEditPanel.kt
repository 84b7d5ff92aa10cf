/*
 * Property table showing every tag property. Its toolbar is detached so the enclosing panel can
 * place it separately, and its description toggle is bound to the parent's detail split panel.
 * When a property changes, the model is rebuilt only if other properties are affected, but a
 * change event is always fired, with custom properties reported separately.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.propertyeditor.config.table.ConfigPropertyTable
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.TagPropertyEditPanel
import com.garvozo.ignition.designer.tags.editing.event.CustomPropertyChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.PropertyChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.PropertyTableModelChangedEvent
import com.jidesoft.swing.JideButton
import com.jidesoft.swing.JideToggleButton
import javax.swing.Action
import javax.swing.Icon
import javax.swing.JComponent

class AllPropertiesEditPanel(context: DesignerContext, val editParent: TagEditParent) :
    TagPropertyEditPanel(context, editParent) {
    val toolbar: JComponent
    lateinit var descButton: JideButton
    
    init {
        // descButton is assigned only inside createButton of the pane built by createPane. As a
        // lateinit field, reading it in bind below throws if that pane never created the
        // description button.
        toolbar = pane.toolBar
        pane.remove(toolbar)
        editParent.detailSplitPanel.ifPresent {
            it.bind(
                descButton, "desc"
            )
        }
    }
    
    override fun createPane(table: ConfigPropertyTable): TagPropertyPane {
        return object : TagPropertyPane(table) {
            override fun createButton(a: Action?): JideButton {
                // Only the description action gets a toggle button, which is kept in descButton
                // for binding under the key "desc". Every other action gets the default button.
                if (a == getAction(ACTION_TOGGLE_DESCRIPTION)) {
                    descButton = JideToggleButton(null, VectorIcons.get("description") as Icon)
                    return descButton
                }
                return super.createButton(a)
            }
        }
    }
    
    override fun evaluateModelForPropertyChange(prop: Property<*>?) {
        val affected = target.model.getAffectedProperties(prop)
        if (!affected.isNullOrEmpty()) {
            rebuildModel()
            editParent.fireEvent(PropertyTableModelChangedEvent(this))
        }
    }
    
    override fun onPropertyChanged(prop: Property<*>?) {
        super.onPropertyChanged(prop)
        // Custom properties send CustomPropertyChangedEvent without the property. All others send
        // PropertyChangedEvent carrying prop, which AlarmCategoryPanel.handleEvent inspects.
        editParent.fireEvent(if (isCustomProperty(prop)) CustomPropertyChangedEvent(this) else PropertyChangedEvent(this, prop))
    }
    
    fun rebuild() {
        rebuildModel()
    }
    
    
    fun clearSelection() {
        table.clearSelection()
    }
    
    fun scrollToTop() {
        pane.scrollPane.verticalScrollBar.value = 0
    }
    
    fun updateDescription() {
        val p = pane
        if (p is TagPropertyPane) {
            p.updateDescription()
        }
    }
}
