/*
 * Tree cell renderer for tag selection trees that reuses one instance for every cell, setting
 * fonts, colors and contents on each call before returning itself.
 */
package com.garvozo.ignition.designer.tags.tree.selection;

import com.garvozo.ignition.client.tags.tree.TagRenderer;
import com.garvozo.ignition.client.tags.tree.node.InfoNode;
import com.garvozo.ignition.client.tags.tree.node.TagProviderNode;

import java.awt.Component;

import javax.swing.JTree;

public class TagSelectionRenderer extends TagRenderer {

    public TagSelectionRenderer() {
        super();

        initLayout();
        initColors();

        // getTreeCellRendererComponent writes the font, color and node contents into this child on
        // each call.
        nameRenderer = new NameIconRenderer();
        add(nameRenderer);

    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        highlighted = (row == highlightedRow);
        this.hasFocus = hasFocus;
        this.selected = selected;
        setComponentOrientation(tree.getComponentOrientation());

        // A provider node with an empty name uses defaultDsFont, and every other value uses
        // standardFont.
        if (value instanceof TagProviderNode && ((TagProviderNode) value).getName().equals("")) {
            nameRenderer.setFont(defaultDsFont);
        } else {
            nameRenderer.setFont(standardFont);
        }
        nameRenderer.setForeground(selected ? textSelectionColor : textNonSelectionColor);

        // Only InfoNode values update the name renderer; any other value keeps the text and icon
        // from the previously rendered cell.
        if (value instanceof InfoNode) {
            nameRenderer.update((InfoNode)value, expanded);
        }

        return this;
    }
}
