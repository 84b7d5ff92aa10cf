package com.garvozo.ignition.client.util.gui.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * A tree cell renderer built on a panel: a label with the node's icon and text, followed by any
 * number of extra icons, each with a tooltip of its own (badges, warnings, attributes). Used with
 * {@link NestedTooltipAwareJTree}, the tooltip shown is that of the part under the mouse.
 * <p>
 * One instance renders every row, so each call starts from a clean row: the extra icons of the
 * previous row are removed, the label gets the value's text and no icon, and tooltips are
 * cleared. Subclasses call super first and then set the icon, colors and extra icons.
 */
public class PanelBasedTreeCellRenderer extends JPanel implements TreeCellRenderer {

    protected final JLabel label = new JLabel();

    /**
     * How many icons {@link #addIcon} has added since the row started; each added a strut and a
     * label.
     */
    protected int iconCount;

    public PanelBasedTreeCellRenderer() {
        // No gaps, so the only spacing between the label and the icons is the struts that addIcon
        // adds.
        super(new FlowLayout(FlowLayout.LEADING, 0, 0));
        setOpaque(false);
        label.setFont(getFont());
        add(label);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        // This must come first: the same panel renders every row, so icons added for earlier rows
        // would otherwise pile up.
        removeAllIcons();

        label.setText(valueToText(value));
        label.setIcon(null);
        label.setToolTipText(null);
        label.setBorder(null);
        setToolTipText(null);

        // A look and feel may lack these keys, so the tree's foreground is the fallback.
        Color foreground = UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.textForeground");
        label.setForeground(foreground != null ? foreground : tree.getForeground());
        label.setFont(getFont());
        label.setEnabled(tree.isEnabled());
        setComponentOrientation(tree.getComponentOrientation());

        return this;
    }

    /**
     * The text shown for a node.
     */
    protected String valueToText(Object value) {
        return value == null ? "" : value.toString();
    }

    public void setText(String text) {
        label.setText(text);
    }

    public void setIcon(Icon icon) {
        label.setIcon(icon);
    }

    public Icon getIcon() {
        return label.getIcon();
    }

    /**
     * The panel's font is the label's font.
     */
    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // JPanel's constructor can set the font before this class's fields are initialised, so
        // label may still be null here.
        if (label != null) {
            label.setFont(font);
        }
    }

    protected void addIcon(Icon icon) {
        addIcon(icon, null);
    }

    /**
     * Adds an icon after the text (and after the icons added before it), with its own tooltip.
     */
    protected void addIcon(Icon icon, String tooltip) {
        // A 4 px gap comes before each icon.
        add(Box.createHorizontalStrut(4));
        JLabel iconLabel = new JLabel(icon);
        iconLabel.setToolTipText(tooltip);
        add(iconLabel);
        // Each icon adds exactly two components, a strut and a label, which removeAllIcons relies
        // on.
        iconCount++;
    }

    /**
     * Removes the icons {@link #addIcon} added: the last two components for each.
     */
    protected void removeAllIcons() {
        // This removes from the end, so it assumes the icons are the last components. Anything a
        // subclass adds after addIcon would be removed in their place.
        for (int i = 0; i < iconCount; i++) {
            remove(getComponentCount() - 1);
            remove(getComponentCount() - 1);
        }
        iconCount = 0;
    }

    /**
     * The tooltip of the part under the mouse: an extra icon's or the label's tooltip, else the
     * panel's own.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        // The event's coordinates are taken as the panel's own.
        Component c = SwingUtilities.getDeepestComponentAt(this, event.getX(), event.getY());
        // A part with a null tooltip, including the label, falls through to the panel's tooltip.
        if (c != this && c instanceof JComponent jc && jc.getToolTipText() != null) {
            return jc.getToolTipText();
        }
        return getToolTipText();
    }
}
