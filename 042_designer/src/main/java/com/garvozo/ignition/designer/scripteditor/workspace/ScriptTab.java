/*
 * Edits one project script module in a Swing tab: a Python text area beside a function list, with
 * a dropdown choosing which hint scope feeds code completion. The constructor loads the script and
 * scope from the project resource. The compile listener links editing to saving: each compile
 * refreshes the function list and, when the compiler reports no message, commits the tab. Saving
 * goes through getObjectForSave and serializeResource, while init applies a reloaded
 * ScriptTabState back onto the widgets on the event thread. Read-only tabs show a suffixed title
 * and an uneditable text area, and never commit.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.util.ClipboardUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.tools.DisplayTrackingSyntaxTextArea;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.gui.tools.PythonTextArea;
import com.garvozo.ignition.designer.gui.tools.ScriptIndexer;
import com.garvozo.ignition.designer.scripteditor.ScriptCompilerListener;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.swing.JideSplitPane;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.datatransfer.StringSelection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rsyntaxtextarea.DocumentRange;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.jspecify.annotations.Nullable;

public class ScriptTab extends ResourceEditor<ScriptTab.ScriptTabState> {
    private String name;
    private Icon icon;
    private final JLabel titleLabel;
    private final JComboBox<ModuleLibrary.ScriptHintScope> scopeDropdown;
    private final PythonTextArea editor;
    private final BrowseConfigResourcesButton configResourcesButton;
    /**
     * Set by the constructor; it decides the title suffix, the icons and whether commit does
     * anything.
     */
    private boolean readOnly;
    /**
     * Appended to the title for read-only tabs and stripped again when a function path is copied,
     * so both uses rely on this one string.
     */
    private static final String readOnlyStr =
        " " + BundleUtil.i18n("ScriptWorkspace.ScriptTab.ReadOnly");
    private final ScriptCompilerListener compileListener;

    /**
     * Snapshot passed through the save and reload cycle: the script text and the hint scope it was
     * written for.
     */
    public record ScriptTabState(String script, ModuleLibrary.ScriptHintScope scope) {
    }

    public ScriptTab(ScriptWorkspace workspace, ResourcePath resourcePath, boolean readOnly) {
        super(workspace, resourcePath);
        name = resourcePath.getName();
        this.readOnly = readOnly;
        icon = getIcon(readOnly);
        titleLabel = new JLabel(getModulePath());
        titleLabel.setFont(new Font("Monospaced", Font.PLAIN, 14));
        scopeDropdown = new JComboBox<>(ModuleLibrary.ScriptHintScope.values());
        scopeDropdown.setToolTipText(BundleUtil.i18n("ScriptWorkspace.ScriptTab.ScopeTooltip"));
        editor = new PythonTextArea();

        // Set initial editor text
        var resource = workspace.getContext().getProject().getResource(resourcePath);
        // A missing resource opens as an empty script instead of failing.
        String script = resource.map(ModuleLibrary::deserializeScript).orElse("");
        editor.setText(script);
        editor.getTextArea().setEditable(!readOnly);
        configResourcesButton = new BrowseConfigResourcesButton(TextlikeComponent.of(editor));
        editor.getToolbar().add(configResourcesButton);

        // Every later scope change goes through updateScope, which reloads the hint tree and shows
        // or hides the config-resources button.
        Listen.toCombobox(scopeDropdown, this::updateScope);
        var hintScope =
            resource.map(ModuleLibrary::getScope).orElse(ModuleLibrary.DEFAULT_HINT_SCOPE);
        scopeDropdown.setSelectedItem(hintScope);
        // call updateScope to get the initial ScriptHintTree for the current scope
        updateScope(hintScope);

        // On each indexer event, the completion variable named after this tab is removed, with the
        // work moved onto the event thread because it touches a Swing component.
        ScriptIndexer.register(event -> EventQueue.invokeLater(() ->
            editor.getCompletionProvider().removeVariable(name)));

        FunctionPanel functionPanel = new FunctionPanel();
        JPanel rightPanel = new JPanel(new MigLayout("ins 0, fill"));
        rightPanel.add(functionPanel, "push, grow, wrap");

        JideSplitPane split = new JideSplitPane();
        split.addPane(editor);
        split.addPane(rightPanel);
        split.setProportionalLayout(true);
        // The single proportion gives the editor 85 percent of the width and the function panel
        // the rest.
        split.setProportions(new double[]{0.85});

        setLayout(new MigLayout("ins 8, fill"));
        add(titleLabel);
        add(HeaderLabel.forKey("ScriptWorkspace.ScriptTab.ScopeLabel"), "right");
        add(scopeDropdown, "right, wrap");
        add(split, "push, grow, spanx");

        functionPanel.addFunctionSelectionListener(new FunctionPanel.FunctionSelectionListener() {
            @Override
            public void functionSelected(int offset) {
                // A bad offset from the function panel is swallowed and leaves the selection as it
                // was.
                try {
                    DisplayTrackingSyntaxTextArea textArea = editor.getTextArea();
                    int line = textArea.getLineOfOffset(offset);
                    // The range ends one before the line end offset, which leaves out the trailing
                    // newline; a line starting at offset 10 with end offset 19 selects 10 to 18.
                    DocumentRange range = new DocumentRange(textArea.getLineStartOffset(line),
                        textArea.getLineEndOffset(line) - 1);

                    RSyntaxUtilities.selectAndPossiblyCenter(textArea, range, true);
                    textArea.requestFocusInWindow();
                } catch (BadLocationException ignored) {
                }
            }

            @Override
            public void copyFunctionPath(String functionName) {
                String modulePath;
                // The read-only suffix is removed first, so a title of shared.util with function
                // foo copies shared.util.foo.
                if (ScriptTab.this.readOnly) {
                    modulePath = titleLabel.getText().replace(readOnlyStr, "");
                } else {
                    modulePath = titleLabel.getText();
                }
                String fullPath = String.format("%s.%s", modulePath, functionName);

                ClipboardUtil.doCopyTransferableToClipboard(new StringSelection(fullPath));
            }
        });

        // StringUtils.isEmpty counts null and the empty string as a clean compile; any other
        // message leaves the edits uncommitted, though the function list is still reloaded.
        compileListener = message -> {
            functionPanel.loadFunctions(editor);

            if (StringUtils.isEmpty(message)) {
                // No errors, immediately commit
                commit();
            }
        };
        editor.addCompileListener(compileListener);
    }

    /**
     * All fetches gateway hints off the event thread, merges them with the designer tree on a pool
     * thread, and hands the result to onPackageTreeNodeSupplied on the event thread. Designer sets
     * its tree directly, and Gateway uses the gateway hints alone. The button shows only for All
     * and Gateway; any other scope keeps the current tree.
     */
    private void updateScope(ModuleLibrary.ScriptHintScope scope) {
        switch (scope) {
            case All -> {
                CompletableFuture.supplyAsync(ExtensionFunctionPanel.GATEWAY_HINTS)
                    .thenApplyAsync(gwHints -> merge(context.getScriptManager().getHintsTree(), gwHints))
                    .whenCompleteAsync(this::onPackageTreeNodeSupplied, EventQueue::invokeLater);
                configResourcesButton.setVisible(true);
            }
            case Designer -> {
                editor.setScriptHintTree(context.getScriptManager().getHintsTree());
                configResourcesButton.setVisible(false);
            }
            case Gateway -> {
                CompletableFuture.supplyAsync(ExtensionFunctionPanel.GATEWAY_HINTS)
                    .whenCompleteAsync(this::onPackageTreeNodeSupplied, EventQueue::invokeLater);
                configResourcesButton.setVisible(true);
            }
            default -> configResourcesButton.setVisible(false);
        }
    }

    /**
     * Runs on the event thread; a failed fetch shows an error and keeps the previous hint tree.
     */
    private void onPackageTreeNodeSupplied(PackageTreeNode packageTreeNode, Throwable error) {
        if (error != null) {
            ErrorUtil.showError(error);
        } else {
            editor.setScriptHintTree(packageTreeNode);
        }
    }

    /**
     * Attaches the compile listener again; the workspace calls this when floating a tab and on
     * activation.
     */
    void addListener() {
        editor.addCompileListener(compileListener);
    }

    /**
     * Merges recursively by child name, and a name present on one side only keeps that side's
     * node, since a null argument returns the other. The node name comes from first, and
     * attributes and methods are concatenated, first's before second's, with duplicates kept.
     */
    private PackageTreeNode merge(@Nullable PackageTreeNode first, @Nullable PackageTreeNode second) {
        if (first == null) {
            return second;
        } else if (second == null) {
            return first;
        } else {
            return new PackageTreeNode(
                first.name(),
                SetUtils.union(first.children().keySet(), second.children().keySet()).stream()
                    .collect(Collectors.toMap(
                        Function.identity(),
                        key -> merge(first.children().get(key), second.children().get(key)),
                        (node1, node2) -> node1
                    )),
                ListUtils.union(first.attributes(), second.attributes()),
                ListUtils.union(first.methods(), second.methods())
            );
        }
    }

    private static Icon getIcon(boolean readOnly) {
        return IconUtil.getRootIconScaled(readOnly ? "nav/script-read-only.png" : "nav/script.png", 16);
    }

    /**
     * Returns the icon cached by the constructor and refreshed in init; getTabIcon recomputes it
     * from readOnly on each call.
     */
    public Icon getIcon() {
        return icon;
    }

    @Override
    public Icon getTabIcon() {
        return getIcon(readOnly);
    }

    @Override
    protected ScriptTabState deserialize(Resource resource) throws Exception {
        return new ScriptTabState(ModuleLibrary.deserializeScript(resource), ModuleLibrary.getScope(resource));
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, ScriptTabState state) {
        // The scope written is the dropdown's current selection, not state.scope.
        ModuleLibrary.serializeScript(state.script, getScope()).accept(builder);
    }

    @Override
    protected ScriptTabState getObjectForSave() {
        return new ScriptTabState(editor.getText(), getScope());
    }

    @Override
    protected void init(ScriptTabState rm) {
        // Text is replaced only when it differs, so a matching editor is left untouched; the icon
        // is then rebuilt and an icon property change fired.
        EventQueue.invokeLater(() -> {
            if (!java.util.Objects.equals(editor.getText(), rm.script)) {
                editor.setText(rm.script);
            }
            scopeDropdown.setSelectedItem(rm.scope);
            var oldIcon = icon;
            icon = getIcon(readOnly);
            firePropertyChange("icon", oldIcon, icon);
        });
    }

    @Override
    public void commit() {
        // Read-only tabs never save, so compiles and workspace deactivation have no effect on
        // them.
        if (!isReadOnly()) {
            super.commit();
        }
    }

    /**
     * Turns the folder path into dotted module form, so shared/util becomes shared.util, with the
     * read-only suffix added when needed.
     */
    protected String getModulePath() {
        String path = resourcePath.getFolderPath();
        path = path.replace('/', '.');

        if (readOnly) {
            path += readOnlyStr;
        }

        return path;
    }

    public String getScript() {
        return editor.getText();
    }

    public ModuleLibrary.ScriptHintScope getScope() {
        return (ModuleLibrary.ScriptHintScope) scopeDropdown.getSelectedItem();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Changes only the flag, which commit and later icon lookups read; the title and editability
     * set in the constructor stay as they were.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public void dispose() {
        // Removes the compile listener and unregisters the completion provider from the script
        // indexer.
        editor.removeCompileListener(compileListener);
        ScriptIndexer.unregister(editor.getCompletionProvider());
    }
}
