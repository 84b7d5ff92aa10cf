/*
 * Serves gateway licensing and trial-period status as JSON data routes. mount registers an open
 * GET /trial answered by getTrialStatus, a POST /trial answered by resetTrial, and a GET /licenses
 * whose handler builds a LicensesResponse snapshot from the license manager's activation sources.
 * All three render through the one Gson built in the constructor, whose LicenseDetailRenderer and
 * EffectiveLicenseRenderer replace field-by-field output for license details and the effective
 * license. The get*SubSchema helpers only describe the /licenses response for the OpenAPI
 * documentation and have no effect on what is serialized.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.licensing.DemoCountdownState;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.licensing.EffectiveLicense;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategy;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.http.LeasedActivationHttpClient;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.garvozo.ignition.common.jsonschema.JsonType.OBJECT;
import static com.garvozo.ignition.common.jsonschema.JsonType.STRING;

public class LicensingRoutes {

    /**
     * OpenAPI tag that groups the GET /trial and GET /licenses documentation.
     */
    public static final String API_GROUP = "license-status";

    /**
     * Used only to log a failed trial reset.
     */
    private static final LoggerEx logger = new LoggerEx.Builder().build("licensing-routes");
    /**
     * Per-instance serializer shared by every route this instance mounts, configured once in the
     * constructor.
     */
    private final Gson gson;

    public LicensingRoutes() {
        // The hierarchy adapter catches LicenseDetails and all of its subclasses, while the
        // EffectiveLicense adapter matches that exact type only; pretty printing makes the
        // responses indented.
        gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(LicenseDetails.class, new LicenseDetailRenderer())
            .registerTypeAdapter(EffectiveLicense.class, new EffectiveLicenseRenderer())
            .setPrettyPrinting()
            .create();
    }

    /**
     * Two routes share the /trial path and differ only by HTTP method. GET /trial needs no
     * permission, POST /trial needs WRITE and /licenses needs READ; the two GET routes are marked
     * nocache so each poll sees current license state.
     */
    public void mount(RouteGroup routes) {
        // The description lists the trial states by calling Arrays.toString on
        // DemoCountdownState.values() when the route is mounted, so the docs follow the enum's
        // constants.
        routes.newRoute("/trial")
            .handler(this::getTrialStatus)
            .renderer(gson::toJson)
            .type("application/json")
            .openApi(api ->
                api.tag(API_GROUP)
                    .summary("Trial Information")
                    .description("Information on this Ignition Gateway's Trial Period. `trialState` will be one of " +
                        Arrays.toString(DemoCountdownState.values()))
                    .response(200, "Trial information retrieved successfully.", "application/json",
                        SchemaUtil.fromType(TrialStatusRecord.class)))
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .nocache()
            .mount();

        // This route declares no OpenAPI block, so it is absent from the generated documentation.
        routes.newRoute("/trial")
            .method(HttpMethod.POST)
            .handler(this::resetTrial)
            .renderer(gson::toJson)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .mount();

        // The constructor reference works as a handler because LicensesResponse takes
        // (RequestContext, HttpServletResponse); the new object is itself the result handed to
        // gson::toJson.
        routes.newRoute("/licenses")
            .handler(LicensesResponse::new)
            .type("application/json")
            .renderer(gson::toJson)
            .requirePermission(PermissionType.READ)
            .openApi(api ->
                api.tag(API_GROUP)
                    .summary("Licensing Information")
                    .description("Details about all existing licenses on this Ignition Gateway.")
                    .response(200, "License status received successfully.", "application/json",
                        SchemaUtil.builder()
                            .property("hardware", getLicenseSubSchema())
                            .property("embedded", getLicenseSubSchema())
                            .property("cloud", getLicenseSubSchema())
                            .property("certificate", getLicenseSubSchema())
                            .property("leased", getLeasedLicenseSubSchema())
                            .property("effective", (Consumer<SchemaUtil.Builder>) sub -> sub
                                .type(OBJECT)
                                .property("lastUpdated", JsonType.INTEGER)
                                .property("license", (Consumer<SchemaUtil.Builder>) license -> license
                                    .type(OBJECT)
                                    .property("key", (Consumer<SchemaUtil.Builder>) schema -> schema
                                        .type(STRING)
                                        .nonSecret(true))
                                    .property("items", getLicenseItemsSubSchema())))
                            .property("leasedUnactivateTimeoutMS", JsonType.INTEGER)
                            .property("busy", JsonType.BOOLEAN)
                            .build()))
            .nocache()
            .mount();
    }

    /**
     * A reset is attempted only once the trial has run out (remaining seconds zero or below);
     * while time remains the request gets 403 and the method returns null. The resetTrial method
     * is found by name on the manager's runtime class and called reflectively, and any exception
     * from the lookup or the call is logged and swallowed.
     */
    private TrialStatusRecord resetTrial(RequestContext request, HttpServletResponse response) throws IOException {
        GatewayContext context = request.getGatewayContext();
        LicenseManager licMgr = context.getLicenseManager();
        if (licMgr.getDemoTimeRemaining() <= 0) {
            try {
                Method reset = licMgr.getClass().getMethod("resetTrial");
                reset.invoke(licMgr);
            } catch (Exception ex) {
                logger.error("Unable to reset trial.", ex);
            }

            // Reached whether or not the reset succeeded, so a failed reset still answers with the
            // current, still expired, status.
            return getTrialStatus(request, response);
        } else {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }
    }

    /**
     * Gson writes these fields under their own names, so the field names are the JSON keys listed
     * in the /licenses schema; a fresh snapshot is built on every request.
     */
    private static class LicensesResponse {

        List<LicenseGson> cloud;
        List<LicenseGson> certificate;
        List<LicenseGson> hardware;
        List<LicenseGson> embedded;
        List<LeasedLicenseGson> leased;
        EffectiveLicense effective;
        Long leasedUnactivateTimeoutMS;
        boolean busy;

        LicensesResponse(RequestContext request, HttpServletResponse response) {
            // The activation accessors used below are reached through LicenseManagerImpl, so a
            // manager of any other class makes this cast throw ClassCastException.
            LicenseManagerImpl mgr = (LicenseManagerImpl) request.getGatewayContext().getLicenseManager();

            // Cloud and cloud-usage licenses are merged into one list, cloud first, and each key
            // is replaced by a fixed label.
            cloud = Stream
                .concat(mgr.getCloudActivation().getLicenses().stream(),
                    mgr.getCloudUsageActivation().getLicenses().stream())
                .map(this::cloudLicenseToGson)
                .collect(Collectors.toList());
            certificate = mgr.getCertificateActivation().getLicenses().stream()
                .map(this::certificateInfoToGson)
                .collect(Collectors.toList());
            hardware = mgr.getHardwareActivation().getLicenses().stream()
                .map(this::licenseToGson)
                .toList();
            // Each lease state becomes a LeasedLicenseGson carrying its key, details and a
            // LeaseStatus.
            leased = mgr.getLeasedActivation().getLeasedLicenseStates().stream()
                .map(this::leaseInfoToGson)
                .toList();
            // Holds at most one entry, from the optional HASP license; it stays empty when no such
            // license is present.
            embedded = new ArrayList<>();

            mgr.getHaspActivation().getLicense().ifPresent(license -> embedded.add(licenseToGson(license)));

            // Serialized by EffectiveLicenseRenderer rather than by its fields.
            effective = mgr.getEffectiveLicense();
            busy = mgr.isNotifying();
            // The termination timeout is sent in milliseconds, so a 5-second Duration becomes
            // 5000.
            leasedUnactivateTimeoutMS = LeasedActivationHttpClient.SESSION_TERMINATION_REQUEST_TIMEOUT.toMillis();
        }

        /**
         * Builds the items with the platform license first and the module licenses after it,
         * skipping either part when it is null; the key is the CD key's string form.
         */
        private LicenseGson licenseToGson(License license) {
            List<LicenseDetails> items = new ArrayList<>();
            LicenseDetails platformLicense = license.getPlatformLicense();
            if (platformLicense != null) {
                items.add(platformLicense);
            }
            @SuppressWarnings("ConstantConditions")
            List<LicenseDetails> moduleLicenses = license.getModuleLicenses();
            if (moduleLicenses != null) {
                items.addAll(moduleLicenses);
            }
            LicenseGson licenseGson = new LicenseGson();
            licenseGson.key = license.getCDKey().toString();
            licenseGson.items = items;

            return licenseGson;
        }

        /**
         * Reuses licenseToGson, then overwrites the key with a fixed label so the real key is not
         * put into the response.
         */
        private LicenseGson cloudLicenseToGson(License license) {
            LicenseGson licenseGson = licenseToGson(license);
            licenseGson.key = "Ignition Cloud Edition";
            return licenseGson;
        }

        /**
         * Same as cloudLicenseToGson with a different fixed label.
         */
        private LicenseGson certificateInfoToGson(License license) {
            LicenseGson licenseGson = licenseToGson(license);
            licenseGson.key = "Certificate Activation License";
            return licenseGson;
        }

        /**
         * The details are copied into a new list, so the response does not hold the lease state's
         * own collection.
         */
        private LeasedLicenseGson leaseInfoToGson(LeasedActivationStrategy.LicenseLeaseState leaseState) {
            LeasedLicenseGson licenseGson = new LeasedLicenseGson();
            licenseGson.key = leaseState.getLicenseKey();
            licenseGson.items = new ArrayList<>(leaseState.getDetails());
            licenseGson.status = new LeaseStatus(leaseState);

            return licenseGson;
        }

        /**
         * The items are LicenseDetails, so each one is written by LicenseDetailRenderer.
         */
        static class LicenseGson {
            String key;
            List<LicenseDetails> items;
        }

        static class LeasedLicenseGson extends LicenseGson {
            LeaseStatus status;
        }

        /**
         * Optional dates become epoch milliseconds and absent values become null. The Gson here
         * does not call serializeNulls, so null fields are left out of the JSON. The field names,
         * such as lease, are the JSON keys.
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

    /**
     * Always writes lastUpdated in epoch milliseconds, adds a license object only when the license
     * is activated, and adds problem only when the platform license reports an invalid-license
     * exception.
     */
    private static class EffectiveLicenseRenderer implements JsonSerializer<EffectiveLicense> {

        @Override
        public JsonElement serialize(EffectiveLicense effectiveLicense, Type type, JsonSerializationContext serializationContext) {
            JsonObject object = new JsonObject();
            object.addProperty("lastUpdated", effectiveLicense.getLicenseUpdatedDate().toInstant().toEpochMilli());
            if (effectiveLicense.isActivated()) {
                LicensesResponse.LicenseGson license = new LicensesResponse.LicenseGson();
                // The edition comes from the platform details' "edition" entry; with no platform
                // details it falls back to STANDARD, which ends up labeled "Ignition".
                PlatformEdition edition = effectiveLicense.getLicenseDetailCollection().getPlatformDetails()
                    .map(details -> PlatformEdition.from(details.getLicenseDetail("edition")))
                    .orElse(PlatformEdition.STANDARD);
                if (edition == PlatformEdition.MAKER) {
                    license.key = "Ignition Maker Edition";
                } else if (edition == PlatformEdition.EDGE) {
                    license.key = "Ignition Edge";
                } else if (edition == PlatformEdition.CLOUD) {
                    license.key = "Ignition Cloud Edition";
                } else {
                    license.key = "Ignition";
                }
                // Keeps only license states in Activated mode, sorts them by module id and takes
                // their module licenses. For example, states for modules "b" and "a" come out as
                // a, then b.
                license.items = effectiveLicense.getLicenseStateMap().values().stream()
                    .filter(state -> state.getLicenseMode() == LicenseMode.Activated)
                    .sorted(Comparator.comparing(state -> state.getModuleLicense().getModuleId()))
                    .map(LicenseState::getModuleLicense)
                    .collect(Collectors.toList());
                // Serializing through the context sends the LicenseGson back through this same
                // Gson, so its items are still written by LicenseDetailRenderer.
                object.add("license", serializationContext.serialize(license));
            }
            effectiveLicense.getPlatformLicenseInvalidException()
                .ifPresent(problem -> object.addProperty("problem", problem.getMessage()));

            return object;
        }
    }

    /**
     * Writes the module id as name, an optional title, the version as a string and a details
     * object mapping each restriction name to its value. If a restriction name repeats, the later
     * value replaces the earlier one in the JsonObject.
     */
    private static class LicenseDetailRenderer implements JsonSerializer<LicenseDetails> {

        @Override
        public JsonElement serialize(LicenseDetails licenseDetails, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("name", licenseDetails.getModuleId());
            String title = getModuleName(licenseDetails.getModuleId());
            if (title != null) {
                obj.addProperty("title", title);
            }
            int version = licenseDetails.getVersion();
            // Integer.MAX_VALUE is replaced by the installed module's major version. For example,
            // a module whose version has major 8 gives "8". If the module is not installed,
            // MAX_VALUE itself is written.
            if (version == Integer.MAX_VALUE) {
                version = getModuleVersion(licenseDetails.getModuleId(), version);
            }
            // String concatenation makes the version a JSON string, matching the "version" type in
            // the item schema.
            obj.addProperty("version", "" + version);
            JsonObject details = new JsonObject();
            licenseDetails.getLicenseDetails()
                .forEach(detail -> details.addProperty(detail.getRestrictionName(), detail.getRestrictionValue()));
            obj.add("details", details);

            return obj;
        }

        /**
         * An empty module id denotes the platform and gets a fixed title; other ids are looked up
         * among installed modules, and null comes back when the module is not found, which makes
         * the caller omit title.
         */
        private static String getModuleName(String moduleId) {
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
         * The empty id resolves to the platform's major version; any other id resolves to the
         * installed module's major version, or to orElse when the module is not found.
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

    /**
     * The OpenAPI schema for GET /trial is derived from this record through SchemaUtil.fromType.
     * Builder fields that are never set stay null, 0 or false.
     */
    private record TrialStatusRecord(LicenseMode licenseMode, DemoCountdownState trialState,
                                     int trialSecondsLeft, boolean expired, boolean emergency,
                                     int emergencySecondsLeft, boolean development,
                                     int developmentSecondsLeft) {

        public static class Builder {
            LicenseMode licenseMode;
            DemoCountdownState trialState;
            int trialSecondsLeft;
            boolean expired;
            boolean emergency;
            int emergencySecondsLeft;
            private boolean development;
            private int developmentSecondsLeft;

            public Builder() {}

            public Builder licenseMode(LicenseMode licenseMode) {
                this.licenseMode = licenseMode;
                return this;
            }

            public Builder trialState(DemoCountdownState trialState) {
                this.trialState = trialState;
                return this;
            }

            public Builder trialSecondsLeft(int trialSecondsLeft) {
                this.trialSecondsLeft = trialSecondsLeft;
                return this;
            }

            public Builder expired(boolean expired) {
                this.expired = expired;
                return this;
            }

            public Builder emergency(boolean emergency) {
                this.emergency = emergency;
                return this;
            }

            public Builder emergencySecondsLeft(int emergencySecondsLeft) {
                this.emergencySecondsLeft = emergencySecondsLeft;
                return this;
            }

            public Builder development(boolean development) {
                this.development = development;
                return this;
            }

            public Builder developmentSecondsLeft(int developmentSecondsLeft) {
                this.developmentSecondsLeft = developmentSecondsLeft;
                return this;
            }

            public TrialStatusRecord build() {
                return new TrialStatusRecord(licenseMode, trialState, trialSecondsLeft, expired, emergency, emergencySecondsLeft, development, developmentSecondsLeft);
            }
        }
    }

    /**
     * Collects the module manager's countdown state, the platform license mode and the demo
     * seconds remaining; expired is true at zero or below. The emergency and development flags
     * come from the platform license. Their seconds left are the expiration date minus now,
     * divided by 1000 with truncation, so an expiration 90,500 ms away gives 90 and a date already
     * past gives a negative count. The count is 0 when the flag is off or no expiration date
     * exists.
     */
    private TrialStatusRecord getTrialStatus(RequestContext req, HttpServletResponse response) {
        GatewayContext context = req.getGatewayContext();
        LicenseManager mgr = context.getLicenseManager();

        TrialStatusRecord.Builder recordBuilder = new TrialStatusRecord.Builder()
            .trialState(context.getModuleManager().getDemoCountdownState());


        LicenseMode licenseMode = mgr.getPlatformLicenseState().getLicenseMode();
        recordBuilder.licenseMode(licenseMode);

        int trialSecondsLeft = mgr.getDemoTimeRemaining();
        recordBuilder.trialSecondsLeft(trialSecondsLeft);
        recordBuilder.expired(trialSecondsLeft <= 0);

        boolean emergency = mgr.getPlatformLicense()
            .map(details -> details.checkFlag("emergency"))
            .orElse(false);

        int emergencySecondsLeft = 0;
        if (emergency) {
            emergencySecondsLeft = mgr.getPlatformLicense()
                .flatMap(LicenseDetails::getExpirationDate)
                .map(date -> (int) ((date.getTime() - System.currentTimeMillis()) / 1000L))
                .orElse(0);
        }

        recordBuilder.emergency(emergency);
        recordBuilder.emergencySecondsLeft(emergencySecondsLeft);

        boolean development = context.getLicenseManager().getPlatformLicense()
            // an empty platform license is treated as development = false
            .map(details -> details.checkFlag("development"))
            .orElse(false);
        recordBuilder.development(development);

        int developmentSecondsLeft = 0;
        if (development) {
            developmentSecondsLeft = mgr.getPlatformLicense()
                .flatMap(LicenseDetails::getExpirationDate)
                .map(date -> (int) ((date.getTime() - System.currentTimeMillis()) / 1000L))
                .orElse(0);
        }
        recordBuilder.developmentSecondsLeft(developmentSecondsLeft);

        return recordBuilder.build();
    }

    /**
     * Schema shared by the hardware, embedded, cloud and certificate arrays: objects with a key,
     * flagged nonSecret, and an items array.
     */
    private Consumer<SchemaUtil.Builder> getLicenseSubSchema() {
        return sub -> sub.type(JsonType.ARRAY)
            .items((Consumer<SchemaUtil.Builder>) item -> item.type(OBJECT)
                .property("key", (Consumer<SchemaUtil.Builder>) schema -> schema
                    .type(STRING)
                    .nonSecret(true))
                .property("items", getLicenseItemsSubSchema()));
    }

    /**
     * Documents three detail properties, while the details object actually written holds whatever
     * restriction names each license carries.
     */
    private Consumer<SchemaUtil.Builder> getLicenseItemsSubSchema() {
        return sub -> sub
            .type(JsonType.ARRAY)
            .items((Consumer<SchemaUtil.Builder>) lic -> lic
                .type(OBJECT)
                .property("name", STRING)
                .property("title", STRING)
                .property("version", STRING)
                .property("details", (Consumer<SchemaUtil.Builder>) d -> d
                    .type(OBJECT)
                    .property("developer", STRING)
                    .property("edition", STRING)
                    .property("platform", STRING)));
    }

    /**
     * Like getLicenseSubSchema, with an added status object for each lease.
     */
    private Consumer<SchemaUtil.Builder> getLeasedLicenseSubSchema() {
        return sub -> sub.type(JsonType.ARRAY)
            .items((Consumer<SchemaUtil.Builder>) item -> item.type(OBJECT)
                .property("key", (Consumer<SchemaUtil.Builder>) schema -> schema
                    .type(STRING)
                    .nonSecret(true))
                .property("items", getLicenseItemsSubSchema())
                .property("status", (Consumer<SchemaUtil.Builder>) lease -> lease
                    .property("status", STRING)
                    .property("exp", JsonType.INTEGER)
                    .property("problem", STRING)
                    .property("retry", JsonType.INTEGER)));
    }
}
