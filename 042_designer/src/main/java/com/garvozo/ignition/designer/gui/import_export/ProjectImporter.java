/*
 * Lets a user pick resources from a project backup file and copy them into the open Designer
 * project, settling each name collision through dialogs. The static importProject methods load the
 * file through ProjectFileUtil into a ProjectImport, build a checkbox tree of its resources and
 * open this window, and the Import button then runs doImport. doImport gathers the checked
 * resources, drops folders, unsupported script resources and unknown kinds, then hands each one to
 * the singleton or named preparation method, which either queues it in toImport or reports a
 * cancel that abandons the whole import. The overwriteAll and skipAll fields persist across those
 * calls, so an "All" answer suppresses every later prompt. Only after every resource is resolved
 * are legacy script nodes added, Edge alarm pipelines rejected and the queued resources written to
 * the project.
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
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.util.LoggerEx;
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
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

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
import org.jspecify.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Dialog used for importing a project from another source, other than the usual
 * project download system from the Gateway. Has a JTree within it that allows a user
 * to select the resources they wish to import and name collisions are checked against
 * every import.
 */
public class ProjectImporter extends LazyFrame {

    /**
     * Resource type id that doImport looks for in the queued resources to reject alarm pipeline
     * imports on Edge.
     */
    private static final String RESOURCE_ALARM_PIPELINES = "alarm-pipelines";
    private DesignerContext context;
    private ProjectImport projectImport;
    private CheckBoxTree tree;
    private JButton importBtn;
    private ProjectRootNode root;

    /**
     * Resource paths to pre-check and scroll to once the window opens; when null or empty, only
     * the root selection made in the constructor applies.
     */
    private Collection<ResourcePath> selectedResources;
    
    /**
     * Sticky "Overwrite All" answer: once either preparation method sets it,
     * promptImportCollisionDialog stops prompting and every later collision is overwritten;
     * nothing in this class resets it, so it also holds for later clicks of Import in the same
     * window.
     */
    private boolean overwriteAll;
    /**
     * Sticky "Skip All" answer, with the same lifetime as overwriteAll; if both end up set,
     * overwriting wins because both preparation methods test overwriteAll first.
     */
    private boolean skipAll;
    
    /**
     * Choices offered in the named-resource collision dialog; each label is resolved from the
     * bundle once, when the enum class is initialized.
     */
    public static enum CollisionOption {
        OVERWRITE(BundleUtil.get().getString("Importer.Overwrite")),
        OVERWRITE_ALL(BundleUtil.get().getString("Importer.OverwriteAll")), 
        SKIP(BundleUtil.get().getString("Importer.Skip")),
        SKIP_ALL(BundleUtil.get().getString("Importer.SkipAll")),
        RENAME(BundleUtil.get().getString("Importer.Rename")),
        CANCEL(BundleUtil.get().getString("words.cancel"));
        
        private final String value;

        private CollisionOption(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
    
    /**
     * The dialog returns a button index that prepareNamedResource maps back through this list, so
     * the order of the labels shown and of these constants must stay identical.
     */
    public static final List<CollisionOption> DEFAULT_OPTIONS = 
            List.of(CollisionOption.OVERWRITE, CollisionOption.OVERWRITE_ALL,
                    CollisionOption.SKIP, CollisionOption.SKIP_ALL, 
                    CollisionOption.RENAME, CollisionOption.CANCEL);
    
    private LoggerEx log = LoggerEx.newBuilder().build("Designer.ProjectImporter");

    /**
     * Convenience entry point that parents the file chooser to the Designer main frame.
     */
    public static void importProject(DesignerContext context) {
        importProject(context, context.getFrame());
    }

    /**
     * Builds the window for an already loaded ProjectImport; nothing is shown until open() is
     * called, as the static importProject does.
     */
    public ProjectImporter(DesignerContext context, ProjectImport projectImport) {
        super(BundleUtil.get().getString("Importer.Title"));
        setIconImage(IconUtil.getIcon("import1").getImage());
        setName("import-dialog");

        this.context = context;
        this.projectImport = projectImport;
        // doImport compares selection paths against this exact root instance to recognise the
        // "everything checked" case.
        root = new ProjectRootNode(context, projectImport);
        tree = new CheckBoxTree(root);
        tree.setRootVisible(false);
        // Renderer subclass that forces black text for every resource node, replacing whatever
        // foreground the base renderer would compute for it.
        tree.setCellRenderer(new ProjectTreeRenderer(context) {
            @Override
            protected Color getForeground(DesignableProject project, ResourceNode node) {
                return Color.black;
            };
        });

        // Checking the hidden root checks the whole tree, so the dialog opens with every resource
        // selected.
        tree.getCheckBoxTreeSelectionModel().addSelectionPath(new TreePath(root));

        // Registration is needed for the renderer's tooltips to appear on tree rows.
        ToolTipManager.sharedInstance().registerComponent(tree);
        importBtn = new JButton(BundleUtil.get().getString("words.import"));
        importBtn.setName("import-dialog-import-button");
        importBtn.addActionListener(e -> doImport());

        // Check All selects just the root path, which the checkbox model shows as every descendant
        // checked and which doImport treats as "import everything".
        LinkButton checkAll = new LinkButton(new BaseAction("Exporter.CheckAll") {
            @Override
            public void actionPerformed(ActionEvent e) {
                CheckBoxTreeSelectionModel model = tree.getCheckBoxTreeSelectionModel();
                TreeNode[] pathToRoot = new TreeNode[] { root };
                model.setSelectionPath(new TreePath(pathToRoot));
            }
        });
        checkAll.setName("import-dialog-all-link");
        // Clearing the checkbox selection also disables the import button through the listener
        // added in notifyOpened.
        LinkButton checkNone = new LinkButton(new BaseAction("Exporter.CheckNone") {
            @Override
            public void actionPerformed(ActionEvent e) {
                CheckBoxTreeSelectionModel model = tree.getCheckBoxTreeSelectionModel();
                model.clearSelection();
            }
        });
        checkNone.setName("export-dialog-none-link");

        BalloonTipLabel tip =
                new BalloonTipLabel(CommonUI.getTooltipPrefix(185) + BundleUtil.get().getString("Importer.Tip"), 0);

        // Layout: tip centred at the top, tree filling the remaining space, the two links on one
        // row, and the import button centred below.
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
     * File chooser filtered to the project backup extension; choosing Cancel or closing the
     * chooser does nothing.
     */
    public static void importProject(DesignerContext context, Component parent) {
        String[] exts = {BundleUtil.get().getString("Extensions.ProjectBackup")};
        JFileChooser chooser = ClientFileUtilities.getChooser(0, BundleUtil.get()
            .getString("Exporter.SaveAs.Desc"), exts);
        int ret = chooser.showOpenDialog(parent);
        if (ret == JFileChooser.APPROVE_OPTION) {
            File theFile = chooser.getSelectedFile();
            importProject(context, theFile);
        }        
    }

    /**
     * Loads the file before creating any window, so a missing path or a directory silently does
     * nothing and a file that can't be read yields only a warning or error dialog; the loaded
     * import takes the current Designer project's name.
     */
    public static void importProject(DesignerContext context, File projectFile) {
        // don't show the importer window until we're done loading the file
        if (projectFile.exists() && projectFile.isFile()) {
            try {
                Optional<ProjectImport> maybeProject = ProjectFileUtil.fromProjectFile(projectFile, context.getProject().getName());
                if (maybeProject.isPresent()) {
                    ProjectImport project = maybeProject.get();
                    ProjectImporter importer = new ProjectImporter(context, project);
                    importer.open();
                } else {
                    ErrorUtil.showWarning(BundleUtil.i18n("Importer.NotImported.Message"));
                }
            } catch (IOException | ResourceCollectionInvalidException | SAXException e) {
                // Read, collection and XML parse failures are all reported in one error dialog
                // with the exception attached.
                ErrorUtil.showError(BundleUtil.get().getStringLenient("errors.ErrorListingProjects"), e);
            }
        }
    }
    /**
     * Returns the loaded import instead of opening a window: null for a null, missing or non-file
     * path, for an empty result after a warning, and for load failures after an error. The name
     * passed in is the file name with every ".zip" or ".proj" removed, e.g. "Line1.proj.zip"
     * becomes "Line1".
     */
    public static @Nullable ProjectImport importProjectAndGet(File projectFile) {
        
        if (projectFile == null || !projectFile.exists() || !projectFile.isFile()) {
            return null;
        }
        try {
            Optional<ProjectImport> maybeProject = ProjectFileUtil.fromProjectFile(projectFile, projectFile.getName().replaceAll("\\.zip|\\.proj", ""));
            if (maybeProject.isPresent()) {
               return maybeProject.get();
            } else {
                ErrorUtil.showWarning(BundleUtil.i18n("Importer.NotImported.Message"));
                return null;
            }
        } catch (IOException | ResourceCollectionInvalidException | SAXException e) {
            ErrorUtil.showError(BundleUtil.get().getStringLenient("errors.ErrorListingProjects"), e);
            return null;
        }
    }
    /**
     * The window is centred over the Designer main frame.
     */
    @Override
    protected Component getCenteringParent() {
        return context.getFrame();
    }

    /**
     * Collects the checked resources, settles collisions one at a time, and writes nothing until
     * all are settled, so a cancel at any prompt leaves the project untouched and the window open.
     */
    private void doImport() {
        Collection<Resource> selected = new ArrayList<>();

        TreePath[] selectedPaths = tree.getCheckBoxTreeSelectionModel().getSelectionPaths();
        if (selectedPaths.length == 0) {
            // no nodes are currently selected, don't do anything.
            return;
        }

        // A single selected path equal to the root means everything is checked, so every resource
        // of the import is taken directly, folders included, since the folder filter below handles
        // them.
        if (selectedPaths.length == 1 && selectedPaths[0].getLastPathComponent() == root) {
            selected = projectImport.resources();
        } else {
            // Partial selection: a checked category contributes all of its resource nodes, a
            // checked resource node contributes itself, and any other node kind is ignored.
            for (TreePath path : selectedPaths) {
                if (path.getLastPathComponent() instanceof CategoryNode) {
                    CategoryNode catNode = (CategoryNode) path.getLastPathComponent();
                    for (ResourceNode node : catNode.resources) {
                        selected.add(node.getResource());
                    }
                } else if (path.getLastPathComponent() instanceof ResourceNode) {
                    ResourceNode catNode = (ResourceNode) path.getLastPathComponent();
                    Resource resource = catNode.getResource();
                    selected.add(resource);
                }
            }
        }

        ResourceCollection target = context.getProject();
        List<Resource> toImport = new ArrayList<>();

        // Computed once for the loop: true only on Edge with a licensed platform, which is when
        // script resources may be excluded below.
        boolean isEdgeLicensed = PlatformEdition.isEdge() && GatewayConnectionManager.getInstance().isPlatformLicensed();

        for (Resource r : selected) {
            
            if(r.isFolder()) {
                // Folders will be copied as a side effect of copying 1+ items to them
                // and we don't want empty folders duplicated. 
                continue;
            }

            // Note: on licensed Edge without the Compute edition, script resources are not imported.
            if (isEdgeLicensed && !context.getEdgeEditions().contains(EdgeEdition.COMPUTE) && ScriptConfig.RESOURCE_TYPE.equals(r.getResourceType())) {
                continue;
            }

            // Both lookups come from the concrete designer context for the resource id; a null for
            // either means the kind is unknown and the resource is skipped without a prompt.
            String category = ((DesignerContextImpl) context).getResourceCategoryKey(r.getResourceId());

            String name = ((DesignerContextImpl) context).getResourceDisplayName(r.getResourceId());
            if (category == null || name == null) {
                // If we don't know what this is, we don't know how to import it.
                continue;
            }

            // Turns the category key into readable text for the dialogs; the lenient lookup
            // tolerates keys missing from the bundle.
            category = BundleUtil.get().getStringLenient(category);
            String title = BundleUtil.get().getString("Importer.Conflicts.Title");

            // A true return means the user cancelled, so the whole import is abandoned: resources
            // already queued are discarded and the window stays open.
            if (ProjectFileUtil.isSingleton(r)) {
                boolean shouldReturn = prepareSingletonResource(target, toImport, r, category, name, title);
                if (shouldReturn) return;
            } else {
                boolean shouldReturn = prepareNamedResource(target, toImport, r, category, name, title);
                if (shouldReturn) return;
            }
        }
        
        // Only check for legacy scripts if there is not an existing legacy script node in the nav tree.
        AbstractNavTreeNode projectNode = context.getProjectBrowserRoot().findChild(BundleUtil.get().getString("NavTree.ProjectNode.Text"));
        // Looks for a "ScriptModule" child under the project node of the project browser; only
        // when none exists may the legacy script node need adding.
        boolean existingLegacyScripts = false;

        if (projectNode != null) {
            existingLegacyScripts = projectNode.findChild("ScriptModule") != null;
        }

        if (!existingLegacyScripts) {
            // Tell the DesignerContext it might need to add the legacy node first if needed.
            // Done here, after all collisions are resolved, so the nav tree isn't populated should the user cancel.
            checkLegacyScriptImports(toImport);
        }
        
        // If Edge, some resources are not supported
        if (PlatformEdition.isEdge()) {
            // Alarm Pipelines are not supported on Edge; if they exist in toImport, prompt the user and exit out
            boolean alarmPipelinesPresent = toImport.stream()
                .anyMatch(resource -> RESOURCE_ALARM_PIPELINES.equals(resource.getResourceType().typeId()));
            
            // On Edge, a single alarm pipeline in the queue aborts the whole import, even after
            // every collision prompt has been answered.
            if (alarmPipelinesPresent) {
                ErrorUtil.showError(BundleUtil.i18n("Importer.Edge.Error.AlarmPipelines"));
                return;
            }
        }
        
        // Queued resources are handed to createOrModify in queue order and the window closes only
        // if every call succeeds; if one throws, those before it have already been handed over and
        // the window stays open with the error shown.
        try {
            toImport.forEach(res -> context.getProject().createOrModify(res));
            close();
        } catch (Exception ex) {
            ErrorUtil.showError(ex);
        }
    }

    /**
     * Prepares non-singleton resources (ex, windows and named queries) for import.
     *
     * @param target collection the resources will be imported too.
     * @param toImport collection that a resolved resource will be added to.
     * @param importResource resource currently being considered for import.
     * @param category the readable string representing the category of the resource.
     * @param name the display name of the resource.
     * @param title the title of the dialog boxes shown.
     * @return true if the user canceled the import, false otherwise.
     */
    private boolean prepareNamedResource(ResourceCollection target, List<Resource> toImport, Resource importResource, String category, String name, String title) {
        // The import's folder path; an existing same-type resource with an equal folder path is a
        // conflict with no specific collision resource.
        String importPath = importResource.getFolderPath();
        ResourceType importType = importResource.getResourceType();

        // collision stays null for the exact folder-path match and is set only when path alignment
        // reports a conflict, which decides whether overwrite renames the import.
        Resource collision = null;
        boolean conflict = false;
        
        // Existing resources of the import's type, folders included, visited in path order, so the
        // result of each alignment feeds into the next comparison.
        for (Resource test : getResourcesOfTypeIncludingFolders(target, importType)) {
            if (!test.getResourceType().equals(importType)) {
                continue;
            }

            // a resource with the same folder path is a conflict.
            if (importPath.equals(test.getFolderPath())) {
                conflict = true;
                break;
            }
            
            // align the import path to the existing resource's path
            StringPath.CaseSensitiveStringPath.AlignmentResult result = 
                    importResource.getResourcePath().getPath().alignTo(test.getResourcePath().getPath());
            
            StringPath.CaseSensitiveStringPath newPath = result.alignedPath();
            // The import is replaced by a copy at the path aligned to this existing resource, so
            // later comparisons, and whatever is queued, use the path as adjusted by every
            // resource visited so far.
            importResource = importResource.copy(b -> b.setResourcePath(new ResourcePath(importType, newPath)));

            // Keeps the existing resource so an overwrite can take over its name.
            if (result.hasConflict()) {
                conflict = true;
                collision = test;
                break;
            }
        }
        
        if (conflict) {
            String message = BundleUtil.get().getString(
                    "Importer.Overwrite.Message", category, name);
                        
            // Labels are built in DEFAULT_OPTIONS order so the returned index maps straight back
            // to a CollisionOption.
            Object[] options = DEFAULT_OPTIONS.stream().map(CollisionOption::getValue).toArray();
            
            // get the user choice and check for the 'All' options
            int index = promptImportCollisionDialog(title, options, message);
            
            // -1 comes from a closed dialog or from a prompt suppressed by an All flag; the null
            // that results then falls through to the flag checks, or to the cancel branch if
            // neither flag is set.
            CollisionOption ret = index == -1 ? null : DEFAULT_OPTIONS.get(index);
            
            if (ret == CollisionOption.OVERWRITE_ALL) {
                overwriteAll = true;
            }
            
            if (ret == CollisionOption.SKIP_ALL) {
                skipAll = true;
            }
            
            // finally act upon the user input
            if (overwriteAll || ret ==  CollisionOption.OVERWRITE) {
                log.debugf("Importing %s-%s, user chose to overwrite", category, name);
                if (collision != null) {
                    // rename a copy of the imported resource to match the colliding resource so it replaces it.
                    toImport.add(renameResource(importResource, collision.getResourceName()));
                } else {
                    toImport.add(importResource);
                }
            } else if (ret == CollisionOption.RENAME) {
                // Rename opens a second dialog; cancelling it abandons the entire import, not just
                // this resource.
                RenameResult result = promptRenameDialog(title, importResource, target);

                if (!result.shouldRename()) {
                    // canceled
                    log.debug("User canceled.");
                    return true;
                }

                // An invalid name shows an error and leaves this resource out, but the import
                // carries on with the next resource because the method still returns false.
                if (result.isNameValid) {
                    String newName = result.newName;
                    log.debug(String.format("Importing %s-%s, user chose to rename to %s", category, name, newName));
                    toImport.add(renameResource(importResource, newName));
                } else {
                    ErrorUtil.showError("This name is not valid.");
                }

            } else if (skipAll || ret == CollisionOption.SKIP) {
                log.debug(String.format("User chose to skip %s-%s.", category, name));
            } else {
                // canceled
                log.debug("User canceled.");
                return true;
            }
        } else {
            // no collision, add resource as is
            log.debug(String.format("Importing %s-%s, no conflict", category, name));
            toImport.add(importResource);
        }
        
        return false;
    }

    /**
     * Returns every resource of exactly this type, folders included, sorted by resource path so
     * prepareNamedResource compares them in a fixed order.
     */
    private static List<Resource> getResourcesOfTypeIncludingFolders(ResourceCollection collection, ResourceType type) {
        return collection.getResources().stream()
                .filter(r -> Objects.equals(r.getResourceType(), type))
                .sorted(Comparator.comparing(Resource::getResourcePath))
                .toList();
    }
    
    /**
     * Only the resource path is changed on the builder: type and parent folder stay and the last
     * segment becomes the new name, e.g. "a/b/Main" renamed to "Other" gives "a/b/Other".
     */
    private static Resource renameResource(Resource r, String newName) {
        StringPath currentPath = r.getResourcePath().getPath();
        
        return r.toBuilder().setResourcePath(new ResourcePath(r.getResourceType(), 
                currentPath.getParentPath().getChildPath(newName))).build();
    }
    
    /**
     * Prepares singleton resources such as alarm configuration and tag group configurations for import.
     *
     * @param target collection the resources will be imported too.
     * @param toImport collection that a resolved resource will be added to.
     * @param r resource currently being considered for import.
     * @param category the readable string representing the category of the resource.
     * @param displayName the display name of the resource.
     * @param title the title of the dialog boxes shown.
     * @return true if the user canceled the import, false otherwise.
     */
    private boolean prepareSingletonResource(ResourceCollection target, List<Resource> toImport, Resource r, String category, String displayName, String title) {
        
        // We need to first check for a singleton resource already being in the target collection.
        Resource existing = target.getSingletonResource(r.getResourceType()).orElse(null);
        
        // If there's a pre-existing singleton resource, it needs to be a collision
        if (existing != null) {
            
            // No Rename here; the raw index checks below rely on this order: 0 Overwrite, 1
            // Overwrite All, 2 Skip, 3 Skip All, 4 Cancel.
            Object [] options = new Object [] {
                    BundleUtil.get().getString("Importer.Overwrite"), 
                    BundleUtil.get().getString("Importer.OverwriteAll"), 
                    BundleUtil.get().getString("Importer.Skip"), 
                    BundleUtil.get().getString("Importer.SkipAll"), 
                    BundleUtil.get().getString("words.cancel")};
            
            // Only a singleton that collides is passed through sanitizeSingletons; one with no
            // existing counterpart is queued unchanged.
            r = ProjectFileUtil.sanitizeSingletons(r);
            String message = BundleUtil.get().getString("Importer.Overwrite.Message", category, displayName);
            
            int ret = promptImportCollisionDialog(title, options, message);
            
            // Sets the sticky flags on an explicit "All" answer; a suppressed prompt returns -1
            // and leaves them as they were.
            if (ret == 1) {
                overwriteAll = true;
            }
            else if (ret == 3) {
                skipAll = true;
            }
                        
            // Overwrite, or a standing Overwrite All, queues the sanitized resource.
            if (overwriteAll || ret == 0) {
                log.debug(String.format("Importing %s-%s, user chose to overwrite", category, displayName));
                toImport.add(r);
            }            
            else if (skipAll || ret ==  2) {
                log.debug(String.format("User chose to skip %s-%s.", category, displayName));
            } else {
                // Canceled
                log.debug("User canceled.");
                return true;
            }            
        }
        else {
            // No collision, import resource as-is
            log.debug(String.format("Importing %s-%s, no conflict", category, displayName));
            toImport.add(r);
        } 
        return false;
    }

    /**
     * Returns -1 without showing anything when either All flag is set, leaving the caller's flag
     * checks to decide; otherwise it returns the clicked index, or -1 if the dialog was closed,
     * with the first option as the default button.
     */
    private int promptImportCollisionDialog(String title, Object [] options, String message) {
        int ret = -1;
        
        if (!overwriteAll && !skipAll) {
            ret = JOptionPane.showOptionDialog(this, message, title, 
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, 
                    null, options, options[0]);
        }
        return ret;
    }
    
    /**
     * shouldRename is true only when the Rename button was clicked; isNameValid and newName are
     * the panel's state when the dialog closed.
     */
    private record RenameResult (boolean shouldRename, boolean isNameValid, String newName) {}
    
    /**
     * Validity is read after the dialog closes, and the panel recomputes it only on text edits, so
     * an unedited suggested name reports the panel's initial true.
     */
    private RenameResult promptRenameDialog(String title, Resource importResource, ResourceCollection target) {
        Object [] renameOptions = new Object [] { 
                BundleUtil.get().getString("Importer.Rename"), 
                BundleUtil.get().getString("words.cancel") 
                };
        
        RenamePanel panel = new RenamePanel(projectImport, importResource, target);
        
        int renameRet = JOptionPane.showOptionDialog(
                this, panel, title, 
                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, 
                null, renameOptions, renameOptions[0]);
        return new RenameResult(renameRet == 0, panel.isNameValid(), panel.getNewName());
    }
    
    /**
     * Creates a pretty string of a categoryName + name pair for use in dialog boxes. If either lookup fails, this
     * method returns the display name, which may be null.
     * <p>
     * Ex: "Gateway Event Scripts - Timer - doEvery5Minutes()"
     */
    private String toString(Resource resource) {
        // Same category and display-name lookup as doImport, so a resource unknown to the designer
        // yields just the display name or null.
        String category = ((DesignerContextImpl) context).getResourceCategoryKey(resource.getResourceId());
        String name = ((DesignerContextImpl) context).getResourceDisplayName(resource.getResourceId());
        if (category == null || name == null) {
            return name;
        }
        category = BundleUtil.get().getStringLenient(category);
        return String.format("%s - %s", category, name);
    }

    /**
     * The listener is added only when the window opens and keeps the import button enabled while
     * at least one node is checked.
     */
    @Override
    protected void notifyOpened() {
        tree.getCheckBoxTreeSelectionModel().addTreeSelectionListener(e -> {
            importBtn.setEnabled(tree.getCheckBoxTreeSelectionModel().getSelectionCount() > 0);
        });
        EventQueue.invokeLater(() -> {
            // expand every row, from the bottom up
            for (int i = tree.getRowCount() - 1; i >= 0; i--) {
                tree.expandRow(i);
            }
            // Each requested path found in the tree is checked; paths with no matching node are
            // ignored.
            if(selectedResources != null && !selectedResources.isEmpty()) {
                for (ResourcePath id : selectedResources) {
                    ResourceNode node = root.findResourceNode(id);
                    if (node != null) {
                        TreePath path = new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(node));
                        tree.getCheckBoxTreeSelectionModel().addSelectionPath(path);
                    }
                }
                // Then wait until after it's expanded completely and make the selection.
                EventQueue.invokeLater(() -> {
                    // Only the first path in the collection's iteration order gets the highlight
                    // and scroll.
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
     * Panel used for inputting a new name in case of a names collision in the project.
     */
    private class RenamePanel extends JPanel {

        private ProjectImport projectImport;
        private Resource resource;
        private ResourceCollection target;

        private JLabel correctIcon;
        private JLabel attentionIcon;
        
        private JTextField field;
        private DefaultOverlayable overlayable;
        
        /**
         * Starts true and changes only in fieldListener, so the first suggested name counts as
         * valid until the user edits the text.
         */
        private boolean valid = true;
        
        public RenamePanel(ProjectImport projectImport, Resource resource, ResourceCollection target) {
            super(new MigLayout("fill"));
            this.projectImport = projectImport;
            this.resource = resource;
            this.target = target;

            String category = ((DesignerContextImpl) context).getResourceCategoryKey(resource.getResourceId());
            category = BundleUtil.get().getStringLenient(category);
            String name = ((DesignerContextImpl) context).getResourceDisplayName(resource.getResourceId());

            correctIcon = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_correct.png"));
            correctIcon.setToolTipText(BundleUtil.get().getString("Importer.NameOK"));
            attentionIcon = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_attention.png"));

            // The field starts with a free name suggested by findNextName, and the listener is
            // attached afterwards, so that initial text does not trigger validation.
            field = new JTextField(findNextName(), 25);
            field.getDocument().addDocumentListener(fieldListener);

            // Both icons sit on the field's east edge, and only the one matching the current
            // validity is visible.
            overlayable = new DefaultOverlayable(field);
            overlayable.setOverlayLocationInsets(new Insets(0, 0, 0, 15));
            overlayable.addOverlayComponent(correctIcon, SwingConstants.EAST);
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
         * Validation rule: a blank or illegal name is invalid; otherwise the name is invalid if
         * the target already holds a resource at the sibling path with that name, and the
         * attention icon's tooltip gives the reason.
         */
        private DocumentListener fieldListener = new CatchAllListener() {
            @Override
            protected void onChange() {
                String newName = field.getText();
                String error = null;
                
                if (StringUtils.isBlank(newName) || !ResourceUtil.isLegalName(newName)) {
                    valid = false;
                    error = BundleUtil.get().getString("Importer.InvalidName");
                } else {
                    // The candidate path is a sibling of the resource being imported, in the same
                    // folder and of the same type.
                    ResourcePath parentFolder = resource.getResourcePath().getParent();
                    ResourcePath testPath = parentFolder.getChild(newName);
                    
                    valid = !target.getResource(testPath).isPresent();
                    
                    if (!valid) {
                        error = BundleUtil.get().getString("Importer.NameCollision");
                    }
                }
                
                correctIcon.setVisible(valid);
                attentionIcon.setVisible(!valid);
                
                if (!valid) {
                    attentionIcon.setToolTipText(error);
                }
            }
        };
        
        /**
         * Suggests the first "name (n)" with n from 1 upward that no direct child of the
         * resource's folder in the target uses, e.g. with "Main (1)" and "Main (2)" present it
         * returns "Main (3)"; it starts at (1) even when the plain name is free, and an empty or
         * missing folder gives "(1)".
         */
        private String findNextName() {
            String folderPath = resource.getResourcePath().getPath().getParentPath().toString();
            Collection<String> childNames = target.browse(new ResourcePath(resource.getResourceType(), 
                    folderPath)).orElse(Collections.emptyList()).stream()
                    .map(Resource::getResourceName)
                    .collect(Collectors.toList());
            
            int iter = 1;
            String newName = String.format("%s (%d)", resource.getResourceName(), iter);
            
            while (childNames.contains(newName)) {
                newName = String.format("%s (%d)", resource.getResourceName(), ++iter);
            }
            
            return newName;
        }
    }

    /**
     * If the given toImport list contains any legacy script modules, this will tell the Designer
     * context that it needs to add the legacy script node.
     */
    private void checkLegacyScriptImports(List<Resource> toImport) {
        // Only ScriptLibrary resources count as legacy scripts, and one match is enough to stop
        // scanning.
        boolean legacyScript = false;
        for (Resource r : toImport) {
            if (ScriptLibrary.RESOURCE_TYPE.equals(r.getResourceType())) {
                legacyScript = true;
                break;
            }
        }
        if (legacyScript) {
            // The node is added only when the context is the concrete DesignerContextImpl; any
            // other context type is left unchanged.
            if (context instanceof DesignerContextImpl) {
                DesignerContextImpl impl = (DesignerContextImpl) context;
                impl.addLegacyScriptNode();
            }
        }
    }
}
