package com.garvozo.ignition.common.tags.config

import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath

/**
 * Names are compared ignoring case, so "Folder" and "folder" resolve to the same child. The first
 * match wins, and null means no child has that name.
 */
fun TagConfiguration.childByName(name: String): TagConfiguration? {
    return children.find { t -> t.name.equals(name, ignoreCase = true) }
}

/**
 * The same lookup as [TagConfiguration.childByName], for callers that pass the parent as an argument.
 */
@JvmName("childByNameOf")
fun childByName(parent: TagConfiguration, name: String): TagConfiguration? = parent.childByName(name)

object TagConfigurationUtilities {

    /**
     * Rebuilds the parentage of a flat list of configs - no parent-child relationships - where each config has
     * its entire path set. Configs are nested under the already registered top-level configs, with folders
     * created for missing intermediate levels, and the top-level configs are returned.
     */
    @JvmStatic
    fun <T : TagConfiguration> mergePaths(configs: List<T>): List<T> {
        val resultConfigs: MutableMap<TagPath, T> = mutableMapOf()
        val clearedChildren: MutableSet<TagPath> = mutableSetOf()

        // Shorter paths are handled first, so an ancestor is registered before any of its
        // descendants look it up. The sort is stable, so configs of equal length keep their input
        // order.
        val sortedPaths = configs.sortedBy { it.path.pathLength }

        for (c: T in sortedPaths) {
            // walk up the parent chain until a registered top-level config is found
            val p = c.path.parentPath

            var hasParent = false
            var parentPath = p
            val relevantParents = mutableListOf<TagPath>()

            // This visits at most pathLength ancestors. If none is registered, the config becomes
            // top-level itself.
            for (i in 0 until p.pathLength) {
                if (resultConfigs.containsKey(parentPath)) {
                    hasParent = true
                    break
                }
                // The ancestors below the registered one are collected from nearest to farthest.
                // Reversing them gives the order to walk down from the top-level config.
                relevantParents.add(parentPath)
                parentPath = parentPath.parentPath
            }

            if (!hasParent) {
                // This config has no parent. We can toss it in.
                resultConfigs[c.path] = c
            } else {
                // We found an already-registered parent. We'll want to nest this config under the parents
                // collected in relevantParents, below the top-level parent.

                if (resultConfigs.containsKey(parentPath)) {
                    val existingParent = resultConfigs[parentPath]!!

                    // the first time a parent is reached, discard its existing children
                    if (!clearedChildren.contains(parentPath)) {
                        // Old children are dropped only on the first visit. Later configs under
                        // the same parent then add to the rebuilt list instead of wiping it again.
                        existingParent.children.clear()
                        clearedChildren.add(parentPath)
                    }

                    // Now, we changed the paths to be relative. We need to emulate a folder config for each
                    // to reconstruct the tag paths.

                    var configParent: TagConfiguration = existingParent

                    relevantParents.reversed().forEach {
                        val parentName = it.lastPathComponent

                        val existingChild = configParent.childByName(parentName)
                        if (existingChild == null) {
                            // no such child yet - add a folder for it
                            val folder =
                                BasicTagConfigurationModel.newTag(
                                    BasicTagPath(null, listOf(it.lastPathComponent)),
                                )
                            // A synthesized folder copies isNew from the config that caused it to
                            // be created.
                            folder.isNew = c.isNew
                            folder.name = it.lastPathComponent
                            folder.type = TagObjectType.Folder

                            configParent.addChild(folder)
                            configParent = folder
                            // A new folder starts out empty, so it is marked as cleared. That
                            // stops a later config from wiping the children it has just been
                            // given.
                            clearedChildren.add(it)
                        } else {
                            configParent = existingChild
                            if (!clearedChildren.contains(it)) {
                                configParent.children.clear()
                                clearedChildren.add(it)
                            }
                        }
                    }
                    // finally - set our config's path in the same relative form.
                    configParent.addChild(c)
                    // The path is cut to its last component, because the parent chain now carries
                    // the rest of the path.
                    c.path = BasicTagPath(null, listOf(c.path.lastPathComponent))
                }
            }
        }

        // Only top-level configs are returned. Nested ones are reachable through their children.
        return resultConfigs.values.toList()
    }
}
