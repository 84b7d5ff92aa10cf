package com.garvozo.ignition.gateway.tags.importexport;

import com.garvozo.ignition.common.sqltags.importexport.ImportException;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class TagImportUtility {

    public final static LoggerEx LOGGER = LoggerEx.newBuilder().build("tags.import.optimizer");

    /**
     * Attempts to order tags in data such that any tags referencing another tag
     * by UDT type name appear later in the list than both the folder containing
     * those tag _instances_ and the tags representing the UDT type definition.
     *
     * @param data A list of {@link TagConfiguration} objects to optimize
     * @return A list of the tags in 'data', possibly reordered.
     */
    public static List<TagConfiguration> optimizeLoadOrder(List<TagConfiguration> data) throws ImportException {
        // A null or empty list is returned unchanged, not copied.
        if (data == null || data.isEmpty()) {
            return data;
        }

        return new TagLoadOptimizer().process(data);
    }

    /**
     * Flattens a list of tags into import roots and orders them so that folders
     * come first, then UDT types and instances by dependency rank, then all other tags.
     */
    public static class TagLoadOptimizer {
        Map<String, ImportNode> allNodes = new HashMap<>();
        TagPath basePath = new BasicTagPath("");

        public List<TagConfiguration> process(List<TagConfiguration> data) throws ImportException {
            List<ImportNode> importRoot = findImportRoots(data);
            HashSet<TagPath> visited = new HashSet<>();

            // One visited set is shared across all roots; nodes ranked earlier return their cached
            // rank.
            importRoot.forEach(node -> node.calculateNodeRanks(visited));
            // List.sort is stable, so equal ranks keep their original relative order.
            importRoot.sort(Comparator.comparingInt(ImportNode::getNodeRank));

            return importRoot.stream().map(ImportNode::getConfig).collect(Collectors.toList());
        }

        public List<ImportNode> findImportRoots(List<TagConfiguration> data) throws ImportException {
            ImportNode baseNode = getNode(basePath);

            for (TagConfiguration tc : data) {
                flattenNodes(basePath, baseNode, tc);
            }

            List<ImportNode> importRoot = new ArrayList<>();
            findRoots(importRoot, baseNode);
            return importRoot;
        }

        private void findRoots(List<ImportNode> roots, ImportNode n) {
            boolean intoChildren = false;
            if (n.getConfig() != null) {
                // found a configured node. keep it!
                roots.add(n);
                // base folders are cool. get their children instead.
                if (n.getConfig().getType() == TagObjectType.Folder) {
                    // split my children off into their own roots
                    n.splitOffRoot();
                    intoChildren = true;
                }
            } else {
                intoChildren = true;
            }

            if (intoChildren) {
                n.getChildren().forEach(c -> findRoots(roots, c));
            }
        }

        private ImportNode getNode(TagPath tp) {
            // Nodes are keyed by lower-cased partial path, so paths differing only in case share a
            // node.
            String key = tp.toStringPartial().toLowerCase();
            return allNodes.computeIfAbsent(key, k -> new ImportNode(tp));
        }

        private void flattenNodes(TagPath p, ImportNode parentFolder, TagConfiguration n) throws ImportException {
            TagPath thisPath = BasicTagPath.append(p, n.getPath());
            ImportNode thisNode = getNode(thisPath);

            thisNode.setConfig(n);
            thisNode.setParentFolder(parentFolder);
            parentFolder.addChild(thisNode);

            // Only complex tags supply a type id; it becomes a node under the type path, created
            // now even if the type appears later in the data.
            String superType = (n.getType().isComplexTag()) ? n.getTagProperties().get(WellKnownTagProps.TypeId) : null;
            if (!StringUtils.isBlank(superType)) {
                thisNode.setSuperType(getNode(TagConstants.makeTypePath(TagPathParser.parseSafe(basePath.getSource(), superType))));
            }

            for (TagConfiguration c : n.getChildren()) {
                flattenNodes(thisPath, thisNode, c);
            }
        }
    }

    public static class ImportNode {
        ImportNode folder;
        ImportNode superType;
        TagPath thisPath;
        TagConfiguration config;
        List<ImportNode> children = new ArrayList<>();
        int udtRank = -1;

        public ImportNode(TagPath thisPath) {
            this.thisPath = thisPath;
        }

        public TagPath getPath() {
            return thisPath;
        }

        public void addChild(ImportNode node) {
            // TODO: benchmark this vs something with sets.
            if (!children.contains(node)) {
                children.add(node);
            }
        }

        public List<ImportNode> getChildren() {
            return children;
        }

        public TagConfiguration getConfig() {
            return config;
        }

        public void setConfig(TagConfiguration config) {
            this.config = config;
        }

        /**
         * If this node is a folder representing a real, defined and configured tag,
         * break off this tag's children into their own "roots".
         */
        public void splitOffRoot() {
            // basically we need to make sure that when we're finding are "roots" that
            // are target folders, that those folders properly maintain their own configuration!
            if (config != null) {
                // Replaces the config with a new one at this path built from the old properties;
                // the replacement is not given the old children.
                config = BasicTagConfiguration.createNew(thisPath, config.getTagProperties());
            }
            for (ImportNode n : getChildren()) {
                if (n.getConfig() != null) {
                    // Each configured child is given a one-level path directly beneath this
                    // folder.
                    n.getConfig().setPath(thisPath.getChildPath(n.getPath().getItemName()));
                }
            }
        }

        public void setParentFolder(ImportNode parent) {
            folder = parent;
        }

        public void setSuperType(ImportNode superType) {
            this.superType = superType;
        }

        protected TagObjectType getType() {
            return config == null ? TagObjectType.Folder : config.getType();
        }

        /**
         * Calculates this node's rank. UDT types and instances rank one above the highest
         * rank of their children and supertype, folders take the highest rank of their
         * children, and all other tags rank 0. A node reached again while it is still
         * being ranked is logged as a hierarchy loop and ranked 0.
         */
        public int calculateNodeRanks(Set<TagPath> visited) {
            // already calculated
            if (udtRank > -1) {
                return udtRank;
            }

            // visited is never cleared, so a node reached again before its rank is cached is
            // logged as a loop and ranked 0.
            if (!visited.add(thisPath)) {
                LOGGER.errorf("Hierarchy loop detected in tag '%s'. Other tags involved: %s",
                        thisPath, visited);
                udtRank = 0;
            } else {
                if (getType() == TagObjectType.UdtInstance || getType() == TagObjectType.UdtType) {
                    Stream<ImportNode> superStream = (superType != null) ? Stream.of(superType) : Stream.empty();
                    int max = Stream.concat(children.stream(), superStream)
                            .mapToInt(node -> node.calculateNodeRanks(visited))
                            .max()
                            .orElse(0);
                    udtRank = max + 1;
                } else if (getType() == TagObjectType.Folder) {
                    // 0 if no children
                    udtRank = children.stream()
                            .mapToInt(node -> node.calculateNodeRanks(visited))
                            .max()
                            .orElse(0);
                } else {
                    udtRank = 0;
                }
            }

            return udtRank;
        }

        /**
         * Folders come first, then UDT types and instances by their rank,
         * then all other tags.
         */
        public int getNodeRank() {
            return switch (getType()) {
                case Folder -> 0;
                case UdtType, UdtInstance -> udtRank;
                // TODO: To be super safe, we could order by number of children, with UDT stuff "most defined" first
                default -> Integer.MAX_VALUE;
            };
        }

        @Override
        public String toString() {
            return String.format("{path=%s, defined=%s, udtRank=%d}", thisPath, config != null, udtRank);
        }
    }
}
