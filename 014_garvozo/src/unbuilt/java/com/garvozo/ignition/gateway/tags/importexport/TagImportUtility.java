package com.garvozo.ignition.gateway.tags.importexport;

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

/**
 * For use by inbound Tag import operations.
 */
public class TagImportUtility {

  public static final LoggerEx LOGGER = LoggerEx.newBuilder().build("tags.import.optimizer");

  /**
   * Sorts a list of TagConfigurations into an order that data can be loaded in to Ignition for inbound operations.
   * <p>
   * Primitives, Folders, and Udt Types will be imported in an order such that dependencies are first defined
   */
  public static List<TagConfiguration> optimizeLoadOrder(List<TagConfiguration> data) throws ImportException {
    // Null or empty input is handed back as is, so a caller may get null back when it passed null.
    if (data == null || data.isEmpty()) {
      return data;
    }
    // A fresh optimizer per call, because its node map holds state for one import only.
    TagLoadOptimizer opt = new TagLoadOptimizer();
    return opt.process(data);
  }

  /**
   * Builds a tree from the imported configs, plus generated nodes for referenced UDT types, and
   * orders the roots so that dependencies are defined first.
   */
  private static class TagLoadOptimizer {

    // all nodes that were imported while we're processing (including Generated ones)
    Map<String, ImportNode> allNodes = new HashMap<>();
    /**
     * An empty base path, so every node key is relative to the top of the import.
     */
    TagPath basePath = new BasicTagPath("");

    public List<TagConfiguration> process(List<TagConfiguration> data) throws ImportException {
      // we want to emit root nodes in this order:
      // folders, then UDTs in order of depth based on dependencies, and then, all other nodes

      // create an overall tree structure and assign all nodes to their parents and dependencies. generate nodes for missing
      // udt references. mark generated nodes as such (nodes have null config items)
      ImportNode baseNode = getNode(basePath);
      // Every top-level config must be flattened before roots are found, because a UDT reference
      // may point to a node that a later config defines.
      for (TagConfiguration tc : data) {
        flattenNodes(basePath, baseNode, tc);
      }

      // separate the import structure into separate trees
      List<ImportNode> importRoot = new ArrayList<>();
      // Collects explicitly defined nodes as roots, descending through folders and generated
      // nodes.
      findRoots(importRoot, baseNode);

      // now, iterate over the tree and assign ranks to each node
      HashSet<TagPath> visited = new HashSet<>();
      // A single visited set is shared across all roots, so a node reached from one root and then
      // from another is seen again. The udtRank cache returns before that check whenever the rank
      // is already set.
      importRoot.forEach(node -> node.calculateNodeRanks(visited));

      // sort by rank
      importRoot.sort(Comparator.comparingInt(ImportNode::getNodeRank));
      return importRoot.stream().map(ImportNode::getConfig).collect(Collectors.toList());
    }

    /**
     * Any node with a config becomes a root. Only folders and generated nodes (those with a null
     * config) are descended into, so the children of a non-folder tag stay nested in that tag's
     * own config.
     */
    private void findRoots(List<ImportNode> roots, ImportNode n) {
      boolean intoChildren = false;
      if (n.getConfig() != null) {
        roots.add(n);
        if (n.getConfig().getType() == TagObjectType.Folder) {
          // this node is the root for a new import tree.
          // since we should only emit folder nodes for folders that were
          // explicitly defined, we need to clone the existing folder node
          // and have any children of this folder be root tags. this allows
          // us to sort folder contents based on what they need above and below them,
          // and yet honor the desire to only define intended folders
          n.splitOffRoot();
          intoChildren = true; // let the children register as a root as well
        }
      } else {
        intoChildren = true;
      }

      if (intoChildren) {
        n.getChildren().forEach(c -> findRoots(roots, c));
      }
    }

    /**
     * returns the import node for a given tag path, relative to the root of the objects being imported, creating it if
     * not already found
     */
    private ImportNode getNode(TagPath tp) {
      // The key is lowercased, so paths that differ only in case map to the same node. A later
      // config for the same path replaces the earlier one.
      String key = tp.toStringPartial().toLowerCase();
      return allNodes.computeIfAbsent(key, k -> new ImportNode(tp));
    }


    /** ensure that the entire tree setup is fulfilled and does not leave out any tag references */
    private void flattenNodes(TagPath p, ImportNode parentFolder, TagConfiguration n) throws ImportException {
      // Each config's path is relative to its parent, so the full path is built by appending.
      TagPath thisPath = BasicTagPath.append(p, n.getPath());
      ImportNode thisNode = getNode(thisPath);
      // This may fill in a node that was first created as a generated supertype placeholder.
      thisNode.setConfig(n);

      thisNode.setParentFolder(parentFolder);
      // addChild ignores duplicates, so a path that is defined twice is not listed twice.
      parentFolder.addChild(thisNode);

      // Only complex tags carry a TypeId. A blank or missing TypeId leaves the node with no
      // supertype dependency.
      String superType =
          n.getType().isComplexTag() ? (String) n.getTagProperties()
              .get(WellKnownTagProps.TypeId) : null;
      if (!StringUtils.isBlank(superType)) {
        // The supertype node is created on demand. If the import never defines it, its config
        // stays null and it counts as a generated folder-like node.
        thisNode.setSuperType(
            getNode(TagConstants.makeTypePath(TagPathParser.parseSafe(basePath.getSource(), superType))));
      }

      for (TagConfiguration c : n.getChildren()) {
        flattenNodes(thisPath, thisNode, c);
      }
    }
  }

  private static class ImportNode {

    ImportNode folder;
    ImportNode superType;
    TagPath thisPath;
    TagConfiguration config;
    List<ImportNode> children = new ArrayList<>();
    /**
     * A value of -1 means the rank has not been computed yet. Any computed rank is 0 or more.
     */
    int udtRank = -1;

    public ImportNode(TagPath p) {
      this.thisPath = p;
    }

    public TagPath getPath() {
      return thisPath;
    }

    public void addChild(ImportNode node) {
      // A linear check, so adding n children costs O(n²) overall.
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
     * When a defined folder becomes a root, its config is rebuilt with only its own properties and
     * full path, and each defined child's path is rewritten to be a direct child of that full
     * path. This lets the children be emitted and sorted as independent roots.
     */
    public void splitOffRoot() {
      // for a node with children to become a root, it must be a folder
      if (config != null) {
        // The rebuilt config carries over no children. The children are emitted separately.
        config = BasicTagConfiguration.createNew(thisPath, config.getTagProperties());
      }

      // and all of the children need to update their own paths to be relative to the new root
      for (ImportNode n : getChildren()) {
        if (n.getConfig() != null) {
          // Only the item name is kept, so a child's new path is the folder path plus its name.
          // For example, a folder at A/B with child C becomes A/B/C.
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
      // A null config means the node is generated, so it is treated as a folder.
      return config == null ? TagObjectType.Folder : config.getType();
    }

    /**
     * The rank is the depth of a UDT's dependency chain. A UDT with no dependencies gets 1, and
     * one that depends on it gets 2. Folders take the largest rank among their children, and other
     * tags get 0.
     */
    public int calculateNodeRanks(Set<TagPath> visited) {
      if (udtRank > -1) {
        // if we've already computed for this already, return it.
        return udtRank;
      }

      // Revisiting a path that has no cached rank means the recursion is still on it, which
      // signals a loop. The node is forced to rank 0 so that the recursion stops.
      if (!visited.add(thisPath)) {
        LOGGER.errorf("Hierarchy loop detected in tag '%s'. Other tags involved: %s", thisPath, visited);
        udtRank = 0;
      } else if (getType() == TagObjectType.UdtInstance || getType() == TagObjectType.UdtType) {
        // an instance or type must compute its dependencies, and set rank to that + 1
        Stream<ImportNode> superStream = superType != null ? Stream.of(superType) : Stream.empty();
        // Both the children and the supertype must be ranked below this node, so the highest of
        // their ranks is taken.
        int max = Stream.concat(children.stream(), superStream)
            .mapToInt(node -> node.calculateNodeRanks(visited))
            .max()
            .orElse(0);
        udtRank = max + 1;
      } else if (getType() == TagObjectType.Folder) {
        // folders can bear children that are udts, etc.
        udtRank = children.stream()
            .mapToInt(node -> node.calculateNodeRanks(visited))
            .max().orElse(0);
      } else {
        udtRank = 0;
      }
      return udtRank;
    }

    public int getNodeRank() {
      // The order we consider is:
      // folders, then, udts, then other nodes.
      switch (getType()) {
        // Folders always sort first regardless of their computed udtRank. That rank only feeds
        // into the ranks of their UDT ancestors.
        case Folder:
          return 0;
        case UdtType:
        case UdtInstance:
          return udtRank;
        default:
          // Non-folder, non-UDT tags go last so that every type they might reference is already
          // defined.
          return Integer.MAX_VALUE;
      }
    }

    @Override
    public String toString() {
      return String.format("{path=%s, defined=%s, udtRank=%d}", thisPath, config != null, udtRank);
    }
  }
}
