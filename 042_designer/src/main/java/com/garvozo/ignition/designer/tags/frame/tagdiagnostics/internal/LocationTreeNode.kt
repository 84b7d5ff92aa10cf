/*
 * Defines the kinds of node in a tree that groups tag reference locations for tag diagnostics.
 * Each node supplies a string key, a filter that decides whether a TagReferenceLocation belongs
 * under that node, and a render step that fills a TreeCellRenderer's text, tooltip and icon for
 * the current selection, focus and expansion state. Singleton objects stand for the fixed
 * designer, client and remote groupings. Data classes carry the project, module, provider, tag,
 * folder or resource they stand for, so two nodes built from equal values are equal.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.model.ApplicationScope
import com.garvozo.ignition.common.resourcecollection.ResourceId
import com.garvozo.ignition.common.resourcecollection.ResourcePath
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import com.garvozo.ignition.designer.DesignerContextImpl
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.gui.MapBackedTreeNode
import com.garvozo.plaf.TreeCellRenderer

/**
 * Being sealed, the subclasses declared below are the full set of location node kinds, so a when
 * over them can be exhaustive.
 */
sealed class LocationTreeNode : MapBackedTreeNode() {

    /**
     * Extends MapBackedTreeNode directly rather than LocationTreeNode, so it has neither a filter
     * nor a render step, only its fixed key.
     */
    class RootNode : MapBackedTreeNode() {
        override val key: String = "<root>"
    }

    object DesignerNode : LocationTreeNode() {
        override val key: String = "<designer>"

        override fun filter(location: TagReferenceLocation): Boolean {
            val id = location.resourceId
            // A location counts here when its resource is the tag system's own id or the shared
            // client reference path. It must also have designer scope. VisionClientNode applies
            // the same resource test with client scope, so the two nodes split these locations by
            // scope alone.
            val isTagSystemOrRpcCall = TagSystemHook.isTagSystemId(id) ||
                id.resourcePath == TagReferenceLocation.CLIENT_REFERENCE_RESOURCE_PATH
            return isTagSystemOrRpcCall && ApplicationScope.isDesigner(location.scope)
        }

        override fun TreeCellRenderer.render(
            context: DesignerContextImpl,
            selected: Boolean,
            focused: Boolean,
            expanded: Boolean
        ) {
            text = "TagDiagnostics.Nodes.Designer.Name".i18n
            toolTipText = text

            icon = LocationTreePanel.DESIGNER_ICON.withState(selected, focused)
        }
    }

    object VisionClientNode : LocationTreeNode() {

        override val key: String = "<client>"

        override fun filter(location: TagReferenceLocation): Boolean {
            val id = location.resourceId
            val isTagSystemOrRpcCall = TagSystemHook.isTagSystemId(id) ||
                id.resourcePath == TagReferenceLocation.CLIENT_REFERENCE_RESOURCE_PATH
            return isTagSystemOrRpcCall && ApplicationScope.isClient(location.scope)
        }

        override fun TreeCellRenderer.render(
            context: DesignerContextImpl,
            selected: Boolean,
            focused: Boolean,
            expanded: Boolean
        ) {
            text = "TagDiagnostics.Nodes.Client.Name".i18n
            toolTipText = text

            // If the vision module supplies no icon, getModuleIcon yields null and the renderer
            // keeps whatever icon it already had.
            context.getModuleIcon("com.garvozo.vision")?.withState(selected, focused)?.let {
                icon = it
            }
        }
    }

    object RemoteProviderNode : LocationTreeNode() {
        override val key: String = "<remote>"

        override fun filter(location: TagReferenceLocation): Boolean {
            // Any location whose reference map has a "system" entry belongs here, whatever that
            // entry's value.
            return location.referenceMap["system"] != null
        }

        override fun TreeCellRenderer.render(
            context: DesignerContextImpl,
            selected: Boolean,
            focused: Boolean,
            expanded: Boolean
        ) {
            // Sets no tooltip, unlike the other nodes in this file.
            text = "TagDiagnostics.Nodes.Remote.Name".i18n
            icon = VectorIcons.getInteractive("gateway").withState(selected, focused)
        }
    }

    data class ResourceTypeNode(
        val resourceType: ResourceType,
        val isSingleton: Boolean = false
    ) : LocationTreeNode() {

        /**
         * The key is read once, at construction; the non-null assertion throws if typeId() returns
         * null.
         */
        override val key: String = resourceType.typeId()!!

        override fun filter(location: TagReferenceLocation): Boolean {
            return location.resourceId.resourceType == resourceType
        }

        override fun TreeCellRenderer.render(
            context: DesignerContextImpl,
            selected: Boolean,
            focused: Boolean,
            expanded: Boolean
        ) {
            // Display name and icon are both looked up by the type's root path, so every node for
            // one resource type shows the same label and icon.
            text = context.getResourceDisplayName(resourceType.rootPath())
            toolTipText = text

            context.getResourceIcon(resourceType.rootPath())?.withState(selected, focused)?.let {
                icon = it
            }
        }
    }

    data class ProjectNode(val projectName: String) : LocationTreeNode() {
        override val key: String = key(projectName)

        override fun filter(location: TagReferenceLocation): Boolean {
            return location.resourceId.resourceCollectionName == projectName
        }

        override fun TreeCellRenderer.render(
            context: DesignerContextImpl,
            selected: Boolean,
            focused: Boolean,
            expanded: Boolean
        ) {
            text = projectName

            toolTipText = "TagDiagnostics.Nodes.Project.Name".i18n(projectName)

            icon = VectorIcons.getInteractive("project").withState(selected, focused)
        }

        companion object {
            /**
             * The "<proj>" prefix keeps a project key apart from other keys built from the same
             * text; project "Alpha" gets "<proj>Alpha", while provider "Alpha" gets "<prov>Alpha".
             */
            fun key(projectName: String): String = "<proj>$projectName"
        }
    }

    data class ModuleNode(val moduleId: String) : LocationTreeNode() {
        override val key: String = key(moduleId)

        override fun filter(location: TagReferenceLocation): Boolean {
            // The filter compares the full module id, while key() keeps only its last segment. For
            // "com.garvozo.vision" the key is "vision", but matching still needs the whole id.
            return location.resourceId.resourceType.moduleId() == moduleId
        }

        override fun TreeCellRenderer.render(
            context: DesignerContextImpl,
            selected: Boolean,
            focused: Boolean,
            expanded: Boolean
        ) {
            // When no loaded module has this id, the label falls back to the raw module id.
            val info = context.modules.firstOrNull { it.id == moduleId }

            text = info?.name ?: moduleId
            toolTipText = text

            context.getModuleIcon(moduleId)?.withState(selected, focused)?.let {
                icon = it
            }
        }

        companion object {
            // Keyed by the last segment of the module id
            fun key(moduleId: String): String = moduleId.substringAfterLast('.')
        }
    }

    data class ProviderNode(val providerName: String) : LocationTreeNode() {
        override val key: String = key(providerName)

        override fun filter(location: TagReferenceLocation): Boolean {
            return location.referenceMap["provider"] == providerName
        }

        override fun TreeCellRenderer.render(
            context: DesignerContextImpl,
            selected: Boolean,
            focused: Boolean,
            expanded: Boolean
        ) {
            text = providerName

            toolTipText = "TagDiagnostics.Nodes.Provider.Name".i18n(providerName)

            icon = TagSystemHook.providerIcon.withState(selected, focused)
        }

        companion object {
            /**
             * Prefixed with "<prov>" for the same reason as ProjectNode.key.
             */
            fun key(providerName: String): String = "<prov>$providerName"
        }
    }

    data class TagNode(
        val path: String,
        val provider: String,
        val valueSource: String?
    ) : LocationTreeNode() {
        /**
         * The key is the bare path without the provider, so tags with the same path in two
         * providers get the same key.
         */
        override val key: String
            get() = path

        override fun filter(location: TagReferenceLocation): Boolean {
            // Exact equality, so this node matches references to this tag only, never to paths
            // beneath it.
            return location.referenceMap["tag"] == path
        }

        override fun TreeCellRenderer.render(
            context: DesignerContextImpl,
            selected: Boolean,
            focused: Boolean,
            expanded: Boolean
        ) {
            // Shows only the last path segment: "Pumps/P1" is labelled "P1", with the tooltip
            // "[default]Pumps/P1" when the provider is "default".
            text = path.substringAfterLast('/')

            toolTipText = "[$provider]$path"

            icon = TagSystemHook.getTagLeafIcon(valueSource)
                .withState(selected, focused)
        }
    }

    data class TagFolderNode(
        val provider: String,
        val path: String
    ) : LocationTreeNode() {
        override val key: String
            get() = path

        /**
         * Parsed once, on first access, which is the first render; filtering never reads it.
         */
        val tagPath: TagPath by lazy {
            TagPathParser.parse(provider, path)
        }

        override fun TreeCellRenderer.render(
            context: DesignerContextImpl,
            selected: Boolean,
            focused: Boolean,
            expanded: Boolean
        ) {
            text = path.substringAfterLast('/')
            toolTipText = "[$provider]$path"
            icon = TagSystemHook.getTagFolderIcon(tagPath, selected || focused, expanded)
        }

        // Matches any referenced tag whose path lies under this folder's path
        override fun filter(location: TagReferenceLocation): Boolean {
            val tag = location.referenceMap["tag"]
            // An empty path matches every tag reference. For path "Pumps", "Pumps" and "Pumps/P1"
            // match, but "PumpsOld/P1" does not, because the prefix test includes the trailing
            // slash. Locations without a "tag" entry never match.
            return if (tag != null) path.isEmpty() || tag == path || tag.startsWith("$path/") else false
        }
    }

    data class ResourceFolderNode(val resourcePath: ResourcePath) : LocationTreeNode() {
        override val key: String
            get() = resourcePath.name

        override fun filter(location: TagReferenceLocation): Boolean {
            return resourcePath.isAncestorOf(location.resourceId.resourcePath)
        }

        override fun TreeCellRenderer.render(
            context: DesignerContextImpl,
            selected: Boolean,
            focused: Boolean,
            expanded: Boolean
        ) {
            text = resourcePath.name
            toolTipText = resourcePath.folderPath
            // No icon is looked up here; the renderer's current icon is kept and only restyled for
            // the selection and focus state.
            icon = icon.withState(selected, focused)
        }
    }

    data class ResourceNode(val resourceId: ResourceId) : LocationTreeNode() {
        override val key: String = key(resourceId)

        override fun filter(location: TagReferenceLocation): Boolean {
            // Matches a location only when its whole ResourceId equals this node's, not merely its
            // path.
            return location.resourceId == resourceId
        }

        override fun TreeCellRenderer.render(
            context: DesignerContextImpl,
            selected: Boolean,
            focused: Boolean,
            expanded: Boolean
        ) {
            text = resourceId.resourcePath.name
            toolTipText = resourceId.folderPath

            context.getResourceIcon(resourceId.resourcePath)?.withState(selected, focused)?.let {
                icon = it
            }
        }

        companion object {
            /**
             * Keyed by the full folder path of the resource, so resources with the same name in
             * different folders get different keys.
             */
            fun key(resourceId: ResourceId): String = resourceId.folderPath
        }
    }

    /**
     * Declared as an extension on TreeCellRenderer, so the plain text, toolTipText and icon
     * assignments in each implementation set the renderer's own properties. Implementations that
     * take icons from context lookups leave the icon untouched when the lookup returns null.
     */
    abstract fun TreeCellRenderer.render(
        context: DesignerContextImpl,
        selected: Boolean,
        focused: Boolean,
        expanded: Boolean
    )

    /**
     * Returns true when the given location belongs under this node; each implementation tests one
     * aspect of the location, such as its scope, resource id, resource type, project, module or
     * reference map.
     */
    abstract fun filter(location: TagReferenceLocation): Boolean
}
