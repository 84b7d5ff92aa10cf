/*
 * Validates inheritance among named project manifests and finds a project's descendants.
 * getInvalidParents walks each project's parent chain and collects every name that is missing or
 * not inheritable, or that lies on a path to an uninheritable parent or around a cycle. It logs a
 * warning for each problem. getDescendants drops projects whose parent is in that set, indexes the
 * rest by parent name, and collects children recursively.
 */
package com.garvozo.ignition.gateway.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.project.NamedManifest;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class InheritanceUtil {

    private static final LoggerEx log = LoggerEx.newBuilder().build("projects.inheritance.validator");

    private InheritanceUtil() {

    }

    public static Set<String> getInvalidParents(Map<String, ProjectManifest> allProjects) {
        Set<String> projectNames = allProjects.keySet();

        Set<String> uninheritableProjectNames = new HashSet<>();

        for (String projectName : projectNames) {
            // Projects already flagged, for example on an earlier project's path, are not walked
            // again.
            if (!uninheritableProjectNames.contains(projectName)) {
                // Records each ancestor seen on this walk, so a repeated name reveals a loop.
                Map<String, NamedManifest> parents = new HashMap<>();
                ProjectManifest projectManifest = allProjects.get(projectName);
                if (projectManifest == null) {
                    uninheritableProjectNames.add(projectName);
                    log.warnf("No project manifest found for '%s'.", projectName);
                    continue;
                }
                if (!projectManifest.isInheritable()) {
                    uninheritableProjectNames.add(projectName);
                }
                String parentName = projectManifest.getParent();
                ProjectManifest parentManifest;
                // The walk ends at a null or empty parent name, which StringUtils.isNotEmpty
                // treats alike.
                while (StringUtils.isNotEmpty(parentName)) {
                    parentManifest = allProjects.get(parentName);
                    if (parentManifest == null) {
                        // Only the missing parent is flagged, not the child naming it.
                        // getDescendants then still skips that child, because its parent is in the
                        // set.
                        uninheritableProjectNames.add(parentName);
                        log.warnf("No project manifest found for '%s'.", parentName);
                        break;
                    } else if (!parentManifest.isInheritable()) {
                        List<String> hierarchy = new ArrayList<>();
                        hierarchy.add(projectName);
                        hierarchy.addAll(parents.keySet());
                        hierarchy.add(parentName);
                        String message = String.join(" -> ", hierarchy);
                        log.warnf("Invalid project hierarchy - uninheritable parent detected: %s", message);
                        // Every name on the path is flagged. For example, A -> B -> C where C is
                        // not inheritable flags A, B and C.
                        uninheritableProjectNames.addAll(hierarchy);
                        break;
                    } else if (parents.containsKey(parentName)) {
                        List<String> hierarchy = new ArrayList<>();
                        hierarchy.add(projectName);
                        hierarchy.addAll(parents.keySet());
                        hierarchy.add(parentName);
                        String message = String.join(" -> ", hierarchy);
                        log.warnf("Invalid project hierarchy - cyclical inheritance detected: %s", message);
                        // For a cycle of A and B, the walk from A adds B, then A, and stops when B
                        // comes up again; both are flagged.
                        uninheritableProjectNames.addAll(hierarchy);
                        break;
                    } else {
                        NamedManifest parentNamedManifest = new NamedManifest(parentName, parentManifest);
                        parents.put(parentName, parentNamedManifest);
                    }
                    // select next parent
                    parentName = parentManifest.getParent();
                }
            }
        }
        return uninheritableProjectNames;
    }

    public static Set<NamedManifest> getDescendants(List<NamedManifest> allProjects, String projectName) {
        // Collectors.toMap throws IllegalStateException if two manifests share a name.
        Map<String, ProjectManifest> manifestMap =
            allProjects.stream().collect(Collectors.toMap(NamedManifest::getName, NamedManifest::getManifest));

        Set<String> invalidParents = getInvalidParents(manifestMap);

        Multimap<String, NamedManifest> multimap = HashMultimap.create();
        for (NamedManifest manifest : allProjects) {
            String parent = manifest.getManifest().getParent();
            // Children of a flagged parent stay out of the index, so neither they nor anything
            // below them appears as a descendant. Cycle members are excluded too, since each one's
            // parent is flagged.
            if (invalidParents.contains(parent)) {
                continue;
            }
            // An empty parent name is filed under the null key, which HashMultimap accepts.
            multimap.put(parent.isEmpty() ? null : parent, manifest);
        }

        return findChildren(multimap, projectName);
    }

    private static Set<NamedManifest> findChildren(Multimap<String, NamedManifest> map, String parentName) {
        HashSet<NamedManifest> children = new HashSet<>();
        // Recursion uses each child's name as the next parent key. The set absorbs any child
        // reached twice, and since cycle members never enter the index, the recursion ends.
        for (NamedManifest child : map.get(parentName)) {
            children.add(child);
            children.addAll(findChildren(map, child.getName()));
        }
        return children;
    }
}
