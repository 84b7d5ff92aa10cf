/*
 * Edits one script resource in a Python text area placed beside a FunctionPanel, under a
 * monospaced label that shows the script's dotted folder path. When the editor reports a compile,
 * the function list is reloaded from the editor, and an empty message makes the tab save itself
 * through ScriptWorkspace.save. Clicking a function selects its line, and copying a function path
 * puts the dotted module path plus the function name on the clipboard. updateTab and updatePath
 * fire "icon" and "name" property changes for a listening tabbed pane, and shutDown removes the
 * compile listener.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.util.ClipboardUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.tools.DisplayTrackingSyntaxTextArea;
import com.garvozo.ignition.designer.gui.tools.PythonTextArea;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.ScriptCompilerListener;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Font;
import java.awt.datatransfer.StringSelection;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rsyntaxtextarea.DocumentRange;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;

public class ScriptTab extends JPanel {
    private final DesignerContext context;
    private final ScriptWorkspace workspace;
    private final ResourceType type;
    private ResourcePath id; // path to this script
    private String name;
    private Icon icon; // varies only when readOnly status varies

    private final JLabel titleLabel;
    private final PythonTextArea editor;
    private boolean readOnly; // changes with updateTab
    /**
     * Suffix added to the title in read-only mode. The leading space separates it from the path.
     */
    private static final String readOnlyStr = " " + BundleUtil.i18n("ScriptWorkspace.ScriptTab.ReadOnly");
    private final ScriptCompilerListener compileListener;

    public ScriptTab(ScriptWorkspace workspace, DesignerContext context, ProjectResource resource,
                     String script, boolean readOnly) {
        // The null layout here is replaced by a MigLayout further down.
        super(null);
        this.workspace = workspace;
        this.context = context;
        this.type = resource.getResourceType();
        this.id = resource.getResourcePath();
        this.name = resource.getResourceName();
        this.readOnly = readOnly;
        this.icon = getIcon(readOnly);

        titleLabel = new JLabel(getModulePath());
        titleLabel.setFont(new Font("Monospaced", Font.PLAIN, 14));

        editor = new PythonTextArea();
        editor.setText(script);
        // Read-only mode turns off editing in the text area itself.
        editor.getTextArea().setEditable(!readOnly);

        FunctionPanel functionPanel = new FunctionPanel();

        JPanel rightPanel = new JPanel(new MigLayout("ins 0, fill"));
        rightPanel.add(functionPanel, "push, grow, wrap");

        JideSplitPane split = new JideSplitPane();
        split.addPane(editor);
        split.addPane(rightPanel);
        split.setProportionalLayout(true);
        // The editor takes 85% of the split width and the function panel takes the rest.
        split.setProportions(new double[]{.85});

        setLayout(new MigLayout("fill"));
        add(titleLabel, "wrap");
        add(split, "push, grow");

        functionPanel.addFunctionSelectionListener(new FunctionPanel.FunctionSelectionListener() {
            @Override
            public void functionSelected(int offset) {
                try {
                    DisplayTrackingSyntaxTextArea textArea = editor.getTextArea();
                    // Selects the whole line that contains offset, stopping one before
                    // getLineEndOffset. Example: the line "def f():\n" starting at 40 has end
                    // offset 49, so the range is 40 to 48, stopping at the newline.
                    int line = textArea.getLineOfOffset(offset);
                    DocumentRange range = new DocumentRange(
                        textArea.getLineStartOffset(line),
                        textArea.getLineEndOffset(line) - 1
                    );
                    RSyntaxUtilities.selectAndPossiblyCenter(textArea, range, true);
                    textArea.requestFocusInWindow();
                } catch (BadLocationException ble) {
                    // offset no longer valid; nothing to select
                }
            }

            @Override
            public void copyFunctionPath(String functionName) {
                String modulePath;
                // The read-only suffix is stripped so that only the path is copied. Example: title
                // "a.b" with function "run" copies "a.b.run".
                if (ScriptTab.this.readOnly)
                    modulePath = titleLabel.getText().replace(readOnlyStr, "");
                else
                    modulePath = titleLabel.getText();
                String fullPath = String.format("%s.%s", modulePath, functionName);
                ClipboardUtil.doCopyTransferableToClipboard(new StringSelection(fullPath));
            }
        });

        // After each compile the function list is reloaded. An empty or null message, as
        // StringUtils.isEmpty treats both, commits the script.
        compileListener = message -> {
            functionPanel.loadFunctions(editor);
            if (StringUtils.isEmpty(message)) {
                commitScript();
            }
        };

        editor.addCompileListener(compileListener);
    }

    private static Icon getIcon(boolean readOnly) {
        return IconUtil.getRootIconScaled(readOnly ? "nav/script-read-only.png" : "nav/script.png", 16);
    }

    /**
     * Points the tab at a resource, text and mode. The name is not touched here, and no "name"
     * event fires.
     */
    public void updateTab(ResourcePath id, String script, boolean readOnly) {
        this.id = id;
        editor.setText(script);
        this.readOnly = readOnly;
        // This runs after readOnly is assigned, so the title suffix matches the new mode.
        titleLabel.setText(getModulePath());

        Icon oldIcon = icon;
        icon = getIcon(readOnly);
        // Lets the tabbed pane update the header icon for the new mode.
        firePropertyChange("icon", oldIcon, icon);
    }

    public void updatePath() {
        titleLabel.setText(getModulePath());
        String oldName = name;
        // The name is read again from the project and becomes null when the resource is no longer
        // found.
        name = context.getProject().getResource(id)
            .map(ProjectResource::getResourceName).orElse(null);
        firePropertyChange("name", oldName, name);
    }

    protected String getModulePath() {
        // Example: the folder path "a/b/c" gives "a.b.c", with the read-only suffix added when the
        // tab is read-only.
        String path = id.getFolderPath();
        path = path.replace('/', '.');
        if (readOnly) {
            path += readOnlyStr;
        }
        return path;
    }

    @Override
    public String toString() {
        return String.format("ScriptTab(name=%s, id=%s, type=%s)", name, id, type);
    }

    public ResourceType getType() {
        return type;
    }

    public ResourcePath getId() {
        return id;
    }

    public String getScript() {
        return editor.getText();
    }

    public void setScript(String script) {
        editor.setText(script);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public Icon getIcon() {
        return icon;
    }

    public PythonTextArea getEditor() {
        return editor;
    }

    private void commitScript() {
        // Saving goes through the workspace, which is given this tab.
        workspace.save(this);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void shutDown() {
        // Once removed, compiles no longer reload functions or trigger saves from this tab.
        editor.removeCompileListener(compileListener);
    }
}
