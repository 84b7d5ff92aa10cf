/*
 * Swing designer panel for editing tag change scripts: a sorted list on the left, and on the right
 * a tab for triggers and tag paths (PathEditor) beside a tab for the Python body. init copies the
 * config's scripts into a new TcsListModel, so edits touch only the copies until doSave
 * test-compiles each script, vetoes on refused parse errors or duplicate names, and writes a fresh
 * copy back. Each selection change first commits the outgoing script through applyCurrentEdit,
 * then loads the incoming one through selectScript. PathEditor's field listeners queue commits on
 * the event thread, and a lockout flag silences them while fields are filled in code. init must
 * run before the toolbar actions or doSave, since listModel is created only there.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.TagChangeScript;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.script.typing.CompletionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.FilteredTagChangeListener;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.designer.gui.AbstractDiagnosticAction;
import com.garvozo.ignition.designer.gui.tools.PythonTextArea;
import com.garvozo.ignition.designer.gui.tools.autocomplete.PythonCompletionProvider;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.dialog.InsertTagAction;
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;

public class TagChangeEditor extends GlobalScriptEditor.ScriptConfigPanel {

    /**
     * Key reported by getTitleKey; the one-argument constructor supplies the default key.
     */
    String titleKey;
    DesignerContext context;
    JSplitPane splitPane;
    /**
     * Single-selection list whose selected value is the script shown in both editor tabs.
     */
    JList<TagChangeScript> list;
    /**
     * Created anew on each init call; every add, delete and reorder goes through it so the list
     * receives its events.
     */
    TcsListModel listModel;
    /**
     * Holds the script being edited; applyCurrentEdit reads its target from here, not from the
     * list selection.
     */
    PathEditor editor;
    PythonTextArea scriptArea;

    /**
     * Completion type for the event variable of tag change scripts: each property is listed both
     * as a getter method and as an attribute, so either form completes with the same type.
     */
    protected static final TypeDescriptor EVENT_OBJECT_DESCRIPTOR =
        new TypeDescriptor.Builder("EventObject")
            .setDescription(BundleUtil.i18n("TagChangeEditor.Parameters.event.Description"))
            .addMethod(
                "getCurrentValue",
                BundleUtil.i18n("TagChangeEditor.Parameters.newValue.Description"),
                Collections.emptyList(),
                () -> TypeDescriptor.QualifiedValue
            )
            .addAttribute(
                "currentValue",
                BundleUtil.i18n("TagChangeEditor.Parameters.newValue.Description"),
                () -> TypeDescriptor.QualifiedValue
            )
            .addMethod(
                "getPreviousValue",
                BundleUtil.i18n("TagChangeEditor.Parameters.previousValue.Description"),
                Collections.emptyList(),
                () -> TypeDescriptor.QualifiedValue
            )
            .addAttribute(
                "previousValue",
                BundleUtil.i18n("TagChangeEditor.Parameters.previousValue.Description"),
                () -> TypeDescriptor.QualifiedValue
            )
            .addMethod(
                "getTagPath",
                BundleUtil.i18n("TagChangeEditor.Parameters.tagPath.Description"),
                Collections.emptyList(),
                () -> TypeDescriptor.TagPath
            )
            .addAttribute(
                "tagPath",
                BundleUtil.i18n("TagChangeEditor.Parameters.tagPath.Description"),
                () -> TypeDescriptor.TagPath
            )
            .addMethod(
                "getChanges",
                BundleUtil.i18n("TagChangeEditor.Parameters.changes.Description"),
                Collections.emptyList(),
                () -> TypeDescriptor.Set
            )
            .addAttribute(
                "changes",
                BundleUtil.i18n("TagChangeEditor.Parameters.changes.Description"),
                () -> TypeDescriptor.Set
            )
        .build();

    /**
     * Constructs a TagChangeEditor
     *
     * @param context handle to the global software context
     */
    public TagChangeEditor(DesignerContext context) {
        // Uses the default title key for the general tag change script panel.
        this(context, "GlobalScriptEditor.TagChange");
    }

    /**
     * Constructs a TagChangeEditor
     *
     * @param context handle to the global software context
     * @param titleKey the key returned by {@link #getTitleKey()}
     */
    public TagChangeEditor(DesignerContext context, String titleKey) {
        // newAction and deleteAction are field initializers, so they already exist when
        // initComponents adds them to the toolbar.
        super(new BorderLayout());
        this.context = context;
        this.titleKey = titleKey;

        initComponents();
    }

    protected void initComponents(){
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);

        // the left hand side
        list = new JList<>();
        // Single selection keeps exactly zero or one script loaded into the editors.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // This listener flushes the outgoing script's edits before loading the next one.
        list.getSelectionModel().addListSelectionListener(new SelectionListener());
        list.setCellRenderer(new TagChangeScriptRenderer());

        // the right hand side
        scriptArea = new PythonTextArea();
        // The script area stays disabled until selectScript receives a non-null script.
        scriptArea.setEnabled(false);
        scriptArea.setMinimumSize(new Dimension(200, 200));
        editor = new PathEditor();

        JTabbedPane tabPane = new JTabbedPane();
        tabPane.addTab(BundleUtil.i18n("TagChangeEditor.Tabs.Tags.Title"), editor);
        tabPane.addTab(BundleUtil.i18n("TagChangeEditor.Tabs.Script.Title"), scriptArea);

        DefaultToolBar tBar = new DefaultToolBar(JToolBar.HORIZONTAL);
        // Delete stays off until a script is selected; selectScript toggles it afterwards.
        deleteAction.setEnabled(false);
        tBar.add(newAction);
        tBar.add(deleteAction);
        tBar.setRollover(true);
        tBar.setFloatable(false);

        // List panel, tool bar actions
        JPanel listPanel = new JPanel(new BorderLayout());
        JScrollPane listScroller = new JScrollPane(list);
        listScroller.setPreferredSize(new Dimension(125, 500));
        listPanel.add(listScroller, BorderLayout.CENTER);
        listPanel.add(tBar, BorderLayout.SOUTH);

        splitPane.setRightComponent(tabPane);
        splitPane.setLeftComponent(listPanel);
        splitPane.setDividerLocation(200);

        splitPane.setOneTouchExpandable(true);
        splitPane.setBorder(new EmptyBorder(16, 0, 0, 0));
        add(splitPane, BorderLayout.CENTER);
    }

    AbstractAction newAction = BaseAction.create("TagChangeEditor.Actions.NewScript",getNewIcon(),this::doNew);
    AbstractAction deleteAction = BaseAction.create("TagChangeEditor.Actions.DeleteScript",getDeleteIcon(),this::doDelete);

    /**
     * Deletes only when the confirm dialog returns Boolean.TRUE; a null or false answer keeps the
     * script.
     */
    protected void doDelete() {
        TagChangeScript script = list.getSelectedValue();
        if(script != null) {
            if(Boolean.TRUE.equals(ErrorUtil.showConfirm(this, "<html><p style=\"width:300px;\">" + BundleUtil.i18n("TagChangeEditor.Dialog.ConfirmDelete.Message", script.getName()), BundleUtil.i18n("TagChangeEditor.Dialog.ConfirmDelete.Title")))) {
                // Clearing the text before clearSelection matters: clearSelection fires
                // SelectionListener, which commits the script area's text into the editor's
                // current script and then loads null.
                listModel.delete(script);
                scriptArea.setText("");
                scriptArea.setEnabled(false);
                list.clearSelection();
            }
        }
    }

    /**
     * Adds a script with the default localized name; it may land anywhere because the model
     * re-sorts on add.
     */
    protected void doNew() {
        TagChangeScript newScript = new TagChangeScript(BundleUtil.i18n("TagChangeEditor.DefaultScriptName"));
        listModel.add(newScript);
        // Selection is deferred to the event queue so it runs after the list has handled the
        // model's contents-changed event; the direct selectScript call loads the script even if
        // the selection event already did, and PathEditor.setScript ignores a repeat of the same
        // script.
        EventQueue.invokeLater(() -> {
            list.setSelectedValue(newScript, true);
            selectScript(newScript);
        });
    }

    /**
     * Returns a new, deep-cloned list
     */
    private List<TagChangeScript> cloneConfig(List<TagChangeScript> orignalScripts) {
        // Null input yields an empty list; otherwise each script is copied through the
        // TagChangeScript copy constructor, so the result shares no script objects with the input.
        List<TagChangeScript> scripts;
        if(orignalScripts == null) {
            scripts = new ArrayList<>();
        }else{
            scripts = new ArrayList<>(orignalScripts.size());
            for(TagChangeScript tcs : orignalScripts){
                scripts.add(new TagChangeScript(tcs));
            }
        }
        return scripts;
    }

    /**
     * Initializes dialog contents
     * @return true if there is at least one tag change script
     */
    @Override
    public boolean init(ScriptConfig scriptConfig){
        // read from the scriptConfig
        // clone the tag change scripts config, so we don't mess with the original until save it called
        List<TagChangeScript> scripts = cloneConfig(scriptConfig.getTagChangeScripts());

        // set/reset our model to this new data
        listModel = new TcsListModel(scripts);
        // The model sorts the cloned list in place; the config's own list keeps its order.
        list.setModel(listModel);
        // The returned flag reports whether any script exists; an empty or null config gives
        // false.
        return !scripts.isEmpty();
    }

    /**
     * Applies the new configs to the scriptConfig.
     * @param scriptConfig the config for this script
     */
    @Override
    public void doSave(ScriptConfig scriptConfig) throws PropertyVetoException {
        // take the last edit
        applyCurrentEdit(false);

        // This is the model's live, sorted list, not a copy.
        List<TagChangeScript> scripts = listModel.getScripts();
        ArrayList<String> duplicateScriptNames = new ArrayList<>();
        // Used as a set of names already seen. A name is recorded as a duplicate on every
        // occurrence after the first, so names A, A, A add A twice and show two warnings.
        HashMap<String, Object> checked = new HashMap<>(scripts.size());

        for(TagChangeScript script : scripts) {
            if(checked.containsKey(script.getName())) {
                duplicateScriptNames.add(script.getName());
            }
            checked.put(script.getName(),null);

            // Zero matches JOptionPane.YES_OPTION, so a script that compiles keeps this value and
            // passes.
            int confirm = 0;
            try {
                // test parse code
                Py.compile_flags(script.getScript(), "<string>", CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));
            } catch (PyException e) {
                // parse failed, confirm with user
                String message = String.format(BundleUtil.i18n("TagChangeEditor.Dialog.CompileError.Message"), script.getName(), e);
                // Yes saves despite the parse error; No, or closing the dialog, returns a non-zero
                // value and vetoes.
                confirm = JOptionPane.showConfirmDialog(this, message, BundleUtil.i18n("TagChangeEditor.Dialog.CompileError.Title"), JOptionPane.YES_NO_OPTION);
            }
            if (confirm != 0) {
                // The veto stops the loop at the first refused script, before the duplicate-name
                // check runs and before anything is written to scriptConfig.
                throw new PropertyVetoException("Parse Error", null);
            }
        }
        if(!duplicateScriptNames.isEmpty()) {
            // throw a warning for each duplicate
            for(String name : duplicateScriptNames) {
                ErrorUtil.showWarning(String.format("Found Tag Change Script with duplicate name '%s'.  Names must be unique.", name));
            }
            // Duplicates are reported only after every script has passed compilation, and they
            // block the save as a whole.
            throw new PropertyVetoException("Duplicate Script Names", null);
        }

        // A second clone keeps later panel edits from changing the saved config objects.
        scriptConfig.setTagChangeScripts(cloneConfig(listModel.getScripts()));
    }

    /**
     * Commits the current script to the data model and updates the UI to reflect changes.
     * @param reSelect if true, will reselect the current script
     */
    private void applyCurrentEdit(boolean reSelect){
        // The editor's script is the one shown in both tabs; null means nothing is selected and
        // nothing is committed.
        TagChangeScript current = editor.getScript();
        if(current != null){
            // Fields first, then the body from the script tab, so one commit captures both tabs.
            editor.saveChanges();
            current.setScript(scriptArea.getText());

            // A rename can change the sort position, so the model re-sorts and fires events for
            // the affected rows.
            listModel.updated(current);
            // Reselecting after a re-sort keeps the moved script highlighted; it fires
            // SelectionListener again, which commits the same script once more and finds setScript
            // unchanged.
            if(reSelect) list.setSelectedValue(current,true);
        }
    }

    @Override
    public String getTitleKey() {
        return titleKey;
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("script-tag");
    }

    protected Icon getDeleteIcon(){
        return VectorIcons.get("delete");
    }
    protected Icon getNewIcon(){ return VectorIcons.get("add");}

    @Override
    public void installHints(Map<String, List<ScriptFunctionHint>> hints) {
        // Function hints come from the caller; the variables below describe the names a tag change
        // script receives at run time.
        scriptArea.setScriptHintMap(hints);

        PythonCompletionProvider completionProvider = scriptArea.getCompletionProvider();
        // Location label attached to each variable added below.
        String location = "Tag Change Script";
        completionProvider.addVariable(
            new CompletionDescriptor.Attribute(
                "initialChange",
                location,
                BundleUtil.i18n("TagChangeEditor.Parameters.initialChange.Description"),
                CompletionDescriptor.Kind.VARIABLE,
                null,
                () -> TypeDescriptor.Boolean
            )
        );
        completionProvider.addVariable(
            new CompletionDescriptor.Attribute(
                "newValue",
                location,
                BundleUtil.i18n("TagChangeEditor.Parameters.newValue.Description"),
                CompletionDescriptor.Kind.VARIABLE,
                null,
                () -> TypeDescriptor.QualifiedValue
            )
        );
        completionProvider.addVariable(
            new CompletionDescriptor.Attribute(
                "previousValue",
                location,
                BundleUtil.i18n("TagChangeEditor.Parameters.previousValue.Description"),
                CompletionDescriptor.Kind.VARIABLE,
                null,
                () -> TypeDescriptor.QualifiedValue
            )
        );
        // The event variable gets no description text; its members come from
        // EVENT_OBJECT_DESCRIPTOR.
        completionProvider.addVariable(
            new CompletionDescriptor.Attribute(
                "event",
                location,
                null,
                CompletionDescriptor.Kind.VARIABLE,
                null,
                () -> EVENT_OBJECT_DESCRIPTOR
            )
        );
        completionProvider.addVariable(
            new CompletionDescriptor.Attribute(
                "executionCount",
                location,
                BundleUtil.i18n("TagChangeEditor.Parameters.executionCount.Description"),
                CompletionDescriptor.Kind.VARIABLE,
                null,
                () ->  TypeDescriptor.Integer
            )
        );
    }

    /**
     * Runs on every selection event, including adjusting ones; repeated runs commit the same
     * script again and reload it.
     */
    private class SelectionListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // first commit last selected script to data
            applyCurrentEdit(false);

            // select the new script, and set the editorArea so the correct script
            TagChangeScript script = list.getSelectedValue();
            // May be null after clearSelection or a delete, which resets and disables the editors.
            selectScript(script);
        }
    }

    /**
     * Null disables both tabs and the delete action and empties the script text; a script loads
     * its fields and body.
     */
    private void selectScript(TagChangeScript script) {
        editor.setScript(script);
        scriptArea.setEnabled(script != null);
        deleteAction.setEnabled(script != null);
        scriptArea.setText(script == null ? "" : script.getScript());
    }

    /**
     * Edits name, enabled flag, trigger types and tag paths of one script; it writes to the script
     * only when saveChanges is called.
     */
    private class PathEditor extends JPanel {
        JTextField name;
        JCheckBox enabled;
        JCheckBox valueChange, qualityChange, timestampChange;
        JTextArea pathsTextArea;

        InsertTagAction insertTag;
        Diagnostics checkTags;

        /**
         * Current target; null means every field is disabled and reset to defaults.
         */
        TagChangeScript script;

        /**
         * True only while setScript fills fields, so listeners do not queue commits of a
         * half-loaded script.
         */
        boolean lockout = false;

        PathEditor() {
            super(new MigLayout("fill"));

            name = new JTextField(20);

            enabled = new SelfDescribingCheckBox(true);

            valueChange = new JCheckBox(BundleUtil.i18n("TagChangeEditor.Fields.Triggers.Value"), true);
            qualityChange = new JCheckBox(BundleUtil.i18n("TagChangeEditor.Fields.Triggers.Quality"), true);
            timestampChange = new JCheckBox(BundleUtil.i18n("TagChangeEditor.Fields.Triggers.Timestamp"), true);

            pathsTextArea = new JTextArea();
            pathsTextArea.setLineWrap(false);
            // Inserts tag paths into the paths text area.
            insertTag = new InsertTagAction(context, TextlikeComponent.of(pathsTextArea));
            JideButton insertTagButton = new JideButton(insertTag);
            insertTagButton.setText(null);
            checkTags = new Diagnostics(this);
            JideButton checkTagsButton = new JideButton(checkTags);
            checkTagsButton.setText(null);
            checkTagsButton.setToolTipText(BundleUtil.i18n("TagChangeEditor.Actions.CheckTags.Desc"));

            // Every control starts disabled, matching the state setScript(null) produces.
            name.setEnabled(false);
            enabled.setEnabled(false);
            pathsTextArea.setEnabled(false);
            insertTag.setEnabled(false);
            checkTags.setEnabled(false);
            valueChange.setEnabled(false);
            qualityChange.setEnabled(false);
            timestampChange.setEnabled(false);

            // Fixed-width HTML paragraph makes the long tooltip wrap.
            pathsTextArea.setToolTipText("<html><p style=\"width:300px;\">" + BundleUtil.i18n("TagChangeEditor.Fields.TagPaths.Tooltip"));
            add(HeaderLabel.forKey("TagChangeEditor.Fields.Name.Title"));
            add(HeaderLabel.forKey("words.enabled"),"wrap r");
            add(name, "gapleft 1mm,growx");
            add(enabled, "gapleft 1mm, wrap");
            add(HeaderLabel.forKey("TagChangeEditor.Fields.Triggers.Title"),"wrap r");
            add(valueChange, "gapleft 1mm, split 3");
            add(qualityChange,"");
            add(timestampChange,"wrap r");
            add(HeaderLabel.forKey("TagChangeEditor.Fields.TagPaths.Title"),"wrap r");
            add(new JScrollPane(pathsTextArea),"gapleft 1mm, spanx 2, grow,push,split");

            JToolBar tbar = new JToolBar(JToolBar.VERTICAL);
            tbar.setFloatable(false);
            tbar.add(insertTagButton);
            tbar.add(checkTagsButton);
            add(tbar, "ay 0%");

            // add drop support
            pathsTextArea.setDragEnabled(true);
            // Registers the drop handler so tags dragged from the tag tree append their paths.
            new DropTarget(pathsTextArea, DnDConstants.ACTION_COPY_OR_MOVE, new TagDropHandler());

            // add some listeners...
            enabled.addItemListener( e -> { if(!lockout) EventQueue.invokeLater(new ApplyEdit(false)); });
            // Name edits reselect after committing because a rename can move the script within the
            // sorted list.
            name.getDocument().addDocumentListener(new CatchAllListener(){
                @Override
                protected void onChange() {
                    if(!lockout) EventQueue.invokeLater(new ApplyEdit(true));
                }
            });

            // One shared listener for the three trigger boxes; none of these changes needs
            // reselection.
            ItemListener itemListener = e -> { if(!lockout) EventQueue.invokeLater(new ApplyEdit(false)); };
            valueChange.addItemListener(itemListener);
            qualityChange.addItemListener(itemListener);
            timestampChange.addItemListener(itemListener);
        }

        /**
         * Deferred commit on the event queue; reSelect is passed through to applyCurrentEdit.
         */
        private class ApplyEdit implements Runnable {
            boolean reSelect;
            ApplyEdit(boolean reSelect) { this.reSelect = reSelect; }
            @Override
            public void run() { applyCurrentEdit(reSelect); }
        }

        /**
         * Set the script to edit. If the script is the current script, then does nothing.
         * @param script script to edit, can be null
         */
        void setScript(TagChangeScript script){
            // Only a repeat of the same non-null script is skipped; null always resets the fields.
            if(script != null && script == this.script) return;

            // finally restores the flag even if loading throws, so field listeners are not left
            // switched off.
            lockout = true;
            try{
                this.script = script;
                name.setEnabled(script != null);
                enabled.setEnabled(script != null);
                pathsTextArea.setEnabled(script != null);
                insertTag.setEnabled(script != null);
                checkTags.setEnabled(script != null);
                valueChange.setEnabled(script != null);
                qualityChange.setEnabled(script != null);
                timestampChange.setEnabled(script != null);

                if(script == null){
                    name.setText("");
                    pathsTextArea.setText("");
                    // Defaults for no script: enabled with all three triggers checked, the same as
                    // at construction.
                    enabled.setSelected(true);
                    valueChange.setSelected(true);
                    qualityChange.setSelected(true);
                    timestampChange.setSelected(true);
                }else{
                    name.setText(script.getName());
                    pathsTextArea.setText(script.getPathsFlattened());
                    enabled.setSelected(script.isEnabled());
                    // Each box reflects whether the script's change-type set holds that type.
                    valueChange.setSelected(script.getChangeTypes().contains(FilteredTagChangeListener.TagChangeType.ValueChange));
                    qualityChange.setSelected(script.getChangeTypes().contains(FilteredTagChangeListener.TagChangeType.QualityChange));
                    timestampChange.setSelected(script.getChangeTypes().contains(FilteredTagChangeListener.TagChangeType.TimestampChange));
                }

            }finally{
                lockout = false;
            }

        }

        public TagChangeScript getScript() { return script; }

        /**
         * Commits editor changes to the current script
         */
        void saveChanges() {
            // Does nothing without a current script.
            if(script != null){
                // One path per line; blank or whitespace-only lines are dropped, other lines are
                // kept untrimmed, so "a", "", "  ", "b" gives paths a and b.
                BufferedReader reader = new BufferedReader(new StringReader(pathsTextArea.getText()));
                List<String> paths = new ArrayList<>();
                try {
                    String line;
                    while((line = reader.readLine()) != null) {
                        if(StringUtils.isNotBlank(line)){
                            paths.add(line);
                        }
                    }
                }  catch (IOException e) {
                    // On a read error, the paths read so far are still saved below.
                    ErrorUtil.showError(e);
                }

                script.setName(name.getText());
                script.setPaths(paths);
                script.setEnabled(enabled.isSelected());

                // set change types
                EnumSet<FilteredTagChangeListener.TagChangeType> changeTypes = EnumSet.noneOf(FilteredTagChangeListener.TagChangeType.class);
                if(valueChange.isSelected()) changeTypes.add(FilteredTagChangeListener.TagChangeType.ValueChange);
                if(qualityChange.isSelected()) changeTypes.add(FilteredTagChangeListener.TagChangeType.QualityChange);
                if(timestampChange.isSelected()) changeTypes.add(FilteredTagChangeListener.TagChangeType.TimestampChange);
                script.setChangeTypes(changeTypes);
            }
        }

        /**
         * Validates the paths text by parsing each line and reading the parsed tags in one batch
         * from the tag manager.
         */
        class Diagnostics extends AbstractDiagnosticAction{
            public Diagnostics(Component parent) {
                super(parent);
            }

            @Override
            protected void runDiagnostics(Callback callback) {
                ClientTagManager manager = context.getTagManager();

                BufferedReader reader = new BufferedReader(new StringReader(pathsTextArea.getText()));
                List<TagPath> paths = new ArrayList<>();
                try {

                    // Counts every non-blank line, including lines that fail to parse, so the
                    // no-paths warning appears only when the text has no content at all.
                    int count = 0;
                    String line;
                    while((line = reader.readLine()) != null) {
                        if(StringUtils.isBlank(line)) continue;
                        count++;
                        try {
                            paths.add(TagPathParser.parse(line));
                        } catch (IOException ex) {
                            // Unparsable lines are reported and left out of the batch read, so
                            // results line up with the parsed paths only.
                            callback.error(BundleUtil.i18n("TagChangeEditor.Diagnostics.InvalidPath", line, ex.getMessage()));
                        }
                    }

                    // One asynchronous read for all paths, waited on here; results are matched to
                    // paths by index.
                    List<QualifiedValue> results = Futures.getSafe(
                        manager.readAsync(paths));

                    // A missing result list or a count mismatch means results cannot be paired
                    // with paths, so one error replaces the per-path report.
                    if (results == null || paths.size() != results.size()) {
                        callback.error("Tag Paths request size did not match gateway results.");
                    } else {

                        IntStream.range(0,paths.size()).forEach(i -> {

                            // Bad_NotFound quality marks a path as missing with a warning; any
                            // other quality, good or bad, counts as valid. For three lines with
                            // one unparsable, the report holds one error and two per-tag lines.
                            if (QualityCode.Bad_NotFound.is(results.get(i).getQuality())) {
                                callback.warning(BundleUtil.i18n("TagChangeEditor.Diagnostics.TagDoesntExist", paths.get(i)));
                            } else {
                                callback.good(BundleUtil.i18n("TagChangeEditor.Diagnostics.TagValid", paths.get(i)));
                            }
                        });
                    }

                    if (count == 0) {
                        callback.warning(BundleUtil.i18n("TagChangeEditor.Diagnostics.NoPathsConfigured"));
                    }

                    // finished is called on both the normal and the error path so the diagnostic
                    // display completes.
                    callback.finished();
                } catch (IOException e) {
                    callback.error(e.toString());
                    callback.finished();
                }
            }
        }

        /**
         * Accepts only tag path lists from the tag tree and appends them to the paths text area.
         */
        class TagDropHandler implements DropTargetListener{

            public boolean importDrop(Transferable t){
                // A disabled text area (no script selected) refuses the data even when the flavor
                // matches.
                if(pathsTextArea.isEnabled() && t.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST)) {
                    try {
                        NodeListTransferable.ListOfTagPath list = (NodeListTransferable.ListOfTagPath) t.getTransferData(NodeListTransferable.FLAVOR_PATH_LIST);
                        // Each path goes on its own line; a newline is added only when text
                        // already exists, so dropping a and b into an empty area gives "a\nb".
                        for(TagPath path : list){
                            if(StringUtils.isBlank(pathsTextArea.getText())){
                                pathsTextArea.append(path.toString());
                            }else{
                                pathsTextArea.append("\n" + path.toString());
                            }
                        }
                        // True tells the drop source the transfer finished; any failure is shown
                        // and returns false.
                        return true;
                    } catch (Exception e) {
                        ErrorUtil.showError(e);
                    }
                }
                return false;
            }

            /**
             * Accepts when any offered flavor is the FLAVOR_PATH_LIST instance, compared by
             * reference.
             */
            public boolean acceptable(DataFlavor[] flavors, int action){
                for(DataFlavor flavor : flavors) {
                    if(flavor == NodeListTransferable.FLAVOR_PATH_LIST) return true;
                }
                return false;
            }

            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                // Drag feedback always shows a copy, whatever action the user requested.
                if(acceptable(dtde.getCurrentDataFlavors(),dtde.getDropAction())) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                }else{
                    dtde.rejectDrag();
                }
            }
            @Override
            public void dragOver(DropTargetDragEvent dtde) {
                if(acceptable(dtde.getCurrentDataFlavors(),dtde.getDropAction())) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                }else{
                    dtde.rejectDrag();
                }
            }
            @Override
            public void dropActionChanged(DropTargetDragEvent dtde) {
                if(acceptable(dtde.getCurrentDataFlavors(),dtde.getDropAction())) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                }else{
                    dtde.rejectDrag();
                }
            }

            @Override
            public void dragExit(DropTargetEvent dte) { /* do nothing */ }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                if(acceptable(dtde.getCurrentDataFlavors(),dtde.getDropAction())) {
                    // The drop is accepted as copy or move, then completed with importDrop's
                    // result, so a drop on a disabled area is accepted but reported as failed.
                    dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                    boolean dropIsComplete = importDrop(dtde.getTransferable());
                    dtde.dropComplete(dropIsComplete);
                }else{
                    dtde.rejectDrop();
                }
            }

        }
    }

    /**
     * Renders each script as HTML: disabled scripts get a localized disabled suffix, enabled
     * scripts with more than one path get a tag count.
     */
    private static class TagChangeScriptRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call sets colors, font and border; the text is then replaced below.
            super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);

            // The cast assumes the list model holds only TagChangeScript values, which
            // TcsListModel provides.
            TagChangeScript script = (TagChangeScript)value;

            StringBuilder sb = new StringBuilder();
            sb.append("<html>");
            if(!script.isEnabled()) {
                // Gray italics only when unselected, so the selection colors stay readable.
                if(!isSelected) sb.append("<span style=\"color: gray; font-style:italic;\">");
                sb.append(script.getName());
                sb.append("&nbsp;(");
                sb.append(BundleUtil.get().getString("words.disabled"));
                sb.append(")");
                if (!isSelected) sb.append("</span>");
            }else{
                sb.append(script.getName());
                // Only counts above one are shown, so a script with three paths reads "name (3
                // tags)" and one with a single path shows just its name.
                if(script.getPaths().size() > 1) {
                    sb.append("&nbsp;<span style=\"color:gray;\">(");
                    sb.append(script.getPaths().size());
                    sb.append(" tags)</span>");
                }
            }
            setText(sb.toString());

            return this;
        }
    }

    /**
     * Wraps a caller-owned list kept sorted in TagChangeScript's natural order; every change fires
     * list events so the JList stays in sync.
     */
    private static class TcsListModel extends AbstractListModel<TagChangeScript> {
        List<TagChangeScript> scripts;

        public TcsListModel(List<TagChangeScript> scripts){
            // Sorts the given list in place and keeps that same list, not a copy.
            Collections.sort(scripts);
            this.scripts = scripts;
        }

        /**
         * Index before and after re-sorting decides the event: if unchanged, only that row is
         * refreshed; if it moved, for example from 2 to 0 among three scripts, rows 0 through 2
         * are refreshed.
         */
        public void updated(TagChangeScript script){
            // reorder if needed while firing events
            int oldIndex = scripts.indexOf(script);
            Collections.sort(scripts); // might move the element
            int newIndex = scripts.indexOf(script);
            if(oldIndex == newIndex && oldIndex > -1){
                fireContentsChanged(this,oldIndex,oldIndex);
            }else {
                fireContentsChanged(this, 0, scripts.size() - 1);
            }
        }

        public void delete(TagChangeScript script){
            // The index is taken before removal because the interval event must name the row the
            // script occupied.
            int index = scripts.indexOf(script);
            if(scripts.remove(script)) {
                fireIntervalRemoved(this, index, index);
            }
        }

        public void add(TagChangeScript script){
            scripts.add(script);
            // Sorting may place the new script at any row, so the whole range is marked changed
            // instead of one added interval.
            Collections.sort(scripts);
            // re-sorting might reorder anything on list
            fireContentsChanged(this, 0,scripts.size()-1);
        }

        @Override
        public int getSize() {
            return scripts.size();
        }
        @Override
        public TagChangeScript getElementAt(int index) {
            return scripts.get(index);
        }

        /**
         * Returns the live list; doSave reads it directly and clones it before storing.
         */
        public List<TagChangeScript> getScripts() {
            return scripts;
        }
    }

}
