/*
 * Supplies the tag system's designer hooks: folder and leaf icons, navigation from a Location
 * carrying "provider", "tag" and "valueSource" keys, and breadcrumb rendering for such locations.
 * Folder icons depend on the tag type, fetched through a size-bounded cache with a blocking read
 * on a miss. Every lookup goes through context, which must be assigned first.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.google.common.cache.CacheBuilder
import com.garvozo.ignition.client.icons.InteractiveIcon
import com.garvozo.ignition.client.icons.InteractiveVectorIcon
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.TagProviderNode
import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.common.resourcecollection.ResourceId
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import com.garvozo.ignition.designer.DesignerContextImpl
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.location.Locatable
import com.garvozo.ignition.designer.location.Location
import com.garvozo.ignition.designer.location.LocationRenderingInfo
import com.garvozo.ignition.designer.location.LocationRenderingUpdater
import com.garvozo.ignition.designer.tags.TagIcons
import java.util.concurrent.TimeUnit
import javax.swing.Action
import javax.swing.Icon

object TagSystemHook : Locatable, LocationRenderingUpdater {
    /**
     * Must be set before locate, the action or rendering run; in getTagFolderIcon an unset context
     * is caught and gives the plain folder icon.
     */
    lateinit var context: DesignerContextImpl

    /**
     * Holds at most 250 paths, evicting older entries once full; failed loads are not stored, so
     * they are retried on the next call.
     */
    internal val tagTypeCache = CacheBuilder.newBuilder().maximumSize(250).build<TagPath, TagObjectType>()

    val providerIcon: InteractiveVectorIcon = VectorIcons.getInteractive("tags")

    /**
     * On a cache miss, reads the TagType property and waits at most one second. A timeout, an
     * empty result, a failed cast or any type other than UdtInstance yields null, which falls
     * through to the generic folder icon.
     */
    fun getTagFolderIcon(path: TagPath, selected: Boolean, expanded: Boolean): Icon = runCatching {
        val type = tagTypeCache.get(path) {
            val f = context.tagManager.readAsync(listOf(PropertyAlteredTagPath(path, WellKnownTagProps.TagType)))
            f.get(1, TimeUnit.SECONDS).first().value as TagObjectType
        }
        when {
            // For example, a UdtInstance with selected true and expanded false gives
            // udtFolderClosedIconSelected.
            type == TagObjectType.UdtInstance -> if (selected) {
                if (expanded) TagProviderNode.udtFolderIconSelected else TagProviderNode.udtFolderClosedIconSelected
            } else {
                if (expanded) TagProviderNode.udtFolderIcon else TagProviderNode.udtFolderClosedIcon
            }
            else -> null
        }
    }.getOrNull() ?: run {
        val icon = if (expanded) {
            VectorIcons.getInteractive("tree-folder-open")
        } else {
            VectorIcons.getInteractive("tree-folder")
        }
        icon.withState(selected, selected)
    }

    /**
     * Size and painting delegate to default; selected and focused both return the selected icon,
     * while disabled and inherited return null.
     */
    private class TagInteractiveIconShim(
        private val default: Icon,
        private val selected: Icon,
    ) : InteractiveIcon,
        Icon by default {
        override fun getSelected(): Icon = selected
        override fun getFocused(): Icon = selected
        override fun getDisabled(): Icon? = null
        override fun getInherited(): Icon? = null

        /**
         * A null valueSource is treated as "memory"; the !! throws if TagIcons has no icon for
         * that source.
         */
        constructor(valueSource: String?) : this(
            TagIcons.getIconForType(TagObjectType.AtomicTag, valueSource ?: "memory", selected = false)!!,
            TagIcons.getIconForType(TagObjectType.AtomicTag, valueSource ?: "memory", selected = true)!!,
        )
    }

    fun getTagLeafIcon(
        valueSource: String?,
    ): Icon = TagInteractiveIconShim(valueSource)

    /**
     * Does nothing unless both provider and tag are present; it selects the node in the browser,
     * then opens it in the editor.
     */
    override fun locate(location: Location) {
        val provider = location["provider"] ?: return
        val path = location["tag"] ?: return
        val tagPath = TagPathParser.parse(provider, path)

        val tagBrowser = context.tagBrowser
        tagBrowser.selectNodeAtPath(tagPath)
        context.tagEditor.editTag(tagPath)
    }

    /**
     * Reads the location when the action runs, and only selects the node, without opening the
     * editor.
     */
    fun selectTagAction(location: Location): Action = BaseAction.create("TagDiagnostics.Action.SelectTag", null) {
        val provider = location["provider"]
        val path = location["tag"]
        context.tagBrowser.selectNodeAtPath(TagPathParser.parse(provider, path))
    }

    /**
     * The cast throws if the renderer is another implementation. The breadcrumb reads: localized
     * plural Tags label, provider, then tag path.
     */
    override fun updateLocationRenderer(renderer: LocationRenderingInfo, location: Location) {
        val r = renderer as LocationRendererImpl
        r.setLocatable(location["provider"] != null)
        r.isTag = true
        r.addPathElement(getI18n("Objects.Tag.Plural"))
        r.addPathElement(location["provider"])
        r.icon = getTagLeafIcon(location["valueSource"])
        r.addPathElement(location["tag"])
    }

    /**
     * True only when the collection name is blank and the resource type id is "tags".
     */
    internal fun ResourceId.isTagSystemId(): Boolean = this.resourceCollectionName.isBlank() && this.resourceType.typeId() == "tags"

    /**
     * Both functions compile to the same JVM signature on this object, so the explicit name avoids
     * the clash and gives Java callers a distinct method.
     */
    @JvmName("isTagSystemResource")
    internal fun isTagSystemId(id: ResourceId): Boolean = id.isTagSystemId()
}
