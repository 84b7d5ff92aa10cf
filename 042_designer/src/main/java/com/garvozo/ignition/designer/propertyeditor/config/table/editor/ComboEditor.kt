/*
 * A table cell editor that edits configuration values through a JComboBox and gives each value its
 * display text. Every secondary constructor wraps its options in a DefaultComboBoxModel and passes
 * them to the primary constructor. The primary constructor builds the JComboBox, styles it and
 * installs an inner renderer. The renderer reads displayBaseKey each time a cell is drawn, so
 * changing the key later affects rendering from then on.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.config.ConfigurationProperty.Option
import com.garvozo.ignition.common.i18n.Localized
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.plaf.ComboListCellRenderer
import org.apache.commons.lang3.StringUtils
import java.awt.Adjustable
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

/**
 * Simple convenience editor for populating a combo box with a list of items that
 * represent some sort of configuration property. Expects the items are simple values that can be
 * stringified.
 */
class ComboEditor : DefaultCellEditor {
    /**
     * Prefix for localized display keys, read by the renderer on every render; when null, a
     * value's plain string form is shown.
     */
    var displayBaseKey: String? = null

    constructor(
        model: ComboBoxModel<Any?>?,
        editable: Boolean,
        displayBaseKey: String?,
    ) : super(JComboBox(model)) {

        this.displayBaseKey = displayBaseKey
        // The component here is the JComboBox handed to super, so the cast always holds.
        with(component as JComboBox<*>) {
            // A non-editable box also cannot take focus.
            isFocusable = editable
            isEditable = editable
            border = null
            background = IgnitionLookAndFeel.Colors.Base000
            // a one-character prototype keeps the box from sizing itself to its widest item
            @Suppress("UNCHECKED_CAST")
            (this as JComboBox<Any?>).prototypeDisplayValue = "X"

            // The editor component is checked before the cast because it need not be a JTextField.
            if (editor.editorComponent is JTextField) {
                val textField = editor.editorComponent as JTextField
                textField.horizontalAlignment = SwingConstants.LEFT
            }

            // The renderer is an inner class so it can read displayBaseKey at render time.
            setRenderer(ComboEditorRenderer())
        }
    }

    constructor(
        options: List<*>,
        displayBaseKey: String?,
    ) : this(
        DefaultComboBoxModel(options.toTypedArray()),
        editable = false,
        displayBaseKey,
    )

    /**
     * Generates a Java overload without displayBaseKey, which then defaults to null.
     */
    @JvmOverloads
    constructor(
        options: Array<out Any?>?,
        displayBaseKey: String? = null,
    ) : this(
        DefaultComboBoxModel(options),
        editable = false,
        displayBaseKey,
    )

    /**
     * Like the array constructor above, but the caller chooses whether the box is editable.
     */
    constructor(
        options: Array<out Any?>?,
        editable: Boolean,
        displayBaseKey: String?,
    ) : this(
        DefaultComboBoxModel(options),
        editable,
        displayBaseKey,
    )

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
            // Left alignment is set again after the superclass call, for every rendered cell.
            horizontalAlignment = SwingConstants.LEFT

            list?.also { nonNullList ->
                // let the enclosing scroll pane scroll horizontally when items are too wide to display.
                (SwingUtilities.getAncestorOfClass(JScrollPane::class.java, nonNullList) as? JScrollPane)?.also {
                    // The scroll bar is replaced only when it is missing or its policy differs, so
                    // later renders leave an already configured pane alone.
                    if (it.horizontalScrollBar == null ||
                        it.horizontalScrollBarPolicy != ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                    ) {
                        it.horizontalScrollBar = JScrollBar(Adjustable.HORIZONTAL)
                        it.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                    }
                }
            }

            text = when {
                // Null and blank strings share one label, so "  " shows the same localized none
                // text as null.
                value == null || (value is String && StringUtils.isBlank(value)) -> getI18n("ComboBox.Choice.None")
                value is Option<*> -> value.optionDisplayName.toString()
                value is Localized -> value.toString(Locale.getDefault()) // find a better way to have a Locale?
                else -> {
                    TypeUtilities.toString(value).let {
                        // A local copy of the mutable property allows the null check to
                        // smart-cast.
                        val displayBaseKey = displayBaseKey
                        if (displayBaseKey != null) {
                            // For example, key "Mode" and string form "Fast" give the lookup key
                            // "Mode.Fast".
                            getI18n("$displayBaseKey.$it")
                        } else {
                            it
                        }
                    }
                }
            }

            // The same renderer instance is returned and reused for every cell.
            return this
        }
    }
}
