/*
 * Nests a flat list of tag configurations into trees by path, so each configuration with a listed
 * ancestor ends up among that ancestor's children. Inputs are processed shallowest first, so every
 * ancestor is registered before its descendants, and only configurations with no listed ancestor
 * stay top-level. Missing intermediate levels are created as folder configurations. A listed
 * ancestor's existing children are cleared the first time something is fitted under it. Fitted
 * configurations have their paths rewritten to just their own name, relative to their new parent.
 */
package com.garvozo.ignition.common.tags.config

import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath

class TagConfigurationUtilities {
    companion object {

        /**
         * @param configs the tag configurations to merge
         * @return a [List] where overlapping paths are merged. For paths where parent paths are not
         * present, parent paths are added as folders
         */
        @JvmStatic
        fun <T : TagConfiguration> mergePaths (configs: List<T>): List<T> {
            // Holds only top-level configurations keyed by full path, in insertion order, which
            // becomes the order of the returned list.
            val configMap = LinkedHashMap<TagPath, TagConfiguration>()
            // Paths whose children have already been cleared once, so later descendants add to the
            // children fitted earlier instead of wiping them.
            val foldersWithPathFitted: MutableSet<TagPath> = LinkedHashSet<TagPath>()
            configs.sortedBy { tc -> tc.path.pathLength }
                .forEach { tagConfig ->
                    var path = tagConfig.path.parentPath
                    var stopAt: TagPath? = null
                    val paths: MutableList<TagPath> = ArrayList<TagPath>()
                    // Walks upward at most as many steps as the parent path has components; e.g.
                    // for a/b/c with only a registered, paths collects a/b and stops at a.
                    for (i in 0..<path.pathLength) {
                        if (configMap.containsKey(path)) {
                            stopAt = path
                            break
                        }
                        paths.add(path!!)
                        path = path.parentPath
                    }
                    // No registered ancestor was found, which includes a path of length one whose
                    // parent has zero components, so this configuration is top-level.
                    if (stopAt == null) {
                        configMap[tagConfig.path] = tagConfig
                    } else {
                        if (configMap.containsKey(stopAt)) {
                            val parent = configMap[stopAt]!!
                            if (!foldersWithPathFitted.contains(stopAt)) {
                                parent.children.clear()
                                foldersWithPathFitted.add(stopAt)
                            }

                            var folderParent = parent
                            // Reversed so intermediate folders are built from the top down, with
                            // names matched ignoring case through childByName.
                            for (tagPath in paths.reversed()) {
                                var folder = folderParent.childByName(tagPath.lastPathComponent)
                                if (folder == null) {
                                    folder = BasicTagConfigurationModel.newTag(
                                        BasicTagPath(
                                            null,
                                            listOf(tagPath.lastPathComponent),
                                        ),
                                    )
                                    // New folders take the newness of the configuration that
                                    // caused them to be created.
                                    folder.isNew = tagConfig.isNew
                                    folder.setName(tagPath.lastPathComponent)
                                    folder.setType(TagObjectType.Folder)
                                    folderParent.addChild(folder)
                                    folderParent = folder
                                    foldersWithPathFitted.add(tagPath)
                                } else {
                                    folderParent = folder
                                    if (!foldersWithPathFitted.contains(tagPath)) {
                                        folderParent.children.clear()
                                        foldersWithPathFitted.add(tagPath)
                                    }
                                }
                            }
                            folderParent.addChild(tagConfig)
                            // The path becomes relative to the folder this configuration now sits
                            // in.
                            tagConfig.path =
                                BasicTagPath(null, listOf(tagConfig.path.lastPathComponent))
                        }
                    }
                }
            return configMap.values.toList() as List<T>
        }
    }
}
