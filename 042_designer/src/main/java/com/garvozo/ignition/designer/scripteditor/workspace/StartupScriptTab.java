/*
 * Edits a startup event script in a workspace tab. A stored Resource becomes a StartupScript
 * through ofResource, and init loads its text and enabled flag into the editor panel. On save,
 * getObjectForSave rebuilds a StartupScript from the current editor and checkbox.
 * serializeResource then writes it with StartupScript.serialize and this tab's DESCRIPTOR. The
 * nested node uses the same scroll-run icon as the tab.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import static com.garvozo.ignition.client.icons.VectorIcons.getInteractive;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptConfig.StartupScript;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public class StartupScriptTab extends EventScriptTab<StartupScript> {

    public StartupScriptTab(ResourceWorkspace workspace, ResourcePath resourcePath, String titleKey) {
        super(workspace, resourcePath, titleKey);
    }

    @Override
    public Icon getTabIcon() {
        return getInteractive("scroll-run");
    }

    @Override
    protected StartupScript deserialize(Resource resource) throws Exception {
        return StartupScript.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, StartupScript config) {
        // The Consumer from serialize applies the script, enabled flag and descriptor to the
        // builder. Unlike the shutdown tab, this override declares no checked exception.
        StartupScript.serialize(config.script(), config.enabled(), getFunctionDescriptor()).accept(builder);
    }

    @Override
    protected StartupScript getObjectForSave() {
        // The values come from the UI components at save time, so edits made since init are
        // included.
        return new StartupScript(scriptEditor.getUserScript(), enabledCheckbox.isSelected());
    }

    @Override
    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return StartupScript.DESCRIPTOR;
    }

    @Override
    protected void init(StartupScript config) {
        // Removing the old components first lets init run again on the same tab without
        // duplicating the editor panel.
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));

        // This must come before the checkbox and editor are filled on the next two lines.
        initEditorPanel();
        enabledCheckbox.setSelected(config.enabled());
        scriptEditor.setUserScript(config.script());
        // push and grow make the editor panel fill the whole tab inside the 8-pixel inset.
        add(editorPanel, "push, grow");
    }


    /**
     * Workspace node for the startup script. It only forwards its arguments and adds the
     * scroll-run icon.
     */
    public static class StartupScriptNode extends EventScriptNode {

        public StartupScriptNode(
            TabbedResourceWorkspace workspace,
            ResourcePath resourcePath,
            String titleKey,
            Supplier<Consumer<ResourceBuilder>> defaultResourceBuilder
        ) {
            super(
                workspace,
                resourcePath,
                getInteractive("scroll-run"),
                titleKey,
                defaultResourceBuilder
            );
        }

    }

}
