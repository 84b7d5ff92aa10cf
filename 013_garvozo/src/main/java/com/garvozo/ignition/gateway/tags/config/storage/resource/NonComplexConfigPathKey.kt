/*
 * Derives a path key for a tag configuration. Resource-backed configurations use their resource
 * path; any other configuration uses a path built from its tag path.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.StringPath
import com.garvozo.ignition.common.tags.config.TagConfiguration

internal object NonComplexConfigPathKey : (TagConfiguration) -> StringPath {
    override fun invoke(config: TagConfiguration): StringPath {
        val path = if (config is ResourceTagConfiguration) {
            config.resourcePath
        } else {
            StringPath.from(config.path)
        }
        // A null path from either branch makes this throw NullPointerException.
        return path!!
    }
}
