/*
 * Serves as the top node of a tag provider's tree, holding the designer context and provider
 * properties. Installing the node starts an asynchronous browse; uninstalling it sets a volatile
 * flag first. Creating and editing choose between the client tag editor and the designer's tag
 * editor. Client tags go through a lazily built TagObjectEditor, while other tags are saved
 * through the tag manager or handed to the designer editor.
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

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

open class RootFrameNode(
    val context: DesignerContext,
    val providerProps: TagProviderProps,
    info: NodeBrowseInfo,
    private val allowedNewObjectTypes: Set<TagTypeDescriptor>?,
    tagSource: TagSource
) : TagTreeNode(
    info, tagSource, null
) {
    /**
     * Built on first access, so it is only created once client tags are created or edited.
     */
    val clientTagEditor by lazy { TagObjectEditor(context) }

    /**
     * Volatile so that a thread other than the one calling uninstall sees the change.
     */
    @Volatile
    var uninstalled = false

    override fun getEditRights(): EditRights = providerProps.editRights

    override fun isLeaf() = false

    override fun install(model: TagTreeModel, index: Int) {
        super.install(model, index)
        maybeBrowseAsync()
    }

    override fun uninstall() {
        // The flag is set before the superclass uninstall runs.
        uninstalled = true
        super.uninstall()
    }

    override fun getAllowedNewObjectTypes() = allowedNewObjectTypes

    open fun create(path: TagPath, tagType: TagTypeDescriptor, onFinish: (success: Boolean) -> Unit) {
        // Runs on the Swing dispatcher, so dialogs and the onFinish callback run on the event
        // dispatch thread.
        GlobalScope.launch(Dispatchers.Swing) {
            // Because `&&` binds tighter than `||`, this is true for the client tag type, or for a
            // folder whose path source is `client`.
            if (tagType == CLIENT_TAG_TYPE || tagType == TagTypeDescriptor.FOLDER && path.source == "client") {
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
                    // When no config is produced, a folder reports success and any other type
                    // reports failure.
                    onFinish(isFolder)
                    return@launch
                }

                if (isFolder) {
                    try {
                        // Folders are saved directly with Rename on collision. The code waits up
                        // to 30 seconds, and a timeout or failure shows the error and reports
                        // false.
                        context.tagManager
                            .saveTagConfigsAsync(listOf(config), CollisionPolicy.Rename, SecurityContext.emptyContext())
                            .get(30, TimeUnit.SECONDS)
                    } catch (e: Exception) {
                        ErrorUtil.showError(e)
                        onFinish(false)
                        return@launch
                    }
                } else {
                    // Non-folder tags go to the designer editor, and success is reported as soon
                    // as this call returns.
                    context.tagEditor.createTag(config)
                }
            }

            onFinish(true)
        }
    }

    /**
     * Shows any exception in an error dialog and does not rethrow it.
     */
    internal fun createTag(folder: TagPath, tagType: TagTypeDescriptor) {
        try {
            if (tagType.objectType == TagObjectType.Folder) {
                val name = ErrorUtil.showInput(
                    null,
                    BundleUtil.get().getStringLenient("Actions.NewFolder.NamePrompt"),
                    BundleUtil.get().getStringLenient("Actions.NewFolder.Name")
                )
                // A null name means the prompt was cancelled, so nothing is created.
                if (name != null) {
                    val def = LegacyTag.createDefaultClientFolderDef(name)
                    // Folders are added through the editor's target manager directly.
                    val clientTags = clientTagEditor.targetManager
                    clientTags.addTags(folder, listOf(def), CollisionPolicy.Rename)
                }
            } else {
                // New client tags start with the localized default name.
                clientTagEditor.addTag(
                    folder,
                    LegacyTag.createDefaultClientTagDef(BundleUtil.i18n("tags.NewTag.DefaultName"))
                )
            }
        } catch (e: Exception) {
            ErrorUtil.showError("Error creating tag", e)
        }
    }

    fun edit(paths: List<TagPath>) {
        // If any path has source `client`, the whole list goes to the client editor. For example,
        // [client/A, default/B] are all sent there.
        val clientPath = paths.firstOrNull { n -> n.source == "client" }
        if (clientPath != null) {
            clientTagEditor.editTags(paths)
            return
        }
        context.tagEditor.editTags(paths)
    }

}
