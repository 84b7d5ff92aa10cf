/*
 * Holds the persisted settings of one workstation application and resolves the effective value of
 * each. The getters for launch URL, launch mode, browser tab mode and prevent-escaping first use
 * the value set on this bean, then the one resolved by the gateway project info bean, then a fixed
 * default, so unset fields stay null and keep inheriting. The setters for serialized settings call
 * setLastUpdated, and Gson maps the fields through their SerializedName keys. Fallback redirect
 * settings use their own defaults and never inherit. Nested enums parse text leniently, and a
 * nested Display type describes one screen.
 */
package com.garvozo.ignition.launcher.workstation.model;

import com.google.gson.annotations.SerializedName;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class WorkstationApplicationBean extends BaseApplicationConfig {

    /**
     * Public constants reused below as the SerializedName keys of their fields.
     */
    public static final String LAUNCH_MODE_KEY = "launch.mode";
    public static final String BROWSER_TAB_MODE_KEY = "browser.tab.mode";
    public static final String TIMEOUT_KEY = "timeout";
    public static final String RETRIES_KEY = "retries";

    @SerializedName("project")
    private String project;
    @SerializedName("launch.url")
    private String launchUrl;
    @SerializedName(LAUNCH_MODE_KEY)
    private LaunchMode launchMode;
    @SerializedName(BROWSER_TAB_MODE_KEY)
    private BrowserTabMode browserTabMode;
    @SerializedName("display.config")
    private List<Display> displayList;
    @SerializedName("fallback.redirect.enabled")
    private Boolean fallbackRedirectEnabled;
    @SerializedName("fallback.redirect.return")
    private Boolean fallbackRedirectAutoReturnEnabled;
    @SerializedName("fallback.redirect.application")
    private String fallbackRedirectApplication;
    @SerializedName("fallback.redirect.delay")
    private Integer fallbackRedirectDelay;
    @SerializedName(TIMEOUT_KEY)
    private Integer timeout;
    @SerializedName(RETRIES_KEY)
    private Integer retries;
    /**
     * Transient, so Gson neither writes nor reads it; null means the value is inherited from the
     * gateway project info.
     */
    private transient Boolean preventEscaping;
    /**
     * Runtime-only fallback bean kept out of serialization; its setter also copies its name into
     * fallbackRedirectApplication.
     */
    private transient WorkstationApplicationBean portableFallbackApplication;

    public WorkstationApplicationBean(String name) {
        super(name);
    }

    /**
     * Passes the gateway project info to the base constructor, then sets it again along with the
     * gateway info through the setters.
     */
    public WorkstationApplicationBean(String name, GatewayInfoBean gatewayInfoBean, WorkstationApplicationBean gatewayProjectInfo) {
        super(name, gatewayProjectInfo);
        setGatewayProjectInfo(gatewayProjectInfo);
        setGatewayInfo(gatewayInfoBean);
    }

    public String getProject() {
        return project;
    }
    public void setProject(String project) {
        this.project = project;
    }

    /**
     * Resolution order is this bean's URL, then the gateway project's resolved URL, then an empty
     * string, so the result is never null.
     */
    public String getLaunchUrl() {
        if (this.launchUrl != null) {
            return this.launchUrl;
        }
        else if (this.getGatewayProjectInfo() != null && this.getGatewayProjectInfo().getLaunchUrl() != null) {
            return this.getGatewayProjectInfo().getLaunchUrl();
        }

        return "";
    }

    public void setLaunchUrl(String launchUrl) {
        this.launchUrl = launchUrl;
        setLastUpdated();
    }

    /**
     * Uses the same inheritance chain as getLaunchUrl, ending in WINDOWED when neither bean has a
     * mode.
     */
    public LaunchMode getLaunchMode() {
        if (this.launchMode != null) {
            return this.launchMode;
        }
        else if (this.getGatewayProjectInfo() != null && this.getGatewayProjectInfo().getLaunchMode() != null) {
            return this.getGatewayProjectInfo().getLaunchMode();
        }

        return LaunchMode.WINDOWED;
    }

    public void setLaunchMode(LaunchMode launchMode) {
        this.launchMode = launchMode;
        setLastUpdated();
    }

    /**
     * Only a value set on this instance overrides. Otherwise the gateway project's own resolved
     * result is used, and false is the last default.
     */
    public boolean isPreventEscaping() {
        // project-level setting (not persisted) wins
        if (this.preventEscaping != null) {
            return this.preventEscaping;
        }
        else if (this.getGatewayProjectInfo() != null) { // project-specific setting overwrites gateway-project-level setting
            return this.getGatewayProjectInfo().isPreventEscaping();
        }

        return false;
    }

    public void setPreventEscaping(boolean preventEscaping) {
        this.preventEscaping = preventEscaping;
        setLastUpdated();
    }

    /**
     * Lazily replaces a null list with an empty mutable list and stores it, so callers can add
     * displays directly to the returned list.
     */
    public List<Display> getDisplayList() {
        if (displayList == null) {
            displayList = new ArrayList<>();
        }

        return displayList;
    }

    public void setDisplayList(List<Display> displayList) {
        this.displayList = displayList;
    }

    /**
     * Falls back the same way as getLaunchMode, ending in BLOCKED.
     */
    public BrowserTabMode getBrowserTabMode() {
        if (this.browserTabMode != null) {
            return this.browserTabMode;
        }
        else if (this.getGatewayProjectInfo() != null && this.getGatewayProjectInfo().getBrowserTabMode() != null) {
            return this.getGatewayProjectInfo().getBrowserTabMode();
        }

        return BrowserTabMode.BLOCKED;
    }

    public void setBrowserTabMode(BrowserTabMode popupMode) {
        this.browserTabMode = popupMode;
        setLastUpdated();
    }

    /**
     * The fallback redirect getters never consult the gateway project. A null field reads as false
     * here and in the auto-return getter, and as 30 for the delay.
     */
    public boolean getFallbackRedirectEnabled() {
        return Objects.requireNonNullElse(fallbackRedirectEnabled, false);
    }

    public void setFallbackRedirectEnabled(boolean fallbackRedirectEnabled) {
        this.fallbackRedirectEnabled = fallbackRedirectEnabled;
        setLastUpdated();
    }

    public boolean getFallbackRedirectAutoReturnEnabled() {
        return Objects.requireNonNullElse(fallbackRedirectAutoReturnEnabled, false);
    }

    public void setFallbackRedirectAutoReturnEnabled(boolean fallbackRedirectAutoReturnEnabled) {
        this.fallbackRedirectAutoReturnEnabled = fallbackRedirectAutoReturnEnabled;
        setLastUpdated();
    }

    public String getFallbackRedirectApplication() {
        return fallbackRedirectApplication;
    }

    public void setFallbackRedirectApplication(String fallbackRedirectApplication) {
        this.fallbackRedirectApplication = fallbackRedirectApplication;
        setLastUpdated();
    }

    public int getFallbackRedirectDelay() {
        return Objects.requireNonNullElse(fallbackRedirectDelay, 30);
    }

    public void setFallbackRedirectDelay(int fallbackRedirectDelay) {
        this.fallbackRedirectDelay = fallbackRedirectDelay;
        setLastUpdated();
    }

    /**
     * A null field reads as 30. Once setTimeout stores a value, it no longer follows this default.
     */
    public Integer getTimeout() {
        return java.util.Objects.requireNonNullElse(timeout, 30);
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
        setLastUpdated();
    }

    /**
     * Unset retries read as -1.
     */
    public Integer getRetries() {
        return Objects.requireNonNullElse(retries, -1);
    }

    public void setRetries(int retries) {
        this.retries = retries;
        setLastUpdated();
    }

    /**
     * Narrows the base type with a cast, so the stored gateway project info must be a
     * WorkstationApplicationBean or a ClassCastException follows.
     */
    @Override
    public WorkstationApplicationBean getGatewayProjectInfo(){
        return (WorkstationApplicationBean) super.getGatewayProjectInfo();
    }

    /**
     * An empty base image path is replaced by a launcher image name built from the platform
     * extension. Any other value, including null, passes through unchanged.
     */
    @Override
    public String getImagePath() {
        String superImage = super.getImagePath();
        if ("".equals(superImage)) {
            return "launcher" + ImageUtil.getPlatformExtension();
        }

        return superImage;
    }

    public WorkstationApplicationBean getPortableFallbackApplication() {
        return portableFallbackApplication;
    }

    /**
     * Records the fallback's name in fallbackRedirectApplication, so serialization keeps a name
     * reference while the bean itself stays transient. A null argument throws
     * NullPointerException.
     */
    public void setPortableFallbackApplication(WorkstationApplicationBean portableFallbackApplication) {
        this.fallbackRedirectApplication = portableFallbackApplication.getName();
        this.portableFallbackApplication = portableFallbackApplication;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        WorkstationApplicationBean that = (WorkstationApplicationBean) o;
        return preventEscaping == that.preventEscaping && Objects.equals(
            project,
            that.project
        ) && Objects.equals(
            launchUrl,
            that.launchUrl
        ) && launchMode == that.launchMode && browserTabMode == that.browserTabMode && Objects.equals(
            displayList,
            that.displayList
        ) && Objects.equals(
            fallbackRedirectEnabled,
            that.fallbackRedirectEnabled
        ) && Objects.equals(
            fallbackRedirectApplication,
            that.fallbackRedirectApplication
        ) && Objects.equals(
            fallbackRedirectDelay,
            that.fallbackRedirectDelay
        ) && Objects.equals(
            fallbackRedirectAutoReturnEnabled,
            that.fallbackRedirectAutoReturnEnabled
        ) && Objects.equals(timeout, that.timeout) && Objects.equals(retries, that.retries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            super.hashCode(),
            project,
            launchUrl,
            launchMode,
            browserTabMode,
            displayList,
            fallbackRedirectEnabled,
            fallbackRedirectDelay,
            fallbackRedirectApplication,
            fallbackRedirectAutoReturnEnabled,
            preventEscaping,
            timeout,
            retries
        );
    }

    /**
     * Gson writes these by constant name, while toString returns the display text shown in UI
     * lists.
     */
    public enum LaunchMode {
        WINDOWED("Windowed"),
        FULLSCREEN("Full Screen"),
        KIOSK("Kiosk");

        private final String displayText;

        LaunchMode(String displayText) {
            this.displayText = displayText;
        }

        @Override
        public String toString() {
            return this.displayText;
        }

        /**
         * Matches constant names case-insensitively. For example, "kiosk" becomes KIOSK, while the
         * display text "Full Screen" upper-cases to "FULL SCREEN", matches no constant and yields
         * WINDOWED. A null text throws NullPointerException, which is not caught.
         */
        public static LaunchMode parse(String text) {
            try {
                return LaunchMode.valueOf(text.toUpperCase(Locale.ROOT));
            }
            catch(IllegalArgumentException ex) {
                return LaunchMode.WINDOWED;
            }
        }

        /**
         * Returns WINDOWED and KIOSK only; FULLSCREEN can still be parsed and stored but is left
         * out of this immutable list.
         */
        public static List<LaunchMode> selectable() {
            return List.of(WINDOWED, KIOSK);
        }
    }

    public enum BrowserTabMode {
        BLOCKED("Blocked"),
        IN_WINDOW("In Window"),
        SYSTEM("System Browser");

        private final String displayText;

        BrowserTabMode(String displayText) {
            this.displayText = displayText;
        }

        @Override
        public String toString() {
            return this.displayText;
        }

        /**
         * Same lenient parse as LaunchMode, with BLOCKED for unknown names, so "In Window" yields
         * BLOCKED while "in_window" yields IN_WINDOW.
         */
        public static BrowserTabMode parse(String text) {
            try {
                return BrowserTabMode.valueOf(text.toUpperCase(Locale.ROOT));
            }
            catch(IllegalArgumentException ex) {
                return BrowserTabMode.BLOCKED;
            }
        }
    }

    /**
     * One screen entry in display.config, holding its index, the page shown there and whether it
     * is the primary screen.
     */
    public static class Display {
        @SerializedName("index")
        private int index;
        @SerializedName("page")
        private String page;
        @SerializedName("primary")
        private boolean primary;

        public Display(int index, String page, boolean primary) {
            this.index = index;
            this.page = page;
            this.primary = primary;
        }

        /**
         * Leaves page null.
         */
        public Display(int index, boolean primary) {
            this.index = index;
            this.primary = primary;
        }

        /**
         * Marks the display primary exactly when its index is 0. For example, Display(0, "/") is
         * primary and Display(1, "/") is not.
         */
        public Display(int index, String page) {
            this.index = index;
            this.page = page;
            this.primary = index == 0;
        }

        /**
         * Uses an empty page and the same index-0 primary rule.
         */
        public Display(int index) {
            this.index = index;
            this.page = "";
            this.primary = index == 0;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getPage() {
            return page;
        }

        public void setPage(String page) {
            this.page = page;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Display display = (Display) o;
            return index == display.index && primary == display.primary && Objects.equals(
                page,
                display.page
            );
        }

        @Override
        public int hashCode() {
            return Objects.hash(index, page, primary);
        }
    }
}
