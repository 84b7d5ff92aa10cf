/*
 * Swing panel inside the tag creator dialog that edits the configuration of a staged tag node.
 * Assigning `node` loads that node's config and builds a property model from the gateway's tag
 * config model plus the node's UDT types. It then creates the TagEditController that the category
 * list and detail panels share through this panel. `validateEdit` checks names as they are edited
 * and flags unknown UDT type ids. `commitEdit` stops editing, validates the new name, writes the
 * edit set back to the node and commits. Several steps block the calling thread with
 * `runBlocking`, and validity updates are posted to the Swing event thread.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.config.BasicMutableConfigurationPropertyModel
import com.garvozo.ignition.common.config.BoundPropertySet
import com.garvozo.ignition.common.config.BoundPropertySetConfig
import com.garvozo.ignition.common.config.ConfigurationPropertyModel
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertySetConfig
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.gui.StandardBannerPanel
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.CategoryDetailPanel
import com.garvozo.ignition.designer.tags.editing.dialog.CategoryListPanel
import com.garvozo.ignition.designer.tags.editing.dialog.DescriptionPanel
import com.garvozo.ignition.designer.tags.editing.dialog.DetailSplitPanel
import com.garvozo.ignition.designer.tags.editing.dialog.TagStructurePanel
import com.garvozo.ignition.designer.tags.editing.dialog.prop.TagPropEditFrame
import com.garvozo.ignition.designer.tags.editing.event.HideMetaEvent
import com.garvozo.ignition.designer.tags.editing.event.ResetDescriptionEvent
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent
import com.garvozo.ignition.designer.tags.editing.event.UpdateDescriptionEvent
import com.garvozo.ignition.designer.tags.frame.getSelectedProvider
import com.garvozo.ignition.designer.tags.tree.node.TagConfigResult
import com.garvozo.ignition.designer.tags.tree.node.staging.StagedNode
import com.garvozo.ignition.designer.tags.util.TagUtilities
import com.garvozo.ignition.designer.ext.i18n

import java.util.Optional
import java.util.function.BiFunction

import javax.swing.JPanel
import javax.swing.SwingUtilities

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking

import net.miginfocom.swing.MigLayout

/**
 * Serves as the TagEditParent for the category panels, which reach the controller, validator and
 * event routing through it.
 */
internal class PropertyEditorPanel(
    private val dialog: TagCreatorDialog,
    private val mainStagingPanel: MainStagingPanel
) : JPanel(MigLayout("ins 0, fill")),
    TagEditParent {

    /**
     * Snapshot of the merged model built in `updateConfig`; it is null when fetching fails, and
     * the controller is then built without a model.
     */
    var gwPropertyModel: ConfigurationPropertyModel? = null
    /**
     * Rebuilt on every node change and set to null when the node has no config; `getTarget` and
     * all validation read through it.
     */
    var _controller: TagEditController? = null
    override fun getController(): TagEditController? = _controller
    override fun getTarget(): BoundPropertySet? = controller?.target
    override fun getTagStructurePanel(): Optional<TagStructurePanel> = Optional.empty()
    override fun getDetailSplitPanel(): Optional<DetailSplitPanel> = Optional.of(detailSplit)
    val header = StandardBannerPanel("", "")
    /**
     * The setter blocks the caller until the node's config is loaded and the controller is
     * rebuilt; assigning null clears the controller through `updateConfig(null)`.
     */
    var node: StagedNode? = null
        set(newNode) {
            field = newNode
            runBlocking { updateConfig(newNode?.getConfig()) }
        }
    var config: TagConfiguration? = null
    /**
     * Union of the gateway's allowed type ids and the staged result's UDT types, rebuilt in
     * `updateConfig`; it decides whether a type id counts as found.
     */
    var allowedTypes: Set<String> = emptySet()

    val categoryDetail = CategoryDetailPanel(dialog.frame.context as DesignerContext, this)
    val categoryList = CategoryListPanel(categoryDetail)
    val detailSplit = DetailSplitPanel(categoryDetail)
    val descriptionPanel = DescriptionPanel()

    init {
        // Registers the description panel under the key "desc", which `fireEvent` later closes.
        detailSplit.addPanel("desc", descriptionPanel)

        add(header, "hmin pref, growx, wrap")

        // Category List and Category Details
        JPanel(MigLayout("ins 16", "[]16[]", "[fill]")).apply {
            add(categoryList, "push, grow")
            add(detailSplit, "w 75%!")
            this@PropertyEditorPanel.add(this, "push, grow")
        }

        // `config` is still null during construction, so the banner title starts empty.
        header.title = config?.name ?: ""
    }

    /**
     * Only an invalid name rejects the edit; type id problems still return true and are reported
     * through the controller's `validParentDataType` instead.
     */
    val validateEdit: BiFunction<Property<*>, Any?, Boolean> = BiFunction { prop, newValue ->
        if (WellKnownTagProps.Name == prop && !TagUtilities.isValidName(newValue?.toString())) {
            // Invalid name
            return@BiFunction false
        }
        // Make sure the typeid exists
        val tagType = controller?.target?.get(WellKnownTagProps.TagType)
        val isUdt = TagObjectType.UdtType == tagType
        if (WellKnownTagProps.Name == prop && isUdt) {
            // Type id can't be the same as name
            val typeId = controller?.target?.get(WellKnownTagProps.TypeId)
            // For example, a UDT definition named "Motor" whose TypeId is "Motor" is marked
            // `Error_Configuration`.
            if (typeId != null && typeId == newValue?.toString()) {
                controller?.validParentDataType = QualityCode.Error_Configuration
            }
        } else if (WellKnownTagProps.TypeId == prop) {
            val typeId = newValue?.toString()
            // Only UDT instances and definitions get a validity, and a blank id counts as Good:
            // "Pump" missing from `allowedTypes` gives `Bad_NotFound`. Other tag types yield null,
            // so the flag is left as it was.
            val validity: QualityCode? = when (tagType) {
                TagObjectType.UdtInstance,
                TagObjectType.UdtType -> when {
                    typeId.isNullOrBlank() -> QualityCode.Good
                    typeId in allowedTypes -> {
                        QualityCode.Good
                    }
                    else -> QualityCode.Bad_NotFound
                }
                else -> null
            }

            // The flag change and repaint are posted to the Swing event thread rather than run
            // inside the validator call.
            SwingUtilities.invokeLater {
                validity?.let { controller?.validParentDataType = it }
                updateUI()
            }
        }
        return@BiFunction true
    }

    override fun markModified() {
        // No-op
    }

    /**
     * Both category panels see every event first; this panel then handles only the description
     * events.
     */
    override fun fireEvent(event: TagEditorEvent) {
        categoryList.handleEvent(event)
        categoryDetail.handleEvent(event)

        when (event) {
            is HideMetaEvent -> {
                if (HideMetaEvent.Panel.isDescription(event)) {
                    detailSplit.close("desc")
                }
            }

            is UpdateDescriptionEvent -> {
                // `ResetDescriptionEvent` is tested first because it also matches the
                // `UpdateDescriptionEvent` branch.
                when (event) {
                    is ResetDescriptionEvent -> descriptionPanel.reset()
                    else -> descriptionPanel.updateDescription(event.propName, event.desc)
                }
            }

            else -> {}
        }
    }

    override fun getFrame(): TagCreatorDialog = dialog
    override fun getDesignerContext(): DesignerContext = dialog.frame.context as DesignerContext

    override fun getEditValidator(): BiFunction<Property<*>, Any?, Boolean> = validateEdit

    /**
     * Only Name can be locked: it is read-only when the first staging tree reports that the
     * selection can't be renamed, and editable when no tree is emitted.
     */
    override fun isMutable(prop: Property<*>?): Boolean {
        return if (WellKnownTagProps.Name == prop) {
            val tree = runBlocking { mainStagingPanel.stagingTree.firstOrNull() }
            tree?.canRenameSelection?.value ?: true
        } else {
            true
        }
    }

    /**
     * A null result or config only clears the controller; the previous `config`, `allowedTypes`
     * and panels are left untouched.
     */
    private fun updateConfig(result: TagConfigResult?) {
        val config = result?.config
        if (result == null || config == null) {
            _controller = null
            return
        }
        gwPropertyModel = try {
            // `get()` blocks until the gateway returns the model for the selected provider.
            val model = dialog.frame.context.tagManager.getTagConfigModelAsync(dialog.frame.getSelectedProvider())
                .get() as ConfigurationPropertyModel
            BasicMutableConfigurationPropertyModel().also {
                model.mergeTo(it)
            }.also {
                @Suppress("UNCHECKED_CAST")
                val types = model.getAllowedValues(WellKnownTagProps.TypeId).orElse(null) as? List<String>
                    ?: emptyList()
                // Gateway types [A, B] plus UDT types [B, C] give `allowedTypes` {A, B, C}, while
                // the list passed to the model keeps the repeated B.
                val combinedTypes = types + result.udtTypes
                allowedTypes = combinedTypes.toSet()
                it.setAllowedValues(WellKnownTagProps.TypeId, combinedTypes)
            }.modelSnapshot
        } catch (e: Exception) {
            ErrorUtil.showError("Error retrieving tag property model.", e)
            null
        }
        // The controller is still created when the model fetch failed, with a null model.
        _controller = TagEditController(
            config.path?.parentPath,
            BoundPropertySetConfig(config),
            gwPropertyModel,
            false,
            false,
            false,
            null
        )
        this@PropertyEditorPanel.config = config
        // Applies the same check as `validateEdit` to the loaded type id, so the flag reflects the
        // starting config before any edit.
        checkValidTypeId(config.get(WellKnownTagProps.TypeId))

        categoryDetail.update(controller)
        // Safe to unwrap because `_controller` was assigned just above.
        categoryList.update(controller!!)
        categoryList.reset()
    }

    /**
     * Same rules as the TypeId branch of `validateEdit`, applied to a given id instead of an
     * edited value.
     */
    fun checkValidTypeId(id: String?) {
        val tagType = controller?.target?.get(WellKnownTagProps.TagType)
        val validity: QualityCode? = when (tagType) {
            TagObjectType.UdtInstance,
            TagObjectType.UdtType -> when {
                id.isNullOrBlank() -> QualityCode.Good
                id in allowedTypes -> {
                    QualityCode.Good
                }
                else -> QualityCode.Bad_NotFound
            }
            else -> null
        }

        SwingUtilities.invokeLater {
            validity?.let { controller?.validParentDataType = it }
            updateUI()
        }
    }

    /**
     * Cancels the detail panel's active edit and closes that panel.
     */
    fun cancelEdit() {
        categoryDetail.cancelEdit()
        categoryDetail.onClose()
    }

    fun commitEdit(): Boolean {
        // Any open property edit is stopped first, so its value joins the edit set before the
        // editor is closed and the edits are validated and committed.
        categoryDetail.stopEditing()
        // Runs after `stopEditing`, so the pending value is already stored before the editor is
        // cancelled.
        cancelEdit()
        // On failure the error has already been shown, and nothing is written to the node or
        // committed.
        if (!validateChanges()) {
            return false
        }
        val config = controller?.target as BoundPropertySetConfig
        // The node receives the edit set before the controller commits it.
        runBlocking { node?.updatedConfig(config.edit) }
        controller?.commitChanges()
        return true
    }

    /**
     * Turns any exception from the name checks into an error dialog and a false result.
     */
    private fun validateChanges(): Boolean {
        return try {
            validateName()
            true
        } catch (e: Exception) {
            ErrorUtil.showError("Designer.Panels.TagCreator.Error.Apply".i18n, e)
            false
        }
    }

    /**
     * Signals failure by throwing IllegalStateException through `error`, which `validateChanges`
     * catches.
     */
    private fun validateName() {
        if (hasNewName()) {
            val newName = getNewName()
            if (!TagUtilities.isValidName(newName)) {
                error("Designer.Panels.TagCreator.Error.InvalidChars".i18n(newName.toString()))
            }

            // Only need to find unique name relative to parent.
            val validName = newName?.let { node?.parent?.doesNotHaveChild(it) ?: false } ?: true
            if (!validName) {
                error("Designer.Panels.TagCreator.Error.NonUnique".i18n(newName.toString()))
            }
        }
    }

    /**
     * Only a name changed in this edit set is validated; an unchanged name skips both checks.
     */
    private fun hasNewName(): Boolean {
        val edit = (controller?.target as? PropertySetConfig)?.edit
        return edit?.contains(WellKnownTagProps.Name) ?: false
    }

    private fun getNewName(): String? {
        val edit = (controller?.target as? PropertySetConfig)?.edit
        return edit?.get(WellKnownTagProps.Name)
    }

    /**
     * Clearing `node` through its setter also clears the controller.
     */
    fun discard() {
        controller?.discardChanges()
        node = null
    }

    fun onClose() {
        categoryDetail.onClose()
        // Closes every open property edit frame.
        TagPropEditFrame.Manager.closeAll()
    }
}
