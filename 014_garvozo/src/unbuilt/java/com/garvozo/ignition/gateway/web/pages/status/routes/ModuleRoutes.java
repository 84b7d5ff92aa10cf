/*
 * Serves a JSON status snapshot of the gateway's modules at the /modules route, limited to the
 * status section and set up with a five-second cache. The handler first builds a map from module
 * id to vendor name using the certificate categories. It then walks the module manager's list,
 * converts each non-null module with toJson, and stores the results under loadedModules, keyed by
 * module id. Quarantined modules are listed separately under quarantinedModules. Within a module
 * entry, the state, fault and license keys appear only when the matching data is present, so
 * clients must treat those keys as optional.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseRestriction;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.web.components.ModuleCertCategory;
import com.garvozo.ignition.gateway.web.components.ModuleCertModel;
import com.garvozo.ignition.gateway.web.components.react.ExceptionData;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleRoutes {

    private final LoggerEx log = LoggerEx.newBuilder().build("gateway.Status.ModulesRoutes");

    /**
     * Because of the five-second cache setting, repeated requests inside that window may see the
     * same snapshot, so the module states shown can lag behind the real ones by that much.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/modules")
            .handler(this::getModuleStatus)
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .cache(5, TimeUnit.SECONDS)
            .mount();
    }

    private JSONObject getModuleStatus(RequestContext request, HttpServletResponse response)
        throws JSONException, IOException {

        JSONObject json = new JSONObject();

        JSONObject jsonModules = new JSONObject();
        ModuleCertModel catModel = new ModuleCertModel();
        // The model's object is cast without a check, so a list holding some other element type
        // would only fail later, when it is iterated.
        @SuppressWarnings("unchecked")
        List<ModuleCertCategory> categories = (List<ModuleCertCategory>) catModel.getObject();

        // If a module id appears under more than one category, the last category seen wins,
        // because put overwrites the earlier value.
        Map<String, String> vendorMap = new HashMap<>();
        categories.forEach((category) -> {
            List<String> moduleIds = category.getModuleIds();
            moduleIds.forEach((moduleId) -> {
                vendorMap.put(moduleId, category.commonName);
            });
        });

        for (GatewayModule module : IgnitionGateway.get().getModuleManager().getModules()) {
            // A null entry is logged and skipped, so one bad entry does not abort the whole
            // response.
            if (module != null) {
                jsonModules.put(module.getInfo().getId(), toJson(module, vendorMap));
            } else {
                log.debug("Null value found in modules list");
            }
        }
        json.put("loadedModules", jsonModules);
        json.put("quarantinedModules", getQuarantineList());
        return json;
    }

    /**
     * Each entry's reason text is asked of the module manager per module, and entries appear in
     * the collection's iteration order.
     */
    private JSONArray getQuarantineList() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        ModuleManagerImpl moduleManager = IgnitionGateway.get().getModuleManager();
        Collection<ModuleInfo> quarantinedModules = moduleManager.getQuarantinedModules();
        for (ModuleInfo quarantinedModule : quarantinedModules) {
            JSONObject json = new JSONObject();
            json.put("name", quarantinedModule.getName());
            json.put("version", quarantinedModule.getVersion());
            json.put("reason", moduleManager.getQuarantineReasonString(quarantinedModule));
            jsonArray.put(json);
        }
        return jsonArray;
    }

    /**
     * Returns an empty object, after logging a warning, when the module has no info. vendorName is
     * left out when the id is not in vendorMap, because org.json's put with a null value removes
     * the key instead of storing it.
     */
    private JSONObject toJson(@Nonnull GatewayModule module, Map<String, String> vendorMap)
        throws JSONException {
        ModuleInfo info = module.getInfo();
        JSONObject json = new JSONObject();
        if (info != null) {
            json.put("id", info.getId())
                .put("name", info.getName())
                .put("version", info.getVersion())
                .put("description", info.getDescription())
                .put("vendorId", info.getVendorId())
                .put("vendorName", vendorMap.get(info.getId()));
            ModuleState state = module.getState();
            // A null state is reported as FAULTED. The fault block below tests the real state, not
            // the reported string, so such a module gets no faultCause, exception or faultTime
            // keys.
            if (state != null) {
                json.put("state", state.toString());
            } else {
                log.warnf("Module %s has null ModuleState", info.getName());
                json.put("state", "FAULTED");
            }

            if (ModuleState.FAULTED.equals(state)) {
                Throwable e = module.getFaultReason();
                // When no throwable is recorded, a plain string stands in, so clients must accept
                // either a string or an ExceptionData object under exception.
                json.put("faultCause", module.getFaultCause())
                    .put("exception", e == null ? "Unknown Exception" : new ExceptionData(e))
                    .put("faultTime", module.getStateTimestamp(ModuleState.FAULTED));
            }
            LicenseState licenseState = info.getLicenseState();
            // startupTime is sent only when a license state exists, even though it comes from the
            // RUNNING timestamp and not from the license.
            if (licenseState != null) {
                json.put("startupTime", module.getStateTimestamp(ModuleState.RUNNING))
                    .put("licenseState", licenseState.getLicenseMode());
                LicenseDetails moduleLicense = licenseState.getModuleLicense();
                if (moduleLicense != null) {
                    List<LicenseRestriction> details = moduleLicense.getLicenseDetails();
                    // An empty detail list leaves out the restrictions key entirely. Restrictions
                    // are keyed by name, so a repeated name keeps its last value.
                    if (!details.isEmpty()) {
                        JSONObject restrictions = new JSONObject();
                        for (LicenseRestriction restriction : details) {
                            restrictions.put(restriction.getRestrictionName(), restriction.getRestrictionValue());
                        }
                        json.put("restrictions", restrictions);
                    }
                }
            } else {
                log.warnf("Module %s has null license state", info.getName());
            }
        } else {
            log.warn("Gateway module has null info");
        }

        return json;
    }

}
