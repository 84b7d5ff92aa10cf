/*
 * Acts as both the table cell renderer and the cell editor for a property table, choosing per row
 * what to show for a configuration property: a read-only or binding label, a category selector, a
 * custom editor launcher, or a type-specific Swing cell editor. Every call goes through
 * getCurrentComponent, which takes the row's PropWrapper from the table's PropertyTableModel,
 * picks a component plus editor and binding button actions, and installs them in one shared
 * CompositeEditor returned for every cell. Cell editors are cached: per property for option and
 * allowed-value combos, and per value class for standard editors. The per-property cache is
 * emptied by reset whenever setConfigController swaps the controller. The isEditor flag separates
 * the editing instance, which listens to its inner editors and forwards their events, from a
 * rendering instance.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.designer.ext.lineBorder

import javax.swing.border.Border

import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.gui.color.ColorEditor
import com.garvozo.ignition.common.Dataset
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.config.BoundValue
import com.garvozo.ignition.common.config.ConfigurationProperty
import com.garvozo.ignition.common.config.ConfigurationProperty.Option
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.common.document.Document
import com.garvozo.ignition.common.document.DocumentArray
import com.garvozo.ignition.common.document.DocumentElement
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.sqltags.model.types.DataType
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.ext.x
import com.garvozo.ignition.designer.gui.HexColorEditor
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.garvozo.ignition.designer.propertyeditor.config.table.OptionEditor
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.editing.dialog.category.CategoryCellDisplayManager
import com.garvozo.ignition.designer.tags.editing.propeditors.dataset.DatasetEditor
import com.garvozo.ignition.designer.tags.editing.propeditors.document.DocumentEditor
import com.garvozo.ignition.designer.util.NumberCellEditor
import com.jidesoft.combobox.DateExComboBox
import com.jidesoft.grid.CellEditorManager
import com.jidesoft.grid.DateCellEditor
import com.jidesoft.grid.PropertyTableModel
import com.jidesoft.grid.TextFieldCellEditor

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.lang.reflect.Array
import java.text.DateFormat

import javax.swing.AbstractCellEditor
import javax.swing.CellEditor
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.event.CellEditorListener
import javax.swing.event.ChangeEvent
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

import org.apache.commons.lang3.StringUtils
import org.apache.log4j.LogManager

/**
 * Shared by every renderer instance and set on the composite editor when the parent type ID is not
 * valid.
 */
internal val warningBorder: Border = lineBorder(IgnitionLookAndFeel.Colors.IconWarning)

abstract class ConfigPropertyEditorRenderer<T : PropertyConfigurationController>
  constructor(
    val context: DesignerContext,
    val isEditor: Boolean = false,
  ) : AbstractCellEditor(), TableCellEditor, TableCellRenderer, CellEditorListener, ParentConfigEditor<T> {
    // Set through setConfigController, which clears the per-property editor cache first. While
    // null, allowed values, binding support and the override flags are all treated as absent.
    var controller: T? = null
    // The Swing cell editor picked for the cell configured last. It is reset to null at the start
    // of each getCurrentComponent, so rows shown as labels or custom editors report a null editor
    // value.
    protected var currentCellEditor: CellEditor? = null
    // One instance wraps whatever component a row needs, together with its editor and binding
    // buttons. It is returned for every cell, so each call must reconfigure all of its state.
    protected val compositeEditor = CompositeEditor<T>(this)

    // Holds some installed cell editor components so we can avoid recreating them
    // when the user selects a property.
    private val configOptionCache = HashMap<Property<*>, CellEditor?>()
    // Editors for plain value types, keyed by the class after translateEditorClass. One editor is
    // shared by every property of that class and survives reset, so its listener is added only
    // once.
    private val standardEditorCache = HashMap<Class<*>?, CellEditor>()
    // Maps a custom editor name declared by a property to the class name actually loaded; names
    // without an entry are loaded as given.
    private val wellKnownCustomEditors = HashMap<String, String>()
    // Icons for accessory custom editors, keyed by the editor's class name.
    protected val editorIcons: MutableMap<String, Icon> = HashMap()
    // The single label reused for read-only, bound, errored, custom and category rows; each
    // configure method rewrites its text, color and font.
    private val valueNonEditor = NonEditorValueLabel()
    // Custom editors loaded by declared class name and kept for the renderer's lifetime, including
    // the errored placeholder when loading fails.
    private val customEditorMap = HashMap<String, CustomPropertyEditor<T>>()
    // Custom editors chosen by value class alone, filled in init.
    private val customTypeEditors = HashMap<Class<*>, CustomPropertyEditor<T>>()
    private val mutableForeground = Colors.Base900
    private val mutableFont: Font = valueNonEditor.font
    private val nonMutableForeground = Colors.Base700
    // Italic marks values that cannot be edited in place.
    private val nonMutableFont: Font = valueNonEditor.font.deriveFont(Font.ITALIC)
    private val editorNoAction = NonEditorAction<T>()
    private val bindingNoAction = BindingNonEditorAction<T>()
    // Shown when a bindable property has no binding yet; a click opens the parent's property menu.
    private val createBindingAction = MenuEditorAction<T>(VectorIcons.get("binding"), this)

    // Same menu behavior, with the binding icon drawn in the primary color to signal an existing
    // binding.
    private val modifyBindingAction = MenuEditorAction<T>(
      VectorIcons.get("binding").setColor(Colors.Primary),
      this,
    )

    // The factory object itself serves as the initializer, so the comparator is built on the first
    // sort.
    private val caseInsensitive by lazy(CaseInsensitiveComparatorFactory)

    init {
      val datasetEditor = DatasetEditor<T>()
      customTypeEditors[Dataset::class.java] = datasetEditor
      // getClassType maps array-typed tag values to this same class, so arrays open in the dataset
      // editor.
      customTypeEditors[Array::class.java] = datasetEditor
      val documentEditor = DocumentEditor<T>()
      customTypeEditors[JsonElement::class.java] = documentEditor
      customTypeEditors[JsonObject::class.java] = documentEditor
      customTypeEditors[DocumentElement::class.java] = documentEditor
      customTypeEditors[DocumentArray::class.java] = documentEditor
      customTypeEditors[Document::class.java] = documentEditor

      // Registers the default editors that CellEditorManager.getEditor falls back on in
      // getEditorForProperty.
      CellEditorManager.initDefaultEditor()
    }

    override val configController: T?
      get() = controller

    // Delegates to the inner editor chosen for the current cell; returns null when the row is
    // shown as a label.
    override fun getCellEditorValue(): Any? {
      return currentCellEditor?.cellEditorValue
    }

    override fun getTableCellEditorComponent(
      table: JTable,
      value: Any?,
      isSelected: Boolean,
      row: Int,
      column: Int,
    ): Component {
      return getCurrentComponent(table, value, isSelected, row, column, false)
    }

    override fun getTableCellRendererComponent(
      table: JTable,
      value: Any?,
      isSelected: Boolean,
      hasFocus: Boolean,
      row: Int,
      column: Int,
    ): Component {
      // Rendering and editing share one code path; the renderer flag is the only difference passed
      // in.
      return getCurrentComponent(table, value, isSelected, row, column, true)
    }

    override fun editingStopped(e: ChangeEvent) {
      // Only events from the current cell's inner editor, and only in the editing instance, are
      // forwarded; cached editors from other rows are ignored.
      if (e.source === currentCellEditor && isEditor) {
        fireEditingStopped()
      }
    }

    override fun editingCanceled(e: ChangeEvent) {
      if (e.source === currentCellEditor && isEditor) {
        fireEditingCanceled()
      }
    }

    // Commits the inner editor before notifying this editor's own listeners, and always reports
    // success.
    override fun stopCellEditing(): Boolean {
      if (currentCellEditor != null && isEditor) {
        currentCellEditor!!.stopCellEditing()
      }

      fireEditingCanceled()

      return true
    }

    // Widened to public so that callback actions can cancel editing through ParentConfigEditor.
    public override fun fireEditingCanceled() {
      super.fireEditingCanceled()
    }

    // id is the name a property declares; clazz is the class name getCustomEditor loads in its
    // place, and also the key for the icon.
    fun registerWellKnownEditor(id: String, clazz: String, editorIcon: Icon? = null) {
      wellKnownCustomEditors.put(id, clazz)
      if (editorIcon != null) {
        editorIcons[clazz] = editorIcon
      }
    }

    protected open fun propertySupportsBindings(prop: PropWrapper<*>): Boolean {
      // Returns false while there is no controller, so rows offer no create-binding button until
      // one is set.
      return controller != null && controller!!.supportsBindings() && prop.isBindable
    }

    open fun setConfigController(controller: T?) {
      // Resetting first drops the old controller's option editors and their listeners before the
      // new controller is stored.
      reset()

      this.controller = controller
    }

    open fun reset() {
      // Detaches this renderer from each cached option editor before discarding them; standard
      // editors stay cached and attached.
      configOptionCache.values.forEach { editor -> editor?.removeCellEditorListener(this) }
      configOptionCache.clear()

      controller = null
    }

    val isTextEditor: Boolean
      get() = currentCellEditor is NumberCellEditor || currentCellEditor is TextFieldCellEditor

    // Inserts text at the caret, or over the selection, of the current text-based editor. It does
    // nothing for other editors, or when the number editor's component is not a text field.
    fun replaceSelectedText(value: String?) {
      val comp = when (currentCellEditor) {
        is TextFieldCellEditor -> {
          (currentCellEditor as TextFieldCellEditor).textField
        }
        is NumberCellEditor -> {
          (currentCellEditor as NumberCellEditor).component as? JTextField
        }
        else -> null
      }
      comp?.replaceSelection(value)
    }

    private fun getClassType(prop: Property<*>): Class<*>? {
      // For the tag Value property, the class comes from the target's data type. It defaults to
      // String when there is no controller, target or data type. For example, an array data type
      // yields the reflective Array class, which selects the dataset editor.
      val c: Class<*>? = if (WellKnownTagProps.Value == prop) {
        val type =
          controller?.target?.getNonNull(WellKnownTagProps.DataType, DataType.String)
            ?: DataType.String
        val t = type

        if (t.isArray) {
          Array::class.java
        } else {
          t.getJavaType()
        }
      } else {
        prop.getType()
      }

      return c
    }

    private fun hasCustomEditor(prop: Property<*>, valueClass: Class<*>?): Boolean {
      // True when a configuration property declares a custom editor, even one with a blank class
      // name, or when the value class has a type-registered editor.
      return prop is ConfigurationProperty<*> && prop.getCustomEditor().isPresent ||
              valueClass != null && customTypeEditors.containsKey(valueClass)
    }

    protected open fun getCurrentComponent(
      table: JTable,
      rawValue: Any?,
      isSelected: Boolean,
      row: Int,
      column: Int,
      renderer: Boolean,
    ): Component {
      var value = rawValue

      // Paused while the shared composite editor is rebuilt, and resumed just before returning;
      // there is no early exit between the two.
      compositeEditor.paused = true

      val model = table.model as PropertyTableModel<*>
      // The table model must be a PropertyTableModel whose rows are PropWrapper instances, or
      // these casts throw ClassCastException.
      val property = model.getPropertyAt(row) as PropWrapper<*>
      val innerProp = property.property

      var editComp: Component? = null

      // reset the cell editor value back to null in case there is a current one
      currentCellEditor = null

      // Branch order matters: immutability wins over a binding, and a binding on a non-String
      // property wins over any editor.
      if (!property.isMutable) {
        // not a mutable property.
        editComp = configureReadOnlyProperty(TypeUtilities.toString(value))
      } else if (value is BoundValue && innerProp.getType() != String::class.java) {
        // Can current property type be bound to ?
        editComp = configureBoundProperty(value, false)
      } else {
        // use generic property editing

        // Values sometimes come through wrapped in a qualified value
        var valueClass = getClassType(innerProp)

        if (WellKnownTagProps.Value == innerProp && value is QualifiedValue) {
          // Coerces to the class from getClassType; unwrapAndCoerceOrNull falls back to that
          // class's initial value, then to null.
          value = unwrapAndCoerceOrNull(value, valueClass)
        }

        // For example, an untyped property holding 5 gets Integer and a number editor, while an
        // untyped null gets String.
        if (valueClass == null || valueClass == Any::class.java) {
          valueClass = if (value != null) {
            value.javaClass
          } else {
            String::class.java
          }
        }

        var createCellEditor = true
        var customEditor: CustomPropertyEditor<T>? = null

        // Category selectors take precedence over custom editors and suppress the cell editor.
        if (CategoryCellDisplayManager.hasCategorySelector(innerProp)) {
          editComp = configureCategorySelector(innerProp, value)
          createCellEditor = false
        } else if (hasCustomEditor(innerProp, valueClass)) {
          // A null result, such as a declared editor with a blank class name and no type editor,
          // shows the error label.
          customEditor = getCustomEditor(innerProp, valueClass)

          if (customEditor == null) {
            editComp = configureErroredEditor()
            createCellEditor = false
          } else if (!customEditor.isAccessoryEditor) {
            editComp = configureCustomEditor(property, customEditor, value)
            createCellEditor = false
          }
        }

        if (createCellEditor) {
          // Do we have an editor for the current property type?
          currentCellEditor = getEditorForProperty(innerProp, valueClass)
          // Set when the binding label is shown, so the binding action chosen by
          // configureBoundProperty is not overwritten below.
          var bindingSet = false

          // An unknown class gives an [Unknown Type] label. In the rendering instance a bound
          // value shows as a label, and a String property, having skipped the earlier bound
          // branch, keeps the mutable color. The editing instance instead passes the binding text
          // to the inner editor, so the binding string is edited directly.
          editComp = if (currentCellEditor == null) {
            JLabel("[Unknown Type]")
          } else if (value is BoundValue && !isEditor) {
            // Don't support bindings in editors
            bindingSet = true
            // Yes, however correctly handle bindable strings
            configureBoundProperty(value, innerProp.getType() == String::class.java)
          } else {
            // No, continue with normal handling.
            val v = if (value is BoundValue) value.binding else value

            (currentCellEditor as TableCellEditor).getTableCellEditorComponent(
              table,
              v,
              isSelected,
              row,
              column,
            )
          }

          // An accessory custom editor gets a launcher using the icon stored under its canonical
          // class name, or the action's default icon when there is none; otherwise the editor icon
          // is cleared.
          compositeEditor.editorAction = (
            if (customEditor != null) {
              OpenCustomEditorAction(
                this,
                customEditor,
                editorIcons[customEditor::class.java.canonicalName],
              )
            } else {
              editorNoAction
            }
          )

          if (!bindingSet) {
            compositeEditor.bindingAction = (
              if (propertySupportsBindings(property)) {
                createBindingAction
              } else {
                bindingNoAction
              }
            )
          }
        }
      }

      // fall back to the error display when nothing else was configured
      if (editComp == null) {
        editComp = configureErroredEditor()
      }

      // Override and intersection state come from the controller; with no controller, both read as
      // off.
      if (property.isMutable) {
        // turn on overrides maybe if parent is using custom config sets
        compositeEditor.setOverrideEnabled(innerProp)
        compositeEditor.setOverridden(
          controller?.isPropertyExtended(innerProp) ?: false,
        )
        compositeEditor.currentProperty = property

        compositeEditor.setIntersectionEnabled(
          controller?.isIntersection() ?: false,
        )
        // A property counts as intersected only when the controller is an intersection and this
        // property was modified.
        compositeEditor.setIntersected(
          controller?.isIntersection() == true && controller?.isPropertyModified(innerProp) == true,
        )
      } else {
        // Read-only property, do not include the editor
        compositeEditor.editorAction = editorNoAction
        compositeEditor.disableOverride()
        compositeEditor.setIntersectionEnabled(false)
      }

      // Sizes the composite to the column at a fixed height of 20 and reserves 23 pixels for each
      // visible button. For example, a 200-pixel column with both buttons leaves the inner
      // component 154 pixels.
      val colWidth = table.columnModel.getColumn(column).width
      compositeEditor.setPreferredSize(x(colWidth, 20))
      val rightMargin = (if (compositeEditor.isEditorButtonVisible) 23 else 0) +
              (if (compositeEditor.isBindingButtonVisible) 23 else 0)
      editComp?.preferredSize = x(
        colWidth - rightMargin,
        20,
      )
      // The flag tells the composite whether the component is the shared label rather than a real
      // editor.
      compositeEditor.setComponent(editComp, editComp == valueNonEditor)
      // Border and warning are cleared on every call because the composite is shared, so a warning
      // from a TypeId row does not carry over to the next row.
      compositeEditor.setBorder(null)
      compositeEditor.setWarningVisible(false)

      /*
       * Shows a warning border on the Parent Type ID field when the parent data type isn't valid.
       */
      if (WellKnownTagProps.TypeId == innerProp) {
        val qc =
          controller?.contextProperties
            ?.get(TagEditController.VALID_PARENT_DATA_TYPE)
        // Valid only when the quality is present, is not an error and is not Bad_NotFound; a
        // missing controller or context entry therefore shows the warning.
        val isValid = qc != null && !qc.isError() && qc.isNot(QualityCode.Bad_NotFound)
        if (!isValid) {
          compositeEditor.setBorder(warningBorder)
          compositeEditor.setWarningVisible(true)
        }
      }

      compositeEditor.paused = false

      return compositeEditor
    }

    // Returns a cached or new editor: an option combo when the property declares options,
    // otherwise an allowed-values combo from the controller's model, otherwise a standard editor
    // for the class. Option and allowed-value combos are cached per property, so their lists stay
    // fixed until reset.
    protected open fun getEditorForProperty(prop: Property<*>, valueType: Class<*>?): CellEditor? {
      var type = valueType
      val currentController = controller
      // A hit returns at once, without re-reading options or allowed values.
      if (configOptionCache.containsKey(prop)) {
        return configOptionCache[prop]
      }

      var ret: CellEditor?
      var newEditor = false
      if (prop is ConfigurationProperty<*> && prop.getOptions().isPresent()) {
        @Suppress("UNCHECKED_CAST")
        val options = prop.getOptions().get() as MutableList<Option<Any?>>
        ret = OptionEditor(options)
        newEditor = true
        configOptionCache[prop] = ret
      } else if (currentController != null && currentController.getModel().getAllowedValues(prop)
          .isPresent
      ) {
        val vals = currentController.getModel()
          .getAllowedValues(prop)
          .get()
        var baseKey: String? = null
        if (prop is ConfigurationProperty<*> && prop.getValueDisplayBaseKey().isPresent()) {
          baseKey = prop.getValueDisplayBaseKey().get()
        }
        // We're going to sort the parent type and tag group lists
        val valArry = if (WellKnownTagProps.TypeId == prop) {
          // Parent types get a blank first choice unless the target's tag type is UdtInstance.
          // Blank values are then dropped, and names containing a slash are sorted and placed
          // ahead of the sorted plain names. For example, "Motors/Pump", "Valve" and " " give "",
          // "Motors/Pump", "Valve".
          try {
            // Only offer an empty entry when the target isn't a UDT instance
            var addNone = true

            if (currentController.getTarget() != null) {
              val tagType = currentController.getTarget().get(WellKnownTagProps.TagType)

              if (tagType == TagObjectType.UdtInstance) {
                addNone = false
              }
            }

            val valList = ArrayList<Any>()

            if (addNone) {
              valList.add("")
            }

            // We have to split items with and without folders for sorting/presentation
            val nonFolder = ArrayList<Any>()
            val inFolder = ArrayList<Any>()

            vals.asSequence().filter(NonBlankValueFilter).forEach {
              if (it.toString().contains("/")) {
                inFolder.add(it)
              } else {
                nonFolder.add(it)
              }
            }

            // Sort each list in place then concatenate them together
            inFolder.sortWith(caseInsensitive)
            nonFolder.sortWith(caseInsensitive)

            valList.addAll(inFolder)
            valList.addAll(nonFolder)

            valList.toTypedArray()
          } catch (e: Exception) {
            // On any failure the unsorted values are offered, without the blank entry.
            LogManager.getLogger(this::class.java).warn("Failed to sort Parent Data Type values list: ", e)
            vals.toTypedArray()
          }
        } else if (WellKnownTagProps.TagGroup == prop) {
          // Tag groups are sorted as one list, with no blank entry and no folder split.
          vals.sortedWith(caseInsensitive).toTypedArray()
        } else {
          vals.toTypedArray()
        }

        // Free text is allowed only for String properties that the model marks customizable.
        val editable = prop.getType() == String::class.java &&
                currentController.getModel().isCustomizable(prop)
        ret = ComboEditor(valArry, editable, baseKey)
        newEditor = true
        configOptionCache[prop] = ret
      } else {
        ret = null
      }

      if (ret == null) {
        // Swaps in marker classes such as HexColorValue before the cache lookup, so the cache key
        // is the translated class.
        type = SpecializedEditors.translateEditorClass(prop, type)
        ret = standardEditorCache[type]

        if (ret != null) {
          return ret
        }

        if (type != null) {
          // For example, an enum lists its constants, a boxed Boolean offers true and false, and
          // any number type gets the left-aligned number editor.
          ret = if (type.isEnum()) {
            ComboEditor(type.enumConstants)
          } else if (type == Boolean::class.javaObjectType) {
            ComboEditor(arrayOf<Any>(true, false))
          } else {
            if (TypeUtilities.isNumber(type)) {
              LeftAlignedNumberCellEditor()
            } else if (type == Color::class.java) {
              ColorEditor.createTableCellEditor()
            } else if (type == HexColorValue::class.java) {
              HexColorEditor(this)
            } else {
              CellEditorManager.getEditor(type)
            }
          }
          // Text editors are left-aligned, and date editors show the time using the default
          // locale's date-time format.
          if (ret is TextFieldCellEditor) {
            ret.textField.setHorizontalAlignment(SwingConstants.LEFT)
          }
          if (ret is DateCellEditor) {
            ret.setTimeDisplayed(true)
            (ret.comboBox as DateExComboBox).setTimeDisplayed(true)
            (ret.comboBox as DateExComboBox).setFormat(DateFormat.getDateTimeInstance())
          }
          standardEditorCache[type] = ret

          newEditor = true
        }
      }

      // Listeners go only onto newly built editors, and only in the editing instance, so no editor
      // is registered twice.
      if (ret != null && newEditor && isEditor) {
        ret.addCellEditorListener(this)
      }

      return ret
    }

    // Resolves a declared class name through wellKnownCustomEditors. It builds the editor with a
    // DesignerContext constructor, or else a no-argument one, and caches the result by declared
    // name. Any load failure is logged and cached as ErroredCustomEditor, so it is not retried.
    // With no usable declaration, it falls back to the value-class editor.
    private fun getCustomEditor(prop: Property<*>, valueClass: Class<*>?): CustomPropertyEditor<T>? {
      val ret: CustomPropertyEditor<T>?
      @Suppress("UNCHECKED_CAST")
      if (prop is ConfigurationProperty<*>) {
        val d = prop.getCustomEditor().orElse(null)
        ret = if (d == null || StringUtils.isBlank(d.getClassName())) {
          null
        } else {
          customEditorMap.computeIfAbsent(d.getClassName()) { clazz: String ->
            try {
              val wkc = wellKnownCustomEditors.getOrDefault(clazz, clazz)
              val c = Class.forName(wkc) as Class<out CustomPropertyEditor<T>>
              try {
                c.getConstructor(DesignerContext::class.java).newInstance(context)
              } catch (e: NoSuchMethodException) {
                // Fall back to the no-argument constructor
                c.getConstructor().newInstance()
              }
            } catch (e: Exception) {
              LogManager.getLogger(this::class.java)
                .error("Error loading custom configuration property editor: ", e)
              ErroredCustomEditor<T>()
            }
          }
        }
      } else {
        ret = null
      }

      return ret ?: if (valueClass != null) customTypeEditors[valueClass] else null
    }

    // Shows a fixed error text and sets both buttons to their no-op actions.
    protected open fun configureErroredEditor(): Component? {
      valueNonEditor.text = "[Invalid Property]"
      valueNonEditor.setForeground(nonMutableForeground)
      valueNonEditor.setFont(nonMutableFont)
      compositeEditor.editorAction = editorNoAction
      compositeEditor.bindingAction = bindingNoAction
      return valueNonEditor
    }

    // showMutable changes only the color; the font stays italic. A null value offers
    // create-binding and a non-null value offers modify-binding.
    protected open fun configureBoundProperty(value: BoundValue?, showMutable: Boolean): Component? {
      val s = value?.binding ?: ""
      valueNonEditor.text = s
      valueNonEditor.setForeground(if (showMutable) mutableForeground else nonMutableForeground)
      valueNonEditor.setFont(nonMutableFont)
      compositeEditor.editorAction = editorNoAction
      compositeEditor.bindingAction = if (value == null) createBindingAction else modifyBindingAction
      return valueNonEditor
    }

    protected open fun configureReadOnlyProperty(text: String?): Component? {
      valueNonEditor.text = text ?: ""
      valueNonEditor.setForeground(nonMutableForeground)
      valueNonEditor.setFont(nonMutableFont)
      compositeEditor.editorAction = editorNoAction
      compositeEditor.bindingAction = bindingNoAction
      return valueNonEditor
    }

    // The label shows the binding text when the value is bound, and otherwise the custom editor's
    // display value for the current controller. The editor button always opens the custom editor
    // with the default icon.
    protected open fun configureCustomEditor(
      pw: PropWrapper<*>,
      customEditor: CustomPropertyEditor<T>,
      value: Any?,
    ): Component? {
      val displayValue = if (value is BoundValue) value.binding else customEditor.getDisplayValue(
        controller,
        pw.property,
      )
      valueNonEditor.text = displayValue ?: ""
      valueNonEditor.setForeground(
        if (value is BoundValue) nonMutableForeground else mutableForeground,
      )
      valueNonEditor.setFont(if (value is BoundValue) nonMutableFont else mutableFont)
      compositeEditor.editorAction = OpenCustomEditorAction(this, customEditor)
      compositeEditor.bindingAction = (
        if (value is BoundValue) {
          modifyBindingAction
        } else {
          if (propertySupportsBindings(pw)) createBindingAction else bindingNoAction
        }
      )
      return valueNonEditor
    }

    // Needs a non-null controller and property, or the !! assertions throw. Only a mutable
    // category with no binding is shown in normal style.
    protected open fun configureCategorySelector(p: Property<*>?, value: Any?): Component? {
      val currentController = controller!!
      val mutable = CategoryCellDisplayManager.isMutable(currentController, p!!)
      val binding = if (value is BoundValue) value.binding else CategoryCellDisplayManager.getDisplayValue(
        controller!!,
        p,
      )
      valueNonEditor.text = binding ?: ""
      valueNonEditor.setForeground(
        if (mutable && (value !is BoundValue)) mutableForeground else nonMutableForeground,
      )
      valueNonEditor.setFont(if (mutable && (value !is BoundValue)) mutableFont else nonMutableFont)
      compositeEditor.editorAction = if (mutable) SelectCategoryEditorAction(this) else editorNoAction
      compositeEditor.bindingAction = bindingNoAction
      return valueNonEditor
    }

    // Only ClassCastException is caught, at each of the two levels.
    private fun unwrapAndCoerceOrNull(qualifiedValue: QualifiedValue, valueClass: Class<*>?): Any? {
      return try {
        TypeUtilities.coerceNullSafe(qualifiedValue.getValue(), valueClass)
      } catch (cce: ClassCastException) {
        try {
          TypeUtilities.getInitValueForClass(valueClass)
        } catch (cce: ClassCastException) {
          null
        }
      }
    }
  }
