/*
 * Tracks the local gateway's role, project state, history level and activity level, and records
 * when it last became Active. The role is fixed; the other fields change through setters, and
 * setActivityLevel also maintains the active-since time. Equality ignores that time.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import java.time.LocalDateTime;

import org.jspecify.annotations.NonNull;

/**
 * The basic status elements of the local gateway within the redundancy framework.
 */
public class RedundancyState {

    private final NodeRole role;
    private ProjectState projState;
    private HistoryLevel historyLevel;
    private ActivityLevel activityLevel = ActivityLevel.Undecided;

    /**
     * LocalDateTime.MAX means not currently active; setActivityLevel relies on it lying in the
     * future.
     */
    private LocalDateTime activeSince = LocalDateTime.MAX;

    /**
     * Master and Independent start Good with Full history, other roles Unknown with Partial; only
     * Independent starts Active, assigned directly so activeSince stays MAX.
     */
    public RedundancyState(@NonNull final NodeRole role) {
        this.role = role;
        //the states are usually unknown until set elsewhere
        if (role == NodeRole.Master || role == NodeRole.Independent) {
            projState = ProjectState.Good;
            historyLevel = HistoryLevel.Full;
            if (role == NodeRole.Independent) {
                activityLevel = ActivityLevel.Active;
            }
        } else {
            projState = ProjectState.Unknown;
            historyLevel = HistoryLevel.Partial;
        }
    }


    /**
     * All four values are assigned directly, so activeSince stays MAX even when al is Active.
     */
    public RedundancyState(final NodeRole r, final ProjectState ps, final HistoryLevel hl, final ActivityLevel al) {
        role = r;
        projState = ps;
        historyLevel = hl;
        activityLevel = al;
    }

    public ProjectState getProjState() {
        return projState;
    }

    public void setProjState(final ProjectState ps) {
        projState = ps;
    }

    public HistoryLevel getHistoryLevel() {
        return historyLevel;
    }

    public void setHistoryLevel(final HistoryLevel hl) {
        historyLevel = hl;
    }

    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }

    /**
     * Set the activity level of the gateway to the state, and update the active since date if
     * needed
     *
     * @param als the new activity level
     */
    public void setActivityLevel(final ActivityLevel als) {
        // Only a transition stamps the time: becoming Active at 10:00 sets 10:00, a repeated
        // Active at 10:05 keeps 10:00 because it is not in the future, and a later non-Active
        // level resets it to MAX.
        if (ActivityLevel.Active == als && activeSince.isAfter(LocalDateTime.now())) {
            activeSince = LocalDateTime.now();
        } else if (ActivityLevel.Active != als && activeSince.isBefore(LocalDateTime.now())) {
            activeSince = LocalDateTime.MAX;
        }
        activityLevel = als;
    }

    @NonNull
    public LocalDateTime getActiveSince() {
        return activeSince;
    }

    public @NonNull NodeRole getRole() {
        return role;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj.getClass() != RedundancyState.class) {
            return false;
        } else {
            RedundancyState other = (RedundancyState) obj;
            //active since time is not part of the comparison
            return role == other.getRole() &&
                projState == other.getProjState() &&
                historyLevel == other.getHistoryLevel() &&
                activityLevel == other.getActivityLevel();
        }
    }

    @Override
    public String toString() {
        return String.format("Role=%s, Activity level=%s, Project state=%s, History level=%s",
            role, activityLevel, projState, historyLevel);
    }
}
