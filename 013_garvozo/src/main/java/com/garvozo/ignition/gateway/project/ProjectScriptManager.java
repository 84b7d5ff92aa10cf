/*
 * Builds the gateway-side script manager for one project. The constructor registers built-in
 * system.* function objects, lets the module manager add module-provided functions, installs the
 * project's app.* library if one exists, and then installs its shared and project libraries. The
 * project name and the nullable default database and tag provider are stored in fields and applied
 * to each script context in configureScriptContext. The system utilities object is kept in a field
 * so that unregisterEventBus can detach it from the gateway event bus.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.SecretsUtilities;
import com.garvozo.ignition.common.script.hints.ScriptFunctionDocProvider;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.script.GatewayAlarmUtilities;
import com.garvozo.ignition.gateway.script.GatewayAlertUtilities;
import com.garvozo.ignition.gateway.script.GatewayConfigUtilities;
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

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ProjectScriptManager extends ScriptManager {
    /**
     * Kept after construction because installLegacyAppLibrary needs its deserializer and
     * unregisterEventBus needs its event bus.
     */
    private final GatewayContext context;
    private final String defaultDatasource;
    private final String defaultTagProv;
    private final String defaultProject;
    /**
     * The same instance is registered under both system.util and system.system, so it is one
     * object shared by the two module names.
     */
    private final GatewaySystemUtilities gatewaySystemUtilities;

    /**
     * Joins the user library directory and "pylib" with the platform separator; for example, a
     * user lib dir of "/opt/gw/user-lib" gives "/opt/gw/user-lib/pylib" on Unix.
     */
    private static String getThirdPartyModulesPath(GatewayContext context) {
        return context.getSystemManager().getUserLibDir() + File.separator + "pylib";
    }

    public ProjectScriptManager(
        @NonNull GatewayContext context,
        @NonNull ResourceCollection project,
        @Nullable String defaultDatabase,
        @Nullable String defaultTagProvider,
        @Nullable ScriptFunctionDocProvider docProvider) {
        // The manager's name embeds the project name; for example, a project named "Demo" yields
        // "Project[Demo]".
        super("Project[" + project.getName() + "]", getThirdPartyModulesPath(context));

        // Some functions can use these parameters
        this.context = context;
        this.defaultDatasource = defaultDatabase;
        this.defaultTagProv = defaultTagProvider;
        this.defaultProject = project.getName();

        // Passes the constructor argument rather than the field, though both hold the same value
        // at this point.
        addScriptModule("system.db", new ProjectDBUtilities(context, defaultDatabase, defaultProject), docProvider);
        addScriptModule("system.tag", new GatewayTagUtilities(context), docProvider);
        // A second object is added under the same "system.tag" name; system.db and system.opc also
        // get a second object further down.
        addScriptModule("system.tag", new LegacyGatewayTagUtilities(context), docProvider);
        addScriptModule("system.net", new GatewayNetUtilities(context), docProvider);

        // Receives this manager while the constructor is still running, so it must not depend on
        // registrations that come later.
        gatewaySystemUtilities = new GatewaySystemUtilities(context, this, project.getName());

        addScriptModule("system.util", gatewaySystemUtilities, docProvider);
        addScriptModule("system.system", gatewaySystemUtilities, docProvider);

        addScriptModule("system.project", new GatewayProjectUtilities(project.getName(), context), docProvider);
        // Registered without documentation hints, unlike every other built-in module here.
        addScriptModule("system.alert", new GatewayAlertUtilities(context), ScriptFunctionDocProvider.NO_DOC_PROVIDER);
        addScriptModule("system.alarm", new GatewayAlarmUtilities(context), docProvider);
        addScriptModule("system.user", new GatewayUserUtilities(context), docProvider);
        addScriptModule("system.opc", new GatewayOpcUtilities(), docProvider);
        addScriptModule("system.security", new GatewaySecurityUtilities(context, project.getName()), docProvider);
        addScriptModule("system.secrets", new SecretsUtilities(IgnitionGateway.get().getSecretsRpc()), docProvider);
        addScriptModule("system.config",
            new GatewayConfigUtilities(context.getConfigurationManager(), context.getAuditManager()), docProvider);

        addScriptModule("system.db", new IALabsDatasourceFunctions(), docProvider);
        addScriptModule("system.opc", new IALabsOpcFunctions(), docProvider);

        log.trace("Adding module-provided scripting functions...");
        // The cast fails with ClassCastException if the context's module manager is any other
        // implementation.
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) context.getModuleManager();
        moduleManager.initializeScriptManager(this);

        // Runs after every system.* registration; a project with no ScriptLibrary resource skips
        // this step.
        project.getSingletonResource(ScriptLibrary.RESOURCE_TYPE).ifPresent(this::installLegacyAppLibrary);

        log.trace("Adding project's scripting functions ({shared, project}.*)...");
        ModuleLibrary.install(project, this);
    }

    public void unregisterEventBus() {
        context.getEventBus().unregister(gatewaySystemUtilities);
    }

    /**
     * Absent or empty resource data leaves the manager unchanged. Only the first deserialized root
     * object is used, and it is cast to ScriptLibrary.
     */
    public void installLegacyAppLibrary(Resource resource) {
        try {
            ImmutableBytes data = resource.getData().filter(ImmutableBytes::hasBytes).orElse(null);
            if (data != null) {
                DeserializationContext ctx = context.createDeserializer().deserialize(data.getBytesAsStream());
                if (!ctx.getRootObjects().isEmpty()) {
                    log.trace("Adding project's scripting functions (app.*)...");
                    ScriptLibrary library = (ScriptLibrary) ctx.getRootObjects().get(0);
                    library.install(this);
                }
            }
        } catch (Exception ex) {
            // Every failure, including a bad cast or malformed data, is logged rather than
            // rethrown, so the constructor goes on to install the shared and project libraries.
            log.error("Error deserializing app.* script library", ex);
        }
    }

    /**
     * Copies the three stored defaults into each new context builder; the datasource and tag
     * provider may be null.
     */
    protected void configureScriptContext(ScriptContext.ContextBuilder builder) {
        builder.datasource(this.defaultDatasource)
            .tagProvider(this.defaultTagProv)
            .project(this.defaultProject);
    }
}
