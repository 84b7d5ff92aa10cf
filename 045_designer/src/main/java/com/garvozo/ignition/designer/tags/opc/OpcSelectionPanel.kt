/*
 * Lays out a header, an OPC browse panel and Add/Cancel buttons, and connects them through a
 * replaying shared flow of browse strategies. A subclass calls setProvider, which emits a strategy
 * wrapping the current node consumer. The browse panel reads that flow, and Add asks the latest
 * strategy to import the selection, which then reaches the consumer. Both buttons then complete
 * the coroutine supervisor and call the subclass hook.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.client.util.gui.HeaderLabel
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.TagCreatorUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode
import com.garvozo.ignition.designer.tags.creator.ExportableBrowsePanel
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import java.awt.event.ActionEvent
import java.util.function.Consumer
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.tree.TreeNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.plus
import net.miginfocom.swing.MigLayout

/**
 * Panel for browsing OPC nodes and handing the selected ones to [nodeConsumer].
 */
abstract class OpcSelectionPanel(
    var nodeConsumer: (List<TreeNode>) -> Unit,
) : JPanel(MigLayout()) {

    private val supervisor = SupervisorJob()
    /**
     * Shared with the browse panel and each session; the SupervisorJob keeps one failed child from
     * cancelling its siblings.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default) + supervisor

    /**
     * replay = 1 keeps the latest strategy, so collectors that start after setProvider, such as
     * the Add action, still receive it.
     */
    internal val _strategy: MutableSharedFlow<OpcBrowseStrategy> = MutableSharedFlow(replay = 1)

    protected val browsePanel = ExportableBrowsePanel(
        scope,
        _strategy,
    ).apply {
        border = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border, 1)
    }

    protected val addButton: JButton = JButton(
        object : BaseAction("Actions.Add") {
            override fun actionPerformed(e: ActionEvent?) {
                // Blocks the calling thread until a strategy is available, taking the replayed one
                // or waiting for the first emission, then imports the selection.
                runBlocking {
                    _strategy.firstOrNull()
                        ?.importSelected()
                }
                // Marks the scope's job complete; it finishes once its running children end.
                supervisor.complete()
                onAdd()
            }
        },
    )

    protected val cancelButton: JButton = JButton(
        object : BaseAction("Actions.Cancel") {
            override fun actionPerformed(e: ActionEvent?) {
                supervisor.complete()
                onCancel()
            }
        },
    )

    init {
        add(HeaderLabel(BundleUtil.i18n("Designer.Panels.TagCreator.ConnectedDevices.Title")), "wrap 5")
        add(browsePanel, "push, grow, wrap 10")
        add(addButton, "split, align right")
        add(cancelButton)
    }

    protected open fun onAdd() {
        // No-op by default
    }

    abstract fun onCancel()

    protected fun setProvider(context: DesignerContext, provider: String) {
        // Each call creates a new session and emits a new strategy, replacing the replayed one.
        val tcs =
            TagCreatorSession(scope, context, null, provider, TagCreatorUtil.SessionInfo("", 0L, 0L))

        scope.launch {
            // The consumer in place when the strategy is emitted receives the nodes
            val nodeConsumer = nodeConsumer
            _strategy.emit(
                value = OPCExportConsumerStrategy(
                    consumer = { it -> nodeConsumer(it) },
                    tagCreatorSession = tcs,
                ),
            )
        }
    }

    /**
     * Adapts the Consumer-based browse strategy to the panel's callback; the true flag is passed
     * straight to OpcBrowseStrategy.
     */
    class OPCExportConsumerStrategy(
        val consumer: Consumer<List<OPCTreeNode>>,
        tagCreatorSession: TagCreatorSession,
    ) : OpcBrowseStrategy(true, tagCreatorSession) {
        /**
         * Forwards the selected nodes to [consumer].
         *
         * @param t The selected nodes.
         */
        override fun accept(t: List<OPCTreeNode>) {
            consumer.accept(t)
        }
    }
}
