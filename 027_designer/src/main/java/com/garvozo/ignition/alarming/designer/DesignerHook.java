/*
 * Supplies the designer side of the alarm notification module: the constructor fills a registry
 * with the built-in pipeline block prototypes, and other modules reach that registry through
 * get(context) and this hook's interface. startup adds the "alarm" resource bundle and builds the
 * pipeline workspace; outside the edge edition it also registers the workspace, a project-browser
 * root node, a search provider and a bean-info search path. At project save start, open pipelines
 * are committed through the workspace, and shutdown removes the bundle again. startup must run
 * before notifyProjectSaveStart, because the workspace is null until then.
 */
package com.garvozo.ignition.alarming.designer;

import com.garvozo.ignition.alarming.client.scripting.ClientScriptModule;
import com.garvozo.ignition.alarming.designer.api.AlarmNotificationDesignerInterface;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockPrototype;
import com.garvozo.ignition.alarming.designer.nav.PipelineFolderNode;
import com.garvozo.ignition.alarming.designer.prototypes.DelayBlockPrototype;
import com.garvozo.ignition.alarming.designer.prototypes.ExpressionBlockPrototype;
import com.garvozo.ignition.alarming.designer.prototypes.JumpBlockPrototype;
import com.garvozo.ignition.alarming.designer.prototypes.LegacyNotificationPrototype;
import com.garvozo.ignition.alarming.designer.prototypes.NotificationBlockPrototype;
import com.garvozo.ignition.alarming.designer.prototypes.PropertySetterBlockPrototype;
import com.garvozo.ignition.alarming.designer.prototypes.ScriptableBlockPrototype;
import com.garvozo.ignition.alarming.designer.prototypes.SplitterBlockPrototype;
import com.garvozo.ignition.alarming.designer.prototypes.SwitchBlockPrototype;
import com.garvozo.ignition.alarming.designer.search.PipelineSearchProvider;
import com.garvozo.ignition.alarming.designer.workspace.PipelineBlockWorkspace;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.SaveContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DesignerHook extends AbstractDesignerModuleHook implements AlarmNotificationDesignerInterface {

    private DesignerContext context;
    /**
     * Created in startup on every edition and read in notifyProjectSaveStart, so it is null only
     * before startup runs.
     */
    private PipelineBlockWorkspace workspace;

    /**
     * Holds prototypes in registration order with no duplicate check; getPipelineBlockTypes wraps
     * this same list, so later registrations show through earlier returned views.
     */
    private final List<PipelineBlockPrototype> pipelineBlocks = new ArrayList<>();

    public DesignerHook() {
        // When isEdge() is true, no built-in prototype is added and the registry starts empty,
        // though other modules can still call registerPipelineBlock.
        if (!PlatformEdition.isEdge()) {
            registerPipelineBlock(new NotificationBlockPrototype());
            registerPipelineBlock(new DelayBlockPrototype());
            registerPipelineBlock(new SplitterBlockPrototype());
            registerPipelineBlock(new SwitchBlockPrototype());
            registerPipelineBlock(new ExpressionBlockPrototype());
            registerPipelineBlock(new PropertySetterBlockPrototype());
            registerPipelineBlock(new JumpBlockPrototype());
            registerPipelineBlock(new LegacyNotificationPrototype());
            registerPipelineBlock(new ScriptableBlockPrototype());
        }
    }

    /**
     * The module registered under this id is cast to the interface, so a module under that id that
     * does not implement it fails with ClassCastException.
     */
    public static AlarmNotificationDesignerInterface get(DesignerContext context) {
        return (AlarmNotificationDesignerInterface)context.getModule("com.garvozo.alarm-notification");
    }

    public void startup(DesignerContext context, LicenseState activationState) throws Exception {
        this.context = context;

        // The bundle is added under the "alarm" prefix, which the key used by
        // getResourceCategoryKey and getResourceDisplayName starts with; shutdown removes the same
        // prefix.
        BundleUtil.get().addBundle("alarm", getClass().getClassLoader(), "alarming-designer");

        // The workspace is built even on edge so that notifyProjectSaveStart never dereferences
        // null after startup; only its registration and the navigation, search and bean-info hooks
        // are edition-gated.
        workspace = new PipelineBlockWorkspace(context);
        if (!PlatformEdition.isEdge()) {
            context.registerResourceWorkspace(workspace);

            context.getProjectBrowserRoot().addChild(PipelineFolderNode.createRootNode(context, workspace));
            context.registerSearchProvider(new PipelineSearchProvider(context, workspace));

            context.addBeanInfoSearchPath("com.garvozo.ignition.alarming.designer.beaninfo");
        }
    }

    public void notifyProjectSaveStart(SaveContext save) {
        // Skips the commit when no pipeline container is open, for example a count of 0 on a save
        // with no pipeline editors.
        if (workspace.getOpenContainerCount() > 0) {
            workspace.commitOpenPipelines(save);
        }
    }

    public void shutdown() {
        BundleUtil.get().removeBundle("alarm");
    }

    @Override
    public void registerPipelineBlock(PipelineBlockPrototype prototype) {
        pipelineBlocks.add(prototype);
    }

    @Override
    public List<PipelineBlockPrototype> getPipelineBlockTypes() {
        return Collections.unmodifiableList(pipelineBlocks);
    }

    public String getResourceCategoryKey(ResourceId resource) {
        // Every resource, folder or not, falls under the same category key.
        return "alarm.PipelineNav.Pipelines";
    }

    @Override
    public String getResourceDisplayName(ResourceId resource) {
        // A path of the folder resource type gets the localized "Pipelines" label from the bundle;
        // any other resource keeps the inherited display name.
        if (resource.getResourcePath().isResourceTypeFolder()) {
            return BundleUtil.get().getString("alarm.PipelineNav.Pipelines");
        }
        else {
            return super.getResourceDisplayName(resource);
        }
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        // The inherited setup runs first, then the client script module is added under
        // system.alarm with its documentation taken from properties files.
        super.initializeScriptManager(manager);
        manager.addScriptModule("system.alarm", new ClientScriptModule(), new PropertiesFileDocProvider());
    }
}
