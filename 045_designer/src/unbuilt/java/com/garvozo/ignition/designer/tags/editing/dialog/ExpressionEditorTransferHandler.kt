/*
 * Inserts tag paths dragged from the tag tree into an expression code editor, and otherwise leaves
 * drops to the standard code-editor handling. importData tries the tag-path flavor first. It adds
 * a default provider to the path if it has no source, makes the path relative to the edited tag's
 * parent where it can, and formats it with the chosen reference style. canImport decides whether
 * the drop is offered at all.
 */
package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction
import com.jidesoft.editor.CodeEditor
import com.jidesoft.editor.CodeEditorTransferHandler

import java.util.function.Supplier

import javax.swing.TransferHandler

/**
 * The controller is read through a Supplier on each drop, so a null controller, or one replaced
 * between drops, is handled at drop time.
 */
open class ExpressionEditorTransferHandler @JvmOverloads constructor(
    val context: DesignerContext,
    val editor: CodeEditor,
    val controller: Supplier<TagEditController?>,
    val style: TagReferenceAction.ReferenceStyle = TagReferenceAction.ReferenceStyle.Expression,
    ) : CodeEditorTransferHandler(null) {

    override fun importData(support: TransferHandler.TransferSupport): Boolean {
        val droppedPath = if (support.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST)) {
            val nodes = support.transferable.getTransferData(NodeListTransferable.FLAVOR_PATH_LIST) as? List<*>
            // Only a drop of exactly one path is handled here; an empty or multi-item list gives
            // null and goes to the inherited handler.
            nodes?.singleOrNull() as TagPath?
        } else null

        return if (droppedPath != null) {
            // paths without a source get the default tag provider
            val path = if (droppedPath.source.isEmpty())
                SourceAlteredTagPath(droppedPath, context.defaultTagProviderName)
            else droppedPath

            try {
                // Falls back to the absolute path when there is no controller or relativize
                // returns null.
                val toRelativePath = controller.get()?.let { control ->
                    TagPathParser.relativize(path, control.parentPath) ?: path
                } ?: path

                // Replaces the current selection, or inserts at the caret when nothing is
                // selected.
                editor.selectedText = style.format(toRelativePath.toStringFull())

                true
            } catch (e: Exception) {
                // A failure returns false rather than null, so the inherited handler is not tried
                // for this drop.
                false
            }
        } else {
            // Only a null result reaches super.importData, which means the drop was not a single
            // tag path.
            null
        } ?: super.importData(support)
    }

    /**
     * A disabled editor rejects every drop, including plain text.
     */
    override fun canImport(support: TransferHandler.TransferSupport): Boolean {
        return editor.isEnabled && (
            support.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST) ||
            super.canImport(support)
        )
    }
}
