/*
 * A modal dialog for staging new tags, built on a sliding pane with three panes: the staging tree
 * at index 0, a property editor at 1 and a custom property editor at 2. The OK, Apply and Cancel
 * buttons act on whichever pane is showing, and the show methods move between panes and relabel
 * the buttons to match. The panels, slider and buttons are lateinit and are assigned in
 * createContentPanel and createButtonPanel, so those must run before any other member touches
 * them. Top-level helpers turn OPC browse results into staging nodes and add new typed tags under
 * the selected folder.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.SlidingPane
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.IgnitionDesigner
import com.garvozo.ignition.designer.gui.IconUtil
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.getSelectedProvider
import com.garvozo.ignition.designer.tags.tree.StagingNode
import com.garvozo.ignition.designer.tags.tree.StagingTree
import com.jidesoft.dialog.StandardDialog

import java.awt.Dialog
import java.awt.Dimension
import java.awt.Frame
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import javax.swing.JButton
import javax.swing.JPanel

import net.miginfocom.swing.MigLayout

import com.garvozo.ignition.common.opc.BrowseElement
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.common.util.NameUtil
import com.garvozo.ignition.common.util.NameUtil.NameValidator
import com.garvozo.ignition.designer.tags.tree.AbstractStagingNode
import com.garvozo.ignition.designer.tags.tree.RootStagingNode
import com.garvozo.ignition.designer.tags.util.TagUtilities
import com.jidesoft.swing.JideButton
import javax.swing.AbstractAction
import javax.swing.Action

class TagCreatorDialog(val frame: TagBrowserFrame) :
    StandardDialog(IgnitionDesigner.getFrame() as Frame, BundleUtil.i18n("Designer.Panels.TagCreator.Title")) {

    internal val tree: StagingTree get() = mainPanel.tree

    /**
     * Any edit in progress in either editor is cancelled before the property editor is pointed at
     * the new node, so a half-finished edit never carries over to another node.
     */
    fun edit(node: StagingNode) {
        cancelEditing()
        propEditorPanel.node = node
        showPropEditor()
    }

    fun updateChanges() = mainPanel.updateChanges()
    fun addChange(it: StagingNode) = mainPanel.addChange(it)
    fun importNodes(nodes: List<OPCTreeNode>, dropNode: BrowseTreeNode) = mainPanel.importNodes(nodes, dropNode)

    /**
     * Resets to the tree pane so the next opening starts there, then discards pending state in all
     * three panels. The window-closing listener also routes through here.
     */
    private fun closeDialog() {
        // -1 marks the dialog as cancelled
        dialogResult = -1
        isVisible = false
        showTree()
        mainPanel.discard()
        propEditorPanel.discard()
        customEditorPanel.discard()
    }

    override fun createBannerPanel(): Nothing? = null

    /**
     * The order of the adds fixes the pane indexes (tree 0, properties 1, custom 2) that the
     * button handlers and show methods rely on.
     */
    override fun createContentPanel() = JPanel(MigLayout("ins 0, fill")).apply {
        minimumSize = Dimension(700, 550)

        mainPanel = MainStagingPanel(this@TagCreatorDialog)
        propEditorPanel = PropertyEditorPanel(this@TagCreatorDialog)
        customEditorPanel = CustomEditorPanel(this@TagCreatorDialog)

        slider = SlidingPane().also {
            it.add(mainPanel)
            it.add(propEditorPanel)
            it.add(customEditorPanel)
        }

        add(slider, "push, grow")
    }

    override fun createButtonPanel(): OpcDialogButtonPanel = OpcDialogButtonPanel().apply {
        okButton = addDefaultOkButton(this@TagCreatorDialog, this) {
            // The dialog closes only when commit(false) returns non-null. Otherwise it stays open
            // with its staged changes.
            mainPanel.commit(false)?.let {
                closeDialog()
            }
        }

        applyButton = addApplyButton(this) {
            when (slider.selectedPane) {
                0 -> mainPanel.commit()
                // The dialog returns to the tree only if the property commit reports success.
                1 -> if(propEditorPanel.commitEdit()) {
                    showTree()
                }
                // A custom edit commits back into the property editor, so this steps back one pane
                // rather than returning to the tree.
                2 -> {
                    customEditorPanel.commitEdit()
                    showPropEditor()
                }
            }
        }

        // On the tree, Cancel closes the whole dialog. On either editor pane it reverts that panel
        // and steps back one pane.
        cancelButton = addDefaultCancelButton(this@TagCreatorDialog, this) {
            when(slider.selectedPane) {
                0 -> closeDialog()
                1 -> {
                    propEditorPanel.discard()
                    showTree()
                }
                2 -> {
                    customEditorPanel.discard()
                    showPropEditor()
                }
            }
        }
    }

    /**
     * On showing, the selected provider is appended to the title and handed to the main panel. If
     * no provider is selected, the title and provider keep their previous values.
     */
    override fun setVisible(visible: Boolean) {
        if(visible) {
            frame.getSelectedProvider()?.let { provider ->
                title = "${BundleUtil.i18n("Designer.Panels.TagCreator.Title")} - [$provider]"
                mainPanel.setProvider(provider)
            }
        }
        super.setVisible(visible)
    }

    private fun cancelEditing() {
        propEditorPanel.cancelEdit()
        customEditorPanel.cancelEdit()
    }

    fun showTree() {
        okButton.isVisible = true
        applyButton.text = BundleUtil.i18n("Actions.Apply.Name")
        cancelButton.text = BundleUtil.i18n("Actions.Cancel.Name")
        slider.selectedPane = 0
    }

    fun showPropEditor() {
        okButton.isVisible = false
        applyButton.text = BundleUtil.i18n("Actions.Commit.Name")
        cancelButton.text = BundleUtil.i18n("Actions.Revert.Name")
        slider.selectedPane = 1
    }

    /**
     * Buttons are not relabelled here, so they keep the Commit and Revert labels set by
     * showPropEditor.
     */
    fun showCustomEditor(prop: Property<*>?, editor: CustomPropertyEditor<TagEditController>?, target: TagEditController) {
        customEditorPanel.setEditor(prop, editor, target)
        slider.selectedPane = 2
    }

    fun onPropertyChanged(prop: Property<*>?) {
        propEditorPanel.onPropertyChanged(prop)
    }


    private lateinit var mainPanel: MainStagingPanel
    private lateinit var propEditorPanel: PropertyEditorPanel
    private lateinit var customEditorPanel: CustomEditorPanel

    private lateinit var slider: SlidingPane

    private lateinit var okButton: JButton
    private lateinit var applyButton: JButton
    private lateinit var cancelButton: JButton

    init {
        preferredSize = Dimension(750, 650)
        // pack() runs after the preferred size is set so the initial size comes from it.
        pack()

        iconImage = IconUtil.getRootIcon("DesignerIcon_Boxed_16x16.png").image

        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                closeDialog()
            }
        })

        // Brings the dialog in front of other windows each time it is shown.
        addComponentListener(object: ComponentAdapter() {
            override fun componentShown(e: ComponentEvent?) = toFront()
        })


        modalityType = Dialog.DEFAULT_MODALITY_TYPE
    }
}

private const val TREE = 0
private const val PROPS = 1
private const val CUSTOM = 2

internal val logger: LoggerEx = LoggerEx.newBuilder().build("tags.creator")

/**
 * This makes an icon-only button: the action's name is moved to the tooltip and the text is
 * cleared. Focus is disabled, so clicking it does not take focus from the tree.
 */
internal fun AbstractAction.toButton(): JideButton = JideButton(this).apply {
    this.toolTipText = this@toButton.getValue(Action.NAME) as? String
    this.isFocusable = false
    this.text = ""
}

/**
 * Walks from the node up through its AbstractStagingNode parents and returns the first folder. For
 * a tag inside folder A under the root, this returns A. It returns null if the node is null, is
 * not a staging node, or has no folder ancestor.
 */
internal fun getFolderNode(node: BrowseTreeNode?): AbstractStagingNode? = when (node) {
    null -> null
    else -> generateSequence(node as? AbstractStagingNode) { (it.parent as? AbstractStagingNode) }.find { it.tagType == TagObjectType.Folder }
}

/**
 * The new tag goes into the folder nearest the selection, or into the tree root when there is
 * none. blockLoad is called on that folder before its children are used for the duplicate-name
 * check. If createNewTag returns null, nothing is changed. Otherwise the change is recorded, the
 * node is added under the folder, and the view is refreshed, in that order.
 */
internal fun TagCreatorDialog.addTagWithType(tagObjectType: TagObjectType, udtName: String? = null) {
    // Check what is currently selected
    val folderNode =
            getFolderNode(tree.lastSelectedPathComponent as? BrowseTreeNode)
                    ?: tree.root
    // Get a view of the current siblings of the added node
    val siblings = folderNode
            .apply(AbstractStagingNode::blockLoad)

    // Create the new tag
    TagUtilities.createNewTag(
            this,
            folderNode.tagPath,
            TagTypeDescriptor(tagObjectType, udtName, null),
            object : NameValidator {
                override fun nameExists(n: String): Boolean {
                    return siblings.hasChild(n)
                }
            })?.let { tag ->
        // Wrap the tag in a node
        val tagNode = StagingNode(BasicTagConfigurationModel(tag.path, tag, null, false, true, tag.type), folderNode)

        // Update the model
        addChange(tagNode)
        siblings.addChildNode(tagNode)
        updateChanges()
    }
}

internal fun OPCTreeNode.toStagingNode(folderNode: BrowseTreeNode, validator: NameValidator): StagingNode =
        browseElement.toStagingNode(folderNode, validator)

/**
 * The item name is first sanitized and then passed through nextName with the validator, so
 * duplicates get a new name. Folder items become new folder configurations under the parent's
 * path, and all other items are built by toTagConfig. Every result is wrapped in a staging node
 * under folderNode.
 */
internal fun BrowseElement.toStagingNode(folderNode: BrowseTreeNode, validator: NameValidator): StagingNode {
    val validName = com.garvozo.ignition.common.tags.TagUtilities.sanitizeName(itemName)
            .let { NameUtil.nextName(it, validator) }
    return if (opcItemType.isFolder()) {
        val c = BasicTagConfiguration
                .createNew(folderNode.tagPath.getChildPath(validName))
                .apply {
                    type = TagObjectType.Folder
                }
        val thisNode = StagingNode(BasicTagConfigurationModel(c.path, c, null, false, true, c.type), folderNode)
        thisNode
    } else {
        toTagConfig(folderNode.tagPath, validName).let {
            StagingNode(BasicTagConfigurationModel(it.path, it, null, false, true, it.type), folderNode)
        }
    }
}

/**
 * This throws ClassCastException if the tree model's root is not a RootStagingNode.
 */
val StagingTree.root: RootStagingNode get() = (tagModel.root as RootStagingNode)

/**
 * This is the negation of hasChild, for callers that need a "name is free" test.
 */
internal fun BrowseTreeNode.doesNotHaveChild(name: String) = !hasChild(name)
