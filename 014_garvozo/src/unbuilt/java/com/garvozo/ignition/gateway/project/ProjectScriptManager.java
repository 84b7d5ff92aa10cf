/*
 * Builds the gateway-side script manager for one project. The constructor registers a fixed set of
 * gateway utility objects under `system.*` module names, then lets the module manager add its own
 * functions. After that it installs the project's optional legacy `app.*` library and then its
 * shared/project script libraries, in that order. The project's default database, tag provider and
 * project name are kept and pushed into `ScriptContext` each time `configureScriptContext` runs.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.ScriptFunctionDocProvider;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.script.GatewayAlarmUtilities;
import com.garvozo.ignition.gateway.script.GatewayAlertUtilities;
import com.garvozo.ignition.gateway.script.GatewayNetUtilities;
import com.garvozo.ignition.gateway.script.GatewayOpcUtilities;
import com.garvozo.ignition.gateway.script.GatewayProjectUtilities;
import com.garvozo.ignition.gateway.script.GatewaySecurityUtilities;
import com.garvozo.ignition.gateway.script.GatewaySystemUtilities;
import com.garvozo.ignition.gateway.script.GatewayTagUtilities;
import com.garvozo.ignition.gateway.script.GatewayUserUtilities;
import com.garvozo.ignition.gateway.script.LegacyGatewayTagUtilities;
import com.garvozo.ignition.gateway.script.ialabs.IALabsDatasourceFunctions;
import com.garvozo.ignition.gateway.script.ialabs.IALabsOpcFunctions;

import java.io.File;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ProjectScriptManager
        extends ScriptManager {

    /**
     * Kept so that `installLegacyAppLibrary` can create a deserializer after construction.
     */
    private final GatewayContext context;

    /**
     * These may be null, and they are copied into `ScriptContext` as given by
     * `configureScriptContext`.
     */
    private final String defaultDatasource;
    private final String defaultTagProv;
    private final String defaultProject;

    /**
     * Result is the user lib directory followed by the platform separator and `pylib`. It is
     * passed to the superclass as the third-party module location.
     */
    private static String getThirdPartyModulesPath(GatewayContext context) {
        return context.getSystemManager().getUserLibDir() + File.separator + "pylib";
    }

    @SuppressWarnings("deprecation")
    public ProjectScriptManager(@Nonnull GatewayContext context,
                                @Nonnull Project project,
                                @Nullable String defaultDatabase,
                                @Nullable String defaultTagProvider,
                                @Nullable ScriptFunctionDocProvider docProvider) {
        // The manager name embeds the project name, e.g. `Project[demo]` for a project called
        // `demo`.
        super("Project[" + project.getName() + "]", getThirdPartyModulesPath(context));
        this.context = context;
        this.defaultDatasource = defaultDatabase;

        this.defaultTagProv = defaultTagProvider;
        this.defaultProject = project.getName();
        addScriptModule("system.db", new ProjectDBUtilities(context, defaultDatabase), docProvider);
        // `system.tag`, `system.db` and `system.opc` are each passed to `addScriptModule` twice
        // with different objects. The result depends on how `ScriptManager` merges entries that
        // share a name.
        addScriptModule("system.tag", new GatewayTagUtilities(context), docProvider);
        addScriptModule("system.tag", new LegacyGatewayTagUtilities(context), docProvider);
        addScriptModule("system.net", new GatewayNetUtilities(context), docProvider);
        // One `GatewaySystemUtilities` instance, holding a reference to this manager, is shared by
        // `system.util` and `system.system`.
        GatewaySystemUtilities gsys = new GatewaySystemUtilities(context, this, project.getName());
        addScriptModule("system.util", gsys, docProvider);
        addScriptModule("system.system", gsys, docProvider);
        addScriptModule("system.project", new GatewayProjectUtilities(project.getName(), context), docProvider);
        addScriptModule("system.alert", new GatewayAlertUtilities(context), docProvider);
        addScriptModule("system.alarm", new GatewayAlarmUtilities(context), docProvider);
        addScriptModule("system.user", new GatewayUserUtilities(context), docProvider);
        addScriptModule("system.opc", new GatewayOpcUtilities(), docProvider);
        addScriptModule("system.security", new GatewaySecurityUtilities(context, project.getName()), docProvider);

        addScriptModule("system.db", new IALabsDatasourceFunctions(), docProvider);
        addScriptModule("system.opc", new IALabsOpcFunctions(), docProvider);

        log.trace("Adding module-provided scripting functions...");
        // The cast requires the context's module manager to be a `ModuleManagerImpl`; any other
        // implementation throws `ClassCastException` here. Module-provided functions are added
        // after the built-in ones.
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) context.getModuleManager();
        moduleManager.initializeScriptManager(this);

        // The legacy library is an optional singleton resource and is installed only when present.
        Optional<ProjectResource> legacyLibraryOpt = project.getSingletonResource(ScriptLibrary.RESOURCE_TYPE);
        legacyLibraryOpt.ifPresent(this::installLegacyAppLibrary);

        log.trace("Adding project's scripting functions ({shared, project}.*)...");
        // Shared/project libraries are installed last, after all `system.*` and `app.*` entries.
        ModuleLibrary.install(context, project, this);
    }

    /**
     * Does nothing when the resource data is null or empty. Otherwise it deserializes the data and
     * installs only the first root object, cast to `ScriptLibrary`. Any exception, including a bad
     * cast, is logged and not rethrown, so construction continues without `app.*`.
     */
    public void installLegacyAppLibrary(ProjectResource resource) {
        try {
            byte[] data = resource.getData();
            if (data != null && data.length > 0) {
                DeserializationContext ctx = context.createDeserializer().deserialize(data);

                if (!ctx.getRootObjects().isEmpty()) {
                    log.trace("Adding project's scripting functions (app.*)...");
                    ScriptLibrary library = (ScriptLibrary) ctx.getRootObjects().get(0);
                    library.install(this);
                }
            }
        } catch (Exception ex) {
            log.error("Error deserializing app.* script library", ex);
        }
    }

    /**
     * The superclass setup runs first, then the three per-project defaults are set on
     * `ScriptContext`.
     */
    @Override
    protected void configureScriptContext() {
        super.configureScriptContext();
        ScriptContext.setDefaultDatasource(defaultDatasource);
        ScriptContext.setDefaultTagProvider(defaultTagProv);
        ScriptContext.setDefaultProject(defaultProject);
    }

}
