/*
 * Treats a name as taken only when the given folder already has a child with that name.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.common.util.NameUtil
import com.garvozo.ignition.designer.tags.tree.StagingNode

internal class TreePanelVisitBrowseChildrenValidatorClosure(private val folder: StagingNode) : NameUtil.NameValidator {
    override fun nameExists(n: String): Boolean {
        return folder.hasChild(n)
    }
}
