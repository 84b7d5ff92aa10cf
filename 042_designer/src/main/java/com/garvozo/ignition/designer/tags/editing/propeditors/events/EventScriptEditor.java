/*
 * Lets a user browse every tag event in a category tree, edit the script for the selected event,
 * and write the collected scripts back to the tag being edited. initialize loads the tag's
 * TagEventScripts, or an empty set, into the shared eventScripts field, rebuilds the tree and
 * picks the tag-reference selection component. Selecting a tree node calls setCurrentEvent, which
 * first flushes the previous event's text, change types and enabled flag into eventScripts through
 * saveCurrent. commit runs a last saveCurrent and stores eventScripts as the property value. On
 * inherited tags, override icons in the tree and a remove-overrides button decide whether the
 * script editor, enabled checkbox and reference action accept input.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.events;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.SpacerIcon;
import com.garvozo.ignition.client.util.gui.tree.NestedTooltipAwareJTree;
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts.EventDescriptor;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.tags.UtilsKt;
import com.garvozo.ignition.designer.tags.editing.OverrideControl;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.garvozo.ignition.designer.tags.editing.dialog.TagDialogHeader;
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.tags.tree.selection.TagTreeReferenceSelectionListener;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rtextarea.RTATextTransferHandler;
import org.jspecify.annotations.Nullable;

import static com.garvozo.ignition.common.BundleUtil.i18n;

public class EventScriptEditor extends CustomPropertyEditor<TagEditController> {

    /**
     * Bundle key prefixes: categoryKey plus a descriptor's category names a tree folder, baseEvent
     * plus an event id plus ".Name" or ".Desc" gives its title or description, and baseEventObject
     * plus a parameter name (plus ".Type") describes a script parameter.
     */
    private static final String categoryKey = "sqltags.tagevents.categories."; //$NON-NLS-1$
    private static final String baseEventObject = "sqltags.tagevents.eventobject."; //$NON-NLS-1$
    private static final String baseEvent = "sqltags.tagevents."; //$NON-NLS-1$

    /**
     * Built in the constructor; it reports the edited tag's own path (the parent path's child
     * named by the Name property) and saves the open script whenever a tag is picked.
     */
    private final TagTreeReferenceSelectionListener selectionListener;
    private final DesignerContext context;

    private JTree tree;
    private JLabel title;
    /**
     * Non-null only while the current event supports change types; saveCurrent treats null as an
     * empty set of change types.
     */
    private @Nullable QualifiedValueChangeTypesPanel qvChangeTypesPanel;
    private EnabledCheckbox eventEnabled;
    private RemoveOverridesButton anyOverridesButton;
    protected ExtensionFunctionPanel editor;
    /**
     * The event whose script is in the editor, or null when a category or nothing is selected.
     */
    private CommonTagScripts.EventDescriptor currentEvent;
    /**
     * Working set shared by the editor, the tree renderer, the override controls and commit;
     * initialize replaces it for each tag.
     */
    protected TagEventScripts eventScripts;
    /**
     * True when the loaded scripts were empty, so commit can skip writing a property that is still
     * empty.
     */
    protected boolean newScript = false;
    private TagReferenceAction tagRef;
    protected JPanel treePanel;
    private TagEditController target;
    /**
     * Last selected tree node; saveCurrent reloads it so the renderer redraws its font and color
     * after an edit.
     */
    private Object lastNode;

    public EventScriptEditor(DesignerContext context) {
        this.context = context;
        setLayout(new BorderLayout());
        createContentPanel();
        selectionListener = new TagTreeReferenceSelectionListener(
            () -> {
                // With no target or parent path there is no tag path to relativize against, so the
                // supplier yields null.
                if (target == null || target.getParentPath() == null) {
                    return null;
                } else {
                    return target.getParentPath().getChildPath(target.getTarget().getOrDefault(WellKnownTagProps.Name));
                }
            }
        ) {
            @Override
            public void onSelect() {
                // Picking a tag saves the open script first, so the edited text is in eventScripts
                // before the reference is inserted.
                saveCurrent();
            }
        };

        /*
         * Dropping a single tag path into the script editor inserts a reference to it, relative to the
         * edited tag's parent path.
         */
        editor.getEditor().setTransferHandler(new RTATextTransferHandler() {
            @Override
            public boolean importData(TransferHandler.TransferSupport support) {
                // Only tag path lists from the tag tree are handled here; any other flavor falls
                // through to the text area's default import.
                if (support.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST)) {
                    NodeListTransferable.ListOfTagPath paths;
                    try {
                        paths = (NodeListTransferable.ListOfTagPath) support.getTransferable()
                            .getTransferData(NodeListTransferable.FLAVOR_PATH_LIST);
                        // A drop of several paths is rejected instead of inserting more than one
                        // reference.
                        if (paths.size() != 1) return false;

                        TagPath path = paths.get(0);
                        // A path with no source is given the default tag provider so that
                        // relativize compares paths that both name a source.
                        if (path.getSource().isEmpty()) {
                            path = new SourceAlteredTagPath(path, context.getDefaultTagProviderName());
                        }
                        TagPath relative = TagPathParser.relativize(path, target.getParentPath());

                        // Replaces the current selection, or inserts at the caret, with the
                        // reference formatted in event-script style.
                        editor.getEditor().setSelectedText(
                            TagReferenceAction.ReferenceStyle.EventScript.format(relative.toStringFull())
                        );
                        return true;
                    } catch (UnsupportedFlavorException | IOException ignored) {
                        return false;
                    }
                }
                return super.importData(support);
            }

            @Override
            public boolean canImport(TransferHandler.TransferSupport support) {
                // Path drops are accepted only while the editor is enabled, so read-only inherited
                // scripts cannot be changed by dragging.
                return (editor.getEditor().isEnabled() && support.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST))
                    || super.canImport(support);
            }
        });
    }

    @Override
    public void initialize(TagEditController controller, Property property) {
        // Clearing currentEvent before eventScripts is replaced keeps saveCurrent from writing the
        // previous tag's open script into the new tag's scripts.
        target = controller;
        currentEvent = null;
        lastNode = null;
        // A null controller, or a tag with no value for the property, ends up with a fresh empty
        // BasicTagEventScripts.
        eventScripts = controller == null ? null : (TagEventScripts) controller.getTarget().getOrDefault(property);
        if (eventScripts == null) {
            eventScripts = new BasicTagEventScripts();
        }
        newScript = eventScripts.getCount() == 0;
        // The button keeps the property so that it can later remove it from the target.
        anyOverridesButton.update(property);
        // The tree is rebuilt per tag because the legacy value-change category depends on the
        // loaded scripts.
        refreshEventTree();
        tree.setSelectionPath(null);
        // Setting the model clears the selection; the selection listener then gets a null path,
        // calls setCurrentEvent(null) and hides the editor.
        tree.setModel(tree.getModel()); // setting a model has the side effect of de-selection
        // Needed so the override icon tooltips from the renderer are shown.
        ToolTipManager.sharedInstance().registerComponent(tree);

        TagSelectionComponent selectionComponent = tagRef.getSelectionComponent();
        // When the controller supplies a tag tree model a tabbed selection panel is used,
        // otherwise the gateway tags tree; a component that already has the needed type is reused.
        DefaultTreeModel model = (controller == null) ? null
            : controller.getContextProperties().get(TagEditController.TAG_TREE_MODEL);
        if (model != null && !(selectionComponent instanceof TagSelectionTreePanel.TSTabbedPanel)) {
            selectionComponent = TagSelectionTreePanel.tabbedPanel(context);
        } else if (model == null && selectionComponent instanceof TagSelectionTreePanel.TSTabbedPanel) {
            selectionComponent = TagSelectionTreePanel.gatewayTagsTree(context);
        }

        // The chosen component gets a fresh model and this editor's listener before being handed
        // to the reference action.
        UtilsKt.resetModel(selectionComponent);
        selectionListener.listenTo(selectionComponent);
        tagRef.setSelectionComponent(selectionComponent);
        updateTagsPanelRoot(context, model, selectionComponent);

        // Runs last so the enabled state reflects the new target, the cleared event and the new
        // scripts.
        refreshEnabledState();
    }

    @Override
    public String getDisplayValue(TagEditController controller, Property property) {
        TagEventScripts scripts = (TagEventScripts) controller.getTarget().getOrDefault(property);
        // A missing scripts value counts as zero scripts in the summary text.
        int cnt = scripts == null ? 0 : scripts.getCount();
        return i18n("TagEditor.TagEvents.Display", cnt);
    }

    /**
     * Sets up all of the UI components.
     */
    protected void createContentPanel() {

        tree = new NestedTooltipAwareJTree();
        tree.setCellRenderer(new Renderer());
        tree.setBorder(BorderFactory.createEmptyBorder(8, 4, 0, 0));
        // Fixed 24-pixel rows; onOverrideIcon hit-tests against these row bounds.
        tree.setRowHeight(24);

        editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
        editor.setScriptHeaderFont(ExtensionFunctionPanel.SCRIPT_HEADER_FONT);
        editor.setUIState(new ExtensionFunctionPanel.UIState(true, false));
        // Disabled until an event is selected; refreshEnabledState turns it on.
        editor.setEnabled(false);

        eventEnabled = new EnabledCheckbox();
        //The enabled checkbox uses a plain, regular size font.
        Font plainFont = new Font("Dialog", Font.PLAIN, 12);
        eventEnabled.setFont(plainFont);
        eventEnabled.setEnabled(false);

        anyOverridesButton = new RemoveOverridesButton();

        // Inserts references to picked tags into the script text; getTagPath gives the edited
        // tag's path only for model or configuration targets, and restrictToSameSource returning
        // false allows tags from any provider.
        tagRef = new TagReferenceAction(
            TextlikeComponent.of(editor.getEditor()),
            new RelativePathProvider() {
                @Override public boolean restrictToSameSource() {
                    return false;
                }

                @Override public TagPath getTagPath() {
                    if (target == null) return null;
                    else if (target.getTarget() instanceof TagConfigurationModel) {
                        return ((TagConfigurationModel) target.getTarget()).getPath();
                    }
                    else if (target.getTarget() instanceof TagConfiguration) {
                        return ((TagConfiguration) target.getTarget()).getPath();
                    }
                    else {
                        return null;
                    }
                }
            },
            () -> TagSelectionTreePanel.gatewayTagsTree(context)
        ).setStyle(TagReferenceAction.ReferenceStyle.EventScript);
        // Starts disabled because no event is selected yet.
        tagRef.setEnabled(false);

        title = TagDialogHeader.Factory.plain();
        JPanel titlePanel = new JPanel(new MigLayout("ins 0"));
        titlePanel.add(title);
        titlePanel.add(eventEnabled, "pushx, alignx right");

        editor.getToolbar().addAction(tagRef);
        JScrollPane codePane = new JScrollPane(editor);
        codePane.setBorder(null);
        // The title and enabled checkbox sit in the column header so they stay in place while the
        // script scrolls.
        codePane.setColumnHeaderView(titlePanel);

        treePanel = new JPanel(new MigLayout("ins 0, gap 0, fill, nogrid"));
        TagDialogHeader header = TagDialogHeader.Factory.plain(i18n("TagEditor.TagEvents.Tree.Header"));
        treePanel.add(header);
        treePanel.add(anyOverridesButton, "gapleft 8, wrap");
        treePanel.add(new JScrollPane(tree), "push, grow");

        JPanel treeSplit = new JPanel(new MigLayout("ins 0", "[]8[]", "[fill]"));
        // The tree column is held to the smaller of 200 pixels and 34% of the width, and the code
        // pane takes the rest.
        treeSplit.add(treePanel, "w min(200, 34%)!, h 100");
        treeSplit.add(codePane, "push, grow");

        add(treeSplit, BorderLayout.CENTER);

        tree.setRootVisible(false);
        tree.setShowsRootHandles(false);
        // Single selection keeps exactly one event in the editor at a time.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(e -> {
            TreePath leadPath = e.getNewLeadSelectionPath();
            EventDescriptor newDescriptor = null;
            // A category node leaves the descriptor null, which saves the open script and clears
            // the editor.
            if (leadPath != null && leadPath.getLastPathComponent() instanceof EventNode) {
                newDescriptor = (EventDescriptor) ((EventNode) leadPath.getLastPathComponent()).getUserObject();
            }

            setCurrentEvent(newDescriptor);
            // lastNode is updated only after setCurrentEvent, so the save made while switching
            // reloads the previously edited node, not the new one.
            lastNode = leadPath == null ? null : leadPath.getLastPathComponent();
        });

        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A left press on an inherited event's override icon toggles its override.
                if (e.getButton() == MouseEvent.BUTTON1 && onOverrideIcon(e.getPoint())) {
                    toggleOverride();
                }
            }
        });
    }

    /**
     * Runs the subclass hook, then refreshes whether the remove-overrides button is shown.
     */
    private void modified() {
        onModify();
        anyOverridesButton.update();
    }

    /**
     * No-op hook for subclasses that need to react to each change of the scripts.
     */
    protected void onModify() { }

    /**
     * Hit-tests the override icon: it is accepted from 16 pixels left of the cell's inner left
     * edge to 24 pixels right of it, inside the vertical insets; with cell x 40 and left inset 2,
     * x from 26 to 66 counts.
     */
    private boolean onOverrideIcon(Point point) {
        TreePath path = tree.getPathForLocation(point.x, point.y);
        int row = tree.getRowForLocation(point.x, point.y);
        // A row of -1 means the point is not over any row.
        if (path == null || row == -1 || eventScripts == null) return false;
        if (!(path.getLastPathComponent() instanceof EventNode)) return false;

        String id = ((EventNode) path.getLastPathComponent()).getId();
        // Only inherited events draw an override icon, so other events never hit.
        if (!eventScripts.isInherited(id)) return false;

        Renderer renderer = (Renderer) tree.getCellRenderer();
        Insets insets = renderer.getInsets();
        int iconWidth = 16, padX = 8;

        Rectangle cellBounds = tree.getRowBounds(row);
        int iconX = cellBounds.x + insets.left;

        boolean insideY = (cellBounds.y + insets.top) <= point.y
            && point.y <= (cellBounds.y + cellBounds.height - insets.bottom);

        boolean insideX = (iconX - iconWidth) <= point.x && //Left icon bound
            point.x <= (cellBounds.x + insets.left + iconWidth + padX); //Right icon bound

        return insideX && insideY;
    }

    /**
     * Groups every event of CommonTagScripts.ALL_EVENTS into category folders keyed by translated
     * name, with folders in order of first appearance and events in array order.
     */
    protected void refreshEventTree() {
        DefaultMutableTreeNode top = new DefaultMutableTreeNode("Top");
        Map<String, DefaultMutableTreeNode> categories = new HashMap<>();
        EventDescriptor[] events = CommonTagScripts.ALL_EVENTS;

        for (EventDescriptor descriptor : events) {
            String categoryName = i18n(categoryKey + descriptor.getCategory());
            DefaultMutableTreeNode category = categories.get(categoryName);
            if (category == null) {
                category = new CategoryNode(categoryName);
                top.add(category);
                categories.put(categoryName, category);
            }
            category.add(new EventNode(descriptor));
        }

        // special code for legacy value change: this is not rendered by the usual code
        if (eventScripts != null && eventScripts.contains(CommonTagScripts.LEGACY_VALUE_CHANGE.getId())) {
            String categoryName = i18n(categoryKey + "other");
            DefaultMutableTreeNode category = new CategoryNode(categoryName);
            top.add(category);
            categories.put(categoryName, category);
            category.add(new EventNode(CommonTagScripts.LEGACY_VALUE_CHANGE));
        }

        // asksAllowsChildren is true, so node types decide leaf status and category folders stay
        // folders even when empty.
        tree.setModel(new DefaultTreeModel(top, true));
        // getRowCount grows as rows expand, so the loop also reaches rows revealed by earlier
        // expansions and opens every category.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Saves the current script and writes the event scripts to the target's property.
     */
    @Override
    @SuppressWarnings("rawtypes")
    @Deprecated
    public boolean commit(TagEditController controller, Property property) throws Exception {
        if (eventScripts != null) {
            saveCurrent();

            // Writes when the tag had scripts on load or has any now; a tag that had none and
            // still has none is left untouched and false is returned.
            if (!newScript || eventScripts.getCount() > 0) {
                controller.getTarget().set(new PropertyValue(property, eventScripts));
                return true;
            }

        }
        return false;
    }

    /**
     * Invoked when the current event changes - or also method the parent class should call
     * if it wants to force the current content to be refreshed.
     */
    protected void saveCurrent() {

        // Does nothing without an open event; otherwise copies the editor's text, change types and
        // enabled flag into eventScripts.
        if (eventScripts != null && currentEvent != null) {
            String eid = currentEvent.getId();

            String newText = editor.getUserScript();
            // oldText is null for an event that has no entry yet.
            String oldText = eventScripts.contains(eid) ?
                eventScripts.get(eid) : null;

            EnumSet<TagEventScripts.ChangeType> newChangeTypes = qvChangeTypesPanel != null ?
                qvChangeTypesPanel.getSelectedTypes() : EnumSet.noneOf(TagEventScripts.ChangeType.class);
            EnumSet<TagEventScripts.ChangeType> oldChangeTypes = eventScripts.getChangeTypes(eid);

            // Blank on both sides, or the same text and change types, is a change only if the
            // enabled flag differs; for example, toggling Enabled on an unchanged script still
            // falls through.
            if ((StringUtils.isBlank(newText) && StringUtils.isBlank(oldText)) ||
                (StringUtils.equals(newText, oldText) && oldChangeTypes.equals(newChangeTypes))) {

                if (eventEnabled.isSelected() == eventScripts.isEventEnabled(eid)) {
                    return;
                }
            }

            // Blank text, including the tab placeholder setCurrentEvent shows for empty events,
            // removes the entry with its change types and enabled flag.
            if (StringUtils.isBlank(newText)) {
                eventScripts.remove(eid);
            } else {
                eventScripts.set(eid, newText, newChangeTypes);
                eventScripts.setEventEnabled(eid, eventEnabled.isSelected());
            }

            // Runs for every write, including removals, so the hook and the override button see
            // each change.
            modified();

            // Reloading the node lets the renderer apply the bold or gray styling for the new
            // state.
            if (lastNode instanceof EventNode) {
                ((DefaultTreeModel)tree.getModel()).reload((EventNode)lastNode);
            }
        }
    }

    /**
     * Updates UI and model for selected event, saving off current
     * edits if selected event changes.
     *
     * @param eventDescriptor desired selected event
     */
    protected void setCurrentEvent(EventDescriptor eventDescriptor) {

        // Saves only when moving to a different event or to none; re-selecting the same id reloads
        // the editor from eventScripts without saving, which toggleOverride relies on.
        if (currentEvent != null && (eventDescriptor == null || !currentEvent.getId().equals(eventDescriptor.getId()))) {
            saveCurrent();
        }

        currentEvent = eventDescriptor;

        if (eventScripts != null && currentEvent != null) {
            editor.setVisible(true);
            String id = eventDescriptor.getId();

            title.setText(i18n(baseEvent + eventDescriptor.getId() + ".Name"));

            editor.setDescriptor(buildFunctionHeader(eventDescriptor));

            String script = eventScripts.get(id);
            // An empty or blank script is shown as a single tab, which saveCurrent treats as
            // blank.
            editor.setUserScript(StringUtils.defaultIfBlank(script, "\t"));

            // Events without a script default to all change types checked; existing ones show
            // their stored types.
            EnumSet<TagEventScripts.ChangeType> changeTypes = script == null ?
                EnumSet.allOf(TagEventScripts.ChangeType.class) : eventScripts.getChangeTypes(id);
            // A new panel is built for each event that supports change types; otherwise the
            // intermediate content is cleared.
            qvChangeTypesPanel = eventScripts.supportsChangeTypes(id) ?
                new QualifiedValueChangeTypesPanel(changeTypes) : null;

            editor.setParameterEditorIntermediateContent(qvChangeTypesPanel);
            // An event without a script shows Enabled checked; update suppresses the checkbox's
            // save listener.
            eventEnabled.update(!eventScripts.contains(id) || eventScripts.isEventEnabled(id));
        } else {
            // show vanilla panel with no header and such.  not much else to do.
            title.setText("");
            editor.setDescriptor(null);
            editor.setVisible(false);

            eventEnabled.update(false);

            qvChangeTypesPanel = null;
            editor.setParameterEditorIntermediateContent(null);
        }

        refreshEnabledState();
    }

    /**
     * Three checkboxes mapping to the VALUE, QUALITY and TIMESTAMP change types of the current
     * event.
     */
    private class QualifiedValueChangeTypesPanel extends JPanel {
        private final JCheckBox valueCheckBox = new JCheckBox(
            i18n("sqltags.tagevents.qualifiedValueChanged.Value"));
        private final JCheckBox qualityCheckBox = new JCheckBox(
            i18n("sqltags.tagevents.qualifiedValueChanged.Quality"));
        private final JCheckBox timestampCheckBox = new JCheckBox(
            i18n("sqltags.tagevents.qualifiedValueChanged.Timestamp"));

        private QualifiedValueChangeTypesPanel(EnumSet<TagEventScripts.ChangeType> changeTypes) {
            if (changeTypes.contains(TagEventScripts.ChangeType.VALUE)) {
                valueCheckBox.setSelected(true);
            }
            if (changeTypes.contains(TagEventScripts.ChangeType.QUALITY)) {
                qualityCheckBox.setSelected(true);
            }
            if (changeTypes.contains(TagEventScripts.ChangeType.TIMESTAMP)) {
                timestampCheckBox.setSelected(true);
            }

            setLayout(new MigLayout("ins 0, fillx, gapx 16, gapy 4", "[][][][grow]", "[][]"));

            add(new JLabel(i18n("sqltags.tagevents.qualifiedValueChanged.ChangeTriggers")), "span 4, wrap");
            add(valueCheckBox);
            add(qualityCheckBox);
            add(timestampCheckBox);

            // Listeners are added after the initial selection so building the panel triggers no
            // save; each later toggle saves at once.
            valueCheckBox.addItemListener(e -> saveCurrent());
            qualityCheckBox.addItemListener(e -> saveCurrent());
            timestampCheckBox.addItemListener(e -> saveCurrent());
        }

        /**
         * Returns an empty set when every box is unchecked.
         */
        private EnumSet<TagEventScripts.ChangeType> getSelectedTypes() {
            EnumSet<TagEventScripts.ChangeType> selected = EnumSet.noneOf(TagEventScripts.ChangeType.class);
            if (valueCheckBox.isSelected()) {
                selected.add(TagEventScripts.ChangeType.VALUE);
            }
            if (qualityCheckBox.isSelected()) {
                selected.add(TagEventScripts.ChangeType.QUALITY);
            }
            if (timestampCheckBox.isSelected()) {
                selected.add(TagEventScripts.ChangeType.TIMESTAMP);
            }
            return selected;
        }
    }

    /**
     * Builds the script header from the event id and bundle text; a parameter gets a type only
     * when its ".Type" lookup is non-null.
     */
    protected ExtensionFunctionDescriptor buildFunctionHeader(EventDescriptor desc) {
        ExtensionFunctionDescriptor.Builder builder = new ExtensionFunctionDescriptor.Builder(desc.getId());
        builder.description(i18n(baseEvent + desc.getId() + ".Desc"));

        for (String param : desc.getParams()) {
            String paramType = BundleUtil.get().getString(baseEventObject + param + ".Type");
            TypeDescriptor type = null;
            if (paramType != null) {
                type = TypeDescriptor.of(paramType);
            }
            builder.param(param, i18n(baseEventObject + param), type);
        }
        return builder.build();
    }

    /**
     * For an inherited event, an overridden entry is removed to fall back to the inherited script,
     * and a non-overridden one is copied locally to start an override.
     */
    protected void toggleOverride() {
        if (eventScripts != null && currentEvent != null) {
            String id = currentEvent.getId();
            // Only inherited events can be overridden
            if (eventScripts.isInherited(id)) {
                if (eventScripts.isOverridden(id)) {
                    eventScripts.remove(id);
                } else {
                    eventScripts.set(id, eventScripts.get(id));
                }
                modified();
            }
        }
        // Same id, so the editor reloads from eventScripts without saving; unsaved text in the
        // editor is replaced by the stored script.
        setCurrentEvent(currentEvent);
        tree.repaint();
    }

    /**
     * On an inherited tag with an inherited event, the inputs are enabled only while that event is
     * overridden; otherwise they are enabled whenever an event and scripts are present.
     */
    protected void refreshEnabledState() {
        final boolean overrideVisible = target != null &&
            target.isInherited() &&
            currentEvent != null &&
            eventScripts != null &&
            eventScripts.isInherited(currentEvent.getId());

        final boolean overridden = overrideVisible && eventScripts != null && currentEvent != null
            && eventScripts.isOverridden(currentEvent.getId());

        if (overrideVisible) {
            editor.setEnabled(overridden);
            eventEnabled.setEnabled(overridden);
            tagRef.setEnabled(overridden);
        } else {
            final boolean enabled = eventScripts != null && currentEvent != null;
            editor.setEnabled(enabled);
            tagRef.setEnabled(enabled);
            eventEnabled.setEnabled(enabled);
        }
    }

    /**
     * Always allows children, so a category is drawn as a folder even with no events.
     */
    private static class CategoryNode extends DefaultMutableTreeNode {
        public CategoryNode(String category) {
            super(category);
        }

        @Override
        public boolean getAllowsChildren() {
            return true;
        }
    }

    /**
     * A leaf whose user object is the event's descriptor.
     */
    private static class EventNode extends DefaultMutableTreeNode {
        public EventNode(EventDescriptor desc) {
            super(desc);
        }

        @Override
        public boolean getAllowsChildren() {
            return false;
        }

        public EventDescriptor getEventDescriptor() {
            return (EventDescriptor) getUserObject();
        }

        public String getId() {
            return getEventDescriptor().getId();
        }
    }

    private class Renderer extends PanelBasedTreeCellRenderer {

        private final VectorIcon folderIcon = VectorIcons.get("tree-folder-open");
        private final VectorIcon scriptIcon = VectorIcons.get("script");
        /**
         * Index 0 marks an overridden event, 1 a non-overridden event on a selected row, 2 one on
         * an unselected row; each is wrapped in a 4-pixel SpacerIcon.
         */
        private final List<Icon> overrideIcons = List.of(
            new SpacerIcon(OverrideControl.OVERRIDE_ICON, 4),
            new SpacerIcon(OverrideControl.NON_OVERRIDE_ICON_SELECTED, 4),
            new SpacerIcon(OverrideControl.NON_OVERRIDE_ICON, 4)
        );
        private final String overrideTooltip = i18n("TagEditor.OverrideControl.Tooltip");

        Font boldFont = new Font("Dialog", Font.BOLD, 12);
        Font normalFont = new Font("Dialog", Font.PLAIN, 12);

        Renderer() {
            setLayout(new FlowLayout(FlowLayout.LEADING, 0, 2));
        }

        @Override
        public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {

            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            Font font = normalFont;
            Color color = IgnitionLookAndFeel.Colors.Base900;

            // Icons on a selected row use the light color to stay visible against the selection.
            Color iconColor = sel ? IgnitionLookAndFeel.Colors.Base100 : IgnitionLookAndFeel.Colors.IconDefault;

            if (value instanceof CategoryNode) {
                addIcon(folderIcon.setColor(iconColor));
            } else if (value instanceof EventNode) {
                EventNode evtNode = (EventNode) value;
                EventDescriptor desc = evtNode.getEventDescriptor();
                addIcon(scriptIcon.setColor(iconColor));
                setText(i18n(baseEvent + desc.getId() + ".Name"));

                if (eventScripts != null) {
                    String id = evtNode.getId();
                    boolean overridden = eventScripts.isOverridden(id);

                    // The override icon is added after the script icon and so ends up to its left,
                    // because addIcon inserts at the front.
                    if (eventScripts.isInherited(id)) {
                        Icon overrideIcon;
                        if (overridden) {
                            overrideIcon = overrideIcons.get(0);
                        } else {
                            overrideIcon = sel ? overrideIcons.get(1) : overrideIcons.get(2);
                        }
                        addIcon(overrideIcon, overrideTooltip);
                    }

                    // Events with a script are bold; disabled ones are gray, local or overridden
                    // ones use the primary color, and inherited non-overridden ones keep the base
                    // color.
                    if (eventScripts.contains(id)) {
                        font = boldFont;
                        if (!eventScripts.isEventEnabled(id)) {
                            color = Color.GRAY;
                        } else if (!eventScripts.isInherited(id) || overridden) {
                            color = IgnitionLookAndFeel.Colors.Primary;
                        }
                    }
                }
            }

            // Selection overrides the computed text color.
            label.setForeground(sel ? IgnitionLookAndFeel.Colors.Base100 : color);
            setFont(font);

            return this;
        }

        @Override
        protected void addIcon(Icon icon, String tooltip) {
            // The strut and then the label are both inserted at index 0, leaving the label before
            // its strut; each icon adds two components, which removeAllIcons depends on.
            add(Box.createHorizontalStrut(4), 0);

            JLabel iconLabel = new JLabel(icon);
            iconLabel.setToolTipText(tooltip);
            add(iconLabel, 0);

            iconCount++;
        }

        /**
         * Removes two leading components per icon to undo addIcon, then resets the count.
         */
        protected void removeAllIcons() {
            for (int i = 0; i < iconCount; i++) {
                remove(0);
                remove(0);
            }
            iconCount = 0;
        }
    }

    /**
     * Saves the open script when the user changes the Enabled flag.
     */
    private class EnabledCheckbox extends JCheckBox {
        private boolean paused;

        private EnabledCheckbox() {
            super(i18n("TagEditor.Words.Enabled"));
            // Ignored while paused, so update can set the box without saving.
            addActionListener(e -> { if (!paused) {saveCurrent();} }); // prevent implicit updates
        }

        private void update(boolean selected) {
            try {
                paused = true;
                setSelected(selected);
            } finally {
                paused = false;
            }
        }
    }

    /**
     * Shown only while an inherited tag has this property locally extended; unchecking it removes
     * the property from the target and re-initializes the editor with the inherited scripts.
     */
    private class RemoveOverridesButton extends OverrideControl {
        private Property<?> prop;
        private boolean paused;

        private RemoveOverridesButton() {
            setToolTipText(i18n("TagEditor.RemoveOverrides.Tooltip"));
            setFocusPainted(false);
            addActionListener(e -> {
                // Acts only on a user click that clears the selection, not during update.
                if (!paused && !isSelected()) {
                    target.getTarget().remove(prop);
                    initialize(target, prop);
                }
            });
        }

        /**
         * Stores the property for the removal action, then refreshes visibility.
         */
        private void update(Property<?> prop) {
            this.prop = prop;
            update();
        }

        private void update() {
            try {
                paused = true;
                // The same condition drives both visibility and selection, so a shown button is
                // always checked until clicked.
                boolean present = target != null && target.isInherited() && target.getTarget().isExtended(prop);
                setVisible(present);
                setSelected(present);
            } finally {
                paused = false;
            }
        }
    }

}
