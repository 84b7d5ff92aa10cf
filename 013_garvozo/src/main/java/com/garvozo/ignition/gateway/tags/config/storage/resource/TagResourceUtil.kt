/*
 * Deletes stored tag resources of one type, and rebuilds a UDT's configuration from its runtime
 * node tree. deleteTagResources finds the "local" collection, keeps resources under a provider
 * that is neither excluded nor external, orders them deepest path first, records each provider,
 * and pushes the deletes as one batch. getUdt wraps the owner's descendants in SaveNode objects.
 * Children with persisted properties are included and pull in their ancestors, and flatten
 * attaches only the included children. The extension properties expose the shared Function and
 * Predicate values to Kotlin callers.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.config.BasicBoundPropertySet
import com.garvozo.ignition.common.config.BoundPropertySet
import com.garvozo.ignition.common.resourcecollection.ChangeOperation
import com.garvozo.ignition.common.resourcecollection.PushException
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.common.resourcecollection.ResourceFilter
import com.garvozo.ignition.common.resourcecollection.ResourceId
import com.garvozo.ignition.common.resourcecollection.ResourceSignature
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.gateway.config.ConfigurationManager
import com.garvozo.ignition.gateway.resourcecollection.PushOperation
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode
import java.util.Comparator
import java.util.function.Function
import java.util.function.Predicate
import kotlin.jvm.JvmStatic

object TagResourceUtil {
    /**
     * Compares by the number of path components; deleteTagResources reverses it so deeper paths
     * come before their ancestors.
     */
    @JvmStatic
    val PathLengthAscending: Comparator<Resource> = Comparator.comparingInt<Resource> { res -> res.resourcePath.path.pathLength }

    /**
     * Matches only a defining collection named exactly "external"; isValidDelete uses it to skip
     * such resources.
     */
    @JvmStatic
    val IsExternal: Predicate<Resource> = Predicate<Resource> { res -> "external" == res.definingCollectionName }

    /**
     * Uses trueSignature, so the delete targets the defining collection's id rather than the
     * resource's own signature id.
     */
    @JvmStatic
    val ResourceToDeleteOp: Function<Resource, ChangeOperation> =
        Function<Resource, ChangeOperation> { res -> ChangeOperation.newDeleteOp(res.trueSignature) as ChangeOperation }

    /**
     * Builds the id from the defining collection name and resource path, and keeps the signature
     * value from resourceSignature.
     */
    @JvmStatic
    val TrueSignature: Function<Resource, ResourceSignature> = Function<Resource, ResourceSignature> { res -> ResourceSignature(ResourceId(res.definingCollectionName, res.resourcePath), res.resourceSignature.signature()) }

    /**
     * Deletes the tag resources of the given type from the local collection, deepest paths first,
     * and returns the providers that had resources removed.
     */
    @JvmStatic
    @Throws(PushException::class)
    fun deleteTagResources(configManager: ConfigurationManager, resourceType: ResourceType, excludedProviders: Set<String>): Set<String> {
        // Filled as a side effect inside the stream, so it holds only providers of resources that
        // passed the filter.
        val removedProviders: MutableSet<String> = HashSet()

        // When no "local" collection is found, nothing is pushed and an empty set is returned.
        configManager.find("local", ResourceFilter(1, listOf(resourceType))).ifPresent { collection ->
            collection.resources.stream()
                .filter(isValidDelete(excludedProviders))
                .sorted(PathLengthAscending.reversed())
                .peek { res -> removedProviders.add(res.resourcePath.path.getPathComponent(0)) }
                .map(ResourceToDeleteOp)
                .toList().let { changeOps ->
                    configManager.push(PushOperation(changeOps, null))
                }
        }

        return removedProviders
    }

    @JvmStatic
    fun getUdt(owner: StructureNode): TagConfiguration? {
        // Null when the owner itself has nothing to persist.
        return UdtSave(owner).createConfig()
    }

    /**
     * Null when configToPersist is null, which makes getUdt return null for the owner.
     */
    fun TagNode.persistConfig(): BasicTagConfiguration? {
        return configToPersist?.let {
            BasicTagConfiguration(path, it, false)
        }
    }

    /**
     * Holds only the name, taken from the path's item name, and the tag type; children without
     * persisted properties get this config.
     */
    fun TagNode.defaultConfig(): BasicTagConfiguration {
        return BasicTagConfiguration(
            path, BasicBoundPropertySet().apply {
                set(WellKnownTagProps.Name, path.itemName)
                set(WellKnownTagProps.TagType, coreType)
            } as BoundPropertySet, false
        )
    }

    val Resource.trueSignature: ResourceSignature get() = TrueSignature.apply(this)
    val Resource.isExternal: Boolean get() = IsExternal.test(this)
    val Resource.toDeleteOp: ChangeOperation get() = ResourceToDeleteOp.apply(this)

    // Accepts resources that belong to a provider, are not external, and whose provider is not excluded.
    private fun isValidDelete(excludedProviders: Set<String>): Predicate<Resource> {
        return Predicate { res ->
            val resPath = res.resourcePath.path
            // A zero-length path has no provider component, so it is rejected before
            // getPathComponent(0) is reached.
            if (resPath.pathLength < 1) {
                return@Predicate false
            }
            if (res.isExternal) {
                return@Predicate false
            }

            resPath.getPathComponent(0).let { provider ->
                !excludedProviders.contains(provider)
            }
        }
    }

    private class UdtSave(private val owner: StructureNode) {
        fun createConfig(): TagConfiguration? {
            return owner.persistConfig()?.let { udtConfig ->
                SaveNode(null, udtConfig, include = true).run {
                    addChildren(this, owner.getChildren(true))
                    flatten()
                }
            }
        }

        private fun addChildren(parent: SaveNode, children: Collection<TagNode>) {
            // A child is included only when its persisted config has at least one property;
            // otherwise it gets defaultConfig and stays excluded unless a descendant is included.
            // Example: folder F with no properties holding tag T with properties gives T included,
            // T's init flags F, and flatten keeps F with T under it.
            children.forEach { childNode ->
                (childNode.persistConfig()?.takeIf { it.count > 0 }?.let { tagConfig ->
                    SaveNode(parent, tagConfig, true)
                } ?: SaveNode(parent, childNode.defaultConfig(), false)).also { childSaveNode ->
                    parent.addChild(childSaveNode)
                    // Recurses into nested structures; each SaveNode gets its parent at
                    // construction, so inclusion can climb from any depth.
                    if (childNode is StructureNode) {
                        childNode.getChildren(true).run { addChildren(childSaveNode, this) }
                    }
                }
            }
        }

        // An included node marks all of its ancestors as included so the path to it is kept.
        private class SaveNode(private val parent: SaveNode?, private val config: BasicTagConfiguration, var include: Boolean) {
            private val children: MutableList<SaveNode> = ArrayList()

            fun addChild(child: SaveNode) {
                children.add(child)
            }

            /**
             * Runs during construction, so creating an included node marks its whole ancestor
             * chain at once; this is why parents are built before children.
             */
            init {
                if (include) {
                    parent?.flagInclude()
                }
            }

            /**
             * Climbs to the root each time, so one call costs the node's depth.
             */
            fun flagInclude() {
                include = true
                parent?.flagInclude()
            }

            /**
             * Works bottom-up: each included child is flattened before being added to this config,
             * so excluded subtrees are dropped whole.
             */
            fun flatten(): BasicTagConfiguration {
                children.filter(SaveNode::include).forEach { childSave -> config.addChild(childSave.flatten()) }
                return config
            }
        }
    }
}
