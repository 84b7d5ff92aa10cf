/*
 * Builds a Swing tag picker: a browse tree above an editable combo box of recently used tag paths,
 * plus a tabbed variant that can put a UDT tree in front of the gateway tags tree. Tree selections
 * are reported as a "selectedNode" property change and pushed to the front of the recent list.
 * Choosing or typing a path in the combo parses it and drives the tree selection through
 * setSelectedTagPath, which runs its work on the event dispatch thread. Lookups such as hasPath
 * and getTagInfo search the tree's current model depth-first. The recent-path list is held in a
 * static field, so every panel's combo shows the same history.
 */
package com.garvozo.ignition.designer.tags.tree.selection;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.TagTreeNode;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tree.TreeVisitor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.TagBrowserTree;
import com.garvozo.ignition.designer.tags.tree.TagTreeModelImpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TagSelectionTreePanel extends JPanel implements TagSelectionComponent {
    protected TagBrowserTree tree;
    protected JComboBox recentPathsBox;
    protected RecentPathsList comboModel;

    /**
     * A private sentinel used as the old value, so firePropertyChange never sees old equal to new
     * and never drops the event; selecting the same node twice, or clearing to null, still
     * notifies listeners.
     */
    private static final Object fakeOldValue = new Object();

    /**
     * Static helper to create a simple TagSelectionTreePanel across all providers.
     *
     * @param context the context
     * @return a TagSelectionComponent
     */
    public static TagSelectionComponent fullBrowseTree(DesignerContext context) {
        return new TagSelectionTreePanel(context);
    }

    /**
     * Helper to create a simple tag browse tree for selection from a single provider
     *
     * @param context  the context
     * @param provider the provider name
     * @return the TagSelectionComponent
     */
    public static TagSelectionComponent simpleSingleProvider(DesignerContext context, String provider) {
       return new TagSelectionTreePanel(
           context,
           TagBrowserTree.getBuilder()
                         .displaySimple()
                         .withProviders(provider)
                         .build(context)
        );
    }

    /**
     * Helper to create a simple tag tree for the gateway providers.
     * Provider client is not included.
     *
     * @param context the context
     * @return A simple TagSelectionTreePanel
     */
    public static TagSelectionTreePanel gatewayTagsTree(DesignerContext context) {
        return new TagSelectionTreePanel(context,
            TagBrowserTree.getBuilder()
                          .displaySimple()
                          .withoutProviders("client")
                          .build(context)
        );
    }

    /**
     * Helper that creates a Tabbed Panel instance with a gateway provider simple
     * TagSelectionTreePanel instance added in a JTabbedPane
     *
     * @param context the context
     * @return TSTabbedPanel instance
     */
    public static TagSelectionComponent tabbedPanel(DesignerContext context) {
        // The gateway tree becomes tab 0 of the tabbed pane and stays there until a UDT panel is
        // added in front of it.
        TagSelectionComponent defaultPanel = gatewayTagsTree(context);
        return new TSTabbedPanel(context, defaultPanel);
    }

    /**
     * Browses every provider, using the simple display from the TagBrowserTree builder.
     */
    public TagSelectionTreePanel(DesignerContext context) {
        this(
            context,
            TagBrowserTree.getBuilder()
                          .displaySimple()
                          .build(context)
        );
    }

    public TagSelectionTreePanel(DesignerContext context, TagBrowserTree tree) {
        super(new BorderLayout());
        setBorder(null);

        this.tree = tree;

        // Expanding selected paths lets a selection made in code deep in the tree become visible,
        // and single selection limits user picks to one node.
        tree.setExpandsSelectedPaths(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // The model keeps a reference back to this panel so that a path chosen or typed in the
        // combo can select the matching tree node.
        recentPathsBox = new JComboBox(comboModel = new RecentPathsList(this));
        recentPathsBox.setEditable(true);
        recentPathsBox.setFont(new Font("Monospaced", Font.PLAIN, 12));
        // An empty prototype sets the combo's preferred width, so the longest recent path does not
        // widen the panel.
        recentPathsBox.setPrototypeDisplayValue("");

        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        add(treePanel, BorderLayout.CENTER);
        add(recentPathsBox, BorderLayout.SOUTH);

        tree.addTreeSelectionListener(e -> {
            BrowseTreeNode newNode = null;
            if (e.getNewLeadSelectionPath() != null) {
                // Only the lead path is reported; a meta node is reported as null and kept out of
                // the recent list, while a real node's tag path moves to the front of it.
                newNode = (BrowseTreeNode)e.getNewLeadSelectionPath().getLastPathComponent();
                if (!newNode.isMetaNode())
                    comboModel.putItem(newNode.getTagPath());
                else
                    newNode = null;
            }
            firePropertyChange("selectedNode", fakeOldValue, newNode);
        });
    }

    @Override
    public void reset() {
        // Clears the selection before the root is rebuilt, so no node from the old root stays
        // selected.
        tree.clearSelection();
        resetRootModel();
    }

    public void resetRootModel() {
        tree.getTagModel().resetRoot();
    }

    @Override
    @Nullable
    public TagPath getSelectedTagPath() {
        List<TagPath> paths = getSelectedTagPaths();
        // Returns the first selected path, or null when getSelectedTagPaths is empty.
        return paths.isEmpty() ? null : paths.get(0);
    }

    @Override
    public List<TagPath> getSelectedTagPaths() {
        TreePath[] paths = tree.getSelectionPaths();
        List<TagPath> ret;
        // JTree returns null, not an empty array, when nothing is selected.
        if (paths == null) {
            ret = Collections.emptyList();
        } else {
            ret = Lists.newArrayList();
            for (TreePath p : paths) {
                BrowseTreeNode sel = (BrowseTreeNode)p.getLastPathComponent();
                ret.add(sel.getTagPath());
            }
        }
        return ret;
    }

    @Override
    public void setSelectedTagPath(TagPath path) {
        // A null path becomes a null list, which clears the tree selection.
        setSelectedTagPaths(path == null ? null : Collections.singletonList(path));
    }

    @Override
    public void setSelectedTagPaths(List<TagPath> paths) {
        // Tree changes belong on the event dispatch thread; from any other thread the work is
        // queued, so the selection is not yet applied when this returns.
        if (EventQueue.isDispatchThread())
            setSelectedPathsInternal(paths);
        else
            EventQueue.invokeLater(() -> setSelectedPathsInternal(paths));
    }

    private void setSelectedPathsInternal(List<TagPath> paths) {
        if (paths == null || paths.isEmpty()) {
            tree.clearSelection();
        } else {
            List<TreePath> treePaths = new ArrayList<>(paths.size());
            for (TagPath tp : paths) {
                // Every requested path is recorded in the recent list even when the tree holds no
                // node for it. Only paths that are found get selected, and the view scrolls to the
                // first of them; if none are found the previous selection is kept.
                TreePath p = findPathFor(tp);
                if (p != null)
                    treePaths.add(p);
                comboModel.putItem(tp);
            }
            if (!treePaths.isEmpty()) {
                tree.setSelectionPaths(treePaths.toArray(new TreePath[treePaths.size()]));
                tree.scrollPathToVisible(treePaths.get(0));
            }
        }
    }

    public TagPath getComboBoxSelection() {
        Object selected = comboModel.getSelectedItem();
        // The instructions prompt is not a path, so it yields null; a recent TagPath is returned
        // as is, and typed text is parsed with parseSafe.
        if (RecentPathsList.INSTRUCTIONS.equals(selected))
            return null;

        return selected instanceof TagPath ? (TagPath)selected : TagPathParser.parseSafe((String)selected);
    }

    protected TreePath findPathFor(TagPath path) {
        // Walks the current model depth-first from its root with a visitor that matches the given
        // path, returning the node's TreePath, or null when no node matches.
        return TreeVisitor.depthFirstSearch(
            (BrowseTreeNode)tree.getModel().getRoot(),
            TreeVisitor.createBrowseTreeVisitor(path)
        );
    }

    @Override
    public boolean hasPath(TagPath path) {
        return findPathFor(path) != null;
    }

    public NodeBrowseInfo getTagInfo(TagPath path) {
        NodeBrowseInfo info = null;
        // The node is looked up with the property removed. If the path names a property other than
        // Value, the found info is replaced by a property description for the original path; a
        // path with Value or no property returns the tag node's own info. The result is null when
        // no TagTreeNode matches.
        TreePath treePath = findPathFor(new PropertyAlteredTagPath(path, null));
        if (treePath != null && treePath.getLastPathComponent() instanceof TagTreeNode)
            info = ((TagTreeNode)treePath.getLastPathComponent()).getInfo();

        if (info != null && path.getProperty() != WellKnownTagProps.Value && path.getProperty() != null) {
            info = new NodeBrowseInfo(path, NodeDescription.property(path.getProperty(), null));
        }
        return info;
    }

    public void setModel(TreeModel model) {
        setModel(model, false);
    }

    public void setModel(TreeModel model, boolean showRoot) {
        tree.setModel(model);
        tree.setRootVisible(showRoot);
        // Resetting the combo to the instructions prompt goes through setSelectedItem, which skips
        // parsing for that exact object.
        comboModel.setSelectedItem(RecentPathsList.INSTRUCTIONS);
    }

    protected static class RecentPathsList extends AbstractListModel implements ComboBoxModel {
        /**
         * Compared by identity in setSelectedItem and by equals in getComboBoxSelection.
         */
        static final String INSTRUCTIONS = BundleUtil.i18n("TagEditor.TagTree.ChoosePath");
        TagSelectionTreePanel panel;

        static final int MAX_HISTORY = 10;
        /**
         * Static, so all instances share one history, newest first, capped at MAX_HISTORY entries.
         */
        static List<Object> list = new ArrayList<>(MAX_HISTORY);
        /**
         * Index into list of the item shown, or -1 when the combo shows mutableValue, which is the
         * prompt or typed text not in the list.
         */
        int selected = -1;
        String mutableValue = INSTRUCTIONS;  // to edit combo value

        public RecentPathsList(TagSelectionTreePanel panel) {
            this.panel = panel;
        }

        public void putItem(Object obj) {
            // Puts obj at the front: an existing entry moves there, and a new one drops the oldest
            // entry when the list is full. With ten entries, adding a new path removes index 9 and
            // inserts at 0, so the size stays ten.
            int idx = list.indexOf(obj);
            if (idx == -1) {
                if (list.size() == MAX_HISTORY)
                    list.remove(MAX_HISTORY - 1);
                list.add(0, obj);
            } else {
                list.remove(idx);
                list.add(0, obj);
            }
            selected = 0;
            // Firing contents changed makes JComboBox re-read the selected item, which is now
            // index 0.
            fireContentsChanged(this, -1, -1);
        }

        @Override
        public Object getSelectedItem() {
            if (selected == -1)
                return mutableValue;
            else
                return list.get(selected);
        }

        @Override
        public void setSelectedItem(Object anItem) {
            // Any item except the prompt object is parsed and pushed to the panel. A parse failure
            // shows a warning and clears the tree selection, but the text is still kept below.
            if (anItem != INSTRUCTIONS) {
                try {
                    TagPath path = TagPathParser.parse(anItem.toString());
                    panel.setSelectedTagPath(path);
                } catch (Exception e) {
                    ErrorUtil.showWarning(e.getMessage(), BundleUtil.i18n("TagEditor.TagTree.BadPath"));
                    panel.tree.clearSelection();
                }
            }
            // The index is read after the panel call, which may already have moved the item to the
            // front; text not found in the list is kept as mutableValue so that the editor keeps
            // showing it.
            selected = list.indexOf(anItem);
            if (selected == -1)
                mutableValue = anItem.toString();

            fireContentsChanged(this, -1, -1);

        }

        @Override
        public int getSize() {
            return list.size();
        }

        @Override
        public Object getElementAt(int index) {
            return list.get(index);
        }
    }

    /**
     * A tabbed version of the TagSelectionTreePanel.
     * Initially tab 0 holds the gateway providers. When a UDT panel
     * is added, it becomes tab 0 and the gateway providers move
     * to tab 1.
     */
    public static class TSTabbedPanel extends JTabbedPane implements TagSelectionComponent {
        // containers for the component instances
        List<TagSelectionComponent> tsComponents;
        /**
         * Titles are kept so that tabs can be added again in addUdtPanel.
         */
        final String defaultPanelTitle;
        final String udtPanelTitle;
        /**
         * Kept to build the UDT panel later.
         */
        final DesignerContext context;

        public TSTabbedPanel(DesignerContext context, TagSelectionComponent defaultPanel) {
            this.context = context;
            tsComponents = new ArrayList<>();
            tsComponents.add(defaultPanel);
            udtPanelTitle = BundleUtil.i18n("TagEditor.TagTree.UDT");
            defaultPanelTitle = BundleUtil.i18n("TagEditor.TagTree.Tags");
            addTab(defaultPanelTitle, (Component)defaultPanel);
        }

        @Override
        public void setSelectedTagPath(TagPath value) {
            // A null path clears only the visible tab. Otherwise the first component in tab order
            // that has the path gets it and every other one is cleared, so at most one tab holds a
            // selection; tab 0 is shown when none has it.
            if (value == null && getSelectedComponent() != null)
                ((TagSelectionComponent)getSelectedComponent()).setSelectedTagPath(null);
            else {
                int tabToSel = -1;
                // check if any tabs have the 'current' path and show that tab
                for (int i = 0; i < tsComponents.size(); i++) {
                    TagSelectionComponent c = tsComponents.get(i);
                    if (tabToSel < 0 && c.hasPath(value)) {
                        c.setSelectedTagPath(value);
                        tabToSel = i;
                    } else
                        c.setSelectedTagPath(null);
                }
                // select the current tab or the default tab. tab 0 is always valid
                setSelectedIndex(Math.max(tabToSel, 0));
            }
        }

        @Override
        public void setSelectedTagPaths(List<TagPath> value) {
            // Only the first path is used, because the tabbed pane selects at most one.
            setSelectedTagPath(value == null || value.isEmpty() ? null : value.get(0));
        }

        @Override
        public TagPath getSelectedTagPath() {
            Component c = getSelectedComponent();
            return c == null ? null : ((TagSelectionComponent)c).getSelectedTagPath();
        }

        @Override
        public List<TagPath> getSelectedTagPaths() {
            TagPath p = getSelectedTagPath();
            // Holds zero or one path, taken from the visible tab.
            return p == null ? new ArrayList<TagPath>() : Arrays.asList(p);
        }

        @Override
        public boolean hasPath(TagPath path) {
            // True as soon as any tab's component finds the path.
            for (TagSelectionComponent c : tsComponents) {
                if (c.hasPath(path))
                    return true;
            }
            return false;
        }

        public void addUdtPanel(TagTreeModelImpl udtModel) {
            // Dropping an earlier UDT tab first leaves only the gateway tab at index 0. That tab
            // is then removed and added again after the UDT tab, so tab indexes match
            // tsComponents, with UDT at 0 and gateway tags at 1.
            removeUdtPanel();
            // the UDT panel shows the root node of its model
            TagSelectionTreePanel udtPanel = new TagSelectionTreePanel(context,
                TagBrowserTree.getBuilder()
                              .displaySimple()
                              .buildEmpty(context));
            udtPanel.setModel(udtModel, true);
            removeTabAt(0);
            tsComponents.add(0, udtPanel);
            addTab(udtPanelTitle, udtPanel);
            addTab(defaultPanelTitle, (Component)tsComponents.get(1));
        }

        public void removeUdtPanel() {
            // With only the gateway panel present this does nothing, so the gateway tab is never
            // removed.
            if (tsComponents.size() > 1) {
                removeTabAt(0);
                tsComponents.remove(0);
            }
        }

        @Override
        public void reset() {
            // Resets every tab, visible or not.
            tsComponents.forEach(TagSelectionComponent::reset);
        }

        /**
         * The tags panel is the last component; tab 0 is the UDT panel when one has been added.
         */
        public void resetTagsPanelModel() {
            ((TagSelectionTreePanel)tsComponents.get(tsComponents.size() - 1)).resetRootModel();
        }
    }
}
