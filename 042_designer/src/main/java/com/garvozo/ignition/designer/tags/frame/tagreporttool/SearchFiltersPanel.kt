/*
 * Builds the filter side of the tag report tool as a Swing panel and keeps it in step with a view
 * model in both directions. Flows from vm.search and vm.query are collected in the given scope and
 * written back into the path field and checkboxes, while item-change flows from the type and trait
 * combo boxes, checkbox clicks and path edits push changes into the search. The copy menu items
 * read JSON from the view model synchronously and put it on the clipboard, and the paste button
 * passes clipboard text to vm.loadJson. Most of the work is done by small handler objects that
 * receive this panel.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.attribute.TagAttributeManager
import com.garvozo.ignition.client.util.gui.InlineTipLabel
import com.garvozo.ignition.client.util.gui.PlaceholderTextField
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.browsing.NodeAttribute
import com.garvozo.ignition.common.tags.browsing.TypeDefBrowseValue
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.onClick
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.PopupButton
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.QualityCodeFilterTreeNode
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.TraitsFilter
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.TypesFilter
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.UdtFilterTreeNode
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel
import com.garvozo.ignition.designer.util.TextlikeComponent
import com.jidesoft.swing.JideButton
import java.awt.Font
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import javax.swing.BorderFactory
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.UIManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import net.miginfocom.swing.MigLayout

/**
 * Every collector and async update launched here runs in scope, so they stay active until that
 * scope is cancelled; vm is internal so the handler objects given this panel can reach it.
 */
class SearchFiltersPanel(
    private val context: DesignerContext,
    private val scope: CoroutineScope,
    internal val vm: TagReportToolViewModel
) : JPanel(
    MigLayout("fillx, nogrid, ins 8 16 16 16")
) {

    // Buttons
    private val copyJsonButton = createCopyJsonButton()
    /**
     * Property initializers run in declaration order before init, so both menu items and the paste
     * button already exist when the header is assembled.
     */
    private val copyAsScriptButton = createCopyAsScriptButton()
    private val pasteJsonButton = createPasteJsonButton()

    // Search
    internal val tagPathPanel = TagPathPanel(context)

    internal val includeMembers = JCheckBox("Include UDT Members")

    internal val includeTypesFolder = JCheckBox("Include UDT Definitions")

    /**
     * The quality panel gets a fixed root, while the ancestor panel takes its root from the view
     * model.
     */
    private val qualityFilterPanel = createQualityFilterPanel()
    private val typesFilterPanel: CheckBoxComboBox<TypesFilter> =
        CheckBoxComboBox(scope, TypesItemGroupFlow(vm.search))
    private val traitsFilterPanel: CheckBoxComboBox<TraitsFilter> =
        CheckBoxComboBox(scope, TraitsItemGroupFlow(vm.search, this))
    private val ancestorFilterPanel = createAncestorFilterPanel()

    /**
     * The matte border draws only a 1-pixel top line, separating the property groups from the
     * filters above.
     */
    private val propertyContainerPanel = GroupContainerPanel(scope, vm).apply {
        border = BorderFactory.createMatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500)
    }

    init {
        // Header & button bar
        val titleLabel = JLabel(BundleUtil.i18n("TagReportToolDialog.Filter.Title")).apply {
            font = UIManager.getDefaults().getFont("Label.font")
                .deriveFont(Font.BOLD, 12f)
        }
        add(titleLabel, "growx 0")
        // The popup menu is nullable, so the copy items are added only when a menu is supplied.
        add(object : PopupButton("copy-path") {
            override fun customize(menu: JPopupMenu?) {
                menu?.add(copyJsonButton)
                menu?.add(copyAsScriptButton)
            }
        }, "gapleft push, wmax 40")
        add(pasteJsonButton, "growx 0, wrap")

        // closedTip lives in the companion object, so once any panel's tip is closed, every panel
        // built later in the same JVM skips it.
        if (!closedTip) {
            val pathTip = InlineTipLabel(getI18n("TagReportToolDialog.Filter.PathHint")).apply {
                runOnClose {
                    closedTip = true
                    // Removing the label and invalidating lets the layout reclaim the tip's row.
                    this@SearchFiltersPanel.remove(this)
                    this@SearchFiltersPanel.invalidate()
                }
            }
            add(pathTip, "width 90%, wrap")
        }

        add(tagPathPanel, "growx, wrap")
        add(qualityFilterPanel, "growx, wrap")
        add(typesFilterPanel, "growx, wrap")
        add(traitsFilterPanel, "growx, wrap")
        add(ancestorFilterPanel, "growx, wrap")
        add(includeMembers, "gaptop 8, wrap")
        add(includeTypesFolder, "gapbottom 12, wrap")

        add(propertyContainerPanel, "growx")

        includeMembers.onClick(IncludeMembersClickHandler(this))
        includeTypesFolder.onClick(IncludeTypesFolderClickHandler(this))

        // Collectors start only after every child is created and added, so handlers that receive
        // this panel find its fields set.
        collectTagPathChanges()
        collectTypeChanges()
        collectTraitChanges()
        collectOptions()
    }

    /**
     * The search change is applied asynchronously; this returns before modifySearch has run.
     */
    internal fun updateOptions() {
        scope.launch {
            vm.modifySearch(CheckBoxOptionsModifier(this@SearchFiltersPanel))
        }
    }

    // Collectors
    private fun collectTagPathChanges() = scope.launch {
        // distinctUntilChanged drops consecutive equal paths, so re-emitting the same path does
        // not update the field again.
        SearchTagPathFlow(vm.search)
            .distinctUntilChanged()
            .collect(TagPathFieldUpdater(this@SearchFiltersPanel))
    }

    private fun collectTypeChanges() = scope.launch {
        // Unlike the path and options collectors, these forward every emission with no duplicate
        // filtering.
        typesFilterPanel.onItemChange
            .collect(TypesSearchUpdater(this@SearchFiltersPanel))
    }

    private fun collectTraitChanges() = scope.launch {
        traitsFilterPanel.onItemChange
            .collect(TraitsSearchUpdater(this@SearchFiltersPanel))
    }

    private fun collectOptions() = scope.launch {
        QueryOptionsFlow(vm.query)
            .distinctUntilChanged()
            .collect(OptionsCheckBoxUpdater(this@SearchFiltersPanel))
    }

    // button creation methods

    private fun createCopyJsonButton() = JMenuItem(BundleUtil.i18n("TagReportToolDialog.Action.CopyJSON")).apply {
        addActionListener {
            // runBlocking holds the action listener's thread until the reader finishes; a null
            // result leaves the clipboard untouched.
            val json = runBlocking(block = JsonQueryAndColumnsReader(this@SearchFiltersPanel))
            json?.let {
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(it), null)
            }
        }
    }

    private fun createCopyAsScriptButton() =
        JMenuItem(BundleUtil.i18n("TagReportToolDialog.Action.CopyAsScript")).apply {
            addActionListener {
                // A null result from the reader means nothing is copied.
                val json = runBlocking(block = JsonQueryOnlyReader(this@SearchFiltersPanel))
                json?.let {
                    // Python booleans are capitalized
                    val pythonQuery = it
                        .replace(": true", ": True")
                        .replace(": false", ": False")

                    // The query is interpolated before trimMargin runs; its continuation lines
                    // have no margin prefix and are left unchanged, while the template lines lose
                    // everything up to and including the bar. The provider is quoted as a Python
                    // string and the limit is fixed at 100.
                    val script = """
                    |provider = '${vm.provider.value}'
                    |limit = 100
                    |
                    |query = $pythonQuery
                    |
                    |# Limited to 100 rows. Use continuationPoint functionality to continue from last result, 
                    |# or remove limit for full results.
                    |results = system.tag.query(provider, query, limit)
                    """.trimMargin()

                    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(script), null)
                }
            }
        }

    private fun createPasteJsonButton() =
        JideButton(VectorIcons.get("paste")).apply {
            toolTipText = BundleUtil.i18n("TagReportToolDialog.Action.PasteJSON")
            addActionListener {
                // The safe cast yields null for non-String data, in which case nothing is loaded.
                val pastedJson = Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
                pastedJson?.let { vm.loadJson(it) }
            }
        }


    private fun createQualityFilterPanel(): TreeComboBoxPanel<QualityCode, QualityCodeFilterTreeNode> {
        // flowOf emits this single root once, so the quality tree never changes after
        // construction.
        val qualityFilterRoot = QualityCodeFilterTreeNode.createRoot()

        return TreeComboBoxPanel<QualityCode, QualityCodeFilterTreeNode>(
            nodePanelTitle = BundleUtil.i18n("TagReportToolDialog.Filter.Quality.Title"),
            scope = scope,
            rootNodeFlow = flowOf(qualityFilterRoot),
            selectionStateFlow = vm.qualitySelections,
            selectedTransformer = QualitySelectionsUpdater(vm),
            nodeDisplayFunction = QualitySelectionsDisplayFunction
        )
    }

    /**
     * Roots come from vm.udtRootNode, so the ancestor tree follows whatever that flow emits.
     */
    private fun createAncestorFilterPanel(): TreeComboBoxPanel<TypeDefBrowseValue, UdtFilterTreeNode> {
        return TreeComboBoxPanel<TypeDefBrowseValue, UdtFilterTreeNode>(
            nodePanelTitle = BundleUtil.i18n("TagReportToolDialog.Filter.Ancestor.Title"),
            scope = scope,
            rootNodeFlow = vm.udtRootNode,
            selectionStateFlow = vm.udtSelections,
            selectedTransformer = AncestorSelectionsUpdater(vm),
            nodeDisplayFunction = AncestorSelectionsDisplayFunction
        )
    }

    // helpers
    internal fun traitsFilterPanelIconGenerator(attribute: NodeAttribute): TagAttributeManager.IconGroup =
        context.tagManager.attributeManager.getIconGroup(attribute)
            .orElseGet(NoIconGroupSupplier)

    /**
     * Inner so it can use the outer panel's scope and vm.
     */
    internal inner class TagPathPanel(context: DesignerContext) : JPanel(MigLayout("fill, ins 0")) {

        // Null until this class's init runs; the icon's click action is created earlier, during
        // property initialization.
        internal var showTagPicker: Runnable? = null

        internal val tagPathField = IconTextField(
            VectorIcons.get("tag")!!,
            alignment = IconTextField.Alignment.Right,
            onClick = IconTextField.OnClick(
                "TagReportToolDialog.Action.SelectTag",
                ShowTagPickerAction(this)
            )
        )

        // The provider lambda reads vm.provider.value each time it is invoked, not at
        // construction, so the picker follows the currently selected provider.
        private val tagReferenceAction =
            TagReferenceAction(TextlikeComponent.of(tagPathField.textField.textField), null) {
                TagSelectionTreePanel.simpleSingleProvider(context, vm.provider.value)
            }.apply {
                setBundleKey(null)
                setToStringFull(false)
            }

        // Points to the same PlaceholderTextField that is inside tagPathField, so the outer panel
        // can reach it directly.
        val textField: PlaceholderTextField = tagPathField.textField

        init {
            add(JLabel(BundleUtil.i18n("TagReportToolDialog.Filter.TagPath.Title")), "wrap")
            add(tagPathField, "growx, pushx")

            // Assigned here rather than at the declaration because tagReferenceAction must already
            // be initialized.
            showTagPicker = Runnable { tagReferenceAction.show() }

            notifyVmOnTextChange()
        }

        // Launched in the outer panel's scope; the notifier gets both this inner panel and the
        // outer one.
        private fun notifyVmOnTextChange() = scope.launch(
            block = TagPathTextChangeNotifier(this, this@SearchFiltersPanel)
        )
    }

    companion object {
        /**
         * Not persisted; it resets whenever the class is loaded again.
         */
        private var closedTip: Boolean = false
    }
}
