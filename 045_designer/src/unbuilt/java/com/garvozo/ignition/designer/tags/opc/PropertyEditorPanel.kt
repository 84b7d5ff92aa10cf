/*
 * Edits one staging tag's configuration inside the tag creator dialog. Assigning node sets config,
 * and config builds a TagEditController over a BoundPropertySetConfig. That controller becomes the
 * target of the property table and prompts a refresh of the documentation view. commitEdit first
 * cancels any in-cell edit, then checks a pending rename, then commits through the controller.
 * When a folder is renamed, commitEdit also rewrites the paths of its children. The inner table
 * subclass adds binding menus, a parameter-binding expression editor and automatic format-string
 * switching for DateTime.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.util.gui.BalloonTipLabel
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.client.util.gui.HeaderLabel
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.config.BoundPropertySet
import com.garvozo.ignition.common.config.BoundPropertySetConfig
import com.garvozo.ignition.common.config.BoundValue
import com.garvozo.ignition.common.config.ConfigurationPropertyModel
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertySet
import com.garvozo.ignition.common.config.PropertySetConfig
import com.garvozo.ignition.common.config.PropertyUtils
import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.common.sqltags.model.types.DataType
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu
import com.garvozo.ignition.designer.gui.IconUtil
import com.garvozo.ignition.designer.gui.StandardBannerPanel
import com.garvozo.ignition.designer.propertyeditor.config.ConfigPropertyEditPanel
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.garvozo.ignition.designer.propertyeditor.config.table.PropWrapper
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.editing.propeditors.expression.TagExpressionPropertyEditor
import com.garvozo.ignition.designer.tags.editing.propeditors.helpers.OpcSelectorEditor
import com.garvozo.ignition.designer.tags.editing.propeditors.helpers.TagSelectorEditor
import com.garvozo.ignition.designer.tags.frame.getSelectedProvider
import com.garvozo.ignition.designer.tags.tree.StagingNode
import com.garvozo.ignition.designer.tags.util.TagUtilities
import com.jidesoft.swing.JideMenu
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTextArea
import net.miginfocom.swing.MigLayout
import org.apache.commons.lang3.StringUtils

/**
 * The zero-inset fill layout lets the header and the body span the whole dialog area.
 */
internal class PropertyEditorPanel(val dialog: TagCreatorDialog) : JPanel(MigLayout("ins 0, fill")) {
    /**
     * Filled by the config setter from the tag manager for the selected provider, and reset to
     * null when that fetch throws; it is then handed to each new controller.
     */
    var gwPropertyModel: ConfigurationPropertyModel? = null
    /**
     * Replaced by each non-null config and cleared when config becomes null, so it always matches
     * the current node.
     */
    var controller: TagEditController? = null

    fun cancelEdit() {
        propsPanel.cancelEdit()
    }

    fun onPropertyChanged(prop: Property<*>?) {
        propsPanel.onPropertyChanged(prop)
    }

    /**
     * Returns false after showing an error when validation fails, and nothing is committed in that
     * case; true means the controller's changes were committed.
     */
    fun commitEdit(): Boolean {
        cancelEdit()
        return if (validateChanges()) {
            // Read from the controller's pending edit set, before commitChanges is called.
            val newName = newName
            controller?.commitChanges()
            // Only a renamed folder needs its children re-pathed: a folder at A/B renamed to C
            // gives A/C as the path passed to updateChildPaths.
            if (TagObjectType.Folder == node?.tagType && newName != null) {
                val updatedFolderPath = node?.tagPath?.parentPath?.getChildPath(newName)
                node?.updateChildPaths(updatedFolderPath)
            }
            true
        } else {
            false
        }
    }

    /**
     * check() in validateName throws IllegalStateException carrying the localized message, and any
     * exception here is shown to the user and turned into false.
     */
    private fun validateChanges(): Boolean {
        try {
            validateName()
            return true
        } catch (e: Exception) {
            ErrorUtil.showError(BundleUtil.i18n("Designer.Panels.TagCreator.Error.Apply"), e)
        }
        return false
    }

    /**
     * Runs only when Name is among the pending edits, so an unchanged name is never re-checked
     * against its siblings.
     */
    private fun validateName() {
        if (hasNewName()) {
            val newName: String? = newName

            check(TagUtilities.isValidName(newName)) {
                BundleUtil.i18n("Designer.Panels.TagCreator.Error.InvalidChars", newName)
            }

            // A new name must not clash with a sibling under the same parent.
            val unique = newName?.let { node?.parent?.doesNotHaveChild(it) == true } ?: true
            // When the node or its parent is null the comparison with true yields false and the
            // check fails; a null new name counts as unique.
            check(unique) {
                BundleUtil.i18n("Designer.Panels.TagCreator.Error.NonUnique", newName)
            }
        }
    }

    /**
     * False unless the controller's target is a PropertySetConfig whose edit set contains Name.
     */
    private fun hasNewName(): Boolean {
        val diffConfig = controller?.target as? PropertySetConfig
        return diffConfig?.edit?.contains(WellKnownTagProps.Name) ?: false
    }

    /**
     * Null when there is no controller, when the target is not a PropertySetConfig, or when Name
     * was not edited.
     */
    private val newName: String?
        get() {
            val diffConfig = controller?.target as? PropertySetConfig
            return diffConfig?.edit?.get(WellKnownTagProps.Name) as String?
        }

    /**
     * Clearing node cascades through the setters to config = null and controller = null.
     */
    fun discard() {
        controller?.discardChanges()
        node = null
    }

    /**
     * Setting a node always replaces config with that node's config, so each node change rebuilds
     * the editor state.
     */
    var node: StagingNode? = null
        set(newNode) {
            field = newNode
            if (newNode == null) {
                config = null
            } else {
                config = newNode.config
            }
        }
    /**
     * The field is assigned first so that docsPanel.update below reads the new configuration.
     */
    var config: TagConfiguration? = null
        set(newConfig) {
            field = newConfig
            if (newConfig == null) {
                controller = null
            } else {
                try {
                    // The property model comes from calling get() on the async lookup; if it
                    // fails, the controller is still built with a null model.
                    gwPropertyModel = dialog.frame.context.tagManager.getTagConfigModelAsync(dialog.frame.getSelectedProvider())
                        .get()
                } catch (e: Exception) {
                    ErrorUtil.showError("Error retrieving tag property model.", e)
                    gwPropertyModel = null
                }

                // The editor is anchored at the config's parent path, and the config is wrapped so
                // that properties can hold bindings.
                val newController = TagEditController(
                    newConfig.getPath()?.parentPath,
                    BoundPropertySetConfig(newConfig),
                    gwPropertyModel,
                    false,
                    false,
                    null
                )
                // The table receives the new controller before the controller field is assigned.
                propsPanel.setTarget(newController)
                docsPanel.update()
                controller = newController
            }
        }

    /**
     * Declared after the setters that use it, but those setters only run once construction has
     * finished, so it is initialized by then.
     */
    val propsPanel: TagPropEditPanel = TagPropEditPanel().apply {
        add(HeaderLabel("Properties"), "North")
    }
    val docsPanel: DocumentationPanel = DocumentationPanel()

    val header: StandardBannerPanel = StandardBannerPanel("", "")

    init {
        add(header, "hmin pref, growx, wrap")
        add(JPanel(MigLayout("ins 16", "[]16[]", "[fill]")).apply {
            add(propsPanel, "push, grow")
            add(docsPanel, "w 40%!")
        }, "push, grow")
        // config is still null during construction, so the banner title starts out empty.
        header.setTitle(config?.name ?: "")
    }

    /**
     * Panel to show Documentation.
     */
    @Suppress("InnerClassInsideNamedOrAnonymousClass")
    inner class DocumentationPanel constructor() : JPanel(MigLayout("ins 0, fill")) {
        var text: JTextArea = JTextArea()

        /**
         * Falls back to the localized "no documentation" text when the Documentation property is
         * absent.
         */
        fun update() {
            val s: String? = config?.get(WellKnownTagProps.Documentation) as String?
            if (s != null) {
                text!!.setText(s)
            } else {
                text!!.setText(BundleUtil.i18n("TagDocumentationPanel.NoDocumentation"))
            }
        }

        init {
            add(HeaderLabel(BundleUtil.i18n("TagDocumentationPanel.Title")), "wrap")
            add(JScrollPane(text), "push, grow")
        }
    }

    /**
     * Customize behavior to add binding and parameter support.
     */
    @Suppress("InnerClassInsideNamedOrAnonymousClass")
    inner class TagPropEditPanel constructor() : ConfigPropertyEditPanel<TagEditController>(dialog.frame.context, true) {
        /**
         * Skipped when the new data type is itself a binding or the format string is bound.
         * Changing Int4 to DateTime sets "yyyy-MM-dd h:mm:ss aa", and DateTime to Float restores
         * the default; rebuildModel then refreshes the table.
         */
        override fun onBeforePropertyChange(
            prop: Property<*>,
            oldValue: Any?,
            newValue: Any?,
        ) {
            super.onBeforePropertyChange(prop, oldValue, newValue)

            // Switch the format string when the data type changes to or from DateTime.
            if (WellKnownTagProps.DataType == prop &&
                newValue !is BoundValue &&
                !target!!.target.isBound(WellKnownTagProps.FormatString)
            ) {
                if (DataType.DateTime == oldValue && DataType.DateTime != newValue) {
                    target!!.target.set(WellKnownTagProps.FormatString, WellKnownTagProps.FormatString.defaultValue)
                    rebuildModel()
                } else if (DataType.DateTime != oldValue && DataType.DateTime == newValue) {
                    target!!.target.set(WellKnownTagProps.FormatString, "yyyy-MM-dd h:mm:ss aa")
                    rebuildModel()
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun showCustomEditor(
            prop: Property<*>?,
            editor: CustomPropertyEditor<*>?,
        ) {
            // Any in-cell edit is cancelled before the dialog takes over with the unchecked-cast
            // editor and the current controller.
            cancelEdit()
            dialog.showCustomEditor(prop, editor as CustomPropertyEditor<TagEditController>, propsPanel.target)
        }

        override fun configureMenuForProperty(
            menu: JPopupMenu,
            property: PropWrapper<*>,
        ) {
            // Binding entries appear only when the controller supports bindings, with a separator
            // only if the menu already has items.
            if (target!!.supportsBindings()) {
                if (menu.componentCount > 0) {
                    menu.addSeparator()
                }

                menu.add(PropertyEditorPanelTagPropEditPanelConfigureMenuForPropertyClosure(this, property, "TagEditor.PropertyBinding.Edit"))
                menu.add(PropertyEditorPanelTagPropEditPanelConfigureMenuForPropertyClosure2(this, property, "TagEditor.PropertyBinding.NoBinding"))

                val paramMenu: JideMenu = JideMenu(
                    BundleUtil.get().getStringLenient("TagEditor.PropertyBinding.Parameter.Name")
                )
                // Adds one submenu entry for each bindable parameter name, and each entry binds
                // the property to that parameter.
                for (p in target!!.bindables) {
                    paramMenu.add(ParameterAction(property, p))
                }
                menu.add(paramMenu)
            }
        }

        /**
         * Edits a property's binding text as an expression; noBindingFlag switches commit to
         * removing the binding instead.
         */
        inner class BoundParameterEditor constructor() : CustomPropertyEditor<TagEditController>() {
            var editor: ExpressionEditor
            var orig: String? = null
            var noBindingFlag: Boolean = false
            var paramMenu: JPopupMenu = JPopupMenu("Parameters")
            private val handler: ExpressionEditorContextMenu.ItemSelectionHandler

            /**
             * Rebuilds the parameter popup from the controller's bindables on every call so
             * entries from an earlier tag do not linger, and records orig for change detection.
             */
            public override fun initialize(controller: TagEditController?, property: Property<*>?) {
                paramMenu.removeAll()

                controller?.bindables?.forEach { paramMenu.add(JMenuItem(ParamAction(it))) }

                noBindingFlag = false
                orig = getBinding(controller, property)
                editor.expression = orig
            }

            public override fun getDisplayValue(controller: TagEditController?, property: Property<*>?): String? {
                return getBinding(controller, property)!!
            }

            /**
             * Returns whether anything changed. Clearing reports a change only if orig was
             * non-blank, and otherwise orig is compared with the new text, so "" to "" gives
             * false.
             */
            public override fun commit(controller: TagEditController?, property: Property<*>?): Boolean {
                if (noBindingFlag) {
                    // Clear any binding.
                    controller?.target?.remove(property)
                    return !StringUtils.isBlank(orig)
                } else {
                    val newText = editor.expression
                    PropertyUtils.setPotentialParameterBoundValue(controller?.target, property, newText)
                    return !TypeUtilities.equals(orig, newText)
                }
            }

            /**
             * A bound property yields its binding string, or "" for a null bound value. Otherwise
             * the current or default value is unwrapped and stringified. A null controller throws.
             */
            protected fun getBinding(controller: TagEditController?, property: Property<*>?): String? {
                val ps: PropertySet = controller!!.target
                if (ps is BoundPropertySet && ps.isBound(property)) {
                    val bv: BoundValue? = ps.getBoundValue(property)
                    return if (bv == null) "" else bv.binding
                }

                return TypeUtilities.toString(BasicQualifiedValue.unwrap(ps.getOrDefault(property)))
            }

            /**
             * Inserts the parameter name into the code editor through the reference selection
             * handler.
             */
            protected inner class ParamAction constructor(var param: String) : AbstractAction(param) {
                public override fun actionPerformed(e: ActionEvent) {
                    handler.itemSelected(param)
                }
            }

            init {
                layout = MigLayout("fill")

                val paramTip: BalloonTipLabel = BalloonTipLabel(
                    BundleUtil.get()
                        .getStringLenient("TagEditor.Binding.BalloonTip"),
                    0
                )
                // With hidemode 3 the tip takes no space while it is hidden.
                add(paramTip, "hidemode 3, align 70%, wrap")

                editor = ExpressionEditor(
                    this@TagPropEditPanel.context.expressionFunctionFactory,
                    ExpressionEditor.Mode.StringWithReferences
                )
                editor.addToolbarAction(
                    PropertyEditorPanelTagPropEditPanelBoundParameterEditorClosure(this, "Params", IconUtil.getIcon("braces"))
                )
                // Built after the editor exists because it wraps the editor's code editor.
                handler = ExpressionEditorContextMenu.CodeEditorItemReferenceSelectionHandler(editor.codeEditor)
                add(editor, "grow, push, wrap")
            }
        }

        /**
         * One shared instance per table.
         */
        val bindingEditor: BoundParameterEditor = BoundParameterEditor()

        inner class ParameterAction constructor(property: PropWrapper<*>, var param: String) : AbstractAction(param) {
            var pw: PropWrapper<*> = property

            // Binds the property to the parameter reference "{param}".
            @Suppress("UNCHECKED_CAST")
            override fun actionPerformed(e: ActionEvent?) {
                cancelEdit()
                val pw: PropWrapper<Any?> = this.pw as PropWrapper<Any?>
                // A parameter named Speed becomes "{Speed}", which is stored as a BoundValue of
                // type "parameter".
                val s: String = String.format("{%s}", param)
                pw.setValue(BoundValue("parameter", s), false)
            }
        }

        init {
            // Each key is registered with both the editor and the renderer, so editing and display
            // resolve the same editor class.
            for (wellKnownEntry in mapOf(
                "__opc" to OpcSelectorEditor::class.java.canonicalName,
                "__tagpath" to TagSelectorEditor::class.java.canonicalName,
                "__expr" to TagExpressionPropertyEditor::class.java.canonicalName
            )) {
                editor.registerWellKnownEditor(wellKnownEntry.key, wellKnownEntry.value)
                renderer.registerWellKnownEditor(wellKnownEntry.key, wellKnownEntry.value)
            }
        }
    }
}
