/*
 * Lets a designer user pick a project backup file, parses it into a ProjectImport, shows its
 * resources in a checkbox tree and writes the checked ones into the open project. The static
 * importProject overloads go from file chooser to file to an opened dialog. The Import button runs
 * doImport, which gathers the checked resources and hands each to prepareSingletonResource or
 * prepareNamedResource; these prompt on collisions and append to a shared toImport list. Nothing
 * is written until every prompt has been answered, so a cancel at any point leaves the project
 * untouched. The overwriteAll and skipAll flags are dialog fields, so once set they answer every
 * later collision prompt without showing it.
 */
package com.garvozo.ignition.designer.gui.import_export;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.BalloonTipLabel;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.model.EdgeEdition;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.project.ProjectInvalidException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.DesignerContextImpl;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.LazyFrame;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.CheckBoxTreeSelectionModel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.OverlayableUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Dialog that shows all the resources in a ProjectImport and allows user to choose ones to import.
 */
public class ProjectImporter extends LazyFrame {
    /**
     * Type id that doImport compares against each resource's type id to refuse alarm pipelines on
     * Edge.
     */
    private static final String RESOURCE_ALARM_PIPELINES = "alarm-pipelines";

    private DesignerContext context;
    private ProjectImport projectImport;
    private CheckBoxTree tree;
    private JButton importBtn;
    /**
     * Root of the tree model; checking only this node is read by doImport as "import everything".
     */
    private ProjectRootNode root;

    /**
     * Resource paths to pre-check when the dialog opens, and the first one is also selected and
     * scrolled to; null or empty leaves only the root checked.
     */
    private Collection<ResourcePath> selectedResources;
    /**
     * Set by the "Overwrite All" answer; from then on promptImportCollisionDialog shows nothing
     * and every later collision is overwritten.
     */
    private boolean overwriteAll;
    /**
     * Set by the "Skip All" answer; from then on every later collision is skipped without a
     * prompt. Only one of the two flags can ever become true, because no prompt is shown once
     * either is set.
     */
    private boolean skipAll;


    private Logger log = Logger.getLogger("Designer.ProjectImporter");

    /**
     * Shows the file chooser over the designer's main frame.
     */
    public static void importProject(DesignerContext context) {
        importProject(context, context.getFrame());
    }

    public ProjectImporter(DesignerContext context, ProjectImport projectImport) {
        super(BundleUtil.get().getString("Importer.Title"));
        setIconImage(IconUtil.getIcon("import1").getImage());
        setName("import-dialog");

        this.context = context;
        this.projectImport = projectImport;

        root = new ProjectRootNode(context, projectImport);
        // CheckBoxTree keeps its check state in a separate CheckBoxTreeSelectionModel, which
        // doImport and the links below read, apart from the ordinary row selection.
        tree = new CheckBoxTree(root);
        tree.setRootVisible(false);
        tree.setCellRenderer(new ProjectTreeRenderer(context) {
            @Override
            protected Color getForeground(DesignableProject project, ResourceNode node) {
                // always render in black.
                return Color.black;
            }
        });
        //noinspection unchecked
        tree.getCheckBoxTreeSelectionModel().addSelectionPath(new TreePath(root));

        // The root path was checked just above, so every resource starts selected; a JTree only
        // shows the renderer's per-node tooltips once it is registered with the shared
        // ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(tree);

        importBtn = new JButton(BundleUtil.get().getString("words.import"));
        importBtn.setName("import-dialog-import-button");
        // doImport runs on the event thread, so its collision prompts block until answered.
        importBtn.addActionListener(e-> doImport());

        LinkButton checkAll = new LinkButton(new BaseAction("Exporter.CheckAll") {
            @Override
            public void actionPerformed(ActionEvent e) {
                CheckBoxTreeSelectionModel model = tree.getCheckBoxTreeSelectionModel();
                //noinspection unchecked
                model.setSelectionPath(new TreePath(new TreeNode[] {root}));
            }
        });
        checkAll.setName("import-dialog-all-link");

        LinkButton checkNone = new LinkButton(new BaseAction("Exporter.CheckNone") {
            @Override
            public void actionPerformed(ActionEvent e) {
                CheckBoxTreeSelectionModel model = tree.getCheckBoxTreeSelectionModel();
                // Unchecks everything; the selection listener added in notifyOpened then disables
                // the Import button.
                model.clearSelection();
            }
        });
        checkNone.setName("export-dialog-none-link");

        BalloonTipLabel tip = new BalloonTipLabel(CommonUI.getTooltipPrefix(185) + BundleUtil.get().getString("Importer.Tip"), SwingConstants.CENTER);

        JPanel main = new JPanel(new MigLayout("fill"));
        main.add(tip, "ax 50%, wrap, hidemode 3");
        main.add(new JScrollPane(tree), "push,grow,wrap");
        main.add(checkAll, "split");
        main.add(checkNone, "wrap");
        main.add(importBtn, "ax 50%");
        setContentPane(main);

        setPreferredSize(new Dimension(350, 500));
    }

    /**
     * The chooser accepts both the current and the legacy backup extensions, both read from the
     * bundle; any answer other than approve does nothing.
     */
    public static void importProject(DesignerContext context, Component parent) {
        String[] exts = {BundleUtil.get().getString("Extensions.ProjectBackup"),
                         BundleUtil.get().getString("Extensions.LegacyProjectBackup")};
        JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.FILES_ONLY, BundleUtil.get().getString("Exporter.SaveAs.Desc"), exts);
        int ret = chooser.showOpenDialog(parent);
        if (ret == JFileChooser.APPROVE_OPTION) {
            File theFile = chooser.getSelectedFile();
            // Hands off to the File overload, which does the parsing and opens the dialog.
            importProject(context, theFile);
        }
    }

    public static void importProject(DesignerContext context, File projectFile) {
        // A missing path or a directory returns silently, with no warning shown.
        if (!projectFile.exists() || !projectFile.isFile()) return;

        try {
            // The parsed import is named after the currently open project.
            Optional<ProjectImport> maybeProject = ProjectFileUtil.fromProjectFile(projectFile, context.getProject().getName());
            if (maybeProject.isPresent()) {
                ProjectImport project = maybeProject.get();
                ProjectImporter importer = new ProjectImporter(context, project);
                importer.open();
            } else {
                // An empty result shows a warning and no dialog is opened.
                ErrorUtil.showWarning(BundleUtil.i18n("Importer.NotImported.Message"));
            }
        } catch (IOException | ProjectInvalidException | SAXException e) {
            // Read or parse failures show an error dialog instead of propagating to the caller.
            ErrorUtil.showError(BundleUtil.get().getStringLenient("errors.ErrorListingProjects"), e);
        }
    }

    @Nullable
    public static ProjectImport importProjectAndGet(File projectFile) {
        // Unlike importProject, this opens no importer dialog and only returns the parsed import;
        // it returns null for a null, missing or non-file path.
        if (projectFile == null || !projectFile.exists() || !projectFile.isFile()) return null;

        try {
            // The import is named after the file with ".zip" or ".proj" removed, e.g. "plant.zip"
            // becomes "plant".
            Optional<ProjectImport> maybeProject = ProjectFileUtil.fromProjectFile(projectFile, projectFile.getName().replaceAll("\\.zip|\\.proj", ""));
            if (maybeProject.isPresent()) {
                return maybeProject.get();
            } else {
                // Callers get null both here and on a parse failure, and in each case the user has
                // already been shown a warning or an error.
                ErrorUtil.showWarning(BundleUtil.i18n("Importer.NotImported.Message"));
                return null;
            }
        } catch (IOException | ProjectInvalidException | SAXException e) {
            ErrorUtil.showError(BundleUtil.get().getStringLenient("errors.ErrorListingProjects"), e);
            return null;
        }
    }

    @Override
    protected Component getCenteringParent() {
        // The dialog centers over the designer's main frame.
        return context.getFrame();
    }

    /**
     * This is the functionality of the actual import feature. Iterate through all selected items in the tree and
     * compare those resources to any resources in the current project that exist with the same name.
     *
     * Collects any resources that will be created or overwritten, then saves them to the project.
     */
    private void doImport() {
        Collection<ProjectResource> selected = new ArrayList<>();

        TreePath[] selectedPaths = tree.getCheckBoxTreeSelectionModel().getSelectionPaths();

        // Nothing checked means no work; the Import button is normally disabled in that state
        // anyway.
        if (selectedPaths.length == 0) return;

        // Special case: only the root is selected, so we're importing everything.
        if (selectedPaths.length == 1 && selectedPaths[0].getLastPathComponent() == root) {
            // Takes every resource in the import, folders included; the loop further down drops
            // folders.
            selected = projectImport.getResources();
        } else {
            // A checked category adds every resource node it holds; a checked resource adds just
            // itself. Paths ending at any other node type add nothing.
            for (TreePath path : selectedPaths) {
                if (path.getLastPathComponent() instanceof CategoryNode) {
                    CategoryNode category = (CategoryNode) path.getLastPathComponent();
                    for (ResourceNode node : category.resources) {
                        selected.add(node.getResource());
                    }
                } else if (path.getLastPathComponent() instanceof ResourceNode) {
                    ProjectResource resource = ((ResourceNode) path.getLastPathComponent()).getResource();
                    selected.add(resource);
                }
            }
        }

        // Collect the resources to import, prompting the user about any that collide with existing resources.
        // A cancel from any prompt aborts the whole import.
        //
        // Renamed non-singleton resources are assumed to be valid at this point and no further check is done.
        Project target = context.getProject();
        List<ProjectResource> toImport = new ArrayList<>();
        boolean isEdgeLicensed = PlatformEdition.isEdge() && GatewayConnectionManager.getInstance().isPlatformLicensed();
        for (ProjectResource r : selected) {
            // Folders are never imported. On a licensed Edge platform without the COMPUTE edition,
            // script-config resources are also dropped without notice.
            if (!r.isFolder() && !(isEdgeLicensed && !context.getEdgeEditions().contains(EdgeEdition.COMPUTE) && ScriptConfig.RESOURCE_TYPE.equals(r.getResourceType()))) {
                String category = ((DesignerContextImpl)context).getResourceCategoryKey(r.getResourceId());
                String name = ((DesignerContextImpl)context).getResourceDisplayName(r.getResourceId());
                // Resources whose category or display name the context doesn't know are skipped
                // without any prompt.
                if (category != null && name != null) {
                    category = BundleUtil.get().getStringLenient(category);
                    String title = BundleUtil.get().getString("Importer.Conflicts.Title");

                    if (ProjectFileUtil.isSingleton(r)) {
                        // A true result means the user cancelled; returning here discards
                        // toImport, so no resource has been written yet.
                        if (prepareSingletonResource(target, toImport, r, category, name, title)) {
                            return;
                        }
                    } else {
                        if (prepareNamedResource(target, toImport, r, category, name, title)) {
                            return;
                        }
                    }
                }
            }
        }

        // Legacy script imports are checked only when the project browser has no "ScriptModule"
        // node under its project node, or has no project node at all.
        AbstractNavTreeNode projectNode = context.getProjectBrowserRoot().findChild(BundleUtil.get().getString("NavTree.ProjectNode.Text"));
        boolean existingLegacyScripts = false;
        if (projectNode != null) {
            existingLegacyScripts = projectNode.findChild("ScriptModule") != null;
        }
        if (!existingLegacyScripts) {
            checkLegacyScriptImports(toImport);
        }
        // On Edge, any alarm pipeline among the accepted resources aborts the whole import with an
        // error, after all the prompts, and the dialog stays open.
        if (PlatformEdition.isEdge()) {
            boolean alarmPipelinesPresent = toImport.stream()
                .anyMatch(resource -> RESOURCE_ALARM_PIPELINES.equals(resource.getResourceType().getTypeId()));

            if (alarmPipelinesPresent) {
                ErrorUtil.showError(BundleUtil.i18n("Importer.Edge.Error.AlarmPipelines"));
                return;
            }
        }
        try {
            // Resources are written in list order. An exception stops forEach at that resource, so
            // earlier ones stay written, the error is shown and the dialog stays open; close runs
            // only when every write succeeds.
            toImport.forEach(res -> context.getProject().createOrModify(res));
            close();
        } catch (Exception ex) {
            ErrorUtil.showError(ex);
        }
    }

    /**
     * Returns true only when the user cancels, which aborts the whole import; every other path
     * returns false, whether the resource was queued or skipped.
     */
    private boolean prepareNamedResource(
        Project target,
        List<ProjectResource> toImport,
        ProjectResource r,
        String category,
        String name,
        String title) {

        String importPath = r.getFolderPath();
        boolean conflict = false;
        ProjectResource collision = null;
        // Only resources of the same type can conflict. An identical folder path conflicts without
        // recording a collision. A name that matches ignoring case under the same parent records
        // the existing resource, so that an overwrite takes over its spelling.
        for (ProjectResource test : target.getResourcesOfType(r.getResourceType())) {
            if (importPath.equals(test.getFolderPath())) {
                conflict = true;
                break;
            } else if (r.getResourceName().equalsIgnoreCase(test.getResourceName()) &&
                    r.getResourcePath().getParent().equals(test.getResourcePath().getParent())) {
                conflict = true;
                collision = test;
                break;
            }
        }

        if (conflict) {
            // Resource with matching name already exists in the target project. Prompt to overwrite, rename, skip, or cancel.
            String message = BundleUtil.get().getString("Importer.Overwrite.Message", category, name);
            Object[] options = {BundleUtil.get().getString("Importer.Overwrite"),
                    BundleUtil.get().getString("Importer.OverwriteAll"),
                    BundleUtil.get().getString("Importer.Skip"),
                    BundleUtil.get().getString("Importer.SkipAll"),
                    BundleUtil.get().getString("Importer.Rename"),
                    BundleUtil.get().getString("words.cancel")};
            // Answer indexes follow the options array: 0 overwrite, 1 overwrite all, 2 skip, 3
            // skip all, 4 rename, 5 cancel. Closing the prompt gives -1, and so does a suppressed
            // prompt while a flag is set.
            int ret = promptImportCollisionDialog(title, options, message);

            if (ret == 1) overwriteAll = true;
            if (ret == 3) skipAll = true;

            // With a case-only clash the import is renamed to the existing spelling, e.g.
            // importing "Pump" where "pump" exists queues it as "pump", so it replaces that
            // resource.
            if (overwriteAll || ret == 0) {
                log.debug(String.format("Importing %s-%s, user chose to overwrite", category, name));

                if (collision != null) {
                    toImport.add(renameResource(r, collision.getResourceName()));
                } else {
                    toImport.add(r);
                }
            } else if (ret == 4) {
                // The user chose to rename.
                RenamePanel panel = new RenamePanel(projectImport, r, target);
                Object[] renameOptions = {BundleUtil.get().getString("Importer.Rename"),
                        BundleUtil.get().getString("words.cancel")};

                int renameRet = JOptionPane.showOptionDialog(this, panel, title,
                        JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                        null, renameOptions, options[0]);
                // Index 0 is the Rename button; Cancel or closing the dialog falls to the else
                // branch and aborts the whole import.
                if (renameRet == 0) {

                    // the user accepted the rename panel
                    if (panel.isNameValid()) {
                        String newName = panel.getNewName();
                        log.debug(String.format("Importing %s-%s, user chose to rename to %s", category, name, newName));
                        toImport.add(renameResource(r, newName));
                    } else {
                        // An invalid name shows an error and leaves this resource out, but the
                        // import carries on with the other resources.
                        ErrorUtil.showError("This name is not valid.");
                    }
                } else {
                    // rename was cancelled, so we cancel the import
                    log.debug("User canceled.");
                    return true;
                }
            } else if (skipAll || ret == 2) {
                log.debug(String.format("User chose to skip %s-%s.", category, name));
            } else {
                log.debug("User canceled.");
                return true;
            }
        } else {
            // No dialog needs to be shown since the resource doesn't exist.
            log.debug(String.format("Importing %s-%s, no conflict", category, name));
            toImport.add(r);
        }
        return false;
    }

    /**
     * Keeps the type and the parent folder and swaps only the last path segment, e.g.
     * "folder/Pump" becomes "folder/Pump (1)"; the result is built from r's builder as a separate
     * resource.
     */
    private static ProjectResource renameResource(ProjectResource r, String newName) {
        StringPath currentPath = r.getResourcePath().getPath();
        return r
            .toBuilder()
            .setResourcePath(new ResourcePath(r.getResourceType(), currentPath.getParentPath().getChildPath(newName)))
            .build();
    }

    /**
     * Same contract as prepareNamedResource, but a type can hold only one singleton, so a
     * collision can be overwritten or skipped, never renamed.
     */
    private boolean prepareSingletonResource(
        Project target,
        List<ProjectResource> toImport,
        ProjectResource r,
        String category,
        String displayName,
        String title) {


        ProjectResource existing = target.getSingletonResource(r.getResourceType()).orElse(null);
        if (existing != null) {
            // Prompt to overwrite, skip, or cancel.
            Object[] options = {BundleUtil.get().getString("Importer.Overwrite"),
                    BundleUtil.get().getString("Importer.OverwriteAll"),
                    BundleUtil.get().getString("Importer.Skip"),
                    BundleUtil.get().getString("Importer.SkipAll"),
                    BundleUtil.get().getString("words.cancel")};

            // Since this is a singleton resource with a collision, we sanitize it,
            // then prompt user to decide overwrite or not.
            r = ProjectFileUtil.sanitizeSingletons(r);
            String message = BundleUtil.get().getString("Importer.Overwrite.Message", category, displayName);
            int ret = promptImportCollisionDialog(title, options, message);

            if (ret == 1) overwriteAll = true;
            else if (ret == 3) skipAll = true;

            if (overwriteAll || ret == 0) {
                log.debug(String.format("Importing %s-%s, user chose to overwrite", category, displayName));
                toImport.add(r);
            } else if (skipAll || ret == 2) {
                log.debug(String.format("User chose to skip %s-%s.", category, displayName));
            } else {
                log.debug("User canceled.");
                return true;
            }
        } else {
            // No dialog needs to be shown since the resource doesn't exist.
            log.debug(String.format("Importing %s-%s, no conflict", category, displayName));
            toImport.add(r);
        }
        return false;
    }

    /**
     * Returns -1 without showing anything once either flag is set, so callers must test the flags
     * before treating -1 as a cancel. Otherwise it returns the chosen index, or -1 if the dialog
     * is closed.
     */
    private int promptImportCollisionDialog(
        String title,
        Object[] options,
        String message) {
        int ret = -1;
        if (!overwriteAll && !skipAll) {
            ret = JOptionPane.showOptionDialog(this, message,
                    title,JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, options, options[0]);
        }
        return ret;
    }

    /**
     * Formats a resource as "Category - Name", e.g. "Windows - Main", and falls back to the bare
     * display name, which may be null, when the category is unknown.
     */
    private String toString(ProjectResource resource) {
        String category = ((DesignerContextImpl)context).getResourceCategoryKey(resource.getResourceId());
        String name = ((DesignerContextImpl)context).getResourceDisplayName(resource.getResourceId());
        if (category != null && name != null) {
            category = BundleUtil.get().getStringLenient(category);
            return String.format("%s - %s", category, name);
        } else {
            return name;
        }
    }

    @Override
    protected void notifyOpened() {
        // Keeps the Import button enabled only while at least one node is checked.
        tree.getCheckBoxTreeSelectionModel().addTreeSelectionListener(e -> importBtn.setEnabled(tree.getCheckBoxTreeSelectionModel().getSelectionCount() > 0));
        // Deferred until after the frame is shown. Rows are expanded from the last one up, so the
        // children inserted below each expanded row don't shift the indexes of rows still to
        // visit.
        EventQueue.invokeLater(() -> {
            // Expand every row.
            for (int i = tree.getRowCount() - 1; i >= 0; i--) tree.expandRow(i);

            if (selectedResources != null && !selectedResources.isEmpty()) {
                for (ResourcePath id : selectedResources) {
                    // Paths with no matching node in this import are ignored.
                    ResourceNode node = root.findResourceNode(id);
                    if (node != null) {
                        TreePath path = new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(node));
                        tree.getCheckBoxTreeSelectionModel().addSelectionPath(path);
                    }
                }
                // A second invokeLater lets the events queued by the checks above run first; only
                // then does it select and scroll to the first requested resource using the tree's
                // ordinary selection model.
                EventQueue.invokeLater(() -> {
                    ResourcePath first = selectedResources.iterator().next();
                    ResourceNode node = root.findResourceNode(first);
                    if (node != null) {
                        TreePath path = new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(node));
                        tree.getSelectionModel().setSelectionPath(path);
                        tree.scrollPathToVisible(path);
                    }
                });
            }
        });
    }

    /**
     * A panel that shows a field where the user can enter a new resource name
     * and validates the entry so the user knows if it is a legal name that
     * doesn't collide with an existing resource.
     *
     * The field is primed with the next available name.
     */
    private class RenamePanel extends JPanel {

        private ProjectImport projectImport;
        private ProjectResource resource;
        private Project target;

        private JLabel correctIcon;
        private JLabel attentionIcon;
        private JTextField field;
        private DefaultOverlayable overlayable;

        /**
         * Starts true because the field is primed with a free name, and the listener only runs on
         * later edits.
         */
        private boolean valid = true;

        public RenamePanel(
            ProjectImport projectImport,
            ProjectResource resource,
            Project target) {
            super(new MigLayout("fill"));

            this.projectImport = projectImport;
            this.resource = resource;
            this.target = target;

            String category = ((DesignerContextImpl) context).getResourceCategoryKey(resource.getResourceId());
            category = BundleUtil.get().getStringLenient(category);
            String name = ((DesignerContextImpl)context).getResourceDisplayName(resource.getResourceId());

            correctIcon = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_correct.png"));
            correctIcon.setToolTipText(BundleUtil.get().getString("Importer.NameOK"));
            attentionIcon = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_attention.png"));

            // Must run after resource and target are assigned, since findNextName reads them. The
            // listener is attached after the text is set, so the primed name doesn't trigger
            // validation.
            field = new JTextField(findNextName(), 25);
            field.getDocument().addDocumentListener(fieldListener);

            overlayable = new DefaultOverlayable(field);
            overlayable.setOverlayLocationInsets(new Insets(0, 0, 0, 15));
            overlayable.addOverlayComponent(correctIcon, SwingConstants.EAST);
            // Both icons sit on the field's right edge; the listener keeps exactly one of them
            // visible.
            overlayable.addOverlayComponent(attentionIcon, SwingConstants.EAST);
            attentionIcon.setVisible(false);

            JLabel message = new JLabel(BundleUtil.get().getString("Importer.Rename.Message", category, name));

            add(message, "wrap");
            add(overlayable, "pushx");
        }

        public String getNewName() {
            return field.getText();
        }

        public boolean isNameValid() {
            return valid;
        }

        /**
         * A field initializer, so it runs before the constructor body and is non-null when the
         * constructor attaches it to the document.
         */
        private DocumentListener fieldListener = new CatchAllListener() {
            @Override
            protected void onChange() {
                String newName = field.getText();

                String error = null;
                // Blank or illegal names are invalid, and no collision lookup is done for them.
                if (StringUtils.isBlank(newName) || !ResourceUtil.isLegalName(newName)) {
                    valid = false;
                    error = BundleUtil.get().getString("Importer.InvalidName");
                }
                else {
                    // In this case we check to see if resource with the same name as the one being checked
                    // is found when starting from the current resource's current parent.
                    ResourcePath parentFolder = resource.getResourcePath().getParent();
                    // A clash counts only with a resource at exactly parent/newName in the target
                    // project; a name used in another folder is fine.
                    ResourcePath testPath = parentFolder.getChild(newName);
                    valid = !target.getResource(testPath).isPresent();

                    if (!valid) {
                        error = BundleUtil.get().getString("Importer.NameCollision");
                    }
                }

                // The tooltip is updated only for invalid names; the correct icon keeps the fixed
                // text set in the constructor.
                correctIcon.setVisible(valid);
                attentionIcon.setVisible(!valid);
                if (!valid) {
                    attentionIcon.setToolTipText(error);
                }
            }
        };

        /**
         * To prime the rename UI to give the user a valid name, we seed the text field with the next 'available'
         * name a resource can have. We start by getting the current name of the resource and then iterate to
         * increase that index until we find one.
         *
         * @return the resource name with the lowest " (n)" suffix not used by a sibling resource
         */
        private String findNextName() {
            // Lists the names of the resource's siblings in the target project, and a folder
            // missing from the target yields no names.
            String folderPath = resource.getResourcePath().getPath().getParentPath().toString();

            Collection<String> childNames = target
                    .browse(new ResourcePath(resource.getResourceType(), folderPath))
                    .orElse(Collections.emptyList())
                    .stream()
                    .map(ProjectResource::getResourceName)
                    .collect(Collectors.toList());

            // Always adds a suffix, even when the plain name is free. The search counts up from 1
            // with case-sensitive matching, e.g. "Pump" with siblings "Pump (1)" and "Pump (2)"
            // gives "Pump (3)".
            int iter = 1;
            String newName = String.format("%s (%d)", resource.getResourceName(), iter);
            while (childNames.contains(newName)) {
                iter++;
                newName = String.format("%s (%d)", resource.getResourceName(), iter);
            }
            return newName;
        }
    }

    /**
     * Only called when the project browser has no legacy script node. It adds one when any queued
     * resource is a ScriptLibrary, and only for a DesignerContextImpl context.
     */
    private void checkLegacyScriptImports(List<ProjectResource> toImport) {
        boolean legacyScript = false;
        for (ProjectResource r : toImport) {
            if (ScriptLibrary.RESOURCE_TYPE.equals(r.getResourceType())) {
                legacyScript = true;
                break;
            }
        }
        if (legacyScript && context instanceof DesignerContextImpl) {
            DesignerContextImpl impl = (DesignerContextImpl)context;
            impl.addLegacyScriptNode();
        }
    }
}
