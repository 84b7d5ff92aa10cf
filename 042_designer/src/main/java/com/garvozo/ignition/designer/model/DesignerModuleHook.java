package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.location.Location;
import com.garvozo.ignition.designer.location.LocationRenderingInfo;
import com.garvozo.ignition.designer.location.LocationRenderingUpdater;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.jidesoft.action.CommandBar;
import com.jidesoft.docking.DockableFrame;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A hook used to provide Designer scoped functionality to modules.
 */
public interface DesignerModuleHook extends LocationRenderingUpdater {

    /**
     * Lifecycle method - perform startup routines
     *
     * @param context the {@link DesignerContext}
     * @param activationState the current license state
     */
    void startup(DesignerContext context, LicenseState activationState) throws Exception;

    /**
     * Lifecycle method - perform shutdown routines
     */
    void shutdown();

    /**
     * Get a {@link MenuBarMerge} which merges entries into the Designer's module menu.
     *
     * @return a {@link MenuBarMerge} to merge menu entries into the designer's main menu. May return null if desired.
     */
    MenuBarMerge getModuleMenu();

    /**
     * Return a list of custom Toolbars to be displayed on the main toolbar pane.
     *
     */
    @NonNull List<CommandBar> getModuleToolbars();

    /**
     * Collection of JIDE Dockable Frames, anchored to the Designer frame. This is primarily a way to add dockable
     * windows to the main designer window.
     *
     * @return list of DockableFrame instances for display.
     */
    @NonNull List<DockableFrame> getFrames();


    /**
     * Notify the module of some event which changed the module's licence state, and/or the activation state of the
     * overall system.
     *
     * @param licenseState the new license state
     */
    void notifyActivationStateChanged(LicenseState licenseState);

    /**
     * Allows a module to add configuration to the serializer
     * @param serializer the Serializer
     */
    void configureSerializer(XMLSerializer serializer);

    /**
     * Allows a module to add configuration to the deserializer
     * @param deserializer the Deserializer
     */
    void configureDeserializer(XMLDeserializer deserializer);

    /**
     * Allows a module to add configuration to the expression function factory
     * @param functionManager the function factory
     */
    void configureFunctionFactory(ExpressionFunctionManager functionManager);

    /**
     * Allows a module to perform actions prior to project save.
     * @param saveContext  A {@link SaveContext} object for setting progress.
     */
    void notifyProjectSaveStart(SaveContext saveContext) throws Exception;

    /**
     * Allows a module to perform actions after project save has occurred.
     */
    void notifyProjectSaveDone();


    /**
     * Allows a module to add methods and/or modules that exist in the designer
     * to the script manager.
     */
    void initializeScriptManager(ScriptManager manager);

    /**
     * No icon unless a module overrides this.
     */
    default @Nullable Icon getModuleIcon() { return null; }

    /**
     * Supplies a localization key of the resource collection category that a path belongs to.
     *
     * @param path the resource path of the folder or resource
     * @return the localized category, or null
     */
    default @Nullable String getResourceCategoryKey(ResourcePath path) {
        // Pairs the path with an empty string and calls the deprecated overload, so hooks that
        // override only the old form still answer. That overload is abstract, so this cannot
        // recurse.
        return getResourceCategoryKey(new ResourceId("", path));
    }

    /**
     * @deprecated For overriding, use {@link #getResourceCategoryKey(ResourcePath)}.
     */
    @Deprecated(since = "8.1.34")
    @Nullable String getResourceCategoryKey(ResourceId id);

    /**
     * Supplies a display name to use in the project tree for this folder or resource
     *
     * @param path the resource path of the folder or resource
     * @return the display name
     */
    default String getResourceDisplayName(ResourcePath path) {
        // Same bridge as for the category key: routes the path to the deprecated ResourceId
        // overload, which every hook must implement.
        return getResourceDisplayName(new ResourceId("", path));
    }

    /**
     * @deprecated For overriding, use {@link #getResourceDisplayName(ResourcePath)}
     */
    @Deprecated(since = "8.1.34")
    String getResourceDisplayName(ResourceId id);

    /**
     * Supplies an icon to use in the project tree for this folder or resource.
     *
     * @param path the resource path of the folder or resource
     * @return an icon, or null
     */
    default @Nullable Icon getResourceIcon(ResourcePath path) {
        // Same bridge again: the path goes to the abstract ResourceId overload, and a null result
        // means no icon.
        return getResourceIcon(new ResourceId("", path));
    }

    /**
     * @deprecated For overriding, use {@link #getResourceIcon(ResourcePath)}
     */
    @Deprecated(since = "8.1.34")
    @Nullable Icon getResourceIcon(ResourceId id);

    /**
     * Adds nothing to the builder, so the entry keeps whatever label the caller built and a new
     * builder stays non-locatable.
     */
    @Override
    default void updateLocationRenderer(@NonNull LocationRenderingInfo builder, @NonNull Location location) {
        // Empty by default. Modules may override this to render search results for their own locations.
    }

    /**
     * Creates the module's permission keys, mapped to their bundle keys.
     *
     * @return the permission key map
     */
    @NonNull Map<String, String> createPermissionKeys();
}
