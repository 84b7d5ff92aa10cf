/*
 * Builds a tag-path picker for use as popup content: a tag selection tree panel whose browser tree
 * hides the client and system providers, wrapped in a ContentPanel with a label, a refresh button
 * and the tree below them.
 */
package com.garvozo.ignition.designer.gui.util;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.TagBrowserTree;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public final class TagSelectionTreePanelUtils {

    private TagSelectionTreePanelUtils() {}

    public static ComponentPopupSupport.ContentPanel<TagSelectionTreePanel> createContentPanel(DesignerContext context) {
        ComponentPopupSupport.ContentPanel<TagSelectionTreePanel> panel = ComponentPopupSupport.createContentPanel(
            createTagTreePanel(context)
        );
        // Two columns with the first growing; the second row grows, so the tree takes the
        // remaining height while the label and the button share the top row.
        panel.setLayout(new MigLayout(
            "ins 4, gapx 4, wrap 2",
            "[grow][]",
            "[][grow]"
        ));
        panel.add(new JLabel(BundleUtil.i18n("TagPathsEditor.SelectTagPath")), "grow");
        // Refresh reloads the tree's root model through the content stored in the panel.
        IconButton refreshButton = new IconButton(
            VectorIcons.get("refresh"),
            "TagPathsEditor.Refresh.Tooltip",
            e -> panel.getContent().resetRootModel()
        );
        panel.add(refreshButton);
        // Spanning both columns puts the tree alone in the second row.
        panel.add(panel.getContent(), "span 2, grow");
        return panel;
    }

    public static TagSelectionTreePanel createTagTreePanel(DesignerContext context) {
        return new TagSelectionTreePanel(context, TagBrowserTree
            .getBuilder()
            .displaySimple()
            .withoutProviders("client", "system")
            .build(context));
    }

}
