package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.concurrency.DesignerResourceEditManager;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.gui.StatusBar;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.navtree.model.ProjectBrowserRoot;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;
import com.garvozo.ignition.designer.querybrowser.QueryBrowser;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCBrowserPanel;
import com.garvozo.ignition.designer.tags.editing.TagEditor;
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;

import java.awt.Frame;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Used by modules to interact with the Designer, in addition to selected platform actions and services.
 *
 * This interface extends {@link ClientContext}.
 *
 */
public interface DesignerContext extends ClientContext {

    /**
     * Other code looks script managers up by this exact string, so changing its value breaks those
     * lookups.
     */
    String SCRIPT_MANAGER_PROPERTY = "scriptManagers";

    void exportResources(@NonNull Collection<ResourcePath> paths);

    /**
     * Allows modules to register property editor packages for use in the Designer.
     *
     * @param pkg a {@link String package name}
     */
    void addBeanInfoSearchPath(@NonNull String pkg);

    /**
     * Allows modules to create XMLSerializers in the Designer (in order to serialize resources).
     *
     * @return an {@link XMLSerializer}
     */
    XMLSerializer createSerializer();

    /**
     * Provides access to the StatusBar of the Designer window.
     *
     * @return the {@link StatusBar} instance
     */
    StatusBar getStatusBar();

    /**
     * Access the {@link DesignerResourceEditManager} for the current project.
     *
     * @return a {@link DesignerResourceEditManager}
     */
    DesignerResourceEditManager getResourceEditManager();

    /**
     * Opens the Edit Resource Documentation dialog for the given resource.
     *
     * @param resource the resource to modify
     */
    void editResourceDocs(@NonNull Resource resource);

    /**
     * Gets the root node of the Project Browser
     *
     * @return the root node of the Project Browser being used
     */
    @NonNull ProjectBrowserRoot getProjectBrowserRoot();

    /**
     * Gets the user's persistent properties for the designer.
     *
     * @return a grab bag of miscellaneous properties
     */
    @NonNull PersistentProperties getDesignerPrefs();

    /**
     * Narrows the client return type, so designer code gets the designer localization manager
     * without a cast.
     */
    @Override
    @NonNull
    DesignerLocalizationManager getLocalizationManager();

    /**
     * Get the main designer window (frame).
     * @return the main designer window (frame).
     */
    @NonNull
    Frame getFrame();

    /**
     * Narrows the module type to the designer hook. The result may be null, so callers must check
     * it before use.
     */
    @Nullable
    @Override
    DesignerModuleHook getModule(String id);

    @NonNull
    Action getCutAction();

    @NonNull
    Action getCopyAction();

    @NonNull
    Action getPasteAction();

    @NonNull
    Action getDeleteAction();

    @NonNull
    Action getRenameAction();

    @NonNull
    TagEditor getTagEditor();

    @NonNull
    TagBrowserFrame getTagBrowser();

    @NonNull
    OPCBrowserPanel getOPCBrowser();

    @NonNull
    QueryBrowser getQueryBrowserPanel();

    /**
     * Modules can use this and the toolbar manager to place their own frames and bars.
     * ResourceWorkspace.resetFrames takes these same manager types.
     */
    @NonNull
    DockingManager getDockingManager();

    @NonNull
    DockableBarManager getToolbarManager();

    /**
     * Modules can add workspaces to the Designer.
     *
     * @param provider the module's {@link ResourceWorkspace} implementation
     */
    void registerResourceWorkspace(@NonNull ResourceWorkspace provider);

    /**
     * Allow modules to register custom property editors with the Designer
     *
     * @param editor the {@link AbstractPropertyEditorPanel} class
     */
    void addPropertyEditor(@NonNull Class<? extends AbstractPropertyEditorPanel> editor);

    /**
     * Allows modules to register their own {@link SearchProvider} implementation
     * @param searcher the search provider to register
     */
    void registerSearchProvider(@NonNull SearchProvider searcher);

    /**
     * Returns all the registered {@link SearchProvider}s
     */
    @NonNull
    List<SearchProvider> getSearchProviders();

    /**
     * Returns the {@link SearchProvider} registered under the given name, or null if none
     * @param name the name to look up
     */
    @Nullable
    SearchProvider getSearchProvider(String name);

    /**
     * Takes permission keys mapped to bundle keys, the same shape
     * DesignerModuleHook.createPermissionKeys returns.
     */
    void registerClientPermissions(Map<String, String> permissionKeys);

    /**
     * Never null per its annotation, so callers need no null check.
     */
    @NonNull
    Map<String, String> getClientPermissionBundleKeys();

    /**
     * Narrows the project to DesignableProject. ResourceWorkspace.shouldOpen relies on this to
     * read and clear resource protection.
     */
    @Override
    DesignableProject getProject();

    /**
     * Checks to see that the user has permission to edit resource protection.
     *
     * @return true if the user can edit resource protection, false otherwise.
     */
    boolean canEditResourceProtection();

}
