/*
 * Builds a dockable palette with one toggle button for each block prototype from the designer hook
 * that is not system-only, and turns button state into the workspace's current tool. Selecting a
 * button installs an insert tool, and deselecting it restores the workspace's selection tool. A
 * shared listener clears the other buttons whenever one is selected, so at most one stays
 * selected. Pressing on the canvas with the insert tool adds a block built from that prototype,
 * deselects the button, which switches back to selection, and records an undo step. Each button
 * can also be dragged onto the canvas through its transfer handler.
 */
package com.garvozo.ignition.alarming.designer.workspace;

import com.garvozo.ignition.alarming.designer.DesignerHook;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockPrototype;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.blockandconnector.BlockDesignableContainer;
import com.garvozo.ignition.designer.blockandconnector.undo.UndoAddBlock;
import com.garvozo.ignition.designer.designable.tools.AbstractDesignTool;
import com.garvozo.ignition.designer.gui.DragInitiatorListener;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.swing.JideToggleButton;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * A docked palette showing a list of block types to drag-and-drop or click to workspaces.
 */
public class PipelinePalette extends DockableFrame implements ResourceWorkspaceFrame {
    /**
     * Passed to the DockableFrame constructor as the frame's key, together with the palette icon.
     */
    public static final String DOCKING_KEY = "Alarm Pipeline Blocks";

    /**
     * The palette items swap this workspace's current tool, and undo entries for inserted blocks
     * refer to it.
     */
    PipelineBlockWorkspace workspace;

    public PipelinePalette(DesignerContext context, PipelineBlockWorkspace workspace) {
        super(DOCKING_KEY, VectorIcons.get("pipeline-blocks"));

        // Sets the floating bounds, then the same 100 high by 120 wide size for both the
        // auto-hidden and the docked state.
        setUndockedBounds(new Rectangle(200, 100, 550, 130));
        setAutohideHeight(100);
        setAutohideWidth(120);
        setDockedHeight(100);
        setDockedWidth(120);

        this.workspace = workspace;

        // In MigLayout, "ins 0" removes the panel insets and "ax 50%" centres the buttons
        // horizontally.
        JPanel panel = new JPanel(new MigLayout("ins 0, ax 50%"));

        //Selection Listener to ensure only one block is in Designer Construction Mode at a time
        OneSelectionListener listener = new OneSelectionListener();

        List<PipelineBlockPrototype> blocks = DesignerHook.get(context).getPipelineBlockTypes();
        for (PipelineBlockPrototype block : blocks) {
            // System-only prototypes get no button, so they can't be placed from the palette.
            if (!block.isSystemOnly()) {
                PipelineBlockPaletteItem button = new PipelineBlockPaletteItem(block);
                // "sg a" puts every button in the same size group, so all buttons get the same
                // size.
                panel.add(button, "sg a");

                listener.install(button);
            }
        }

        setContentPane(panel);
    }

    /**
     * Each button must be installed here for the one-selection rule to cover it.
     */
    private class OneSelectionListener implements ItemListener {

        List<JideToggleButton> buttons = new ArrayList<JideToggleButton>();

        public void install(JideToggleButton btn) {
            btn.addItemListener(this);
            buttons.add(btn);
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Deselecting the other buttons fires their own DESELECTED events, and each of those
            // sets the selection tool again. The newly selected button's listener must therefore
            // run after this loop, or its insert tool is replaced.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                for (JideToggleButton btn : buttons) {
                    if (btn != e.getSource()) {
                        btn.setSelected(false);
                    }
                }
            }
        }
    }

    private class PipelineBlockPaletteItem extends JideToggleButton implements ItemListener {

        PipelineBlockPrototype prototype;


        public PipelineBlockPaletteItem(PipelineBlockPrototype prototype) {
            this.prototype = prototype;
            // The "<html>" prefix makes Swing render the title text as HTML.
            setText("<html>" + prototype.getTitle().toString());
            setIcon(prototype.getIcon());
            setRolloverIcon(prototype.getRolloverIcon());
            // The rollover icon is also used for the selected states, so a selected button keeps
            // its highlighted look.
            setSelectedIcon(prototype.getRolloverIcon());
            setRolloverSelectedIcon(prototype.getRolloverIcon());
            setFocusable(false);
            addItemListener(this);
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setHorizontalTextPosition(SwingConstants.CENTER);

            // Lets the button be dragged onto a workspace as well as clicked.
            setTransferHandler(new PipelineBlockTransferHandler(prototype));
            DragInitiatorListener.install(this);
        }

        /**
         * Switching tools on both state changes keeps the workspace tool in step with the button.
         */
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                workspace.setCurrentTool(new InsertBlockTool());
            } else {
                workspace.setCurrentTool(workspace.getSelectionTool());
            }
        }

        /**
         * A one-shot tool that shows a crosshair and places a single block at the point the user
         * presses.
         */
        private class InsertBlockTool extends AbstractDesignTool {
            public InsertBlockTool() {
            }

            @Override
            public Cursor getCursor(Point designablePoint, int mods) {
                return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
            }

            public void onPress(Point designablePoint, int mods) {

                // The block goes into the container found under the pressed point.
                BlockDesignableContainer dropContainer = (BlockDesignableContainer) findDropContainer(designablePoint);

                // The location is written into the new property set before the block is built, so
                // the block opens at the press point. For example, a press at (120, 80) stores
                // Point(120, 80) under LOCATION.
                ObservablePropertySet blockSet = prototype.createNewBlock();
                blockSet.set(PropertySetBlock.LOCATION, designablePoint);
                PipelineBlock block = new PipelineBlock(blockSet, prototype);
                dropContainer.getModel().addBlock(block);

                // Deselecting fires DESELECTED, which restores the selection tool, so each press
                // inserts exactly one block.
                PipelineBlockPaletteItem.this.setSelected(false);

                // The undo entry is recorded after the block has already been added to the model.
                UndoManager.getInstance().add(
                        new UndoAddBlock(PipelinePalette.this.workspace, dropContainer.getModel(), block, false), dropContainer);
            }
        }

    }

    /**
     * Returns true, so the palette frame is visible from the start.
     */
    @Override
    public boolean isInitiallyVisible() {
        return true;
    }
}
