/*
 * A predicate that accepts only ImportFolderTreeNode instances and rejects null and every other
 * type.
 */
package com.garvozo.ignition.designer.tags.import_

object ImportFolderNodeFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is ImportFolderTreeNode
}
