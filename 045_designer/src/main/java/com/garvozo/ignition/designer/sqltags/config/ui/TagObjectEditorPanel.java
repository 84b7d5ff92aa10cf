package com.garvozo.ignition.designer.sqltags.config.ui;

import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetConfig;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.TagProviderMetaImpl;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.model.types.TagMeta;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.config.adapters.BasicTagEditController;
import com.garvozo.ignition.designer.sqltags.config.model.EditCategory;
import com.garvozo.ignition.designer.sqltags.config.model.EditWorkspace;
import com.garvozo.ignition.designer.sqltags.config.model.controllers.IntersectedTagConfig;
import com.garvozo.ignition.designer.sqltags.editor.DefaultTagRefActionFactory;
import com.garvozo.ignition.designer.sqltags.editor.SQLTagEditWorkspace;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;
import com.garvozo.ignition.designer.sqltags.editor.TagPropertySetWrapper;
import com.garvozo.ignition.designer.sqltags.editor.editors.InvalidEditException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for viewing and editing tag information. It contains a selector of edit categories in the
 * side panel, and an 'edit panel' where a single category of information for the edited tags is shown.
 * The edit panel depends on the currently selected category.
 */
public class TagObjectEditorPanel extends JPanel {

    /**
     * Marker value for selections that span more than one provider; nothing in this class reads
     * it.
     */
    private static final String MIXED_PROVIDER = "_mixedprov_";
    private final JPanel emptyPanel;

    DesignerContext context;

    /**
     * This selector will contain a list of the different "editing categories" for the tags
     */
    CategorySelector tagCatSelector;
    JScrollPane mainEditPane;

    /**
     * Split pane holding the category selector and the edit area
     */
    JSplitPane splitPane;

    /**
     * The current edit target, updated whenever an edit workspace is loaded.
     */
    TagEditController<?> currentEditTarget;

    /**
     * The workspace that manages the current editing action/state
     */
    EditWorkspace workspace;

    /**
     * The controller for the tags currently being edited
     */
    SimpleTagController rootController;

    OperationMode opMode = OperationMode.EDIT;

    ClientSubManager mgr;

    public enum OperationMode {
        /**
         * Tag objects will be treated as new tags, and operation will be "add to gateway".
         */
        NEW,
        /**
         * Tag objects will be treated as existing tags, and operation will be "modify gateway".
         */
        EDIT
    }

    /**
     * Editing flags and tag metadata are looked up against this fixed meta, which only knows
     * Folder and Client types, so a tag of any other type gets its meta from whatever getTagMeta
     * returns for an unknown type.
     */
    private static final TagProviderMeta clientTagProviderMeta = new TagProviderMetaImpl(
        "Client",
        BundleUtil.i18n("fpmi.ProjectTagManager.Description"),
        Arrays.asList(TagType.Folder.getDefaultMeta(), TagType.Client.getDefaultMeta())
    );


    /**
     * Constructor - builds the initial panel - the tag category selector and edit panel - but leaves the editPanel
     * empty
     */
    public TagObjectEditorPanel(DesignerContext context, ClientSubManager clientMgr) {
        this.context = context;
        this.mgr = clientMgr;

        emptyPanel = new JPanel(new MigLayout("fill"));
        JLabel lbl = new LocalizedLabel("TagEditor.EmptyPanel.Text");
        lbl.setHorizontalTextPosition(SwingConstants.CENTER);
        lbl.setVerticalAlignment(SwingConstants.CENTER);
        lbl.setForeground(Color.GRAY);
        emptyPanel.add(lbl, "alignx center");

        // Must run after emptyPanel is built, because initComponents shows the empty panel when
        // the category selector fires with no category.
        initComponents();
    }

    protected void initComponents() {
        setLayout(new BorderLayout());

        // Here we create a JSplitPane with the category selector on
        // the left and a large edit area on the right. Here we configure the two components
        // then add it to the main window panel.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

        // create the category selector, and add a listener for when the category changes
        tagCatSelector = new CategorySelector();
        tagCatSelector.addCategorySelectionListener(new CategorySelector.CategorySelectionListener() {
            @Override
            public void onCategorySelected(EditCategory view) {
                setCurrentEditPanel(view == null ? null : view.getEditPanel());
            }
        });

        // Create the main edit area where the tag editors will be displayed.
        mainEditPane = new JScrollPane();
        mainEditPane.setName("tageditor-maineditpane");
        splitPane.setRightComponent(mainEditPane);

        // place the category selector now so that something is configured before any edit objects are set
        configureForTagObject();

        add(splitPane, BorderLayout.CENTER);

        // create the cached edit workspace used for tag editing
        initCachedWorkspaces();
    }


    /**
     * Whether applying is permitted. Always allowed.
     *
     * @return true if applying is permitted
     */
    public boolean isApplyAllowed() {
        return true;
    }

    public DesignerContext getDesignerContext() {
        return context;
    }

    /**
     * Sets the objects that this editor will edit. The Tag instances must correspond 1 to 1 to the tag paths
     * specified. If no objects are given, the empty edit panel is shown.
     *
     * @param mode         the edit mode (e.g. add or update)
     * @param paths        a list of the tags being edited
     * @param objects      a list of the tag objects fed into the editor
     * @param startingDiff an optional diff that is merged into the edited configuration
     */
    public void setEditObjects(OperationMode mode, List<TagPath> paths, List<Tag> objects, TagDiff startingDiff) {
        // Empty or null objects only swap in the empty panel; opMode, rootController and the
        // workspace keep their previous state.
        if (objects == null || objects.size() == 0) {
            setCurrentEditPanel(null);
        } else {
            opMode = mode;
            // In NEW mode only the first path and tag are used, and the path is taken as the
            // parent folder of the new tag.
            rootController = (opMode == OperationMode.NEW) ? new SimpleNewTagController(paths.get(0),objects.get(0)) :
                    new SimpleTagController(paths, objects, startingDiff);
            loadEditWorkspaceFor(rootController.getTarget());
            if (rootController.getTarget() == null) {
                rootController = null;
            }

            configureForTagObject();
        }
    }

    /**
     * Configures the view so that the category selector is visible
     */
    protected void configureForTagObject() {
        splitPane.setLeftComponent(tagCatSelector);
    }

    /**
     * Commits the workspace, and then commits the changes to the gateway
     *
     * @param clear whether to reset the editor afterwards
     * @return true if the update operation sent changes
     * @throws Exception if a problem occurred
     */
    public boolean commit(boolean clear)
        throws Exception {

        boolean ret = false;

        // The workspace must commit first so that its pending field edits reach the controller's
        // target before the diff is read and sent.
        if (commitWorkspace()) {

            if (rootController != null) {
                // ret stays false when nothing is loaded or the diff is empty, so true means
                // changes were actually sent.
                ret = rootController.commitToGateway();
            }

            if (clear) {
                reset();
            }
        } else {
            // Thrown only when the workspace commit failed and the user declined to continue
            // without it.
            throw new InvalidEditException();
        }

        return ret;
    }

    /**
     * Clears any current tag to be edited. Editor is now in a default state
     */
    public void reset() {
        this.rootController = null;
        // Passing null clears the workspace, so the category list becomes empty as well.
        this.loadEditWorkspaceFor(null);
        this.setCurrentEditPanel(null);
    }

    /**
     * Returns the paths of the tags currently being edited, or null if nothing is being edited.
     */
    public List<TagPath> getCurrentTagPaths() {
        return rootController == null ? null : rootController.getCurrentTagPaths();
    }

    /**
     * Sets the panel that will be used to edit the current object. This will be a different panel
     * depending on what category is currently being edited.
     *
     * @param component panel
     */
    protected void setCurrentEditPanel(JComponent component) {
        if (component == null)
            component = emptyPanel;

        // A null component always falls back to emptyPanel, so the viewport is never left blank.
        mainEditPane.setViewportView(component);
    }

    /**
     * Looks up the editing workspace for the given edit object via getWorkspaceFor(),
     * calls setEditObject() on that workspace and refreshes the categories.
     *
     * @param configObject the object to edit
     */
    protected void loadEditWorkspaceFor(@Nullable TagEditController configObject) {
        // The same cached workspace is reused for every non-null object, so setEditObject replaces
        // the previous object instead of a new workspace being built.
        workspace = getWorkspaceFor(configObject);
        if (workspace != null) {
            workspace.setEditObject(configObject);
        }

        currentEditTarget = configObject;
        refreshCategories();
    }

    /**
     * Reloads the categories. Typically this is called because the workspace or edit object changed
     */
    protected void refreshCategories() {
        if (workspace != null) {
            tagCatSelector.setCategories(workspace.getEditCategories());
        } else {
            tagCatSelector.setCategories(null);
        }
    }

    /**
     * Called internally.  Commits the current edit workspace.  If that fails, the user is asked whether to
     * continue without committing.
     */
    protected boolean commitWorkspace() {
        boolean ret = true;
        try {
            // With no workspace there is nothing to commit, which counts as success.
            ret = (workspace == null ? true : workspace.commitChanges());
        } catch (Exception e) {
            ErrorUtil.showError(BundleUtil.i18n("TagEditor.TagTree.Continue.Unexpected"), e);
            // Only an explicit yes continues; a closed or cancelled confirm returns something
            // other than TRUE and counts as failure.
            ret = Boolean.TRUE.equals(
                ErrorUtil.showConfirm(
                    BundleUtil.i18n("TagEditor.TagTree.Continue.NoCommit"),
                    BundleUtil.i18n("TagEditor.TagTree.Continue")));
        }
        return ret;
    }

    /**
     * Cached workspace used for editing tags.
     */
    SQLTagEditWorkspace tagWS = null;

    /**
     * Creates instances of the cached edit workspaces.
     */
    protected void initCachedWorkspaces() {
        tagWS = new SQLTagEditWorkspace(getDesignerContext(), new DefaultTagRefActionFactory(context));
    }

    /**
     * Gets an appropriate workspace for the edit object.
     *
     * @param curEdit the current edit object
     * @return the workspace that will handle editing, or null if there is no edit object
     */
    @Nullable
    protected EditWorkspace getWorkspaceFor(TagEditController curEdit) {
        if (curEdit == null) {
            return null;
        }
        return tagWS;
    }

    private Clipboard getClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    /**
     * Base controller class for editing existing tags.
     */
    protected class SimpleTagController {
        TagEditController<PropertySetConfig> tagConfig;
        List<TagPath> paths;

        public SimpleTagController(List<TagPath> paths, List<Tag> tags, TagDiff startingDiff) {
            // With no paths, tagConfig and paths stay null, so getTarget returns null and
            // commitToGateway would fail on tagConfig.
            if (paths == null || paths.size() <= 0) {
                tagConfig = null;
            } else {
                List<PropertySet> propSets = new ArrayList<PropertySet>();

                // Need to calculate editing flags -- we need to prevent fields from being
                // edited if ANY of the selected tags disallow editing.
                Flags tagFlags = null;
                TagMeta t = null;
                for (int i = 0; i < paths.size(); i++) {

                    // make sure the tag still exists
                    Tag tag = tags.get(i);
                    // Returning here leaves tagConfig and paths null; the caller still goes on to
                    // load a null target.
                    if (tag == null) {
                        ErrorUtil.showError(String.format("Unable to locate tag '%s'. Please refresh the tag tree and try again.", paths.get(i)));
                        return;
                    }
                    
                    // A type change in the starting diff applies to every selected tag, so all
                    // flags are taken from the new type.
                    TagType tt = startingDiff != null && startingDiff.isTypeChanged() ?
                        startingDiff.getType() : tags.get(i).getType();

                    t = clientTagProviderMeta.getTagMeta(tt);

                    if (tagFlags == null) {
                        tagFlags = t.getEditingFlags();
                    } else {
                        // and() changes tagFlags in place, and tagFlags is the object returned by
                        // the first getEditingFlags call.
                        tagFlags.and(t.getEditingFlags());
                    }
                    propSets.add(TagPropertySetWrapper.createPropertySet(tags.get(i)));
                }

                this.paths = paths;

                PropertySetConfig target =
                    new PropertySetConfig(
                        propSets.size() == 1 ?
                            propSets.get(0) : new IntersectedTagConfig(propSets));

                if (startingDiff != null) {
                    target.merge(startingDiff);
                }

                tagConfig =
                    new BasicTagEditController<PropertySetConfig>(
                        context,
                        target,
                        tags.size() > 1,
                        false,
                        clientTagProviderMeta,
                        tagFlags,
                        paths.get(0),
                        (opMode == OperationMode.NEW));
            }
        }

        public List<TagPath> getCurrentTagPaths() {
            return paths;
        }

        public TagEditController getTarget() {
            return tagConfig;
        }

        public boolean commitToGateway()
            throws Exception {

            // get the diff from the target and send it to the gateway to apply it
            // to the tags
            PropertySet diff = tagConfig.getTarget().getEdit();
            // Only the edited properties are in the diff, so an untouched editor sends nothing and
            // returns false.
            if (diff.getCount() > 0) {

                mgr.editTags(paths, new TagDiff(diff));

                // regenerate the paths if name was edited.
                if (tagConfig.isModified(TagProp.Name)) {
                    List<TagPath> newPaths = new ArrayList<TagPath>();
                    for (TagPath p : paths) {
                        // Every path keeps its own parent folder but takes the one new name, e.g.
                        // A/x and B/y renamed to z become A/z and B/z.
                        newPaths.add(p.getParentPath().getChildPath(
                            (String) tagConfig.get(TagProp.Name)));
                    }
                    paths = newPaths;
                }
                return true;
            }
            return false;
        }
    }

    protected class SimpleNewTagController extends SimpleTagController {

        TagPath folder;
        TagDefinition def;

        public SimpleNewTagController(TagPath folderPath, Tag newTag) {
            // The single path is the folder plus the new tag's name; a null diff means no starting
            // type change.
            super(Arrays.asList(BasicTagPath.append(folderPath, newTag.getName())), Arrays.asList(newTag), null);
            folder = folderPath;
            // The cast requires the new tag to be a TagDefinition, or a ClassCastException is
            // thrown here.
            def = ((TagDefinition) newTag);
        }

        @Override
        public boolean commitToGateway()
            throws Exception {
            def.merge(tagConfig.getTarget().getEdit());
            // With the Rename policy the gateway may store the tag under another name if one is
            // taken, so paths are rebuilt from def's name, which may differ from the name actually
            // stored.
            mgr.addTags(folder, Arrays.asList((Tag) def), CollisionPolicy.Rename);
            // point the paths at the added tag's name.

            paths = Arrays.asList(tagConfig.getPath().getParentPath().getChildPath(def.getName()));
            // Always reports success, even with no edits, because adding the tag is itself the
            // change.
            return true;
        }
    }
}
