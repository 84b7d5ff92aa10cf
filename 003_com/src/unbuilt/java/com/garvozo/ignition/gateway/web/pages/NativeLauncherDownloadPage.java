/*
 * Authenticated download page for one native launcher type. The constructor builds a breadcrumb
 * naming the launcher, a trial bar linked to Home, and the ncldownload React bundle. renderHead
 * hands the chosen type to that bundle as a global __type object. Access requires the home page
 * permissions from the gateway's system properties, and the page reports itself under Home.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.components.TrialBar;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumb;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumbModel;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;

import org.apache.wicket.Application;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;

public class NativeLauncherDownloadPage extends AuthenticatedPage {

    /**
     * Each constant pairs the label shown to users with the file base name passed to the page
     * script; the lowercased constant name is sent as well.
     */
    protected enum LauncherType {
        Designer("Designer Launcher", "designerlauncher"),
        Client("Vision Client Launcher", "visionclientlauncher"),
        Workstation("Perspective Workstation", "workstation");

        private final String displayName;
        private final String fileName;

        LauncherType(String displayName, String fileName) {
            this.displayName = displayName;
            this.fileName = fileName;
        }

        public String displayName() {
            return displayName;
        }

        public String fileName() {
            return fileName;
        }

    }

    private final LauncherType thisType;

    public NativeLauncherDownloadPage(LauncherType type) {
        thisType = type;
        GatewayBreadCrumbModel breadCrumbModel = new GatewayBreadCrumbModel();
        // Example: Client gives the crumb text "Vision Client Launcher Download".
        breadCrumbModel.addLink(String.format("%s Download", type.displayName));
        GatewayBreadCrumb breadCrumbBar = new GatewayBreadCrumb(getNavLocation(), breadCrumbModel, false);
        add(breadCrumbBar);

        add(new TrialBar("demo", NavLocation.Home));

        add(new ReactComponent("react-container", "/res/sys/js/ncldownload/ncldownload.js", "ncldownload"));
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        // Calls the base page's head rendering first so its header items are still contributed.
        super.renderHead(response);

        // Exposes the launcher type to the page script as a global
        final String script = String.format(
            "__type = {name: \"%s\", displayName: \"%s\", fileName: \"%s\"};",
            thisType.name().toLowerCase(),
            thisType.displayName,
            thisType.fileName);
        // Example: Workstation yields __type = {name: "workstation", displayName: "Perspective
        // Workstation", fileName: "workstation"}; the values are inserted as they are, inside
        // double quotes.
        response.render(JavaScriptHeaderItem.forScript(script, null));
    }

    @Override
    protected NavLocation getNavLocation() {
        return NavLocation.Home;
    }

    @Override
    protected PermissionsConfig getRequiredPermissions() {
        // Permissions are read from the live system properties on each call, so a changed setting
        // applies without rebuilding the page.
        GatewayContext gatewayContext = ((IgnitionWebApp) Application.get())
            .getContext();

        SystemPropertiesRecord systemPropertiesRecord = gatewayContext.getSystemProperties();

        return systemPropertiesRecord.getHomePagePermissions();
    }
}
