package com.garvozo.ignition.gateway.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for validating the inheritability of a project
 * hierarchy and for gathering project descendants.
 */
public class InheritanceUtil {
    private static final LoggerEx log = LoggerEx.newBuilder().build("projects.inheritance.validator");

    private InheritanceUtil() {
        // This is a static util class, no need to instantiate it.
    }

    /**
     * Returns a set of project names that are invalid parents and most likely because of a project
     * that is not inheritable or one that creates a cyclical inheritance path.
     *
     * @param allProjects all the projects whose parents to check
     * @return a {@link Set} of project names, empty if no invalid parents could be found
     */
    public static Set<String> getInvalidParents(Map<String, ResourceCollectionManifest> allProjects) {
        // Projects found invalid through an earlier chain are skipped as starting points, because
        // their hierarchy was already reported.
        Set<String> projectNames = allProjects.keySet();
        Set<String> uninheritableProjectNames = new HashSet<>();

        for (String projectName : projectNames) {
            if (!uninheritableProjectNames.contains(projectName)) {
                // parents is a HashMap, so the logged hierarchy shows the names between the start
                // and the failing parent in no set order.
                Map<String, NamedManifest> parents = new HashMap<>();
                ResourceCollectionManifest resourceCollectionManifest = allProjects.get(projectName);

                if (resourceCollectionManifest == null) {
                    uninheritableProjectNames.add(projectName);
                    log.warnf("No project manifest found for '%s'.", projectName);
                    // continuing causes a NPE, so we bail here for this project
                    // the next project can proceed as per usual
                    continue;
                }

                if (!resourceCollectionManifest.inheritable()) {
                    uninheritableProjectNames.add(projectName);
                }

                // Continue walking up the chain to find any parents and if they're inheritable
                String parentName = resourceCollectionManifest.parent();

                // A null or empty parent ends the walk at a root project.
                while (StringUtils.isNotEmpty(parentName)) {
                    ResourceCollectionManifest parentManifest = allProjects.get(parentName);

                    if (parentManifest == null) {
                        // A missing parent is marked invalid, but the project that points at it is
                        // not.
                        uninheritableProjectNames.add(parentName);
                        log.warnf("No project manifest found for '%s'.", parentName);
                        // parent is gone, bail here as no more to check for this starting project
                        break;
                    }

                    // Parent is 'not inheritable'
                    // Add it to the invalid parents list, but stop processing this hierarchy.
                    if (!parentManifest.inheritable()) {
                        List<String> hierarchy = new ArrayList<>();
                        hierarchy.add(projectName);
                        hierarchy.addAll(parents.keySet());
                        hierarchy.add(parentName);

                        String message = String.join(
                                " -> ",
                                hierarchy
                        );
                        log.warnf("Invalid project hierarchy - uninheritable parent detected: %s", message);

                        // Every project on the path is marked invalid, not just the uninheritable
                        // parent.
                        uninheritableProjectNames.addAll(hierarchy);
                        break;
                    }

                    // Parent already exists in the map
                    // This means the hierarchy is cyclical and we want to add
                    // the project that started it, but stop processing this hierarchy.
                    if (parents.containsKey(parentName)) {
                        List<String> hierarchy = new ArrayList<>();
                        hierarchy.add(projectName);
                        hierarchy.addAll(parents.keySet());
                        hierarchy.add(parentName);

                        String message = String.join(
                                " -> ",
                                hierarchy
                        );
                        log.warnf("Invalid project hierarchy - cyclical inheritance detected: %s", message);

                        uninheritableProjectNames.addAll(hierarchy);
                        break;
                    }

                    // Add the named manifest to the list of parents and
                    // navigate to the parent's parent manifest, if it exists
                    NamedManifest parentNamedManifest
                            = new NamedManifest(parentName, parentManifest);

                    parents.put(
                            parentName,
                            parentNamedManifest
                    );

                    parentName = parentManifest.parent();
                }
            }
        }

        return uninheritableProjectNames;
    }

    /**
     * Gather all descendants of the specified root project in the given list of all projects.
     * Note this will filter out any project that uses an invalid parent, but not {@code projectName}.
     *
     * @param allProjects all projects
     * @param projectName the project to gather descendants for
     * @return a set of the descendants
     */
    public static Set<NamedManifest> getDescendants(List<NamedManifest> allProjects, String projectName) {
        // toMap throws on duplicate project names.
        Map<String, ResourceCollectionManifest> manifestMap = allProjects.stream()
                .collect(
                        Collectors.toMap(
                                NamedManifest::name,
                                NamedManifest::manifest
                        )
                );

        // ensure we have none that reference an invalid parent
        Set<String> invalidParents = getInvalidParents(manifestMap);

        // This tells us the children, listed with their parent first:
        // parent -> child1, parent2-> child2, child1-> child3
        Multimap<String, NamedManifest> multimap = HashMultimap.create();

        for (NamedManifest manifest : allProjects) {
            String parent = manifest.manifest().parent();

            // Skip projects with invalid parents, since they are not walkable.
            if (invalidParents.contains(parent)) {
                continue;
            }

            // Map the parent to the descendant; projects without a parent are keyed by null
            multimap.put(parent.isEmpty() ? null : parent, manifest);
        }

        // Walking down the multi map gets us all the children
        return findChildren(multimap, projectName);
    }

    private static Set<NamedManifest> findChildren(Multimap<String, NamedManifest> map, String parentName) {
        HashSet<NamedManifest> children = new HashSet<>();

        // There is no cycle guard here; cyclic parents are dropped earlier by getInvalidParents.
        for (NamedManifest child : map.get(parentName)) {
            children.add(child);
            // navigate down one more time to find any children of this child
            children.addAll(findChildren(map, child.name()));
        }
        return children;
    }
}
