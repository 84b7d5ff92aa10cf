/*
 * Provides the tag-editor page for a tag's event scripts: a tree of events grouped by category on
 * the left, and a code editor with Enabled and Overridden checkboxes on the right. init loads the
 * tag's TagEventScripts, rebuilds the tree and clears the selection. Choosing a tree node goes
 * through setCurrentEvent, which first saves the event being left into that shared TagEventScripts
 * object and then loads the new one. commit saves the open event once more and writes the whole
 * object back to the target tag. Script hints come from the designer's script manager for Client
 * tags and are fetched from the gateway in the background for other tags.
 */
package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.ExtensionCodeEditor;
import com.garvozo.ignition.designer.scripteditor.component.ScriptIntelliHints;
import com.garvozo.ignition.designer.tags.editing.OverrideControl;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceSelectionFactory;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

public class TagEventCategory extends AbstractTagEditingCategory {

    /**
     * Prefixes for resource-bundle keys; for example, baseEvent + id + ".Name" gives an event's
     * display name and baseEventObject + param gives the help text for a parameter.
     */
    private final static String categoryKey = "sqltags.tagevents.categories.";
    private final static String baseEventObject = "sqltags.tagevents.eventobject.";
    private final static String baseEvent = "sqltags.tagevents.";
    private DesignerContext context;
    private TagEditController controller;

    private JTree tree;
    private JLabel title;
    private JCheckBox eventEnabled;
    private ExtensionCodeEditor editor;

    /**
     * The event shown in the editor, or null when no event node is selected; saveCurrent writes
     * the editor contents back under this event's id.
     */
    private CommonTagScripts.EventDescriptor currentEvent;
    /**
     * Working copy of the tag's event scripts; edits collect here and reach the tag only in
     * commit.
     */
    private TagEventScripts eventScripts;
    private OverrideControl overrideToggle;
    private TagReferenceSelectionFactory selFactory;
    private TagReferenceAction tagRef;
    /**
     * Tracks which hint set is installed in the editor, so refreshScope reinstalls hints only when
     * a tag of the other kind is opened.
     */
    private boolean clientScoped;

    public TagEventCategory(DesignerContext ctx, TagReferenceSelectionFactory tagReferenceSelectionFactory) {
        super("TagEditor.TagEvents.TileName", VectorIcons.get("tag-events").scaleToSize(32));

        context = ctx;
        selFactory = tagReferenceSelectionFactory;
        setLayout(new BorderLayout());
        add(createBanner("TagEditor.TagEvents.Title"), BorderLayout.NORTH);
        createContentPanel();
    }

    protected void createContentPanel() {
        tree = new JTree();
        tree.setCellRenderer(new Renderer());

        editor = new ExtensionCodeEditor(context);
        // Starting as true means the first non-Client tag triggers the gateway hint load, and a
        // Client tag installs nothing new.
        clientScoped = true;       // in-memory intellihints
        
        // Editing controls start disabled until init and a selection give refreshEnabledState an
        // event and a scripts object to work with.
        editor.setEnabled(false);

        editor.getEditor().getDocument().addDocumentListener(new DocumentListener() {
            protected void possibleChange() {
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
        title.setFont(new Font(Font.DIALOG, Font.BOLD, 14));
        eventEnabled = new JCheckBox(BundleUtil.i18n("TagEditor.Words.Enabled"));
        eventEnabled.setEnabled(false);

        overrideToggle = new OverrideControl();
        overrideToggle.setText(BundleUtil.i18n("TagEditor.Words.Overridden"));
        overrideToggle.setVisible(false);
        overrideToggle.setEnabled(false);
        // Each change of the Overridden checkbox copies the inherited script into the override set
        // or drops it, then reloads the editor.
        overrideToggle.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                toggleOverride();
            }
        });

        titlePanel.add(title, "growx, pushx");
        titlePanel.add(eventEnabled);
        titlePanel.add(overrideToggle, "hidemode 3");

        DefaultToolBar codeBar = new DefaultToolBar(JToolBar.VERTICAL);
        tagRef = new TagReferenceAction(
                TextlikeComponent.of(editor.getEditor()),
                new RelativePathProvider() {
                    @Override
                    public boolean restrictToSameSource() {
                        // Tag references are limited to the same source when there is no target
                        // yet, or when the target's provider meta has flag 2 set.
                        return !hasTarget() || getCurrentTarget().getProviderMeta().isFlagSet(2);
                    }

                    @Override
                    public TagPath getTagPath() {
                        // Relative references are resolved against the path of the tag being
                        // edited.
                        return getCurrentTarget().getPath();
                    }
                },
                () -> TagSelectionTreePanel.fullBrowseTree(context)
        ).setStyle(TagReferenceAction.ReferenceStyle.Expression);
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

        tree.addTreeSelectionListener(new TreeSelectionListener() {

            // A null lead path, or a selected category node, yields a null descriptor, which
            // clears the editor; only an EventNode supplies an event.
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                TreePath leadPath = e.getNewLeadSelectionPath();
                CommonTagScripts.EventDescriptor newED = null;
                if (leadPath != null && leadPath.getLastPathComponent() instanceof TagEventCategory.EventNode) {
                    newED = (CommonTagScripts.EventDescriptor) ((TagEventCategory.EventNode) leadPath.getLastPathComponent()).getUserObject();
                }
                setCurrentEvent(newED);
            }
        });
    }

    /**
     * Rebuilds the tree from scratch, making one CategoryNode for each distinct translated
     * category name, in the order the events first appear, each holding its events as leaf
     * EventNodes.
     */
    protected void refreshEventTree() {
        DefaultMutableTreeNode top = new DefaultMutableTreeNode("Top");
        Map<String, DefaultMutableTreeNode> categories = new HashMap<String, DefaultMutableTreeNode>();
        
        // When a controller exists and its editing flags lack flag 32, only VALUE_EVENTS are
        // listed; with no controller, or with that flag set, ALL_EVENTS are listed.
        CommonTagScripts.EventDescriptor[] evts = (controller != null && !controller.getEditingFlags().hasFlag(32)) 
                ? CommonTagScripts.VALUE_EVENTS 
                : CommonTagScripts.ALL_EVENTS;
        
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

        // Passing true makes the model use getAllowsChildren, so a category is drawn as a folder
        // and each event as a leaf.
        tree.setModel(new DefaultTreeModel(top, true));
        // getRowCount grows as rows are expanded, so this loop also reaches rows revealed by
        // earlier expansions and ends with every category open.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    @Override
    public boolean isRelevantFor(TagEditController tag) {
        return true;
    }

    @Override
    public void init(TagEditController tag) {
        super.init(tag);
        // currentEvent is cleared before the tree is rebuilt; otherwise the selection change
        // caused by the new model would save the old event's editor text into the newly loaded
        // tag's scripts.
        currentEvent = null;
        this.controller = tag;
        // With a null controller, eventScripts stays null, which makes saveCurrent, commit and the
        // editor controls do nothing.
        eventScripts = tag == null ? null : (TagEventScripts) tag.getOrDefault(TagProp.EventScripts);
        refreshEventTree();

        tree.setSelectionPath(null);
        tree.setModel(tree.getModel());

        refreshEnabledState();
        refreshScope(tag);
    }

    /**
     * Switches the editor's hint set when the kind of tag changes: a Client tag installs the
     * designer's own hints at once, while any other tag starts the gateway worker, which installs
     * its hints when it finishes.
     */
    private void refreshScope(@Nullable TagEditController tag) {
        if (tag != null) {
            if (TagType.Client.equals(tag.getType())) {
                if (!clientScoped) {
                    Map<String, List<ScriptFunctionHint>> scriptFunctionHints = context.getScriptManager().getHintsMap();
                    ScriptIntelliHints.install(editor.getEditor(), scriptFunctionHints);
                    clientScoped = true;
                }
            } else {
                if (clientScoped) {
                    loadGatewayScriptHints.execute();
                    clientScoped = false;
                }
            }
        }
    }

    @Override
    public int commit() throws Exception {
        if (eventScripts != null) {
            // The event still open in the editor has not been saved by a selection change, so it
            // is saved here before the scripts object is written to the target.
            saveCurrent();
            getCurrentTarget().set(TagProp.EventScripts, eventScripts);
        }
        return super.commit();
    }

    /**
     * Copies the editor contents for currentEvent into eventScripts, but only when something
     * changed. An inherited event whose override is off is never written, and unchanged or
     * blank-to-blank text is skipped, unless the Enabled checkbox differs from the stored flag.
     * Example: stored text "x", editor text "x", stored enabled true and checkbox cleared gives ok
     * = true, so the text is set again with enabled false. Blank new text removes the entry
     * instead.
     */
    protected void saveCurrent() {
        if (eventScripts != null && currentEvent != null) {
            String eid = currentEvent.getId();
            String newText = editor.getUserScript();
            String oldText = eventScripts.contains(eid) ? eventScripts.get(eid) : null;
            boolean ok = true;
            if (overrideToggle.isVisible() && !overrideToggle.isSelected()) {
                ok = false;
            }
            else if ((StringUtils.isBlank(newText) && StringUtils.isBlank(oldText)) ||
                     StringUtils.equals(newText, oldText)) {
                ok = false;
            }
            // A change to the Enabled checkbox forces a write even when the text is unchanged, and
            // even when the override is off.
            if (eventEnabled.isSelected() != eventScripts.isEventEnabled(eid)) {
                ok = true;
            }
            if (ok) {
                if (StringUtils.isBlank(newText)) {
                    eventScripts.remove(eid);
                } else {
                    eventScripts.set(eid, newText);
                    eventScripts.setEventEnabled(eid, eventEnabled.isSelected());
                }
            }
        }
    }

    protected void setCurrentEvent(CommonTagScripts.EventDescriptor eventDescriptor) {
        // The previous event is saved only when the selection moves to a different id or to
        // nothing, so reloading the same event, as toggleOverride does, does not save it first.
        if (currentEvent != null && (eventDescriptor == null || !currentEvent.getId().equals(eventDescriptor.getId()))) {
            saveCurrent();
        }

        currentEvent = eventDescriptor;

        if (eventScripts != null && currentEvent != null) {
            String id = eventDescriptor.getId();

            title.setText(BundleUtil.i18n(baseEvent + eventDescriptor.getId() + ".Name"));
            String fullScript = buildFullScriptFor(eventDescriptor, eventScripts.get(id));
            editor.setScript(fullScript);
            // The checkbox is ticked when the event has no stored script yet, so a new script
            // starts out enabled; a stored script shows its own flag.
            eventEnabled.setSelected(!eventScripts.contains(id) || (eventScripts.contains(id) && eventScripts.isEventEnabled(id)));
        } else {
            title.setText("");
            editor.setScript("");
            eventEnabled.setSelected(false);
        }

        refreshEnabledState();
    }

    /**
     * Wraps the stored body in a function header built from the event id, its translated
     * description and one documented argument per descriptor parameter; a blank body becomes a
     * single tab so the editor opens with an indented empty body.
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

    protected void toggleOverride() {
        boolean override = overrideToggle.isSelected();
        // Does nothing to the scripts unless the toggle is showing and an event and a scripts
        // object are loaded, but the editor is still reloaded below.
        if (overrideToggle.isVisible() && eventScripts != null && currentEvent != null) {
            String id = currentEvent.getId();
            if (override) {
                if (!eventScripts.isOverridden(id)) {
                    eventScripts.set(id, eventScripts.get(id)); // override write into override-set
                }
            }
            if (!override) {
                if (eventScripts.isOverridden(id)) {
                    eventScripts.remove(id); // removes override and inherited
                }
            }
        }
        // Reloads the same event, so the editor shows the copied or inherited text and the control
        // states follow the new override status.
        setCurrentEvent(currentEvent);
    }

    /**
     * The Overridden toggle appears only for an inherited controller whose current event script is
     * itself inherited. In that case the editor, Enabled box and reference button can be used only
     * while it is overridden; otherwise they can be used whenever an event and a scripts object
     * are loaded.
     */
    protected void refreshEnabledState() {
        boolean overrideVisible = controller != null && controller.isInherited() && currentEvent != null && eventScripts != null && eventScripts.isInherited(currentEvent.getId());
        boolean overridden = overrideVisible ? eventScripts.isOverridden(currentEvent.getId()) : false;
        overrideToggle.setVisible(overrideVisible);
        overrideToggle.setEnabled(overrideVisible);
        overrideToggle.setSelected(overridden);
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

    private class CategoryNode extends DefaultMutableTreeNode {

        public CategoryNode(String category) {
            super(category);
        }

        @Override
        public boolean getAllowsChildren() {
            return true;
        }

    }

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
     * Renders event nodes by their translated name, bold when the event has a stored script. Gray
     * marks a disabled script and blue marks a local or overridden one; an inherited script that
     * is not overridden stays black.
     */
    private class Renderer extends DefaultTreeCellRenderer {

        Font boldFont = new Font(Font.DIALOG, Font.BOLD, 12);
        Font boldItalicFont = new Font(Font.DIALOG, Font.BOLD | Font.ITALIC, 12);
        Font normalFont = new Font(Font.DIALOG, Font.PLAIN, 12);

        public Renderer() {
            super();
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The superclass call sets the default label, selection colours and icon first, and
            // the code below then replaces the icon, text, colour and font.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            Font font = normalFont;
            Color clr = Color.BLACK;
            if (value instanceof TagEventCategory.CategoryNode) {
                setIcon(VectorIcons.get("tree-folder"));
            } else if (value instanceof TagEventCategory.EventNode) {
                EventNode evtNode = (EventNode) value;
                CommonTagScripts.EventDescriptor desc = evtNode.getEventDescriptor();
                setIcon(VectorIcons.get("script"));
                setText(BundleUtil.i18n(baseEvent + desc.getId() + ".Name"));

                if (eventScripts != null) {
                    String id = evtNode.getId();
                    if (eventScripts.contains(id)) {
                        font = boldFont;
                        if (!eventScripts.isEventEnabled(evtNode.getId())) {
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
     * Fetches the gateway's hint map off the event thread and installs it in the editor in done,
     * which runs on the event thread.
     */
    private SwingWorker<Map<String, List<ScriptFunctionHint>>, Void> loadGatewayScriptHints = new SwingWorker<Map<String, List<ScriptFunctionHint>>, Void>() {

        @Override
        protected Map<String, List<ScriptFunctionHint>> doInBackground() throws Exception {
            // If the gateway call fails, we'll get an empty hints map instead
            Map<String, List<ScriptFunctionHint>> hintsMap;
            try {
                // The map is requested by name through the gateway interface, and the result is
                // cast to the expected map type.
                hintsMap = (Map<String, List<ScriptFunctionHint>>) GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IntelliHints.getHintsMap");
            } catch (GatewayException e) {
                hintsMap = new HashMap<>();
            }
            return hintsMap;
        }

        @Override
        protected void done() {
            try {
                // get returns the map from doInBackground; if the background step failed in
                // another way, get throws and the hints are not installed, only logged.
                ScriptIntelliHints.install(editor.getEditor(), get());
            } catch (InterruptedException e) {
                LogManager.getLogger(getClass()).warn("Error initializing scripting hints.", e);
            } catch (ExecutionException e) {
                LogManager.getLogger(getClass()).error("Error initializing scripting hints.", e);
            }
        }

    };

}
