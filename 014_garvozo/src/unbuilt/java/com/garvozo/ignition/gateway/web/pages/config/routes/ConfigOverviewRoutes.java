/*
 * Serves two JSON endpoints for the configuration overview page. One gathers task links from every
 * contributor into fixed categories. The other sorts edge plugins into installed and available
 * lists, with a license mode for each plugin. mount registers both handlers, and each handler
 * reads the gateway context from its request, so the class keeps no per-request state. For
 * plugins, getPluginJsonMap builds one descriptor per plugin, asking getLicenseMode (which
 * combines isActivated and isLicensed) for each mode; getEdgePlugins then uses isInstalled and
 * isLicensed to decide which list each descriptor joins.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.CommonTaskLink;
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.ConfigOverviewCategory;
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.ConfigOverviewContributor;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigOverviewRoutes {

    /**
     * Built once per instance and always placed first in the contributor list, ahead of any module
     * contributors.
     */
    private final ConfigOverviewContributor platformContributor = new PlatformConfigContributor();

    private static final LoggerEx log = LoggerEx.newBuilder().build("gateway.ConfigOverviewRoutes");

    /**
     * Both routes get the same config-section access restriction and a ten-second cache setting;
     * only the overview route declares a JSON content type.
     */
    public void mount(final RouteGroup routes) {
        routes.newRoute("/overview")
            .handler(this::getCategories)
            .type("application/json")
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .cache(10, TimeUnit.SECONDS)
            .mount();

        routes.newRoute("/edge-plugins")
            .handler(this::getEdgePlugins)
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .cache(10, TimeUnit.SECONDS)
            .mount();
    }

    /**
     * Emits one entry per ConfigOverviewCategory constant, in enum order, even when no contributor
     * supplied links for it, so the response always carries the same set of categories. The
     * response argument is not used.
     */
    private JSONObject getCategories(RequestContext requestContext, HttpServletResponse response) throws JSONException {
        final GatewayContext context = requestContext.getGatewayContext();

        final JSONArray categories = new JSONArray();

        final List<ConfigOverviewContributor> contributors = getContributors(context);

        // Contributors that return a null link collection are dropped before flattening. The
        // remaining links are grouped by category, keeping contributor order and each
        // contributor's own link order within a group. Collectors.groupingBy throws
        // NullPointerException if any link reports a null category.
        Map<ConfigOverviewCategory, List<CommonTaskLink>> categoryLinks =
            contributors.stream()
                .map(ConfigOverviewContributor::getActionLinks)
                .filter(Objects::nonNull)
                .flatMap(contributorLinks -> StreamSupport.stream(contributorLinks.spliterator(), false))
                .collect(Collectors.groupingBy(CommonTaskLink::getCategory));

        for (ConfigOverviewCategory cat : ConfigOverviewCategory.values()) {
            final JSONObject category = new JSONObject();
            final JSONArray links = new JSONArray();
            // A category with no links gets an empty array rather than being left out.
            for (CommonTaskLink link : categoryLinks.getOrDefault(cat, Collections.emptyList())) {
                links.put(new JSONObject().put("text", link.getText()).put("url", link.getUrl()));
            }
            // The display name is the constant name with underscores turned into spaces, e.g. a
            // constant A_B becomes "A B".
            category.put("name", cat.name().replace("_", " "));
            category.put("links", links);
            categories.put(category);
        }

        return new JSONObject().put("categories", categories);
    }

    /**
     * Modules whose hook returns a null Optional, or an empty one, contribute nothing; the rest
     * follow the platform contributor in module-manager order.
     */
    private List<ConfigOverviewContributor> getContributors(GatewayContext context) {
        return Stream.concat(
            Stream.of(platformContributor),
            context.getModuleManager().getGatewayModules()
                .stream()
                .map(GatewayModule::getHook)
                .map(GatewayModuleHook::getConfigOverviewContributor)
                .filter(Objects::nonNull)
                .filter(Optional::isPresent)
                .map(Optional::get)
        ).collect(Collectors.toList());
    }

    /**
     * Each plugin lands in at most one list. Installed plugins go to installed, except ENTERPRISE
     * and TRANSMISSION, which need a license. Plugins that are not installed go to available,
     * except those same two, which are never offered there. For example, an uninstalled COMPUTE is
     * available, while an uninstalled ENTERPRISE appears in neither list. The response argument is
     * not used.
     */
    private JSONObject getEdgePlugins(RequestContext requestContext, HttpServletResponse response) throws JSONException {
        JSONObject plugins = new JSONObject();
        JSONArray installed = new JSONArray();
        JSONArray available = new JSONArray();

        final GatewayContext context = requestContext.getGatewayContext();
        Map<EdgePlugin, JSONObject> pluginMap = getPluginJsonMap(context);

        // Both arrays fill in the map's iteration order, so installed and available are each
        // ordered by EdgePlugin declaration.
        for (Map.Entry<EdgePlugin, JSONObject> entry : pluginMap.entrySet()) {
            EdgePlugin plugin = entry.getKey();
            if (isInstalled(plugin, context)) {
                if (
                    plugin == EdgePlugin.ENTERPRISE || plugin == EdgePlugin.TRANSMISSION
                    ? isLicensed(plugin, context) // only consider the Enterprise and MQTT plugins if we're licensed
                    : true
                ) {
                    installed.put(entry.getValue());
                }
            } else { // not installed
                if (plugin != EdgePlugin.ENTERPRISE && plugin != EdgePlugin.TRANSMISSION) {
                    available.put(entry.getValue());
                }
            }
        }
        plugins.put("installed", installed);
        plugins.put("available", available);
        return plugins;
    }

    /**
     * Installation depends only on the plugin's modules being present in the module manager, not
     * on activation or licensing.
     */
    private boolean isInstalled(@Nonnull EdgePlugin plugin, @Nonnull GatewayContext context) {
        return plugin.modulesAreInstalled(context.getModuleManager());
    }

    /**
     * Called only from getLicenseMode, and only while the gateway license is not activated. For a
     * plugin without modules the result is true only while the gateway is unactivated and demo
     * time is above zero; e.g. an unactivated gateway with 0 remaining gives false.
     */
    private boolean isActivated(@Nonnull EdgePlugin plugin, @Nonnull GatewayContext context) {
        // For plugins that require modules, "activated" means their modules are activated.
        if (plugin.requiresModules()) {
            return plugin.modulesAreActivated(context.getModuleManager());
        }

        // For plugins without modules, check to see if we're inside a demo period.
        LicenseManager licenseManager = context.getLicenseManager();
        // Remaining demo time is logged at debug level only when the gateway is not activated.
        if (!licenseManager.isActivated()) {
            log.debugf("Demo time remaining: %s", licenseManager.getDemoTimeRemaining());
        }
        return !licenseManager.isActivated() && licenseManager.getDemoTimeRemaining() > 0;
    }

    /**
     * Used both to gate installed ENTERPRISE and TRANSMISSION entries and, on an activated
     * gateway, to choose licensed versus unlicensed.
     */
    private boolean isLicensed(@Nonnull EdgePlugin plugin, @Nonnull GatewayContext context) {
        // Licensed either through the platform license or through the plugin's own modules.
        return plugin.hasPlatformLicense(context.getLicenseManager())
            || plugin.modulesAreLicensed(context.getLicenseManager());
    }

    /**
     * Maps two checks to one of four strings. On an unactivated gateway it returns trial if
     * isActivated holds (modules activated, or demo time left for module-free plugins) and expired
     * otherwise. On an activated gateway it returns licensed or unlicensed from isLicensed. E.g.
     * an activated gateway whose plugin is licensed only through its modules gives "licensed".
     */
    @Nonnull
    private String getLicenseMode(@Nonnull EdgePlugin plugin, @Nonnull GatewayContext context) {
        boolean activated = context.getLicenseManager().isActivated();
        if (!activated) {
            return isActivated(plugin, context) ? "trial" : "expired";
        } else {
            return isLicensed(plugin, context) ? "licensed" : "unlicensed";
        }
    }

    /**
     * Builds seven descriptors, each with a title, description, icon path, the shared install and
     * details links, a license mode computed at call time, and a fixed string id. Every descriptor
     * is built, and its license mode queried, even if getEdgePlugins later puts it in neither
     * list.
     */
    private Map<EdgePlugin, JSONObject> getPluginJsonMap(@Nonnull GatewayContext context) throws JSONException {
        // EnumMap keeps iteration order the same as the enum-definition order
        Map<EdgePlugin, JSONObject> pluginMap = new EnumMap<>(EdgePlugin.class);

        // Every plugin shares the same install link to the modules config page and the same
        // details link.
        final String installUrl = "/web/config/system.modules";
        final String detailsUrl = "https://links.vendor.example/website-edge";

        JSONObject panel = new JSONObject();
        panel.put("title", "Ignition Edge Panel");
        panel.put("description", "Create a standalone HMI at the edge of the network. HMIs run in either a web browser or a dedicated application. ");
        panel.put("icon_path", "/res/sys/img/config/IgnitionEdge-Panel_137.png");
        panel.put("install_url", installUrl);
        panel.put("details_url", detailsUrl);
        panel.put("license_mode", getLicenseMode(EdgePlugin.PANEL, context));
        // Ids are hard-coded strings "1" through "7", distinct per plugin and set independently of
        // enum order.
        panel.put("id", "1");
        pluginMap.put(EdgePlugin.PANEL, panel);

        JSONObject enterprise = new JSONObject();
        enterprise.put("title", "Enterprise");
        enterprise.put("description", "Ignition Edge Enterprise brings diagnostics, automatic backup and recovery, central licensing, and project and tag synchronization to your edge-of-network device.");
        enterprise.put("icon_path", "/res/sys/img/config/IgnitionEdge-EAM_137.png");
        enterprise.put("install_url", installUrl);
        enterprise.put("details_url", detailsUrl);
        enterprise.put("license_mode", getLicenseMode(EdgePlugin.ENTERPRISE, context));
        enterprise.put("id", "2");
        pluginMap.put(EdgePlugin.ENTERPRISE, enterprise);

        JSONObject transmission = new JSONObject();
        transmission.put("title", "MQTT");
        transmission.put("description", "Ignition Edge MQTT by Cirrus Link uses the highly efficient MQTT protocol to transmit data to any MQTT broker and supports the Sparkplug data-encoding specification.");
        transmission.put("icon_path", "/res/sys/img/config/plugin_icon-transmission.png");
        transmission.put("install_url", installUrl);
        transmission.put("details_url", detailsUrl);
        transmission.put("license_mode", getLicenseMode(EdgePlugin.TRANSMISSION, context));
        transmission.put("id", "3");
        pluginMap.put(EdgePlugin.TRANSMISSION, transmission);

        JSONObject compute = new JSONObject();
        compute.put("title", "Ignition Edge Compute");
        compute.put("description", "Remotely run scripts and create REST APIs for interfacing with third-party applications.  The plugin allows access to Gateway Event Scripts and WebDev Scripting Resources.");
        compute.put("icon_path", "/res/sys/img/config/IgnitionEdge-Compute_137.png");
        compute.put("install_url", installUrl);
        compute.put("details_url", detailsUrl);
        compute.put("license_mode", getLicenseMode(EdgePlugin.COMPUTE, context));
        compute.put("id", "4");
        pluginMap.put(EdgePlugin.COMPUTE, compute);

        JSONObject iiot = new JSONObject();
        iiot.put("title", "Ignition Edge IIoT");
        iiot.put("description", "Turn any device into an Edge Gateway that publishes data to a MQTT broker. The plugin allows access to the MQTT Transmission, Opto22 SNAP PAC driver, and the Emerson ROC driver modules (manual installation required). In addition, Ignition Edge IIoT exposes Edge\u2019s OPC UA server to external OPC UA clients.");
        iiot.put("icon_path", "/res/sys/img/config/IgnitionEdge-IIoT_137.png");
        iiot.put("install_url", installUrl);
        iiot.put("details_url", detailsUrl);
        iiot.put("license_mode", getLicenseMode(EdgePlugin.IIOT, context));
        iiot.put("id", "5");
        pluginMap.put(EdgePlugin.IIOT, iiot);

        JSONObject sync = new JSONObject();
        sync.put("title", "Ignition Edge Sync Services");
        sync.put("description", "Synchronize  data from the edge of the network to a central Ignition server. The plugin allows access to Sync Services, remote alarm pipelines, and remote tag providers.");
        sync.put("icon_path", "/res/sys/img/config/IgnitionEdge-SyncServices_137.png");
        sync.put("install_url", installUrl);
        sync.put("details_url", detailsUrl);
        sync.put("license_mode", getLicenseMode(EdgePlugin.SYNC, context));
        sync.put("id", "6");
        pluginMap.put(EdgePlugin.SYNC, sync);

        // ENTERPRISE and EAM use the same icon path.
        JSONObject eam = new JSONObject();
        eam.put("title", "Ignition Edge EAM");
        eam.put("description", "Bring diagnostics, automatic backup and recovery, central licensing, and project synchronization to your edge-of-network device. The plugin, allows this Edge Gateway to be an Agent in an EAM architecture.");
        eam.put("icon_path", "/res/sys/img/config/IgnitionEdge-EAM_137.png");
        eam.put("install_url", installUrl);
        eam.put("details_url", detailsUrl);
        eam.put("license_mode", getLicenseMode(EdgePlugin.EAM, context));
        eam.put("id", "7");
        pluginMap.put(EdgePlugin.EAM, eam);

        // Any EdgePlugin constant not put above has no entry, so getEdgePlugins never lists it.
        return pluginMap;
    }
}
