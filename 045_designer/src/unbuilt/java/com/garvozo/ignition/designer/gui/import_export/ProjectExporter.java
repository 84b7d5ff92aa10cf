/*
 * Builds the designer's export window, where the user checks resources of the open project in a
 * tree and either writes them into a zip file or sends them to other projects on the gateway. A
 * ProjectExporter owns a HolderPanel that swaps between one long-lived ExportPanel and a new
 * SendToProjectPanel, and on a swap it points the root pane's default button at that panel's main
 * button. openFrame and openDialog each build an exporter, install its panel as content, and queue
 * the registered close callbacks once the window has closed. ExportPanel turns the checked tree
 * paths into a sorted, de-duplicated resource list that includes parent folders.
 * SendToProjectPanel uses two SwingWorkers, one to load the project names and one to post the
 * resources to the chosen projects.
 */
package com.garvozo.ignition.designer.gui.import_export;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.launch.BootstrapSwing;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.messages.ProjectResourceXfer;
import com.garvozo.ignition.common.gateway.messages.ResourceInsertionResponse;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.LazyFrame;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.jidesoft.comparator.AlphanumComparator;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.CheckBoxListSelectionModel;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.CheckBoxTreeSelectionModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Controller for one export window, whichever way it was opened. The window itself is only reached
 * through the closeFrame runnable and the close listeners that openFrame or openDialog install.
 */
public class ProjectExporter {

    /**
     * Shared by both window kinds so the frame and the modal dialog open at the same size.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(350, 500);

    private final DesignerContext context;
    /**
     * Holds whichever panel is showing: the export tree, or the send-to panel after the user
     * chooses to send.
     */
    private final HolderPanel<JComponent> mainPanel;
    private final ExportPanel exportPanel;

    /**
     * Supplied by the opener: LazyFrame.close for a frame, JDialog.dispose for a dialog. close()
     * is the only caller.
     */
    private final Runnable closeFrame;
    /**
     * Run by the window's windowClosed listener, each one queued separately with invokeLater.
     */
    private final List<Runnable> onCloseCallbacks = new ArrayList<>();

    /**
     * When false, the send-to button is never added to the export panel, so the send-to view
     * cannot be reached.
     */
    private final boolean allowSendTo;

    /**
     * Private so that construction goes through openFrame or openDialog, which supply the
     * window-specific close action and attach the close listeners.
     */
    private ProjectExporter(
        DesignerContext context,
        Collection<ResourcePath> selectedResources,
        Runnable closeFrame,
        boolean allowSendTo
    ) {
        this.context = context;
        this.closeFrame = closeFrame;
        this.allowSendTo = allowSendTo;

        exportPanel = new ExportPanel(context, selectedResources);

        // Overrides the add hook so that the Enter key always targets the main button of the panel
        // being shown.
        mainPanel = new HolderPanel<JComponent>(null, exportPanel) {

            @Override
            protected void onComponentAdded(JComponent newComponent) {
                if (newComponent == exportPanel) {
                    // The export panel is built before any window exists and has no root pane yet,
                    // so the default button is set only after it is first displayed.
                    EDTUtil.invokeAfterFirstDisplayed(exportPanel, () ->
                        Optional.ofNullable((JRootPane) IgnitionSwingUtilities.getAncestorOfClass(JRootPane.class, exportPanel))
                            .ifPresent(jrp -> jrp.setDefaultButton(exportPanel.exportButton))
                    );
                } else if (newComponent instanceof SendToProjectPanel) {
                    SendToProjectPanel panel = (SendToProjectPanel) newComponent;

                    // If no root pane ancestor is found, the default button is left as it was.
                    Optional.ofNullable((JRootPane) IgnitionSwingUtilities.getAncestorOfClass(JRootPane.class, panel))
                        .ifPresent(jrp -> jrp.setDefaultButton(panel.sendButton));
                }
            }
        };

        // Gives 16 pixels of padding on every side of both panels.
        mainPanel.setBorder(new EmptyBorder(16, 16, 16, 16));
    }

    /**
     * Returns the panel that the openers install as content pane, so the same exporter works in a
     * frame or in a dialog.
     */
    public JComponent getUi() {
        return mainPanel;
    }

    /**
     * Callbacks added after the window has closed are never run, because the list is read only in
     * windowClosed.
     */
    public void addOnCloseCallback(Runnable callback) {
        onCloseCallbacks.add(callback);
    }

    private void close() {
        closeFrame.run();
    }

    /**
     * Builds a new send-to panel on every call, so the project list is fetched again and earlier
     * project checks are lost.
     */
    private void showSendTo(List<ProjectResource> resources) {
        mainPanel.setComponent(new SendToProjectPanel(resources));
    }

    /**
     * Reuses the original export panel, so the checks in the tree survive a round trip to the
     * send-to view.
     */
    private void showExport() {
        mainPanel.setComponent(exportPanel);
    }

    /**
     * Opens a non-modal frame centred on the designer frame and returns the exporter, so the
     * caller can add close callbacks after the window opens.
     */
    public static ProjectExporter openFrame(
        DesignerContext context,
        Collection<ResourcePath> selectedResources,
        boolean allowSendTo
    ) {
        LazyFrame frame = new LazyFrame(BundleUtil.i18n("Exporter.Title")) {
            @Override
            protected Component getCenteringParent() {
                return context.getFrame();
            }
        };

        // frame::close is bound here, before the frame is shown, so closing from inside the panels
        // works through the same path as the window's own close.
        ProjectExporter exporter = new ProjectExporter(context, selectedResources, frame::close, allowSendTo);

        frame.setIconImages(BootstrapSwing.getBrandIcons());
        frame.setName("export-dialog");
        frame.setContentPane(exporter.getUi());
        frame.setPreferredSize(PREFERRED_SIZE);

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Each callback is queued on the event queue rather than run here, so they run
                // after windowClosed has returned.
                exporter.onCloseCallbacks.forEach(EventQueue::invokeLater);
            }
        });

        frame.open();

        return exporter;
    }

    public static void openDialog(
        DesignerContext context,
        Collection<ResourcePath> selectedResources,
        boolean allowSendTo
    ) {
        // Has no owner window, and is placed relative to the designer frame further down.
        JDialog dialog = new JDialog();

        // dispose rather than hide, so closing the dialog fires windowClosed and runs the close
        // callbacks.
        ProjectExporter exporter = new ProjectExporter(context, selectedResources, dialog::dispose, allowSendTo);

        dialog.setTitle(BundleUtil.i18n("Exporter.Title"));
        dialog.setIconImages(BootstrapSwing.getBrandIcons());
        dialog.setName("export-dialog");
        dialog.setPreferredSize(PREFERRED_SIZE);
        // Application-modal, so setVisible(true) below blocks the caller until the dialog is
        // disposed, and no exporter is returned.
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setContentPane(exporter.getUi());
        dialog.setLocationRelativeTo(context.getFrame());

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                exporter.onCloseCallbacks.forEach(EventQueue::invokeLater);
            }
        });

        // pack before setVisible so the preferred size is applied before the dialog blocks.
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * The tree-and-buttons view. It reads the exporter's context and allowSendTo, and calls its
     * close and showSendTo methods.
     */
    private class ExportPanel extends JPanel {

        private CheckBoxTree tree;
        private JButton exportButton;
        private JButton sendToButton;

        /**
         * Root of the tree model. Its identity is compared in getResourcesFromPaths to detect the
         * check-all case.
         */
        private transient ProjectRootNode root;

        /**
         * Resource paths to pre-check when the panel is first shown. May be null or empty, in
         * which case nothing is pre-checked.
         */
        private Collection<ResourcePath> selectedResources;

        ExportPanel(DesignerContext context, Collection<ResourcePath> selectedResources) {
            super(new MigLayout("ins 0"));

            this.selectedResources = selectedResources;

            DesignableProject project = context.getProject();
            // Only checked when assertions are enabled. Otherwise a null project fails at the
            // ProjectRootNode construction.
            assert project != null;

            root = new ProjectRootNode(context, project);

            tree = new CheckBoxTree(root);
            // The root is hidden, so the top visible rows are the root's children.
            tree.setRootVisible(false);

            tree.setCellRenderer(new ProjectTreeRenderer(context));

            // The tree has to be registered explicitly for the renderer's tooltips to show.
            ToolTipManager.sharedInstance().registerComponent(tree);

            exportButton = new JButton(BundleUtil.i18n("words.export"));

            exportButton.setName("export-dialog-export-button");
            exportButton.addActionListener(e -> doExport());

            // Both buttons start disabled. The selection listener installed in initSelection
            // enables them once at least one check exists.
            exportButton.setEnabled(false);

            sendToButton = new JButton("Send to Project");

            sendToButton.setName("exoprt-dialog-sendto-button");
            sendToButton.addActionListener(e -> doSendTo());

            sendToButton.setEnabled(false);

            // Checks just the single path to the root. getResourcesFromPaths treats a lone root
            // path as every resource of this project.
            LinkButton checkAll = new LinkButton(new BaseAction("Exporter.CheckAll") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    CheckBoxTreeSelectionModel model = tree.getCheckBoxTreeSelectionModel();
                    TreeNode[] pathToRoot = new TreeNode[]{root};
                    model.setSelectionPath(new TreePath(pathToRoot));
                }
            });
            checkAll.setName("export-dialog-all-link");

            LinkButton checkLocal = new LinkButton(new BaseAction("Exporter.CheckLocal") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();

                    // Collects only non-folder resources that the project reports as local and
                    // that have a node in the tree. Resources without a node are dropped by the
                    // nonNull filter.
                    List<TreePath> paths = project.getResources()
                        .stream()
                        .filter(r -> !r.isFolder())
                        .map(ProjectResource::getResourcePath)
                        .filter(project::isLocal)
                        .map((path) -> root.findResourceNode(path))
                        .filter(Objects::nonNull)
                        .map(node -> new TreePath(treeModel.getPathToRoot(node)))
                        .collect(Collectors.toList());

                    CheckBoxTreeSelectionModel selectionModel = tree.getCheckBoxTreeSelectionModel();
                    // Replaces the whole check selection, so anything checked before is unchecked.
                    selectionModel.setSelectionPaths(paths.toArray(new TreePath[0]));
                }
            });
            checkLocal.setName("export-dialog-local-link");

            LinkButton checkNone = new LinkButton(new BaseAction("Exporter.CheckNone") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    CheckBoxTreeSelectionModel model = tree.getCheckBoxTreeSelectionModel();
                    model.clearSelection();
                }
            });
            checkNone.setName("export-dialog-none-link");

            // Layout: header, then the growing scrolled tree, then the three check links on one
            // row with 16px below, then the centred buttons.
            add(HeaderLabel.forKey("Exporter.Subtitle"), "wrap");
            add(new JScrollPane(tree), "push,grow,wrap");
            add(checkAll, "split");
            add(checkLocal);
            add(checkNone, "wrap 16px");
            add(exportButton, "split, ax 50%");

            if (allowSendTo) {
                add(sendToButton);
            }

            // Deferred until first display so that row expansion and scrolling act on a laid-out
            // tree.
            EDTUtil.invokeAfterFirstDisplayed(this, this::initSelection);
        }

        /**
         * Installs the enable/disable listener, then expands the tree and applies the initial
         * checks. The second and third steps run on later event-queue passes.
         */
        private void initSelection() {
            tree.getCheckBoxTreeSelectionModel().addTreeSelectionListener(e -> {
                // Both buttons follow the same rule. The send-to button is updated even when it
                // was never added to the panel.
                boolean enabled = tree.getCheckBoxTreeSelectionModel().getSelectionCount() > 0;
                exportButton.setEnabled(enabled);
                sendToButton.setEnabled(enabled);
            });

            EventQueue.invokeLater(() -> {
                // expand all of the rows, last to first
                for (int i = tree.getRowCount() - 1; i >= 0; i--) {
                    tree.expandRow(i);
                }

                // Runs after the expansion above so the checked nodes are in an expanded tree.
                // Paths with no matching node are skipped.
                if (selectedResources != null && !selectedResources.isEmpty()) {
                    for (ResourcePath id : selectedResources) {
                        ResourceNode node = root.findResourceNode(id);
                        if (node != null) {
                            TreePath path = new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(node));
                            tree.getCheckBoxTreeSelectionModel().addSelectionPath(path);
                        }
                    }

                    // Queued again so the highlight and scroll happen after the checks above have
                    // been applied.
                    EventQueue.invokeLater(() -> {
                        // Move the selection onto the first selected object.
                        ResourcePath first = selectedResources.iterator().next();
                        ResourceNode node = root.findResourceNode(first);

                        if (node != null) {
                            TreePath path = new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(node));
                            // This is the tree's plain row selection (the highlight), separate
                            // from the check-box model that decides what is exported.
                            tree.getSelectionModel().setSelectionPath(path);
                            tree.scrollPathToVisible(path);
                        }
                    });
                }
            });
        }

        /**
         * The window closes only when the file was written. A cancelled chooser, a declined
         * overwrite or a write error leaves it open.
         */
        private void doExport() {
            // The zip is built in memory before the file chooser opens. On an IOException nothing
            // is offered for saving.
            ByteArrayOutputStream bytes = getExportBytes();
            if (bytes != null && saveExportToDisk(bytes)) {
                close();
            }
        }

        /**
         * Resolves the resources at the moment of clicking. The send-to panel gets a fixed list
         * and does not follow later changes to the tree checks.
         */
        private void doSendTo() {
            TreePath[] selectedPaths = tree.getCheckBoxTreeSelectionModel().getSelectionPaths();
            List<ProjectResource> resources = getResourcesFromPaths(selectedPaths);
            ProjectExporter.this.showSendTo(resources);
        }

        /**
         * Returns null after showing the error if the zip cannot be written. doExport checks for
         * that null.
         */
        private ByteArrayOutputStream getExportBytes() {
            DesignableProject project = context.getProject();
            TreePath[] selectedPaths = tree.getCheckBoxTreeSelectionModel().getSelectionPaths();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                ProjectFileUtil.exportToZip(project.getManifest(), getResourcesFromPaths(selectedPaths), baos);
            } catch (IOException e) {
                ErrorUtil.showError(e);
                return null;
            }

            return baos;
        }

        /**
         * Maps checked paths to resources. Nothing checked gives an empty list, a lone root check
         * gives every resource of this project, and otherwise the list is built from category and
         * resource nodes plus their parent folders.
         */
        private List<ProjectResource> getResourcesFromPaths(TreePath[] selectedPaths) {
            DesignableProject project = context.getProject();
            // Keeps only resources whose project name equals this project's name. This list is
            // returned only in the check-all case.
            List<ProjectResource> projectResources = project.getResources()
                .stream()
                .filter(r -> project.getName().equals(r.getProjectName()))
                .collect(Collectors.toList());

            if (selectedPaths.length == 0) {
                return Collections.emptyList();
            } else if (selectedPaths.length == 1 && selectedPaths[0].getLastPathComponent() == root) {
                return projectResources;
            } else {
                // else add all of the selected resources
                List<ProjectResource> ret = new ArrayList<>();

                for (TreePath path : selectedPaths) {
                    // A checked category contributes every resource node it holds. Path components
                    // that are neither category nor resource nodes add nothing.
                    if (path.getLastPathComponent() instanceof CategoryNode) {
                        CategoryNode category = (CategoryNode) path.getLastPathComponent();

                        for (ResourceNode node : category.resources) {
                            ProjectResource resource = node.getResource();
                            ret.add(resource);
                            ret.addAll(getIntermediateResources(project, resource));
                        }
                    } else if (path.getLastPathComponent() instanceof ResourceNode) {
                        ProjectResource resource = ((ResourceNode) path.getLastPathComponent()).getResource();
                        ret.add(resource);
                        ret.addAll(getIntermediateResources(project, resource));
                    }
                }

                // sort by resource path and remove any duplicates
                // -in the case someone selects both an individual resource and its folder or category
                return ret.stream()
                    .sorted(Comparator.comparing(ProjectResource::getResourcePath))
                    .filter(distinctBy(ProjectResource::getResourcePath))
                    .collect(Collectors.toList());
            }
        }

        /**
         * Walks upward from the resource's parent and collects each parent that exists in the
         * project. It stops at the first missing parent, or just after adding a module folder. For
         * x/y/z, where x is a module folder, the result is [x/y, x].
         */
        private List<ProjectResource> getIntermediateResources(DesignableProject project, ProjectResource resource) {
            List<ProjectResource> intermediateResources = new ArrayList<>();
            do {
                ResourcePath parentPath = resource.getResourcePath().getParent();
                resource = project.getResource(parentPath).orElse(null);
                if (resource != null) {
                    intermediateResources.add(resource);
                }
            } while (resource != null && !resource.isModuleFolder());
            return intermediateResources;
        }

        /**
         * Returns true only when the bytes were written to a file. Error dialogs are shown here,
         * so the caller only decides whether to close.
         */
        private boolean saveExportToDisk(@Nonnull ByteArrayOutputStream baos) {
            String ext = BundleUtil.i18n("Extensions.ProjectExport");

            JFileChooser chooser = ClientFileUtilities.getChooser(
                1,
                BundleUtil.i18n("Exporter.SaveAs.Desc"),
                ext
            );

            // The suggested name is the project name, then an underscore, then the current time as
            // yyyy-MM-dd_HHmm, then a dot and the localized extension.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd_HHmm");
            Date now = new Date();

            String projectName = context.getProject().getName();

            String filename = String.format("%s_%s.%s", projectName, date.format(now), ext);

            chooser.setSelectedFile(new File(filename));

            int ret = chooser.showSaveDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION) {
                File theFile = chooser.getSelectedFile();

                // append the extension if the new file's name does not contain "."
                if (!theFile.exists() && !theFile.getName().contains(".")) {
                    theFile = new File(theFile.getAbsolutePath() + "." + ext);
                }

                // Anything but Yes in the confirm dialog, including Cancel or closing it, aborts
                // the save and keeps the window open.
                if (theFile.exists()) {
                    int overwrite =
                        JOptionPane.showConfirmDialog(this, BundleUtil.i18n("Exporter.OverwriteConfirm"));
                    if (overwrite != JOptionPane.YES_OPTION) {
                        return false;
                    }
                }

                // try-with-resources closes the stream on both success and failure. After an
                // IOException, execution falls through to return false.
                try (FileOutputStream fos = new FileOutputStream(theFile)) {
                    baos.writeTo(fos);
                    return true;
                } catch (IOException ex) {
                    ErrorUtil.showError(ex);
                }
            }
            return false;
        }
    }

    /**
     * Builds a stateful predicate with a fresh map on each call, so it is meant for a single
     * stream. An element passes only if its key has not been seen before in that stream.
     */
    private static <T> Predicate<T> distinctBy(Function<? super T, ?> getKey) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        // putIfAbsent returns null only for the first insert of a key, which is what lets the
        // first occurrence through.
        return t -> seen.putIfAbsent(getKey.apply(t), Boolean.TRUE) == null;
    }

    /**
     * The send-to view. It shows the gateway's other projects as a check list and sends the fixed
     * resource list to the checked ones.
     */
    private class SendToProjectPanel extends JPanel {

        /**
         * Set once from the export tree when the panel is built. SendWorker copies it into
         * transfer objects.
         */
        List<ProjectResource> resources;

        CheckBoxList list;
        Action backAction;
        Action sendAction;
        /**
         * Shown on the send button while a send is running. It is disabled and its action does
         * nothing, so the button cannot start a second send.
         */
        Action sendingAction;

        JButton sendButton;

        /**
         * Shows a loading label until LoadProjectsWorker replaces it with either the list or a
         * blank-state message.
         */
        HolderPanel<JComponent> blankStateHolder;

        SendToProjectPanel(List<ProjectResource> resources) {
            super(new MigLayout("ins 0"));

            this.resources = resources;

            // Started before the list exists. done() runs on the event dispatch thread, and this
            // constructor is reached from a button handler on that same thread, so the list is
            // assigned before done() can use it.
            new LoadProjectsWorker().execute();

            list = new CheckBoxList();

            LinkButton checkAll = new LinkButton(new BaseAction("Exporter.CheckAllProjects") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    CheckBoxListSelectionModel model = list.getCheckBoxListSelectionModel();
                    // Checks every row, from index 0 to the last.
                    model.setSelectionInterval(0, list.getModel().getSize() - 1);
                }
            });
            checkAll.setName("export-dialog-all-projects-link");

            LinkButton checkNone = new LinkButton(new BaseAction("Exporter.CheckNoneProjects") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    CheckBoxListSelectionModel model = list.getCheckBoxListSelectionModel();
                    model.clearSelection();
                }
            });
            checkNone.setName("export-dialog-none-projects-link");

            backAction = new BaseAction("Exporter.BackAction") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ProjectExporter.this.showExport();
                }
            };

            sendAction = new BaseAction("Exporter.SendAction") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Boolean.TRUE.equals treats a null answer like a refusal.
                    if (Boolean.TRUE.equals(ErrorUtil.showConfirm(
                        SendToProjectPanel.this,
                        BundleUtil.i18n("Exporter.SendToConfirm"),
                        BundleUtil.i18n("words.confirm")
                    ))) {
                        new SendWorker().execute();
                    }
                }
            };

            // Stays disabled until a project is checked. The listener at the end of the
            // constructor keeps it in sync with the list's checks.
            sendAction.setEnabled(false);

            sendingAction = new BaseAction("Exporter.SendingAction") {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            };

            sendingAction.setEnabled(false);

            sendButton = new JButton(sendAction);

            blankStateHolder = new HolderPanel<>(new LoadingLabel());

            add(HeaderLabel.forKey("Exporter.SendTo.Subtitle"), "wrap");
            add(blankStateHolder, "push, grow, wrap");
            add(checkAll, "split");
            add(checkNone, "wrap 16px");
            // Back goes to the original export panel. The check state in this panel is lost
            // because a new one is built on the next send.
            add(new JButton(backAction), "ax 50%, split");
            add(sendButton);

            list.getCheckBoxListSelectionModel().addListSelectionListener((e) -> {
                sendAction.setEnabled(!list.getCheckBoxListSelectionModel().isSelectionEmpty());
            });
        }

        /**
         * Fetches the project names off the event dispatch thread, then fills the list on it.
         */
        private class LoadProjectsWorker extends SwingWorker<List<String>, Void> {

            @Override
            protected List<String> doInBackground() throws Exception {
                // The panel is passed along with the request, and the names come back unfiltered.
                // done() removes the current project.
                return DTGatewayInterface.getInstance().getProjectList(SendToProjectPanel.this);
            }

            @Override
            protected void done() {
                try {
                    // The current project is excluded so resources are not sent back into it. The
                    // names are then sorted with the alphanumeric comparator.
                    String thisProject = context.getProjectName();
                    DefaultListModel<String> listModel = new DefaultListModel<>();
                    get().stream()
                        .filter(projectName -> !thisProject.equals(projectName))
                        .sorted(new AlphanumComparator(false))
                        .forEach(listModel::addElement);
                    list.setModel(listModel);

                    // If no other project remains, a message panel replaces the loading label
                    // instead of an empty list.
                    if (listModel.isEmpty()) {
                        blankStateHolder.setComponent(createBlankState());
                    } else {
                        blankStateHolder.setComponent(new JScrollPane(list));
                    }
                } catch (Exception ex) {
                    ErrorUtil.showError(ex);
                }
            }

            @Nonnull
            private JPanel createBlankState() {
                JPanel blankState = new JPanel(new MigLayout("ax 50%, ay 50%"));
                blankState.setOpaque(true);
                blankState.setBackground(Color.WHITE);
                blankState.setBorder(new LineBorder(IgnitionLookAndFeel.Colors.Base500));

                JLabel blankStateLabel = new JLabel(BundleUtil.i18n("Exporter.SendToBlankState"));
                blankStateLabel.setForeground(IgnitionLookAndFeel.Colors.Base800);
                blankState.add(blankStateLabel);
                return blankState;
            }
        }

        /**
         * Sends the resources to the checked projects in a single gateway call, and disables the
         * controls until the call finishes.
         */
        private class SendWorker extends SwingWorker<ResourceInsertionResponse, Void> {

            ArrayList<String> projects;
            ArrayList<ProjectResourceXfer> resourceXfers;

            /**
             * Runs on the event dispatch thread when Send is confirmed. It takes a snapshot of the
             * checked project names and the resources before the background call starts.
             */
            SendWorker() {

                //convert selected checkbox list item indices to actual string values
                this.projects = Arrays.stream(list.getCheckBoxListSelectionModel().getSelectedIndices())
                    .mapToObj(i -> (String) list.getModel().getElementAt(i))
                    .collect(Collectors.toCollection(ArrayList::new));

                this.resourceXfers = resources.stream()
                    .map(ProjectResourceXfer::new)
                    .collect(Collectors.toCollection(ArrayList::new));

                // Swapping in the disabled sending action and disabling the list and Back stops
                // the checks or view from changing during the send. The finally block in done()
                // restores all three.
                sendButton.setAction(sendingAction);
                list.setEnabled(false);
                backAction.setEnabled(false);
            }

            @Override
            protected ResourceInsertionResponse doInBackground() throws Exception {
                GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
                // Both arguments are ArrayLists, which are Serializable and so fit the
                // Serializable[] argument array.
                return (ResourceInsertionResponse) gi.invoke(
                    "Projects.insertResources",
                    new Serializable[]{projects, resourceXfers}
                );
            }

            @Override
            protected void done() {
                try {
                    ResourceInsertionResponse response = get();
                    // Result dialogs appear only while the panel is still displayable, and a
                    // successful send closes the whole window.
                    if (isDisplayable()) {
                        if (response.isFinished()) {
                            ErrorUtil.showInfo(
                                SendToProjectPanel.this,
                                BundleUtil.i18n("Exporter.SendToSuccess"),
                                BundleUtil.i18n("words.success")
                            );
                            ProjectExporter.this.close();
                        } else {
                            ErrorUtil.showError(response.getErrorMessage());
                        }
                    }
                } catch (Exception ex) {
                    ErrorUtil.showError(ex);
                } finally {
                    sendButton.setAction(sendAction);
                    list.setEnabled(true);
                    backAction.setEnabled(true);
                }
            }
        }
    }
}
