/*
 * A dockable designer frame for browsing tags. initialize binds it to a designer context, builds a
 * toolbar above a tabbed panel, and registers workspace, frame, gateway-session and
 * project-resource listeners, removing earlier registrations first. Provider properties load on
 * the Swing dispatcher into a map keyed by source. When loading completes, a ContextChange or
 * Refresh event goes out on the shared EventBus. Entering or leaving the "windows" workspace posts
 * a VisionProviderChange event, and tag-selection listeners and popup additions pass to the action
 * handler and tabbed panel.
 */
package com.garvozo.ignition.designer.tags.frame

import com.google.common.eventbus.EventBus
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager
import com.garvozo.ignition.client.gateway_interface.GatewayException
import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.common.TagCreatorUtil.SessionInfo
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.DesignerContextProxy
import com.garvozo.ignition.designer.EditHandlingFrame
import com.garvozo.ignition.designer.IgnitionDesigner
import com.garvozo.ignition.designer.WorkspaceManager
import com.garvozo.ignition.designer.gui.IconUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.model.EditActionHandler
import com.garvozo.ignition.designer.sqltags.dialog.OnTagSelectedListener
import com.garvozo.ignition.designer.tags.creator.BrowsePanelStrategy
import com.garvozo.ignition.designer.tags.creator.TagCreatorDialog
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.garvozo.ignition.designer.tags.frame.actions.TagActions
import com.garvozo.ignition.designer.tags.frame.actions.TagEditActionHandler
import com.jidesoft.docking.DockableFrame
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

class TagBrowserFrame(
    val designer: IgnitionDesigner
) : DockableFrame(DOCKING_KEY, IconUtil.getRootIcon("tags/tag.png")),
    EditHandlingFrame,
    RemoteTagActionConsumer,
    WorkspaceManager.WorkspaceNavigationListener {

    val context = DesignerContextProxy()

    private var mainPanel: JPanel? = null

    lateinit var toolbar: TagToolbar
    lateinit var tabbedPanel: TagTabbedPanel

    val eventBus = EventBus()

    internal var providerProps: Map<String, TagProviderProps> = emptyMap()
    /**
     * Read through the current map on each access, so it changes whenever getProviders replaces
     * providerProps.
     */
    internal val providers get() = providerProps.keys

    internal val actions = TagActions(this)
    internal val actionHandler = TagEditActionHandler(context)

    /**
     * Shares the frame's eventBus, so its events reach the same subscribers as the frame's own
     * posts.
     */
    private val globalPropsListener = DefaultProviderListener(context, eventBus)
    /**
     * Built on the first openTagCreator call, not when the frame is constructed.
     */
    private val tagCreatorDialog by lazy { TagCreatorDialog(this) }

    private val frameListener = FrameListener(this)
    private val sessionListener = SessionRefreshListener(this)

    init {
        setDefaultEscapeAction(1)
    }

    /**
     * Can be called more than once; each listener is removed before it is re-added, so it stays
     * registered only once. On the first call the proxy context is null, so the lateinit toolbar
     * and tabbedPanel are not read before assignment.
     */
    fun initialize(context: DesignerContext) {
        designer
            .workspace
            .removeNavigationListener(this)

        removeDockableFrameListener(frameListener)

        GatewayConnectionManager.getInstance()
            .removePropertyChangeListener(sessionListener)
        // Runs before the context is replaced, so the listener comes off the old project it was
        // added to.
        this.context.context?.project
            ?.removeProjectResourceListener(globalPropsListener)

        // Old panels are disposed only when switching from one non-null context to a different
        // one.
        if (this.context.context != null && this.context.context != context) {
            // Mutable context has been set, but the context we are changing to is different;
            // Therefore we are already initialized, but it's for another entirely different project.
            tabbedPanel.dispose()
            toolbar.dispose()
        }

        this.context.context = context

        // Build UI
        mainPanel = JPanel(BorderLayout()).also {
            toolbar = TagToolbar(this).also { tb ->
                it.add(tb, BorderLayout.NORTH)
            }
            tabbedPanel = TagTabbedPanel(this).also { tp ->
                it.add(tp, BorderLayout.CENTER)
            }
        }

        contentPane = mainPanel

        // Set up actions, listeners, etc.
        actionHandler.currentPanel = tabbedPanel.tagPanel
        actions.onPanelChange(tabbedPanel.tagPanel)

        designer
            .workspace
            .addNavigationListener(this)

        addDockableFrameListener(frameListener)

        GatewayConnectionManager.getInstance()
            .addPropertyChangeListener(sessionListener)

        context.project
            ?.addProjectResourceListener(globalPropsListener)

        // ContextChange is posted only after providerProps is updated, so subscribers read the new
        // provider map.
        getProviders().invokeOnCompletion {
            eventBus.post(FrameEvent.ContextChange())
        }
    }

    fun openTagCreator(createStrategy: TagCreatorSession.() -> BrowsePanelStrategy<*>, sessionInfo: SessionInfo) {
        tagCreatorDialog.showCreator(createStrategy, sessionInfo)
    }

    /**
     * Runs on the Swing dispatcher, so providerProps is assigned on the UI thread. If two
     * providers share a source, associateBy keeps the later one. A GatewayException leaves an
     * empty map, so providers becomes empty.
     */
    fun getProviders(): Job = GlobalScope.launch(Dispatchers.Swing) {
        val p = try {
            context
                .tagManager
                .providerProperties
                .associateBy { it.path.source }
        } catch (ge: GatewayException) {
            mutableMapOf<String, TagProviderProps>()
        }
        providerProps = p
    }

    fun refresh() {
        // Same ordering as initialize: Refresh fires only after the provider map is reloaded.
        getProviders().invokeOnCompletion {
            eventBus.post(FrameEvent.Refresh())
        }
    }

    override fun getEditActionHandler(): EditActionHandler {
        return actionHandler
    }

    override fun addTagPopupMenuAction(action: BaseAction?, index: Int) {
        tabbedPanel.addToPopup(action, index)
    }

    override fun addTagPopupMenuComponent(c: Component?, index: Int) {
        tabbedPanel.addToPopup(c, index)
    }

    fun addOnTagSelectedListener(listener: OnTagSelectedListener) {
        actionHandler.tagSelectedListeners
            .add(listener)
    }

    fun removeOnTagSelectedListener(listener: OnTagSelectedListener) {
        actionHandler.tagSelectedListeners
            .remove(listener)
    }

    override fun workspaceDeactivated(key: String?) {
        // Matches case-insensitively, and other workspace keys post nothing; activation sends
        // true, deactivation false.
        if ("windows".equals(key, ignoreCase = true)) {
            eventBus.post(FrameEvent.VisionProviderChange(false))
        }
    }

    override fun workspaceActivated(key: String?) {
        if ("windows".equals(key, ignoreCase = true)) {
            eventBus.post(FrameEvent.VisionProviderChange(true))
        }
    }
}
