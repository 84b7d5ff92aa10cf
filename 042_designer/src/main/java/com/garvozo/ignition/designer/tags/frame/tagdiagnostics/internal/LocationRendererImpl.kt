/*
 * Builds the display of one tag-reference Location once, in the constructor. The init block picks
 * a single rendering branch from the location's keys and its resource path. Each branch appends
 * path elements and sets an icon or label on the inherited LocationRenderingInfo state. render
 * later copies that state onto a JLabel for each paint. The companion keeps instances in a bounded
 * Guava cache keyed by Location, so the branch logic and module lookups run only once for each
 * cached location.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.model.ApplicationScope
import com.garvozo.ignition.common.resourcecollection.ResourceId
import com.garvozo.ignition.common.resourcecollection.ResourcePath
import com.garvozo.ignition.common.script.ScriptConfig
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation
import com.garvozo.ignition.designer.DesignerContextImpl
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.location.Location
import com.garvozo.ignition.designer.location.LocationRenderingInfo
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon
import java.awt.Cursor
import javax.swing.JLabel

/**
 * Renders a [Location] as a path of elements with an icon, label and tooltip.
 */
internal class LocationRendererImpl(
    private val context: DesignerContextImpl,
    private val location: Location,
) : LocationRenderingInfo() {

    /**
     * These values are derived once from the location's resource id; isPlatformLocation is true
     * only when the resource type's module id equals the fixed string compared here.
     */
    private val resourceId: ResourceId = location.resourceId()
    private val resourcePath: ResourcePath = resourceId.resourcePath
    private val resourceType = resourcePath.resourceType
    private val moduleId = resourceType.moduleId()
    private val isPlatformLocation = moduleId == "ignition"

    /**
     * Whether this is a tag location or not.
     */
    var isTag = false

    init {
        // A location is locatable only when its resource collection name equals the open project's
        // name; render uses this flag to choose the hand cursor over the default one.
        setLocatable(context.projectName == resourceId.resourceCollectionName)

        // Branch order matters: a "system" key wins even when the collection name is empty, so
        // only non-remote locations with an empty collection name are treated as global.
        when {
            // Since TagPaths don't include references to system names, this must be a remote tag
            location["system"] != null -> renderRemoteSystem()

            resourceId.resourceCollectionName.isEmpty() -> renderGlobalLocation()

            else -> {
                // The resource icon is set before the finer branches run, so the gateway-script,
                // client/designer and module-hook paths may replace it by calling setIcon again.
                setIcon(context.getResourceIcon(resourcePath))
                renderBasicProjectLocation()

                when {
                    isPlatformLocation -> {
                        // Among platform resources, only script-config resources and the client
                        // reference path get extra rendering; any other platform resource keeps
                        // just the basic project path.
                        if (resourceType == ScriptConfig.RESOURCE_TYPE) {
                            renderGatewayScripts()
                        } else if (resourcePath == TagReferenceLocation.CLIENT_REFERENCE_RESOURCE_PATH) {
                            renderClientOrDesigner()
                        }
                    }

                    else -> {
                        // When getModule returns null, no hook runs and the renderer keeps only
                        // the basic project path and the resource icon.
                        context.getModule(moduleId)?.updateLocationRenderer(this, location)
                    }
                }
            }
        }
    }

    private fun renderRemoteSystem() {
        // For example, a system value "north" yields the path Remote, north with the gateway icon.
        addPathElement(getI18n("TagDiagnostics.Labels.Remote"))
        addPathElement(location["system"])
        setIcon(VectorIcons.getInteractive("gateway"))
    }

    private fun renderGlobalLocation() {
        // The tag-system hook is consulted only when a "tag" key is present. The scope branch
        // below then adds the Designer or Client element; any other scope adds nothing.
        if (location.containsKey("tag")) {
            TagSystemHook.updateLocationRenderer(this, location)
        }

        location.scope.run {
            when {
                ApplicationScope.isDesigner(this) -> {
                    addPathElement(getI18n("TagDiagnostics.Nodes.Designer.Name"))
                    setIcon(LocationTreePanel.DESIGNER_ICON)
                }

                ApplicationScope.isClient(this) -> {
                    addPathElement(getI18n("TagDiagnostics.Nodes.Client.Name"))
                    setIcon(context.getModuleIcon("com.garvozo.vision"))
                }
            }
        }

        // A "function" entry adds the script word and then the function name, and its script icon
        // replaces any icon chosen by the scope branch above.
        location["function"]?.let { function ->
            addPathElement(getI18n("words.script"))
            setIcon(VectorIcons.getInteractive("script"))
            addPathElement(function)
        }

        addPathElement(location["property"])
    }

    /**
     * Adds the project, module (where not flattened), resource type and folder path elements.
     */
    private fun renderBasicProjectLocation() {
        // Every project path starts with the resource collection name.
        addPathElement(resourceId.resourceCollectionName)

        // For modules whose resources aren't flattened, add the module display name
        if (moduleId in MODULES_NOT_TO_FLATTEN) {
            // The installed module's display name is preferred; otherwise the last dotted segment
            // of the id is used, e.g. "com.example.reports" becomes "reports".
            addPathElement(context.modules.find { it.id == moduleId }?.name ?: moduleId.substringAfterLast('.'))
        }
        // Display name of the resource type's root
        addPathElement(context.getResourceDisplayName(resourceType.rootPath()))
        // We don't want to display the non-specific folder paths
        if (!resourcePath.isResourceTypeFolder()) {
            // This is skipped when the resource path is the resource type's folder itself, so the
            // root display name already added is not repeated.
            resourcePath.folderPath.let(::addPathElement)
        }
    }

    /**
     * Renders client or designer reference locations in a user-friendly way, based on the location's
     * [ApplicationScope].
     */
    private fun renderClientOrDesigner() {
        // The scope comes from parsing the "scope" string entry, unlike renderGlobalLocation,
        // which reads location.scope; setLabel is used here instead of adding a path element.
        ApplicationScope.parseScope(location["scope"]).run {
            when {
                ApplicationScope.isDesigner(this) -> {
                    setIcon(
                        InteractiveSvgIcon.createIcon(
                            DesignerContextImpl::class.java,
                            "/images/svgicons/designer.svg",
                            false,
                        ),
                    )
                    setLabel(getI18n("TagDiagnostics.Nodes.Designer.Name"))
                }

                ApplicationScope.isClient(this) -> {
                    // If Vision is installed, use its icon. Otherwise, pick the tree node.
                    setIcon(context.getModuleIcon("com.garvozo.vision") ?: VectorIcons.getInteractive("tree-node"))
                    setLabel(getI18n("TagDiagnostics.Nodes.Client.Name"))
                }
            }
        }
    }

    /**
     * Renders gateway scripting info.
     */
    private fun renderGatewayScripts() {
        // This uses let rather than ?.let, so a missing function reaches the else branch as null.
        // Known names map to a localized label and icon, with startup and project-update sharing
        // one icon; unknown names are added as-is and keep the resource icon.
        location["function"].let { function ->
            when (function) {
                "startup" -> {
                    addPathElement(getI18n("GlobalScriptEditor.StartupScript.Name"))
                    setIcon(VectorIcons.getInteractive("scroll-run"))
                }

                "message-handler" -> {
                    addPathElement(getI18n("GlobalScriptEditor.MessageHandler.Name"))
                    setIcon(VectorIcons.getInteractive("mail-out"))
                }

                "tag-change" -> {
                    addPathElement(getI18n("GlobalScriptEditor.TagChange.Name"))
                    setIcon(VectorIcons.getInteractive("script-tag"))
                }

                "project-update" -> {
                    addPathElement(getI18n("GlobalScriptEditor.UpdateScript.Name"))
                    setIcon(VectorIcons.getInteractive("scroll-run"))
                }

                "shutdown" -> {
                    addPathElement(getI18n("GlobalScriptEditor.ShutdownScript.Name"))
                    setIcon(VectorIcons.getInteractive("scroll-stop"))
                }

                "scheduled-script" -> {
                    addPathElement(getI18n("GlobalScriptEditor.ScheduledScripts.Name"))
                    setIcon(VectorIcons.getInteractive("scheduled-scripts"))
                }

                "timer-script" -> {
                    addPathElement(getI18n("GlobalScriptEditor.TimerScripts.Name"))
                    setIcon(VectorIcons.getInteractive("scanclasses"))
                }

                else -> {
                    addPathElement(function)
                }
            }
        }

        // The script name follows the function label; for example, function "timer-script" with
        // script "poll" ends with Timer Scripts, poll.
        addPathElement(location["script"])
    }

    /**
     * Renders the resource icon and label.
     */
    internal fun render(target: JLabel, highlight: Boolean, focused: Boolean) {
        // Exceptions are caught and logged at info level so a failing location does not propagate
        // out of the Swing cell-rendering call.
        try {
            target.apply {
                text = label
                // The tree-node icon is the fallback when no branch set an icon; withState then
                // applies the highlight and focus state.
                icon = (this@LocationRendererImpl.icon ?: VectorIcons.getInteractive("tree-node")).withState(highlight, focused)
                toolTipText = tooltip ?: label
                cursor = Cursor.getPredefinedCursor(if (isLocatable) Cursor.HAND_CURSOR else Cursor.DEFAULT_CURSOR)
            }
        } catch (e: Exception) {
            log.infof("Uncaught exception in render method", e)
        }
    }

    companion object {

        /**
         * Holds at most 250 renderers, with Guava evicting entries beyond that; an evicted
         * location is rebuilt on its next request. The context is not part of the key, so a cached
         * renderer keeps the context it was first built with.
         */
        internal val locationCache: Cache<Location, LocationRendererImpl> = CacheBuilder.newBuilder()
            .maximumSize(250)
            .build()

        /**
         * Creates a cached renderer for the Location instance.
         */
        fun Location.getRenderer(context: DesignerContextImpl): LocationRendererImpl =
            locationCache.get(this) { LocationRendererImpl(context, this) }

        /**
         * The extension function and this function would both compile to getRenderer(Location,
         * DesignerContextImpl) on the JVM, so the rename avoids a signature clash and gives Java
         * callers a distinct name.
         */
        @JvmName("rendererFor")
        fun getRenderer(location: Location, context: DesignerContextImpl): LocationRendererImpl =
            location.getRenderer(context)
    }
}
