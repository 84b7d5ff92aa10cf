/*
 * Gives the category panel the "project" category id and the bundle key of its title.
 */
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import com.garvozo.ignition.designer.propertyeditor.CategoryPanel;

/**
 * Category display for "Project".
 */
public class ProjectCategory extends CategoryPanel {

	public String getCategory() {
		return "project";
	}

	public String getTitleKey() {
		return "ProjectProps.Project.Category.Title";
	}
}
