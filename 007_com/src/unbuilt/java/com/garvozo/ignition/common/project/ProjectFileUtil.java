package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.XMLReaderPool;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ProjectResourceManifest;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.project.resource.adapter.ResourceTypeAdapter;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ZipMap;
import com.garvozo.ignition.common.util.ZipMapFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.spi.FileTypeDetector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Detects the two project file formats for probeContentType; the static helpers export projects to
 * a zip and import them from XML or zip.
 */
public class ProjectFileUtil extends FileTypeDetector {

    private static final LoggerEx log = LoggerEx.newBuilder().build(ProjectFileUtil.class);
    /**
     * A stream must start with these two bytes for isZip to return true.
     */
    private static final byte[] zipFileSignature = {0x50, 0x4B};
    private static final String xmlHeader = "<?xml";
    public static final String XML_FILE_TYPE = "ignition-project/xml";
    public static final String ZIP_FILE_TYPE = "ignition-project/zip";

    /**
     * Assembles a .zip file for the given manifest and resources and writes it to the destination {@link OutputStream}.
     *
     * @param manifest    the project manifest written as project.json
     * @param resources   the resources to export; folders are skipped
     * @param destination the stream the zip is written to
     */
    public static void exportToZip(ProjectManifest manifest, List<ProjectResource> resources, OutputStream destination) throws IOException {
        // Closing the ZipOutputStream at the end of the try also closes destination.
        try (ZipOutputStream zos = new ZipOutputStream(destination)) {
            // project.json is written first, at the zip root. importFromZip removes it by this
            // name before grouping the other entries into resources.
            String projectManifestJson = ProjectManifest.toJson(manifest);
            ZipEntry projectEntry = new ZipEntry(ProjectManifest.PROJECT_MANIFEST_FILE_NAME);
            zos.putNextEntry(projectEntry);
            zos.write(projectManifestJson.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();

            for (ProjectResource resource : resources) {
                // Folders are not written; importFromZip rebuilds them from the entry paths.
                if (!resource.isFolder()) {
                    ProjectResourceManifest resourceManifest = ProjectResourceManifest.newBuilder().copyFrom(resource).build();
                    String resourceManifestJson = ProjectResourceManifest.toJson(resourceManifest);
                    // Every entry of a resource shares the resource path as its prefix.
                    // importFromZip regroups entries by the text before their last '/' and looks
                    // for resource.json there.
                    String resourceDir = resource.getResourcePath() + "/";
                    ZipEntry resourceEntry = new ZipEntry(resourceDir + "resource.json");
                    zos.putNextEntry(resourceEntry);
                    zos.write(resourceManifestJson.getBytes(StandardCharsets.UTF_8));
                    zos.closeEntry();

                    for (String key : resource.getDataKeys()) {
                        byte[] bytes = resource.getData(key);
                        // Keys with null data are skipped, so a resource may have a resource.json
                        // and no data entries.
                        if (bytes != null) {
                            ZipEntry dataEntry = new ZipEntry(resourceDir + key);
                            zos.putNextEntry(dataEntry);
                            zos.write(bytes);
                            zos.closeEntry();
                        }
                    }
                    zos.closeEntry();
                }
            }
        }
    }

    /**
     * Inspects the first byte group of the given {@link Path}, checking for matching patterns corresponding to
     * project files defined by this implementation.
     *
     * @param path The {@link Path} containing the type of file to be tested
     * @return String content type descriptor, or <tt>null</tt> if the content type is unknown
     * @throws IOException
     */
    @Override
    @Nullable
    public String probeContentType(@Nonnull Path path) throws IOException {
        // BufferedInputStream supplies the mark/reset that isXml and isZip need. Both rewind the
        // stream, so isZip sees the same first bytes that isXml read.
        try (InputStream is = new BufferedInputStream(Files.newInputStream(path))) {
            if (isXml(is)) {
                return XML_FILE_TYPE;
            }
            if (isZip(is)) {
                return ZIP_FILE_TYPE;
            }
        }

        //byte signature could not be detected
        return null;
    }

    /**
     * Checks if the provided {@link InputStream} represents a zip file in form of magic byte checking.  The given
     * stream is reset back to it's starting point upon completion.
     *
     * @param is {@link InputStream} to be inspected
     * @return <tt>true</tt> if the provided {@link InputStream} represents a zip file
     * @throws IOException
     */
    static boolean isZip(InputStream is) throws IOException {
        if (is == null) {
            throw new IOException("Can not read from null stream!");
        }
        // Requires a stream that supports mark. The reset rewinds it, so callers can still read
        // the whole content after probing.
        is.mark(8);
        byte[] initialBytes = new byte[2];
        int len = is.read(initialBytes, 0, 2);
        is.reset();
        if (len != 2) { //read incomplete
            log.warn("Attempted to detect if stream contained zip file, but not enough bytes received.");
        }

        return Arrays.equals(initialBytes, zipFileSignature);
    }

    /**
     * Checks if the provided {@link InputStream} represents an xml file in form of magic byte checking.  The given
     * stream is reset back to it's starting point upon completion.
     *
     * @param is {@link InputStream} to be inspected
     * @return <tt>true</tt> if the provided {@link InputStream} represents an xml file
     * @throws IOException
     */
    static boolean isXml(InputStream is) throws IOException {
        // The mark limit equals the header length, which is exactly the number of bytes read
        // before reset.
        is.mark(xmlHeader.length());
        byte[] startingBytes = new byte[xmlHeader.length()];
        int len = is.read(startingBytes, 0, xmlHeader.length());
        is.reset();
        if (len != xmlHeader.length()) { //read incomplete
            log.warn("Attempted to detect xml header from stream but not enough bytes received.");
        }

        // The match is case-insensitive, so "<?XML" also matches. Any leading whitespace or
        // byte-order mark makes this return false.
        return xmlHeader.equalsIgnoreCase(new String(startingBytes, StandardCharsets.UTF_8));
    }

    /**
     * Indicates whether the supplied {@link File File} potentially resolves to a selectable project xml backup.
     *
     * @param file {@link File File} to be inspected
     * @return <tt>true</tt> if the given {@link File File} is navigable and has a .proj extension.
     */
    public static boolean isXmlProjectFile(File file) throws IOException {
        // The extension check is case-sensitive: "backup.PROJ" returns false.
        return file != null && file.isFile() && file.canRead() && file.getName().endsWith(".proj");
    }

    /**
     * Indicates whether the supplied {@link File File} potentially resolves to a selectable project zip bundle.
     *
     * @param file {@link File File} to be inspected
     * @return <tt>true</tt> if the given {@link File File} is navigable and has a .zip extension.
     */
    public static boolean isZipProjectFile(File file) throws IOException {
        return file != null && file.isFile() && file.canRead() && file.getName().endsWith(".zip");
    }

    /**
     * Parses a long form project xml backup into it's typed resources.
     *
     * @param projectFile     the file containing the <tt>Long form</tt> xml project backup.
     * @param newProjectName  the name of the project to create from import; if empty, name from file is used.
     * @return {@link ProjectImport} wrapping the now instantiated Project.
     * @throws IOException          exception occurs reading project file.
     * @throws ProjectInvalidException the project file is invalid and unable to be imported
     */
    public static ProjectImport importFromXml(
            @Nonnull File projectFile,
            String newProjectName) throws IOException, SAXException, ProjectInvalidException {
        // The stream opened here is closed when the parse closes its InputStreamReader.
        return importFromXml(new BufferedInputStream(new FileInputStream(projectFile)), newProjectName);
    }

    /**
     * Parses the contents of an {@link InputStream} populated with the content of the imported xml backup into ProjectResource.
     *
     * @param is             the input stream to process
     * @param newProjectName the name of the project to create from import; if empty or null, name from file is used.
     * @return {@link ProjectImport} wrapping the now instantiated Project.
     * @throws IOException exception occurs while reading project file.
     */
    public static ProjectImport importFromXml(
            @Nonnull InputStream is,
            String newProjectName) throws IOException, SAXException {
        //if an empty string is passed in, the file value will be used.
        ProjectXmlParser parser;
        // Null and "" both fall through to the name read from the XML.
        if (StringUtils.isNotEmpty(newProjectName)) {
            log.debugf("Initializing project xml parser with project name '%s'", newProjectName);
            parser = new ProjectXmlParser(newProjectName);
        } else {
            log.debugf("Initializing project xml parser");
            parser = new ProjectXmlParser();
        }
        // Parse the XML using a SAX parser
        XMLReaderPool xmlReaderPool = new XMLReaderPool();
        // The reader starts as null so the finally block can hand back whatever checkOut returned,
        // even when parsing throws.
        XMLReader reader = null;
        try (Reader xml = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            reader = xmlReaderPool.checkOut();
            // External general and parameter entities are switched off before parse, so entity
            // references are not resolved from outside the document.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(parser);
            reader.parse(new InputSource(xml));
        } finally {
            xmlReaderPool.checkIn(reader);
        }
        String newProjName = parser.getName();
        Map<ResourcePath, ProjectResource> resourcesMap = new HashMap<>();
        // Resources are keyed by resource path. Singletons are moved to an empty path first, and
        // for equal paths the later resource replaces the earlier one.
        parser.getResources().stream()
                .map(ProjectFileUtil::sanitizeSingletons)
                .forEach(resource -> resourcesMap.put(resource.getResourcePath(), resource));

        // Copied into a list first, because createParentFolders puts into resourcesMap and would
        // otherwise change the map while its values are being streamed.
        List<ProjectResource> nonFolderResources = resourcesMap.values().stream()
                .filter(r -> !r.isFolder())
                .collect(Collectors.toList());

        nonFolderResources.forEach(resource -> createParentFolders(newProjName, resourcesMap, resource));

        return new ProjectImport(
                new NamedManifest(newProjName, parser.getManifest()),
                new HashSet<>(resourcesMap.values())
        );
    }

    /**
     * True for resources flagged as singletons and for paths that match the legacy errored-name
     * pattern.
     */
    public static boolean isSingleton(ProjectResource r) {
        return r.isSingletonResource() || ResourceTypeAdapter.LEGACY_SINGLETON_ERRORED_NAME_PATTERN.matcher(r.getResourcePath().getPath().toString()).matches();
    }

    /**
     * Singletons move to the empty path under their own type, so all singletons of one type share
     * one path.
     */
    public static ProjectResource sanitizeSingletons(ProjectResource r) {
        if (isSingleton(r)) {
            return r.toBuilder().setResourcePath(new ResourcePath(r.getResourceType(), "")).build();
        }

        return r;
    }

    /**
     * Adds missing ancestor folders of resource to resources, one level per call. Ancestors
     * already in the map are left as they are, and the walk stops at the first one found.
     */
    private static void createParentFolders(
            String projectName,
            Map<ResourcePath, ProjectResource> resources,
            ProjectResource resource) {
        ProjectResource parentFolder;

        if (resource.getResourcePath().isModuleFolder()) {
            // Nothing to do, no parent to replace
            parentFolder = null;
        } else if (resource.getResourcePath().isResourceTypeFolder()) {
            // A type folder's parent is its module root.
            parentFolder = ProjectResource.newBuilder()
                    .setProjectName(projectName)
                    .setResourcePath(ResourcePath.createModuleRoot(resource.getResourcePath().getModuleId()))
                    .setApplicationScope(7)
                    .setFolder(true)
                    .build();
        } else if (!resource.isSingletonResource() && !resource.getResourcePath().getPath().isRoot()) {
            // For an ordinary nested resource, the parent is the parent path, with the same
            // application scope.
            parentFolder = ProjectResource.newBuilder()
                    .setProjectName(projectName)
                    .setResourcePath(resource.getResourcePath().getParent())
                    .setApplicationScope(resource.getApplicationScope())
                    .setFolder(true)
                    .build();
        } else {
            // Singleton or root-level resource
            parentFolder = ProjectResource.newBuilder()
                    .setProjectName(projectName)
                    .setResourcePath(resource.getResourceType().rootPath())
                    .setApplicationScope(resource.getApplicationScope())
                    .setFolder(true)
                    .build();
        }

        // Recursion ends at a module folder or at an ancestor that is already present.
        if (parentFolder != null && !resources.containsKey(parentFolder.getResourcePath())) {
            resources.put(parentFolder.getResourcePath(), parentFolder);
            createParentFolders(projectName, resources, parentFolder);
        }
    }

    public static Optional<ProjectImport> fromProjectFile(File projectFile) throws IOException, SAXException, ProjectInvalidException {
        return fromProjectFile(projectFile, null);
    }

    /**
     * Returns empty when the file exists but is not a readable .proj or .zip file. Throws
     * FileNotFoundException when it is null, missing or not a regular file.
     */
    public static Optional<ProjectImport> fromProjectFile(File projectFile, String projectNameOverride) throws IOException, SAXException, ProjectInvalidException {
        ProjectImport proj = null;
        if (projectFile != null && projectFile.exists() && projectFile.isFile()) {
            if (isXmlProjectFile(projectFile)) {
                proj = importFromXml(projectFile, projectNameOverride);
            }
            else if (isZipProjectFile(projectFile)) {
                proj = importFromZip(projectFile, projectNameOverride);
            }
        } else {
            throw new FileNotFoundException("Could not import project! File is unreadable, corrupt, or not found!");
        }

        return Optional.ofNullable(proj);
    }

    public static ProjectImport importFromZip(@Nonnull File projectFile, String projectNameOverwrite)
            throws ProjectInvalidException, IOException {
        return importFromZip(new BufferedInputStream(new FileInputStream(projectFile)), projectNameOverwrite);
    }

    /**
     * s must support mark/reset. XML is checked first, and each probe rewinds the stream so the
     * chosen importer reads from the start. When neither signature matches, this throws
     * IllegalArgumentException.
     */
    public static ProjectImport fromInputStream(InputStream s, String projectNameOverwrite) throws IOException, ProjectInvalidException, SAXException {
        log.trace("Attempting to detect import file type.");
        if (isXml(s)) {
            log.debug("Xml import was detected, continuing import of xml backup...");
            return importFromXml(s, projectNameOverwrite);
        }

        if (isZip(s)) {
            log.debug("Zip project import detected, continuing import of zip...");
            return importFromZip(s, projectNameOverwrite);
        }

        log.info("Failed importing project backup.  Imported file not detected as zip or xml formatted project.");
        throw new IllegalArgumentException("Unknown import type");
    }
    /**
     * Parses a project zip file, such as one generated by {@link #exportToZip}.
     *
     * @param zipStream   the input stream pointing to the zip file containing the project backup.
     * @param projectName the name given to the imported project and its resources.
     * @return {@link ProjectImport} wrapping the now instantiated Project.
     * @throws ProjectInvalidException the project file is invalid and unable to be imported
     */
    public static ProjectImport importFromZip(@Nonnull InputStream zipStream, String projectName)
            throws ProjectInvalidException, IOException {

        log.tracef("Instantiating ZipMap to assemble project '%s' import...", projectName);
        ZipMap zipMap = new ZipMap(zipStream);
        log.trace("Map instantiation complete.  Begin extracting project manifest from zip...");
        // project.json is taken out before grouping so it never becomes a resource; without one, a
        // default manifest is used.
        ProjectManifest manifest = removeProjectManifest(zipMap);
        Set<ProjectResource> resources = new HashSet<>();
        Set<StringPath> createdFolders = new HashSet<>();

        log.trace("Manifest extracted, assembling resources for import...");
        zipMap.entrySet().stream()
                .collect(Collectors.groupingBy(e -> {
                            log.tracef("Collecting resources for key '%s'", e.getKey());
                            // Entries are grouped by the text before the last '/'. For example,
                            // "mod/views/main/resource.json" and "mod/views/main/view.json" both
                            // land in "mod/views/main". An entry with no '/' keeps its whole name
                            // as its group.
                            String folder = StringUtils.substringBeforeLast(e.getKey(), "/");
                            log.tracef("Folder path for key is '%s'", folder);
                            return folder;
                        }
                )).forEach((resourcePath, listOfFileNodes) -> {
                    log.tracef("Processing '%s' for import...", resourcePath);
                    StringPath stringPath = StringPath.parse(resourcePath);
                    log.tracef("String path parsed to '%s'.", stringPath);
                    // Ancestor folders are created first and recorded in createdFolders, so each
                    // is added only once across all groups.
                    resources.addAll(createParentFolderResources(projectName, stringPath, createdFolders));
                    String manifestPath = String.format("%s/%s", resourcePath, "resource.json");
                    log.trace("Starting resource manifest evaluation...");
                    ProjectResourceManifest resourceManifest = removeResourceManifest(manifestPath, listOfFileNodes);
                    // A group with no resource.json, or with a malformed one, becomes a plain
                    // folder.
                    if (resourceManifest != null) {
                        log.tracef("Resource manifest found for manifest path '%s', begin building resources at path...", manifestPath);
                        Map<String, byte[]> dataMap = createDataMap(resourceManifest, listOfFileNodes);
                        if (dataMap == null || dataMap.isEmpty()) {
                            log.warnf("Resource '%s' has manifest, but no data identified.  Project may fail to import if " +
                                    "resource.json is incorrectly located in a resource folder.", manifestPath);
                        }
                        resources.add(createResourceBuilder(projectName, stringPath, resourceManifest, dataMap)
                                .build());
                        log.debugf("Resource '%s' assembled and prepared for import.", stringPath);
                    } else {
                        if (!createdFolders.contains(stringPath)) { //do not overwrite if already identified
                            log.tracef("New folder path identified in import, adding '%s' to import resources", stringPath);
                            resources.add(createResourceBuilder(projectName, stringPath, ProjectResourceManifest.newBuilder().build(), new HashMap<>())
                                    .setFolder(true)
                                    .build());
                            createdFolders.add(stringPath);
                        }
                    }
                });
        return new ProjectImport(new NamedManifest(projectName, manifest), resources);
    }

    /**
     * Returns the parsed manifest found at manifestPath and removes its entry from the group list.
     * Returns null when the manifest is absent or is not valid JSON.
     */
    private static ProjectResourceManifest removeResourceManifest(String manifestPath, List<Map.Entry<String, ZipMapFile>> listOfFileNodes) {
        return listOfFileNodes.stream()
                .filter(e -> manifestPath.equals(e.getKey()))
                .findFirst()
                .map(entry -> {
                    listOfFileNodes.remove(entry);
                    try {
                        return ProjectResourceManifest.fromJson(new String(entry.getValue().getBytes(), StandardCharsets.UTF_8));
                    } catch (JsonSyntaxException e) {
                        log.infof("Malformed resource.json at %s, unable to remove", entry.getKey(), e);
                        return null;
                    }
                })
                .orElse(null);
    }

    /**
     * Keeps only files listed in the manifest, keyed by bare file name. For example,
     * "mod/views/main/view.json" is kept as "view.json" only if "view.json" is listed; unlisted
     * entries are dropped.
     */
    private static Map<String, byte[]> createDataMap(ProjectResourceManifest resourceManifest, List<Map.Entry<String, ZipMapFile>> listOfFileNodes) {
        List<String> allowedFiles = resourceManifest.getFiles();
        HashMap<String, byte[]> dataMap = new HashMap<>();
        listOfFileNodes.forEach(e -> {
            String filename = StringUtils.substringAfterLast(e.getKey(), "/");
            if (allowedFiles.contains(filename)) {
                dataMap.put(filename, e.getValue().getBytes());
            }
                }
        );
        return dataMap;
    }

    // Builds ProjectResource parent folders for a given import resource that hierarchically indicates the package structure.
    private static List<ProjectResource> createParentFolderResources(String projectName, StringPath resourcePath, Set<StringPath> ignoreList) {

        log.tracef("Building resource folders for import path '%s' using ignored set %s", resourcePath, ignoreList.toString());

        List<ProjectResource> folders = new ArrayList<>();
        // The walk starts at the parent, so the path itself is never added. For example,
        // "mod/views/a/b" yields "mod/views/a", "mod/views" and "mod". It stops at the empty path
        // or at the first ancestor already in ignoreList, and it adds each new folder to that
        // list.
        StringPath currentPath = resourcePath.getParentPath();
        while (currentPath != null && currentPath.getPathLength() > 0 && !ignoreList.contains(currentPath)) {
            folders.add(createResourceBuilder(projectName, currentPath, ProjectResourceManifest.newBuilder().build(), new HashMap<>())
                    .setFolder(true)
                    .build());
            ignoreList.add(currentPath);
            currentPath = currentPath.getParentPath();
        }

        log.tracef("Folder assembly complete with contents '[ %s ]'", folders.stream()
                .map(f -> f.getResourcePath().getFolderPath())
                .collect(Collectors.joining(", ")));

        return folders;
    }

    private static ProjectResourceBuilder createResourceBuilder(String projectName, StringPath resourcePath, ProjectResourceManifest manifest, Map<String, byte[]> dataMap) {
        // Component 0 is the module id, 1 is the resource type, and the rest is the sub-path. For
        // example, "mod/views/a/b" gives module "mod", type "views" and sub-path from "a" and "b".
        // A one-component path has a null type and an empty sub-path.
        String moduleId = resourcePath.getPathComponent(0);
        String resourceType = resourcePath.getPathLength() > 1 ? resourcePath.getPathComponent(1) : null;
        String subPath = resourcePath.getPathLength() > 2 ? resourcePath.subPath().subPath().toString() : "";
        return ProjectResource.newBuilder()
                .setProjectName(projectName)
                .setResourcePath(new ResourcePath(new ResourceType(moduleId, resourceType), subPath))
                .setData(dataMap)
                .setRestricted(manifest.isRestricted())
                .setAttributes(manifest.getAttributes())
                .setApplicationScope(manifest.getScope())
                .setDocumentation(manifest.getDocumentation())
                .setVersion(manifest.getVersion())
                .setOverridable(manifest.isOverridable());


    }
    /**
     * A missing project.json gives a builder-default manifest: empty title and description,
     * enabled, and not inheritable.
     */
    private static ProjectManifest removeProjectManifest(ZipMap zipMap) {
        ZipMapFile manifestFile = zipMap.remove(ProjectManifest.PROJECT_MANIFEST_FILE_NAME);
        if (manifestFile != null) {
            String json = new String(manifestFile.getBytes(), StandardCharsets.UTF_8);
            return ProjectManifest.fromJson(json);
        } else {
            return ProjectManifest.newBuilder().build();
        }
    }
}
