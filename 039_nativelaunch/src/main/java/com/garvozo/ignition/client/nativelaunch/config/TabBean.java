package com.garvozo.ignition.client.nativelaunch.config;

/**
 * One extra tab of the launcher: the name shown on it and the class that supplies its content.
 * Read from the "tab" elements of launch.xml and from "tab[n].name" / "tab[n].class" arguments.
 */
public class TabBean {
	/**
	 * Both fields stay null until set; nothing here checks that a tab has both a name and a class.
	 */
	private String name;
	private String className;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
