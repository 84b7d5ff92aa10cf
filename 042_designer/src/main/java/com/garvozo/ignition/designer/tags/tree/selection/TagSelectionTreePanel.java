/*
 * Swing panel for picking tag paths: a tag browser tree in a scroll pane, with an editable combo
 * box of recently used paths underneath. Selecting a tree node moves its path to the front of the
 * history and fires "selectedNode". Choosing or typing a combo entry parses it and selects the
 * matching tree node. The history list is static, so every panel shares it. Static factories build
 * variants with differently configured trees. TSTabbedPanel wraps several selection components as
 * tabs, keeping its list index-aligned with the tabs, and can insert a UDT tab in front of the
 * default one.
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

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jspecify.annotations.Nullable;

/**
 * <p>Fires a "selectedNode" property change whenever the tree selection changes. The new value is null when nothing
 *    is selected or a meta node is selected.</p>
 * <p>The old value of that property change is always a non-null placeholder object.</p>
 */
public class TagSelectionTreePanel extends JPanel implements TagSelectionComponent {

  protected TagBrowserTree tree;
  protected JComboBox recentPathsBox;
  protected RecentPathsList comboModel;

  /**
   * Object.equals compares identity, so this old value never equals the new node and every
   * selection change fires, even a repeated null.
   */
  private static final Object fakeOldValue = new Object();

  public static TagSelectionComponent fullBrowseTree(DesignerContext context) {
    return new TagSelectionTreePanel(context);
  }

  /**
   * The tree is limited to the named provider, and that provider is shown as the tree's root.
   */
  public static TagSelectionComponent simpleSingleProvider(DesignerContext context, String provider) {
    return new TagSelectionTreePanel(context,
            TagBrowserTree.getBuilder()
                    .displaySimple()
                    .withProviders(provider)
                    .makeProviderRoot(true)
                    .build(context));
  }

  /**
   * The tree includes all providers except the one named "client".
   */
  public static TagSelectionTreePanel gatewayTagsTree(DesignerContext context) {
    return new TagSelectionTreePanel(context,
                                     TagBrowserTree.getBuilder()
                                             .displaySimple()
                                             .withoutProviders("client")
                                             .build(context));
  }

  /**
   * The gateway tree becomes the default tab; addUdtPanel can later put a UDT tab in front of it.
   */
  public static TagSelectionComponent tabbedPanel(DesignerContext context) {
    TagSelectionComponent defaultPanel = gatewayTagsTree(context);
    return new TSTabbedPanel(context, defaultPanel);
  }

  public TagSelectionTreePanel(DesignerContext context) {
    this(context, TagBrowserTree.getBuilder().displaySimple().build(context));
  }

  public TagSelectionTreePanel(DesignerContext context, TagBrowserTree tree) {
    super(new BorderLayout());
    setBorder(null);

    this.tree = tree;

    // Programmatically selected paths get their parent nodes expanded, so the selection is
    // visible.
    tree.setExpandsSelectedPaths(true);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    // The model keeps a reference to this panel so that a chosen combo entry can be pushed back
    // into the tree selection.
    recentPathsBox = new JComboBox(comboModel = new RecentPathsList(this));
    recentPathsBox.setEditable(true);
    recentPathsBox.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    // The preferred width comes from an empty prototype rather than from the longest recent path.
    recentPathsBox.setPrototypeDisplayValue("");

    JPanel treePanel = new JPanel(new BorderLayout());
    treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);

    add(treePanel, BorderLayout.CENTER);
    add(recentPathsBox, BorderLayout.SOUTH);

    tree.addTreeSelectionListener(e -> {
      // Make sure we propagate on select path changes
      BrowseTreeNode newNode = null;
      // The lead path is null when the selection has been cleared; newNode then stays null.
      TreePath lead = e.getNewLeadSelectionPath();
      if (lead != null) {
        newNode = (BrowseTreeNode) lead.getLastPathComponent();

        // Meta nodes are kept out of the history and reported as a null selection.
        if (!newNode.isMetaNode()) {
          comboModel.putItem(newNode.getTagPath());
        } else {
          newNode = null;
        }
      }
      firePropertyChange("selectedNode", fakeOldValue, newNode);
    });

    setAutomationNames();
  }

  public void reset() {
    // Clearing the selection runs the listener above, which fires "selectedNode" with null.
    tree.clearSelection();
    resetRootModel();
  }

  public void resetRootModel() {
    tree.getTagModel().resetRoot();
  }

  @SuppressWarnings("unchecked")
  @Override
  public @Nullable
  TagPath getSelectedTagPath() {
    List<TagPath> paths = getSelectedTagPaths();
    // Only the first entry is returned; with single selection mode the list normally holds at most
    // one.
    return paths.isEmpty() ? null : paths.get(0);
  }

  /**
   * Returns the tag paths of the selected tree nodes, or an empty list if nothing is selected.
   */
  public List<TagPath> getSelectedTagPaths() {
    // JTree returns null, not an empty array, when nothing is selected.
    TreePath[] paths = tree.getSelectionPaths();
    List<TagPath> ret;

    if (paths == null) {
      ret = Collections.emptyList();
    } else {
      ret = Lists.newArrayList();
      for (TreePath p : paths) {
        // Unlike the selection listener, this loop does not skip meta nodes.
        BrowseTreeNode sel = (BrowseTreeNode) p.getLastPathComponent();
        ret.add(sel.getTagPath());
      }
    }

    return ret;
  }

  public void setSelectedTagPath(TagPath path) {
    setSelectedTagPaths(path == null ? null : Collections.singletonList(path));
  }

  /**
   * Sets one or multiple TagPaths to be considered "selected".
   *
   * @param paths an optionally empty list of TagPaths to select. A empty or null list will result in no selection at all.
   */
  public void setSelectedTagPaths(final List<TagPath> paths) {
    // Tree changes must happen on the event thread. From another thread the selection is applied
    // later, so an immediate getSelectedTagPath may not see it yet.
    if (EventQueue.isDispatchThread()) {
      setSelectedPathsInternal(paths);
    } else {
      EventQueue.invokeLater(() -> setSelectedPathsInternal(paths));
    }
  }

  private void setSelectedPathsInternal(List<TagPath> paths) {
    if (paths == null || paths.isEmpty()) {
      tree.clearSelection();
    } else {
      List<TreePath> treePaths = new ArrayList<>(paths.size());
      for (TagPath tp : paths) {
        // A path with no node in the tree is skipped for selection, but it still goes into the
        // history.
        TreePath p = findPathFor(tp);
        if (p != null) {
          treePaths.add(p);
        }

        // Each putItem moves its item to the front, so with paths [A, B] the history begins B, A.
        comboModel.putItem(tp);
      }

      // If no requested path was found, the tree's previous selection is left in place rather than
      // cleared.
      if (!treePaths.isEmpty()) {
        tree.setSelectionPaths(treePaths.toArray(new TreePath[treePaths.size()]));
        tree.scrollPathToVisible(treePaths.get(0));
      }
    }
  }

  public TagPath getComboBoxSelection() {
    Object selected = comboModel.getSelectedItem();
    // Returns null for the placeholder text, a TagPath entry unchanged, and otherwise parses the
    // typed text, which gives null when it is not a valid path.
    return RecentPathsList.INSTRUCTIONS.equals(selected) ? null : selected instanceof TagPath
      ? (TagPath) selected
      : TagPathParser.parseSafe((String) selected);
  }

  protected TreePath findPathFor(TagPath path) {
    // Searches depth-first from the current model root for the node that matches the path.
    return TreeVisitor.depthFirstSearch(
      (BrowseTreeNode) tree.getModel().getRoot(),
      TreeVisitor.createBrowseTreeVisitor(path));
  }

  @Override
  public boolean hasPath(TagPath path) {
    return findPathFor(path) != null;
  }

  public NodeBrowseInfo getTagInfo(TagPath path) {
    NodeBrowseInfo info = null;
    // The lookup uses a PropertyAlteredTagPath built from the path with a null property; the
    // path's own property is handled below.
    TreePath treePath = findPathFor(new PropertyAlteredTagPath(path, null));

    if (treePath != null && treePath.getLastPathComponent() instanceof TagTreeNode) {
      info = ((TagTreeNode) treePath.getLastPathComponent()).getInfo();
    }

    // For a property other than Value, the found tag's info is replaced by a description of that
    // property. When no tag node was found, info stays null.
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
    // Passing the placeholder object itself means setSelectedItem skips parsing and the combo
    // shows the instructions again.
    comboModel.setSelectedItem(RecentPathsList.INSTRUCTIONS);
  }

  /**
   * Most-recently-used list of at most ten paths, with the newest at index 0. Index -1 means the
   * combo shows mutableValue, which is either typed text or the placeholder.
   */
  protected static class RecentPathsList extends AbstractListModel implements ComboBoxModel {

    /**
     * setSelectedItem recognises this placeholder by identity, while getComboBoxSelection uses
     * equals.
     */
    static final String INSTRUCTIONS = BundleUtil.i18n("TagEditor.TagTree.ChoosePath");

    TagSelectionTreePanel panel;

    final static int MAX_HISTORY = 10;
    /**
     * Static, so the same history is shared by every panel and every combo box.
     */
    static List<Object> list = new ArrayList<>(MAX_HISTORY);
    int selected = -1;
    String mutableValue = INSTRUCTIONS;

    public RecentPathsList(TagSelectionTreePanel panel) {
      this.panel = panel;
    }

    /**
     * For history [A, B, C], putItem(B) gives [B, A, C]. A new item added when the list is full
     * drops the last entry first. The new item becomes the selection in either case.
     */
    public void putItem(Object obj) {
      int idx = list.indexOf(obj);

      if (idx == -1) {
        if (list.size() == MAX_HISTORY) {
          list.remove(MAX_HISTORY - 1);
        }
        list.add(0, obj);
      } else {
        list.remove(idx);
        list.add(0, obj);
      }

      selected = 0;
      fireContentsChanged(this, -1, -1);
    }

    @Override
    public Object getSelectedItem() {
      if (selected == -1) {
        return mutableValue;
      }
      return list.get(selected);
    }

    @Override
    public void setSelectedItem(Object anItem) {
      // Anything other than the placeholder object, whether a history TagPath or typed text, is
      // parsed from its toString().
      if (anItem != INSTRUCTIONS) {
        try {
          TagPath path = TagPathParser.parse(anItem.toString());
          // On the event thread this selects the node and runs putItem, which sets selected to 0.
          // The line after the try block then sets selected again.
          panel.setSelectedTagPath(path);
        } catch (Exception e) {
          // The parse error message is shown as a warning, the tree selection is cleared, and the
          // text is still kept below as mutableValue.
          ErrorUtil.showWarning(e.getMessage(),
                                BundleUtil.i18n("TagEditor.TagTree.BadPath"));
          // Clear the selection back to root
          panel.tree.clearSelection();
        }
      }
      // Typed text is a String, so it will not be equal to the TagPath entries in the list.
      // selected then becomes -1 and the combo keeps showing the text as it was typed.
      selected = list.indexOf(anItem);
      if (selected == -1) {
        mutableValue = anItem.toString();
      }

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

  public static class TSTabbedPanel extends JTabbedPane implements TagSelectionComponent {

    /**
     * Index i here is always the component of tab i; addUdtPanel and removeUdtPanel change both
     * together.
     */
    List<TagSelectionComponent> tsComponents;

    final String defaultPanelTitle;
    final String udtPanelTitle;
    final DesignerContext context;

    public TSTabbedPanel(DesignerContext context, TagSelectionComponent defaultPanel) {
      this.context = context;
      this.tsComponents = new ArrayList<>();
      tsComponents.add(defaultPanel);

      udtPanelTitle = BundleUtil.i18n("TagEditor.TagTree.UDT");
      defaultPanelTitle = BundleUtil.i18n("TagEditor.TagTree.Tags");
      addTab(defaultPanelTitle, (Component) defaultPanel);
    }

    public void setSelectedTagPath(TagPath value) {
      // Null clears only the currently shown tab's selection.
      if (value == null && getSelectedComponent() != null) {
        ((TagSelectionComponent) getSelectedComponent()).setSelectedTagPath(null);
      } else {
        int tabToSel = -1;
        for (int i = 0; i < tsComponents.size(); i++) {
          TagSelectionComponent c = tsComponents.get(i);
          // The first tab that contains the path selects it, and every other tab is cleared. If no
          // tab contains it, all are cleared and tab 0 is shown, because max(-1, 0) is 0.
          if (tabToSel < 0 && c.hasPath(value)) {
            // Select the path in the first tab that contains it
            c.setSelectedTagPath(value);
            tabToSel = i;
          } else {
            // Clear the selection in every other tab
            c.setSelectedTagPath(null);
          }
        }

        setSelectedIndex(Math.max(tabToSel, 0));
      }
    }

    @Override
    public void setSelectedTagPaths(List<TagPath> value) {
      // Only the first path is used; the tabs show a single selection.
      setSelectedTagPath(value == null || value.isEmpty() ? null : value.get(0));
    }

    @Override
    public TagPath getSelectedTagPath() {
      Component c = getSelectedComponent();
      return c == null ? null : ((TagSelectionComponent) c).getSelectedTagPath();
    }

    @Override
    public List<TagPath> getSelectedTagPaths() {
      TagPath p = getSelectedTagPath();
      // An empty result is a new mutable ArrayList, while a found path comes back as a fixed-size
      // Arrays.asList.
      return p == null ? new ArrayList<>() : Arrays.asList(p);
    }

    @Override
    public boolean hasPath(TagPath path) {
      for (TagSelectionComponent c : tsComponents) {
        if (c.hasPath(path)) {
          return true;
        }
      }

      return false;
    }

    /**
     * Adds a UDT panel showing the given model as the first tab.
     */
    public void addUdtPanel(TagTreeModelImpl udtModel) {
      // Remove first if one exists
      removeUdtPanel();

      // Built with an empty tree; the UDT model supplied by the caller is installed next, with its
      // root visible.
      final TagSelectionTreePanel udtPanel = new TagSelectionTreePanel(
        context,
        TagBrowserTree.getBuilder()
                .displaySimple()
                .buildEmpty(context)
      );

      udtPanel.setModel(udtModel, true);

      // Removes the default tab and adds it again after the UDT tab, so the UDT tab is at 0 and
      // the default tab at 1, matching tsComponents.
      removeTabAt(0);
      tsComponents.add(0, udtPanel);

      addTab(udtPanelTitle, udtPanel);
      addTab(defaultPanelTitle, (Component) tsComponents.get(1));
    }

    public void removeUdtPanel() {
      // More than one component means a UDT tab is present, always at index 0.
      if (tsComponents.size() > 1) {
        removeTabAt(0);
        tsComponents.remove(0);
      }
    }

    @Override
    public void reset() {
      // Resets every tab, including the ones that are not visible.
      tsComponents.forEach(TagSelectionComponent::reset);
    }

    /**
     * The default tags panel is always the last component, and the cast needs it to be a
     * TagSelectionTreePanel, as tabbedPanel provides.
     */
    public void resetTagsPanelModel() {
      ((TagSelectionTreePanel) tsComponents.get(tsComponents.size() - 1)).resetRootModel();
    }
  }

  /**
   * Gives fixed names for UI automation lookup. Only the combo box's child components named
   * ComboBox.textField and ComboBox.arrowButton are renamed.
   */
  private void setAutomationNames() {
    setName("treepanel");
    tree.setName("treepanel-tree");
    recentPathsBox.setName("treepanel-recentpathsbox");
    for (Component comp : recentPathsBox.getComponents()) {
      if ("ComboBox.textField".equals(comp.getName())) {
        comp.setName("treepanel-recentpathsbox-textfield");
      } else if ("ComboBox.arrowButton".equals(comp.getName())) {
        comp.setName("treepanel-recentpathsbox-arrowbutton");
      }
    }
  }
}
