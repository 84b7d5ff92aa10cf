/*
 * Mutable record of one node's role, project state, history level and activity level, with
 * equality over all four. The one-argument constructor derives the other three from the role,
 * while the four-argument constructor takes them as given.
 */
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancyState {
    private NodeRole role;
    private ProjectState projState;
    private HistoryLevel historyLevel;
    private ActivityLevel activityLevel = ActivityLevel.Undecided;

    /**
     * Master and Independent start Good with Full history. Only Independent also becomes Active,
     * while Master stays Undecided. Any other role, including null, gets Unknown and Partial.
     */
    public RedundancyState(NodeRole role) {
        this.role = role;

        if (role == NodeRole.Master || role == NodeRole.Independent) {
            this.projState = ProjectState.Good;
            this.historyLevel = HistoryLevel.Full;
            if (role == NodeRole.Independent) {
                this.activityLevel = ActivityLevel.Active;
            }
        } else {
            this.projState = ProjectState.Unknown;
            this.historyLevel = HistoryLevel.Partial;
        }
    }

    public RedundancyState(NodeRole role,
            ProjectState projState,
            HistoryLevel historyLevel,
            ActivityLevel activityLevel) {
        this.role = role;
        this.projState = projState;
        this.historyLevel = historyLevel;
        this.activityLevel = activityLevel;
    }

    public ProjectState getProjState() {
        return projState;
    }

    public void setProjState(ProjectState projState) {
        this.projState = projState;
    }

    public HistoryLevel getHistoryLevel() {
        return historyLevel;
    }

    public void setHistoryLevel(HistoryLevel historyLevel) {
        this.historyLevel = historyLevel;
    }

    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }

    public void setActivityLevel(ActivityLevel activityLevel) {
        this.activityLevel = activityLevel;
    }

    public NodeRole getRole() {
        return role;
    }

    /**
     * Requires an exact class match, so an object whose class is a subclass is never equal to one
     * of this class. The fields are compared with ==.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass() == RedundancyState.class) {
            RedundancyState other = (RedundancyState) obj;
            return this.role == other.getRole() &&
                    this.projState == other.getProjState() &&
                    this.historyLevel == other.getHistoryLevel() &&
                    this.activityLevel == other.getActivityLevel();
        }
        return false;
    }

    /**
     * The output order differs from the field order, with the activity level second.
     */
    @Override
    public String toString() {
        return String.format("Role=%s, Activity level=%s, Project state=%s, History level=%s",
            role,
            activityLevel,
            projState,
            historyLevel);
    }

}
