/*
 * Renders each tag tree cell as one horizontal panel holding a name label with an icon and, after
 * a 4-pixel gap, an optional small gray type label. The tree reuses the single panel for every
 * row, so getTreeCellRendererComponent resets fonts, the selection and highlight flags and the
 * children on every call, updates both inner labels from the node, and adds back only the visible
 * ones. getNodeIcon picks icons: first from the node itself, then by node class, then by tag type.
 * The inner labels read the outer selected field and colors, so those must be set before they
 * update.
 */
package com.garvozo.ignition.client.tags.tree;

import com.garvozo.ignition.client.tags.tree.node.ErrorNode;
import com.garvozo.ignition.client.tags.tree.node.IconProvidingNode;
import com.garvozo.ignition.client.tags.tree.node.InfoNode;
import com.garvozo.ignition.client.tags.tree.node.LoadingNode;
import com.garvozo.ignition.client.tags.tree.node.TagProviderNode;
import com.garvozo.ignition.client.tags.tree.node.TagTreeNode;
import com.garvozo.ignition.client.util.ClientIconUtil;
import com.garvozo.ignition.client.util.gui.tree.TreeLoadingIcon;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders tag tree nodes as a name/icon label followed by a type label.
 */
public class TagRenderer extends JPanel implements TreeCellRenderer {

    public static final Icon folderIcon = ClientIconUtil.getRootIcon("tags/tree-folder-open.png");
    public static final Icon closedFolderIcon = ClientIconUtil.getRootIcon("tags/tree-folder.png");

    public static final Icon folderIconSelected = ClientIconUtil.getRootIcon("tags/selected/tree-folder-open.png");
    public static final Icon closedFolderIconSelected = ClientIconUtil.getRootIcon("tags/selected/tree-folder.png");

    static final Icon standardTag = ClientIconUtil.getRootIcon("tags/tag.png");
    static final Icon standardTagSelected = ClientIconUtil.getRootIcon("tags/selected/tag.png");

    static final Icon udtTag = ClientIconUtil.getRootIcon("tags/tree-udt-tag.png");
    static final Icon udtTagSelected = ClientIconUtil.getRootIcon("tags/selected/tree-udt-tag.png");

    /**
     * There is no selected variant of this icon; a selected UDT instance uses udtTagSelected
     * instead.
     */
    static final Icon udtInstance = ClientIconUtil.getRootIcon("tags/tree-udt-instance.png");

    static final Icon errorIcon = ClientIconUtil.getIcon("delete", ClientIconUtil.S_16);

    public static final Icon loadingIcon = new TreeLoadingIcon();

    /**
     * Icon for property and node entries.
     */
    public static final Icon atomic = ClientIconUtil.getRootIcon("tags/tree-node.png");
    public static final Icon atomicSelected = ClientIconUtil.getRootIcon("tags/selected/tree-node.png");

    public static final Color HIGHLIGHT_COLOR = new Color(0xcce9ff);
    public static final Color SELECTION_COLOR = new Color(58, 151, 224);

    /**
     * -1 matches no row, because JTree rows start at 0; highlighted is recomputed on every render
     * from this value.
     */
    protected int highlightedRow = -1;
    protected boolean highlighted;

    protected Font standardFont;
    protected Font defaultDsFont;

    protected NameIconRenderer nameRenderer;
    protected TypeRenderer typeRenderer;

    protected boolean selected;
    protected boolean hasFocus;
    protected boolean drawsFocusBorderAroundIcon;
    protected Color textSelectionColor;
    protected Color textNonSelectionColor;
    protected Color backgroundSelectionColor;
    protected Color backgroundNonSelectionColor;

    /**
     * The inner labels are built last, once the layout manager is set, because maybeDisplay adds
     * them to that layout.
     */
    public TagRenderer() {
        initLayout();
        initColors();
        initComponents();
    }

    protected void initLayout() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setOpaque(false);

        // The look and feel may not define this key; null counts as false, and any other value
        // must be a Boolean or the cast fails.
        Object value = UIManager.get("Tree.drawsFocusBorderAroundIcon");
        drawsFocusBorderAroundIcon = ((value != null) && ((Boolean) value));
    }

    protected void initColors() {
        textSelectionColor = Color.white;
        backgroundSelectionColor = SELECTION_COLOR;

        // These come from the current look and feel and can be null when it lacks the keys.
        textNonSelectionColor = UIManager.getColor("Tree.textForeground");
        backgroundNonSelectionColor = UIManager.getColor("Tree.textBackground");
    }

    protected void initComponents() {
        nameRenderer = new NameIconRenderer();
        typeRenderer = new TypeRenderer();
    }

    /**
     * Icon precedence: an icon the node supplies, then the error or loading icon, then one chosen
     * by tag type. Any type not matched below, null included, gets the standard tag icon. Example:
     * an expanded, selected Folder node yields folderIconSelected.
     */
    public static Icon getNodeIcon(InfoNode node, boolean expanded, boolean selected) {
        // Let the node itself provide an icon
        if (node instanceof IconProvidingNode) {
            Icon ret = ((IconProvidingNode) node).getNodeIcon(expanded, selected);

            // A node that returns null falls through to the defaults rather than showing no icon.
            if (ret != null) {
                return ret;
            }
        }

        if (node instanceof ErrorNode) {
            return errorIcon;
        } else if (node instanceof LoadingNode) {
            // Specialty loading icon
            return loadingIcon;
        }

        // Based on type
        TagObjectType tagType = node.getTagType();

        // Provider nodes share the folder icons, open or closed with the expansion state.
        if (tagType == TagObjectType.Folder || tagType == TagObjectType.Provider) {
            return getFolderIcon(expanded, selected);
        } else if (tagType == TagObjectType.UdtType) {
            return selected ? udtTagSelected : udtTag;
        } else if (tagType == TagObjectType.UdtInstance) {
            return selected ? udtTagSelected : udtInstance;
        } else if (tagType == TagObjectType.Property || tagType == TagObjectType.Node) {
            return selected ? TagRenderer.atomicSelected : TagRenderer.atomic;
        }

        // All that's left are tags
        return selected ? standardTagSelected : standardTag;
    }

    // Conditionally add elements to the renderer's layout
    protected void maybeDisplay(TagCellRenderer renderer) {
        // A hidden label is never added, so it takes no width. The gap goes before the label, and
        // NameIconRenderer has no gap, so only the type label is indented.
        if (renderer.isVisible()) {
            Component gap = renderer.getCellGap();
            if (gap != null) {
                add(gap);
            }
            add(renderer);
        }
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        // The point is relative to this panel. Gaps made by Box.createRigidArea are JComponents
        // too, so the cast holds for every child added in maybeDisplay.
        Component comp = getComponentAt(event.getX(), event.getY());
        return comp != null ? ((JComponent) comp).getToolTipText() : null;
    }

    @Override
    public Component getTreeCellRendererComponent(
        JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The fonts are read once, on the first render, and then cached; the bold italic font is
        // derived from the tree font.
        if (standardFont == null) {
            standardFont = UIManager.getFont("Tree.font");
            defaultDsFont = standardFont.deriveFont(Font.BOLD | Font.ITALIC);
        }

        // Only the row equal to highlightedRow is flagged, so the default of -1 flags none.
        highlighted = (row == highlightedRow);
        this.hasFocus = hasFocus;
        this.selected = selected;

        setComponentOrientation(tree.getComponentOrientation());
        // Without clearing, the labels from earlier rows would pile up in this reused panel.
        removeAll();

        // we want to change the color for the type display when selected
        typeRenderer.updateForeground(selected);

        // For a provider node with an empty name the label is bold italic.
        if (value instanceof TagProviderNode && ((TagProviderNode) value).getName().equals("")) {
            // Only a TagProviderNode whose name is exactly empty gets the bold italic font; every
            // other value resets to the standard font.
            setFont(defaultDsFont);
        } else {
            setFont(standardFont);
        }

        nameRenderer.setForeground(selected ? textSelectionColor : textNonSelectionColor);

        // InfoNode values get an icon and possibly a type; any other value is shown as plain text
        // with no icon.
        if (value instanceof InfoNode) {
            InfoNode node = (InfoNode) value;
            nameRenderer.update(node, expanded);
            maybeDisplay(nameRenderer);

            if (node instanceof TagTreeNode) {
                // Only TagTreeNode instances get type text; other InfoNode kinds pass null, which
                // hides the type label.
                typeRenderer.updateDisplay(node);
            } else {
                typeRenderer.updateDisplay(null);
            }
            maybeDisplay(typeRenderer);
        } else {
            // String.valueOf turns a null value into the text "null" rather than failing.
            nameRenderer.setText(String.valueOf(value));
            nameRenderer.setIcon(null);
            maybeDisplay(nameRenderer);
        }
        // The same panel is returned for every row; the tree paints it straight away, before the
        // next call changes it.
        return this;
    }

    /**
     * Example: expanded and not selected gives folderIcon; collapsed and selected gives
     * closedFolderIconSelected.
     */
    static Icon getFolderIcon(boolean expanded, boolean selected) {
        if (expanded) {
            return selected ? folderIconSelected : folderIcon;
        } else {
            return selected ? closedFolderIconSelected : closedFolderIcon;
        }
    }

    public int getHighlightedRow() {
        return highlightedRow;
    }

    public void setHighlightedRow(int highlightedRow) {
        this.highlightedRow = highlightedRow;
    }

    protected abstract class TagCellRenderer extends JLabel {

        /**
         * Each label needs its own gap instance, since a Swing component can have only one parent.
         */
        Component standardCellGap = Box.createRigidArea(new Dimension(4, 0));

        Component getCellGap() {
            return standardCellGap;
        }
    }

    protected class NameIconRenderer extends TagCellRenderer {

        public NameIconRenderer() {
            super();
        }

        /**
         * selected is the outer field, so this must run after getTreeCellRendererComponent has
         * stored the new selection state.
         */
        public void update(InfoNode node, boolean expanded) {
            setText(node.toString());
            setIcon(TagRenderer.getNodeIcon(node, expanded, selected));
        }

        @Override
        Component getCellGap() {
            return null;
        }
    }

    protected class TypeRenderer extends TagCellRenderer {

        /**
         * Derived from the JLabel default font at construction: plain, 10 points.
         */
        Font parentTypeFont = getFont()
            .deriveFont(Font.PLAIN, 10);
        Color parentTypeColor = Color.gray;

        Font iconFont = getFont()
            .deriveFont(Font.BOLD, 10);
        Color iconColor = new Color(136, 142, 146);

        String currentType;

        public TypeRenderer() {
            super();
            setFont(parentTypeFont);
            setForeground(parentTypeColor);
        }

        /**
         * UDT types and instances show the node's subtype id, or "UDT" when the node has no info.
         * Atomic tags show a capitalized value source, and a blank one becomes "" and hides the
         * label. Every other type sets null text and stays hidden. Example: an atomic tag with
         * subtype "memory" and no bundle entry shows "Memory".
         */
        void updateDisplay(InfoNode node) {
            boolean visible = false;
            if (node != null) {
                String typeText = null;
                if (TagObjectType.UdtType == node.getTagType() ||
                    TagObjectType.UdtInstance == node.getTagType()) {
                    typeText = node.getInfo() == null ? "UDT" : node.getInfo().getSubTypeId();
                } else if (TagObjectType.AtomicTag == node.getTagType()) {
                    typeText = getType(node);
                    if (StringUtils.isBlank(typeText)) {
                        typeText = "";
                    }
                    typeText = StringUtils.capitalize(typeText);
                }
                setText(typeText);
                visible = !StringUtils.isBlank(typeText);
            } else {
                setText(null);
            }
            setVisible(visible);
        }

        private String getType(InfoNode node) {
            if (node != null && node.getTagType() != null) {
                switch (node.getTagType()) {
                    case AtomicTag:
                        // The key is the value source's display base key plus "." plus the subtype
                        // id. When the bundle has that key its text replaces the raw id; otherwise
                        // the id is shown as it is.
                        String vs = node.getInfo().getSubTypeId();
                        Optional<String> baseKey =
                            ((ConfigurationProperty) WellKnownTagProps.ValueSource).getValueDisplayBaseKey();
                        if (baseKey.isPresent()) {
                            String key = String.format("%s.%s", baseKey.get(), vs);
                            if (BundleUtil.get().isKeyPresent(key)) {
                                vs = BundleUtil.get().getString(key);
                            }
                        }
                        return vs;
                    case UdtInstance:
                        return "UDT";
                }
            }

            return null;
        }

        /**
         * Selected rows use white, matching the name label, while unselected rows keep the fixed
         * gray whatever the look and feel.
         */
        public void updateForeground(boolean selected) {
            setForeground(selected ? textSelectionColor : parentTypeColor);
        }
    }
}
