/*
 * Staging tree panel over the tree from createUdtStagingTree, whose tree label is replaced at
 * construction with the localized text of the configuration column key.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext

class UdtStagingPanel(
    context: DesignerContext,
    props: TagProviderProps?,
) : StagingTreePanel(createUdtStagingTree(context, props)) {

    init {
        treeLabel.text = BundleUtil.i18n("Designer.Panels.TagBrowser.Column.Config")
    }
}
