/*
 * Draws each row of the autocomplete popup with one reused panel: a left label with icon, text and
 * font style chosen from the completion's class and descriptor, and a right-aligned label with a
 * short type name. Each render call overwrites every per-row property on the shared labels.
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

class CompletionListRenderer : JPanel(MigLayout("ins 0, fill")), ListCellRenderer<Any> {

    private val completion = JLabel().apply {
        font = Font("Monospaced", Font.PLAIN, 12)
    }

    private val type = JLabel().apply {
        font = Font("Monospaced", Font.PLAIN, 12)
        horizontalAlignment = SwingConstants.RIGHT
        isOpaque = true
    }

    init {
        background = IgnitionLookAndFeel.Colors.DisabledBackground

        // A minimum width of 0 lets the name label shrink in narrow lists while the type label is
        // still placed at the right edge.
        add(completion, "w 0::100%, gap 16")
        add(type, "right")
    }

    /**
     * Deprecation is checked first, so a deprecated method shows the warning icon rather than the
     * function icon. Completions that are not PythonCompletion get no icon.
     */
    private fun Completion.getVectorIcon(selected: Boolean): Icon? =
        (this as? PythonCompletion<*>)?.run {
            when {
                descriptor.deprecation != null -> if (selected) deprecatedIcon.selected else deprecatedIcon
                descriptor.kind == CompletionDescriptor.Kind.MODULE -> if (selected) packageIconSelected else packageIcon
                descriptor.kind == CompletionDescriptor.Kind.CLASS_DEFINITION -> if (selected) classIcon.selected else classIcon
                this@getVectorIcon is MethodCompletion -> if (selected) functionIcon.selected else functionIcon
                else -> if (selected) variableIcon.selected else variableIcon
            }
        }

    override fun getListCellRendererComponent(
        list: JList<*>,
        value: Any,
        index: Int,
        selected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        // Throws IllegalArgumentException if the list holds anything other than a Completion.
        require(value is Completion)

        completion.icon = value.getVectorIcon(selected)
        // Each branch derives from the current font, so the plain branch must reset the style;
        // otherwise italic or bold from a previously drawn row would carry over.
        completion.font = when {
            value is PythonCompletion<*> && value.descriptor.deprecation != null -> {
                completion.font.deriveFont(Font.ITALIC)
            }
            // Matches only the exact BasicCompletion class, not its subclasses.
            value.javaClass == BasicCompletion::class.java -> completion.font.deriveFont(Font.BOLD)
            else -> completion.font.deriveFont(Font.PLAIN)
        }
        // A method with parameters x and optional y renders as name(x, [y]); an item renders as
        // ["key"].
        completion.text = when (value) {
            is MethodCompletion -> buildString {
                append(value.descriptor.name)
                value.descriptor.parameters.joinTo(this, prefix = "(", postfix = ")") {
                    if (it.optional) "[${it.name}]" else it.name
                }
            }
            is ItemCompletion -> "[\"${value.descriptor.name}\"]"
            is AttributeCompletion -> value.descriptor.name
            is ParameterCompletion -> value.descriptor.name
            else -> value.replacementText
        }
        // Null clears the type label text, so rows without a type do not show a stale type from an
        // earlier row; "java.lang.String" shows as String.
        type.text = when (value) {
            is MethodCompletion -> value.descriptor.returnType?.name?.simpleName()
            is VariableCompletion -> value.type?.simpleName()
            else -> null
        }

        when {
            cellHasFocus -> {
                background = IgnitionLookAndFeel.Colors.Hover
                completion.foreground = IgnitionLookAndFeel.Colors.Base100
                type.foreground = IgnitionLookAndFeel.Colors.Base100
            }
            selected -> {
                background = IgnitionLookAndFeel.Colors.Primary
                completion.foreground = IgnitionLookAndFeel.Colors.Base100
                type.foreground = IgnitionLookAndFeel.Colors.Base100
            }
            else -> {
                background = IgnitionLookAndFeel.Colors.DisabledBackground
                completion.foreground = IgnitionLookAndFeel.Colors.Base900
                type.foreground = IgnitionLookAndFeel.Colors.Base900
            }
        }

        // The same panel instance is returned for every row.
        return this
    }

    /**
     * Loaded once and shared by all rows; the package icons are fixed images with a separate
     * selected file, while the others supply their own selected variant.
     */
    companion object {
        private val functionIcon: InteractiveVectorIcon = VectorIcons.getInteractive("expressions")
        private val variableIcon: InteractiveVectorIcon = VectorIcons.getInteractive("variable")
        private val classIcon: InteractiveVectorIcon = VectorIcons.getInteractive("class")
        private val deprecatedIcon: InteractiveVectorIcon = VectorIcons.getInteractive("warning")
        private val packageIcon: Icon = IconUtil.getRootIconScaled("nav/script-package.png", 16)
        private val packageIconSelected: Icon = IconUtil.getRootIconScaled("nav/script-package-selected.png", 16)
    }

}
