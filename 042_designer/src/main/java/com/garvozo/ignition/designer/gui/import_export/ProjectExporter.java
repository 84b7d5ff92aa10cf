/*
 * Lets a designer user check resources of the open project in a tree and either write them to a
 * zip file on disk or copy them into other projects over RPC. openFrame or openDialog builds a
 * ProjectExporter whose holder panel first shows the ExportPanel. The send-to button swaps in a
 * SendToProjectPanel built from the checked resources, and its back action swaps the same
 * ExportPanel back in. getResourcesFromPaths turns checked tree paths into resources, adding each
 * one's parent folders up to its module folder and dropping duplicates. Project listing and
 * sending run as asynchronous tasks whose results are handled on the event thread. A finished
 * export or send closes the window through the closeFrame callback, and closing queues every
 * registered close callback on the event thread.
 */
package com.garvozo.ignition.designer.gui.import_export;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.launch.BootstrapSwing;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.client.util.gui.progress.Task;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.messages.ResourceInsertionResponse;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectsRpc;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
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
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;

/**
 * Owns the single window content: a holder panel that shows either the export view or the send-to
 * view, plus the callbacks that run once the window is closed.
 */
public class ProjectExporter {

    /**
     * Shared by the frame and the dialog so both open at the same size.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(350, 500);

    private final DesignerContext context;
    private final HolderPanel<JComponent> mainPanel;
    private final ExportPanel exportPanel;
    /**
     * Closes whichever window hosts the UI: it closes the frame for openFrame and disposes the
     * dialog for openDialog.
     */
    private final Runnable closeFrame;
    /**
     * Filled through addOnCloseCallback and drained by the windowClosed listener; each entry is
     * posted separately with invokeLater.
     */
    private final List<Runnable> onCloseCallbacks = new ArrayList<>();
    /**
     * When false, the send-to button is never added to the export panel, so only zip export is
     * offered.
     */
    private final boolean allowSendTo;

    private ProjectExporter(
        DesignerContext context,
        Collection<ResourcePath> selectedResources,
        Runnable closeFrame,
        boolean allowSendTo
    ) {
        this.context = context;
        this.closeFrame = closeFrame;
        this.allowSendTo = allowSendTo;

        // Built once and kept, so its checked state survives a trip to the send-to view and back.
        exportPanel = new ExportPanel(context, selectedResources);
        mainPanel = new HolderPanel<>(null, exportPanel) {
            @Override
            protected void onComponentAdded(JComponent newComponent) {
                // The export panel is added here before the window exists, so no root pane can be
                // found yet; setting the Enter-key default button is delayed until the panel is
                // first shown.
                if (newComponent == exportPanel) {
                    EDTUtil.invokeAfterFirstDisplayed(
                        exportPanel,
                        () -> Optional.ofNullable(IgnitionSwingUtilities.getAncestorOfClass(JRootPane.class, exportPanel))
                            .ifPresent(jrp -> jrp.setDefaultButton(exportPanel.exportButton))
                    );
                } else if (newComponent instanceof SendToProjectPanel sendToProjectPanel) {
                    // The send-to panel is only added after the window is up, so its root pane can
                    // be looked up at once and Enter triggers the send button.
                    Optional.ofNullable(IgnitionSwingUtilities.getAncestorOfClass(JRootPane.class, sendToProjectPanel))
                        .ifPresent(jrp -> jrp.setDefaultButton(sendToProjectPanel.sendButton));
                }
            }
        };

        mainPanel.setBorder(new EmptyBorder(16, 16, 16, 16));
    }

    /**
     * Used as the content pane of the frame or dialog, so whatever panel the holder shows fills
     * the window.
     */
    public JComponent getUi() {
        return mainPanel;
    }

    public void addOnCloseCallback(Runnable callback) {
        onCloseCallbacks.add(callback);
    }

    private void close() {
        closeFrame.run();
    }

    /**
     * A fresh panel is built on every visit, so the list of target projects is reloaded each time.
     */
    private void showSendTo(List<Resource> resources) {
        mainPanel.setComponent(new SendToProjectPanel(resources));
    }

    private void showExport() {
        mainPanel.setComponent(exportPanel);
    }

    public static ProjectExporter openFrame(
        DesignerContext context,
        Collection<ResourcePath> selectedResources,
        boolean allowSendTo
    ) {
        // The holder object lets the close lambda below capture a final reference and read the
        // frame only when it runs, after the field has been assigned.
        var ref = new Object() {
            LazyFrame frame;
        };
        ref.frame = new LazyFrame(BundleUtil.i18n("Exporter.Title")) {
            @Override
            protected Component getCenteringParent() {
                // Centres the frame over the main designer window.
                return context.getFrame();
            }
        };

        // The exporter is built before the frame's content is set because getUi supplies that
        // content.
        ProjectExporter exporter = new ProjectExporter(context, selectedResources, () -> ref.frame.close(), allowSendTo);

        ref.frame.setIconImages(BootstrapSwing.getBrandIcons());
        ref.frame.setName("export-dialog");
        ref.frame.setContentPane(exporter.getUi());

        ref.frame.setPreferredSize(PREFERRED_SIZE);

        ref.frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Callbacks are posted rather than run inline, so each runs on the event thread
                // after the close event is handled.
                exporter.onCloseCallbacks.forEach(EventQueue::invokeLater);
            }
        });
        // Returned after opening, so callers can still register close callbacks on the live frame.
        ref.frame.open();

        return exporter;
    }

    public static void openDialog(
        DesignerContext context,
        Collection<ResourcePath> selectedResources,
        boolean allowSendTo
    ) {
        JDialog dialog = new JDialog();
        // Disposing the dialog fires windowClosed, which is where the close callbacks are queued.
        ProjectExporter exporter = new ProjectExporter(context, selectedResources, () -> dialog.dispose(), allowSendTo);

        dialog.setTitle(BundleUtil.i18n("Exporter.Title"));
        dialog.setIconImages(BootstrapSwing.getBrandIcons());
        dialog.setName("export-dialog");
        dialog.setPreferredSize(PREFERRED_SIZE);
        // Application-modal, so setVisible below blocks the caller until the dialog is closed, and
        // the rest of the application cannot be used meanwhile.
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setContentPane(exporter.getUi());
        // Placement uses the current size, so it is computed from the preferred size before pack
        // fixes the final bounds.
        dialog.setLocationRelativeTo(context.getFrame());
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                exporter.onCloseCallbacks.forEach(EventQueue::invokeLater);
            }
        });

        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * First view: a check-box tree of the project's resources with shortcut links for checking
     * all, local or none, and buttons to export or move on to send-to.
     */
    private class ExportPanel extends JPanel {
        private CheckBoxTree tree;
        private JButton exportButton;
        private JButton sendToButton;

        /**
         * Top of the resource tree; it is also the path getResourcesFromPaths compares against to
         * detect a whole-project selection.
         */
        private transient ProjectRootNode root;

        /**
         * Resources to check when the panel first appears; may be null or empty, in which case
         * nothing starts checked.
         */
        private Collection<ResourcePath> selectedResources;

        ExportPanel(DesignerContext context, Collection<ResourcePath> selectedResources) {
            super(new MigLayout("ins 0"));

            this.selectedResources = selectedResources;

            DesignableProject project = context.getProject();
            // The tree cannot be built without an open project.
            assert project != null;

            root = new ProjectRootNode(context, project);
            tree = new CheckBoxTree(root);
            tree.setRootVisible(false);
            tree.setCellRenderer(new ProjectTreeRenderer(context));
            ToolTipManager.sharedInstance().registerComponent(tree);

            exportButton = new JButton(BundleUtil.i18n("words.export"));
            exportButton.setName("export-dialog-export-button");
            exportButton.addActionListener(e -> doExport());
            // Both buttons start disabled; the listener installed in initSelection enables them
            // once anything is checked.
            exportButton.setEnabled(false);

            sendToButton = new JButton("Send to Project");
            sendToButton.setName("exoprt-dialog-sendto-button");
            sendToButton.addActionListener(e -> doSendTo());
            sendToButton.setEnabled(false);

            LinkButton checkAll = new LinkButton(new BaseAction("Exporter.CheckAll") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    CheckBoxTreeSelectionModel model = tree.getCheckBoxTreeSelectionModel();
                    // Checking only the root path stands for the whole project;
                    // getResourcesFromPaths returns the full resource list for exactly this
                    // single-root selection.
                    model.setSelectionPath(new TreePath(new Object[]{root}));
                }
            });
            checkAll.setName("export-dialog-all-link");

            LinkButton checkLocal = new LinkButton(new BaseAction("Exporter.CheckLocal") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();

                    // Keeps non-folder resources the project marks as local, finds their tree
                    // nodes and drops those without one, then turns each node into a path from the
                    // root.
                    List<TreePath> paths = project.getResources()
                        .stream()
                        .filter(Predicate.not(Resource::isFolder))
                        .map(Resource::getResourcePath)
                        .filter(project::isLocal)
                        .map(root::findResourceNode)
                        .filter(Objects::nonNull)
                        .map(node -> new TreePath(treeModel.getPathToRoot(node)))
                        .collect(Collectors.toList());

                    CheckBoxTreeSelectionModel selectionModel = tree.getCheckBoxTreeSelectionModel();
                    // Replaces the whole checked set, so anything checked before is unchecked.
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

            add(HeaderLabel.forKey("Exporter.Subtitle"), "wrap");
            add(new JScrollPane(tree), "push,grow,wrap");
            add(checkAll, "split");
            add(checkLocal);
            add(checkNone, "wrap 16px");
            add(exportButton, "split, ax 50%");
            if (allowSendTo) {
                add(sendToButton);
            }

            // Deferred until the panel is shown, so the tree has its rows laid out before they are
            // expanded and scrolled.
            EDTUtil.invokeAfterFirstDisplayed(this, this::initSelection);
        }

        private void initSelection() {
            // React to selection changes
            tree.getCheckBoxTreeSelectionModel()
                .addTreeSelectionListener(e -> {
                    // Any checked path at all enables both actions; unchecking the last one
                    // disables them again.
                    boolean enabled = tree.getCheckBoxTreeSelectionModel().getSelectionCount() > 0;

                    exportButton.setEnabled(enabled);
                    sendToButton.setEnabled(enabled);
                });

            EventQueue.invokeLater(() -> {
                // Walks rows from last to first, because expanding a row inserts its children
                // below it and would shift the index of every row still to be visited; only rows
                // present before the loop are expanded.
                for (int i = tree.getRowCount() - 1; i >= 0; i--) {
                    tree.expandRow(i);
                }

                if (selectedResources != null && !selectedResources.isEmpty()) {
                    for (ResourcePath id : selectedResources) {
                        // Paths with no node in the tree are skipped without error.
                        ResourceNode node = root.findResourceNode(id);
                        if (node != null) {
                            TreePath path = new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(node));
                            tree.getCheckBoxTreeSelectionModel().addSelectionPath(path);
                        }
                    }

                    // Queued again so the focus-style selection and scroll happen after the check
                    // marks above are applied and the expanded rows are laid out.
                    EventQueue.invokeLater(() -> {
                        // Only the first of the preselected resources gets the normal tree
                        // selection and is scrolled into view; the rest are only checked.
                        ResourcePath first = selectedResources.iterator().next();
                        ResourceNode node = root.findResourceNode(first);
                        if (node != null) {
                            TreePath path = new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(node));
                            // This is the tree's ordinary selection, separate from the check-box
                            // selection model that drives export.
                            tree.getSelectionModel().setSelectionPath(path);
                            tree.scrollPathToVisible(path);
                        }
                    });
                }
            });
        }

        private void doExport() {
            // If zipping fails, the error is shown and nothing is offered for saving; the window
            // closes only after a file has been written.
            ByteArrayOutputStream bytes = getExportBytes();
            if (bytes != null && saveExportToDisk(bytes)) {
                close();
            }
        }

        private void doSendTo() {
            // Sends exactly what export would zip, resolved the same way, then switches the holder
            // to the send-to view.
            TreePath[] selectedPaths = tree.getCheckBoxTreeSelectionModel()
                .getSelectionPaths();
            List<Resource> resources = getResourcesFromPaths(selectedPaths);
            showSendTo(resources);
        }

        /**
         * Builds the whole zip in memory from the project manifest and the resolved resources;
         * returns null after showing the error when zipping fails.
         */
        private ByteArrayOutputStream getExportBytes() {
            DesignableProject project = context.getProject();
            TreePath[] selectedPaths = tree.getCheckBoxTreeSelectionModel()
                .getSelectionPaths();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                ProjectFileUtil.exportToZip(project.getManifest(), getResourcesFromPaths(selectedPaths), baos);
            } catch (IOException e) {
                ErrorUtil.showError(e);
                return null;
            }
            return baos;
        }

        private List<Resource> getResourcesFromPaths(TreePath[] selectedPaths) {
            DesignableProject project = context.getProject();

            // Keeps only resources whose collection name matches this project; this filtered list
            // is what a root-only selection returns.
            List<Resource> resources = project.getResources()
                .stream()
                .filter(r -> project.getName().equals(r.getCollectionName()))
                .collect(Collectors.toList());

            // Nothing checked gives an empty list rather than the full project.
            if (selectedPaths.length == 0) {
                return Collections.emptyList();
            } else if (selectedPaths.length == 1 && selectedPaths[0].getLastPathComponent() == root) {
                // selecting the root is equivalent to no filter
                return resources;
            } else {
                List<Resource> ret = new ArrayList<>();

                for (TreePath path : selectedPaths) {
                    // A checked category contributes every resource node it holds, each with its
                    // parent folders.
                    if (path.getLastPathComponent() instanceof CategoryNode) {
                        CategoryNode category = (CategoryNode) path.getLastPathComponent();

                        for (ResourceNode node : category.resources) {
                            Resource resource = node.getResource();

                            ret.add(resource);
                            ret.addAll(getIntermediateResources(project, resource));
                        }
                    } else if (path.getLastPathComponent() instanceof ResourceNode) {
                        Resource resource = ((ResourceNode) path.getLastPathComponent()).getResource();
                        ret.add(resource);
                        ret.addAll(getIntermediateResources(project, resource));
                    }
                }

                // Sorting by path first means the first occurrence kept for each path comes in
                // path order; duplicates arise when a folder is both checked and reached as a
                // parent, or when two resources share parents.
                return ret.stream()
                    .sorted(Comparator.comparing(Resource::getResourcePath))
                    .filter(distinctBy(Resource::getResourcePath))
                    .collect(Collectors.toList());
            }
        }

        /**
         * Collects the parents of a resource, nearest first, so an imported resource arrives with
         * its containing folders. For a resource two levels under a module folder it adds the
         * direct parent folder and then the module folder, and stops there; it stops earlier if a
         * parent path has no resource in the project.
         */
        private List<Resource> getIntermediateResources(DesignableProject project, Resource resource) {
            List<Resource> intermediateResources = new ArrayList<>();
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
         * Asks for a target file, suggesting a name built from the project name, an underscore,
         * the current time in the yyyy-MM-dd_HHmm pattern, a dot and the export extension. Returns
         * true only after the bytes are written, so doExport closes the window only on success.
         */
        private boolean saveExportToDisk(@NonNull ByteArrayOutputStream baos) {
            String ext = BundleUtil.i18n("Extensions.ProjectExport");
            JFileChooser chooser = ClientFileUtilities.getChooser(
                1,
                BundleUtil.i18n("Exporter.SaveAs.Desc"),
                new String[]{ext}
            );

            DateFormat date = new SimpleDateFormat("yyyy-MM-dd_HHmm");
            Date now = new Date();
            String projectName = context.getProject().getName();
            String filename = String.format("%s_%s.%s", projectName, date.format(now), ext);

            chooser.setSelectedFile(new File(filename));

            int ret = chooser.showSaveDialog(ExportPanel.this);

            if (ret == JFileChooser.APPROVE_OPTION) {
                File theFile = chooser.getSelectedFile();

                // If the name doesn't have an extension, add the export extension
                // and test again if it exists
                if (!theFile.exists() && !theFile.getName().contains(".")) {
                    // A typed name with no dot gets the extension appended, and the existence
                    // check below then applies to the adjusted name.
                    theFile = new File(theFile.getAbsolutePath() + "." + ext);
                }

                // if the file exists (again) confirm overwrite.
                if (theFile.exists()) {
                    int overwrite = JOptionPane.showConfirmDialog(
                        ExportPanel.this,
                        BundleUtil.i18n("Exporter.OverwriteConfirm")
                    );
                    // The confirm dialog's yes answer equals OK_OPTION; any other answer,
                    // including closing the prompt, cancels the save and leaves the window open.
                    if (overwrite != JOptionPane.OK_OPTION) {
                        return false;
                    }
                }

                // The file is opened only after the overwrite question, so a declined overwrite
                // leaves the existing file untouched.
                try (FileOutputStream fos = new FileOutputStream(theFile)) {
                    baos.writeTo(fos);
                    return true;
                } catch (IOException ex) {
                    ErrorUtil.showError(ex);
                    return false;
                }
            }

            // Reached when the chooser is cancelled or closed.
            return false;
        }

    }

    /**
     * A Predicate that keeps only the first element seen for each key.
     */
    private static <T> Predicate<T> distinctBy(Function<? super T, ?> getKey) {
        // Keys are compared with equals, and the map lives as long as the returned predicate, so
        // one predicate should be used for a single stream.
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        // putIfAbsent returns null only the first time a key is stored, so later elements with the
        // same key are rejected.
        return t -> seen.putIfAbsent(getKey.apply(t), Boolean.TRUE) == null;
    }

    /**
     * Second view: lists the other mutable projects on the gateway, lets the user check targets,
     * and sends the resources chosen in the export view to them.
     */
    private class SendToProjectPanel extends JPanel {
        /**
         * Resolved from the export tree when the panel is built; fixed for the life of this panel.
         */
        List<Resource> resources;
        CheckBoxList list;
        Action backAction;
        Action sendAction;
        /**
         * A disabled action with no effect that is swapped onto the send button while a send is in
         * progress, so the button shows the sending label and cannot be pressed again.
         */
        Action sendingAction;
        JButton sendButton;
        /**
         * Shows a loading label until projects arrive, then either the scrollable list or a
         * blank-state message.
         */
        HolderPanel<JComponent> blankStateHolder;

        SendToProjectPanel(List<Resource> resources) {
            super(new MigLayout("ins 0"));
            this.resources = resources;

            // Starting the load before the list exists works because the completion is posted with
            // invokeLater; this constructor runs from a button action on the event thread, so the
            // handler cannot run before list is assigned.
            loadProjects();

            list = new CheckBoxList();

            LinkButton checkAll = new LinkButton(new BaseAction("Exporter.CheckAllProjects") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    CheckBoxListSelectionModel model = list.getCheckBoxListSelectionModel();
                    // Selects every index from the first to the last row of the current model.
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
                    // Returns to the kept export panel with its check marks unchanged.
                    showExport();
                }
            };

            sendAction = new BaseAction("Exporter.SendAction") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Object result = ErrorUtil.showConfirm(
                        SendToProjectPanel.this,
                        BundleUtil.i18n("Exporter.SendToConfirm"),
                        BundleUtil.i18n("words.confirm")
                    );

                    // Only an explicit true from the confirm prompt sends; any other answer leaves
                    // the panel as it is.
                    if (Boolean.TRUE.equals(result)) {
                        send();
                    }
                }
            };
            // Stays disabled until at least one project is checked, driven by the list selection
            // listener at the end of the constructor.
            sendAction.setEnabled(false);

            sendingAction = new BaseAction("Exporter.SendingAction") {
                @Override
                public void actionPerformed(ActionEvent e) {}
            };
            sendingAction.setEnabled(false);

            sendButton = new JButton(sendAction);
            blankStateHolder = new HolderPanel<>(new LoadingLabel());

            add(HeaderLabel.forKey("Exporter.SendTo.Subtitle"), "wrap");
            add(blankStateHolder, "push, grow, wrap");
            add(checkAll, "split");
            add(checkNone, "wrap 16px");
            add(new JButton(backAction), "ax 50%, split");
            add(sendButton);

            // React to selection changes
            list.getCheckBoxListSelectionModel()
                .addListSelectionListener(e -> sendAction.setEnabled(!list.getCheckBoxListSelectionModel().isSelectionEmpty()));
        }

        private void loadProjects() {
            Task<List<String>> task = Task.create(
                BundleUtil.i18n("tasks.ListProjects.Title"),
                BundleUtil.i18n("tasks.ListProjects.Message"),
                () -> PlatformRpcInstances.PROJECTS_RPC.getProjectInfos()
                    .stream()
                    .filter(ProjectsRpc.ProjectInfo::mutable)
                    .map(ProjectsRpc.ProjectInfo::name)
                    .toList()
            );

            task.runAsync(-1)
                .whenCompleteAsync((result, ex) -> {
                    if (ex != null) {
                        // On failure the error is shown and the loading label stays in place, so
                        // no targets can be chosen.
                        ErrorUtil.showError(ex);
                        return;
                    }

                    String thisProject = context.getProjectName();

                    DefaultListModel<String> listModel = new DefaultListModel<>();
                    result.stream()
                        .filter(projectName -> !thisProject.equals(projectName))
                        .sorted(new AlphanumComparator(false))
                        .forEach(listModel::addElement);

                    list.setModel(listModel);

                    // With no other mutable project there is nothing to send to, so a bordered
                    // message replaces the list.
                    if (listModel.isEmpty()) {
                        JPanel blankState = new JPanel(new MigLayout("ax 50%, ay 50%"));
                        blankState.setOpaque(true);
                        blankState.setBackground(Color.WHITE);
                        blankState.setBorder(new LineBorder(IgnitionLookAndFeel.Colors.Base500));

                        JLabel blankStateLabel = new JLabel(BundleUtil.i18n("Exporter.SendToBlankState"));
                        blankStateLabel.setForeground(IgnitionLookAndFeel.Colors.Base800);

                        blankState.add(blankStateLabel);
                        blankStateHolder.setComponent(blankState);
                    } else {
                        blankStateHolder.setComponent(new JScrollPane(list));
                    }
                }, EventQueue::invokeLater);

        }

        private void send() {
            // Reads project names from the checked indices at the moment of sending, so later
            // changes to the checks do not affect this request.
            var projects = Arrays.stream(list.getCheckBoxListSelectionModel().getSelectedIndices())
                .mapToObj(i -> (String)list.getModel().getElementAt(i))
                .collect(Collectors.toCollection(ArrayList::new));

            // Send, list and back are all locked while the request runs, so the selection and the
            // view cannot change mid-send.
            sendButton.setAction(sendingAction);
            list.setEnabled(false);
            backAction.setEnabled(false);

            Task<ResourceInsertionResponse> task = Task.create(
                "Exporter.SendingAction.Name",
                "Exporter.SendingAction.Desc",
                () -> PlatformRpcInstances.PROJECTS_RPC.insertResources(projects, resources)
            );

            task.runAsync(-1)
                .whenCompleteAsync((result, ex) -> {

                    // On a failed request the error is shown and the controls are restored so the
                    // user can retry or go back.
                    if (ex != null) {
                        ErrorUtil.showError(ex);
                        sendButton.setAction(sendAction);
                        list.setEnabled(true);
                        backAction.setEnabled(true);
                        return;
                    }

                    // Results are acted on only while this panel is still shown; a null result or
                    // a closed panel skips straight to restoring the controls.
                    if (isDisplayable() && result != null) {
                        if (result.isFinished()) {
                            ErrorUtil.showInfo(
                                SendToProjectPanel.this,
                                BundleUtil.i18n("Exporter.SendToSuccess"),
                                BundleUtil.i18n("words.success")
                            );

                            // Closes the whole window after the success message has been
                            // acknowledged.
                            close();
                        } else {
                            // The request finished without error but reported that the insertion
                            // did not complete, so its message is shown and the user stays on this
                            // panel.
                            ErrorUtil.showError(result.getErrorMessage());
                        }
                    }

                    // Controls are restored in every non-exception case, including after close, so
                    // the panel never stays locked.
                    sendButton.setAction(sendAction);
                    list.setEnabled(true);
                    backAction.setEnabled(true);
                }, EventQueue::invokeLater);
        }
    }
}
