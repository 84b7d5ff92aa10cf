/*
 * Default implementations of every DesignerModuleHook method, so a module hook can extend this
 * class and override only the callbacks it needs. Lifecycle, license, serializer, expression,
 * script and save notifications do nothing. Menu and icon lookups return null. Toolbars, frames
 * and permission keys come back as new empty collections.
 */
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.jidesoft.action.CommandBar;
import com.jidesoft.docking.DockableFrame;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.swing.Icon;

public abstract class AbstractDesignerModuleHook implements DesignerModuleHook {
    @Override
    public void startup(DesignerContext context, LicenseState activationState) throws Exception {

    }

    @Override
    public void shutdown() {

    }

    @Override
    public String getResourceCategoryKey(ProjectResourceId id) {
        // A fixed bundle key returned for every resource, whatever its id.
        return "words.unknown";
    }

    @Override
    public String getResourceDisplayName(ProjectResourceId id) {
        // The name is chosen in order: a module folder shows its module id, a path at the root
        // shows its resource type id, and anything else shows its folder path.
        ResourcePath path = id.getResourcePath();
        if (path.isModuleFolder())
            return path.getModuleId();

        if (path.getPath().isRoot())
            return path.getResourceType().getTypeId();

        return path.getFolderPath();
    }

    @Override
    public Icon getResourceIcon(ProjectResourceId id) {
        return null;
    }

    @Override
    public MenuBarMerge getModuleMenu() {
        return null;
    }

    @Override
    @Nonnull
    public List<CommandBar> getModuleToolbars() {
        // A new list on each call meets the @Nonnull contract and lets callers add to it without
        // affecting later calls.
        return new LinkedList<>();
    }

    @Override
    @Nonnull
    public List<DockableFrame> getFrames() {
        return new LinkedList<>();
    }

    @Override
    public void notifyActivationStateChanged(LicenseState licenseState) {

    }

    @Override
    public void configureSerializer(XMLSerializer serializer) {
    }

    @Override
    public void configureDeserializer(XMLDeserializer deserializer) {
    }

    @Override
    public void configureFunctionFactory(ExpressionFunctionManager factory) {
    }

    @Override
    public void notifyProjectSaveStart(SaveContext save) {}

    @Override
    public void notifyProjectSaveDone() {}

    @Override
    public void initializeScriptManager(ScriptManager manager) {
    }

    @Override
    public Map<String, String> createPermissionKeys() {
        // A fresh empty map, so this hook contributes no permission keys.
        return new HashMap<>();
    }
}
