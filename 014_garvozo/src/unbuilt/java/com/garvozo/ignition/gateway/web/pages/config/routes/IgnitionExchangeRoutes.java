/*
 * Serves two gateway HTTP routes that take a base64-encoded zip package, unpack it, describe its
 * contents, and later import its project files into a gateway project. validatePackage decodes the
 * upload and extracts every entry into a fresh random-UUID folder under the gateway temp
 * directory's exchange_packages folder. It returns that UUID as the result key, together with a
 * readme, version and module checks, and a per-category listing of the package's top-level
 * folders. doImport takes that UUID back as packageId, finds the same folder, and turns each file
 * under its Projects folder into create or modify operations pushed to one target project. Each
 * handler builds its own RouteResponse and returns its JSON text, and the folder on disk is the
 * only state carried from the first call to the second, so validate must run before import.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.project.ProjectInvalidException;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectPushException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.project.ProjectManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

/**
 * Holds no per-request state: the only instance field is the Gson used to serialise replies, while
 * request data lives in local RouteResponse objects and in the package folders on disk.
 */
public class IgnitionExchangeRoutes {

    private static final LoggerEx log = LogUtil.getLogger("gateway.routes.IgnitionExchange");

    /**
     * Shared by both handlers for request bodies and by getManifest for MANIFEST files.
     */
    private static final JsonParser JSON_PARSER = new JsonParser();

    /**
     * Folder under the gateway temp directory that holds one subfolder per extracted package,
     * named by its UUID; validatePackage creates it and doImport looks it up again.
     */
    private static final String EXCHANGE_DIRECTORY = "exchange_packages";

    /**
     * Request and result JSON keys: validate reads 'package' and returns the folder id under 'key'
     * and the readme under 'readme'; import reads 'packageId' and the optional 'targetProject'.
     */
    private static final String PACKAGE_KEY = "package";
    private static final String RESULT_KEY = "key";
    private static final String PACKAGE_ID_KEY = "packageId";
    private static final String EXISTING_PROJECT_KEY = "targetProject";
    private static final String RESULT_README = "readme";

    //Package folder structure
    private static final String PROJECTS_FOLDER = "Projects";
    /**
     * Top-level folders recognised in an extracted package. Only Projects is imported by doImport;
     * the rest appear only in the validate summary.
     */
    private static final String TAGS_FOLDER = "Tags";
    private static final String IMAGES_FOLDER = "Images";
    private static final String MODULE_DATA_FOLDER = "ModuleData";
    private static final String SQL_FOLDER = "SQL";
    private static final String CONFIG_FOLDER = "Configuration";
    private static final String OTHER_FOLDER = "Other";

    /**
     * Used by RouteResponse.toJsonString, which is why RouteResponse is a non-static inner class.
     */
    private final Gson gson = new GsonBuilder().create();

    /**
     * Registers both handlers as POST routes returning JSON, each limited by the same
     * WicketAccessControl rule; the string a handler returns becomes the response body.
     */
    public void mount(@Nonnull RouteGroup routes) {

        routes.newRoute("/exchange/validate")
                .method(HttpMethod.POST)
                .handler(this::validatePackage)
                .type("application/json")
                .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
                .mount();

        routes.newRoute("/exchange/import")
                .method(HttpMethod.POST)
                .handler(this::doImport)
                .type("application/json")
                .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
                .mount();

    }

    /**
     * Decodes and extracts an uploaded package, then reports on it. Each early failure returns at
     * once with an error code in the JSON body. Later checks such as the platform version only add
     * status, message or result entries and let the summary still be built.
     */
    private String validatePackage(@Nonnull RequestContext request, @Nonnull HttpServletResponse response) {

        RouteResponse routeResponse = new RouteResponse();
        JsonObject jsonObject;

        //Get data block from request
        try {
            // getReader supplies the whole body, and getAsJsonObject requires its top level to be
            // an object; only IOException is turned into a 409 reply here.
            jsonObject = JSON_PARSER.parse(request.getRequest().getReader()).getAsJsonObject();
        } catch (IOException e) {
            log.warnf("IO Exception while decoding validate request", e);
            routeResponse.updateStatus(HttpServletResponse.SC_CONFLICT);
            routeResponse.setMessage("Error when reading JSON");
            return routeResponse.toJsonString();
        }

        if (jsonObject == null) {
            log.warn("Could not parse request");
            routeResponse.updateStatus(HttpServletResponse.SC_BAD_REQUEST);
            routeResponse.setMessage("Could not parse request");
            return routeResponse.toJsonString();
        }

        // The base64 zip travels as a string under 'package'; an empty string ends the request
        // with 400 before any decoding.
        String b64Package = jsonObject.get(PACKAGE_KEY).getAsString();

        if (StringUtils.isEmpty(b64Package)) {
            log.warnf("Did not get package in payload");
            routeResponse.updateStatus(HttpServletResponse.SC_BAD_REQUEST);
            routeResponse.setMessage("Received empty Ignition Exchange package");
            return routeResponse.toJsonString();
        }

        //Decode Ignition Exchange package
        byte[] decodedBytes = decode(b64Package);

        // decode reports every failure as an empty array, so a bad or empty payload ends here with
        // 400.
        if ((decodedBytes == null) || (decodedBytes.length == 0)) {
            String invalidB64Msg = "Did not receive valid base 64 encoding";
            log.warn(invalidB64Msg);
            routeResponse.updateStatus(HttpServletResponse.SC_BAD_REQUEST);
            routeResponse.setMessage(invalidB64Msg);
            return routeResponse.toJsonString();
        }

        log.debugf("Decoded bytes length is %d", decodedBytes.length);

        GatewayContext context = request.getGatewayContext();

        //Create a folder to store this exchange package in
        UUID uuid = UUID.randomUUID();

        // A fresh random UUID names the folder, so separate uploads get separate folders.
        // getExchangePath reports creation failures only through routeResponse, hence the status
        // check right after.
        Path packagePath = getExchangePath(context, uuid.toString(), routeResponse);

        //If we couldn't create the exchange directory in the temporary folder, bail out now
        if (!routeResponse.isGoodStatus()) {
            return routeResponse.toJsonString();
        }

        //Extract the package into the temporary folder
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(decodedBytes))) {

            //Walk over the zip file, pulling out items and putting them in the temporary folder
            ZipEntry zipEntry = zis.getNextEntry();

            // Entries are written one by one in stream order. The first failing entry (outside the
            // folder, directory clash, write error) stops extraction with 500 and leaves any files
            // already written on disk.
            while (zipEntry != null) {
                String msg = processZipEntry(zis, zipEntry, packagePath);
                if (msg != null) {
                    routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    routeResponse.setMessage(msg);
                    return routeResponse.toJsonString();
                }
                zipEntry = zis.getNextEntry();
            }

            zis.closeEntry();

            // The UUID is the handle the client sends back to /exchange/import as packageId.
            routeResponse.updateResult(RESULT_KEY, new JsonPrimitive(uuid.toString()));
            routeResponse.setMessage("Ignition Exchange package saved");
        } catch (IOException e) {
            log.warn("Error processing zip input stream", e);
            routeResponse.updateStatus(HttpServletResponse.SC_BAD_REQUEST);
            routeResponse.setMessage("Error processing package");
            return routeResponse.toJsonString();
        }

        // A readme read failure only changes the message; the status stays as it was and the
        // remaining checks still run.
        String readMe = getReadMe(packagePath, routeResponse);

        if (StringUtils.isNotEmpty(readMe)) {
            routeResponse.updateResult(RESULT_README, new JsonPrimitive(readMe));
        }

        //Build out the object describing the contents of the package
        JsonObject summary = new JsonObject();

        //Grab the manifest if there is one so we can get information about the gateway that produced it
        JsonObject manifest = getManifest(packagePath);

        //Update the route response with warnings or errors from the manifest
        checkPlatformVersion(manifest, routeResponse);

        //Check that we have all of the required modules for this package
        JsonArray moduleErrors = getModuleProblems(manifest, context);

        // getModuleProblems returns only requirements with an issue, so 'modules' appears only
        // when something is missing or too old. A version mismatch found by checkPlatformVersion
        // has already set an error status, yet the summary is still built.
        if (moduleErrors.size() > 0) {
            routeResponse.updateResult("modules", moduleErrors);
        }

        Path projectsPath = packagePath.resolve(PROJECTS_FOLDER);

        // Projects is the one category with manualImportOnly false, matching doImport, which
        // imports only this folder. Existing project names are sent so the client can choose a
        // target.
        if (Files.exists(projectsPath)) {

            routeResponse.updateResult("existingProjects", getExistingProjects(context));

            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getPackageProjects(projectsPath));
            categoryInfoJson.add("manualImportOnly",new JsonPrimitive(false));
            summary.add("projects", categoryInfoJson);
        }

        Path tagsPath = packagePath.resolve(TAGS_FOLDER);

        // Each remaining category is listed only when its folder exists, and is marked
        // manualImportOnly true; the lists hold only immediate child names.
        if (Files.exists(tagsPath)) {
            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getTags(tagsPath));
            categoryInfoJson.add("manualImportOnly",new JsonPrimitive(true));
            summary.add("tags", categoryInfoJson);
        }

        Path imagesPath = packagePath.resolve(IMAGES_FOLDER);

        if (Files.exists(imagesPath)) {
            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getImages(imagesPath));
            categoryInfoJson.add("manualImportOnly",new JsonPrimitive(true));
            summary.add("images", categoryInfoJson);
        }

        Path moduleDataPath = packagePath.resolve(MODULE_DATA_FOLDER);

        if (Files.exists(moduleDataPath)) {
            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getModuleData(moduleDataPath));
            categoryInfoJson.add("manualImportOnly", new JsonPrimitive(true));
            summary.add("moduleData", categoryInfoJson);
        }

        Path sqlPath = packagePath.resolve(SQL_FOLDER);

        if (Files.exists(sqlPath)) {
            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getSqlBackups(sqlPath));
            categoryInfoJson.add("manualImportOnly", new JsonPrimitive(true));
            summary.add("sql", categoryInfoJson);
        }

        Path configPath = packagePath.resolve(CONFIG_FOLDER);

        if (Files.exists(configPath)) {
            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getConfigs(configPath));
            categoryInfoJson.add("manualImportOnly", new JsonPrimitive(true));
            summary.add("configs", categoryInfoJson);
        }

        Path otherPath = packagePath.resolve(OTHER_FOLDER);

        if (Files.exists(otherPath)) {
            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getOtherItems(otherPath));
            categoryInfoJson.add("manualImportOnly", new JsonPrimitive(true));
            summary.add("other", categoryInfoJson);
        }

        // A package with none of the known folders leaves 'summary' out of the result entirely.
        if (!summary.entrySet().isEmpty()) {
            routeResponse.updateResult("summary", summary);
        }

        log.tracef("Returning route response of %s", routeResponse.toJsonString());

        return routeResponse.toJsonString();

    }

    /**
     * Builds tempDir/exchange_packages/<packageKey> and creates it with any missing parents. An
     * existing directory is accepted without error, which lets doImport reuse this to locate a
     * folder. On failure the path is still returned, and the error lands in routeResponse as 500
     * with a message.
     */
    @Nonnull
    private Path getExchangePath(@Nonnull GatewayContext context,
                                 @Nonnull String packageKey,
                                 @Nonnull RouteResponse routeResponse) {

        Path exchangePath = FileSystems.getDefault().getPath(
                context.getSystemManager().getTempDir().getPath(),
                EXCHANGE_DIRECTORY, packageKey);

        try {
            Files.createDirectories(exchangePath);
        } catch (FileAlreadyExistsException e) {
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage(String.format("The path for this package already exists and is not a folder: %s", e.getLocalizedMessage()));
        } catch (SecurityException e) {
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage(String.format("Unknown security exception: %s", e.getLocalizedMessage()));
        } catch (IOException e) {
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage(String.format("Unknown error creating directory: %s", e.getLocalizedMessage()));
        }

        return exchangePath;
    }

    /**
     * Writes one entry below packagePath and returns null on success or an error message.
     * Directory entries write nothing, because each file's parent folders are created on demand.
     */
    @Nullable
    private String processZipEntry(@Nonnull ZipInputStream zis,
                                   @Nonnull ZipEntry zipEntry,
                                   @Nonnull Path packagePath) {

        log.tracef("Processing zip entry %s", zipEntry.getName());

        // Both paths are made absolute and normalised before comparing, so '..' parts are resolved
        // first. For a base of /t/exchange_packages/abc, entry '../x' normalises to
        // /t/exchange_packages/x, fails startsWith and is refused.
        Path basePath = packagePath.toAbsolutePath().normalize();
        Path zipEntryPath = Paths.get(basePath.toString(), zipEntry.getName()).toAbsolutePath().normalize();

        if (!zipEntryPath.startsWith(basePath)) {
            String msg = String.format("Ignition Exchange package entry %s is outside of the package folder. Can not unzip exchange package", zipEntry.getName());
            log.warn(msg);
            return msg;
        }

        if (!zipEntry.isDirectory()) {

            // Copy buffer; each read returns at most 2048 bytes of the current entry.
            byte[] buffer = new byte[2048];

            try {
                // Zip entries can name files without a preceding directory entry, so parents are
                // created here; an existing file in the way raises FileAlreadyExistsException.
                Files.createDirectories(zipEntryPath.getParent());
            } catch (FileAlreadyExistsException e) {
                String msg = String.format("Tried to create directory %s, but it or a parent already exists as a file. Can not unzip exchange package", zipEntryPath.getParent());
                log.warnf(msg, e);
                return msg;
            } catch (IOException e) {
                String msg = String.format("Error creating folder structure for %s", zipEntryPath.getParent());
                log.warnf(msg, e);
                return msg;
            }

            // newOutputStream with default options creates the file or truncates an existing one,
            // so a repeated entry name overwrites the earlier content.
            try (OutputStream fos = Files.newOutputStream(zipEntryPath)) {

                int len;

                log.tracef("About to write to file %s", zipEntryPath);

                // ZipInputStream.read returns -1 at the end of the current entry, which ends the
                // copy without reading into the next entry.
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }

            } catch (IOException e) {
                String msg = String.format("Error while writing Ignition Exchange package entry to disk: %s", zipEntryPath.toString());
                log.warnf(msg, e);
                return msg;
            }
        }

        return null;
    }

    /**
     * Looks only at the package root, since Files.list is not recursive. Returns the text of one
     * file whose full path, in lower case, ends in readme.txt or readme.md, so a name like
     * 'myreadme.txt' also matches. When several match, findAny may pick any of them. Returns null
     * when nothing matches or reading fails.
     */
    private String getReadMe(Path packageDirectory, RouteResponse routeResponse) {

        try (Stream<Path> fileStream = Files.list(packageDirectory)) {
            Path readMePath = fileStream
                    .filter(p -> p.toString().toLowerCase().endsWith("readme.txt") || p.toString().toLowerCase().endsWith("readme.md"))
                    .findAny()
                    .orElse(null);

            if (readMePath != null) {
                // readString decodes as UTF-8 and throws an IOException on malformed input, which
                // lands in the catch below.
                return Files.readString(readMePath);
            } else {
                log.tracef("No readme file found");
            }

        } catch (IOException e) {
            routeResponse.setMessage(String.format("Error reading README.txt: %s", e.getLocalizedMessage()));
        }

        return null;
    }

    /**
     * Names of every project the gateway knows, taken from the manifest map's keys; an empty array
     * when there is no ProjectManager.
     */
    private JsonArray getExistingProjects(GatewayContext context) {

        JsonArray array = new JsonArray();

        ProjectManager mgr = context.getProjectManager();

        if (mgr != null) {
            Map<String, ProjectManifest> manifestMap = mgr.getProjectManifests();

            for (String projectName : manifestMap.keySet()) {
                array.add(projectName);
            }
        }

        return array;
    }

    /**
     * Lists the immediate children of Projects, files and folders alike, in directory order, which
     * is unspecified. An IOException is logged and whatever was gathered so far is returned.
     */
    private JsonArray getPackageProjects(Path projectsPath) {

        JsonArray array = new JsonArray();

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(projectsPath)) {

            for (Path path : directoryStream) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }

        } catch (IOException e) {
            log.warnf("Issue reading Projects folder during Exchange package import");
        }

        return array;
    }

    /**
     * Same listing as getPackageProjects, applied to the Tags folder.
     */
    private JsonArray getTags(Path tagsPath) {

        JsonArray array = new JsonArray();

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(tagsPath)) {

            for (Path path : directoryStream) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }

        } catch (IOException e) {
            log.warnf("Issue reading Tags folder during Exchange package import");
        }

        return array;
    }

    /**
     * Same listing as getPackageProjects, applied to the Images folder.
     */
    private JsonArray getImages(Path imagesPath) {

        JsonArray array = new JsonArray();

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(imagesPath)) {

            for (Path path : directoryStream) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }

        } catch (IOException e) {
            log.warnf("Issue reading Images folder during Exchange package import");
        }

        return array;
    }

    /**
     * Same listing as getPackageProjects, applied to the ModuleData folder.
     */
    private JsonArray getModuleData(Path moduleData) {

        JsonArray array = new JsonArray();

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(moduleData)) {

            for (Path path : directoryStream) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }

        } catch (IOException e) {
            log.warnf("Issue reading module data folder during Exchange package import");
        }

        return array;
    }

    /**
     * Same listing as getPackageProjects, applied to the SQL folder.
     */
    private JsonArray getSqlBackups(Path sqlPath) {

        JsonArray array = new JsonArray();

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(sqlPath)) {

            for (Path path : directoryStream) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }

        } catch (IOException e) {
            log.warnf("Issue reading sql backups folder during Exchange package import");
        }

        return array;
    }

    /**
     * Same listing as getPackageProjects, applied to the Configuration folder.
     */
    private JsonArray getConfigs(Path configPath) {

        JsonArray array = new JsonArray();

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(configPath)) {

            for (Path path : directoryStream) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }

        } catch (IOException e) {
            log.warnf("Issue reading configuration folder during Exchange package import");
        }

        return array;
    }

    /**
     * Same listing as getPackageProjects, applied to the Other folder.
     */
    private JsonArray getOtherItems(Path otherItemPath) {

        JsonArray array = new JsonArray();

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(otherItemPath)) {

            for (Path path : directoryStream) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }

        } catch (IOException e) {
            log.warnf("Issue reading other items folder during Exchange package import");
        }

        return array;
    }

    /**
     * Reads the JSON file named MANIFEST at the package root. A missing or unreadable file yields
     * an empty object, so checkPlatformVersion and getModuleProblems then find no keys and report
     * nothing.
     */
    private JsonObject getManifest(@Nonnull Path packagePath) {

        Path manifestPath = packagePath.resolve("MANIFEST");

        if (Files.exists(manifestPath)) {

            try {
                String manifest = Files.readString(manifestPath);
                return JSON_PARSER.parse(manifest).getAsJsonObject();
            } catch (IOException e) {
                log.warnf("Manifest exists for package '%s', but could not be read", packagePath);
            }
        }

        return new JsonObject();

    }

    /**
     * Compares the manifest's 'ignition-version' with the running gateway's version. When
     * platformVersion.isFutureVersion(required) is true, the response gets 500 and a
     * minimum-version message. That message replaces any earlier one, such as a readme error, and
     * the request carries on.
     */
    private void checkPlatformVersion(@Nonnull JsonObject manifest,
                                      @Nonnull RouteResponse routeResponse) {

        if (manifest.has("ignition-version")) {

            String ignitionVersion = manifest.get("ignition-version").getAsString();

            if (StringUtils.isNotEmpty(ignitionVersion)) {

                Version requiredVersion = Version.parse(ignitionVersion);
                Version platformVersion = IgnitionGateway.get().getVersion();

                if (platformVersion.isFutureVersion(requiredVersion)) {

                    String msg = String.format("Minimum required platform version for this package is %s",
                            requiredVersion.toString());

                    routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    routeResponse.setMessage(msg);
                    log.info(msg);
                }
            } else {
                // Reached when the key is present but its string value is empty.
                log.warn("Package has ignition-version in manifest, but value was missing or empty.");
            }
        }
    }

    /**
     * Checks each entry of the manifest's 'modules' array against installed modules, matching the
     * entry's 'name' field to ModuleInfo ids. An entry is reported as 'missing' when no installed
     * module has that id. It is reported as 'upgrade' when the installed version's isFutureVersion
     * check against the entry's 'version' is true.
     */
    private JsonArray getModuleProblems(@Nonnull JsonObject manifest,
                                        @Nonnull GatewayContext context) {

        JsonArray moduleIssues = new JsonArray();

        //Check modules
        if (manifest.has("modules")) {

            JsonArray moduleRequirements = manifest.getAsJsonArray("modules");

            List<ModuleInfo> existingModuleInfos = context.getModuleManager()
                    .getModules()
                    .stream()
                    .map(GatewayModule::getInfo)
                    .collect(Collectors.toList());

            // Collectors.toMap throws IllegalStateException if two installed modules share an id;
            // both maps are keyed the same way.
            Map<String, Version> existingModuleVersions = existingModuleInfos
                    .stream()
                    .collect(Collectors.toMap(ModuleInfo::getId, ModuleInfo::getVersion));

            Map<String, String> existingModuleNames = existingModuleInfos
                    .stream()
                    .collect(Collectors.toMap(ModuleInfo::getId, ModuleInfo::getName));

            for (JsonElement moduleRequirement : moduleRequirements) {

                JsonObject moduleJson = new JsonObject();
                String moduleId = null;
                String minVersion = null;

                JsonObject obj = moduleRequirement.getAsJsonObject();

                // An entry without 'name' leaves moduleId null. It is written as a JSON null and
                // logged as malformed, and because it has no issue it is not reported.
                if (obj.has("name")) {
                    moduleId = obj.get("name").getAsString();
                }

                moduleJson.addProperty("moduleId", moduleId);

                if (StringUtils.isNotEmpty(moduleId)) {

                    // Without a 'version' field, an installed module is accepted at any version.
                    if (obj.has("version")) {
                        minVersion = obj.get("version").getAsString();
                        moduleJson.addProperty("requiredVersion", minVersion);
                    }

                    Version existingVersion = existingModuleVersions.get(moduleId);

                    if (existingVersion != null) {

                        //If we have a module, then see if the version meets the minimum required
                        if (StringUtils.isNotEmpty(minVersion)) {

                            // Example: the package needs x at 2.0 with 1.0 installed. If
                            // isFutureVersion returns true for that pair, the entry becomes
                            // moduleId x, requiredVersion 2.0, issue upgrade, plus the installed
                            // module's name.
                            boolean isFuture = existingVersion.isFutureVersion(Version.parse(minVersion));

                            if (isFuture) {
                                moduleJson.addProperty("issue", "upgrade");
                                //Include the installed module's name
                                String moduleName = existingModuleNames.get(moduleId);
                                if (StringUtils.isNotEmpty(moduleName)) {
                                    moduleJson.addProperty("moduleName", moduleName);
                                }
                                log.infof("For module %s, package requires version %s but version %s is installed",
                                        moduleId, minVersion, existingVersion);
                            } else {
                                log.tracef("Module %s exists and meets min version of %s", moduleId, minVersion);
                            }
                        }
                    } else {

                        //We don't have this module at all
                        moduleJson.addProperty("issue", "missing");
                        log.infof("Package requires module '%s', which is missing", moduleId);

                    }
                } else {
                    log.warn("JSON for modules info in exchange package is malformed.");
                }

                if (moduleJson.has("issue")) {
                    //Only report modules that have an issue
                    moduleIssues.add(moduleJson);
                }
            }
        }

        return moduleIssues;
    }

    /**
     * Imports the Projects folder of an already extracted package into one project. It reads
     * packageId and checks that it names a single folder directly under exchange_packages. It then
     * hands that folder and the optional targetProject name to doProjectImports, and returns any
     * status or message set there as JSON.
     */
    private String doImport(@Nonnull RequestContext request, @Nonnull HttpServletResponse response) {

        RouteResponse routeResponse = new RouteResponse();
        JsonObject jsonObject;

        //Get data block from request
        try {
            jsonObject = JSON_PARSER.parse(request.getRequest().getReader()).getAsJsonObject();
        } catch (IOException e) {
            log.warnf("IO Exception while decoding import request", e);
            routeResponse.updateStatus(HttpServletResponse.SC_CONFLICT);
            routeResponse.setMessage("Error when reading JSON");
            return routeResponse.toJsonString();
        }

        if (jsonObject == null) {
            log.warn("Could not parse request");
            routeResponse.updateStatus(HttpServletResponse.SC_BAD_REQUEST);
            routeResponse.setMessage("Could not parse request");
            return routeResponse.toJsonString();
        }

        //Log the start of the received payload
        String objectString = jsonObject.toString();
        // Only the first 255 characters are logged: a 1000-character body logs characters 0 to
        // 254, and Math.min keeps substring in range for shorter bodies.
        log.debugf("Received jsonObject %s", objectString.substring(0,Math.min(objectString.length(),255)));

        String packageId = jsonObject.get(PACKAGE_ID_KEY).getAsString();

        if (StringUtils.isEmpty(packageId)) {
            log.warn("No package id received");
            routeResponse.updateStatus(HttpServletResponse.SC_BAD_REQUEST);
            routeResponse.setMessage("Could not parse packageID");
            return routeResponse.toJsonString();
        }

        Path exchangeRoot = FileSystems.getDefault().getPath(
                request.getGatewayContext().getSystemManager().getTempDir().getPath(),
                EXCHANGE_DIRECTORY).toAbsolutePath().normalize();

        // The id must resolve to a direct child of exchangeRoot. 'abc' passes, while 'a/b' has
        // parent exchangeRoot/a and '../x' has the temp dir as parent. '.' normalises to
        // exchangeRoot itself, whose parent is the temp dir, so all three of these get 400.
        if (!exchangeRoot.equals(exchangeRoot.resolve(packageId).normalize().getParent())) {
            log.warn("Invalid package id received");
            routeResponse.updateStatus(HttpServletResponse.SC_BAD_REQUEST);
            routeResponse.setMessage("Invalid packageID");
            return routeResponse.toJsonString();
        }

        // getExchangePath creates the folder if it is absent, so an unknown id gives an empty
        // folder. Its missing Projects folder then makes Files.walk throw, which is reported below
        // as 500.
        Path packagePath = getExchangePath(request.getGatewayContext(), packageId, routeResponse);

        // Get the target project (but might not exist)
        String projectName = jsonObject.get(EXISTING_PROJECT_KEY) == null ?
                "" :jsonObject.get(EXISTING_PROJECT_KEY).getAsString();

        // A missing targetProject becomes an empty name, passed on as is to doProjectImports.
        try {
            doProjectImports(request.getGatewayContext(), packagePath, projectName, routeResponse);
        } catch (IOException e) {
            log.warn("I/O error importing package", e);
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage("Error reading package projects. Import failed");
        }

        return routeResponse.toJsonString();
    }

    /**
     * Package-private. Returns the decoded bytes, or an empty array (never null) when the input is
     * empty, decodes to nothing, or makes Base64.decode throw any exception.
     */
    byte[] decode(String b64String) {

        if (StringUtils.isNotEmpty(b64String)) {
            try {
                byte[] decodedBytes = Base64.decode(b64String);
                if ((decodedBytes != null) && (decodedBytes.length > 0)) {
                    log.tracef("Decoded bytes have length %d", decodedBytes.length);
                    return decodedBytes;
                } else {
                    if (decodedBytes == null) {
                        log.warn("Decoded bytes returned null");
                    } else {
                        log.warn("Decoded bytes returned zero length");
                    }
                }

            } catch (Exception e) {
                log.warn("Could not decode Ignition Exchange package.", e);
            }
        } else {
            log.warn("Received empty payload.");
        }

        return new byte[0];
    }

    /**
     * First makes sure the target project exists, creating it with an empty manifest when
     * getProject finds nothing. It then parses every regular file under Projects with
     * ProjectFileUtil and collects one change operation per non-folder resource. All operations
     * from all files go to a single push. SAX, invalid-project and push failures are reported as
     * 500 with the project's name, while I/O errors propagate to doImport.
     */
    private void doProjectImports(@Nonnull GatewayContext context,
                                  @Nonnull Path packagePath,
                                  String projectName,
                                  @Nonnull RouteResponse routeResponse) throws IOException {

        ProjectManager projectManager = context.getProjectManager();
        RuntimeProject existingProject = projectManager.getProject(projectName).orElse(null);

        if (existingProject == null) {

            //Create the project!
            //Note that the project name may get modified during creation
            projectName = projectManager.createProjectSafe(projectName,
                    ProjectManifest.newBuilder().build(),new LinkedList<>());

            // createProjectSafe may return a name other than the one requested. The returned name
            // is used for this lookup and for every later step, including the parse target in
            // fromProjectFile.
            existingProject = projectManager.getProject(projectName).orElse(null);

            if (existingProject == null) {
                log.warnf("Could not create project '%s'", projectName);
                routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                routeResponse.setMessage(String.format("Project %s did not exist and could not be created", projectName));
                return;
            }
        }

        //Now get all the resources in the project files and merge them together
        Path projectFolderPath = packagePath.resolve(PROJECTS_FOLDER);

        // Files.walk recurses into nested folders, so files at any depth under Projects are read;
        // try-with-resources closes the stream.
        try (Stream<Path> paths = Files.walk(projectFolderPath)) {

            List<Path> projectPathList = paths
                    //We only want files, not the folder path
                    .filter(Files::isRegularFile)
                    .collect(Collectors.toList());

            List<ChangeOperation> changeOperations = new LinkedList<>();

            for (Path projectPath : projectPathList) {

                ProjectImport projectImport =
                        ProjectFileUtil.fromProjectFile(projectPath.toFile(), projectName).orElse(null);

                // A file that ProjectFileUtil cannot turn into an import is logged and skipped,
                // and the other files are still processed.
                if (projectImport != null) {

                    Set<ProjectResource> resources = projectImport.getResources();

                    for (ProjectResource resource : resources) {

                        if (!resource.isFolder()) {

                            //Is there a resource that already exists for this?
                            ProjectResource existingResource =
                                    existingProject.getResource(resource.getResourcePath()).orElse(null);

                            // Existing resources get a modify op carrying their current signature,
                            // and new ones get a create op. Resources present only in the target
                            // project get no operation and are left as they are.
                            if (existingResource == null) {
                                changeOperations.add(ChangeOperation.newCreateOp(resource));
                                log.tracef("ChangeOp = add for resource %s",
                                        resource.getResourcePath().toString());
                            } else {
                                changeOperations.add(ChangeOperation.newModifyOp(resource,
                                        existingResource.getResourceSignature()));
                                log.tracef("ChangeOp = modify for resource %s",
                                        resource.getResourcePath().toString());
                            }
                        }
                    }
                } else {
                    log.warnf("Error parsing resources for project import '%s'",
                            projectPath.toString());
                }
            }

            // Nothing is pushed when no file yielded a resource, so an empty or unparseable
            // Projects folder leaves the project's resources unchanged with status still 200.
            if (!changeOperations.isEmpty()) {
                projectManager.push(changeOperations);
                log.tracef("Pushed change operations to project '%s'", projectName);
            } else {
                log.tracef("No change operations found for project '%s'", projectName);
            }

        } catch (SAXException e) {
            //Project xml was invalid
            String msg =
                    String.format("Project '%s' has invalid XML and could not be parsed. Import failed", projectName);

            log.warnf(msg, e);
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage(msg);
        } catch (ProjectInvalidException e) {
            // Project had an issue and could not be created
            String msg = String.format("Project '%s' is invalid. Import failed", projectName);

            log.warnf(msg, e);
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage(msg);
        } catch (ProjectPushException e) {
            //The project changed while we were pushing the changes
            String msg = String.format("Project '%s' has changed while resources were being imported. Import failed.",
                    projectName);
            log.warnf(msg, e);
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage(msg);
        }
    }

    /**
     * Collects one reply's status code, message and result object for toJsonString to render. It
     * starts at 200 with an empty message and an empty result.
     */
    private class RouteResponse {

        private int statusCode;
        private String message;
        private final JsonObject result;

        RouteResponse() {
            statusCode = HttpServletResponse.SC_OK;
            message = "";
            result = new JsonObject();
        }

        /**
         * Ignores SC_OK, so once an error code is set it can be replaced by another error but
         * never cleared: updateStatus(409) then updateStatus(200) leaves 409.
         */
        void updateStatus(int code) {
            if (code != HttpServletResponse.SC_OK) {
                statusCode = code;
            }
        }

        /**
         * Last call wins; a later setMessage replaces an earlier error text.
         */
        void setMessage(String msg) {
            message = msg;
        }

        /**
         * JsonObject.add replaces the value of a key that is already present.
         */
        void updateResult(String key, JsonElement jsonElement) {
            result.add(key, jsonElement);
        }

        boolean isGoodStatus() {
            return statusCode == HttpServletResponse.SC_OK;
        }

        /**
         * Renders status, code, message and result, with status 'Success' only for 200. The code
         * exists only in this body; the HttpServletResponse passed to the handlers is not used
         * here.
         */
        @Nonnull
        String toJsonString() {
            JsonObject ret = new JsonObject();
            ret.addProperty("status", isGoodStatus() ? "Success" : "Error");
            ret.addProperty("code", statusCode);
            ret.addProperty("message", message);
            ret.add("result", result);

            // The pretty form is built whenever debug logging is on, but it is written with
            // tracef, so it appears only if trace is enabled too.
            if (log.isDebugEnabled()) {
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                log.tracef("Returning json of %s",gson.toJson(ret));
            }

            return gson.toJson(ret);
        }

    }
}
