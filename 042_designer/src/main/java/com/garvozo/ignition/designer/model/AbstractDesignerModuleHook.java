/*
 * Supplies do-nothing or fixed-value implementations of each abstract DesignerModuleHook method,
 * so a concrete module hook subclass overrides only what it needs. Lifecycle, configuration and
 * save callbacks are empty. Resource queries return a generic category key, a path-based name and
 * no icon. Collection getters return new empty mutable collections.
 */
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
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

import javax.swing.Icon;

import org.jspecify.annotations.NonNull;

public abstract class AbstractDesignerModuleHook implements DesignerModuleHook {
    
    @Override
    public void startup(DesignerContext context, LicenseState activationState) 
            throws Exception {
        // empty
    }
    
    @Override
    public void shutdown() {
        // empty
    }
    
    @Override
    public String getResourceCategoryKey(ResourceId id) {
        // The ResourcePath overload in DesignerModuleHook wraps the path in a ResourceId and lands
        // here, so unless this is overridden the same key applies to both.
        return "words.unknown";
    }
    
    @Override
    public String getResourceDisplayName(ResourceId id) {
        // The checks run in order: a module folder shows its module id, a root path shows the
        // resource type id, and anything else falls back to the folder path.
        ResourcePath path = id.getResourcePath();
        if (path.isModuleFolder()) return path.getModuleId();
        if (path.getPath().isRoot()) return path.getResourceType().typeId();
        return path.getFolderPath();
    }
    
    @Override
    public Icon getResourceIcon(ResourceId id) {
        // Null means there is no icon; the interface marks this return as nullable.
        return null;
    }
    
    @Override
    public MenuBarMerge getModuleMenu() {
        return null;
    }
    
    @Override
    public @NonNull List<CommandBar> getModuleToolbars() {
        // A new list is made on each call, so a caller that adds to it never changes what later
        // calls return.
        return new LinkedList<>();
    }
    
    @Override
    public @NonNull List<DockableFrame> getFrames() {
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
    public void notifyProjectSaveStart(SaveContext save) throws Exception {
        
    }
    
    @Override
    public void notifyProjectSaveDone() {
        
    }
    
    @Override
    public void initializeScriptManager(ScriptManager manager) {
    }
    
    @Override
    public @NonNull Map<String, String> createPermissionKeys() {
        return new HashMap<>();
    }
}
