/*
 * Serves the HTTP API for the module lifecycle: uploading a .modl file, installing it, reading and
 * accepting its EULA, reading and accepting its signing certificate, marking modules for
 * uninstall, and enabling or disabling them. mount registers every route with its handler, HTTP
 * method, renderer, required permission and OpenAPI description. Upload must come first, because
 * it writes the file under the module root and creates or flags the configuration entry that the
 * install, EULA and certificate handlers later look up by the moduleId query parameter. All
 * handlers reach the module manager and its ModuleConfiguration through the request's gateway
 * context. Uninstall and toggle-state read JSON bodies and report back only the ids that failed.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes.api.v1;

import com.garvozo.catapult.util.FileUtil;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.modules.ModuleCertificate;
import com.garvozo.ignition.gateway.modules.ModuleConfiguration;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.modules.ModuleUtil;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Routes for uploading, installing, uninstalling, enabling, and disabling modules.
 */
public class ModuleInstallRoutes {

    /**
     * One Gson instance is shared by every route renderer, by request-body parsing in uninstall
     * and toggleModuleState, and by the static example builders, so record components serialize
     * under their own names.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Logger named after the runtime class, built once per instance in the constructor.
     */
    private final LoggerEx log;

    public ModuleInstallRoutes() {
        this.log = LoggerEx.newBuilder().build(getClass().getName());
    }

    /**
     * Must run before any request reaches these handlers. The two /modules/eula and two
     * /modules/certificate registrations share a path and differ only by method: GET reads, POST
     * accepts. Only the GET eula route has no JSON renderer, because its handler writes HTML bytes
     * straight to the response and returns null.
     */
    public void mount(RouteGroup routes) {
        // The same example object is reused as the documented example for every moduleId query
        // parameter below.
        JsonObject moduleIdParamExample = JsonUtilities.asJsonObject("moduleId", "com.example.moduleid");


        // Needs WRITE permission; its handler stores the file and creates the configuration entry
        // that the later routes depend on.
        routes.newRoute("/modules/upload")
            .handler(this::uploadModule)
            .method(HttpMethod.POST)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag("modules")
                .summary("Upload Module")
                .description("Upload an Ignition Module to prepare for installation.")
                .queryParameter(
                    "fileName",
                    "Used as the filename when the .modl is uploaded to the gateway's file system. This is arbitrary" +
                        " and will result in the module being stored at the module root location" +
                        " (typically `{ignition-install-dir}/user-lib/modules/{fileName}`)",
                    true,
                    JsonType.STRING,
                    JsonUtilities.asJsonObject("fileName", "Perspective-module-signed.modl")
                )
                .requestBody("The module .modl file, sent in the request body as a binary stream",
                    true, "binary stream", null)
                .response(200,
                    "Module file uploaded successfully",
                    "application/json",
                    SchemaUtil.fromType(ModuleUploadRecord.class)
                )
                .response(400, "Missing parameter: fileName or error reading module file.")
            )
            .mount();

        // Install works only on an id that upload has already registered in the configuration; any
        // other id gets 400.
        routes.newRoute("/modules/install")
            .handler(this::installModule)
            .method(HttpMethod.POST)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag("modules")
                .summary("Install Module")
                .description("Completes installation of a previously uploaded module")
                .response(200,
                    "Module installed successfully",
                    "application/json",
                    SchemaUtil.fromType(ModuleConfiguration.Entry.class)
                )
                .response(400, "Missing parameter: moduleId")
                .queryParameter("moduleId", "The moduleId of the module to be installed.",
                        true, JsonType.STRING, moduleIdParamExample)
            )
            .mount();

        // Declared as text/html with no renderer, since getEula copies the license entry bytes
        // directly into the response stream.
        routes.newRoute("/modules/eula")
                .handler(this::getEula)
                .method(HttpMethod.GET)
                .type("text/html")
                .requirePermission(PermissionType.READ)
                .openApi(api -> api.tag("modules")
                        .summary("View EULA")
                        .description("Retrieves the given module's EULA as HTML.")
                        .queryParameter("moduleId", "The ID of the module to retrieve the EULA from.", true,
                                      JsonType.STRING, moduleIdParamExample)
                        .response(200,"EULA successfully retrieved for module.")
                        .response(404, "No EULA found for module.")
                        .response(500, "Error retrieving EULA from module.")
                )
                .mount();

        // The only route in this group that calls nocache().
        routes.newRoute("/modules/eula")
            .handler(this::acceptEula)
            .method(HttpMethod.POST)
            .type("application/json")
            .renderer(GSON::toJson)
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag("modules")
                    .summary("Accept EULA")
                    .description("Accept a module's EULA")
                    .queryParameter("moduleId", "The ID of the module to accept the EULA for.", true,
                            JsonType.STRING, moduleIdParamExample)
                    .response(200, "EULA accepted successfully",
                            "application/json",
                            SchemaUtil.fromType(ResponseRecord.class))
                    .response(400, "Required parameter or license file missing.")
                    .response(409, "EULA already accepted.")
            )
            .nocache()
            .mount();

        // Reports only the first certificate of a new-style signature chain, as built in
        // getCertificate.
        routes.newRoute("/modules/certificate")
            .handler(this::getCertificate)
            .method(HttpMethod.GET)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api -> api.tag("modules")
                .summary("View Certificate Information")
                .description("Get details about the certificate for a given module.")
                .queryParameter("moduleId", "The ID of the module to get the certificate for.", true,
                        JsonType.STRING, moduleIdParamExample)
                .response(200, "Module certificate returned successfully",
                    "application/json",
                    SchemaUtil.fromType(ModuleCertificate.class))
                .response(404, "No certificate found for module.")
                .response(500, "Error retrieving the certificate.")
            )
            .mount();

        // Accepting stores the fingerprint in the configuration; the response's success flag is
        // the configuration's own verdict after storing.
        routes.newRoute("/modules/certificate")
            .handler(this::acceptCertificate)
            .method(HttpMethod.POST)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag("modules")
                .summary("Accept Certificate")
                .description("Accept a module's certificate.")
                .queryParameter("moduleId", "The ID of the module to accept the certificate for.", true,
                    JsonType.STRING, moduleIdParamExample)
                .response(200, "Module certificate accepted.",
                    "application/json",
                    SchemaUtil.fromType(ResponseRecord.class))
                .response(400, "Required parameter or certificate missing.")
                .response(409, "Certificate already accepted.")
            )
            .mount();


        // A DELETE carrying a JSON body; its example is built once at mount time by
        // getModuleUninstallExample and reparsed into a JSON tree for the OpenAPI document.
        routes.newRoute("/modules/uninstall")
            .handler(this::uninstall)
            .method(HttpMethod.DELETE)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag("modules")
                .summary("Uninstall Module[s]")
                .description("Configures module[s] to be uninstalled on the next Gateway restart.")
                .requestBody("A JSON object containing a list of module IDs to uninstall.",
                             true,
                             "application/json",
                             SchemaUtil.fromType(UninstallModuleRecord.class),
                             JsonParser.parseString(getModuleUninstallExample())
                )
                .response(200, "Module set for uninstallation successfully",
                          "application/json",
                          SchemaUtil.fromType(ResponseRecord.class)
                )
                .response(500, "Error reading request body")
            )
            .mount();

        // A PUT whose body holds two id lists; the response echoes back only the ids whose change
        // failed.
        routes.newRoute("/modules/toggle-state")
            .handler(this::toggleModuleState)
            .method(HttpMethod.PUT)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag("modules")
                .summary("Toggle Module State")
                .description("Enable and disable Ignition Modules. " +
                                 "Allows for operating on multiple modules per request.")
                .requestBody("A JSON object containing two lists of module IDs. " +
                                 "One list for enabling, another for disabling.",
                             true,
                             "application/json",
                             SchemaUtil.fromType(ToggleModuleStateRecord.class),
                             JsonParser.parseString(getModuleToggleExample())
                )
                .response(200,
                          "An object containing success state, and another object containing lists of modules that " +
                              "failed to enable/disable.",
                          "application/json",
                          SchemaUtil.fromType(ModuleToggleStateResult.class)
                )
                .response(500, "Error reading request body")
            )
            .mount();
    }

    /**
     * Reads the whole body into memory, asks the module manager for the target directory (which
     * may differ from the module root when the bytes are an upgrade), writes the file under a
     * cleaned name, then parses module info from that file. A known id is flagged for upgrade on
     * startup; a new id is added with the file's absolute path. It then stores the license hash or
     * certificate fingerprint only if each is already accepted, so the returned flags tell the
     * client whether the EULA or certificate routes must be called before install.
     */
    @SuppressWarnings("ReassignedVariable")
    private ModuleUploadRecord uploadModule(RequestContext request, HttpServletResponse response) throws IOException {
        // must read the file name from request params, as file name is not contained in the POST body
        Map<String, String[]> paramMap = request.getRequest().getParameterMap();
        // Only the first value of a repeated fileName parameter is used; an absent parameter
        // becomes the empty string and is rejected just below.
        String fileName = paramMap.get("fileName") != null ? String.valueOf(paramMap.get("fileName")[0]) : "";


        // Rejected before the body is read, so nothing is written for a missing name.
        if (fileName.isEmpty()) {
            log.error("'fileName' parameter not specified in request.");
            response.sendError(400, "Missing parameter: fileName");
            return null;
        }

        // Declared outside the try so the result can be built after the stream and zip file close;
        // the catch returns early, so every path reaching the final return has assigned all five.
        String moduleId;
        boolean licenseAccepted;
        boolean containsLicense;
        boolean isSigned;
        boolean certAccepted;

        // Write the file onto the gateway.
        // Attempt to create the module info from it directly. If we're able to: STORE it.
        // If not...: 400
        try (InputStream inputStream = request.getRequest().getInputStream()) {

            // create temp file to test the module binary
            byte[] bytes = IOUtils.toByteArray(inputStream);
            // This local is reassigned with the upgrade path on the next step, which is why the
            // method suppresses the reassigned-variable warning.
            File moduleRoot = getModuleRoot(request);
            ModuleManagerImpl moduleManager = getModuleManager(request);

            // check if this is an upgrade, if it is we should overwrite the current module file
            moduleRoot = moduleManager.getModuleUpgradePathFor(moduleRoot, bytes);

            // change file name if it contains illegal characters
            String safeFileName = FileUtil.stripIllegalCharacters(fileName);

            // The bytes are written to disk before parsing because ModuleUtil reads module info,
            // license hashes and fingerprints from a File rather than from the byte array.
            File tempFile = new File(moduleRoot + File.separator + safeFileName);

            // ensure the parent directory exists
            Files.createDirectories(tempFile.getParentFile().toPath());

            // CREATE with TRUNCATE_EXISTING replaces any file already at that path, so
            // re-uploading under the same fileName overwrites the earlier upload.
            Files.write(tempFile.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            ModuleConfiguration moduleConfig = moduleManager.getConfiguration();

            // attempt to read module
            ModuleInfo moduleInfo = ModuleUtil.readModuleInfo(tempFile);
            // A null result yields 400 before the configuration is touched, so no entry is added
            // or flagged for an unreadable file.
            if (moduleInfo == null) {
                log.error("Error reading module file.");
                response.sendError(400, "Module file missing or unreadable.");
                return null;
            }

            // From here the id inside the file, not the uploaded fileName, keys every
            // configuration change.
            moduleId = moduleInfo.getId();

            // if a config exists for this module id, it is an upgrade
            if (moduleConfig.getModuleConfigEntry(moduleId) != null) {
                // For an existing entry the upgrade is deferred to the next startup rather than
                // replacing the entry now.
                moduleConfig.markForUpgradeOnStartup(moduleInfo);
            } else {
                // Registers the absolute path so later routes can reopen the file through the
                // entry's filename.
                moduleConfig.add(moduleInfo, tempFile.getAbsolutePath(), null, null);
            }

            // Checked against the current configuration; when a license exists but is not yet
            // accepted, no hash is stored and acceptance is left to the POST /modules/eula route.
            licenseAccepted = ModuleUtil.licenseAccepted(moduleInfo, moduleConfig);
            containsLicense = ModuleUtil.containsLicenseFile(moduleInfo);
            if (containsLicense && licenseAccepted) {
                Long licenseCrc = ModuleUtil.readModuleLicenseHash(tempFile, moduleInfo);
                moduleConfig.setLicenseHash(moduleId, licenseCrc);
            }

            // Read before the zip is opened, but stored below only when the certificate counts as
            // accepted.
            String certThumbprint = ModuleUtil.readCertificateFingerprint(tempFile);
            try (ZipFile moduleZip = new ZipFile(tempFile)) {
                // The presence of a module-signatures entry alone makes the certificate count as
                // accepted on the next lines.
                boolean oldStyleSignature = GatewayUtils.zipEntryExists(moduleZip, "module-signatures");
                // A module counts as signed when its fingerprint byte array is non-empty.
                isSigned = ModuleUtil.getCertFingerprint(tempFile).length > 0;
                // Certificate counts as accepted if the module has an old-style signature, or if ModuleUtil accepts it
                certAccepted = oldStyleSignature || ModuleUtil.certificateAccepted(moduleInfo, moduleConfig,
                                                                                   moduleManager.isAllowUnsigned());
                // Three outcomes: accepted stores the fingerprint; unsigned while unsigned modules
                // are disallowed goes to quarantine; a signed but unaccepted module is left for
                // the certificate POST route.
                if (certAccepted) {
                    moduleConfig.setCertificateFingerprint(moduleId, certThumbprint);
                } else if (!isSigned && !(moduleManager.isAllowUnsigned())) {
                    // Unsigned modules are quarantined when unsigned modules are not allowed.
                    moduleManager.addToQuarantine(moduleInfo, 4);
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged and null is returned, so the renderer receives
            // no upload record.
            log.errorf("Error installing module: %s", e.getMessage());
            return null;
        }

        // containsLicense fills the containsEula component and isSigned fills containsCert, so the
        // JSON keys differ from the local names.
        return new ModuleUploadRecord(moduleId, licenseAccepted, certAccepted, containsLicense, isSigned);
    }

    /**
     * Looks up the entry by moduleId, picks the upgrade file when the entry is flagged for upgrade
     * and the registered file otherwise, reads it fully, and passes its base name and bytes to the
     * module manager. Any exception turns into a record with success false rather than an HTTP
     * error status.
     */
    private ResponseRecord installModule(RequestContext request, HttpServletResponse response) {
        try {
            String moduleId = request.getParameter("moduleId");

            ModuleConfiguration moduleConfig = getModuleManager(request).getConfiguration();
            // An id with no entry in the configuration yields null here and a 400 below.
            ModuleConfiguration.Entry entry = moduleConfig.entries().get(moduleId);

            if (entry == null) {
                response.sendError(400, "ModuleId missing or invalid.");
                return null;
            }

            // Example: after uploading a newer version of an installed module, shouldUpgrade is
            // true, so the new upgrade file is installed instead of the current file.
            String filename = entry.shouldUpgrade() ? entry.upgradeFilename() : entry.filename();
            assert filename != null;
            File moduleFile = new File(filename);

            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(moduleFile))) {
                byte[] moduleBytes = IOUtils.toByteArray(bufferedInputStream);
                // Only the file's base name travels with the bytes, not its directory.
                getModuleManager(request).installModule(moduleFile.getName(), moduleBytes);
            }
        } catch (Exception e) {
            log.errorf("Error installing module: %s", e.getMessage());
            // Failures still render as a normal JSON body, with success false.
            return new ResponseRecord(false, "Error installing module.");
        }

        return new ResponseRecord(true, "Module successfully installed.");
    }

    /**
     * Streams the module's license entry from its zip straight into the response as HTML and
     * returns null, because the body has already been written. The zip opened is the upgrade file
     * when one is set, but module info, including the license path, comes from the registered
     * filename via getModuleInfo. A module with no declared license file gets 404; a read failure
     * gets 500.
     */
    private Object getEula(RequestContext request, HttpServletResponse response) {
        ModuleConfiguration.Entry entry = getModuleEntry(request);
        assert entry != null;

        ModuleInfo moduleInfo = getModuleInfo(entry);
        String moduleId = moduleInfo.getId();
        // Falls back to the registered filename only when upgradeFilename is null.
        String filename = Objects.requireNonNullElse(entry.upgradeFilename(), entry.filename());

        File moduleFile = new File(filename);
        // A missing file is only logged; if a license is declared, opening the zip below then
        // fails and the catch answers 500.
        if (!moduleFile.exists()) {
            log.errorf("Module file not found for '%s'", moduleId);
        }

        String licenseFile = moduleInfo.getLicenseFile();
        if (licenseFile != null && !licenseFile.isEmpty()) {
            try (
                ZipFile file = new ZipFile(moduleFile);
                OutputStream stream = response.getOutputStream()
            ) {
                // The entry is found by the path that module info declares, and transferTo copies
                // all of its bytes to the client.
                file.getInputStream(file.getEntry(licenseFile)).transferTo(stream);
            } catch (IOException e) {
                // The exception is passed after the format argument so it is logged together with
                // the message.
                log.errorf("Unable to read license file from module %s", moduleId, e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            // No license declared is treated as not found, not as an error.
            log.infof("Module '%s' does not have a license file.", moduleId);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
        return null;
    }

    /**
     * Computes the CRC of the license entry inside the registered module file and records it
     * against the module id. The duplicate check looks only at the set of accepted hashes, not at
     * the module id, so a license whose bytes match one already accepted for any module is
     * answered with 409.
     */
    private ResponseRecord acceptEula(RequestContext request, HttpServletResponse response) throws IOException {
        ModuleConfiguration.Entry entry = getModuleEntry(request);
        if (entry == null) {
            response.sendError(400, "ModuleId missing or invalid.");
            return null;
        }

        ModuleInfo moduleInfo = getModuleInfo(entry);

        // StringUtils.isEmpty treats a null license path and an empty one alike.
        if (StringUtils.isEmpty(moduleInfo.getLicenseFile())) {
            log.debug("Module does not have a license file.");
            response.sendError(400, "Module does not contain a EULA.");
            return null;
        }

        ModuleConfiguration moduleConfig = getModuleManager(request).getConfiguration();
        long licenseCrc;
        // Opens the registered filename, not the upgrade file that getEula prefers when one is
        // set.
        try (ZipFile moduleZip = new ZipFile(new File(entry.filename()))) {
            licenseCrc = ModuleUtil.calculateLicenseCrc(moduleZip, moduleInfo).getValue();
        } catch (IOException e) {
            log.debugf("License file '%s' does not exist in module '%s'.",
                        moduleInfo.getLicenseFile(),
                        moduleInfo.getId());
            // The exception message itself becomes the 400 reason sent to the client.
            response.sendError(400, e.getMessage());
            return null;
        }

        // Example: two modules shipping identical license bytes give the same CRC, so accepting
        // the first makes a later POST for the second return 409.
        if (moduleConfig.licenseHashes().contains(licenseCrc)) {
            log.debug("Module license has already been accepted.");
            response.sendError(409, "Module EULA already accepted.");
            return null;
        }

        moduleConfig.setLicenseHash(moduleInfo.getId(), licenseCrc);
        return new ResponseRecord(true, "License accepted successfully.");
    }

    /**
     * Reads only new-style signatures, which need both signatures.properties and certificates.p7b
     * in the zip; for any other module the list stays empty and the route answers 404. When a
     * chain is found, the first certificate is converted with ModuleCertificate.from. Any
     * exception sets 500 and the method returns null.
     */
    private ModuleCertificate getCertificate(RequestContext request, HttpServletResponse response) {
        List<X509Certificate> certificates = new ArrayList<>();
        ModuleConfiguration.Entry entry = getModuleEntry(request);
        assert entry != null;

        try (ZipFile moduleZip = new ZipFile(new File(entry.filename()))) {
            boolean newStyleSignature = GatewayUtils.zipEntryExists(moduleZip, "signatures.properties") &&
                GatewayUtils.zipEntryExists(moduleZip, "certificates.p7b");

            if (newStyleSignature) {
                byte[] chainBytes = GatewayUtils.unzipFile(moduleZip, "certificates.p7b");
                certificates = SecurityUtils.parseX509Certificates(chainBytes);
            }

            if (!certificates.isEmpty()) {
                // Only index 0 of the parsed chain is described.
                return ModuleCertificate.from(certificates.get(0));
            }

            // Reached when either signature entry is absent or the p7b parses to no certificates.
            response.sendError(404, "No certificate found.");
            return null;

        } catch (Exception e) {
            log.errorf("Error retrieving certificate info: %s", e.getMessage());
            // Sets the status without a message and falls through to the final return.
            response.setStatus(500);
        }
        return null;
    }

    /**
     * Fingerprints the registered module file. An empty fingerprint is rejected with 400 unless
     * the ALLOW_UNSIGNED_MODULES system property is true, which this route reads directly while
     * upload uses the module manager's setting. A fingerprint already in the accepted set gets
     * 409. Otherwise the raw bytes are stored and certificateAccepted is run again, so the
     * response may report success false with "Certificate rejected."
     */
    private ResponseRecord acceptCertificate(RequestContext request, HttpServletResponse response) throws IOException {
        ModuleConfiguration.Entry moduleEntry = getModuleEntry(request);
        if (moduleEntry == null) {
            response.sendError(400, "ModuleId missing or invalid.");
            return null;
        }

        ModuleInfo moduleInfo = getModuleInfo(moduleEntry);
        ModuleConfiguration moduleConfig = getModuleManager(request).getConfiguration();

        byte[] certFingerprint = ModuleUtil.getCertFingerprint(new File(moduleEntry.filename()));
        // The hex form is used both for the empty check and for the lookup among accepted
        // fingerprints.
        String fingerprintHex = HexUtils.convert(certFingerprint);
        if (StringUtils.isEmpty(fingerprintHex) && !SystemProps.ALLOW_UNSIGNED_MODULES.getValue()) {
            log.debug("Module does not contain a certificate");
            response.sendError(400, "Module does not contain a certificate.");
            return null;
        }

        // Matched against every accepted fingerprint, regardless of which module it was stored
        // for.
        if (moduleConfig.certificateFingerprints().contains(fingerprintHex)) {
            log.debug("Module certificate has already been accepted.");
            response.sendError(409, "Module Certificate already accepted.");
            return null;
        }

        // Stored before the check below, so the verdict sees this fingerprint in the
        // configuration.
        moduleConfig.setCertificateFingerprint(moduleInfo.getId(), certFingerprint);
        boolean certificateAccepted =
            ModuleUtil.certificateAccepted(moduleInfo, moduleConfig, SystemProps.ALLOW_UNSIGNED_MODULES.getValue());

        String message;

        if (certificateAccepted)
            message = "Certificate accepted.";
        else
            message = "Certificate rejected.";

        // success mirrors the verdict; the HTTP status stays at its default.
        return new ResponseRecord(certificateAccepted, message);
    }

    /**
     * Parses the body into a list of ids and handles each one by one. If an entry has a non-empty
     * upgrade file pending, the upgrade is aborted and that file deleted instead of uninstalling,
     * so a first call cancels a pending upgrade and a second call marks the installed module for
     * uninstall. A body that parses to null processes nothing and still reports success with an
     * empty failure list.
     */
    private UninstallModuleResult uninstall(RequestContext request, HttpServletResponse response) {
        var ret = new UninstallModuleRecord.Builder();

        try (BufferedReader reader = request.getRequest().getReader()) {

            UninstallModuleRecord uninstallModuleRecord = GSON.fromJson(reader, UninstallModuleRecord.class);
            if (uninstallModuleRecord != null) {
                ModuleManagerImpl moduleManager = getModuleManager(request);
                ModuleConfiguration moduleConfig = moduleManager.getConfiguration();
                uninstallModuleRecord.uninstall.forEach(moduleId -> {

                    ModuleConfiguration.Entry entry = moduleConfig.getModuleConfigEntry(moduleId);
                    // An entry with a pending upgrade is handled by discarding the upgrade; the
                    // installed module stays.
                    if (entry != null && entry.upgradeFilename() != null && !entry.upgradeFilename().isEmpty()) {
                        moduleConfig.markUpgradeAborted(moduleId, entry.upgradeFilename());
                        try {
                            Files.deleteIfExists(Path.of(entry.upgradeFilename()));
                        } catch (IOException e) {
                            // A failed delete is only logged; the id is not added to the failure
                            // list.
                            log.errorf("Error deleting upgrade file for module `%s`", moduleId);
                        }
                    } else {
                        // marked for uninstall. actual uninstallation happens on gateway restart
                        if (!moduleManager.uninstallModule(moduleId)) {
                            // Only ids the manager refuses to mark are collected, and they are
                            // what the response returns.
                            log.errorf("Error uninstalling module `%s`", moduleId);
                            ret.addUninstallModuleId(moduleId);
                        }
                    }
                });
            }
        } catch (Exception e) {
            log.errorf("Error reading request body: %s", e.getMessage());
            response.setStatus(500);
            return null;
        }

        // success is true exactly when no id failed; the builder wraps the same failure list.
        return new UninstallModuleResult(ret.uninstall.isEmpty(), ret.build());
    }

    /**
     * Runs every disable before any enable, collecting each id the manager refuses into the
     * matching failure list. success is true only when both lists are empty. A read or parse
     * exception sets 500 and returns null.
     */
    private ModuleToggleStateResult toggleModuleState(RequestContext request, HttpServletResponse response) {
        var ret = new ToggleModuleStateRecord.Builder();

        try (BufferedReader reader = request.getRequest().getReader()) {
            ToggleModuleStateRecord moduleEnabledDisabledRecord = GSON.fromJson(reader, ToggleModuleStateRecord.class);

            if (moduleEnabledDisabledRecord != null) {
                ModuleManagerImpl moduleManager = getModuleManager(request);

                // Each id is attempted independently; one failure does not stop the rest.
                moduleEnabledDisabledRecord.disable.forEach(m -> {
                    if (!moduleManager.disableModule(m)) {
                        log.errorf("Error disabling module `%s`", m);
                        ret.addDisableModuleId(m);
                    }
                });

                moduleEnabledDisabledRecord.enable.forEach(m -> {
                    if (!moduleManager.enableModule(m)) {
                        log.errorf("Error enabling module `%s`", m);
                        ret.addEnabledModuleId(m);
                    }
                });
            }
        } catch (Exception e) {
            log.errorf("Error reading request body: %s", e.getMessage());
            response.setStatus(500);
            return null;
        }

        // Example: if disabling c fails and both enables succeed, success is false and
        // failedUpdates is enable [] with disable [c].
        return new ModuleToggleStateResult(ret.enable.isEmpty() && ret.disable.isEmpty(), ret.build());
    }

    /**
     * Builds the OpenAPI example body with the same builder that collects failures, serialized by
     * the shared Gson.
     */
    private static String getModuleToggleExample() {
        return GSON.toJson(new ToggleModuleStateRecord.Builder()
                               .addEnabledModuleId("com.example.moduleid.a")
                               .addEnabledModuleId("com.example.moduleid.b")
                               .addDisableModuleId("com.example.moduleid.c")
                               .addDisableModuleId("com.example.moduleid.d")
                               .build()
        );
    }

    /**
     * Example request body for the uninstall route, built the same way.
     */
    private static String getModuleUninstallExample() {
        return GSON.toJson(new UninstallModuleRecord.Builder()
                               .addUninstallModuleId("com.example.moduleid.a")
                               .addUninstallModuleId("com.example.moduleid.b")
                               .build());
    }

    /**
     * Returns null when the moduleId query parameter is absent, which acceptEula and
     * acceptCertificate turn into 400.
     */
    private ModuleConfiguration.Entry getModuleEntry(RequestContext request) {
        String moduleId = request.getParameter("moduleId");

        if (moduleId != null) {
            return getModuleEntry(request, moduleId);
        }

        return null;
    }

    /**
     * Looks the id up twice, but yields the same as one lookup: the entry, or null when none
     * exists.
     */
    private ModuleConfiguration.Entry getModuleEntry(RequestContext request, String moduleId) {
        ModuleConfiguration moduleConfig = getModuleManager(request).getConfiguration();
        return moduleConfig.getModuleConfigEntry(moduleId) != null
            ? moduleConfig.getModuleConfigEntry(moduleId)
            : null;
    }

    /**
     * Always parses the registered filename, never the upgrade file, so callers get the currently
     * registered module's info.
     */
    private ModuleInfo getModuleInfo(ModuleConfiguration.Entry entry) {
        File moduleFile = new File(entry.filename());
        return ModuleUtil.readModuleInfo(moduleFile);
    }

    /**
     * The cast throws ClassCastException if the gateway supplies a module manager of another type.
     */
    private static ModuleManagerImpl getModuleManager(RequestContext request) {
        return (ModuleManagerImpl) request.getGatewayContext().getModuleManager();
    }

    /**
     * Base directory into which uploads are written unless the manager redirects an upgrade
     * elsewhere.
     */
    private static File getModuleRoot(RequestContext request) {
        return ModuleUtil.getModuleRoot(request.getGatewayContext());
    }

    /**
     * Upload response; its JSON keys follow the component names, so containsEula and containsCert
     * are the keys the client sees.
     */
    @SuppressWarnings({"unused"})
    // used implicitly for reflection by Gson
    private record ModuleUploadRecord(
        String moduleId,
        boolean licenseAccepted,
        boolean certAccepted,
        boolean containsEula,
        boolean containsCert
    ) {}

    /**
     * Common reply shape for install and accept routes; message may be null.
     */
    @SuppressWarnings({"unused"})
    // used implicitly for reflection by Gson
    private record ResponseRecord(boolean success, @Nullable String message) {}

    private record ToggleModuleStateRecord(@ListType(String.class) List<String> enable,
                                           @ListType(String.class) List<String> disable) {
        /**
         * Holds mutable lists, and build passes those same list objects into the record without
         * copying them.
         */
        private static class Builder {
            List<String> enable = new ArrayList<>();
            List<String> disable = new ArrayList<>();

            private Builder addEnabledModuleId(String moduleId) {
                this.enable.add(moduleId);
                return this;
            }

            private Builder addDisableModuleId(String moduleId) {
                this.disable.add(moduleId);
                return this;
            }

            private ToggleModuleStateRecord build() {
                return new ToggleModuleStateRecord(enable, disable);
            }
        }
    }

    /**
     * Toggle reply: success plus the ids that failed in each direction.
     */
    private record ModuleToggleStateResult(boolean success, ToggleModuleStateRecord failedUpdates) {}

    /**
     * Uninstall request body, also used to carry failed ids in the reply.
     */
    private record UninstallModuleRecord(@ListType(String.class) List<String> uninstall) {
        private static class Builder {
            List<String> uninstall = new ArrayList<>();

            private Builder addUninstallModuleId(String moduleId) {
                this.uninstall.add(moduleId);
                return this;
            }

            private UninstallModuleRecord build() {
                return new UninstallModuleRecord(uninstall);
            }
        }
    }

    /**
     * Uninstall reply: success plus the ids the manager could not mark.
     */
    private record UninstallModuleResult(boolean success, UninstallModuleRecord failedUninstalls) {}
}
