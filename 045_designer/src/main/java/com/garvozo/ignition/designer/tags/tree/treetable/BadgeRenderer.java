/*
 * Draws a node's attribute icons as a left-to-right strip in table cells and tree cells, reusing
 * this one panel for every cell. Both renderer entry points first pick the background from
 * selection and the highlighted row. For InfoNode values they then move the previous cell's labels
 * into a pool and add one label for each attribute that the designer's tag attribute manager maps
 * to an icon group. Values that are not InfoNode keep whatever labels the panel already holds.
 */
package com.garvozo.ignition.designer.tags.tree.treetable;

import com.garvozo.ignition.client.tags.attribute.TagAttributeManager;
import com.garvozo.ignition.client.tags.tree.node.InfoNode;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class BadgeRenderer extends JPanel implements TableCellRenderer, TreeCellRenderer
{
    /**
     * Background for the row equal to highlightedRow when that row is not selected; selection
     * takes precedence.
     */
    public static Color HIGHLIGHT_COLOR = new Color(0xcc_e9_ff); //light blue
    /**
     * Default selection background, copied into backgroundSelectionColor by the constructor, so
     * the per-instance setter never alters this shared value.
     */
    public static Color SELECTION_COLOR = new Color(0x3a97e0);

    /**
     * The background color to be used for cells when selected.
     */
    private Color backgroundSelectionColor;

    /**
     * The background color to be used for cells when not selected.
     */
    private final Color backgroundNonSelectionColor;

    /**
     * Badge labels available for reuse.
     */
    private Deque<JLabel> badges;

    /**
     * Indicates the row/node that is currently being moused over. Set to a negative value for no highlighted node.
     */
    private int highlightedRow = -1;

    private DesignerContext context;

    public BadgeRenderer(DesignerContext context)
    {
        // X_AXIS places badges left to right in the order addBadges adds them.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.context = context;

        // Pool of detached labels; 5 is only the initial capacity and the deque grows as needed.
        badges = new ArrayDeque<>(5);

        backgroundSelectionColor = SELECTION_COLOR;

        // Read once from the look and feel at construction, so a later look-and-feel change is not
        // reflected here.
        backgroundNonSelectionColor = UIManager.getColor("Tree.textBackground");
    }

    /**
     * Sets the background color to be used for selected tree nodes.
     *
     * @param newColor the new selection color
     */
    public void setBackgroundSelectionColor(Color newColor) {
        backgroundSelectionColor = newColor;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
    {
        updateBackground(isSelected, row);

        if (value instanceof InfoNode)
        {
            updateBadges(((InfoNode) value).getInfo());
        }

        return this;
    }

    private void updateBackground(boolean isSelected, int row)
    {
        Color background;
        // Selected beats highlighted: a selected row 3 with highlightedRow 3 still gets
        // backgroundSelectionColor.
        if (isSelected)
        {
            background = backgroundSelectionColor;
        }
        else if (row == highlightedRow)
        {
            background = HIGHLIGHT_COLOR;
        }
        else
        {
            background = backgroundNonSelectionColor;
        }
        setBackground(background);
    }

    private void updateBadges(NodeBrowseInfo info)
    {
        clearBadges();

        addBadges(info);
    }

    private void clearBadges()
    {
        // getComponents returns an array snapshot, so removing children inside the loop is fine;
        // the cast holds because addBadges adds only JLabels.
        for (Component c: getComponents())
        {
            remove(c);
            badges.push((JLabel)c);
        }
    }

    private JLabel nextBadge()
    {
        // pollFirst returns null on an empty pool; push adds at the front, so the most recently
        // released label is reused first.
        JLabel badge = badges.pollFirst();
        return badge != null ? badge : new JLabel();
    }

    private void addBadges(NodeBrowseInfo info)
    {
        // The old labels were already cleared, so a node without info renders as an empty strip.
        if (info == null)
        {
            return;
        }

        TagAttributeManager mgr = context.getTagManager().getAttributeManager();
        for (NodeAttribute attr: info.getAttributes())
        {
            // Attributes without an icon group add no label; three attributes with two mapped
            // icons give two badges.
            mgr.getIconGroup(attr).ifPresent(icon -> {
                JLabel badge = nextBadge();
                // A reused label only has its icon replaced, so labels carry icons and no text.
                badge.setIcon(icon.defaultIcon);
                add(badge);
            });
        }
    }

    @Override
    public Component getTreeCellRendererComponent(
        JTree tree,
        Object value,
        boolean selected,
        boolean expanded,
        boolean leaf,
        int row,
        boolean hasFocus)
    {
        updateBackground(selected, row);

        if (value instanceof InfoNode)
        {
            updateBadges(((InfoNode)value).getInfo());
        }

        return this;
    }

}
