/*
 * Serves three read-only list endpoints that describe add-on products and modules. Each item
 * carries a license mode and an installed flag, both computed on every request from the gateway's
 * module manager and license manager. mount registers the routes. Each handler builds a fresh list
 * of PluginRecord values from fixed text plus these live lookups, and the route framework
 * serializes them with the shared Gson instance and filters them on the declared search fields.
 * The license mode is always one of four strings: "trial" or "expired" while the gateway itself is
 * not activated, and "licensed" or "not licensed" once it is.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.licensing.CirrusModule;
import com.garvozo.ignition.gateway.licensing.EdgeModule;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class EdgeRoutes {
    /**
     * Sent as its enum name through Gson. The product list tags its items PRODUCT and the cirrus
     * list tags its items MODULE. The single edge-module entry also uses PRODUCT.
     */
    private enum EdgeWidgetType {
        PRODUCT, MODULE
    }

    /**
     * One list item as the client receives it. Gson writes the component names as JSON keys, and
     * the searchFields strings in mount name these same components, so a rename must be made in
     * both places. iconUrl and navUrl may be null: products set only an icon and modules set only
     * a link. id fixes the display order.
     */
    private record PluginRecord(
        String name,
        String description,
        String vendor,
        EdgeWidgetType type,
        @Nullable String iconUrl,
        @Nullable String navUrl,
        String licenseMode,
        boolean installed,
        int id
    ) {}

    /**
     * Used only to write the remaining demo time at debug level from the two activation checks.
     */
    private final LoggerEx log = LoggerEx.newBuilder().build("gateway.Status.EdgeRoutes");

    /**
     * Default-configured Gson, built once and shared by all routes as the item serializer. Gson
     * instances are thread-safe, so concurrent requests can share it.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Registers three list routes. Each requires READ permission and is marked nocache, so the
     * license and install state is recomputed on every request instead of being served stale. The
     * edge-modules and cirrus-modules routes also set GSON::toJson as their renderer; the products
     * route sets only the item serializer.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/edge-products")
            .itemListHandler(this::getEdgeProducts)
            .searchFields("name", "description", "vendor", "type", "installed", "licenseMode")
            .itemSerializer(GSON)
            .requirePermission(PermissionType.READ)
            .nocache()
            .mount();

        routes.newRoute("/edge-modules")
            .itemListHandler(this::getEdgeModules)
            .searchFields("name", "description", "vendor", "type", "installed", "licenseMode")
            .itemSerializer(GSON)
            .renderer(GSON::toJson)
            .requirePermission(PermissionType.READ)
            .nocache()
            .mount();

        routes.newRoute("/cirrus-modules")
            .itemListHandler(this::getCirrusModules)
            .searchFields("name", "description", "vendor", "type", "installed", "licenseMode")
            .itemSerializer(GSON)
            .renderer(GSON::toJson)
            .requirePermission(PermissionType.READ)
            .nocache()
            .mount();
    }

    /**
     * Builds five product entries with ids 1 to 5. Each entry asks getLicenseMode and isInstalled
     * about its matching EdgePlugin constant, using the GatewayContext taken from this request.
     */
    private List<PluginRecord> getEdgeProducts(RequestContext req, HttpServletResponse res) {
        List<PluginRecord> productList = new ArrayList<>();
        GatewayContext context = req.getGatewayContext();

        productList.add(new PluginRecord(
            "Ignition Edge Panel",
            "Create a standalone HMI at the edge of the network. HMIs run in either a web browser or a dedicated application.",
            "Sample Vendor Co.",
            EdgeWidgetType.PRODUCT,
            "/res/sys/img/config/IgnitionEdge-Panel_137.png",
            null,
            getLicenseMode(EdgePlugin.PANEL, context),
            isInstalled(EdgePlugin.PANEL, context),
            1
        ));

        productList.add(new PluginRecord(
            "Ignition Edge Compute",
            "Remotely run scripts and create REST APIs for interfacing with third-party applications. The product allows access to Gateway Event Scripts and WebDev Scripting Resources.",
            "Sample Vendor Co.",
            EdgeWidgetType.PRODUCT,
            "/res/sys/img/config/IgnitionEdge-Compute_137.png",
            null,
            getLicenseMode(EdgePlugin.COMPUTE, context),
            isInstalled(EdgePlugin.COMPUTE, context),
            2
        ));

        productList.add(new PluginRecord(
            "Ignition Edge IIoT",
            "Turn any device into an Edge Gateway that publishes data to a MQTT broker. The product allows access to the MQTT Transmission module (manual installation required). In addition, Ignition Edge IIoT exposes Edge's OPC UA server to external OPC UA clients.",
            "Sample Vendor Co.",
            EdgeWidgetType.PRODUCT,
            "/res/sys/img/config/IgnitionEdge-IIoT_137.png",
            null,
            getLicenseMode(EdgePlugin.IIOT, context),
            isInstalled(EdgePlugin.IIOT, context),
            3
        ));

        productList.add(new PluginRecord(
            "Ignition Edge Sync Service",
            "Synchronize data from the edge of the network to a central Ignition server. The product allows access to Sync Services, remote alarm pipelines, and remote tag providers.",
            "Sample Vendor Co.",
            EdgeWidgetType.PRODUCT,
            "/res/sys/img/config/IgnitionEdge-SyncServices_137.png",
            null,
            getLicenseMode(EdgePlugin.SYNC, context),
            isInstalled(EdgePlugin.SYNC, context),
            4
        ));

        productList.add(new PluginRecord(
            "Ignition Edge EAM",
            "Bring diagnostics, automatic backup and recovery, central licensing, and project synchronization to your edge-of-network device. The product, allows this Edge Gateway to be an Agent in an EAM architecture.",
            "Sample Vendor Co.",
            EdgeWidgetType.PRODUCT,
            "/res/sys/img/config/IgnitionEdge-EAM_137.png",
            null,
            getLicenseMode(EdgePlugin.EAM, context),
            isInstalled(EdgePlugin.EAM, context),
            5
        ));

        // Orders the output by id, so the order clients see follows the ids and not the order of
        // the add calls.
        productList.sort(Comparator.comparing(PluginRecord::id));
        return productList;
    }

    /**
     * Returns a single entry, so it does no sorting. Its license mode comes from
     * getEdgeModulesLicenseMode rather than getLicenseMode.
     */
    private List<PluginRecord> getEdgeModules(RequestContext req, HttpServletResponse res) {
        List<PluginRecord> modules = new ArrayList<>();
        GatewayContext context = req.getGatewayContext();

        // Only a navigation link is supplied for this entry; its icon is left null.
        String detailsUrl = "https://links.vendor.example/website-edge";
        modules.add(new PluginRecord(
            "OPC COM DA Module for Ignition Edge",
            "Connect to classic OPC servers using COM or DCOM.",
            "Sample Vendor Co.",
            EdgeWidgetType.PRODUCT,
            null,
            detailsUrl,
            getEdgeModulesLicenseMode(EdgeModule.OPC_COM_DA, context),
            isEdgeModuleInstalled(EdgeModule.OPC_COM_DA, context),
            1
        ));

        return modules;
    }

    /**
     * Builds eight module entries with ids 1 to 8. The installed flag is read straight from each
     * CirrusModule constant through the module manager instead of through a helper, and the
     * license mode comes from getCirrusModulesLicenseMode.
     */
    private List<PluginRecord> getCirrusModules(RequestContext req, HttpServletResponse res) {
        List<PluginRecord> modules = new ArrayList<>();
        GatewayContext context = req.getGatewayContext();

        // MQTT Engine
        modules.add(new PluginRecord(
            "Cirrus Link MQTT Engine Module for Ignition Edge",
            "Bidirectionally communicate with edge-of-network devices securely via an MQTT Server.",
            "Cirrus Link Solutions LLC",
            EdgeWidgetType.MODULE,
            null,
            "https://links.vendor.example/cirrus-link-mqtt-software-for-iiot",
            getCirrusModulesLicenseMode(CirrusModule.MQTT_ENGINE, context),
            CirrusModule.MQTT_ENGINE.cirrusModulesAreInstalled(context.getModuleManager()),
            1
        ));

        // MQTT Distributor
        modules.add(new PluginRecord(
            "Cirrus Link MQTT Distributor Module for Ignition Edge",
            "Adds an MQTT server to connect, publish, and subscribe to device data. The Distributor Module has a limit of two native driver device connections and two external OPC UA connections, and a limit of 50 simultaneously connected clients.",
            "Cirrus Link Solutions LLC",
            EdgeWidgetType.MODULE,
            null,
            "https://links.vendor.example/cirrus-link-mqtt-broker",
            getCirrusModulesLicenseMode(CirrusModule.MQTT_DISTRIBUTOR, context),
            CirrusModule.MQTT_DISTRIBUTOR.cirrusModulesAreInstalled(context.getModuleManager()),
            2
        ));

        // MQTT Transmission
        modules.add(new PluginRecord(
            "Cirrus Link MQTT Transmission Module for Ignition Edge",
            "Provides a tag to MQTT bridge enabling connectivity into MQTT infrastructure.",
            "Cirrus Link Solutions LLC",
            EdgeWidgetType.MODULE,
            null,
            "https://links.vendor.example/cirrus-link-mqtt-software-for-iiot",
            getCirrusModulesLicenseMode(CirrusModule.MQTT_TRANSMISSION, context),
            CirrusModule.MQTT_TRANSMISSION.cirrusModulesAreInstalled(context.getModuleManager()),
            3
        ));

        // AWS Engine for SiteWise
        modules.add(new PluginRecord(
            "Cirrus Link AWS Engine for SiteWise Module for Ignition Edge",
            "Interface with AWS IoT SiteWise service to automatically discover assets and create tags.",
            "Cirrus Link Solutions LLC",
            EdgeWidgetType.MODULE,
            null,
            "https://links.vendor.example/cirrus-link-aws-cloud",
            getCirrusModulesLicenseMode(CirrusModule.AWS_ENGINE, context),
            CirrusModule.AWS_ENGINE.cirrusModulesAreInstalled(context.getModuleManager()),
            4
        ));

        // AWS Injector
        modules.add(new PluginRecord(
            "Cirrus Link AWS Injector Module for Ignition Edge",
            "Send Ignition tag data into the Amazon Web Services (AWS) cloud.",
            "Cirrus Link Solutions LLC",
            EdgeWidgetType.MODULE,
            null,
            "https://links.vendor.example/cirrus-link-aws-cloud",
            getCirrusModulesLicenseMode(CirrusModule.AWS_INJECTOR, context),
            CirrusModule.AWS_INJECTOR.cirrusModulesAreInstalled(context.getModuleManager()),
            5
        ));

        // Azure Injector
        modules.add(new PluginRecord(
            "Cirrus Link Azure Injector Module for Ignition Edge",
            "Send Ignition tag data into the Azure IoT Hub.",
            "Cirrus Link Solutions LLC",
            EdgeWidgetType.MODULE,
            null,
            "https://links.vendor.example/cirrus-link-azure-injector",
            getCirrusModulesLicenseMode(CirrusModule.AZURE_INJECTOR, context),
            CirrusModule.AZURE_INJECTOR.cirrusModulesAreInstalled(context.getModuleManager()),
            6
        ));

        // IBM Cloud Injector
        modules.add(new PluginRecord(
            "Cirrus Link IBM Cloud Injector Module for Ignition Edge",
            "Send Ignition tag data into IBM Cloud.",
            "Cirrus Link Solutions LLC",
            EdgeWidgetType.MODULE,
            null,
            "https://links.vendor.example/cirrus-link-ibm-cloud",
            getCirrusModulesLicenseMode(CirrusModule.IBM_CLOUD_INJECTOR, context),
            CirrusModule.IBM_CLOUD_INJECTOR.cirrusModulesAreInstalled(context.getModuleManager()),
            7
        ));

        // Google Cloud Platform Injector
        modules.add(new PluginRecord(
            "Cirrus Link Google Cloud Platform Injector Module for Ignition Edge",
            "Send Ignition tag data into the Google Cloud Platform.",
            "Cirrus Link Solutions LLC",
            EdgeWidgetType.MODULE,
            null,
            "https://links.vendor.example/cirrus-link-google-cloud-platform",
            getCirrusModulesLicenseMode(CirrusModule.GCP_INJECTOR, context),
            CirrusModule.GCP_INJECTOR.cirrusModulesAreInstalled(context.getModuleManager()),
            8
        ));

        // Sorts by id so the response order stays tied to the ids if entries are reordered or
        // added.
        modules.sort(Comparator.comparing(PluginRecord::id));
        return modules;
    }

    /**
     * Delegates the installed check to the plugin, passing it the module manager.
     */
    private boolean isInstalled(@NonNull EdgePlugin plugin, @NonNull GatewayContext context) {
        return plugin.modulesAreInstalled(context.getModuleManager());
    }

    private boolean isEdgeModuleInstalled(@NonNull EdgeModule module, @NonNull GatewayContext context) {
        return module.modulesAreInstalled(context.getModuleManager());
    }

    /**
     * Takes one of two paths. If the plugin requires modules, the answer is whether those modules
     * are activated. Otherwise it falls back to the gateway-wide trial: true only while the
     * gateway is unactivated and demo time remains above zero. For example, an unactivated gateway
     * with 0 demo time left gives false, which getLicenseMode reports as "expired".
     */
    private boolean isActivated(@NonNull EdgePlugin plugin, @NonNull GatewayContext context) {
        if (plugin.requiresModules()) {
            return plugin.modulesAreActivated(context.getModuleManager());
        } else {
            LicenseManager licenseManager = context.getLicenseManager();
            if (!licenseManager.isActivated()) {
                // The remaining demo time is logged only while the gateway is unactivated, which
                // is the only case where the result depends on it.
                log.debugf("Demo time remaining: %s", licenseManager.getDemoTimeRemaining());
            }
            return !licenseManager.isActivated() && licenseManager.getDemoTimeRemaining() > 0;
        }
    }

    /**
     * An item counts as licensed through either a platform license or its own module licenses.
     * Short-circuit evaluation skips the module check once the platform license matches.
     */
    private boolean isLicensed(@NonNull EdgePlugin plugin, @NonNull GatewayContext context) {
        return plugin.hasPlatformLicense(context.getLicenseManager()) || plugin.modulesAreLicensed(context.getLicenseManager());
    }

    private boolean isEdgeModuleLicensed(@NonNull EdgeModule module, @NonNull GatewayContext context) {
        return module.modulesAreLicensed(context.getLicenseManager());
    }

    /**
     * The gateway-wide activation flag decides which pair of strings can be returned. For example,
     * an unactivated gateway, a plugin with no required modules and positive demo time gives
     * "trial". An activated gateway where the plugin has neither a platform license nor a module
     * license gives "not licensed".
     */
    private @NonNull String getLicenseMode(@NonNull EdgePlugin plugin, @NonNull GatewayContext context) {
        boolean activated = context.getLicenseManager().isActivated();
        if (!activated) {
            return isActivated(plugin, context) ? "trial" : "expired";
        } else {
            return isLicensed(plugin, context) ? "licensed" : "not licensed";
        }
    }

    /**
     * While the gateway is unactivated, this chooses "trial" or "expired" by whether the module is
     * installed. Once the gateway is activated, it chooses by the module's own license.
     */
    private @NonNull String getEdgeModulesLicenseMode(@NonNull EdgeModule module, @NonNull GatewayContext context) {
        boolean activated = context.getLicenseManager().isActivated();
        if (!activated) {
            return isEdgeModuleInstalled(module, context) ? "trial" : "expired";
        } else {
            return isEdgeModuleLicensed(module, context) ? "licensed" : "not licensed";
        }
    }

    /**
     * Follows the same two-branch scheme as getLicenseMode, but uses the CirrusModule checks. Here
     * "licensed" depends only on module licenses, with no platform-license check.
     */
    private @NonNull String getCirrusModulesLicenseMode(@NonNull CirrusModule module, @NonNull GatewayContext context) {
        boolean activated = context.getLicenseManager().isActivated();
        if (!activated) {
            return isCirrusModuleActivated(module, context) ? "trial" : "expired";
        } else {
            return isCirrusModuleLicensed(module, context) ? "licensed" : "not licensed";
        }
    }

    /**
     * Same decision as isActivated, applied to a CirrusModule: module activation when modules are
     * required, otherwise unactivated gateway with demo time above zero.
     */
    private boolean isCirrusModuleActivated(@NonNull CirrusModule module, @NonNull GatewayContext context) {
        if (module.requiresModules()) {
            return module.modulesAreActivated(context.getModuleManager());
        } else {
            LicenseManager licenseManager = context.getLicenseManager();
            if (!licenseManager.isActivated()) {
                log.debugf("Demo time remaining: %s", licenseManager.getDemoTimeRemaining());
            }
            return !licenseManager.isActivated() && licenseManager.getDemoTimeRemaining() > 0;
        }
    }

    /**
     * Licensed only when the license manager reports the module's own licenses.
     */
    private boolean isCirrusModuleLicensed(@NonNull CirrusModule module, @NonNull GatewayContext context) {
        return module.modulesAreLicensed(context.getLicenseManager());
    }
}
