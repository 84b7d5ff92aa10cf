/*
 * Hosts script tabs in their own lazily built frame and keeps the ScriptWorkspace told which tab
 * is current, which tabs were saved and closed, and which tabs to unfloat. The tabbed pane exists
 * from construction, but its change listener, close action and content pane are attached only when
 * lazyInit runs. Closing a tab through closeAndCommit saves it and notifies the workspace, and
 * closing the frame does that for every open tab.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.LazyFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FloatingFrameEditor extends LazyFrame implements ScriptWorkspaceEditor {

    private ScriptWorkspace workspace;
    private ScriptEditorTabbedPane tabs;

    public FloatingFrameEditor(ScriptWorkspace workspace) {
        super(BundleUtil.i18n("ScriptWorkspace.FloatingEditor.Title"));
        setIconImage(IconUtil.getIcon("package").getImage());

        this.workspace = workspace;

        // Each tab's context menu is a TabPopup built for that tab.
        tabs = new ScriptEditorTabbedPane() {
            @Override
            protected JPopupMenu getPopupMenu(ScriptTab tab) {
                return new TabPopup(tab);
            }
        };
    }

    @Override
    public void lazyInit() {
        setPreferredSize(new Dimension(750, 550));
        initComponents();
    }

    @Override
    protected Component getCenteringParent() {
        // The frame centres itself on the Designer's main window.
        return workspace.getDesignerContext().getFrame();
    }

    private void initComponents() {
        tabs.addChangeListener(tabChangeListener);
        tabs.setCloseAction(closeAction);
        setContentPane(tabs);
    }
    
    /**
     * Reports the newly current tab to the workspace; a null tab, as when none is open, is not
     * reported.
     */
    ChangeListener tabChangeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            ScriptTab tab = tabs.getCurrentTab();
            if (tab != null) {
                workspace.fireSelectionChange(tab);
            }
        }
    };

    /**
     * Add a tab for opening whatever item the user has selected from the tree
     */
    @Override
    public void openTab(ScriptTab tab) {
        tabs.openTab(tab);
    }

    @Override
    public void closeTab(ScriptTab tab) {
        // Unlike closeAndCommit, this path neither saves the tab nor notifies the workspace.
        tabs.closeTab(tab);

        //Close the frame if we have no more tabs open.
        if (tabs.isEmpty()) {
            close();
        }
    }

    private Action closeAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            ScriptTab currentTab = tabs.getCurrentTab();
            closeAndCommit(currentTab);

            //Close the frame if we have no more tabs open.
            if (tabs.isEmpty()) {
                close();
            }
            else {
                // The change listener was detached during the close, so the tab now showing is
                // reported here instead.
                workspace.fireSelectionChange(tabs.getCurrentTab());
            }
        }
    };
    
    /**
     * Detaches the change listener while the tab closes so the pane's switch to another tab is not
     * reported midway, then reattaches it after the save and the close notice.
     */
    private void closeAndCommit(ScriptTab tab) {
        tabs.removeChangeListener(tabChangeListener);
        tabs.closeTab(tab);
        workspace.save(tab);
        workspace.notifyTabClosed(tab);
        tabs.addChangeListener(tabChangeListener);
    }

    @Override
    protected void notifyClosed() {
        // When the frame closes, every tab still open is saved and its close is reported.
        for (ScriptTab tab : tabs.getOpenTabs()) {
            closeAndCommit(tab);
        }
    }

    @Override
    public void updateTabSelection() {
        ScriptTab currentTab = tabs.getCurrentTab();

        if (currentTab != null) {
            workspace.fireSelectionChange(currentTab);
        }
    }
    
    private class TabPopup extends JPopupMenu {
        public TabPopup(final ScriptTab tab) {
			JMenuItem unFloatItem = new JMenuItem(BundleUtil.i18n("ScriptWorkspace.UnFloat"));
			unFloatItem.addActionListener(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					workspace.unFloatTab(tab);
				}
			});

			JMenuItem unFloatAllItem = new JMenuItem(BundleUtil.i18n("ScriptWorkspace.UnFloatAll"));
			unFloatAllItem.addActionListener(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					//Essentially we just unfloat every tab.
					for (ScriptTab tab : tabs.getOpenTabs()) {
						// Calls workspace.unFloatTab once for each tab open in this frame.
						workspace.unFloatTab(tab);
					}
				}
			});

			add(unFloatItem);
			add(unFloatAllItem);
        }
    }
}
