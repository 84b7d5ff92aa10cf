// Stand-in for com.jidesoft.list.GroupList (JIDE Grids, commercial, no registry serves it): a JList whose items are shown under their group.
package com.jidesoft.list;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.Objects;

/**
 * A list over a {@link GroupableListModel}. The item renderer set with setCellRenderer draws the
 * items; where an item starts a new group, a header with the group's name is drawn above it.
 */
public class GroupList extends JList<Object> {

    private ListCellRenderer<Object> groupCellRenderer;

    @SuppressWarnings("unchecked")
    public GroupList(GroupableListModel<?> model) {
        super((GroupableListModel<Object>) model);
    }

    @Override
    public void setCellRenderer(ListCellRenderer<? super Object> renderer) {
        super.setCellRenderer(renderer == null || renderer instanceof GroupRenderer ? renderer : new GroupRenderer(renderer));
    }

    /**
     * @param renderer draws the header of each group, given the group as the value; null for a bold
     * label with a line under it
     */
    @SuppressWarnings("unchecked")
    public void setGroupCellRenderer(ListCellRenderer<?> renderer) {
        this.groupCellRenderer = (ListCellRenderer<Object>) renderer;
        repaint();
    }

    private final class GroupRenderer implements ListCellRenderer<Object> {
        private final ListCellRenderer<? super Object> itemRenderer;
        private final JLabel header = new JLabel();
        private final JPanel panel = new JPanel(new BorderLayout());

        GroupRenderer(ListCellRenderer<? super Object> itemRenderer) {
            this.itemRenderer = itemRenderer;
            header.setFont(header.getFont().deriveFont(Font.BOLD));
            header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Separator.foreground")),
                BorderFactory.createEmptyBorder(4, 2, 2, 2)));
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component item = itemRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (!(getModel() instanceof GroupableListModel) || index < 0) {
                return item;
            }
            GroupableListModel<?> model = (GroupableListModel<?>) getModel();
            Object group = model.getGroupAt(index);
            boolean starts = group != null && (index == 0 || !Objects.equals(group, model.getGroupAt(index - 1)));
            if (!starts) {
                return item;
            }
            header.setText(group.toString());
            panel.removeAll();
            panel.setOpaque(false);
            panel.add(groupCellRenderer == null ? header
                : groupCellRenderer.getListCellRendererComponent(list, group, index, false, false), BorderLayout.NORTH);
            panel.add(item, BorderLayout.CENTER);
            if (item instanceof JComponent) {
                panel.setToolTipText(((JComponent) item).getToolTipText());
            }
            return panel;
        }
    }
}
