/*
 * Serves one JSON endpoint, open to callers with READ permission, that reports a snapshot of this
 * gateway: its redundancy role and peer address, edition, request host and port, platform version,
 * active mode, default time zone, JVM version, the unsigned-modules flag and the platform license.
 * mount registers the route, with GSON as renderer and an OpenAPI schema built from
 * GatewayInfoRecord. Each request runs getGatewayInfo, which reads values from the GatewayContext
 * and hands the license and peer lookups to two helpers. It then returns nested records for Gson
 * to serialize. Apart from the shared Gson instance, no state is kept between requests.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseRestriction;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class GatewayInfoRoutes {
    /**
     * Used both as the route path segment and as the OpenAPI tag, so the endpoint lives at
     * "/gateway-info" within the given route group.
     */
    public static final String API_GROUP = "gateway-info";

    private static final Gson GSON = new Gson();

    public void mount(RouteGroup routes) {
        routes.newRoute("/" + API_GROUP)
            .handler(this::getGatewayInfo)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api ->
                api.tag(API_GROUP)
                    .summary("Gateway Info")
                    .description("Information about this gateway.")
                    .response(
                        200,
                        "Gateway information returned successfully.",
                        "application/json",
                        SchemaUtil.fromType(GatewayInfoRecord.class))
            )
            .mount();
    }

    /**
     * Builds a fresh record on every call. Each value is read at request time, so changes to
     * redundancy, licensing or system properties show up on the next request.
     */
    private GatewayInfoRecord getGatewayInfo(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();

        RedundancyManager redundancyManager = context.getRedundancyManager();
        NodeRole role = redundancyManager.getCurrentState().getRole();
        String redundancyRole = role.toString();
        String redundantPeerAddress = getRedundantPeerAddress(redundancyManager, role, request);

        String name = context.getSystemPropertiesManager().getSystemName();
        // An empty edition string is reported as "standard"; any other value is passed through
        // unchanged.
        String edition = PlatformEdition.get().toString().isEmpty() ? "standard" : PlatformEdition.get().toString();

        // Host and port come from the URI of the incoming request, so they reflect the address the
        // client used to reach the gateway.
        String hostname = request.getRequestUri().getHost();
        String port = String.valueOf(request.getRequestUri().getPort());

        String version = BundleUtil.get().getPlatformVersionString();
        // Reported as an empty string when no deployment mode is active.
        String mode = context.getConfigurationManager().getActiveMode().orElse("");
        String timezone = TimeZone.getDefault().getDisplayName();
        String timezoneId = TimeZone.getDefault().getID();

        String jvmVer = System.getProperty("java.version");
        // Boolean.parseBoolean is true only for the text "true" in any case, so an unset or
        // misspelled property yields false.
        boolean allowUnsignedModules = Boolean.parseBoolean(System.getProperty("ignition.allowunsignedmodules"));

        GatewayPlatformLicenseRecord license = getGatewayLicense(context);

        return new GatewayInfoRecord(
            name,
            redundancyRole,
            redundantPeerAddress,
            edition,
            hostname,
            port,
            version,
            mode,
            timezone,
            timezoneId,
            jvmVer,
            allowUnsignedModules,
            license
        );
    }

    /**
     * Fills in the license values from one of two sources, depending on whether a platform license
     * is installed; the license mode is taken from the state in both cases.
     */
    private GatewayPlatformLicenseRecord getGatewayLicense(GatewayContext context) {
        LicenseState licenseState = context.getLicenseManager().getPlatformLicenseState();
        LicenseDetails platformLicense = licenseState.getPlatformLicense();

        int licensedForVersion;
        Date licenseExpiryDate;
        List<GatewayLicenseRestrictionRecord> restrictions = new ArrayList<>();

        if (platformLicense != null) {
            licensedForVersion = platformLicense.getVersion();
            // Expiry is null when the installed license has no expiration date.
            licenseExpiryDate = platformLicense.getExpirationDate().orElse(null);
            List<LicenseRestriction> licenseRestrictions = platformLicense.getLicenseDetails();
            for (LicenseRestriction restriction: licenseRestrictions) {
                restrictions.add(new GatewayLicenseRestrictionRecord(
                    restriction.getRestrictionName(),
                    restriction.getRestrictionValue()
                ));
            }
        } else {
            // With no platform license, the trial expiry and the running platform's major version
            // are reported, and the restriction list stays empty.
            licenseExpiryDate = licenseState.getTrialExpirationDate();
            licensedForVersion = BundleUtil.get().getPlatformVersion().getMajor();
        }

        return new GatewayPlatformLicenseRecord(
            licenseState.getLicenseMode().name(),
            licensedForVersion,
            licenseExpiryDate,
            restrictions
        );
    }

    /**
     * Picks the peer by the opposite role: a Backup reports the first master address and a Master
     * the first backup address. Any other role, or an empty address list, gives "".
     */
    private static String getRedundantPeerAddress(RedundancyManager redundancyManager,
                                                  NodeRole role, RequestContext request) {
        GatewayAddressGroup addresses = redundancyManager.getAllHttpAddresses();
        List<HttpURL> peerAddresses = switch (role) {
            case Backup -> addresses.getMasterAddresses();
            case Master -> addresses.getBackupAddresses();
            default -> List.of();
        };

        // The peer URL follows the scheme of the current request. For example, a Master queried
        // over https returns its first backup address in its https form.
        boolean ssl = "https".equalsIgnoreCase(request.getRequestUri().getScheme());
        return peerAddresses.stream()
            .findFirst()
            .map(httpUrl -> httpUrl.toString(ssl))
            .orElse("");
    }

    /**
     * Component names become the JSON keys of the response and the fields of the OpenAPI schema.
     */
    private record GatewayInfoRecord(
        String name,
        String redundancyRole,
        String redundantPeerAddress,
        String edition,
        String hostname,
        String port,
        String ignitionVersion,
        String deploymentMode,
        String timeZone,
        String timeZoneId,
        String jvmVersion,
        boolean allowUnsignedModules,
        GatewayPlatformLicenseRecord license
    ) {}

    private record GatewayPlatformLicenseRecord(
        String mode,
        int validForVersion,
        Date expirationDate,
        @ListType(GatewayLicenseRestrictionRecord.class)
        List<GatewayLicenseRestrictionRecord> licenseRestrictions
    ) { }

    private record GatewayLicenseRestrictionRecord(String name, String value) {}
}
