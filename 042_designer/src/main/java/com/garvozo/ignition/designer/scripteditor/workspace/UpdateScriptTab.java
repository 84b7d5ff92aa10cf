/*
 * Edits the update script in a workspace tab whose title key is always
 * GlobalScriptEditor.UpdateScript. It follows the same cycle as the startup and shutdown tabs:
 * ofResource loads an UpdateScriptConfig, init fills the editor panel, and getObjectForSave
 * rebuilds the config from the UI. It also supplies script hints from the script manager. The
 * nested node adds default content and a tooltip.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import static com.garvozo.ignition.client.icons.VectorIcons.getInteractive;
import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.common.gateway.script.UpdateScriptConfig;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.util.function.Supplier;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public class UpdateScriptTab extends EventScriptTab<UpdateScriptConfig> {

    public UpdateScriptTab(TabbedResourceWorkspace workspace, ResourcePath path) {
        // The title key is fixed here rather than passed by the caller.
        super(workspace, path, "GlobalScriptEditor.UpdateScript");
    }

    @Override
    public Icon getTabIcon() {
        return getInteractive("scroll-run");
    }

    @Override
    protected UpdateScriptConfig deserialize(Resource resource) throws Exception {
        return UpdateScriptConfig.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, UpdateScriptConfig config) throws Exception {
        // Unlike the other tabs, serialize takes no function descriptor here, only the script text
        // and the enabled flag.
        UpdateScriptConfig.serialize(config.script(), config.enabled()).accept(builder);
    }

    @Override
    protected UpdateScriptConfig getObjectForSave() throws Exception {
        return new UpdateScriptConfig(scriptEditor.getUserScript(), enabledCheckbox.isSelected());
    }

    @Override
    protected Supplier<PackageTreeNode> getScriptHints() {
        // The hints tree is looked up each time the editor calls the supplier.
        return () -> context.getScriptManager().getHintsTree();
    }

    @Override
    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return UpdateScriptConfig.DESCRIPTOR;
    }

    @Override
    protected void init(UpdateScriptConfig config) {
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));
        // This precedes the two lines that load the checkbox and the editor.
        initEditorPanel();
        enabledCheckbox.setSelected(config.enabled());
        scriptEditor.setUserScript(config.script());
        add(editorPanel, "push, grow");
    }


    public static class UpdateScriptNode extends EventScriptNode {

        public UpdateScriptNode(TabbedResourceWorkspace workspace, ResourcePath resourcePath) {
            // The last argument supplies the default content: script text of one tab character,
            // with the script enabled.
            super(workspace,
                resourcePath,
                getInteractive("scroll-run"),
                "GlobalScriptEditor.UpdateScript",
                () -> UpdateScriptConfig.serialize("\t", true)
            );

            // The tooltip string is resolved through i18n once, when the node is constructed.
            setTooltip(i18n("GlobalScriptEditor.UpdateScript.Desc.Simple"));
        }

    }

}
