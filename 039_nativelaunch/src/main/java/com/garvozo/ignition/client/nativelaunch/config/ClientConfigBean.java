/*
 * Holds one client's display details (title, description, scope, project, timestamp, screen, image
 * path) and its launch settings such as main class, heap sizes and JVM arguments, as plain fields
 * behind getter and setter pairs. Nothing is parsed or validated: values like heap sizes stay
 * strings exactly as given, and every String field starts null until its setter runs. The three
 * boolean flags start false. Calls can come in any order, since no field reads or depends on
 * another.
 */
package com.garvozo.ignition.client.nativelaunch.config;

public class ClientConfigBean {
	private String title;
	private String descr;
	private String scope;
	private String projectName;
	private String launchTimestamp;
	/**
	 * Both mode flags default to false, so a bean whose setters are never called offers neither
	 * window nor fullscreen mode; defaultLaunchMode is a separate free-form string and is not
	 * checked against these flags.
	 */
	private boolean windowModeAvailable = false;
	private boolean fullscreenModeAvailable = false;
	private String defaultLaunchMode;
	private String screen;
	private String imagepath;
	private String allowedJres;
	/**
	 * Exposed as isHidden() and setHidden(...), following the boolean property pattern, rather
	 * than under the field's own name.
	 */
	private boolean isHidden = false;
	
	/**
	 * The launch settings below are stored as raw strings; sunJava2Dd3d and sunJava2DnodDraw in
	 * particular are not converted to booleans here.
	 */
	private String mainClass;
	private String initialHeapSize;
	private String maxHeapSize;
	private String jvmArgs;
	private String sunJava2Dd3d;
	private String sunJava2DnodDraw;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String project) {
		this.projectName = project;
	}

	public String getMainClass() {
		return mainClass;
	}

	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}

	public String getInitialHeapSize() {
		return initialHeapSize;
	}

	public void setInitialHeapSize(String initialHeapSize) {
		this.initialHeapSize = initialHeapSize;
	}

	public String getMaxHeapSize() {
		return maxHeapSize;
	}

	public void setMaxHeapSize(String maxHeapSize) {
		this.maxHeapSize = maxHeapSize;
	}

	public String getJvmArgs() {
		return jvmArgs;
	}

	public void setJvmArgs(String jvmArgs) {
		this.jvmArgs = jvmArgs;
	}

	public String getScreen() {
		return screen;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}

	public String getLaunchTimestamp() {
		return launchTimestamp;
	}

	public void setLaunchTimestamp(String launchTimestamp) {
		this.launchTimestamp = launchTimestamp;
	}

	public String getAllowedJres() {
		return allowedJres;
	}

	public void setAllowedJres(String allowedJres) {
		this.allowedJres = allowedJres;
	}
	
	public String getSunJava2Dd3d() {
		return sunJava2Dd3d;
	}

	public void setSunJava2Dd3d(String sunJava2Dd3d) {
		this.sunJava2Dd3d = sunJava2Dd3d;
	}

	public String getSunJava2DnodDraw() {
		return sunJava2DnodDraw;
	}

	public void setSunJava2DnodDraw(String sunJava2DnodDraw) {
		this.sunJava2DnodDraw = sunJava2DnodDraw;
	}
	
	public String getImagepath() {
		return imagepath;
	}

	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}

	public boolean isWindowModeAvailable() {
		return windowModeAvailable;
	}

	public void setWindowModeAvailable(boolean windowModeAvailable) {
		this.windowModeAvailable = windowModeAvailable;
	}

	public boolean isFullscreenModeAvailable() {
		return fullscreenModeAvailable;
	}

	public void setFullscreenModeAvailable(boolean fullscreenModeAvailable) {
		this.fullscreenModeAvailable = fullscreenModeAvailable;
	}

	public String getDefaultLaunchMode() {
		return defaultLaunchMode;
	}

	public void setDefaultLaunchMode(String defaultLaunchMode) {
		this.defaultLaunchMode = defaultLaunchMode;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}
}
