/*
 * Reorders imported tag configurations so they load in dependency order, with types before what
 * uses them. optimizeLoadOrder first adjusts the base path for UDT content. mapTags then walks the
 * tag tree, files every node into a RankedEditMap by kind, and records which tags refer to which
 * '_types_' paths. Ranks are assigned in a fixed order (definitions, then instances above the
 * highest definition, then atomic tags) because each stage reads ranks set by the one before. Tags
 * are then folded under their nearest imported ancestor, definitions are raised to their members'
 * ranks, dependency chains push dependents above what they require, and the remaining top-level
 * edits are sorted by node rank.
 */
package com.garvozo.ignition.gateway.tags.importexport;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.sqltags.importexport.ImportException;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.NodeRank;
import com.garvozo.metro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Utilities to manage ingestion of provided tags.
 */
public class TagImportUtilities
{
    /** Raised when UDT definitions are imported into a non-root folder outside of '_types_'. */
    public static final String OUTSIDE_TYPES_FOLDER_ERR = BundleUtil.i18n("Tags.Provider.Import.Error.OutsideTypesFolder");

    /** Raised when a UDT definition is found nested in a folder outside of '_types_'. */
    public static final String NESTED_UDT_ERR = BundleUtil.i18n("Tags.Provider.Import.Error.NestedUdtWrongFolder");

    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.management.TagImportUtilities");

    /**
     * Holds only static helpers, so no instances are made.
     */
    private TagImportUtilities() {}

    /**
     * Analyzes the supplied tag configurations and establishes a hierarchical rank on each, so that
     * UDT definitions are loaded before any instances of them. Tags whose ancestors are also being
     * imported are moved under the nearest such ancestor.
     * @param data the tags to be optimized for load.
     * @param basePath the tag path under which the imported tags will be mounted.
     *
     * @return the tag configurations sorted into load order, or {@code data} itself if it is null or empty.
     */
    public static List<TagConfiguration> optimizeLoadOrder(final List<TagConfiguration> data, @Nullable TagPath basePath) throws ImportException {
        // Null or empty input is handed back unchanged, so callers may get null back.
        if (data == null || data.isEmpty()) {
            return data;
        }

        // track the user's actual settings, since we may have to tweak them later.
        boolean udtFound = data.stream().anyMatch(tag -> TagObjectType.UdtType == tag.get(WellKnownTagProps.TagType));
        // Both checks look only at the top-level entries of data; definitions nested deeper are
        // checked against their own parent paths by mapTags instead.
        boolean typesFolderFound = data.stream().anyMatch(tag -> "_types_".equals(tag.getName()));

        // if they're importing a udt to a folder, but that folder is not under '_types_',
        // then try to mount the folder under '_types_'. If that is not possible, throw an exception.
        if (udtFound && (basePath != null && !TagConstants.isTypePath(basePath))) {
            // only the root allows them to dump udts into. Otherwise, they _must_ be set to _types_ under their base path.
            if (basePath.getPathLength() == 0) {
                // this is the only level that we allow UDT import
                basePath = TagConstants.makeTypePath(basePath);
            } else {
                // A non-root base path outside '_types_' cannot take UDT definitions, so the
                // import fails here before anything is mapped.
                throw new ImportException(OUTSIDE_TYPES_FOLDER_ERR);
            }
        } else if (typesFolderFound && (basePath != null && basePath.getPathLength() > 0)) {
            // the data carries its own '_types_' folder, so mount it at the provider root.
            basePath = new BasicTagPath(basePath.getSource());
        }

        // RankedEditMap keys every edit by its path with the source stripped, so later lookups by
        // parent path must use source-free paths too.
        RankedEditMap rankedEditMap = new RankedEditMap();
        Map<TagPath, TagPath> dependencies = new HashMap<>(); // <dependent UDT path, type path it depends on>
        // mapTags recurses the whole tree, so every descendant gets its own ranked entry; tags
        // under a base path get fresh configurations placed under that path.
        mapTags(rankedEditMap, basePath, data, dependencies);

        // since types may inherit from other types, a type must be loaded before any type or instance that depends on it.

        // do UDT definitions
        int highestRankedUdtDef = 0;
        // A definition's starting rank is the length of its inheritance chain among imported
        // definitions: if A has TypeId B and B has TypeId C, then C gets 0, B gets 1 and A gets 2.
        for (Map.Entry<TagPath, RankedTagEdit> udtDef : rankedEditMap.getUdtDefinitionEntries()) {
            RankedTagEdit rankedEdit = udtDef.getValue();
            TagConfiguration tagEdit = rankedEdit.tagEdit;

            int hierarchyRank = rankUdtDefinitionRoot(rankedEditMap, tagEdit, new HashSet<>());
            rankedEdit.setHierarchyRank(hierarchyRank);

            if (hierarchyRank > highestRankedUdtDef) {
                highestRankedUdtDef = hierarchyRank;
            }

            // The first dependency recorded for a tag inside this definition is re-keyed onto the
            // definition itself, so the whole definition is ordered after the type its member
            // needs. The loop breaks right after editing the map, so its iterator is not used
            // again on the changed HashMap.
            for (Map.Entry<TagPath, TagPath> dependency : dependencies.entrySet()) {
                TagPath path = dependency.getKey();
                if (udtDef.getKey().isAncestorOf(path)) {
                    dependencies.remove(path);
                    dependencies.put(udtDef.getKey(), dependency.getValue());
                    break;
                }
            }
        }

        // Now handle the UDT Instances.
        int highestRankedUdtInstance = 0;
        for (Map.Entry<TagPath, RankedTagEdit> entry : rankedEditMap.getUdtInstanceEntries()) {
            RankedTagEdit rankedEdit = entry.getValue();
            // Instances start one above the highest definition rank, so with definitions up to
            // rank 2 a top-level instance gets 3 and an instance nested inside it gets 4.
            int hierarchyRank = rankUdtInstance(rankedEditMap, rankedEdit, highestRankedUdtDef+1);

            rankedEdit.setHierarchyRank(hierarchyRank);
            if (hierarchyRank > highestRankedUdtInstance) {
                highestRankedUdtInstance = hierarchyRank;
            }
        }

        // Non-Udt (atomic) tags get a rank above their enclosing UDT under '_types_', otherwise above the highest udt instance
        for (Map.Entry<TagPath, RankedTagEdit> entry : rankedEditMap.getNonUdtEntries()) {
            RankedTagEdit rankedEdit = entry.getValue();
            // This runs last because rankAtomicTag reads the ranks already set on enclosing
            // definitions and instances.
            rankAtomicTag(rankedEditMap, rankedEdit, highestRankedUdtInstance);
        }

        // sort by node rank, then move tags under their nearest imported ancestor.
        List<RankedTagEdit> sortedEdits = rankedEditMap.getAllTags();
        // Tags under '_types_' sort first; within each group the order is ascending node rank.
        // Collections.sort is stable, so ties keep the definitions, instances, atomic order
        // produced by getAllTags.
        sortEdits(sortedEdits);

        List<RankedTagEdit> toRemove = new ArrayList<>();
        for (RankedTagEdit edit : sortedEdits) {
            TagPath editPath = edit.tagEdit.getPath();
            TagPath parentPath = editPath.getParentPath();

            RankedTagEdit ancestor = null;
            // Tags directly under '_types_', tags at the root, and UDT definitions stay at top
            // level; all others are folded into an imported ancestor if one exists.
            if (!("_types_".equals(parentPath.toStringPartial())
                  || parentPath.getPathLength() <= 0
                  || edit.tagEdit.get(WellKnownTagProps.TagType) == TagObjectType.UdtType)) {
                ancestor = addToNearestAncestor(rankedEditMap, edit);
                if (ancestor != null) {
                    // Removal waits until after the loop, because removing from sortedEdits inside
                    // the for-each would throw ConcurrentModificationException. Moved edits then
                    // travel inside their ancestor's configuration.
                    toRemove.add(edit);

                }
            }
        }

        sortedEdits.removeAll(toRemove);

        // raise each UDT definition to the highest rank among its members
        for (Map.Entry<TagPath, RankedTagEdit> entry : rankedEditMap.getUdtDefinitionEntries()) {
            RankedTagEdit udtDef = entry.getValue();

            // Members moved under a definition by addToNearestAncestor are reached through its
            // children, so a definition at rank 1 with a member at rank 2 is raised to 2.
            int highestRank = locateHighestRank(udtDef, udtDef.tagEdit.getPath());
            udtDef.setHierarchyRank(highestRank);
        }

        // Dependency pairs are joined into chains so that ranks propagate along whole inheritance
        // and usage chains, not just single links.
        ArrayList<LinkedList<TagPath>> dependencyGraphs = buildDependencyLinks(dependencies);
        updateDependentRanks(dependencyGraphs, rankedEditMap);

        // re-sort now that ranks have been updated.
        sortEdits(sortedEdits);

        // Each debug line shows the position, the type, the node rank, and the hierarchy rank and
        // path length it was computed from.
        if (logger.isDebugEnabled()) {
            for (int i = 0; i < sortedEdits.size(); i++) {
                RankedTagEdit edit = sortedEdits.get(i);
                logger.debugf("%d. %s. Node rank = %d (%d/%d) for path '%s'",
                    i,
                    edit.tagEdit.getType(),
                    edit.getNodeRank(),
                    edit.getHierarchyRank(),
                    edit.tagEdit.getPath().getPathLength(),
                    edit.tagEdit.getPath().toStringPartial()
                );
            }
        }

        // Only top-level edits remain in the list; nested ones are returned inside their
        // ancestors' children.
        return sortedEdits.stream().map(rankedEdit -> rankedEdit.tagEdit).collect(Collectors.toList());
    }

    /**
     * Walks the configurations depth-first and files each one under the map category matching its
     * TagType. For each definition or instance with a non-blank TypeId, it records the
     * '_types_/<TypeId>' path the tag refers to, keyed by the edit's own path. Throws
     * NESTED_UDT_ERR when a definition sits under a parent that is not a type path.
     */
    private static void mapTags(RankedEditMap rankedEditMap, TagPath parentPath, List<? extends TagConfiguration> tags, Map<TagPath, TagPath> dependencies) throws ImportException {

        if (parentPath != null) {
            // Stripping the source makes every descendant path source-free, matching the keys
            // RankedEditMap stores.
            parentPath = new SourceAlteredTagPath(parentPath, "");
        }

        for (TagConfiguration tag : tags) {
            // determine the absolute, fully-qualified path to the tag
            TagPath fullPath = parentPath != null ? parentPath.getChildPath(tag.getName()) : tag.getPath();

            // read the tag type
            TagObjectType tagType = tag.get(WellKnownTagProps.TagType);

            // When a parent path is known, the edit gets a new configuration at parentPath plus
            // the tag's name, which turns relative tag paths into absolute ones.
            RankedTagEdit tagEdit = new RankedTagEdit(tag, parentPath);

            if (TagObjectType.UdtType == tagType) {
                // UDT definitions may only be imported under '_types_'.
                if (parentPath != null && !TagConstants.isTypePath(parentPath)) {
                    throw new ImportException(NESTED_UDT_ERR);
                } else {
                    String typeId = tagEdit.tagEdit.get(WellKnownTagProps.TypeId);
                    if (!StringUtils.isBlank(typeId)) {
                        dependencies.put(tagEdit.tagEdit.getPath(), TagPathParser.parseSafe("_types_/"+typeId));
                    }

                }
                rankedEditMap.addUdtDefinition(fullPath, tagEdit);

            } else if (TagObjectType.UdtInstance == tagType && tag.get(WellKnownTagProps.TypeId) != null) {
                String typeId = tagEdit.tagEdit.get(WellKnownTagProps.TypeId);
                if (!StringUtils.isBlank(typeId)) {
                    dependencies.put(tagEdit.tagEdit.getPath(), TagPathParser.parseSafe("_types_/" + typeId));
                }

                rankedEditMap.addUdtInstance(fullPath, tagEdit);
            } else {

                // A folder named '_types_' is not ranked itself, but its children are still mapped
                // by the recursion below.
                if (!"_types_".equals(tagEdit.tagEdit.getName())) {
                    rankedEditMap.addNonUdtTag(fullPath, tagEdit);
                }
            }

            List<? extends TagConfiguration> childTags = tag.getChildren();
            mapTags(rankedEditMap, fullPath, childTags, dependencies);
        }
    }

    /**
     * Moves the edit under the nearest ancestor that is also being imported, rewriting its path
     * relative to that ancestor.
     * @return the ancestor the edit was added to, or null if none was found.
     */
    private static RankedTagEdit addToNearestAncestor(RankedEditMap rankedEditMap, RankedTagEdit edit) {
        TagPath tagPath = edit.tagEdit.getPath();
        TagPath parentPath = tagPath.getParentPath();
        RankedTagEdit parent = null;
        String pathStr = null;

        // Walks upward one level at a time and stops at '_types_' or the root. pathStr collects
        // the components skipped on the way: for Area/Line/Speed with only Area imported,
        // Area/Line misses, pathStr becomes 'Line/Speed', and Speed is attached to Area under that
        // relative path.
        while (parent == null
               && parentPath != null
               && !("_types_".equals(parentPath.toStringPartial()))
               && parentPath.getPathLength() > 0) {

            // Lookups use the map's original full-path keys, which still match after an ancestor's
            // own path was rewritten to a relative one earlier in the loop.
            parent = rankedEditMap.getTag(parentPath);
            if (pathStr == null) {
                pathStr = edit.tagEdit.getName();
            }

            if (parent != null) {
                TagPath updatedPath = TagPathParser.parseSafe(pathStr);
                edit.tagEdit.setPath(updatedPath);
                // The edit is linked twice: into the ancestor's configuration so it is returned
                // with it, and into the ranked children so locateHighestRank can reach it.
                parent.tagEdit.addChild(edit.tagEdit);
                parent.addChild(edit);
                break;
            } else {
                pathStr = parentPath.getLastPathComponent() + "/" + pathStr;
                parentPath = parentPath.getParentPath();
            }
        }
        return parent;
    }

    private static void sortEdits(List<RankedTagEdit> sortedEdits) {
        Collections.sort(
            sortedEdits,
            (rankedEdit1, rankedEdit2) -> {
                if (rankedEdit1.isUnderTypesFolder() && !rankedEdit2.isUnderTypesFolder()) {
                    return -1;
                } else if (!rankedEdit1.isUnderTypesFolder() && rankedEdit2.isUnderTypesFolder()) {
                    return 1;
                }

                return Integer.compare(rankedEdit1.getNodeRank(), rankedEdit2.getNodeRank());
            }
        );
    }

    /**
     * Returns the largest hierarchy rank in the subtree of edits attached through addChild,
     * counting the edit itself.
     */
    private static int locateHighestRank(RankedTagEdit tagEdit, TagPath tagPath) {

        int highestRank = tagEdit.getHierarchyRank();
        if (!tagEdit.getChildren().isEmpty()) {
            for(RankedTagEdit child : tagEdit.getChildren()) {
                int nestedHighest = locateHighestRank(child, tagPath.getChildPath(child.tagEdit.getName()));
                highestRank = Math.max(highestRank, nestedHighest);
            }
        }

        return highestRank;
    }

    // Ranks a UDT instance one higher for each UDT instance that encloses it.
    private static int rankUdtInstance(RankedEditMap rankedEditMap, RankedTagEdit udtInstance, int minRank) {
        TagPath parentPath = udtInstance.tagEdit.getPath().getParentPath();

        // Reaching the root, the '_types_' root or a definition ends the climb at minRank. A
        // parent folder passes the climb upward without adding to the rank, and a parent that is
        // not imported at all also yields minRank.
        if (parentPath.getPathLength() == 0
            || TagConstants.UDT_ROOT_PATH.equals(parentPath)
            || rankedEditMap.isUdtDefinition(parentPath)) {
            return minRank;
        } else if (rankedEditMap.isUdtInstance(parentPath)) {
            RankedTagEdit parent = rankedEditMap.getUdtInstance(parentPath);
            return rankUdtInstance(rankedEditMap, parent, minRank) + 1;
        } else if (rankedEditMap.isNonUdt(parentPath)) {
            RankedTagEdit parent = rankedEditMap.getNonUdtTag(parentPath);
            return rankUdtInstance(rankedEditMap, parent, minRank);
        } else {
            return minRank;
        }
    }

    /**
     * Under '_types_', a tag is ranked one above its nearest enclosing definition or instance, so
     * _types_/Motor/Speed under definition Motor at rank 1 gets 2. The climb stops at path length
     * 1, so '_types_' itself is never examined. Any other tag, or one with no enclosing UDT, gets
     * highestRankedUdtInstance + 1, which is 1 when no instances were imported.
     */
    private static void rankAtomicTag(RankedEditMap rankedEditMap, RankedTagEdit rankedEdit, int highestRankedUdtInstance) {
        TagPath tagPath = rankedEdit.tagEdit.getPath();
        boolean rankSet = false;

        if (rankedEdit.isUnderTypesFolder()) {
            TagPath parentPath = new SourceAlteredTagPath(tagPath.getParentPath(), "");
            RankedTagEdit udtEdit = null;
            while (parentPath.getPathLength() > 1) {
                if (rankedEditMap.isUdtDefinition(parentPath)) {
                    udtEdit = rankedEditMap.getUdtDefinition(parentPath);
                    break;
                } else if (rankedEditMap.isUdtInstance(parentPath)) {
                    udtEdit = rankedEditMap.getUdtInstance(parentPath);
                    break;
                }

                parentPath = parentPath.getParentPath();
            }

            if (udtEdit != null) {
                rankedEdit.setHierarchyRank(udtEdit.getHierarchyRank() + 1);
                rankSet = true;
            }
        }

        if (!rankSet) {
            rankedEdit.setHierarchyRank(highestRankedUdtInstance + 1);
        }
    }

    /**
     * Follows TypeId links through imported definitions, adding one per step. The hierarchy set
     * records the parent paths already visited; meeting one again means a cycle, which is logged
     * and returns 0 at that level. A TypeId naming a definition that is not in the import also
     * returns 0.
     */
    private static int rankUdtDefinitionRoot(RankedEditMap rankedEdits, TagConfiguration udtDefinition, Set<TagPath> hierarchy) {
        if(udtDefinition.contains(WellKnownTagProps.TypeId)) {
            TagPath parentPath = TagPathParser.parseSafe("_types_/"+udtDefinition.get(WellKnownTagProps.TypeId));
            if (hierarchy.contains(parentPath)) {
                logger.warnf("Illegal type hierarchy detected for UDT '%s'", udtDefinition.getName());
                return 0;
            }
            hierarchy.add(parentPath);
            RankedTagEdit parent = rankedEdits.getUdtDefinition(parentPath);
            if (parent != null) {
                return rankUdtDefinitionRoot(rankedEdits, parent.tagEdit, hierarchy) + 1;
            }
        }
        return 0;
    }

    /**
     * Starts with a two-node chain [dependent, required] for each dependency and repeatedly joins
     * chains end to end, comparing source-free path strings, so [A, B] and [B, C] become [A, B,
     * C]. The loop ends after a pass that joins nothing.
     */
    private static ArrayList<LinkedList<TagPath>> buildDependencyLinks(Map<TagPath, TagPath> dependencies) {
        ArrayList<LinkedList<TagPath>> graphs = new ArrayList<>();
        for (Map.Entry<TagPath, TagPath> dependency: dependencies.entrySet()) {
            // dependency: _k_ requires _v_
            LinkedList<TagPath> graph = new LinkedList<>();
            graph.add(dependency.getKey());
            graph.add(dependency.getValue());
            graphs.add(graph);
        }

        ArrayList<LinkedList<TagPath>> toRemove = new ArrayList<>();

        boolean isDone = false;

        do {
            for (LinkedList<TagPath> graph: graphs) {
                if (toRemove.contains(graph)) {
                    continue;
                }

                TagPath head = graph.getFirst();
                TagPath tail = graph.getLast();

                for (LinkedList<TagPath> otherGraph: graphs) {
                    if (toRemove.contains(otherGraph) || otherGraph == graph) {
                        continue;

                    }

                    TagPath otherHead = otherGraph.getFirst();
                    TagPath otherTail = otherGraph.getLast();

                    if (tail.toStringPartial().equals(otherHead.toStringPartial())) {
                        // append the other chain
                        graph.removeLast();
                        graph.addAll(otherGraph);
                        // Absorbed chains are only marked here and are removed from graphs after
                        // the pass, because graphs is still being iterated.
                        toRemove.add(otherGraph);
                    } else if (head.toStringPartial().equals(otherTail.toStringPartial())) {
                        // prepend the other chain
                        graph.removeFirst();
                        graph.addAll(0, otherGraph);
                        toRemove.add(otherGraph);
                    }
                    // Head and tail are refreshed because the merge may have changed this chain's
                    // ends.
                    head = graph.getFirst();
                    tail = graph.getLast();
                }
            }

            isDone = toRemove.isEmpty();
            graphs.removeAll(toRemove);
            toRemove.clear();
        } while (!isDone);

        return graphs;
    }

    /**
     * Walks each chain from its last node, the most basic type, toward the dependent at its front.
     * The first node keeps its rank, and each earlier node gets at least one more than the step
     * before: a chain [A, B, C] with ranks 1, 1, 2 becomes 4, 3, 2.
     */
    private static void updateDependentRanks(ArrayList<LinkedList<TagPath>> dependencyGraphs, RankedEditMap rankedEditMap) {
        for (LinkedList<TagPath> graph : dependencyGraphs) {
            int currentRank = -1;

            for (int j = graph.size() - 1; j > -1; j--) {
                TagPath graphNode = graph.get(j);
                RankedTagEdit udt = rankedEditMap.getUdtDefinition(graphNode);
                if (udt == null) {
                    udt = rankedEditMap.getUdtInstance(graphNode);
                }
                // A node that is neither an imported definition nor an imported instance stops
                // this chain, leaving the remaining dependents at their current ranks.
                if (udt == null) {
                    logger.warnf("Could not update the rank for '%s'. Tag errors may occur during import.", graphNode.toStringPartial());
                    break;
                }

                if (currentRank == -1) {
                    currentRank = udt.getHierarchyRank();
                    udt.setHierarchyRank(currentRank);
                    logger.debugf("Highest rank for UDT definition '%s' has been set to %d\n", udt.tagEdit.getPath().toStringPartial(), currentRank);
                } else {
                    currentRank = currentRank + 1;
                    udt.setHierarchyRank(Math.max(currentRank, udt.getHierarchyRank()));
                    logger.debugf("Highest rank for UDT definition '%s' has been set to %d\n", udt.tagEdit.getPath().toStringPartial(), udt.getHierarchyRank());
                }
            }
        }
    }

    /**
     * Pairs a tag configuration with its hierarchy rank and the edits later nested under it.
     */
    private static class RankedTagEdit {

        /**
         * Starts at 0 and is set by the ranking passes in optimizeLoadOrder.
         */
        private int hierarchyRank = 0;
        public final TagConfiguration tagEdit;

        /**
         * Filled only by addToNearestAncestor and read by locateHighestRank.
         */
        List<RankedTagEdit> children = new ArrayList<>();

        public RankedTagEdit(TagConfiguration tagEdit, TagPath parentPath) {
            if (parentPath == null) {
                this.tagEdit = tagEdit;
            } else {
                // Handle altered TagPath
                TagConfiguration theEdit = BasicTagConfiguration.createNew(parentPath.getChildPath(tagEdit.getName()), tagEdit.getTagProperties());
                this.tagEdit = theEdit;
            }
        }

        public void setHierarchyRank(int hierarchyRank) {
            this.hierarchyRank = hierarchyRank;
        }

        public int getHierarchyRank() {
            return hierarchyRank;
        }

        public boolean isUnderTypesFolder() {
            // True for any tag whose path starts with '_types_'.
            return tagEdit.getPath().getPathComponent(0).equals("_types_");
        }

        public int getNodeRank() {
            // Recomputed on each call, so it reflects any later rank change or path rewrite.
            return NodeRank.getRank(hierarchyRank, tagEdit.getPath().getPathLength());
        }

        public void addChild(RankedTagEdit child) {
            children.add(child);
        }

        public List<RankedTagEdit> getChildren() {
            return children;
        }

        @Override
        public String toString() {
            return "RankedTagEdit{" +
                "nodeRank=" + getNodeRank() +
                ", tagEdit path=" + tagEdit.getPath().toStringPartial() + "}";
        }
    }

    /**
     * Holds every mapped edit in one of three maps by kind, each keyed by its path with the source
     * removed.
     */
    private static class RankedEditMap {

        HashMap<TagPath, RankedTagEdit> rankedUdtDefinitions = new HashMap<>();
        HashMap<TagPath, RankedTagEdit> rankedUdtInstances = new HashMap<>();
        HashMap<TagPath, RankedTagEdit> rankedAtomicTags = new HashMap<>();

        public void addUdtDefinition(TagPath udtPath, RankedTagEdit udtDefinition) {
            // Storing the key without a source lets later lookups by source-free parent paths
            // match.
            rankedUdtDefinitions.put(new SourceAlteredTagPath(udtPath, ""), udtDefinition);
        }

        public void addUdtInstance(TagPath udtPath, RankedTagEdit udtInstance) {
            rankedUdtInstances.put(new SourceAlteredTagPath(udtPath, ""), udtInstance);
        }

        public void addNonUdtTag(TagPath tagPath, RankedTagEdit tagEdit) {
            rankedAtomicTags.put(new SourceAlteredTagPath(tagPath, ""), tagEdit);
        }

        public Set<Map.Entry<TagPath, RankedTagEdit>> getUdtDefinitionEntries() {
            return rankedUdtDefinitions.entrySet();
        }

        public Set<Map.Entry<TagPath, RankedTagEdit>> getUdtInstanceEntries() {
            return rankedUdtInstances.entrySet();
        }

        public Set<Map.Entry<TagPath, RankedTagEdit>> getNonUdtEntries() {
            return rankedAtomicTags.entrySet();
        }

        public boolean isUdtDefinition(TagPath tagPath) {
            return rankedUdtDefinitions.containsKey(tagPath);
        }

        public boolean isUdtInstance(TagPath tagPath) {
            return rankedUdtInstances.containsKey(tagPath);
        }

        public boolean isNonUdt(TagPath tagPath) {
            return rankedAtomicTags.containsKey(tagPath);
        }

        @Nullable
        public RankedTagEdit getUdtDefinition(TagPath tagPath) {
            return rankedUdtDefinitions.get(tagPath);
        }

        @Nullable
        public RankedTagEdit getUdtInstance(TagPath tagPath) {
            return rankedUdtInstances.get(tagPath);
        }

        @Nullable
        public RankedTagEdit getNonUdtTag(TagPath tagPath) {
            return rankedAtomicTags.get(tagPath);
        }

        @Nullable
        public RankedTagEdit getTag(TagPath tagPath) {
            // If a path was filed in more than one map, definitions take precedence over
            // instances, and instances over atomic tags.
            if (rankedUdtDefinitions.containsKey(tagPath)) {
                return rankedUdtDefinitions.get(tagPath);
            } else if (rankedUdtInstances.containsKey(tagPath)) {
                return rankedUdtInstances.get(tagPath);
            } else if (rankedAtomicTags.containsKey(tagPath)) {
                return rankedAtomicTags.get(tagPath);
            }
            return null;
        }

        /**
         * Creates a new List<RankedTagEdit> containing a reference to all of
         * the edits held in this map of edits.
         */
        public List<RankedTagEdit> getAllTags() {
            // The order is definitions, then instances, then atomic tags, each group in HashMap
            // iteration order.
            List<RankedTagEdit> allEdits = new ArrayList<>(rankedUdtDefinitions.size()
                                                         + rankedUdtInstances.size()
                                                         + rankedAtomicTags.size());
            allEdits.addAll(rankedUdtDefinitions.values());
            allEdits.addAll(rankedUdtInstances.values());
            allEdits.addAll(rankedAtomicTags.values());

            return allEdits;
        }
    }
}
