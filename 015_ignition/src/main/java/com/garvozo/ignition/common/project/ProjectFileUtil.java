package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceManifest;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.json.Encoder;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ZipMap;
import com.garvozo.ignition.common.util.ZipMapFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.spi.FileTypeDetector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Static utilities for handling and manipulating project files.
 *
 * <p><b>Note:</b> This class implements Java NIO's {@link FileTypeDetector} so that this utility can be
 * used as a plug-in to JRE's detection engine.
 */
public class ProjectFileUtil extends FileTypeDetector {

    public static final String XML_FILE_TYPE = "ignition-project/xml";
    public static final String ZIP_FILE_TYPE = "ignition-project/zip";

    private static final LoggerEx LOG = LoggerEx.newBuilder().build(ProjectFileUtil.class);
    /**
     * Only the two-byte prefix "PK" is compared, so any stream starting with those bytes is
     * treated as a zip, not just local file headers.
     */
    private static final byte[] ZIP_FILE_SIGNATURE = {0x50, 0x4B}; //first two bytes of signature: 0x04034b50
    private static final String XML_HEADER = "<?xml";
    private static final String EXCHANGE_MANIFEST_FILENAME = "MANIFEST"; //exchange resource manifest.
    // This is used internally by Exchange and shouldn't show up in Ignition zip files.

    /**
     * Builds a project backup and writes it to the given destination byte stream.
     * Note: the destination stream is closed when the method finishes.
     *
     * @param manifest    - project manifest containing the project info.
     * @param resources   - list of resources to write to the zip file.
     * @param destination - the destination stream to export zipped resources and project data to.
     * @throws IOException if writing to destination goes awry.
     */
    public static void exportToZip(
        ResourceCollectionManifest manifest,
        List<Resource> resources,
        OutputStream destination
    )
        throws IOException {

        // Delegates with the default project encoder, so the manifest filename and JSON format
        // come from ProjectEncoder.
        exportToZip(manifest, resources, destination, ProjectEncoder.get());
    }

    /**
     * Builds a project backup and writes it to the given destination byte stream.
     * Note: the destination stream is closed when the method finishes.
     *
     * @param manifest    - project manifest containing the project info.
     * @param resources   - list of resources to write to the zip file.
     * @param destination - the destination stream to export zipped resources and project data to.
     * @param encoder     - the {@link Encoder} to use to serialize manifests
     * @throws IOException if writing to destination goes awry.
     */
    public static void exportToZip(
        ResourceCollectionManifest manifest,
        List<Resource> resources,
        OutputStream destination,
        Encoder encoder
    )
        throws IOException {

        // Closing the ZipOutputStream in try-with-resources also closes the caller's destination
        // stream, even when an exception is thrown.
        try (ZipOutputStream zos = new ZipOutputStream(destination)) {

            // The top level manifest is serialized into the "filename" the encoder chooses
            ZipEntry projectEntry = new ZipEntry(encoder.getCollectionManifestFilename());
            zos.putNextEntry(projectEntry);
            // The collection manifest is always the first entry, written before any resource
            // entries.
            encoder.resourceCollectionManifestToStream(manifest, zos);
            zos.closeEntry();

            // We are encoding a resource.json file for each resource, followed by
            // the resource's data files.
            for (Resource resource : resources) {
                // Folder resources get no entry at all; on import, folders are rebuilt from the
                // directory structure of the data entries.
                if (resource.isFolder()) {
                    // Folders are not written to the zip.
                    continue;
                }

                // Generate resource.json files for each resource
                ResourceManifest resourceManifest = ResourceManifest.newBuilder()
                    .copyFrom(resource)
                    .build();

                // The resources live in paths by their resource type directory heirarchy.

                String resourceDir;
                String manifestFilename;

                if (resource.isUnary()) {
                    // A unary resource's manifest sits in its parent's directory, e.g. path
                    // "a/b/_unary" writes "a/b/unary-resource.json". This is the reverse of
                    // toResources, which appends "_unary" on import.
                    resourceDir = StringPath.parse(resource.getResourcePath().toString()).getParentPath() + "/";
                    manifestFilename = "unary-resource.json";
                } else {
                    // Standard resources use their own path as a directory, e.g.
                    // "a/b/resource.json" plus "a/b/<key>" for each data file.
                    resourceDir = resource.getResourcePath() + "/";
                    manifestFilename = "resource.json";
                }

                // Start a new entry for the resource.json file
                ZipEntry manifestEntry = new ZipEntry(resourceDir + manifestFilename);
                zos.putNextEntry(manifestEntry);
                encoder.resourceManifestToStream(resourceManifest, zos);
                zos.closeEntry();

                // Now encode all the resource data into their own files as expected by the
                // encoding scheme.
                for (String key : resource.getDataKeys()) {

                    final Optional<ImmutableBytes> bytes = resource.getData(key);
                    // Keys with no data are skipped, so the manifest may list files the zip lacks;
                    // import only logs a warning for this.
                    if (bytes.isPresent()) {
                        // Start a new entry for each data value
                        ZipEntry dataEntry = new ZipEntry(resourceDir + key);
                        zos.putNextEntry(dataEntry);
                        bytes.get().writeToStream(zos);
                        zos.closeEntry();
                    }
                }
                // Every entry above is already closed, so this call has no open entry to close.
                zos.closeEntry();
            }
        }
    }

    @Override
    public @Nullable String probeContentType(@NonNull Path path) throws IOException {

        // The buffered stream is needed because isXml and isZip use mark/reset, which a raw file
        // stream may not support.
        try (InputStream is = new BufferedInputStream(Files.newInputStream(path))) {

            // XML is checked first. Both checks reset the stream, so the zip check reads from the
            // start again.
            if (isXml(is)) {
                return XML_FILE_TYPE;
            } else if (isZip(is)) {
                return ZIP_FILE_TYPE;
            } else {
                return null;
            }
        }
    }

    /**
     * The stream must support mark/reset. It is left at its original position so the caller can
     * read it again.
     */
    static boolean isZip(InputStream is) throws IOException {

        if (is == null) {
            throw new IOException("Can not read from null stream!");
        }

        is.mark(8);
        byte[] initialBytes = new byte[2];
        // On a short read the unfilled bytes stay zero, so the comparison fails. A warning is
        // logged, but the method still returns normally.
        int len = is.read(initialBytes, 0, 2);
        is.reset(); // reset stream
        if (len != 2) { // Not enough bytes
            LOG.warn("Attempted to detect if stream contained zip file, but not enough bytes received.");
        }

        return Arrays.equals(initialBytes, ZIP_FILE_SIGNATURE);
    }

    /**
     * Unlike isZip, there is no null check here, so a null stream fails on mark with a
     * NullPointerException.
     */
    static boolean isXml(InputStream is) throws IOException {

        is.mark(5); // <?xml == 5 bytes
        byte[] startingBytes = new byte[5];
        int len = is.read(startingBytes, 0, 5);
        is.reset();
        if (len != 5) {
            LOG.warn("Attempted to detect xml header from stream but not enough bytes received.");
        }

        // The match ignores case and needs the exact five bytes, so a leading BOM or whitespace
        // before "<?xml" is not detected as XML.
        return XML_HEADER.equalsIgnoreCase(new String(startingBytes, StandardCharsets.UTF_8));
    }

    /**
     * Does a simple check to see if the given file points to a project file.
     * Note: Currently checks for a proj extension.
     *
     * @param file the file to check.
     * @return true if the file is a project file, false otherwise.
     */
    public static boolean isXmlProjectFile(File file) throws IOException {

        // Only the ".proj" extension is checked, with case-sensitive matching, so "X.PROJ" is
        // rejected. The content is never examined.
        return file != null && file.isFile() && file.canRead() && file.getName().endsWith(".proj");
    }

    /**
     * Does a simple check to see if the given file points to a zipped project file.  This just checks if the file name
     * ends in .zip and if the given file exists and is readable.
     * Note: Currently doesn't do any kind of binary inspection.
     *
     * @param file the file to check.
     * @return true if the file exists and has the name *.zip, false otherwise.
     */
    public static boolean isZipProjectFile(File file) throws IOException {

        // Case-sensitive extension check: "backup.ZIP" is not recognised as a zip project file.
        return file != null && file.isFile() && file.canRead() && file.getName().endsWith(".zip");
    }

    /**
     * Check to see if the given resource is a singleton resource.
     *
     * @param r the resource to check.
     * @return true if singleton, false otherwise.
     */
    public static boolean isSingleton(Resource r) {

        return r.isSingletonResource();
    }

    /**
     * Singleton resources should have an empty resource path rather than a name.  This strips the name from the
     * resource path of a singleton resource.
     *
     * @param r the resource to sanitize.
     * @return result of sanitization.
     */
    @SuppressWarnings("unused")
    public static Resource sanitizeSingletons(Resource r) {

        // A singleton keeps its type but gets an empty sub-path; other resources are returned
        // unchanged.
        if (isSingleton(r)) {
            return r.toBuilder()
                .setResourcePath(new ResourcePath(r.getResourceType(), ""))
                .build();
        } else {
            return r;
        }
    }

    /**
     * Creates and returns the fresh, unsaved, imported project, or empty if method could not create a
     * project from the file represented by 'projectFile'.
     *
     * @param projectFile Project backup file exported from another Ignition gateway
     * @return The resources and project manifest from the backup file.
     */
    public static Optional<ProjectImport> fromProjectFile(File projectFile, String projectNameOverride)
        throws IOException, SAXException, ResourceCollectionInvalidException {

        ProjectImport proj = null;
        // A missing or directory path is reported as FileNotFoundException. A file that exists but
        // is unreadable falls through to the checks below.
        if (projectFile == null || !projectFile.exists() || !projectFile.isFile()) {
            throw new FileNotFoundException("Could not import project! File is unreadable, corrupt, or not found!");
        }

        if (ProjectFileUtil.isXmlProjectFile(projectFile)) {
            // Not supported
            throw new ResourceCollectionInvalidException(
                BundleUtil.i18n("Exceptions.ImportXmlProjectNotSupported")
            );
        } else if (ProjectFileUtil.isZipProjectFile(projectFile)) {
            // An existing file that is neither .proj nor readable .zip leaves proj null, so the
            // caller gets an empty Optional rather than an exception.
            proj = importFromZip(projectFile, projectNameOverride);
        }

        return Optional.ofNullable(proj);
    }

    public static ProjectImport importFromZip(@NonNull File projectFile, String projectNameOverwrite)
        throws ResourceCollectionInvalidException, IOException {

        // The stream opened here is never closed in this method; its lifetime depends on ZipMap.
        return importFromZip(new BufferedInputStream(new FileInputStream(projectFile)), projectNameOverwrite);
    }

    public static ProjectImport fromInputStream(InputStream stream, String projectNameOverwrite)
        throws IOException, ResourceCollectionInvalidException, SAXException {

        LOG.trace("Attempting to detect import file type.");
        // The stream must support mark/reset, for example a BufferedInputStream, because detection
        // peeks at the first bytes before the full read.
        if (isXml(stream)) {
            LOG.debug("Xml import was detected. Xml backups are no longer supported.");
            // Not supported
            throw new ResourceCollectionInvalidException(BundleUtil.i18n("Exceptions.ImportXmlProjectNotSupported"));
        } else if (isZip(stream)) {
            LOG.debug("Zip project import detected, continuing import of zip...");
            // Detection reset the stream, so the zip is read from byte zero.
            return importFromZip(stream, projectNameOverwrite);
        } else {
            LOG.info("Failed importing project backup.  Imported file not detected as zip or xml formatted project.");
            throw new IllegalArgumentException("Unknown import type");
        }
    }

    /**
     * Converts a project's resource zip into a model file.
     *
     * @param zipStream The byte stream containing the asset/project bytes.
     * @return The model object that the zip represents.
     */
    public static ProjectImport importFromZip(@NonNull InputStream zipStream, String projectName)
        throws ResourceCollectionInvalidException, IOException {

        LOG.tracef("Instantiating ZipMap to assemble project '%s' import...", projectName);
        ZipMap zipMap = new ZipMap(zipStream);
        LOG.trace("Map instantiation complete.  Begin extracting project manifest from zip...");

        // Guard against Exchange resource zips by checking for the presence of files keyed
        // by "MANIFEST" without a project.json.
        boolean exchangeResourceZip = zipMap.keySet()
            .stream()
            .anyMatch(name -> EXCHANGE_MANIFEST_FILENAME.equalsIgnoreCase(name))
            && zipMap.keySet().stream().noneMatch(name -> "project.json".equalsIgnoreCase(name));
        if (exchangeResourceZip) {
            LOG.trace("Detected Exchange resource zip file. Aborting project import...");
            throw new ResourceCollectionInvalidException(BundleUtil.i18n("Exceptions.ImportExchangeResource"));
        }

        // This must run before grouping, because removing project.json keeps the top-level
        // manifest from being treated as a root-level resource file.
        ResourceCollectionManifest manifest = removeProjectManifest(zipMap);
        Set<Resource> resources = new HashSet<>();
        Set<StringPath> createdFolders = new HashSet<>();

        LOG.trace("Manifest extracted, assembling resources for import...");
        zipMap.entrySet()
            .stream()
            .collect(Collectors.groupingBy(e -> {
                LOG.tracef("Collecting resources for key '%s'", e.getKey());
                // Entries are grouped by directory, e.g. "mod/type/a/resource.json" goes to
                // "mod/type/a". Root entries without "/" keep their full name as the group key.
                String folder = StringUtils.substringBeforeLast(e.getKey(), "/");
                LOG.tracef("Folder path for key is '%s'", folder);
                return folder;
            }))
            .forEach((resourcePath, listOfFileNodes) -> {
                LOG.tracef("Processing '%s' for import...", resourcePath);
                StringPath stringPath = StringPath.parse(resourcePath);
                // Shares createdFolders with the branch below, so each ancestor folder is emitted
                // at most once across all groups.
                resources.addAll(createParentFolderResources(projectName, stringPath, createdFolders));

                Optional<ImportedResource> resource = readResourceFiles(resourcePath, listOfFileNodes);
                if (resource.isPresent()) {
                    // Manifest-listed files absent from the zip only produce a warning; the
                    // resource is still imported with whatever data was found.
                    if (!resource.get().dataFiles.keySet().containsAll(resource.get().manifest.getFiles())) {
                        LOG.warnf("Resource '%s' missing data files.", resourcePath);
                    }
                    resources.addAll(resource.get().toResources(projectName, stringPath));
                    LOG.debugf("Resource '%s' assembled and prepared for import.", stringPath);
                } else if (!createdFolders.contains(stringPath)) {
                    LOG.tracef("New folder path identified in import, adding '%s' to import resources", stringPath);
                    resources.add(createFolderBuilder(projectName, stringPath).build());
                    createdFolders.add(stringPath);
                }
            });

        return new ProjectImport(
            new NamedManifest(projectName, manifest),
            resources
        );
    }

    /**
     * Not called in the code shown. Unlike readManifest, this version also removes the matched
     * entry from the list.
     */
    @SuppressWarnings("SameParameterValue")
    private static ResourceManifest removeResourceManifest(
        String manifestPath,
        List<Map.Entry<String, ZipMapFile>> listOfFileNodes
    ) {

        return listOfFileNodes
            .stream()
            .filter(e -> manifestPath.equals(e.getKey()))
            .findFirst()
            .map(entry -> {
                listOfFileNodes.remove(entry);
                try {
                    String json = new String(entry.getValue().getBytes(), StandardCharsets.UTF_8);
                    return ProjectEncoder.get().resourceManifestFromJson(json);
                } catch (JsonSyntaxException e) {
                    LOG.infof("Malformed resource.json at %s, unable to remove", entry.getKey(), e);
                    return null;
                }
            })
            .orElse(null);
    }

    private static Optional<ImportedResource> readResourceFiles(
        String resourcePath,
        List<Map.Entry<String, ZipMapFile>> listOfFileNodes
    ) {
        // Both manifest names are parsed. If both exist, resource.json wins and the unary manifest
        // is ignored.
        Optional<ResourceManifest> standardManifest = readManifest(
            String.format("%s/%s", resourcePath, "resource.json"),
            listOfFileNodes
        );

        Optional<ResourceManifest> unaryManifest = readManifest(
            String.format("%s/%s", resourcePath, "unary-resource.json"),
            listOfFileNodes
        );

        final ResourceManifest manifest;
        final boolean unary;

        if (standardManifest.isPresent()) {
            manifest = standardManifest.get();
            unary = false;
        } else if (unaryManifest.isPresent()) {
            manifest = unaryManifest.get();
            unary = true;
        } else {
            // Returning empty makes the caller treat this directory as a plain folder.
            return Optional.empty();
        }

        Map<String, ImmutableBytes> dataFiles = readDataFiles(manifest, listOfFileNodes);

        return Optional.of(new ImportedResource(manifest, unary, dataFiles));
    }

    private static Optional<ResourceManifest> readManifest(
        String manifestPath,
        List<Map.Entry<String, ZipMapFile>> listOfFileNodes
    ) {

        return listOfFileNodes
            .stream()
            .filter(e -> manifestPath.equals(e.getKey()))
            .findFirst()
            .map(entry -> {
                try {
                    String json = new String(entry.getValue().getBytes(), StandardCharsets.UTF_8);
                    return ProjectEncoder.get().resourceManifestFromJson(json);
                } catch (JsonSyntaxException e) {
                    LOG.warnf("Malformed manifest file at '%s'", entry.getKey(), e);
                    // Returning null inside map yields an empty Optional, so a malformed manifest
                    // is handled the same as a missing one and the directory becomes a folder.
                    return null;
                }
            });
    }

    private static Map<String, ImmutableBytes> readDataFiles(
        ResourceManifest resourceManifest,
        List<Map.Entry<String, ZipMapFile>> listOfFileNodes
    ) {

        List<String> allowedFiles = resourceManifest.getFiles();
        Map<String, ImmutableBytes> dataMap = new HashMap<>();

        listOfFileNodes.forEach(e -> {
            // Only the last path segment is matched against the manifest's file list, so manifests
            // and unlisted files in the directory are dropped.
            String filename = StringUtils.substringAfterLast(e.getKey(), "/");
            if (allowedFiles.contains(filename)) {
                dataMap.put(filename, ImmutableBytes.copyOf(e.getValue().getBytes()));
            }
        });

        return dataMap;
    }

    private record ImportedResource(
        ResourceManifest manifest,
        boolean unary,
        Map<String, ImmutableBytes> dataFiles
    ) {

        Collection<Resource> toResources(String projectName, StringPath resourcePath) {
            if (unary) {
                //The unary resource needs its own parent folder, so we add those two resources

                final StringPath unaryResourcePath = resourcePath.getChildPath("_unary");
                return List.of(
                    createFolderBuilder(projectName, resourcePath).build(),
                    createResourceBuilder(projectName, unaryResourcePath, this.manifest, true, this.dataFiles).build()
                );
            } else {
                //Standard resource
                return List.of(
                    createResourceBuilder(projectName, resourcePath, this.manifest, false, this.dataFiles).build()
                );
            }
        }
    }

    /**
     * Ensures parent resources are created for the current resource.  Moves up the heirarchy building each
     * directory resource until reaching the root or an already created folder.  A directory resource is just a
     * resource with isFolder() == true.
     *
     * @param resourcePath - the path of the resource being created.
     * @param ignoreList   - the set of resource paths to NOT create, they have already been created.
     * @return a list of resource nodes (all folders) that represent each part of the directory heirarchy for the
     * resource path.
     */
    private static List<Resource> createParentFolderResources(
        String projectName,
        StringPath resourcePath,
        Set<StringPath> ignoreList
    ) {

        LOG.tracef(
            "Building resource folders for import path '%s' using ignored set %s",
            resourcePath,
            ignoreList.toString()
        );
        List<Resource> folders = new ArrayList<>();
        // Walks upward, stopping at the root (length 0), at null, or at the first path already
        // created. Everything above that stop was added earlier.
        for (
            StringPath currentPath = resourcePath.getParentPath();
            currentPath != null && currentPath.getPathLength() > 0 && !ignoreList.contains(currentPath);
            currentPath = currentPath.getParentPath()
        ) {
            folders.add(createFolderBuilder(projectName, currentPath).build());
            // The caller's set is mutated here, which is how folder creation is deduplicated
            // across groups.
            ignoreList.add(currentPath);
        }

        LOG.tracef(
            "Folder assembly complete with contents '[ %s ]'",
            folders.stream()
                .map(f -> f.getResourcePath().getFolderPath())
                .collect(Collectors.joining(", "))
        );

        return folders;
    }

    private static ResourceBuilder createFolderBuilder(String projectName, StringPath resourcePath) {

        return createResourceBuilder(
            projectName,
            resourcePath,
            ResourceManifest.newBuilder().build(),
            false,
            new HashMap<>()
        ).setFolder(true);
    }

    private static ResourceBuilder createResourceBuilder(
        String projectName,
        StringPath resourcePath,
        ResourceManifest manifest,
        boolean unary,
        Map<String, ImmutableBytes> dataMap) {

        // The first path component is the module id and the second is the type. The rest is the
        // sub-path, e.g. "m/t/a/b" gives ("m","t") and "a/b".
        final String moduleId = resourcePath.getPathComponent(0);
        // A one-component path gives a resource type with a null type name and an empty sub-path.
        final String resourceType = resourcePath.getPathLength() > 1 ? resourcePath.getPathComponent(1) : null;
        final String subPath = resourcePath.getPathLength() > 2 ? resourcePath.subPath().subPath().toString() : "";

        return Resource.newBuilder()
            .setResourceCollectionName(projectName)
            .setResourcePath(new ResourcePath(new ResourceType(moduleId, resourceType), subPath))
            .setData(dataMap)
            .setRestricted(manifest.isRestricted())
            .setAttributes(manifest.getAttributes())
            .setApplicationScope(manifest.getScope())
            .setDocumentation(manifest.getDocumentation())
            .setVersion(manifest.getVersion())
            .setOverridable(manifest.isOverridable())
            .setUnary(unary);
    }

    /**
     * Finds and parses the project manifest to exclude it from processing. Removes it from the map.
     *
     * @param zipMap map built from the zip binary.
     * @return the project manifest from the zip map.
     */
    private static ResourceCollectionManifest removeProjectManifest(ZipMap zipMap) {

        // Removing the entry stops later stream processing from seeing project.json as a resource
        // file.
        ZipMapFile manifestFile = zipMap.remove("project.json");

        if (manifestFile != null) {
            String json = new String(manifestFile.getBytes(), StandardCharsets.UTF_8);
            return ProjectEncoder.get().resourceCollectionManifestFromJson(json);
        } else {
            // If the zip has no project.json, import still proceeds with a default manifest.
            return ResourceCollectionManifest.newBuilder().build();
        }
    }
}
