/*
 * Shows historical providers in a JTree and turns the selected leaf results into qualified paths.
 * refresh() swaps in a new tree model rooted at a HistoricalProvidersNode and starts a background
 * worker that fetches the gateway name into systemName. getAdjustedPath reads that field, so until
 * a worker has finished, paths keep their "drv" component unchanged. getSelectedPaths keeps only
 * results without children and passes each one through getAdjustedPath. A reload button calls
 * refresh, and dispose detaches the model, renderer and transfer handler from the tree.
 */
package com.garvozo.ignition.designer.sqltags.dialog;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.tags.tree.node.HistoricalProvidersNode;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.ReloadIconButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class HistoricalTagTreeBrowserPanel extends JPanel {

    private JTree browserTree;

    private DesignerContext context;
    /**
     * Gateway name stored by LoadGWName after a refresh; it stays null until the first worker
     * succeeds, and while it is blank getAdjustedPath returns paths untouched.
     */
    private String systemName;

    public HistoricalTagTreeBrowserPanel(DesignerContext context, LayoutManager layout) {
        super(layout);
        this.context = context;
        initComponents();
    }

    public HistoricalTagTreeBrowserPanel(DesignerContext context) {
        this(context, new MigLayout("insets 0 4 0 0"));
    }

    private void initComponents() {

        browserTree = new JTree();
        browserTree.setCellRenderer(HistoricalProvidersNode.RENDERER);
        browserTree.setRootVisible(false);
        browserTree.setShowsRootHandles(true);
        // Several nodes may be selected here; callers can narrow this, as
        // InsertHistoricalTagAction does with single selection.
        browserTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        browserTree.setDragEnabled(true);
        add(new JScrollPane(browserTree), "push, grow");
 
        ReloadIconButton refresh = new ReloadIconButton() {
            protected void onRefreshPressed() {
                HistoricalTagTreeBrowserPanel.this.refresh();
            }
        };
        add(refresh, "ay top, wrap");

        setPreferredSize(new Dimension(300, 400));
    }

    public JTree getBrowserTree() {
        return browserTree;
    }

    public void refresh() {
        // A placeholder root is needed because HistoricalProvidersNode takes the model in its
        // constructor; the real root then replaces it before the model is installed on the tree.
        DefaultTreeModel browseModel = new DefaultTreeModel(new DefaultMutableTreeNode());
        HistoricalProvidersNode root = new HistoricalProvidersNode(context.getTagManager(), browseModel, null);
        browseModel.setRoot(root);
        browserTree.setModel(browseModel);
        // The name lookup runs off the event thread, and done() stores the result back on it.
        new LoadGWName().execute();
    }

    public void dispose() {
        browserTree.cancelEditing();
        browserTree.clearSelection();
        browserTree.removeAll();
        browserTree.setTransferHandler(null);
        browserTree.setCellRenderer(null);
        browserTree.setModel(null);
    }

    /**
     * Gets all the selected paths that represent tags, folders are filtered out.
     */
    @Nullable
    public List<QualifiedPath> getSelectedPaths() {
        List<QualifiedPath> ret = new ArrayList<>();

        TreePath[] paths = browserTree.getSelectionPaths();
        // With no selection this returns null, while a selection of folders only yields an empty
        // list, so callers must check for both.
        if (paths == null || paths.length == 0) {
            return null;
        }

        for (TreePath p : paths) {
            Object o = p.getLastPathComponent();
            if (o instanceof HistoricalProvidersNode.HistoricalBrowseResultNode) {
                Result res = ((HistoricalProvidersNode.HistoricalBrowseResultNode) o).getResult();
                // Results that have children are treated as folders and left out.
                if (!res.hasChildren()) {
                    ret.add(getAdjustedPath(res.getPath()));
                }
            }

        }
        return ret;
    }

    /**
     * Removes the "drv" component when it points at this gateway's default tag provider.
     */
    protected QualifiedPath getAdjustedPath(QualifiedPath path) {
        QualifiedPath ret = path;

        String ourDefaultSystem = systemName;
        String ourDefaultProvider = context.getDefaultTagProviderName();
        // Both names must be non-blank. Example: system "GW" and provider "default" form
        // "GW:default", which matches a drv value of "gw:default" ignoring case, so drv is
        // removed.
        if (!(StringUtils.isBlank(ourDefaultSystem) || StringUtils.isBlank(ourDefaultProvider))) {
            if (path.hasPathComponent("histprov") &&
                path.hasPathComponent("tag") &&
                path.hasPathComponent("drv")) {
                String fullProvider = String.format("%s:%s", ourDefaultSystem, ourDefaultProvider);
                if (fullProvider.equalsIgnoreCase(path.getPathComponent("drv"))) {
                    ret = ret.remove("drv");
                }
            }
        }

        return ret;
    }

    @Override
    public void setToolTipText(String text) {
        browserTree.setToolTipText(text);
        this.revalidate();
    }


    protected class LoadGWName extends SwingWorker<String, Void> {

        @Override
        protected String doInBackground() throws Exception {
            return (String) GatewayConnectionManager.getInstance().getGatewayInterface().invoke("GetGatewayName.invoke");
        }

        @Override
        protected void done() {
            try {
                // get() rethrows any failure from doInBackground; in that case an error is
                // reported and systemName keeps its previous value.
                systemName = get();
            } catch (Exception e) {
                ErrorUtil.reportError(BundleUtil.i18n("HistoricalTagTreeBrowser.Error.SystemID"), BundleUtil.i18n("HistoricalTagTreeBrowser.Error.Gateway"), e);
            }
        }
    }
}
