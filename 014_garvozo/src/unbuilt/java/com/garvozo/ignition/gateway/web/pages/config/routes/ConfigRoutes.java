/*
 * Mounts the configuration section's routes: it delegates to a series of feature route classes,
 * then adds two restricted menu endpoints. /menu-hash returns only the module manager's menu
 * version. /menu builds the full category-and-tab tree for the request's locale and includes that
 * same version string, letting a caller compare it with the cheaper hash route.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterConfigRoutes;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelConfigRoutes;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.security.GeneralSecurityConfigRoutes;
import com.garvozo.ignition.gateway.server.WebServerConfigRoutes;
import com.garvozo.ignition.gateway.server.WebServerManager;
import com.garvozo.ignition.gateway.ssl.SslConfigRoutes;
import com.garvozo.ignition.gateway.ssl.SslManager;
import com.garvozo.ignition.gateway.web.components.TwoTierMenu;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.Config;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.wicket.ThreadContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRoutes {

    /**
     * Gateway context shared by every route built here; getMenu casts it to IgnitionGateway, so
     * /menu only works when the context is that type.
     */
    private final GatewayContext context;

    public ConfigRoutes(GatewayContext context) {
        this.context = context;
    }

    public void mount(RouteGroup routes, SslManager sslManager, WebServerManager webServerManager) {
        new ConfigOverviewRoutes().mount(routes);

        new ProjectRoutes().mount(routes);

        new ActivationRoutes(context).mount(routes);

        new AlarmJournalRoutes(context).mount(routes);

        new SecurityLevelConfigRoutes().mount(routes);

        new IdpAdapterConfigRoutes().mount(routes);

        // The SSL routes receive the scheduled executor's schedule method as a reference, not the
        // executor itself.
        new SslConfigRoutes(sslManager, context.getScheduledExecutorService()::schedule).mount(routes);

        new WebServerConfigRoutes(webServerManager).mount(routes);

        new IgnitionExchangeRoutes().mount(routes);

        GeneralSecurityConfigRoutes.mount(routes);

        routes.newRoute("/menu-hash")
            .handler((req, res) -> getMenuHash())
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .mount();

        routes.newRoute("/menu")
            .handler((req, res) -> getMenu(req))
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .mount();
    }

    private JSONObject getMenuHash() throws JSONException {
        ModuleManager manager = context.getModuleManager();
        return new JSONObject().put("menuHash", manager.getMenuVersion().toString());
    }

    /**
     * Categories come out in createCategories order, and tabs in createItems order within each
     * category. A category with no tabs still yields an empty group, and tabs whose category name
     * matches no category are left out.
     */
    private JSONObject getMenu(RequestContext request) throws JSONException {
        JSONObject menuJson = new JSONObject();

        try {
            // Binds the gateway's Wicket application to this thread so the Wicket-dependent calls
            // below can run. The finally block detaches it so the request thread is not left
            // holding it, even when building the menu fails.
            ThreadContext.setApplication(context.getWebResourceManager().getWebApplication());

            List<ConfigCategory> categories = Config.createCategories((IgnitionGateway) context);
            List<IConfigTab> items = Config.createItems((IgnitionGateway) context);

            ImmutableListMultimap<String, IConfigTab> multimap =
                Multimaps.index(items, configTab -> ((INamedTab) configTab).getCategoryName());

            // Only category display names are localized with this locale; tab titles come straight
            // from each tab's model and are cast to String.
            Locale locale = request.getRequest().getLocale();

            JSONArray groups = new JSONArray();
            for (ConfigCategory category : categories) {
                Collection<IConfigTab> tabs = multimap.get(category.getName());

                TwoTierMenu.MenuItemGroup group = new TwoTierMenu.MenuItemGroup(category.getName(),
                    BundleUtil.i18n(locale, category.getDisplayKey()));

                for (IConfigTab tab : tabs) {
                    // Hidden tabs are skipped, but their category group is still emitted.
                    if (tab.isVisible()) {
                        group.addItem(tab.getTabName(), (String) tab.getTitle().getObject(), tab.getSearchTerms());
                    }
                }

                groups.put(group.toJson());
            }

            menuJson.put("categories", groups);
            menuJson.put("menuHash", ((IgnitionGateway) context).getModuleManager().getMenuVersion().toString());

        } finally {
            ThreadContext.detach();
        }

        return menuJson;
    }
}
