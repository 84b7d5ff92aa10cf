package com.garvozo.ignition.common.project;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * An object representing the difference between two different versions of a project.
 */
public abstract class ProjectDiff implements Serializable {

    /**
     * Fixed at zero, so serialized forms stay compatible only while the fields are unchanged.
     */
    private static final long serialVersionUID = 0L;
    private final String projectName;
    private final List<ChangeOperation> changeOperations;

    /**
     * The private constructor limits subclasses to the nested AbsoluteDiff and EffectiveDiff, so
     * the two type checks below cover every instance.
     */
    private ProjectDiff(String projectName, List<ChangeOperation> changeOperations) {
        this.projectName = projectName;
        this.changeOperations = changeOperations;
    }

    /**
     * Gets whether this ProjectDiff represents "nothing" in that it has no change operations.
     *
     * @return true if this diff is empty.
     */
    public boolean isEmpty() {
        return changeOperations.isEmpty();
    }

    /**
     * Gets the ProjectName that this difference applies to.
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * Gets the list of changes in this difference.
     */
    public List<ChangeOperation> getChangeOperations() {
        // Read-only view of the stored list; changes made through the list given to the
        // constructor still show here.
        return Collections.unmodifiableList(changeOperations);
    }

    public boolean isAbsoluteDiff() {
        return this instanceof AbsoluteDiff;
    }

    public boolean isEffectiveDiff() {
        return this instanceof EffectiveDiff;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("project", projectName)
                .add("changes", changeOperations)
                .toString();
    }

    public static AbsoluteDiff newAbsoluteDiff(String projectName, List<ChangeOperation> changeOperations) {
        return new AbsoluteDiff(projectName, changeOperations);
    }

    public static EffectiveDiff newEffectiveDiff(String projectName, List<ChangeOperation> changeOperations) {
        return new EffectiveDiff(projectName, changeOperations);
    }

    /**
     * Adds no state; the kind of diff is carried only by the runtime class.
     */
    public static final class AbsoluteDiff extends ProjectDiff {
        AbsoluteDiff(String projectName, List<ChangeOperation> changeOperations) {
            super(projectName, changeOperations);
        }
    }

    public static final class EffectiveDiff extends ProjectDiff {
        EffectiveDiff(String projectName, List<ChangeOperation> changeOperations) {
            super(projectName, changeOperations);
        }
    }

}
