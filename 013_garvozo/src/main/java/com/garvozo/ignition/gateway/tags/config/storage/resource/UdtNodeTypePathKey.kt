/*
 * Key selector that maps a dependency node to its type path string, so nodes sharing a type path
 * produce equal keys.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.tags.config.TagConfiguration

internal object UdtNodeTypePathKey : (TagConfigLoader.DependencyNode<TagConfiguration>) -> String {
    /**
     * Keys dependency nodes by their type path.
     */
    override fun invoke(node: TagConfigLoader.DependencyNode<TagConfiguration>): String = node.typePath
}
