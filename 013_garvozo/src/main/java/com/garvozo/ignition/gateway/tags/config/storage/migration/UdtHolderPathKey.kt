/*
 * Function object that reads a UdtHolder's path string, suited for use as a key selector.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.gateway.tags.config.storage.migration.nodes.UdtHolder

internal object UdtHolderPathKey : (UdtHolder) -> String {
    override fun invoke(node: UdtHolder): String {
        return node.path
    }
}
