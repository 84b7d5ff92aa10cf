/*
 * A Swing panel that shows historical tag providers in a tree, with a reload button beside it.
 * refresh() installs a new tree model rooted at a HistoricalProvidersNode. It then starts a
 * background worker that fetches the gateway name over RPC, and done() stores that name in
 * systemName on the event thread. getSelectedPaths collects the selected leaf results and passes
 * each one through getAdjustedPath, which drops the "drv" component when it names this gateway and
 * the designer's default tag provider. Until the worker has finished, systemName is null and paths
 * come back unchanged.
 */
package com.garvozo.ignition.designer.sqltags.dialog;

import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.tags.tree.node.HistoricalProvidersNode;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.ReloadIconButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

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
import org.jspecify.annotations.Nullable;

public class HistoricalTagTreeBrowserPanel extends JPanel {
    private JTree browserTree;
    private DesignerContext context;
    private String systemName;

    public HistoricalTagTreeBrowserPanel(DesignerContext context) {
        this(context, new MigLayout("insets 0 4 0 0"));
    }

    public HistoricalTagTreeBrowserPanel(DesignerContext context, LayoutManager layout) {
        super(layout);
        this.context = context;

        initComponents();
    }

    private void initComponents() {
        browserTree = new JTree();
        browserTree.setCellRenderer(HistoricalProvidersNode.RENDERER);

        // Hiding the root while showing root handles makes the provider nodes appear as top-level
        // entries that can each be expanded.
        browserTree.setRootVisible(false);
        browserTree.setShowsRootHandles(true);
        browserTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        browserTree.setDragEnabled(true);
        add(new JScrollPane(browserTree), "push, grow");

        // The reload button calls the same refresh() that outside callers use, so pressing it also
        // fetches the gateway name again.
        ReloadIconButton refresh = new ReloadIconButton() {
            @Override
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
        // The model starts with a placeholder root because HistoricalProvidersNode needs the model
        // in its constructor; setRoot then swaps the real root in.
        DefaultTreeModel browseModel = new DefaultTreeModel(new DefaultMutableTreeNode());
        HistoricalProvidersNode root = new HistoricalProvidersNode(context.getTagManager(), browseModel, null);
        browseModel.setRoot(root);
        // Each refresh replaces the whole model, so any earlier expansion state and selection are
        // discarded.
        browserTree.setModel(browseModel);

        // systemName keeps its previous value (null on the first call) until this worker's done()
        // runs.
        new LoadGWName().execute();
    }

    // clear up memory and listeners in prep for disposal
    public void dispose() {
        browserTree.cancelEditing();
        browserTree.clearSelection();
        browserTree.removeAll();
        browserTree.setTransferHandler(null);
        browserTree.setCellRenderer(null);
        // The model is detached last, after editing is cancelled and the selection is cleared, so
        // no selection or editor is left pointing into the old model.
        browserTree.setModel(null);
    }

    /**
     * Returns null when nothing is selected. It returns an empty list when the selection holds
     * only folders or non-result nodes, because only results without children are kept; selecting
     * one folder and one tag yields a one-element list.
     */
    public @Nullable List<QualifiedPath> getSelectedPaths() {
        List<QualifiedPath> ret = new ArrayList<>();

        TreePath[] paths = browserTree.getSelectionPaths();
        if (paths != null && paths.length != 0) {
            for (TreePath p : paths) {
                Object o = p.getLastPathComponent();
                if (o instanceof HistoricalProvidersNode.HistoricalBrowseResultNode) {
                    Result res = ((HistoricalProvidersNode.HistoricalBrowseResultNode) o).getResult();
                    if (!res.hasChildren()) {
                        ret.add(getAdjustedPath(res.getPath()));
                    }
                }
            }

            return ret;
        }
        else {
            return null;
        }
    }

    /**
     * Example: with systemName "gw1" and default provider "default", a path with histprov, tag and
     * drv "GW1:default" matches case-insensitively and loses its drv part, while drv "gw2:default"
     * is kept. The path is returned as given when either name is blank or any of the three
     * components is absent.
     */
    protected QualifiedPath getAdjustedPath(QualifiedPath path) {
        QualifiedPath ret = path;
        String ourDefaultSystem = this.systemName;
        String ourDefaultProvider = context.getDefaultTagProviderName();

        if (!StringUtils.isBlank(ourDefaultSystem) && !StringUtils.isBlank(ourDefaultProvider)) {
            if (path.hasPathComponent("histprov") && path.hasPathComponent("tag") && path.hasPathComponent("drv") &&
                    String.format("%s:%s", ourDefaultSystem, ourDefaultProvider).equalsIgnoreCase(path.getPathComponent("drv"))) {
                ret = ret.remove("drv");
            }
        }

        return ret;
    }

    @Override
    public void setToolTipText(String text) {
        // The tooltip is set on the tree rather than on the panel, because the tree covers most of
        // the panel and would otherwise be the component under the mouse.
        browserTree.setToolTipText(text);
        revalidate();
    }

    //
    // -- Inner Classes -- //
    //

    /**
     * <b>INNER-CLASS</b>
     *
     * <p>Background worker for reading from the RPC interface
     */
    protected class LoadGWName extends SwingWorker<String, Void> {

        @Override
        protected String doInBackground() throws Exception {
            // Runs on the worker thread, off the event dispatch thread, so a slow RPC call does
            // not freeze the dialog.
            return PlatformRpcInstances.GATEWAY_INFO_RPC.getGatewayName();
        }

        @Override
        protected void done() {
            try {
                // done() runs on the event thread. get() rethrows a failure from doInBackground,
                // in which case systemName is left unchanged and the error is reported.
                systemName = get();
            }
            catch (Exception e) {
                ErrorUtil.reportError(BundleUtil.i18n("HistoricalTagTreeBrowser.Error.SystemID"),
                        BundleUtil.i18n("HistoricalTagTreeBrowser.Error.Gateway"), e);
            }
        }
    }
}
