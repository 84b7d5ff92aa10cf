/*
 * Edits a tag's event scripts in Swing: a tree lists each known event grouped by category, and
 * selecting an event loads its script into a code editor with an enabled checkbox above it.
 * initialize binds the editor to a controller and property, loads that property's TagEventScripts
 * (or a fresh empty set), rebuilds the tree and swaps the tag-reference picker depending on
 * whether the controller supplies a tag tree model. Editor text reaches the shared eventScripts
 * through saveCurrent, which runs when the selection changes, the checkbox is clicked or a tag
 * reference is picked; commit then writes that object back to the controller's target. For
 * inherited tags, per-event override icons and a remove-overrides button decide which scripts can
 * be edited.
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

public class EventScriptEditor extends CustomPropertyEditor<TagEditController> {

    /**
     * Bundle key prefixes: categoryKey plus a category gives the tree folder label, baseEvent plus
     * an event id plus ".Name" or ".Desc" gives its title and description, and baseEventObject
     * plus a parameter name (plus ".Type") describes each event parameter.
     */
    private static final String categoryKey = "sqltags.tagevents.categories.";
    private static final String baseEventObject = "sqltags.tagevents.eventobject.";
    private static final String baseEvent = "sqltags.tagevents.";

    /**
     * Supplies the edited tag's own path (its parent path plus its Name property) to the reference
     * picker, and saves the current script whenever a reference is selected.
     */
    private final TagTreeReferenceSelectionListener selectionListener;

    private final DesignerContext context;
    private JTree tree;
    private JLabel title;
    private EnabledCheckbox eventEnabled;
    private RemoveOverridesButton anyOverridesButton;

    protected ExtensionFunctionPanel editor;
    /**
     * Descriptor of the event shown in the editor; null while no event row is selected, in which
     * case the editor is hidden.
     */
    private CommonTagScripts.EventDescriptor currentEvent;
    /**
     * Scripts being edited, taken from the target in initialize or a new empty
     * BasicTagEventScripts; saveCurrent and toggleOverride change it in place.
     */
    protected TagEventScripts eventScripts;
    /**
     * True when initialize found no scripts; commit then writes back only if at least one script
     * was added.
     */
    protected boolean newScript = false;

    private TagReferenceAction tagRef;
    protected JPanel treePanel;

    private TagEditController target;
    /**
     * Last selected tree node; saveCurrent reloads it so the row's bold and colour reflect the
     * saved script.
     */
    private Object lastNode;

    /**
     * createContentPanel must run first because the transfer handler below is installed on the
     * editor it creates.
     */
    public EventScriptEditor(DesignerContext context) {
        this.context = context;
        setLayout(new BorderLayout());
        createContentPanel();

        selectionListener = new TagTreeReferenceSelectionListener(() -> {
            if (target == null) {
                return null;
            } else {
                return target.getParentPath().getChildPath(
                    (String) target.getTarget().getOrDefault(WellKnownTagProps.Name)
                );
            }
        }) {
            @Override
            public void onSelect() {
                saveCurrent();
            }
        };

        // Turns a dropped tag path into an event-script reference at the caret; every other drop
        // falls back to normal text handling.
        editor.getEditor().setTransferHandler(new RTATextTransferHandler() {
            @Override
            public boolean importData(TransferHandler.TransferSupport support) {
                if (support.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST)) {
                    try {
                        NodeListTransferable.ListOfTagPath paths = (NodeListTransferable.ListOfTagPath) support
                            .getTransferable().getTransferData(NodeListTransferable.FLAVOR_PATH_LIST);

                        // Exactly one path is accepted; a multi-tag drop is rejected instead of
                        // inserting only some references.
                        if (paths.size() != 1) {
                            return false;
                        }

                        TagPath path = paths.get(0);
                        // A path without a source gets the default tag provider's name before it
                        // is made relative to the tag's parent path.
                        if (path.getSource().isEmpty()) {
                            path = new SourceAlteredTagPath(path, context.getDefaultTagProviderName());
                        }
                        TagPath relative = TagPathParser.relativize(path, target.getParentPath());
                        // Replaces any selected text with the relative path formatted in the
                        // event-script reference style.
                        editor.getEditor()
                            .setSelectedText(TagReferenceAction.ReferenceStyle.EventScript.format(relative.toStringFull()));
                        return true;
                    } catch (UnsupportedFlavorException | IOException e) {
                        return false;
                    }
                }

                return super.importData(support);
            }

            @Override
            public boolean canImport(TransferHandler.TransferSupport support) {
                // Tag paths are accepted only while the editor is enabled, so inherited,
                // non-overridden scripts cannot be changed by dragging.
                return (editor.getEditor().isEnabled() && support.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST))
                    || super.canImport(support);
            }
        });

    }


    /**
     * Rebinds the editor to a tag; eventScripts must be set before refreshEventTree, which checks
     * it for the legacy event.
     */
    @Override
    public void initialize(TagEditController controller, Property p) {
        target = controller;
        // Clearing currentEvent first means the selection resets below reach setCurrentEvent
        // without saving the previous tag's editor text into the newly loaded scripts.
        currentEvent = null;
        lastNode = null;

        eventScripts = (controller != null) ? ((TagEventScripts) controller.getTarget().getOrDefault(p)) : null;
        if (eventScripts == null) {
            eventScripts = new BasicTagEventScripts();
        }

        newScript = eventScripts.getCount() == 0;

        // Records the property so the remove-overrides button can check and remove it later.
        anyOverridesButton.update(p);

        refreshEventTree();

        tree.setSelectionPath(null);
        // Refresh if we're reusing this component
        tree.setModel(tree.getModel());
        ToolTipManager.sharedInstance().registerComponent(tree);

        TagSelectionComponent selectionComponent = tagRef.getSelectionComponent();

        // A tag tree model in the controller's context selects the tabbed picker; without one the
        // gateway tags tree is used, and a picker of the right kind is kept.
        DefaultTreeModel model = (controller == null) ? null : (DefaultTreeModel) controller.getContextProperties()
            .get(TagEditController.TAG_TREE_MODEL);

        if (model != null && !(selectionComponent instanceof TagSelectionTreePanel.TSTabbedPanel)) {
            selectionComponent = TagSelectionTreePanel.tabbedPanel(context);
        } else if (model == null && selectionComponent instanceof TagSelectionTreePanel.TSTabbedPanel) {
            selectionComponent = TagSelectionTreePanel.gatewayTagsTree(context);
        }

        UtilsKt.resetModel(selectionComponent);

        // Listening to the chosen component makes each picked reference save the current script
        // first.
        selectionListener.listenTo(selectionComponent);

        tagRef.setSelectionComponent(selectionComponent);

        updateTagsPanelRoot(context, model, selectionComponent);

        // With no event selected, this disables the editor, the checkbox and the reference action.
        refreshEnabledState();
    }

    /**
     * Shows the number of scripts through a bundle message, e.g. 3 stored scripts passes 3; a
     * missing property counts as 0.
     */
    @Override
    public String getDisplayValue(TagEditController controller, Property p) {
        TagEventScripts s = (TagEventScripts) controller.getTarget().getOrDefault(p);
        int cnt = (s == null) ? 0 : s.getCount();
        return BundleUtil.i18n("TagEditor.TagEvents.Display", cnt);
    }

    /**
     * Builds the layout: event tree on the left with the remove-overrides button in its header,
     * and on the right the code pane whose column header holds the event title and enabled
     * checkbox.
     */
    protected void createContentPanel() {
        tree = new NestedTooltipAwareJTree();
        tree.setCellRenderer(new Renderer());
        tree.setBorder(BorderFactory.createEmptyBorder(8, 4, 0, 0));
        tree.setRowHeight(24);

        // The editor stays disabled until an event is selected and refreshEnabledState allows
        // editing.
        editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
        editor.setUIState(new ExtensionFunctionPanel.UIState(true, false));
        editor.setEnabled(false);

        eventEnabled = new EnabledCheckbox();
        Font plainFont = new Font("Dialog", Font.PLAIN, 12);
        eventEnabled.setFont(plainFont);
        eventEnabled.setEnabled(false);

        anyOverridesButton = new RemoveOverridesButton();

        // The reference action inserts tag references into the script text; its path provider
        // returns the path of a model or configuration target and null otherwise, and references
        // from other sources are allowed.
        tagRef = new TagReferenceAction(
            TextlikeComponent.of(editor.getEditor()),
            new RelativePathProvider() {
                @Override
                public boolean restrictToSameSource() {
                    return false;
                }

                @Override
                public TagPath getTagPath() {
                    if (target == null) {
                        return null;
                    } else if (target.getTarget() instanceof TagConfigurationModel) {
                        return ((TagConfigurationModel) target.getTarget()).getPath();
                    } else if (target.getTarget() instanceof TagConfiguration) {
                        return ((TagConfiguration) target.getTarget()).getPath();
                    } else {
                        return null;
                    }
                }
            },
            () -> TagSelectionTreePanel.gatewayTagsTree(context)
        ).setStyle(TagReferenceAction.ReferenceStyle.EventScript);
        tagRef.setEnabled(false);

        title = TagDialogHeader.Factory.plain();

        JPanel titlePanel = new JPanel(new MigLayout("ins 0"));
        titlePanel.add(title);
        titlePanel.add(eventEnabled, "pushx, alignx right");

        editor.getToolbar().addAction(tagRef);

        JScrollPane codePane = new JScrollPane(editor);
        codePane.setBorder(null);
        codePane.setColumnHeaderView(titlePanel);

        treePanel = new JPanel(new MigLayout("ins 0, gap 0, fill, nogrid"));
        TagDialogHeader header = TagDialogHeader.Factory.plain(BundleUtil.i18n("TagEditor.TagEvents.Tree.Header"));
        treePanel.add(header);
        treePanel.add(anyOverridesButton, "gapleft 8, wrap");

        treePanel.add(new JScrollPane(tree), "push, grow");

        JPanel treeSplit = new JPanel(new MigLayout("ins 0", "[]8[]", "[fill]"));
        // The tree column is fixed to the smaller of 200 pixels or 34% of the width.
        treeSplit.add(treePanel, "w min(200, 34%)!, h 100");
        treeSplit.add(codePane, "push, grow");

        add(treeSplit, BorderLayout.CENTER);

        // With the root hidden, categories become the top-level rows.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // Category rows yield a null descriptor, which hides the editor; lastNode is updated after
        // setCurrentEvent so the save there reloads the node being left.
        tree.addTreeSelectionListener(e -> {
            TreePath leadPath = e.getNewLeadSelectionPath();
            CommonTagScripts.EventDescriptor newED = null;

            if (leadPath != null && leadPath.getLastPathComponent() instanceof EventNode) {
                newED = (CommonTagScripts.EventDescriptor) ((EventNode) leadPath.getLastPathComponent()).getUserObject();
            }

            setCurrentEvent(newED);
            lastNode = leadPath == null ? null : leadPath.getLastPathComponent();
        });

        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only a left press on the icon toggles the override.
                if (e.getButton() == MouseEvent.BUTTON1 && onOverrideIcon(e.getPoint())) {
                    toggleOverride();
                }
            }
        });
    }

    /**
     * Notifies the subclass hook, then rechecks whether the remove-overrides button should show.
     */
    private void modified() {
        onModify();
        anyOverridesButton.update();
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    protected void onModify() {
    }

    /**
     * Hit-tests the override icon, which only inherited events draw. The horizontal band runs from
     * 16 pixels left of the cell's left inset to 24 pixels right of it: with a row at x 40 and
     * inset 0, x from 24 to 64 counts.
     */
    private boolean onOverrideIcon(Point p) {
        TreePath path = tree.getPathForLocation(p.x, p.y);
        int row = tree.getRowForLocation(p.x, p.y);

        if (path == null || row == -1 || eventScripts == null) {
            return false;
        }

        if (path.getLastPathComponent() instanceof EventNode) {
            EventNode eventNode = (EventNode) path.getLastPathComponent();
            String id = eventNode.getId();
            if (!eventScripts.isInherited(id)) {
                return false;
            }

            Renderer renderer = (Renderer) tree.getCellRenderer();
            Insets insets = renderer.getInsets();

            Rectangle cellBounds = tree.getRowBounds(row);

            int iconX = cellBounds.x + insets.left;
            int iconWidth = (16);

            boolean insideY = cellBounds.y + insets.top <= p.y && p.y <= cellBounds.y + cellBounds.height - insets.bottom;
            boolean insideX = (iconX - iconWidth <= p.x && p.x <= cellBounds.x + insets.left + iconWidth + 8);

            if (insideX && insideY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups every event in ALL_EVENTS under a folder per localized category label, creating
     * folders in order of first appearance.
     */
    protected void refreshEventTree() {
        DefaultMutableTreeNode top = new DefaultMutableTreeNode("Top");

        Map<String, DefaultMutableTreeNode> categories = new HashMap<>();
        CommonTagScripts.EventDescriptor[] evts = CommonTagScripts.ALL_EVENTS;
        for (CommonTagScripts.EventDescriptor ed : evts) {
            String cStr = BundleUtil.i18n(categoryKey + ed.getCategory());
            DefaultMutableTreeNode cat = categories.get(cStr);
            if (cat == null) {
                cat = new CategoryNode(cStr);
                top.add(cat);
                categories.put(cStr, cat);
            }
            cat.add(new EventNode(ed));
        }

        // The legacy value-change event is listed, in its own "other" folder, only when the
        // scripts already hold it.
        if (eventScripts != null && eventScripts.contains(CommonTagScripts.LEGACY_VALUE_CHANGE.getId())) {
            String cStr = BundleUtil.i18n(categoryKey + "other");
            DefaultMutableTreeNode cat = new CategoryNode(cStr);
            top.add(cat);
            categories.put(cStr, cat);
            cat.add(new EventNode(CommonTagScripts.LEGACY_VALUE_CHANGE));
        }

        // Asking allowsChildren makes categories render as folders and events as leaves, whatever
        // their child count.
        tree.setModel(new DefaultTreeModel(top, true));
        // getRowCount is read on each pass, so rows revealed by expanding are expanded too.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Flushes the open editor first, so the last edit is kept, and returns true only when the
     * value is written to the target.
     */
    @Override
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    public boolean commit(TagEditController controller, Property pr) throws Exception {
        if (eventScripts != null) {
            saveCurrent();
            // For example, a tag with no scripts where nothing was typed still has a count of 0,
            // so nothing is written and false is returned.
            if (!newScript || eventScripts.getCount() > 0) {       // Only create on change if not new or scripts were added
                controller.getTarget().set(new PropertyValue(pr, eventScripts));
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the editor text back when it differs from the stored text (unless both are blank) or
     * when the checkbox differs from the stored enabled flag; the shown "\t" placeholder counts as
     * blank.
     */
    protected void saveCurrent() {
        if (eventScripts != null && currentEvent != null) {
            String eid = currentEvent.getId();

            String newText = editor.getUserScript();

            String oldText = eventScripts.contains(eid) ? eventScripts.get(eid) : null;

            if (!(StringUtils.isBlank(newText) && StringUtils.isBlank(oldText))
                && !StringUtils.equals(newText, oldText)
                || (eventEnabled.isSelected() != eventScripts.isEventEnabled(eid))) {
                // Blank text deletes the script: old "print 1" and new "" removes the event
                // entirely, along with its enabled setting.
                if (StringUtils.isBlank(newText)) {
                    eventScripts.remove(eid);
                } else {
                    eventScripts.set(eid, newText);
                    eventScripts.setEventEnabled(eid, eventEnabled.isSelected());
                }
                modified();

                if (lastNode instanceof EventNode) {
                    ((DefaultTreeModel) tree.getModel()).reload((EventNode) lastNode);
                }
            }
        }
    }

    /**
     * Saves the previous event only when moving to a different event or to none; re-selecting the
     * same id reloads the editor without saving.
     */
    protected void setCurrentEvent(CommonTagScripts.EventDescriptor eventDescriptor) {
        if (currentEvent != null && (eventDescriptor == null || !currentEvent.getId().equals(eventDescriptor.getId()))) {
            saveCurrent();
        }
        currentEvent = eventDescriptor;

        if (eventScripts != null && currentEvent != null) {
            editor.setVisible(true);

            String id = eventDescriptor.getId();
            title.setText(BundleUtil.i18n(baseEvent + eventDescriptor.getId() + ".Name"));
            editor.setDescriptor(buildFunctionHeader(eventDescriptor));

            String script = eventScripts.get(id);
            // A missing or blank script shows as a single tab, which saveCurrent treats as blank.
            editor.setUserScript((String) StringUtils.defaultIfBlank(script, "\t"));

            // Events without a script show as enabled, so a new script starts enabled.
            eventEnabled.update(!eventScripts.contains(id) || eventScripts.isEventEnabled(id));
        } else {
            title.setText("");
            editor.setDescriptor(null);
            editor.setVisible(false);

            eventEnabled.update(false);
        }

        refreshEnabledState();
    }

    /**
     * Each parameter's type is looked up under ".Type"; when the bundle returns null the parameter
     * is added without a type.
     */
    protected ExtensionFunctionDescriptor buildFunctionHeader(CommonTagScripts.EventDescriptor desc) {
        ExtensionFunctionDescriptor.Builder hb = new ExtensionFunctionDescriptor.Builder(desc.getId());
        hb.description(BundleUtil.i18n(baseEvent + desc.getId() + ".Desc"));
        for (String p : desc.getParams()) {
            String paramType = BundleUtil.get().getString(baseEventObject + p + ".Type");
            TypeDescriptor type = null;
            if (paramType != null) {
                type = TypeDescriptor.of(paramType);
            }
            hb.param(p, BundleUtil.i18n(baseEventObject + p), type);
        }
        return hb.build();
    }


    /**
     * For an inherited event: an overridden one loses its local script and reverts to the
     * inherited one, otherwise the inherited text is stored locally as an override. Re-setting the
     * same event reloads the editor and enabled states without saving.
     */
    protected void toggleOverride() {
        if (eventScripts != null && currentEvent != null) {
            String id = currentEvent.getId();
            if (eventScripts.isInherited(id)) {
                if (eventScripts.isOverridden(id)) {
                    eventScripts.remove(id);
                } else {
                    eventScripts.set(id, eventScripts.get(id));
                }

                modified();
            }
        }
        setCurrentEvent(currentEvent); // Update the button states
        tree.repaint();
    }

    /**
     * On an inherited tag, an inherited event is editable only while overridden; any other
     * selected event is editable, and with no selection nothing is.
     */
    protected void refreshEnabledState() {
        boolean overrideVisible = target != null && target.isInherited() && currentEvent != null && eventScripts != null && eventScripts.isInherited(
            currentEvent.getId());
        boolean overridden = overrideVisible && eventScripts != null && currentEvent != null && eventScripts.isOverridden(
            currentEvent.getId());

        if (overrideVisible) {
            editor.setEnabled(overridden);
            eventEnabled.setEnabled(overridden);
            tagRef.setEnabled(overridden);
        } else {
            boolean en = eventScripts != null && currentEvent != null;
            editor.setEnabled(en);
            tagRef.setEnabled(en);
            eventEnabled.setEnabled(en);
        }
    }

    /**
     * Always allows children so an empty category still renders as a folder.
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
     * Never allows children, so each event renders as a leaf; its user object is the event
     * descriptor.
     */
    private static class EventNode extends DefaultMutableTreeNode {

        public EventNode(CommonTagScripts.EventDescriptor desc) {
            super(desc);
        }

        @Override
        public boolean getAllowsChildren() {
            return false;
        }

        public CommonTagScripts.EventDescriptor getEventDescriptor() {
            return (CommonTagScripts.EventDescriptor) getUserObject();
        }

        public String getId() {
            CommonTagScripts.EventDescriptor ed = getEventDescriptor();
            return ed.getId();
        }
    }

    /**
     * Draws each row with a folder or script icon; inherited events also get an override icon, and
     * styling shows whether a script exists.
     */
    private class Renderer extends PanelBasedTreeCellRenderer {

        private final VectorIcon folderIcon = VectorIcons.get("tree-folder-open");
        private final VectorIcon scriptIcon = VectorIcons.get("script");
        /**
         * Index 0 marks an overridden event, 1 a non-overridden one on a selected row, 2 a
         * non-overridden one otherwise.
         */
        private final List<Icon> overrideIcons = List
            .of(new SpacerIcon(OverrideControl.OVERRIDE_ICON, 4),
                new SpacerIcon(OverrideControl.NON_OVERRIDE_ICON_SELECTED, 4),
                new SpacerIcon(OverrideControl.NON_OVERRIDE_ICON, 4));
        private final String overrideTooltip = BundleUtil.i18n("TagEditor.OverrideControl.Tooltip");

        Font boldFont = new Font("Dialog", Font.BOLD, 12);
        Font normalFont = new Font("Dialog", Font.PLAIN, 12);

        Renderer() {
            setLayout(new FlowLayout(FlowLayout.LEADING, 0, 2));
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {

            super.getTreeCellRendererComponent(
                tree, value, sel, expanded, leaf, row, hasFocus);

            Font font = normalFont;
            Color clr = IgnitionLookAndFeel.Colors.Base900;
            Icon icon;
            Color iconColor = sel ? IgnitionLookAndFeel.Colors.Base100 : IgnitionLookAndFeel.Colors.IconDefault;

            if (value instanceof CategoryNode) {
                // addIcon prepends, so an override icon added after the script icon appears to its
                // left, next to the cell's left inset.
                addIcon(folderIcon.setColor(iconColor));
            } else if (value instanceof EventNode) {
                EventNode evtNode = (EventNode) value;
                CommonTagScripts.EventDescriptor desc = evtNode.getEventDescriptor();
                addIcon(scriptIcon.setColor(iconColor));
                setText(BundleUtil.i18n(baseEvent + desc.getId() + ".Name"));

                if (eventScripts != null) {
                    String id = evtNode.getId();
                    boolean overridden = eventScripts.isOverridden(id);

                    if (eventScripts.isInherited(id)) {
                        if (overridden) {
                            icon = overrideIcons.get(0);
                        } else {
                            icon = sel ? overrideIcons.get(1) : overrideIcons.get(2);
                        }
                        addIcon(icon, overrideTooltip);
                    }

                    // Events with a script are bold: grey when disabled, primary colour when local
                    // or overridden, default colour when purely inherited; selected rows always
                    // use Base100.
                    if (eventScripts.contains(id)) {
                        font = boldFont;
                        if (!eventScripts.isEventEnabled(id)) {
                            clr = Color.GRAY;
                        } else if (!eventScripts.isInherited(id) || overridden) {
                            clr = IgnitionLookAndFeel.Colors.Primary;
                        }
                    }
                }
            }

            label.setForeground(sel ? IgnitionLookAndFeel.Colors.Base100 : clr);
            setFont(font);

            return this;
        }

        /**
         * Each icon is inserted at index 0 together with a 4-pixel strut, so one icon adds two
         * components.
         */
        @Override
        protected void addIcon(Icon icon, String tooltip) {
            add(Box.createHorizontalStrut(4), 0);
            JLabel lbl = new JLabel(icon);
            lbl.setToolTipText(tooltip);
            add(lbl, 0);
            iconCount++;
        }

        /**
         * Removes two leading components per counted icon, matching what addIcon inserted.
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
     * User clicks save the current script; update sets the state from code with paused raised so
     * no save runs.
     */
    private class EnabledCheckbox extends JCheckBox {
        private boolean paused;

        private EnabledCheckbox() {
            super(BundleUtil.i18n("TagEditor.Words.Enabled"));
            addActionListener(e -> {
                if (!paused) {
                    saveCurrent();
                }
            });
        }

        private void update(boolean selected) {
            paused = true;
            setSelected(selected);
            paused = false;
        }
    }

    /**
     * Shown, and selected, only when an inherited tag has its own value for the property; clicking
     * it to deselect removes that value and reloads the editor from the target, dropping local
     * script changes.
     */
    private class RemoveOverridesButton extends OverrideControl {
        private Property<?> prop;
        private boolean paused;

        private RemoveOverridesButton() {
            setToolTipText(BundleUtil.i18n("TagEditor.RemoveOverrides.Tooltip"));
            setFocusPainted(false);

            addActionListener(e -> {
                if (!paused && !isSelected()) {
                    target.getTarget().remove(prop);
                    initialize(target, prop);
                }
            });
        }

        private void update(Property<?> prop) {
            this.prop = prop;
            update();
        }

        private void update() {
            // paused keeps the action listener from acting while visibility and selection are set
            // from code.
            paused = true;
            boolean present = target != null && target.isInherited() && target.getTarget()
                .isExtended(prop);
            setVisible(present);
            setSelected(present);
            paused = false;
        }
    }
}
