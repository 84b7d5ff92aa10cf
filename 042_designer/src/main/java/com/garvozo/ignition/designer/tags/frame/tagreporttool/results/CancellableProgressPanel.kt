package com.garvozo.ignition.designer.tags.frame.tagreporttool.results

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.common.tags.query.AbstractTagQueryRunner
import com.garvozo.ignition.common.BundleUtil
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.miginfocom.swing.MigLayout

/**
 * Shows the progress panel in a standalone frame, fed by a flow that reports a start and then idles.
 */
private fun main() {
    IgnitionLookAndFeel.init()

    // The same scope runs the panel's collection and is cancelled by the panel's cancel callback,
    // so cancelling stops the flow.
    val scope = CoroutineScope(Dispatchers.Default)

    // Emits Started once, then idles about 50 seconds (101 delays of 500 ms) so the panel stays in
    // its running state.
    val statusFlow = flow {
        emit(AbstractTagQueryRunner.Status.Started)

        (0..100).forEach {
            delay(500)
        }
    }

    val panel = CancellableProgressPanel(scope, statusFlow) {
        scope.cancel()
    }

    JFrame().apply {
        contentPane.add(panel)
        pack()
        isVisible = true
    }
}

/**
 * Shows the progress of a query run by the status it reports: a running bar with a cancel button
 * while the run goes on, and the outcome when it ends. [onCancel] runs when the user cancels.
 */
class CancellableProgressPanel(
    scope: CoroutineScope,
    statusFlow: Flow<AbstractTagQueryRunner.Status>,
    onCancel: () -> Unit,
) : JPanel(MigLayout("ins 4 8 4 8, fillx, hidemode 3")) {

    private val label = JLabel(" ")

    private val progressBar = JProgressBar().apply { isIndeterminate = true }

    private val cancelButton = JButton(BundleUtil.i18n("words.cancel")).apply {
        addActionListener {
            isEnabled = false
            onCancel()
        }
    }

    init {
        add(label, "growx, pushx")
        add(progressBar, "w 150!")
        add(cancelButton)
        show(null)

        scope.launch {
            statusFlow.collect { status ->
                withContext(Dispatchers.Main) { show(status) }
            }
        }
    }

    private fun show(status: AbstractTagQueryRunner.Status?) {
        val running = status == AbstractTagQueryRunner.Status.Started || status == AbstractTagQueryRunner.Status.Running
        progressBar.isVisible = running
        cancelButton.isVisible = running
        cancelButton.isEnabled = running
        label.text = status?.let { BundleUtil.i18n("TagReportToolDialog.Results.Status.${it.name}") } ?: " "
    }
}
