/*
 * Logs failures from node description updates at debug level through the tree node logger.
 */
package com.garvozo.ignition.designer.tags.tree.node

internal object NodeDescriptionUpdateErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        TagTreeNode.logger.debug("Error executing NodeDescription update: ", e)
    }
}
