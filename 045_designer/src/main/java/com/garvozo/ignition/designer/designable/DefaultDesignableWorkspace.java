/*
 * Abstract workspace base that wraps itself, together with an opaque filler panel, in a root panel
 * and hands that root out from getWorkspace. It also sends status messages to the designer
 * context's status bar and uses a container's resource folder path as its tab tool tip. The
 * activation hooks do nothing here.
 */
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.FillingLayout;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;

/**
 * Base class providing some conveniences for DesignableWorkspace implementations.
 * Mostly, this class takes care of the getWorkspace() method.
 */
public abstract class DefaultDesignableWorkspace extends AbstractDesignableWorkspace
        implements ResourceWorkspace {

    /**
     * Being transient, this context is skipped by Java serialization.
     */
    protected transient DesignerContext designerContext;
    protected JPanel rootLayerPanel;

    public DefaultDesignableWorkspace(DesignerContext designerContext) {
        this.designerContext = designerContext;
        JPanel filler = new JPanel(null);
        filler.setOpaque(true);
        filler.setBackground(UIManager.getColor("InternalFrame.inactiveTitleBackground"));

        // The workspace is added before the filler, and Swing paints lower-index children on top,
        // so the workspace draws over the filler. The filler's colour comes from the look and feel
        // key InternalFrame.inactiveTitleBackground.
        rootLayerPanel = new JPanel(new FillingLayout());
        rootLayerPanel.add(this);
        rootLayerPanel.add(filler);
    }

    public DesignerContext getDesignerContext() {
        return designerContext;
    }

    @Override
    protected void setStatusMessage(String message) {
        // With no context the message is dropped, and a null message is passed on as an empty
        // string.
        if (designerContext != null) {
            designerContext.getStatusBar().setMessage(message == null ? "" : message);
        }
    }

    @Override
    protected String getTabToolTip(@NotNull DesignableContainer container) {
        ResourcePath projectResourceId = container.getResourcePath();
        // A container with no resource path gets a null tool tip.
        if (projectResourceId != null) {
            return projectResourceId.getFolderPath();
        }
        return null;
    }


    @Override
    public void onActivation() {
        // NOP
    }

    @Override
    public void onDeactivation() {
        // NOP
    }

    @Override
    public JComponent getWorkspace() {
        // Returns the wrapping root panel rather than this, so callers embed the panel that
        // includes the filler.
        return rootLayerPanel;
    }

}
