/*
 * Holds the settings for launching one client application: scope code and launch hook, supported
 * flavors, project name and version, allowed runtimes, window and shortcut options, heap sizes and
 * applet dimensions. A launch handler returns one of these for an application name. The
 * constructor seeds the runtime and graphics options from the system properties record when one is
 * given. Every other field is set afterwards through plain setters that store values without
 * checks. The fields are package-private, so code in this package can also read and write them
 * directly.
 */
package com.garvozo.ignition.gateway.launch;

import com.garvozo.ignition.common.project.ProjectVersion;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;

import java.util.Set;

public class LaunchDescriptor {
    String scopeCode;
    String launchHook;
    /**
     * getSupportedFlavors returns this same set instance, so changes made by a caller affect the
     * descriptor; it stays null until set.
     */
    Set<LaunchFlavor> supportedFlavors;
    String projectName;
    ProjectVersion projectVersion;
    /**
     * Kept as a single string; the constructor's fallback separates its entries with a semicolon.
     */
    String allowedJREs;
    /**
     * Boxed, so it stays null until setScreen is called.
     */
    Integer screen;
    String title;
    String description;
    String vendor;
    String homepage;
    String imagePath;
    /**
     * Heap sizes are kept as text exactly as given; nothing here parses or checks them.
     */
    String initHeapSize;
    String maxHeapSize;
    /**
     * These defaults hold unless a setter changes them: both shortcuts on, a window count of 0,
     * and not hidden from launch.
     */
    boolean desktopShortcut = true;
    boolean menuShortcut = true;
    int windowCount = 0;
    boolean hideFromLaunch = false;
    // Windowed Launch Usages
    boolean showWindowedButton = true;
    boolean showFullscreenButton = true;
    // Applet Launch Usages
    int appletWidth;
    int appletHeight;
    /**
     * By default disableDirect3D is true and disableDirectDraw is false, but the constructor
     * overwrites both whenever a properties record is supplied.
     */
    boolean disableDirect3D = true;
    boolean disableDirectDraw = false;
    String defaultLaunchMode;

    public LaunchDescriptor(SystemPropertiesRecord sysProps) {
        // With a properties record, the allowed runtimes and both graphics flags come from it.
        // Without one, only the runtime list gets a fixed default, and the graphics flags keep
        // their field initializers.
        if (sysProps != null) {
            setAllowedJREs(sysProps.getString(SystemPropertiesRecord.LaunchJREs));
            setDisableDirect3D(sysProps.getBoolean(SystemPropertiesRecord.Disable3DPipeline));
            setDisableDirectDraw(sysProps.getBoolean(SystemPropertiesRecord.DisableDirectDraw));
        }
        else {
            setAllowedJREs("1.6;1.7");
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

    public ProjectVersion getProjectVersion() {
        return projectVersion;
    }

    public void setProjectVersion(ProjectVersion projectVersion) {
        this.projectVersion = projectVersion;
    }

    public String getAllowedJREs() {
        return allowedJREs;
    }

    public void setAllowedJREs(String allowedJREs) {
        this.allowedJREs = allowedJREs;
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

    public int getAppletWidth() {
        return appletWidth;
    }

    public void setAppletWidth(int appletWidth) {
        this.appletWidth = appletWidth;
    }

    public int getAppletHeight() {
        return appletHeight;
    }

    public void setAppletHeight(int appletHeight) {
        this.appletHeight = appletHeight;
    }

    public boolean isDisableDirect3D() {
        return disableDirect3D;
    }

    public void setDisableDirect3D(boolean disableDirect3D) {
        this.disableDirect3D = disableDirect3D;
    }

    public boolean isDisableDirectDraw() {
        return disableDirectDraw;
    }

    public void setDisableDirectDraw(boolean disableDirectDraw) {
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

    /**
     * Stored as a free string and not checked against LaunchFlavor.
     */
    public void setDefaultLaunchMode(String launchMode) {
        this.defaultLaunchMode = launchMode;
    }

}
