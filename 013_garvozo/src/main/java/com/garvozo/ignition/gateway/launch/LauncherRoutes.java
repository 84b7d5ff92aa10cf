/*
 * Serves native launcher downloads and their metadata over HTTP routes. The constructor fills
 * launcherFileMap once, with every non-legacy type mapped to a bare file name when hosted
 * launchers are enabled, or otherwise with files found under the gateway's lib/core/launch
 * directory. It then derives launcherInfoMap from those keys. mount registers list, info and
 * download routes whose handlers turn the type/os/arch path parameters into a LauncherType through
 * forReq and answer from the two maps. A download either streams the local file or redirects to
 * the URL built by getRedirectUrl.
 */
package com.garvozo.ignition.gateway.launch;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.multicast.MulticastScheduler;
import com.garvozo.ignition.gateway.quickstart.QuickStartStep;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

public class LauncherRoutes {

    public static final String API_GROUP = "launcher";

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(LauncherRoutes.class);

    /**
     * Used both as the item serializer for the list route and as the renderer for the info routes.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /** The message to display when the hosted launcher version is not provided for Dev builds */
    public static final String MISSING_HOSTED_VERSION_ERROR =
        "Host redirect failed.  Launcher version must be specified via -Dignition.hostedLauncherVersion=<version> for Dev versions of Ignition.";

    /**
     * Accepted values of the os path parameter; osx is rewritten to mac in forReq, so no enum
     * constant uses osx.
     */
    public static final String PARAM_WINDOWS = "windows";
    public static final String PARAM_LINUX = "linux";
    public static final String PARAM_OSX = "osx";
    public static final String PARAM_MAC = "mac";

    public static final String PARAM_DESIGNER = "designer";
    public static final String PARAM_VISION_CLIENT = "vision_client";
    public static final String PARAM_WORKSTATION = "workstation";

    /**
     * The type value of the two legacy constants, which the hosted branch of the constructor
     * leaves out of launcherFileMap.
     */
    public static final String LEGACY_LAUNCHER = "legacy";

    /**
     * Its keys decide which launchers are offered at all. Values are real files in local mode, but
     * in hosted mode only bare file names, whose names alone feed the redirect URL.
     */
    private final Map<LauncherType, Path> launcherFileMap = new EnumMap<>(LauncherType.class);
    /**
     * Built after launcherFileMap because infoFromType reads it. A type can be in launcherFileMap
     * yet missing here when its info could not be built, and launcherInfo answers that case with
     * 404.
     */
    private final Map<LauncherType, LauncherInfo> launcherInfoMap;

    public LauncherRoutes() {
        File launchDir = GatewayUtils.getSubDir(
            IgnitionGateway.get().getSystemManager().getLibDir(), new String[]{"core", "launch"}
        );

        if (SystemProps.USE_HOSTED_LAUNCHER.getValue()) {
            LOGGER.info("'Hosted Launchers' is enabled. Launcher downloads will be redirected to the hosted location.");

            // The hosted paths need not exist locally; only their file names are used later.
            launcherFileMap.putAll(
                Arrays.stream(LauncherType.values())
                    .filter(it -> it != LauncherType.LEGACY_WINDOWS && it != LauncherType.LEGACY_LINUX)
                    .collect(
                        Collectors.toMap(
                            launcherType -> launcherType,
                            launcherType -> Path.of(launcherType.fileName)
                        )
                    )
            );
        } else {

            // Files.walk is recursive and also yields the directory itself and subdirectories.
            // Entries whose name matches no enum file name get a null key and are dropped. The
            // merge function keeps the first path found when the same name occurs twice, instead
            // of letting toMap throw IllegalStateException.
            try (Stream<Path> files = Files.walk(launchDir.toPath())) {

                launcherFileMap.putAll(
                    files.map(path ->
                            Pair.of(LauncherType.fromPath(path), path)
                        )
                        .filter(pair -> pair.getKey() != null)
                        .collect(Collectors.toMap(
                            Pair::getKey,
                            Pair::getValue,
                            (a, b) -> a)
                        )
                );
            } catch (IOException e) {
                // The map stays empty here, so every info and download request then gets a 404.
                LOGGER.warnf("Error reading launch directory: %s. Downloading of Launchers will fail", e.getMessage());
            }
        }

        // Keys come from launcherFileMap's key set and are distinct. Only a null from
        // infoFromType, after a failed size read, is filtered out. In hosted mode info is built
        // even when its redirect URL is null.
        launcherInfoMap =
            launcherFileMap.keySet()
                .stream()
                .map(type -> Pair.of(type, infoFromType(type)))
                .filter(it -> it.getKey() != null && it.getValue() != null)
                .collect(Collectors.toMap(
                    Pair::getKey,
                    Pair::getValue,
                    (a, b) -> a)
                );
    }


    /**
     * Registers five open, uncached routes. The info and download paths each exist with and
     * without :arch and share one handler, and forReq defaults a missing arch to x86_64.
     */
    public void mount(RouteGroup routes) {

        routes.newRoute("/launcher/list")
            .itemListHandler(this::allInfo)
            .itemSerializer(GSON)
            .itemSchema(SchemaUtil.fromType(LauncherInfo.class))
            .method(HttpMethod.GET)
            .type("application/json")
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .openApi(openApi -> openApi
                .tag(API_GROUP)
                .summary("List all launchers")
                .description("Returns a list of all launcher types")
                .response(200, "Launcher Information")
                .response(404, "Launcher does not exist")
            )
            .nocache()
            .mount();

        routes.newRoute("/launcher/info/:type/:os")
            .handler(this::launcherInfo)
            .method(HttpMethod.GET)
            .type("application/json")
            .renderer(GSON::toJson)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .nocache()
            .mount();

        routes.newRoute("/launcher/info/:type/:os/:arch")
            .handler(this::launcherInfo)
            .method(HttpMethod.GET)
            .type("application/json")
            .renderer(GSON::toJson)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .openApi(openApi -> openApi
                .tag(API_GROUP)
                .summary("Retrieve Launcher information")
                .description("Returns launcher information for the given type, OS, and architecture if it exists")
                .response(200, "Launcher Information", "application/json", SchemaUtil.fromType(LauncherInfo.class))
                .response(404, "Launcher does not exist")
                .pathParameter(
                    "type",
                    "The type of launcher to retrieve information on. Valid types are `designer`, `vision_client`, and `workstation`.",
                    JsonType.STRING
                )
                .pathParameter(
                    "os",
                    "The OS of the launcher to check for. Valid OSes are `windows`, `linux`, `mac`",
                    JsonType.STRING
                )
                .pathParameter(
                    "arch",
                    "Optional. The architecture of the launcher to check for given the `os` parameter. Default is `x86_64`",
                    JsonType.STRING
                )
            )
            .nocache()
            .mount();

        routes.newRoute("/launcher/download/:type/:os")
            .handler(this::provideNativeLauncher)
            .method(HttpMethod.GET)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .nocache()
            .mount();

        routes.newRoute("/launcher/download/:type/:os/:arch")
            .handler(this::provideNativeLauncher)
            .method(HttpMethod.GET)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .openApi(openApi -> openApi
                .tag(API_GROUP)
                .summary("Download Launcher")
                .description("Downloads a launcher for the given type, OS, and architecture")
                .response(200, "Launcher downloading")
                .response(404, "Launcher does not exist")
                .pathParameter(
                    "type",
                    "The type of launcher to download. Valid types are `designer`, `vision_client`, and `workstation`.",
                    JsonType.STRING
                )
                .pathParameter(
                    "os",
                    "The OS of the launcher to download. Valid OSes are `windows`, `linux`, `mac`",
                    JsonType.STRING
                )
                .pathParameter(
                    "arch",
                    "Optional. The architecture of the launcher to download given the `os` parameter. Default is `x86_64`",
                    JsonType.STRING
                )
            )
            .nocache()
            .mount();
    }


    /**
     * Returns one entry per type whose info was built, which may be fewer than the types in
     * launcherFileMap.
     */
    private List<LauncherInfo> allInfo(RequestContext context, HttpServletResponse resp) {
        return launcherInfoMap.values().stream().toList();
    }

    @Nullable
    private LauncherInfo launcherInfo(RequestContext context, HttpServletResponse resp)
        throws IOException {

        LauncherType launcherType;
        try {
            // forReq throws only when type or os is missing, which gives a 400 with its message.
            launcherType = LauncherType.forReq(context);
        } catch (IllegalArgumentException e) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return null;
        }

        // A null from forReq means no enum constant matches. containsKey also rejects known types
        // with no file, such as the legacy types in hosted mode.
        if (launcherType != null && launcherFileMap.containsKey(launcherType)) {
            var info = launcherInfoMap.get(launcherType);
            // Reached when the file was found but its size could not be read at construction time.
            if (info == null) {
                resp.setStatus(404);
            }

            return info;
        } else {
            resp.setStatus(404);
            return null;
        }
    }


    /**
     * In hosted mode the URL is the redirect target and the size is null. Locally the URL points
     * back at this gateway's download route, e.g. DESIGNER_LINUX gives
     * "/data/api/v1/launcher/download/designer/linux/x86_64", and a failed Files.size yields null,
     * so the type is left out of launcherInfoMap.
     */
    @Nullable
    private LauncherInfo infoFromType(LauncherType launcherType) {
        if (SystemProps.USE_HOSTED_LAUNCHER.getValue()) {
            return new LauncherInfo(getRedirectUrl(launcherFileMap.get(launcherType)), launcherType.fileName, null);
        } else {
            try {
                return new LauncherInfo(
                    "/data/api/v1/launcher/download/" + launcherType.type + "/" + launcherType.os + "/" + launcherType.arch,
                    launcherType.fileName,
                    Files.size(launcherFileMap.get(launcherType))
                );
            } catch (IOException e) {
                return null;
            }
        }
    }


    @Nullable
    private Void provideNativeLauncher(final RequestContext context, final HttpServletResponse response) throws IOException {
        MulticastScheduler mcs = IgnitionGateway.get().getMulticastScheduler();

        // This runs before the parameters are checked, so any request to a download route records
        // the caller's address, including requests answered with 400 or 404.
        mcs.addGatewayToList(
            // Whenever a client downloads a launcher, we add the clients IP to
            // the discovery list as if it were a gateway
            context.getRequest().getRemoteAddr()
        );

        LauncherType launcherType;

        try {
            launcherType = LauncherType.forReq(context);
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return null;
        }

        if (launcherType != null && launcherFileMap.containsKey(launcherType)) {
            final Path launcherFile = launcherFileMap.get(launcherType);

            // Compares the raw type parameter, so the quick-start step is marked before the
            // redirect or the file-existence check, even if the download then fails.
            if (PARAM_DESIGNER.equalsIgnoreCase(context.getParameter("type"))) {
                QuickStartStep.DESIGNER.markCompleted(context.getGatewayContext());
            }

            // Hosted mode never touches the local file system; launcherFile is only a name here.
            if (SystemProps.USE_HOSTED_LAUNCHER.getValue()) {
                redirectToHosted(response, launcherFile);
                return null;
            }

            // The file was present when the map was built but may have been removed since then.
            if (!Files.exists(launcherFile)) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Missing file: " + launcherFile.getFileName());
            } else {
                // The MIME type comes from the enum constant, and the file name in
                // Content-Disposition makes the browser save the file under its on-disk name.
                response.setContentType(launcherType.mimeType);
                response.setHeader("Content-Disposition", "attachment; filename=" + launcherFile.getFileName());
                response.setContentLengthLong(launcherFile.toFile().length());
                // Both streams are closed by try-with-resources, even if the copy fails partway
                // through.
                try (
                    InputStream in = Files.newInputStream(launcherFile);
                    OutputStream ostream = response.getOutputStream()
                ) {
                    in.transferTo(ostream);
                }
            }
        } else {
            // Unknown type/os/arch combinations get a bare 404 with no body.
            response.setStatus(404);
        }

        return null;
    }


    /**
     * A null URL only occurs on Dev builds with no hosted version set, and it is answered with a
     * 404 carrying the explanatory message.
     */
    private void redirectToHosted(HttpServletResponse resp, Path launcherFile) throws IOException {

        var redirectUrl = getRedirectUrl(launcherFile);
        if (redirectUrl == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, MISSING_HOSTED_VERSION_ERROR);
            return;
        }

        resp.sendRedirect(redirectUrl);
    }

    /**
     * Joins the configured base URL, a slash if the base lacks one, a version segment, another
     * slash and the lowercased file name. For example, base "B", non-Dev version string "V" and
     * designerlauncher.exe give "B/V/designerlauncher.exe". On Dev builds the version segment
     * comes from the hostedLauncherVersion property, and when that is unset the method logs a
     * warning and returns null.
     */
    @Nullable
    private String getRedirectUrl(Path launcherFile) {
        StringBuilder redirectUrl = new StringBuilder(96);
        String url = SystemProps.HOSTED_LAUNCHER_URL.getValue();
        redirectUrl.append(url);
        if (!url.endsWith("/")) {
            redirectUrl.append("/");
        }

        Version version = IgnitionGateway.get().getVersion();

        if (version.isDev()) {
            // For Dev versions we don't support auto-mapping to hosted versions
            String hostedLauncher = SystemProps.HOSTED_LAUNCHER_VERSION.getValueOrNull();
            if (hostedLauncher != null) {
                redirectUrl.append(hostedLauncher);
            } else {
                // Don't do anything if we haven't specified the hosted launcher version
                LOGGER.warn(MISSING_HOSTED_VERSION_ERROR);
                return null;
            }
        } else {
            // For non-Dev versions, map to the version of the gateway by default
            redirectUrl.append(version.getBasicString());
        }

        redirectUrl.append("/");
        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        redirectUrl.append(launcherFile.getFileName().toString().toLowerCase(Locale.ROOT));
        return redirectUrl.toString();
    }

    /**
     * Resolved from resource bundle keys when the class initializes, and shared by all constants
     * of the same platform.
     */
    private static final String exeMime = BundleUtil.get().getString("MimeType.Windows.EXE");
    private static final String tarMime = BundleUtil.get().getString("MimeType.Linux.TAR.GZ");
    private static final String dmgMime = BundleUtil.get().getString("MimeType.OSX.DMG");
    private static final String batchMime = BundleUtil.get().getString("MimeType.Windows.BAT");
    private static final String shellMime = BundleUtil.get().getString("MimeType.Linux.SH");

    /**
     * Each constant pairs an on-disk file name with the type, os and arch values that select it in
     * requests, plus the MIME type to serve. Every constant uses x86_64, so any other arch
     * parameter matches nothing.
     */
    private enum LauncherType {
        // First, new Launcher types

        // Designer Launcher
        DESIGNER_WINDOWS("designerlauncher.exe", PARAM_DESIGNER, PARAM_WINDOWS, "x86_64", exeMime),
        DESIGNER_LINUX("designerlauncher.tar.gz", PARAM_DESIGNER, PARAM_LINUX, "x86_64", tarMime),
        DESIGNER_MAC("designerlauncher.dmg", PARAM_DESIGNER, PARAM_MAC, "x86_64", dmgMime),
        // Vision Launcher
        VISION_WINDOWS("visionclientlauncher.exe", PARAM_VISION_CLIENT, PARAM_WINDOWS, "x86_64", exeMime),
        VISION_LINUX("visionclientlauncher.tar.gz", PARAM_VISION_CLIENT, PARAM_LINUX, "x86_64", tarMime),
        VISION_MAC("visionclientlauncher.dmg", PARAM_VISION_CLIENT, PARAM_MAC, "x86_64", dmgMime),
        // Workstation Launcher
        WORKSTATION_WINDOWS("perspectiveworkstation.exe", PARAM_WORKSTATION, PARAM_WINDOWS, "x86_64", exeMime),
        WORKSTATION_LINUX("perspectiveworkstation.tar.gz", PARAM_WORKSTATION, PARAM_LINUX, "x86_64", tarMime),
        WORKSTATION_MAC("perspectiveworkstation.dmg", PARAM_WORKSTATION, PARAM_MAC, "x86_64", dmgMime),

        // Last, the legacy Launchers
        LEGACY_WINDOWS("legacyClient.bat", LEGACY_LAUNCHER, PARAM_WINDOWS, "x86_64", batchMime), // Windows
        LEGACY_LINUX("legacyClient.sh", LEGACY_LAUNCHER, PARAM_LINUX, "x86_64", shellMime); // Linux

        private final String fileName;
        private final String type;
        private final String os;
        private final String arch;
        private final String mimeType;

        LauncherType(String fileName, String type, String os, String arch, String mimeType) {
            this.fileName = fileName;
            this.type = type;
            this.os = os;
            this.arch = arch;
            this.mimeType = mimeType;
        }

        /**
         * Matches the file name exactly and case-sensitively, returning null for any other name,
         * including directories.
         */
        private static LauncherType fromPath(Path filePath) {
            String fileName = filePath.getFileName().toString();

            return Arrays.stream(LauncherType.values())
                .filter(launcherType -> launcherType.fileName.equals(fileName))
                .findFirst()
                .orElse(null);
        }

        /**
         * Returns the first constant whose type, os and arch all match, ignoring case, or null
         * when none does. For example, type "Designer", os "osx" and no arch give DESIGNER_MAC.
         */
        private static LauncherType forReq(RequestContext context) throws IllegalArgumentException {
            String type = context.getParameter("type");
            String os = context.getParameter("os");
            String arch = context.getParameter("arch");

            if (type == null || os == null) {
                throw new IllegalArgumentException("Missing required parameters");
            }

            if (PARAM_OSX.equalsIgnoreCase(os)) {
                os = PARAM_MAC;
            }

            if (arch == null) {
                arch = "x86_64";
            }

            // Effectively final copies are required because os and arch were reassigned above and
            // are captured by the lambda.
            String finalOs = os;
            String finalArch = arch;

            return Arrays.stream(LauncherType.values())
                .filter(launcherType ->
                    launcherType.type.equalsIgnoreCase(type)
                        && launcherType.os.equalsIgnoreCase(finalOs)
                        && launcherType.arch.equalsIgnoreCase(finalArch)
                )
                .findFirst()
                .orElse(null);

        }

    }

    /**
     * fileSize is a boxed Long so that it can be null for hosted launchers.
     */
    private record LauncherInfo(
        @Description("The URL to download the launcher from. when using externally hosted launchers this may point to an external site.")
        String url,
        @Description("The name of the file which will be downloaded from the 'url'.")
        String fileName,
        @Description("The size of the file in bytes. This field is only present when not using externally hosted launchers.")
        Long fileSize) {
    }


}
