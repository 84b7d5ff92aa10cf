/*
 * Edits a tag's security settings: ReadOnly, ReadPermissions and WritePermissions. A read-only
 * dropdown and two permission editors sit in a scroll pane below a tip label. Choosing a read-only
 * value shows the write editor only when the value is false. It also fires
 * PropertyTableModelChangedEvent with this panel as source. handleEvent reloads all three editors
 * on such events from other sources, or when any of the three properties changes. Permission edits
 * are committed to the controller immediately unless the editor is paused.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.client.util.gui.InlineTipLabel
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.ReadOnly
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.ReadPermissions
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.WritePermissions
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.ext.lineBorder
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.component.AbstractTagPropEditor
import com.garvozo.ignition.designer.tags.editing.dialog.component.BooleanPropertyDropdown
import com.garvozo.ignition.designer.tags.editing.event.HideMetaEvent
import com.garvozo.ignition.designer.tags.editing.event.PropertyChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.PropertyTableModelChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent
import com.garvozo.ignition.designer.tags.editing.propeditors.security.SecurityLevelPermissionModelEditor

import java.awt.event.ItemEvent

import javax.swing.JScrollPane

import net.miginfocom.swing.MigLayout

class SecurityCategoryPanel(context: DesignerContext, editParent: TagEditParent) :
    AbstractCategoryPanel(context, editParent) {
    private val readOnlyDropdown = ReadOnlyDropdown()
    private val readPanel = PermissionPanel(getI18n("tags.editing.prop.readPermissions"), ReadPermissions)
    private val writePanel = PermissionPanel(getI18n("tags.editing.prop.writePermissions"), WritePermissions)

    init {
        layout = MigLayout("ins 8, fill", "[]")
        border = lineBorder()

        val scrollPane = JScrollPane(jPanel {
            add(readOnlyDropdown, "wrap 8px")
            add(readPanel, "push, grow")
            add(writePanel, "push, grow, hidemode 3")
        }).also {
            // A unit increment of 24 makes each scroll step move 24 pixels instead of the default
            // small step.
            it.verticalScrollBar.unitIncrement = 24
            it.border = null
        }
        // A minimum and preferred width of 100 lets the tip wrap rather than widen the dialog;
        // hidemode 3 frees its space when hidden.
        add(InlineTipLabel(getI18n("PermissionsConfigurator.Description.Label")), "w 100:100, growx, hidemode 3, wrap")
        add(scrollPane, "push, grow")
    }

    override fun initPanel() {
        editParent.controller?.run {
            // Editors are only initialized when a controller exists, in dropdown, read, write
            // order.
            arrayOf(readOnlyDropdown, readPanel, writePanel).forEach { it.init() }
        }
    }

    override fun onPanelSelected() {
        editParent.fireEvent(HideMetaEvent.Panel.description)
    }

    override fun handleEvent(e: TagEditorEvent) {
        // Table-model events this panel fired itself are excluded, so its own dropdown change does
        // not trigger a reload.
        val changedExternally = e is PropertyTableModelChangedEvent && !e.isSource(this)
        val changedProp = e is PropertyChangedEvent && (e.prop == ReadOnly || e.prop == ReadPermissions || e.prop == WritePermissions)
        if (changedExternally || changedProp) {
            initPanel()
        }
    }

    private inner class ReadOnlyDropdown : BooleanPropertyDropdown(ReadOnly, editParent) {
        init {
            label.text = getI18n("tags.editing.prop.readOnly")
            dropdown.addItemListener {
                // Only SELECTED is handled, so a switch that also fires DESELECTED for the old
                // item acts once.
                if (it.stateChange == ItemEvent.SELECTED) {
                    // Selecting false shows the write editor, while true or no selection hides it;
                    // hidemode 3 then frees its space.
                    writePanel.isVisible = editComponent.selectedItem == false
                    editParent.fireEvent(PropertyTableModelChangedEvent(this@SecurityCategoryPanel))
                }
            }
        }
    }

    internal inner class PermissionPanel(text: String, prop: Property<*>) :
        AbstractTagPropEditor<SecurityLevelPermissionModelEditor>(prop, editParent, SecurityLevelPermissionModelEditor()) {
        init {
            label.text = text
            editComponent.addChangeListener {
                // Changes raised while paused are not committed or marked as modifications.
                if (!paused) {
                    editComponent.commit(editParent.controller, prop)
                    editParent.markModified()
                }
            }

            layout = MigLayout("ins 0, fill")
            val labelPanel = jPanel("ins 0, fill, nogrid") {
                add(label)
                // hidemode 3 removes the override control's space when it is hidden.
                add(override, "hidemode 3, gapleft 4")
            }
            val editorPanel = jPanel("ins 0, nogrid", content = PermissionEditorPanelContent(this))
            add(labelPanel, "wrap")
            add(editorPanel, "push, grow")
        }

        override fun initValue() {
            editComponent.initialize(editParent.controller, prop)
        }

        override fun setEnabled(enabled: Boolean) {
            // Swing does not cascade enabled state to child components, so the editor is toggled
            // explicitly.
            super.setEnabled(enabled)
            editComponent.isEnabled = enabled
        }
    }
}
