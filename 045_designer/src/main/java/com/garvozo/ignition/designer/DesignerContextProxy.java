/*
 * Stands in for a DesignerContext that can be supplied or replaced after the proxy has been handed
 * out. Callers hold the proxy, and every interface method reads the current delegate from the
 * single context field, passing arguments and results through unchanged. setContext must be called
 * before any other method, because each forwarding call dereferences that field and throws a
 * NullPointerException while it is null. Exceptions thrown by the delegate reach the caller as
 * they are.
 */
package com.garvozo.ignition.designer;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.logging.LogFilterSettings;
import com.garvozo.ignition.common.model.EdgeEdition;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.concurrency.DesignerResourceEditManager;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.gui.StatusBar;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.DesignerModuleHook;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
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
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forwards every {@link DesignerContext} call to the context supplied through {@link #setContext}.
 */
public class DesignerContextProxy implements DesignerContext {

    /**
     * The only state in the proxy. It starts null and changes only through setContext, so every
     * call goes to whichever context was set last.
     */
    private DesignerContext context;

    /**
     * Returns the current delegate, which is null before the first setContext call.
     */
    public DesignerContext getContext() {
        return context;
    }

    /**
     * Replacing the delegate redirects all later calls. Anything already registered with the old
     * context, such as property change listeners, search providers, workspaces or property
     * editors, stays with it, because the proxy keeps no copy of its own.
     */
    public void setContext(DesignerContext context) {
        this.context = context;
    }

    @Override
    @Nonnull
    public String getProjectName() {
        // The @Nonnull promise rests on the delegate, and the proxy returns its value without
        // checking it.
        return context.getProjectName();
    }

    @Override
    public LogFilterSettings getLoggingManager() {
        return context.getLoggingManager();
    }

    @Override
    public EventBus getEventBus() {
        return context.getEventBus();
    }

    @Override
    public EventBus getUIEventBus() {
        return context.getUIEventBus();
    }

    @Override
    public NamedQueryManager getNamedQueryManager() {
        return context.getNamedQueryManager();
    }

    @Override
    public FunctionFactory getExpressionFunctionFactory() {
        return context.getExpressionFunctionFactory();
    }

    @Override
    public DesignerLocalizationManager getLocalizationManager() {
        return context.getLocalizationManager();
    }

    @Override
    public LaunchContext getLaunchContext() {
        return context.getLaunchContext();
    }

    @Override
    public void addBeanInfoSearchPath(String packageName) {
        // Registrations like this one are stored only in the delegate current at the time of the
        // call.
        context.addBeanInfoSearchPath(packageName);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        // A listener added here must be removed while the same delegate is in place. After
        // setContext swaps it, the remove calls reach the new context, which never saw this
        // listener.
        context.addPropertyChangeListener(pcl);
    }

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener pcl) {
        context.addPropertyChangeListener(property, pcl);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        context.removePropertyChangeListener(pcl);
    }

    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener pcl) {
        context.removePropertyChangeListener(property, pcl);
    }

    @Override
    public void exportResources(Collection<ResourcePath> resourceIds) {
        // The same collection reference is handed to the delegate, with no filtering and no check
        // for empty.
        context.exportResources(resourceIds);
    }

    @Override
    public ExecutionManager getExecutionManager() {
        return context.getExecutionManager();
    }

    @Override
    public ClientProgressManager getProgressManager() {
        return context.getProgressManager();
    }

    @Override
    public XMLSerializer createSerializer() {
        // Because each call is forwarded, the delegate decides whether a new serializer is made
        // per call.
        return context.createSerializer();
    }

    @Override
    public PersistentProperties getDesignerPrefs() {
        return context.getDesignerPrefs();
    }

    @Override
    public String getDefaultDatasourceName() {
        return context.getDefaultDatasourceName();
    }

    @Override
    public String getDefaultTagProviderName() {
        return context.getDefaultTagProviderName();
    }

    @Override
    public String getAuthProfileName() {
        return context.getAuthProfileName();
    }

    @Override
    @NotNull
    public List<SearchProvider> getSearchProviders() {
        // The non-null list contract is the delegate's, and no empty-list fallback is added here.
        return context.getSearchProviders();
    }

    @Override
    @Nullable
    public SearchProvider getSearchProvider(String searchProviderId) {
        // The annotation allows a null result, which the proxy returns unchanged. The id,
        // including null, is passed on without a check.
        return context.getSearchProvider(searchProviderId);
    }

    @Override
    public void registerClientPermissions(Map<String, String> bundleKeys) {
        // The bundle keys land in the current delegate, so after a later setContext,
        // getClientPermissionBundleKeys reads from a context that may not have received them.
        context.registerClientPermissions(bundleKeys);
    }

    @Override
    public Map<String, String> getClientPermissionBundleKeys() {
        return context.getClientPermissionBundleKeys();
    }

    @Override
    public boolean canEditResourceProtection() {
        return context.canEditResourceProtection();
    }

    @Override
    public void registerSearchProvider(SearchProvider provider) {
        context.registerSearchProvider(provider);
    }

    /**
     * UI handles such as the frame, the edit actions and the root pane are fetched from the
     * delegate on each call, so a replaced context supplies its own.
     */
    @Override
    public Frame getFrame() {
        return context.getFrame();
    }

    @Override
    public Action getCopyAction() {
        return context.getCopyAction();
    }

    @Override
    public Action getCutAction() {
        return context.getCutAction();
    }

    @Override
    public Action getDeleteAction() {
        return context.getDeleteAction();
    }

    @Override
    public Action getRenameAction() {
        return context.getRenameAction();
    }

    @Override
    public Action getPasteAction() {
        return context.getPasteAction();
    }

    @Override
    public RootPaneContainer getRootPaneContainer() {
        return context.getRootPaneContainer();
    }

    @Override
    public int getTagPollRate() {
        // The poll rate is returned as the delegate gives it. There is no default for a missing
        // delegate; the call throws instead.
        return context.getTagPollRate();
    }

    @Override
    public StatusBar getStatusBar() {
        return context.getStatusBar();
    }

    @Override
    public DesignerResourceEditManager getResourceEditManager() {
        return context.getResourceEditManager();
    }

    @Override
    public ClientTagManager getTagManager() {
        return context.getTagManager();
    }

    @Override
    public void registerResourceWorkspace(ResourceWorkspace workspace) {
        context.registerResourceWorkspace(workspace);
    }

    @Override
    public XMLDeserializer createDeserializer() {
        return context.createDeserializer();
    }

    @Override
    public ProjectBrowserRoot getProjectBrowserRoot() {
        return context.getProjectBrowserRoot();
    }

    @Override
    public Object deserialize(byte[] data, Logger log) throws SerializationException {
        // The bytes and logger pass straight through, and a SerializationException raised by the
        // delegate reaches the caller without wrapping.
        return context.deserialize(data, log);
    }

    @Override
    public void addPropertyEditor(Class<? extends AbstractPropertyEditorPanel> pepClass) {
        context.addPropertyEditor(pepClass);
    }

    @Override
    public ScriptManager getScriptManager() {
        return context.getScriptManager();
    }

    @Override
    public DockingManager getDockingManager() {
        return context.getDockingManager();
    }

    @Override
    public DockableBarManager getToolbarManager() {
        return context.getToolbarManager();
    }

    @Override
    public TagBrowserFrame getTagBrowser() {
        return context.getTagBrowser();
    }

    @Override
    public OPCBrowserPanel getOPCBrowser() {
        return context.getOPCBrowser();
    }

    @Override
    public TagEditor getTagEditor() {
        return context.getTagEditor();
    }

    @Override
    public QueryBrowser getQueryBrowserPanel() {
        return context.getQueryBrowserPanel();
    }

    @Override
    public DesignableProject getProject() {
        return context.getProject();
    }

    @Override
    public DesignerModuleHook getModule(String id) {
        // The hook is looked up by id in the delegate, with no caching here, so each call asks the
        // current context again.
        return context.getModule(id);
    }

    @Override
    public List<ModuleInfo> getModules() {
        return context.getModules();
    }

    @Override
    public void editResourceDocs(Resource resource) {
        context.editResourceDocs(resource);
    }

    @Override
    public LicenseState getLicenseState(String moduleId) {
        // The module id goes to the current delegate on every call. License state is not cached
        // here, so a delegate swap changes later answers.
        return context.getLicenseState(moduleId);
    }

    @Override
    public List<EdgeEdition> getEdgeEditions() {
        // Returns the delegate's list reference directly, without copying it.
        return context.getEdgeEditions();
    }
}
