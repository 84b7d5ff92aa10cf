/*
 * Provides the designer workspace for editing alarm pipelines as block diagrams. It builds a
 * palette frame, a block editor frame and a welcome tab that offers a blank pipeline or two
 * templates read from bundled resources, and it opens each pipeline resource in a tab backed by a
 * PipelineBlockModel. Edits return to the project through savePipeline, which writes the model's
 * PipelineDescriptor as binary data while projectDiffListener is switched off. When that listener
 * is on, it reloads or removes open tabs as the project changes or deletes pipelines. Drops, paste
 * and the connector-end menu all create PipelineBlock instances by pairing a property set with its
 * prototype.
 */
package com.garvozo.ignition.alarming.designer.workspace;

import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.designer.DesignerHook;
import com.garvozo.ignition.alarming.designer.api.OutputDescriptor;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockPrototype;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.blockandconnector.AbstractBlockWorkspace;
import com.garvozo.ignition.designer.blockandconnector.BlockActionHandler;
import com.garvozo.ignition.designer.blockandconnector.BlockComponent;
import com.garvozo.ignition.designer.blockandconnector.BlockDesignableContainer;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.BlockDiagramModel;
import com.garvozo.ignition.designer.blockandconnector.undo.UndoAddBlock;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.event.ResourceEditorEvent;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.SaveContext;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.SuppressibleResourceListener;
import com.garvozo.ignition.designer.workspacewelcome.RecentlyModifiedTablePanel;
import com.garvozo.ignition.designer.workspacewelcome.ResourceBuilderDelegate;
import com.garvozo.ignition.designer.workspacewelcome.ResourceBuilderPanel;
import com.garvozo.ignition.designer.workspacewelcome.WorkspaceWelcomePanel;
import com.garvozo.ignition.designer.workspacewelcome.XmlSerializerBuilderDelegate;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;

/**
 * Serves both as the block canvas, through AbstractBlockWorkspace, and as the ResourceWorkspace
 * that the designer queries for frames, key, menus and the edit handler.
 */
public class PipelineBlockWorkspace extends AbstractBlockWorkspace implements ResourceWorkspace {
    /**
     * Returned by getKey to identify this workspace.
     */
    public static final String PIPELINE_WORKSPACE_KEY = "pipeline-config";

    private transient DesignerContext designerContext;

    /**
     * Holds the palette and then the editor frame, in the order the constructor adds them.
     * getFrames returns this list itself.
     */
    private transient List<ResourceWorkspaceFrame> frames = new ArrayList<>();
    /**
     * Kept as a field because commitOpenPipelines and commitIfOpen call commitEdit on it to flush
     * pending property edits before a pipeline is serialized.
     */
    private BlockEditorFrame editorFrame;
    private transient BlockActionHandler actionHandler;

    public PipelineBlockWorkspace(DesignerContext designerContext) {
        this.designerContext = designerContext;
        // Created once per workspace and handed out by getEditActionHandler.
        actionHandler = new BlockActionHandler(this, designerContext);
        this.setBackground(IgnitionLookAndFeel.Colors.Base800);

        BundleUtil bu = BundleUtil.get();

        // Every title and the menu text of the palette use the same bundle string. The editor
        // frame below follows the same pattern with its own key.
        PipelinePalette tabbedPalette = new PipelinePalette(designerContext, this);
        tabbedPalette.setInitMode(4);
        tabbedPalette.setInitSide(1);
        tabbedPalette.setInitIndex(0);
        tabbedPalette.setTitle(bu.getString("alarm.PipelinePalette.Title"));
        tabbedPalette.setTabTitle(bu.getString("alarm.PipelinePalette.Title"));
        tabbedPalette.setSideTitle(bu.getString("alarm.PipelinePalette.Title"));
        tabbedPalette.putClientProperty("menu.text", bu.getString("alarm.PipelinePalette.Title"));

        editorFrame = new BlockEditorFrame(designerContext, this);
        editorFrame.setInitMode(4);
        editorFrame.setInitSide(8);
        editorFrame.setInitIndex(10);
        editorFrame.setTitle(bu.getString("alarm.PipelineEditor.Title"));
        editorFrame.setTabTitle(bu.getString("alarm.PipelineEditor.Title"));
        editorFrame.setSideTitle(bu.getString("alarm.PipelineEditor.Title"));
        editorFrame.putClientProperty("menu.text", bu.getString("alarm.PipelineEditor.Title"));

        frames.add(tabbedPalette);
        frames.add(editorFrame);

        // projectDiffListener is a field initializer, so it has already been built when the
        // constructor body registers it here.
        DesignableProject project = designerContext.getProject();
        assert project != null;
        project.addResourceListener(projectDiffListener);

        // Copies the bundled template bytes unchanged into the new resource. If reading fails, the
        // error is shown and the builder receives no data.
        Consumer<ResourceBuilder> createPriorityPipeline = builder -> {
            try (InputStream stream =
                         PipelineBlockWorkspace.class.getResourceAsStream("/templates/priority.bin")) {
                byte[] bytes = IOUtils.toByteArray(stream);
                builder.putData(bytes);
            } catch (IOException ex) {
                ErrorUtil.showError(ex);
            }
        };

        // Same as the priority template, but reads the escalation resource.
        Consumer<ResourceBuilder> createEscalationPipeline = builder -> {
            try (InputStream stream =
                         PipelineBlockWorkspace.class.getResourceAsStream("/templates/escalation.bin")) {
                byte[] bytes = IOUtils.toByteArray(stream);
                builder.putData(bytes);
            } catch (IOException ex) {
                ErrorUtil.showError(ex);
            }
        };

        // The welcome panel lists templates in this order: blank, priority, escalation. Only the
        // blank entry builds its data from an object prototype; the other two copy stored bytes.
        List<ResourceBuilderDelegate> templates = List.of(

                new XmlSerializerBuilderDelegate(designerContext,
                        "alarm.Welcome.BlankPipeline",
                        SvgIconUtil.getIcon(PipelineBlockWorkspace.class, "blank-pipeline", 32, 32),
                        1) {
                    @Override
                    protected Object createPrototype() {
                        // A blank pipeline is an empty descriptor whose only property is an 800 by
                        // 600 canvas size.
                        PipelineDescriptor descriptor = new PipelineDescriptor();
                        descriptor.set(PipelineBlockModel.SIZE, new Dimension(800, 600));
                        return descriptor;
                    }
                },

                ResourceBuilderDelegate.build(
                        "alarm.Welcome.PriorityPipeline",
                        SvgIconUtil.getIcon(PipelineBlockWorkspace.class, "priority-pipeline", 32, 32),
                        createPriorityPipeline
                ),

                ResourceBuilderDelegate.build(
                        "alarm.Welcome.EscalationPipeline",
                        SvgIconUtil.getIcon(PipelineBlockWorkspace.class, "escalation-pipeline", 32, 32),
                        createEscalationPipeline
                )
        );

        // Both welcome panels hand the chosen or newly created resource to openPipeline, so
        // opening always passes through the same concurrency check.
        setupWorkspaceHomeTab(
                NavTreeIcon.createIcon("pipeline/alarm-pipeline.png"),
                new WorkspaceWelcomePanel(
                        BundleUtil.i18n("alarm.Welcome.Title"),
                        "/web/status/sys.alarm-pipelines",
                        "https://links.garvozo.com/81-docs-alarm-notification-pipelines") {
                    @Override
                    protected List<JComponent> createPanels() {
                        return List.of(
                                new ResourceBuilderPanel(
                                        designerContext,
                                        BundleUtil.i18n("alarm.Welcome.Noun"),
                                        PipelineDescriptor.RESOURCE_TYPE.rootPath(),
                                        templates,
                                        PipelineBlockWorkspace.this::openPipeline),

                                new RecentlyModifiedTablePanel(designerContext, PipelineDescriptor.RESOURCE_TYPE,
                                        BundleUtil.i18n("alarm.Welcome.Nouns"),
                                        PipelineBlockWorkspace.this::openPipeline)
                        );
                    }
                }
        );
    }

    /**
     * Brings an already open pipeline to the front. Otherwise it loads the pipeline only after the
     * resource edit manager confirms the concurrent edit. A pipeline that fails to deserialize
     * shows an error and opens no tab.
     */
    public void openPipeline(ResourcePath resourceId) {
        if (isOpen(resourceId)) {
            open(findDesignableContainer(resourceId));
        }
        else {
            try {
                if (designerContext.getResourceEditManager().confirmConcurrentEdit(this, resourceId)) {
                    PipelineBlockModel model = new PipelineBlockModel(designerContext, resourceId);
                    open(model);
                    // Posted only after a successful open. It pairs with the closed event that
                    // onClose posts.
                    designerContext.getUIEventBus().post(ResourceEditorEvent.opened(resourceId));
                }
            } catch (SerializationException e) {
                ErrorUtil.showError("Unable to deserialize pipeline.", e);
            }
        }
    }

    /**
     * Flushes the editor, then saves each open pipeline in turn. The save context may be null; in
     * that case no progress is reported and any failure is shown directly.
     */
    public void commitOpenPipelines(SaveContext save) {
        // save any active edits
        editorFrame.commitEdit();

        // A float is used so that i / total gives a fraction rather than an integer result. With
        // four open tabs the reported progress is 0, 0.25, 0.5 and 0.75 before each save.
        float total = openContainers.size();
        int i = 0;
        for (DesignableContainer container : openContainers.keySet()) {
            if (save != null) {
                save.setProgress(i++ / total);
            }
            try {
                savePipeline((BlockDesignableContainer) container);
            } catch (SerializationException e) {
                // The first failure ends the loop, so containers after the failing one are not
                // saved in this pass.
                if (save != null) {
                    save.abort(e);
                } else {
                    ErrorUtil.showError(e);
                }

                //if aborted, stop trying to save
                return;
            }
        }
    }

    /**
     * Does nothing when the resource has no open tab. Unlike commitOpenPipelines, a serialization
     * failure propagates to the caller.
     */
    public void commitIfOpen(ResourcePath resourceId) throws SerializationException {
        DesignableContainer container = findDesignableContainer(resourceId);
        if (container == null) return;

        // Pending editor edits are flushed only when this container is the selected one.
        if (container == getSelectedContainer()) {
            editorFrame.commitEdit();
        }

        savePipeline((BlockDesignableContainer) container);
    }

    /**
     * Saves the pipeline before announcing the close. A save error is shown but does not stop the
     * closed event from being posted.
     */
    @Override
    protected void onClose(DesignableContainer container) {
        try {
            savePipeline((BlockDesignableContainer) container);
        } catch (SerializationException e) {
            ErrorUtil.showError("Error saving pipeline.", e);
        }

        designerContext.getUIEventBus().post(ResourceEditorEvent.closed(container.getResourcePath()));
    }

    /**
     * Wraps the listener so savePipeline can disable it during its own write. Created resources
     * are ignored; only modified and deleted pipelines that are open in a tab are handled.
     */
    private SuppressibleResourceListener projectDiffListener
            = new SuppressibleResourceListener(new ResourceListener() {
        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> signatures) {

        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> signatures) {
            // Each modified resource with an open tab is handled in one of two ways. A resource
            // that is now a folder has its tab removed. Otherwise a new model is built from the
            // new resource and swapped into the existing container. If that fails, only a warning
            // is logged and the tab keeps its old model.
            signatures.forEach(op -> {
                DesignableContainer container = findDesignableContainer(op.getResourceId().getResourcePath());
                if (container != null) {
                    if (op.getResource().isFolder()) {
                        removeTab(container);
                    }
                    else {
                        try {
                            PipelineBlockModel blockModel = new PipelineBlockModel(designerContext, op.getResource());
                            ((BlockDesignableContainer)container).setModel(blockModel);
                        } catch (SerializationException e) {
                            log.warn("Error in updating project.", e);
                        }
                    }
                }
            });
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
            // Resources without an open tab map to null and are filtered out. Each remaining tab
            // is removed.
            signatures.stream()
                    .map(op -> findDesignableContainer(op.getResourceId().getResourcePath()))
                    .filter(Objects::nonNull)
                    .forEach((Consumer<DesignableContainer>)container -> removeTab(container));
        }
    });

    /**
     * Returns null when nothing is selected. Otherwise the menu offers cut, copy and paste,
     * followed by a toggle that flips the orientation of the selected blocks.
     */
    @Override
    public JPopupMenu getSelectionPopupMenu(List<JComponent> component) {
        if (!component.isEmpty()) {
            JPopupMenu popup = new JPopupMenu();
            popup.add(designerContext.getCutAction());
            popup.add(designerContext.getCopyAction());
            popup.add(designerContext.getPasteAction());
            popup.addSeparator();

            Action reverseAction = new AbstractAction("Reverse Orientation") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The action keeps the component list from when the menu was built. It flips
                    // the mirrored flag only on PipelineBlocks and skips every other component.
                    for (JComponent comp : component) {
                        if (comp instanceof BlockComponent) {
                            BlockComponent bc = (BlockComponent) comp;
                            if (bc.getBlock() instanceof PipelineBlock) {
                                PipelineBlock block = (PipelineBlock) bc.getBlock();
                                block.setMirrored(!block.isMirrored());
                            }
                        }
                    }
                }
            };
            popup.add(reverseAction);

            return popup;
        }
        return null;
    }

    /**
     * Closing goes through onClose, which saves the pipeline before the tab goes away.
     */
    public void closePipeline(ResourcePath resourceId) {
        close(findDesignableContainer(resourceId));
    }

    /**
     * Serializes the model's PipelineDescriptor to binary and creates or overwrites the resource
     * at the container's path with those bytes.
     */
    private void savePipeline(BlockDesignableContainer pdc) throws SerializationException {
        ResourcePath resourceId = pdc.getResourcePath();

        PipelineDescriptor pipeline = ((PipelineBlockModel) pdc.getModel()).getPipeline();

        XMLSerializer serializer = designerContext.createSerializer();
        serializer.addObject(pipeline);
        byte[] bytes = serializer.serializeBinary(true);

        try {
            // Without this, the project's modification callback for this write would rebuild the
            // model that is open in the editor. The finally block re-enables the listener even if
            // the write throws.
            projectDiffListener.setEnabled(false);
            designerContext.getProject().createOrModify(
                    resourceId, builder -> {
                        builder.setApplicationScope(1)
                                .putData(bytes);
                    }
            );
        } finally {
            projectDiffListener.setEnabled(true);
        }
    }

    @Override
    protected void setStatusMessage(String message) {
        // Guards against a missing context. A null message is shown as an empty string, which
        // clears the status bar.
        if (designerContext != null) {
            designerContext.getStatusBar().setMessage(message == null ? "" : message);
        }
    }

    @Override
    protected String getTabToolTip(DesignableContainer container) {
        // The tooltip is the resource's folder path, or null when there is no container or path.
        if (container != null && container.getResourcePath() != null) {
            return container.getResourcePath().getFolderPath();
        }
        return null;
    }

    /**
     * Flavor for ObservablePropertySet objects passed through LocalObjectTransferable. It is used
     * both to decide whether a drag is accepted and to pull the dropped set out of the transfer.
     */
    private static final DataFlavor OPSDataFlavor = LocalObjectTransferable.flavorForClass(ObservablePropertySet.class);

    /**
     * Only property sets that carry a factory id become blocks. The set itself is placed at the
     * drop point and added to the selected pipeline's model. Every path returns false, and any
     * exception is shown to the user.
     */
    @Override
    public boolean handleDrop(Object droppedOn, DropTargetDropEvent event) {
        if (event.isDataFlavorSupported(OPSDataFlavor)) {
            try {
                ObservablePropertySet newBlock
                        = (ObservablePropertySet) event.getTransferable().getTransferData(OPSDataFlavor);
                if (newBlock.contains(CommonBlockProperties.FACTORY_ID)) {
                    String factoryId = newBlock.get(CommonBlockProperties.FACTORY_ID);
                    DesignPanel panel = getSelectedDesignPanel();
                    BlockDesignableContainer pdc = (BlockDesignableContainer) panel.getDesignable();
                    // The event location is unzoomed before it is converted from the drop
                    // component into container coordinates, so the block lands under the cursor at
                    // any zoom level.
                    Point dropPoint = SwingUtilities.convertPoint(
                            event.getDropTargetContext().getComponent(),
                            panel.unzoom(event.getLocation()),
                            pdc);
                    newBlock.set(PropertySetBlock.LOCATION, dropPoint);
                    PipelineBlockModel model = (PipelineBlockModel) pdc.getModel();
                    model.addBlock(new PipelineBlock(newBlock, model.findPrototype(factoryId)));
                }
            } catch (Exception e) {
                ErrorUtil.showError(e);
            }
        }

        return false;
    }

    /**
     * The components under the cursor are ignored. Every drop targets the selected tab's
     * container.
     */
    @Override
    public JComponent findDropTarget(List<JComponent> itemsUnderDrop, DropTargetDragEvent event) {
        DesignPanel panel = getSelectedDesignPanel();
        return (BlockDesignableContainer) panel.getDesignable();
    }

    @Override
    public int getAcceptableDropActions(DropTargetDragEvent event) {
        List<DataFlavor> flavors = event.getCurrentDataFlavorsAsList();
        return flavors.contains(OPSDataFlavor) ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_NONE;
    }

    /**
     * Serializes the backing property sets of PipelineBlocks only, skipping other blocks. The
     * content-type root attribute marks the XML so pasteBlocks can reject other clipboard data.
     */
    @Override
    public String copyBlocks(Collection<Block> blocks) throws SerializationException {
        XMLSerializer serializer = designerContext.createSerializer();
        serializer.addRootAttribute("content-type", "pipeline-blocks");
        for (Block block : blocks) {
            if (block instanceof PipelineBlock) {
                serializer.addObject(((PipelineBlock)block).getBackingSet());
            }
        }
        return serializer.serializeXML();
    }

    /**
     * Returns null both for foreign clipboard XML and for deserialization errors. Otherwise it
     * returns new blocks for the selected pipeline, which the caller receives but which are not
     * added to the model here.
     */
    @Override
    public Collection<Block> pasteBlocks(String xml) {
        XMLDeserializer deser = designerContext.createDeserializer();
        try {
            DeserializationContext context = deser.deserialize(xml);
            if (!"pipeline-blocks".equals(context.getRootAttributes().get("content-type"))) {
                ErrorUtil.showError("Data in clipboard is not copied pipeline blocks.");
                return null;
            }

            // Maps each copied block's old id to a fresh random id. All ids are replaced in a
            // first pass because an output may point at a block that comes later in the list.
            Map<UUID, UUID> blockIds = new HashMap<>();

            for (Object object : context.getRootObjects()) {
                ObservablePropertySet block = (ObservablePropertySet)object;
                UUID oldId = block.get(CommonBlockProperties.BLOCK_ID);
                UUID newId = UUID.randomUUID();
                block.set(CommonBlockProperties.BLOCK_ID, newId);
                blockIds.put(oldId, newId);
            }

            BlockDesignableContainer container = getSelectedContainer();
            PipelineBlockModel model = (PipelineBlockModel)container.getModel();

            List<Block> pastedBlocks = new ArrayList<>();
            for (Object object : context.getRootObjects()) {
                ObservablePropertySet block = (ObservablePropertySet)object;
                PipelineBlockPrototype prototype = model.findPrototype(block.get(CommonBlockProperties.FACTORY_ID));

                // Outputs that point inside the pasted set are redirected to the new ids, and all
                // others are removed. For example, if A feeds B and C and only A and B are pasted,
                // the copy of A feeds the copy of B and loses its link to C.
                for (OutputDescriptor output : prototype.getOutputs(block)) {
                    UUID destination = block.get(output.getProperty());
                    if (blockIds.keySet().contains(destination)) {
                        block.set(output.getProperty(), blockIds.get(destination));
                    }
                    else {
                        block.remove(output.getProperty());
                    }
                }
                // The location is shifted in place. A block copied at (100, 60) is pasted at (120,
                // 80), so it does not sit exactly on top of the original.
                Point location = block.get(PropertySetBlock.LOCATION);
                location.x += 20;
                location.y += 20;
                pastedBlocks.add(new PipelineBlock(block, prototype));
            }

            return pastedBlocks;
        } catch (SerializationException e) {
            ErrorUtil.showError("Error deserializing pipeline blocks.", e);
        }
        return null;
    }

    @Override
    public JComponent getWorkspace() {
        return this;
    }

    @Override
    public String getKey() {
        return PIPELINE_WORKSPACE_KEY;
    }

    /**
     * This workspace supplies no menu merge or toolbars, and resetFrames, onActivation and
     * onDeactivation do nothing.
     */
    @Override
    public MenuBarMerge getMenu() {
        return null;
    }

    @Override
    public List<CommandBar> getToolbars() {
        return null;
    }

    @Override
    public Collection<ResourceWorkspaceFrame> getFrames() {
        return frames;
    }

    @Override
    public void resetFrames(DockingManager dockingManager, DockableBarManager barManager) {
    }

    @Override
    public EditActionHandler getEditActionHandler() {
        return actionHandler;
    }

    @Override
    public void onActivation() {
    }

    @Override
    public void onDeactivation() {
    }

    /**
     * Builds a menu of block types. Choosing one creates that block at dropPoint and connects
     * startAnchor to it.
     */
    public JPopupMenu createConnectorEndMenu(BlockDiagramModel model, AnchorPoint startAnchor, Point dropPoint) {
        return new BlockCreationMenu(model, startAnchor, dropPoint);
    }

    private class BlockCreationMenu extends JPopupMenu {
        transient BlockDiagramModel model;
        transient AnchorPoint startAnchor;
        Point dropPoint;

        BlockCreationMenu(BlockDiagramModel model, AnchorPoint startPin, Point dropPoint) {
            this.model = model;
            this.startAnchor = startPin;
            this.dropPoint = dropPoint;

            // Lists every registered prototype except those flagged system-only.
            List<PipelineBlockPrototype> types = DesignerHook.get(designerContext).getPipelineBlockTypes();
            for (PipelineBlockPrototype prototype : types) {
                if (!prototype.isSystemOnly()) {
                    add(new AddBlockAction(prototype));
                }
            }
        }

        private class AddBlockAction extends AbstractAction {
            transient PipelineBlockPrototype prototype;

            public AddBlockAction(PipelineBlockPrototype prototype) {
                // The prototype's title becomes the menu label.
                super(prototype.getTitle().toString());
                this.prototype = prototype;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // The prototype supplies the initial properties. A random block id is added only
                // when the prototype did not set one.
                ObservablePropertySet newBlock = prototype.createNewBlock();
                newBlock.set(PropertySetBlock.LOCATION, dropPoint);
                if (!newBlock.contains(CommonBlockProperties.BLOCK_ID)) {
                    newBlock.set(CommonBlockProperties.BLOCK_ID, UUID.randomUUID());
                }

                PipelineBlock block = new PipelineBlock(newBlock, prototype);
                model.addBlock(block);

                // The undo entry records the addition against the selected container.
                UndoManager.getInstance().add(
                        new UndoAddBlock(PipelineBlockWorkspace.this, model, block, false),
                        PipelineBlockWorkspace.this.getSelectedContainer());

                // Queued to run after the current event finishes, so the block is already in the
                // model and the undo entry recorded before the connection is made.
                EventQueue.invokeLater(new AddConnector(block));
            }

            /**
             * Casts the menu's model to PipelineBlockModel to link startAnchor to the new block's
             * id, so this menu works only with that model type.
             */
            private class AddConnector implements Runnable {
                Block destination;

                AddConnector(Block destination) {
                    this.destination = destination;
                }

                @Override
                public void run() {
                    ((PipelineBlockModel)model).addConnection(startAnchor, destination.getId());
                }
            }
        }
    }
}
