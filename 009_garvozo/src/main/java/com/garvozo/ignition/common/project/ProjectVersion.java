package com.garvozo.ignition.common.project;

/**
 * Describes the different versions of a project.
 */
public enum ProjectVersion {
	/**
	 * Staging holds the working project and Published holds the copy that has been published.
	 */
	Staging, 
	Published;
}
