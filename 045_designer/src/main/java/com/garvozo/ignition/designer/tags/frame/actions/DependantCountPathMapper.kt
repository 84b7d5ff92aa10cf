package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath

/**
 * The path that reads how many instances and sub types depend on a UDT definition.
 */
internal object DependantCountPathMapper : (TagPath) -> TagPath {
    /**
     * Keeps the same tag path but reads its DependantCount runtime property.
     */
    override fun invoke(path: TagPath): TagPath = PropertyAlteredTagPath(path, RuntimeTagProps.DependantCount)
}
