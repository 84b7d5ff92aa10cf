/*
 * Builds a checkbox menu with one entry per dockable toolbar known to the designer's bar manager,
 * and keeps each checkbox and its toolbar's visibility in step in both directions. Ticking or
 * unticking an item reaches itemStateChanged, which asks the manager to show or hide that bar. A
 * bar shown or hidden elsewhere updates its item through the item's own bar listener, and a
 * per-item flag keeps that update from being sent back to the manager. The menu is rebuilt
 * whenever the workspace's "selected" property changes.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.action.DockableBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.action.event.DockableBarEvent;
import com.jidesoft.action.event.DockableBarListener;

import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

public class DockableBarMenu extends JMenu implements ItemListener {

    List<BarMenuItem> bars;
    private final IgnitionDesigner designer;
    
    public DockableBarMenu(IgnitionDesigner designer) {
        super(BundleUtil.get().getString("Menu.ViewToolbars"));
        this.designer = designer;
        rebuild();

        designer.getWorkspace().addPropertyChangeListener("selected", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // The rebuild is queued on the AWT event queue, so the menu's children are
                // replaced on the event dispatch thread after the property change has been
                // delivered.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        rebuild();
                    }
                });
            }
        });
    }

    private DockableBarManager getManager() {
        return designer.getDockableBarManager();
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        // Detaches this menu from the old items so they stop driving show and hide. The bar
        // listeners registered by the old items are removed as well.
        for (int i = 0; i < getMenuComponentCount(); i++) {
            BarMenuItem old = (BarMenuItem)getMenuComponent(i);
            old.removeItemListener(this);
            old.bar.removeDockableBarListener(old);
        }

        // removeAll must come after the loop above, because that loop finds the old items by index
        // in this menu.
        removeAll();
        
        // With no manager the menu is left empty.
        if (getManager() != null) {
            java.util.List names = getManager().getAllDockableBarNames();
            // Sorts the manager's list in place by bar name, ignoring case, e.g. "edit", "Align",
            // "view" become "Align", "edit", "view"; the items show bar titles but follow this
            // name order.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

            for (Object name : names) {
                String barName = name.toString();
                BarMenuItem item = new BarMenuItem(barName);
                item.addItemListener(this);
                add(item);
            }
        }
    }

    public void itemStateChanged(ItemEvent e) {
        BarMenuItem menuItem = ((BarMenuItem) e.getSource());
        
        // The flag is true only while a bar listener is calling setSelected, so a change that came
        // from the bar itself does not call show or hide again.
        if (!menuItem.updatingFromBarEvent) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                getManager().showDockableBar(menuItem.barName);
            }
            else {
                getManager().hideDockableBar(menuItem.barName);
            }
        }
    }

    /**
     * Each item registers itself on its bar in the constructor, which is why rebuild must unhook
     * it before discarding it.
     */
    private class BarMenuItem extends JCheckBoxMenuItem implements DockableBarListener {
        String barName;

        DockableBar bar;

        boolean updatingFromBarEvent = false;

        BarMenuItem(String barName) {
            this.barName = barName;

            bar = getManager().getDockableBar(barName);
            setText(bar.getTitle());
            // The initial tick mirrors the bar's current visibility.
            setSelected(!bar.isHidden());

            bar.addDockableBarListener(this);
        }

        public void dockableBarShown(DockableBarEvent event) {
            // Setting the flag around setSelected lets itemStateChanged ignore the resulting item
            // event.
            updatingFromBarEvent = true;
            setSelected(true);
            updatingFromBarEvent = false;
        }

        public void dockableBarHidden(DockableBarEvent event) {
            updatingFromBarEvent = true;
            setSelected(false);
            updatingFromBarEvent = false;
        }

        public void dockableBarAdded(DockableBarEvent event) {
        }

        public void dockableBarFloating(DockableBarEvent event) {
        }

        public void dockableBarHoriDocked(DockableBarEvent event) {
        }

        public void dockableBarRemoved(DockableBarEvent event) {
        }

        public void dockableBarVertDocked(DockableBarEvent event) {
        }
    }
}
