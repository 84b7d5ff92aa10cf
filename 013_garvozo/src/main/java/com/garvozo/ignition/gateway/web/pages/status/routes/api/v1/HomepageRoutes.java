/*
 * Serves "/homepage-downloads" as JSON to callers with ACCESS permission, telling the homepage
 * which of three download links to enable based on licensing, edition and installed modules.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.licensing.LicenseUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.model.ModuleState;

import jakarta.servlet.http.HttpServletResponse;

public class HomepageRoutes {

    private static final Gson GSON = new Gson();

    public HomepageRoutes(){}

    public void mount(RouteGroup routes) {
        routes
            .newRoute("/homepage-downloads")
            .handler(this::getHomePageRecord)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.ACCESS)
            .mount();
    }

    /**
     * Every flag starts false and is only ever switched on. Designer needs a licensed designer,
     * Vision needs the vision module and a non-Maker edition, and Workstation needs the
     * perspective module and a non-Maker edition.
     */
    private HomePageRecord getHomePageRecord(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        ModuleManager moduleManager = context.getModuleManager();
        boolean isMaker;

        String perspectiveModuleId = "com.garvozo.perspective";
        String visionModuleId = "com.garvozo.vision";
        GatewayModule pMod, vMod;

        // disable downloads by default,
        // and set enabled according to license and enabled state.
        boolean canDownloadDesigner = false;
        boolean canDownloadWorkstation = false;
        boolean canDownloadVision = false;

        isMaker = PlatformEdition.isMaker(); // get current edition
        // Enabled whenever LicenseUtil does not report the designer as unlicensed, regardless of
        // edition.
        if (LicenseUtil.isDesignerUnlicensed(context) == false){ // if the gateway is licensed enable designer download.
            canDownloadDesigner = true;
        }

        // A null module means the module is not installed, which leaves the Vision link off.
        vMod = moduleManager.getModule(visionModuleId); // if vision is installed
        if (vMod != null) {
            if (!isMaker){
                canDownloadVision = true; // enable download link
            }
        }

        pMod = moduleManager.getModule(perspectiveModuleId); // if perspective is installed
        if (pMod != null) {
            // On Edge, a perspective module that is installed but not ACTIVE keeps Workstation
            // off. For example, Edge with perspective in any other state returns false, while
            // Standard with perspective installed returns true.
            if (PlatformEdition.isEdge() && !pMod.getState().equals(ModuleState.ACTIVE)) {
                // don't change state if on edge and perspective is inactive
            } else {
                if (!isMaker) {
                    canDownloadWorkstation = true;
                }
            }
        }

        return new HomePageRecord(canDownloadDesigner, canDownloadWorkstation, canDownloadVision);
    }

    /**
     * Component names become the JSON keys the homepage reads.
     */
    private record HomePageRecord(
        boolean canDownloadDesigner, boolean canDownloadWorkstation, boolean canDownloadVision
    ) {}
}
