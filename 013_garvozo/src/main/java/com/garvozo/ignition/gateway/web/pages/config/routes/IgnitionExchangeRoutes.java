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
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.project.ProjectManager;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Gateway data routes for Ignition Exchange packages. Validate unzips an uploaded base 64 package
 * into its own temp folder and reports its contents. Import then pushes the package's project
 * resources into a named project, using the folder key that validate returned.
 */
public class IgnitionExchangeRoutes {

    private final static LoggerEx log = LogUtil.getLogger("gateway.routes.IgnitionExchange");

    private static final String EXCHANGE_DIRECTORY     = "exchange_packages";
    private static final String PACKAGE_KEY            = "package";      // base 64 encoded Ignition Exchange package
    private static final String RESULT_KEY             = "key";
    private static final String PACKAGE_ID_KEY         = "packageId";
    private static final String EXISTING_PROJECT_KEY   = "targetProject";
    private static final String RESULT_README          = "readme";
    // package folder names
    private static final String PROJECTS_FOLDER        = "Projects";
    private static final String TAGS_FOLDER            = "Tags";
    private static final String IMAGES_FOLDER          = "Images";
    private static final String MODULE_DATA_FOLDER     = "ModuleData";
    private static final String SQL_FOLDER             = "SQL";
    private static final String CONFIG_FOLDER          = "Configuration";
    private static final String OTHER_FOLDER           = "Other";


    // create a single instance of Gson
    private final Gson gson = new GsonBuilder().create();


    /**
     * Both routes accept only POST with a JSON body and require write permission.
     */
    public void mount(@NonNull RouteGroup routes) {
        routes.newRoute("/exchange/validate")
              .method(HttpMethod.POST)
              .handler(this::validatePackage)
              .type("application/json")
              .requirePermission(PermissionType.WRITE)
              .mount();

        routes.newRoute("/exchange/import")
              .method(HttpMethod.POST)
              .handler(this::doImport)
              .type("application/json")
              .requirePermission(PermissionType.WRITE)
              .mount();
    }

    /**
     * Handles a validate request. It decodes the "package" field, unzips it under a fresh random
     * folder, and returns that folder's key plus the readme, version and module problems, and a
     * per-category file summary. Request-level failures are sent with sendError and return null.
     * Later problems are reported inside the JSON body instead.
     */
    private String validatePackage(@NonNull RequestContext request, @NonNull HttpServletResponse response) throws IOException {
        RouteResponse routeResponse = new RouteResponse();
        JsonObject    jsonObject;

        // get the JSON payload from the body of the request
        try {
            jsonObject = JsonParser.parseReader(request.getRequest().getReader()).getAsJsonObject();
        }
        catch( IOException e ) {
            // Gson wraps read failures in its own unchecked exceptions, so this catch only sees
            // IOException thrown while getting the reader.
            log.warnf("IO Exception while decoding validate request", e);
            response.sendError(409, "Error when reading JSON");
            return null;
        }

        if( null == jsonObject ) {
            log.warn("Could not parse request");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Could not parse request");
            return null;
        }
        JsonElement jsonElement = jsonObject.get(PACKAGE_KEY);
        String      b64Package  = (jsonElement == null) ? "" : jsonElement.getAsString();

        if( StringUtils.isEmpty(b64Package) ) {
            log.warnf("Did not get package in payload");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Received empty Ignition Exchange package");
            return null;
        }

        byte[] decodedBytes = decode(b64Package);
        // decode returns an empty array on any failure, so the length test is what catches bad
        // base 64. The null test covers the declared contract.
        if( (null == decodedBytes) || (0 == decodedBytes.length) ) {
            String invalidB64Msg = "Did not receive valid base 64 encoding";
            log.warn(invalidB64Msg);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, invalidB64Msg);
            return null;
        }

        log.debugf("Decoded bytes length is %d",decodedBytes.length);

        // get the context so we can get to the tempDir
        GatewayContext context = request.getGatewayContext();

        // get the package as a zip so that we can unzip it
        UUID    uuid = UUID.randomUUID();
        Path    packagePath;

        try {
            // packagePath is where we will unzip the Ignition Exchange package for further processing
            // resolvePath ensures that the package path is a subfolder of the EXCHANGE_DIRECTORY temp sub-folder
            packagePath = getExchangePath(context, uuid.toString(), routeResponse);
        }
        catch( IllegalArgumentException impossible ) {
            // getExchangePath has already written an error status and message into routeResponse
            // before rethrowing, so returning its JSON reports that failure to the caller instead
            // of a bare HTTP error.
            return routeResponse.toJsonString();
        }

        // A failure to create the package folder does not throw. getExchangePath records it in
        // routeResponse and still returns the path, so the status must be checked here before
        // anything is unzipped.
        if( !routeResponse.isGoodStatus() ) {
            // we couldn't create the exchange package directory
            return routeResponse.toJsonString();
        }

        // ok, unzip the raw zip file data to a folder
        try( ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(decodedBytes)) ) {

            // go through each entry in the zip file
            for( ZipEntry zipEntry=zis.getNextEntry(); zipEntry != null; zipEntry=zis.getNextEntry() ) {
                // The first entry that fails stops the whole unzip and reports an error. Files
                // already written for earlier entries stay in the package folder.
                String msg = processZipEntry(zis, zipEntry, packagePath);
                if( msg != null ) {
                    routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    routeResponse.setMessage(msg);
                    return routeResponse.toJsonString();
                }
            }

            // close current entry and return
            zis.closeEntry();

            // if we get here, the package has been successfully unzipped
            // tell the user we got it and refer to it by the package id
            routeResponse.updateResult(RESULT_KEY, new JsonPrimitive(uuid.toString()));
            routeResponse.setMessage("Ignition Exchange package saved");
        }
        catch( IOException e ) {
            log.warn("Error processing zip input stream", e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Error processing package");
            return null;
        }

        // Go and find the readme.txt file, if there is one
        String readMe = getReadMe(packagePath, routeResponse);
        if( StringUtils.isNotEmpty(readMe) ) {
            routeResponse.updateResult(RESULT_README, new JsonPrimitive(readMe));
        }

        // Each category that is present adds an entry holding its file names and whether it can
        // only be imported by hand. Categories whose folder is absent are left out entirely.
        JsonObject summary    = new JsonObject();  // summary info about each of the different package types
        JsonObject manifest   = getManifest(packagePath);

        // ensure the platform version won't prevent import
        checkPlatformVersion(manifest, routeResponse);

        // check for any modules that may be problematic
        JsonArray moduleErrors = getModuleProblems(manifest, context);
        // The "modules" key is added only when there is at least one problem.
        if( !moduleErrors.isEmpty() ) {
            routeResponse.updateResult("modules", moduleErrors);
        }

        // does this package contain projects?
        Path      projectsPath = packagePath.resolve(PROJECTS_FOLDER);
        // The existing mutable projects are listed only when the package has projects, since they
        // are the only possible import targets.
        if( Files.exists(projectsPath) ) {
            // get the currently-mutable projects
            JsonArray existingProjects = getExistingProjects(context);
            routeResponse.updateResult("existingProjects", existingProjects);

            // get the projects in this package and add a summary
            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getPackageProjects(projectsPath));
            // Projects are the only category that the import route handles. Every other category
            // is reported as manual import only.
            categoryInfoJson.add("manualImportOnly", new JsonPrimitive(false));
            summary.add("projects", categoryInfoJson);
        }

        // does this package contain tag backups?
        Path      tagsPath = packagePath.resolve(TAGS_FOLDER);
        if( Files.exists(tagsPath) ) {
            // get the tag backups in this package and add a summary
            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getTags(tagsPath));
            categoryInfoJson.add("manualImportOnly", new JsonPrimitive(true));
            summary.add("tags", categoryInfoJson);
        }

        // does this package contain images?
        Path      imagesPath = packagePath.resolve(IMAGES_FOLDER);
        if( Files.exists(imagesPath) ) {
            // get the images in this package and add a summary
            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getImages(imagesPath));
            categoryInfoJson.add("manualImportOnly", new JsonPrimitive(true));
            summary.add("images", categoryInfoJson);
        }

        // does this package contain module data?
        Path      moduleDataPath = packagePath.resolve(MODULE_DATA_FOLDER);
        if( Files.exists(moduleDataPath) ) {
            // get the module data backups in this package and add a summary
            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getModuleData(moduleDataPath));
            categoryInfoJson.add("manualImportOnly", new JsonPrimitive(true));
            summary.add("moduleData", categoryInfoJson);
        }
        // does this package contain database backups?
        Path      sqlPath = packagePath.resolve(SQL_FOLDER);
        if( Files.exists(sqlPath) ) {
            // get the SQL backups in this package and add a summary
            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getSqlBackups(sqlPath));
            categoryInfoJson.add("manualImportOnly", new JsonPrimitive(true));
            summary.add("sql", categoryInfoJson);
        }

        // does this package contain configuration backups?
        Path      configPath = packagePath.resolve(CONFIG_FOLDER);
        if( Files.exists(configPath) ) {
            // get the configuration backups in this package and add a summary
            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getConfigs(configPath));
            categoryInfoJson.add("manualImportOnly", new JsonPrimitive(true));
            summary.add("configs", categoryInfoJson);
        }

        // does this package contain other non-standard items?
        Path      nonStdItemsPath = packagePath.resolve(OTHER_FOLDER);
        if( Files.exists(nonStdItemsPath) ) {
            // get the other items in this package and add a summary
            JsonObject categoryInfoJson = new JsonObject();
            categoryInfoJson.add("files", getOtherItems(nonStdItemsPath));
            categoryInfoJson.add("manualImportOnly", new JsonPrimitive(true));
            summary.add("other", categoryInfoJson);
        }

        // did we add anything to the item summary?
        if( !summary.entrySet().isEmpty() ) {
            routeResponse.updateResult("summary", summary);
        }

        log.tracef("Returning route response of %s", routeResponse.toJsonString());
        return routeResponse.toJsonString();
    }


    /**
     * Create an {@link Path} to the described Exchange /_temp/ directory.
     *
     * @param context
     * @param packageKey  we refer to the raw Ignition Exchange package as a "package", but it's a zip file
     * @param routeResponse
     *
     * @return a {@link Path} pointing to the location where the Ignition Exchange "package" will be stored.
     *
     * @throws IllegalArgumentException if the package key can't be converted to a valid file path
     *
     * @implNote the gateway's global tempDir is re-used; the package key is resolved securely so that
     *           the resulting path can't point outside of the exchange directory.
     */
    private @NonNull Path getExchangePath(@NonNull GatewayContext context, @NonNull String packageKey, @NonNull RouteResponse routeResponse) {

        // this allows getting absolute paths AND paths from the root of the filesystem
        FileSystem fileSystem  = FileSystems.getDefault();
        // All packages live under one "exchange_packages" folder inside the gateway temp
        // directory, with one subfolder per package key.
        Path       baseDirPath = fileSystem.getPath(context.getSystemManager().getTempDir().getPath(), EXCHANGE_DIRECTORY).toAbsolutePath();
        Path       exchangePath;

        try {
            // resolve the path to prevent relative directory attacks
            exchangePath = SecurePathUtils.resolvePath(baseDirPath, packageKey);
        }
        catch( IllegalArgumentException e ) {
            // log at most once per minute
            LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, String.format("Invalid package key '%s'", packageKey), e);
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage("Unable to resolve exchange package path");
            throw e;
        }

        // ensure that the exchange directory exists
        try {
            // createDirectories succeeds if the folder already exists. That is what lets import
            // reopen a folder that validate made earlier.
            Files.createDirectories(exchangePath);
        }
        catch( FileAlreadyExistsException e ) {
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage(String.format("The path for this package already exists and is not a folder: %s",e.getLocalizedMessage()));
        }
        catch( SecurityException e ) {
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage(String.format("Unknown security exception: %s",e.getLocalizedMessage()));
        }
        catch( IOException e ) {
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage(String.format("Unknown error creating directory: %s",e.getLocalizedMessage()));
        }
        // The path is returned even when creation failed. Callers must check
        // routeResponse.isGoodStatus() before using it.
        return exchangePath;
    }

    /**
     * Save the current ZipEntry to the exchangePath.
     * <blockquote>Note:  the zip entry name is untrusted, so it is only resolved through
     *             {@link SecurePathUtils} to prevent directory traversal.
     * </blockquote>
     *
     * @param zis  The ZipInputStream containing the Ignition Exchange package
     * @param zipEntry  The current zipEntry being processed
     * @param exchangePath  The path to the directory where the current zipEntry should be stored
     * @return null if the file was saved; if an error occurred the returned string describes it
     */
    private @Nullable String processZipEntry(@NonNull ZipInputStream zis, @NonNull ZipEntry zipEntry, @NonNull Path exchangePath) {
        // Entry names come from the uploaded zip, so they are resolved against exchangePath rather
        // than joined directly.
        String zipEntryName = zipEntry.getName();
        log.tracef("Processing zip entry %s",zipEntryName);
        Path newPath;
        try {
            // secure resolve
            newPath = SecurePathUtils.resolvePath(exchangePath, zipEntryName);
        }
        catch( IllegalArgumentException e ) {
            LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, String.format("Package zip contains an entry with illegal name '%s'", zipEntryName), e);
            // The reply is generic, and the offending name goes only to the rate-limited log.
            return "Error processing package";
        }

        // Directory entries write nothing themselves. Folders only appear as parents of file
        // entries, so an empty folder in the zip does not show up on disk.
        if( !zipEntry.isDirectory() ) {
            // write the data to a file at the given location
            byte[] buffer = new byte[2048];
            int    len;

            // ensure all intermediate directories as listed in the zipEntry file exist
            try {
                // This runs for every file entry because a zip need not contain separate directory
                // entries for the folders in an entry name. For example, "Projects/a/b.zip" can
                // arrive with no "Projects/" entry before it.
                Files.createDirectories(newPath.getParent());
            }
            catch( FileAlreadyExistsException e ) {
                String msg = String.format("Tried to create directory %s, but it or a parent already exists as a file. Can not unzip exchange package",newPath.getParent());
                log.warnf(msg,e);
                return msg;
            }
            catch( IOException e ) {
                String msg = String.format("Error creating folder structure for %s",newPath.getParent());
                log.warnf(msg,e);
                return msg;
            }

            // now write the data in the zipEntry
            try( OutputStream fos = Files.newOutputStream(newPath) ) {
                log.tracef("About to write to file %s",newPath);
                // ZipInputStream.read stops at the end of the current entry and returns -1 there,
                // so this loop copies exactly one entry. Only len bytes are written because the
                // last read usually fills just part of the 2048-byte buffer.
                while( (len=zis.read(buffer)) > 0 ) {
                    fos.write(buffer, 0, len);
                }
            }
            catch( IOException e ) {
                String msg = String.format("Error while writing Ignition Exchange package entry to disk: %s",newPath.toString());
                log.warnf(msg,e);
                return msg;
            }
        }
        // success
        return null;
    }

    /**
     * Extract any README.txt file as a string.
     *
     * @param packageDirectory  where the Ignition Exchange package was unzipped to
     * @return a String containing the contents of the README.txt file, or null if none was found
     */
    private String getReadMe(Path packageDirectory, RouteResponse routeResponse) {
        // Files.list returns only the top level of the unzipped package, so a readme inside a
        // subfolder is never picked up.
        try( Stream<Path> fileStream = Files.list(packageDirectory) ) {  // list does NOT descend into directories

            // The match is a case-insensitive suffix test on the full path. "README.md",
            // "readme.txt" and "myreadme.txt" all match. If several files match, the one returned
            // depends on listing order.
            Path readMePath = fileStream
                              .filter( p ->
                                             // allow either .txt or .md
                                             p.toString().toLowerCase().endsWith("readme.txt") ||
                                             p.toString().toLowerCase().endsWith("readme.md")
                              )
                              .findAny()  // we expect zero or one readme file; if >1 then any one is used
                              .orElse(null);

            if( readMePath != null ) {
                String readMeString = Files.readString(readMePath);
                return readMeString;
            }
            // else, didn't find a readme;
            log.tracef("No readme file found");
        }
        catch( IOException e ) {
            // couldn't read the README.txt
            routeResponse.setMessage(String.format("Error reading README.txt: %s",e.getLocalizedMessage()));
        }
        // A read failure only replaces the message and leaves the status at its current value. A
        // package with an unreadable readme still validates, but the earlier "saved" message is
        // overwritten.
        return null;
    }

    /**
     * Get an array of names of mutable projects in the given context.
     *
     * @param context
     * @return an array of mutable project names
     */
    private JsonArray getExistingProjects(GatewayContext context) {
        JsonArray            array = new JsonArray();
        ProjectManager       mgr   = context.getProjectManager();
        if( mgr != null ) {
            // Only mutable projects are offered, since only those can receive an import.
            Map<String,ResourceCollectionManifest> manifestMap = mgr.getManifests();
            for( String projectName : manifestMap.keySet() ) {
                if( mgr.isMutable(projectName) ) {
                    array.add(projectName);
                }
            }
        }
        return array;
    }

    /**
     * Get an array of the projects found in the given path.
     *
     * @param projectsPath
     * @return an array of objects holding the entry names
     */
    private JsonArray getPackageProjects(Path projectsPath) {
        JsonArray array = new JsonArray();
        // Each of these listers reports only the direct children of its folder, files and
        // subfolders alike, by file name. An I/O error is logged and yields whatever was collected
        // before it.
        try( DirectoryStream<Path> directoryStream = Files.newDirectoryStream(projectsPath) ) {
            for( Path path : directoryStream ) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }
        }
        catch( IOException e ) {
            log.warnf("Issue reading Projects folder during Exchange package import");
        }
        return array;
    }

    /**
     * Get an array of the tags found in the given path.
     *
     * @param tagsPath
     * @return an array of objects holding the entry names
     */
    private JsonArray getTags(Path tagsPath) {
        JsonArray array = new JsonArray();
        try( DirectoryStream<Path> directoryStream = Files.newDirectoryStream(tagsPath) ) {
            for( Path path : directoryStream ) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }
        }
        catch( IOException e ) {
            log.warnf("Issue reading Tags folder during Exchange package import");
        }
        return array;
    }

    /**
     * Get an array of the images found in the given path.
     *
     * @param imagesPath
     * @return an array of objects holding the entry names
     */
    private JsonArray getImages(Path imagesPath) {
        JsonArray array = new JsonArray();
        try( DirectoryStream<Path> directoryStream = Files.newDirectoryStream(imagesPath) ) {
            for( Path path : directoryStream ) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }
        }
        catch( IOException e ) {
            log.warnf("Issue reading Images folder during Exchange package import");
        }
        return array;
    }

    /**
     * Get an array of the module data found in the given path.
     *
     * @param moduleData
     * @return an array of objects holding the entry names
     */
    private JsonArray getModuleData(Path moduleData) {
        JsonArray array = new JsonArray();
        try( DirectoryStream<Path> directoryStream = Files.newDirectoryStream(moduleData) ) {
            for( Path path : directoryStream ) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }
        }
        catch( IOException e ) {
            log.warnf("Issue reading module data folder during Exchange package import");
        }
        return array;
    }

    /**
     * Get an array of the SQL backups found in the given path.
     *
     * @param sqlPath
     * @return an array of objects holding the entry names
     */
    private JsonArray getSqlBackups(Path sqlPath) {
        JsonArray array = new JsonArray();
        try( DirectoryStream<Path> directoryStream = Files.newDirectoryStream(sqlPath) ) {
            for( Path path : directoryStream ) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }
        }
        catch( IOException e ) {
            log.warnf("Issue reading sql backups folder during Exchange package import");
        }
        return array;
    }

    /**
     * Get an array of the configuration backups found in the given path.
     *
     * @param configPath
     * @return an array of objects holding the entry names
     */
    private JsonArray getConfigs(Path configPath) {
        JsonArray array = new JsonArray();
        try( DirectoryStream<Path> directoryStream = Files.newDirectoryStream(configPath) ) {
            for( Path path : directoryStream ) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }
        }
        catch( IOException e ) {
            log.warnf("Issue reading configuration folder during Exchange package import");
        }
        return array;
    }

    /**
     * Get an array of the other items found in the given path.
     *
     * @param otherItemPath
     * @return an array of objects holding the entry names
     */
    private JsonArray getOtherItems(Path otherItemPath) {
        JsonArray array = new JsonArray();
        try( DirectoryStream<Path> directoryStream = Files.newDirectoryStream(otherItemPath) ) {
            for( Path path : directoryStream ) {
                JsonObject json = new JsonObject();
                json.addProperty("name", path.getFileName().toString());
                array.add(json);
            }
        }
        catch( IOException e ) {
            log.warnf("Issue reading other items folder during Exchange package import");
        }
        return array;
    }

    /**
     * Get a JSON object representing the contents of the MANIFEST file, if it exists.  If it doesn't exist,
     * return an empty object.
     *
     * @param packagePath
     * @return a JSON object
     */
    private JsonObject getManifest(@NonNull Path packagePath) {
        // The manifest is a file named exactly "MANIFEST" at the package root, with no extension.
        Path      manifestPath = packagePath.resolve("MANIFEST");
        if( Files.exists(manifestPath) ) {
            try {
                String manifest = Files.readString(manifestPath);
                return JsonParser.parseString(manifest).getAsJsonObject();
            }
            catch( IOException e ) {
                log.warnf("Manifest exists for package '%s', but could not be read", packagePath);
            }
        }
        // An absent or unreadable manifest gives an empty object, so the version and module checks
        // find no keys and report nothing.
        return new JsonObject();
    }

    private void checkPlatformVersion(@NonNull JsonObject manifest, @NonNull RouteResponse routeResponse) {
        // A blank version value is only logged. It does not block validation.
        if( manifest.has("ignition-version") ) {
            String ignitionVersion = manifest.get("ignition-version").getAsString();
            if( StringUtils.isNotEmpty(ignitionVersion) ) {
                Version requiredVersion = Version.parse(ignitionVersion);
                Version platformVersion = IgnitionGateway.get().getVersion();
                // When the package's required platform version is newer than the running gateway,
                // the response is marked as an error. Validation still goes on, so the caller also
                // gets the module checks and the content summary.
                if( platformVersion.isFutureVersion(requiredVersion) ) {
                    String msg = String.format("Minimum required platform version for this package is %s", requiredVersion);
                    routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    routeResponse.setMessage(msg);
                    log.info(msg);
                }
            }
            else {
                log.warn("Package has ignition-version in manifest, but value was missing or empty.");
            }
        }
    }

    private JsonArray getModuleProblems(@NonNull JsonObject manifest, @NonNull GatewayContext context) {
        JsonArray moduleIssues = new JsonArray();

        if( manifest.has("modules") ) {
            // Each element is expected to be an object with "name" holding a module id and an
            // optional "version" holding a minimum version.
            JsonArray moduleRequirements = manifest.getAsJsonArray("modules");

            // create a reference table of existing module versions so we can quickly check whether they are ok
            List<ModuleInfo>      existingModuleInfos = context.getModuleManager().getModules().stream().map(GatewayModule::getInfo).toList();
            // Collectors.toMap throws IllegalStateException when two entries share a key, so these
            // maps assume each installed module id occurs once.
            Map<String, Version>  existingModuleVersions = existingModuleInfos.stream().collect(Collectors.toMap(ModuleInfo::getId, ModuleInfo::getVersion));
            Map<String, String>   existingModuleNames = existingModuleInfos.stream().collect(Collectors.toMap(ModuleInfo::getId, ModuleInfo::getName));

            // all of the modules required
            for( JsonElement moduleRequirement: moduleRequirements ) {
                JsonObject moduleJson = new JsonObject();
                String     moduleId   = null;
                String     minVersion = null;

                JsonObject obj = moduleRequirement.getAsJsonObject();

                if( obj.has("name") ) {
                    moduleId = obj.get("name").getAsString();
                }
                // If the manifest entry has no "name", moduleId stays null and Gson stores it as
                // JSON null.
                moduleJson.addProperty("moduleId", moduleId);

                if( StringUtils.isNotEmpty(moduleId) ) {
                    if( obj.has("version") ) {
                        minVersion = obj.get("version").getAsString();
                        moduleJson.addProperty("requiredVersion", minVersion);
                    }

                    Version existingVersion = existingModuleVersions.get(moduleId);
                    if( existingVersion != null ) {
                        // check the version to see if it is at least the required version
                        if( StringUtils.isNotEmpty(minVersion) ) {
                            // isFuture is true when the package's minimum version is newer than
                            // the installed one. For example, minimum 2.0.0 with 1.5.0 installed
                            // gives "upgrade". If no version is given, any installed version
                            // passes.
                            boolean isFuture = existingVersion.isFutureVersion(Version.parse(minVersion));
                            if( isFuture ) {
                                moduleJson.addProperty("issue", "upgrade");
                                // add any more module info
                                String moduleName = existingModuleNames.get(moduleId);
                                if( StringUtils.isNotEmpty(moduleName) ) {
                                    moduleJson.addProperty("moduleName", moduleName);
                                }
                                log.infof("For module %s, package requires version %s but version %s is installed", moduleId, minVersion, existingVersion);
                            }
                            else {
                                log.tracef("Module %s exists and meets min version of %s", moduleId, minVersion);
                            }
                        }
                    }
                    else {
                        // A module id that is not installed at all is reported as "missing"
                        // whether or not a minimum version was listed.
                        moduleJson.addProperty("issue", "missing");
                        log.infof("Package requires module '%s', which is missing", moduleId);
                    }
                }
                else {
                    // the module entry in the manifest has no name
                    log.warn("JSON for modules info in exchange package is malformed.");
                }

                // Only entries that got an issue are returned. Nameless entries and modules that
                // meet their version are logged and then dropped.
                if( moduleJson.has("issue") ) {
                    moduleIssues.add(moduleJson);
                }
            }
        }

        return moduleIssues;
    }

    /**
     * Handles an import request. It takes the "packageId" from a previous validate call and the
     * optional "targetProject", then imports every project file in the package's Projects folder
     * into that project. Failures found after parsing are returned in the JSON body.
     */
    private String doImport(@NonNull RequestContext request, @NonNull HttpServletResponse response) throws IOException {
        RouteResponse routeResponse = new RouteResponse();
        JsonObject    jsonObject;

        // get the JSON payload from the body of the request
        try {
            jsonObject = JsonParser.parseReader(request.getRequest().getReader()).getAsJsonObject();
        }
        catch( IOException e ) {
            log.warnf("IO Exception while decoding import request", e);
            response.sendError(409, "Error when reading JSON");
            return null;
        }

        if( null == jsonObject ) {
            log.warn("Could not parse request");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Could not parse request");
            return null;
        }

        String objectString = jsonObject.toString();
        // Only the first 255 characters are logged, because the body may carry large content. A
        // 1000-character body logs characters 0 to 254.
        log.debugf("Received jsonObject %s",objectString.substring(0,Math.min(objectString.length(),255)));

        JsonElement jsonElement = jsonObject.get(PACKAGE_ID_KEY);
        String      packageId   = (jsonElement == null) ? "" : jsonElement.getAsString();

        if( StringUtils.isEmpty(packageId) ) {
            log.warn("No package id received");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Could not parse packageID");
            return null;
        }

        // try to get the package directory
        Path       packagePath;
        try {
            // packageId is the folder key that validatePackage returned. It goes through the same
            // resolution as at upload, so it can only name a folder under the exchange directory.
            packagePath = getExchangePath(request.getGatewayContext(), packageId, routeResponse);
        } catch( IllegalArgumentException e) {
            return routeResponse.toJsonString();
        }

        // A missing targetProject becomes the empty string. That name then goes through find and,
        // if nothing is found, createSafe, just like any other unknown name.
        String projectName = (jsonObject.get(EXISTING_PROJECT_KEY) == null) ? "" : jsonObject.get(EXISTING_PROJECT_KEY).getAsString();

        // do the project imports
        try {
            // Only project content is imported here. Every other category that validation lists is
            // marked manualImportOnly.
            doProjectImports(request.getGatewayContext(), packagePath, projectName, routeResponse);
        }
        catch( IOException e ) {
            // An I/O error is logged and reported as an error in the response.
            log.warn("I/O error importing package", e);
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage("Error reading package projects. Import failed");
        }

        return routeResponse.toJsonString();
    }


    /**
     * Decode a base 64 string.
     *
     * @param b64String a base 64 encoded string
     * @return the decoded bytes, or an empty array if the string could not be decoded
     */
    byte[] decode(String b64String) {
        if( StringUtils.isNotEmpty(b64String) ) {
            byte[] decodedBytes;

            try {
                decodedBytes = Base64.decode(b64String);
                if( (decodedBytes != null) && (decodedBytes.length > 0) ) {
                    log.tracef("Decoded bytes have length %d",decodedBytes.length);
                    return decodedBytes;
                }
                // else, we can't decode the bytes
                if( null == decodedBytes ) {
                    log.warn("Decoded bytes returned null");
                }
                else {
                    log.warn("Decoded bytes returned zero length");
                }
            }
            catch( Exception e ) {
                log.warn("Could not decode Ignition Exchange package.", e);
            }
        }
        else {
            log.warn("Received empty payload.");
        }

        // Every failure path returns an empty array, never null. Callers treat length 0 as "not
        // valid base 64".
        return new byte[0];
    }


    /**
     * Walk through the Exchange package directory and import all the found projects.
     * <p>
     *     Each regular file in the Projects folder will be processed as a project export.
     * </p>
     *
     * @param context
     * @param packagePath
     * @param projectName
     *
     * @throws IOException
     */
    private void doProjectImports(@NonNull GatewayContext context, @NonNull Path packagePath, String projectName, @NonNull RouteResponse routeResponse) throws IOException {
        // get the project that the user wants to import these objects to, or create it
        ProjectManager                       projectManager = context.getProjectManager();
        // An existing project keeps its manifest. Imported resources are merged into it as create
        // or modify operations.
        RuntimeResourceCollection            existingProject = projectManager.find(projectName).orElse(null);
        if( existingProject == null ) {
            // the project doesn't exist yet
            projectName = projectManager.createSafe(projectName, ResourceCollectionManifest.newBuilder().build(), new LinkedList<>());
            existingProject = projectManager.find(projectName).orElse(null);
            if( existingProject == null ) {
                log.warnf("Could not create project '%s'", projectName);
                routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                routeResponse.setMessage(String.format("Project %s did not exist and could not be created",projectName));
                return;
            }
        }

        Path                   projectFolderPath = packagePath.resolve(PROJECTS_FOLDER);
        // Files.walk descends into every subfolder of Projects, unlike the top-level listing used
        // for the summary. Project files nested deeper are imported too.
        try( Stream<Path>      paths = Files.walk(projectFolderPath)) {

            // filter out folders, otherwise we will get an exception when we try to open it in the ProjectFileUtil
            List<Path>                           projectPathList = paths.filter( Files::isRegularFile ).toList();
            // For building the list of change operations. Because a project import may reference the same resources
            // as another import, use a map so each resource gets imported only once.
            Map<ResourcePath, ChangeOperation> changeOperationsMap = new LinkedHashMap<>();

            // look at each of the project files in the exchange package
            // if the files are properly formatted, then process them
            // if the files are not properly formatted, then we log a warning and continue to the next file
            for( Path projectPath : projectPathList ) {
                // read the project file and add the change operations to the runtime copy of the project
                ProjectImport projectImport = ProjectFileUtil.fromProjectFile(projectPath.toFile(), projectName).orElse(null);

                if( projectImport != null ) {
                    Set<Resource> resources = projectImport.resources();

                    // for each resource in this project add a change operation
                    for( Resource resource : resources ) {
                        // get the "real" resource from the collection
                        Resource existingResource = existingProject.getResource(resource.getResourcePath()).orElse(null);

                        // The create or modify choice is made against the project as it is before
                        // this import, not against operations queued from earlier files.
                        if( null == existingResource ) {
                            // new resource
                            changeOperationsMap.put(resource.getResourcePath(),
                                                    ChangeOperation.newCreateOp(resource));
                            log.tracef("ChangeOp = add for resource %s", resource.getResourcePath().toString());
                        }
                        else {
                            // existing resource
                            changeOperationsMap.put(resource.getResourcePath(),
                                                    ChangeOperation.newModifyOp(resource, existingResource.getResourceSignature()));
                            log.tracef("ChangeOp = modify for resource %s", resource.getResourcePath().toString());
                        }
                    }
                }
                else {
                    // we couldn't parse the resources, don't try to import them
                    log.warnf("Error parsing resources for project import '%s'", projectPath.toString());
                }
            }

            // we have built change operations for all the projects to be imported, now push the resources to the target project
            if( !changeOperationsMap.isEmpty() ) {
                // All operations go out in one push, so the import is applied as a single change
                // after every file has been read. A file that fails to parse is skipped, but a
                // SAXException aborts before anything is pushed.
                projectManager.push(new ArrayList<>(changeOperationsMap.values()));
                log.tracef("Pushed change operations to project '%s'",projectName);

            }
            else {
                log.tracef("No change operations found for project '%s'",projectName);
            }

        }
        catch( SAXException e) {
            // a project file's XML couldn't be parsed
            String msg = String.format("Project '%s' has invalid XML and could not be parsed. Import failed", projectName);
            log.warnf(msg, e);
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage(msg);
        }
        catch( ResourceCollectionInvalidException e) {
            String msg = String.format("Project '%s' is invalid. Import failed", projectName);
            log.warnf(msg, e);
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage(msg);
        }
        catch ( PushException e ) {
            // the project was updated while we were importing it
            String msg = String.format("Project '%s' has changed while resources were being imported. Import failed.", projectName);
            log.warnf(msg, e);
            routeResponse.updateStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            routeResponse.setMessage(msg);
        }
    }

    /**
     * Accumulates the outcome of one request. It starts as 200 with an empty message and result,
     * and is serialized once at the end.
     */
    private class RouteResponse {
        private int     statusCode = HttpServletResponse.SC_OK;
        private String  message    = "";
        private final   JsonObject result     = new JsonObject();

        /**
         * SC_OK is ignored, so once an error code is set it can never be reset to success. A later
         * error code replaces an earlier one.
         */
        void updateStatus(int code) {
            if( code != HttpServletResponse.SC_OK ) {
                statusCode = code;
            }
        }

        /**
         * Each call replaces the message, so the last writer wins. An error message can be
         * overwritten by a later informational one, even though the status stays an error.
         */
        void setMessage(String msg) {
            message = msg;
        }

        void updateResult(String key, JsonElement jsonElement) {
            result.add(key, jsonElement);
        }

        boolean isGoodStatus() {
            return statusCode == HttpServletResponse.SC_OK;
        }

        /**
         * Return this response as a JSON string.  All key values are always returned, including a
         * (possibly empty) "result" object.
         *
         * @return the JSON string of this response
         */
        @NonNull String toJsonString() {
            JsonObject ret = new JsonObject();
            // "status" is derived only from statusCode, so any non-200 code reads as "Error"
            // whatever the message says.
            ret.addProperty("status", (isGoodStatus() ? "Success" : "Error"));
            ret.addProperty("code", statusCode);
            ret.addProperty("message", message);
            // result is always present, as an empty object when nothing was added, so clients can
            // read it without a null check.
            ret.add("result", result);
            if( IgnitionExchangeRoutes.log.isDebugEnabled() ) {
                // to get pretty printing, if we have to
                Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();
                IgnitionExchangeRoutes.log.tracef("Returning json of %s", prettyGson.toJson(ret));
            }
            // Uses the shared compact Gson of the enclosing instance. The pretty-printing one
            // above is built only for the log text.
            return IgnitionExchangeRoutes.this.gson.toJson(ret);
        }

    }

}
