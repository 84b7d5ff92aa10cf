/*
 * Builds a directed acyclic dependency graph over a list of module descriptors for one scope.
 * Dependency ids that cannot be resolved, and dependencies whose installed version is too low, are
 * recorded on the side rather than treated as failures. The constructor does all the work: it
 * registers every module as a vertex and in an id map, then adds an edge from each dependency to
 * its dependent, so every later query relies on both being complete. The query methods walk the
 * graph in topological order and test reachability to find the modules that depend on, or are
 * required by, a given id. getMissingDependencies merges the recorded missing ids of a module with
 * those of everything it requires, and detectVersionMismatch throws for the first recorded
 * shortfall of a module.
 */
package com.garvozo.ignition.common.modules;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.model.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedAcyclicGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;

import static java.lang.String.format;

public class ModuleDependencyGraph {
    /**
     * Maps a module id to its descriptor. A later module with the same id replaces the earlier
     * entry here, though both can stay graph vertices if they differ in name, vendor or version.
     */
    private final Map<String, ModuleInfo> moduleMap = new HashMap<>();

    /**
     * Edges run from a dependency to the module that needs it, so a topological walk yields
     * dependencies before their dependents. This JGraphT graph rejects, with
     * IllegalArgumentException, any edge that would close a cycle.
     */
    private final DirectedAcyclicGraph<ModuleInfo, DefaultEdge> graph = new DirectedAcyclicGraph<>(DefaultEdge.class);
    /**
     * Keyed by the id of the module that declared the unresolved dependency. ArrayListMultimap
     * keeps duplicate entries.
     */
    private final Multimap<String, DependencyId> missing = ArrayListMultimap.create();
    /**
     * Dependencies whose target exists but whose version is below the required one. No edge is
     * added for these, so graph queries do not see the link.
     */
    private final List<WrongDependencyVersion> wrongVersions = new ArrayList<>();

    /**
     * Build a {@link ModuleDependencyGraph} out of the provided list of modules, for the provided scope.
     */
    public ModuleDependencyGraph(List<ModuleInfo> modules, int scope) throws DependencyCycleException {

        // Add all modules
        for (ModuleInfo mi : modules) {
            // Every vertex is added before any edge, so a module may depend on one that appears
            // later in the list.
            graph.addVertex(mi);
            moduleMap.put(mi.getId(), mi);
        }

        // Now add edges between modules
        for (ModuleInfo mi : modules) {
            for (ModuleInfo.ModuleDependency moduleDependency : mi.getDependencies(scope)) {
                String depId = moduleDependency.getModuleId();
                // A dependency with a null module id is skipped: it produces no edge and no
                // missing entry.
                if (depId != null) {
                    ModuleInfo dep = moduleMap.get(depId);
                    if (dep != null) {
                        Version requiredVersion = moduleDependency.getVersion();
                        Version actualVersion = dep.getVersion();
                        // if we have a requiredVersion and we failed the >= check
                        if (requiredVersion != null && actualVersion != null) {
                            // A positive result means the required version exceeds the one found.
                            // For example, requiring 8.1 when 8.0 is installed records a mismatch
                            // and skips the edge.
                            if (requiredVersion.compareTo(actualVersion) > 0) {
                                wrongVersions.add(new WrongDependencyVersion(mi, moduleDependency, actualVersion));
                                continue;
                            }
                        }

                        try {
                            // The direction dep → mi is what makes the topological order and both
                            // reachability queries work.
                            graph.addEdge(dep, mi);
                        } catch (IllegalArgumentException ex) {
                            // The constructor aborts here, and the partly built graph is discarded
                            // together with the instance.
                            throw new DependencyCycleException(format("Module %s depends on %s, but this would" +
                                            " cause a circular dependency.",
                                    mi.getName(), dep.getName()));
                        }
                    } else {
                        // The dependency's required flag is kept, so callers can tell optional
                        // gaps from required ones.
                        missing.put(mi.getId(), new DependencyId(depId, moduleDependency.isRequired()));
                    }
                }
            }
        }
    }


    /**
     * Return a Collection of the dependencies missing for the given module and the modules it requires.
     * @return the collection of missing dependencies
     */
    public Collection<DependencyId> getMissingDependencies(String moduleId) {
        // The entries are copied into a fresh set because Multimap.get returns a live view, and
        // adding to that view would write into the multimap. The set also drops duplicate ids that
        // carry the same required flag.
        Set<DependencyId> ret = new HashSet<>(missing.get(moduleId));
        // Adds the gaps of every module reachable as a requirement. An unknown id has no
        // requirements, so only its own entries, possibly none, are returned.
        findRequiredModules(moduleId).forEach(mi -> ret.addAll(missing.get(mi.getId())));
        return ret;
    }

    /**
     * Checks for any version mismatches detected while building this {@link ModuleDependencyGraph}
     */
    public ModuleDependencyGraph detectVersionMismatch(String sourceModule) throws DependencyVersionMismatchException {

        // Only mismatches declared by the given module are considered, not those of the modules it
        // depends on.
        List<WrongDependencyVersion> wrong = wrongVersions.stream()
                .filter(wv -> sourceModule.equals(wv.source.getId()))
                .collect(Collectors.toList());

        if (!wrong.isEmpty()) {
            WrongDependencyVersion wrongDependencyVersion = wrong.get(0);
            throw new DependencyVersionMismatchException(
                format("%s requires version %s version %s, but found version %s",
                    sourceModule,
                    wrongDependencyVersion.dependency.getModuleId(),
                    wrongDependencyVersion.dependency.getVersion(),
                    wrongDependencyVersion.versionFound));
        }
        // Returning the graph lets the check be chained before further queries.
        return this;
    }


    /**
     * Find all {@link ModuleInfo}s that are dependent on the provided moduleId.
     */
    public List<ModuleInfo> findDependentModules(String moduleId) {
        // A module a depends on the target b when a path runs from b to a along the dependency →
        // dependent edges. A new path finder is created for each call.
        DijkstraShortestPath<ModuleInfo, DefaultEdge> pathFinder = new DijkstraShortestPath<>(graph);
        return findRelated(moduleId, (a, b) -> pathFinder.getPath(b, a) != null);
    }

    /**
     * Find all {@link ModuleInfo}s that moduleId requires.
     */
    public List<ModuleInfo> findRequiredModules(String moduleId) {
        DijkstraShortestPath<ModuleInfo, DefaultEdge> pathFinder = new DijkstraShortestPath<>(graph);
        // A module a is required by the target b when a path runs from a to b, meaning a is a
        // direct or transitive dependency of b.
        return findRelated(moduleId, (a, b) -> pathFinder.getPath(a, b) != null);
    }


    private List<ModuleInfo> findRelated(String moduleId, BiFunction<ModuleInfo, ModuleInfo, Boolean> isConnected) {
        // An unknown moduleId has no vertex to query paths for, so nothing is related.
        ModuleInfo targetModule = moduleMap.get(moduleId);
        if (targetModule == null) {
            return new LinkedList<>();
        }
        // Walking in topological order means the result lists dependencies before dependents. Each
        // visited vertex costs one path query.
        TopologicalOrderIterator<ModuleInfo, DefaultEdge> iterator =
                new TopologicalOrderIterator<>(graph);

        LinkedList<ModuleInfo> related = new LinkedList<>();
        iterator.forEachRemaining(module -> {
            // Reference comparison excludes the target itself, which would otherwise match itself
            // with an empty path.
            if (module != targetModule && isConnected.apply(module, targetModule)) {
                related.add(module);
            }
        });
        return related;
    }


    /**
     * Get a list of all modules in topological order.
     */
    public List<ModuleInfo> getInTopologicalOrder() {
        // The capacity is sized from the id map.
        List<ModuleInfo> ret = new ArrayList<>(moduleMap.size());
        TopologicalOrderIterator<ModuleInfo, DefaultEdge> iter =
                new TopologicalOrderIterator<>(graph);
        while (iter.hasNext()) {
            ret.add(iter.next());
        }
        return ret;
    }

    /**
     * Records one failed version check: the declaring module, the dependency it declared and the
     * version actually installed.
     */
    private class WrongDependencyVersion {
        final ModuleInfo source;
        final ModuleInfo.ModuleDependency dependency;
        final Version versionFound;

        private WrongDependencyVersion(ModuleInfo source, ModuleInfo.ModuleDependency dependency,
                                       Version versionFound) {
            this.source = source;
            this.dependency = dependency;
            this.versionFound = versionFound;
        }
    }

    /**
     * Equality covers both fields, so the same id reported once as required and once as optional
     * stays as two entries.
     */
    public static record DependencyId(String depId, boolean required) {}
}
