package com.garvozo.ignition.common.project;

/**
 * Defines the options for how a project will be published: automatically, or manually on request.
 */
public enum ProjectPublishMode {
	 /**
	  * Auto is the default publish mode in GlobalProps.
	  */
	 Auto, 
	 Manual
}
