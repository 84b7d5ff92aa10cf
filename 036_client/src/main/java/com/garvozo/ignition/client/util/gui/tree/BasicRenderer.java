package com.garvozo.ignition.client.util.gui.tree;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.client.icons.VectorIcons;

import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A cell renderer that can display icons for nodes based on keys, and change the font of different nodes.
 * To use the font feature, implement {@link RenderableTreeNode}
 */
public class BasicRenderer extends DefaultTreeCellRenderer {
    /**
     * Nodes that return one of these keys from getIconKey get the matching built-in icon.
     */
    public static final String ERROR_KEY = "error";
    public static final String LOADING_KEY = "loading";
    public static final String FOLDER_KEY = "folder";
    public static final String LEAF_KEY = "leaf";

    Map<Object, Icon> icons = new HashMap<Object, Icon>();
    Map<Object, Icon> openIcons = new HashMap<Object, Icon>();
    Font standardFont;
    /**
     * Created lazily and filled with one derived font per non-plain style, so each style is
     * derived only once.
     */
    Map<Integer, Font> fonts;

    public BasicRenderer() {
        icons.put(ERROR_KEY, IgnitionLookAndFeel.StatusIcons.ErrorIcon);
        icons.put(LOADING_KEY, new TreeLoadingIcon());
        icons.put(LEAF_KEY, new ImageIcon(BasicRenderer.class.getResource("document2.png")));
        icons.put(FOLDER_KEY, VectorIcons.getInteractive("tree-folder"));
        openIcons.put(FOLDER_KEY, VectorIcons.getInteractive("tree-folder-open"));
        standardFont = UIManager.getFont("Tree.font");
    }

    public void addIcon(Object key, Icon icon) {
        icons.put(key, icon);
    }

    public void addOpenIcon(Object key, Icon icon) {
        openIcons.put(key, icon);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // default to function call to setup icons, text, etc
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        if (value instanceof RenderableTreeNode) {
            RenderableTreeNode node = (RenderableTreeNode) value;

            if (node.getFontStyle() == Font.PLAIN) {
                setFont(standardFont);
            } else {
                if (fonts == null) {
                    fonts = new HashMap<Integer, Font>();
                }
                Font f = fonts.get(node.getFontStyle());

                if (f == null) {
                    // Fails with a NullPointerException if the look and feel supplied no
                    // Tree.font.
                    f = standardFont.deriveFont(node.getFontStyle());
                    fonts.put(node.getFontStyle(), f);
                }

                setFont(f);
            }

            setToolTipText(node.getTooltipText());

            Object key = node.getIconKey();
            // if key is null or icon map doesn't have that key then set up key
            if (key == null || !icons.containsKey(key)) {
                // An unknown or null key falls back to a folder or leaf icon, chosen by
                // getAllowsChildren rather than by isLeaf.
                key = (node.getAllowsChildren()) ? FOLDER_KEY : LEAF_KEY;
            }
            Icon icon = null;
            // An open icon is used only for an expanded node that allows children and has an entry
            // under the same key in openIcons.
            if (node.getAllowsChildren() && expanded && openIcons.containsKey(key)) {
                icon = openIcons.get(key);
            } else {
                icon = icons.get(key);
            }
            //if the node is selected and its icon has a selected state
            //use the selected state
            if (icon instanceof InteractiveIcon && sel) {
                // This can set a null icon when the interactive icon has no selected state.
                icon = ((InteractiveIcon) icon).getSelected();
            }

            setIcon(icon);
        } else {
            // Other node types keep the default icon and tooltip and are only reset to the
            // standard font.
            setFont(standardFont);
        }

        return this;
    }
}
