/*
 * Acts as the root of a tag provider's tree, exposing the provider's edit rights and creating or
 * editing tags. Installing the node into a model starts an asynchronous browse, and uninstalling
 * it sets a flag. Creation and editing go either to a lazily built editor for client tags or to
 * the designer context's tag manager and tag editor. The choice depends on the tag type and the
 * source of the paths.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.sqltags.util.LegacyTag
import com.garvozo.ignition.client.tags.tree.TagTreeModel
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.common.tags.config.EditRights
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.sqltags.config.ui.TagObjectEditor
import com.garvozo.ignition.designer.tags.util.TagUtilities
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

open class RootFrameNode(
    val context: DesignerContext,
    val providerProps: TagProviderProps,
    info: NodeBrowseInfo,
    override val allowedNewObjectTypes: Set<TagTypeDescriptor>?,
    tagSource: TagSource
) : TagTreeNode(info, tagSource, null) {

    /**
     * Built on first access, so no client editor exists until a client tag is created or edited.
     */
    val clientTagEditor: TagObjectEditor by lazy {
        TagObjectEditor(context)
    }

    /**
     * Set by uninstall before the superclass teardown runs, and marked volatile so the write is
     * seen by other threads.
     */
    @Volatile
    var uninstalled: Boolean = false

    override val editRights: EditRights
        get() = providerProps.editRights

    override fun isLeaf(): Boolean {
        return false
    }

    override fun install(model: TagTreeModel, index: Int) {
        super.install(model, index)
        // The browse starts only after the superclass has installed the node in the model.
        maybeBrowseAsync()
    }

    override fun uninstall() {
        uninstalled = true
        super.uninstall()
    }

    open fun create(path: TagPath, tagType: TagTypeDescriptor, onFinish: (success: Boolean) -> Unit) {
        // Runs on the Swing dispatcher, so the input dialog, the error dialogs and onFinish all
        // execute on the event thread.
        GlobalScope.launch(Dispatchers.Swing) {
            // Because && binds tighter than ||, the client tag type always counts as a client tag,
            // while a folder counts only when the path source is client.
            val clientTag = tagType == CLIENT_TAG_TYPE || tagType == TagTypeDescriptor.FOLDER && path.source == "client"

            if (clientTag) {
                try {
                    createTag(path, tagType)
                } catch (e: Exception) {
                    onFinish(false)
                    return@launch
                }
            } else {
                val isFolder = tagType.objectType == TagObjectType.Folder
                val config = TagUtilities.createNewTag(null, path, tagType, null)

                if (config == null) {
                    // No config was produced here, so folders report success and all other types
                    // report failure.
                    onFinish(isFolder)
                    return@launch
                } else {
                    if (isFolder) {
                        try {
                            // Folders are saved directly, renaming on a name collision, while
                            // other types are passed to the tag editor.
                            context.tagManager.saveTagConfigsAsync(
                                listOf(config),
                                CollisionPolicy.Rename,
                                SecurityContext.emptyContext()
                            )
                        } catch (e: Exception) {
                            ErrorUtil.showError(e)
                            onFinish(false)
                            return@launch
                        }
                    } else {
                        context.tagEditor.createTag(config)
                    }
                }
            }

            // Reached only by the paths that did not return early.
            onFinish(true)
        }
    }

    internal fun createTag(folder: TagPath, tagType: TagTypeDescriptor) {
        try {
            if (tagType.objectType == TagObjectType.Folder) {
                val name = ErrorUtil.showInput(
                    null,
                    BundleUtil.get().getStringLenient("Actions.NewFolder.NamePrompt"),
                    BundleUtil.get().getStringLenient("Actions.NewFolder.Name")
                )
                if (name != null) {
                    val def = LegacyTag.createDefaultClientFolderDef(name)
                    clientTagEditor.targetManager.addTags(folder, listOf(def), CollisionPolicy.Rename)
                }
            } else {
                clientTagEditor.addTag(folder, LegacyTag.createDefaultClientTagDef(BundleUtil.i18n("tags.NewTag.DefaultName")))
            }
        } catch (e: Exception) {
            ErrorUtil.showError("Error creating tag", e)
        }
    }

    open fun edit(paths: List<TagPath>) {
        // A single client path is enough to send the whole list, including any non-client paths,
        // to the client editor.
        val clientTags = paths.find { it.source == "client" }

        if (clientTags != null) {
            clientTagEditor.editTags(paths)
        } else {
            context.tagEditor.editTags(paths)
        }
    }
}
