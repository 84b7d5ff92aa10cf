/*
 * Builds the project chooser body: a nav bar with new-project, filter and import controls sits
 * above a content area. That area stacks the project table, an empty-state placeholder and a drag
 * overlay in one spot, and visibility picks which one shows. The existingProjects map is shared
 * state that decides whether the table or the placeholder is shown, at construction, in
 * updateExistingProjects and whenever a drag ends. A drag entering either drop target swaps the
 * current view for the overlay. Dropping one .zip or .proj file imports it on a SwingWorker and
 * passes the result to the import consumer, and each drag outcome restores the view through
 * hideDropPanel.
 */
package com.garvozo.ignition.designer.gui.opencreate;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.util.gui.AntialiasButton;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.import_export.ProjectImporter;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

public class ProjectPanel extends JPanel implements DropTargetListener {

    /**
     * Shared with the nested panels: the bold font for their titles and the plain font for their
     * detail text.
     */
    public static final Font DEFAULT_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);
    public static final Font BOLD_HEADER_FONT = new Font(Font.DIALOG, Font.BOLD, 16);

    private PlaceholderPanel placeholderPanel;
    private DropTargetPanel dropTargetPanel;

    private ProjectListTable projectListTable;

    /**
     * Receives the result of a drop import; the same consumer also backs the nav bar import
     * button.
     */
    private Consumer<ProjectImport> importProjectConsumer;

    // The imported project from drag and drop.
    private ProjectImport projectImport;
    // An in-memory accounting of the known existing projects.  This is used to determine if there are any projects to show.
    private Map<String, ResourceCollectionManifest> existingProjects;

    /**
     * The existingProjects map decides which of the table and the placeholder starts visible;
     * inheritanceMap and projectLaunchConsumer only go to the table, while createProjectRunnable
     * drives both new-project buttons.
     */
    public ProjectPanel(
        Map<String, ResourceCollectionManifest> existingProjects,
        Map<String, List<String>> inheritanceMap,
        Consumer<String> projectLaunchConsumer,
        Runnable createProjectRunnable,
        Consumer<ProjectImport> importProjectConsumer) {
        super(new BorderLayout());
        this.existingProjects = existingProjects;
        this.importProjectConsumer = importProjectConsumer;

        // The table owns the filter field placed in the nav bar below, so it must exist before the
        // nav bar is built.
        projectListTable = new ProjectListTable(existingProjects, inheritanceMap, projectLaunchConsumer);

        NavBar navBar = new NavBar(NavBar.newProjectButton(createProjectRunnable), projectListTable.getFilterField(),
            NavBar.importProjectButton(importProjectConsumer));
        add(navBar, BorderLayout.NORTH);

        JPanel contentPanel = new JPanel();
        // OverlayLayout places every child over the same area, so only visibility decides which of
        // the three is seen.
        contentPanel.setLayout(new OverlayLayout(contentPanel));

        // DropTarget of the whole content panel.
        DropTarget target = new DropTarget(null, this);
        // Both drop targets report to this panel, so a drag over the table and one over the rest
        // of the content area take the same path through dragEnter and drop.
        target.setActive(true);
        contentPanel.setDropTarget(target);

        // Create a non-opaque panel shown while dragging, overlaid in the same position as the placeholder panel.
        dropTargetPanel = new DropTargetPanel();
        dropTargetPanel.setOpaque(false);
        dropTargetPanel.setVisible(false);

        // Create a drop target for the ProjectListTable which takes precedence over the whole project panel.
        DropTarget dropTarget = new DropTarget(projectListTable, this);
        dropTarget.setActive(true);
        projectListTable.setDropTarget(dropTarget);

        placeholderPanel = new PlaceholderPanel(createProjectRunnable);
        // Exactly one of the placeholder and the table starts visible, and that one is made
        // non-opaque.
        if (existingProjects.isEmpty()) {
            placeholderPanel.setOpaque(false);
            projectListTable.setVisible(false);
        } else {
            placeholderPanel.setVisible(false);
            projectListTable.setOpaque(false);
        }

        contentPanel.add(placeholderPanel, BorderLayout.CENTER);
        contentPanel.add(projectListTable, BorderLayout.CENTER);
        contentPanel.add(dropTargetPanel, BorderLayout.CENTER);

        add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Replaces the shared map so later hideDropPanel calls see the new state, reloads the table,
     * then shows the table when the map has entries or the placeholder when it is empty.
     */
    public void updateExistingProjects(Map<String, ResourceCollectionManifest> existingProjects, Map<String, List<String>> inheritanceMap) {
        this.existingProjects = existingProjects;
        projectListTable.setTableData(existingProjects, inheritanceMap);

        if (existingProjects.isEmpty()) {
            projectListTable.setVisible(false);
            placeholderPanel.setVisible(true);
        } else {
            projectListTable.setVisible(true);
            placeholderPanel.setVisible(false);
        }
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        // Hides whichever view is showing, so with projects present the table is hidden and with
        // none the placeholder is.
        if (projectListTable.isVisible()) {
            projectListTable.setVisible(false);
        } else {
            placeholderPanel.setVisible(false);
        }

        dropTargetPanel.setVisible(true);
        // The drop cursor is set on a later event-queue pass, after the overlay has been made
        // visible.
        SwingUtilities.invokeLater(() -> CommonUI.setDropCursor(dropTargetPanel));
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
        // Leaving the drop area without dropping restores the normal view and cursor.
        hideDropPanel();
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        // Only a list of files is accepted; any other payload, such as plain text, gets an error
        // and is rejected.
        if (dtde.getTransferable().isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            try {
                // The drop is accepted before the transfer data is read.
                dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);

                // Only a single file that is not a directory can be imported.
                if (files.size() > 1 || files.get(0).isDirectory()) {
                    ErrorUtil.showError(BundleUtil.i18n("Importer.NotImported.MultipleFiles.Message"), BundleUtil.i18n("Importer.NotImported.Title"));
                    hideDropPanel();
                    return;
                }

                final File importFile = files.get(0);
                // String.matches needs the whole name to fit, case-sensitively: "line1.zip" and
                // "line1.proj" pass, while "line1.zip.bak" and "LINE1.ZIP" fall to the format
                // error below.
                if (importFile.getName().matches(".*\\.zip|.*\\.proj")) {
                    // The import runs on a worker thread, and done() runs back on the event thread
                    // where it may touch Swing components.
                    SwingWorker<ProjectImport, Void> swingWorker = new SwingWorker<ProjectImport, Void>() {
                        @Override
                        protected ProjectImport doInBackground() {
                            return ProjectImporter.importProjectAndGet(importFile);
                        }

                        @Override
                        protected void done() {
                            try {
                                // get() rethrows any exception from doInBackground in wrapped
                                // form, which lands in the catch below; a null result shows an
                                // error but is still passed to the consumer.
                                projectImport = get();
                                if (projectImport == null) {
                                    ErrorUtil.showError(BundleUtil.i18n("Importer.NotImported.Message"), BundleUtil.i18n("Importer.NotImported.Title"));
                                }
                                importProjectConsumer.accept(projectImport);
                                hideDropPanel();
                                dtde.dropComplete(true);
                            } catch (Exception e) {
                                hideDropPanel();
                                ErrorUtil.showError(BundleUtil.i18n("Importer.NotImported.Message"), e);
                            }

                        }
                    };
                    swingWorker.execute();
                } else {
                    // A single file with another extension is refused with a format error.
                    hideDropPanel();
                    dtde.dropComplete(false);
                    ErrorUtil.showError(BundleUtil.i18n("Importer.FileFormat.Message"), BundleUtil.i18n("Importer.FileFormat.Title"));
                }

            } catch (UnsupportedFlavorException | IOException e) {
                // Reading the file list failed after the drop had been accepted, so it is
                // completed as unsuccessful.
                hideDropPanel();
                dtde.dropComplete(false);
                ErrorUtil.showError(BundleUtil.i18n("Importer.FileFormat.Message"), BundleUtil.i18n("Importer.FileFormat.Title"), e);
            }
        } else {
            hideDropPanel();
            ErrorUtil.showError(BundleUtil.i18n("Importer.FileFormat.Message"), BundleUtil.i18n("Importer.FileFormat.Title"));
            // The drop was never accepted here, so it is rejected instead of completed.
            dtde.rejectDrop();
        }
    }

    /**
     * Restores the normal view from the current existingProjects map rather than from what
     * dragEnter hid, so an update made during a drag is reflected.
     */
    private void hideDropPanel() {
        CommonUI.setDefaultCursor(dropTargetPanel);
        dropTargetPanel.setVisible(false);
        if (!existingProjects.isEmpty()) {
            projectListTable.setVisible(true);
        } else {
            placeholderPanel.setVisible(true);
        }
    }

    /**
     * Empty-state view: a header, a detail line and a new-project button stacked in one centered
     * column.
     */
    private class PlaceholderPanel extends JPanel {
        PlaceholderPanel(Runnable createProjectConsumer) {
            // One column fixed at half the panel width and centered between push gaps; the first
            // row starts at least 20% down, with 10px and 20px gaps between the three rows.
            super(new MigLayout("ins 0, fill", "push[50%!, center]push", "20%:push[]10px[]20px[]push"));
            setBackground(IgnitionLookAndFeel.Colors.Base100);

            AntialiasButton newProject = NavBar.newProjectButton(createProjectConsumer);

            JLabel header = new JLabel(BundleUtil.i18n("ProjectDialog.NoProjectsPanel.NoProjects"));
            header.setHorizontalTextPosition((int) CENTER_ALIGNMENT);
            header.setHorizontalAlignment(JLabel.CENTER);
            header.setFont(BOLD_HEADER_FONT);

            JLabel details = new JLabel(BundleUtil.i18n("ProjectDialog.NoProjectsPanel.NoProjects.Details"));
            details.setHorizontalAlignment(JLabel.CENTER);
            details.setHorizontalTextPosition((int) CENTER_ALIGNMENT);
            details.setFont(DEFAULT_FONT);
            details.setForeground(IgnitionLookAndFeel.Colors.Base800);

            add(header, "wrap");
            add(details, "wrap");
            add(newProject, "wrap");

            // must wait until added to a container...
            SwingUtilities.invokeLater(() -> {
                if (isVisible()) {
                    SwingUtilities.getRootPane(this).setDefaultButton(newProject);
                }
            });
        }
    }

    /**
     * Overlay shown while a drag is over the content area: an icon, a title and a detail line in
     * the same column layout as the placeholder.
     */
    private class DropTargetPanel extends JPanel {
        DropTargetPanel() {
            super(new MigLayout("ins 0, fill", "push[50%!, center]push", "20%:push[]10px[]20px[]push"));
            setBackground(IgnitionLookAndFeel.Colors.Base100);

            JLabel newProjectIcon = new JLabel(SvgIconUtil.getIcon("project", 30, 36));

            add(newProjectIcon, "wrap");

            JLabel importProject = new JLabel(BundleUtil.i18n("ProjectDialog.ImportProjectFile"));
            importProject.setHorizontalTextPosition((int) CENTER_ALIGNMENT);
            importProject.setHorizontalAlignment(JLabel.CENTER);
            importProject.setHorizontalAlignment(JLabel.CENTER);
            importProject.setFont(BOLD_HEADER_FONT);

            add(importProject, "wrap");

            JLabel details = new JLabel(BundleUtil.i18n("ProjectDialog.NoProjectsPanel.ImportProjectFile.Detail"));
            details.setHorizontalAlignment(JLabel.CENTER);
            details.setHorizontalTextPosition((int) CENTER_ALIGNMENT);
            details.setFont(DEFAULT_FONT);
            details.setForeground(IgnitionLookAndFeel.Colors.Base800);

            add(details, "wrap");
        }
    }
}
