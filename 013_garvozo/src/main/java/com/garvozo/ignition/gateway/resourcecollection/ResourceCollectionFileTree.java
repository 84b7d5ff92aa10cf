/*
 * Builds an in-memory tree of resource collections under a root directory and answers questions
 * about it: which collections exist, what Resource objects a collection yields, which data-file
 * digests are present, and which collections differ between two trees. create() walks each
 * collection directory with a Visitor that keeps a stack of nodes. The Visitor derives each
 * folder's role from its depth and turns folders with resource manifests into resource nodes. Each
 * data file a manifest lists is copied into the .resources directory under its SHA-256 hex digest,
 * so equal contents share one copy. Signatures, the digest set and the path-to-node map are
 * computed on first use and cached without later recomputation.
 */
package com.garvozo.ignition.gateway.resourcecollection;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Bytes;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceManifest;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.json.Encoder;
import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.common.util.ResourceUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-memory tree of the resource collections found on disk. Offers
 * various utilities to examine and compare the state of the tree.
 * Data files are copied into a content-addressed ".resources" directory.
 */
public class ResourceCollectionFileTree {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceCollectionFileTree.class);


    /**
     * Set of every data-file digest in the tree; null until getDigestSet() first builds it.
     */
    private final AtomicReference<Set<String>> digestSet = new AtomicReference<>();
    /**
     * Lookup from each node's stored path to the node, used by getModifiedCollections; null until
     * first needed.
     */
    private final AtomicReference<Map<Path, Node>> nodeMap = new AtomicReference<>();

    /**
     * Names that collectResources skips together with everything below them; matched exactly
     * against a node's last path element, so resource nodes with such a name are skipped too.
     */
    private final List<String> ignoredFolders = new ArrayList<>();

    private final FolderNode root;

    /**
     * Creating .resources here repeats the step in create(), but failing here is fatal
     * (IllegalStateException), whereas create() only logs the failure.
     */
    private ResourceCollectionFileTree(FolderNode root, Path rootDir) {
        this.root = root;

        Path resourceDir = rootDir.resolve(".resources");

        if (!Files.exists(resourceDir)) {
            try {
                Files.createDirectories(resourceDir);
            } catch (IOException e) {
                LOGGER.error("Unable to create resource dir: {}", resourceDir);
                throw new IllegalStateException("unable to create resource dir: " + resourceDir, e);
            }
        }

        ignoredFolders.add(".git");
        ignoredFolders.add(".svn");
        ignoredFolders.add(".hg");
        
        // The property is a colon-separated list, so a value such as "build:out" adds "build" and
        // "out"; a blank or missing value leaves only the three version-control folders.
        String ignoredListStr = SystemProps.IGNORED_FOLDERS.getValueOrNull();
        if (!StringUtils.isBlank(ignoredListStr)) {
            String[] ignoredList = ignoredListStr.split(":");
            Collections.addAll(ignoredFolders, ignoredList);
        }
    }

    /**
     * Last element of the node's stored path; for a collection node this is the collection
     * directory's name, the key that getManifest and getResources match against.
     */
    private static String getName(Node n) {
        return n.getPath().getFileName().toString();
    }

    public List<String> getCollectionNames() {
        return getCollectionNodes().map(ResourceCollectionFileTree::getName).toList();
    }

    /**
     * The cast holds because the Visitor creates only collection nodes directly under the root,
     * and the root receives no other children.
     */
    private Stream<CollectionNode> getCollectionNodes() {
        return root.children.stream().map(n -> ((CollectionNode) n));
    }

    /**
     * Returns the parsed manifest of the collection with this directory name, or null when there
     * is none.
     */
    @Nullable
    ResourceCollectionManifest getManifest(@NonNull String resourceCollectionName) {
        return getCollectionNodes().filter(n -> resourceCollectionName.equals(getName(n)))
            .findAny().map(n -> n.manifest)
            .orElse(null);
    }


    /**
     * Gets all resources in this directory with a resource collection that matches the given resourceCollectionName.
     */
    List<Resource> getResources(String resourceCollectionName) throws IOException, IllegalArgumentException {
        // An unknown name fails with IllegalArgumentException instead of yielding an empty list.
        CollectionNode collectionNode = getCollectionNodes()
            .filter(n -> resourceCollectionName.equals(getName(n))).findAny()
            .orElseThrow(() -> new IllegalArgumentException("Resource collection not found: " + resourceCollectionName));

        List<Resource> resources = new ArrayList<>();
        // Starts at the collection node with neither module id nor resource type known; the
        // recursion fills them in as it descends.
        collectResources(collectionNode, resourceCollectionName, null, null, resources);

        return resources;
    }

    /**
     * Depth-first walk that appends one Resource per node below a collection. Module-id and
     * resource-type folders add themselves as folder resources when entered, while deeper folders
     * and resource nodes are added by their parent's loop, so each node is added once. A child
     * folder is recursed into before its own entry is added, so descendants come before their
     * folder in the list. moduleId and resourceType are parameters, so values set in one call
     * apply only to that call and its recursion, not to siblings.
     */
    private void collectResources(
        @NonNull FolderNode node,
        @NonNull String collectionName,
        @Nullable String moduleId,
        @Nullable String resourceType,
        @NonNull List<Resource> resources
    ) throws IOException {
        // An ignored node drops its whole subtree, including any resources below it.
        if (isIgnored(node)) {
            return;
        }

        switch (node.folderType) {
            case MODULE_ID -> {
                moduleId = getName(node);
                resources.add(toResource(node, collectionName, new ResourceType(moduleId, null).rootPath()));
            }
            case RESOURCE_TYPE -> {
                // Resource-type folders sit directly below module-id folders, so an enclosing call
                // has already set moduleId.
                assert moduleId != null;
                resourceType = getName(node);
                resources.add(toResource(node, collectionName, new ResourceType(moduleId, resourceType).rootPath()));
            }
            default -> {
            }
        }

        // Base that child paths are made relative to; it lines up with stored paths because
        // non-collection nodes are stored relative to the root directory. For example, collection
        // "proj", module "mod" and type "views" give proj/mod/views. Above the resource-type level
        // the text contains "null", but the base is not used there.
        Path resourceTypeRoot = Paths.get(String.format("%s/%s/%s", collectionName, moduleId, resourceType));

        for (Node childNode : node.children) {
            if (isIgnored(childNode)) {
                continue;
            }

            if (childNode instanceof FolderNode folder) {
                collectResources(
                    folder,
                    collectionName,
                    moduleId,
                    resourceType,
                    resources
                );
            }

            // Below a resource type, every child (folder or resource) becomes an entry located by
            // its path under the type root. Directly below a module, only resource nodes are added
            // here, each named as a resource type of its own.
            if (moduleId != null) {
                if (resourceType != null) {
                    // For example, proj/mod/views/a/b made relative to proj/mod/views gives a/b,
                    // stored as the parts [a, b] after each part is unescaped; a unary node adds a
                    // final _unary part.
                    Path path = resourceTypeRoot.relativize(childNode.getPath());
                    String[] pathParts = new String[path.getNameCount()];
                    for (int i = 0; i < path.getNameCount(); i++) {
                        pathParts[i] = ResourceUtil.unescapeIllegalCharacters(path.getName(i).toString());
                    }

                    resources.add(toResource(
                        childNode,
                        collectionName,
                        new ResourcePath(new ResourceType(moduleId, resourceType), new StringPath(pathParts))
                    ));
                } else if (childNode instanceof ResourceNode) {
                    resources.add(toResource(childNode, collectionName, new ResourceType(moduleId, getName(childNode)).rootPath()));
                }
            }
        }
    }

    /**
     * Only the last path element is compared, case-sensitively, so a folder named .git is ignored
     * at any depth; each match is logged at debug level.
     */
    private boolean isIgnored(Node node) {
        if (ignoredFolders.contains(node.getPath().getFileName().toString())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                    "Path '{}' is on the 'ignoredFolders' list, this folder and its contents will not be processed",
                    node.getPath());
            }
            return true;
        }
        return false;
    }

    /**
     * Resource nodes carry their manifest fields and data; any other node becomes a folder
     * resource with only the collection name, path, folder flag and a fixed application scope.
     */
    private Resource toResource(Node node, String collectionName, ResourcePath path) throws IOException {
        if (node instanceof ResourceNode resourceNode) {
            ResourceManifest m = resourceNode.manifest;

            // With streaming on, the data-file map of content-store paths and digests is passed on
            // as it is. Otherwise readDataFiles() loads every file's bytes now, and files it
            // cannot read are left out of the data.
            if (ResourceCollectionManagerImpl.STREAMING_ENABLED) {
                return new StreamingResource(
                    collectionName,
                    path,
                    ApplicationScope.parseScope(m.getScope()),
                    m.getDocumentation(),
                    m.getVersion(),
                    false,
                    resourceNode.unary,
                    m.isRestricted(),
                    m.isOverridable(),
                    m.getAttributes(),
                    resourceNode.dataFiles
                );
            } else {
                return Resource.newBuilder()
                    .setResourceCollectionName(collectionName)
                    .setResourcePath(path)
                    .setApplicationScope(ApplicationScope.parseScope(m.getScope()))
                    .setDocumentation(m.getDocumentation())
                    .setVersion(m.getVersion())
                    .setFolder(false)
                    .setUnary(resourceNode.unary)
                    .setRestricted(m.isRestricted())
                    .setOverridable(m.isOverridable())
                    .setAttributes(m.getAttributes())
                    .setData(resourceNode.readDataFiles())
                    .build();
            }
        } else {
            return Resource.newBuilder()
                .setResourceCollectionName(collectionName)
                .setResourcePath(path)
                .setFolder(true)
                .setApplicationScope(7)
                .build();
        }
    }

    /**
     * Digests of every data file in the whole tree, including those under ignored folders, because
     * buildDigestSet does not consult the ignore list. The set is built on the first call and
     * reused; if several first calls race, updateAndGet may run the builder more than once but
     * stores one result.
     */
    Set<String> getDigestSet() {
        return digestSet.updateAndGet(ds -> {
            if (ds != null) {
                return ds;
            } else {
                Set<String> digests = new HashSet<>();
                buildDigestSet(root, digests);
                return digests;
            }
        });
    }

    /**
     * Keys are each node's stored path: the root and collection nodes keep the directory paths
     * they were created with, and all other nodes are relative to the root directory.
     */
    private Map<Path, Node> getNodeMap() {
        return nodeMap.updateAndGet(nm -> {
            if (nm != null) {
                return nm;
            } else {
                Map<Path, Node> map = new HashMap<>();
                buildNodeMap(root, map);
                return map;
            }
        });
    }

    private static void buildDigestSet(Node node, Set<String> digestSet) {
        if (node instanceof FolderNode folder) {
            folder.children.forEach(n -> buildDigestSet(n, digestSet));
        } else if (node instanceof ResourceNode resource) {
            resource.dataFiles.values().stream()
                .map(ResourceDataFile::digest)
                .forEach(digestSet::add);
        }
    }

    /**
     * Pre-order: a folder is put into the map before its children.
     */
    private static void buildNodeMap(Node node, Map<Path, Node> nodeMap) {
        nodeMap.put(node.getPath(), node);
        if (node instanceof FolderNode folder) {
            folder.children.forEach(n -> buildNodeMap(n, nodeMap));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        buildToString(root, 0, sb);
        return sb.toString();
    }

    /**
     * Indents each node by one tab per depth level; printing a node computes and caches its
     * signature.
     */
    private void buildToString(Node node, int depth, StringBuilder sb) {
        sb.append("\t".repeat(Math.max(0, depth)));
        sb.append(node).append(System.lineSeparator());
        if (node instanceof FolderNode folder) {
            folder.children.forEach(n -> buildToString(n, depth + 1, sb));
        }
    }


    /**
     * Only immediate subdirectories of rootDir that contain the collection manifest file are
     * walked, each with its own Visitor whose stack starts at the shared root node. An I/O failure
     * while walking one collection is logged and leaves the nodes built before it. If creating
     * .resources or listing rootDir fails, the error is logged and the tree has no collections.
     * The constructor then tries to create .resources again and throws if it still cannot.
     */
    public static ResourceCollectionFileTree create(Path rootDir, String resourceCollectionManifestFilename, Encoder encoder) {
        Path resourceDir = rootDir.resolve(".resources");
        FolderNode root = new FolderNode(rootDir, FolderType.ROOT);

        try {
            if (!Files.exists(resourceDir)) {
                Files.createDirectories(resourceDir);
            }

            Path[] resourceCollections;
            try (Stream<Path> stream = Files.list(rootDir)) {
                resourceCollections = stream.filter(pathname -> Files.isDirectory(pathname) &&
                        Files.exists(pathname.resolve(resourceCollectionManifestFilename)))
                    .toArray(Path[]::new);
            }

            Arrays.stream(resourceCollections).forEach(collection -> {
                try {
                    Visitor visitor = new Visitor(rootDir, resourceDir, root, resourceCollectionManifestFilename, encoder);
                    Files.walkFileTree(collection, visitor);
                } catch (IOException e1) {
                    LOGGER.error("Error walking file tree, collection={}", collection, e1);
                }
            });

        } catch (IOException e) {
            LOGGER.error("Unable to create resource dir: {}", resourceDir);
        }

        return new ResourceCollectionFileTree(root, rootDir);
    }

    /**
     * Returns the names of collections found in both trees whose contents differ; a collection
     * present in only one tree is never reported. The first pass marks a collection changed when
     * any node path exists in one tree but not the other. The second pass runs only for unmarked
     * collections and compares the signatures of nodes present in both trees. Result order is
     * unspecified.
     */
    static List<String> getModifiedCollections(Path rootDir, ResourceCollectionFileTree tree1, ResourceCollectionFileTree tree2) {
        Set<String> collectionNames = new HashSet<>(Sets.intersection(
            new HashSet<>(tree1.getCollectionNames()),
            new HashSet<>(tree2.getCollectionNames())));

        if (collectionNames.isEmpty()) {
            return Collections.emptyList();
        }

        Set<String> updated = new HashSet<>();

        Map<Path, Node> nodeMap1 = tree1.getNodeMap();
        Map<Path, Node> nodeMap2 = tree2.getNodeMap();

        // Symmetric difference of node paths, covering both added and removed resources and
        // folders.
        Set<Path> difference = new HashSet<>(Sets.difference(nodeMap2.keySet(), nodeMap1.keySet()));
        difference.addAll(Sets.difference(nodeMap1.keySet(), nodeMap2.keySet()));

        // Iterates over a copy because matched names are removed from collectionNames inside the
        // loop.
        new ArrayList<>(collectionNames).forEach(name -> {
            for (Path p : difference) {
                // Path.startsWith compares whole elements, so collection "proj" matches proj/mod
                // but not project/mod.
                if (p.startsWith(name + "/")) {
                    updated.add(name);
                    collectionNames.remove(name);
                    break;
                }
            }
        });

        if (!collectionNames.isEmpty()) {
            Set<Path> resourcesIntersection = new HashSet<>(Sets.intersection(nodeMap1.keySet(), nodeMap2.keySet()));
            collectionNames.forEach(name -> {
                for (Path p : resourcesIntersection) {
                    Path relativePath = p;
                    // Collection node keys keep the root directory prefix, so they are made
                    // relative before the name test; other keys already are relative.
                    if (p.startsWith(rootDir)) {
                        relativePath = rootDir.relativize(p);
                    }

                    if (!relativePath.startsWith(name + "/")) {
                        continue;
                    }

                    Node n1 = nodeMap1.get(p);
                    Node n2 = nodeMap2.get(p);

                    byte[] s1 = n1.getSignature();
                    byte[] s2 = n2.getSignature();

                    // One differing node is enough, so the scan for this name stops at the first
                    // mismatch.
                    if (!Arrays.equals(s1, s2)) {
                        updated.add(name);
                        break;
                    }
                }
            });
        }

        return new ArrayList<>(updated);
    }

    /**
     * Role of a folder, set by its depth below the root: ROOT, then COLLECTION, MODULE_ID,
     * RESOURCE_TYPE, and FOLDER for everything deeper.
     */
    private enum FolderType {
        ROOT,
        COLLECTION,
        MODULE_ID,
        RESOURCE_TYPE,
        FOLDER
    }

    /**
     * Base of the tree's node types; signature caches the digest from getSignature() and stays
     * null until first requested.
     */
    abstract static sealed class Node permits FolderNode, ResourceNode {
        protected final AtomicReference<byte[]> signature = new AtomicReference<>();

        abstract Path getPath();

        abstract byte[] getSignature();
    }

    /**
     * Directory node; children keep the order in which the walk added them, and a unary resource,
     * when present, is the first child.
     */
    static sealed class FolderNode extends Node permits CollectionNode {
        final List<Node> children = new ArrayList<>();
        final Path path;
        final FolderType folderType;

        FolderNode(Path path, FolderType folderType) {
            this.path = path;
            this.folderType = folderType;
        }

        @Override
        public Path getPath() {
            return path;
        }

        /**
         * Checking only index 0 is enough because createFolderNode adds the unary resource before
         * the walk adds any subdirectory.
         */
        boolean hasUnaryChild() {
            return !children.isEmpty() && (children.get(0) instanceof ResourceNode resourceNode && resourceNode.unary);
        }

        /**
         * SHA-256 over the UTF-8 path followed by each child's signature in list order, so a
         * change anywhere below, or a different visit order, changes the result. For example, path
         * a with children whose signatures are X and Y hashes the bytes of "a", then X, then Y.
         * The value is cached after the first call.
         */
        @Override
        byte[] getSignature() {
            return signature.updateAndGet(bs -> {
                if (bs == null) {
                    byte[] seed = path.toString().getBytes(StandardCharsets.UTF_8);

                    byte[] childSignatures = children.stream()
                        .map(Node::getSignature)
                        .reduce(seed, (acc, sig) -> Bytes.concat(acc, sig));

                    return DigestUtils.sha256(childSignatures);
                } else {
                    return bs;
                }
            });
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("path", path)
                .add("folderType", folderType)
                .add("signature", Hex.encodeHexString(getSignature()).substring(0, 8))
                .toString();
        }
    }

    /**
     * Collection folder carrying the parsed collection manifest.
     */
    static final class CollectionNode extends FolderNode {
        private final ResourceCollectionManifest manifest;

        CollectionNode(Path path, ResourceCollectionManifest manifest) {
            super(path, FolderType.COLLECTION);
            this.manifest = manifest;
        }

        /**
         * Unlike FolderNode, hashes only the path text followed by the manifest's hashCode(), not
         * the children; changes inside a collection are found by comparing its descendants' own
         * signatures.
         */
        @Override
        byte[] getSignature() {
            return signature.updateAndGet(bs -> {
                if (bs == null) {
                    String s = "" + path + manifest.hashCode();
                    return DigestUtils.sha256(s);
                } else {
                    return bs;
                }
            });
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("path", path)
                .add("signature", Hex.encodeHexString(getSignature()).substring(0, 8))
                .toString();
        }
    }

    /**
     * Resource directory, or for a unary resource a synthetic _unary path inside its folder;
     * dataFiles maps each filename listed by the manifest to its copy in the content store.
     */
    static final class ResourceNode extends Node {
        final Path path;
        final ImmutableMap<String, ResourceDataFile> dataFiles;
        final ResourceManifest manifest;
        final boolean unary;

        ResourceNode(Path path, ImmutableMap<String, ResourceDataFile> dataFiles, ResourceManifest manifest, boolean unary) {
            this.path = path;
            this.dataFiles = dataFiles;
            this.manifest = manifest;
            this.unary = unary;
        }

        @Override
        public Path getPath() {
            return path;
        }

        /**
         * Reads each data file from its content-store copy; a file that fails to read is logged
         * and omitted, so the result can have fewer entries than dataFiles.
         */
        public Map<String, ImmutableBytes> readDataFiles() {
            Map<String, ImmutableBytes> dataMap = new HashMap<>();

            dataFiles.forEach((filename, dataFile) -> {
                try {
                    dataMap.put(filename, ImmutableBytes.fromFile(dataFile.file()));
                } catch (IOException e) {
                    LOGGER.error("Error reading data file: {}", dataFile.file(), e);
                }
            });

            return dataMap;
        }

        /**
         * A unary node's path ends in the synthetic _unary element, so files resolve against the
         * folder above it; for example, path mod/x/_unary with "data.bin" gives mod/x/data.bin.
         */
        Path resolve(String filename) {
            if (unary) {
                return path.getParent().resolve(filename);
            } else {
                return path.resolve(filename);
            }
        }

        /**
         * SHA-256 over the path, then each filename and digest in filename order, then
         * manifest.hashCode(); sorting makes the result independent of map iteration order.
         */
        @Override
        byte[] getSignature() {
            return signature.updateAndGet(bs -> {
                if (bs == null) {
                    DigestBuilder db = DigestBuilder.sha256();
                    db.update(path.toString());

                    dataFiles.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .forEach(e -> {
                            db.update(e.getKey()).update(e.getValue().digest());
                        });

                    db.update(manifest.hashCode());

                    return db.build();
                } else {
                    return bs;
                }
            });
        }

        /**
         * Shows only the first 8 hex characters of the signature, plus the data filenames.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("path", path)
                .add("signature", Hex.encodeHexString(getSignature()).substring(0, 8))
                .add("digests", dataFiles.keySet())
                .toString();
        }
    }

    /**
     * Walks one collection directory with a stack whose top is the node for the directory being
     * visited; preVisitDirectory pushes each node it creates and postVisitDirectory pops it. A
     * subtree skipped in preVisitDirectory pushes nothing and, per Files.walkFileTree, gets no
     * postVisitDirectory call, so the stack stays balanced. Plain files get no special handling;
     * data files are found through the file lists in resource manifests.
     */
    private static class Visitor extends SimpleFileVisitor<Path> {

        private final LinkedList<Node> nodeStack = new LinkedList<>();
        private final Path rootDir;
        private final Path resourceDir;
        private final String resourceCollectionManifestFilename;
        private final Encoder encoder;

        Visitor(Path rootDir, Path resourceDir, Node root, String resourceCollectionManifestFilename, Encoder encoder) {
            this.rootDir = rootDir;
            this.resourceDir = resourceDir;
            this.resourceCollectionManifestFilename = resourceCollectionManifestFilename;
            this.encoder = encoder;

            nodeStack.push(root);
        }

        @Override
        public @NonNull FileVisitResult preVisitDirectory(@NonNull Path dir, @NonNull BasicFileAttributes attrs) {
            Preconditions.checkState(!nodeStack.isEmpty(), "node stack is empty!");
            String dirName = dir.getFileName().toString();
            // Directories whose names contain .deleted- or end in .tmp are left out of the tree.
            if (dirName.contains(".deleted-") || dirName.endsWith(".tmp")) {
                return FileVisitResult.SKIP_SUBTREE;
            }

            Node parent = nodeStack.peek();
            // The parent is not a folder when it is a resource node, so directories nested inside
            // a resource are not walked.
            if (!(parent instanceof FolderNode)) {
                return FileVisitResult.SKIP_SUBTREE;
            }
            FolderNode folder = (FolderNode)parent;
            FolderType parentType = folder.folderType;

            // A directory's role follows from its parent's role; for example, a directory two
            // levels under the root is a module id.
            FolderType currentFolderType = switch (parentType) {
                case ROOT -> FolderType.COLLECTION;
                case COLLECTION -> FolderType.MODULE_ID;
                case MODULE_ID -> FolderType.RESOURCE_TYPE;
                case RESOURCE_TYPE, FOLDER -> FolderType.FOLDER;
            };

            Node node;
            switch (currentFolderType) {
                case RESOURCE_TYPE, FOLDER -> {
                    Path resourceManifest = dir.resolve("resource.json");
                    // At resource-type depth and deeper, a resource.json makes the directory a
                    // resource node; without one it stays a folder that may still hold a unary
                    // resource.
                    if (Files.exists(resourceManifest)) {
                        node = createResourceNode(dir, resourceManifest, false);

                        // An unreadable or corrupt resource.json drops the whole directory.
                        if (node == null) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }

                        // A folder named _unary collides with the parent's unary resource node; skip it and log.
                        if ("_unary".equalsIgnoreCase(node.getPath().getFileName().toString())) {
                            if (folder.hasUnaryChild()) {
                                LOGGER.warn("Skipping {} due to name collision.", node.getPath());
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                        }
                    } else {
                        node = createFolderNode(dir, currentFolderType);
                    }
                }
                case COLLECTION -> {
                    Path collectionManifest = dir.resolve(resourceCollectionManifestFilename);
                    // A collection whose manifest is missing or cannot be read is left out of the
                    // tree entirely.
                    if (Files.exists(collectionManifest)) {
                        node = createResourceCollectionNode(dir, collectionManifest);

                        if (node == null) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    } else {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                }
                // Only MODULE_ID reaches this branch, because no child is ever given the ROOT
                // role.
                default -> node = createFolderNode(dir, currentFolderType);
            }

            // The node is attached to its parent before it is pushed, so the children visited next
            // find it on top of the stack.
            folder.children.add(node);
            nodeStack.push(node);

            return FileVisitResult.CONTINUE;
        }

        @Override
        public @NonNull FileVisitResult postVisitDirectory(@NonNull Path dir, IOException exc) {
            // Pops the node pushed for dir, returning the stack top to its parent.
            if (!nodeStack.isEmpty()) {
                nodeStack.pop();
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * Returns null when reading the manifest throws IOException, which makes the visitor skip
         * the collection.
         */
        private @Nullable Node createResourceCollectionNode(Path dir, Path manifestFile) {
            try (
                InputStream fis = Files.newInputStream(manifestFile);
                InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)
            ) {
                ResourceCollectionManifest manifest = encoder.resourceCollectionManifestFromJson(isr);
                return new CollectionNode(dir, manifest);
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Stores the path relative to rootDir; a unary-resource.json in the directory adds a unary
         * resource node as the first child.
         */
        private @NonNull Node createFolderNode(Path dir, FolderType currentFolderType) {
            FolderNode folderNode = new FolderNode(rootDir.relativize(dir), currentFolderType);

            Path unaryResourceManifest = dir.resolve("unary-resource.json");
            if (Files.exists(unaryResourceManifest)) {
                Node unaryNode = createResourceNode(dir, unaryResourceManifest, true);
                if (unaryNode != null) {
                    folderNode.children.add(unaryNode);
                }
            }

            return folderNode;
        }

        /**
         * Parses the manifest and copies each listed file into the content store. A file that
         * cannot be copied is logged and left out of dataFiles, but the resource is kept. Any
         * exception, including a parse failure, gives null after a warning.
         */
        private @Nullable Node createResourceNode(Path dir, Path resourceManifest, boolean unary) {
            try (
                InputStream fis = Files.newInputStream(resourceManifest);
                InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)
            ) {
                ResourceManifest manifest = encoder.resourceManifestFromJson(isr);

                ImmutableMap.Builder<String, ResourceDataFile> builder = ImmutableMap.builder();

                manifest.getFiles().forEach(filename -> {
                    Path resourceFile = dir.resolve(filename);
                    try {
                        ResourceDataFile dataFile = createDataFile(resourceDir, resourceFile);
                        builder.put(filename, dataFile);
                    } catch (IOException e1) {
                        LOGGER.error("Error creating dataFile for resourceManifest={}, file={}", resourceManifest, filename, e1);
                    }
                });

                // Unary resources get a synthetic _unary last element so they do not share a path
                // with their folder; for example, dir mod/x becomes mod/x/_unary.
                Path nodePath = unary ? dir.resolve("_unary") : dir;
                return new ResourceNode(rootDir.relativize(nodePath), builder.build(), manifest, unary);
            } catch (Exception e) {
                LOGGER.warn("Skipping resource directory with corrupt resource.json: {}", dir, e);
                return null;
            }
        }

        /**
         * Hashes the file with SHA-256, copies it to resourceDir/<hex digest> unless that name
         * already exists, and hashes the copy again to confirm it. If the source changed during
         * the copy, the mismatched copy is deleted and the loop restarts from a fresh hash of the
         * source. An existing copy is accepted without hashing again, so identical contents from
         * different resources share one stored file.
         */
        private static ResourceDataFile createDataFile(Path resourceDir, Path file) throws IOException {
            String copyDigest;
            String digest;

            do {
                InputStream inputStream = null;
                try {
                    inputStream = new BufferedInputStream(Files.newInputStream(file));
                    digest = DigestUtils.sha256Hex(inputStream);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }

                Path resourceCopy = resourceDir.resolve(digest);

                if (!Files.exists(resourceCopy)) {
                    Files.copy(file, resourceCopy);

                    try {
                        inputStream = new BufferedInputStream(Files.newInputStream(resourceCopy));
                        copyDigest = DigestUtils.sha256Hex(inputStream);
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }

                    // The copy must match the source digest; otherwise delete it and retry.
                    if (!copyDigest.equals(digest)) {
                        try {
                            Files.delete(resourceCopy);
                        } catch (IOException e) {
                            LOGGER.error("Unable to delete resource copy: {}", resourceCopy, e);
                        }
                    }
                } else {
                    // An existing file under that name is taken to hold the same contents, which
                    // also ends the loop.
                    copyDigest = digest;
                }

            } while (!Objects.equals(digest, copyDigest));

            // The returned location depends only on the digest, not on the source path.
            return new ResourceDataFile(resourceDir.resolve(digest), digest);
        }
    }
}
