/*
 * Tree node for one alarm pipeline resource, tied to the shared PipelineBlockWorkspace. Opening
 * the node opens the pipeline in the workspace. A listener registered at construction selects this
 * node whenever the workspace selects a container with the same resource path. The listener is
 * removed only in uninstall, so a node that is never uninstalled keeps receiving workspace events.
 */
package com.garvozo.ignition.alarming.designer.nav;

import com.garvozo.ignition.alarming.designer.workspace.PipelineBlockWorkspace;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceListener;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;

import java.util.Objects;

public class PipelineNode extends AbstractResourceNavTreeNode {

    private PipelineBlockWorkspace workspace;

    /**
     * Every node's listener hears every selection; only the node whose path matches selects
     * itself, and a null container is ignored.
     */
    private DesignableWorkspaceListener workspaceListener = new DesignableWorkspaceAdapter() {
        public void containerSelected(DesignableContainer container) {
            if (container != null && Objects.equals(container.getResourcePath(), resourcePath))
                select();
        }
    };

    public PipelineNode(DesignerContext context, PipelineBlockWorkspace workspace, Resource resource) {
        super(context, resource.getResourcePath());

        this.workspace = workspace;


        String name = resource.getResourceName();
        setName(name);
        setText(name);
        setIcon(NavTreeIcon.createIcon("pipeline/alarm-pipeline.png"));

        // Italic marks a resource with changes; this is set once, when the node is built.
        setItalic(isChanged());


        workspace.addDesignableWorkspaceListener(workspaceListener);
    }

    /**
     * Selecting the node only brings forward a pipeline that is already open; open() is what opens
     * a closed one.
     */
    public void onSelected() {
        if (workspace.isOpen(resourcePath))
            workspace.openPipeline(resourcePath);
    }

    protected void open() {
        workspace.openPipeline(getResourcePath());
    }

    protected boolean isOpen() {
        return workspace.isOpen(getResourcePath());
    }

    /**
     * A commit failure is shown as a dialog with the exception's message instead of being thrown
     * to the caller.
     */
    public void commitIfOpen() {
        try {
            workspace.commitIfOpen(getResourcePath());
        } catch (SerializationException ex) {
            showError(ex.getMessage());
        }
    }

    @Override
    protected void uninstall() {
        super.uninstall();
        workspace.removeDesignableWorkspaceListener(workspaceListener);
    }

    /**
     * Called by the folder's delete before the resources are removed; it does nothing when the
     * pipeline is not open.
     */
    void closeAndCommit() {
        if (workspace.isOpen(resourcePath)) {
            workspace.closePipeline(resourcePath);
        }
    }

    private void showError(String message) {
        ErrorUtil.showError(message);
    }
}
