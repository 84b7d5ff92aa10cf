/*
 * Provides a Swing panel for editing an extension function's body. The panel shows a generated def
 * line that the user cannot edit, with collapsible description and parameter sections above it.
 * render writes the def line through buildDef and sets restrictionOffset to the end of that line.
 * From then on, RestrictedDocumentFilter drops or trims any edit that starts before the offset,
 * and userScript reads and writes only the text after the def line. Script hints load in the
 * background through HintFetcher. The expanded state of the sections is kept in a companion map
 * shared by all panels and keyed by descriptor.
 */
package com.garvozo.ignition.designer.gui.tools

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.gui.AntialiasLabel
import com.garvozo.ignition.client.util.gui.HeaderLabel
import com.garvozo.ignition.client.util.gui.VerticalToolbar
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.client.rpc.PlatformRpcInstances
import com.garvozo.ignition.common.script.PackageTreeNode
import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.designer.gui.LearnMoreLabel
import com.jidesoft.pane.CollapsiblePane

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.util.function.Supplier

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JViewport
import javax.swing.Scrollable
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.border.EmptyBorder
import javax.swing.text.AttributeSet
import javax.swing.text.DefaultEditorKit
import javax.swing.text.DocumentFilter

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

import net.miginfocom.swing.MigLayout

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument
import org.fife.ui.rsyntaxtextarea.folding.Fold
import org.fife.ui.rtextarea.RTextArea
import org.fife.ui.rtextarea.RTextAreaEditorKit
import org.jdesktop.swingx.JXHyperlink

/**
 * A panel for editing the top-level body of an ExtensionFunction. The only editable part
 * of this panel is everything beneath the first line
 * @param descriptor - the `ExtensionFunctionDescriptor` being edited
 * @param hintSupplier - a supplier for extension function hints.
 */
class ExtensionFunctionPanel @JvmOverloads constructor(
    private val hintSupplier: Supplier<PackageTreeNode>? = null,
    descriptor: ExtensionFunctionDescriptor? = null
) : JPanel(MigLayout("ins 0, hidemode 3, fill")), Scrollable {

    /**
     * Installing the filter in the document's init means every edit made through the editor,
     * including setText, passes through RestrictedDocumentFilter.
     */
    val document = object: RSyntaxDocument("text/python") {
        init {
            documentFilter = RestrictedDocumentFilter()
            putProperty("tabSize", 4)
            setSyntaxStyle(CustomBreakHandlingPythonTokenMaker())
        }

        // While a search runs, characters before restrictionOffset come back as '\b', so the
        // search cannot match text in the def line, yet offsets still match the real document.
        // With restrictionOffset 10, getText(8, 4) masks positions 8 and 9 and returns 10 and 11
        // unchanged.
        override fun getText(offset: Int, len: Int): String {
            val text = super.getText(offset, len)
            return if (PythonTextArea.IS_SEARCHING.get()) {
                val filter = documentFilter as RestrictedDocumentFilter

                CharArray(len) { i ->
                    if (filter.allowed(offset + i)) {
                        text[i]
                    } else {
                        '\b' // protected characters are masked while keeping the offsets unchanged
                    }
                }.let(::String)
            }
            else text
        }
    }
    /**
     * Offset where editable text begins. A value of 0 makes the whole document editable, and
     * render sets it each time a function is shown.
     */
    private var restrictionOffset = 0

    val editor = PythonTextArea(null).apply {
        textArea.apply {
            // When folds are rebuilt, the first fold is replaced by its child folds, so only folds
            // inside it are kept. If it has no children, all folds are cleared.
            foldManager.addPropertyChangeListener { e ->
                if (e.propertyName == "FoldsUpdated") {
                    (e.newValue as? List<*>)
                        ?.firstOrNull()
                        ?.let { it as? Fold }
                        ?.let {
                            if (it.hasChildFolds) {
                                foldManager.setFolds(
                                    (0 until it.childCount)
                                        .map {child -> it.getChild(child) }
                                )
                            } else {
                                foldManager.setFolds(emptyList())
                            }
                        }
                }
            }
            // Replaces the default select-all so that the first press selects only the editable
            // region.
            actionMap.put (DefaultEditorKit.selectAllAction, ModifiedSelectAllAction())
            document = this@ExtensionFunctionPanel.document
        }
    }.also {
        // Hints are fetched off the EDT, and done() hands the tree to the editor back on the EDT.
        // An exception from the supplier is rethrown by get() inside done().
        if (hintSupplier != null) HintFetcher(hintSupplier).execute()
    }

    /**
     * The toolbar is created lazily by the EditorToolbarProperty delegate, which wraps this
     * editor.
     */
    val toolbar: VerticalToolbar by EditorToolbarProperty(editor)

    /**
     * Holds the full editor text, def line included, and gives "" when the editor has no text.
     * Only render writes it.
     */
    var script: String
        get() = editor.text ?: ""
        private set(script) {
            editor.text = script
        }

    private val description = AntialiasLabel(null as String?).apply { border = EmptyBorder(6, 6, 6, 6) }
    private val learnMoreLabel = LearnMoreLabel("").apply { border = EmptyBorder(0, 0, 0, 2) }
    private val parameters = ParametersPanel()

    /**
     * Rebuilds the sections and the editor for a function, or clears everything for null. Any body
     * text the user typed is discarded.
     */
    internal fun render(function: ExtensionFunctionDescriptor?) {
        descriptionPanel.isVisible = function?.description != null
        learnMoreLabel.isVisible = function?.documentationLink != null
        parametersPanel.isVisible = function?.params?.isNotEmpty() == true

        // Clearing first stops rows from piling up when render is called more than once.
        parameters.removeAll()

        if (function != null) {
            function.description?.run { description.text = "<html>$this" }
            function.documentationLink?.run(learnMoreLabel::setLink)
            // Restores the collapsed or expanded state saved for this descriptor, if there is one.
            UI_STATE_MAP[function]?.let { uiState = it }

            // since this method doesn't know exactly what function type this descriptor represents,
            // set the title to either description or parameters, depending on which section has visible content
            if (function.description != null) {
                descriptionPanel.titleComponent = learnMoreLabel
                parametersPanel.titleComponent = null
            } else {
                descriptionPanel.titleComponent = null
                parametersPanel.titleComponent = learnMoreLabel
            }

            // The offset must go back to 0 before the new text is written. Otherwise the filter
            // would drop the setText replace at offset 0 and keep the old def line.
            restrictionOffset = 0
            script = function.buildDef()
            // getLineEndOffset(0) points just past the def line's newline. For "def f(a):\n", it
            // returns 10, which locks offsets 0 to 9.
            restrictionOffset = editor.textArea.getLineEndOffset(0)
            editor.resetCompletions()

            // A parameter gets a visible row only if it has a type or a non-empty description, but
            // every parameter is added as a completion variable.
            function.params.forEach {
                if (it.type != null || it.computedDescription?.isNotEmpty() == true)
                    parameters.addParameter(it)

                editor.completionProvider.addVariable(it)
            }
        } else {
            // there is no function def to protect if we have no function
            restrictionOffset = 0
            script = ""
        }

        // Empties everything after the def line, so each render starts with an empty body.
        userScript = ""
    }

    var userScript: String
        get() {
            // Returns the text from the start of the second line, which is the body without the
            // def line.
            val startOffset = editor.textArea.getLineStartOffset(1)
            return editor.text?.substring(startOffset) ?: ""
        }
        set(value) {
            val currentText = editor.text

            if (currentText == null) {
                editor.text = ""
            } else {
                val start = editor.textArea.getLineEndOffset(0)
                document.replace(
                    start,
                    document.length - start,
                    value,
                    null
                )
            }
        }

    /**
     * This is declared before the init block because Kotlin runs initializers in declaration
     * order, and render, called from init, uses this pane.
     */
    private val descriptionPanel: CollapsiblePane =
        collapsiblePane("words.description", description)

    private val parametersPanel: CollapsiblePane =
        collapsiblePane("words.parameters", parameters)

    /**
     * Hidden until setParameterEditorIntermediateContent supplies a component.
     */
    private val intermediateContent = JPanel(BorderLayout()).apply { isVisible = false }

    private val scriptHeader = HeaderLabel.forKey("words.script")

    /**
     * Shows the component between the parameters and the script (hidden when null).
     */
    fun setParameterEditorIntermediateContent(content: JComponent?) {
        intermediateContent.removeAll()
        content?.let { intermediateContent.add(it, BorderLayout.CENTER) }
        intermediateContent.isVisible = content != null
        // Revalidation is needed because adding or removing content changes the panel's preferred
        // height.
        revalidate()
        repaint()
    }

    fun setScriptHeaderFont(font: Font) {
        scriptHeader.font = font
    }

    /**
     * Components are laid out top to bottom in this order. render(descriptor) has to come after
     * the fields it touches have been initialized.
     */
    init {
        add(descriptionPanel, "growx, h pref!, wrap 8")
        add(parametersPanel, "growx, h pref!, wrap 16")
        add(intermediateContent, "growx, h pref!, wrap 16")
        add(scriptHeader, "wrap 4")
        add(editor, "push, grow")
        render(descriptor)

        // remember the expanded state of the sections for the initial descriptor
        descriptionPanel.addPropertyChangeListener("collapsed") {
            descriptor?.let { UI_STATE_MAP[it] = uiState }
        }
        parametersPanel.addPropertyChangeListener("collapsed") {
            descriptor?.let { UI_STATE_MAP[it] = uiState }
        }
    }

    var uiState: UIState
        @JvmName("getUIState")
        get() = UIState(descriptionPanel.isExpanded, parametersPanel.isExpanded)
        @JvmName("setUIState")
        set(value) {
            // collapse(true) collapses a pane, so each expanded flag is negated.
            descriptionPanel.collapse(!value.descriptionExpanded)
            parametersPanel.collapse(!value.parametersExpanded)
        }

    override fun setEnabled(isEnabled: Boolean) {
        super.setEnabled(isEnabled)
        // Passes the enabled state on to the editor, since JPanel.setEnabled does not change its
        // children.
        editor.isEnabled = isEnabled
    }

    /**
     * The panel stretches to fill a viewport taller than its preferred height and scrolls once its
     * content is taller. It returns false when the parent is not a viewport.
     */
    override fun getScrollableTracksViewportHeight(): Boolean {
        val parent = SwingUtilities.getUnwrappedParent(this)
        return (parent as? JViewport)?.let { parent.height > preferredSize.height } ?: false
    }

    /**
     * Always tracking the width means the panel never scrolls horizontally.
     */
    override fun getScrollableTracksViewportWidth() = true

    override fun getPreferredScrollableViewportSize() = preferredSize

    override fun getScrollableBlockIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int) = 1

    override fun getScrollableUnitIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int) = 25

    /**
     * Holds the expanded flags of the two sections. COLLAPSED has both sections closed.
     */
    data class UIState(
        val descriptionExpanded: Boolean,
        val parametersExpanded: Boolean
    ) {
        companion object {
            @JvmField
            val COLLAPSED = UIState(descriptionExpanded = false, parametersExpanded = false)
        }
    }

    /**
     * A variant of [RTextAreaEditorKit.SelectAllAction] that repositions the caret to
     * the `BEGINNING_OF_DOCUMENT` before highlighting the text a second time. Allows the user
     * to highlight the entire editable text region
     */
    inner class ModifiedSelectAllAction : RTextAreaEditorKit.SelectAllAction() {
        override fun actionPerformedImpl(e: ActionEvent, textArea: RTextArea) {
            val editableStart = textArea.getLineStartOffset(1)

            val startingIndex =
                if (textArea.caret.mark == editableStart ||
                    textArea.caret.dot == editableStart)
                    0
                else
                    editableStart

            textArea.caretPosition = startingIndex
            textArea.moveCaretPosition(textArea.document.length)
        }
    }

    /**
     * A worker that retrieves hints from the supplier, and populates
     * Intelli-Hints in the edit area when the result returns
     */
    inner class HintFetcher(private val hintSupplier: Supplier<PackageTreeNode>) :
        SwingWorker<PackageTreeNode, Unit>() {

        /**
         * Runs on the worker thread, so a slow supplier does not block the EDT.
         */
        override fun doInBackground(): PackageTreeNode = hintSupplier.get()

        override fun done() {
            editor.setScriptHintTree(get())
        }
    }

    /**
     * Draws only a top rule, which separates the rows from the pane header.
     */
    inner class ParametersPanel : JPanel(MigLayout("ins 2 8 8 8, gapx 6, gapy 8, fill")) {
        init {
            border = BorderFactory.createMatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500)
        }

        /**
         * Add a parameter to the parameters panel
         * @param parameter the completion descriptor representing the parameter
         */
        fun addParameter(parameter: CompletionDescriptor.Parameter) {
            // Each parameter starts a new row with a link that runs InsertParameterAction against
            // this panel.
            add(
                JXHyperlink(
                    InsertParameterAction(
                        parameter,
                        this@ExtensionFunctionPanel
                    )
                ).apply {
                    isFocusPainted = false
                    unclickedColor = Color(8268195)
                    clickedColor = Color(8268195)
                },
                "newline, width 20%"
            )

            // The type is shown by its simple name, so "java.lang.String" appears as "(String)".
            // The tooltip shows the type's description, or its full name when there is no
            // description.
            if (parameter.type != null) add(
                AntialiasLabel(parameter.type?.name?.let { "<html><code>(${it.substringAfterLast('.')})" })
                .apply {
                    toolTipText = parameter.type?.run { description ?: name }
                },
                "sgx type, width 25%"
            )

            parameter.computedDescription?.run {
                add(
                    AntialiasLabel("<html>$this"),
                    "sgx description, growx, gapright 3%${if (parameter.type == null) ", skip 1" else ""}"
                )
            }
        }
    }

    /**
     * Enforces restrictionOffset on every edit.
     */
    private inner class RestrictedDocumentFilter : DocumentFilter() {
        override fun insertString(fb: FilterBypass, offset: Int, text: String?, attrs: AttributeSet?) {
            // An insert before the editable region is dropped without any feedback.
            if (allowed(offset)) super.insertString(fb, offset, text, attrs)
        }

        override fun remove(fb: FilterBypass, offset: Int, len: Int) {
            when {
                allowed(offset) -> super.remove(fb, offset, len)
                // A removal starting at 0, such as select-all followed by delete, is trimmed to
                // the editable part. With restrictionOffset 10, remove(0, 50) becomes remove(10,
                // 40). A removal starting elsewhere in the locked region is ignored.
                offset == 0 -> super.remove(fb, restrictionOffset, len - restrictionOffset)
            }
        }

        override fun replace(fb: FilterBypass, offset: Int, len: Int, text: String?, attrs: AttributeSet?) {
            when {
                allowed(offset) -> super.replace(fb, offset, len, text, attrs)
                // Pressing Enter with the caret just before the def line's newline (offset 9 when
                // restrictionOffset is 10) inserts "\n\t" there. Any other replace in the locked
                // region is dropped.
                offset == restrictionOffset - 1 && text == "\n" -> super.insertString(fb, offset, "$text\t", attrs)
            }
        }

        /**
         * The limit is inclusive, so an edit exactly at restrictionOffset is allowed.
         */
        fun allowed(offset: Int): Boolean {
            return offset >= restrictionOffset
        }
    }

    /**
     * The delegate is given the panel itself along with the initial descriptor.
     */
    var descriptor: ExtensionFunctionDescriptor? by ObservableDescriptorProperty(
        descriptor,
        this
    )

    /**
     * Exposes the protected firePropertyChange to code in the same module.
     */
    internal fun fireDescriptorChange(name: String, oldValue: Any?, newValue: Any?) =
        firePropertyChange(name, oldValue, newValue)

    companion object {
        private val log = LoggerEx.newBuilder().build("ExtensionFunctionEditorPanel")

        /** The font of the script header in the tag event editor. */
        @JvmField
        val SCRIPT_HEADER_FONT: Font = HeaderLabel.FONT_V2

        @JvmField
        val GATEWAY_HINTS: Supplier<PackageTreeNode> = Supplier {
            try {
                // A failed call (the proxy wraps a GatewayException) falls back to an empty tree.
                PlatformRpcInstances.AUTOCOMPLETE_RPC.hintsMap
            } catch (e: Exception) {
                log.warn("Unable to fetch gateway script hints", e)
                PackageTreeNode("", emptyMap(), emptyList(), emptyList())
            }
        }

        // Shared by every panel instance and keyed by the descriptor's equals and hashCode.
        private val UI_STATE_MAP = mutableMapOf<ExtensionFunctionDescriptor, UIState>()

        // Builds a pane that starts hidden, because render decides whether each section is shown.
        private fun collapsiblePane(bundleKey: String, component: JComponent) =
            CollapsiblePane(BundleUtil.i18n(bundleKey)).apply {
                collapsedIcon = VectorIcons.get("carat-right")
                expandedIcon = VectorIcons.get("carat-down")
                style = 1
                border = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500)
                isFocusPainted = false
                setSteps(0)
                contentPane = component
                minimumSize = Dimension(250, 20)
                isContentAreaFilled = true
                setContentBorderVisible(false)
                isVisible = false
            }
    }
}
