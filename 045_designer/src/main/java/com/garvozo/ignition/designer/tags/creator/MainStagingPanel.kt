/*
 * Hosts the tag creator's main view: a banner header, and a split pane with browsing and import
 * actions on the left and the staging view plus an import details box on the right.
 * setBrowseStrategy ends any earlier session, builds a new session and strategy, swaps their
 * panels into the layout and starts watcher coroutines under a fresh supervisor job. The current
 * strategy is published through a shared flow that replays the latest value, which the browse
 * panel, stagingTree and commit read. Cancelling the supervisor, by discard or the next
 * setBrowseStrategy, stops the watchers and launches the session close.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.gui.HeaderLabel
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.TagCreatorUtil.SessionInfo
import com.garvozo.ignition.common.TagCreatorUtil.StagedDetails
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.designer.gui.StandardBannerPanel
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.getSelectedPanel
import com.garvozo.ignition.designer.tags.tree.StagingTree
import com.jidesoft.swing.JideSplitPane
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import net.miginfocom.swing.MigLayout

class MainStagingPanel(val dialog: TagCreatorDialog) : JPanel(MigLayout("ins 0, fill")) {

    /**
     * Each session scope is this scope's context combined with its own supervisor; the session
     * close is launched here because the session scope is already cancelled by then.
     */
    internal val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Null until the first setBrowseStrategy; cancelling it ends every coroutine launched into
     * that session's scope.
     */
    private var sessionSupervisor: Job? = null
    /**
     * A replay of one lets late collectors and commit get the latest strategy at once.
     */
    private val browseStrategy = MutableSharedFlow<BrowsePanelStrategy<*>>(replay = 1)

    private val headerPanel = StandardBannerPanel(BundleUtil.i18n("Designer.Panels.TagCreator.Title"), "").apply {
        // A one-pixel bottom line separates the banner from the split pane; the empty border pads
        // the text.
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500),
            BorderFactory.createEmptyBorder(8, 8, 7, 8)
        )
    }

    private val browsePanel = ExportableBrowsePanel(scope, browseStrategy)

    /**
     * Display the tag provider being targeted by the import.
     */
    internal val providerLabel = HeaderLabel("")

    /**
     * Import actions a particular creator view may choose to support.
     */
    private val importActions = JPanel(MigLayout("ins 0, fill"))

    private val leftPaneContent = JPanel(MigLayout("ins 0, fill")).apply {
        add(browsePanel, "push, grow")
        add(importActions, "ay 50%, gapright 4")
    }

    internal val leftPane = JPanel(MigLayout("ins 0, fill")).apply {
        add(leftPaneContent, "push, grow")
    }

    /**
     * Area allocated for the staging panel from each respective [BrowsePanelStrategy].
     */
    private val rightPane = JPanel(MigLayout("ins 0, fill")).apply {
        // The provider label is always child 0 here; setRightPane relies on that to find the
        // staging component at index 1.
        add(providerLabel, "wrap")
    }

    private val splitPane = JideSplitPane().apply {
        addPane(leftPane)
        addPane(rightPane)
        setProportionalLayout(true)
        // The left pane takes 40% of the width and the right pane the rest.
        setProportions(doubleArrayOf(0.40))
        setShowGripper(true)
    }

    var session: TagCreatorSession? = null

    /**
     * Emits null when the current strategy has no staging panel.
     */
    val stagingTree: Flow<StagingTree?> = browseStrategy
        .map { it.stagingPanel?.stagingTree }

    init {
        add(headerPanel, "hmin pref, growx, wrap")
        add(splitPane, "gap 18 18 10 10, push, grow")
    }

    @Suppress("UNCHECKED_CAST")
    fun setBrowseStrategy(
        createStrategy: (ctx: TagCreatorSession) -> BrowsePanelStrategy<*>,
        providerName: String,
        sessionInfo: SessionInfo
    ): BrowsePanelStrategy<*> = runBlocking {
        // Cancelling the old supervisor stops its watchers and fires its completion handler, which
        // launches the close of the previous session.
        sessionSupervisor?.cancel()

        // A failing watcher under this supervisor does not cancel its sibling watchers.
        val supervisor = SupervisorJob()
        val sessionScope = scope + supervisor

        val frame = dialog.frame
        val tagCreator = TagCreatorSession(
            scope = sessionScope,
            context = frame.context as DesignerContext,
            selectedPanel = frame.getSelectedPanel(),
            provider = providerName,
            info = sessionInfo
        )

        val strategy = createStrategy(tagCreator)

        updateHeader(strategy)

        val stagingComponent = JPanel(MigLayout("ins 0, fill"))
        val importDetailsPanel = ImportActionPanel()

        // A strategy without a staging panel leaves only the import details box.
        strategy.stagingPanel?.let { stagingComponent.add(it, "grow, push, wrap") }
        stagingComponent.add(importDetailsPanel, "growx")

        setRightPane(stagingComponent)

        importActions.apply {
            // Clearing first keeps actions from an earlier strategy from piling up.
            removeAll()
            strategy.importActions.forEach { action ->
                add(action, "wrap")
            }
        }

        revalidate()

        // Browse title, node edits, collision policy, staged details and staging description are
        // each followed in their own coroutine of the session scope.
        sessionScope.launch(block = BrowseTitleWatcher(strategy, this@MainStagingPanel))
        sessionScope.launch(block = EditNodeWatcher(strategy, this@MainStagingPanel))
        sessionScope.launch(block = CollisionPolicyWatcher(importDetailsPanel, tagCreator, strategy))
        sessionScope.launch(block = StagedDetailsWatcher(tagCreator, importDetailsPanel, sessionInfo, this@MainStagingPanel))
        sessionScope.launch(block = StagingDescriptionWatcher(strategy, this@MainStagingPanel))

        // This runs on any completion of the supervisor, whether from discard or from a later
        // setBrowseStrategy, so the server-side session is ended in both paths. The session scope
        // is cancelled by then, so the outer scope runs it.
        supervisor.invokeOnCompletion {
            scope.launch(block = CloseSessionBlock(tagCreator))
        }

        // Stored only once the watchers and close handler exist, so the next cancel reaches a
        // fully wired session.
        sessionSupervisor = supervisor

        // emit is a suspend call, which is why the body runs inside runBlocking and blocks the
        // calling thread until the strategy is published.
        browseStrategy.emit(strategy)
        session = tagCreator

        return@runBlocking strategy
    }

    /**
     * Replaces any existing staging component in the right pane.
     */
    private fun setRightPane(component: JComponent) {
        // A count of 2 means a previous staging component sits at index 1; on the first call only
        // the label is present.
        if (rightPane.componentCount == 2) {
            rightPane.remove(1)
        }
        rightPane.add(component, "push, grow")
    }

    /**
     * Runs BrowseHeaderUpdater on the main dispatcher, so background watchers can call it.
     */
    internal suspend fun setBrowseHeader(text: String?) = withContext(Dispatchers.Main, BrowseHeaderUpdater(text, this))

    private fun updateHeader(strategy: BrowsePanelStrategy<*>) {
        headerPanel.setTitle(strategy.creatorTitle)
        headerPanel.setSubtitle(strategy.creatorSubtitle)
    }

    fun commit(refresh: Boolean = true, onSuccess: (() -> Unit)? = null) = runBlocking {
        // Takes the replayed, most recent strategy and returns what its commit returns.
        return@runBlocking browseStrategy.firstOrNull()?.commit(refresh, onSuccess)
    }

    fun discard() = runBlocking {
        // Only the session is ended; the layout and the session field stay as they are.
        sessionSupervisor?.cancel()
    }

    class ImportActionPanel : JPanel(MigLayout("ins 8, fill, nogrid")) {
        /**
         * mapOf keeps insertion order, so the combo lists Overwrite then Ignore and the first key
         * is the default.
         */
        internal val collisionMap = mapOf(
            "Overwrite" to CollisionPolicy.Overwrite,
            "Ignore"    to CollisionPolicy.Ignore
        )

        internal val _collisionPolicy = MutableStateFlow(collisionMap.keys.first())
        val collisionPolicy: Flow<CollisionPolicy> = _collisionPolicy
            .map { collisionMap[it]!! }

        init {
            setBorder(
                BorderFactory.createMatteBorder(
                    1, 1, 1, 1,
                    IgnitionLookAndFeel.Colors.Base500
                )
            )

            addTitle()
        }
        
        /**
         * Rebuilds the box from scratch on the main thread, so repeated calls never stack rows.
         */
        suspend fun setDetails(info: SessionInfo, details: StagedDetails) = withContext(Dispatchers.Main) {
            removeAll()
            
            addTitle()

            // Tag and UDT collisions share one row and one policy; 2 tag and 1 UDT collision show
            // 3.
            val collisionCount = details.tagCollisionCount + details.udtCollisionCount
            if (collisionCount > 0L) {
                addCollisions(collisionCount)
            }

            // Rows follow the session info counts, so a tag row appears with a staged count of 0
            // whenever the session has tags.
            if (info.tagCount > 0L) {
                addCountLabel("Tag", details.stagedTagCount)
            }

            if (info.udtCount > 0L) {
                addCountLabel("UDT", details.stagedUdtCount)
            }

            revalidate()
        }

        private fun addTitle() {
            add(JLabel("Import Details").apply {
                font = Font("Dialog", Font.BOLD, 12)
            }, "wrap")
        }

        private fun addCollisions(count: Long) {
            val collisionCombo = JComboBox(collisionMap.keys.toTypedArray())
            // Preselecting the current value keeps the user's choice across rebuilds in
            // setDetails.
            collisionCombo.selectedItem = _collisionPolicy.value

            collisionCombo.addActionListener { event ->
                val comboBox = event.source as JComboBox<*>

                val selectedOption = comboBox.selectedItem as String
                // Selecting the same option again does not notify collectors, since a StateFlow
                // skips equal values.
                runBlocking {
                    _collisionPolicy.emit(selectedOption)
                }
            }

            add(JLabel(count.toString()))
            add(JLabel("collision(s) detected. Set collision action to:"))
            add(collisionCombo)
            add(JLabel(VectorIcons.get("warning").setColor(IgnitionLookAndFeel.Colors.IconWarning)), "wrap")
        }

        private fun addCountLabel(type: String, count: Long) {
            // Bold count first, then the localized label with the type filled in.
            add(JLabel(count.toString()).apply {
                font = Font("Dialog", Font.BOLD, 12)
            })
            add(
                JLabel(BundleUtil.i18n("Designer.Panels.TagCreator.Import.Count", type)),
                "wrap, growx, pushx"
            )
        }
    }

}
