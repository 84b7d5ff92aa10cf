package com.garvozo.ignition.designer.tags.frame.tagreporttool.results

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.common.tags.query.AbstractTagQueryRunner
import javax.swing.JFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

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
