/*
 * Lists the tag references recorded for one tag path in a Swing panel with a location tree, a
 * reference table and a raw-details sidebar. Every refresh goes through query(), which tells the
 * registered ReferenceQueryListeners before and after it fetches references on a background
 * SwingWorker. The tree panel and the sidebar are those listeners, while the table is filled from
 * the tree's selection instead. When the result quality is Error_Exception, the content is
 * replaced by a disabled message that has its own refresh button. The clear action deletes the
 * stored references and then runs query() again.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.BrowserLauncher
import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.client.util.gui.JideToolbarButton
import com.garvozo.ignition.common.browsing.Results
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.ext.emptyBorder
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.model.DesignerContext
import net.miginfocom.swing.MigLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.SwingConstants
import javax.swing.SwingWorker

private typealias QueryResults = Results<TagReference>

class ReferenceLog(
    private val context: DesignerContext,
    private val path: TagPath
) : JPanel(MigLayout("ins 8, gap 5, fill, hidemode 3")), TagReferencePanel {

    private val clearAction = BaseAction.create(
        "TagDiagnostics.Tab.ReferenceLog.Actions.Clear",
        VectorIcons.get("clear-erase")
    ) {
        if (ErrorUtil.showConfirm("TagDiagnostics.Tab.ReferenceLog.Actions.Clear.Confirmation".i18n(path), "words.confirm".i18n) == true) {
            // The deletion runs off the event thread. done() runs on the event thread and ignores
            // the returned QualityCode, so the view is refreshed whether or not the delete
            // succeeded.
            object : SwingWorker<QualityCode, Unit>() {
                override fun doInBackground(): QualityCode {
                    // The time range runs from 0 up to the current time, so it covers every
                    // reference recorded before the click.
                    return context.tagManager.deleteTagReferences(path, 0L, System.currentTimeMillis())
                }

                override fun done() {
                    query()
                }
            }.execute()
        }
    }

    private val header: JPanel = JPanel(MigLayout("ins 8, flowy")).apply {
        val title = JLabel("TagDiagnostics.Tab.ReferenceLog.Title".i18n)
        title.font = title.font.deriveFont(16f)
        title.foreground = IgnitionLookAndFeel.Colors.Base800

        add(title, "split")
        add(JLabel("TagDiagnostics.Tab.ReferenceLog.Desc".i18n), "pushx, growx, wrap")
        add(JButton(clearAction).apply {
            hideActionText = true
            border = emptyBorder(4)
        })
    }

    private val treePanel = LocationTreePanel(context, this::query)

    private val tablePanel = ReferenceTablePanel(context)

    private val rawDetails = RawDetailsSidebar()

    private val primaryContentPane: JSplitPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, tablePanel)

    private val disabledContentPanel: JPanel = JPanel(MigLayout("ins 0, gap 15, wrap 1", "fill")).apply {
        val title = JLabel("TagDiagnostics.Tab.ReferenceLog.Disabled.Title".i18n, SwingConstants.CENTER).apply {
            foreground = IgnitionLookAndFeel.Colors.Base800
            font = font.deriveFont(16f)
        }
        val desc = JLabel("TagDiagnostics.Tab.ReferenceLog.Disabled.Desc".i18n).apply {
            foreground = IgnitionLookAndFeel.Colors.Base800
        }
        val learnMore = JButton("Designer.Actions.LearnMore".i18n, VectorIcons.get("book")).apply {
            foreground = IgnitionLookAndFeel.Colors.Base800
            font = font.deriveFont(16f)
            addActionListener {
                BrowserLauncher.openURL("https://links.product-docs.example/83-tag-reference")
            }
        }
        // This calls the same query() as the main view, so a refresh that succeeds hides this
        // panel again through showDisabledPanel.
        val refresh = JButton(BaseAction.create("Actions.Refresh", JideToolbarButton.REFRESH_ICON, ::query)).apply {
            foreground = IgnitionLookAndFeel.Colors.Base800
            font = font.deriveFont(16f)
        }

        add(title)
        add(desc)
        add(learnMore, "split, sgx")
        add(refresh, "sgx")
    }

    // The starting value comes from the companion field, so each new panel opens with the last
    // choice made in any instance.
    private var showRawDetailsValue = persistentRawDetails
        set(value) {
            // The event is fired before field changes, so listeners receive the old value and the
            // new value.
            firePropertyChange("showRawDetails", field, value)
            field = value
            rawDetails.isVisible = value
            persistentRawDetails = value
        }

    private var showDisabledPanel = false
        set(value) {
            field = value
            clearAction.isEnabled = !value
            primaryContentPane.isVisible = !value
            disabledContentPanel.isVisible = value
            // This goes through the public setter, so hiding the sidebar also fires the property
            // change and is persisted.
            if (value) showRawDetails = false
        }

    init {
        // Both listeners are added before the first query() call, so they receive the initial
        // beforeRefresh and afterRefresh.
        listenerList.add(ReferenceQueryListener::class.java, treePanel)
        listenerList.add(ReferenceQueryListener::class.java, rawDetails)

        rawDetails.isVisible = showRawDetailsValue

        query()

        treePanel.tree.addSelectionListener {
            // The table only shows the references currently selected in the tree. When the
            // selection is not empty, its first row is selected so that there is always a current
            // row.
            tablePanel.data = it
            if (it.isNotEmpty()) {
                tablePanel.table.addRowSelectionInterval(0, 0)
            }
        }

        add(header, "north")
        add(primaryContentPane, "push, grow")
        add(disabledContentPanel, "align center center")
        add(rawDetails, "east, w 30%")
    }

    private fun query() {
        listenerList.getListeners(ReferenceQueryListener::class.java).forEach {
            it.beforeRefresh()
        }
        // Drop cached locations before querying again
        LocationRendererImpl.locationCache.invalidateAll()
        object : SwingWorker<QueryResults, Unit>() {
            override fun doInBackground(): QueryResults {
                val query = TagReferenceQuery(path, false, 0L)

                // A thrown exception becomes an empty result. That result's quality is presumably
                // not Error_Exception, so the main view stays visible with no rows.
                return try {
                    context.tagManager.getTagReferences(query)
                } catch (e: Exception) {
                    ErrorUtil.showError("Query for tag references failed", e)
                    Results.of(emptyList<TagReference>())
                }
            }

            override fun done() {
                val results = get()

                // Only Error_Exception switches to the disabled panel. In that case the listeners
                // get no afterRefresh for this round.
                if (results.resultQuality.`is`(QualityCode.Error_Exception)) {
                    showDisabledPanel = true
                } else {
                    showDisabledPanel = false
                    // A null result list becomes empty, so afterRefresh always receives a non-null
                    // list.
                    val displayData: List<TagReference> = results.results?.toList() ?: emptyList()
                    listenerList.getListeners(ReferenceQueryListener::class.java).forEach {
                        it.afterRefresh(displayData)
                    }
                }
            }
        }.execute()
    }

    // Selecting the tab only updates the tree's action state. It does not query again.
    override fun onTabSelected() {
        treePanel.updateActionState()
    }

    // Reads and writes pass through showRawDetailsValue, so outside callers also trigger the
    // event, the sidebar visibility and the persisted value.
    override var showRawDetails: Boolean
        get() = showRawDetailsValue
        set(value) {
            showRawDetailsValue = value
        }

    companion object {
        // this should outlive the instance of this class. So, store it as a static property
        private var persistentRawDetails = RawDetailsSidebar.isDebug
    }
}
