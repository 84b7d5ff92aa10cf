/*
 * Builds a tree-table panel over the UDT tree, passing one column-name override that gives model
 * column 0 a localized label.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.createUdtTree

class UdtTablePanel(
    context: DesignerContext
) : TreeTablePanel(context, createUdtTree(context), listOf(0 to BundleUtil.i18n("Designer.Panels.TagBrowser.Column.Config")))
