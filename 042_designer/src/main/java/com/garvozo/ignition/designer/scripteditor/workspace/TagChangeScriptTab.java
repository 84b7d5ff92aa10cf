/*
 * Edits a tag change event script in a split tab: a PathEditor on the left holds the
 * TagChangeScript, and the script editor on the right holds its code. When the tab is saved,
 * getObjectForSave calls saveChanges on the path editor and then sets the enabled flag and script
 * text on the script it returns. That script is wrapped in a TagChangeScriptEvent. commit first
 * test-compiles the code with Jython and calls the inherited commit only if it compiles or the
 * user agrees to keep it anyway.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import static com.garvozo.ignition.client.icons.VectorIcons.getInteractive;
import static com.garvozo.ignition.designer.ext.StringsKt.i18n;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptConfig.TagChangeScriptEvent;
import com.garvozo.ignition.common.script.TagChangeScript;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.scripteditor.PathEditor;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;

public class TagChangeScriptTab extends EventScriptTab<TagChangeScriptEvent> {

    /**
     * This is set by initPathEditor during init, so getObjectForSave and commit need init to have
     * run before them.
     */
    protected PathEditor pathEditor;

    public TagChangeScriptTab(ResourceWorkspace workspace, ResourcePath path, String titleKey) {
        super(workspace, path, titleKey);
    }

    @Override
    public Icon getTabIcon() {
        return getInteractive("script-tag");
    }

    // ----------------------------------------------------------------
    // (De)serialization
    // ----------------------------------------------------------------

    @Override
    protected TagChangeScriptEvent deserialize(Resource resource) throws Exception {
        return TagChangeScriptEvent.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, TagChangeScriptEvent config) throws Exception {
        // Only the TagChangeScript is passed to serialize, because the enabled state is stored on
        // that script object and not passed as a separate flag.
        TagChangeScriptEvent.serialize(config.script(), getFunctionDescriptor()).accept(builder);
    }

    @Override
    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return TagChangeScriptEvent.DESCRIPTOR;
    }

    @Override
    protected TagChangeScriptEvent getObjectForSave() {
        // saveChanges is called before the script is read on the next line.
        pathEditor.saveChanges();
        TagChangeScript current = pathEditor.getScript();
        // The enabled flag and code are set on the object returned by getScript, and it is then
        // wrapped.
        current.setEnabled(enabledCheckbox.isSelected());
        current.setScript(scriptEditor.getUserScript());
        return new TagChangeScriptEvent(current);
    }

    @Override
    public void commit() {
        // The object is built here only so its code can be test-compiled. If the user declines
        // after a compile error, super.commit is skipped and nothing is committed.
        TagChangeScriptEvent current = getObjectForSave();
        if (confirmScriptCompilation(current.script())) {
            super.commit();
        }
    }

    @Override
    protected void init(TagChangeScriptEvent config) {
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));

        JSplitPane split = new JSplitPane();
        split.setOneTouchExpandable(true);
        // The left pane starts 400 pixels wide, and the one-touch arrows let the user collapse
        // either side.
        split.setDividerLocation(400);

        // This must run before setScript below. It is a protected method, so a subclass can supply
        // its own PathEditor.
        initPathEditor();

        pathEditor.setScript(config.script());

        split.setLeftComponent(pathEditor);

        initEditorPanel();

        enabledCheckbox.setSelected(config.script().isEnabled());
        // The listener enables or disables the path editor whenever the checkbox is toggled. The
        // initial state is set on the line above with setSelected, which does not fire action
        // listeners.
        enabledCheckbox.addActionListener((ActionEvent e) -> pathEditor.enableEditor(enabledCheckbox.isSelected()));

        scriptEditor.setUserScript(config.script().getScript());
        split.setRightComponent(editorPanel);
        add(split, "push, grow");
    }

    protected void initPathEditor() {
        pathEditor = new PathEditor(context, false);
    }

    /**
     * Test-compiles the script; on a syntax error the user is asked whether to save anyway.
     */
    private boolean confirmScriptCompilation(TagChangeScript current) {
        try {
            // The user's code is wrapped by DESCRIPTOR.buildMethod and compiled in exec mode under
            // the name <string>, with 256 combined into the current compiler flags. The compiled
            // code is discarded, so this only checks that the code compiles.
            Py.compile_flags(
                TagChangeScriptEvent.DESCRIPTOR.buildMethod(current.getScript()),
                "<string>",
                CompileMode.exec,
                CompilerFlags.getCompilerFlags().combine(256)
            );
            return true;
        }
        catch (PyException e) {
            // The localized template is filled with the script's name and the exception text.
            String message = String.format(i18n("TagChangeEditor.Dialog.CompileError.Message"),
                current.getName(), e);
            int confirm = JOptionPane.showConfirmDialog(this, message,
                i18n("TagChangeEditor.Dialog.CompileError.Title"), JOptionPane.YES_NO_OPTION);
            // Yes keeps the failing script and lets commit go ahead. No or closing the dialog logs
            // an error and returns false, so nothing is committed.
            if (confirm == JOptionPane.YES_OPTION) {
                return true;
            }
            else {
                log.error("Unable to parse tag change script");
                return false;
            }
        }
    }

}
