/*
 * Builds a directed acyclic graph of modules from their declared dependencies for one scope, then
 * answers questions about it: what is missing, which versions are too low, which modules depend on
 * or are required by a module, and a load order. The constructor does all the graph building and
 * records missing ids and version mismatches as it goes. Every query after that only reads this
 * shared state. Edges run from a dependency to the module that needs it, so a topological walk
 * yields dependencies before their dependents.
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

public class ModuleDependencyGraph {
    private final Map<String, ModuleInfo> moduleMap = new HashMap<>();
    private final DirectedAcyclicGraph<ModuleInfo, DefaultEdge> graph = new DirectedAcyclicGraph<>(DefaultEdge.class);
    private final Multimap<String, String> missing = ArrayListMultimap.create();
    private final List<WrongDependencyVersion> wrongVersions = new ArrayList<>();

    public ModuleDependencyGraph(List<ModuleInfo> modules, int scope) throws DependencyCycleException {
        // add all modules to the graph
        for (ModuleInfo mi : modules) {
            graph.addVertex(mi);
            moduleMap.put(mi.getId(), mi);
        }

        for (ModuleInfo mi : modules) {
            for (ModuleInfo.ModuleDependency moduleDependency : mi.getDependencies(scope)) {
                String depId = moduleDependency.getModuleId();
                if (depId == null) continue;

                ModuleInfo dep = moduleMap.get(depId);
                if (dep != null) {
                    Version requiredVersion = moduleDependency.getVersion();
                    Version actualVersion = dep.getVersion();
                    // A dependency is too old only when both versions are known and the required
                    // one is higher; if either version is null the edge is added unchecked.
                    if (requiredVersion != null && (actualVersion != null) && requiredVersion.compareTo(actualVersion) > 0) {
                        // A mismatched dependency gets no edge, so it adds no ordering constraint
                        // and does not count as related in path queries.
                        wrongVersions.add(new WrongDependencyVersion(mi, moduleDependency, actualVersion));
                    }
                    else {
                        try {
                            graph.addEdge(dep, mi);
                        }
                        catch (IllegalArgumentException ex) {
                            throw new DependencyCycleException(
                                String.format(
                                    "Module %s depends on %s, but this would cause a circular dependency.",
                                    mi.getName(),
                                    dep.getName()
                                )
                            );
                        }
                    }
                }
                else {
                    // Keyed by the requiring module's id, so each module can list several absent
                    // ids.
                    missing.put(mi.getId(), depId);
                }
            }
        }
    }

    public Collection<String> getMissingDependencies(String moduleId) {
        Set<String> ret = new HashSet<>(missing.get(moduleId));
        // if there are missing children, we flag those as missing dependencies for the current module
        this.findRequiredModules(moduleId).forEach((mi) -> ret.addAll(missing.get(mi.getId())));
        return ret;
    }

    public ModuleDependencyGraph detectVersionMismatch(String sourceModule) throws DependencyVersionMismatchException {
        // Only the first recorded mismatch for the module is reported; an empty result returns
        // this so calls can be chained.
        List<WrongDependencyVersion> wrong = wrongVersions.stream().filter((wv) -> sourceModule.equals(wv.source.getId())).collect(Collectors.toList());
        if (!wrong.isEmpty()) {
            WrongDependencyVersion wrongDependencyVersion = wrong.get(0);
            throw new DependencyVersionMismatchException(String.format("%s requires version %s version %s, but found version %s",
                sourceModule,
                wrongDependencyVersion.dependency.getModuleId(),
                wrongDependencyVersion.dependency.getVersion(),
                wrongDependencyVersion.versionFound));
        }
        return this;
    }

    /**
     * Find all modules that depend, directly or transitively, on the given module
     */
    public List<ModuleInfo> findDependentModules(String moduleId) {
        DijkstraShortestPath<ModuleInfo, DefaultEdge> pathFinder = new DijkstraShortestPath<>(graph);
        // Since edges point from dependency to dependent, a path from the target to a module means
        // that module depends on the target.
        return findRelated(moduleId, (a, b) -> pathFinder.getPath(b, a) != null);
    }

    public List<ModuleInfo> findRequiredModules(String moduleId) {
        DijkstraShortestPath<ModuleInfo, DefaultEdge> pathFinder = new DijkstraShortestPath<>(graph);
        // A path from a module to the target means the target transitively needs that module.
        return findRelated(moduleId, (a, b) -> pathFinder.getPath(a, b) != null);
    }

    // Find modules connected to the given module, based on a pluggable strategy for what connections are valid.
    private List<ModuleInfo> findRelated(String moduleId, BiFunction<ModuleInfo, ModuleInfo, Boolean> isConnected) {
        ModuleInfo targetModule = moduleMap.get(moduleId);
        // An unknown id yields an empty list rather than an error.
        if (targetModule == null) return new LinkedList<>();

        TopologicalOrderIterator<ModuleInfo, DefaultEdge> iterator = new TopologicalOrderIterator<>(graph);
        LinkedList<ModuleInfo> related = new LinkedList<>();

        // Walking in topological order keeps the result ordered with dependencies first; the
        // target itself is excluded, and each candidate costs one path query.
        iterator.forEachRemaining((module) -> {
            if (module != targetModule) {
                if (isConnected.apply(module, targetModule)) {
                    related.add(module);
                }
            }
        });

        return related;
    }

    /**
     * Dependencies come before the modules that need them, which suits loading in list order.
     */
    public List<ModuleInfo> getInTopologicalOrder() {
        List<ModuleInfo> ret = new ArrayList<>(moduleMap.size());
        TopologicalOrderIterator<ModuleInfo, DefaultEdge> iter = new TopologicalOrderIterator<>(graph);

        while (iter.hasNext()) {
            ret.add(iter.next());
        }

        return ret;
    }

    /**
     * Records a module whose declared dependency is present but older than required, with the
     * version actually found.
     */
    private class WrongDependencyVersion {
        final ModuleInfo source;
        final ModuleInfo.ModuleDependency dependency;
        final Version versionFound;

        private WrongDependencyVersion(ModuleInfo source, ModuleInfo.ModuleDependency dependency, Version versionFound) {
            this.source = source;
            this.dependency = dependency;
            this.versionFound = versionFound;
        }
    }
}
