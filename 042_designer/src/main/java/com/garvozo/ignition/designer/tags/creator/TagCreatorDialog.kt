/*
 * A non-modal designer dialog for creating tags, plus a few small tree and button helpers. A
 * SlidingPane holds two panes: pane 0 is the staging tree and pane 1 the property editor. The OK,
 * Apply and Cancel buttons change their behaviour and labels with the visible pane. showCreator
 * sets the browse strategy and shows the dialog, and edit loads a staged node into the editor and
 * slides to it. Commit or Revert slides back to the tree. Closing goes through closeDialog, which
 * asks before discarding unsaved changes.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.tree.node.staging.StagingNode
import com.jidesoft.swing.JideButton
import javax.swing.AbstractAction
import javax.swing.Action

import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.client.util.gui.SlidingPane
import com.garvozo.ignition.common.TagCreatorUtil.SessionInfo
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.designer.IgnitionDesigner
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.ext.x
import com.garvozo.ignition.designer.gui.CommonUI
import com.garvozo.ignition.designer.gui.IconUtil
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.getSelectedProvider
import com.garvozo.ignition.designer.tags.opc.OpcDialogButtonPanel
import com.garvozo.ignition.designer.tags.opc.addApplyButton
import com.garvozo.ignition.designer.tags.opc.addDefaultCancelButton
import com.garvozo.ignition.designer.tags.opc.addDefaultOkButton
import com.garvozo.ignition.designer.tags.tree.node.staging.StagedNode
import com.jidesoft.dialog.StandardDialog
import javax.swing.JButton
import javax.swing.JOptionPane
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Pane indices that match the order in which createContentPanel adds the two panels.
 */
private const val TREE = 0
private const val PROPS = 1

/**
 * Builds an icon-only button: the text is cleared, the tooltip comes from the action's NAME when
 * it is a String, and the button takes no focus.
 */
fun AbstractAction.toButton() = JideButton(this).let {
    it.toolTipText = getValue(Action.NAME) as? String
    it.isFocusable = false
    it.text = ""
    it
}

// Walks up from the node to the nearest staging folder node
inline fun getFolderNode(node: BrowseTreeNode?): StagingNode? = node?.let {
    var p: StagingNode? = it as? StagingNode
    // The node itself is returned if it is a folder. The walk stops with null on reaching a parent
    // that is not a StagingNode, and a non-StagingNode input gives null.
    while (p != null && p.tagType != TagObjectType.Folder) {
        p = (p.parent as? StagingNode)
    }
    p
}

/**
 * Infix form for use such as node doesNotHaveChild "name".
 */
inline infix fun BrowseTreeNode.doesNotHaveChild(name: String) = !hasChild(name)

class TagCreatorDialog(
    val frame: TagBrowserFrame,
) : StandardDialog(
    IgnitionDesigner.getFrame(),
    "Designer.Panels.TagCreator.Title".i18n,
    false,
) {
    // These fields are assigned in createContentPanel (panels and slider) and in createButtonPanel
    // (buttons). Reading one before that throws UninitializedPropertyAccessException.
    private lateinit var mainPanel: MainStagingPanel
    private lateinit var propEditorPanel: PropertyEditorPanel
    private lateinit var slider: SlidingPane
    private lateinit var okButton: JButton
    private lateinit var applyButton: JButton
    private lateinit var cancelButton: JButton

    val logger: LoggerEx = LoggerEx.newBuilder().build("tags.creator")

    init {
        preferredSize = 1000 x 650
        pack()
        CommonUI.centerComponent(this, frame.context.frame)

        setIconImage(IconUtil.getRootIcon("DesignerIcon_Boxed_16x16.png").image)

        // The previous always-on-top setting for error dialogs is saved before it is forced to
        // true, then handed to the window listener. DO_NOTHING_ON_CLOSE leaves window closing
        // entirely to that listener.
        val alwaysOnTop = ErrorUtil.errorAlwaysOnTop()
        ErrorUtil.errorSetAlwaysOnTop(true)
        defaultCloseOperation = DO_NOTHING_ON_CLOSE
        addWindowListener(TagCreatorDialogWindowListener(alwaysOnTop, this))
    }

    fun closeDialog() {
        // Blocks the calling thread until the hasChanges flow emits its first value. A null
        // session or an empty flow counts as no changes.
        val hasChanges = runBlocking { mainPanel.session?.hasChanges?.firstOrNull() ?: false }
        val ok = if (hasChanges) {
            JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
                this,
                "TagEditorDialog.Message.ModifiedCancel".i18n,
                null,
                JOptionPane.YES_NO_OPTION
            )

        } else {
            true
        }

        // The tree pane is restored before both panels discard their state, so the next time the
        // dialog opens it starts on pane 0.
        if (ok) {
            dialogResult = RESULT_CANCELLED
            isVisible = false
            showTree()
            mainPanel.discard()
            propEditorPanel.discard()
            propEditorPanel.onClose()
        }
    }

    override fun createButtonPanel(): OpcDialogButtonPanel {
        return OpcDialogButtonPanel().apply {
            // OK always commits the tree and passes a callback that closes the dialog after the
            // commit. On pane 1, Apply returns to the tree only when commitEdit succeeds; a failed
            // commit leaves the editor open.
            okButton = addDefaultOkButton(this@TagCreatorDialog, this@apply) {
                mainPanel.commit(false, CloseDialogAfterCommit(this@TagCreatorDialog))
            }
            applyButton = addApplyButton(this@apply) {
                when(slider.selectedPane) {
                    0 -> mainPanel.commit()
                    1 -> {
                        if (propEditorPanel.commitEdit()) {
                            propEditorPanel.onClose()
                            showTree()
                        }
                    }
                }
            }

            // On the tree pane, Cancel goes through the confirmation in closeDialog. On the editor
            // pane, it only reverts the edit and slides back.
            cancelButton = addDefaultCancelButton(this@TagCreatorDialog, this@apply) {
                when(slider.selectedPane) {
                    0 -> closeDialog()
                    1 -> {
                        propEditorPanel.discard()
                        propEditorPanel.onClose()
                        showTree()
                    }
                }
            }
        }
    }

    override fun createContentPanel(): JPanel {
        return jPanel {
            minimumSize = 700 x 550
            mainPanel = MainStagingPanel(this@TagCreatorDialog)
            // This panel needs mainPanel, so it must be created after it.
            propEditorPanel = PropertyEditorPanel(this@TagCreatorDialog, mainPanel)

            SlidingPane().also { pane ->
                pane.add(mainPanel)
                pane.add(propEditorPanel)
                slider = pane
            }

            add(slider, "push, grow")
        }
    }

    override fun createBannerPanel(): Nothing? = null

    fun showCreator(
        createStrategy: (TagCreatorSession) -> BrowsePanelStrategy<*>,
        sessionInfo: SessionInfo,
    ) {
        // With no selected provider, nothing is launched but the dialog still opens. The launched
        // body runs later on the Main dispatcher, so the title, which reads "A - [P]" for creator
        // title A and provider P, may appear after the dialog is visible.
        frame.getSelectedProvider()?.also { provider ->

            CoroutineScope(Dispatchers.Main).launch {
                val creatorStrategy = mainPanel.setBrowseStrategy(createStrategy, provider, sessionInfo)
                title = creatorStrategy.creatorTitle + " - [$provider]"
            }
        }
        isVisible = true
    }

    fun edit(node: StagedNode): Job {
        return CoroutineScope(Dispatchers.Main).launch {
            // Any edit in progress is cancelled before the new node is assigned and the editor
            // pane is shown.
            cancelEditing()
            propEditorPanel.node = node
            showPropEditor()
        }
    }

    private fun cancelEditing() {
        propEditorPanel.cancelEdit()
    }

    // Restores the tree labels and shows OK. showPropEditor does the reverse: it hides OK and
    // relabels the buttons Commit and Revert.
    private fun showTree() {
        okButton.isVisible = true
        applyButton.text = "Actions.Apply.Name".i18n
        cancelButton.text = "Actions.Cancel.Name".i18n
        slider.selectedPane = 0
    }

    fun showPropEditor() {
        okButton.isVisible = false
        applyButton.text = "Actions.Commit.Name".i18n
        cancelButton.text = "Actions.Revert.Name".i18n
        slider.selectedPane = 1
    }
}
