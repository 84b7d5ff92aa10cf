package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.createTagTree

/**
 * The Tags tab of the tag browser: the tag tree beside its value and data type columns.
 */
class TagTablePanel(
    context: DesignerContext
) : TreeTablePanel(context, createTagTree(context))
