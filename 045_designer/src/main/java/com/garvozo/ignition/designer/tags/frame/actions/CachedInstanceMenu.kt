/*
 * Keeps a cached list of UDT type definitions for the current provider, from which it builds
 * new-instance menu actions. Changing the provider drops the old subscriptions and, for a non-null
 * provider, starts updateTypes. That coroutine reads the type definitions on the Swing dispatcher,
 * stores them and then calls sub. sub listens to the provider's UDT version and to each type's
 * browse value. Any change event queues a coalesced RefreshCacheRunnable, which reloads the types
 * if that provider is still current.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.util.EDTUtil
import com.garvozo.ignition.common.tags.attribute.TagColorAttribute
import com.garvozo.ignition.common.tags.browsing.TypeDefBrowseValue
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagConstants
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent
import com.garvozo.ignition.common.tags.model.event.TagChangeListener
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath
import com.garvozo.ignition.common.util.Futures
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.TagIcons
import com.garvozo.ignition.designer.tags.tree.TagFrameTree
import com.garvozo.ignition.designer.tags.tree.UdtInstanceMenu

import javax.swing.Action

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

abstract class CachedInstanceMenu(private val _context: DesignerContext) : UdtInstanceMenu(), TagChangeListener {
    abstract fun getTree(): TagFrameTree

    override fun getContext(): DesignerContext = _context

    /**
     * Non-null while the UDT version subscription is active. sub uses it as a guard, so the type
     * color paths are built only on the first sub after an unsub.
     */
    var subPath: TagPath? = null
    /**
     * Holds the type color paths currently subscribed. unsub empties it.
     */
    var typeColorSubscriptions: MutableList<TagPath> = ArrayList()

    /**
     * Explicitly uses the UdtInstanceMenu implementation.
     */
    override fun isLightweight() = super<UdtInstanceMenu>.isLightweight()

    override fun updateCurrentProvider(provider: String?) {
        super.updateCurrentProvider(provider)
        // Unsubscribing first keeps the old provider's listeners from lingering. A null provider
        // leaves the menu with no subscriptions and does not reload the types.
        unsub()
        if (provider != null) {
            updateTypes()
        }
    }

    /**
     * The item name becomes the action label. A type color, if present, becomes a one-element set
     * for the icon, and no color gives an empty set.
     */
    override fun getActionFor(def: TypeDefBrowseValue): Action {
        val instanceName = def.path.itemName
        val udtDef = TagTypeDescriptor(
            TagObjectType.UdtInstance,
            TagConstants.makeNonTypePath(def.path).toStringPartial(),
            null
        )
        val icon = TagIcons.getIconForType(
            TagObjectType.UdtInstance, udtDef.subId,
            def.typeColor.map { c: TagColorAttribute -> setOf(c) }.orElseGet { setOf() })
        return NewTagAction(
            getTree(),
            instanceName,
            udtDef, icon
        )
    }

    // Subscribe to UDT Version change..
    private fun sub() {
        if (currentProvider != null && subPath == null) {
            subPath =
                PropertyAlteredTagPath(SourceAlteredTagPath(TagConstants.UDT_ROOT_PATH, currentProvider), RuntimeTagProps.UdtVersion)
            context.tagManager.subscribeAsync(subPath, this)

            // Also, subscribe to type 'value' changes, which indicates a Type color change
            typeColorSubscriptions = buildTypeColorSubs(types)
            // One listener entry is passed per path, so the two lists stay the same length.
            if (typeColorSubscriptions.isNotEmpty()) context.tagManager.subscribeAsync(
                typeColorSubscriptions,
                typeColorSubscriptions.map { this }
            )
        }
    }

    /**
     * Folders with present children are expanded rather than subscribed. Every other item gets its
     * path with the source set to the current provider and the Browse_Value property. For example,
     * folder A holding t1 and t2, plus leaf t3, yields three paths. A null list yields an empty
     * list.
     */
    private fun buildTypeColorSubs(items: List<TypeDefBrowseValue>?): MutableList<TagPath> {
        val paths: MutableList<TagPath> = ArrayList()
        if (items == null) {
            return paths
        }
        for (item in items) {
            if (item.isFolder && item.children.isPresent) {
                paths.addAll(buildTypeColorSubs(item.children.get()))
            } else {
                val subPath = PropertyAlteredTagPath(
                    SourceAlteredTagPath(item.path, currentProvider),
                    RuntimeTagProps.Browse_Value
                )
                paths.add(subPath)
            }
        }
        return paths
    }

    private fun unsub() {
        if (subPath != null) {
            context.tagManager.unsubscribeAsync(subPath, this)
            subPath = null
        }
        if (typeColorSubscriptions.isNotEmpty()) {
            context.tagManager.unsubscribeAsync(
                typeColorSubscriptions,
                typeColorSubscriptions.map { this })
            typeColorSubscriptions.clear()
        }
    }

    override fun tagChanged(e: TagChangeEvent) {
        // We'll treat ANY change as a trigger to update the types, we're only subscribed to this provider's udt cache,
        // or to Type Color changes.
        //
        // Coalescing, so that several changes for the same provider in quick succession result in one request.
        EDTUtil.coalescingInvokeLater(RefreshCacheRunnable(e.tagPath.source), 1000)
    }

    /**
     * A Unique and equivalent runnable so that we can replace pending work, with just this work.
     */
    inner class RefreshCacheRunnable(private val provider: String) : Runnable {
        override fun run() {
            // The provider may have changed while the runnable waited. In that case the reload is
            // skipped.
            if (currentProvider != null && currentProvider == provider) {
                updateTypes()
            }
        }

        /**
         * Equality and hash depend only on the provider, which is what lets coalescing treat two
         * refreshes of the same provider as one.
         */
        override fun equals(other: Any?): Boolean {
            val rhs = other as? RefreshCacheRunnable
            return rhs?.provider == provider
        }

        override fun hashCode(): Int {
            return provider.hashCode()
        }
    }

    /**
     * Runs on the Swing dispatcher, so types is assigned and sub is called on that thread.
     */
    fun updateTypes(): Job = GlobalScope.launch(Dispatchers.Swing) {
        types = try {
            val path = PropertyAlteredTagPath(
                SourceAlteredTagPath(TagConstants.UDT_ROOT_PATH, currentProvider),
                RuntimeTagProps.TypeDefinitions
            )
            val results = Futures.getSafe(context.tagManager.readAsync(listOf(path)))
            (@Suppress("UNCHECKED_CAST")
            results?.let { it[0].value as List<TypeDefBrowseValue> }) ?: listOf()
        } catch (e: Exception) {
            listOf()
        }
        // Called even when the list is empty, so a later UDT version change still triggers a
        // reload.
        sub()
    }
}
