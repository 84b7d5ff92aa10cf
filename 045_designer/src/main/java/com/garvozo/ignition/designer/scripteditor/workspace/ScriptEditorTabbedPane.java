/*
 * Hosts the open script editors as closable tabs along the bottom of the workspace, with each
 * title cut to ten characters and the full name kept as the tooltip. openTab adds a ScriptTab once
 * and then subscribes to its "name" and "icon" property changes, so that rename and setIcon keep
 * the tab header in step with the tab. A mouse listener watches for the platform popup trigger and
 * asks getPopupMenu for a menu for the ScriptTab under the cursor. The base getPopupMenu returns
 * null, so no menu appears unless a subclass supplies one.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.jidesoft.swing.JideTabbedPane;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class ScriptEditorTabbedPane extends JideTabbedPane {
    public ScriptEditorTabbedPane() {
        // Tabs sit at the bottom and scroll, rather than wrap into rows, when they overflow the
        // width.
        super(SwingConstants.BOTTOM, JideTabbedPane.SCROLL_TAB_LAYOUT);
        setShowCloseButton(true);
        setShowCloseButtonOnTab(true);
        setShowCloseButtonOnSelectedTab(true);
        setBoldActiveTab(true);
        // A right-click selects the tab under the cursor, so the tab a popup refers to is also the
        // selected one.
        setRightClickSelect(true);
        setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        addMouseListener(new TabPopupMouseListener());
    }

    class TabPopupMouseListener extends MouseAdapter {
        boolean doPopup = false;

        @Override
        public void mousePressed(MouseEvent e) {
            // Some platforms report the popup trigger on press and others on release, so the flag
            // from the press is kept and ORed with the release.
            doPopup = e.isPopupTrigger();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            doPopup |= e.isPopupTrigger();
            // indexAtLocation gives -1 when the pointer is not over a tab header, and then no
            // popup is shown.
            int index = indexAtLocation(e.getX(), e.getY());
            if (doPopup && index != -1 && getComponentAt(index) instanceof ScriptTab) {
                ScriptTab tab = (ScriptTab) getComponentAt(index);
                JPopupMenu popup = getPopupMenu(tab);
                if (popup != null) popup.show(ScriptEditorTabbedPane.this, e.getX(), e.getY());
            }
        }
    }

    /**
     * Hook for subclasses: a null result means the tab gets no popup.
     */
    protected JPopupMenu getPopupMenu(ScriptTab tab) {
        return null;
    }

    public void openTab(ScriptTab tab) {
        // A tab that is already present is not added again, but it is selected in both cases.
        if (!isTabOpen(tab)) {
            // The header shows the shortened name, and the tooltip keeps the full name.
            addTab(shorten(tab.getName()), tab.getIcon(), tab, tab.getName());
            tab.addPropertyChangeListener("name", evt -> rename(tab, (String) evt.getNewValue()));
            tab.addPropertyChangeListener("icon", evt -> setIcon(tab, (Icon) evt.getNewValue()));
        }

        setSelectedComponent(tab);
    }

    private void setIcon(ScriptTab tab, Icon icon) {
        int index = indexOfComponent(tab);
        // The icon is read back from tab.getIcon(). A tab that is no longer in the pane is
        // ignored.
        if (index > -1) setIconAt(index, tab.getIcon());
    }

    public void closeTab(ScriptTab tab) {
        remove(tab);
    }

    private boolean isTabOpen(ScriptTab tab) {
        return indexOfComponent(tab) != -1;
    }

    public boolean isEmpty() {
        return getTabCount() == 0;
    }

    public ScriptTab getCurrentTab() {
        Component selected = getSelectedComponent();
        // Returns null when nothing is selected or when the selected component is not a ScriptTab.
        return selected instanceof ScriptTab ? (ScriptTab) selected : null;
    }

    public Collection<ScriptTab> getOpenTabs() {
        Collection<ScriptTab> openTabs = new ArrayList<>();
        // Builds a new list in tab order on each call and skips any component that is not a
        // ScriptTab.
        for (int i = 0; i < getTabCount(); i++) {
            if (getComponentAt(i) instanceof ScriptTab) {
                openTabs.add((ScriptTab) getComponentAt(i));
            }
        }
        return openTabs;
    }

    public void rename(ScriptTab tab, String name) {
        // Does nothing for a tab that is not in the pane, where the index is -1.
        int i = indexOfComponent(tab);
        if (i == -1) return;
        setTitleAt(i, shorten(name));
        setToolTipTextAt(i, name);
    }

    /**
     * Example: "CalculateTotals" (15 characters) becomes "CalculateT" followed by an ellipsis,
     * while a name of ten characters or fewer comes back unchanged. A null name throws at
     * length().
     */
    private String shorten(String name) {
        final int MAX_LENGTH = 10;
        if (name.length() > MAX_LENGTH) {
            return name.substring(0, MAX_LENGTH) + "\u2026";
        } else {
            return name;
        }
    }
}
