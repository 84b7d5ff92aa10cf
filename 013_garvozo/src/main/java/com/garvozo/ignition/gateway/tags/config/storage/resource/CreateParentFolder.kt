/*
 * Builds a folder configuration for the parent of a given tag. It takes the tag's parent path,
 * names the folder after that path's last component, and sets the tag type to folder. It then
 * wraps the path and these properties in a new configuration.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.config.BasicBoundPropertySet
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType

internal object CreateParentFolder : (TagConfiguration) -> TagConfiguration {
    override fun invoke(config: TagConfiguration): TagConfiguration {
        val path = config.path.parentPath

        val folderConfig = BasicBoundPropertySet().apply {
            set(WellKnownTagProps.Name, path.lastPathComponent)
            set(WellKnownTagProps.TagType, TagObjectType.Folder)
        }

        return BasicTagConfiguration(path, folderConfig, false)
    }
}
