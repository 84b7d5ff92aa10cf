/*
 * Table cell editor backed by a combo box, with a renderer that turns each option into display
 * text. The secondary constructors wrap a list or array in a default model and make the box
 * non-editable unless told otherwise. The init block styles the box and installs the renderer. The
 * renderer picks its text by the kind of value. For plain values it can look up a localized label
 * under displayBaseKey, which it reads at render time, so a changed key applies to later renders.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.config.ConfigurationProperty
import com.garvozo.ignition.common.i18n.Localized
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.plaf.ComboListCellRenderer
import java.awt.Component
import java.util.Locale
import javax.swing.ComboBoxModel
import javax.swing.DefaultCellEditor
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.JScrollBar
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlin.jvm.JvmOverloads
import org.apache.commons.lang3.StringUtils

class ComboEditor(
    model: ComboBoxModel<Any?>?,
    editable: Boolean,
    var displayBaseKey: String?,
) : DefaultCellEditor(JComboBox(model)) {
    constructor(
        options: List<*>,
        displayBaseKey: String?,
    ) : this(
        DefaultComboBoxModel(options.toTypedArray()),
        false,
        displayBaseKey,
    )

    /**
     * JvmOverloads also gives Java callers a constructor that takes only the options array, with
     * no base key.
     */
    @JvmOverloads
    constructor(
        options: Array<Any?>?,
        displayBaseKey: String? = null,
    ) : this(
        DefaultComboBoxModel(options),
        false,
        displayBaseKey,
    )

    constructor(
        options: Array<Any?>?,
        editable: Boolean,
        displayBaseKey: String?,
    ) : this(
        DefaultComboBoxModel(options),
        editable,
        displayBaseKey,
    )

    init {
        // The combo box passed to DefaultCellEditor is its editing component, so this cast holds.
        val box = component as JComboBox<Any?>
        // Focus and free typing are both enabled only for editable editors.
        box.isFocusable = editable
        box.isEditable = editable
        box.border = null
        box.background = IgnitionLookAndFeel.Colors.Base000
        // A one-character prototype value sizes the box without measuring every option.
        box.setPrototypeDisplayValue("X")

        box.editor.editorComponent.let { editorComponent ->
            if (editorComponent is JTextField) {
                editorComponent.horizontalAlignment = SwingConstants.LEFT
            }
        }

        box.renderer = ComboEditorRenderer()
    }

    private inner class ComboEditorRenderer : ComboListCellRenderer() {
        init {
            horizontalAlignment = SwingConstants.LEFT
        }

        override fun getListCellRendererComponent(
            list: JList<*>?,
            value: Any?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean,
        ): Component {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            // Set again after the superclass call, so every rendered cell ends up left-aligned
            // whatever that call set.
            horizontalAlignment = SwingConstants.LEFT

            if (list != null) {
                // Give the enclosing scroll pane a horizontal scroll bar shown as needed
                (SwingUtilities.getAncestorOfClass(JScrollPane::class.java, list) as? JScrollPane)?.let { scrollPane ->
                    if (scrollPane.horizontalScrollBar == null ||
                        scrollPane.horizontalScrollBarPolicy != ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                    ) {
                        // After the first pass the policy is already as-needed and a bar is
                        // present, so later cells skip this block.
                        scrollPane.horizontalScrollBar = JScrollBar(SwingConstants.HORIZONTAL)
                        scrollPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                    }
                }
            }

            // Example: null or a whitespace-only string shows the None choice. With displayBaseKey
            // "Mode" and a value that converts to "Auto", the label is looked up under
            // "Mode.Auto". With no base key, "Auto" itself is shown.
            text =
                if (value == null || (value is String && StringUtils.isBlank(value))) {
                    getI18n("ComboBox.Choice.None")
                } else if (value is ConfigurationProperty.Option<*>) {
                    value.optionDisplayName.toString()
                } else if (value is Localized) {
                    value.toString(Locale.getDefault())
                } else {
                    val s = TypeUtilities.toString(value)
                    displayBaseKey
                        ?.let { getI18n("$it.$s") }
                        ?: s
                }

            return this
        }
    }
}
