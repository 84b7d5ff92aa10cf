/*
 * Shows the raw tag references from the latest query as a tree and exports them as a JSON array,
 * and it is visible only in debug mode. As a ReferenceQueryListener, beforeRefresh shows a
 * placeholder "Loading..." model, and afterRefresh builds one top-level node per reference,
 * expands the tree and stores the list. The export action serializes that stored list, so
 * exporting before any refresh writes an empty array.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.client.util.EasyFileFilter
import com.garvozo.ignition.client.util.gui.JideToolbarButton
import com.garvozo.ignition.common.SystemProps
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.designer.ext.emptyBorder
import com.garvozo.ignition.designer.ext.getI18n
import net.miginfocom.swing.MigLayout
import org.jdesktop.swingx.JXTree
import java.awt.event.ActionEvent
import java.io.File
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * A sidebar that shows raw tag reference information. It is only visible when
 * [SystemProps.CLIENT_IS_DEBUG] returns true.
 */
internal class RawDetailsSidebar : JPanel(MigLayout("ins 8 0 0 0, fill, gap 6, wrap 1")), ReferenceQueryListener {

    private val tagReferenceTree = TagReferenceTree()

    /**
     * This list is replaced only in afterRefresh and is read only by the export action.
     */
    private var data: List<TagReference> = emptyList()

    /**
     * Action that creates a file dialog to save as.
     */
    private val exportAction = object : AbstractAction(getI18n("words.export"), JideToolbarButton.EXPORT_ICON) {
        // The chooser is created once with the action, so the directory and file picked in one
        // export carry over to the next; it starts in the Downloads folder under the user's home.
        val chooser = JFileChooser(File(System.getProperty("user.home"), "Downloads")).apply {
            fileFilter = EasyFileFilter("json", "Tag Reference JSON Dump")
            selectedFile = File("export.json")
        }
        override fun actionPerformed(e: ActionEvent) {
            val result = chooser.showSaveDialog(this@RawDetailsSidebar)

            if (result == JFileChooser.APPROVE_OPTION) {
                // use closes the writer even if serialization throws; Kotlin's File.writer()
                // encodes as UTF-8 by default.
                chooser.selectedFile.writer().buffered().use { writer ->
                    JsonArray().apply {
                        data.forEach {
                            add(it.toJson())
                        }
                    }.let { gson.toJson(it, writer) }
                }
            }
        }
    }

    private val toolbar = horizontalToolbar(
        *arrayOf<JComponent>(
            collapseAllButton { tagReferenceTree.collapseAll() },
            expandAllButton { tagReferenceTree.expandAll() },
        ),
        trailingComponent = JideToolbarButton(exportAction),
    )

    init {
        // Visibility is fixed at construction from a value read once when the companion
        // initializes; later changes to the property are not reflected.
        isVisible = isDebug // Only show if the client is running in a debug state

        add(toolbar, "growx")
        add(JScrollPane(tagReferenceTree), "push, grow")
    }

    override fun beforeRefresh() {
        tagReferenceTree.model = DefaultTreeModel(DefaultMutableTreeNode("Loading..."))
    }

    override fun afterRefresh(references: List<TagReference>) {
        tagReferenceTree.model = DefaultTreeModel(DetailsRootNode(references))
        tagReferenceTree.expandAll()

        data = references
    }

    /**
     * The root node is hidden, so each reference appears as a top-level node, and root handles
     * give those nodes expand toggles.
     */
    private class TagReferenceTree : JXTree(DefaultTreeModel(null)) {
        init {
            isRootVisible = false
            showsRootHandles = true
            border = emptyBorder(left = 4)
        }

        override fun createDefaultCellRenderer() = BaseReferenceRenderer()
    }

    /**
     * Root node holding one raw item per reference.
     */
    private data class DetailsRootNode(val references: List<TagReference>) : DefaultMutableTreeNode(references) {
        init {
            references.forEach { reference ->
                add(ReferenceDetailsTreeNode.RawReferenceItem(reference))
            }
        }
    }

    companion object {

        /**
         * Whether the client is running in a debug state.
         */
        val isDebug = SystemProps.CLIENT_IS_DEBUG.value
    }
}
