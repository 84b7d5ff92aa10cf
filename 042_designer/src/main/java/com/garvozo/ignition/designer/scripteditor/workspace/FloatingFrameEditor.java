/*
 * A separate, lazily built frame that holds resource editors as closable tabs along its bottom
 * edge. It keeps a list of editors in step with the tab pane: addEditor appends to both, and
 * removeEditor takes an editor out of both. When stopEditing is true, removeEditor also closes the
 * resource in the workspace, and it closes the frame once no editors remain. Selecting a tab opens
 * that editor's resource in the workspace. A right-click menu moves one editor or all editors back
 * into the workspace's own tabs. Closing the frame removes every remaining editor and closes its
 * resource.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.LazyFrame;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class FloatingFrameEditor extends LazyFrame {
    private final TabbedResourceWorkspace workspace;
    /**
     * The list holds editors in insertion order, and getEditors hands out this live list.
     */
    private final List<ResourceEditor<?>> editors = new ArrayList<>();
    private final JideTabbedPane tabs;


    public FloatingFrameEditor(TabbedResourceWorkspace workspace) {
        super(BundleUtil.i18n("ScriptWorkspace.FloatingEditor.Title"));

        setIconImage(IconUtil.getIcon("package").getImage());

        this.workspace = workspace;
        // The pane is created here but only becomes the content pane in lazyInit.
        tabs = new TabbedPane();
    }


    @Override
    public void lazyInit() {
        setPreferredSize(new Dimension(750, 550));
        setContentPane(tabs);
    }


    @Override
    protected Component getCenteringParent() {
        // The frame centers over the designer's main frame.
        return workspace.getContext().getFrame();
    }


    public List<ResourceEditor<?>> getEditors() {
        return editors;
    }


    public void addEditor(ResourceEditor<?> editor) {
        editors.add(editor);
        // The tab tooltip is the resource's folder path.
        tabs.addTab(editor.getTabTitle(), editor.getTabIcon(), editor, editor.getResourcePath().getFolderPath());
    }


    public void selectEditor(ResourceEditor<?> editor) {
        tabs.setSelectedComponent(editor);
    }


    /**
     * unFloat passes false so the resource stays open while the editor moves back into the
     * workspace.
     */
    public void removeEditor(ResourceEditor<?> editor, boolean stopEditing) {
        editors.remove(editor);
        tabs.remove(editor);

        if (stopEditing) {
            workspace.close(editor.getResourcePath());
        }

        // The frame closes itself once its last editor is removed.
        if (editors.isEmpty()) {
            close();
        }
    }


    @Override
    protected void notifyClosed() {
        var iterator = editors.iterator();
        while (iterator.hasNext()) {
            ResourceEditor<?> editor = iterator.next();
            // The editor is removed through the iterator first. removeEditor's own editors.remove
            // then finds nothing, and the list is never changed behind the iterator.
            iterator.remove();
            removeEditor(editor, true);
        }
    }

    private class TabbedPane extends JideTabbedPane {
        public TabbedPane() {
            super(SwingConstants.BOTTOM, JTabbedPane.SCROLL_TAB_LAYOUT);

            setShowCloseButton(true);
            setShowCloseButtonOnTab(true);
            setShowCloseButtonOnSelectedTab(true);
            setBoldActiveTab(true);
            setRightClickSelect(true);
            setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

            // The close button acts on the selected component. It removes that editor and closes
            // its resource.
            setCloseAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (getSelectedComponent() instanceof ResourceEditor<?> editor) {
                        removeEditor(editor, true);
                    }
                }
            });

            Listen.toPopupTrigger(this, e -> {
                int index = indexAtLocation(e.getX(), e.getY());
                // indexAtLocation gives -1 when the click is not on a tab, so no menu is shown.
                if (index != -1) {
                    var component = getComponentAt(index);
                    if (component instanceof ResourceEditor<?> editor) {
                        getPopupMenu(editor).show(this, e.getX(), e.getY());
                    }
                }
            });

            // Every change of selected tab reopens that editor's resource in the workspace,
            // keeping the workspace pointed at the visible editor.
            addChangeListener(ev -> {
                Component component = getSelectedComponent();
                if (component instanceof ResourceEditor<?> editor) {
                    workspace.open(editor.getResourcePath());
                }
            });
        }

        private JPopupMenu getPopupMenu(ResourceEditor<?> editor) {
            JPopupMenu menu = new JPopupMenu();
            menu.add(new AbstractAction(BundleUtil.i18n("ScriptWorkspace.UnFloat")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    unFloat(editor);
                }
            });
            menu.add(new AbstractAction(BundleUtil.i18n("ScriptWorkspace.UnFloatAll")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    unFloatAll();
                }
            });
            return menu;
        }

        private void unFloat(ResourceEditor<?> editor) {
            // The editor keeps its resource open and is re-added to the workspace with the same
            // title, icon and tooltip.
            removeEditor(editor,false);
            workspace.addTab(editor.getTabTitle(), editor.getTabIcon(), editor, editor.getResourcePath().getFolderPath());

            // ScriptTab editors get addListener called again after moving back.
            if (editor instanceof ScriptTab scriptTab) {
                scriptTab.addListener();
            }
        }

        private void unFloatAll() {
            // Copy the list because the editors will be removed in the loop
            List<ResourceEditor<?>> editorsCopy = new ArrayList<>(editors);
            for (ResourceEditor<?> editor : editorsCopy) {
                unFloat(editor);
            }
            // The popup only appears over an editor tab, so the copy has at least one entry. Its
            // first resource is opened.
            workspace.open(editorsCopy.get(0).getResourcePath());
        }
    }
}
