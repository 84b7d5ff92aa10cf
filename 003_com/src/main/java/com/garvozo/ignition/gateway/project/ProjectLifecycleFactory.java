package com.garvozo.ignition.gateway.project;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectDiff;
import com.garvozo.ignition.common.project.ProjectListener;
import com.garvozo.ignition.common.project.ProjectPullException;
import com.garvozo.ignition.common.project.RuntimeProject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory class to managed multiple {@link ProjectLifecycle} instances.
 *
 * @param <T> Type of {@link ProjectLifecycle} of which this factory produces.
 */
public abstract class ProjectLifecycleFactory<T extends ProjectLifecycle> extends AbstractLifecycle {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public static final Predicate<RuntimeProject> PROJECT_IS_RUNNABLE = Project::isRunnable;

    /**
     * Keyed by project name; concurrent so getLifecycle and getLifecycles can read while listener
     * callbacks, which are synchronized on the listener, mutate it.
     */
    private final Map<String, T> lifecycles = Maps.newConcurrentMap();
    private final ProjectManagerBase projectManager;

    public ProjectLifecycleFactory(ProjectManagerBase projectManager) {
        this.projectManager = projectManager;
    }

    @Override
    protected final void onStartup() {
        projectManager.addProjectListener(projectListener);
        // Treating every existing project as newly added reuses the same start path as live
        // additions, so startup and later additions behave alike.
        projectManager.getProjectNames().forEach(projectListener::projectAdded);
    }

    @Override
    protected final void onShutdown() {
        projectManager.removeProjectListener(projectListener);
        // Lifecycles are shut down but left in the map.
        lifecycles.values().forEach(AbstractLifecycle::shutdown);
    }

    public Optional<T> getLifecycle(String projectName) {
        // A null name becomes the empty string, because the concurrent map rejects null keys.
        return Optional.ofNullable(lifecycles.get(StringUtils.defaultString(projectName)));
    }

    /**
     * Returns a returns an immutable copy of the current list of Lifecycles.
     *
     * @return the current set of live lifecycles.
     */
    public final ImmutableList<T> getLifecycles() {
        // A snapshot copy, so later additions or removals do not show up in the returned list.
        return ImmutableList.copyOf(lifecycles.values());
    }

    /**
     * Creates the {@link ProjectLifecycle} corresponding to the provided {@link RuntimeProject}.
     */
    public abstract T createProjectLifecycle(RuntimeProject runtimeProject);

    /**
     * Hook for any specialized restart behavior. Does nothing by default.
     * You should not call this yourself unless you review what it will do for your implementation.
     */
    public void restartAll() {
        // override in subclasses if needed
    }

    /**
     * The filter that will be applied by this factory to the resources of a {@link RuntimeProject}.
     * Will be used when creating any {@link ProjectLifecycle} instances supported by this factory.
     *
     * @return the {@link ResourceFilter} that this factory will use when creating any {@link ProjectLifecycle}.
     */
    protected abstract ResourceFilter getResourceFilter();

    /**
     * A filter used when determining if a {@link RuntimeProject} should be considered or not.
     * Defaults to returning {@link #PROJECT_IS_RUNNABLE}, but subclasses can override this if they have special
     * requirements for which projects they want to consider.
     *
     * @return a predicate used to filter projects.
     */
    public Predicate<RuntimeProject> getProjectFilter() {
        return PROJECT_IS_RUNNABLE;
    }

    private final ProjectListener projectListener = new ProjectListener() {

        @Override
        synchronized public void projectAdded(String projectName) {
            // An invalid project, for example one with a broken parent chain, yields empty from
            // validate and gets no lifecycle.
            Optional<RuntimeProject> project = projectManager.getProject(projectName, getResourceFilter())
                .flatMap(RuntimeProject::validate);
            project.ifPresent(p -> maybeStartLifecycle(projectName, p));

            // Run even when this project got no lifecycle, because children inheriting from it may
            // now become valid.
            updateOrStartAffectedProjects(projectName);
        }

        @Override
        synchronized public void projectDeleted(String projectName) {
            // Removing before shutdown means getLifecycle stops returning it while it tears down.
            ProjectLifecycle lifecycle = lifecycles.remove(projectName);
            if (lifecycle != null) {
                lifecycle.shutdown();
            }

            updateOrStartAffectedProjects(projectName);
        }

        @Override
        synchronized public void projectUpdated(String projectName) {

            // Dependents are refreshed first; the project itself is then started only if it has no
            // lifecycle yet, so an existing one is updated through the pull in
            // updateOrStartAffectedProjects instead of being rebuilt.
            updateOrStartAffectedProjects(projectName);
            if (!lifecycles.containsKey(projectName)) {
                Optional<RuntimeProject> project = projectManager.getProject(projectName, getResourceFilter())
                    .flatMap(RuntimeProject::validate);
                project.ifPresent(p -> maybeStartLifecycle(projectName, p));
            }
        }

        /**
         * The known set of {@link ProjectListener} events are a little sparse in this context, since an existing,
         * valid {@link ProjectLifecycle} might need to be updated when any of its parents are updated.
         * <p>
         * This mainly applies to when an existing, valid Lifecycle does not change but its parent project does.
         * Note that because of this coupling, we need to both create _and_ update any Lifecycles at the same time.
         * This way, we process each project only once.
         *
         * @param updatedProjectName the project that has been updated (added or removed) and whose dependents should be checked.
         */
        private void updateOrStartAffectedProjects(String updatedProjectName) {
            // Every project is checked, including the updated one, since its own inheritance
            // structure contains its own name.
            projectManager.getProjectNames().forEach(projectName -> {
                if (lifecycles.containsKey(projectName)) {
                    T lifecycle = lifecycles.get(projectName);
                    RuntimeProject project = lifecycle.getProject();

                    boolean projectUpdated = project.getProjectInheritanceStructure().stream()
                        .anyMatch(nm -> Objects.equals(nm.getName(), updatedProjectName));
                    if (projectUpdated) {
                        try {
                            // Pulls only the diffs since the project's snapshots, with the
                            // factory's filter, and applies them in place so the existing
                            // lifecycle keeps running.
                            List<ProjectDiff.AbsoluteDiff> diffs = projectManager.pull(
                                project.getProjectSnapshots(),
                                getResourceFilter()
                            );
                            project.applyChange(diffs);

                            // If, after pulling any changes, we fail the project filter, then we have to shutdown the lifecycle.
                            if (!getProjectFilter().test(project)) {
                                lifecycle.shutdown();
                                lifecycles.remove(projectName);
                            }
                        }
                        catch (ProjectPullException e) {
                            // A failed pull means the inheritance chain no longer fits the
                            // snapshots; the lifecycle is dropped and rebuilt from scratch through
                            // projectAdded.
                            logger.info("Hierarchy change; shutting down lifecycle for '{}'", projectName);
                            lifecycle.shutdown();
                            lifecycles.remove(projectName);
                            // This re-enters updateOrStartAffectedProjects for this project; the
                            // monitor is reentrant, so the nested call does not block.
                            projectAdded(projectName);
                        }
                    }
                }
                else {
                    // Projects without a lifecycle start only when they inherit from the updated
                    // project, so unrelated invalid projects are not retried on every event.
                    projectManager.getProject(projectName, getResourceFilter())
                        .flatMap(RuntimeProject::validate)
                        .ifPresent(project -> {
                            if (project.getProjectInheritanceStructure().stream()
                                .anyMatch(nm -> Objects.equals(nm.getName(), updatedProjectName))) {
                                maybeStartLifecycle(projectName, project);
                            }
                        });
                }
            });
        }

        private void maybeStartLifecycle(String projectName, RuntimeProject project) {
            // The project filter is applied only here and after a pull, so a project that later
            // stops matching is shut down only when a pull is performed.
            if (project != null && getProjectFilter().test(project)) {
                if (!lifecycles.containsKey(projectName)) {
                    T lifecycle = createProjectLifecycle(project);
                    // Put into the map before startup so a re-entrant lookup during startup sees
                    // it and no duplicate is created.
                    lifecycles.put(projectName, lifecycle);
                    // initialize must precede startup; see ProjectLifecycle.onStartup.
                    lifecycle.initialize(getResourceFilter());
                    lifecycle.startup();
                }
            }
        }
    };
}
