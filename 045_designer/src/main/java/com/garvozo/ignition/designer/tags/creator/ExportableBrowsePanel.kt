/*
 * Holds whichever browse panel the current tag-creator strategy supplies, and builds the small
 * arrow button that imports the selection. A coroutine started at construction maps each strategy
 * from the shared flow to its panel and swaps that panel in on the main dispatcher. commit passes
 * to the strategy the flow yields first and gives no success callback.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.BundleUtil
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.miginfocom.swing.MigLayout

/**
 * Shows the browse panel of the current strategy, swapping it out whenever the strategy flow emits a new one.
 */
class ExportableBrowsePanel(
    scope: CoroutineScope,
    private val strategy: SharedFlow<BrowsePanelStrategy<*>>,
) : JPanel(MigLayout("ins 0")) {

    init {
        scope.launch {
            strategy
                .map { it.browsePanel }
                .collect(::setBrowsePanel)
        }
    }

    internal suspend fun setBrowsePanel(panel: JPanel) {
        withContext(Dispatchers.Main) {
            // Removing every child first leaves exactly one browse panel in place, and revalidate
            // then has the layout pick up the swap.
            this@ExportableBrowsePanel.removeAll()
            this@ExportableBrowsePanel.minimumSize = Dimension(150, 100)
            add(panel, "push, grow")
            this@ExportableBrowsePanel.revalidate()
        }
    }

    suspend fun commit(refresh: Boolean) {
        // first() takes a replayed strategy if the shared flow holds one, and otherwise suspends
        // until the next emission.
        strategy.first().commit(refresh, null)
    }
}

fun createImportSelectedAction(onAction: () -> Unit): JComponent =
    object : javax.swing.AbstractAction(null, VectorIcons.get("arrow-right")) {
        override fun actionPerformed(e: java.awt.event.ActionEvent?) = onAction()
    }.toButton()
        .apply {
            toolTipText = BundleUtil.i18n("Actions.Add.Name")
            border = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border)
            // Minimum and preferred sizes are both set so the square button asks for 28 pixels
            // each way and is not squeezed smaller.
            val dimension = Dimension(28, 28)
            minimumSize = dimension
            preferredSize = dimension
        }
