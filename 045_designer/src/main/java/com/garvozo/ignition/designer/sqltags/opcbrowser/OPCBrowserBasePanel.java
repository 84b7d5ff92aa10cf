/*
 * Swing panel showing an OPC browse tree, with a sort menu and reload button above it and a
 * right-click menu for refreshing and copying paths. Until setBrowser is called, the tree holds an
 * empty placeholder model with a hidden root. setBrowser installs an OPCTreeModel built on the
 * given executor, and the refresh, sort and popup actions all work on that model. getSelectedItem
 * turns a selected item node into an OPCItem, fetching missing details through the same executor.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ReloadIconButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.util.LogUtil;
import com.jidesoft.swing.JideSplitButton;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class OPCBrowserBasePanel extends JPanel {
    JTree tree;
    OpcBrowseExecutor browser;
    OPCTreeModel model;

    JideSplitButton sortSwitch;

    /**
     * The reload button goes through refresh(), which does nothing while no model has been set.
     */
    protected ReloadIconButton reloadIconButton = new ReloadIconButton() {
        @Override
        protected void onRefreshPressed() {
            OPCBrowserBasePanel.this.refresh();
        }
    };

    public OPCBrowserBasePanel() {
        super(new BorderLayout());

        // Placeholder model only; setBrowser replaces it with an OPCTreeModel.
        tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setRowHeight(18);

        JScrollPane jsp = new JScrollPane(tree);

        tree.setCellRenderer(new OPCRenderer());

        // A JTree shows cell tooltips only after it is registered with the shared ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(tree);

        final JPopupMenu menu = createPopupMenu();

        // add popup menu activation listener
        tree.addMouseListener(new MouseAdapter() {
            // Some platforms report the popup trigger on press and others on release. The press
            // result is therefore remembered and ORed with the release result, and the menu opens
            // on release in either case.
            boolean doPopup;

            @Override
            public void mousePressed(MouseEvent e) {
                doPopup = e.isPopupTrigger();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                doPopup |= e.isPopupTrigger();
                if (doPopup) {
                    menu.show(tree, e.getX(), e.getY());
                }
            }
        });

        // Add clear selection key
        tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clearSelection");

        // The Escape key in the input map and this action are linked only by the shared name
        // "clearSelection".
        tree.getActionMap().put("clearSelection", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                tree.clearSelection();
            }
        });

        add(getActionPanel(), BorderLayout.NORTH);
        add(jsp, BorderLayout.CENTER);
    }

    private JPopupMenu createPopupMenu() {
        // With a selection, only that node's subtree reloads. With no selection, the whole model
        // refreshes.
        Action refreshAction = new AbstractAction("Refresh", VectorIcons.get("refresh")) {
            public void actionPerformed(ActionEvent e) {
                TreePath path = tree.getSelectionPath();
                if (path != null) {
                    ((OPCTreeNode) path.getLastPathComponent()).reload();
                } else {
                    ((OPCTreeModel) tree.getModel()).refresh();
                }
            }
        };

        Action copyAction = new AbstractAction("Copy Item Path", VectorIcons.get("copy")) {
            public void actionPerformed(ActionEvent e) {
                TreePath path = tree.getSelectionPath();
                if (path != null) {
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    OPCTreeNode node = (OPCTreeNode) path.getLastPathComponent();
                    BrowseElement browseElement = node.getBrowseElement();
                    // loading and error nodes have no browse element
                    if (browseElement == null) {
                        return;
                    }

                    StringSelection selection;
                    // The item id is preferred. The item name is the fallback when the element has
                    // no id.
                    if (browseElement.getItemId() == null) {
                        selection = new StringSelection(browseElement.getItemName());
                    } else {
                        selection = new StringSelection(browseElement.getItemId());
                    }

                    // The null owner means nothing is notified when the clipboard contents are
                    // later replaced.
                    clipboard.setContents(selection, null);
                }
            }
        };

        JPopupMenu menu = new JPopupMenu();
        menu.add(refreshAction);
        menu.add(copyAction);

        return menu;
    }

    private JPanel getActionPanel() {
        // No insets and a 3-pixel horizontal gap between the sort and reload buttons.
        JPanel actionPanel = new JPanel(new MigLayout("ins 0, gapx 3"));
        actionPanel.add(createSortButton());
        actionPanel.add(reloadIconButton);
        return actionPanel;
    }

    private JMenu createSortButton() {

        sortSwitch = new JideSplitButton(null, VectorIcons.get("sort-descending"));
        sortSwitch.setAlwaysDropdown(true);
        sortSwitch.setFocusable(false);
        sortSwitch.setHorizontalAlignment(AbstractButton.CENTER);
        sortSwitch.setMargin(new Insets(3, 3, 3, 0));

        sortSwitch.setToolTipText(BundleUtil.i18n("Designer.Panels.OPCBrowserBase.SortToolTip"));

        JMenuItem natural = new JMenuItem(BundleUtil.i18n("Designer.Panels.OPCBrowserBase.SortMethod.Natural"), VectorIcons.get("sort-descending"));
        JMenuItem alphaNum = new JMenuItem(BundleUtil.i18n("Designer.Panels.OPCBrowserBase.SortMethod.AlphaNum"), VectorIcons.get("sort-az"));
        JMenuItem alphaNumRev = new JMenuItem(BundleUtil.i18n("Designer.Panels.OPCBrowserBase.SortMethod.AlphaNumRev"), VectorIcons.get("sort-za"));

        sortSwitch.add(natural);
        sortSwitch.add(alphaNum);
        sortSwitch.add(alphaNumRev);

        // Each menu entry gets its own listener carrying a fixed sort order; the listener also
        // copies the entry's icon onto the split button.
        natural.addActionListener(new SortActionListener(OPCTreeModel.Sort.NATURAL));
        alphaNum.addActionListener(new SortActionListener(OPCTreeModel.Sort.ALPHANUM));
        alphaNumRev.addActionListener(new SortActionListener(OPCTreeModel.Sort.ALPHANUMREV));

        return sortSwitch;
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * Also reached from the reload button; the null check covers clicks before setBrowser.
     */
    private void refresh() {
        if (model != null) {
            model.refresh();
        }
    }

    /**
     * Each call builds a new model. Installing it in the JTree resets the selection and expansion
     * state.
     */
    public void setBrowser(OpcBrowseExecutor browser) {
        this.browser = browser;
        model = new OPCTreeModel(browser);
        tree.setModel(model);
    }

    public OpcBrowseExecutor getBrowser() {
        return browser;
    }

    /**
     * Returns an item only when the selection is a non-meta node of type ITEM. No selection,
     * servers, branches and the loading or error placeholders (whose type is null) all give null.
     */
    public OPCItem getSelectedItem() {
        TreePath path = tree.getSelectionPath();
        if (path != null && path.getLastPathComponent() instanceof OPCTreeNode) {
            OPCTreeNode n = ((OPCTreeNode) path.getLastPathComponent());
            if (!n.isMetaNode() && n.getItemType() == OPCItemType.ITEM) {
                OPCItem item = new OPCItem(n.getBrowseElement());
                // An incomplete element gets a second browse for its details. The first returned
                // element's details are copied into the item's own element.
                if (!item.isComplete()) {
                    // request the item details
                    List<BrowseElement> response = browser.browse(item.getBrowseElement().createRequestElement(4));
                    // An empty response is only logged, and the item is still returned incomplete.
                    if (response.isEmpty()) {
                        LogUtil.getLogger("OpcBrowser").errorf("No response received for details request on item '%s'", item.getBrowseElement().getItemName());
                    } else {
                        BrowseElement oldElm = item.getBrowseElement();
                        BrowseElement newElm = response.get(0);
                        oldElm.fillInDetails(newElm);
                        // Checked only when assertions are enabled.
                        assert (item.isComplete());
                    }
                }
                return item;
            }
        }

        return null;
    }

    /**
     * Applies one sort order to the current model and reloads it, keeping the expanded state.
     */
    private class SortActionListener implements ActionListener {
        OPCTreeModel.Sort sort;

        public SortActionListener(OPCTreeModel.Sort sort) {
            this.sort = sort;
        }

        public void actionPerformed(ActionEvent e) {
            JMenuItem source = (JMenuItem) e.getSource();
            // The split button's icon follows the chosen entry, so it shows the active sort.
            sortSwitch.setIcon(source.getIcon());
            ((OPCTreeModel) tree.getModel()).setSort(sort);

            // Preserve the expanded state of the tree on sort.
            Enumeration<TreePath> expanded = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));

            ((OPCTreeModel) tree.getModel()).reload();
            // The expanded paths were captured before the reload, which collapses the tree.
            // Re-expanding them afterwards keeps the user's open folders open under the new order.
            while (expanded.hasMoreElements()) {
                tree.expandPath(expanded.nextElement());
            }
        }
    }
}
