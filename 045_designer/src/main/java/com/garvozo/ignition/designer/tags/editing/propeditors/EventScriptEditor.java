/*
 * Provides the property editor for a tag's event scripts: a tree of every known event grouped by
 * localized category, beside a code editor for the selected event. initialize loads the tag's
 * script collection (or an empty one) into the shared eventScripts field and rebuilds the tree.
 * Selecting a tree node calls setCurrentEvent, which first saves the previous event's text and
 * enabled flag back into that collection, then loads the new event wrapped in a generated function
 * header. commit saves the shown event and writes the whole collection to the controller's target.
 * For inherited configurations an override checkbox decides whether an inherited event can be
 * edited, and script hints are fetched from the gateway on a background worker.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyConfigurationController;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.scripteditor.component.ExtensionCodeEditor;
import com.garvozo.ignition.designer.scripteditor.component.ScriptIntelliHints;
import com.garvozo.ignition.designer.sqltags.editor.editors.OverrideControl;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

public class EventScriptEditor extends CustomPropertyEditor<TagEditController> {
    /**
     * Resource-bundle key prefixes; an event id, category or parameter name is appended, e.g.
     * baseEvent + id + ".Name" gives an event's display name.
     */
    private static final String categoryKey = "sqltags.tagevents.categories.";
    private static final String baseEventObject = "sqltags.tagevents.eventobject.";
    private static final String baseEvent = "sqltags.tagevents.";

    private DesignerContext context;
    private JTree tree;
    private JLabel title;
    private JCheckBox eventEnabled;
    private ExtensionCodeEditor editor;
    /**
     * Event shown in the editor, or null when nothing or only a category is selected; saveCurrent
     * writes the editor contents under this event's id.
     */
    private CommonTagScripts.EventDescriptor currentEvent;
    /**
     * Working collection that is edited in place while the dialog is open; initialize replaces a
     * missing value with an empty collection, so it is non-null after initialize.
     */
    private TagEventScripts eventScripts;
    /**
     * True when the collection held no scripts on load; commit uses it so an untouched empty
     * collection is not written to the tag.
     */
    private boolean newScript = false;
    private OverrideControl overrideToggle;
    private TagReferenceAction tagRef;

    /**
     * Controller given to initialize; supplies the inheritance state and the edited tag's path,
     * and is null before initialize or when initialize receives null.
     */
    private PropertyConfigurationController target;

    /**
     * Builds the Swing components once; initialize loads a property into them afterwards and may
     * be called again for another property.
     */
    public EventScriptEditor(DesignerContext context) {
        this.context = context;
        setLayout(new BorderLayout());
        createContentPanel();
    }

    @Override
    public void initialize(TagEditController controller, Property p) {
        this.target = controller;
        // Cleared before the tree is rebuilt because replacing the model clears the selection and
        // fires the selection listener; with currentEvent null, setCurrentEvent skips saveCurrent,
        // so the previous event's editor text is not written into the newly loaded collection.
        currentEvent = null;
        eventScripts = controller == null ? null : (TagEventScripts) controller.getTarget().getOrDefault(p);
        if (eventScripts == null)
            eventScripts = new BasicTagEventScripts();
        // An empty collection counts as new whether it came from the tag or was created above.
        newScript = eventScripts.getCount() == 0;

        // Rebuilt on every initialize because the legacy "other" category depends on the loaded
        // collection.
        refreshEventTree();
        tree.setSelectionPath(null);
        tree.setModel(tree.getModel());

        // With no current event the override toggle is hidden and the editor, checkbox and
        // tag-reference action are disabled.
        refreshEnabledState();

        maybeLoadHints();
    }

    @Override
    public String getDisplayValue(TagEditController controller, Property p) {
        // A missing value counts as zero, so an unset property displays "0 event scripts".
        TagEventScripts scripts = (TagEventScripts) controller.getTarget().getOrDefault(p);
        int cnt = scripts == null ? 0 : scripts.getCount();
        return String.format("%d event scripts", cnt);
    }

    protected void createContentPanel() {
        tree = new JTree();
        tree.setCellRenderer(new Renderer());
        editor = new ExtensionCodeEditor(context);
        // Starts disabled; refreshEnabledState enables it once an event is selected.
        editor.setEnabled(false);
        editor.getEditor().getDocument().addDocumentListener(new DocumentListener() {
            protected void possibleChange() {
                // Does nothing right now
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                possibleChange();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                possibleChange();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                possibleChange();
            }
        });

        JPanel codePanel = new JPanel(new BorderLayout());
        JPanel titlePanel = new JPanel(new MigLayout("ins 2"));
        title = new JLabel();
        title.setFont(new Font("Dialog", Font.BOLD, 14));
        eventEnabled = new JCheckBox(BundleUtil.i18n("TagEditor.Words.Enabled"));
        eventEnabled.setEnabled(false);
        overrideToggle = new OverrideControl();
        overrideToggle.setText(BundleUtil.i18n("TagEditor.Words.Overridden"));
        overrideToggle.setVisible(false);
        overrideToggle.setEnabled(false);
        // Any change of the override checkbox, including programmatic setSelected calls, runs
        // toggleOverride.
        overrideToggle.addItemListener(e -> toggleOverride());
        titlePanel.add(title, "growx, pushx");
        titlePanel.add(eventEnabled);
        // MigLayout hidemode 3 makes the hidden override checkbox take no space in the title row.
        titlePanel.add(overrideToggle, "hidemode 3");

        DefaultToolBar codeBar = new DefaultToolBar(SwingConstants.VERTICAL);
        // tag references are resolved relative to the path of the tag being edited
        tagRef = new TagReferenceAction(TextlikeComponent.of(editor.getEditor()),
                new RelativePathProvider() {
                    @Override
                    public boolean restrictToSameSource() {
                        return false;
                    }
                    @Override
                    public TagPath getTagPath() {
                        // Without a target there is no base path, so references cannot be made
                        // relative.
                        return target == null ? 
                            null :
                            ((TagConfigurationModel) target.getTarget()).getPath();
                    }
                },
                () -> TagSelectionTreePanel.gatewayTagsTree(context)
            ).setStyle(TagReferenceAction.ReferenceStyle.EventScript);
        // Disabled until an event is selected, like the editor.
        tagRef.setEnabled(false);
        codeBar.add(tagRef);

        codePanel.add(titlePanel, BorderLayout.NORTH);
        codePanel.add(editor, BorderLayout.CENTER);
        codePanel.add(codeBar, BorderLayout.EAST);

        JSplitPane treeSplit = new JSplitPane();
        treeSplit.setLeftComponent(new JScrollPane(tree));
        treeSplit.setRightComponent(codePanel);
        add(treeSplit, BorderLayout.CENTER);

        tree.setRootVisible(false);
        tree.setShowsRootHandles(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Only an EventNode yields a descriptor; choosing a category or clearing the selection
        // passes null, which saves the previous event and blanks the editor.
        tree.addTreeSelectionListener(e -> {
            TreePath leadPath = e.getNewLeadSelectionPath();
            CommonTagScripts.EventDescriptor newED = null;
            if (leadPath != null && leadPath.getLastPathComponent() instanceof EventNode) {
                newED = (CommonTagScripts.EventDescriptor) ((EventNode) leadPath.getLastPathComponent()).getUserObject();
            }
            setCurrentEvent(newED);
        });
    }

    /**
     * Groups ALL_EVENTS by their localized category name in array order; events whose categories
     * localize to the same text share one node, and the first event of each category decides where
     * that category appears.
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

        // for legacy support - if the script collection contains the legacy value change event,
        // add it to an "other" category so we can see it and remove it as necessary
        if (eventScripts != null && eventScripts.contains(CommonTagScripts.LEGACY_VALUE_CHANGE.getId())) {
            String cStr = BundleUtil.i18n(categoryKey + "other");
            DefaultMutableTreeNode cat = new CategoryNode(cStr);
            top.add(cat);
            categories.put(cStr, cat);
            cat.add(new EventNode(CommonTagScripts.LEGACY_VALUE_CHANGE));
        }

        // asksAllowsChildren is true, so the tree uses getAllowsChildren: empty category nodes
        // still show as folders and event nodes always show as leaves.
        tree.setModel(new DefaultTreeModel(top, true));

        // getRowCount is re-read each pass, so rows revealed by expanding a category are also
        // visited; since events are leaves, every category ends up expanded.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    boolean hintsLoaded = false;

    /**
     * Starts the gateway hint request only when a target is set and hintsLoaded is false.
     */
    private void maybeLoadHints() {
        if (target != null && !hintsLoaded) {
            loadGatewayScriptHints.execute();
            hintsLoaded = false;
        }
    }

    @Override
    public boolean commit(TagEditController controller, Property property) throws Exception {
        if (eventScripts != null) {
            saveCurrent();
            // Don't add a new-but-blank event scripts property
            if (!newScript || eventScripts.getCount() > 0) {
                controller.getTarget().set(new PropertyValue<>(property, eventScripts));
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the editor state for currentEvent into the collection, returning early when the text
     * counts as unchanged and the enabled flag matches the stored one. Text counts as unchanged
     * when both texts are blank, they are equal, or the event is inherited and not overridden. A
     * blank script removes the event entirely, so its enabled flag is not kept; otherwise the text
     * and the checkbox state are stored.
     */
    protected void saveCurrent() {
        if (eventScripts != null && currentEvent != null) {
            String eid = currentEvent.getId();
            String newText = editor.getUserScript();
            // An event with no stored script compares as null, so a blank editor against a missing
            // entry counts as unchanged.
            String oldText = eventScripts.contains(eid) ? eventScripts.get(eid) : null;
            if ((overrideToggle.isVisible() && !overrideToggle.isSelected()) ||
                    (StringUtils.isBlank(newText) && StringUtils.isBlank(oldText)) ||
                    StringUtils.equals(newText, oldText)) {
                if (eventEnabled.isSelected() == eventScripts.isEventEnabled(eid)) {
                    return;
                }
            }
            if (StringUtils.isBlank(newText)) {
                eventScripts.remove(eid);
            } else {
                eventScripts.set(eid, newText);
                eventScripts.setEventEnabled(eid, eventEnabled.isSelected());
            }
        }
    }

    protected void setCurrentEvent(CommonTagScripts.EventDescriptor eventDescriptor) {
        // Saves only when moving to a different event or to none; re-selecting the same event, as
        // toggleOverride does, reloads from the collection without saving first.
        if (currentEvent != null && (eventDescriptor == null || !currentEvent.getId().equals(eventDescriptor.getId()))) {
            saveCurrent();
        }
        currentEvent = eventDescriptor;
        if (eventScripts != null && currentEvent != null) {
            String id = eventDescriptor.getId();
            title.setText(BundleUtil.i18n(baseEvent + eventDescriptor.getId() + ".Name"));
            String fullScript = buildFullScriptFor(eventDescriptor, eventScripts.get(id));
            editor.setScript(fullScript);
            // An event without a script shows as enabled by default; an existing one shows its
            // stored flag.
            eventEnabled.setSelected(!eventScripts.contains(id) || eventScripts.isEventEnabled(id));
        } else {
            title.setText("");
            editor.setScript("");
            eventEnabled.setSelected(false);
        }
        refreshEnabledState();
    }

    /**
     * Builds the function header from the event id, its localized description and one localized
     * argument per event parameter, using the stored script as the body; a blank or missing script
     * becomes a single tab so the body is never empty.
     */
    protected String buildFullScriptFor(CommonTagScripts.EventDescriptor desc, String script) {
        ExtensionCodeEditor.FunctionHeaderBuilder hb = ExtensionCodeEditor.headerBuilder();
        hb.name(desc.getId());
        hb.desc(BundleUtil.i18n(baseEvent + desc.getId() + ".Desc"));
        for (String p : desc.getParams()) {
            hb.arg(p, BundleUtil.i18n(baseEventObject + p));
        }

        return hb.defaultImpl(StringUtils.isBlank(script) ? "\t" : script).build();
    }

    /**
     * Turning override on stores the event under its current text in this collection; turning it
     * off removes the local entry. Both happen only while the toggle is shown, and the editor is
     * then reloaded from the collection.
     */
    protected void toggleOverride() {
        boolean override = overrideToggle.isSelected();
        if (overrideToggle.isVisible() && eventScripts != null && currentEvent != null) {
            String id = currentEvent.getId();
            if (override && !eventScripts.isOverridden(id)) {
                eventScripts.set(id, eventScripts.get(id));
            }
            if (!override && eventScripts.isOverridden(id)) {
                eventScripts.remove(id);
            }
        }
        setCurrentEvent(currentEvent);  // refresh the editor
        refreshEnabledState();
    }

    /**
     * The override toggle is shown only when the target is inherited and the selected event is
     * inherited in the collection. While it is shown, editing is allowed only if the event is
     * overridden; otherwise editing is allowed whenever an event is selected.
     */
    protected void refreshEnabledState() {
        boolean overrideVisible = target != null && target.isInherited() &&
                (currentEvent != null &&
                        eventScripts != null && eventScripts.isInherited(currentEvent.getId()));
        boolean overridden = overrideVisible &&
                (eventScripts != null && currentEvent != null && eventScripts.isOverridden(currentEvent.getId()));

        overrideToggle.setVisible(overrideVisible);
        overrideToggle.setEnabled(overrideVisible && currentEvent != null);
        overrideToggle.setSelected(overridden);

        if (overrideVisible) {
            editor.setEnabled(overridden);
            eventEnabled.setEnabled(overridden);
            tagRef.setEnabled(overridden);
        } else {
            boolean en = (eventScripts != null && currentEvent != null);
            editor.setEnabled(en);
            tagRef.setEnabled(en);
            eventEnabled.setEnabled(en);
        }
    }

    /**
     * Category node that always reports it can hold children, so it renders as a folder even when
     * empty.
     */
    private class CategoryNode extends DefaultMutableTreeNode {
        public CategoryNode(String category) {
            super(category);
        }

        @Override
        public boolean getAllowsChildren() {
            return true;
        }
    }

    /**
     * Leaf node carrying an event descriptor as its user object.
     */
    private class EventNode extends DefaultMutableTreeNode {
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
            return getEventDescriptor().getId();
        }
    }

    /**
     * Event nodes with a script are bold: gray when disabled, blue when defined locally or
     * overridden, black when inherited and not overridden. Events without a script and all
     * categories stay plain black.
     */
    private class Renderer extends DefaultTreeCellRenderer {
        Font boldFont = new Font("Dialog", Font.BOLD, 12);
        Font boldItalicFont = new Font("Dialog", Font.BOLD | Font.ITALIC, 12);
        Font normalFont = new Font("Dialog", Font.PLAIN, 12);

        public Renderer() {
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // Called first so selection colors and the default text are set before icon, text,
            // font and color are overridden below.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            Font font = normalFont;
            Color clr = Color.BLACK;
            if (value instanceof CategoryNode) {
                setIcon(VectorIcons.get("tree-folder-open"));
            } else if (value instanceof EventNode) {
                EventNode evtNode = (EventNode) value;
                CommonTagScripts.EventDescriptor desc = evtNode.getEventDescriptor();
                setIcon(VectorIcons.get("execute"));
                setText(BundleUtil.i18n(baseEvent + desc.getId() + ".Name"));
                if (eventScripts != null) {
                    String id = evtNode.getId();
                    if (eventScripts.contains(id)) {
                        font = boldFont;
                        if (!eventScripts.isEventEnabled(id)) {
                            clr = Color.GRAY;
                        } else if (!eventScripts.isInherited(id) || eventScripts.isOverridden(id)) {
                            clr = Color.BLUE;
                        }
                    }
                }
            }
            setForeground(clr);
            setFont(font);
            return this;
        }
    }

    /**
     * Fetches the gateway's script hints off the event-dispatch thread and installs them into the
     * code editor when finished.
     */
    private SwingWorker<Map<String, List<ScriptFunctionHint>>, Void> loadGatewayScriptHints =
            new SwingWorker<Map<String, List<ScriptFunctionHint>>, Void>() {
        @Override
        protected Map<String, List<ScriptFunctionHint>> doInBackground() throws Exception {
            Map<String, List<ScriptFunctionHint>> hintsMap;
            try {
                // The gateway result is taken as the hints map by an unchecked cast; a
                // GatewayException yields an empty map, so done still installs hints, just none.
                hintsMap = (Map) GatewayConnectionManager.getInstance()
                        .getGatewayInterface()
                        .invoke("IntelliHints.getHintsMap");
            } catch (GatewayException e) {
                hintsMap = new HashMap<>();
            }
            return hintsMap;
        }

        // Runs on the event-dispatch thread; get returns the map from doInBackground, and an
        // interruption or a failure inside doInBackground is logged instead of being thrown.
        @Override
        protected void done() {
            try {
                ScriptIntelliHints.install(editor.getEditor(), get());
            } catch (InterruptedException e) {
                LogManager.getLogger(getClass()).warn("Error initializing scripting hints.", e);
            } catch (ExecutionException e) {
                LogManager.getLogger(getClass()).error("Error initializing scripting hints.", e);
            }
        }
    };
}
