/*
 * Dockable designer panel for browsing tags: initialize binds it to a designer context, builds a
 * toolbar above a tabbed tag panel, and registers workspace, docking-frame, gateway-session and
 * project-resource listeners. Provider properties are loaded asynchronously on the Swing
 * dispatcher into providerProps, and only after that load finishes is a FrameEvent posted on the
 * frame's EventBus. Reconnection, the refresh action and explicit refresh calls all reload
 * providers this way. Switching into or out of the Vision workspace posts a VisionProviderChange
 * event.
 */
package com.garvozo.ignition.designer.tags.frame

import com.google.common.eventbus.EventBus
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager
import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.common.TagCreatorUtil
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.common.util.LoggerEx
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

class TagBrowserFrame(val designer: IgnitionDesigner) :
    DockableFrame(
        "Tag Browser",
        IconUtil.getRootIcon("tags/tag.png"),
    ),
    EditHandlingFrame,
    RemoteTagActionConsumer,
    WorkspaceManager.WorkspaceNavigationListener {

    companion object {
        const val DOCKING_KEY = "Tag Browser"

        /**
         * Workspace key of the Vision windows workspace.
         */
        private const val VISION_WORKSPACE_KEY = "windows"
    }

    /**
     * Proxy whose inner context is swapped by initialize, so objects built with it here, such as
     * the action handler and provider listener, follow the current context.
     */
    val context = DesignerContextProxy()

    private val log = LoggerEx.newBuilder().build(javaClass)

    private var mainPanel: JPanel? = null
    lateinit var toolbar: TagToolbar
    lateinit var tabbedPanel: TagTabbedPanel
    val eventBus = EventBus()

    val actions = TagActions(this)

    /**
     * All providers currently available, keyed by provider source name.
     */
    internal var providerProps: Map<String, TagProviderProps> = emptyMap()

    /**
     * Recomputed from providerProps on each read, so it reflects the latest completed load; it is
     * empty until the first load finishes.
     */
    internal val providers: Set<String>
        get() = providerProps.keys

    internal val actionHandler = TagEditActionHandler(context)

    private val globalPropsListener = DefaultProviderListener(context, eventBus)

    fun initialize(context: DesignerContext) {
        // unsubscribe from existing context if necessary
        designer.workspace.removeNavigationListener(this)
        this@TagBrowserFrame.removeDockableFrameListener(frameListener)
        GatewayConnectionManager.getInstance().removePropertyChangeListener(sessionListener)
        // This still reads the previous context, so it must come before the proxy is repointed
        // below.
        this.context.context?.project?.removeResourceListener(globalPropsListener)

        // clean up state from existing context
        if (this.context.context != null && this.context.context != context) {
            // Old panels are disposed only when switching to a different context; on the first
            // call the context is null, which short-circuits before the uninitialized lateinit
            // panels are touched.
            tabbedPanel.dispose()
            toolbar.dispose()
        }

        this.context.context = context

        // create main panel for frame
        val panel = JPanel(BorderLayout())

        // create toolbar
        val toolbar = TagToolbar(this)
        panel.add(toolbar, BorderLayout.NORTH)
        this.toolbar = toolbar

        // create tab container
        val tabbedPanel = TagTabbedPanel(this)
        panel.add(tabbedPanel, BorderLayout.CENTER)
        this.tabbedPanel = tabbedPanel

        // add to frame
        contentPane = panel
        this.mainPanel = panel

        // The edit handler and actions start out on the tag panel of the new tabbed container.
        actionHandler.currentPanel = tabbedPanel.tagPanel
        actions.onPanelChange(tabbedPanel.tagPanel)

        // add listeners
        designer.workspace.addNavigationListener(this)
        this@TagBrowserFrame.addDockableFrameListener(frameListener)
        GatewayConnectionManager.getInstance().addPropertyChangeListener(sessionListener)

        context.project?.addResourceListener(globalPropsListener)

        // ContextChange is posted only after providerProps has been replaced, so handlers see the
        // new context's providers.
        getProviders().invokeOnCompletion {
            eventBus.post(FrameEvent.ContextChange())
        }
    }

    /**
     * Built on first use, so the dialog exists only once the tag creator is opened.
     */
    private val tagCreatorDialog: TagCreatorDialog by lazy {
        TagCreatorDialog(this)
    }

    fun openTagCreator(
        createStrategy: (TagCreatorSession) -> BrowsePanelStrategy<*>,
        sessionInfo: TagCreatorUtil.SessionInfo,
    ) {
        tagCreatorDialog.showCreator(createStrategy, sessionInfo)
    }

    /**
     * Reloads all providers when the gateway connection and session become usable again.
     */
    private val sessionListener = SessionRefreshListener(this)

    /**
     * Launches on the Swing dispatcher and replaces providerProps, keyed by each provider's source
     * name; for example, sources "default" and "system" yield those two keys. With duplicate
     * sources, associateBy keeps the last one. Any exception leaves an empty map rather than the
     * old one.
     */
    fun getProviders(): Job = CoroutineScope(Dispatchers.Swing).launch {
        providerProps = try {
            context.tagManager.providerProperties.associateBy { p -> p.path.source }
        } catch (e: Exception) {
            log.debug("Error retrieving providers", e)
            mutableMapOf()
        }
    }

    /**
     * Reload providers from the current context and then send a refresh to panels
     */
    fun refresh(expandPaths: List<TagPath>) {
        // Callers get no Job back; the Refresh event carrying expandPaths follows the provider
        // reload.
        getProviders().invokeOnCompletion {
            eventBus.post(FrameEvent.Refresh(expandPaths))
        }
    }

    fun selectNodeAtPath(path: TagPath) {
        tabbedPanel.selectNodeAtPath(path)
    }

    /*
     * [EditHandlingFrame]
     */

    override fun getEditActionHandler(): EditActionHandler = actionHandler

    /*
     * [RemoteTagActionConsumer]
     */

    override fun addTagPopupMenuAction(action: BaseAction?, index: Int) = tabbedPanel.addToPopup(action, index)
    override fun addTagPopupMenuComponent(c: Component?, index: Int) = tabbedPanel.addToPopup(c, index)
    fun addOnTagSelectedListener(listener: OnTagSelectedListener) {
        actionHandler.tagSelectedListeners.add(listener)
    }

    fun removeOnTagSelectedListener(listener: OnTagSelectedListener) {
        actionHandler.tagSelectedListeners.remove(listener)
    }

    /*
     * [WorkspaceNavigationListener] and Vision workspace awareness
     */

    private val frameListener = FrameListener(this)

    init {
        defaultEscapeAction = 1
    }

    /**
     * Both branches yield Unit, so the expression body is typed as Unit; only the Vision "windows"
     * key posts an event, false on leaving.
     */
    override fun workspaceDeactivated(key: String?) =
        if (VISION_WORKSPACE_KEY == key) {
            eventBus.post(FrameEvent.VisionProviderChange(false))
        } else {
            Unit
        }

    /**
     * Entering the Vision workspace posts true.
     */
    override fun workspaceActivated(key: String?) =
        if (VISION_WORKSPACE_KEY == key) {
            eventBus.post(FrameEvent.VisionProviderChange(true))
        } else {
            Unit
        }
}
