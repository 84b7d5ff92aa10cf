package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.jidesoft.action.CommandBar;
import com.jidesoft.docking.DockableFrame;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.swing.Icon;

/**
 * Specifies classes which are jar-based modules which
 * plug in to the designer.
 */
public interface DesignerModuleHook {
    /**
     * Startup is called during the startup process of the designer.
     * Use this method to initialize resources you need in your module.
     *
     * @param context the DesignerContext.
     * @param activationState an interface which tells us what your modules activation state is.
     */
    void startup(DesignerContext context, LicenseState activationState) throws Exception;

    /**
     * Shutdown is called during the shutdown process of the designer.
     * Use this method to clean up resources you have initialized.
     */
    void shutdown();

    /**
     * Gets an optional menu bar merge to install into the
     * designer.
     *
     * @return a MenuBarMerge or null.
     */
    MenuBarMerge getModuleMenu();

    /**
     * Gets a list of CommandBar instances
     * to install into the gui of the designer.
     *
     * @return a list of CommandBar instances.
     */
    @Nonnull
    List<CommandBar> getModuleToolbars();

    /**
     * Gets a list of frames to add.
     * Must be non-null, can be empty.
     */
    @Nonnull
    List<DockableFrame> getFrames();
    /**
     * Notifies the module that its license state has changed.
     */
    void notifyActivationStateChanged(LicenseState licenseState);

    /**
     * Adds the ability for modules to configure the serializer.
     */
    void configureSerializer(XMLSerializer serializer);

    /**
     * Adds the ability for modules to configure the deserializer.
     */
    void configureDeserializer(XMLDeserializer deserializer);

    /**
     * Adds the ability for the module to set up a new function context
     * for expression functions.
     * See {@link ExpressionFunctionManager}
     * for more details.
     */
    void configureFunctionFactory(ExpressionFunctionManager factory);

    /**
     * Notifies the module that a project save has started.
     */
    void notifyProjectSaveStart(SaveContext saveContext);

    /**
     * Notifies the module that a project save has completed.
     */
    void notifyProjectSaveDone();

    /**
     * Gives the module the ability to add hooks into the managers for
     * client-resident scripts.
     */
    void initializeScriptManager(ScriptManager manager);

    /**
     * Allows the module to provide the designer with the correct resource category
     * for their resources.
     *
     * @param id a ProjectResourceId
     * @return an i18n bundle key which maps to the category name for this resource.
     */
    String getResourceCategoryKey(ProjectResourceId id);

    /**
     * Gets a prettier name for the resource.
     * @param id a ProjectResourceId
     * @return the prettier name (display name) of the resource.
     */
    String getResourceDisplayName(ProjectResourceId id);

    /**
     * Gets the icon to use for the tree node of this resource.
     *
     * @param id a ProjectResourceId
     */
    Icon getResourceIcon(ProjectResourceId id);

    /**
     * Allows the module to provide permission keys.
     * This is a key:translation map for what permission keys mean.
     * @return permission keys and their translations.
     */
    @Nonnull
    Map<String, String> createPermissionKeys();
}
