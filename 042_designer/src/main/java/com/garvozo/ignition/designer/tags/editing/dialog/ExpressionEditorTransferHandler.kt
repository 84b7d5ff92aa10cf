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
 * Transfer handler that sets the selected text of a [CodeEditor] to the expression representation of a dragged
 * [TagPath]. Only supports a single tag path.
 *
 * @property context the context, used to fill in the default tag provider when a dropped [TagPath] has no source.
 * @property editor the editor that this handler is associated with. Modifications will be made to its selected text.
 * @property controller the [TagEditController] related to the tag being modified. Used to make the relative path
 * calculation.
 * @property style the reference style used to format the dropped path.
 */
open class ExpressionEditorTransferHandler(
    val context: DesignerContext,
    val editor: CodeEditor,
    val controller: Supplier<TagEditController?>,
    val style: TagReferenceAction.ReferenceStyle
) : CodeEditorTransferHandler(null) {

    constructor(
        context: DesignerContext,
        editor: CodeEditor,
        controller: Supplier<TagEditController?>
     ) : this(context, editor, controller, TagReferenceAction.ReferenceStyle.Expression)

    override fun importData(support: TransferHandler.TransferSupport): Boolean {
        val paths: List<*>? =
            if (support.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST))
                support.transferable.getTransferData(NodeListTransferable.FLAVOR_PATH_LIST) as? List<*>
            else null

        if (paths != null) {
            // A list with zero or several entries yields null here, so multi-selection drops fall
            // through to the default handler; a single entry that is not a TagPath throws a
            // ClassCastException outside the try.
            val path = (paths.singleOrNull() as TagPath?)
            if (path != null) {

                val source =
                    // if the dropped tag doesn't have the source set... set it to the default!
                    if (path.source.isEmpty()) SourceAlteredTagPath(path, context.defaultTagProviderName)
                    else path

                try {
                    // if we can successfully relativize the path, do so!
                    val relative = controller.get()?.let {
                        // Relativizing against the edited tag's parent path lets the expression
                        // keep working when the tag is moved or instantiated elsewhere.
                        TagPathParser.relativize(source, it.parentPath)
                    } ?: source

                    val text = style.format(relative.toStringFull())

                    editor.setSelectedText(text)

                    return true
                } catch (ignored: Exception) {
                    return false
                }
            }
        }

        // default implementation
        return super.importData(support)
    }

    /**
     * A disabled editor refuses every drop, including plain text the superclass would accept.
     */
    override fun canImport(support: TransferHandler.TransferSupport): Boolean =
        editor.isEnabled && (
                support.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST) ||
                        super.canImport(support)
        )
}
