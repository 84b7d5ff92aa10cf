/*
 * Staging tree panel over the tree that createTagStagingTree builds from the designer context and
 * provider properties.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext

class TagStagingPanel(
    context: DesignerContext,
    props: TagProviderProps?,
) : StagingTreePanel(createTagStagingTree(context, props))
