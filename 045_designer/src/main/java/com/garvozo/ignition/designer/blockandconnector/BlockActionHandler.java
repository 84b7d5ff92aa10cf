/*
 * Implements delete, copy, cut and paste for a block workspace. Action enablement is re-evaluated
 * through fireChangeEvent in two cases: when the item selection changes, and when the selected
 * container's "selectedConnection" property changes. The property listener is moved from container
 * to container as the selection moves. Copy and paste carry blocks as plain text through the
 * workspace's copyBlocks and pasteBlocks. Delete, cut and paste each add one undo entry per block
 * to the current container's undo context.
 */
package com.garvozo.ignition.designer.blockandconnector;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;
import com.garvozo.ignition.designer.blockandconnector.undo.UndoAddBlock;
import com.garvozo.ignition.designer.blockandconnector.undo.UndoDeleteBlock;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.model.AbstractEditActionHandler;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

public class BlockActionHandler extends AbstractEditActionHandler {
    AbstractBlockWorkspace workspace;
    DesignerContext context;

    public BlockActionHandler(AbstractBlockWorkspace workspace, DesignerContext context) {
        this.workspace = workspace;
        this.context = context;

        workspace.addDesignableWorkspaceListener(new DesignableWorkspaceAdapter() {
            // Remembers which container carries selectedConnectorListener so that the listener can
            // be detached when another container, or null, is selected; otherwise containers that
            // are no longer selected would keep firing change events.
            DesignableContainer listeningTo = null;

            @Override
            public void itemSelectionChanged(List<JComponent> newSelection) {
                fireChangeEvent();
            }

            @Override
            public void containerSelected(DesignableContainer designableContainer) {
                if (listeningTo != null) {
                    listeningTo.removePropertyChangeListener("selectedConnection", selectedConnectorListener);
                }
                if (designableContainer != null) {
                    designableContainer.addPropertyChangeListener("selectedConnection", selectedConnectorListener);
                }
                listeningTo = designableContainer;
            }

            // Field initializers run while the adapter is being constructed, so this listener
            // exists before any containerSelected call can add it.
            private PropertyChangeListener selectedConnectorListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    fireChangeEvent();
                }
            };

        });

    }

    @Override
    public boolean canDelete() {
        BlockDesignableContainer container = workspace.getSelectedContainer();
        // The root on its own is not deletable, but a selected connection is deletable whatever
        // the item selection is.
        boolean itemIsDeletable = workspace.getSelectedItemsCount() > 0 && ! workspace.isRootSelected();
        boolean connectorIsDeletable = container != null && container.getSelectedConnection() != null;

        return itemIsDeletable || connectorIsDeletable;
    }

    @Override
    public void doDelete() {
        BlockDesignableContainer container = workspace.getSelectedContainer();
        if (container == null) {
            return;
        }

        // A selected connection takes priority: only that connection is deleted, and any selected
        // blocks are left in place.
        if (container.getSelectedConnection() != null) {
            container.deleteConnection(container.getSelectedConnection());
        }
        else {
            List<JComponent> selected = workspace.getSelectedItems();
            // The selection is captured first and then reset to the container, so the components
            // being deleted do not stay selected.
            workspace.setSelectedItems(workspace.getSelectedContainer());
            for (JComponent comp : selected) {
                if (comp instanceof BlockComponent) {
                    Block block = ((BlockComponent) comp).getBlock();
                    // Matching connections are gathered first and removed in a second loop, so the
                    // model's connection collection is not changed while it is being iterated.
                    List<Connection> toDelete = new ArrayList<Connection>();
                    for (Connection c : container.getModel().getConnections()) {
                        if (c.getTerminus().getBlock().equals(block)) {
                            toDelete.add(c);
                        }
                    }

                    for (Connection c : toDelete) {
                        container.getModel().deleteConnection(c.getOrigin(), c.getTerminus());
                    }
                    container.deleteBlock(block);
                    // One undo entry per deleted block, recorded in this container's context.
                    UndoManager.getInstance().add(new UndoDeleteBlock(container.getModel(), block, false), container);
                }
            }
        }
    }

    @Override
    public boolean canCopy() {
        return workspace.getSelectedItemsCount() > 0 && ! workspace.isRootSelected();
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        return workspace.getSelectedContainer() != null;
    }

    @Override
    public Transferable doCopy() {
        List<JComponent> components = workspace.getSelectedItems();
        // The filter drops non-block items such as the container itself, and the transform maps
        // each BlockComponent to its Block; Collections2 returns views over the selection list
        // rather than copies.
        Collection<Block> blocks = Collections2.transform(Collections2.filter(components, new Predicate<JComponent>() {
            @Override
            public boolean apply(JComponent comp) {
                return comp instanceof BlockComponent;
            }
        }),
        new Function<JComponent, Block>() {
            @Override
            public Block apply(JComponent comp) {
                return ((BlockComponent)comp).getBlock();
            }
        });

        try {
            String xml = workspace.copyBlocks(blocks);
            return new StringSelection(xml);
        }
        catch (SerializationException e) {
            // On a serialization failure the user sees an error and no transferable is returned.
            ErrorUtil.showError("Unable to serialize blocks to clipboard.", e);
            return null;
        }
    }

    @Override
    public Transferable doCut() {
        // The copy is taken before any deletion, so serialization still sees the blocks in the
        // model.
        Transferable xfer = doCopy();

        BlockDesignableContainer container = workspace.getSelectedContainer();
        List<JComponent> components = workspace.getSelectedItems();
        workspace.setSelectedItems(workspace.getSelectedContainer());
        for (JComponent component : components) {
            if (component instanceof BlockComponent) {
                Block block = ((BlockComponent) component).getBlock();
                container.deleteBlock(block);
                UndoManager.getInstance().add(new UndoDeleteBlock(container.getModel(), block, true), container);
            }
        }

        return xfer;
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        String xml;
        try {
            // Any failure to read the contents as a string ends the paste with an error message
            // and no changes.
            xml = (String) clipboardContents.getTransferData(DataFlavor.stringFlavor);
        }
        catch(Exception ex) {
            ErrorUtil.showError("Contents in clipboard is not XML.");
            return;
        }

        BlockDesignableContainer container = workspace.getSelectedContainer();

        // Each pasted block is added to the model and then looked up by id to collect its
        // component, with an undo entry recorded per block.
        Collection<Block> blocks = workspace.pasteBlocks(xml);
        if (blocks != null) {
            List<JComponent> newSelection = new ArrayList<JComponent>();
            for (Block block : blocks) {
                container.getModel().addBlock(block);
                newSelection.add(container.findBlockComponent(block.getId()));
                UndoManager.getInstance().add(new UndoAddBlock(workspace, container.getModel(), block, true),
                        container);
            }

            // The pasted blocks replace the previous selection.
            workspace.setSelectedItems(newSelection);
        }
    }
}
