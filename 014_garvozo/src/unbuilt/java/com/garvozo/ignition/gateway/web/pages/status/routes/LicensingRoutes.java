/*
 * Serves the trial timer and license information as JSON, and lets an expired trial be reset.
 * Route handlers build plain holder objects (TrialStatus, AllLicenses, LicensesResponse) from the
 * gateway's license and module managers. A renderer then turns them into JSON through one of two
 * Gson instances. gson, with serializers for license details and the effective license, backs
 * /trial and /licenses; legacyGson, with the older License and LicenseDetails serializers, backs
 * only /license. The serializers look up module names and major versions while rendering, so the
 * output depends on which modules are installed at request time.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.licensing.DemoCountdownState;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseRestriction;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.licensing.EffectiveLicense;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategy;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LicensingRoutes {

    /**
     * Read only by LicenseDetailRenderer, through the enclosing instance.
     */
    private final GatewayContext context;
    private final Gson gson;

    @Deprecated
    private final Gson legacyGson;

    public LicensingRoutes(GatewayContext context) {
        // The hierarchy adapter applies LicenseDetailRenderer2 to LicenseDetails and its subtypes.
        // The EffectiveLicense adapter matches that exact type, which is how
        // LicensesResponse.effective is declared.
        gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(LicenseDetails.class, new LicenseDetailRenderer2())
            .registerTypeAdapter(EffectiveLicense.class, new EffectiveLicenseRenderer())
            .setPrettyPrinting()
            .create();

        // A separate instance keeps the /license layout for LicenseDetails apart from the one used
        // by /licenses.
        legacyGson = new GsonBuilder()
            .registerTypeHierarchyAdapter(License.class, new LicenseRenderer())
            .registerTypeHierarchyAdapter(LicenseDetails.class, new LicenseDetailRenderer())
            .setPrettyPrinting()
            .create();

        this.context = context;
    }
    
    public void mount(RouteGroup routes) {

        // Read-only trial status, cached for one second; unlike the other three routes it has no
        // restrict call.
        routes.newRoute("/trial")
                .handler((req, res) -> new TrialStatus(req.getGatewayContext(), res))
                .renderer(gson::toJson)
                .type("application/json")
                .cache(1, TimeUnit.SECONDS)
                .mount();

        // Restricted to the config section; the response is the refreshed TrialStatus, or 403
        // while trial time remains.
        routes.newRoute("/trial")
                .method(HttpMethod.PUT)
                .handler(this::resetTrial)
                .renderer(gson::toJson)
                .type("application/json")
                .restrict(WicketAccessControl.CONFIG_SECTION)
                .mount();

        // Rendered with legacyGson, so License and LicenseDetails go through LicenseRenderer and
        // LicenseDetailRenderer.
        routes.newRoute("/license")
                .handler(AllLicenses::new)
                .type("application/json")
                .renderer(legacyGson::toJson)
                .restrict(WicketAccessControl.CONFIG_SECTION)
                .mount();


        routes.newRoute("/licenses")
                .handler(LicensesResponse::new)
                .type("application/json")
                .renderer(gson::toJson)
                .nocache()
                .restrict(WicketAccessControl.CONFIG_SECTION)
                .mount();
    }


    /**
     * A reset is attempted only once demo time is zero or less; otherwise the method sends 403 and
     * returns null, because the error has already been written.
     */
    private TrialStatus resetTrial(RequestContext request, HttpServletResponse response) throws IOException {
        final GatewayContext context = request.getGatewayContext();
        LicenseManager licMgr = context.getLicenseManager();
        if (licMgr.getDemoTimeRemaining() <= 0) {
            try {
                //noinspection JavaReflectionMemberAccess
                Method reset = licMgr.getClass().getMethod("resetTrial");
                reset.invoke(licMgr);
            } catch (Exception ex) {
                // Any failure, including one thrown inside resetTrial, is only logged, and the
                // current trial state is still returned.
                Logger.getLogger(StatusRoutes.class).error("Unable to reset trial.", ex);
            }
            return new TrialStatus(context, response);
        }
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return null;
    }

    @Deprecated
    private static class AllLicenses {

        /**
         * Gson writes these fields by name; primary is null when there is no primary license.
         */
        License primary;
        List<License> secondary;

        AllLicenses(RequestContext request, HttpServletResponse response) {
            response.addHeader("Cache-Control", "no-cache");
            // The cast needs the license manager to be a LicenseManagerImpl, or it throws
            // ClassCastException; LicensesResponse makes the same cast.
            LicenseManagerImpl mgr = (LicenseManagerImpl) request.getGatewayContext().getLicenseManager();
            primary = mgr.getHardwareActivation().getPrimaryLicense().orElse(null);
            secondary = mgr.getHardwareActivation().getSecondaryLicenses();
        }
    }

    private static class LicensesResponse {

        /**
         * hardware comes from hardware activation, embedded holds at most the one license from
         * getHaspActivation, leased carries each lease's status, effective is rendered by
         * EffectiveLicenseRenderer, and busy mirrors isNotifying.
         */
        List<LicenseGson> hardware;
        List<LicenseGson> embedded;
        List<LeasedLicenseGson> leased;
        EffectiveLicense effective;
        boolean busy;

        LicensesResponse(RequestContext request, HttpServletResponse response) {
            LicenseManagerImpl mgr = (LicenseManagerImpl) request.getGatewayContext().getLicenseManager();
            hardware = mgr.getHardwareActivation().getLicenses().stream()
                           .map(this::licenseToGson)
                           .collect(Collectors.toList());

            leased = mgr.getLeasedActivation().getLeasedLicenseStates().stream()
                           .map(this::leaseInfoToGson)
                           .collect(Collectors.toList());

            embedded = new ArrayList<>();
            mgr.getHaspActivation().getLicense().ifPresent(license ->
                embedded.add(licenseToGson(license))
            );

            effective = mgr.getEffectiveLicense();

            busy = mgr.isNotifying();

        }

        /**
         * Flattens a License into its key and a single items list, with platform details first and
         * module details after, skipping whichever is null; a platform license with two modules
         * yields three items.
         */
        private LicenseGson licenseToGson(License license) {
            List<LicenseDetails> items = new ArrayList<>();
            LicenseDetails platformLicense = license.getPlatformLicense();
            if (platformLicense != null) {
                items.add(platformLicense);
            }
            List<LicenseDetails> moduleLicenses = license.getModuleLicenses();
            if (moduleLicenses != null) {
                items.addAll(moduleLicenses);
            }
            LicenseGson licenseGson = new LicenseGson();
            licenseGson.key = license.getCDKey().toString();
            licenseGson.items = items;
            return licenseGson;
        }

        private LeasedLicenseGson leaseInfoToGson(LeasedActivationStrategy.LicenseLeaseState leaseState) {
            LeasedLicenseGson licenseGson = new LeasedLicenseGson();

            licenseGson.key = leaseState.getLicenseKey();
            // The details are copied into a new list rather than keeping the lease state's own
            // collection.
            licenseGson.items = new ArrayList<>(leaseState.getDetails());
            licenseGson.status = new LeaseStatus(leaseState);

            return licenseGson;
        }

        static class LicenseGson {

            String key;
            List<LicenseDetails> items;
        }

        static class LeasedLicenseGson extends LicenseGson {

            LeaseStatus status;

        }

        /**
         * Dates are sent as epoch milliseconds; absent values stay null, and Gson leaves them out
         * because serializeNulls is not set.
         */
        static class LeaseStatus {

            LeasedActivationStrategy.LicenseLeaseState.Status lease;
            Long exp;
            String problem;
            Long retry;

            LeaseStatus(LeasedActivationStrategy.LicenseLeaseState state) {
                lease = state.getStatus();
                exp = state.getExp().map(Date::getTime).orElse(null);
                retry = state.getNextCheck().map(Date::getTime).orElse(null);
                problem = state.getProblem().orElse(null);
            }
        }
    }

    private static class EffectiveLicenseRenderer implements JsonSerializer<EffectiveLicense> {

        @Override
        public JsonElement serialize(EffectiveLicense effectiveLicense, Type type, JsonSerializationContext serializationContext) {

            JsonObject object = new JsonObject();

            object.addProperty("lastUpdated", effectiveLicense.getLicenseUpdatedDate().getMillis());

            if (effectiveLicense.isActivated()) {
                LicensesResponse.LicenseGson license = new LicensesResponse.LicenseGson();
                // Without platform details the edition falls back to STANDARD, which gives the
                // plain "Ignition" key.
                PlatformEdition edition = effectiveLicense.getLicenseDetailCollection().getPlatformDetails()
                                              .map(details -> PlatformEdition.from(details.getLicenseDetail("edition")))
                                              .orElse(PlatformEdition.STANDARD);

                if (edition == PlatformEdition.MAKER) {
                    license.key = "Ignition Maker Edition";
                } else if (edition == PlatformEdition.EDGE) {
                    license.key = "Ignition Edge";
                } else {
                    license.key = "Ignition";
                }

                // Only module licenses in the Activated state are kept, sorted by module ID so
                // their order is stable across requests.
                license.items = effectiveLicense.getLicenseStateMap().values().stream()
                                    .filter(state -> state.getLicenseMode() == LicenseMode.Activated)
                                    .sorted(Comparator.comparing(state -> state.getModuleLicense().getModuleId()))
                                    .map(LicenseState::getModuleLicense)
                                    .collect(Collectors.toList());

                // Serialized through the context, so each LicenseDetails item is rendered by
                // LicenseDetailRenderer2.
                object.add("license", serializationContext.serialize(license));
            }

            // problem is added whenever an invalid-platform exception is present, even when the
            // license is not activated.
            effectiveLicense.getPlatformLicenseInvalidException().ifPresent(problem ->
                object.addProperty("problem", problem.getMessage())
            );

            return object;
        }
    }

    private static class LicenseDetailRenderer2 implements JsonSerializer<LicenseDetails> {

        @Override
        public JsonElement serialize(LicenseDetails licenseDetails, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();

            // name holds the raw module ID; title is added only when a name resolves, so it is
            // absent for modules that are not installed.
            obj.addProperty("name", licenseDetails.getModuleId());

            String title = getModuleName(licenseDetails.getModuleId());
            if (title != null) {
                obj.addProperty("title", title);
            }

            int version = licenseDetails.getVersion();
            // A version of Integer.MAX_VALUE is replaced by the installed module's major version,
            // or by the platform's major version for an empty module ID; if the module is not
            // installed, MAX_VALUE is kept.
            if (version == Integer.MAX_VALUE) {
                version = getModuleVersion(licenseDetails.getModuleId(), version);
            }
            // Written as a string, unlike the numeric version in the legacy renderer.
            obj.addProperty("version", "" + version);

            JsonObject details = new JsonObject();

            // Each restriction becomes one property; a repeated restriction name keeps its last
            // value.
            licenseDetails.getLicenseDetails().forEach(detail ->
                details.addProperty(detail.getRestrictionName(), detail.getRestrictionValue())
            );

            obj.add("details", details);

            return obj;
        }

        private static String getModuleName(String moduleId) {
            // An empty module ID is treated as the platform itself.
            if ("".equals(moduleId)) {
                return "Ignition Platform";
            }

            GatewayContext context = IgnitionGateway.get();

            return Optional.ofNullable(context.getModuleManager().getModule(moduleId))
                .map(GatewayModule::getInfo)
                .map(ModuleInfo::getName)
                .orElse(null);
        }

        /**
         * orElse comes back unchanged when the module, its info or its version is missing.
         */
        private static int getModuleVersion(String moduleId, int orElse) {
            if ("".equals(moduleId)) {
                return BundleUtil.get().getPlatformVersion().getMajor();
            }

            GatewayContext context = IgnitionGateway.get();

            return Optional.ofNullable(context.getModuleManager().getModule(moduleId))
                .map(GatewayModule::getInfo)
                .map(ModuleInfo::getVersion)
                .map(Version::getMajor)
                .orElse(orElse);
        }
    }

    @Deprecated
    private class LicenseRenderer implements JsonSerializer<License> {

        @Override
        public JsonElement serialize(License license, Type typeOfSrc, JsonSerializationContext context) {

            JsonObject ret = new JsonObject();

            ret.addProperty("key", license.getCDKey().toString());

            if (license.getPlatformLicense() != null) {
                ret.add("platform", context.serialize(license.getPlatformLicense()));
            }

            JsonArray array = new JsonArray();

            license.getModuleLicenses().stream().forEach(m -> array.add(context.serialize(m)));

            ret.add("modules", array);

            return ret;
        }
    }

    @Deprecated
    private class LicenseDetailRenderer implements JsonSerializer<LicenseDetails> {

        @Override
        public JsonElement serialize(LicenseDetails details, Type typeOfSrc, JsonSerializationContext context) {

            // Uses the outer instance's context, which is why this renderer is an inner class
            // rather than a static one.
            ModuleManager moduleManager = LicensingRoutes.this.context.getModuleManager();

            JsonObject obj = new JsonObject();
            // version stays numeric here. module-id is added only for non-platform details, and
            // module-name only when that module is installed.
            obj.addProperty("version", details.getVersion());

            if (!details.isPlatformDetails()) {
                String moduleId = details.getModuleId();
                obj.addProperty("module-id", moduleId);
                GatewayModule module = moduleManager.getModule(moduleId);
                if (module != null) {
                    obj.addProperty("module-name", module.getInfo().getName());
                }
            }

            List<LicenseRestriction> licenseDetails = details.getLicenseDetails();
            // details is left out entirely when the restriction list is null or empty.
            if (licenseDetails != null && licenseDetails.size() > 0) {
                JsonObject detailsJson = new JsonObject();
                for (LicenseRestriction r : licenseDetails) {
                    detailsJson.addProperty(r.getRestrictionName(), r.getRestrictionValue());
                }
                obj.add("details", detailsJson);
            }
            return obj;
        }
    }

    private static class TrialStatus {
        private DemoCountdownState trialState;
        private int remainingSeconds;
        private String remainingDisplay;
        private boolean expired;
        private boolean emergency;
        private String emergencyTimeLeft = "";

        TrialStatus(GatewayContext context, HttpServletResponse response) {
            LicenseManager mgr = context.getLicenseManager();
            trialState = context.getModuleManager().getDemoCountdownState();
            remainingSeconds = mgr.getDemoTimeRemaining();
            // Splits the remaining seconds for the i18n timer text: 3725 gives hours 1, minutes 2
            // and seconds 5.
            int hours = (remainingSeconds / 60) / 60;
            int minutes = (remainingSeconds / 60) % 60;
            int seconds = (remainingSeconds % 60);
            remainingDisplay = BundleUtil.i18n("BasePage.Trial.Timer", hours, minutes, seconds);
            // Zero or negative time counts as expired, the same test resetTrial uses before
            // allowing a reset.
            expired = remainingSeconds <= 0;
            response.addHeader("Cache-Control", "no-cache");
            // emergency is true only when a platform license exists and carries the "emergency"
            // flag.
            emergency = mgr.getPlatformLicense().map(details -> details.checkFlag("emergency")).orElse(false);

            if (emergency) {
                // The time left is the expiration time minus now, formatted by FormatUtil; it
                // stays empty when there is no platform license or no expiration date.
                emergencyTimeLeft = mgr.getPlatformLicense()
                                        .flatMap(LicenseDetails::getExpirationDate)
                                        .map(date -> FormatUtil.formatDuration(date.getTime() - System.currentTimeMillis()))
                                        .orElse("");
            }
        }
    }


}
