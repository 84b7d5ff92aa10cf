/*
 * Tracks six launch settings in two copies: the current value, which every setter writes, and a
 * saved value, which only calls with isOverride false write. An override therefore changes what
 * each getter returns, while the matching getSaved method still returns the last non-override
 * value.
 */
package com.garvozo.ignition.client.nativelaunch.config;

public class ClientOverrideBean {
	private String mainClass;
	private String initialHeapSize;
	private String maxHeapSize;
	private String jvmArgs;
	private String sunJava2Dd3D;
	private String sunJava2DnodDraw;
	
	/**
	 * Saved copies start as empty strings while current values start null, so before any
	 * non-override call getSavedX returns "" and getX returns null.
	 */
	private String savedMainClass = "";
	private String savedInitialHeapSize = "";
	private String savedMaxHeapSize = "";
	private String savedJvmArgs = "";
	private String savedSunJava2Dd3D = "";
	private String savedSunJava2DnodDraw = "";
	
	public String getMainClass() {
		return mainClass;
	}
	/**
	 * Example: setMainClass("A", false) then setMainClass("B", true) leaves getMainClass() at "B"
	 * and getSavedMainClass() at "A"; a later non-override call replaces both.
	 */
	public void setMainClass(String mainClass, boolean isOverride) {
		this.mainClass = mainClass;
		if (!isOverride) {
			this.savedMainClass = mainClass;
		}
	}
	public String getInitialHeapSize() {
		return initialHeapSize;
	}
	public void setInitialHeapSize(String initialHeapSize, boolean isOverride) {
		this.initialHeapSize = initialHeapSize;
		if (!isOverride) {
			this.savedInitialHeapSize = initialHeapSize;
		}
	}
	public String getMaxHeapSize() {
		return maxHeapSize;
	}
	public void setMaxHeapSize(String maxHeapSize, boolean isOverride) {
		this.maxHeapSize = maxHeapSize;
		if (!isOverride) {
			this.savedMaxHeapSize = maxHeapSize;
		}
	}
	public String getJvmArgs() {
		return jvmArgs;
	}
	public void setJvmArgs(String jvmArgs, boolean isOverride) {
		this.jvmArgs = jvmArgs;
		if (!isOverride){
			this.savedJvmArgs = jvmArgs;
		}
	}
	public String getSunJava2Dd3D() {
		return sunJava2Dd3D;
	}
	/**
	 * The setter names here use an underscore form that differs from the getter names
	 * getSunJava2Dd3D and getSunJava2DnodDraw.
	 */
	public void setSunJava2D_D3D(String sunJava2Dd3d, boolean isOverride) {
		this.sunJava2Dd3D = sunJava2Dd3d;
		if (!isOverride) {
			this.savedSunJava2Dd3D = sunJava2Dd3d;
		}
	}
	public String getSunJava2DnodDraw() {
		return sunJava2DnodDraw;
	}
	public void setSunJava2D_NodDraw(String sunJava2DnodDraw, boolean isOverride) {
		this.sunJava2DnodDraw = sunJava2DnodDraw;
		if (!isOverride){
			this.savedSunJava2DnodDraw = sunJava2DnodDraw;
		}
	}
	public String getSavedMainClass() {
		return savedMainClass;
	}
	public String getSavedInitialHeapSize() {
		return savedInitialHeapSize;
	}
	public String getSavedMaxHeapSize() {
		return savedMaxHeapSize;
	}
	public String getSavedJvmArgs() {
		return savedJvmArgs;
	}
	public String getSavedSunJava2Dd3D() {
		return savedSunJava2Dd3D;
	}
	public String getSavedSunJava2DnodDraw() {
		return savedSunJava2DnodDraw;
	}
}
