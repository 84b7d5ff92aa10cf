package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.designable.DefaultDesignableWorkspace;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.gui.tools.PythonTextArea;
import com.garvozo.ignition.designer.gui.tools.ScriptIndexer;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceDescriptor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Abstract class for editing event script tabs in the scripting workspace.
 *
 * @param <T> Object type for save/load.
 */
public abstract class EventScriptTab<T> extends ResourceEditor<T> {

    /** Editor for the script */
    protected ExtensionFunctionPanel scriptEditor;
    /** Scope used to look up inherited resources */
    protected int scope = 1;
    /** Panel holding the enabled checkbox and the script editor */
    protected JPanel editorPanel;
    /** Checkbox to indicate whether the script is enabled */
    protected JCheckBox enabledCheckbox;
    /** Property key used to determine the tab title. */
    protected String titleKey;


    /**
     * The context is resolved from the workspace before the superclass constructor runs, because
     * only two workspace types can provide it.
     */
    protected EventScriptTab(ResourceWorkspace workspace, ResourcePath resourcePath, String titleKey) {
        super(workspace, getContextFromWorkspace(workspace), resourcePath);
        this.titleKey = titleKey;
    }


    private static DesignerContext getContextFromWorkspace(ResourceWorkspace workspace) {
        if (workspace instanceof DefaultDesignableWorkspace designableWorkspace) {
            return designableWorkspace.getDesignerContext();
        } else if (workspace instanceof TabbedResourceWorkspace tabbedResourceWorkspace) {
            return tabbedResourceWorkspace.getContext();
        } else {
            // Any other workspace type is rejected at construction rather than failing later with
            // a null context.
            throw new IllegalArgumentException("Unsupported workspace type: " + workspace.getClass().getName());
        }
    }


    @Override
    public String getTabTitle() {
        String title;
        // Folder resources take their title from the bundle key plus ".Name"; other resources keep
        // the default title.
        if (resourcePath.isResourceTypeFolder()) {
            title = BundleUtil.i18n(titleKey + ".Name");
        } else {
            title = super.getTabTitle();
        }
        return title;
    }


    /**
     * Builds the checkbox and editor panel; subclasses must call this before touching
     * enabledCheckbox or scriptEditor, which stay null until then.
     */
    protected void initEditorPanel() {
        editorPanel = new JPanel(new MigLayout("ins 0, wrap"));
        enabledCheckbox = new JCheckBox();
        // The hints are read once here, so an override of getScriptHints takes effect only for
        // panels built after it.
        scriptEditor = new ExtensionFunctionPanel(getScriptHints());
        scriptEditor.setDescriptor(getFunctionDescriptor());

        editorPanel.add(HeaderLabel.forKey("words.enabled"), "split 2, align right");
        editorPanel.add(enabledCheckbox, "align right");
        editorPanel.add(scriptEditor, "push, grow");
    }


    @Override
    protected ResourceDescriptor resourceDescriptor() {
        return ResourceDescriptor.builder()
            .resourceType(resourcePath.getResourceType())
            .scope(scope)
            .build();
    }


    /**
     * Unregisters the completion provider from the script indexer; this throws if initEditorPanel
     * was never called.
     */
    @Override
    public void dispose() {
        PythonTextArea pythonEditor = scriptEditor.getEditor();
        ScriptIndexer.unregister(pythonEditor.getCompletionProvider());
    }


    /**
     * Retrieves a function used to generate {@link PackageTreeNode} used to apply extension functions to {@code
     * scriptEditor} when initialized in {@link #initEditorPanel()}. The default is {@code GATEWAY_HINTS} but can be
     * overridden to provide any package tree.
     *
     * @return The completion hints for the script
     */
    protected Supplier<PackageTreeNode> getScriptHints() {
        return ExtensionFunctionPanel.GATEWAY_HINTS;
    }


    /**
     * Retrieves the {@link ExtensionFunctionDescriptor} defined in a script config.
     *
     * @return The descriptor for the config
     */
    protected abstract ExtensionFunctionDescriptor getFunctionDescriptor();
}
