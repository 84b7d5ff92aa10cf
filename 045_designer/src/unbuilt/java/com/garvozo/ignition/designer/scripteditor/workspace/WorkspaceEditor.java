/*
 * Shows scripts in a tabbed pane inside the designer's workspace area. A fixed welcome tab at
 * index 0 creates new script resources and lists recently modified ones, and both of those open
 * scripts through ScriptWorkspace. ScriptWorkspace decides which tabs belong here and calls
 * openTab and closeTab. Selecting a tab re-runs the editor's checks on its text and reports the
 * selection back through fireSelectionChange. Each action in the right-click popup floats or
 * closes tabs through ScriptWorkspace.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.util.gui.FillingLayout;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.designer.gui.tools.PythonTextArea;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.workspacewelcome.RecentlyModifiedTablePanel;
import com.garvozo.ignition.designer.workspacewelcome.ResourceBuilderDelegate;
import com.garvozo.ignition.designer.workspacewelcome.ResourceBuilderPanel;
import com.garvozo.ignition.designer.workspacewelcome.WorkspaceWelcomePanel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WorkspaceEditor extends JPanel implements ScriptWorkspaceEditor {

    private final ScriptWorkspace workspace;
    /**
     * Index 0 holds the welcome panel, and script tabs follow it.
     */
    private final ScriptEditorTabbedPane tabs;

    public WorkspaceEditor(ScriptWorkspace workspace) {
        super(new FillingLayout());
        this.workspace = workspace;

        tabs = new ScriptEditorTabbedPane() {
            @Override
            protected JPopupMenu getPopupMenu(ScriptTab tab) {
                // Each right-click builds a new popup bound to the clicked tab.
                return new TabPopup(tab);
            }
        };

        tabs.setCloseAction(closeAction);
        tabs.addChangeListener(tabChangeListener);
        // Stays hidden until the change listener runs. The listener shows the pane whenever it
        // holds any tab, the welcome tab included.
        tabs.setVisible(false);

        WorkspaceWelcomePanel welcomePanel = new WorkspaceWelcomePanel(
            BundleUtil.i18n("ScriptWorkspace.Welcome.Title"),
            "/web/status/diag.running-scripts",
            "https://links.garvozo.com/81-docs-scripting-in-ignition"
        ) {
            @Override
            protected List<JComponent> createPanels() {
                DesignerContext context = workspace.getDesignerContext();

                // Two panels. The first is a builder that creates a script resource with empty
                // code.py data and opens it; names that fail ModuleLibrary.validateFullPath
                // against the current modules get the invalid-name message, and valid names get
                // null. The second is a table of recently modified scripts that opens the chosen
                // one.
                return List.of(
                    new ResourceBuilderPanel(
                        context,
                        BundleUtil.i18n("ScriptWorkspace.Welcome.Noun"),
                        ModuleLibrary.RESOURCE_TYPE.rootPath(),
                        List.of(
                            ResourceBuilderDelegate.build(builder -> builder
                                .setApplicationScope(7)
                                .putData("code.py", new byte[0])
                            )),
                        workspace::openScript,
                        path -> ModuleLibrary.validateFullPath(
                            context.getScriptManager().getModules(),
                            path
                        ) ? null : BundleUtil.i18n("NavTree.InvalidName.Script", path)
                    ),
                    new RecentlyModifiedTablePanel(context,
                        ModuleLibrary.RESOURCE_TYPE,
                        BundleUtil.i18n("ScriptWorkspace.Welcome.Nouns"),
                        workspace::openScript
                    )
                );
            }
        };

        tabs.addTab(
            "",
            NavTreeIcon.createIcon("nav/scripts.png"),
            welcomePanel
        );
        // The welcome tab cannot be closed, so index 0 stays valid for selectWelcomeTab.
        tabs.setTabClosableAt(0, false);
        add(tabs);
    }

    private final Action closeAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The tab leaves the pane first. Its text is then saved unless it is read-only, and
            // notifyTabClosed drops it from ScriptWorkspace's maps and posts the closed event.
            ScriptTab currentTab = tabs.getCurrentTab();
            if (currentTab != null) {
                closeTab(currentTab);
                workspace.save(currentTab);
                workspace.notifyTabClosed(currentTab);
            }
        }
    };

    private final ChangeListener tabChangeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            ScriptTab tab = tabs.getCurrentTab();
            if (tab != null) {
                // The text is reset to re-run the checks before the selection is reported.
                recompileScript(tab);
                workspace.fireSelectionChange(tab);
            }
            tabs.setVisible(tabs.getTabCount() > 0);
        }
    };

    private void recompileScript(ScriptTab tab) {
        // Grab the current scripteditor - it looks like setting text resets the cursor / scrollbar pos
        PythonTextArea editor = tab.getEditor();

        // Caret and scroll positions are captured first because setting the text moves them. For
        // example, a caret at 120 and a vertical scroll of 300 are put back after the reset.
        int pos = editor.getTextArea().getCaretPosition();
        int vScroll = editor.getScrollPane().getVerticalScrollBar().getValue();
        int hScroll = editor.getScrollPane().getHorizontalScrollBar().getValue();
        editor.setText(editor.getText());
        // setting the (correct) script text in the editor should fire off the check/compile logic.  Shift pos back.
        editor.getTextArea().setCaretPosition(pos);
        editor.getScrollPane().getVerticalScrollBar().setValue(vScroll);
        editor.getScrollPane().getHorizontalScrollBar().setValue(hScroll);

    }

    public void selectWelcomeTab() {
        tabs.setSelectedIndex(0);
    }

    @Override
    public void openTab(ScriptTab tab) {
        // Returns early when the tab is already current, including when selectScript reopens a tab
        // that already sits in this editor.
        if (tab.equals(tabs.getCurrentTab())) {
            return;
        }
        tabs.openTab(tab);
    }

    @Override
    public void closeTab(ScriptTab tab) {
        tabs.closeTab(tab);
    }

    @Override
    public void updateTabSelection() {
        // Nothing is fired when there is no current script tab.
        ScriptTab currentTab = tabs.getCurrentTab();
        if (currentTab != null) {
            workspace.fireSelectionChange(currentTab);
        }
    }

    private class TabPopup extends JPopupMenu {

        TabPopup(ScriptTab tab) {
            add(new AbstractAction(BundleUtil.i18n("ScriptWorkspace.Float")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    workspace.floatTab(tab);
                }
            });

            add(new AbstractAction(BundleUtil.i18n("ScriptWorkspace.FloatAll")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Each tab is floated through ScriptWorkspace, which removes it from this pane
                    // and opens it in the floating frame.
                    for (ScriptTab tab : tabs.getOpenTabs()) {
                        workspace.floatTab(tab);
                    }
                }
            });

            add(new AbstractAction(BundleUtil.i18n("words.close")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Acts on the tab the popup was opened on.
                    workspace.closeScript(tab.getId());
                }
            });

            var closeOthers = new AbstractAction(BundleUtil.i18n("words.closeothers")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Works on a copy, since each closeScript call removes a tab from the pane.
                    List<ScriptTab> toClose = new ArrayList<>(tabs.getOpenTabs());
                    // Keeps only the right-clicked tab.
                    toClose.remove(tab);
                    toClose.forEach(tabToClose -> workspace.closeScript(tabToClose.getId()));
                }
            };
            // Disabled unless at least two script tabs are open, since otherwise there is nothing
            // else to close.
            closeOthers.setEnabled(tabs.getOpenTabs().size() > 1);
            add(closeOthers);

            add(new AbstractAction(BundleUtil.i18n("words.closeall")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Copied for the same reason as in close others, because closing changes the
                    // pane's open tabs.
                    List<ScriptTab> toClose = new ArrayList<>(tabs.getOpenTabs());
                    toClose.forEach(tabToClose -> workspace.closeScript(tabToClose.getId()));
                }
            });
        }
    }
}
