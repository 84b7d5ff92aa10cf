/*
 * Draws each row of the autocomplete list with one panel that is reused for every cell. A left
 * label shows an icon and a formatted name or signature, and a right-aligned italic label shows
 * where a variable completion is defined. getListCellRendererComponent resets the icon, font
 * style, text, location and colors on every call, because the previous row's values would
 * otherwise carry over. Icons are picked by completion subclass and selection state from icons
 * held in the companion object.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.InteractiveVectorIcon
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import com.garvozo.ignition.designer.gui.IconUtil
import net.miginfocom.swing.MigLayout
import org.fife.ui.autocomplete.BasicCompletion
import org.fife.ui.autocomplete.Completion
import org.fife.ui.autocomplete.VariableCompletion
import java.awt.Component
import java.awt.Font
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.SwingConstants

/**
 * Renders attribute, function, and parameter Python completions.
 */
class CompletionListRenderer : JPanel(MigLayout("ins 0, fill")), ListCellRenderer<Any> {

    private val completion = JLabel().apply {
        font = Font(Font.MONOSPACED, Font.PLAIN, 12)
    }

    private val location = JLabel().apply {
        font = Font(Font.MONOSPACED, Font.ITALIC, 11)
        horizontalAlignment = SwingConstants.TRAILING
        isOpaque = true
    }

    init {
        background = IgnitionLookAndFeel.Colors.DisabledBackground

        // A minimum width of 0 and a maximum of 100% let long completion text shrink to fit
        // instead of pushing the location label off the row.
        add(completion, "w 0::100%, gap 16")
        add(location, "right")
    }

    /**
     * Returns the icon for the given kind of completion,
     * or null if no icon applies.
     */
    private fun getVectorIcon(completion: Completion, selected: Boolean): Icon? = when (completion) {
        is MethodCompletion -> if (selected) functionIcon.selected else functionIcon
        is AttributeCompletion -> if (completion.descriptor.kind == CompletionDescriptor.Kind.MODULE) {
            // Module attributes use fixed PNG icons with a separate selected image rather than an
            // interactive vector icon.
            if (selected) packageIconSelected else packageIcon
        } else {
            if (selected) variableIcon.selected else variableIcon
        }
        is ParameterCompletion, is ItemCompletion -> if (selected) variableIcon.selected else variableIcon
        else -> null
    }

    override fun getListCellRendererComponent(
        list: JList<out Any>,
        value: Any,
        index: Int,
        selected: Boolean,
        cellHasFocus: Boolean,
    ): Component {
        // Throws IllegalArgumentException if the list holds anything other than a Completion.
        require(value is Completion)
        this.completion.icon = getVectorIcon(value, selected)
        // The exact-class check makes only plain BasicCompletion rows bold, and any subclass
        // renders plain. Deriving from the current font keeps the monospaced face and size and
        // changes only the style.
        this.completion.font = this.completion.font.deriveFont(
            if (value::class == BasicCompletion::class) Font.BOLD else Font.PLAIN,
        )

        this.completion.text = when (value) {
            is MethodCompletion -> buildString {
                append(value.descriptor.name)
                append("(")
                // At most three parameter names are shown. For example, parameters a, b, c, d with
                // return type "x.y.Bar" render as "f(a, b, c, ...): Bar".
                append(
                    value.descriptor.parameters.joinToString(
                        limit = 3,
                        transform = CompletionDescriptor.Parameter::name,
                    ),
                )
                append(")")
                value.descriptor.returnType?.let {
                    append(": ")
                    append(it.name.substringAfterLast('.'))
                }
            }
            is ItemCompletion -> """["${value.descriptor.name}"]"""
            is AttributeCompletion -> value.descriptor.name
            is ParameterCompletion -> value.descriptor.name
            else -> value.replacementText
        }

        // A definedIn of "a.b.C" shows as "C". Completions that are not VariableCompletion set the
        // text to null, which clears the previous row's location.
        location.text = (value as? VariableCompletion)?.definedIn?.substringAfterLast('.')

        // Focus is checked before selection, so a focused row gets the hover color even when it is
        // also selected.
        when {
            cellHasFocus -> {
                background = IgnitionLookAndFeel.Colors.Hover
                this.completion.foreground = IgnitionLookAndFeel.Colors.Base100
                location.foreground = IgnitionLookAndFeel.Colors.Base100
            }
            selected -> {
                background = IgnitionLookAndFeel.Colors.Primary
                this.completion.foreground = IgnitionLookAndFeel.Colors.Base100
                location.foreground = IgnitionLookAndFeel.Colors.Base100
            }
            else -> {
                background = IgnitionLookAndFeel.Colors.DisabledBackground
                this.completion.foreground = IgnitionLookAndFeel.Colors.Base900
                location.foreground = IgnitionLookAndFeel.Colors.Base900
            }
        }

        return this
    }

    companion object {
        /**
         * These icons are loaded once and shared by every renderer instance.
         */
        private val functionIcon: InteractiveVectorIcon = VectorIcons.getInteractive("expressions")
        private val variableIcon: InteractiveVectorIcon = VectorIcons.getInteractive("variable")

        private val packageIcon: Icon = IconUtil.getRootIconScaled("nav/script-package.png", 16)
        private val packageIconSelected: Icon = IconUtil.getRootIconScaled("nav/script-package-selected.png", 16)
    }
}
