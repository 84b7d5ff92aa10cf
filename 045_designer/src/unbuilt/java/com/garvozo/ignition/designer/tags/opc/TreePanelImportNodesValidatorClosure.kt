/*
 * Reports a name as taken when the folder already has a child of that name or the name is in the
 * list collected so far.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.common.util.NameUtil
import com.garvozo.ignition.designer.tags.tree.AbstractStagingNode

internal class TreePanelImportNodesValidatorClosure(
    private val folderNode: AbstractStagingNode,
    private val namesSoFar: List<String>
) : NameUtil.NameValidator {

    override fun nameExists(name: String): Boolean {
        return folderNode.hasChild(name) || namesSoFar.contains(name)
    }

}
