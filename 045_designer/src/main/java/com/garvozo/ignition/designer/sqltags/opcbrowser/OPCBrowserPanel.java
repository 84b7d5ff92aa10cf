/*
 * Dockable designer frame wrapping the base browse panel and adding drag support. The browse
 * executor is created lazily for the "_system_" provider the first time the frame is shown or
 * getBrowser is called. If updateCurrentProvider or showBrowser has already installed one for
 * another provider, that one is kept. The initialized flag shared by these methods is what stops
 * lazy setup from replacing a chosen provider. Dragging exports the selected nodes, minus meta and
 * server nodes, as a copy-only OPCItemTransferable.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.DesignerContextProxy;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

public class OPCBrowserPanel extends DockableFrame {

    /**
     * Used both as the frame's key and as the name given to the docking manager to show it.
     */
    public final static String DOCKING_KEY = "OPC Browser";

    DesignerContextProxy designerContext;

    OPCBrowserBasePanel basePanel;
    JTree tree;

    public static Icon getOPCBrowseIcon() {
        return VectorIcons.get("opc-server");
    }

    boolean initialized = false;

    public OPCBrowserPanel(DesignerContext context) {
        super(DOCKING_KEY, getOPCBrowseIcon());

        // Executors receive this proxy rather than the context itself. setDesignerContext later
        // replaces the context held inside the proxy.
        this.designerContext = new DesignerContextProxy();
        designerContext.setContext(context);

        basePanel = new OPCBrowserBasePanel();

        tree = basePanel.getTree();
        tree.setDragEnabled(true);
        // Drags start from this tree only. The handler below builds what they carry and never
        // accepts drops.
        tree.setTransferHandler(new OpcBrowserDragNDropHandler());

        setContentPane(basePanel);

        setTitle(BundleUtil.get().getStringLenient("Designer.Panels.OPCBrowser.Title"));
        setTabTitle(BundleUtil.get().getStringLenient("Designer.Panels.OPCBrowser.TabTitle"));
        setSideTitle(BundleUtil.get().getStringLenient("Designer.Panels.OPCBrowser.SideTitle"));

        // Fires on every show. lazyInit's flag makes only the first show create an executor.
        addDockableFrameListener(new DockableFrameAdapter() {
            public void dockableFrameShown(DockableFrameEvent event) {
                lazyInit();
            }
        });
    }

    public void lazyInit() {
        if (!initialized) {
            basePanel.setBrowser(OpcBrowseExecutor.newProviderExecutor(designerContext, "_system_"));
            initialized = true;
        }
    }

    /**
     * Switches to the given provider, then brings the frame forward through the docking manager.
     */
    public void showBrowser(String provider) {
        updateCurrentProvider(provider);
        designerContext.getDockingManager().showFrame(DOCKING_KEY);
    }

    /**
     * Builds a new executor and model on every call, even for the same provider. It also sets the
     * flag so a later first show will not reset to "_system_".
     */
    public void updateCurrentProvider(String provider) {
        basePanel.setBrowser(OpcBrowseExecutor.newProviderExecutor(designerContext, provider));
        initialized = true;
    }

    public void setDesignerContext(DesignerContext designerContext) {
        this.designerContext.setContext(designerContext);
    }

    /**
     * Runs lazy setup first so a caller never sees a browser-less panel just because the frame was
     * never shown.
     */
    public OpcBrowseExecutor getBrowser() {
        if (!initialized) {
            lazyInit();
        }
        return basePanel.getBrowser();
    }

    private class OpcBrowserDragNDropHandler extends TransferHandler {
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            return false;
        }

        protected Transferable createTransferable(JComponent c) {
            // Reads the panel's tree field rather than the component argument.
            TreePath[] paths = tree.getSelectionPaths();
            if( paths == null || paths.length<1 )
                return null;

            List<OPCTreeNode> nodes = new ArrayList<OPCTreeNode>( paths.length );

            //filter out unwanted nodes
            for( TreePath path : paths )
            {
                OPCTreeNode node = (OPCTreeNode) path.getLastPathComponent();
                // Meta nodes and servers are dropped. Branches, items, and the loading and error
                // placeholders (whose type is null) pass through.
                if(node.isMetaNode() || node.getItemType() == OPCItemType.SERVER )
                    continue;
                nodes.add( node );
            }

            // Returning null means no drag transfer starts.
            if( nodes.isEmpty() )
                return null;

            return new OPCItemTransferable( nodes );
        }

        public int getSourceActions(JComponent c) {
            return COPY;
        }
    }
}
