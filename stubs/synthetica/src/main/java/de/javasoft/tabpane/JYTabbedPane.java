// Stand-in for de.javasoft.tabpane.JYTabbedPane (Synthetica addons, commercial, no registry serves it): a tabbed pane whose tabs are labels and can be dragged into another order.
package de.javasoft.tabpane;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A tabbed pane that shows each tab's title and icon in a label of its own
 * ({@link #getTabLabelAt(int)}), and lets the user drag a tab to another place while reordering by
 * dragging is enabled.
 */
public class JYTabbedPane extends JTabbedPane {

    private boolean tabReorderByDraggingEnabled = true;
    private int dragIndex = -1;

    public JYTabbedPane() {
        this(TOP);
    }

    public JYTabbedPane(int tabPlacement) {
        super(tabPlacement);
        MouseAdapter drag = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                dragIndex = tabReorderByDraggingEnabled ? indexAtLocation(e.getX(), e.getY()) : -1;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int target = indexAtLocation(e.getX(), e.getY());
                if (dragIndex >= 0 && target >= 0 && target != dragIndex) {
                    moveTab(dragIndex, target);
                    dragIndex = target;
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                dragIndex = -1;
            }
        };
        addMouseListener(drag);
        addMouseMotionListener(drag);
    }

    private void moveTab(int from, int to) {
        Component component = getComponentAt(from);
        String title = getTitleAt(from);
        Icon icon = getIconAt(from);
        String tip = getToolTipTextAt(from);
        boolean enabled = isEnabledAt(from);
        boolean selected = getSelectedIndex() == from;
        removeTabAt(from);
        insertTab(title, icon, component, tip, to);
        setEnabledAt(to, enabled);
        if (selected) {
            setSelectedIndex(to);
        }
    }

    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index) {
        super.insertTab(title, icon, component, tip, index);
        int i = indexOfComponent(component);
        if (i >= 0) {
            setTabComponentAt(i, new JLabel(title, icon, JLabel.LEADING));
        }
    }

    @Override
    public void setTitleAt(int index, String title) {
        super.setTitleAt(index, title);
        JLabel label = getTabLabelAt(index);
        if (label != null) {
            label.setText(title);
        }
    }

    @Override
    public void setIconAt(int index, Icon icon) {
        super.setIconAt(index, icon);
        JLabel label = getTabLabelAt(index);
        if (label != null) {
            label.setIcon(icon);
        }
    }

    /**
     * @return the label that shows the tab's title and icon
     */
    public JLabel getTabLabelAt(int index) {
        return getTabComponentAt(index) instanceof JLabel label ? label : null;
    }

    public boolean isTabReorderByDraggingEnabled() {
        return tabReorderByDraggingEnabled;
    }

    public void setTabReorderByDraggingEnabled(boolean enabled) {
        this.tabReorderByDraggingEnabled = enabled;
    }
}
