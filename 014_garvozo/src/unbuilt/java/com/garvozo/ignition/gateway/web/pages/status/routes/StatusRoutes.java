/*
 * Builds the status section's route tree. mount registers its own permission, white-label, menu
 * and telemetry routes, and has each feature route class mount its routes into the same
 * RouteGroup. The menu route turns the status page's categories and tabs into JSON groups. It and
 * the menu-hash route both report the module manager's menu version as menuHash. Permission and
 * white-label answers are plain maps serialised by the shared Gson instance.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.web.components.TwoTierMenu;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.Status;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.ThreadContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusRoutes {

    private final GatewayContext context;
    /**
     * Shared as the renderer for the two map-returning routes; the other routes return JSONObject
     * or telemetry data and set no renderer.
     */
    private final Gson gson = new GsonBuilder().create();

    public StatusRoutes(GatewayContext context) {
        this.context = context;
    }

    public void mount(RouteGroup routes) {
        // Neither /permissions nor /whiteLabeled calls restrict, so both are mounted without an
        // access restriction.
        routes.newRoute("/permissions")
                .handler(this::getPermissions)
                .renderer(gson::toJson)
                .type("application/json")
                .mount();

        routes.newRoute("/whiteLabeled")
                .handler(this::isWhiteLabeled)
                .renderer(gson::toJson)
                .type("application/json")
                .mount();

        routes.newRoute("/menu-hash")
                .handler(this::getMenuHash)
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();

        routes.newRoute("/menu")
                .handler(this::getMenu)
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();

        // Each feature class gets this same RouteGroup, so their paths sit under this group's
        // prefix; only LicensingRoutes is given the gateway context.
        new OverviewRoutes().mount(routes);
        new LicensingRoutes(context).mount(routes);
        new DatabaseRoutes().mount(routes);
        new DesignerRoutes().mount(routes);
        new GanRoutes().mount(routes);
        new PerformanceRoutes().mount(routes);
        new StoreAndForwardRoutes().mount(routes);
        new TagStatusRoutes().mount(routes);
        new DiagnosticsRoutes().mount(routes);
        new GatewayScriptsRoutes().mount(routes);
        new OpcRoutes().mount(routes);
        new ModuleRoutes().mount(routes);
        new ExecutionRoutes().mount(routes);
        new RedundancyRoutes().mount(routes);
        new InternalDbRoutes().mount(routes);
        new LoggingRoutes().mount(routes);
        new ScriptingRoutes().mount(routes);

        routes.newRoute("/telemetry")
                .restrict(WicketAccessControl.CONFIG_SECTION)
                .type("application/json")
                .handler((req, res) -> context.getTelemetryManager().getTelemetryData())
                .mount();
    }

    /**
     * Answers with two booleans, e.g. {status: true, config: false} for a caller who may view
     * status pages but not configuration.
     */
    private Map<String, Boolean> getPermissions(RequestContext request, HttpServletResponse response) {
        Map<String, Boolean> map = new HashMap<>();
        map.put("status", WicketAccessControl.STATUS_SECTION.canAccess(request));
        map.put("config", WicketAccessControl.CONFIG_SECTION.canAccess(request));
        return map;
    }

    private Map<String, Boolean> isWhiteLabeled(RequestContext request, HttpServletResponse response) {
        Map<String, Boolean> map = new HashMap<>();
        map.put("whiteLabel", BundleUtil.isWhiteLabeled());
        return map;
    }

    private JSONObject getMenuHash(RequestContext request, HttpServletResponse response) throws JSONException {
        ModuleManager manager = context.getModuleManager();
        return new JSONObject().put("menuHash", manager.getMenuVersion().toString());
    }

    private JSONObject getMenu(RequestContext request, HttpServletResponse response) throws JSONException {
        JSONObject menuJson = new JSONObject();

        // The finally block runs ThreadContext.detach even if building a category or tab throws,
        // so the Wicket application bound below never stays attached to this thread.
        try {
            // bind the Wicket application to this thread while the menu is built
            ThreadContext.setApplication(context.getWebResourceManager().getWebApplication());


            List<Status.Category> categories = Status.createCategories();

            // The cast means the context given to the constructor must be an IgnitionGateway, or a
            // ClassCastException is thrown here.
            List<INamedTab> items = Status.createItems((IgnitionGateway) context);

            // Multimaps.index groups the tabs by category name and keeps their list order, so each
            // category can fetch its tabs by id; a tab whose category name matches no category id
            // is left out of the menu.
            ImmutableListMultimap<String, INamedTab> multimap =
                    Multimaps.index(items, INamedTab::getCategoryName);

            JSONArray groups = new JSONArray();

            for (Status.Category category : categories) {

                Collection<INamedTab> tabs = multimap.get(category.getId());

                TwoTierMenu.MenuItemGroup group = new TwoTierMenu.MenuItemGroup(category.getId(),
                        (String) category.getName().getObject());

                // A category with no tabs is left out, but a category whose tabs are all invisible
                // is still emitted as an empty group.
                if (!tabs.isEmpty()) {
                    for (INamedTab tab : tabs) {
                        if( tab.isVisible() ) {
                            group.addItem(tab.getTabName(), (String) tab.getTitle().getObject(), tab.getSearchTerms());
                        }
                    }

                    groups.put(group.toJson());
                }
            }

            menuJson.put("categories", groups);
            // Carries the same menuHash value that /menu-hash returns, read here through the cast
            // context.
            menuJson.put("menuHash", ((IgnitionGateway) context).getModuleManager().getMenuVersion().toString());

            //CHECKSTYLE:OFF
        } finally {
            //CHECKSTYLE:ON
            ThreadContext.detach();
        }

        return menuJson;
    }

}
