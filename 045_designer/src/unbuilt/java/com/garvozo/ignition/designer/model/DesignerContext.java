/*
 * Declares the services the designer hands to modules, extending the client context with
 * designer-only pieces. These include the main frame, docking and toolbar managers, the four edit
 * actions, the tag, OPC and query browsers, designer preferences and the project browser root.
 * Modules also use it to register workspaces, property editors, search providers and client
 * permissions, and to export resources or edit resource docs. Getters marked @Nonnull must return
 * a value. getSearchProvider is the only method declared @Nullable.
 */
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Action;

public interface DesignerContext extends ClientContext {
    String SCRIPT_MANAGER_PROPERTY = "scriptManagers";

    void exportResources(@Nonnull Collection<ResourcePath> resourcePaths);

    void addBeanInfoSearchPath(@Nonnull String path);

    XMLSerializer createSerializer();

    StatusBar getStatusBar();

    DesignerResourceEditManager getResourceEditManager();

    void editResourceDocs(@Nonnull ProjectResource resource);

    @Nonnull
    ProjectBrowserRoot getProjectBrowserRoot();

    @Nonnull
    PersistentProperties getDesignerPrefs();

    /**
     * Narrows the inherited return type to the designer's localization manager, so callers need no
     * cast.
     */
    @Override
    @Nonnull
    DesignerLocalizationManager getLocalizationManager();

    @Nonnull
    Frame getFrame();

    @Nonnull
    Action getCutAction();

    @Nonnull
    Action getCopyAction();

    @Nonnull
    Action getPasteAction();

    @Nonnull
    Action getDeleteAction();

    @Nonnull
    TagEditor getTagEditor();

    @Nonnull
    TagBrowserFrame getTagBrowser();

    @Nonnull
    OPCBrowserPanel getOPCBrowser();

    @Nonnull
    QueryBrowser getQueryBrowserPanel();

    @Nonnull
    DockingManager getDockingManager();

    @Nonnull
    DockableBarManager getToolbarManager();

    void registerResourceWorkspace(@Nonnull ResourceWorkspace workspace);

    void addPropertyEditor(@Nonnull Class<? extends AbstractPropertyEditorPanel> editorClass);

    void registerSearchProvider(@Nonnull SearchProvider provider);

    @Nonnull
    List<SearchProvider> getSearchProviders();

    /**
     * Declared nullable, so callers must check the result before using it.
     */
    @Nullable
    SearchProvider getSearchProvider(String key);

    void registerClientPermissions(Map<String, String> permissions);

    @Nonnull
    Map<String, String> getClientPermissionBundleKeys();

    /**
     * Covariant override: within the designer, the project is a DesignableProject.
     */
    @Override
    DesignableProject getProject();

    boolean canEditResourceProtection();
}
