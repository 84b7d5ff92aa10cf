/*
 * Builds a non-modal Designer dialog for querying the tags of one provider and viewing the
 * results. A horizontal split pane holds the saved-report search, the scrolling filters and the
 * search actions on the left, and the results panel on the right. All of these share one view
 * model and one coroutine scope created at construction. Coroutines record the current query and
 * columns for the next opening, forward warnings, and check the provider off the UI thread.
 * Disposing the dialog cancels the scope, which stops that background work.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.query.TagQuery
import com.garvozo.ignition.designer.IgnitionDesigner
import com.garvozo.ignition.designer.ext.times
import com.garvozo.ignition.designer.ext.x
import com.garvozo.ignition.designer.gui.CommonUI
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.tagreporttool.category.PropertyQueryCategory
import com.garvozo.ignition.designer.tags.frame.tagreporttool.results.TagReportColumnConfig
import com.garvozo.ignition.designer.tags.frame.tagreporttool.results.TagReportResultsPanel
import com.jidesoft.dialog.ButtonPanel
import com.jidesoft.dialog.StandardDialog

import java.awt.Frame

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.WindowConstants

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

import net.miginfocom.swing.MigLayout

class TagReportToolDialog(
    private val context: DesignerContext,
    internal val providerName: String,
    state: InitialState,
) : StandardDialog(IgnitionDesigner.getFrame() as Frame, "", false) {

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling its siblings; the whole scope
     * is cancelled only in dispose.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val tagQueryRunner = ClientTagQueryRunner(context.tagManager)

    /**
     * The store is seeded with the starting columns, and the view model receives this same store.
     */
    private val searchStore = SearchStore(context.tagManager, state.columns)
    private val vm = TagReportToolViewModel(context, scope, searchStore, tagQueryRunner, state, providerName)

    private val searchPanel = SearchPanel(scope, vm)
    private val searchActions = SearchActionsPanel(scope, vm)

    /**
     * Property initializers run in declaration order, so this must stay below searchPanel and
     * searchActions, which createLeftPanel reads.
     */
    private val splitPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT).apply {
        isOneTouchExpandable = true
        leftComponent = createLeftPanel()
        rightComponent = createRightPanel()
    }
    init {
        // The divider sits at 40% of the preferred width; a width of 1280 would put it at 512.
        preferredSize = (1024 x 768) * 1.25
        splitPane.dividerLocation = (preferredSize.width * 0.4).toInt()

        // pack runs before centering so the final size is known when the dialog is positioned.
        pack()
        CommonUI.centerComponent(this)
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        // Pressing Enter in the dialog fires the search button.
        rootPane.defaultButton = searchActions.searchButton

        monitorPreviousState()
        monitorWarnings()

        validateProvider()
    }

    /**
     * combine emits only after both flows have emitted once, then again on each change;
     * startSearch is false so a reopened dialog does not search on its own.
     */
    private fun monitorPreviousState() = scope.launch {
        combine(vm.query, searchStore.columns) { query, cols ->
            InitialState(query, cols, false)
        }.collect {
            // This writes companion state shared by every dialog instance, so the last dialog to
            // emit decides what the next one opens with.
            previousState = it
        }
    }

    private fun monitorWarnings() = scope.launch {
        vm.showWarning.collect(ShowWarningCollector())
    }

    /**
     * The check runs on the Default dispatcher; only an unsupported provider switches to Main to
     * run the error block.
     */
    private fun validateProvider() = scope.launch {
        val valid = ClientTagQueryRunner.validateProvider(context.tagManager, providerName)

        if (!valid) {
            withContext(Dispatchers.Main, UnsupportedProviderErrorBlock(this@TagReportToolDialog))
        }
    }

    override fun createBannerPanel(): JComponent? {
        return null
    }

    override fun createContentPanel(): JComponent {
        return splitPane
    }

    private fun createLeftPanel(): JPanel {
        val panel = JPanel(MigLayout("fillx, gap 0, wrap 1"))

        val loadReportPanel = JPanel(MigLayout("fillx, ins 12")).apply {
            border = BorderFactory.createMatteBorder(1, 1, 0, 1, IgnitionLookAndFeel.Colors.Base500)

            val title = JLabel(BundleUtil.i18n("TagReportToolDialog.Action.LoadSavedReport"))
            add(title, "wrap")
            add(searchPanel, "growx")
        }

        val filtersContainerPanel = JPanel(MigLayout("fill, wrap 1, ins 0")).apply {
            border = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border)
            val filtersScrollPane = JScrollPane(SearchFiltersPanel(context, scope, vm)).apply {
                border = null
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            }
            add(filtersScrollPane, "grow, push")
        }

        panel.apply {
            add(loadReportPanel, "growx")
            add(filtersContainerPanel, "grow, push")
            add(searchActions, "growx")
        }

        return panel
    }

    private fun createRightPanel(): JPanel {
        // The results panel gets its own ClientTagQueryRunner rather than the one held by the view
        // model.
        return TagReportResultsPanel(
            scope,
            vm,
            ClientTagQueryRunner(context.tagManager),
        )
    }

    override fun createButtonPanel(): ButtonPanel {
        return ButtonPanel()
    }

    override fun dispose() {
        // Cancelling the scope after disposal stops the collectors, so previousState stops
        // updating once the dialog is closed.
        super.dispose()
        scope.cancel()
    }

    companion object {
        /**
         * Starting point when nothing has been remembered: an empty query with Path, TagType and
         * Quality columns.
         */
        val defaultState = InitialState(
            query = TagQuery.newBuilder().build(),
            columns = listOf(
                PropertyQueryCategory.Item(WellKnownTagProps.Path),
                PropertyQueryCategory.Item(WellKnownTagProps.TagType),
                PropertyQueryCategory.Item(WellKnownTagProps.Quality),
            ).map { it.asColumnConfig("", true, null) },
            startSearch = false,
        )
        private var previousState: InitialState? = null

        fun show(
            context: DesignerContext,
            provider: String,
            state: InitialState? = null,
        ) {
            // Precedence is explicit state, then the last remembered state, then the default; a
            // first call with no state therefore gets defaultState.
            val initialState = state ?: previousState ?: defaultState

            TagReportToolDialog(
                context,
                provider,
                initialState,
            ).apply {
                // The provider name is appended in brackets, so provider "default" gives a title
                // ending in " [default]".
                title = BundleUtil.get().getStringLenient("TagReportToolDialog.Title") + " [$provider]"
                isVisible = true
            }
        }
    }

    /**
     * Snapshot of the query, result columns and whether to start searching immediately.
     */
    data class InitialState(
        val query: TagQuery,
        val columns: List<TagReportColumnConfig>,
        val startSearch: Boolean,
    )
}
