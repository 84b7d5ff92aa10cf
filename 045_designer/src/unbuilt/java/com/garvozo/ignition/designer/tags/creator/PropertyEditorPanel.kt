/*
 * Shows and edits the configuration of one staged node inside the tag creator dialog, acting as
 * the TagEditParent for the shared category list and detail panels. Assigning node loads that
 * node's config, builds a TagEditController over it with a property model whose TypeId choices
 * include the node's UDT types, and hands the controller to both panels. Per-property edits pass
 * through validateEdit, which rejects only bad names and otherwise records a parent-type quality
 * on the controller. commitEdit closes the open editor, checks the new name, writes the edited
 * values back to the node and then commits the controller.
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
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.gui.StandardBannerPanel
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
 * This is a view-controller class that wraps a standard [TagEditController] machine with a custom view
 * for the value provided by a given [StagedNode].
 */
internal class PropertyEditorPanel(private val dialog: TagCreatorDialog, private val mainStagingPanel: MainStagingPanel) :
  JPanel(MigLayout("ins 0, fill")),
  TagEditParent {

  var gwPropertyModel: ConfigurationPropertyModel? = null
  /**
   * Backing field for getController, so every later use of controller reads this value; null until
   * a node with a config is loaded, and reset to null when node is cleared.
   */
  var _controller: TagEditController? = null

  val header = StandardBannerPanel("", "")
  var node: StagedNode? = null

    set(newNode) {
      field = newNode
      // runBlocking holds the calling thread until getConfig returns. Assigning null passes null
      // to updateConfig, which drops the controller.
      runBlocking {
        val result = newNode?.getConfig()
        updateConfig(result)
      }
    }

  var config: TagConfiguration? = null
  /**
   * Filled by updateConfig from the model's TypeId values plus the node's UDT types; both type-id
   * checks read it.
   */
  var allowedTypes: Set<String> = emptySet()
  val categoryDetail = CategoryDetailPanel(dialog.frame.context as DesignerContext, this)
  val categoryList = CategoryListPanel(categoryDetail)
  val detailSplit = DetailSplitPanel(categoryDetail)
  val descriptionPanel = DescriptionPanel()

  /**
   * Returns false only for a Name value that TagUtilities rejects. Every other outcome returns
   * true, and the UDT checks below only set a quality code on the controller.
   */
  val validateEdit = BiFunction<Property<*>, Any?, Boolean> { prop, newValue ->
    if (WellKnownTagProps.Name == prop) {
      if (!TagUtilities.isValidName(newValue?.toString())) {
        return@BiFunction false
      }
    }

    val tagType = controller?.target?.get(WellKnownTagProps.TagType)
    val isUdt = TagObjectType.UdtType == tagType

    // Renaming a UDT definition to the name of its own parent type is a configuration error
    if (WellKnownTagProps.Name == prop && isUdt) {
      val typeId = controller?.target?.get(WellKnownTagProps.TypeId) as String?
      if (typeId != null && typeId == newValue?.toString()) {
        // The edit is still accepted; only the controller's parent data type quality is flagged.
        controller?.setValidParentDataType(QualityCode.Error_Configuration)
      }
    } else if (WellKnownTagProps.TypeId == prop) {
      // Only UDT instances and definitions get a code. A blank id or one in allowedTypes is Good;
      // for example "Pump" with allowedTypes {"Motor"} gives Bad_NotFound. Any other tag type
      // gives null, so nothing is applied.
      val code = when (tagType) {
        TagObjectType.UdtInstance, TagObjectType.UdtType -> {
          val s = newValue?.toString()
          when {
            s.isNullOrBlank() -> QualityCode.Good
            allowedTypes.contains(s) -> QualityCode.Good
            else -> QualityCode.Bad_NotFound
          }
        }
        else -> null
      }
      // Runs on the Swing event thread after the validator has returned, and refreshes the panel.
      SwingUtilities.invokeLater {
        // Apply the type id check result to the current controller
        code?.let { controller?.setValidParentDataType(it) }
        updateUI()
      }
    }
    true
  }

  init {
    detailSplit.addPanel("desc", descriptionPanel)
    add(header, "hmin pref, growx, wrap")
    JPanel(MigLayout("ins 16", "[]16[]", "[fill]")).apply {
      add(categoryList, "push, grow")
      add(detailSplit, "w 75%!")
      this@PropertyEditorPanel.add(this, "push, grow")
    }
    // config is still null during construction, so the banner title starts empty.
    header.title = config?.name ?: ""
  }

  override fun getController() = _controller

  /**
   * Applies the same type-id rule as the TypeId branch of validateEdit, but is called directly
   * with a given id, as when a config is loaded.
   */
  fun checkValidTypeId(id: String?) {
    val type = controller?.target?.get(WellKnownTagProps.TagType)
    val code = when (type) {
      TagObjectType.UdtInstance, TagObjectType.UdtType -> when {
        id.isNullOrBlank() -> QualityCode.Good
        allowedTypes.contains(id) -> QualityCode.Good
        else -> QualityCode.Bad_NotFound
      }
      else -> null
    }
    SwingUtilities.invokeLater {
      // Apply the type id check result to the current controller
      code?.let { controller?.setValidParentDataType(it) }
      updateUI()
    }
  }

  fun cancelEdit() {
    categoryDetail.cancelEdit()
    categoryDetail.onClose()
  }

  /**
   * Returns false and leaves the edits uncommitted in the controller when the name check fails.
   */
  fun commitEdit(): Boolean {
    // A pending field edit is stopped, so its value is applied to the target, and the detail editor
    // is closed before the target is read.
    categoryDetail.stopEditing()
    cancelEdit()

    if (!validateChanges()) return false

    // The cast is not a safe cast, so a null controller throws here; a node with a config must be
    // loaded before commitEdit is called.
    val target = controller?.target as BoundPropertySetConfig
    runBlocking {
      // The node receives the edited values before the controller commits them.
      node?.updatedConfig(target.edit)
    }
    controller?.commitChanges()

    return true
  }

  /**
   * Turns any exception from validateName into an error dialog and a false result.
   */
  private fun validateChanges() = try {
    validateName()
    true
  } catch (e: Exception) {
    ErrorUtil.showError("Designer.Panels.TagCreator.Error.Apply".i18n, e)
    false
  }

  private fun validateName() {
    // Only a Name present in the target's edit set is checked; an unchanged name passes.
    if (!hasNewName()) {
      return
    }

    val newName = getNewName()
    when {
      !TagUtilities.isValidName(newName) ->
        throw IllegalStateException(i18n("Designer.Panels.TagCreator.Error.InvalidChars", newName.toString()))
      // A new name must not collide with a sibling under the node's parent
      newName != null && node?.parent?.doesNotHaveChild(newName) != true -> {
        throw IllegalStateException(i18n("Designer.Panels.TagCreator.Error.NonUnique", newName.toString()))
      }
    }
  }

  private fun hasNewName() = (controller?.target as? PropertySetConfig)?.edit?.contains(WellKnownTagProps.Name) == true

  private fun getNewName() = (controller?.target as? PropertySetConfig)?.edit?.get(WellKnownTagProps.Name) as String?

  fun discard() {
    // Clearing node runs the setter with null, which also drops the controller.
    controller?.discardChanges()
    node = null
  }

  override fun markModified() {}

  override fun getTarget(): BoundPropertySet? = controller?.target

  override fun getTagStructurePanel(): Optional<TagStructurePanel> = Optional.empty()

  override fun getDetailSplitPanel(): Optional<DetailSplitPanel> = Optional.of(detailSplit)

  override fun fireEvent(event: TagEditorEvent) {
    categoryList.handleEvent(event)
    categoryDetail.handleEvent(event)

    if (event is HideMetaEvent) {
      if (HideMetaEvent.Panel.isDescription(event)) {
        detailSplit.close("desc")
      }
    } else if (event is UpdateDescriptionEvent) {
      // ResetDescriptionEvent is tested before the general update case, which handles any other
      // UpdateDescriptionEvent.
      if (event is ResetDescriptionEvent) {
        descriptionPanel.reset()
      } else {
        descriptionPanel.updateDescription(event.propName, event.desc)
      }
    }
  }

  override fun getFrame(): TagCreatorDialog = dialog

  override fun getDesignerContext(): DesignerContext = dialog.frame.context as DesignerContext

  override fun getEditValidator(): BiFunction<Property<*>, Any?, Boolean> = validateEdit

  /**
   * Only Name can be locked. Its state comes from the first staging tree the flow emits, and it
   * defaults to editable when there is no tree or no rename flag.
   */
  override fun isMutable(prop: Property<*>?): Boolean {
    return if (WellKnownTagProps.Name == prop) {
      runBlocking {
        val tree = mainStagingPanel.stagingTree.firstOrNull()
        tree?.canRenameSelection?.value ?: true
      }
    } else {
      true
    }
  }

  fun onClose() {
    categoryDetail.onClose()
    TagPropEditFrame.Manager.closeAll()
  }

  private fun updateConfig(result: TagConfigResult?) {
    val config = result?.config
    // Both the result and its config are needed; missing either leaves no controller.
    if (result == null || config == null) {
      _controller = null
      return
    }

    // get() blocks until the provider's model arrives. On failure an error is shown and the model
    // stays null, but a controller is still built below.
    gwPropertyModel = try {
      dialog.frame.context.tagManager
        .getTagConfigModelAsync(dialog.frame.getSelectedProvider())
        .get()
        .let { model ->
          val mutableModel = BasicMutableConfigurationPropertyModel().also {
            model.mergeTo(it)
          }

          // If the TypeId allowed values are not a List, the cast gives null and the list is
          // empty.
          val types = model.getAllowedValues(WellKnownTagProps.TypeId) as? List<String> ?: emptyList()
          // Model types ["A","B"] plus UDT types ["C"] give ["A","B","C"], which feed both
          // allowedTypes and the TypeId choices in the copied model.
          val combinedTypes = types + result.udtTypes
          allowedTypes = combinedTypes.toSet()
          mutableModel.setAllowedValues(WellKnownTagProps.TypeId, combinedTypes)
          mutableModel.modelSnapshot
        }
    } catch (e: Exception) {
      ErrorUtil.showError("Error retrieving tag property model.", e)
      null
    }

    _controller = TagEditController(
      config.path?.parentPath,
      BoundPropertySetConfig(config),
      gwPropertyModel,
      false,
      false,
      null,
    )

    this.config = config

    // Runs the type-id check once on the stored TypeId, so a loaded UDT with an unknown type shows
    // its quality before any edit.
    checkValidTypeId(config[WellKnownTagProps.TypeId] as String?)
    categoryDetail.update(controller)
    // _controller was assigned just above, so the non-null assertion holds here.
    categoryList.update(controller!!)
    categoryList.reset()
  }
}
