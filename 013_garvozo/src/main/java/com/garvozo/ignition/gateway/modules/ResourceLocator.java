package com.garvozo.ignition.gateway.modules;

import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.slf4j.MDC;

/**
 * Resolves a (mount path, remaining path) pair to a servable resource, either from the platform
 * ("sys") or from a module's mounted folder, looking on disk first when configured and in the
 * classloader otherwise.
 */
public class ResourceLocator {
    public static final String PLATFORM_MOUNT_PATH = "sys";

    private static final LoggerEx LOG = new LoggerEx.Builder().build("gateway.ResourceLocator");

    /**
     * Memoized, so the override file is read and parsed at most once per locator; edits to the
     * file are not seen until a new locator is built, and clearCache does not reset it.
     */
    private final Supplier<ResourceOverrideFile> overrideFile = Suppliers.memoize(this::readOverrideFile);
    private final Function<String, Optional<GatewayModule>> moduleResolver;
    /**
     * Weak values let unused Resource objects be collected, so a later lookup for the same pair
     * may run the loader again even without clearCache.
     */
    private final LoadingCache<Pair<String, String>, Resource> cache = CacheBuilder.newBuilder()
        .weakValues()
        .build(new Loader());

    public ResourceLocator(Function<String, Optional<GatewayModule>> moduleResolver) {
        this.moduleResolver = moduleResolver;
    }

    public void clearCache() {
        cache.invalidateAll();
    }

    /**
     * A missing resource surfaces here as an exception from the loader and is turned into an empty
     * result, so callers only ever see empty for both "not found" and real failures.
     */
    public Optional<Resource> locate(Pair<String, String> resourcePath) {
        // The path is put into the logging context only for the duration of the lookup and removed
        // in finally so it never leaks onto the next request handled by this thread.
        MDC.put("resourcePath", Objects.toString(resourcePath));
        try {
            return Optional.of(cache.get(resourcePath));
        } catch (Exception ex) {
            // Logged at most once per minute at ERROR, with DEBUG otherwise, so a burst of 404s
            // for missing files does not flood the log.
            LogUtil.logOncePerMinute(
                LOG,
                Level.ERROR,
                Level.DEBUG,
                "Error locating resource.",
                ex);
            return Optional.empty();
        } finally {
            MDC.remove("resourcePath");
        }
    }

    /**
     * Returns null, not an empty value, when no override file is configured or it cannot be
     * parsed; getDiskLocations checks for that null.
     */
    private ResourceOverrideFile readOverrideFile() {
        return ResourceOverrideFile.find().flatMap(overrideFile -> {
            try (FileReader reader = new FileReader(overrideFile, StandardCharsets.UTF_8)) {
                Gson gson = new GsonBuilder()
                    .registerTypeAdapter(ResourceOverrideFile.class, new ResourceOverrideFile.Deserializer())
                    .create();
                return Optional.of(gson.fromJson(reader, ResourceOverrideFile.class));
            } catch (IOException | JsonParseException ex) {
                LOG.warn("Unable to parse -Dres.override-file", ex);
                return Optional.empty();
            }
        }).orElse(null);
    }

    /**
     * A loader must not return null to the cache, so a miss is signalled by throwing
     * ResourceNotFoundException instead.
     */
    private class Loader extends CacheLoader<Pair<String, String>, Resource> {
        @Override
        public @NonNull Resource load(@NonNull Pair<String, String> resourcePathPair) throws Exception {
            String moduleId = resourcePathPair.getKey();
            String remaining = resourcePathPair.getValue();

            Resource retVal;
            if (PLATFORM_MOUNT_PATH.equals(moduleId)) {
                retVal = loadFromPlatform(remaining);
            } else {
                // Modules that are not found or have no hook yield no resource, since
                // loadFromModule needs the hook's mounted folder and classloader.
                retVal = moduleResolver.apply(moduleId)
                    .filter(module -> module.getHook() != null)
                    .map(module -> loadFromModule(module, remaining))
                    .orElse(null);
            }

            if (retVal != null) {
                LOG.debug("Resource found: " + resourcePathPair);
                return retVal;
            } else {
                LOG.debug("Resource not found: " + resourcePathPair);
                throw new ResourceNotFoundException(resourcePathPair.toString());
            }
        }

        /**
         * Platform resources are looked up with the empty module id, which matches both the plain
         * "res.path" property and the "platform" entry of the override file.
         */
        private Resource loadFromPlatform(String path) {
            //Check for EULA file, which may have a cloud vendor specific version
            if ("license.html".equals(path)) {
                path = getEulaPath();
            }

            Optional<Collection<Path>> diskLocations = getDiskLocations("");
            Optional<URL> url;

            if (diskLocations.isPresent()) {
                url = findOnDisk(diskLocations.get(), path);
            } else {
                // Without disk locations, platform files come from the "mounted" folder on this
                // servlet's classpath.
                url = findInClassloader(ResourceServlet.class.getClassLoader(), "mounted", path);
            }
            return url.map(Resource::new).orElse(null);
        }

        /**
         * On cloud editions with a "cloud-vendor" license detail of, say, "abc", the EULA becomes
         * "eula/LicensePage_abc.html"; otherwise the generic page is used.
         */
        private String getEulaPath() {
            if (PlatformEdition.isCloud()) {
                // Let's check cloud vendor of current instance
                String cloudVendor =
                    IgnitionGateway.get().getLicenseManager().getPlatformLicense().map(
                        details -> details.getLicenseDetail("cloud-vendor")).orElse(null);
                if (cloudVendor != null) {
                    return "eula/LicensePage_%s.html".formatted(cloudVendor);
                }
            }
            return "eula/LicensePage.html";
        }

        private Resource loadFromModule(GatewayModule module, String path) {
            GatewayModuleHook hook = module.getHook();
            // A hook with no mounted folder serves nothing, even when disk locations are
            // configured for the module.
            Optional<String> resourceFolder = hook.getMountedResourceFolder();

            if (resourceFolder.isPresent()) {
                Optional<URL> url = find(module, resourceFolder.get(), path);
                if (url.isPresent()) {
                    return new Resource(url.get());
                }
            }
            return null;
        }

        /**
         * For module id "m" the property checked is "res.path.m"; for the platform it is plain
         * "res.path". The property value is a ";"-separated list and wins over the override file.
         */
        private Optional<Collection<Path>> getDiskLocations(String moduleId) {
            //Try resource system property if it's set
            String sysPropName = "res.path";
            if (!"".equals(moduleId)) {
                sysPropName += "." + moduleId;
            }

            String localSystemResourcePath = System.getProperty(sysPropName);
            if (localSystemResourcePath != null) {
                return Optional.of(
                    Arrays.stream(localSystemResourcePath.split(";"))
                        .map(Paths::get)
                        .toList());
            } else {
                //Look for an override file
                ResourceOverrideFile overrides = overrideFile.get();
                if (overrides != null) {
                    // The override file is consulted only when the property is unset; an id absent
                    // from the file gives empty, which falls back to the classloader.
                    return overrides.getLocations(moduleId);
                }
            }
            return Optional.empty();
        }

        private Optional<URL> find(GatewayModule module, String resourceFolder, String path) {
            // Disk overrides are keyed by the module's real id, while the cache key holds its
            // mount path, so the two may differ.
            Optional<Collection<Path>> diskLocations = getDiskLocations(module.getInfo().getId());
            if (diskLocations.isPresent()) {
                return findOnDisk(diskLocations.get(), path);
            } else {
                //No disk locations configured--fallback to classpath lookup
                ClassLoader moduleClassloader = module.getHook().getClass().getClassLoader();
                return findInClassloader(moduleClassloader, resourceFolder, path);
            }
        }

        private Optional<URL> findInClassloader(ClassLoader loader, String resourceFolder, String path) {
            // For folder "mounted" and path "js/app.js" the classpath lookup is
            // "mounted/js/app.js".
            String lookupPath = String.format("%s/%s", resourceFolder, path);
            URL url = loader.getResource(lookupPath);
            return Optional.ofNullable(url);
        }

        /**
         * Locations are tried in order and the first existing match wins, so earlier entries
         * shadow later ones.
         */
        private Optional<URL> findOnDisk(Collection<Path> locations, String path) {
            if (LOG.isTraceEnabled()) {
                LOG.tracef("Searching [%s] for path=%s", locations.stream()
                    .map(Path::toString)
                    .collect(Collectors.joining(", ")), path);
            }

            // First, try to find the file using only the file name without any path information
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            Optional<File> maybeFile = locations.stream()
                .map(Path::toAbsolutePath)
                .map(location -> SecurePathUtils.resolvePath(location, fileName))
                .map(Path::toFile)
                .filter(File::exists)
                .findFirst();

            // Didn't find it, perhaps it's a real path, give it a go
            if (maybeFile.isEmpty()) {
                // Second pass with the full relative path, again going through resolvePath rather
                // than a plain resolve.
                maybeFile = locations.stream()
                    .map(Path::toAbsolutePath)
                    .map(location -> SecurePathUtils.resolvePath(location, path))
                    .map(Path::toFile)
                    .filter(File::exists)
                    .findFirst();
            }

            if (maybeFile.isPresent()) {
                try {
                    return Optional.of(maybeFile.get().toURI().toURL());
                } catch (MalformedURLException e) {
                    LOG.debugf("Failed to resolve '%s' in configured res.path: [%s]",
                        path,
                        locations.stream()
                            .map(Path::toString)
                            .collect(Collectors.joining(", ")),
                        e);
                }
            }

            // Also reached after a MalformedURLException, so that case logs twice.
            LOG.debugf("Failed to resolve %s in res path: [%s]",
                path,
                locations.stream()
                    .map(Path::toString)
                    .collect(Collectors.joining(", ")));
            return Optional.empty();
        }
    }

   /**
    * The property <i>res.override-file</i> can be set to specify a file containing a list of
    * paths to mount in place of the default locations used to serve module resources.
    * This mechanism makes it possible to mount <b>all</b> module resources
    * directly from disk, or just a subset of them if necessary.
    * <br>
    * The configuration file format looks like this:
    * <pre>
    * {
    *   "modules": {
    *     "com.example.sample": {
    *       "locations": [
    *         "module_a/build/dist/resources"
    *       ]
    *     },
    *     "com.example.memoryexample": {
    *       "locations": [
    *         "memory_b/build/dist/resources",
    *         "memory_c/build/dist/resources"
    *       ]
    *     }
    *   }
    * }
    * </pre>
    *
    * The module locations can be multiple paths to allow a logical module to be split into a
    * <i>core</i> module serving some of the resources, and a <i>website</i> module serving the
    * remainder.
    * <br>
    * The paths specified are relative to the location of the config file.
    * So in the example above, the config file would live at the same level as the module folders.
    * <br>
    * In this example, module <i>com.example.memoryexample</i> will have its resource requests
    * served from <i>memory_b/build/dist/resources</i> to
    * match one path, <i>memory_c/build/dist/resources</i> for the other.
    * <p>
    * In general, a module might generate resources into a folder like <i>src/main/resources</i>, or into
    * <i>build/dist/resources</i>, so that the server can serve resources both when running locally, and when
    * running after a build process.
    * </p>
    * <br>
    * The platform can also be overridden using the key "platform".
    * Since the platform doesn't ordinarily have a <i>resources</i> folder, it might be convenient to use
    * something like <i>web/dist</i> for that override path.
    *
    * For example:
    * <pre>
    * {
    *   ...
    *   "platform": {
    *     "locations": [
    *       "web/dist"
    *     ]
    *   },
    *   ...
    * }
    * </pre>
    */
    private static class ResourceOverrideFile {

        /**
         * Needs the property set and the file both present and readable; anything else means no
         * override file.
         */
        private static Optional<File> find() {
            String overrideFilePath = SystemProps.RESOURCE_OVERRIDE_PATH.getValueOrNull();
            if (overrideFilePath != null) {
                File overrideFile = new File(overrideFilePath);
                if (overrideFile.exists() && overrideFile.canRead()) {
                    return Optional.of(overrideFile);
                }
            }
            return Optional.empty();
        }

        /**
         * An ArrayListMultimap keeps locations in file order and allows several per module, which
         * sets the search order in findOnDisk.
         */
        Multimap<String, Path> lookupLocations = ArrayListMultimap.create();

        void putOverride(String moduleId, Path location) {
            lookupLocations.put(moduleId, location);
        }

        Optional<Collection<Path>> getLocations(String moduleId) {
            if (lookupLocations.containsKey(moduleId)) {
                return Optional.of(lookupLocations.get(moduleId));
            }
            return Optional.empty();
        }

        static class Deserializer implements JsonDeserializer<ResourceOverrideFile> {
            @Override
            public ResourceOverrideFile deserialize(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

                // Looks the file up again to find its parent folder; this relies on find still
                // succeeding, as it did just before parsing.
                File overrideFile = find().orElseThrow();
                /*
                    Any relative paths in the override file should be relative to the file's parent
                    folder.
                 */
                Path relativeFolder = overrideFile.getAbsoluteFile().getParentFile().toPath();

                ResourceOverrideFile overrides = new ResourceOverrideFile();

                /*
                    Process the locations for the platform.
                 */
                JsonUtilities.readArray(jsonElement, "platform.locations").ifPresent(platformLocations -> {
                    parseLocations(overrides,
                        relativeFolder,
                        "",
                        platformLocations);
                });

                /*
                    Grab the "modules" object and process each module id / location(s) pair we find there.
                 */
                JsonUtilities.readObject(jsonElement, "modules").map(JsonObject::entrySet)
                    .ifPresent(entries -> entries.forEach(entry -> {
                        String moduleId = entry.getKey();
                        // Throws if a module entry is not a JSON object, and that failure ends the
                        // whole parse.
                        JsonObject module = entry.getValue().getAsJsonObject();

                        JsonUtilities.readArray(module, "locations")
                            .ifPresent(locations -> parseLocations(overrides, relativeFolder, moduleId, locations));
                    }));
                return overrides;
            }

            private void parseLocations(
                ResourceOverrideFile overrides,
                Path relativeFolder,
                String moduleId,
                JsonArray locations) {
                /*
                    Add all the listed paths
                 */

                locations.forEach(element -> {
                    try {
                        Path path = Paths.get(element.getAsString());
                        // Normalizing folds "." and ".." segments, so "../web/dist" beside the
                        // config file points to a sibling of its folder.
                        Path resolved = relativeFolder.resolve(path).normalize();
                        LOG.tracef("Adding override path \"%s\"", resolved);
                        overrides.putOverride(moduleId, resolved);
                    } catch (InvalidPathException ex) {
                        // A bad entry is skipped with a warning and the remaining entries are
                        // still added.
                        LOG.warnf("Invalid path found in resource-config.json: \"%s\"", element.getAsString());
                    }
                });
            }
        }
    }

    public static class Resource {
        private static final Set<String> GZIPPABLE_TYPES = new HashSet<>(Arrays.asList(
                "text/html",
                "text/plain",
                "text/xml",
                "application/xhtml+xml",
                "text/css",
                "application/javascript",
                "image/svg+xml"
        ));

        private final URL url;

        Resource(URL url) {
            this.url = url;
        }

        public void write(HttpServletRequest request, HttpServletResponse response) throws IOException {
            URLConnection connection = url.openConnection();
            // A content type already set on the response is kept; only a missing one, or one
            // containing "unknown", is replaced.
            String contentType = response.getContentType();
            if (contentType == null || contentType.contains("unknown")) {
                // Set the mime-type explicitly for svg, css and js; guess it from the file name otherwise
                String path = url.getPath();
                if (path.endsWith(".svg")) {
                    response.setContentType("image/svg+xml");
                } else if (path.endsWith(".css")) {
                    response.setContentType("text/css");
                } else if (path.endsWith(".js")) {
                    response.setContentType("application/javascript");
                } else {
                    // May give null for unmapped extensions, which leaves the response without a
                    // content type and disables gzip below.
                    contentType = URLConnection.getFileNameMap().getContentTypeFor(url.getFile());
                    response.setContentType(contentType);
                }
            }

            OutputStream output;
            // Compresses only text-like types and only when the client's Accept-Encoding mentions
            // gzip; a missing header counts as empty.
            if (GZIPPABLE_TYPES.contains(response.getContentType())
                && StringUtils.defaultString(request.getHeader("Accept-Encoding")).contains("gzip")) {
                // No Content-Length is set on the compressed path because the compressed size is
                // not known in advance.
                output = new GZIPOutputStream(response.getOutputStream());
                response.setHeader("Content-Encoding", "gzip");
            } else {
                // The length comes from the source connection and is only valid because the body
                // is copied unchanged.
                response.setContentLength(connection.getContentLength());
                output = response.getOutputStream();
            }

            InputStream input = connection.getInputStream();
            try {
                IOUtils.copy(input, output);
            } finally {
                IOUtils.closeQuietly(input);
                // Closing the gzip stream writes its trailer, so the output must be closed even on
                // success.
                IOUtils.closeQuietly(output);
            }
        }
    }

    public static class ResourceNotFoundException extends Exception {
        public ResourceNotFoundException(String path) {
            super(path);
        }
    }
}
