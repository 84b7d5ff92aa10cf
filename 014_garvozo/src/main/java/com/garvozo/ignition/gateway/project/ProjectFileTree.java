/*
 * Builds an in-memory tree of the project folders under a projects directory, stores
 * content-addressed copies of resource files, and answers queries against that tree. create()
 * walks each subfolder holding a project.json with ProjectFileVisitor, which assigns folder levels
 * by depth (project, module id, resource type, then plain folders). The visitor turns any folder
 * holding a resource.json into a ResourceNode, whose listed files are copied into .resources under
 * their SHA-256 hex digest. getProjectResources reads a project back depth-first, taking file
 * bytes from those copies. Lazily cached node signatures, a path-to-node map and a digest set let
 * getModifiedProjects compare two trees and let a caller find copies that no resource references
 * any more.
 */
package com.garvozo.ignition.gateway.project;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Bytes;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ProjectResourceManifest;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.util.DigestBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances come only from create(), and no method here changes the tree afterwards, which is what
 * lets the signature, node map and digest set caches be computed once and reused.
 */
public class ProjectFileTree {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectFileTree.class);

    /**
     * Null until the first getDigestSet call fills it.
     */
    private final AtomicReference<Set<String>> digestSet = new AtomicReference<>();
    /**
     * Null until the first getNodeMap call; keys are node paths, which are the full directory path
     * for project nodes and the root, and relative to projectsDir for folder and resource nodes.
     */
    private final AtomicReference<Map<Path, Node>> nodeMap = new AtomicReference<>();

    private final FolderNode root;
    private final Path projectsDir;
    private final Path resourceDir;

    /**
     * Makes sure the .resources copy store exists; here, unlike in create(), failing to make it
     * throws IllegalStateException.
     */
    private ProjectFileTree(FolderNode root, Path projectsDir) {
        this.root = root;
        this.projectsDir = projectsDir;
        resourceDir = projectsDir.resolve(".resources");

        if (!resourceDir.toFile().exists()) {
            boolean created = resourceDir.toFile().mkdirs();
            if (!created) {
                LOGGER.error("Unable to create resource dir: {}", resourceDir);
                throw new IllegalStateException("unable to create resource dir: " + resourceDir);
            }
        }
    }

    /**
     * Takes the last path element, so a project node yields its folder name even though its stored
     * path is the full directory.
     */
    private static String getName(Node n) {
        return n.getPath().getFileName().toString();
    }

    public List<String> getProjects() {
        return getProjectNodes()
            .map(ProjectFileTree::getName)
            .collect(Collectors.toList());
    }

    /**
     * The cast holds because the visitor only ever adds PROJECT-level nodes under ROOT, skipping a
     * project folder whose manifest can't be read.
     */
    private Stream<ProjectNode> getProjectNodes() {
        return root.children.stream().map(n -> (ProjectNode) n);
    }

    /**
     * Returns null when no project has that folder name.
     */
    ProjectManifest getProjectManifest(String projectName) {
        return getProjectNodes()
            .filter(n -> projectName.equals(getName(n)))
            .findAny()
            .map(n -> n.manifest)
            .orElse(null);
    }

    /**
     * Throws IllegalArgumentException for an unknown project; an IOException reading any one
     * file's bytes aborts the whole list.
     */
    List<ProjectResource> getProjectResources(String projectName) throws IOException, IllegalArgumentException {
        Optional<ProjectNode> n = getProjectNodes()
            .filter(pn -> projectName.equals(getName(pn)))
            .findAny();

        ProjectNode projectNode =
            n.orElseThrow(() -> new IllegalArgumentException("no ProjectNode for project: " + projectName));

        List<ProjectResource> resources = new ArrayList<>();

        // do a depth-first search to find all of the resources
        collectResources(projectNode, projectName, null, null, resources);

        return resources;
    }

    /**
     * Adds this folder's own entry only for module-id and resource-type folders, then walks the
     * children. moduleId and resourceType are plain parameters, so a value set at one level
     * reaches descendants but never siblings. Example: for project P, module m and type t, a node
     * at P/m/t/a/b gets path a/b within ResourceType(m, t), because the relative root built below
     * is P/m/t.
     */
    private void collectResources(
        FolderNode        node,
        String            projectName,
        String            moduleId,
        String            resourceType,
        List<ProjectResource> resources)
        throws IOException {

        switch (node.folderType) {
            case MODULE_ID:
                moduleId = getName(node);
                resources.add(toResource(node, projectName, new ResourceType(moduleId, resourceType).rootPath()));
                break;
            case RESOURCE_TYPE:
                resourceType = getName(node);
                resources.add(toResource(node, projectName, new ResourceType(moduleId, resourceType).rootPath()));
                break;
            default:
                break;
        }

        // Only used once both moduleId and resourceType are set; its form matches the
        // projectsDir-relative paths of folder and resource nodes, so relativize strips exactly
        // the project, module and type levels.
        Path root = Paths.get(String.format("%s/%s/%s", projectName, moduleId, resourceType));

        // A folder child is recursed into before its own entry is added, so its descendants come
        // ahead of it in the list.
        for (Node c : node.children) {
            if (c instanceof FolderNode) {
                collectResources((FolderNode) c, projectName, moduleId, resourceType, resources);
            }

            // Below a module but above any resource type, only a ResourceNode is added here, using
            // its folder name as the resource type; a folder child at that level gets its entry
            // from the RESOURCE_TYPE case of the recursive call instead.
            if (moduleId != null) {
                if (resourceType != null) {
                    String path = root.relativize(c.getPath()).toString();

                    resources.add(toResource(c, projectName, new ResourcePath(new ResourceType(moduleId, resourceType), path)));
                } else if (c instanceof ResourceNode) {
                    resources.add(toResource(c, projectName, new ResourceType(moduleId, getName(c)).rootPath()));
                }
            }
        }
    }

    /**
     * A resource node yields its manifest fields plus one byte array per file named in the
     * manifest; any other node becomes a folder entry with no data.
     */
    private ProjectResource toResource(Node n, String projectName, ResourcePath path) throws IOException {

        ProjectResourceBuilder builder = ProjectResource.newBuilder()
            .setProjectName(projectName)
            .setResourcePath(path);

        if (n instanceof ResourceNode) {
            ProjectResourceManifest m = ((ResourceNode) n).manifest;
            ImmutableMap<String, String> digests = ((ResourceNode) n).digests;

            builder.setApplicationScope(m.getScope())
                .setVersion(m.getVersion())
                .setDocumentation(m.getDocumentation())
                .setRestricted(m.isRestricted())
                .setOverridable(m.isOverridable())
                .setAttributes(m.getAttributes());

            Map<String, byte[]> data = new HashMap<>();

            for (String filename : m.getFiles()) {
                byte[] bytes;
                try {
                    // The digest names the copy in resourceDir, which holds the bytes seen when
                    // the tree was built; a name is absent only when hashing or copying that file
                    // failed during the walk.
                    String digest = digests.get(filename);

                    if (digest != null) {
                        bytes = Files.readAllBytes(resourceDir.resolve(digest));
                    } else {
                        LOGGER.warn("No digest for file {}", filename);
                        // Without a copy, the current file is read from the project folder itself.
                        bytes = Files.readAllBytes(projectsDir.resolve(n.getPath().resolve(filename)));
                    }
                } catch (IOException e) {
                    LOGGER.error("Error reading data for file {} for resource at {}", filename, path, e);
                    // Logged with the file and resource path, then rethrown so the whole
                    // getProjectResources call fails.
                    throw e;
                }

                data.put(filename, bytes);
            }

            builder.setData(data);
        } else {
            // Folder
            builder
                .setFolder(true)
                .setApplicationScope(7);
        }

        return builder.build();
    }


    /**
     * Every file digest across all resource nodes; the watcher compares these sets between scans
     * to pick the copies to delete. updateAndGet may run the builder more than once if threads
     * race, but each run yields the same contents.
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
     * Built once like the digest set; getModifiedProjects compares the key sets and signatures of
     * two such maps.
     */
    private Map<Path, Node> getNodeMap() {
        return nodeMap.updateAndGet(nm -> {
            if (nm != null) {
                return nm;
            } else {
                Map<Path, Node> nodeMap = new HashMap<>();
                buildNodeMap(root, nodeMap);
                return nodeMap;
            }
        });
    }

    /**
     * Project nodes are FolderNodes too, so recursion reaches them through the first branch.
     */
    private static void buildDigestSet(Node node, Set<String> digestSet) {
        if (node instanceof FolderNode) {
            ((FolderNode) node).children.forEach(n -> buildDigestSet(n, digestSet));
        } else if (node instanceof ResourceNode) {
            digestSet.addAll(((ResourceNode) node).digests.values());
        }
    }

    /**
     * Each node, root included, is keyed by its own path.
     */
    private static void buildNodeMap(Node node, Map<Path, Node> nodeMap) {
        nodeMap.put(node.getPath(), node);

        if (node instanceof FolderNode) {
            ((FolderNode) node).children.forEach(n -> buildNodeMap(n, nodeMap));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        buildToString(root, 0, sb);
        return sb.toString();
    }

    /**
     * Writes one line per node, indented by one tab per depth. Each node's toString computes its
     * signature, so printing also fills the signature caches.
     */
    private void buildToString(Node node, int depth, StringBuilder sb) {
        for (int i = 0; i < depth; i++) {
            sb.append("\t");
        }
        sb.append(node.toString()).append(System.getProperty("line.separator"));

        if (node instanceof FolderNode) {
            ((FolderNode) node).children.forEach(n -> buildToString(n, depth + 1, sb));
        }
    }


    /**
     * Each direct subfolder holding project.json is walked separately. A failure walking one
     * project is logged, keeps whatever nodes it had already added, and leaves the other projects
     * loading. A null from listFiles, which it returns when projectsDir isn't a readable
     * directory, gives a tree with only the root.
     */
    public static ProjectFileTree create(Path projectsDir) {
        Path resourceDir = projectsDir.resolve(".resources");

        if (!resourceDir.toFile().exists()) {
            boolean created = resourceDir.toFile().mkdirs();
            if (!created) {
                LOGGER.error("Unable to create resource dir: {}", resourceDir);
            }
        }

        File[] projects = projectsDir.toFile().listFiles(
            pathname -> pathname.isDirectory()
                && pathname.toPath().resolve("project.json").toFile().exists());

        // The root's path is projectsDir itself, so every project node sits directly under it.
        FolderNode root = new FolderNode(projectsDir, FolderType.ROOT);

        if (projects != null) {
            Arrays.stream(projects).forEach(project -> {
                try {
                    Files.walkFileTree(project.toPath(), new ProjectFileVisitor(projectsDir, resourceDir, root));
                } catch (IOException e) {
                    LOGGER.error("Error walking file tree, project={}", project, e);
                }
            });
        }

        return new ProjectFileTree(root, projectsDir);
    }

    /**
     * Reports projects present in both trees whose content differs; a project in only one tree is
     * not reported. A project counts as changed if some node path under it exists in only one
     * tree, or, failing that, if some path in both trees has different signatures. Example: if
     * tree2 adds P/m/t/new, that path lands in the difference and P is marked updated without any
     * signature comparison.
     */
    static List<String> getModifiedProjects(
        Path            projectsDir,
        ProjectFileTree tree1,
        ProjectFileTree tree2) {

        // Copied because the intersection view can't be modified, and names are removed from this
        // set below.
        Set<String> projectNames = new HashSet<>(Sets.intersection(
            new HashSet<>(tree1.getProjects()),
            new HashSet<>(tree2.getProjects())
        ));

        if (projectNames.isEmpty()) {
            return Collections.emptyList();
        }

        Set<String> updated = new HashSet<>();

        Map<Path, Node> nodeMap1 = tree1.getNodeMap();
        Map<Path, Node> nodeMap2 = tree2.getNodeMap();

        // Symmetric difference of the two trees' node paths.
        Set<Path> difference = new HashSet<>(Sets.difference(nodeMap2.keySet(), nodeMap1.keySet()));
        difference.addAll(Sets.difference(nodeMap1.keySet(), nodeMap2.keySet()));

        // Iterates over a copy because matching names are removed from projectNames inside the
        // loop; the names left over still need the signature check below.
        new ArrayList<>(projectNames).forEach(name ->
        {
            for (Path p : difference) {
                if (p.startsWith(name + "/")) {
                    updated.add(name);
                    projectNames.remove(name);
                    break;
                }
            }
        });

        if (!projectNames.isEmpty()) {
            Set<Path> resourcesIntersection = new HashSet<>(Sets.intersection(nodeMap1.keySet(), nodeMap2.keySet()));

            projectNames.forEach(projectName -> {
                for (Path p : resourcesIntersection) {
                    // Project node paths are full directory paths, so they are made relative to
                    // projectsDir before the prefix test; folder and resource paths are already
                    // relative.
                    Path relativePath = p;
                    if (p.startsWith(projectsDir)) {
                        relativePath = projectsDir.relativize(p);
                    }

                    if (!relativePath.startsWith(projectName + "/")) {
                        continue;
                    }

                    Node n1 = nodeMap1.get(p);
                    Node n2 = nodeMap2.get(p);

                    // Both lookups succeed because p is in both key sets. A folder's signature
                    // covers all its descendants, so a change deep inside shows up at its own path
                    // and at each enclosing non-project folder.
                    byte[] s1 = n1.getSignature();
                    byte[] s2 = n2.getSignature();

                    if (!Arrays.equals(s1, s2)) {
                        updated.add(projectName);
                        break;
                    }
                }
            });
        }

        return new ArrayList<>(updated);
    }

    /**
     * Builds nodes on the way down a single project walk. The stack top is the parent of the
     * directory being entered; a node is pushed for each directory entered and popped once its
     * contents are done. Regular files never become nodes and enter the tree only as names listed
     * in a resource.json.
     */
    private static class ProjectFileVisitor extends SimpleFileVisitor<Path> {
        private final LinkedList<Node> nodeStack = new LinkedList<>();
        private final Path resourceDir;
        private final Path projectsDir;

        /**
         * The shared root sits at the bottom of the stack, so the project folder's parent is the
         * ROOT node.
         */
        ProjectFileVisitor(Path projectsDir, Path resourceDir, Node root) {
            this.projectsDir = projectsDir;
            this.resourceDir = resourceDir;
            nodeStack.push(root);
        }

        @Override
        public FileVisitResult preVisitDirectory(@Nonnull Path dir, BasicFileAttributes attrs) {
            Preconditions.checkState(!nodeStack.isEmpty(), "node stack is empty!");

            Node parent = nodeStack.peek();

            if (parent instanceof FolderNode) {
                FolderType parentType = ((FolderNode) parent).folderType;
                FolderType currentFolderType;

                // The folder type follows depth from the parent's type: project, then module id,
                // then resource type, then FOLDER for every deeper level.
                switch (parentType) {
                    case MODULE_ID:
                        currentFolderType = FolderType.RESOURCE_TYPE;
                        break;
                    case RESOURCE_TYPE:
                        currentFolderType = FolderType.FOLDER;
                        break;
                    case ROOT:
                        currentFolderType = FolderType.PROJECT;
                        break;
                    case PROJECT:
                        currentFolderType = FolderType.MODULE_ID;
                        break;
                    default:
                        currentFolderType = FolderType.FOLDER;
                        break;
                }

                Node node;

                switch (currentFolderType) {
                    case PROJECT: {
                        File projectManifest = dir.resolve("project.json").toFile();

                        if (projectManifest.exists()) {
                            node = createProjectNode(dir, projectManifest);

                            if (node == null) {
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                        } else {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        break;
                    }
                    // At resource-type depth or deeper, a folder holding resource.json becomes a
                    // ResourceNode, which carries no folder type.
                    case RESOURCE_TYPE:
                    case FOLDER: {
                        File resourceManifest = dir.resolve("resource.json").toFile();
                        if (resourceManifest.exists()) {
                            node = createResourceNode(dir, resourceManifest);
                        } else {
                            node = createFolderNode(dir, currentFolderType);
                        }
                        break;
                    }

                    default:
                        node = createFolderNode(dir, currentFolderType);
                        break;
                }

                ((FolderNode) parent).children.add(node);
                // Pushed so that its subfolders see it as their parent.
                nodeStack.push(node);
            } else {
                // The parent is a ResourceNode, so everything inside a resource folder is skipped;
                // with SKIP_SUBTREE postVisitDirectory is not called for this directory, which
                // matches the push that never happened.
                return FileVisitResult.SKIP_SUBTREE;
            }

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(@Nonnull Path dir, IOException exc) {
            if (!nodeStack.isEmpty()) {
                nodeStack.pop();
            }
            return FileVisitResult.CONTINUE;
        }

        @Nullable
        private Node createProjectNode(Path dir, File projectManifest) {
            try (
                FileInputStream fis = new FileInputStream(projectManifest);
                InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)) {

                ProjectManifest manifest = new Gson().fromJson(isr, ProjectManifest.class);

                return new ProjectNode(dir, manifest);
            } catch (IOException e) {
                return null;
            }
        }

        @Nonnull
        private Node createFolderNode(Path dir, FolderType currentFolderType) {
            return new FolderNode(projectsDir.relativize(dir), currentFolderType);
        }

        @Nonnull
        private Node createResourceNode(Path dir, File resourceManifest) {
            try (
                FileInputStream fis = new FileInputStream(resourceManifest);
                InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)) {

                ProjectResourceManifest manifest = new Gson().fromJson(isr, ProjectResourceManifest.class);

                ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

                manifest.getFiles().forEach(filename -> {
                    Path resourceFile = dir.resolve(filename);
                    try {
                        String digest = createDataFileDigest(resourceDir, resourceFile);
                        builder.put(filename, digest);
                    } catch (IOException e) {
                        LOGGER.error("Error creating digest for resourceManifest={}, file={}",
                            resourceManifest, filename, e);
                    }
                });

                return new ResourceNode(projectsDir.relativize(dir), builder.build(), manifest);
            } catch (Exception e) {
                LOGGER.error("Error creating resourceNode: {}", dir, e);
                // fall through
            }

            return createFolderNode(dir, FolderType.FOLDER);
        }

        /**
         * Returns the file's SHA-256 hex and makes sure a copy named by it exists in resourceDir.
         * A fresh copy is hashed again; if the source changed between hashing and copying, the
         * hashes differ, the copy is deleted and the loop starts over with a new hash. An existing
         * copy with that name is taken as matching without rereading it.
         */
        private static String createDataFileDigest(Path resourceDir, Path file) throws IOException {
            String digest;
            String copyDigest;

            do {
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file.toFile());
                    digest = DigestUtils.sha256Hex(inputStream);
                } finally {
                    // closeQuietly also accepts the null left when opening the file failed.
                    IOUtils.closeQuietly(inputStream);
                }

                File resourceCopy = resourceDir.resolve(digest).toFile();
                if (!resourceCopy.exists()) {
                    Files.copy(file, resourceCopy.toPath());

                    try {
                        inputStream = new FileInputStream(resourceCopy);
                        copyDigest = DigestUtils.sha256Hex(inputStream);
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }

                    if (!copyDigest.equals(digest)) {
                        boolean deleted = resourceCopy.delete();
                        if (!deleted) {
                            LOGGER.error("Unable to delete resource copy: {}", resourceCopy);
                        }
                    }
                } else {
                    copyDigest = digest;
                }
            } while (!Objects.equals(digest, copyDigest));

            return digest;
        }
    }


    /**
     * Depth level of a folder node, chosen by the visitor from its parent's level.
     */
    enum FolderType {
        ROOT,
        PROJECT,
        MODULE_ID,
        RESOURCE_TYPE,
        FOLDER
    }

    /**
     * signature caches a lazily computed hash; each subclass fills it once through updateAndGet
     * and returns the cached array afterwards.
     */
    static abstract class Node {
        protected final AtomicReference<byte[]> signature = new AtomicReference<>();

        abstract Path getPath();

        abstract byte[] getSignature();
    }

    /**
     * Its signature covers only its path and manifest hash, not its children, which
     * getModifiedProjects compares at their own paths.
     */
    static class ProjectNode extends FolderNode {
        private final ProjectManifest manifest;

        ProjectNode(Path path, ProjectManifest manifest) {
            super(path, FolderType.PROJECT);
            this.manifest = manifest;
        }

        @Override
        byte[] getSignature() {
            return signature.updateAndGet(bs -> {
                if (bs == null) {
                    // SHA-256 of the path text followed by the manifest's decimal hash code.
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

    static class FolderNode extends Node {
        /**
         * Kept in walk order, and that order feeds the signature.
         */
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

        @Override
        byte[] getSignature() {
            return signature.updateAndGet(bs -> {
                if (bs == null) {
                    // The path bytes are the seed, each child's signature is appended in list
                    // order, and the whole concatenation is hashed. Example: children A then B
                    // hash path + sig(A) + sig(B), so reordering the children changes the result.
                    byte[] seed = path.toString().getBytes(StandardCharsets.UTF_8);

                    byte[] childSignatures = children.stream()
                        .map(Node::getSignature)
                        .reduce(seed, (left, right) -> Bytes.concat(left, right));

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
     * digests maps each successfully hashed filename to the name of its copy in .resources.
     */
    static class ResourceNode extends Node {
        final Path path;
        final ImmutableMap<String, String> digests;
        final ProjectResourceManifest manifest;

        ResourceNode(Path path, ImmutableMap<String, String> digests, ProjectResourceManifest manifest) {
            this.path = path;
            this.digests = digests;
            this.manifest = manifest;
        }

        @Override
        public Path getPath() {
            return path;
        }

        @Override
        byte[] getSignature() {
            return signature.updateAndGet(bs -> {
                if (bs == null) {
                    DigestBuilder db = DigestBuilder.sha256();

                    db.update(path.toString());
                    // The ImmutableMap iterates in insertion order, which follows the manifest's
                    // file order.
                    digests.forEach((k, v) -> db.update(k).update(v));
                    db.update(manifest.hashCode());

                    return db.build();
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
                .add("digests", digests.keySet())
                .toString();
        }
    }

}
