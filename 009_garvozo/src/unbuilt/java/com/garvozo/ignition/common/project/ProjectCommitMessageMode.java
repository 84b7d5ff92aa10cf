package com.garvozo.ignition.common.project;

/**
 * Defines when a commit message is supplied for project changes.
 */
public enum ProjectCommitMessageMode {

	/**
	 * No commit message is supplied.
	 */
	None, 
	
	/**
	 * A commit message is supplied on publish.
	 */
	OnPublish, 
	/**
	 * A commit message is supplied on save and on publish.
	 */
	OnSaveAndPublish; 

}
