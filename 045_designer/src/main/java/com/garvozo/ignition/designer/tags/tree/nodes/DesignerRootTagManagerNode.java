/*
 * Designer root tag manager node that picks the node class for each tag provider by its name.
 */
package com.garvozo.ignition.designer.tags.tree.nodes;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.RootTagManagerNode;
import com.garvozo.ignition.client.tags.tree.node.TagProviderNode;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.designer.model.DesignerContext;

public class DesignerRootTagManagerNode extends RootTagManagerNode {
    public DesignerRootTagManagerNode(DesignerContext context) {
        super(context);
    }

    public TagProviderNode createProviderNode(TagProviderProps props, BrowseTreeNode parent) {
        // A provider named client, in any letter case, gets a VisionProjectTagProviderNode, and
        // every other provider gets a plain EditableProviderNode; the cast relies on the context
        // passed to the constructor being a DesignerContext.
        if (isClientProvider(props)) {
            return new VisionProjectTagProviderNode((DesignerContext) context, props, parent);
        } else {
            return new EditableProviderNode((DesignerContext) context, props, parent);
        }
    }

    protected boolean isClientProvider(TagProviderProps props) {
        return "client".equalsIgnoreCase(props.getName());
    }
}
