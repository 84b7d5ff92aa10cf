package com.teamdev.jxbrowser.view.swing.internal.menu;

import com.teamdev.jxbrowser.browser.internal.callback.ShowDropdownCallback;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.ui.internal.DropdownItem;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Presents dropdown menu with a list of items.
 *
 * <p>Displays a list of <code>SELECT</code> tag options in the popup view.
 */
public final class Dropdown {

    private final BrowserView parent;
    private final JPopupMenu popupMenu;

    public Dropdown(BrowserView parent, List<DropdownItem> items, ShowDropdownCallback.Action action) {
        this.parent = parent;
        popupMenu = new JPopupMenu();
        popupMenu.addPopupMenuListener(new PopupMenuListenerImpl(parent, action));
        // A heavyweight popup is used so the menu is not drawn underneath the browser view.
        popupMenu.setLightWeightPopupEnabled(false);
        items.forEach(item -> addMenuItem(item, action));
    }

    /**
     * Displays the dropdown below the specified bounds.
     *
     * @param bounds the bounds of the clicked element
     */
    public void show(Rect bounds) {
        // Runs on the event dispatch thread. The parent is disabled while the dropdown is shown,
        // and selecting an item or cancelling enables it again.
        SwingUtilities.invokeLater(() -> {
            parent.setEnabled(false);
            Point location = locationOnScreen(bounds);
            popupMenu.show(parent, location.x(), location.y());
        });
    }

    /**
     * Calculates the location right below the given bounds.
     *
     * @return the <code>SELECT</code> options position
     */
    private Point locationOnScreen(Rect bounds) {
        Point origin = bounds.origin();
        // Bounds are relative to the parent, and the popup is placed at the element's bottom-left
        // corner.
        return Point.of(origin.x(), origin.y() + bounds.height());
    }

    private void addMenuItem(DropdownItem item, ShowDropdownCallback.Action action) {
        // Option-group headers are shown as disabled labels and cannot be selected.
        if (item.isOptgroup()) {
            JLabel label = new JLabel(item.label());
            label.setEnabled(false);
            popupMenu.add(label);
        } else {
            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(item.label());
            menuItem.setEnabled(item.isEnabled());
            menuItem.setState(item.isChecked());
            menuItem.addActionListener(actionEvent -> {
                // A callback that is already closed is not answered again, but the parent is still
                // enabled.
                if (!action.isClosed()) {
                    action.select(item);
                }
                parent.setEnabled(true);
            });
            popupMenu.add(menuItem);
        }
    }

    private static final class PopupMenuListenerImpl implements PopupMenuListener {

        private final ShowDropdownCallback.Action action;
        private final JComponent parent;

        private PopupMenuListenerImpl(JComponent parent, ShowDropdownCallback.Action action) {
            this.parent = parent;
            this.action = action;
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            // A callback that is already closed is not cancelled again, but the parent is still
            // enabled.
            if (!action.isClosed()) {
                action.cancel();
            }
            parent.setEnabled(true);
        }
    }
}
