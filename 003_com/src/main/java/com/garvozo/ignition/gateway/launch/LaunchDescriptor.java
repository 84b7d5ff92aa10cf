/*
 * Holds the settings for one client launch as a mutable bean: identity fields (scope code, hook,
 * supported flavors, project, screen), display text and image, heap sizes, Windows shortcut and
 * window options, and platform edition options. The constructor reads only the two rendering flags
 * from a system properties record. Every other field keeps its initializer, or null if it has
 * none, until a caller sets it. No setter validates its argument.
 */
package com.garvozo.ignition.gateway.launch;

import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;

import java.util.Set;

public class LaunchDescriptor {
    private String scopeCode;
    private String launchHook;
    /**
     * Null until setSupportedFlavors is called.
     */
    private Set<LaunchFlavor> supportedFlavors;

    private String projectName;
    /**
     * Boxed so that null can mean no screen has been chosen, unlike the primitive fields below.
     */
    private Integer screen;

    private String title;
    private String description;
    private String vendor;
    private String homepage;
    private String imagePath;

    /**
     * Heap sizes are kept as the caller's strings and are not parsed or checked here.
     */
    private String initHeapSize;
    private String maxHeapSize;

    // Windows properties.
    private boolean desktopShortcut = true;
    private boolean menuShortcut = true;
    /**
     * Starts at 0, and setWindowCount accepts any int, negative values included.
     */
    private int windowCount = 0;
    private boolean hideFromLaunch = false;
    private boolean showWindowedButton = true;
    private boolean showFullscreenButton = true;
    /**
     * This default survives only when the constructor gets a null record; otherwise the record's
     * value replaces it.
     */
    private boolean disableDirect3D = true;
    private boolean disableDirectDraw = false;

    //Platform Edition Configuration
    private String defaultLaunchMode;
    /**
     * Off unless code in this package turns it on, because setAllowSSO is package-private.
     */
    private boolean allowSso = false;
    /**
     * Starts as an empty string rather than null, so reads before any set return a non-null value.
     */
    private String platformEdition = "";

    /**
     * The two rendering flags can only be set here, since their setters are private; after
     * construction they are read-only to other classes.
     */
    public LaunchDescriptor(SystemPropertiesRecord sysProps) {
        // With a null record the field defaults stay: disableDirect3D true and disableDirectDraw
        // false.
        if (sysProps != null) {
            setDisableDirect3D(sysProps.getBoolean(SystemPropertiesRecord.Disable3DPipeline));
            setDisableDirectDraw(sysProps.getBoolean(SystemPropertiesRecord.DisableDirectDraw));
        }

    }

    public String getScopeCode() {
        return scopeCode;
    }

    public void setScopeCode(String scopeCode) {
        this.scopeCode = scopeCode;
    }

    public String getLaunchHook() {
        return launchHook;
    }

    public void setLaunchHook(String launchHook) {
        this.launchHook = launchHook;
    }

    /**
     * Returns the stored set itself, so a caller's changes to it show up in this descriptor.
     */
    public Set<LaunchFlavor> getSupportedFlavors() {
        return supportedFlavors;
    }

    public void setSupportedFlavors(Set<LaunchFlavor> supportedFlavors) {
        this.supportedFlavors = supportedFlavors;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Integer getScreen() {
        return screen;
    }

    public void setScreen(Integer screen) {
        this.screen = screen;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getInitHeapSize() {
        return initHeapSize;
    }

    public void setInitHeapSize(String initHeapSize) {
        this.initHeapSize = initHeapSize;
    }

    public String getMaxHeapSize() {
        return maxHeapSize;
    }

    public void setMaxHeapSize(String maxHeapSize) {
        this.maxHeapSize = maxHeapSize;
    }

    public boolean isDisableDirect3D() {
        return disableDirect3D;
    }

    /**
     * Private, so only the constructor uses it.
     */
    private void setDisableDirect3D(boolean disableDirect3D) {
        this.disableDirect3D = disableDirect3D;
    }

    public boolean isDisableDirectDraw() {
        return disableDirectDraw;
    }

    private void setDisableDirectDraw(boolean disableDirectDraw) {
        this.disableDirectDraw = disableDirectDraw;
    }

    public boolean isDesktopShortcut() {
        return desktopShortcut;
    }

    public void setDesktopShortcut(boolean desktopShortcut) {
        this.desktopShortcut = desktopShortcut;
    }

    public boolean isMenuShortcut() {
        return menuShortcut;
    }

    public void setMenuShortcut(boolean menuShortcut) {
        this.menuShortcut = menuShortcut;
    }

    public int getWindowCount() {
        return windowCount;
    }

    public void setWindowCount(int windowCount) {
        this.windowCount = windowCount;
    }

    public boolean isHideFromLaunch() {
        return hideFromLaunch;
    }

    public void setHideFromLaunch(boolean hideFromLaunch) {
        this.hideFromLaunch = hideFromLaunch;
    }

    public boolean isShowWindowedButton() {
        return showWindowedButton;
    }

    public void setShowWindowedButton(boolean showWindowedButton) {
        this.showWindowedButton = showWindowedButton;
    }

    public boolean isShowFullscreenButton() {
        return showFullscreenButton;
    }

    public void setShowFullscreenButton(boolean showFullscreenButton) {
        this.showFullscreenButton = showFullscreenButton;
    }

    public String getDefaultLaunchMode() {
        return defaultLaunchMode;
    }

    public void setDefaultLaunchMode(String launchMode) {
        this.defaultLaunchMode = launchMode;
    }

    public boolean isAllowSSO() {
        return allowSso;
    }

    /**
     * Package-private, so classes outside this package can read the SSO flag but not change it.
     */
    void setAllowSSO(boolean allowSSO) {
        this.allowSso = allowSSO;
    }

    public String getPlatformEdition() {
        return platformEdition;
    }

    /**
     * A null argument replaces the empty-string default with null.
     */
    public void setPlatformEdition(String platformEdition) {
        this.platformEdition = platformEdition;
    }
}
