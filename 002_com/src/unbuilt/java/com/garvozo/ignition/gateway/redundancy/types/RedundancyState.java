/*
 * Holds a node's role together with its project state, history level and activity level. The role
 * is fixed at construction, while the other three have setters. The one-argument constructor
 * derives starting values from the role, and equals compares all four fields by their enum
 * constants.
 */
package com.garvozo.ignition.gateway.redundancy.types;

/**
 * This is basically a data store for the current state of redundancy.
 * 
 * 
 *
 */
public class RedundancyState
{
	private ProjectState projState;
	private HistoryLevel historyLevel;
	/**
	 * Stays Undecided unless a constructor sets it. The role-only constructor changes it only for
	 * Independent.
	 */
	private ActivityLevel activityLevel = ActivityLevel.Undecided;
	private NodeRole role;
	
	public RedundancyState(NodeRole role){
		this.role = role;
		
		// Example: Master gets Good and Full but stays Undecided, Independent gets the same plus
		// Active, and Backup gets Unknown and Partial. A null role falls into the Backup branch.
		if(role == NodeRole.Master || role == NodeRole.Independent){
			projState = ProjectState.Good;       /* master and independent always have full history */
			historyLevel = HistoryLevel.Full;
			if(role == NodeRole.Independent){
				activityLevel = ActivityLevel.Active;
			}
		}
		else{
			projState = ProjectState.Unknown;    /* backup starts with an unknown project state */
			historyLevel = HistoryLevel.Partial; /* and in partial history mode */
		}
	}
	
	public RedundancyState(NodeRole role, ProjectState projState,
			HistoryLevel historyLevel,
			ActivityLevel activityLevel) {
		super();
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
	 * Requires the exact class, so an instance of a subclass never compares equal here.
	 */
	public boolean equals(Object obj){
		if(obj != null && obj.getClass() == RedundancyState.class){
			RedundancyState other = (RedundancyState)obj;
			return (role == other.getRole() && 
					projState == other.getProjState() &&
					historyLevel == other.getHistoryLevel() &&
					activityLevel == other.getActivityLevel());
		}
		else{
			return false;
		}
	}
	
	public String toString(){
		return String.format("RedundancyState[role=%s, activity level=%s, project state=%s, history level=%s", 
				role, activityLevel, projState, historyLevel);
	}
}
