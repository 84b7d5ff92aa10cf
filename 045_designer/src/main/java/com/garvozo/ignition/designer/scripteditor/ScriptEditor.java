/*
 * Shows one Python text area that loads a single script from a ScriptConfig and writes it back,
 * and subclasses choose which script through getScript and saveScript. The constructor builds the
 * area, so it exists before init, doSave or installHints run. init fills the area. doSave first
 * compiles the text with Jython, and if compilation fails it asks the user whether to save anyway,
 * vetoing the save on refusal.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.designer.gui.tools.PythonTextArea;

import java.awt.BorderLayout;
import java.beans.PropertyVetoException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;

/**
 * The simplest possible single scripting editor. Used by the startup, shutdown and update script editors.
 */
public abstract class ScriptEditor extends GlobalScriptEditor.ScriptConfigPanel {

    /**
     * Package-private so subclasses can reach the text area, as UpdateScriptEditor does for its
     * completion provider.
     */
    PythonTextArea scriptArea;

    public ScriptEditor() {
        initComponents();
    }

    @Override
    public boolean init(ScriptConfig scriptConfig) {
        scriptArea.setText(getScript(scriptConfig));
        // Reports success only when the area yields non-null text after loading.
        return scriptArea.getText() != null;
    }

    protected abstract String getScript(ScriptConfig config);

    protected abstract void saveScript(ScriptConfig config, String script);

    @Override
    public void doSave(ScriptConfig sc) throws PropertyVetoException {
        int confirm = JOptionPane.OK_OPTION;
        try {
            // The compiled result is discarded: compiling is only a syntax check, and null text is
            // checked as an empty string.
            Py.compile_flags(
                Objects.toString(scriptArea.getText(), ""),
                "<string>",
                CompileMode.exec,
                CompilerFlags.getCompilerFlags().combine(256));
        }
        catch (PyException e) {
            confirm = JOptionPane.showConfirmDialog(
                this,
                BundleUtil.i18n("ScriptEditor.Dialog.CompileErrorApplyMessage.Message", e.toString()),
                BundleUtil.i18n("ScriptEditor.Dialog.CompileErrorApplyMessage.Title"),
                JOptionPane.YES_NO_OPTION);
        }
        // OK_OPTION and YES_OPTION share the value 0, so answering yes saves the failing script
        // anyway. No, or closing the dialog (CLOSED_OPTION, -1), throws the veto instead.
        if (confirm == JOptionPane.OK_OPTION) {
            saveScript(sc, scriptArea.getText());
        }
        else {
            throw new PropertyVetoException("Parse Error", null);
        }
    }

    public void initComponents() {
        scriptArea = new PythonTextArea();
        scriptArea.setBorder(new EmptyBorder(16, 0, 0, 0));

        setLayout(new BorderLayout());
        add(scriptArea, BorderLayout.CENTER);
    }

    @Override
    public void installHints(Map<String, List<ScriptFunctionHint>> hints) {
        scriptArea.setScriptHintMap(hints);
    }
}
