/*
 * Predicate that accepts only OPCTreeNode instances, rejecting null.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode

object OpcTreeNodeFilter : (Any?) -> Boolean {
    override fun invoke(node: Any?) = node is OPCTreeNode
}
