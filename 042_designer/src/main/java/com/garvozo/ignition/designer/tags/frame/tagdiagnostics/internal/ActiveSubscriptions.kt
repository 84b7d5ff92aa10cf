/*
 * Shows the active tag references found for one tag path: a header, a location tree, a
 * subscription table and a raw-details sidebar. `query()` first calls `beforeRefresh()` on each
 * registered `ReferenceQueryListener` and clears the location renderer cache. It then fetches the
 * references on a `SwingWorker` and passes the result to each listener's `afterRefresh()`.
 * Selecting nodes in the tree rebuilds the table from the selected references, sorted by location
 * label. The raw-details visibility is held in a companion field, so every instance shares it.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.model.DesignerContext

import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.SwingWorker

import net.miginfocom.swing.MigLayout

class ActiveSubscriptions(
    private val context: DesignerContext,
    private val path: TagPath,
) : JPanel(MigLayout("ins 8, gap 5, fill, hidemode 3")), TagReferencePanel {

    private val header = JPanel(MigLayout("ins 8, wrap 1")).apply {
        add(
            JLabel("TagDiagnostics.Tab.ActiveSubscriptions.Title".i18n).apply {
                font = font.deriveFont(16f)
                foreground = IgnitionLookAndFeel.Colors.Base800
            }
        )
        add(
            JLabel("TagDiagnostics.Tab.ActiveSubscriptions.Desc".i18n),
            "pushx, growx"
        )
    }

    /**
     * The tree panel receives `query` as a callback, so it can start a fresh fetch itself.
     */
    private val treePanel: LocationTreePanel =
        LocationTreePanel(context, this::query)
    private val tablePanel: SubscriptionTablePanel = SubscriptionTablePanel(context)
    private val rawDetails: RawDetailsSidebar = RawDetailsSidebar()

    /**
     * The initial value comes from the shared companion field, so a new panel opens with whatever
     * visibility any instance last chose. The setter also shows or hides the sidebar and writes
     * the value back to that field.
     */
    override var showRawDetails = persistentRawDetails
        set(value) {
            field = value
            rawDetails.isVisible = value
            persistentRawDetails = value
        }


    init {
        // Both listeners are registered before `query()` below, so they receive the first refresh.
        // `tablePanel` is not registered; it changes only through tree selection.
        listenerList.add(ReferenceQueryListener::class.java, treePanel)
        listenerList.add(ReferenceQueryListener::class.java, rawDetails)

        // A property initializer does not run the setter, so the initial visibility has to be
        // applied here.
        rawDetails.isVisible = showRawDetails

        query()

        // Each selection replaces the table model with a new one. For example, three selected
        // references appear as three rows ordered by location label, the count reads 3, and row 0
        // is selected. An empty selection leaves the table empty with no row selected.
        treePanel.tree.addSelectionListener { filteredData ->
            val sortedList = filteredData
                .sortedWith(SubscriptionsTableColumns.Location.comparator(context))

            tablePanel.treeTable.treeTableModel = SubscriptionTreeTableModel(sortedList)
            tablePanel.countLabel.setCount(sortedList.size)

            if (sortedList.isNotEmpty()) {
                tablePanel.treeTable.addRowSelectionInterval(0, 0)
            }
        }

        add(header, "north")
        add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, tablePanel), "push, grow")
        add(rawDetails, "east, w 30%")
    }

    fun query() {
        // `beforeRefresh()` runs synchronously on the calling thread, before the background fetch
        // starts.
        val listeners = listenerList.getListeners(ReferenceQueryListener::class.java)
        listeners.forEach { it.beforeRefresh() }

        // clear cached location renderers before reloading the references
        LocationRendererImpl.locationCache.invalidateAll()

        val worker = object : SwingWorker<List<TagReference>, Unit>() {
            override fun doInBackground(): List<TagReference> {
                val query = TagReferenceQuery(path, true, 0L)

                return try {
                    val results = context.tagManager.getTagReferences(query).results
                    // A null result set is treated the same as no references.
                    results?.toList() ?: emptyList()
                } catch (e: Exception) {
                    // A failure is reported and turned into an empty list. Because of this,
                    // `done()` still reaches every listener, and `get()` does not throw for query
                    // errors.
                    ErrorUtil.showError("Query for tag references failed", e)
                    emptyList()
                }
            }

            // `done()` runs on the Swing event thread after `doInBackground()` has finished, so
            // `get()` returns at once.
            override fun done() {
                val references = get()
                val listeners = listenerList.getListeners(ReferenceQueryListener::class.java)
                listeners.forEach { it.afterRefresh(references) }
            }
        }

        worker.execute()
    }

    override fun onTabSelected() {
        treePanel.updateActionState()
    }

    companion object {
        /**
         * This field is shared by every `ActiveSubscriptions` in the JVM and starts from
         * `RawDetailsSidebar.isDebug`.
         */
        private var persistentRawDetails: Boolean = RawDetailsSidebar.isDebug
    }
}
