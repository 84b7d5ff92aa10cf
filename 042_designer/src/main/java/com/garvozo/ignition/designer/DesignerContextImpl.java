/*
 * Acts as the designer's client context: the constructor builds the execution engine, the
 * client-permission table, the tag manager with its attribute icons, and the script manager with
 * its system script modules, then calls super.startup() last. Most other methods forward to the
 * designer frame held in designerGui. Resource category keys, display names and icons are resolved
 * for platform resource types first; other types go to the module hook whose id matches the type's
 * module id, with a default when no hook is loaded. shutdown stops the parts that the constructor
 * started.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.model.AbstractClientContext;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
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
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.SecretsUtilities;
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
import com.garvozo.ignition.designer.resourcedoceditor.DocEditorPanel;
import com.garvozo.ignition.designer.scripteditor.GatewayEventScriptType;
import com.garvozo.ignition.designer.scripteditor.ModuleEditor;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCBrowserPanel;
import com.garvozo.ignition.designer.tags.TagIcon;
import com.garvozo.ignition.designer.tags.editing.TagEditor;
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;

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

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DesignerContextImpl extends AbstractClientContext implements DesignerContext {

    /**
     * The designer frame; the UI getters forward to it, and resource naming, icons and license
     * lookups use it to find module hooks and module info.
     */
    private final IgnitionDesigner designerGui;
    /**
     * Kept sorted by provider name on every registration and returned directly by
     * getSearchProviders, so callers see the live list; shutdown clears it.
     */
    private final List<SearchProvider> searchProviders = new ArrayList<>();
    private final ScriptManager scriptManager;

    private final ClientTagManager tagManager;
    /**
     * Created with the field so the constructor can initialize it with this context before
     * registering it as system.util; shutdown stops it.
     */
    private final DesignerSystemUtilities systemUtilities = new DesignerSystemUtilities();
    /**
     * Built in the constructor, handed out by getExecutionManager for async work and shut down in
     * shutdown.
     */
    private final BasicExecutionEngine execEngine;
    /**
     * Maps a client permission id to its bundle key. The platform entries go in during
     * construction; registerClientPermissions adds module entries or replaces them, and the map is
     * returned without a copy.
     */
    private final Map<String, String> clientPermissionBundleKeys = new HashMap<>();

    /**
     * Call order matters here: the project is initialized before anything reads it, script modules
     * are registered before the legacy and module libraries are installed, and super.startup()
     * runs only once every field is set.
     */
    public DesignerContextImpl(IgnitionDesigner designerGui, LaunchContext launchContext, DesignableProject project) {
        super(launchContext, project.getName());
        // The inherited logging manager is started before any other setup step runs.
        loggingManager.startup();
        this.designerGui = designerGui;

        // Must run before getProject, the script library lookup and ModuleLibrary.install, because
        // each of them reads the project set here.
        initProject(project);

        execEngine = new BasicExecutionEngine(4, "DesignerExecEngine");

        // Platform entries go in first, so a later registerClientPermissions call with the same
        // key replaces the platform bundle key.
        loadPlatformClientPermissions();

        tagManager = new ClientTagManagerImpl(this, PlatformRpcInstances.TAG_PROVIDER_RPC);
        // Each attribute gets an icon pair: the named vector icon and the same icon in the Base000
        // color. For example, Alarms gets "alarm" in its default color and "alarm" in Base000.
        Map.of(
            CommonTagAttributes.Scaling, "tag-scaling",
            CommonTagAttributes.Scripting, "script",
            CommonTagAttributes.Alarms, "alarm",
            CommonTagAttributes.History, "history",
            CommonTagAttributes.Security, "lock",
            CommonTagAttributes.Disabled, "not-allowed-cursor")
            .forEach((attr, name) ->
                tagManager.getAttributeManager().register(attr,
                    new TagAttributeManager.IconGroup(
                        VectorIcons.get(name),
                        VectorIcons.get(name, IgnitionLookAndFeel.Colors.Base000)
                    )
                )
            );
        // Inherited and Override use tag icons with separate "-selected" variants instead of
        // recolored vector icons.
        tagManager.getAttributeManager().register(CommonTagAttributes.Inherited, new TagAttributeManager.IconGroup(TagIcon.INSTANCE.get("inherited"), TagIcon.INSTANCE.get("inherited-selected")));
        tagManager.getAttributeManager().register(CommonTagAttributes.Override, new TagAttributeManager.IconGroup(TagIcon.INSTANCE.get("overridden"), TagIcon.INSTANCE.get("overridden-selected")));

        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();

        scriptManager = new ScriptManager(project.getName());
        // Initialized with this context before it is registered as system.util below.
        systemUtilities.initialize(this);
        scriptManager.addScriptModule("system.net", new ClientNetUtilities(this), docProvider);
        scriptManager.addScriptModule("system.security", new ClientSecurityUtilities(), docProvider);

        ClientTagUtilities clientTagUtilities = new ClientTagUtilities(this, tagManager, PlatformRpcInstances.TAG_PROVIDER_RPC);

        // Two modules share the "system.tag" name: the legacy one, registered without a doc
        // provider and wrapping the same clientTagUtilities instance, and then clientTagUtilities
        // itself with docs.
        scriptManager.addScriptModule("system.tag", new LegacyClientTagUtilities(this, tagManager, clientTagUtilities));
        scriptManager.addScriptModule("system.tag", clientTagUtilities, docProvider);

        scriptManager.addScriptModule("system.opc", new ClientOpcUtilities(), docProvider);
        scriptManager.addScriptModule("system.user", new ClientUserUtilities(), docProvider);
        scriptManager.addScriptModule("system.util", systemUtilities, docProvider);
        scriptManager.addScriptModule("system.project", new ClientProjectUtilities(this), docProvider);
        scriptManager.addScriptModule("system.alarm", new ClientAlarmUtilities(), docProvider);
        scriptManager.addScriptModule("system.secrets", new SecretsUtilities(PlatformRpcInstances.SECRETS_RPC), docProvider);

        // The Edge edition gets no system.db modules, and loadPlatformClientPermissions leaves out
        // the database permissions under the same check, so the two stay consistent.
        if (!PlatformEdition.isEdge()) {
            scriptManager.addScriptModule("system.db", new ClientDBUtilities(this), docProvider);
            scriptManager.addScriptModule("system.db", new IALabsDatasourceFunctions(), docProvider);
        }

        // The legacy script library is installed only when the project holds a singleton resource
        // of that type; otherwise this step does nothing.
        project.getSingletonResource(ScriptLibrary.RESOURCE_TYPE)
            .ifPresent(this::installLegacyScriptLibrary);

        // Runs after every system module is registered, against the same script manager that
        // getScriptManager returns.
        ModuleLibrary.install(project, getScriptManager());

        ClientProgressManager.getInstance().setClientContext(this);

        // Called last, once the tag manager, script manager and execution engine all exist.
        super.startup();
    }

    @Override
    public DesignerProjectTreeImpl getProject() {
        // The project is cast to the designer tree type; any other project type would throw
        // ClassCastException here and in every caller, such as shutdown.
        return (DesignerProjectTreeImpl) project;
    }

    @Override
    public @NonNull DesignerLocalizationManager getLocalizationManager() {
        return designerGui.getLocalizationManager();
    }


    @Override
    public NamedQueryManager getNamedQueryManager() {
        // A new manager is built on every call, bound to this context and the current project;
        // nothing is cached.
        return new DesignerNamedQueryManager(this, project);
    }

    /**
     * Returns an ExecutionManager to schedule async client work on.
     */
    @Override
    public ExecutionManager getExecutionManager() {
        return execEngine;
    }

    @Override
    public @Nullable DesignerModuleHook getModule(String id) {
        return designerGui.getModule(id);
    }

    @Override
    public List<ModuleInfo> getModules() {
        return designerGui.getModules();
    }

    @Override
    public LicenseState getLicenseState(String moduleId) {
        // Linear scan over the frame's module list. An unknown id throws IllegalArgumentException
        // instead of returning null.
        for (ModuleInfo info : getModules()) {
            if (info.getId().equals(moduleId)) {
                return info.getLicenseState();
            }
        }
        throw new IllegalArgumentException("No module: " + moduleId);
    }

    @Override
    public void exportResources(@NonNull Collection<ResourcePath> resourceIds) {
        designerGui.export(resourceIds);
    }

    public FunctionFactory createExpressionFunctionFactory() {
        return designerGui.configureFunctionFactory();
    }

    public void fireScriptManagerInitialized() {
        // Fires a change from false to true on "scriptManagers"; since the old and new values
        // differ, listeners are notified on every call.
        changeSupport.firePropertyChange("scriptManagers", false, true);
    }

    public String getResourceCategoryKey(@NonNull ResourceId id) {
        // Module folders map to "resources.ModuleRoot" whatever their type; every other id is
        // resolved by its path.
        if (id.getResourcePath().isModuleFolder()) {
            return "resources.ModuleRoot";
        }
        return getResourceCategoryKey(id.getResourcePath());
    }

    public String getResourceCategoryKey(@NonNull ResourcePath resourcePath) {
        // The checks run in this order: module library, named query, script config or gateway
        // event script type, then global and designer props, which share one key. Only types
        // matching none of these reach a module hook.
        ResourceType resourceType = resourcePath.getResourceType();
        if (ModuleLibrary.RESOURCE_TYPE.equals(resourceType)) {
            return "resources.ScriptLibrary";
        }
        else if (NamedQuery.RESOURCE_TYPE.equals(resourceType)) {
            return "NamedQueryWorkspace.noun";
        }
        else if (ScriptConfig.RESOURCE_TYPE.equals(resourceType) ||
            GatewayEventScriptType.BY_RESOURCE_TYPE.containsKey(resourceType)) {
            return "Exporter.Categories.Scripts";
        }
        else if (GlobalProps.RESOURCE_TYPE.equals(resourceType)) {
            return "Exporter.Categories.Properties";
        }
        else if (DesignerGeneralProps.RESOURCE_TYPE.equals(resourceType)) {
            return "Exporter.Categories.Properties";
        }
        else {
            // Falls back to "words.unknown" when no hook is loaded for the type's module id, or
            // when the hook returns null, because Optional.map yields empty on a null result.
            return Optional.ofNullable(designerGui.getModule(resourceType.moduleId()))
                .map(hook -> hook.getResourceCategoryKey(resourcePath))
                .orElse("words.unknown");
        }
    }

    public String getResourceDisplayName(@NonNull ResourceId id) {
        ResourceType type = id.getResourceType();
        String moduleId = type.moduleId();
        // For a module folder, "ignition" shows the localized platform name. Other ids show the
        // name of the first module info with that id, or the raw id when none matches; for
        // example, "xyz" with no loaded module shows "xyz".
        if (id.getResourcePath().isModuleFolder()) {
            if ("ignition".equals(moduleId)) {
                return BundleUtil.i18n("platform.name");
            }
            return designerGui.getModules().stream()
                .filter(info -> info.getId().equals(moduleId))
                .findFirst()
                .map(ModuleInfo::getName)
                .orElse(moduleId);
        }
        return getResourceDisplayName(id.getResourcePath());
    }

    public String getResourceDisplayName(@NonNull ResourcePath path) {
        ResourceType type = path.getResourceType();
        String moduleId = type.moduleId();
        // Only platform types are checked against the known resource types here; other modules'
        // types go straight to their hook.
        if ("ignition".equals(moduleId)) {
            if (GlobalProps.RESOURCE_TYPE.equals(type)) {
                return BundleUtil.i18n("Exporter.GlobalProps");
            }
            else if (DesignerGeneralProps.RESOURCE_TYPE.equals(type)) {
                return BundleUtil.i18n("Exporter.DesignerProps");
            }
            else if (ScriptConfig.RESOURCE_TYPE.equals(type)) {
                return BundleUtil.i18n("Exporter.GatewayScripts");
            }
            else if (ScriptLibrary.RESOURCE_TYPE.equals(type)) {
                return BundleUtil.i18n("Exporter.ScriptModules");
            }
            else if (GatewayEventScriptType.BY_RESOURCE_TYPE.containsKey(type)) {
                GatewayEventScriptType scriptType = GatewayEventScriptType.BY_RESOURCE_TYPE.get(type);
                // The title comes from the type's title key plus ".Title". The type folder shows
                // the title alone, while a resource named run under title T shows "T/run".
                String title = BundleUtil.i18n(scriptType.getTitleKey() + ".Title");
                if (path.isResourceTypeFolder()) {
                    return title;
                }
                else {
                    return String.format("%s/%s", title, path.getName());
                }
            }
            else {
                // A platform type not listed above uses the path-based fallback.
                return getResourceDisplayNameFallback(path);
            }
        }
        else {
            // The fallback is used both when no hook is loaded and when the hook returns null.
            return Optional.ofNullable(designerGui.getModule(moduleId))
                .<String>map(hook -> hook.getResourceDisplayName(path))
                .orElseGet(() -> getResourceDisplayNameFallback(path));
        }
    }

    /**
     * A module folder gives its module id, a path at the root gives the resource type id, and any
     * other path gives its folder path.
     */
    private static String getResourceDisplayNameFallback(ResourcePath path) {
        if (path.isModuleFolder()) {
            return path.getModuleId();
        }
        else if (path.getPath().isRoot()) {
            return path.getResourceType().typeId();
        }
        else {
            return path.getFolderPath();
        }
    }

    public Icon getResourceIcon(@NonNull ResourcePath path) {
        ResourceType type = path.getResourceType();
        // Platform types get fixed icons; module library and named query types use a different
        // icon for the type folder than for single resources.
        if (GlobalProps.RESOURCE_TYPE.equals(type)) {
            return VectorIcons.getInteractive("project");
        }
        else if (ModuleLibrary.RESOURCE_TYPE.equals(type)) {
            if (path.isResourceTypeFolder()) {
                return NavTreeIcon.createIcon("nav/script-package.png");
            }
            else {
                return NavTreeIcon.createIcon("nav/script.png");
            }
        }
        else if (ScriptConfig.RESOURCE_TYPE.equals(type)) {
            return NavTreeIcon.createIcon("nav/event-scripts-gateway.png");
        }
        else if (NamedQuery.RESOURCE_TYPE.equals(type)) {
            if (path.isResourceTypeFolder()) {
                return NavTreeIcon.createIcon("nav/named-query-root.png");
            }
            else {
                return NavTreeIcon.createIcon("nav/named-query.png");
            }
        }
        else if (GatewayEventScriptType.BY_RESOURCE_TYPE.containsKey(type)) {
            GatewayEventScriptType scriptType = GatewayEventScriptType.BY_RESOURCE_TYPE.get(type);
            return scriptType.getIcon();
        }

        // Unlisted types ask the module hook, so the result is null when no hook is loaded or the
        // hook returns none.
        return Optional.ofNullable(designerGui.getModule(type.moduleId()))
            .map(hook -> hook.getResourceIcon(path))
            .orElse(null);
    }

    public @Nullable Icon getModuleIcon(@NonNull String moduleId) {
        // Null when no hook is loaded for the id.
        return Optional.ofNullable(designerGui.getModule(moduleId))
            .map(DesignerModuleHook::getModuleIcon)
            .orElse(null);
    }

    @Override
    public void registerResourceWorkspace(@NonNull ResourceWorkspace workspace) {
        designerGui.getWorkspace().addWorkspace(workspace);
    }

    @Override
    public @NonNull List<SearchProvider> getSearchProviders() {
        return searchProviders;
    }

    @Override
    public @Nullable SearchProvider getSearchProvider(String id) {
        // Returns the first provider whose id equals the given id, or null. Since the list is
        // sorted by name, duplicate ids resolve to the provider whose name sorts first.
        for (SearchProvider provider : searchProviders) {
            if (provider.getId().equals(id)) {
                return provider;
            }
        }
        return null;
    }

    @Override
    public void registerClientPermissions(Map<String, String> bundleMap) {
        // A null map is ignored; existing keys are overwritten by putAll.
        if (bundleMap != null) {
            clientPermissionBundleKeys.putAll(bundleMap);
        }
    }

    /**
     * Registers the bundle keys of the client permissions known to the platform.
     */
    private void loadPlatformClientPermissions() {
        // Database permissions are left out on Edge, matching the system.db modules skipped in the
        // constructor.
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
        clientPermissionBundleKeys.put("tag-history", "ClientPermissions.TagHistory");
        clientPermissionBundleKeys.put("secrets", "ClientPermissions.Secrets");
    }

    @Override
    public @NonNull Map<String, String> getClientPermissionBundleKeys() {
        return clientPermissionBundleKeys;
    }

    @Override
    public void registerSearchProvider(@NonNull SearchProvider provider) {
        // The whole list is re-sorted by name after each add, so providers come back in name
        // order. Duplicates are not rejected.
        searchProviders.add(provider);
        searchProviders.sort(Comparator.comparing(SearchProvider::getName));
    }

    @Override
    public @NonNull IgnitionDesigner getFrame() {
        return designerGui;
    }

    @Override
    public @NonNull Action getCutAction() {
        return designerGui.getCutAction();
    }

    @Override
    public @NonNull Action getCopyAction() {
        return designerGui.getCopyAction();
    }

    @Override
    public @NonNull Action getPasteAction() {
        return designerGui.getPasteAction();
    }

    @Override
    public @NonNull Action getDeleteAction() {
        return designerGui.getDeleteAction();
    }

    @Override
    public @NonNull Action getRenameAction() {
        return designerGui.getRenameAction();
    }

    @Override
    public ClientTagManager getTagManager() {
        return tagManager;
    }

    @Override
    public void addBeanInfoSearchPath(@NonNull String packageName) {
        BeanInfoFactory.addBeanInfoSearchPackage(packageName);
    }

    @Override
    public XMLSerializer createSerializer() {
        XMLSerializer s = new XMLSerializer();
        // Every serializer gets two root attributes, the platform version and the current time,
        // before the frame adds its own configuration.
        s.addRootAttribute("framework.version", BundleUtil.get().getPlatformVersion().toParseableString());
        s.addRootAttribute("timestamp", new Date().toString());
        designerGui.configureSerializer(s);
        return s;
    }

    @Override
    public XMLDeserializer createDeserializer() {
        // A fresh deserializer is configured by the frame on each call; deserialize below relies
        // on this.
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
        // Base class shutdown runs first, followed by the parts this class started.
        super.shutdown();

        systemUtilities.shutdown();
        // The tag manager is cast to the implementation type, which is the one the constructor
        // creates.
        execEngine.shutdown();
        ((ClientTagManagerImpl) tagManager).shutdown();
        searchProviders.clear();

        DesignerProjectTreeImpl project = getProject();
        // Guarded because the project may be null at shutdown; project listeners are removed only
        // when it exists.
        if (project != null) {
            project.removeAllProjectResourceListeners();
        }

        // The script manager is stopped last, after the utilities and tag manager that were
        // registered with it.
        scriptManager.shutdown();
    }

    @Override
    public RootPaneContainer getRootPaneContainer() {
        // The designer frame serves as the root pane container.
        return getFrame();
    }

    @Override
    public @NonNull ProjectBrowserRoot getProjectBrowserRoot() {
        return designerGui.getNavTreePanel().getRootNode();
    }

    @Override
    public Object deserialize(byte[] data, Logger log) throws SerializationException {
        // Uses a newly configured deserializer, so the frame's deserializer settings apply to
        // every payload.
        return XMLDeserializer.deserialize(createDeserializer(), data, log);
    }

    @Override
    public void addPropertyEditor(@NonNull Class<? extends AbstractPropertyEditorPanel> pageClass) {
        designerGui.getPropertyEditor().addPropertyEditor(pageClass);
    }

    @Override
    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    @Override
    public @NonNull DockingManager getDockingManager() {
        return designerGui.getDockingManager();
    }

    @Override
    public @NonNull DockableBarManager getToolbarManager() {
        return designerGui.getDockableBarManager();
    }

    @Override
    public @NonNull TagEditor getTagEditor() {
        return designerGui.getTagEditor();
    }

    @Override
    public @NonNull TagBrowserFrame getTagBrowser() {
        return designerGui.getTagBrowserPanel();
    }

    @Override
    public @NonNull OPCBrowserPanel getOPCBrowser() {
        return designerGui.getOPCBrowserPanel();
    }

    @Override
    public @NonNull QueryBrowser getQueryBrowserPanel() {
        return designerGui.getQueryBrowserPanel();
    }

    @Override
    public void editResourceDocs(@NonNull Resource resource) {
        DocEditorPanel.open(this, resource);
    }

    @Override
    public @NonNull PersistentProperties getDesignerPrefs() {
        return designerGui.getDesignerPrefs();
    }

    @Override
    public boolean canEditResourceProtection() {
        // Allowed only when the roles of the current gateway connection satisfy the project's
        // required resource roles, as judged by DesignerPermissionUtil.
        GlobalProps props = getGlobalProps();
        return DesignerPermissionUtil.hasPermission(
            GatewayConnectionManager.getInstance().getRoles(),
            props.getRequiredResourceRoles()
        );
    }

    public void addLegacyScriptNode() {
        // Idempotent: if the script folder already has a child named "ScriptModule", nothing
        // happens. Otherwise it adds the node, gives the frame a new module editor and reloads the
        // project menu.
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

    protected LoggerEx getLogger() {
        // Returns the logger named "Designer.LockManager" from LogUtil.
        return LogUtil.getLogger("Designer.LockManager");
    }

    /**
     * Returns the next available name in the given parent path, adding a number in parenthesis if needed.
     */
    private String nextName(String name, ResourcePath parentPath) {
        // Passing a null skip id means no existing resource is left out of the taken names.
        return nextName(null, name, parentPath);
    }

    private String nextName(ResourceId skip, String name, ResourcePath parentPath) {
        // Collects the lowercased names of the resources under parentPath, skipping null names and
        // the resource whose id is skip, so a resource's own current name is not counted. If
        // browsing finds nothing, the set stays empty and the name is returned unchanged.
        Set<String> names = new HashSet<>();
        project.browse(parentPath).ifPresent(resources ->
            resources.forEach(r -> {
                if (r.getResourceName() != null && TypeUtilities.neq(skip, r.getResourceId())) {
                    names.add(r.getResourceName().toLowerCase());
                }
            }));

        String newName = name;
        int iteration = 0;
        // The comparison ignores case, and the counter suffix always goes on the original name.
        // For example, with "pump" and "pump (1)" taken, asking for "PUMP" tries "PUMP (1)" and
        // returns "PUMP (2)".
        while (names.contains(newName.toLowerCase())) {
            iteration++;
            newName = name + " (" + iteration + ")";
        }
        return newName;
    }

    protected ResourceListener newProjectResourceListener() {
        // Extends the base context listener: after its normal handling of a change batch, the
        // designer's script playground is refreshed when the inherited updateModuleLibrary flag is
        // set.
        return new ClientContextResourceListener(this) {
            @Override
            public void onAfterChanges() {
                super.onAfterChanges();

                if (updateModuleLibrary) {
                    DesignerContextImpl.this.designerGui.updateScriptPlayground();
                }
            }
        };
    }
}
