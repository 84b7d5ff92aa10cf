/*
 * Builds and owns the Designer's client context, the object through which the rest of the Designer
 * reaches the project, tags, scripting, execution and the main window. The constructor runs in a
 * fixed order: it starts logging, installs the project, creates the execution engine, loads the
 * platform permission keys, builds the tag manager and its attribute icons, registers the system
 * script modules and installs the project's script libraries, and only then calls super.startup().
 * Most getters hand the call on to the IgnitionDesigner frame. The resource category, name and
 * icon lookups check platform resource types first and fall back to the owning module's hook. The
 * search provider list and the permission key map are shared mutable state, and shutdown releases
 * each owned service in turn.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.model.AbstractClientContext;
import com.garvozo.ignition.client.script.ClientAlarmUtilities;
import com.garvozo.ignition.client.script.ClientDBUtilities;
import com.garvozo.ignition.client.script.ClientNetUtilities;
import com.garvozo.ignition.client.script.ClientOpcUtilities;
import com.garvozo.ignition.client.script.ClientProjectUtilities;
import com.garvozo.ignition.client.script.ClientSecurityUtilities;
import com.garvozo.ignition.client.script.ClientTagUtilities;
import com.garvozo.ignition.client.script.ClientUserUtilities;
import com.garvozo.ignition.client.script.DesignerSystemUtilities;
import com.garvozo.ignition.client.script.IALabsDatasourceFunctions;
import com.garvozo.ignition.client.script.LegacyClientTagUtilities;
import com.garvozo.ignition.client.tags.attribute.TagAttributeManager;
import com.garvozo.ignition.client.tags.impl.ClientTagManagerImpl;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.impl.BasicExecutionEngine;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.DesignerPermissionUtil;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.concurrency.DesignerResourceEditManager;
import com.garvozo.ignition.designer.db.namedquery.DesignerNamedQueryManager;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.gui.StatusBar;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.DesignerGeneralProps;
import com.garvozo.ignition.designer.model.DesignerModuleHook;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.navtree.ScriptModuleNode;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.ProjectBrowserRoot;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.DesignerProjectTreeImpl;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;
import com.garvozo.ignition.designer.querybrowser.QueryBrowser;
import com.garvozo.ignition.designer.scripteditor.ModuleEditor;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCBrowserPanel;
import com.garvozo.ignition.designer.tags.TagIcon;
import com.garvozo.ignition.designer.tags.editing.TagEditor;
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the Designer ClientContext interface.
 */
public class DesignerContextImpl extends AbstractClientContext implements DesignerContext {

    /**
     * The main Designer frame. It is returned directly as both the Frame and the
     * RootPaneContainer, and most getters here delegate to it.
     */
    private final IgnitionDesigner designerGui;

    /**
     * Kept sorted by provider name after each registration. Callers get this same list object, and
     * shutdown clears it.
     */
    private final List<SearchProvider> searchProviders = new ArrayList<>();

    private final ScriptManager scriptManager;
    private final ClientTagManager tagManager;
    /**
     * Created with the field, initialized in the constructor before it is registered as
     * system.util, and shut down in shutdown().
     */
    private final DesignerSystemUtilities systemUtilities = new DesignerSystemUtilities();


    /**
     * A four-thread engine named DesignerExecEngine, returned as this context's ExecutionManager
     * and shut down with the context.
     */
    private final BasicExecutionEngine execEngine;

    /**
     * Maps a client permission id to its resource bundle key. The constructor loads the platform
     * entries, and modules add more through registerClientPermissions; putting an existing id
     * replaces its bundle key.
     */
    private final Map<String,String> clientPermissionBundleKeys = new HashMap<>();

    public DesignerContextImpl(IgnitionDesigner designerGui, LaunchContext launchContext, DesignableProject project) {
        super(launchContext, project.getName());
        // The inherited logging manager is started before any other setup.
        loggingManager.startup();

        this.designerGui = designerGui;

        // Installs the project before the managers are built. getProject() later casts this
        // project to DesignerProjectTreeImpl.
        initProject(project);

        this.execEngine = new BasicExecutionEngine(4, "DesignerExecEngine");

        // Initialize these before tagManager
        loadPlatformClientPermissions();

        // The tag manager is built from this partly constructed context; its attribute manager
        // receives the icon registrations below.
        this.tagManager = new ClientTagManagerImpl(this);

        // Each of these six attributes gets two forms of the named vector icon, the default one
        // and one tinted Base000. Map.of gives no fixed iteration order, so these six are
        // registered in no set sequence.
        Map.of(
                CommonTagAttributes.Scaling,   "tag-scaling",
                CommonTagAttributes.Scripting, "script",
                CommonTagAttributes.Alarms,    "alarm",
                CommonTagAttributes.History,   "history",
                CommonTagAttributes.Security,   "lock",
                CommonTagAttributes.Disabled,  "not-allowed-cursor")
            .forEach((attr, name) ->
                getTagManager().getAttributeManager().register(attr, new TagAttributeManager.IconGroup(
                    VectorIcons.get(name),
                    VectorIcons.get(name, IgnitionLookAndFeel.Colors.Base000)
                ))
            );

        // Inherited and Override use TagIcon images in pairs (plain and "-selected") instead of
        // vector icons.
        getTagManager().getAttributeManager().register(CommonTagAttributes.Inherited, new TagAttributeManager.IconGroup(
            TagIcon.INSTANCE.get("inherited"),
            TagIcon.INSTANCE.get("inherited-selected")
        ));

        getTagManager().getAttributeManager().register(CommonTagAttributes.Override, new TagAttributeManager.IconGroup(
            TagIcon.INSTANCE.get("overridden"),
            TagIcon.INSTANCE.get("overridden-selected")
        ));

        // One doc provider is shared by every documented script module registered below.
        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();

        scriptManager = new ScriptManager(project.getName());

        systemUtilities.initialize(this);

        scriptManager.addScriptModule("system.net", new ClientNetUtilities(this), docProvider);
        scriptManager.addScriptModule("system.security", new ClientSecurityUtilities(), docProvider);
        // Two modules are registered under system.tag: the legacy one first, without the doc
        // provider, then the current one with it.
        scriptManager.addScriptModule("system.tag", new LegacyClientTagUtilities(this, getTagManager()));
        scriptManager.addScriptModule("system.tag", new ClientTagUtilities(this, getTagManager()), docProvider);
        scriptManager.addScriptModule("system.opc", new ClientOpcUtilities(), docProvider);
        scriptManager.addScriptModule("system.user", new ClientUserUtilities(), docProvider);
        scriptManager.addScriptModule("system.util", systemUtilities, docProvider);
        scriptManager.addScriptModule("system.project", new ClientProjectUtilities(this), docProvider);
        scriptManager.addScriptModule("system.alarm", new ClientAlarmUtilities(), docProvider);

        // Database scripting is not available on Edge
        if (!PlatformEdition.isEdge()) {
            // As with system.tag, two modules share the system.db name, and both are added only
            // off Edge.
            scriptManager.addScriptModule("system.db", new ClientDBUtilities(this), docProvider);
            scriptManager.addScriptModule("system.db", new IALabsDatasourceFunctions(), docProvider);
        }

        // The legacy script library is installed only when the project holds a singleton resource
        // of that type.
        project.getSingletonResource(ScriptLibrary.RESOURCE_TYPE)
            .ifPresent(this::installLegacyScriptLibrary);

        // Project script libraries are installed after every system module is in place.
        ModuleLibrary.install(this, project, getScriptManager());

        // Points the shared progress manager singleton at this context.
        ClientProgressManager.getInstance().setClientContext(this);

        // Base startup runs last, after all the services it may reach have been built.
        super.startup();
    }

    @Override
    public DesignerProjectTreeImpl getProject() {
        // Throws ClassCastException if the installed project is not a DesignerProjectTreeImpl.
        return (DesignerProjectTreeImpl)project;
    }

    @Override
    @Nonnull
    public DesignerLocalizationManager getLocalizationManager() {
        return designerGui.getLocalizationManager();
    }

    @Override
    public NamedQueryManager getNamedQueryManager() {
        // Builds a new manager on every call; nothing is cached.
        return new DesignerNamedQueryManager(this, project);
    }

    @Override
    public ExecutionManager getExecutionManager() {
        return execEngine;
    }

    @Override
    public Object getModule(String id) {
        return designerGui.getModule(id);
    }

    @Override
    public List<ModuleInfo> getModules() {
        return designerGui.getModules();
    }

    @Override
    public LicenseState getLicenseState(String moduleId) {
        // A linear scan of the frame's module list. An unknown id throws IllegalArgumentException
        // instead of returning null.
        for (ModuleInfo info : getModules()) {
            if (info.getId().equals(moduleId))
                return info.getLicenseState();
        }
        throw new IllegalArgumentException("No module: " + moduleId);
    }

    @Override
    public void exportResources(@Nonnull Collection<ResourcePath> resourceIds) {
        designerGui.export(resourceIds);
    }

    public FunctionFactory createExpressionFunctionFactory() {
        return designerGui.configureFunctionFactory();
    }

    public void fireScriptManagerInitialized() {
        changeSupport.firePropertyChange("scriptManagers", false, true);
    }

    /**
     * The module-folder check runs first, so a top-level module folder gets "resources.ModuleRoot"
     * whatever its type. For example, a GlobalProps resource yields
     * "Exporter.Categories.Properties", and so does a DesignerGeneralProps one. Any other type is
     * passed to the hook of the module that owns it, and "words.unknown" is returned when there is
     * no hook or the hook returns null.
     */
    public String getResourceCategoryKey(@Nonnull ProjectResourceId id) {
        ResourceType resourceType = id.getResourceType();

        if (id.getResourcePath().isModuleFolder())
            // This is a top-level folder representing a module, use special name
            return "resources.ModuleRoot";

        // Handle special cases
        else if (ModuleLibrary.RESOURCE_TYPE.equals(resourceType))
            return "resources.ScriptLibrary";
        else if (NamedQuery.RESOURCE_TYPE.equals(resourceType))
            return "NamedQueryWorkspace.noun";
        else if (ScriptConfig.RESOURCE_TYPE.equals(resourceType))
            return "Exporter.Categories.Scripts";
        else if (GlobalProps.RESOURCE_TYPE.equals(resourceType))
            return "Exporter.Categories.Properties";
        else if (DesignerGeneralProps.RESOURCE_TYPE.equals(resourceType))
            return "Exporter.Categories.Properties";
        else {
            return Optional.ofNullable(designerGui.getModule(resourceType.getModuleId()))
                .map(hook -> hook.getResourceCategoryKey(id))
                .orElse("words.unknown");
        }
    }

    /**
     * For a module folder the result is the localized platform name when the id is "ignition",
     * otherwise that module's name from the module list, or the raw module id if no module
     * matches. Other "ignition" resources map four known types to bundle strings and fall back to
     * the folder path. Resources of other modules ask that module's hook, and id.toString() is
     * used when there is no hook or it returns null.
     */
    public String getResourceDisplayName(@Nonnull ProjectResourceId id) {
        ResourceType type = id.getResourceType();
        String moduleId = type.getModuleId();

        if (id.getResourcePath().isModuleFolder()) {
            // This is a top-level folder representing a module, use the moduleName
            if ("ignition".equals(moduleId))
                return BundleUtil.i18n("platform.name");

            return designerGui.getModules().stream()
                .filter(info -> info.getId().equals(moduleId))
                .findFirst().map(ModuleInfo::getName)
                .orElse(moduleId);
        }
        else if ("ignition".equals(moduleId)) {
            if (GlobalProps.RESOURCE_TYPE.equals(type))
                return BundleUtil.i18n("Exporter.GlobalProps");

            if (DesignerGeneralProps.RESOURCE_TYPE.equals(type))
                return BundleUtil.i18n("Exporter.DesignerProps");

            if (ScriptConfig.RESOURCE_TYPE.equals(type))
                return BundleUtil.i18n("Exporter.GatewayScripts");

            if (ScriptLibrary.RESOURCE_TYPE.equals(type))
                return BundleUtil.i18n("Exporter.ScriptModules");

            return id.getFolderPath();
        }

        return Optional.ofNullable(designerGui.getModule(moduleId))
            .map(hook -> hook.getResourceDisplayName(id))
            .orElse(id.toString());
    }

    /**
     * Module script libraries always get the nav script icon. Other resources ask their module's
     * hook, and null is returned when no hook is found.
     */
    public Icon getResourceIcon(@Nonnull ProjectResourceId id) {
        if (ModuleLibrary.RESOURCE_TYPE.equals(id.getResourceType())) {
            return NavTreeIcon.createIcon("nav/script.png");
        }
        else {
            DesignerModuleHook hook = designerGui.getModule(id.getResourceType().getModuleId());
            if (hook != null)
                return hook.getResourceIcon(id);
        }
        return null;
    }

    @Override
    public void registerResourceWorkspace(@Nonnull ResourceWorkspace workspace) {
        designerGui.getWorkspace().addWorkspace(workspace);
    }

    @Override
    @Nonnull
    public List<SearchProvider> getSearchProviders() {
        // Returns the live list, so changes made by the caller affect this context.
        return searchProviders;
    }

    @Override
    @Nullable
    public SearchProvider getSearchProvider(String id) {
        // Returns the first provider whose id matches, or null when none does.
        for (SearchProvider provider : searchProviders)
            if (provider.getId().equals(id))
                return provider;
        return null;
    }

    @Override
    public void registerClientPermissions(Map<String,String> bundleMap) {
        // A null map is ignored. Ids already present, including platform ones, are overwritten.
        if (bundleMap != null) {
            this.clientPermissionBundleKeys.putAll(bundleMap);
        }
    }

    /**
     * Called from the constructor before the tag manager is created.
     */
    private void loadPlatformClientPermissions() {
        // Database permissions are not registered on Edge
        if (!PlatformEdition.isEdge()) {
            clientPermissionBundleKeys.put("legacy-db", "ClientPermissions.LegacyDb");
            clientPermissionBundleKeys.put("datasource", "ClientPermissions.Datasource");
        }
        clientPermissionBundleKeys.put("tag-edit", "ClientPermissions.TagEdit");
        clientPermissionBundleKeys.put("alarm", "ClientPermissions.Alarm");
        clientPermissionBundleKeys.put("opc", "ClientPermissions.OPC");
        clientPermissionBundleKeys.put("user", "ClientPermissions.User");
        clientPermissionBundleKeys.put("device", "ClientPermissions.Device");
        clientPermissionBundleKeys.put("translation", "ClientPermissions.Translation");
    }

    @Override
    @Nonnull
    public Map<String, String> getClientPermissionBundleKeys() {
        // Returns the live map, not a copy.
        return clientPermissionBundleKeys;
    }

    @Override
    public void registerSearchProvider(@Nonnull SearchProvider provider) {
        searchProviders.add(provider);
        // Re-sorted on every add. List.sort is stable, so providers with equal names keep their
        // registration order.
        searchProviders.sort(Comparator.comparing(SearchProvider::getName));
    }

    @Override
    @Nonnull
    public Frame getFrame() {
        return designerGui;
    }

    @Override
    @Nonnull
    public Action getCutAction() {
        return designerGui.getCutAction();
    }

    @Override
    @Nonnull
    public Action getCopyAction() {
        return designerGui.getCopyAction();
    }

    @Override
    @Nonnull
    public Action getPasteAction() {
        return designerGui.getPasteAction();
    }

    @Override
    @Nonnull
    public Action getDeleteAction() {
        return designerGui.getDeleteAction();
    }

    @Override
    public ClientTagManager getTagManager() {
        return this.tagManager;
    }

    @Override
    public void addBeanInfoSearchPath(@Nonnull String packageName) {
        BeanInfoFactory.addBeanInfoSearchPackage(packageName);
    }

    @Override
    public XMLSerializer createSerializer() {
        XMLSerializer s = new XMLSerializer();
        // The root attributes are added before the frame configures the serializer.
        s.addRootAttribute("framework.version", BundleUtil.get().getPlatformVersion().toParseableString());
        // A wall-clock stamp from Date.toString(), in the JVM's default time zone.
        s.addRootAttribute("timestamp", new Date().toString());
        designerGui.configureSerializer(s);
        return s;
    }

    @Override
    public XMLDeserializer createDeserializer() {
        XMLDeserializer d = new XMLDeserializer();
        designerGui.configureDeserializer(d);
        return d;
    }

    @Override
    public StatusBar getStatusBar() {
        return designerGui.getStatusBar();
    }

    @Override
    public DesignerResourceEditManager getResourceEditManager() {
        return designerGui.getResourceEditManager();
    }

    @Override
    public void shutdown() {
        // The base context shuts down first. The owned services follow: system utilities, the
        // execution engine and the tag manager. Then the provider list is emptied and project
        // listeners are removed, and the script manager stops last.
        super.shutdown();

        systemUtilities.shutdown();
        execEngine.shutdown();
        ((ClientTagManagerImpl)tagManager).shutdown();
        searchProviders.clear();

        DesignerProjectTreeImpl project = getProject();
        // Skips listener removal when no project is installed.
        if (project != null) {
            project.removeAllProjectResourceListeners();
        }

        scriptManager.shutdown();
    }

    @Override
    public RootPaneContainer getRootPaneContainer() {
        return designerGui;
    }

    @Override
    @Nonnull
    public ProjectBrowserRoot getProjectBrowserRoot() {
        return designerGui.getNavTreePanel().getRootNode();
    }

    @Override
    public Object deserialize(byte[] data, Logger log) throws SerializationException {
        // Uses a newly configured deserializer on each call.
        return XMLDeserializer.deserialize(createDeserializer(), data, log);
    }

    @Override
    public void addPropertyEditor(@Nonnull Class<? extends AbstractPropertyEditorPanel> pageClass) {
        designerGui.getPropertyEditor().addPropertyEditor(pageClass);
    }

    @Override
    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    @Override
    @Nonnull
    public DockingManager getDockingManager() {
        return designerGui.getDockingManager();
    }

    @Override
    @Nonnull
    public DockableBarManager getToolbarManager() {
        return designerGui.getDockableBarManager();
    }

    @Override
    @Nonnull
    public TagEditor getTagEditor() {
        return designerGui.getTagEditor();
    }

    @Override
    @Nonnull
    public TagBrowserFrame getTagBrowser() {
        return designerGui.getTagBrowserPanel();
    }

    @Override
    @Nonnull
    public OPCBrowserPanel getOPCBrowser() {
        return designerGui.getOPCBrowserPanel();
    }

    @Override
    @Nonnull
    public QueryBrowser getQueryBrowserPanel() {
        return designerGui.getQueryBrowserPanel();
    }

    @Override
    public void editResourceDocs(@Nonnull ProjectResource resource) {
        designerGui.getDocEditor().editResourceDocs(resource);
    }

    @Override
    @Nonnull
    public PersistentProperties getDesignerPrefs() {
        return designerGui.getDesignerPrefs();
    }

    @Override
    public boolean canEditResourceProtection() {
        // True only when the connected user's roles satisfy the project's required resource roles
        // from the global properties.
        GlobalProps props = getGlobalProps();
        return DesignerPermissionUtil.hasPermission(GatewayConnectionManager.getInstance().getRoles(), props.getRequiredResourceRoles());
    }

    /**
     * Does nothing if the script folder already has a child named "ScriptModule", so repeated
     * calls add at most one node. Otherwise it adds the node, installs a new module editor on the
     * frame and reloads the project menu.
     */
    public void addLegacyScriptNode() {
        MutableNavTreeNode scriptFolder = getProjectBrowserRoot().getScriptFolder();
        AbstractNavTreeNode legacyNode = scriptFolder.findChild("ScriptModule");

        if (legacyNode == null) {
            scriptFolder.addChild(new ScriptModuleNode(designerGui, this));
            ModuleEditor scriptModuleEditor = new ModuleEditor(this);
            designerGui.setScriptModuleEditor(scriptModuleEditor);
            designerGui.handler.reloadProjectMenu(true);
        }
    }


    protected void showError(String message) {
        ErrorUtil.showError(message);
    }

    protected void showError(Exception e) {
        ErrorUtil.showError(e);
    }

    protected void showError(String message, Exception e) {
        ErrorUtil.showError(message, e);
    }

    /**
     * Returns the logger named "Designer.LockManager".
     */
    protected LoggerEx getLogger() {
        return LogUtil.getLogger("Designer.LockManager");
    }

    /**
     * Passes a null skip id, so the name check looks at every resource under the parent path.
     */
    private String nextName(String name, ResourcePath parentPath) {
        return nextName(null, name, parentPath);
    }

    /**
     * Collects the lower-cased names of the resources under parentPath, keeping those for which
     * TypeUtilities.neq(skip, id) holds. If the path can't be browsed, the set is empty and the
     * name is returned unchanged.
     */
    private String nextName(ProjectResourceId skip, String name, ResourcePath parentPath) {
        Set<String> names = new HashSet<>();

        project.browse(parentPath).ifPresent(resources ->
            resources.forEach(r -> {
                if (r.getResourceName() != null && TypeUtilities.neq(skip, r.getResourceId())) {
                    names.add(r.getResourceName().toLowerCase());
                }
            })
        );

        // Append " (n)", starting at 1, until the name is unused (case-insensitive)
        String newName = name;
        // For example, with "query" and "Query (1)" already present, the name "Query" fails,
        // "Query (1)" fails, and "Query (2)" is returned.
        for (int i = 1; names.contains(newName.toLowerCase()); i++) {
            newName = name + " (" + i + ")";
        }

        return newName;
    }

    protected ProjectResourceListener newProjectResourceListener() {
        return new ClientContextResourceListener(this) {
            @Override
            public void onAfterChanges() {
                // Runs the base change handling first. When the inherited updateModuleLibrary flag
                // is set, the frame's script playground is refreshed afterward.
                super.onAfterChanges();

                if (updateModuleLibrary) {
                    designerGui.updateScriptPlayground();
                }
            }
        };
    }

}
