/*
 * Builds the gateway's version-1 HTTP API by first declaring one OpenAPI group with its list of
 * tags and then mounting each route set onto the same RouteGroup. Each route set adds its own
 * paths, permissions and docs to that group. Some are mounted through new instances and others
 * through static mount methods. The tag list and the mount calls are kept in step by hand.
 */
package com.garvozo.ignition.gateway.web.routes.api.v1;

import com.garvozo.ignition.gateway.audit.AuditRoutes;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.entity.EntityRoutes;
import com.garvozo.ignition.gateway.launch.LauncherRoutes;
import com.garvozo.ignition.gateway.mail.routes.ap1.v1.EmailTestRoutes;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.provider.TagProviderRoutes;
import com.garvozo.ignition.gateway.tags.web.GatewayTagRoutes;
import com.garvozo.ignition.gateway.tasks.RestartTasksManagerImpl;
import com.garvozo.ignition.gateway.web.pages.config.routes.api.v1.ActivationRoutes;
import com.garvozo.ignition.gateway.web.pages.config.routes.api.v1.BackupRoutes;
import com.garvozo.ignition.gateway.web.pages.config.routes.api.v1.ModuleInstallRoutes;
import com.garvozo.ignition.gateway.web.pages.config.routes.api.v1.ProjectRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.ApiTokenRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.DiagnosticsRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.EncryptionRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.ExecutionRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.GatewayInfoRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.GatewayNetworkRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.GatewayScriptsRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.HomepageRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.LicensingRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.LoggingRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.MetricsRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.ModuleRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.OverviewRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.PerformanceRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.RedundancyRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.ScriptingRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.SecretProviderRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.SyncResetRoutes;

public class ApiRoutes {
    /**
     * Set at construction, but mount reads nothing from it; the route sets shown here get the
     * gateway context from each RequestContext instead.
     */
    final GatewayContext context;

    public ApiRoutes(GatewayContext context) {
        this.context = context;
    }

    public void mount(RouteGroup routes) {
        // The tags are the strings that route sets pass to api.tag. Two come from the route
        // classes' TAG constants, so renaming those constants keeps this list in step. The rest
        // are literals and must match the strings used inside each route set.
        routes.addOpenApiGroup("Ignition Platform",
            DesignerApiRoutes.TAG,
            "gateway-scripts",
            "gateway-info",
            "system-performance",
            "running-scripts",
            "executors",
            "config-management",
            "executors",
            "license-status",
            "modules",
            "logging",
            "redundancy",
            "thread-diagnostics",
            "restart-tasks",
            "api-token",
            "encryption",
            "secret-providers",
            "gateway-backups",
            "gateway-network",
            SyncResetRoutes.TAG,
            "audit",
            "overview",
            "launcher",
            "projects",
            "license-activation",
            "user-management-scim",
            "entity",
            "tags",
            "managed-tag-provider",
            "status-store-forward",
            "opc-quick-client"
        );

        // Route sets are mounted in a fixed order onto the one group. DesignerApiRoutes and
        // SyncResetRoutes each add several paths here, such as /designers, /designer/:id,
        // /sync/reset and /sync/items.
        new HomepageRoutes().mount(routes);
        // The DesignerApiRoutes constructor is package-private, which works here because ApiRoutes
        // is in the same package.
        new DesignerApiRoutes().mount(routes);
        new MetricsRoutes().mount(routes);
        new GatewayScriptsRoutes().mount(routes);
        new GatewayInfoRoutes().mount(routes);
        new PerformanceRoutes().mount(routes);
        new ScriptingRoutes().mount(routes);
        new ExecutionRoutes().mount(routes);
        new LicensingRoutes().mount(routes);
        new ModuleRoutes().mount(routes);
        new LoggingRoutes().mount(routes);
        new RedundancyRoutes().mount(routes);
        new DiagnosticsRoutes().mount(routes);
        // These four route sets are mounted through static methods, so no object is created for
        // them.
        RestartTasksManagerImpl.RestartTasksRoutes.mount(routes);
        ApiTokenRoutes.mount(routes);
        EncryptionRoutes.mount(routes);
        SecretProviderRoutes.mount(routes);
        new BackupRoutes().mount(routes);
        // Adds the sync reset and listing routes, whose tag is SyncResetRoutes.TAG in the group
        // above.
        new SyncResetRoutes().mount(routes);
        new GatewayNetworkRoutes().mount(routes);
        new ModuleInstallRoutes().mount(routes);
        new OverviewRoutes().mount(routes);
        new ActivationRoutes().mount(routes);
        new AuditRoutes().mount(routes);
        new LauncherRoutes().mount(routes);
        new ProjectRoutes().mount(routes);
        new EntityRoutes().mount(routes);
        new EmailTestRoutes().mount(routes);
        new GatewayTagRoutes().mount(routes);
        new TagProviderRoutes().mount(routes);
        new OpcQuickClientRoutes().mount(routes);
    }
}
